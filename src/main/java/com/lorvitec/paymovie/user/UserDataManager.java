/*
 * Keeps a process-wide cache of other users' profiles keyed by ID, plus one ID list for each
 * social relation: interested, visitors, fans, mutual and blocked. addUsers with a SOCIAL_MODE
 * replaces the list for that mode and caches each user. getUser reads the cache, hands back
 * SelfUser for the signed-in ID, and on a miss starts a detail request and returns null. Every
 * cache hit also recomputes the user's isInterested and isBlock flags from the current lists.
 * clear empties part of the state and drops the singleton, so the next get starts fresh.
 */
package com.lorvitec.paymovie.user;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class UserDataManager {

    /**
     * Social relation kinds, each holding the name of a string resource used as its title;
     * NOT_INTEREST and UNBLOCK have no ID list in addUsers or getUserIDs.
     */
    public enum SOCIAL_MODE {
        VISITOR("social_visitor"),
        MUTUAL_INTEREST("social_mutual_interested"),
        MY_INTEREST("social_my_interested"),
        INTEREST_IN_ME("social_interest_me"),
        NOT_INTEREST(""),
        BLOCK("social_blocked"),
        UNBLOCK("");
        String titleResName;

        private SOCIAL_MODE(String titileResName) {
            this.titleResName = titileResName;
        }

        public String getTitle() {
            // Resolves the name to a string resource ID at call time and returns that string.
            return Helper.getString(Helper.getResourceID("string", titleResName));
        }
    }

    ;

    // Singleton
    private static UserDataManager instance = null;

    /**
     * Creates the instance lazily, and creates a new one after clear has set it to null.
     */
    public static UserDataManager get() {
        if (null == instance) {
            instance = new UserDataManager();
        }
        return instance;
    }

    private UserDataManager() {
    }

    /**
     * These lists are public and are also edited directly by callers; UserDetailActivity adds and
     * removes blocked IDs itself.
     */
    public ArrayList<Integer> interestedUserIDs = new ArrayList<Integer>();
    public ArrayList<Integer> visitorsUserIDs = new ArrayList<Integer>();
    public ArrayList<Integer> fansUserIDs = new ArrayList<Integer>();
    public ArrayList<Integer> mutualIntertedUserIDs = new ArrayList<Integer>();
    public ArrayList<Integer> blockUserIDs = new ArrayList<Integer>();

    public boolean isFetching = false;

    /**
     * Profile cache; adding a user whose ID is already present overwrites the earlier object.
     */
    private ConcurrentHashMap<Integer, UserObject> users = new ConcurrentHashMap<Integer, UserObject>();

    public void addUsers(List<UserObject> userObjects) {
        for (UserObject userObject : userObjects) {
            addUser(userObject);
        }
    }

    // replaces the ID list of the given social mode and caches the users
    public void addUsers(List<UserObject> userObjects, SOCIAL_MODE social_mode) {
        ArrayList<Integer> userIDs = null;
        switch (social_mode) {
            case INTEREST_IN_ME:
                userIDs = fansUserIDs;
                break;
            case MUTUAL_INTEREST:
                userIDs = mutualIntertedUserIDs;
                break;
            case MY_INTEREST:
                userIDs = interestedUserIDs;
                break;
            case VISITOR:
                userIDs = visitorsUserIDs;
                break;
            case BLOCK:
                userIDs = blockUserIDs;
                break;
            default:
                // NOT_INTEREST and UNBLOCK return here before clearing anything, and none of their
                // users are cached.
                return;
        }
        // The list is cleared rather than appended to, so it holds exactly the last batch for this
        // mode; an empty batch empties it.
        userIDs.clear();

        for (UserObject userObject : userObjects) {
            userIDs.add(userObject.userID);
            addUser(userObject);
        }
    }

    public ArrayList<Integer> getUserIDs(SOCIAL_MODE social_mode) {
        ArrayList<Integer> userIDs = null;
        switch (social_mode) {
            case INTEREST_IN_ME:
                userIDs = fansUserIDs;
                break;
            case MUTUAL_INTEREST:
                userIDs = mutualIntertedUserIDs;
                break;
            case MY_INTEREST:
                userIDs = interestedUserIDs;
                break;
            case VISITOR:
                userIDs = visitorsUserIDs;
                break;
            case BLOCK:
                userIDs = blockUserIDs;
                break;
            default:
                // For NOT_INTEREST and UNBLOCK this logs and returns null.
                Helper.logE("unknow mode");
        }
        return userIDs;
    }

    public void addUser(UserObject userObject) {
        int userID = userObject.userID;
        // the signed-in user is not cached here
        if (userID == SelfUser.get().getID()) {
            return;
        }
        // derive constellation and age from the birthday when missing
        if (userObject.birthday != null && !userObject.birthday.isEmpty()) {
            if (userObject.constellationUtil == null
                    || userObject.constellationUtil == UserObject.CONSTELLATION.NOT_SET) {
                // Both null and NOT_SET count as unset, so only those are recalculated; a
                // constellation already set is kept.
                userObject.constellationUtil = UserObject.CONSTELLATION.calculateConstellation(userObject);
            }
            // Age 0 counts as unknown, so a stored age of 0 is recalculated each time the user is
            // added.
            if (userObject.age == 0) {
                userObject.age = UserObject.calculateAge(userObject);
            }
        }
        // Adding the same ID again replaces the cached object, so holders of the old instance no
        // longer see later updates.
        users.put(userID, userObject);
    }

    public UserObject getUser(int userID) {
        UserObject userObject = null;
        if (userID == SelfUser.get().getID()) {
            return SelfUser.get();
        }

        userObject = users.get(new Integer(userID));

        // not cached yet: request the details from the server
        if (userObject == null) {
            Helper.logE("can't find user at userID:" + userID);

            // The request is started without a callback and this call still returns null, so the
            // caller learns nothing of its outcome from here.
            APIManager.getUserDetail(userID, null).run();
        }
        else {
            // The flags are recomputed from the lists on every hit, so they follow the latest
            // addUsers batch or direct list edits rather than what arrived with the profile.
            userObject.isInterested = this.isInterested(userID);
            userObject.isBlock = this.isBlock(userID);
        }

        return userObject;
    }

    /**
     * @param userID
     * @return true if intereested
     */
    public boolean isInterested(int userID) {
        // Linear scan of the list filled by the last MY_INTEREST batch.
        return interestedUserIDs.contains(new Integer(userID));
    }

    /**
     * @param userID
     * @return ture if blocked
     */
    public boolean isBlock(int userID) {
        return blockUserIDs.contains(new Integer(userID));
    }

    /**
     * Only the interested and blocked lists and the cache are emptied. Because instance becomes
     * null, the next get builds a new manager with empty lists anyway, while a caller still
     * holding this object keeps the visitor, fan and mutual lists.
     */
    public void clear() {
        interestedUserIDs.clear();
        blockUserIDs.clear();
        users.clear();

        instance = null;
    }

    /**
     * Falls back to a new UserObject when getUser misses, so the result is never null. Only IDs 1
     * to 3 get a fixed screen name; for example, an uncached ID 2 yields a fresh object with the
     * secretary name. IDs 4 and 5 and non-admins keep whatever the cache had.
     */
    public UserObject getAdminAccount(int userID) {
        UserObject userObject = getUser(userID);

        if (userObject == null) {
            userObject = new UserObject();
        }

        if (isAdminAccount(userID)) {
            switch (userID) {
                case 1:
                    userObject.screenName = Helper.getString(R.string.adminUser_official);
                    break;
                case 2:
                    userObject.screenName = Helper.getString(R.string.adminUser_secretary);
                    break;
                case 3:
                    userObject.screenName = Helper.getString(R.string.adminUser_service);
                    break;
                default:
                    break;
            }
        }

        return userObject;
    }

    /**
     * admin
     *
     * @param userID userID
     * @return ture: yes; false: no
     */
    public boolean isAdminAccount(int userID) {
        boolean isAdminUser = false;

        // Every ID up to and including 5 counts, including 0 and negative IDs.
        if (userID <= 5) {
            isAdminUser = true;
        }

        return isAdminUser;
    }


}
