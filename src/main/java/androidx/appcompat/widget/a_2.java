package androidx.appcompat.widget;

/**
 * The app's ring of recent pressure samples (GpsController.pressureHistory, filled by
 * PressureListener): d is the next slot, e turns true once every slot was written, f holds the
 * samples (int[]).
 */
public final class a_2 {
    public int d;
    public boolean e;
    public final Object f = new int[10];
}
