package app.evverex.ui;

import android.content.Context;
import android.content.Intent;

/**
 * Pins a launcher shortcut: ShortcutCreator from Android O, androidx.preference.c(16) before it.
 */
public interface ShortcutInstaller {
    void launch(Context context, Intent intent, String str, int iconResId, String uniqueId);

    /** The name ShortcutChoiceClickListener calls. */
    default void c(Context context, Intent intent, String str, int iconResId, String uniqueId) {
        launch(context, intent, str, iconResId, uniqueId);
    }
}
