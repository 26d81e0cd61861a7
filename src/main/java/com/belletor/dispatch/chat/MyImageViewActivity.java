/*
 * Opens one picture from the intent full screen, with no title bar. A path is decoded scaled to
 * the screen by decodeFitScreen; the bytes are decoded as they are only when no path is given; if
 * neither gives a bitmap, the corrupt-image picture is shown.
 */
package com.belletor.dispatch.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belletor.dispatch.R;

/**
 * Shows a chat picture full screen: the local file of "image_path", or else the thumbnail bytes
 * of "image_content". A tap closes it.
 */
public class MyImageViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_view);

        ImageView ivImage = findViewById(R.id.iv_image);
        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bitmap bitmap = null;
        String path = getIntent().getStringExtra("image_path");
        byte[] content = getIntent().getByteArrayExtra("image_content");
        if (path != null) {
            bitmap = decodeFitScreen(path);
        } else if (content != null && content.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
        }
        if (bitmap != null) {
            ivImage.setImageBitmap(bitmap);
        } else {
            ivImage.setImageResource(R.drawable.image_corrupt);
        }
    }

    /**
     * Samples a large picture down to about twice the screen's longer side.
     */
    private Bitmap decodeFitScreen(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // This pass reads only the size; for an unreadable file outWidth and outHeight are -1, the
        // loop is skipped and the second decode returns null.
        BitmapFactory.decodeFile(path, opts);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int maxSide = 2 * Math.max(dm.widthPixels, dm.heightPixels);
        int side = Math.max(opts.outWidth, opts.outHeight);
        opts.inSampleSize = 1;
        // Doubles the sample size until the longer side fits: a 1080 by 2340 screen allows 4680,
        // so a 12000-pixel side takes sample 4 and decodes at 3000.
        while (side / opts.inSampleSize > maxSide) {
            opts.inSampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }
}
