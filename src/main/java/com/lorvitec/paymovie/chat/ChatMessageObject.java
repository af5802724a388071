package com.lorvitec.paymovie.chat;

import org.json.JSONObject;

/**
 * One chat message, as stored in the Message table and sent by the server. content is the text,
 * a media file name under Helper.getExternalMediaFolderPath(), or a notification's JSON payload.
 */
public class ChatMessageObject {
    /**
     * Each type keeps its wire/DB string. Any other string maps to UNKNOW.
     */
    public enum TYPE {
        TEXT("text"),
        IMAGE("image"),
        NOTIFICATION("notification"),
        UNKNOW("");

        public final String key;

        TYPE(String key) {
            this.key = key;
        }

        public static TYPE getType(String key) {
            if (key != null && !key.equals("")) {
                for (TYPE t : values()) {
                    if (t.key.equals(key)) {
                        return t;
                    }
                }
            }
            return UNKNOW;
        }
    }

    public String content = "";
    public String type = "";
    public TYPE typeEnum = TYPE.UNKNOW;
    public int senderID;
    public int receiverID;
    public String messageID = "";
    public int timestamp;
    public int isRead;
    public int isSent;
    public int isUploaded;

    public int notificationTypeID;
    public String notificationType = "";
    public String notificationAction = "";
    /**
     * The "text" of a notification payload, filled by setType.
     */
    transient String notificationText = "";

    public ChatMessageObject() {
    }

    /**
     * Stores the type string and maps it to typeEnum. For NOTIFICATION the content must already be
     * set, because its JSON payload {"notificationType", "notificationAction",
     * "notificationTypeID", "text"} is read here.
     */
    public void setType(String type) {
        this.type = type == null ? "" : type;
        this.typeEnum = TYPE.getType(this.type);

        if (typeEnum == TYPE.NOTIFICATION) {
            notificationText = content == null ? "" : content;
            try {
                JSONObject payload = new JSONObject(content);
                notificationType = payload.optString("notificationType", "");
                notificationAction = payload.optString("notificationAction", "");
                notificationTypeID = payload.optInt("notificationTypeID", 0);
                notificationText = payload.optString("text", "");
            }
            catch (Exception e) {
                // Not a JSON payload: the content itself is shown.
            }
        }
    }

    /**
     * The text a notification message shows. Content that is not a JSON payload is shown as is.
     */
    public String getNotificationMessage() {
        if (typeEnum == TYPE.NOTIFICATION && notificationText != null) {
            return notificationText;
        }
        return content == null ? "" : content;
    }

    /**
     * True for types whose content is a media file name that is uploaded and downloaded.
     */
    public static boolean isMultiMedia(String type) {
        return TYPE.getType(type) == TYPE.IMAGE;
    }
}
