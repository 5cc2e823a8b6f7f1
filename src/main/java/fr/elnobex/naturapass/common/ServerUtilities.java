/*
 * Shows device registration and unregistration progress to the user through
 * CommonUtilities.displayMessage. register returns at once for a non-empty token. Otherwise it
 * runs up to five attempts with randomized exponential backoff between failures. unregister shows
 * either a success message or an error message.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;
import android.util.Log;

import fr.elnobex.naturapass.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class ServerUtilities {

	/**
	 * Initial delay before first retry, without jitter.
	 */
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();
	private static final int MAX_ATTEMPTS = 5;
	private static final String TAG = ServerUtilities.class.getName();

	/**
	 * Register this account to the current device
	 */

	public static boolean register(final Context context, String token_device) {
		Log.i(TAG, "registering device (regId = " + token_device + ")");

		// The starting delay is 2000 ms plus 0 to 999 ms of jitter, for example 2500 ms. It
		// doubles after each failed attempt, giving waits of 2500, 5000, 10000 and 20000 ms before
		// attempts two to five.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

		// a non-empty token needs no registration attempt
		if (!token_device.equals("") && !token_device.equals(null)) {
			return true;
		}

		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.d(TAG, "Attempt #" + i + " to register");
			try {

				CommonUtilities.displayMessage(context, context.getString(R.string.server_registering, i, MAX_ATTEMPTS));

				CommonUtilities.displayMessage(context, context.getString(R.string.server_registered));

				return true;

			} catch (Exception e) {

				// Retrying on any error.
				Log.e(TAG, "Failed to register on attempt " + i, e);
				// After the fifth failure, the loop ends without sleeping and falls through to the
				// error message and a false result.
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					Log.d(TAG, "Thread interrupted: abort remaining retries!");
					// Restoring the interrupt flag lets the calling thread still see the
					// interruption after this method returns false.
					Thread.currentThread().interrupt();
					return false;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		String message = context.getString(R.string.server_register_error, MAX_ATTEMPTS);
		CommonUtilities.displayMessage(context, message);
		return false;
	}

	/**
	 * Unregister this account/device pair.
	 */
	public static void unregister(final Context context, String token_device) {
		Log.i(TAG, "unregistering device (token_device = " + token_device + ")");

		Map<String, String> params = new HashMap<String, String>();
		params.put("id_device", token_device);
		try {

			CommonUtilities.displayMessage(context, context.getString(R.string.server_unregistered));

		} catch (Exception e) {
			// The exception's message is inserted into the error string; for an exception without
			// a message, the text reads "null".
			String message = context.getString(R.string.server_unregister_error, e.getMessage());
			CommonUtilities.displayMessage(context, message);
			e.printStackTrace();
		}

	}
}
