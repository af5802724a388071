/*
 * Keeps the in-memory post state shared by the post screens. Post objects are cached by ID in one
 * map, while each feed mode keeps its own ordered ID list and its fetching and end-of-feed flags
 * on the enum constant itself. Feed screens add fetched posts through addPost and read them back
 * by mode and index. A draft from getCreatingPost stays the same object until
 * publishedCreatingPost files it at the top of the own and latest feeds. clear resets every mode,
 * the cache, the comments and the draft, and drops the singleton.
 */
package com.lorvitec.paymovie.post;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.CommentObject;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserDataManager;

import java.util.ArrayList;
import java.util.HashMap;

public class PostDataManager {
    public static final int LOAD_COUNT = 10;
    public static final int LOAD_MORE_TEMP = 5;	// 剩下 N 個項目未顯示前載入下一頁
    /**
     * Set lazily by get() and reset to null by clear(), so the next get() after a clear builds a
     * fresh manager.
     */
    public static PostDataManager instance = null;


    /**
     * Each constant holds mutable state: its ID list and its two flags. Enum constants are static,
     * so this state outlives any manager instance and has to be reset explicitly, as clear() does.
     */
    public enum POST_MODE {
        LATEST("latest"),
        WEEKLY_HOT("weeklyHot"),
        MY_INTEREST("myInterest"),
        SELF("self"),
        USER("user");

        public String name;
        boolean fetching;
        boolean nomore; 		// --- 拉到最後一筆
        public ArrayList<Integer> postIDs;

        POST_MODE(String name) {
            this.name = name;
            this.fetching = false;
            this.nomore = false;
            this.postIDs = new ArrayList<Integer>();
        }

        public void clear() {
            this.postIDs.clear();
            this.nomore = false;
            this.fetching = false;
        }
    }

    public HashMap<Integer, PostObject> postObjectDict = new HashMap<Integer, PostObject>();
    public ArrayList<CommentObject> postComments = new ArrayList<CommentObject>();

    private boolean isCreating;
    private PostObject creatingPost;

    private PostDataManager() {
    }

    public static PostDataManager get() {
        if(instance == null) {
            instance = new PostDataManager();
        }
        return instance;
    }


    public PostObject getPostObject(int postID) {
        if(postObjectDict.containsKey(postID))  return postObjectDict.get(postID);
        else return null;
    }

    /**
     * Only the upper bound is checked, so index must be non-negative. An index past the end, such
     * as 10 on a 10-item list, returns null.
     */
    public PostObject getPostObject(POST_MODE mode, int index) {
        ArrayList<Integer> postIDs = getPostIDs(mode);
        if(postIDs == null ||  index >= postIDs.size()) {
            return null;
        }
        return getPostObject(postIDs.get(index));
    }


    /**
     * Only cached posts change. The count moves by one on each call whatever the previous state,
     * so a likeCount of 3 becomes 4 on like and 2 on unlike.
     */
    public void likePost(int postID, boolean like) {
        PostObject postObject = postObjectDict.get(postID);

        if(postObject != null) {
            postObject.isLiked = (like) ? 1 :0;
            postObject.likeCount += (like) ? 1 : -1;

            ArrayList<Integer> favoritePost = POST_MODE.MY_INTEREST.postIDs;
            if(like) {
                if(!favoritePost.contains(postID))
                    favoritePost.add(postID);
            }
            else {
                // Boxing selects remove(Object), which drops the matching value. A bare int would
                // select remove(int) and remove by position instead.
                favoritePost.remove(new Integer(postID));
            }
        }
    }

    /**
     * Removes the ID from every mode's list and from the cache, so no feed keeps pointing at the
     * deleted post.
     */
    public void deletePost(int postID) {
        for(POST_MODE postMode : POST_MODE.values()) {
            postMode.postIDs.remove(new Integer(postID));
        }

        postObjectDict.remove(new Integer(postID));
    }


    public void clearPosts(POST_MODE mode) {
        mode.clear();
    }


    public boolean isFetching(POST_MODE mode) {
        return mode.fetching;
    }
    public void setFetching(POST_MODE mode, boolean fetchin) {
        mode.fetching = fetchin;
    }

    public void setNoMorePost(POST_MODE mode) {
        mode.nomore = true;
    }
    /**
     *
     * @param mode
     * @return true: 已經拉到底，沒有後續貼文 | false: 還有貼文可以拉
     */
    public boolean noMorePost(POST_MODE mode) {
        return mode.nomore;
    }

    public boolean noPost(POST_MODE mode) {
        return mode.postIDs.size() == 0;
    }

    public int getLength(POST_MODE mode) {
        return mode.postIDs.size();
    }

    public ArrayList<Integer> getPostIDs(POST_MODE mode) {
        return mode.postIDs;
    }

    /**
     * The embedded user is registered first, and then post.user is replaced by the cached user for
     * userID, so posts share one user object. The cache entry is overwritten on a repeated ID, but
     * the list is not checked for duplicates, so adding the same ID twice lists it twice.
     */
    public void addPost(PostObject post, POST_MODE mode, boolean atFirst) {
        int postID = post.postID;

        if(post.user != null) {
            UserDataManager.get().addUser(post.user);
        }
        post.user = UserDataManager.get().getUser(post.userID);

        postObjectDict.put(postID, post);

        if(mode != null) {
            ArrayList<Integer> postIDs = this.getPostIDs(mode);
            if(postIDs != null) {
                if(atFirst)
                    postIDs.add(0, postID);
                else
                    postIDs.add(postID);
            }
        }
    }


    public boolean isMine(int postID) {
        return POST_MODE.SELF.postIDs.contains(postID);
    }
    public boolean isFavorite(int postID) {
        return POST_MODE.MY_INTEREST.postIDs.contains(postID);
    }


    /////////// ============================== Create Post ============================== ///////////

    public PostObject getCreatingPost() {
        // Returns the same draft on every call until it is published or cleared, and only then
        // starts a new one.
        if(!isCreating) {
            creatingPost = new PostObject();
            isCreating = true;
        }

        return creatingPost;
    }


    /**
     * Requires getCreatingPost to have been called first, since addPost reads the draft's postID.
     * Inserting at index 0 puts the new post at the top of both feeds.
     */
    public void publishedCreatingPost() {
        addPost(creatingPost, POST_MODE.SELF, true);
        addPost(creatingPost, POST_MODE.LATEST, true);

        SelfUser.get().getDiaryPhotos().add(creatingPost.picture);

        isCreating = false;
    }



    /////////// ============================== Comments ============================== ///////////


    public void addComment(String message) {
        // There is one comment list rather than one per post, and the new comment is attributed to
        // the signed-in user with the current timestamp.
        CommentObject comment = new CommentObject();
        comment.userID = SelfUser.get().userID;
        comment.user = SelfUser.get();
        comment.timestamp = Helper.getCurrentTimestamp();
        comment.content = message;

        postComments.add(comment);
    }



    public void clear() {
        for(POST_MODE postMode : POST_MODE.values()) {
            postMode.fetching = false;
            postMode.nomore = false;
            postMode.postIDs.clear();
        }

        postObjectDict.clear();
        postComments.clear();

        isCreating = false;
        creatingPost = null;

        instance = null;
    }
}
