/*
 * Each call to load starts one background task that copies every downloadable image URL of the
 * given AdsBean into a file in the app folder, one URL at a time. It then hands the same AdsBean
 * to the shared static callback on the UI thread.
 */
package org.dorvovik.ads;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the images of the ads into the app folder in the background, then hands the ads to
 * clCallBack on the UI thread.
 */
public class ContentLoader {

	/**
	 * Static and shared by every load call, so the value set last wins. It must be set before any
	 * task finishes, because onPostExecute calls it directly.
	 */
	public static ContentLoaderCallBack clCallBack;

	public static void load(final AdsBean ads) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				for (String url : ads.getAllUrls()) {
					// "__" images are bundled drawables: nothing to download.
					if (url.startsWith("__")) {
						continue;
					}
					// A failed download is only logged. The loop moves on to the next URL, and
					// onFinish still fires.
					try {
						InputStream in = new URL(url).openStream();
						OutputStream out = new FileOutputStream(Utils.getAppFolder() + File.separator + Utils.getFileName(url));
						byte[] buffer = new byte[8192];
						// read returns -1 at end of stream, so the copy runs in chunks of up to 8
						// KB until the input is exhausted.
						for (int n; (n = in.read(buffer)) > 0;) {
							out.write(buffer, 0, n);
						}
						out.close();
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				clCallBack.onFinish(ads);
			}

		}.execute();
	}

}
