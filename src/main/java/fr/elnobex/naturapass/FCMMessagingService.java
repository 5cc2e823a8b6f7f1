/*
 * Turns incoming Firebase data messages into in-app local broadcasts, system notifications and,
 * for live events, a scheduled route-tracing alarm. onMessageReceived copies the known keys of the
 * data map into an Intent, then branches on "type": geolocation types are only broadcast inside
 * the app, "live.date.changed" stops handling, and any other type with a non-empty message builds
 * a notification that opens MainActivity. A notification_id that differs from the one last stored
 * in preferences triggers one extra in-app broadcast and replaces the stored value. When the data
 * holds end_time, setAlarmStatisticLive may schedule RouteTracingService. Nothing runs while no
 * session id is stored.
 */
package fr.elnobex.naturapass;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.LiveRecording;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.RecordingDB;
import fr.elnobex.naturapass.services.RouteTracingService;

import java.util.Calendar;
import java.util.Map;

public class FCMMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMMessagingService";

    /**
     * Fallback id for the notification and its PendingIntent request code when the message has no
     * notification_id that parses as an int.
     */
    private final int NOTIFCATION_ID = 1001;

    /**
     * Assigned from the application context at the start of each message and used by the local
     * broadcasts below.
     */
    private Context context;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        context = getApplicationContext();

        try {

            Log.d(TAG, "FCM Message Id: " + message.getMessageId());
            Log.d(TAG, "FCM Data Message: " + message.getData().toString());
            Log.d(TAG, "FCM Data getMessageType: " + message.getMessageType());

            if (PreferenceManager.getSessionID(context) == null)
                return;
            String userId = PreferenceManager.getUserId(context);

            // Each field defaults to an empty string, so the TextUtils checks below treat a
            // missing key the same as an empty value.
            String message_text = "";
            String type = "";
            String object_id = "";
            String live_id = "";
            String content = "";
            String userInfo = "";
            String notification_id = "";
            // Stays 1001 unless notification_id parses as an int further down.
            int mNotificationId = NOTIFCATION_ID;

            // "Default" is the channel id. The title and body set here can be replaced later by
            // message and content for chat and some publication types.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "Default");

            mBuilder.setSmallIcon(CommonMethods.getNotificationIcon());
            mBuilder.setContentTitle(getString(R.string.app_name));
            mBuilder.setAutoCancel(true);
            mBuilder.setVibrate(new long[]{1000, 1000});
            mBuilder.setLights(Color.RED, 1000, 1000);
            mBuilder.setColor(Color.argb(100, 141, 187, 27));

            /**
             * Notification Parsing*/
            Map<String, String> data = message.getData();

            // Collects every parsed field as an extra. The same intent is broadcast for
            // geolocation pushes, for a new notification_id, and for chat messages from other
            // users.
            Intent localIntent = new Intent();
            localIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (data != null) {
                if (data.containsKey("type")) {
                    type = data.get("type");
                    localIntent.putExtra("type", type);
                }
                if (data.containsKey("message")) {
                    message_text = data.get("message");
                    if (!TextUtils.isEmpty(message_text)) {
                        message_text = CommonMethods.unescapeText(message_text);
                    }
                    localIntent.putExtra("message", message_text);
                }
                if (data.containsKey("object_id")) {
                    object_id = data.get("object_id");
                    localIntent.putExtra("object_id", object_id);
                }
                // For new lounge or group publications, publication_id overwrites object_id, so
                // the activity opened from the notification receives the publication as postId.
                if (!TextUtils.isEmpty(type) && (type.equalsIgnoreCase("lounge.publication.new") || type.equalsIgnoreCase("group.publication.new"))) {
                    if (data.containsKey("publication_id")) {
                        object_id = data.get("publication_id");
                        localIntent.putExtra("publication_id", object_id);
                    }
                }
                // live_id is read here, before the end_time check, because setAlarmStatisticLive
                // needs it.
                if (data.containsKey("live")) {
                    live_id = data.get("live");
                    localIntent.putExtra("live", live_id);
                }

                if (data.containsKey("notification_id")) {
                    notification_id = data.get("notification_id");
                    localIntent.putExtra("notification_id", notification_id);
                }

                if (data.containsKey("content")) {
                    content = data.get("content");
                    if (!TextUtils.isEmpty(content)) {
                        content = CommonMethods.unescapeText(content);
                    }
                    localIntent.putExtra("content", content);
                }

                if (data.containsKey("user")) {
                    userInfo = data.get("user");
                    localIntent.putExtra("user", userInfo);
                }

                if (data.containsKey("start_time")) {
                    String start_time = data.get("start_time");
                    localIntent.putExtra("start_time", start_time);
                }

                if (data.containsKey("end_time")) {
                    String end_time = data.get("end_time");
                    localIntent.putExtra("end_time", end_time);
                    // Scheduling depends only on end_time being present. start_time is read from
                    // the map again and may be null if that key was not sent.
                    setAlarmStatisticLive(live_id, data.get("start_time"), end_time);
                }

            }

            // Default body text. The chat and publication branches below may swap it for content.
            mBuilder.setContentText(message_text);

            if (!TextUtils.isEmpty(type)) {
                Log.d(TAG, "PUSH Type------" + type);
                // A live date change shows no notification and sends no broadcast. An alarm may
                // still have been scheduled above if end_time was sent.
                if (type.equalsIgnoreCase("live.date.changed")) {
                    return;
                } else if (type.equalsIgnoreCase("geolocation") || type.equalsIgnoreCase("geolocation.user") || type.equalsIgnoreCase("lounge.geolocation") || type.equalsIgnoreCase("lounge.geolocation.user")) {
                    // Geolocation pushes only reach open screens through this local broadcast, and
                    // no system notification is posted.
                    LocalBroadcastManager.getInstance(context).sendBroadcast((localIntent.setAction("naturapass.push_intent_filter")));
                } else if (!TextUtils.isEmpty(message_text)) {
                    // Opened when the notification is tapped. object_id is passed as postId.
                    Intent mIntent = new Intent(context, MainActivity.class);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mIntent.putExtra("type", type);
                    mIntent.putExtra("postId", object_id);
                    mIntent.putExtra("message", message_text);
                    if (!TextUtils.isEmpty(live_id))
                        mIntent.putExtra("liveId", live_id);

                    if (type.equalsIgnoreCase("user.friendship.confirmed"))
                        mIntent.putExtra("userInfo", userInfo);

                    // Id of the last notification that was broadcast, or 0 when none has been
                    // saved yet.
                    int previousMessageID = PreferenceUtils.getInt("previous_notification", 0, this);

                    Log.d(TAG, "PUSH ID PRE------" + previousMessageID);

                    if (!TextUtils.isEmpty(notification_id)) {
                        try {
                            // Example: notification_id "57" with 42 stored broadcasts
                            // "fr.elnobex.naturapass.notification" and stores 57. A second push
                            // with "57" skips that broadcast but still posts the notification
                            // under id 57. A non-numeric value throws and falls back to 1001.
                            mNotificationId = Integer.valueOf(notification_id);

                            Log.d(TAG, "PUSH ID NEW------" + mNotificationId);
                            if (mNotificationId != previousMessageID) {
                                localIntent.setAction("fr.elnobex.naturapass.notification");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
                                PreferenceUtils.saveInt("previous_notification", mNotificationId, this);
                            }
                            mIntent.putExtra("notificationID", mNotificationId);
                            // Added after the broadcast above, so only the later chat-branch
                            // broadcast carries notificationID.
                            localIntent.putExtra("notificationID", mNotificationId);

                        } catch (Exception e) {
                            e.printStackTrace();
                            mNotificationId = NOTIFCATION_ID;
                        }
                    }
                    // The notification id is also the request code, so each distinct id keeps its
                    // own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when an id
                    // repeats.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, mNotificationId, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    mBuilder.setContentIntent(contentIntent);

                    // friendship.asked and the two invitation types are compared case-sensitively.
                    // The other types in this test ignore case.
                    if (type.equalsIgnoreCase("chat.new_message") || type.equals("user.friendship.asked") || type.equals("group.join.invited") || type.equals("lounge.join.invited") || type.equalsIgnoreCase("group.chat.new_message") || type.equalsIgnoreCase("lounge.chat.new_message") || type.equalsIgnoreCase("chat")) {

                        // With content, message becomes the title and content the body. Without
                        // content, the app name stays as the title.
                        if (content != null && content.length() > 0) {
                            mBuilder.setContentTitle(message_text);
                            mBuilder.setContentText(content);
                        }
                        Notification n = mBuilder.build();
                        n.flags |= Notification.FLAG_AUTO_CANCEL;
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // When the user field matches the stored user id, only "chat.new_message"
                        // is shown, keyed by that user id. Other types here are neither shown nor
                        // broadcast.
                        if (userInfo != null && userInfo.equalsIgnoreCase(userId) && !userInfo.equalsIgnoreCase("null")) {
                            if (type.equalsIgnoreCase("chat.new_message"))
                                notificationManager.notify(Integer.valueOf(userInfo), n);
                        } else {
                            // chat.new_message uses the notification id, and the other types here
                            // use object_id, so pushes sharing an object_id replace each other. A
                            // non-numeric object_id throws, and the outer catch ends handling
                            // before the broadcast.
                            notificationManager.notify((!type.equalsIgnoreCase("chat.new_message") ? Integer.valueOf(object_id) : mNotificationId /* ID of notification */), n);
                            LocalBroadcastManager.getInstance(context).sendBroadcast((localIntent.setAction("naturapass.push_intent_filter")));
                        }
                    } else {
                        // Publication events use message as the title and content as the body only
                        // when content is non-empty.
                        if ((type.equalsIgnoreCase("publication.commented") || type.equalsIgnoreCase("publication.processed.success") || type.equalsIgnoreCase("publication.broadcast")) && !TextUtils.isEmpty(content)) {
                            mBuilder.setContentTitle(message_text);
                            mBuilder.setContentText(content);
                        }
                        Notification n = mBuilder.build();
                        n.flags |= Notification.FLAG_AUTO_CANCEL;
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // Pushes without a notification_id all share id 1001, so each replaces the
                        // previous one.
                        notificationManager.notify(mNotificationId, n);
                    }
                }
            }

        } catch (Exception e) {
            // Any exception, including parse failures above, is logged and ends handling with no
            // notification.
            e.printStackTrace();
        }
    }

    /**
     * Schedules RouteTracingService for the live's start time and passes the agenda id, user id
     * and start/end millis. Both the agenda id and the stored user id must be numeric, or valueOf
     * throws and nothing is scheduled.
     */
    private void setAlarmStatisticLive(String agenda_id, String start_time_live, String end_time_live) {
        try {
            final int agendaIdInt = Integer.valueOf(agenda_id);

            Context context = getApplicationContext();

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intentRouteTracing = new Intent(context, RouteTracingService.class);
            intentRouteTracing.putExtra(RouteTracingService.AGENDA_ID_KEY, agendaIdInt);
            final int userId = Integer.valueOf(PreferenceManager.getUserId(context));

            intentRouteTracing.putExtra(RouteTracingService.USER_ID_KEY, userId);
            // Both timestamps use the same pattern, which ends in a zone offset.
            long start_time_ms = DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", start_time_live);
            long end_time_ms = DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", end_time_live);
            intentRouteTracing.putExtra(RouteTracingService.START_TIME_KEY, start_time_ms);
            intentRouteTracing.putExtra(RouteTracingService.END_TIME_KEY, end_time_ms);

            // If a recording already exists for this user and agenda, nothing is scheduled.
            LiveRecording liveRecording = RecordingDB.getInstance().getRecordingById(userId, agendaIdInt);
            long current_time_ms = Calendar.getInstance().getTimeInMillis();

            if (liveRecording == null) {
                // Any other recording stored for the user also blocks scheduling, so no second
                // live is scheduled while one is stored.
                if (RecordingDB.getInstance().getFirstRecordingByUserId(userId) != null) {
                    System.out.println("There is an other live recording in progress!");
                    return;
                }

                // Example: a start of 10:00 with the current time 10:05 gives now plus 100 ms, so
                // the service starts almost at once. A start of 11:00 keeps 11:00.
                long startTimeForAlarm = current_time_ms > start_time_ms ? current_time_ms + 100 : start_time_ms;
                // Uses a fixed request code with FLAG_CANCEL_CURRENT, so any earlier pending
                // intent for this service is cancelled and only the latest alarm can fire.
                PendingIntent pendingIntentRouteTracing = PendingIntent.getService(context, RouteTracingService.SERVICE_ID, intentRouteTracing, PendingIntent.FLAG_CANCEL_CURRENT);

                // RTC_WAKEUP wakes the device at that wall-clock time.
                alarmManager.set(AlarmManager.RTC_WAKEUP, startTimeForAlarm, pendingIntentRouteTracing);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
