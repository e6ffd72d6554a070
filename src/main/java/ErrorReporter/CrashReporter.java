/*
 * Installs one instance as the default handler for uncaught exceptions and remembers the handler
 * it replaces. Each crash writes its stack trace to a file named by the current time, in the app's
 * files folder, and then passes the crash on to that earlier handler. A later call to analyse
 * sends every such file's text through Helper.report and deletes the file.
 */
package ErrorReporter;

import android.content.Context;

import com.syvara.android.freetalk.core.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;

import org.dorvovik.ads.Utils;

/**
 * Keeps each uncaught exception's stack trace as a file in the app's files, and sends the kept
 * traces as problem reports.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

	private static final String SUFFIX = ".stacktrace";
	/**
	 * The handler that was the default before Init. It is called after the trace is written, so
	 * the earlier crash handling still runs; it is null when none was set.
	 */
	private Thread.UncaughtExceptionHandler previous;
	private File folder;

	public void Init(Context context) {
		previous = Thread.getDefaultUncaughtExceptionHandler();
		folder = context.getFilesDir();
		// When a CrashReporter is already the default, this instance is not installed, so a second
		// Init does not stack a second reporter on the first.
		if (!(previous instanceof CrashReporter)) {
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		try {
			PrintWriter trace = new PrintWriter(new FileWriter(new File(folder, System.currentTimeMillis() + SUFFIX)));
			e.printStackTrace(trace);
			trace.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (previous != null) {
			previous.uncaughtException(thread, e);
		}
	}

	public void analyse(Context context) {
		for (File file : context.getFilesDir().listFiles()) {
			if (file.getName().endsWith(SUFFIX)) {
				try {
					Helper.report(Utils.convertInputStreamToString(new FileInputStream(file)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The file is deleted even when reporting it failed, so the same trace is not sent
				// again.
				file.delete();
			}
		}
	}
}
