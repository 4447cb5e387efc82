package app.evverex.ui;

/** What GpxUtil.parseGpxText reads from a GPX file. */
public final class GpxTrack {
    public final int kind;
    public String creator;
    public String name;
    public String desc;
    public String mobileApn;
    public Rfc3339Parser[] points;

    public GpxTrack(int kind) {
        this.kind = kind;
    }

    /** True when every point carries a time. */
    public boolean hasTime() {
        for (Rfc3339Parser p : points) {
            if (p.timeText == null) return false;
        }
        return true;
    }
}
