/*
 * Mutable holder of text, size, distance and colour settings. Several strings default to empty,
 * and the remaining fields default to null, false or zero.
 */
package app.evverex.ui;

public final class TrackOptions {
    public boolean enabled;
    public String nameText = "";
    public String tagText;
    public String labelText;
    public String unitText;
    public String formatText;
    public String prefixText = "";
    public String suffixText = "";
    public String memoText = "";
    public String urlText = "";
    public int widthValue;
    public int heightValue;
    public String titleText;
    public String noteText;
    /** The location code WidgetSpeedText shows for column kind 5, made once and kept. */
    public String pathText;
    /**
     * Both distances stay 0 until a caller sets them.
     */
    public float minDistance;
    public float maxDistance;
    public int colorIndex;
}
