/*
 * Stand-in for the unserved QR scanner library (stubs/android). The camera is a device: what it sees is
 * the picture set in cameraPicture (by a test or the typed-command screen). The picture is decoded with
 * zxing core and the result handed back at once as the library's callers read it.
 */
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

public class CaptureActivity extends Activity {
    public static final String RESULT_TYPE = "result_type";
    public static final String RESULT_STRING = "result_string";
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILED = 2;

    /** What the camera sees; null shows nothing readable. */
    public static volatile Bitmap cameraPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = decode(cameraPicture);
        Bundle bundle = new Bundle();
        bundle.putInt(RESULT_TYPE, text != null ? RESULT_SUCCESS : RESULT_FAILED);
        bundle.putString(RESULT_STRING, text != null ? text : "");
        setResult(RESULT_OK, new Intent().putExtras(bundle));
        finish();
    }

    static String decode(Bitmap picture) {
        if (picture == null) {
            return null;
        }
        int w = picture.getWidth(), h = picture.getHeight();
        int[] pixels = new int[w * h];
        picture.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
