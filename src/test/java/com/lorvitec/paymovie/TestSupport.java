package com.lorvitec.paymovie;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.tool.BaseDatabaseHelper;
import com.lorvitec.paymovie.chat.ChatDataManager;
import com.lorvitec.paymovie.post.PostDataManager;
import com.lorvitec.paymovie.reviews.ReviewsDataManager;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserDataManager;
import com.lorvitec.paymovie.wish.WishDataManager;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * What the device and the app's host do around a test: a fresh device (data folder, no app state
 * left from an earlier test in this JVM), the server stand-in reached through the proxy setting,
 * and the app started from its launcher activity.
 */
public final class TestSupport {

    /** The app's internal folder (Helper.INTERNAL_PATH), which a device creates on install. */
    static final File DATA_DIR = new File("/data/data/com.lorvitec.paymovie");

    private TestSupport() {
    }

    /** A freshly installed app and an empty server. */
    public static void freshDevice() throws Exception {
        deleteTree(DATA_DIR);
        DATA_DIR.mkdirs();
        if (BaseDatabaseHelper.database != null) {
            BaseDatabaseHelper.database.close();
            BaseDatabaseHelper.database = null;
        }
        for (Class<?> c : new Class<?>[]{Helper.class, SelfUser.class, DBManager.class, ChatDataManager.class,
                PostDataManager.class, ReviewsDataManager.class, UserDataManager.class, WishDataManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        for (String name : new String[]{"applicationContext", "contextWrapper", "preferences"}) {
            Field f = Helper.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Helper.isAppAlive = false;
        ChatDataManager.chattingUserID = 0;
        StubServer.start(0);
        StubServer.useAsProxy();
    }

    /** Launches the app as the launcher would and returns the home screen once the splash hands over. */
    public static HomeActivity startApp() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle(2500);
        Intent home = shadow(start).getNextStartedActivity();
        if (home == null || !HomeActivity.class.getName().equals(home.getComponent().getClassName())) {
            throw new AssertionError("the splash did not open HomeActivity: " + home);
        }
        return launch(HomeActivity.class, home);
    }

    /**
     * Logs in from the home screen as a user would: a gated tab opens the login screens, "login"
     * opens the phone login, and the account created on the server here signs in. Returns its ID.
     */
    public static int logIn(HomeActivity home, String screenName, int gender) {
        String phone = "9" + (10000000 + new java.util.Random().nextInt(89999999));
        int userID = StubServer.createUser("886" + phone, "secret123", screenName, gender);
        home.tabBar.getChildAt(HomeActivity.HOME_TAB.MESSAGE.ordinal()).performClick();
        Activity gate = follow(home);
        gate.findViewById(R.id.loginButton).performClick();
        Activity login = follow(gate);
        ((android.widget.EditText) login.findViewById(R.id.loginPhoneCountryCodeEditText)).setText("886");
        ((android.widget.EditText) login.findViewById(R.id.loginPhoneEditText)).setText(phone);
        ((android.widget.EditText) login.findViewById(R.id.loginPhonePasswordEditText)).setText("secret123");
        login.findViewById(R.id.loginPhoneLoginButton).performClick();
        waitUntil(() -> SelfUser.get().isLoginCompleted() && login.isFinishing());
        return userID;
    }

    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** The activity that the given one started last, launched with its intent. */
    public static Activity follow(Activity from) {
        Intent next = shadow(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("nothing was started from " + from);
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return launch(c, next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static ShadowActivity shadow(Activity activity) {
        return Shadow.extract(activity);
    }

    /** Runs the main looper's due work, then lets time pass on it. */
    public static void idle(long millis) {
        ShadowLooper looper = Shadow.extract(Looper.getMainLooper());
        looper.idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds; network work goes on in real time meanwhile. */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                idle(10);
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of every visible TextView under the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
