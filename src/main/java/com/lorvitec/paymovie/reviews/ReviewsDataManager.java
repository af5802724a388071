/*
 * Keeps the in-memory cache of reviews: one map from review ID to object, plus an ordered ID list
 * for each feed, held by the REVIEWS_MODE enum constants together with their fetching and no-more
 * flags. A feed position is looked up in that feed's ID list and the ID is then found in the map,
 * so a review is stored once but can be listed in several feeds. The lists live on the enum
 * constants, so every manager instance shares them, and clear() resets each mode as well as
 * dropping the singleton. The manager also holds the draft review being written and comments added
 * locally.
 */
package com.lorvitec.paymovie.reviews;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.CommentObject;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserDataManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ReviewsDataManager {
    /**
     * Created on first use by get(); clear() sets it back to null so the next get() builds a fresh
     * manager.
     */
    public static ReviewsDataManager instance = null;
    public static final int LOAD_COUNT = 10;
    public static final int LOAD_MORE_TEMP = 5;

    public HashMap<Integer, ReviewsObject> reviewsObjectDict = new HashMap<Integer, ReviewsObject>();
    public ArrayList<CommentObject> reviewsComments = new ArrayList<CommentObject>();
    private ReviewsObject creatingReviews;
    private boolean isCreating;


    private ReviewsDataManager() {

    }

    public static ReviewsDataManager get() {
        if (instance == null) {
            instance = new ReviewsDataManager();
        }
        return instance;
    }

    public ReviewsObject getReviewsObject(int reviewsID) {
        return reviewsObjectDict.containsKey(reviewsID) ? reviewsObjectDict.get(reviewsID) : null;
    }

    public boolean noData() {
        return reviewsObjectDict.isEmpty();
    }

    /**
     * Returns null when the index is past the end of the mode's list, or when the ID found there
     * has no cached object.
     */
    public ReviewsObject getReviewsObject(REVIEWS_MODE mode, int i) {
        ArrayList<Integer> reviewss = getReviewsIDs(mode);
        if ((reviewss == null) || (i >= reviewss.size())) {
            return null;
        }
        return getReviewsObject(reviewss.get(i));
    }


    /**
     * Sets isLiked to 1 or 0 and moves likeCount up or down by one, then adds the ID to the
     * MY_INTEREST list or removes it. An unknown ID is ignored.
     */
    public void likeReviews(int reviewsID, boolean like) {
        ReviewsObject reviews = reviewsObjectDict.get(reviewsID);
        if (reviews != null) {
            reviews.isLiked = like ? 1 : 0;
            reviews.likeCount += like ? 1 : -1;
            ArrayList<Integer> likes = REVIEWS_MODE.MY_INTEREST.reviewsIDs;
            if (like) {
                if (!likes.contains(reviewsID)) {
                    likes.add(reviewsID);
                }
            } else {
                // Boxing makes remove match by value; a plain int would be taken as an index.
                likes.remove(new Integer(reviewsID));
            }
        }
    }


    /**
     * Stores the review, then puts its ID at the front of the mode's list when first is true, or
     * at the end otherwise. Any user carried in the review is first registered with
     * UserDataManager, and reviews.user is then replaced by whatever that manager returns for
     * userID.
     */
    public void addReviews(ReviewsObject reviews, REVIEWS_MODE mode, boolean first) {
        int reviewsID = reviews.reviewsID;
        if (reviews.user != null) {
            UserDataManager.get().addUser(reviews.user);
        }
        reviews.user = UserDataManager.get().getUser(reviews.userID);
        reviewsObjectDict.put(reviewsID, reviews);
        if (mode != null) {
            ArrayList<Integer> list = getReviewsIDs(mode);
            if (list != null) {
                if (first) {
                    list.add(0, reviewsID);
                } else {
                    list.add(reviewsID);
                }
            }
        }
    }

    /**
     * Removes the ID from every feed list, then removes the object from the map.
     */
    public void deleteReviews(int reviewsID) {
        for(REVIEWS_MODE mode : REVIEWS_MODE.values()) {
            mode.reviewsIDs.remove(new Integer(reviewsID));
        }
        reviewsObjectDict.remove(new Integer(reviewsID));
    }

    public void clearReviewss(REVIEWS_MODE mode) {
        mode.clear();
    }

    public boolean isFetching(REVIEWS_MODE mode) {
        return mode.fetching;
    }

    public void setFetching(REVIEWS_MODE mode, boolean fetching) {
        mode.fetching = fetching;
    }

    public void setNoMoreReviews(REVIEWS_MODE mode) {
        mode.nomore = true;
    }

    public boolean noMoreReviews(REVIEWS_MODE mode) {
        return mode.nomore;
    }

    public boolean noReviews(REVIEWS_MODE mode) {
        return mode.reviewsIDs.size() == 0;
    }

    public int getLength(REVIEWS_MODE mode) {
        return mode.reviewsIDs.size();
    }

    public ArrayList<Integer> getReviewsIDs(REVIEWS_MODE mode) {
        return mode.reviewsIDs;
    }


    /**
     * Ownership and favorite status come only from membership in the SELF and MY_INTEREST lists,
     * so they reflect only what has been loaded or changed locally.
     */
    public boolean isMine(int reviewsID) {
        return REVIEWS_MODE.SELF.reviewsIDs.contains(reviewsID);
    }

    public boolean isFavorite(int reviewsID) {
        return REVIEWS_MODE.MY_INTEREST.reviewsIDs.contains(reviewsID);
    }

    /**
     * Returns the same draft until publishedCreatingReviews runs; the next call after that creates
     * a new draft owned by the current user.
     */
    public ReviewsObject getCreatingReviews() {
        if (!isCreating) {
            creatingReviews = new ReviewsObject();
            creatingReviews.userID = SelfUser.get().userID;
            creatingReviews.user = SelfUser.get();
            isCreating = true;
        }
        return creatingReviews;
    }

    /**
     * Puts the draft at the front of both SELF and LATEST and ends drafting.
     */
    public void publishedCreatingReviews() {
        addReviews(creatingReviews, REVIEWS_MODE.SELF, true);
        addReviews(creatingReviews, REVIEWS_MODE.LATEST, true);
        isCreating = false;
    }

    /**
     * Appends a comment from the current user, stamped with the current time, to the local list
     * only.
     */
    public void addComment(String content) {
        CommentObject comment = new CommentObject();
        comment.userID = SelfUser.get().userID;
        comment.user = SelfUser.get();
        comment.timestamp = Helper.getCurrentTimestamp();
        comment.content = content;
        reviewsComments.add(comment);
    }

    public void clear() {
        for (REVIEWS_MODE mode : REVIEWS_MODE.values()) {
            mode.fetching = false;
            mode.nomore = false;
            mode.reviewsIDs.clear();
        }
        reviewsObjectDict.clear();
        reviewsComments.clear();
        isCreating=false;
        creatingReviews=null;
        // Dropping the instance makes the next get() create a new manager; the enum lists were
        // emptied above because they outlive any instance.
        ReviewsDataManager.instance = null;
    }

    /**
     * Each constant keeps its own ID list and flags for as long as the process runs; name holds
     * the string passed to the constant.
     */
    public enum REVIEWS_MODE {
        LATEST("latest"),
        WEEKLY_HOT("weeklyHot"),
        MY_INTEREST("myInterest"),
        SELF("self"),
        USER("user");

        public String name;
        public ArrayList<Integer> reviewsIDs;
        boolean fetching;
        boolean nomore;

        REVIEWS_MODE(String name) {
            this.name = name;
            fetching = false;
            nomore = false;
            reviewsIDs = new ArrayList<Integer>();
        }

        /**
         * Resets a single feed without touching the shared map.
         */
        public void clear() {
            reviewsIDs.clear();
            nomore = false;
            fetching = false;
        }
    }

}
