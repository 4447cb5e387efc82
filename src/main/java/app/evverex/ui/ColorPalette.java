/*
 * Holds the app's display colours as packed ARGB ints. createDefault parses eight fixed #rrggbb
 * strings into the base colour fields, then points each track-list role field at one of them.
 * Every field is public and mutable, so callers may recolour a palette after it is built.
 */
package app.evverex.ui;

import android.graphics.Color;

public final class ColorPalette {
    public int colorWhite;
    public int colorBeige;
    public int colorCyan;
    public int colorRed;
    public int colorYellow;
    public int colorBlue;
    public int colorGray;
    public int colorGreen;
    /** The track list's row colours by role, each one of the palette colours above. */
    public int titleColor, descColor, distanceColor, timeColor, pointsColor, noteColor, apnColor, placeColor;
    
    public static ColorPalette createDefault() {
        final ColorPalette res = new ColorPalette();
        
        res.colorWhite = Color.parseColor("#ffffff");
        res.colorBeige = Color.parseColor("#d0c68c");
        res.colorCyan = Color.parseColor("#66ffff");   res.colorRed = Color.parseColor("#f0a0a0"); res.colorYellow = Color.parseColor("#f0f0a0");
        res.colorBlue = Color.parseColor("#d0d0ff");   res.colorGray= Color.parseColor("#c0c0c0"); res.colorGreen = Color.parseColor("#d0ffd0");
        // Role fields receive copies of the int values, so changing a base colour later does not
        // change the roles already assigned from it.
        res.titleColor = res.colorWhite;
        res.descColor = res.colorBeige;
        res.distanceColor = res.colorCyan;
        res.timeColor = res.colorRed;
        res.pointsColor = res.colorYellow;
        res.noteColor = res.colorBlue;
        res.apnColor = res.colorGray;
        res.placeColor = res.colorGreen;

        return res;
    }
}
