/*
 * Turns incoming cloud-messaging intents into app notifications. onHandleIntent checks the message
 * type and passes the "message" extra to sendNotification, which maps that text to a GCM_PUSH_TYPE
 * and builds a StartActivity intent carrying the type key. Message and comment types first refresh
 * data through APIManager and then post a system notification and a local broadcast from the
 * callback; date types post at once. State is shared through SelfUser, the static ChatDataManager
 * fields, Helper.isAppAlive and a stored preference timestamp that throttles sound.
 */
package com.lorvitec.paymovie;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;

import com.lorvitec.core.Helper;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.paymovie.chat.ChatDataManager;
import com.lorvitec.paymovie.chat.NotificationObject;
import com.lorvitec.paymovie.user.SelfUser;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;

public class GcmIntentService extends IntentService {

    /**
     * Local broadcast action sent after the notification list has been reloaded, so screens that
     * listen for it can refresh.
     */
    public static final String NEW_NOTIFICATION_BROADCAST = "NEW_NOTIFICATION_BROADCAST";
    public static final int NEW_INTEREST_NOTIFICATION = 100;
    public static final int NEW_MUTUAL_INTEREST_NOTICICATION = 101;
    public static final int NEW_MESSAGE_NOTIFICATION = 300;
    public static final int NEW_POST_COMMENT_NOTIFICATION = 500;

    /**
     * Extra key that carries the pushTypeKey to the launched activity; HomeActivity reads it back
     * to decide what to open.
     */
    public static final String PUSH_TYPE_NAME = "PUSH_TYPE_NAME";
    /**
     * Extra key set only for MESSAGE pushes, holding the last sender's ID; HomeActivity passes it
     * to ChatActivity as "userID".
     */
    public static final String PUSH_TARGET_ID = "PUSH_TARGET_ID";
    /**
     * Local broadcast action sent after every message fetch, whether or not a notification was
     * shown.
     */
    public static final String NEW_MESSAGE_BROADCAST = "NEW_MESSAGE_BROADCAST";
    public static final String NOTIFICATION = "NTFCT";
    public static final String CURRENT_MESSAGE_NOTIFICATION_USER_ID = "CURRENT_MESSAGE_NOTIFICATION_USER_ID";
    /**
     * Preference key that stores the timestamp of the last push that played sound and vibration.
     */
    public static final String LAST_NOTIFICATION_SOUND_AND_VIBRATE_TIME = "LAST_NOTIFICATION_SOUND_AND_VIBRATE_TIME";
    public static final String NEW_COMMENT_BROADCAST = "NEW_COMMENT_BROADCAST";
    public static final int NOTIFICATION_ICON = R.drawable.notification_icon;
    /**
     * Every notification is posted with this one ID, so each new one replaces the previous entry
     * instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;

    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets the Helper instance with this service's context before the Helper calls below use
        // it.
        Helper.getInstance(this);

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // With empty extras nothing is posted, but the wakeful intent is still completed below.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Send-error and deleted texts match no push key, so getType returns EMPTY and
                // sendNotification posts nothing, because the switch has no EMPTY case.
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Helper.logV("Received: " + extras.toString());
                // The "message" extra is a push type key such as "PUSH_TYPE_MESSAGE", not display
                // text; the shown text comes from the enum's string resource.
                sendNotification(extras.getString("message"));
                Helper.logV("Received Message: "+extras.getString("message"));
            }
        }
        // Releases the wake lock that the receiver acquired; it runs on every path, including
        // empty extras.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    public void sendNotification(String composedMessage) {
        // A user ID of 0 means no one is logged in, so there is no fetch, notification or
        // broadcast.
        int myUserID = SelfUser.get().getID();
        if (myUserID == 0)
            return;

        Helper.logD("PUSH MESSAGE RECEIVED: " + composedMessage);

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        final GCM_PUSH_TYPE pushType = GCM_PUSH_TYPE.getType(composedMessage);

        // The intent is final so that the MESSAGE callback can add the target ID to it later;
        // CLEAR_TOP reuses an existing StartActivity in the task.
        final Intent intent = new Intent().setClass(this, StartActivity.class)
                .putExtra(PUSH_TYPE_NAME, pushType.pushTypeKey)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        switch (pushType) {
            case MESSAGE:
                Helper.logD("PUSH_TYPE_MESSAGE");

                // Asks only for messages newer than the last fetch time; the callback then reads
                // ChatDataManager.lastMessageSenderID.
                int lastMessageGetTime = ChatDataManager.get().lastGetMessageTime;
                APIManager.getMessages(lastMessageGetTime, new Callback<Integer>() {
                    @Override
                    public void execute(Integer result) {

                        // Notifies only when no chat is open (ID 0) or the open chat is with
                        // someone else. For example, while chatting with user 7, a message from 7
                        // only triggers the broadcast below.
                        if (ChatDataManager.chattingUserID == 0 || ChatDataManager.chattingUserID != ChatDataManager.lastMessageSenderID) {
                            if (Helper.isAppAlive) {
                                FaceToast.showCompleteToast(getApplicationContext(), getString(R.string.new_message));
                            }
                            intent.putExtra(PUSH_TARGET_ID, ChatDataManager.lastMessageSenderID);
                            new NotificationBuilder(getApplicationContext(), pushType, intent);

                        }
                        broadcastManager.sendBroadcast(new Intent(NEW_MESSAGE_BROADCAST));

                    }
                }).run();

                break;

            case POST_COMMENT:
            case POST_LIKE:
            case REVIEWS_COMMENT:
            case WISH_COMMENT:

                // A null result skips everything, so a failed fetch shows no toast, posts no
                // notification and sends no broadcast.
                APIManager.getNotifications(true, new Callback<ArrayList<NotificationObject>>() {

                    @Override
                    public void execute(ArrayList<NotificationObject> result) {
                        if (result != null) {

                            // The list and badge are replaced rather than merged, so the fetched
                            // result becomes the whole notification list.
                            SelfUser.get().notifications.clear();
                            SelfUser.get().notificationBadge = 0;
                            // A result shorter than 30, such as 12 items, sets
                            // noMoreNotificaction; a result of 30 or more leaves the flag
                            // unchanged.
                            if (result.size() < 30) SelfUser.get().noMoreNotificaction = true;

                            if (Helper.isAppAlive) {
                                FaceToast.showCompleteToast(getApplicationContext(), getString(R.string.new_notification));
                            }

                            SelfUser.get().addNotifications(result);

                            new NotificationBuilder(getApplicationContext(), pushType, intent);
                            broadcastManager.sendBroadcast(new Intent(NEW_NOTIFICATION_BROADCAST));
                        }
                    }
                }).silence().run();

                break;


            // Date pushes need no fetch and notify at once. INTEREST, MUTUAL_INTEREST and EMPTY
            // have no case, so they post nothing.
            case DATE_APPLY:
            case DATE_CLOSE:
            case DATE_COMMENT:
            case DATE_RESULT:
                new NotificationBuilder(getApplicationContext(), pushType, intent);

                break;
        }
    }


    /**
     * Does all its work in the constructor: it builds the notification, optionally adds sound and
     * LED, and posts it. The helper methods change the shared notification field after build().
     */
    class NotificationBuilder {
        Notification notification;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        public NotificationBuilder(Context context, GCM_PUSH_TYPE pushType, Intent intent) {

            String message = pushType.getMessage();


            // Request code 0 with FLAG_UPDATE_CURRENT means every push reuses one PendingIntent
            // whose extras are replaced by the latest intent's.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            notification = builder.setContentIntent(contentIntent)
                    .setSmallIcon(NOTIFICATION_ICON)
                    .setTicker(message)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(message)
                    .build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Only MESSAGE, DATE_APPLY, DATE_RESULT and MUTUAL_INTEREST have this flag. The LED is
            // set even when the sound is throttled.
            if (pushType.soundAndVibration) {
                soundAndVibration();
                led(Color.GREEN);
            }

            send();
        }

        private NotificationBuilder soundAndVibration() {

            int lastNotificationSoundAndVibrateTime = Helper.getPreferenceInt(LAST_NOTIFICATION_SOUND_AND_VIBRATE_TIME, 0);

            int currentTimestamp = Helper.getCurrentTimestamp();
            // Sounds unless a push sounded within the last second.
            if ((currentTimestamp - lastNotificationSoundAndVibrateTime) > 1) {
                // Looks up the raw "push_sound" resource by name and turns its ID into an
                // android.resource URI.
                int audioFileResourceID = getResources().getIdentifier("push_sound", "raw", getPackageName());
                notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + audioFileResourceID);
                long[] vibrate = {100, 200, 1000000000000000000L};
                notification.vibrate = vibrate;
                // The time is stored only when sound is applied. Pushes at 10, 11 and 12 give: 10
                // sounds, 11 is silent (difference 1), and 12 sounds because the stored time is
                // still 10.
                Helper.setPreference(LAST_NOTIFICATION_SOUND_AND_VIBRATE_TIME, currentTimestamp);
            }
            return this;
        }

        private NotificationBuilder led(int color) {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = color;
            // The LED blinks one second on and one second off.
            notification.ledOnMS = 1000;
            notification.ledOffMS = 1000;

            return this;
        }

        private void send() {
            notificationManager.notify(NOTIFICATION_ID, notification);
        }

    }

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Maps the server's push key to its notification text and to whether it plays sound;
     * pushTypeKey also travels to the activity as an extra.
     */
    enum GCM_PUSH_TYPE {
        EMPTY("", R.string.empty),
        MESSAGE("PUSH_TYPE_MESSAGE", R.string.PUSH_TYPE_MESSAGE, true),
        POST_LIKE("PUSH_TYPE_POST_LIKE", R.string.PUSH_TYPE_POST_LIKE),
        POST_COMMENT("PUSH_TYPE_POST_COMMENT", R.string.PUSH_TYPE_POST_COMMENT),
        REVIEWS_COMMENT("PUSH_TYPE_REVIEWS_COMMENT", R.string.PUSH_TYPE_POST_COMMENT),
        WISH_COMMENT("PUSH_TYPE_WISH_COMMENT", R.string.PUSH_TYPE_WISH_COMMENT),
        DATE_APPLY("PUSH_TYPE_DATE_APPLY", R.string.PUSH_TYPE_DATE_APPLY, true),
        DATE_COMMENT("PUSH_TYPE_DATE_COMMENT", R.string.PUSH_TYPE_DATE_COMMENT),
        DATE_RESULT("PUSH_TYPE_DATE_RESULT", R.string.PUSH_TYPE_DATE_RESULT, true),
        DATE_CLOSE("PUSH_TYPE_DATE_CLOSE", R.string.PUSH_TYPE_DATE_CLOSE),
        INTEREST("PUSH_TYPE_INTEREST", R.string.PUSH_TYPE_INTEREST),
        MUTUAL_INTEREST("PUSH_TYPE_MUTUAL_INTEREST", R.string.PUSH_TYPE_MUTUAL_INTEREST, true);

        public String pushTypeKey;
        private int messageID;
        boolean soundAndVibration;

        GCM_PUSH_TYPE(String pushType, int messageID) {
            this(pushType, messageID, false);
        }

        GCM_PUSH_TYPE(String pushType, int messageID, boolean soundAndVibration) {
            this.pushTypeKey = pushType;
            this.messageID = messageID;
            this.soundAndVibration = soundAndVibration;
        }

        /**
         * Linear scan over all constants. An unknown or null key is logged and resolves to EMPTY,
         * so callers never get null.
         */
        public static GCM_PUSH_TYPE getType(String pushType) {
            for (GCM_PUSH_TYPE type : GCM_PUSH_TYPE.values()) {
                if (type.pushTypeKey.equals(pushType)) {
                    return type;
                }
            }
            Helper.logE("cant get GCM_PUSH_TYPE " + pushType);
            return EMPTY;
        }

        public String getMessage() {
            return Helper.getString(messageID);
        }
    }

}
