package app.evverex.ui;

import java.util.Date;

/**
 * Plain holder for one track's fields. TrackListAdapter skips entries whose startTime is null.
 */
public final class TrackEntry {
    
    public Date startTime;
    public Date endTime;
    public String title;
    public String note;
    public String path;
    public boolean selected;
    public long size;
    public int kind;
    public int sourceId;
    public int trackId;
    public int rank;
}
