/*
 * Draws a dim full ring, a white arc over it for the fraction done, and the percentage centred as
 * text; everything is sized from the view's shorter side on each draw.
 */
package com.belletor.dispatch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress (0..100), the percentage in the
 * middle.
 */
public class RoundProgress extends View {

    private int mProgress;
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    public RoundProgress(Context context) {
        this(context, null);
    }

    public RoundProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped, so 150 shows as 100 and −5 as 0; invalidate schedules
        // the redraw.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10f;
        mRingPaint.setStrokeWidth(stroke);
        // The stroke is centred on the circle, so the radius is half the size minus one full
        // stroke, which leaves half a stroke of margin. With size 200 the stroke is 20, the radius
        // 80 and the outer edge 90.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = size / 2f - stroke;
        mOval.set(cx - r, cy - r, cx + r, cy + r);
        mRingPaint.setColor(0x66FFFFFF);
        canvas.drawCircle(cx, cy, r, mRingPaint);
        mRingPaint.setColor(Color.WHITE);
        // −90 degrees starts at the top; the sweep is 360·p/100, so 25 gives a quarter turn.
        canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mRingPaint);
        mTextPaint.setTextSize(size / 4f);
        // Ascent is negative, so shifting the baseline down by −(descent+ascent)/2 centres the
        // text vertically.
        canvas.drawText(mProgress + "%", cx, cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
    }
}
