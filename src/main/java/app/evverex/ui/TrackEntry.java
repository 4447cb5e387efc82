/*
 * Mutable data holder for one track; other classes match tracks by trackId and look up labels by
 * startTime.
 */
package app.evverex.ui;

import java.util.Date;

public final class TrackEntry {
    
    public Date startTime;
    public Date endTime;
    public String title;
    public String note;
    public String path;
    public boolean marked;
    public long size;
    public int column3;
    public int sourceId;
    public int trackId;
    public int column4;
}
