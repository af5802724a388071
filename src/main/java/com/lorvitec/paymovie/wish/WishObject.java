/*
 * Holds one wish as received or edited: its ID, owner, text, timestamp, comment count, a
 * chat-unlock counter, and the preferred time stored as the ordinal of WISH_TIME. Ownership and
 * chat access are checked against SelfUser each time they are asked for, and WISH_TIME turns the
 * preferred time into a display string from string resources.
 */
package com.lorvitec.paymovie.wish;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserObject;

public class WishObject {
    public int wishID;
    public boolean isMine(){return userID == SelfUser.get().getID();}
    public int userID;
    public String content = "";
    public int             timestamp;
    public int commentCount;

    public int preferTime;
    /* >0: unlock   0: lock */
    private int chatUnlock = 0;

    public WISH_TIME getPreferTime() {

        // Values outside 1..2 map to EMPTY: for example, a preferTime of 2 gives WEEKEND, while 5
        // or -1 give EMPTY.
        return preferTime > 0 && preferTime < WISH_TIME.values().length
                ? WISH_TIME.values()[preferTime] : WISH_TIME.EMPTY;
    }

    public void setPreferTime(WISH_TIME t) {
        preferTime = t.ordinal();
    }

    public boolean isPreferTime(WISH_TIME t) {
        return t.ordinal() == preferTime;
    }

    public boolean isChatUnlock() {
        // Chat counts as unlocked when either of the two gender checks holds or when setChatUnlock
        // has stored a positive value.
        return SelfUser.get().gender == 2 || (user != null && user.gender == 1) ||chatUnlock > 0;
    }

    public void setChatUnlock(int chatUnlock) {
        this.chatUnlock = chatUnlock;
    }

    enum WISH_TIME {
        EMPTY(0, R.string.empty),
        WEEKDAY(1, R.string.weekday),
        WEEKEND(2, R.string.weekend);
        int id;
        boolean on;
        int strRes;

        WISH_TIME(int t, int s) {
            id = t;
            strRes = s;
        }

        public void select(boolean b) {
            on = b;
        }

        @Override
        public String toString() {
            return Helper.getString(strRes);
        }
    }


    public UserObject user = null;




}
