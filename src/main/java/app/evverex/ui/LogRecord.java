/*
 * Plain mutable holder for one record's index, type, timestamp, title, note and coordinates.
 */
package app.evverex.ui;

public final class LogRecord {
    public int index;
    public short type;
    public long timestamp;
    public String title;
    public String note;
    public double longitude;
    public double latitude;
}
