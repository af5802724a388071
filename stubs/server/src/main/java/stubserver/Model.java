// Stand-in for the app's API server (its data records), because the real server cannot be had here.
package stubserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The records the stand-in server keeps in memory. Public fields that are not transient are the
 * JSON keys the app reads (the same names as its Gson-mapped objects); transient ones stay on the
 * server.
 */
public final class Model {
    private Model() {
    }

    /** A user; the non-transient fields are exactly the app's UserObject keys. */
    public static class User {
        public int userID;
        public String facebookID = "";
        public String phone = "";
        public String avatar = "";
        public String coverPhoto = "";
        public String birthday = "";
        public int age;
        public int height;
        public int weight;
        public String screenName = "";
        public String firstName = "";
        public String lastName = "";
        public String email = "";
        public int lastLoginTime;
        public int gender;
        public ArrayList<String> photos = new ArrayList<String>();
        public ArrayList<String> diarys = new ArrayList<String>();
        public ArrayList<String> carPhotos = new ArrayList<String>();
        public String aboutMe = "";
        public String career = "";
        public float averageRating;
        public int ratingCount;
        public int isFrozen;
        public int attendCount;
        public int visitCount;
        public int point;
        public int constellation;
        public int relationship;
        public int smoke;
        public String residence = "";
        public int salary;
        public int canOpenFacebookPage;
        public double latitude;
        public double longitude;
        public String movieIntroString = "";
        public int openingDateID;

        public transient String password = "";
        /** Users this user is interested in / has blocked / has unlocked chat with. */
        public transient Set<Integer> interests = new LinkedHashSet<Integer>();
        public transient Set<Integer> blocks = new LinkedHashSet<Integer>();
        public transient Set<Integer> chatUnlocks = new HashSet<Integer>();
        /** Who visited this user, most recent first. */
        public transient LinkedList<Integer> visitors = new LinkedList<Integer>();
        /** The push token of this user's device (updateUserInfoAction "token"), "" when none. */
        public transient String token = "";
    }

    public static class Comment {
        public int commentID;
        public int userID;
        public String content = "";
        public int timestamp;
    }

    /** What posts and reviews share: an author, a time, likes and comments. */
    public abstract static class Entry {
        public int userID;
        public int timestamp;
        public Set<Integer> likers = new HashSet<Integer>();
        public List<Comment> comments = new ArrayList<Comment>();

        abstract int id();
    }

    public static class Post extends Entry {
        public int postID;
        public String content = "";
        public String picture = "";

        int id() {
            return postID;
        }
    }

    public static class Review extends Entry {
        public int reviewsID;
        public String title = "";
        public String content = "";
        public List<String> pictures = new ArrayList<String>();

        int id() {
            return reviewsID;
        }
    }

    public static class Wish {
        public int wishID;
        public int userID;
        public String content = "";
        public int preferTime;
        public int timestamp;
        public List<Comment> comments = new ArrayList<Comment>();
    }

    /** A chat message; isRead is the receiver's read state. */
    public static class Message {
        public String messageID = "";
        public int senderID;
        public int receiverID;
        public String content = "";
        public String type = "";
        public int timestamp;
        public int isRead;
        /** Users who deleted this conversation. */
        public transient Set<Integer> deletedFor = new HashSet<Integer>();
    }

    /** The app's NotificationObject keys. */
    public static class Notice {
        public int notificationID;
        public int fromUserID;
        public String fromUserScreenName = "";
        public String fromUserAvatar = "";
        public int toUserID;
        public String type = "";
        public String typeName = "";
        public int typeID;
        public String action = "";
        public String text = "";
        public int timestamp;
        public int hasRead;
    }

    /** A push the server sends to a user's device: the push type key (its "message" extra). */
    public static class Push {
        public int toUserID;
        public String token = "";
        public String message = "";
    }

    public static class Report {
        public int reportID;
        public int userID;
        public int type;
        public int typeID;
        public String reason = "";
        public String picture = "";
        public int timestamp;
    }
}
