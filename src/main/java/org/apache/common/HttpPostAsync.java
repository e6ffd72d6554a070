/*
 * AsyncTask for one form POST. The constructor registers the task in runningTasks. doInBackground
 * may sleep first, then encodes the params, posts them and reads the reply. onPostExecute removes
 * the task from runningTasks and calls the callback. Callers create one with new and call
 * execute().
 */
package org.apache.common;

import android.os.AsyncTask;

import org.dorvovik.ads.Utils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Posts params form-encoded to url off the UI thread and hands the reply's text (null when the
 * url is null or the request fails) with the extra params to the callback on the UI thread. An
 * extra "WAIT-<ms>" waits that long before posting.
 */
public class HttpPostAsync extends AsyncTask<Void, Void, String> {

	/**
	 * Holds each task from its construction until onPostExecute.
	 */
	public static List<HttpPostAsync> runningTasks = new ArrayList<HttpPostAsync>();

	private final HttpPostCallBack callBack;
	private final String url;
	private final Map<String, String> params;
	private final Object[] extras;

	public HttpPostAsync(HttpPostCallBack callBack, String url, Map<String, String> params, Object... extras) {
		this.callBack = callBack;
		this.url = url;
		this.params = params;
		this.extras = extras;
		runningTasks.add(this);
	}

	@Override
	protected String doInBackground(Void... nothing) {
		try {
			for (Object extra : extras) {
				// An extra "WAIT-1500" sleeps 1.5 seconds before posting, and several such extras
				// add up. A non-numeric delay fails the request with null.
				if (extra instanceof String && ((String) extra).startsWith("WAIT-")) {
					Thread.sleep(Long.parseLong(((String) extra).substring(5)));
				}
			}
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Joins key=value pairs with "&", each side URL-encoded in UTF-8. A null value is
				// sent empty, so {A=1, B=null} gives "A=1&B=" in the map's order.
				body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			return Utils.convertInputStreamToString(connection.getInputStream());
		} catch (Exception e) {
			// Every failure, including a null url, an error status or an interrupted wait, ends in
			// a null response.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String response) {
		runningTasks.remove(this);
		callBack.finshed(response, extras);
	}
}
