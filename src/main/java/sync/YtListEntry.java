package sync;

/** One row of the KMI cloud's track list: a track start time with its name-map values and group. */
public final class YtListEntry {
    public final long startTime;
    public final String title;
    public final String description;
    public final String groupName;
    public final String[] meta;

    public YtListEntry(long startTime, String groupName, String[] meta) {
        this.startTime = startTime;
        this.groupName = groupName;
        this.meta = meta;
        this.title = meta.length > 0 && meta[0] != null ? meta[0] : "";
        this.description = meta.length > 1 && meta[1] != null ? meta[1] : "";
    }
}
