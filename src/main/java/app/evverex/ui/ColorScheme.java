/*
 * Plain holder of the calendar's colour ints, one per element: text, background and shadow colours
 * for the header, the week header, the distance row, Sundays, days and today. It has no behaviour.
 */
package app.evverex.ui;

/** The calendar's colours (CalendarAct.applyColorScheme fills one of two schemes). */
public final class ColorScheme {
    public int background;
    public int headerText;
    public int headerBackground;
    public int weekHeaderText;
    public int weekHeaderBackground;
    public int distanceText;
    public int distanceBackground;
    public int distanceShadow;
    public int rowBackground;
    public int sundayText;
    public int sundayBackground;
    public int sundayShadow;
    public int dayText;
    public int dayBackground;
    public int dayShadow;
    public int todayBackground;
    public int dayDistanceText;
    public int dayDistanceShadow;
}
