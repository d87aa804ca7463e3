/*
 * Draws a scanning overlay above a camera preview and recomputes all geometry in each onDraw from
 * the current size. The window is a centred square whose side is FRAME_FRACTION of the shorter
 * edge; for 1080x1920 that gives side 712.8, left 183.6 and top 603.6. onDraw drives its own
 * animation by posting the next frame after 33 ms while the scan line runs or a focus ring is
 * alive. pulseFocus and setAnimating only change state and invalidate, which restarts that loop.
 */
package com.dallanix.shqr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Viewfinder that rides on top of the live camera preview: dims the area outside a centered square
 * window, draws gold corner marks + a thin scan line, and an optional fading focus ring.
 */
public class ViewfinderView extends View {

    /** Fraction of the shorter view edge used as the scan window (square). */
    public static final float FRAME_FRACTION = 0.66f;
    /**
     * Lifetime of one focus ring in milliseconds; over this span it grows and fades to
     * transparent.
     */
    private static final long FOCUS_RING_MS = 650;

    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final RectF frameRect = new RectF();

    /**
     * Scan line position as a fraction of the window height, from 0 at the top to 1 at the bottom.
     */
    private float phase;
    /**
     * A negative focusX means no ring is active; onDraw sets both coordinates back to -1 when a
     * ring expires.
     */
    private float focusX = -1f;
    private float focusY = -1f;
    /**
     * Uptime in milliseconds of the last pulseFocus call, used as the start of the ring's fade.
     */
    private long focusAt;
    private boolean scanning = true;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke widths are given in dp and scaled to pixels, so at density 3 the corner stroke is
        // 12 px.
        float density = context.getResources().getDisplayMetrics().density;
        dimPaint.setColor(Color.parseColor("#66000000"));
        dimPaint.setStyle(Paint.Style.FILL);
        cornerPaint.setColor(Color.parseColor("#A8F0D8B8"));
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(4 * density);
        cornerPaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(Color.parseColor("#B3FFFFFF"));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1.6f * density);
        focusPaint.setColor(Color.parseColor("#FFF0D8B8"));
        focusPaint.setStyle(Paint.Style.STROKE);
        focusPaint.setStrokeWidth(2.4f * density);
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Before layout the size is zero; returning here also posts no next frame, so the loop
        // waits for another invalidate.
        if (w == 0 || h == 0) return;
        float side = Math.min(w, h) * FRAME_FRACTION;
        float left = (w - side) / 2f, top = (h - side) / 2f;
        // Corner rounding is 8% of the side; for side 712.8 this gives about 57 px.
        float radius = side * 0.08f;
        frameRect.set(left, top, left + side, top + side);

        // Dim everything outside the window: full-screen rect EVEN_ODD with a rounded hole.
        maskPath.reset();
        maskPath.addRect(0, 0, w, h, Path.Direction.CW);
        maskPath.addRoundRect(frameRect, radius, radius, Path.Direction.CCW);
        // With EVEN_ODD, points inside both the full rect and the rounded window are unfilled,
        // leaving the window as a clear hole.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(maskPath, dimPaint);

        // Gold corner brackets.
        float m = side * 0.16f;
        // Builds four L-shaped arms, one per corner clockwise from the top-left. Each arm runs m
        // (16% of side) along each edge and bends through the same radius as the hole, so the
        // brackets trace the mask's corners.
        Path corners = new Path();
        corners.moveTo(left, top + m);
        corners.lineTo(left, top + radius);
        corners.quadTo(left, top, left + radius, top);
        corners.lineTo(left + m, top);
        corners.moveTo(left + side - m, top);
        corners.lineTo(left + side - radius, top);
        corners.quadTo(left + side, top, left + side, top + radius);
        corners.lineTo(left + side, top + m);
        corners.moveTo(left + side, top + side - m);
        corners.lineTo(left + side, top + side - radius);
        corners.quadTo(left + side, top + side, left + side - radius, top + side);
        corners.lineTo(left + side - m, top + side);
        corners.moveTo(left + m, top + side);
        corners.lineTo(left + radius, top + side);
        corners.quadTo(left, top + side, left, top + side - radius);
        corners.lineTo(left, top + side - m);
        canvas.drawPath(corners, cornerPaint);

        // Sweeping scan line.
        float y = top + phase * side;
        // The line is inset 6% of the side at each end so it stays clear of the rounded corners.
        canvas.drawLine(left + side * 0.06f, y, left + side * 0.94f, y, linePaint);

        if (focusX >= 0f) {
            // p is the fraction of the ring's lifetime elapsed; 325 ms after a pulse p is 0.5,
            // giving alpha 127 and radius side * 0.12.
            float p = (SystemClock.uptimeMillis() - focusAt) / (float) FOCUS_RING_MS;
            // Expiry is detected only while drawing; the ring is cleared on the first frame at or
            // past 650 ms.
            if (p >= 1f) {
                focusX = -1f;
                focusY = -1f;
            } else {
                focusPaint.setAlpha((int) (255f * (1f - p)));
                canvas.drawCircle(focusX, focusY, side * (0.07f + 0.1f * p), focusPaint);
            }
        }

        // isShown stops the loop while the view is hidden; pulseFocus or setAnimating(true)
        // restarts it through invalidate.
        if ((scanning || focusX >= 0f) && isShown()) {
            if (scanning) {
                // 0.012 per frame takes 84 frames to pass 1 (about 2.8 s at 33 ms per frame), then
                // the line jumps back to the top.
                phase += 0.012f;
                if (phase > 1f) phase = 0f;
            }
            postInvalidateDelayed(33); // ~30fps loop, cheap
        }
    }

    /**
     * x and y are in view pixels, the same space as the canvas; a negative x is treated as no ring
     * and nothing is drawn.
     */
    public void pulseFocus(float x, float y) {
        focusX = x;
        focusY = y;
        focusAt = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first frame is posted 16 ms after attach; onDraw then keeps posting frames while
        // scanning.
        postInvalidateDelayed(16); // kick the scan-line loop
    }

    /** Toggle the sweeping scan line. */
    public void setAnimating(boolean animating) {
        this.scanning = animating;
        if (animating) invalidate(); // restart the loop (it stops itself while idle)
    }
}
