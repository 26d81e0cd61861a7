/*
 * Draws one vertical marker whose position comes from a rate on a 0–1000 scale across the view's
 * width. showLine and clear both set the rate and call invalidate, so onDraw runs again with the
 * new value.
 */
package com.belletor.dispatch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class HighlightLineView extends View {

    /**
     * Starts at 0 until showLine or clear is called, so a fresh view draws a faint line at the
     * left edge.
     */
    int mRate;
    Paint paint;

    public HighlightLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HighlightLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth ( 6f );
    }

    public HighlightLineView(Context context) {
        this(context, null);
    }

    public void clear() {
        mRate = -1;
        invalidate();
    }

    public void showLine(int rate) {
        mRate = rate;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw ( canvas );
        // A rate of -1 means the view is cleared
        if (mRate == -1) {
            Paint p = new Paint ();
            p.setXfermode ( new PorterDuffXfermode ( PorterDuff.Mode.CLEAR ) );
            canvas.drawPaint ( p );
            p.setXfermode ( new PorterDuffXfermode ( PorterDuff.Mode.SRC ) );
            canvas.drawColor ( Color.TRANSPARENT, PorterDuff.Mode.CLEAR );
        } else {
            // Maps the rate to pixels: rate 400 on a 500-px-wide canvas gives x = 400*500/1000 =
            // 200.
            int x = mRate*canvas.getWidth()/1000;
            // Opacity rises from 50 at the left edge to 255 at the right: at x = 200 of 500, alpha
            // = 50 + 205*200/500 = 132.
            paint.setAlpha ( 50+205*x/canvas.getWidth () );
            canvas.drawLine ( x, 0, x, canvas.getHeight(), paint );
        }
    }

}
