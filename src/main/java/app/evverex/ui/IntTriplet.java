package app.evverex.ui;

/**
 * 3つの int 値を保持する。
 */
public final class IntTriplet {
    /**
     * Plain mutable holder whose three fields start at 0.
     */
    public int first;
    public int second;
    public int third;
}
