package com.lorvitec.paymovie.chat;

import android.database.Cursor;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.DBManager;
import com.lorvitec.paymovie.user.SelfUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Chat storage on top of DBManager's Message and ChatThread tables. A ChatThread row holds one
 * partner's unread badge and the messageID of the newest message with that partner.
 */
public class ChatDataManager {
    private static ChatDataManager instance;

    /**
     * The partner of the chat screen that is visible now, else 0.
     */
    public static int chattingUserID = 0;
    /**
     * The sender of the newest incoming message stored by the last saveMessages.
     */
    public static int lastMessageSenderID = 0;

    /**
     * The sinceTime of the next message fetch. It starts from the LAST_FETCH_MESSAGE_TIME
     * preference that ChatTabFragment writes, and saveMessages moves it up to the newest timestamp
     * it sees.
     */
    public int lastGetMessageTime;

    /**
     * getChatThreads refills this same list, keeping one instance per partner, because
     * ChatTabFragment writes user, screenName and avatar into the instances it holds.
     */
    private final ArrayList<ChatThreadObject> chatThreads = new ArrayList<>();

    private static final String MESSAGE_COLUMNS = "Message.content AS content, Message.type AS type, " +
            "Message.senderID AS senderID, Message.receiverID AS receiverID, Message.messageID AS messageID, " +
            "Message.isRead AS isRead, Message.isSent AS isSent, Message.isUploaded AS isUploaded, " +
            "Message.timestamp AS timestamp";

    private ChatDataManager() {
        lastGetMessageTime = Helper.getPreferenceInt("LAST_FETCH_MESSAGE_TIME", 0);
    }

    public static synchronized ChatDataManager get() {
        if (instance == null) {
            instance = new ChatDataManager();
        }
        return instance;
    }

    /**
     * One thread per partner, newest last message first.
     */
    public synchronized ArrayList<ChatThreadObject> getChatThreads() {
        HashMap<Integer, ChatThreadObject> known = new HashMap<>();
        for (ChatThreadObject thread : chatThreads) {
            known.put(thread.userID, thread);
        }

        ArrayList<ChatThreadObject> threads = new ArrayList<>();
        Cursor c = DBManager.get().sendQuery("SELECT ChatThread.userID AS userID, ChatThread.screenName AS screenName, " +
                "ChatThread.avatar AS avatar, ChatThread.badge AS badge, " + MESSAGE_COLUMNS +
                " FROM ChatThread INNER JOIN Message ON Message.messageID = ChatThread.messageID" +
                " ORDER BY Message.timestamp DESC, Message.id DESC", new String[]{});
        while (c.moveToNext()) {
            ChatThreadObject stored = DBManager.get().cursorToChatThreadObject(c);
            ChatThreadObject thread = known.get(stored.userID);
            if (thread == null) {
                thread = stored;
            }
            else {
                thread.badge = stored.badge;
                thread.lastChatMessageObject = stored.lastChatMessageObject;
                if (!stored.screenName.equals("")) {
                    thread.screenName = stored.screenName;
                }
                if (!stored.avatar.equals("")) {
                    thread.avatar = stored.avatar;
                }
            }
            threads.add(thread);
        }
        c.close();

        chatThreads.clear();
        chatThreads.addAll(threads);
        return chatThreads;
    }

    public synchronized int getChatTotalBadge() {
        Cursor c = DBManager.get().sendQuery("SELECT IFNULL(SUM(badge), 0) FROM ChatThread", new String[]{});
        int badge = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return badge;
    }

    /**
     * The conversation with userID, oldest first.
     */
    public synchronized ArrayList<ChatMessageObject> getChatMessages(int userID) {
        String selfID = String.valueOf(SelfUser.get().getID());
        String partnerID = String.valueOf(userID);
        ArrayList<ChatMessageObject> messages = new ArrayList<>();

        Cursor c = DBManager.get().sendQuery("SELECT " + MESSAGE_COLUMNS + " FROM Message" +
                " WHERE (senderID = ? AND receiverID = ?) OR (senderID = ? AND receiverID = ?)" +
                " ORDER BY timestamp ASC, id ASC", new String[]{selfID, partnerID, partnerID, selfID});
        while (c.moveToNext()) {
            messages.add(DBManager.get().cursorToMessageObject(c, false));
        }
        c.close();
        return messages;
    }

    /**
     * Stores a message the user has just written (ChatActivity.insertMessage).
     */
    public synchronized void addMessage(ChatMessageObject message) {
        storeMessage(message, message.receiverID, false);
    }

    /**
     * Stores messages from the server. Each messageID is stored once; own messages are read, and
     * all of them count as uploaded and sent. Returns how many were new.
     */
    public synchronized int saveMessages(List<ChatMessageObject> messages) {
        int selfID = SelfUser.get().getID();
        int newCount = 0;
        ChatMessageObject newestIncoming = null;

        for (ChatMessageObject m : messages) {
            boolean own = (m.senderID == selfID);
            if (own) {
                m.isRead = 1;
            }
            m.isSent = 1;
            m.isUploaded = 1;
            m.setType(m.type);

            if (m.timestamp > lastGetMessageTime) {
                lastGetMessageTime = m.timestamp;
            }

            if (storeMessage(m, own ? m.receiverID : m.senderID, !own && m.isRead == 0)) {
                newCount++;
                if (!own && (newestIncoming == null || m.timestamp >= newestIncoming.timestamp)) {
                    newestIncoming = m;
                }
            }
            else if (own) {
                // An own message written here earlier: the server has it, so it is sent.
                DBManager.get().sendExecSQL("UPDATE Message SET isSent = 1, isUploaded = 1 WHERE messageID = ?",
                        new Object[]{m.messageID});
            }
        }

        if (newestIncoming != null) {
            lastMessageSenderID = newestIncoming.senderID;
        }
        return newCount;
    }

    /**
     * A message is sent only after its upload, so both flags are set, on the object and its row.
     */
    public synchronized void setMessageSent(ChatMessageObject message) {
        message.isSent = 1;
        message.isUploaded = 1;
        DBManager.get().sendExecSQL("UPDATE Message SET isSent = 1, isUploaded = 1, timestamp = ? WHERE messageID = ?",
                new Object[]{message.timestamp, message.messageID});
    }

    /**
     * Marks every message from userID read and clears that thread's badge.
     */
    public synchronized void readChatThread(int userID) {
        DBManager.get().sendExecSQL("UPDATE Message SET isRead = 1 WHERE senderID = ?", new Object[]{userID});
        DBManager.get().sendExecSQL("UPDATE ChatThread SET badge = 0 WHERE userID = ?", new Object[]{userID});
        for (ChatThreadObject thread : chatThreads) {
            if (thread.userID == userID) {
                thread.badge = 0;
            }
        }
    }

    /**
     * Removes the thread with userID and every message with that user. The list returned by
     * getChatThreads drops it on its next call.
     */
    public synchronized void deleteChatThread(int userID) {
        DBManager.get().sendExecSQL("DELETE FROM Message WHERE senderID = ? OR receiverID = ?", new Object[]{userID, userID});
        DBManager.get().sendExecSQL("DELETE FROM ChatThread WHERE userID = ?", new Object[]{userID});
    }

    /**
     * Log out: forget every message and thread and fetch from the start next time.
     */
    public synchronized void clear() {
        DBManager.get().sendExecSQL("DELETE FROM Message", new Object[]{});
        DBManager.get().sendExecSQL("DELETE FROM ChatThread", new Object[]{});
        lastGetMessageTime = 0;
        lastMessageSenderID = 0;
        Helper.setPreference("LAST_FETCH_MESSAGE_TIME", 0);
    }

    /**
     * Inserts the message unless its messageID is stored already, then points the partner's
     * thread at it when it is the newest and raises the badge for an unread incoming one.
     */
    private boolean storeMessage(ChatMessageObject m, int partnerID, boolean unread) {
        Cursor c = DBManager.get().sendQuery("SELECT COUNT(*) FROM Message WHERE messageID = ?", new String[]{m.messageID});
        boolean exists = c.moveToFirst() && c.getInt(0) > 0;
        c.close();
        if (exists) {
            return false;
        }

        DBManager.get().sendExecSQL("INSERT INTO Message (content, type, senderID, receiverID, messageID, isRead, isSent, isUploaded, timestamp)" +
                        " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{m.content == null ? "" : m.content, m.type, m.senderID, m.receiverID, m.messageID,
                        m.isRead, m.isSent, m.isUploaded, m.timestamp});

        c = DBManager.get().sendQuery("SELECT ChatThread.badge, Message.timestamp FROM ChatThread" +
                " LEFT JOIN Message ON Message.messageID = ChatThread.messageID WHERE ChatThread.userID = ?", partnerID);
        if (c.moveToFirst()) {
            int badge = c.getInt(0) + (unread ? 1 : 0);
            boolean newest = c.isNull(1) || m.timestamp >= c.getInt(1);
            if (newest) {
                DBManager.get().sendExecSQL("UPDATE ChatThread SET messageID = ?, badge = ? WHERE userID = ?",
                        new Object[]{m.messageID, badge, partnerID});
            }
            else {
                DBManager.get().sendExecSQL("UPDATE ChatThread SET badge = ? WHERE userID = ?",
                        new Object[]{badge, partnerID});
            }
        }
        else {
            DBManager.get().sendExecSQL("INSERT INTO ChatThread (messageID, userID, badge) VALUES (?, ?, ?)",
                    new Object[]{m.messageID, partnerID, unread ? 1 : 0});
        }
        c.close();
        return true;
    }
}
