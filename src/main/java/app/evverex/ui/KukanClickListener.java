/*
 * Turns a click on a bookmark row into a track action for the Integer track id stored as the
 * view's tag. Code 0 opens the editor, code 1 shows the track menu with false, and any other code
 * shows it with true.
 */
package app.evverex.ui;

import android.view.View;

import com.selrovio.evverex_impl.KukanAct;

public final class KukanClickListener implements View.OnClickListener {

    public final BookmarkRowAdapter host;
    public final int actionCode;

    public KukanClickListener(BookmarkRowAdapter host, int actionCode)
    {
        this.actionCode = actionCode;
        this.host = host;
    }

    @Override
    public final void onClick(View v) {
        // The view's tag must hold an Integer, or this cast fails.
        final Integer trackId = (Integer)v.getTag();
        switch (actionCode) {
            case 0:
            {

                KukanAct.editTrack(host.activity, trackId);
                break;
            }
            case 1:
            {
                KukanAct.showTrackMenu(host.activity, trackId, false);
                break;
            }
            default:
            {
                KukanAct.showTrackMenu(host.activity, trackId, true);
                break;
            }
        }
    }
}
