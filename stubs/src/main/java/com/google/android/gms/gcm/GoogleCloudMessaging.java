// Stand-in for Google Cloud Messaging (play-services-gcm), because it is not served by Maven Central
// and GCM itself is shut down. register() answers this device's token: a random UUID made once and
// kept in the device's preferences. getMessageType() reads the type a push intent carries.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String PREFERENCES = "gcm_stand_in";
    private static final String KEY_TOKEN = "token";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new GoogleCloudMessaging(application);
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            if (!preferences.edit().putString(KEY_TOKEN, token).commit()) {
                throw new IOException("could not keep the registration token");
            }
        }
        return token;
    }

    /** A push without a type is a plain message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
