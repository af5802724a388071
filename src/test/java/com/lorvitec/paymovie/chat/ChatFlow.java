package com.lorvitec.paymovie.chat;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.TestSupport;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubserver.StubServer;

/** What the chat tests share: other users' clients talking to the server, and the chat screens. */
final class ChatFlow {

    private ChatFlow() {
    }

    /** An API call made by another user's client (params alternate key, value). */
    static JsonElement call(String method, int userID, Object... params) {
        JsonObject p = new JsonObject();
        p.addProperty("userID", userID);
        for (int i = 0; i < params.length; i += 2) {
            Object value = params[i + 1];
            if (value instanceof Number) {
                p.addProperty((String) params[i], (Number) value);
            } else if (value instanceof Boolean) {
                p.addProperty((String) params[i], (Boolean) value);
            } else {
                p.addProperty((String) params[i], String.valueOf(value));
            }
        }
        return StubServer.call(method, p);
    }

    /** A message sent by another user's client; returns its messageID. */
    static String send(int senderID, int receiverID, String type, String content) {
        String id = UUID.randomUUID().toString();
        call("sendMessage", senderID, "receiverID", receiverID, "messageID", id, "type", type, "content", content);
        return id;
    }

    /** The contents of the messages the user's client gets from the server, oldest first. */
    static List<String> received(int userID) {
        List<String> contents = new ArrayList<>();
        for (JsonElement m : (JsonArray) call("getMessages", userID, "sinceTime", 0)) {
            contents.add(m.getAsJsonObject().get("senderID").getAsInt() + ":" + m.getAsJsonObject().get("content").getAsString());
        }
        return contents;
    }

    /** Another client uploads a file to the file host, as the AWS SDK does (HTTP PUT). */
    static void upload(String name, File file) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://files.example/" + name).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(Files.readAllBytes(file.toPath()));
        }
        if (c.getResponseCode() != 200) {
            throw new AssertionError("upload answered " + c.getResponseCode());
        }
    }

    /** The home tab bar's button for the tab. */
    static ViewGroup homeTab(HomeActivity home, HomeActivity.HOME_TAB tab) {
        return (ViewGroup) ((ViewGroup) home.findViewById(R.id.tabBar)).getChildAt(tab.ordinal());
    }

    /** The home MESSAGE tab's badge text, "" when hidden. */
    static String homeBadge(HomeActivity home) {
        List<String> texts = TestSupport.visibleTexts(homeTab(home, HomeActivity.HOME_TAB.MESSAGE));
        texts.remove(home.getString(R.string.tab_message));
        return texts.isEmpty() ? "" : texts.get(0);
    }

    /** Taps the MESSAGE home tab and then its inner tab, and returns the fragment. */
    static ChatTabFragment openMessageTab(HomeActivity home, ChatTabFragment.CHAT_LAYOUT inner) {
        homeTab(home, HomeActivity.HOME_TAB.MESSAGE).performClick();
        ChatTabFragment fragment = (ChatTabFragment) home.getFragmentManager().findFragmentById(R.id.chatFragment);
        fragment.chatTabBar.getChildAt(inner.ordinal()).performClick();
        TestSupport.idle(10);
        return fragment;
    }

    /** The list's rows now laid out, top first. */
    static List<View> rows(ListView list) {
        TestSupport.idle(10);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The thread list's row showing the name, once it shows. */
    static View threadRow(ChatTabFragment chat, String name) {
        View[] found = new View[1];
        TestSupport.waitUntil(() -> {
            for (View row : rows(chat.listView)) {
                if (TestSupport.visibleTexts(row).contains(name)) {
                    found[0] = row;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** From a started app: the messages tab, the thread with the name, and its chat once it shows messages. */
    static ChatActivity openChat(HomeActivity home, String name) {
        ChatTabFragment chat = openMessageTab(home, ChatTabFragment.CHAT_LAYOUT.MESSAGE);
        threadRow(chat, name).performClick();
        ChatActivity activity = (ChatActivity) TestSupport.follow(home);
        TestSupport.waitUntil(() -> activity.listView.getChildCount() > 0);
        return activity;
    }

    /** A finger held on the view past the long-press time, then lifted. */
    static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        TestSupport.idle(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
        long up = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 5, 5, 0));
        TestSupport.idle(10);
    }

    /** Nothing was started from the activity since the last look. */
    static boolean startedNothing(Activity activity) {
        return TestSupport.shadow(activity).getNextStartedActivity() == null;
    }
}
