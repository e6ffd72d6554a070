/*
 * Static helpers for the ads package: parsing dd/MM/yyyy dates in the French locale, mapping image
 * URLs to files in the app folder, reading device and operator details, probing the network,
 * showing toasts and encoding string maps as "key:value;key:value". Most methods read the static
 * Helper.appContext and need it to be set first; those without a try block throw when it is null.
 * internetOk writes SplashScreen.noInternetConnection in the background and reads it back after
 * the request has finished.
 */
package org.dorvovik.ads;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import ErrorReporter.CrashReporter;

import com.syvara.android.freetalk.SplashScreen;
import com.syvara.android.freetalk.core.Helper;
import com.syvara.android.freetalk.core.AppSettings;
import com.syvara.android.freetalk.tools.DataHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class Utils {

	public static String TAG = "TAG_NAME";
	/**
	 * Gates debug() and the stack trace printed by inThisPeriod.
	 */
	public static boolean DEBUG = true;

	/**
	 * True only when now is later than the to date plus one week; a null or unparsable to date
	 * gives false.
	 */
	public static boolean apres1SemaineDeTo(String to) {
		boolean result = false;
		if (to != null) {
			Calendar c = Calendar.getInstance();
			Date date = toDate(to);
			if (date != null) {
				c.setTime(date);
				c.add(Calendar.WEEK_OF_YEAR, 1);
				result = new Date().after(c.getTime());
			}
		}
		return result;
	}

	/**
	 * Lines are joined with no separator, so "a\nb" becomes "ab"; the stream is closed after the
	 * last line has been read.
	 */
	public static String convertInputStreamToString(InputStream inputStream) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String result = "";
		String line = "";
		while ((line = bufferedReader.readLine()) != null) {
			result += line;
		}
		inputStream.close();
		return result;

	}

	public static void debug(String... args) {
		if (DEBUG) {
			log(args);
		}
	}

	/**
	 * Same path rule as Ad.getLocalImage. Returns false before Helper.appContext is set.
	 */
	public static boolean fileExist(String url) {
		boolean exist = false;
		if (url == null || url.trim().equals("")) {
			return exist;
		}
		String appFolder = getAppFolder();
		if (appFolder != null) {
			String fileName = getFileName(url);
			File file = new File(appFolder + File.separator + fileName);
			exist = file.exists();
		}
		return exist;
	}

	/**
	 * Any exception from formatting, such as one from a null date, yields null; an invalid pattern
	 * throws from the constructor, before the try.
	 */
	public static String formattedDate(Date date, String format) {
		String result = null;
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.FRANCE);
		try {
			result = sdf.format(date);
		} catch (Exception e) {
		}
		return result;
	}

	public static String getAppFolder() {
		// Null until Helper.appContext is set. "mounted" is passed as the name of the external files
		// subdirectory.
		return Helper.appContext == null ? null : Helper.appContext.getExternalFilesDir("mounted").getAbsolutePath();
	}

	/**
	 * Returns the device id (IMEI), or "#|" followed by the Android id (or a timestamp) when the device id is unavailable.
	 */
	public static String getDeviceUniqueId() {
		String uniqueID = null;
		try {
			TelephonyManager tManager = (TelephonyManager) Helper.appContext.getSystemService(Context.TELEPHONY_SERVICE);
			uniqueID = tManager.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null device id becomes the "#" marker, which triggers the Android id fallback below.
		if (uniqueID == null) {
			uniqueID = "#";
		}
		if (uniqueID.equals("#")) {
			String androidId = null;
			try {
				androidId = Settings.Secure.getString(Helper.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (androidId == null) {
				// Without an Android id the fallback is "TIME-" plus the current milliseconds, so
				// such ids differ from one call to the next.
				androidId = "TIME-" + System.currentTimeMillis();
			}
			uniqueID = uniqueID + "|" + androidId;
		}

		return uniqueID;
	}

	/**
	 * Resources.getIdentifier returns 0 when no drawable has that name.
	 */
	public static int getDrawableId(String drawable) {
		return Helper.appContext.getResources().getIdentifier(drawable, "drawable", Helper.appContext.getPackageName());
	}

	public static Drawable getDrawble(int id) {
		return Helper.appContext.getResources().getDrawable(id);
	}

	/**
	 * Keeps the text after the last '/', so "a/b/c.png" gives "c.png"; a string with no slash
	 * comes back whole, because lastIndexOf returns -1.
	 */
	public static String getFileName(String url) {
		return url.substring(url.lastIndexOf("/") + 1);
	}

	/**
	 * Any failure or a blank name yields "?", and the result is upper-cased.
	 */
	public static String getOperator() {
		String operatorName = null;
		try {
			TelephonyManager manager = (TelephonyManager) Helper.appContext.getSystemService(Context.TELEPHONY_SERVICE);
			operatorName = manager.getNetworkOperatorName();
		} catch (Exception e) {
		}
		if (operatorName == null || operatorName.trim().equals("")) {
			operatorName = "?";
		}
		return operatorName.toUpperCase();
	}

	public static int getRawId(String rawId) {
		return Helper.appContext.getResources().getIdentifier(rawId, "raw", Helper.appContext.getPackageName());
	}

	public static Resources getResources() {
		return Helper.appContext.getResources();
	}

	public static boolean inThisPeriod(String from, String to) {
		if ((from == null || from.trim().equals("")) && (to == null || to.trim().equals(""))) {
			return true;
		}
		// A blank bound is replaced by a fixed default, so only the other bound limits the period.
		String startDate = from == null || from.trim().equals("") ? "01/01/2010" : from;
		String endDate = to == null || to.trim().equals("") ? "01/01/2030" : to;
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
		// ycal is this time yesterday. The to date parses as the midnight that starts its day, so
		// "yesterday before to" holds until the end of that day, which makes the to day inclusive.
		// The from day is inclusive too, because now only has to be after its midnight. A parse
		// error returns false.
		GregorianCalendar ycal = new GregorianCalendar();
		ycal.add(Calendar.DATE, -1);

		try {
			Date fromDate = formatter.parse(startDate);
			Date toDate = formatter.parse(endDate);
			if (new Date().after(fromDate) && ycal.getTime().before(toDate)) {
				return true;
			}
		} catch (Exception e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static void internetOk() {
		internetOk(false);
	}

	/**
	 * doInBackground makes the request off the main thread with 2.5-second connect and read
	 * timeouts and sets SplashScreen.noInternetConnection. onPostExecute then runs on the main
	 * thread and acts only when online: it runs the crash reporter if foundException is set, and
	 * it syncs data while AppSettings.REGISTRED is false.
	 */
	public static void internetOk(final boolean foundException) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					URL url = new URL("http://www.google.com");
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(2500);
					urlConnection.setReadTimeout(2500);
					urlConnection.getContent();
					urlConnection.disconnect();
					SplashScreen.noInternetConnection = false;
				} catch (UnknownHostException e) {
					SplashScreen.noInternetConnection = true;
				} catch (IOException e) {
					SplashScreen.noInternetConnection = true;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				super.onPostExecute(result);

				if (foundException && !SplashScreen.noInternetConnection) {
					CrashReporter bugReporter = new CrashReporter();
					bugReporter.Init(Helper.appContext);
					bugReporter.analyse(Helper.appContext);
				}
				if (!SplashScreen.noInternetConnection && !AppSettings.REGISTRED.booleanValue()) {
					DataHandler.synchroniseData();
				}

			}

		}.execute();

	}

	/**
	 * Only asks whether the active network is connected; unlike internetOk, it makes no request.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) Helper.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public static void log(String... args) {
		// logging output is disabled
	}

	/**
	 * Whole days since the epoch, from currentTimeMillis. The divisor, 86,400,000, fits in an int,
	 * and 172,800,000 ms gives 2.
	 */
	public static int nowInDays() {
		return (int) (System.currentTimeMillis() / (24 * 60 * 60 * 1000));
	}

	/**
	 * Reads a raw resource as one string with its line breaks dropped; any failure prints the
	 * stack trace and gives null.
	 */
	public static String rd(int rawId) {
		String content = null;
		try {
			InputStream iS = Helper.appContext.getResources().openRawResource(rawId);
			content = Utils.convertInputStreamToString(iS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * Null or unparsable text gives null rather than an exception.
	 */
	public static Date toDate(String from) {
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
		Date fromDate = null;
		try {
			fromDate = formatter.parse(from);
		} catch (Exception e) {
		}
		return fromDate;
	}

	public static Date toDate(String date, String format) {
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.FRANCE);
		Date mDate = null;
		try {
			mDate = formatter.parse(date);
		} catch (Exception e) {
		}
		return mDate;
	}

	/**
	 * Failure returns -100, so the input "-100" and bad input look the same to the caller.
	 */
	public static int toInt(String string) {
		int value = -100;
		try {
			value = Integer.parseInt(string);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * "a:1;b:2" gives {a=1, b=2}, "k:v:w" gives the value "v", and a later duplicate key wins. An
	 * entry without ':' throws, and the exception is caught, so the pairs before it are kept and
	 * the rest are dropped; null gives an empty map.
	 */
	public static Map<String, String> toMap(String string) {
		Map<String, String> params = new HashMap<String, String>();
		try {
			String[] lines = string.split(";");
			for (int i = 0; i < lines.length; i++) {
				String[] words = lines[i].split(":");
				params.put(words[0], words[1]);
			}

			return params;
		} catch (Exception e) {
		}
		return params;
	}

	/**
	 * Shows the string resource as a short toast twice in a row.
	 */
	public static void toastAndLog(int id) {
		for (int i = 0; i < 2; i++) {
			Toast.makeText(Helper.appContext, Helper.appContext.getString(id), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Joins the args, each followed by a space, and shows the text as a long toast twice.
	 */
	public static void toastAndLogS(String... args) {
		StringBuffer buffer = new StringBuffer();
		for (String string : args) {
			buffer.append(string + " ");
		}
		for (int i = 0; i < 2; i++) {
			Toast.makeText(Helper.appContext, buffer.toString(), Toast.LENGTH_LONG).show();
		}
	}

	public static void toastAndLogShort(String string) {
		for (int i = 0; i < 2; i++) {
			Toast.makeText(Helper.appContext, string, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Writes ";key:value" for each entry in the map's iteration order, then drops the first ';',
	 * so {a=1} gives "a:1" and a null or empty map gives "". Keys and values are written as they
	 * are, so a ';' or ':' inside them splits differently when toMap reads the text back.
	 */
	public static String mapToString(Map<String, String> map) {
		if (map == null || map.isEmpty()) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		try {
			for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext();) {
				String key = iterator.next();
				buffer.append(";" + key + ":" + map.get(key));
			}
		} catch (Exception e) {
		}
		String result = buffer.toString();
		if (result == null) {
			result = "";
		}
		return result.replaceFirst(";", "");
	}

}
