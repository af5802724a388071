// Stand-in for the app's API server (its endpoints), because the real server cannot be had here.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import storebilling.StoreBilling;
import stubserver.Model.Comment;
import stubserver.Model.Entry;
import stubserver.Model.Message;
import stubserver.Model.Notice;
import stubserver.Model.Post;
import stubserver.Model.Push;
import stubserver.Model.Report;
import stubserver.Model.Review;
import stubserver.Model.User;
import stubserver.Model.Wish;

/**
 * The JSON API on in-memory data. Each request is a JSON object whose "userID" is the caller
 * ("targetUserID" names another user); the method name is the URL path. Answers: actions
 * {"result":"success", ...} or {"result":"fail","message":...}; lists a bare array; details
 * the object itself. All access goes through this object's lock.
 */
class Api {
    private static final Gson GSON = new Gson();
    private static final int WEEK = 7 * 24 * 3600;
    /** Calls allowed without a signed-in caller. */
    private static final Set<String> OPEN = new HashSet<String>(Arrays.asList(
            "getFBAccessToken", "loginWithFB", "loginAction", "registerAction", "resetPasswordAction",
            "verifyPhoneAction", "verifyPhoneCodeAction", "getUserDetail", "getPost", "getPostDetail", "getUserPost",
            "getPostComment", "getReviews", "getReviewsDetail", "getReviewsComment", "getWishes",
            "getWishComment"));
    /** Profile keys updateUserInfoAction never changes (points change only by purchase and unlock). */
    private static final Set<String> FIXED = new HashSet<String>(Arrays.asList(
            "userID", "phone", "age", "lastLoginTime", "visitCount", "averageRating", "ratingCount",
            "attendCount", "isFrozen", "point"));
    /** The products the store sells (the app's PurchasePointActivity.PRODUCT_IDS). */
    private static final Set<String> PRODUCTS = new HashSet<String>(Arrays.asList(
            "point_100", "point_300", "point_600", "point_1200"));
    /** Points an unlockChatUser charges (the app's WishRow.CHAT_UNLOCK_COST). */
    private static final int CHAT_UNLOCK_COST = 30;

    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final Map<Integer, Post> posts = new LinkedHashMap<Integer, Post>();
    final Map<Integer, Review> reviews = new LinkedHashMap<Integer, Review>();
    final Map<Integer, Wish> wishes = new LinkedHashMap<Integer, Wish>();
    final Map<String, Message> messages = new LinkedHashMap<String, Message>();
    final List<Notice> notices = new ArrayList<Notice>();
    final List<Report> reports = new ArrayList<Report>();
    /** Every push sent, oldest first. */
    final List<Push> pushes = new ArrayList<Push>();
    /** The push type key a notification of "type/action" sends; pairs not listed send none. */
    private static final Map<String, String> PUSH_TYPES = new HashMap<String, String>();
    static {
        PUSH_TYPES.put("Post/Comment", "PUSH_TYPE_POST_COMMENT");
        PUSH_TYPES.put("Post/Like", "PUSH_TYPE_POST_LIKE");
        PUSH_TYPES.put("Reviews/Comment", "PUSH_TYPE_REVIEWS_COMMENT");
        PUSH_TYPES.put("Wish/Comment", "PUSH_TYPE_WISH_COMMENT");
        PUSH_TYPES.put("Social/Interest", "PUSH_TYPE_INTEREST");
        PUSH_TYPES.put("Social/MutualInterest", "PUSH_TYPE_MUTUAL_INTEREST");
    }
    /** Last verification code per phone (the stand-in for the SMS). */
    final Map<String, String> smsCodes = new HashMap<String, String>();
    /** Phones whose code was confirmed; each allows one registration or password reset. */
    private final Set<String> verifiedPhones = new HashSet<String>();
    private final SecureRandom random = new SecureRandom();
    private final Set<String> usedPurchaseTokens = new HashSet<String>();
    private final String appAccessToken = UUID.randomUUID().toString();
    private int nextUserID = 6; // 1..5 are admin/system accounts
    private int nextID = 1;     // posts, reviews, wishes, comments, notifications, reports

    Api() {
        String[] system = {"Official", "Secretary", "Service"};
        for (int i = 0; i < system.length; i++) {
            User u = new User();
            u.userID = i + 1;
            u.screenName = system[i];
            users.put(u.userID, u);
        }
    }

    /** Answers one call, or null for an unknown method. */
    synchronized JsonElement call(String method, JsonObject p) {
        User me = users.get(integer(p, "userID"));
        if (me == null && !OPEN.contains(method)) {
            return fail("unknown user");
        }
        User target = users.get(integer(p, "targetUserID"));
        switch (method) {
            // ---------- account ----------
            case "getFBAccessToken": {
                JsonObject o = ok();
                o.addProperty("accessToken", appAccessToken);
                return o;
            }
            case "verifyPhoneAction": {
                String phone = text(p, "phone");
                boolean registered = byPhone(phone) != null;
                boolean recover = "true".equals(text(p, "isResetPassword"));
                if (phone.isEmpty() || registered != recover) {
                    return fail(recover ? "unknown phone" : "phone already registered");
                }
                smsCodes.put(phone, String.format("%04d", random.nextInt(10000)));
                return ok();
            }
            case "verifyPhoneCodeAction": {
                String phone = text(p, "phone");
                if (!smsCodes.containsKey(phone) || !smsCodes.get(phone).equals(text(p, "code"))) {
                    return fail("wrong code");
                }
                verifiedPhones.add(phone);
                return ok();
            }
            case "registerAction": {
                String phone = text(p, "phone");
                if (phone.isEmpty() || text(p, "password").isEmpty() || byPhone(phone) != null) {
                    return fail("phone already registered");
                }
                if (!verifiedPhones.remove(phone)) {
                    return fail("phone not verified");
                }
                User u = newUser(phone, text(p, "password"), text(p, "screenName"), integer(p, "gender"));
                u.birthday = text(p, "birthday");
                u.constellation = integer(p, "constellation");
                u.avatar = text(p, "avatar").trim();
                u.firstName = text(p, "firstName");
                u.lastName = text(p, "lastName");
                return login(u);
            }
            case "resetPasswordAction": {
                User u = byPhone(text(p, "phone"));
                if (u == null || text(p, "newPassword").isEmpty()) {
                    return fail("unknown phone");
                }
                if (!verifiedPhones.remove(u.phone)) {
                    return fail("phone not verified");
                }
                u.password = text(p, "newPassword");
                return login(u);
            }
            case "loginAction": {
                User u = byPhone(text(p, "phone"));
                if (u == null || u.password.isEmpty() || !u.password.equals(text(p, "password"))) {
                    return fail("wrong phone or password");
                }
                return login(u);
            }
            case "loginWithFB": {
                String facebookID = text(p, "facebookID");
                if (facebookID.isEmpty()) {
                    return fail("no facebookID");
                }
                User u = null;
                for (User x : users.values()) {
                    if (x.facebookID.equals(facebookID)) {
                        u = x;
                    }
                }
                if (u == null) {
                    u = newUser("", "", text(p, "screenName"), integer(p, "gender"));
                    u.facebookID = facebookID;
                    u.email = text(p, "email");
                    u.age = integer(p, "age");
                    u.avatar = text(p, "avatar").trim();
                    u.firstName = text(p, "firstName");
                    u.lastName = text(p, "lastName");
                }
                return login(u);
            }
            case "changePassword":
                if (!me.password.equals(text(p, "oldPassword")) || text(p, "newPassword").isEmpty()) {
                    return fail("wrong password");
                }
                me.password = text(p, "newPassword");
                return ok();
            case "purchasePointAction": {
                String product = text(p, "productID");
                String token = text(p, "purchaseToken");
                if (!PRODUCTS.contains(product)) {
                    return fail("unknown product");
                }
                // The store is asked whether it took the money for this product under this token.
                if (!StoreBilling.isPaidPurchase(product, token) || !usedPurchaseTokens.add(token)) {
                    return fail("purchase not valid");
                }
                int points = Integer.parseInt(product.substring(product.lastIndexOf('_') + 1));
                me.point += points;
                JsonObject o = ok();
                o.addProperty("point", me.point);
                return o;
            }
            case "getSelfUser":
                return userView(me, me);
            case "updateUserInfoAction":
                update(me, p);
                if (p.has("token")) {
                    me.token = text(p, "token");
                }
                return ok();

            // ---------- users ----------
            case "getUserDetail": {
                if (target == null) {
                    return fail("unknown user");
                }
                JsonObject o = userView(target, me);
                o.add("posts", views(ownedBy(posts.values(), target.userID), me));
                o.add("reviews", views(ownedBy(reviews.values(), target.userID), me));
                return o;
            }
            case "getSocialUserList": {
                Collection<Integer> ids;
                switch (text(p, "mode")) {
                    case "VISITOR": ids = me.visitors; break;
                    case "MY_INTEREST": ids = me.interests; break;
                    case "BLOCK": ids = me.blocks; break;
                    case "INTEREST_IN_ME": ids = fansOf(me); break;
                    case "MUTUAL_INTEREST":
                        ids = fansOf(me);
                        ids.retainAll(me.interests);
                        break;
                    default: return fail("unknown mode");
                }
                JsonArray a = new JsonArray();
                for (int id : ids) {
                    if (users.containsKey(id)) {
                        a.add(userView(users.get(id), me));
                    }
                }
                return a;
            }
            case "sendSocialAction":
                if (target == null || target == me) {
                    return fail("unknown user");
                }
                switch (text(p, "mode")) {
                    case "VISITOR":
                        target.visitCount++;
                        target.visitors.remove(Integer.valueOf(me.userID));
                        target.visitors.addFirst(me.userID);
                        notify(target.userID, me, "Social", me.userID, "Visit", "");
                        break;
                    case "MY_INTEREST":
                        if (me.interests.add(target.userID)) {
                            boolean mutual = target.interests.contains(me.userID);
                            notify(target.userID, me, "Social", me.userID, mutual ? "MutualInterest" : "Interest", "");
                            if (mutual) {
                                notify(me.userID, target, "Social", target.userID, "MutualInterest", "");
                            }
                        }
                        break;
                    case "NOT_INTEREST": me.interests.remove(target.userID); break;
                    case "BLOCK": me.blocks.add(target.userID); break;
                    case "UNBLOCK": me.blocks.remove(target.userID); break;
                    default: return fail("unknown mode");
                }
                return ok();
            case "unlockChatUser":
                if (target == null) {
                    return fail("unknown user");
                }
                if (!me.chatUnlocks.contains(target.userID)) { // charged once per user
                    if (me.point < CHAT_UNLOCK_COST) {
                        return fail("not enough points");
                    }
                    me.point -= CHAT_UNLOCK_COST;
                    me.chatUnlocks.add(target.userID);
                }
                return ok();
            case "reportAction": {
                Report r = new Report();
                r.reportID = nextID++;
                r.userID = me.userID;
                r.type = integer(p, "type");
                r.typeID = integer(p, "typeID");
                r.reason = text(p, "reason");
                r.picture = text(p, "picture");
                r.timestamp = now();
                reports.add(r);
                return ok();
            }

            // ---------- posts ----------
            case "getPost":
            case "getReviews": {
                Collection<? extends Entry> all = method.equals("getPost") ? posts.values() : reviews.values();
                List<Entry> list = feed(all, text(p, "mode"), me, target == null ? me : target);
                return list == null ? fail("unknown mode") : views(page(list, p, 10), me);
            }
            case "getPostDetail":
                return detail(posts.get(integer(p, "postID")), me);
            case "getUserPost":
                return target == null ? fail("unknown user") : views(ownedBy(posts.values(), target.userID), me);
            case "postAction": {
                Post x = newPost(me.userID, text(p, "content"), text(p, "picture"));
                JsonObject o = ok();
                o.addProperty("postID", x.postID);
                o.addProperty("timestamp", x.timestamp);
                return o;
            }
            case "likePostAction":
                return like(posts.get(integer(p, "postID")), me, p, "Post");
            case "postCommentAction":
                return comment(posts.get(integer(p, "postID")), me, p, "Post");
            case "deletePostAction":
                return delete(posts, integer(p, "postID"), me);
            case "getPostComment":
                return comments(posts.get(integer(p, "postID")), null);

            // ---------- reviews ----------
            case "getReviewsDetail":
                return detail(reviews.get(integer(p, "reviewsID")), me);
            case "publishReviewsAction": {
                Review x = new Review();
                x.reviewsID = nextID++;
                x.userID = me.userID;
                x.title = text(p, "title");
                x.content = text(p, "content");
                if (p.has("pictures") && p.get("pictures").isJsonArray()) {
                    for (JsonElement e : p.getAsJsonArray("pictures")) {
                        x.pictures.add(e.getAsString());
                    }
                }
                x.timestamp = now();
                reviews.put(x.reviewsID, x);
                JsonObject o = ok();
                o.addProperty("reviewsID", x.reviewsID);
                o.addProperty("timestamp", x.timestamp);
                return o;
            }
            case "likeReviewsAction":
                return like(reviews.get(integer(p, "reviewsID")), me, p, "Reviews");
            case "reviewsCommentAction":
                return comment(reviews.get(integer(p, "reviewsID")), me, p, "Reviews");
            case "deleteReviewsAction":
                return delete(reviews, integer(p, "reviewsID"), me);
            case "getReviewsComment":
                return comments(reviews.get(integer(p, "reviewsID")), "reviewsCommentID");

            // ---------- wishes: one per user ----------
            case "getWishes": {
                List<Wish> list = new ArrayList<Wish>(wishes.values());
                Collections.reverse(list);
                JsonArray a = new JsonArray();
                for (Wish w : page(list, p, 20)) {
                    a.add(wishView(w, me));
                }
                return a;
            }
            case "addWishAction": {
                Wish w = null;
                for (Wish x : wishes.values()) {
                    if (x.userID == me.userID) {
                        w = x;
                    }
                }
                if (w == null) {
                    w = new Wish();
                    w.wishID = nextID++;
                    w.userID = me.userID;
                } else {
                    wishes.remove(w.wishID); // re-inserted below as the newest
                }
                w.content = text(p, "content");
                w.preferTime = integer(p, "preferTime");
                w.timestamp = now();
                wishes.put(w.wishID, w);
                JsonObject o = ok();
                o.addProperty("wishID", w.wishID);
                o.addProperty("timestamp", w.timestamp);
                return o;
            }
            case "deleteWishAction": {
                Wish w = wishes.get(integer(p, "wishID"));
                if (w == null || w.userID != me.userID) {
                    return fail("not your wish");
                }
                wishes.remove(w.wishID);
                return ok();
            }
            case "getWishComment": {
                Wish w = wishes.get(integer(p, "wishID"));
                return w == null ? fail("no such wish") : commentViews(w.comments, null);
            }
            case "wishCommentAction": {
                Wish w = wishes.get(integer(p, "wishID"));
                if (w == null || text(p, "content").isEmpty()) {
                    return fail("no such wish");
                }
                w.comments.add(newComment(me, text(p, "content")));
                notify(w.userID, me, "Wish", w.wishID, "Comment", text(p, "content"));
                return ok();
            }

            // ---------- chat ----------
            case "sendMessage": {
                String id = text(p, "messageID");
                User to = users.get(integer(p, "receiverID"));
                if (id.isEmpty() || to == null) {
                    return fail("bad message");
                }
                Message m = messages.get(id);
                if (m == null) { // a resend of a stored message is answered the same way
                    m = new Message();
                    m.messageID = id;
                    m.senderID = me.userID;
                    m.receiverID = to.userID;
                    m.content = text(p, "content");
                    m.type = text(p, "type");
                    m.timestamp = now();
                    messages.put(id, m);
                    push(to.userID, "PUSH_TYPE_MESSAGE");
                }
                JsonObject o = ok();
                o.addProperty("timestamp", m.timestamp);
                return o;
            }
            case "getMessages": {
                int since = integer(p, "sinceTime");
                JsonArray a = new JsonArray();
                for (Message m : messages.values()) {
                    boolean mine = m.senderID == me.userID;
                    if ((mine || m.receiverID == me.userID) && m.timestamp >= since
                            && !m.deletedFor.contains(me.userID)) {
                        JsonObject o = GSON.toJsonTree(m).getAsJsonObject();
                        o.addProperty("isRead", mine ? 1 : m.isRead);
                        o.addProperty("isSent", 1);
                        o.addProperty("isUploaded", 1);
                        a.add(o);
                    }
                }
                return a;
            }
            case "readChatThreadAction":
                for (Message m : messages.values()) {
                    if (m.receiverID == me.userID && m.senderID == integer(p, "targetUserID")) {
                        m.isRead = 1;
                    }
                }
                return ok();
            case "deleteChatThreadAction": {
                int other = integer(p, "targetUserID");
                for (Message m : messages.values()) {
                    if ((m.senderID == me.userID && m.receiverID == other)
                            || (m.senderID == other && m.receiverID == me.userID)) {
                        m.deletedFor.add(me.userID);
                    }
                }
                return ok();
            }

            // ---------- notifications: newest first ----------
            case "getNotifications": {
                List<Notice> mine = new ArrayList<Notice>();
                for (Notice n : notices) {
                    if (n.toUserID == me.userID) {
                        mine.add(0, n);
                    }
                }
                return GSON.toJsonTree(page(mine, p, 30));
            }
            case "readNotification":
                for (Notice n : notices) {
                    if (n.notificationID == integer(p, "notificationID") && n.toUserID == me.userID) {
                        n.hasRead = 1;
                        return ok();
                    }
                }
                return fail("no such notification");
            default:
                return null;
        }
    }

    // ============================== records ==============================

    User newUser(String phone, String password, String screenName, int gender) {
        User u = new User();
        u.userID = nextUserID++;
        u.phone = phone;
        u.password = password;
        u.screenName = screenName;
        u.gender = gender;
        users.put(u.userID, u);
        return u;
    }

    Post newPost(int userID, String content, String picture) {
        Post x = new Post();
        x.postID = nextID++;
        x.userID = userID;
        x.content = content;
        x.picture = picture;
        x.timestamp = now();
        posts.put(x.postID, x);
        return x;
    }

    private User byPhone(String phone) {
        for (User u : users.values()) {
            if (!phone.isEmpty() && u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    private JsonObject login(User u) {
        u.lastLoginTime = now();
        JsonObject o = userView(u, u);
        o.addProperty("result", "success");
        return o;
    }

    /** Partial update: only keys present that name a profile field; unknown or bad values are skipped. */
    private void update(User u, JsonObject p) {
        for (Map.Entry<String, JsonElement> e : p.entrySet()) {
            if (FIXED.contains(e.getKey()) || e.getValue().isJsonNull()) {
                continue;
            }
            try {
                Field f = User.class.getField(e.getKey());
                if (!Modifier.isTransient(f.getModifiers())) {
                    f.set(u, GSON.fromJson(e.getValue(), f.getGenericType()));
                }
            } catch (Exception ignored) {
                // not a profile field (fullName, housePhotos, friendIDs, token ...) or a wrong type
            }
        }
    }

    private List<Integer> fansOf(User me) {
        List<Integer> ids = new ArrayList<Integer>();
        for (User u : users.values()) {
            if (u.interests.contains(me.userID)) {
                ids.add(u.userID);
            }
        }
        return ids;
    }

    private Comment newComment(User me, String content) {
        Comment c = new Comment();
        c.commentID = nextID++;
        c.userID = me.userID;
        c.content = content;
        c.timestamp = now();
        return c;
    }

    /** A notification to a user from another (never to oneself). */
    private void notify(int to, User from, String type, int typeID, String action, String text) {
        if (to == from.userID || !users.containsKey(to)) {
            return;
        }
        Notice n = new Notice();
        n.notificationID = nextID++;
        n.fromUserID = from.userID;
        n.fromUserScreenName = from.screenName;
        n.fromUserAvatar = from.avatar;
        n.toUserID = to;
        n.type = type;
        n.typeID = typeID;
        n.action = action;
        n.text = text;
        n.timestamp = now();
        notices.add(n);
        if (PUSH_TYPES.containsKey(type + "/" + action)) {
            push(to, PUSH_TYPES.get(type + "/" + action));
        }
    }

    /** Records the push the server sends to the user's device. */
    private void push(int to, String message) {
        Push x = new Push();
        x.toUserID = to;
        x.token = users.get(to).token;
        x.message = message;
        pushes.add(x);
    }

    // ============================== posts and reviews ==============================

    /** Entries of a feed, newest first; weeklyHot = the last 7 days, most liked first. */
    private List<Entry> feed(Collection<? extends Entry> all, String mode, User me, User user) {
        List<Entry> list = new ArrayList<Entry>();
        for (Entry e : all) {
            boolean keep;
            switch (mode) {
                case "latest": keep = true; break;
                case "weeklyHot": keep = e.timestamp >= now() - WEEK; break;
                case "myInterest": keep = me != null && e.likers.contains(me.userID); break;
                case "self": keep = me != null && e.userID == me.userID; break;
                case "user": keep = user != null && e.userID == user.userID; break;
                default: return null;
            }
            if (keep) {
                list.add(0, e);
            }
        }
        if (mode.equals("weeklyHot")) {
            Collections.sort(list, new Comparator<Entry>() {
                @Override
                public int compare(Entry a, Entry b) {
                    return b.likers.size() - a.likers.size();
                }
            });
        }
        return list;
    }

    private List<Entry> ownedBy(Collection<? extends Entry> all, int userID) {
        return feed(all, "user", null, users.get(userID));
    }

    private JsonElement like(Entry e, User me, JsonObject p, String type) {
        if (e == null) {
            return fail("not found");
        }
        if (p.has("like") && p.get("like").getAsBoolean()) {
            if (e.likers.add(me.userID)) {
                notify(e.userID, me, type, e.id(), "Like", "");
            }
        } else {
            e.likers.remove(me.userID);
        }
        return ok();
    }

    private JsonElement comment(Entry e, User me, JsonObject p, String type) {
        String content = text(p, "content");
        if (e == null || content.isEmpty()) {
            return fail("not found");
        }
        e.comments.add(newComment(me, content));
        notify(e.userID, me, type, e.id(), "Comment", content);
        return ok();
    }

    private JsonElement delete(Map<Integer, ? extends Entry> all, int id, User me) {
        Entry e = all.get(id);
        if (e == null || e.userID != me.userID) {
            return fail("not yours");
        }
        all.remove(id);
        return ok();
    }

    private JsonElement detail(Entry e, User viewer) {
        return e == null ? fail("not found") : entryView(e, viewer);
    }

    private JsonElement comments(Entry e, String idKey) {
        return e == null ? fail("not found") : commentViews(e.comments, idKey);
    }

    // ============================== views ==============================

    /** A user as the viewer may see it: phone, email and point only for oneself. */
    JsonObject userView(User u, User viewer) {
        JsonObject o = GSON.toJsonTree(u).getAsJsonObject();
        if (viewer != u) {
            o.remove("phone");
            o.remove("email");
            o.remove("point");
            if (u.canOpenFacebookPage != 1) {
                o.remove("facebookID");
            }
        }
        o.addProperty("age", u.birthday.isEmpty() ? u.age : age(u.birthday));
        o.add("postIDs", ids(ownedBy(posts.values(), u.userID)));
        o.add("reviewsIDs", ids(ownedBy(reviews.values(), u.userID)));
        o.addProperty("isInterested", viewer != null && viewer.interests.contains(u.userID));
        o.addProperty("isBlock", viewer != null && viewer.blocks.contains(u.userID));
        return o;
    }

    private JsonObject entryView(Entry e, User viewer) {
        JsonObject o = GSON.toJsonTree(e).getAsJsonObject();
        o.remove("likers");
        o.remove("comments");
        o.addProperty("isLiked", viewer != null && e.likers.contains(viewer.userID) ? 1 : 0);
        o.addProperty("likeCount", e.likers.size());
        o.addProperty("commentCount", e.comments.size());
        o.add("user", userView(users.get(e.userID), viewer));
        return o;
    }

    private JsonArray views(List<? extends Entry> list, User viewer) {
        JsonArray a = new JsonArray();
        for (Entry e : list) {
            a.add(entryView(e, viewer));
        }
        return a;
    }

    private JsonObject wishView(Wish w, User viewer) {
        JsonObject o = GSON.toJsonTree(w).getAsJsonObject();
        o.remove("comments");
        o.addProperty("commentCount", w.comments.size());
        o.addProperty("chatUnlock", viewer != null && viewer.chatUnlocks.contains(w.userID) ? 1 : 0);
        o.add("user", userView(users.get(w.userID), viewer));
        return o;
    }

    /** Oldest first; idKey repeats commentID under another name (reviews use reviewsCommentID). */
    private JsonArray commentViews(List<Comment> list, String idKey) {
        JsonArray a = new JsonArray();
        for (Comment c : list) {
            JsonObject o = GSON.toJsonTree(c).getAsJsonObject();
            if (idKey != null) {
                o.addProperty(idKey, c.commentID);
            }
            if (users.containsKey(c.userID)) {
                o.add("user", userView(users.get(c.userID), null));
            }
            a.add(o);
        }
        return a;
    }

    private static JsonArray ids(List<Entry> list) {
        JsonArray a = new JsonArray();
        for (Entry e : list) {
            a.add(new JsonPrimitive(e.id()));
        }
        return a;
    }

    // ============================== small helpers ==============================

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** Years since the year of a "yyyy-MM-dd" birthday, 0 when unknown. */
    private static int age(String birthday) {
        try {
            return Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birthday.split("-")[0]);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The "offset"/"count" window of a list (count defaults to the page size). */
    private static <T> List<T> page(List<T> list, JsonObject p, int pageSize) {
        int count = p.has("count") ? integer(p, "count") : pageSize;
        int from = Math.min(Math.max(integer(p, "offset"), 0), list.size());
        return new ArrayList<T>(list.subList(from, Math.min(list.size(), from + Math.max(count, 0))));
    }

    private static int integer(JsonObject p, String key) {
        try {
            return p.has(key) ? p.get(key).getAsInt() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String text(JsonObject p, String key) {
        try {
            return p.has(key) && !p.get(key).isJsonNull() ? p.get(key).getAsString() : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("result", "success");
        return o;
    }

    private static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "fail");
        o.addProperty("message", message);
        return o;
    }
}
