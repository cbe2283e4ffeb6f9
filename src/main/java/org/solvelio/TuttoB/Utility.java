/*
 * Fetches and decodes an image over the network, blocking the calling thread.
 */
package org.solvelio.TuttoB;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

public class Utility {

	/**
	 * Downloads and decodes the image at url. Returns null for a missing url or a failed download.
	 */
	public static Bitmap GetImageBitmap(Context context, String url) {
		if (url == null || url.length() == 0)
			return null;
		try {
			InputStream is = new URL(url).openStream();
			try {
				// decodeStream gives null for data it can't decode, so null also covers a response
				// that isn't an image.
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
