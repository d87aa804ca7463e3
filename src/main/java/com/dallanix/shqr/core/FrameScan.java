/*
 * Decodes barcodes from greyscale luma frames by running a fixed sequence of decode strategies and
 * returning the first success. decodeFrame builds regions: centre crops, a narrower secondary
 * crop, and stretched, sharpened, blurred or upscaled copies. It hands each region to attempt,
 * which wraps the bytes in a ZXing luminance source and reads QR only, or every format when asked.
 * A Deadline created at the start of each call is shared by all attempts; once it passes, attempts
 * return null without decoding, except the one strategy that ignores it. Decode exceptions are
 * swallowed, so a failed frame yields null.
 */
package com.dallanix.shqr.core;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.InvertedLuminanceSource;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 카메라 실시간 스캔을 위한 <b>다전략 디코딩 파이프라인</b>.
 *
 * <p>한 프레임에서 여러 전략(영역·이진화·업스케일)을 순서대로 시도해 가장 먼저 성공하는 것을
 * 쓴다.
 *
 * <p><b>시간 예산</b>: 전략 사이에 마감 시각({@link Deadline})을 확인해 예산을 넘으면
 * 남은 전략을 건너뛴다.
 *
 * <p>모든 메서드가 순수 자바/ZXing만 쓴다. 입력은 회색조 Y(루마) {@code byte[]}다.
 */
public final class FrameScan {

    private FrameScan() {
    }

    /** 디코딩 결과 — 본문과 포맷명. */
    public static final class Found {
        /**
         * Decoded text; attempt only builds a Found when ZXing returned non-null text.
         */
        public final String text;
        /**
         * ZXing BarcodeFormat enum name, or "QR_CODE" when the result carries no format.
         */
        public final String format;

        public Found(String text, String format) {
            this.text = text;
            this.format = format;
        }
    }

    /** 실시간 프레임 한 장의 시간 예산(ms). */
    public static final long FRAME_BUDGET_MS = 130;

    /** 갤러리 사진 1장의 시간 예산(ms). */
    public static final long PHOTO_BUDGET_MS = 220;

    /** 보조 중앙 크롭 비율 — 1차 크롭이 실패했을 때 중앙을 더 좁게 잘라 본다. */
    public static final float LOTTO_CROP_FRACTION = 0.50f;

    /** 시간 예산을 넘으면 남은 전략을 건너뛰기 위한 마감 시각(나노초). */
    public static final class Deadline {
        private final long endNanos;

        public Deadline(long budgetMs) {
            // Budgets below 1 ms are raised to 1 ms, so a zero or negative budget still gives a
            // deadline 1 ms after construction; a 130 ms budget adds 130,000,000 ns.
            this.endNanos = System.nanoTime() + Math.max(1, budgetMs) * 1_000_000L;
        }

        public boolean expired() {
            // Uses >=, so the deadline counts as expired at exactly endNanos; nanoTime is
            // monotonic, unlike wall-clock time.
            return System.nanoTime() >= endNanos;
        }
    }

    /**
     * 실시간 프레임을 디코딩한다. 성공하면 {@link Found}, 실패하면 {@code null}.
     *
     * <p>전략 순서(첫 성공 즉시 반환):
     * <ol>
     *   <li>중앙 크롭 HYBRID
     *   <li>보조 중앙 크롭(50%) HYBRID, 그 대비 스트레치 + 2배 업스케일 HYBRID(예산 무시)
     *   <li>중앙 크롭 GLOBAL
     *   <li>전체 화면 HYBRID
     *   <li>중앙 대비 스트레치 + 샤픈 HYBRID/GLOBAL
     *   <li>중앙 2배 업스케일 HYBRID/GLOBAL
     *   <li>중앙 MultiFormat
     *   <li>전체 GLOBAL
     *   <li>중앙 박스 블러 HYBRID
     *   <li>보조 중앙 크롭 GLOBAL
     *   <li>전체 대비 스트레치 HYBRID
     *   <li>3프레임마다 한 번 전체 MultiFormat
     * </ol>
     * 각 단계 사이에 {@code dl}을 확인해, 예산을 넘기면 남은 전략을 건너뛴다.
     */
    public static Found decodeFrame(byte[] luma, int w, int h,
                                    float centerFracPrimary, float centerFracSecondary,
                                    long budgetMs) {
        // Frame index 0 satisfies frameIndex % 3 == 0, so callers of this overload always get the
        // final full-frame MultiFormat attempt when budget remains.
        return decodeFrame(luma, w, h,
                centerFracPrimary, centerFracSecondary, budgetMs, 0);
    }

    /** UI가 넘겨준 프레임 순번을 사용해 전체 MultiFormat 시도를 3프레임마다 한 번만 한다. */
    public static Found decodeFrame(byte[] luma, int w, int h,
                                    float centerFracPrimary, float centerFracSecondary,
                                    long budgetMs, int frameIndex) {
        // Rejects frames whose buffer is shorter than w*h; a longer buffer is accepted and only
        // its first w*h bytes are read.
        if (luma == null || w <= 0 || h <= 0 || luma.length < w * h) {
            return null;
        }
        // The budget clock starts here, so time spent building crops and filtered copies below
        // counts against it as well as decoding.
        Deadline dl = new Deadline(budgetMs);
        Region full = new Region(luma, w, h);

        // 1) 중앙 크롭 + HYBRID.
        Region center = cropCenter(full, centerFracPrimary, centerFracSecondary);
        // cropCenter returns the same object when no crop is needed, so reference inequality tells
        // whether a real centre crop exists; with fractions of 1.0, every crop-only step below is
        // skipped.
        boolean cropped = (center != full);
        Found f = attempt(center, Binarizer.HYBRID, false, dl, false);
        if (f != null) return f;

        // The secondary crop is cut from the full frame, not from the primary crop; for a 640x480
        // frame it is 320x240.
        Region lottoCrop = cropped ? cropCenter(full, LOTTO_CROP_FRACTION, LOTTO_CROP_FRACTION) : null;
        if (lottoCrop != null) {
            f = attempt(lottoCrop, Binarizer.HYBRID, false, dl, false);
            if (f != null) return f;
        }
        if (lottoCrop != null) {
            // Stretched, then doubled: a 320x240 secondary crop becomes a 640x480 region. This is
            // the only attempt with ignoreDeadline true, so it still runs after the budget is
            // spent whenever the earlier attempts failed.
            f = attempt(new Region(upscale2(contrastStretch(lottoCrop.data, lottoCrop.width, lottoCrop.height),
                    lottoCrop.width, lottoCrop.height), lottoCrop.width * 2, lottoCrop.height * 2),
                    Binarizer.HYBRID, false, dl, true);
            if (f != null) return f;
        }
        if (cropped) {
            f = attempt(center, Binarizer.GLOBAL, false, dl, false);
            if (f != null) return f;
        }

        // 2) 전체 화면 HYBRID.
        f = attempt(full, Binarizer.HYBRID, false, dl, false);
        if (f != null) return f;

        // 3) 대비 스트레치 + 샤픈 — HYBRID로 먼저, 막히면 GLOBAL로 재시도.
        if (cropped) {
            // The stretch runs before the sharpen, so sharpening works on the widened 0-255 range;
            // the result keeps the centre crop's size.
            Region sharp = new Region(
                    sharpen(contrastStretch(center.data, center.width, center.height),
                            center.width, center.height),
                    center.width, center.height);
            f = attempt(sharp, Binarizer.HYBRID, false, dl, false);
            if (f != null) return f;
            f = attempt(sharp, Binarizer.GLOBAL, false, dl, false);
            if (f != null) return f;
        }

        // 4) 중앙 2배 업스케일 HYBRID/GLOBAL — 작게 찍힌 코드. 예산이 있을 때만.
        if (cropped && !dl.expired()) {
            Region up = new Region(upscale2(center.data, center.width, center.height),
                    center.width * 2, center.height * 2);
            f = attempt(up, Binarizer.HYBRID, false, dl, false);
            if (f != null) return f;
            f = attempt(up, Binarizer.GLOBAL, false, dl, false);
            if (f != null) return f;
        }

        // 5) 중앙 MultiFormat — 선형 바코드까지 찾는다.
        f = attempt(center, Binarizer.HYBRID, true, dl, false);
        if (f != null) return f;

        // 6) 전체 GLOBAL 이진화.
        f = attempt(full, Binarizer.GLOBAL, false, dl, false);
        if (f != null) return f;

        // 7) 중앙 박스 블러 + HYBRID. 예산이 있을 때만.
        if (cropped && !dl.expired()) {
            Region blur = new Region(
                    boxBlur(center.data, center.width, center.height),
                    center.width, center.height);
            f = attempt(blur, Binarizer.HYBRID, false, dl, false);
            if (f != null) return f;
        }

        // 8) 보조 중앙 크롭 GLOBAL. 예산이 있을 때만.
        if (lottoCrop != null && !dl.expired()) {
            f = attempt(lottoCrop, Binarizer.GLOBAL, false, dl, false);
            if (f != null) return f;
        }

        // 9) 전체 대비 스트레치 + HYBRID. 예산이 있을 때만.
        if (!dl.expired()) {
            f = attempt(new Region(contrastStretch(full.data, full.width, full.height),
                    full.width, full.height), Binarizer.HYBRID, false, dl, false);
            if (f != null) return f;
        }

        // 전체 MultiFormat은 UI 순번으로 3프레임마다 한 번만 시도한다.
        if (frameIndex % 3 == 0 && !dl.expired()) {
            f = attempt(full, Binarizer.HYBRID, true, dl, false);
        }
        // f is null here unless the last attempt succeeded, since every earlier success returned
        // directly.
        return f;
    }

    /** 중앙 크롭 없이 주어진 시간 예산으로 실시간 프레임을 디코딩한다. */
    public static Found decodeFrame(byte[] luma, int w, int h, long budgetMs) {
        // Fractions of 1.0 make cropCenter return the full region, so only the strategies that do
        // not need a crop run.
        return decodeFrame(luma, w, h, 1.0f, 1.0f, budgetMs);
    }

    /**
     * 갤러리 사진 1장을 디코딩한다 — 다전략 + 넉넉한 시간 예산 + 중앙 크롭.
     */
    public static Found decodePhoto(byte[] luma, int w, int h) {
        // A 0.90 crop trims 5% from each edge; PHOTO_BUDGET_MS and frame index 0 are used, so the
        // full every-format attempt is eligible.
        return decodeFrame(luma, w, h, 0.90f, 0.90f, PHOTO_BUDGET_MS);
    }

    // ------------------------------------------------------------------
    // 내부 구현
    // ------------------------------------------------------------------

    private enum Binarizer { HYBRID, GLOBAL }

    /** 한 전략을 시도한다. dl 만료면(ignoreDeadline이 아닐 때) 즉시 null. */
    private static Found attempt(Region r, Binarizer mode, boolean multiFormat,
                                 Deadline dl, boolean ignoreDeadline) {
        // Returns null for an empty region or one whose data is shorter than width*height, before
        // ZXing sees it.
        if (r == null || r.width <= 0 || r.height <= 0 || r.data.length < r.width * r.height) {
            return null;
        }
        // The deadline is only checked before starting; a decode that begins before expiry runs to
        // completion.
        if (!ignoreDeadline && dl.expired()) {
            return null;
        }
        try {
            // The whole region is the crop window, with no horizontal flip; the region's bytes
            // serve directly as the Y plane.
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
                    r.data, r.width, r.height, 0, 0, r.width, r.height, false);
            Result result;
            // The every-format path gets no explicit inverted retry. The QR path tries the normal
            // source, then an InvertedLuminanceSource, each in its own catch so that a failure in
            // the first still lets the second run.
            if (multiFormat) {
                BinaryBitmap bitmap = new BinaryBitmap(mode == Binarizer.HYBRID
                        ? new HybridBinarizer(src) : new GlobalHistogramBinarizer(src));
                MultiFormatReader reader = new MultiFormatReader();
                reader.setHints(allFormatHints());
                result = reader.decode(bitmap);
            } else {
                // 원본 QR을 먼저 읽고, 실패하면 반전 영상으로 한 번 더 읽는다.
                try {
                    result = decodeQr(src, mode, false);
                } catch (Throwable t) {
                    result = null;
                }
                if (result == null) {
                    try {
                        result = decodeQr(src, mode, true);
                    } catch (Throwable t) {
                        result = null;
                    }
                }
            }
            if (result == null || result.getText() == null) {
                return null;
            }
            // Falls back to "QR_CODE" when ZXing reports no format, so Found.format is never null.
            String fmt = result.getBarcodeFormat() == null ? "QR_CODE"
                    : result.getBarcodeFormat().name();
            return new Found(result.getText(), fmt);
        } catch (Throwable t) {
            // 미검출/포맷오류 — 정상 경로. 실시간 루프가 죽지 않게 무시한다.
            return null;
        }
    }

    private static Result decodeQr(PlanarYUVLuminanceSource src, Binarizer mode,
            boolean inverted) throws Exception {
        // InvertedLuminanceSource swaps dark and light, so a light code on a dark background reads
        // like a dark one.
        LuminanceSource decodeSrc = inverted ? new InvertedLuminanceSource(src) : src;
        BinaryBitmap bitmap = new BinaryBitmap(mode == Binarizer.HYBRID
                ? new HybridBinarizer(decodeSrc) : new GlobalHistogramBinarizer(decodeSrc));
        // A new reader and a new hint map are built for each call, so no decoder state is shared
        // between attempts.
        return new QRCodeReader().decode(bitmap, qrHints());
    }

    private static Map<DecodeHintType, Object> qrHints() {
        Map<DecodeHintType, Object> h = new EnumMap<>(DecodeHintType.class);
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QR_CODE);
        h.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        // TRY_HARDER makes ZXing search more thoroughly at higher cost; the every-format hints
        // below do not set it.
        h.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        h.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
        h.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        return h;
    }

    private static Map<DecodeHintType, Object> allFormatHints() {
        Map<DecodeHintType, Object> h = new EnumMap<>(DecodeHintType.class);
        // The format list comes from QrCodec.allFormats(); UTF-8 is passed as the character set
        // hint, as in qrHints.
        h.put(DecodeHintType.POSSIBLE_FORMATS, QrCodec.allFormats());
        h.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
        h.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        return h;
    }

    // ------------------------------------------------------------------
    // 영상 처리 — 전부 순수 자바 배열 연산.
    // ------------------------------------------------------------------

    /** 회색조 영역: width*height 바이트(0~255). */
    public static final class Region {
        /**
         * Row-major greyscale pixels; the constructor stores the given array reference rather than
         * copying it.
         */
        public final byte[] data;
        public final int width;
        public final int height;

        public Region(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * 중앙 비율 크롭. {@code fw}/{@code fh}는 (0,1] 비율. &lt;=0이나 1 초과면 해당 축은
     * 전체를 쓴다. 크롭 크기는 최소 8px로 맞춘다.
     */
    public static Region cropCenter(Region src, float fw, float fh) {
        // A fraction outside (0,1] means the whole axis, so 0 and 1.5 both keep the full width.
        float wf = (fw <= 0f || fw > 1f) ? 1f : fw;
        float hf = (fh <= 0f || fh > 1f) ? 1f : fh;
        // Width 640 with fraction 0.6 gives round(384.0) = 384; the result is bounded above by the
        // source size and raised to at least 8.
        int cw = Math.max(8, Math.min(src.width, Math.round(src.width * wf)));
        int ch = Math.max(8, Math.min(src.height, Math.round(src.height * hf)));
        // Returns src itself, not a copy; decodeFrame relies on this identity to know that no crop
        // was made.
        if (cw >= src.width && ch >= src.height) {
            return src; // 크롭 불필요 — 같은 객체 반환(호출부가 동일성으로 판단)
        }
        // Centres the window with integer halving: (640-384)/2 = 128 columns are skipped on the
        // left.
        int x0 = (src.width - cw) / 2;
        int y0 = (src.height - ch) / 2;
        byte[] out = new byte[cw * ch];
        for (int row = 0; row < ch; row++) {
            // Each iteration copies one row of cw bytes from the centred window into a compact
            // buffer that is cw wide.
            System.arraycopy(src.data, (y0 + row) * src.width + x0, out, row * cw, cw);
        }
        return new Region(out, cw, ch);
    }

    /**
     * 하위 2%/상위 2%를 잘라 0~255로 펼치는 대비 스트레치(백분위). 히스토그램 폭이 작으면
     * (대비 없음) 원본 배열을 그대로 돌려준다.
     */
    public static byte[] contrastStretch(byte[] y, int w, int h) {
        // Only the first w*h bytes are used; null or short input is returned as is.
        int n = w * h;
        if (y == null || y.length < n) {
            return y;
        }
        int[] hist = new int[256];
        for (int i = 0; i < n; i++) {
            hist[y[i] & 0xFF]++;
        }
        // With 10000 pixels, clip is 200: lo becomes the first grey level at which the darkest 200
        // pixels have been counted, and hi is found the same way from the bright end.
        int clip = Math.max(1, n / 50); // 상·하위 2% 잘라 노이즈 픽셀에 의한 왜곡 방지
        int lo = 0;
        int acc = 0;
        for (; lo < 256; lo++) {
            acc += hist[lo];
            if (acc >= clip) break;
        }
        // Only reachable when w*h is 0, because otherwise the cumulative count always reaches
        // clip.
        if (lo >= 256) {
            lo = 0;
        }
        int hi = 255;
        acc = 0;
        for (; hi >= 0; hi--) {
            acc += hist[hi];
            if (acc >= clip) break;
        }
        if (hi < 0) {
            hi = 255;
        }
        // Fewer than 8 grey levels between lo and hi counts as flat, and the same array object is
        // returned instead of a copy.
        if (hi - lo < 8) {
            return y; // 평탄한 화면 — 펼칠 대비 없음
        }
        byte[] lut = new byte[256];
        float range = hi - lo;
        for (int v = 0; v < 256; v++) {
            // With lo 20 and hi 220, value 120 maps to round(100*255/200) = 128, values up to 20
            // map to 0 and values from 220 upward map to 255.
            if (v <= lo) lut[v] = 0;
            else if (v >= hi) lut[v] = (byte) 255;
            else lut[v] = (byte) Math.round((v - lo) * 255f / range);
        }
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[i] = lut[y[i] & 0xFF];
        }
        return out;
    }

    /**
     * 샤픈 필터 — 커널: 중앙*5 − 상하좌우 평균, 0~255로 클램프. 경계는 클램프.
     */
    public static byte[] sharpen(byte[] y, int w, int h) {
        // Regions narrower or shorter than 3 pixels, or with short data, are returned unchanged.
        if (y == null || w < 3 || h < 3 || y.length < w * h) {
            return y;
        }
        byte[] out = new byte[w * h];
        for (int row = 0; row < h; row++) {
            // At the borders, a missing neighbour index falls back to the pixel's own row or
            // column, so edge pixels stand in for their absent neighbours.
            int up = row > 0 ? row - 1 : row;
            int dn = row < h - 1 ? row + 1 : row;
            int r0 = row * w;
            int rU = up * w;
            int rD = dn * w;
            for (int col = 0; col < w; col++) {
                int lf = col > 0 ? col - 1 : col;
                int rt = col < w - 1 ? col + 1 : col;
                int center = y[r0 + col] & 0xFF;
                int neigh = (y[r0 + lf] & 0xFF) + (y[r0 + rt] & 0xFF)
                        + (y[rU + col] & 0xFF) + (y[rD + col] & 0xFF);
                // neigh/4 is the integer mean of the four neighbours; the value is clamped to
                // 0..255 before narrowing to a byte.
                int v = center * 5 - neigh / 4;
                out[r0 + col] = (byte) (v < 0 ? 0 : (v > 255 ? 255 : v));
            }
        }
        return out;
    }

    /**
     * 3×3 박스 블러(정수 평균, 경계는 클램프).
     */
    public static byte[] boxBlur(byte[] y, int w, int h) {
        if (y == null || w < 3 || h < 3 || y.length < w * h) {
            return y;
        }
        byte[] out = new byte[w * h];
        for (int row = 0; row < h; row++) {
            int up = row > 0 ? row - 1 : row;
            int dn = row < h - 1 ? row + 1 : row;
            int r0 = row * w;
            int rU = up * w;
            int rD = dn * w;
            for (int col = 0; col < w; col++) {
                int lf = col > 0 ? col - 1 : col;
                int rt = col < w - 1 ? col + 1 : col;
                int sum = (y[rU + lf] & 0xFF) + (y[rU + col] & 0xFF) + (y[rU + rt] & 0xFF)
                        + (y[r0 + lf] & 0xFF) + (y[r0 + col] & 0xFF) + (y[r0 + rt] & 0xFF)
                        + (y[rD + lf] & 0xFF) + (y[rD + col] & 0xFF) + (y[rD + rt] & 0xFF);
                // Integer division truncates, so a sum of 1000 gives 111; at a corner, the index
                // clamping counts the corner pixel four times.
                out[r0 + col] = (byte) (sum / 9);
            }
        }
        return out;
    }

    /**
     * 2배 업스케일. 원본 격자점은 그대로 두고, 나머지 점은 주변 4점의 가중 평균으로 채운다.
     */
    public static byte[] upscale2(byte[] y, int w, int h) {
        // Expects y to hold at least w*h bytes; the output is 2w by 2h, four times the input pixel
        // count.
        int outW = w * 2;
        int outH = h * 2;
        byte[] out = new byte[outW * outH];
        for (int oy = 0; oy < outH; oy++) {
            // 원본 줄(sy)과 그 아래 원본 줄(ny).
            int sy = oy >> 1;
            // On the last source row ny stays at h-1, so the bottom output rows reuse that row
            // instead of reading past it; nx does the same at the right edge.
            int ny = Math.min(h - 1, sy + 1);
            int row0 = sy * w;
            int row1 = ny * w;
            boolean oddY = (oy & 1) != 0;
            for (int ox = 0; ox < outW; ox++) {
                int sx = ox >> 1;
                int nx = Math.min(w - 1, sx + 1);
                int p00 = y[row0 + sx] & 0xFF;
                // An even output row and even column land exactly on source pixel (ox/2, oy/2),
                // which is copied unchanged.
                if (!oddY && (ox & 1) == 0) {
                    out[oy * outW + ox] = (byte) p00; // 원본 격자점
                    continue;
                }
                int p01 = y[row0 + nx] & 0xFF;
                int p10 = y[row1 + sx] & 0xFF;
                int p11 = y[row1 + nx] & 0xFF;
                // Other points weight the top-left source pixel 3 and each of the other three 1,
                // over 6: p00 of 60 with the rest at 120 gives (180+360)/6 = 90.
                int avg = (p00 * 3 + p01 + p10 + p11) / 6; // 좌상단 원본점 가중
                out[oy * outW + ox] = (byte) avg;
            }
        }
        return out;
    }
}
