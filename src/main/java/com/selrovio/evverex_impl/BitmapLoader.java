package com.selrovio.evverex_impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Loads an image file for a view of the given size, sampled down as far as it still covers it. */
final class BitmapLoader {
    private BitmapLoader() {}

    static Bitmap load(String path, int width, int height) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        int sample = 1;
        while (opt.outWidth / (sample * 2) >= width && opt.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opt);
    }
}
