/*
 * Builds an oval GradientDrawable filled with one color, adding an outline only when the stroke
 * width is positive. The three constructor values stay in final fields and are readable through
 * getters afterwards.
 */
package com.dallanix.shqr;

import android.graphics.drawable.GradientDrawable;

/** 원형 채움(+선택적 테두리) 그리기 객체. 색/테두리 값은 생성 시 고정된다. */
final class BallDrawable extends GradientDrawable {

    private final int fill;
    private final int strokeWidth;
    private final int strokeColor;

    BallDrawable(int fill, int strokeWidth, int strokeColor) {
        this.fill = fill;
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
        setShape(OVAL);                 // 완전한 원
        setColor(fill);
        if (strokeWidth > 0) setStroke(strokeWidth, strokeColor);
    }

    int fillColor() { return fill; }
    int strokeWidthPx() { return strokeWidth; }
    int strokeColor() { return strokeColor; }
}
