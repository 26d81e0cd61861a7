package com.belletor.dispatch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A chat picture shown in the shape of a message bubble.
 */
public class BubbleImageView extends ImageView {

    public BubbleImageView(Context context) {
        super(context);
    }

    public BubbleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows bmp clipped to the shape of the bubble drawable (stretched to the bitmap's size); with
     * no bitmap the bubble alone is shown.
     */
    public void setLocalImageBitmap(Bitmap bmp, int bubbleRes) {
        Drawable bubble = getContext().getDrawable(bubbleRes);
        if (bmp == null || bubble == null) {
            setImageResource(bubbleRes);
            return;
        }
        int w = bmp.getWidth(), h = bmp.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        bubble.setBounds(0, 0, w, h);
        bubble.draw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, 0, 0, paint);
        setImageBitmap(out);
    }
}
