/*
 * Plain holder of mutable fields with no behavior of its own.
 */
package app.evverex.ui;

public final class LogStatus {
    public String label;
    public boolean enabled;
    public Integer lastIndex;
    public int width;
    public int height;
    public String[] tags;
    public Integer totalCount;
    public Integer pointIndex;
}
