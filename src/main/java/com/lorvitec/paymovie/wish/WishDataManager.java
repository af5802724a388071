/*
 * Keeps one process-wide cache of wishes: a map from wish ID to object plus an ordered ID list,
 * along with the signed-in user's own draft or published wish and a local comment list. Callers
 * obtain it through get(). addWish registers the wish's owner with UserDataManager, updates the
 * own-wish state on SelfUser when the wish is the user's, and stores the wish. getWishes returns
 * the ID list with the own wish moved to the front. setMyWish and deleteWish persist the own-wish
 * ID and published flag through SelfUser.saveSelfUser, and clear() empties the cache and drops the
 * instance so the next get() builds a new one.
 */
package com.lorvitec.paymovie.wish;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.CommentObject;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserDataManager;
import com.lorvitec.paymovie.user.UserObject;

import java.util.ArrayList;
import java.util.HashMap;

public class WishDataManager {
    private static WishDataManager instance = null;
    public boolean isFetching = false;
    public WishObject publishingWish;
    public ArrayList<CommentObject> wishComments = new ArrayList<>();
    public HashMap<Integer, WishObject> wishObjectDict = new HashMap<>();
    public ArrayList<Integer> wishIDs = new ArrayList<>();
    public boolean noMore;
    public final static int LOAD_MORE_TEMP = 10;
    public final static int LOAD_COUNT = 20;
    private WishDataManager()
    {
    }

    /**
     * Creates the single instance lazily on the first call; because clear() sets it back to null,
     * any state held here lasts only until then.
     */
    public static WishDataManager get() {
        if(instance == null)
            instance = new WishDataManager();
        return instance;
    }

    /**
     * On first use this creates an empty wish owned by the signed-in user, and it returns that
     * same object afterwards, so edits made in the publish screen accumulate on it.
     */
    public WishObject getMyWish()
    {
        if(publishingWish == null) {
            publishingWish = new WishObject();
            publishingWish.userID = SelfUser.get().userID;
            publishingWish.user = SelfUser.get();
        }
        return publishingWish;
    }

    public void setMyWish(WishObject wish)
    {
        publishingWish = wish;
        // A null wish or an ID of 0 counts as no published wish, so the stored ID is reset to 0
        // and the published flag is cleared.
        if(wish == null || wish.wishID == 0){
            SelfUser.get().myWishID = 0;
            SelfUser.get().isWishPublish = false;
        }else {
            publishingWish.userID = SelfUser.get().userID;
            SelfUser.get().myWishID = wish.wishID;
            SelfUser.get().isWishPublish = true;
        }
        SelfUser.get().saveSelfUser();
    }

    public WishObject getWishObject(int wishID){
        if(wishObjectDict.containsKey(wishID)){
            return wishObjectDict.get(wishID);
        } else {
            return null;
        }
    }

    public ArrayList<Integer> getWishes(){
        // The own wish is moved to the front only while it is marked published and its ID is
        // already in the list, and the reordering changes wishIDs itself.
        if(SelfUser.get().isWishPublish) {
            int myWishID = SelfUser.get().myWishID;
            // move the own wish to the front of the list
            if(wishIDs.contains(myWishID)) {
                // Boxing makes ArrayList.remove delete by value; a plain int would be taken as an
                // index.
                wishIDs.remove(new Integer(myWishID));
                wishIDs.add(0, myWishID);
            }
        }
        return wishIDs;
    }

    public void addWish(WishObject wishObject){
        int wishID = wishObject.wishID;
        UserDataManager userManager = UserDataManager.get();
        if(wishObject.user != null){
            userManager.addUser(wishObject.user);
        } else {
            UserObject userObject = userManager.getUser(wishObject.userID);
            wishObject.user = userObject;
        }
        if(wishObject.isMine()) setMyWish(wishObject);
        wishObjectDict.put(wishID, wishObject);
        // Adding a known ID again replaces the map entry but keeps its list position, so addWish
        // puts no duplicates in the list.
        if(!wishIDs.contains(wishID))
            wishIDs.add(wishID);
    }

    public void deleteWish(int wishID){
        setMyWish(null);
        wishIDs.remove(new Integer(wishID));
        wishObjectDict.remove(new Integer(wishID));
    }

    public void addComment(String c){
        CommentObject comment = new CommentObject();
        comment.userID = SelfUser.get().userID;
        comment.user = SelfUser.get();
        comment.timestamp = Helper.getCurrentTimestamp();
        comment.content = c;
        wishComments.add(comment);

    }
    public void clear(){
        wishObjectDict.clear();
        wishIDs.clear();
        instance = null;

    }
}
