package ErrorReporter;

import com.syvara.android.freetalk.core.P;

public class ErrorReporter {

	/** The default problem-report URL, from the configuration. */
	public static String U = P.BUG_REPORT.stringValue();
}
