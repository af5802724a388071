package com.lorvitec.paymovie.reviews;

import com.lorvitec.paymovie.user.UserObject;

import java.util.ArrayList;

/**
 * One review. Filled by Gson from the server, so the field names are the JSON keys.
 */
public class ReviewsObject {
    public int reviewsID;
    public int userID;
    public UserObject user;

    public String title = "";
    public String content = "";
    /**
     * Uploaded picture file names on the image host.
     */
    public ArrayList<String> pictures = new ArrayList<>();

    /**
     * Unix seconds.
     */
    public int timestamp;
    public int commentCount;
    /**
     * 1 when the signed-in user likes it, else 0.
     */
    public int isLiked;
    public int likeCount;

    public ReviewsObject() {

    }
}
