/*
 * Handles the three actions sent from the publishing notification. The delete action removes the
 * local publication row through the content provider and clears the notification; dismiss and open
 * only clear it.
 */
package fr.elnobex.naturapass.common;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;

public class PublicationNotificationListener extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("naturapass.publishing.action_delete")) {
			// A value of -1 marks a missing extra. In that case the row delete and the
			// notification cancel are skipped, but the log line below still runs with -1.
			int localId = intent.getIntExtra("naturapass.publishing.local_id", -1);
			if (localId != -1) {
				// The row URI is the entry content URI with the id appended as its last segment;
				// for example, id 12 gives a URI ending in /12.
				Uri uri = PublishcationEntry.Entry.CONTENT_URI.buildUpon().appendPath(Integer.toString(localId)).build();
				context.getContentResolver().delete(uri, null, null);
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(NPConstants.PUBLISHING_NOTIFICAIION_ID);
			}
			Logger.d("Action", "delete:" + localId);
		} else if (action.equals("naturapass.publishing.action_dismiss")) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(NPConstants.PUBLISHING_NOTIFICAIION_ID);
		} else if (action.equalsIgnoreCase("naturapass.publishing.action_open")) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(NPConstants.PUBLISHING_NOTIFICAIION_ID);

		}

	}

}
