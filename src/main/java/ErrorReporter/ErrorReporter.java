/*
 * Holds one static value, read from AppSetting when the class is first loaded.
 */
package ErrorReporter;

import com.syvara.android.freetalk.core.AppSetting;

public class ErrorReporter {

	/** The default problem-report URL, from the configuration. */
	public static String REPORT_URL = AppSetting.BUG_REPORT.stringValue();
}
