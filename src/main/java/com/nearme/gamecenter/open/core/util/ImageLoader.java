package com.nearme.gamecenter.open.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads pictures from their url in the background and keeps them in memory (an eighth of the
 * heap), so that a list shows each one once fetched.
 */
public class ImageLoader {

	private static ImageLoader sInstance;

	/**
	 * sizeOf counts in bytes, e.g. a 256 MB heap limit gives a 32 MB cache. The least recently
	 * used pictures are evicted first.
	 */
	private LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	/**
	 * Synchronized so two threads calling at once still share one instance.
	 */
	public static synchronized ImageLoader getInstance() {
		if (sInstance == null) {
			sInstance = new ImageLoader();
		}
		return sInstance;
	}

	/**
	 * Puts the picture of url into the view; a fetched one only when the view's tag still holds
	 * that url (a recycled list row may show another picture by then).
	 */
	public void loadBitmaps(final ImageView view, final String url) {
		// A cached picture is set at once, without the tag check that fetched pictures go through.
		Bitmap bitmap = mCache.get(url);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					InputStream is = new BufferedInputStream(conn.getInputStream());
					Bitmap result = BitmapFactory.decodeStream(is);
					is.close();
					conn.disconnect();
					return result;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// A failed fetch is not cached, so the next call for that url tries again.
				if (result == null) {
					return;
				}
				// Cached even when the view has moved on to another url, so the next request for
				// this url is a hit.
				mCache.put(url, result);
				if (url.equals(view.getTag())) {
					view.setImageBitmap(result);
				}
			}
		}.execute();
	}
}
