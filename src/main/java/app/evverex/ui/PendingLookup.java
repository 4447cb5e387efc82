/*
 * One queued city lookup: its SplitRecord, sink key and two record ids.
 */
package app.evverex.ui;

public final class PendingLookup {

    public SplitRecord city;
    public long key;
    public int firstCoord, secondCoord;

}
