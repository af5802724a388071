package com.lorvitec.paymovie;

import com.lorvitec.paymovie.user.UserObject;

/**
 * One comment on a post, review or wish. Filled by Gson from the server, so the field names are
 * the JSON keys; user may be null for users not sent along.
 */
public class CommentObject {
    public int commentID;
    public int userID;
    public UserObject user;
    /**
     * Unix seconds.
     */
    public int timestamp;
    public String content = "";

    public CommentObject() {

    }
}
