/*
 * Decodes a still image given as ARGB pixels: converts it to an 8-bit luminance plane and hands it
 * to FrameScan.decodePhoto.
 */
package com.dallanix.shqr.core;

public final class ImageScan {

    /** A decoded code: its text and ZXing format name. */
    public static final class Found {
        public final String text;
        public final String format;

        Found(String text, String format) {
            this.text = text;
            this.format = format;
        }
    }

    private ImageScan() {}

    /** Returns the first code found in the pixels, or null when none is found. */
    public static Found decodeArgb(int[] px, int w, int h) {
        if (px == null || w <= 0 || h <= 0 || px.length < w * h) return null;
        byte[] luma = new byte[w * h];
        for (int i = 0; i < w * h; i++) {
            int c = px[i];
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            // Transparent pixels count as white, so a code on a clear background still reads.
            int a = (c >>> 24);
            int y = (r * 299 + g * 587 + b * 114) / 1000;
            luma[i] = (byte) ((y * a + 255 * (255 - a)) / 255);
        }
        FrameScan.Found f = FrameScan.decodePhoto(luma, w, h);
        return f == null ? null : new Found(f.text, f.format);
    }
}
