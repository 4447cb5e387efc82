/*
 * Mutable holder with no checks: every field is public and starts at its Java default until the
 * caller fills it.
 */
package core;

/** The values a widget shows (WidgetService.update). */
public final class WidgetData {
    public String mainText;
    public String subText;
    public String distText;
    public String timeText;
    public String dataText;
    public int mode;
    public float speed;
    public float altitude;
    public boolean active;
}
