/*
 * Draws a color wheel: a sweep-gradient ring around a filled disc. Dragging on the ring recolors
 * the disc, and a press that starts on the disc and is released there reports the disc's color to
 * the listener. Touch handling and drawing share tracking, centerPressed and the center paint's
 * color, and each change calls invalidate so onDraw shows it. The size fields are static, so all
 * instances share the radii set by the most recent constructor.
 */
package app.evverex.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;


public final class ColorWheelView extends View {
    public final Paint wheelPaint;
    public final Paint centerPaint;

    public RectF wheelOval;

    /**
     * Set from screen density in the constructor: 100 dp for the wheel and 32 dp for the disc, so
     * at density 2 these are 200 and 64 pixels.
     */
    public static int wheelRadius;
    public static int wheelHalfHeight;
    public static int centerRadius;

    public final IndexListener listener;
    public boolean tracking;
    public boolean centerPressed;
    public final int[] colors;

    @Override
    public final void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
        setMeasuredDimension(wheelRadius*2, wheelHalfHeight*2);
    }

    @Override
    public final void onDraw(Canvas canvas){

        RectF wheelOval = this.wheelOval;
		Paint wheelPaint = this.wheelPaint;
        // Built once and cached, inset by half the stroke width so the 32-pixel ring stays inside
        // the view; a 200-pixel radius gives an oval of half-size 184.
        if (wheelOval == null) {
            float w = wheelRadius;
            float h = w - wheelPaint.getStrokeWidth() * 0.5F;
            this.wheelOval = wheelOval = new RectF(-h, -h, h, h);
        }

        canvas.translate(wheelRadius, wheelRadius);

        canvas.drawOval(wheelOval, wheelPaint);

        Paint centerPaint = this.centerPaint;
        float r = centerRadius;
        canvas.drawCircle(0.0F, 0.0F, r, centerPaint);

        // ring around the center while it is being pressed
        if (tracking) {
            // Style and alpha change only for the ring, so the saved color is put back afterwards;
            // setColor also restores the alpha that setAlpha replaced.
            int i = centerPaint.getColor();
            centerPaint.setStyle(Style.STROKE);
            centerPaint.setAlpha(centerPressed ? 255 : 128);
            canvas.drawCircle(0.0F, 0.0F, r + centerPaint.getStrokeWidth(), centerPaint);
            centerPaint.setStyle(Style.FILL);
            centerPaint.setColor(i);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionevent)
    {

        float x = motionevent.getX() - wheelRadius;
        float y = motionevent.getY() - wheelHalfHeight;
        boolean inCenter = Math.sqrt(x * x + y * y) <= centerRadius;

        switch (motionevent.getAction()) {
        default:
            return true;

        // ACTION_DOWN: a press on the disc starts tracking; there is no break, so the case falls
        // through and a press on the ring applies its color at once.
        case 0:
            tracking = inCenter;
            if (inCenter) {
                centerPressed = true;
                invalidate();
            }

        case MotionEvent.ACTION_MOVE:
            if (tracking) {
                // While tracking, a move only toggles the pressed highlight when the finger
                // crosses the disc edge; the color is left alone.
                if (centerPressed == inCenter) break;
                centerPressed = inCenter;
                invalidate();
                break;
            }

            // angle of the touch point as a fraction of a full turn
            float contour = (float) Math.atan2(y, x) / 6.283185F;
            // atan2 gives -0.5 to 0.5 turns, and adding one to negatives maps this to 0 up to 1,
            // so a touch straight below the center (positive y) gives 0.25.
            if (contour < 0.0F)
                contour += 1.0F;

            int[] colors = this.colors;
			int i = 0;
            if (contour <= 0.0F) {
				i = colors[0];
            } else if (contour >= 1.0F) {
				i = colors[colors.length - 1];
            } else {
				// interpolate between the two neighbouring colors
				float position = contour * (float)(colors.length - 1);
				// With twelve colors and a fraction of 0.25, position is 2.75, so the result lies
				// 75 percent of the way from colors[2] to colors[3], matching the evenly spaced
				// gradient stops.
				int ith = (int)position;
				float f6 = position - (float)ith;
				int icolor = colors[ith];
				int ocolor = colors[ith + 1];
				i = Color.argb(
	                     Color.alpha(icolor) + Math.round((float)(Color.alpha(ocolor) - Color.alpha(icolor)) * f6),
	                     Color.red(icolor) + Math.round((float)(Color.red(ocolor) - Color.red(icolor)) * f6),
	                     Color.green(icolor) + Math.round((float)(Color.green(ocolor) - Color.green(icolor)) * f6),
	                     Color.blue(icolor) + Math.round((float)(Color.blue(ocolor) - Color.blue(icolor)) * f6)
					);
            }

            centerPaint.setColor(i);
            invalidate();
            break;

        case MotionEvent.ACTION_UP:
            if (tracking) {
                if (inCenter) {
                    listener.onItemSelected(centerPaint.getColor());
                }
                tracking = false;
                invalidate();
            }
            break;
        }

        return true;
    }

    public ColorWheelView(Activity activity, IndexListener wantListener, int wantCenterColor) {
        super(activity);
        listener = wantListener;
        // The first and last entries are equal, so the gradient joins without a seam where the
        // sweep wraps around.
        colors = (new int[] {
            -65536,
            -65281,
            -16776961,
            -16777216,
            -16711681,
            -16711936,
            -256,
            -8355840,
            -29696,
            -9868951,
            -1,
            -65536
        });

        SweepGradient sweepgradient = new SweepGradient(0.0F, 0.0F, colors, null);
        wheelPaint = new Paint(1);
        wheelPaint.setShader(sweepgradient);
        wheelPaint.setStyle(Style.STROKE);
        wheelPaint.setStrokeWidth(32F);
        centerPaint = new Paint(1);
        centerPaint.setColor(wantCenterColor);
        centerPaint.setStrokeWidth(5F);

        DisplayMetrics dm = new DisplayMetrics();
        Display d = activity.getWindowManager().getDefaultDisplay();
        d.getMetrics(dm);
        final float scale = dm.density;
        wheelRadius = (int)(100F * scale);
        wheelHalfHeight = wheelRadius;
        centerRadius = (int)(32F * scale);
    }

}
