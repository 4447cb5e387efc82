/*
 * Implements ShortcutInstaller by asking ShortcutManager to pin a shortcut with uniqueId as its id
 * and the given label, icon resource and launch intent. requestPinShortcut needs API 26, and no
 * callback is registered for the result.
 */
package app.evverex.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

public final class ShortcutCreator implements ShortcutInstaller {
    @Override
    public final void launch(Context context, Intent intent, String str, int iconResId, String uniqueId) {
        ((ShortcutManager) context.getSystemService("shortcut")).requestPinShortcut(new ShortcutInfo.Builder(context, uniqueId).setShortLabel(str)
                .setIcon(Icon.createWithResource(context, iconResId)).setIntent(intent).build(), null);
    }
}
