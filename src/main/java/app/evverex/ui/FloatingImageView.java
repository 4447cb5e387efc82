/*
 * ImageView meant to be shown as an overlay window. The constructor prepares window layout
 * parameters that are anchored at the top-left, sized to wrap content, translucent and neither
 * focusable nor touchable. updatePosition recomputes the window coordinates from a cursor point.
 * The class only writes into layoutParams and never calls windowManager itself.
 */
package app.evverex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

public final class FloatingImageView extends ImageView {
    public final static Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.ARGB_8888;
    public static final int OVERLAY_COLOR = Color.argb(128, 255, 255, 255);
    public final WindowManager windowManager;
    public final LayoutParams layoutParams;
    public int offsetY;
    public int offsetX;
    public boolean dragging = false;
    /**
     * updatePosition adds the x,y origin in location to the cursor point and subtracts offsetX and
     * offsetY.
     */
    public final int[] location = new int[2];

    public FloatingImageView(final Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new LayoutParams();
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;
        // Because the window is not touchable, touches pass to the windows beneath it.
        layoutParams.flags |= LayoutParams.FLAG_NOT_TOUCHABLE;
        layoutParams.flags |= LayoutParams.FLAG_KEEP_SCREEN_ON;
        layoutParams.flags |= LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.flags |= LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = 0;
    }

    public final void updatePosition(final int cursorX, final int cursorY) {
        // With location (100, 200), cursor (30, 40) and offsets (10, 5), x = 120 and y = 200 + 40
        // - 5 - 20 = 215, so the view sits 20 pixels higher.
        layoutParams.x = location[0] + cursorX - offsetX;
        layoutParams.y = location[1] + cursorY - offsetY - 20;
    }
}
