package app.evverex.ui;

import android.view.MotionEvent;

public final class ZoomGestureState {
    public double startX;
    public double startY;
    public double lastDistance;
    public boolean panning;
    public boolean pinching;
    public boolean rotating;
    public float minScale;
    public float maxScale;
    /** 現在のズーム率 */
    public float scale = 1.0f;
    public float scaleOffset = 0.0f;
    public int pointerFlags;
    public int pointerIndex;

    /** Distance between the first two pointers, or 0 with a single pointer. */
    public static float spacing(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }
        return 0.0f;
    }

    /** The scale limited to minScale and maxScale; a limit of 0 is ignored. */
    public final float clampedScale() {
        float s = this.scale;
        float lo = this.minScale;
        if (lo != 0.0f && s < lo) s = lo;
        float hi = this.maxScale;
        if (hi != 0.0f && s > hi) s = hi;
        return s;
    }
}
