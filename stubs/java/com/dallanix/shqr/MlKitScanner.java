/*
 * STAND-IN for the ML Kit barcode scanner, which is a Google Play service that cannot run in this
 * build. It keeps the calls GalleryDecoder makes and hands the bitmap to the ZXing path
 * (GalleryDecoder.decodeBitmap), which does the real decoding.
 */
package com.dallanix.shqr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

final class MlKitScanner {

    static final class Found {
        final String text;
        final String format;

        Found(String text, String format) {
            this.text = text;
            this.format = format;
        }
    }

    private MlKitScanner() {}

    /** The real scanner loads its model here; the stand-in has nothing to load. */
    static void init(Context context) {}

    /** Decodes the bitmap turned by rotation degrees; null when nothing is found. */
    static Found scanBitmap(Bitmap bitmap, int rotation) {
        if (bitmap == null) return null;
        Bitmap b = bitmap;
        if (rotation % 360 != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        GalleryDecoder.Result r = GalleryDecoder.decodeBitmap(b);
        return r == null ? null : new Found(r.text, r.format);
    }
}
