/*
 * Resolves AppSetting values: a stored "P." entry wins over the default. intValue trims before
 * parsing, so " 12 " gives 12. booleanValue is true only for "true" in any letter case, so "yes"
 * gives false.
 */
package org.apache.security;

/**
 * Reads the configured value of an AppSetting entry (as ConfigLoader stored it), else its own default.
 */
public class PHelper {

	public static String stringValue(String name, String defaultValue) {
		String value = Security.readPlainString(ConfigLoader.PREFIX + name);
		return value == null ? defaultValue : value;
	}

	/** A missing or malformed number throws NumberFormatException. */
	public static int intValue(String name, String defaultValue) {
		return Integer.parseInt(stringValue(name, defaultValue).trim());
	}

	public static boolean booleanValue(String name, String defaultValue) {
		return Boolean.parseBoolean(stringValue(name, defaultValue));
	}
}
