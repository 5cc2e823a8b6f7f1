package fr.elnobex.naturapass.common;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class used across the application.
 */

public final class CommonUtilities {

	/**
	 * A compile-time switch for development behaviour; it is read elsewhere.
	 */
	public static final Boolean DEVELOPMENT = false;
	
	
	/**
	 * Tag used on log messages.
	 */
	public static final String TAG = "Naturapass";

	/**
	 * Default page size; LIMIT_GET_POST is the smaller page used when fetching posts.
	 */
	public static final int LIMIT = 10;
	
	public static final int LIMIT_GET_POST = 5;
	
	/**
	 * Intent used to display a message in the screen.
	 */
	public static final String DISPLAY_MESSAGE_ACTION = "fr.elnobex.naturapass.DISPLAY_MESSAGE";
	
	public static final String INTENT_GROUP_ID = "i_group_id";

	/**
	 * Intent's extra that contains the message to be displayed.
	 */
	public static final String EXTRA_MESSAGE = "message";

	public static final String MESSAGE_TYPE = "messagetype";
	
	/**
	 * Notifies UI to display a message.
	 *
	 * @param context application's context.
	 * @param message message to be displayed.
	 */
	public static void displayMessage(Context context, String message) {
		// Also prints each message to stdout, which shows up in logcat.
		System.out.println("message:"+message);
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		// A global broadcast, so any receiver registered for DISPLAY_MESSAGE_ACTION gets the
		// message.
		context.sendBroadcast(intent);
	}
}
