/*
 * Stores vertical marker lines keyed by timestamp, each with a rate on a 0–1000 scale, draws them
 * across the view's width, and finds the stored line nearest a given rate. The map is a
 * ConcurrentHashMap, so lines can be added while onDraw iterates. addLine does not invalidate, so
 * a new line appears only on the next redraw, whereas clear empties the map and invalidates.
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

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MyLinesView extends View {
    private Map<Long,Integer> lines = new ConcurrentHashMap<> ();
    Paint paint;

    public MyLinesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyLinesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth ( 3 );
    }

    public MyLinesView(Context context) {
        this(context, null);
    }

    public void clear() {
        lines.clear ();
        invalidate();
    }

    public void addLine(long time, int rate) {
        // A repeated timestamp replaces the earlier rate.
        lines.put ( time,rate );
    }

    // Returns the line closest to the given rate, if it lies within 30 of it
    public Map<String,Long> getTimestamp (int rate) {
        Map<String,Long> timestamp = new HashMap<String,Long> (  );
        timestamp.put ( "real_timestamp", 0L );
        timestamp.put ( "real_rate", 0L );
        // Starts at 1000, so the first pass keeps the smallest distance below 1000; with no lines
        // it stays 1000 and the 30 cutoff returns the zero values.
        int offset = 1000;
        for (Integer x:lines.values ()) {
            int distance = rate>=x ? rate-x : x-rate;
            if(distance < offset) {
                offset = distance;
            }
        }
        if(offset>30) return timestamp;
        // The second pass returns the first entry at that smallest distance, and ties follow map
        // iteration order. Example: lines at 400 and 430 with rate 420 give distances 20 and 10,
        // so the result is the 430 line's timestamp and rate; rate 500 gives a smallest distance
        // of 70 and returns zeros.
        for (Map.Entry<Long,Integer> entry:lines.entrySet ()) {
            int lineRate = entry.getValue ();
            int distance = rate>=lineRate ? rate-lineRate : lineRate-rate;
            if(distance <= offset) {
                timestamp.put ( "real_timestamp", entry.getKey () );
                timestamp.put ( "real_rate", (long)lineRate );
                break;
            }
        }
        return timestamp;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw ( canvas );
        if (lines.size () == 0) {
            Paint p = new Paint ();
            p.setXfermode ( new PorterDuffXfermode ( PorterDuff.Mode.CLEAR ) );
            canvas.drawPaint ( p );
            p.setXfermode ( new PorterDuffXfermode ( PorterDuff.Mode.SRC ) );
            // With no lines, the canvas is cleared and then filled with a fixed blue background
            // instead of being left transparent.
            canvas.drawRGB(0x43,0x6e,0xa3);
        } else {
            for(int i: lines.values ()) {
                // Each line uses x = rate*width/1000, and its alpha rises from 50 at the left edge
                // to 255 at the right.
                int x = i*canvas.getWidth()/1000;
                paint.setAlpha ( 50+205*x/canvas.getWidth () );
                canvas.drawLine ( x, 0, x, canvas.getHeight(), paint );
            }
        }
    }
}
