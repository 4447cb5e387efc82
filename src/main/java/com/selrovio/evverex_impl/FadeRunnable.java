/*
 * Posted to run one more step of WallPaperView's fade-in with the same bitmap.
 */
package com.selrovio.evverex_impl;

import android.graphics.Bitmap;

/** The next step of WallPaperView's fade-in. */
final class FadeRunnable implements Runnable {
    final WallPaperView view;
    final Bitmap bitmap;

    FadeRunnable(WallPaperView view, Bitmap bitmap) {
        this.view = view;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // The alpha is read from the view when this step runs, not when it was posted.
        view.fadeIn(bitmap, view.alpha);
    }
}
