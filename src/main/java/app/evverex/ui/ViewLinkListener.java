/*
 * Dialog click handler that opens a link with an ACTION_VIEW intent. Kind 0 treats url as an app
 * id and builds a market details URI; any other kind parses url as given.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class ViewLinkListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final String url;
    public final Activity activity;

    public ViewLinkListener(String url, Activity activity, int kind) {
        this.kind = kind;
        this.url = url;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                Intent intent0 = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + this.url));
                this.activity.startActivity(intent0);
                return;

            default:
                // Setting the URI with setData after construction gives the same intent as passing
                // it to the constructor, as kind 0 does.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(this.url));
                this.activity.startActivity(intent);
        }
    }
}
