/*
 * Wrappers over android.util.Log that write only when CommonUtilities.DEVELOPMENT is true and
 * prefix every tag with TEST_TAG. Each level has a plain form and a form that also logs a
 * Throwable.
 */
package fr.elnobex.naturapass.common;

import android.util.Log;

public class Logger {
	public static final String TEST_TAG = "";

	public static void d(String tag, String message) {
		if (CommonUtilities.DEVELOPMENT)
			Log.d(TEST_TAG + tag, message);
	}

	public static void i(String tag, String message) {
		if (CommonUtilities.DEVELOPMENT)
			Log.i(TEST_TAG + tag, message);
	}

	public static void e(String tag, String message) {
		if (CommonUtilities.DEVELOPMENT)
			Log.e(TEST_TAG + tag, message);
	}

	public static void d(String tag, String message, Throwable throwable) {
		if (CommonUtilities.DEVELOPMENT)
			Log.d(TEST_TAG + tag, message, throwable);
	}

	public static void i(String tag, String message, Throwable throwable) {
		if (CommonUtilities.DEVELOPMENT)
			Log.i(TEST_TAG + tag, message, throwable);
	}

	public static void e(String tag, String message, Throwable throwable) {
		if (CommonUtilities.DEVELOPMENT)
			Log.e(TEST_TAG + tag, message, throwable);
	}
}
