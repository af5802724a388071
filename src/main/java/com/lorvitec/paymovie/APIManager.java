package com.lorvitec.paymovie;

import android.content.Context;

import com.lorvitec.core.Helper;
import com.lorvitec.core.tool.APITask;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.paymovie.chat.ChatDataManager;
import com.lorvitec.paymovie.chat.ChatMessageObject;
import com.lorvitec.paymovie.chat.NotificationObject;
import com.lorvitec.paymovie.post.PostDataManager;
import com.lorvitec.paymovie.post.PostObject;
import com.lorvitec.paymovie.reviews.ReviewsCommentObject;
import com.lorvitec.paymovie.reviews.ReviewsDataManager;
import com.lorvitec.paymovie.reviews.ReviewsObject;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserDataManager;
import com.lorvitec.paymovie.user.UserObject;
import com.lorvitec.paymovie.wish.WishDataManager;
import com.lorvitec.paymovie.wish.WishObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every server call of the app. Each method returns an unstarted task: callers may still add
 * params (withParam) and then run() it. Every request is a POST to API_URL + method name with a
 * JSON body that carries the caller's own ID as "userID"; another user is named "targetUserID".
 * Answers: {"result":"success", ...} for actions, a bare JSON array for lists, the object itself
 * for details. The data managers are updated here (on the main thread, before the callback), so
 * the side effects happen even when the caller passes a null callback.
 */
public class APIManager {

    /** Token from getFBAccessToken, kept for linking to Facebook pages. */
    public static String facebookAccessToken = "";

    /** Fetches on their way per list: a post or reviews mode, or the wish or notification class. */
    private static final Map<Object, Integer> fetches = new HashMap<Object, Integer>();
    private static final Set<Integer> fetchingUsers = Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * Counts a fetch of the list in (1) or out (-1) and tells whether any is still on its way. A
     * refresh runs even then, so a list stays fetching until the last of its fetches is back.
     */
    private static boolean countFetch(Object list, int change) {
        Integer count = fetches.get(list);
        int now = (count == null ? 0 : count) + change;
        fetches.put(list, now);
        return now > 0;
    }

    /**
     * One POST call. parse runs on the background thread and returns the caller's value, or null
     * on failure. apply (only after a successful parse) and finish (always) run on the main thread
     * before the caller's callback. begin runs at run(); false skips the call without any callback
     * (PageCall does so for a next page only).
     */
    private abstract static class Call<T> extends APITask<T> {
        Call(String method, JSONObject params, final Callback<T> callback) {
            super(Constants.API_URL + method, MODE_POST, params == null ? new JSONObject() : params);
            withParam("userID", SelfUser.get().getID());
            setOnCallBackSuccess(new Callback<T>() {
                @Override
                public void execute(T data) {
                    if (data != null) {
                        apply(data);
                    }
                    finish();
                    if (callback != null) {
                        callback.execute(data);
                    }
                }
            });
        }

        Call(String method, Callback<T> callback) {
            this(method, null, callback);
        }

        abstract T parse(String body) throws Exception;

        void apply(T data) {
        }

        void finish() {
        }

        boolean begin() {
            return true;
        }

        @Override
        public boolean onResult(String body) throws Exception {
            T value = parse(body);
            setResultData(value);
            return value != null;
        }

        @Override
        public void run(Context context) {
            if (begin()) {
                super.run(context);
            }
        }
    }

    /** A call answered by a bare JSON array of elementClass objects. */
    private static class ListCall<T> extends Call<T> {
        private final Class<?> elementClass;

        ListCall(String method, Class<?> elementClass, Callback<T> callback) {
            super(method, callback);
            this.elementClass = elementClass;
        }

        @SuppressWarnings("unchecked")
        @Override
        T parse(String body) {
            // parseToList builds an ArrayList.
            return (T) parseToList(body, elementClass);
        }
    }

    /**
     * A page of a list, counted in fetches under the key list. A refresh always runs; a next page
     * asked while the list is being fetched is skipped, as its callback would add that page twice.
     */
    private static class PageCall<T> extends ListCall<T> {
        private final Object list;
        private final boolean refresh;

        PageCall(String method, Class<?> elementClass, Object list, boolean refresh, Callback<T> callback) {
            super(method, elementClass, callback);
            this.list = list;
            this.refresh = refresh;
        }

        /** Keeps the list's fetching flag, where its screen reads it, in step with the count. */
        void setFetching(boolean fetching) {
        }

        @Override
        boolean begin() {
            if (!refresh && countFetch(list, 0)) {
                return false;
            }
            setFetching(countFetch(list, 1));
            return true;
        }

        @Override
        void finish() {
            setFetching(countFetch(list, -1));
        }
    }

    /** What to do with a success answer, on the main thread. */
    private interface Answer {
        void done(JSONObject answer);
    }

    /** A call answered by {"result":"success", ...}: data is true, otherwise null. */
    private static Call<Boolean> action(String method, JSONObject params, Callback<Boolean> callback, final Answer onSuccess) {
        return new Call<Boolean>(method, params, callback) {
            JSONObject answer;

            @Override
            Boolean parse(String body) {
                answer = parseToJSON(body);
                return parseToSuccess(body) ? true : null;
            }

            @Override
            void apply(Boolean ok) {
                if (onSuccess != null) {
                    onSuccess.done(answer);
                }
            }
        };
    }

    private static Call<Boolean> action(String method, Callback<Boolean> callback) {
        return action(method, null, callback, null);
    }

    /** A call whose answer does not matter (Callback<Void>): the callback gets null either way. */
    private static Call<Void> notice(String method, Callback<Void> callback) {
        return new Call<Void>(method, callback) {
            @Override
            Void parse(String body) {
                return null;
            }
        };
    }

    /** Login-type answers carry the signed-in user. */
    private static final Answer LOGIN = new Answer() {
        @Override
        public void done(JSONObject answer) {
            SelfUser.get().copyFrom(Helper.gson.fromJson(answer.toString(), UserObject.class));
            // The device registered its push token at the start, before anyone was logged in.
            if (!SelfUser.gcmToken.isEmpty()) {
                GcmHelper.updateRegToServer(SelfUser.gcmToken);
            }
        }
    };

    // ============================== account ==============================

    public static APITask<String> getFBAccessToken() {
        return new Call<String>("getFBAccessToken", null) {
            @Override
            String parse(String body) {
                return parseToSuccess(body) ? parseToJSON(body).optString("accessToken", "") : null;
            }

            @Override
            void apply(String token) {
                facebookAccessToken = token;
            }
        };
    }

    public static APITask<Boolean> loginWithFB(String facebookID, Callback<Boolean> callback) {
        // The answer replaces SelfUser, so the profile read from Facebook goes with the request.
        SelfUser self = SelfUser.get();
        return action("loginWithFB", null, callback, LOGIN).withParam("facebookID", facebookID)
                .withParam("email", self.email).withParam("gender", self.gender).withParam("age", self.age);
    }

    public static APITask<Boolean> loginAction(String phone, String password, Callback<Boolean> callback) {
        return action("loginAction", null, callback, LOGIN)
                .withParam("phone", phone)
                .withParam("password", password);
    }

    public static APITask<Boolean> registerAction(String phone, String password, Callback<Boolean> callback) {
        SelfUser self = SelfUser.get();
        return action("registerAction", null, callback, LOGIN)
                .withParam("phone", phone)
                .withParam("password", password)
                .withParam("screenName", self.screenName)
                .withParam("gender", self.gender)
                .withParam("birthday", self.birthday)
                .withParam("constellation", self.constellation)
                .withParam("avatar", self.avatar)
                .withParam("firstName", self.firstName)
                .withParam("lastName", self.lastName);
    }

    public static APITask<Boolean> resetPasswordAction(String phone, String newPassword, Callback<Boolean> callback) {
        return action("resetPasswordAction", null, callback, LOGIN)
                .withParam("phone", phone)
                .withParam("newPassword", newPassword);
    }

    /** The server makes the code and sends it to the phone. */
    public static APITask<Boolean> verifyPhoneAction(String fullPhone, Callback<Boolean> callback) {
        return action("verifyPhoneAction", callback).withParam("phone", fullPhone);
    }

    /** Whether the code is the one the server sent; a right one lets the phone register or reset once. */
    public static APITask<Boolean> verifyPhoneCodeAction(String fullPhone, String code, Callback<Boolean> callback) {
        return action("verifyPhoneCodeAction", callback).withParam("phone", fullPhone).withParam("code", code);
    }

    public static APITask<Boolean> changePassword(String oldPassword, String newPassword, Callback<Boolean> callback) {
        return action("changePassword", callback)
                .withParam("oldPassword", oldPassword)
                .withParam("newPassword", newPassword);
    }

    public static APITask<Boolean> purchasePointAction(String productID, String purchaseToken, Callback<Boolean> callback) {
        return action("purchasePointAction", null, callback, new Answer() {
            @Override
            public void done(JSONObject answer) {
                SelfUser.get().point = answer.optInt("point", SelfUser.get().point);
                SelfUser.get().saveSelfUser();
            }
        }).withParam("productID", productID).withParam("purchaseToken", purchaseToken);
    }

    // ============================== users ==============================

    public static APITask<Boolean> getSelfUser(Callback<Boolean> callback) {
        return new Call<Boolean>("getSelfUser", callback) {
            UserObject user;

            @Override
            Boolean parse(String body) {
                user = Helper.gson.fromJson(body, UserObject.class);
                return user != null && user.userID > 0 ? true : null;
            }

            @Override
            void apply(Boolean ok) {
                // A logout while this was on its way keeps the user logged out.
                if (user.userID == SelfUser.get().getID()) {
                    SelfUser.get().copyFrom(user);
                }
            }
        };
    }

    /** The answer is the user plus "posts" and "reviews" (the profile tiles), which are cached. */
    public static APITask<Boolean> getUserDetail(final int userID, final Callback<Boolean> callback) {
        return new Call<Boolean>("getUserDetail", callback) {
            UserObject user;
            List<PostObject> posts;
            List<ReviewsObject> reviews;

            @Override
            boolean begin() {
                // getUser fires this on every cache miss: one background fetch per user at a time.
                return fetchingUsers.add(userID) || callback != null;
            }

            @Override
            Boolean parse(String body) {
                user = Helper.gson.fromJson(body, UserObject.class);
                if (user == null || user.userID != userID) {
                    return null;
                }
                JSONObject json = parseToJSON(body);
                posts = parseToList(json.optString("posts", "[]"), PostObject.class);
                reviews = parseToList(json.optString("reviews", "[]"), ReviewsObject.class);
                return true;
            }

            @Override
            void apply(Boolean ok) {
                if (userID == SelfUser.get().getID()) {
                    SelfUser.get().copyFrom(user);
                } else {
                    UserDataManager.get().addUser(user);
                }
                if (posts != null) {
                    for (PostObject post : posts) {
                        PostDataManager.get().addPost(post, null, false);
                    }
                }
                if (reviews != null) {
                    for (ReviewsObject reviewsObject : reviews) {
                        ReviewsDataManager.get().addReviews(reviewsObject, null, false);
                    }
                }
            }

            @Override
            void finish() {
                fetchingUsers.remove(userID);
            }
        }.withParam("targetUserID", userID);
    }

    /** mode.name() on the wire; the listed users replace that mode's ID list in UserDataManager. */
    public static APITask<ArrayList<Integer>> getSocialUserList(final UserDataManager.SOCIAL_MODE mode, Callback<ArrayList<Integer>> callback) {
        return new Call<ArrayList<Integer>>("getSocialUserList", callback) {
            List<UserObject> users;

            @Override
            ArrayList<Integer> parse(String body) {
                users = parseToList(body, UserObject.class);
                if (users == null) {
                    return null;
                }
                ArrayList<Integer> ids = new ArrayList<Integer>();
                for (UserObject user : users) {
                    ids.add(user.userID);
                }
                return ids;
            }

            @Override
            void apply(ArrayList<Integer> ids) {
                UserDataManager.get().addUsers(users, mode);
            }
        }.withParam("mode", mode.name());
    }

    /**
     * VISITOR, MY_INTEREST, NOT_INTEREST, BLOCK, UNBLOCK (mode.name()) towards targetUserID. The
     * callback runs only when the server confirms: the caller flips its block state in it.
     */
    public static APITask<Void> sendSocialAction(UserDataManager.SOCIAL_MODE mode, int userID, Callback<Void> callback) {
        return new Call<Void>("sendSocialAction", callback) {
            @Override
            Void parse(String body) {
                return null;
            }

            @Override
            public boolean onResult(String body) {
                return parseToSuccess(body);
            }
        }.setOnCallBackFail(new Callback<Void>() {
            @Override
            public void execute(Void data) {
            }
        }).withParam("mode", mode.name()).withParam("targetUserID", userID);
    }

    /** Partial profile update: the given object is the request body (later withParam calls add to it). */
    public static APITask<Boolean> updateUserInfoAction(JSONObject params, Callback<Boolean> callback) {
        return action("updateUserInfoAction", params, callback, null);
    }

    public static APITask<Boolean> updateUserInfoAction(Callback<Boolean> callback) {
        return action("updateUserInfoAction", callback);
    }

    public static APITask<Void> unlockChatUser(int userID, Callback<Void> callback) {
        return notice("unlockChatUser", callback).withParam("targetUserID", userID);
    }

    public static APITask<Boolean> reportAction(int type, int typeID, String reason, String picture, Callback<Boolean> callback) {
        return action("reportAction", callback)
                .withParam("type", type)
                .withParam("typeID", typeID)
                .withParam("reason", reason)
                .withParam("picture", picture);
    }

    // ============================== posts ==============================

    /** Pages of 10 from offset; the caller appends the IDs (with a null callback this does). */
    public static APITask<ArrayList<PostObject>> getPost(final PostDataManager.POST_MODE mode, final boolean refresh, final Callback<ArrayList<PostObject>> callback) {
        return new PageCall<ArrayList<PostObject>>("getPost", PostObject.class, mode, refresh, callback) {
            @Override
            void setFetching(boolean fetching) {
                PostDataManager.get().setFetching(mode, fetching);
            }

            @Override
            void apply(ArrayList<PostObject> posts) {
                if (refresh) {
                    PostDataManager.get().clearPosts(mode);
                }
                if (callback == null) {
                    for (PostObject post : posts) {
                        PostDataManager.get().addPost(post, mode, false);
                    }
                    if (posts.size() < PostDataManager.LOAD_COUNT) {
                        PostDataManager.get().setNoMorePost(mode);
                    }
                }
            }
        }.withParam("mode", mode.name)
                .withParam("offset", refresh ? 0 : PostDataManager.get().getLength(mode))
                .withParam("count", PostDataManager.LOAD_COUNT);
    }

    public static APITask<Boolean> getPostDetail(int postID, Callback<Boolean> callback) {
        return new Call<Boolean>("getPostDetail", callback) {
            PostObject post;

            @Override
            Boolean parse(String body) {
                post = Helper.gson.fromJson(body, PostObject.class);
                return post != null && post.postID > 0 ? true : null;
            }

            @Override
            void apply(Boolean ok) {
                PostDataManager.get().addPost(post, null, false);
            }
        }.withParam("postID", postID);
    }

    /** The user's posts in the order of their postIDs; each is cached for PostRow. */
    public static APITask<List<PostObject>> getUserPost(int userID, Callback<List<PostObject>> callback) {
        return new ListCall<List<PostObject>>("getUserPost", PostObject.class, callback) {
            @Override
            void apply(List<PostObject> posts) {
                for (PostObject post : posts) {
                    PostDataManager.get().addPost(post, null, false);
                }
            }
        }.withParam("targetUserID", userID);
    }

    public static APITask<Boolean> postAction(final PostObject draft, Callback<Boolean> callback) {
        return action("postAction", null, callback, new Answer() {
            @Override
            public void done(JSONObject answer) {
                draft.postID = answer.optInt("postID");
                draft.timestamp = answer.optInt("timestamp", Helper.getCurrentTimestamp());
                draft.userID = SelfUser.get().getID();
                draft.user = SelfUser.get();
                SelfUser.get().postIDs.add(0, draft.postID);
                PostDataManager.get().publishedCreatingPost();
                SelfUser.get().saveSelfUser();
            }
        }).withParam("content", draft.content).withParam("picture", draft.picture);
    }

    public static APITask<String> likePostAction(int postID, boolean like, Callback<String> callback) {
        return new Call<String>("likePostAction", callback) {
            @Override
            String parse(String body) {
                return parseToSuccess(body) ? body : null;
            }
        }.withParam("postID", postID).withParam("like", like);
    }

    public static APITask<Boolean> postCommentAction(int postID, String comment, Callback<Boolean> callback) {
        return action("postCommentAction", callback).withParam("postID", postID).withParam("content", comment);
    }

    public static APITask<Boolean> deletePostAction(final int postID, Callback<Boolean> callback) {
        return action("deletePostAction", null, callback, new Answer() {
            @Override
            public void done(JSONObject answer) {
                PostDataManager.get().deletePost(postID);
                SelfUser.get().postIDs.remove(Integer.valueOf(postID));
            }
        }).withParam("postID", postID);
    }

    /** All comments of the post, oldest first, into PostDataManager.postComments. */
    public static APITask<List<CommentObject>> getPostComment(int postID, Callback<List<CommentObject>> callback) {
        return new ListCall<List<CommentObject>>("getPostComment", CommentObject.class, callback) {
            @Override
            void apply(List<CommentObject> comments) {
                PostDataManager.get().postComments.clear();
                PostDataManager.get().postComments.addAll(comments);
            }
        }.withParam("postID", postID);
    }

    // ============================== reviews ==============================

    public static APITask<ArrayList<ReviewsObject>> getReviews(final ReviewsDataManager.REVIEWS_MODE mode, final boolean refresh, Callback<ArrayList<ReviewsObject>> callback) {
        return new PageCall<ArrayList<ReviewsObject>>("getReviews", ReviewsObject.class, mode, refresh, callback) {
            @Override
            void setFetching(boolean fetching) {
                ReviewsDataManager.get().setFetching(mode, fetching);
            }

            @Override
            void apply(ArrayList<ReviewsObject> reviews) {
                if (refresh) {
                    ReviewsDataManager.get().clearReviewss(mode);
                }
            }
        }.withParam("mode", mode.name)
                .withParam("offset", refresh ? 0 : ReviewsDataManager.get().getLength(mode))
                .withParam("count", ReviewsDataManager.LOAD_COUNT);
    }

    public static APITask<Boolean> getReviewsDetail(int reviewsID, Callback<Boolean> callback) {
        return new Call<Boolean>("getReviewsDetail", callback) {
            ReviewsObject reviews;

            @Override
            Boolean parse(String body) {
                reviews = Helper.gson.fromJson(body, ReviewsObject.class);
                return reviews != null && reviews.reviewsID > 0 ? true : null;
            }

            @Override
            void apply(Boolean ok) {
                ReviewsDataManager.get().addReviews(reviews, null, false);
            }
        }.withParam("reviewsID", reviewsID);
    }

    public static APITask<Boolean> publishReviewsAction(final ReviewsObject reviews, Callback<Boolean> callback) {
        return action("publishReviewsAction", null, callback, new Answer() {
            @Override
            public void done(JSONObject answer) {
                reviews.reviewsID = answer.optInt("reviewsID");
                reviews.timestamp = answer.optInt("timestamp", Helper.getCurrentTimestamp());
                reviews.userID = SelfUser.get().getID();
                reviews.user = SelfUser.get();
                SelfUser.get().reviewsIDs.add(0, reviews.reviewsID);
                ReviewsDataManager.get().publishedCreatingReviews();
                SelfUser.get().saveSelfUser();
            }
        }).withParam("title", reviews.title)
                .withParam("content", reviews.content)
                .withParam("pictures", new JSONArray(reviews.pictures));
    }

    public static APITask<String> likeReviewsAction(int reviewsID, boolean like, Callback<String> callback) {
        return new Call<String>("likeReviewsAction", callback) {
            @Override
            String parse(String body) {
                return parseToSuccess(body) ? body : null;
            }
        }.withParam("reviewsID", reviewsID).withParam("like", like);
    }

    public static APITask<Boolean> reviewsCommentAction(int reviewsID, String comment, Callback<Boolean> callback) {
        return action("reviewsCommentAction", callback).withParam("reviewsID", reviewsID).withParam("content", comment);
    }

    public static APITask<Boolean> deleteReviewsAction(int reviewsID, Callback<Boolean> callback) {
        return action("deleteReviewsAction", callback).withParam("reviewsID", reviewsID);
    }

    /** All comments of the review, oldest first, into ReviewsDataManager.reviewsComments. */
    public static APITask<List<CommentObject>> getReviewsComment(int reviewsID, Callback<List<CommentObject>> callback) {
        return new ListCall<List<CommentObject>>("getReviewsComment", ReviewsCommentObject.class, callback) {
            @Override
            void apply(List<CommentObject> comments) {
                ReviewsDataManager.get().reviewsComments.clear();
                ReviewsDataManager.get().reviewsComments.addAll(comments);
            }
        }.withParam("reviewsID", reviewsID);
    }

    // ============================== wishes ==============================

    /** Pages of 20 from wishIDs.size(); the caller adds them. */
    public static APITask<ArrayList<WishObject>> getWishes(final boolean refresh, Callback<ArrayList<WishObject>> callback) {
        return new PageCall<ArrayList<WishObject>>("getWishes", WishObject.class, WishDataManager.class, refresh, callback) {
            @Override
            void setFetching(boolean fetching) {
                WishDataManager.get().isFetching = fetching;
            }

            @Override
            void apply(ArrayList<WishObject> wishes) {
                // The list starts again, without a next page that came back meanwhile.
                if (refresh) {
                    WishDataManager.get().wishIDs.clear();
                    WishDataManager.get().noMore = false;
                }
            }
        }.withParam("offset", refresh ? 0 : WishDataManager.get().wishIDs.size())
                .withParam("count", WishDataManager.LOAD_COUNT);
    }

    /** Creates or replaces the caller's one wish; the server's wishID goes into the object. */
    public static APITask<Boolean> addWishAction(final WishObject wish, Callback<Boolean> callback) {
        return action("addWishAction", null, callback, new Answer() {
            @Override
            public void done(JSONObject answer) {
                wish.wishID = answer.optInt("wishID");
                wish.timestamp = answer.optInt("timestamp", Helper.getCurrentTimestamp());
                wish.userID = SelfUser.get().getID();
            }
        }).withParam("wishID", wish.wishID)
                .withParam("content", wish.content)
                .withParam("preferTime", wish.preferTime);
    }

    public static APITask<Boolean> deleteWishAction(int wishID, Callback<Boolean> callback) {
        return action("deleteWishAction", callback).withParam("wishID", wishID);
    }

    /** All comments of the wish, oldest first, into WishDataManager.wishComments. */
    public static APITask<List<CommentObject>> getWishComment(int wishID, Callback<List<CommentObject>> callback) {
        return new ListCall<List<CommentObject>>("getWishComment", CommentObject.class, callback) {
            @Override
            void apply(List<CommentObject> comments) {
                WishDataManager.get().wishComments.clear();
                WishDataManager.get().wishComments.addAll(comments);
            }
        }.withParam("wishID", wishID);
    }

    public static APITask<Boolean> wishCommentAction(int wishID, String comment, Callback<Boolean> callback) {
        return action("wishCommentAction", callback).withParam("wishID", wishID).withParam("content", comment);
    }

    // ============================== chat and notifications ==============================

    /**
     * Messages to and from the caller since sinceTime (server seconds), stored through
     * ChatDataManager; data is how many came. lastGetMessageTime moves to the newest one.
     */
    public static APITask<Integer> getMessages(int sinceTime, Callback<Integer> callback) {
        return new Call<Integer>("getMessages", callback) {
            List<ChatMessageObject> messages;

            @Override
            Integer parse(String body) {
                messages = parseToList(body, ChatMessageObject.class);
                return messages == null ? null : messages.size();
            }

            @Override
            void apply(Integer count) {
                ChatDataManager chat = ChatDataManager.get();
                for (ChatMessageObject message : messages) {
                    chat.lastGetMessageTime = Math.max(chat.lastGetMessageTime, message.timestamp);
                }
                chat.saveMessages(messages);
            }
        }.withParam("sinceTime", sinceTime);
    }

    public static APITask<Boolean> sendMessage(final ChatMessageObject message, Callback<Boolean> callback) {
        return action("sendMessage", null, callback, new Answer() {
            @Override
            public void done(JSONObject answer) {
                message.timestamp = answer.optInt("timestamp", message.timestamp);
                ChatDataManager.get().setMessageSent(message);
            }
        }).withParam("messageID", message.messageID)
                .withParam("receiverID", message.receiverID)
                .withParam("content", message.content)
                .withParam("type", message.type);
    }

    public static APITask<Boolean> readChatThreadAction(final int userID, Callback<Boolean> callback) {
        return action("readChatThreadAction", null, callback, new Answer() {
            @Override
            public void done(JSONObject answer) {
                ChatDataManager.get().readChatThread(userID);
            }
        }).withParam("targetUserID", userID);
    }

    public static APITask<Boolean> deleteChatThreadAction(final int userID, Callback<Boolean> callback) {
        return action("deleteChatThreadAction", null, callback, new Answer() {
            @Override
            public void done(JSONObject answer) {
                ChatDataManager.get().deleteChatThread(userID);
            }
        }).withParam("targetUserID", userID);
    }

    /** Newest first, pages of 30; the caller adds them to SelfUser. */
    public static APITask<ArrayList<NotificationObject>> getNotifications(boolean refresh, Callback<ArrayList<NotificationObject>> callback) {
        return new PageCall<ArrayList<NotificationObject>>("getNotifications", NotificationObject.class,
                NotificationObject.class, refresh, callback)
                .withParam("offset", refresh ? 0 : SelfUser.get().notifications.size())
                .withParam("count", 30);
    }

    public static APITask<Boolean> readNotification(int notificationID, Callback<Boolean> callback) {
        return action("readNotification", callback).withParam("notificationID", notificationID);
    }
}
