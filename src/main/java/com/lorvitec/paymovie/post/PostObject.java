/*
 * Holds one post's IDs, text, picture, author, timestamp and like and comment counters. isMine
 * compares userID with the signed-in user's.
 */
package com.lorvitec.paymovie.post;

import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserObject;

public class PostObject {

	public int postID = 0;
	public int userID;
	
	public String content = "";
	public String picture ="";
	
	public UserObject user = null;
	public int timestamp = 0;

	// --- tag 管理資料
	public int isLiked;
	public int likeCount = 0;
	public int commentCount = 0;


	public boolean isMine()  {
		return this.userID == SelfUser.get().userID;
	}

}
