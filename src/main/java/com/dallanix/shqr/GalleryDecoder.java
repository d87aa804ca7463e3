/*
 * Decodes a QR code or barcode from an image behind a content URI. decode loads a downscaled
 * bitmap and tries MlKitScanner first. If that finds no text, it falls back to the pixel-array
 * ImageScan path in decodeBitmap. The result carries the text and format, and the bitmap is
 * recycled afterwards whichever path answered.
 */
package com.dallanix.shqr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.dallanix.shqr.core.ImageScan;

import java.io.IOException;
import java.io.InputStream;

/**
 * 갤러리 이미지에서 QR/바코드를 판독한다.
 * <p>
 * ML Kit 판독을 먼저 시도하고, 실패하면 로컬 ImageScan 으로 넘어가는 2단 구성.
 */
public final class GalleryDecoder {

    public static final class Result {
        public final String text;
        public final String format;

        Result(String text, String format) {
            this.text = text;
            this.format = format;
        }
    }

    /**
     * Upper bound in pixels for the longer side, which decode passes to loadSampled.
     */
    private static final int MAX_SIDE = 2400;

    private GalleryDecoder() {}

    /** 이미지를 축소 로드해 판독한다. 로드하지 못하거나 찾지 못하면 null. */
    public static Result decode(Context ctx, Uri uri) throws IOException {
        // A null bitmap, from an unreadable stream or undecodable image, gives null; an
        // IOException from opening the stream propagates.
        Bitmap bitmap = loadSampled(ctx, uri, MAX_SIDE);
        if (bitmap == null) return null;
        try {
            MlKitScanner.init(ctx);
            MlKitScanner.Found fast = MlKitScanner.scanBitmap(bitmap, 0);
            if (fast != null && fast.text != null && fast.text.length() > 0) {
                return new Result(fast.text, fast.format);
            }
            return decodeBitmap(bitmap);
        } finally {
            // After this the bitmap must not be touched; decodeBitmap copies the pixels first, so
            // it is unaffected.
            bitmap.recycle();
        }
    }

    /**
     * The stream is opened twice because the first pass is consumed reading only dimensions; the
     * second decodes pixels at the chosen power-of-two sample size.
     */
    public static Bitmap loadSampled(Context ctx, Uri uri, int maxSide) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        if (in == null) return null;
        try {
            BitmapFactory.decodeStream(in, null, o);
        } finally {
            closeQuietly(in);
        }
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        int largest = Math.max(o.outWidth, o.outHeight);
        // For a 4000×3000 image with maxSide 2400: 4000/1 exceeds 2400, so sample doubles to 2,
        // and 4000/2 = 2000 ends the loop, giving about 2000×1500.
        int sample = 1;
        while (largest / sample > maxSide) sample *= 2;
        BitmapFactory.Options d = new BitmapFactory.Options();
        d.inSampleSize = sample;
        d.inPreferredConfig = Bitmap.Config.ARGB_8888;
        in = ctx.getContentResolver().openInputStream(uri);
        if (in == null) return null;
        try {
            return BitmapFactory.decodeStream(in, null, d);
        } finally {
            closeQuietly(in);
        }
    }

    public static Result decodeBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (w <= 0 || h <= 0) return null;
        // Copies every pixel as packed ARGB ints, row by row with stride w, which is the form
        // handed to ImageScan.decodeArgb.
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        ImageScan.Found found = ImageScan.decodeArgb(px, w, h);
        return found == null ? null : new Result(found.text, found.format);
    }

    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }
}
