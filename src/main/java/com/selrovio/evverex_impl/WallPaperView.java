/*
 * Draws a wallpaper bitmap on a SurfaceView, scrolled horizontally by page and offset, with a
 * fade-in on first display. surfaceChanged measures the view, loads a bitmap for that size through
 * BitmapLoader, marks scrollOffset as undrawn (-10000) and calls updateOffset with fade-in
 * requested. The scroll position is viewWidth * pageIndex + pageOffset, wrapped by the bitmap
 * width, with a second copy filling the right edge. fadeIn posts a FadeRunnable every 70 ms while
 * alpha is below 255. The bitmap is recycled on reload and when the surface is destroyed.
 */
package com.selrovio.evverex_impl;

import app.evverex.ui.ExternalUtil;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;

public class WallPaperView extends SurfaceView implements SurfaceHolder.Callback {

    private static boolean debugEnabled;
    private int viewWidth, viewHeight;
    private Activity activity;
    private Handler handler;
    private SurfaceHolder holder;
    private File[] wallpaperFiles;
    private Bitmap bitmap = null;
    private int pageIndex, pageOffset;
    private int scrollOffset;
    /**
     * Drawing is skipped until setPage sets this.
     */
    private boolean sizeFixed;

    int alpha;
    private final Paint paint;

    private void drawWallpaper(Bitmap bmp) {
        if (bmp == null || !sizeFixed) {
            logDebug("skip. bitmap null or not fixed");
        } else {
            int bmpWidth = bmp.getWidth(), bmpHeight = bmp.getHeight();
            // For example, scrollOffset 1500 on a 1000-pixel-wide bitmap gives 500; with viewWidth
            // 720, only 500 pixels remain, so the second copy is drawn at x=500.
            int dispOffset = scrollOffset % bmpWidth;
            // Centres the image vertically; a 1400-pixel-high bitmap in a 1200-pixel view gives
            // drawY 100, which shifts it up 100 pixels.
            int drawY = (bmpHeight - viewHeight) / 2;
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
                if (canvas != null && bmp != null) {
                    canvas.drawColor(Color.BLACK);
                    canvas.drawBitmap(bmp, -dispOffset, -drawY, paint);
                    // 右端が足りない分は画像を繰り返して描く
                    if (bmpWidth - dispOffset < viewWidth) {
                        canvas.drawBitmap(bmp, bmpWidth - dispOffset, -drawY,
                                paint);
                    }
                }
            } finally {
                // Only a canvas that was actually locked is posted back.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    // 70msごとにアルファを51ずつ上げてフェードイン
    void fadeIn(Bitmap bmp, int startAlpha) {
        if (bmp != null && !bmp.isRecycled()) {
            alpha = startAlpha;
            // When each step starts from the previous alpha, starting at 0 reaches 255 in five
            // steps of 51.
            alpha += 51;
            if (alpha > 255)
                alpha = 255;
            paint.setAlpha(alpha);
            drawWallpaper(bmp);

            if (alpha < 255) {
                handler.postDelayed(new FadeRunnable(this, bmp), 70);
            }
        }
    }

    private static void logDebug(String m) {
        if (debugEnabled)
            Log.d("**evverex WallPaperView", m);
    }

    public WallPaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        logDebug("new WallPaperView");
        // Set after the first logDebug, so that message follows the flag left by an earlier
        // instance.
        debugEnabled = ExternalUtil.isDebuggable(context);
        handler = new Handler();
        holder = getHolder();
        holder.addCallback(this);
        //noinspection deprecation
        holder.setFixedSize(this.getWidth(), this.getHeight());

        alpha = 0;
        paint = new Paint();
        paint.setAlpha(255);
    }

    public final void setPage(int page) {
        pageIndex = page;
        pageOffset = 0;
        sizeFixed = true;
    }

    public final void setPageAndOffset(int page, int offset) {
        pageIndex = page;
        pageOffset = offset;
        updateOffset(false, false);
    }

    public final void updateOffset(boolean firstFadeIn, boolean noCheck) {
        final int offset = viewWidth * pageIndex + pageOffset;
        // -10000は未描画
        if (noCheck || scrollOffset == -10000 || scrollOffset != offset) {
            scrollOffset = offset;
            logDebug("offset=" + offset);
            // Fades only when the caller asks for it and nothing has faded in yet; otherwise it
            // draws at the current alpha.
            if (firstFadeIn && alpha == 0) {
                fadeIn(bitmap, 0);
            } else {
                drawWallpaper(bitmap);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        logDebug("surfaceChanged");
        try {
            viewHeight = getHeight();
            viewWidth = getWidth();
            logDebug("vw=" + viewWidth + ",h="
                    + viewHeight + ",vw/h=" + (float) viewWidth / viewHeight);

            wallpaperFiles = new File[1];
            wallpaperFiles[0] = KukanSettingAct.getWallpaperFile();

            File f = wallpaperFiles[0];
            // Frees the previous bitmap's pixels before loading a new one, to keep memory low.
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = null;
            System.gc();
            try {
                bitmap = BitmapLoader.load(f.getAbsolutePath(), viewWidth,
                        viewHeight);
                logDebug("bmp loaded. w=" + bitmap.getWidth() + ",h="
                        + bitmap.getHeight());
                scrollOffset = -10000;
            } catch (OutOfMemoryError e) {
                System.gc();
            }

            updateOffset(true, false);
        } catch (Exception e) {
            // 壁紙を描けなくても無視する
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        logDebug("surfaceCreated");
        activity = (Activity) getContext();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        logDebug("surfaceDestroyed");
        // The surface is gone, so the pixels are freed; the next surfaceChanged loads the bitmap
        // again.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        activity = null;
    }
}
