package com.lorvitec.paymovie.user;

import android.content.Context;
import android.content.Intent;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.chat.NotificationObject;
import com.lorvitec.paymovie.register.LoginOrRegisterActivity;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * The signed-in user (userID 0 = logged out). One instance for the whole process, kept as Gson
 * JSON in the preference SELF_USER. Static and transient fields and the cached movieIntro
 * JSONObject are not stored.
 */
public class SelfUser extends UserObject {

    public static final String PREFERENCE_KEY = "SELF_USER";

    /**
     * Push token of this device.
     */
    public static String gcmToken = "";

    private static SelfUser selfUser;

    /**
     * movieIntro is a cache of movieIntroString and does not map to JSON.
     */
    private static final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getDeclaredClass() == JSONObject.class;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    /**
     * Always the same list object; ChatTabFragment keeps a reference to it.
     */
    public transient ArrayList<NotificationObject> notifications = new ArrayList<>();
    /**
     * Number of unread items in notifications.
     */
    public transient int notificationBadge = 0;
    public transient boolean noMoreNotificaction = false;
    /**
     * False until the stored state has been read, which needs Helper.getInstance to have run.
     */
    private transient boolean loaded = false;

    public int myWishID = 0;
    public boolean isWishPublish = false;

    private SelfUser() {
    }

    /**
     * Never null. Before Helper.getInstance has run this is a blank user; the stored state is read
     * into the same instance on the first call after it.
     */
    public static SelfUser get() {
        if (selfUser == null) {
            selfUser = new SelfUser();
        }
        if (!selfUser.loaded && Helper.getContext() != null) {
            selfUser.loaded = true;
            selfUser.load();
        }
        return selfUser;
    }

    private void load() {
        String json = Helper.getPreferenceString(PREFERENCE_KEY, "");
        if (json.isEmpty()) {
            return;
        }
        try {
            SelfUser stored = gson.fromJson(json, SelfUser.class);
            copyFields(UserObject.class, stored, this);
            copyFields(SelfUser.class, stored, this);
        } catch (RuntimeException e) {
            Helper.logE("Fail at loading SelfUser", e);
        }
    }

    public void saveSelfUser() {
        Helper.setPreference(PREFERENCE_KEY, gson.toJson(this));
    }

    public int getID() {
        return userID;
    }

    public boolean isLoginCompleted() {
        return userID != 0;
    }

    /**
     * Returns isLoginCompleted(); when false, opens the login or register screen.
     */
    public boolean checkLoginCompleted(Context context) {
        if (isLoginCompleted()) {
            return true;
        }
        context.startActivity(new Intent().setClass(context, LoginOrRegisterActivity.class));
        return false;
    }

    /**
     * Appends to notifications; each unread one raises notificationBadge by 1.
     */
    public void addNotifications(ArrayList<NotificationObject> newNotifications) {
        for (NotificationObject notification : newNotifications) {
            notifications.add(notification);
            if (notification.hasRead == 0) {
                notificationBadge++;
            }
        }
    }

    /**
     * Copies every UserObject field of u into this instance (the notifications and the wish state
     * stay), then saves.
     */
    public void copyFrom(UserObject u) {
        copyFields(UserObject.class, u, this);
        saveSelfUser();
    }

    /**
     * Log out: a blank user with userID 0 and no notifications, saved.
     */
    public void clear() {
        copyFields(UserObject.class, new UserObject(), this);
        myWishID = 0;
        isWishPublish = false;
        notifications.clear();
        notificationBadge = 0;
        noMoreNotificaction = false;
        saveSelfUser();
    }

    /**
     * Copies the instance fields declared by cls (not static, not transient) from one object to
     * the other.
     */
    private static void copyFields(Class<?> cls, Object from, Object to) {
        for (Field field : cls.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(to, field.get(from));
            } catch (IllegalAccessException e) {
                Helper.logE(e);
            }
        }
    }
}
