/*
 * Holds two shared static instances: a fallback ImportConfirmListener taken from
 * CancelListener.defaultListener, and a preference c built with 2.
 */
package location;

public abstract class LocationDefaults {
    public static final confirm.ImportConfirmListener fallbackConfig = cancel.CancelListener.defaultListener;
    public static final androidx.preference.c preferenceFactory = new androidx.preference.c(2);
}
