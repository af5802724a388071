/*
 * Holds one conversation with another user: that user's id, name, avatar and cached user object,
 * the unread count, and the messages added so far. addMessage skips null messages and repeated
 * message ids, counts unread messages into the badge and keeps track of the latest message.
 */
package com.lorvitec.paymovie.chat;

import com.lorvitec.paymovie.user.UserObject;

import java.util.ArrayList;

public class ChatThreadObject {

    public int userID;
    public String screenName;
    public String avatar;
    public UserObject user;
    public int badge;
    public ArrayList<ChatMessageObject> messageObjects;
    public ArrayList<String> messageIDs;
    /**
     * The most recently added message, not the one with the latest timestamp; it starts as an
     * empty message so a thread with no messages still has a non-null value here.
     */
    public ChatMessageObject lastChatMessageObject;

    public ChatThreadObject() {
        this.userID = 0;
        this.screenName = "";
        this.avatar = "";
        this.badge = 0;
        this.messageObjects = new ArrayList<ChatMessageObject>();
        this.messageIDs = new ArrayList<String>();
        this.lastChatMessageObject = new ChatMessageObject();
    }

    /**
     * With a user object, its id, name and avatar are used and talktoUserID is ignored; with null,
     * only the id is set and user stays null until it is filled in later.
     */
    public ChatThreadObject(int talktoUserID, UserObject talktoUser) {
        this();
        if (talktoUser != null) {
            this.user = talktoUser;
            this.userID = this.user.userID;
            this.screenName = this.user.screenName;
            this.avatar = this.user.avatar;
        } else {
            this.userID = talktoUserID;
        }
    }



    /**
     * Returns true only when the message is new to this thread. Example: adding two messages with
     * id "a", both unread, gives true and a badge of 1, then false with the badge still 1. A null
     * message returns false and changes nothing.
     */
    public boolean addMessage(ChatMessageObject setChatMessageObject) {
        boolean success = false;
        if (setChatMessageObject != null) {
            // Runs for every non-null message, even one that turns out to be a duplicate and is
            // not added.
            setChatMessageObject.setType(setChatMessageObject.type);
            if (!this.messageIDs.contains(setChatMessageObject.messageID)) {
                success = true;
                if (setChatMessageObject.isRead == 0) {
                    badge += 1;
                }
                this.messageIDs.add(setChatMessageObject.messageID);
                this.messageObjects.add(setChatMessageObject);
                this.lastChatMessageObject = setChatMessageObject;
            }

        }
        return success;
    }
}
