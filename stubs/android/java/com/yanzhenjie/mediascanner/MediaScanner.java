// Stand-in for com.yanzhenjie:mediascanner (not served), written from its one caller: the album hands it the picture or
// video its camera made, and it asks the phone's media scanner to index that file.
package com.yanzhenjie.mediascanner;

import android.content.Context;
import android.media.MediaScannerConnection;

public class MediaScanner {
	private final Context context;

	public MediaScanner(Context context) {
		this.context = context;
	}

	public void scan(String path) {
		MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
	}
}
