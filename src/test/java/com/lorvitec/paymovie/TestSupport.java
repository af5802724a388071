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
        endProcess();
        Robolectric.setupContentProvider(MediaStoreOnDevice.class, android.provider.MediaStore.AUTHORITY);
        StubServer.start(0);
        StubServer.useAsProxy();
    }

    /**
     * The device's media store, as far as a camera request needs it: for an app of an older target
     * SDK, Android has it scan the file given as the camera's output and puts the answer in the
     * request; this one answers with the file itself.
     */
    public static class MediaStoreOnDevice extends android.content.ContentProvider {
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle answer = new android.os.Bundle();
            if ("scan_file".equals(method) && arg != null) {
                answer.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new File(arg)));
            }
            return answer;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Waits, as a user would, until the work in flight has come back: the main looper stays idle for a second. */
    public static void settle() throws InterruptedException {
        ShadowLooper looper = Shadow.extract(Looper.getMainLooper());
        for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < 1000; Thread.sleep(20)) {
            if (!looper.isIdle()) {
                idle(10);
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /**
     * The app's process ends (its memory is gone; the device's files, preferences and the server
     * stay), once the work in flight has come back.
     */
    public static void endProcess() throws Exception {
        settle();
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
        Field progressDialog = com.lorvitec.core.tool.ProgressUtil.class.getDeclaredField("progressDialog");
        progressDialog.setAccessible(true);
        progressDialog.set(null, null);
        // APIManager's in-flight guards: a request of the old process never answers.
        Field fetches = APIManager.class.getDeclaredField("fetches");
        fetches.setAccessible(true);
        ((java.util.Map<?, ?>) fetches.get(null)).clear();
        Field fetchingUsers = APIManager.class.getDeclaredField("fetchingUsers");
        fetchingUsers.setAccessible(true);
        ((java.util.Set<?>) fetchingUsers.get(null)).clear();
        Helper.isAppAlive = false;
        Helper.setPackageName(NEW_PROCESS_PACKAGE_NAME);
        ChatDataManager.chattingUserID = 0;
    }

    /** Helper's package name as a new process has it, before StartActivity sets the app's. */
    private static final String NEW_PROCESS_PACKAGE_NAME = helperPackageName();

    private static String helperPackageName() {
        try {
            Field f = Helper.class.getDeclaredField("PACKAGE_NAME");
            f.setAccessible(true);
            return (String) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the app as the launcher would and returns the home screen once the splash hands over. */
    public static HomeActivity startApp() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle(2500);
        Intent home = shadow(start).getNextStartedActivity();
        if (home == null || !HomeActivity.class.getName().equals(home.getComponent().getClassName())) {
            throw new AssertionError("the splash did not open HomeActivity: " + home);
        }
        HomeActivity activity = launch(HomeActivity.class, home);
        try {
            settle();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return activity;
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

    /** The user comes back to an activity that later screens covered: it and its fragments are paused and resumed. */
    public static void comeBackTo(Activity activity) {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "comeBackTo"));
        idle(10);
    }

    /**
     * Runs the action with no network and counts the toasts shown by a second after the first one;
     * the network is back when this returns.
     */
    public static int offlineToasts(Activity activity, Runnable action) throws InterruptedException {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo connected = manager.getActiveNetworkInfo();
        org.robolectric.shadows.ShadowConnectivityManager network = Shadow.extract(manager);
        network.setActiveNetworkInfo(null);
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        action.run();
        waitUntil(() -> org.robolectric.shadows.ShadowToast.shownToastCount() > toasts);
        for (int i = 0; i < 50; i++) {
            idle(10);
            Thread.sleep(20);
        }
        network.setActiveNetworkInfo(connected);
        return org.robolectric.shadows.ShadowToast.shownToastCount() - toasts;
    }

    /** The text of the last FaceToast shown, or null when none was. */
    public static String lastToast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toastTextView)).getText().toString();
    }

    /** Taps a tab of the home screen's bottom bar. */
    public static void openTab(HomeActivity home, HomeActivity.HOME_TAB tab) {
        home.tabBar.getChildAt(tab.ordinal()).performClick();
        idle(10);
    }

    /** Taps the row with this text in the picker dialog shown last. */
    public static void pick(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.pickerItemsLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(text)) {
                rows.getChildAt(i).performClick();
                idle(10);
                return;
            }
        }
        throw new AssertionError("no picker row " + text + " in " + visibleTexts(rows));
    }

    /** A small picture saved on the device's shared storage, as a camera or gallery app leaves one. */
    public static File imageFile(String name) {
        File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
        return writeImage(new File(dir, name));
    }

    /** Writes a small JPEG picture to the file (creating its folder) and returns the file. */
    public static File writeImage(File file) {
        file.getParentFile().mkdirs();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.rgb(200, 80, 40));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /** A one-colour JPEG picture of the given size, as bytes. */
    public static byte[] jpeg(int width, int height) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.rgb(40, 80, 200));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Writes the bytes to the file (creating its folder) and returns the file. */
    public static File write(File file, byte[] bytes) {
        file.getParentFile().mkdirs();
        try {
            java.nio.file.Files.write(file.toPath(), bytes);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /** Puts the bytes on the file host stand-in under the name, as an earlier upload would have. */
    public static void putOnFileHost(String name, byte[] bytes) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://files.example/" + name).openConnection();
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            try (java.io.OutputStream out = c.getOutputStream()) {
                out.write(bytes);
            }
            if (c.getResponseCode() != 200) {
                throw new AssertionError("the file host answered " + c.getResponseCode());
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The screen the activity started last for a result (a picker, camera or editor) answers it:
     * the result reaches the activity's onActivityResult with its request code. Returns that request.
     */
    public static ShadowActivity.IntentForResult answer(Activity caller, int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadow(caller).getNextStartedActivityForResult();
        if (started == null) {
            throw new AssertionError("nothing was started for a result from " + caller);
        }
        shadow(caller).receiveResult(started.intent, resultCode, data);
        idle(10);
        return started;
    }

    /**
     * A finger drags the pull-to-refresh list down and lets go. Then time passes frame by frame (the
     * header's scroller re-posts itself at once, which idle() would run forever) until done holds
     * and the header is back at the top; network work goes on meanwhile.
     */
    public static void pullToRefresh(in.srain.cube.views.ptr.PtrFrameLayout layout, Callable<Boolean> done) {
        long t = android.os.SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 60; y <= 900; y += 60) {
            layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, 100, 20 + y, 0));
        }
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_UP, 100, 920, 0));
        ShadowLooper looper = Shadow.extract(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        int framesAtTop = 0;
        try {
            while (framesAtTop < 10) {
                android.os.SystemClock.sleep(16);
                boolean settled = false;
                for (int i = 0; i < 20 && !settled; i++) {
                    long next = looper.getNextScheduledTaskTime().toMillis();
                    settled = next == 0 || next > android.os.SystemClock.uptimeMillis();
                    if (!settled) {
                        looper.runOneTask();
                    }
                }
                boolean top = settled && !layout.isRefreshing() && layout.getContentView().getTop() == 0 && done.call();
                framesAtTop = top ? framesAtTop + 1 : 0;
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for the refresh");
                }
                Thread.sleep(5);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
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
