/*
 * Provides app-wide static utilities behind a lazily built singleton. getInstance runs the private
 * constructor once, and that constructor captures the application context, screen metrics, a
 * SharedPreferences file named after PACKAGE_NAME, main-thread and background handlers, and the
 * image loader setup. Most other methods read those static fields, so getInstance must run before
 * the preference, resource, string, color, network and file-flag helpers are used. setPackageName
 * has to run before getInstance, because the constructor reads PACKAGE_NAME. Bitmaps pass through
 * a two-level cache (an LruCache plus a map of soft references), which parseEmojiText fills as it
 * swaps known two-char emoji sequences for drawable ImageSpans.
 */
package com.lorvitec.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.lorvitec.core.tool.BitmapHelper;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class Helper {

  /**
   * Callback contract keyed by a cache ID string, reporting progress, completion or failure for
   * one upload.
   */
  public interface FileUploadInterface {
    public void uploadProgressCallback (String cacheID, double progress);
    public void uploadCompletedCallback (String cacheID);
    public void uploadFailedCallback (String cacheID);
  }

  public static final String DATEFORMAT_YMD = "yyyy-MM-dd";
  public static final String DATEFORMAT_HM = "H:mm";
  public static final String DATEFORMAT_FULL = "yyyy/MM/dd (EEE) H:mm";
  public static final String DATEFORMAT_MD_WEEK = "M/d (EEE)";
  public static final String DATEFORMAT_MD = "M/d";
  public static final String DATEMOFMAT_YMD_HM = "MM/dd HH:mm";
  public static final String DATEFORMAT_WEEK = "EEE";

  public static final String DATEFORMAT_MD_WEEK_HM = "M/d EEE H:mm";

  public static final String EMOJI_FILE_PREFIX = "emoji_";

  /**
   * handler and mainUIHandler are both bound to the main looper, and dbHandler runs posted work
   * one task at a time on the DB_THREAD background thread. All of them stay null until the
   * constructor runs.
   */
  public static Handler handler;
  public static HandlerThread dbHandlerThread;
  public static Handler dbHandler;
  public static Handler mainUIHandler;

  public static TransferManager transferManager = null;
  public static HashMap <String, Upload> uploadObjectDict = new HashMap <String, Upload> ();

  public static DisplayImageOptions imageOptions = null;

  /**
   * LruCache's default sizeOf counts each entry as 1, so this limit is an entry count rather than
   * kilobytes. For example, with a 256 MB heap limit the value is 262144 / 5 = 52428 entries.
   */
  public static LruCache <String, Bitmap> bitmapLruCache = new LruCache <> ((int) (Runtime.getRuntime ().maxMemory () / 1024) / 5);
  /**
   * Second cache level, read by getCachedBitmap when the LRU misses. Each entry may be cleared by
   * the garbage collector, so a present key can still yield no bitmap.
   */
  public static HashMap <String, SoftReference<Bitmap>> bitmapDict = new HashMap <String, SoftReference<Bitmap>> ();
  public static Gson gson = new Gson ();

  public static Resources resources = null;
  /**
   * Stays 0 until the constructor reads the display metrics. Until then dpToPixel returns 0 and
   * isPad divides by zero.
   */
  public static float SCREEN_DENSITY = 0;
  public static int SCREEN_WIDTH = 0;
  public static int SCREEN_HEIGHT = 0;

  public static boolean isHomeShowing;
  public static boolean isAppAlive;

  /**
   * Passed as the defType argument to Resources.getIdentifier in getResourceID.
   */
  public static final String RESOURCE_TYPE_DRAWABLE = "drawable";
  public static final String RESOURCE_TYPE_ID = "id";
  public static final String RESOURCE_TYPE_RAW = "raw";
  public static final String RESOURCE_TYPE_String = "string";

  /**
   * Only reached through getInstance, which passes the application context. Because of that, the
   * main looper and application context taken here outlive any single activity.
   */
  private Helper (Context context) {
    // A new background thread is started on each construction. The double-checked getInstance
    // keeps construction to once per process.
    dbHandlerThread = new HandlerThread ("DB_THREAD");
    dbHandlerThread.start ();
    dbHandler = new Handler (dbHandlerThread.getLooper ());
    mainUIHandler = new Handler (context.getMainLooper ());

    // The static context fields are set only the first time, so a later construction keeps the
    // earlier context, metrics and preferences.
    if (applicationContext == null) {
      if (context != null) {
        applicationContext = context.getApplicationContext ();

        contextWrapper = new ContextWrapper (applicationContext);

        handler = new Handler (context.getMainLooper ());

        resources = applicationContext.getResources ();

        DisplayMetrics display = applicationContext.getResources ().getDisplayMetrics ();
        SCREEN_WIDTH = display.widthPixels;
        SCREEN_HEIGHT = display.heightPixels;
        SCREEN_DENSITY = resources.getDisplayMetrics ().density;

        // The preferences file name comes from PACKAGE_NAME, so a setPackageName call made after
        // this point does not move the stored values to a new file.
        preferences = applicationContext.getSharedPreferences (PACKAGE_NAME, 0);
      }
    }

    // Image loader setup failures are logged and swallowed, which leaves imageOptions null.
    try {
      // initialize universal image loader
      ImageLoaderConfiguration imageLoaderConfiguration = ImageLoaderConfiguration.createDefault (context);
      ImageLoader.getInstance ().init (imageLoaderConfiguration);
      imageOptions = new DisplayImageOptions.Builder ().cacheInMemory (true).cacheOnDisk (true).build ();

    } catch (Exception e) {
      Helper.logE (e);
    }
  }

  public static final String [] EMOJI_SET_VALUES = { "\uD83D\uDE00", "\uD83D\uDE0D", "\uD83D\uDE01", "\uD83D\uDE02", "\uD83D\uDE03", "\uD83D\uDE04", "\uD83D\uDE06", "\uD83D\uDE09", "\uD83D\uDE0A", "\uD83D\uDE0B", "\uD83D\uDE0C", "\uD83D\uDE0E", "\uD83D\uDE0F", "\uD83D\uDE11", "\uD83D\uDE12", "\uD83D\uDE14", "\uD83D\uDE15", "\uD83D\uDE16", "\uD83D\uDE21", "\uD83D\uDE08", "\uD83D\uDE10", "\uD83D\uDE17", "\uD83D\uDE18", "\uD83D\uDE19", "\uD83D\uDE1A", "\uD83D\uDE1B", "\uD83D\uDE1C", "\uD83D\uDE1D", "\uD83D\uDE1E", "\uD83D\uDE1F", "\uD83D\uDE20", "\uD83D\uDE07", "\uD83D\uDE13", "\uD83D\uDE05", "\uD83D\uDE22", "\uD83D\uDE23", "\uD83D\uDE24", "\uD83D\uDE25", "\uD83D\uDE27", "\uD83D\uDE28", "\uD83D\uDE29", "\uD83D\uDE26", "\uD83D\uDE2A", "\uD83D\uDE2B", "\uD83D\uDE2C", "\uD83D\uDE2D", "\uD83D\uDE2E", "\uD83D\uDE2F", "\uD83D\uDE30", "\uD83D\uDE31", "\uD83D\uDE32", "\uD83D\uDE33", "\uD83D\uDE35", "\uD83D\uDE36", "\uD83D\uDE37", "\uD83D\uDC24", "\uD83D\uDC27", "\uD83D\uDC28", "\uD83D\uDC14", "\uD83D\uDC36", "\uD83D\uDC37", "\uD83D\uDC39", "\uD83D\uDC38", "\uD83D\uDC3B", "\uD83D\uDC2E", "\uD83D\uDC3C", "\uD83D\uDC2F", "\uD83D\uDC33", "\uD83D\uDC4D", "\uD83D\uDC4C", "\uD83D\uDC4F", "\uD83D\uDC4A", "\uD83D\uDC51", "\uD83C\uDF40", "\uD83C\uDF89", "\uD83D\uDC94", "\uD83D\uDC95", "\uD83D\uDC96", "\uD83D\uDD25", "\uD83C\uDF1F", "\uD83D\uDC8E", "\uD83D\uDCA4", "\uD83D\uDCB0", "\uD83C\uDF66"};

  /**
   * Set form of EMOJI_SET_VALUES for constant-time membership tests in parseEmojiText. Each value
   * is two UTF-16 chars, which fixes the window width used there.
   */
  public static final HashSet <String> EMOJI_SET = new HashSet <String> (Arrays.asList (EMOJI_SET_VALUES));

  /**
   * Maps the Nth entry of EMOJI_SET_VALUES to the string N, from 1 through 84, in the same order
   * as the array. parseEmojiText appends the number to EMOJI_FILE_PREFIX to form both the cache
   * key and the drawable name.
   */
  public static final HashMap <String, String> EMOJI_DICTIONARY = new HashMap <String, String> () {
    {
      put("\uD83D\uDE00", "1");
      put("\uD83D\uDE0D", "2");
      put("\uD83D\uDE01", "3");
      put("\uD83D\uDE02", "4");
      put("\uD83D\uDE03", "5");
      put("\uD83D\uDE04", "6");
      put("\uD83D\uDE06", "7");
      put("\uD83D\uDE09", "8");
      put("\uD83D\uDE0A", "9");
      put("\uD83D\uDE0B", "10");
      put("\uD83D\uDE0C", "11");
      put("\uD83D\uDE0E", "12");
      put("\uD83D\uDE0F", "13");
      put("\uD83D\uDE11", "14");
      put("\uD83D\uDE12", "15");
      put("\uD83D\uDE14", "16");
      put("\uD83D\uDE15", "17");
      put("\uD83D\uDE16", "18");
      put("\uD83D\uDE21", "19");
      put("\uD83D\uDE08", "20");
      put("\uD83D\uDE10", "21");
      put("\uD83D\uDE17", "22");
      put("\uD83D\uDE18", "23");
      put("\uD83D\uDE19", "24");
      put("\uD83D\uDE1A", "25");
      put("\uD83D\uDE1B", "26");
      put("\uD83D\uDE1C", "27");
      put("\uD83D\uDE1D", "28");
      put("\uD83D\uDE1E", "29");
      put("\uD83D\uDE1F", "30");
      put("\uD83D\uDE20", "31");
      put("\uD83D\uDE07", "32");
      put("\uD83D\uDE13", "33");
      put("\uD83D\uDE05", "34");
      put("\uD83D\uDE22", "35");
      put("\uD83D\uDE23", "36");
      put("\uD83D\uDE24", "37");
      put("\uD83D\uDE25", "38");
      put("\uD83D\uDE27", "39");
      put("\uD83D\uDE28", "40");
      put("\uD83D\uDE29", "41");
      put("\uD83D\uDE26", "42");
      put("\uD83D\uDE2A", "43");
      put("\uD83D\uDE2B", "44");
      put("\uD83D\uDE2C", "45");
      put("\uD83D\uDE2D", "46");
      put("\uD83D\uDE2E", "47");
      put("\uD83D\uDE2F", "48");
      put("\uD83D\uDE30", "49");
      put("\uD83D\uDE31", "50");
      put("\uD83D\uDE32", "51");
      put("\uD83D\uDE33", "52");
      put("\uD83D\uDE35", "53");
      put("\uD83D\uDE36", "54");
      put("\uD83D\uDE37", "55");
      put("\uD83D\uDC24", "56");
      put("\uD83D\uDC27", "57");
      put("\uD83D\uDC28", "58");
      put("\uD83D\uDC14", "59");
      put("\uD83D\uDC36", "60");
      put("\uD83D\uDC37", "61");
      put("\uD83D\uDC39", "62");
      put("\uD83D\uDC38", "63");
      put("\uD83D\uDC3B", "64");
      put("\uD83D\uDC2E", "65");
      put("\uD83D\uDC3C", "66");
      put("\uD83D\uDC2F", "67");
      put("\uD83D\uDC33", "68");
      put("\uD83D\uDC4D", "69");
      put("\uD83D\uDC4C", "70");
      put("\uD83D\uDC4F", "71");
      put("\uD83D\uDC4A", "72");
      put("\uD83D\uDC51", "73");
      put("\uD83C\uDF40", "74");
      put("\uD83C\uDF89", "75");
      put("\uD83D\uDC94", "76");
      put("\uD83D\uDC95", "77");
      put("\uD83D\uDC96", "78");
      put("\uD83D\uDD25", "79");
      put("\uD83C\uDF1F", "80");
      put("\uD83D\uDC8E", "81");
      put("\uD83D\uDCA4", "82");
      put("\uD83D\uDCB0", "83");
      put("\uD83C\uDF66", "84");
    }
  };

  private static Helper helper;

  private static ContextWrapper contextWrapper = null;
  private static Context applicationContext = null;
  private static SharedPreferences preferences = null;

  private static String TAG = "lorvitec";
  private static String PACKAGE_NAME = "com.cppccic.core";

  /**
   * Built from PACKAGE_NAME at class load, and rebuilt by setPackageName, so these strings only
   * follow the package name when it is changed through that method.
   */
  public static String INTERNAL_PATH = "/data/data/" + PACKAGE_NAME + "/";
  public static String INTERNAL_TEMP_PATH = "/data/data/" + PACKAGE_NAME + "/tmp_";
  public static String INTERNAL_TEMP_IMAGE_PATH = "/data/data/" + PACKAGE_NAME + "/tmp.jpg";

  /**
   * When false, every log method below prints nothing, including error logs.
   */
  private static boolean DEBUG = true;

  public static Context getContext () {
    return applicationContext;
  }

  public static void setTag (String tag) {
    TAG = tag;
  }

  /**
   * Rebuilds the three internal paths from the new name. It must run before getInstance if the
   * preferences file name should use it. getResourceID reads the value on every call.
   */
  public static void setPackageName (String packageName) {
    PACKAGE_NAME = packageName;
    INTERNAL_PATH = "/data/data/" + PACKAGE_NAME + "/";
    INTERNAL_TEMP_PATH = "/data/data/" + PACKAGE_NAME + "/tmp_";
    INTERNAL_TEMP_IMAGE_PATH = "/data/data/" + PACKAGE_NAME + "/tmp.jpg";
  }

  public static void setDebugMode (boolean debug) {
    DEBUG = debug;
  }

  /**
   * Turns debug logging on and returns nothing.
   */
  public static void isDebugMode () {
    Helper.setDebugMode (true);
  }

  public static void logV (String log) {
    if (DEBUG) {
      Log.v (TAG, log);
    }
  }

  public static void logD (String log) {
    if (DEBUG) {
      Log.d (TAG, log);
    }
  }

  public static void logE (String log) {
    logE (log, null);
  }

  public static void logE (Exception e) {
    logE (null, e);
  }

  /**
   * Both single-argument overloads funnel here, with a null message or a null exception.
   */
  public static void logE (String log, Exception e) {
    if (DEBUG) {
      Log.e (TAG, log, e);
    }
  }

  /**
   * Each setter uses commit, which writes to disk synchronously on the calling thread; the boolean
   * result is discarded. preferences is null until getInstance has run.
   */
  public static void setPreference (String name, int value) {
    preferences.edit ().putInt (name, value).commit ();
  }

  public static void setPreference (String name, String value) {
    preferences.edit ().putString (name, value).commit ();
  }

  public static void setPreference (String name, boolean value) {
    preferences.edit ().putBoolean (name, value).commit ();
  }

  public static void setPreference (String name, float value) {
    preferences.edit ().putFloat (name, value).commit ();
  }

  /**
   * Returns a fresh editor, and nothing is stored until the caller commits or applies it.
   */
  public static SharedPreferences.Editor getPreference () {
    return preferences.edit ();
  }

  public static int getPreferenceInt (String name, int defaultValue) {
    return preferences.getInt (name, defaultValue);
  }

  public static float getPreferenceFloat (String name, float defaultValue) {
    return preferences.getFloat (name, defaultValue);
  }

  public static boolean getPreferenceBoolean (String name, boolean defaultValue) {
    return preferences.getBoolean (name, defaultValue);
  }

  public static String getPreferenceString (String name, String defaultValue) {
    return preferences.getString (name, defaultValue);
  }

  public static long getPreferenceLong (String name, long defaultValue) {
    return preferences.getLong (name, defaultValue);
  }

  /**
   * Double-checked locking: the outer check skips the lock once the instance exists, and the inner
   * check stops two threads that both passed the first check from each building a Helper.
   */
  public static Helper getInstance (Context context) {
    if (helper == null) {
      synchronized (Helper.class) {
        if (helper == null) {
          helper = new Helper (context.getApplicationContext ());
        }
      }
    }
    return helper;
  }

  /**
   * Null keys and null bitmaps are ignored. An existing live soft reference for the key is kept
   * rather than replaced.
   */
  public static void putCachedBitmap (String key, Bitmap bitmap) {
    if (key != null) {
      if (bitmap != null) {
        SoftReference<Bitmap> bitmapReference = bitmapDict.get (key);
        if (bitmapReference == null || (bitmapReference != null && bitmapReference.get () == null)) {
          bitmapDict.put (key, new SoftReference<Bitmap> (bitmap));
        }

        // The LRU put runs only when getCachedBitmap finds nothing for the key in either store.
        if (getCachedBitmap (key) == null) {
          bitmapLruCache.put (key, bitmap);
        }
      }
    }
  }

  /**
   * Checks the LRU first, then falls back to the soft map. It returns null for a null key, a
   * missing key, or a cleared reference.
   */
  public static Bitmap getCachedBitmap (String key) {
    Bitmap bitmap = null;

    if (key == null) {
      bitmap = null;
    } else {
      bitmap = bitmapLruCache.get (key);
      if (bitmap == null) {
        SoftReference<Bitmap> softReference = bitmapDict.get (key);
        if (softReference != null && softReference.get () != null) {
          bitmap = softReference.get ();
        } else {
          bitmap = null;
        }
      }
    }

    return bitmap;
  }

  /**
   * Returns the duration as reported by MediaPlayer.getDuration, or 0 when opening, preparing or
   * reading fails. The player is released on both paths, because the catch handles every
   * Exception.
   */
  public static int getAudioDuration (String audioFilePath) {
    int duration = 0;
    MediaPlayer mediaPlayer = new MediaPlayer ();
    try {
      FileInputStream FIS = new FileInputStream (audioFilePath);
      FileDescriptor FD = FIS.getFD ();
      mediaPlayer.setDataSource (FD);
      FIS.close ();
      mediaPlayer.prepare ();
      duration = mediaPlayer.getDuration ();
    } catch (Exception e) {
      Helper.logE ("AUDIO DURATION FETCH EXCEPTION: " + e.toString ());
      duration = 0;
    }
    mediaPlayer.release ();

    return duration;
  }

  public static boolean isSdCardMounted () {
    String state = Environment.getExternalStorageState ();
    return state.equals (Environment.MEDIA_MOUNTED);
  }

  /**
   * Returns the path of the application context's private files directory, so it needs getInstance
   * first.
   */
  public static String getExternalMediaFolderPath () {
    return contextWrapper.getFilesDir ().toString ();
  }

  public static String getExternalTempImagePath () {
    return getExternalMediaFolderPath () + "tmp.jpg";
  }

  /**
   * True when at least one activity can handle the bare action with the default category.
   */
  public static boolean isIntentAvailable (Context context, String action) {
    final PackageManager packageManager = context.getPackageManager ();
    final Intent intent = new Intent (action);
    List <ResolveInfo> listInformation = packageManager.queryIntentActivities (intent, PackageManager.MATCH_DEFAULT_ONLY);
    return listInformation.size () > 0;
  }

  /**
   * Returns the text after the last slash; for example, "a/b/c.jpg" gives "c.jpg". String.split
   * drops trailing empty parts, so "a/b/" gives "b".
   */
  public static String getFileName (String filePath) {
    String[] parts = filePath.split ("/");
    return parts[parts.length - 1];
  }

  /**
   * Scales by density and truncates toward zero: with density 2.625, 10 dp becomes 26.25, which
   * gives 26.
   */
  public static int dpToPixel (int dps) {
    return (int) (Helper.SCREEN_DENSITY * dps);
  }

  public static int dpToPixel (float dps) {
    return (int) (Helper.SCREEN_DENSITY * dps);
  }

  /**
   * Inverse of dpToPixel, also truncating: with density 2.0, 25 px gives 12.
   */
  public static int pixelToDp (int pixels) {
    return (int) (pixels / Helper.SCREEN_DENSITY);
  }

  /**
   * Looks only at the active network, so it is false when none is active or the active one is not
   * connected.
   */
  public static boolean isNetworkAvailable () {
    ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService (Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo ();
    boolean isConnected = activeNetwork != null && activeNetwork.isConnected ();
    return isConnected;
  }

  /**
   * Resolves a URI to a filesystem path, or null when no branch yields one. Document URIs from API
   * 19 on are decoded by provider authority; other content URIs query the _data column; file URIs
   * return their path.
   */
  public static String getRealPathFromURI (Uri uri, Context context) {

    String path = null;

    // DocumentProvider
    final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    if (isKitKat && DocumentsContract.isDocumentUri (context, uri)) {

      // A document ID such as "primary:DCIM/a.jpg" splits into type "primary" and a relative path,
      // giving external storage + "/DCIM/a.jpg". Any other volume type leaves path null.
      if (isExternalStorageDocument (uri)) {
        final String docId = DocumentsContract.getDocumentId (uri);
        final String[] split = docId.split (":");
        final String type = split[0];

        if ("primary".equalsIgnoreCase (type)) {
          path = Environment.getExternalStorageDirectory () + "/" + split[1];
        }
      } else if (isDownloadsDocument (uri)) {
        // The document ID is parsed as a long and appended to the public downloads content URI; a
        // non-numeric ID throws NumberFormatException.
        final String id = DocumentsContract.getDocumentId (uri);
        final Uri contentUri = ContentUris.withAppendedId (Uri.parse ("content://downloads/public_downloads"), Long.valueOf (id));
        path = Helper.getDataColumn (context, contentUri, null, null);
      } else if (isMediaDocument (uri)) {
        // An ID such as "image:42" selects the images table and queries the row with _id 42. A
        // type other than image, video or audio leaves contentUri null.
        final String docId = DocumentsContract.getDocumentId (uri);
        final String[] split = docId.split (":");
        final String type = split[0];

        Uri contentUri = null;
        if ("image".equals (type)) {
          contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if ("video".equals (type)) {
          contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if ("audio".equals (type)) {
          contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        final String selection = "_id=?";
        final String[] selectionArgs = new String[] { split[1] };

        path = getDataColumn (context, contentUri, selection, selectionArgs);
      }
    } else if ("content".equalsIgnoreCase (uri.getScheme ())) {
      path = getDataColumn (context, uri, null, null);
    } else if ("file".equalsIgnoreCase (uri.getScheme ())) {
      path = uri.getPath ();
    }

    return path;
  }

  /**
   * Returns the _data value of the first matching row, or null when the cursor is null or empty.
   * getColumnIndexOrThrow throws if the provider lacks that column, and finally still closes the
   * cursor in that case.
   */
  public static String getDataColumn (
      Context context,
      Uri uri,
      String selection,
      String[] selectionArgs) {

    Cursor cursor = null;
    String column = "_data";
    String[] projection = { column };
    String fileColumn = null;
    try {
      cursor = context.getContentResolver ().query (uri, projection, selection, selectionArgs, null);
      if (cursor != null && cursor.moveToFirst ()) {
        final int columnIndex = cursor.getColumnIndexOrThrow (column);
        fileColumn = cursor.getString (columnIndex);
      }
    } finally {
      if (cursor != null)
        cursor.close ();
    }
    Helper.logD ("file path : " + fileColumn);
    return fileColumn;
  }

  public static boolean isExternalStorageDocument (Uri uri) {
    return "com.android.externalstorage.documents".equals (uri.getAuthority ());
  }

  /**
   * @param uri The Uri to check.
   * @return Whether the Uri authority is DownloadsProvider.
   */
  public static boolean isDownloadsDocument (Uri uri) {
    return "com.android.providers.downloads.documents".equals (uri.getAuthority ());
  }

  /**
   * @param uri The Uri to check.
   * @return Whether the Uri authority is MediaProvider.
   */
  public static boolean isMediaDocument (Uri uri) {
    return "com.android.providers.media.documents".equals (uri.getAuthority ());
  }

  /**
   * Returns null when storage is not mounted, using the same state check as isSdCardMounted.
   */
  public static String getExternalStoragePath () {
    if (!externalStorageAvailable ()) return null;

    return Environment.getExternalStorageDirectory ().getPath ();
  }

  public static boolean externalStorageAvailable () {
    String state = Environment.getExternalStorageState ();
    return Environment.MEDIA_MOUNTED.equals (state);
  }

  /**
   * On a ParseException this logs and returns the current time instead of null, so callers cannot
   * tell a bad input from a value equal to now.
   */
  public static Date parseDate (String format, String date) {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat (format);
    Date _date;
    try {
      _date = simpleDateFormat.parse (date);
    } catch (ParseException e) {
      Helper.logE (e);
      _date = Calendar.getInstance ().getTime ();
    }
    return _date;
  }

  /**
   * The long overload takes milliseconds. SimpleDateFormat uses the default time zone and locale.
   */
  public static String formatDate (String format, long timestamp) {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat (format);
    return simpleDateFormat.format (timestamp);
  }

  /**
   * Takes seconds and widens to long before multiplying. Any value above 2147483 seconds would
   * overflow int arithmetic when multiplied by 1000.
   */
  public static String formatDate (String format, int timestamp) {
    return formatDate (format, timestamp * 1000L);
  }

  /**
   * Buckets the age in seconds. A negative age or one of up to 60 seconds reads as just now; up to
   * 3600 gives whole minutes, so 3600 gives 60 minutes; below 86400 gives hours, so 7200 gives 2;
   * anything larger gives days, so 86400 gives 1.
   */
  public static String toElapsedTimeString (int timestamp) {
    String message = null;
    int currentTime = Helper.getCurrentTimestamp ();
    int offset = currentTime - timestamp;

    if (offset < 0) {
      message = Helper.getString (R.string.time_just_now);
    } else {
      if (offset <= 60) {
        message = Helper.getString (R.string.time_just_now);
      } else {
        if (offset <= 3600) {
          message = Helper.getResource ().getString (R.string.time_minutes, offset / 60);
        } else {
          if (offset < 86400) {
            message = Helper.getResource ().getString (R.string.time_hours, offset / 3600);
          } else {
            message = Helper.getResource ().getString (R.string.time_days, offset / 86400);
          }
        }
      }
    }

    return message;
  }

  /**
   * Seconds since the epoch. The time zone does not change getTimeInMillis, so the value is the
   * same in every zone.
   */
  public static int getCurrentTimestamp () {
    Calendar c = Calendar.getInstance (TimeZone.getDefault ());
    return (int) (c.getTimeInMillis () / 1000);
  }

  public static Resources getResource () {
    return applicationContext.getResources ();
  }

  public static int getResourceID (String name) {
    return getResourceID (RESOURCE_TYPE_ID, name);
  }

  /**
   * getIdentifier returns 0 when no resource matches; that 0 is logged and returned. The lookup
   * uses PACKAGE_NAME, so that name must match the package holding the resources.
   */
  public static int getResourceID (String resourceType, String name) {
    int ID = applicationContext.getResources ().getIdentifier (name, resourceType, PACKAGE_NAME);

    if (ID == 0) {
      Helper.logE ("CAN NOT FIND RES WITH ID " + name);
    }

    return ID;
  }

  /**
   * Returns 0 when the ID is not found. From API 23 on, ContextCompat resolves the color against
   * the context theme.
   */
  public static final int getColor (int id) {

    int color = 0;

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        color = ContextCompat.getColor (Helper.getContext (), id);
      } else {
        color = Helper.getContext ().getResources ().getColor (id);
      }
    } catch (Resources.NotFoundException e) {
      Helper.logE (e);
    }

    return color;
  }

  /**
   * An ID of 0 short-circuits to an empty string instead of throwing Resources.NotFoundException.
   * Both overloads use the resources field set by the constructor.
   */
  public static final String getString (final int res) {
    if (res == 0) {
      return "";
    }

    return resources.getString (res);
  }

  public static final String getString (final int res, final Object... formatArgs) {
    if (res == 0) {
      return "";
    }

    return resources.getString (res, formatArgs);
  }

  /**
   * A random UUID is 36 chars, so ext "jpg" yields a 40-char name.
   */
  public static String getUUIDFileName (String ext) {
    String fileName;

    fileName = Helper.getUUID () + "." + ext;

    return fileName;
  }

  /**
   * Decodes only URIs whose string starts with the shown content prefix; every other URI returns
   * null. It also returns null when decoding fails, and an IOException is logged.
   */
  public static Bitmap getBitmapFromURI (Uri uri) {
    Bitmap bitmap = null;
    if (uri.toString ().startsWith ("content://com.google")) {

      Helper.logD ("get content from google : " + uri);

      InputStream inputStream;
      try {
        inputStream = applicationContext.getContentResolver ().openInputStream (uri);
        bitmap = BitmapFactory.decodeStream (inputStream);
        inputStream.close ();
      } catch (IOException e) {
        Helper.logE (e.toString ());
      }
    }

    return bitmap;
  }

  /**
   * Offset of the default zone at epoch instant 0, in seconds; for example, a zone 9 hours ahead
   * gives 32400.
   */
  public static int getTimeZoneOffset () {
    return TimeZone.getDefault ().getOffset (0) / 1000;
  }

  public static String getUUID () {
    return UUID.randomUUID ().toString ();
  }

  public static String getRandomString (int length) {
    return getRandomString (length, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
  }

  public static String getRandomNumberString (int length) {
    return getRandomString (length, "0123456789");
  }

  /**
   * Each char is drawn uniformly from cell. A length of 0 or less returns "", and an empty cell
   * makes nextInt throw IllegalArgumentException.
   */
  public static String getRandomString (int length, String cell) {
    String r = "";

    Random rand = new Random ();

    for (int i = 0; i < length; i++) {
      int randomNum = rand.nextInt (cell.length ());
      r += cell.charAt (randomNum);
    }
    return r;
  }

  public static boolean fileExist (String path) {
    File file = new File (path);
    return file.exists ();
  }

  public static long getFileSize (String path) {
    File file = new File (path);
    return file.length ();
  }

  /**
   * Creates the destination if needed, then transfers the source's full size starting at position
   * 0. On any exception the destination file is deleted and the error logged.
   */
  public static void copyFile (File sourceFile, File destFile) {
    try {
      if (!destFile.exists ()) {
        destFile.createNewFile ();
      }

      FileChannel source = null;
      FileChannel destination = null;

      source = new FileInputStream (sourceFile).getChannel ();
      destination = new FileOutputStream (destFile).getChannel ();
      destination.transferFrom (source, 0, source.size ());

      if (source != null) {
        source.close ();
      }
      if (destination != null) {
        destination.close ();
      }

    } catch (Exception e) {
      destFile.delete ();
      Helper.logE ("COPY FILE EXCEPTION: " + e.toString ());
    }
  }

  /**
   * A parse or element error is logged and ends the loop, so the list holds only the elements read
   * before the failure.
   */
  public static ArrayList <String> jsonToStringArrayList (String json) {
    ArrayList <String> array = new ArrayList <String> ();

    try {
      JSONArray jsonObjectArray = new JSONArray (json);
      for (int i = 0; i < jsonObjectArray.length (); ++i) {
        array.add (jsonObjectArray.getString (i));
      }
    } catch (Exception e) {
      Helper.logE ("JSON TO STRING ARRAY EXCEPTION: " + e.toString ());
    }

    return array;
  }

  /**
   * For example, [1,2,"x"] returns [1, 2], because getInt on "x" throws JSONException.
   */
  public static ArrayList <Integer> jsonToIntegerArrayList (String json) {
    ArrayList <Integer> array = new ArrayList <Integer> ();

    try {
      JSONArray jsonObjectArray = new JSONArray (json);
      for (int i = 0; i < jsonObjectArray.length (); ++i) {
        array.add (new Integer (jsonObjectArray.getInt (i)));
      }
    } catch (Exception e) {
      Helper.logE ("JSON TO STRING ARRAY EXCEPTION: " + e.toString ());
    }

    return array;
  }

  /**
   * Like jsonToIntegerArrayList, but duplicates collapse, so [3,3,4] gives a set of size 2.
   */
  public static HashSet <Integer> jsonToIntegerHashSet (String json) {
    Helper.logD ("hashSet: " + json);
    HashSet <Integer> hashSet = new HashSet <Integer> ();
    try {
      JSONArray jsonObjectArray = new JSONArray (json);
      for (int i = 0; i < jsonObjectArray.length (); ++i) {
        hashSet.add (new Integer (jsonObjectArray.getInt (i)));
      }
      Helper.logD ("hashSet size:" + hashSet.size ());
    } catch (Exception e) {
      Helper.logE ("JSON TO INTEGER HASH SET EXCEPTION: " + e.toString ());
    }
    return hashSet;
  }

  public static boolean isValidEmail (CharSequence target) {
    if (target == null) {
      return false;
    } else {
      Pattern pattern = Pattern
          .compile ("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
                        + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
                        + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

      return pattern.matcher (target).matches ();
    }
  }

  /**
   * The \A delimiter matches only at input start, so the first token is the whole stream. An empty
   * stream yields "".
   */
  public static String convertStreamToString (java.io.InputStream is) {
    Scanner s = new Scanner (is).useDelimiter ("\\A");
    return s.hasNext () ? s.next () : "";
  }

  /**
   * Maps 0 to 1 and every other value, such as 5 or -1, to 0.
   */
  public static int inverseInt (int b) {
    if (b == 0) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * Returns the DATA path of the newest image taken before now plus 10 seconds, or null when there
   * is none. Index 1 in the cursor is DATA, by the order of the projection array.
   */
  public static String getLastGalleryPictureFilePath (Activity activity) {

    String result = null;

    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    String[] projection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,  MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.MIME_TYPE };

    long changeDateTime = Helper.getCurrentTimestamp () * 1000L + 10 * 1000L; // 10 seconds time difference

    String selection = MediaStore.Images.ImageColumns.DATE_TAKEN + "<" + changeDateTime;

    Cursor cursor = activity.managedQuery (uri,
                                           projection,
                                           selection, // Column(s) used for selection
                                           null,
                                           MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC"); // Order

    if (cursor.moveToFirst ()) {
      result = cursor.getString (1);
    }

    return result;
  }

  /**
   * The player releases itself when playback completes.
   */
  public static void playSound (int soundResourceID) {

    final MediaPlayer player = MediaPlayer.create (Helper.getContext (), soundResourceID);
    player.setOnCompletionListener (new MediaPlayer.OnCompletionListener () {
      public void onCompletion (MediaPlayer mp) {
        player.release ();
      }
    });
    player.start ();

  }

  /**
   * Ends this process at once, with no activity lifecycle callbacks.
   */
  public static void killProcess () {
    android.os.Process.killProcess (android.os.Process.myPid ());
  }

  public static boolean isRooted () {
    return false;
  }

  /**
   * getPackageInfo throws NameNotFoundException for an absent package, which maps to false.
   */
  private static boolean isAppInstalled (String uri) {
    PackageManager pm = applicationContext.getPackageManager ();
    boolean appInstalled = false;
    try {
      pm.getPackageInfo (uri, PackageManager.GET_ACTIVITIES);
      appInstalled = true;
    } catch (PackageManager.NameNotFoundException e) {
      appInstalled = false;
    }
    return appInstalled;
  }

  /**
   * Sums file lengths in bytes, recursing into subdirectories. A path that does not exist gives 0.
   */
  public static long dirSize (File dir) {
    if (dir.exists ()) {
      long result = 0;
      File[] fileList = dir.listFiles ();
      for (int i = 0; i < fileList.length; i++) {
        // Recursive call if it's a directory
        if (fileList[i].isDirectory ()) {
          result += dirSize (fileList[i]);
        } else {
          // Sum the file size in bytes
          result += fileList[i].length ();
        }
      }
      return result; // return the file size
    }
    return 0;
  }

  /**
   * Wi-Fi takes precedence over mobile, and a connecting state counts as connected. With neither
   * network up, the result stays Constants.NETWORK_NONE.
   */
  public static int getNetworkConn (Context context) {
    int result = Constants.NETWORK_NONE;
    ConnectivityManager conMan = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);

    NetworkInfo.State wifiStats = conMan.getNetworkInfo (ConnectivityManager.TYPE_WIFI).getState ();
    // A device without a mobile radio, such as a wifi-only tablet, has no mobile network info.
    NetworkInfo mobileInfo = conMan.getNetworkInfo (ConnectivityManager.TYPE_MOBILE);
    NetworkInfo.State mobileStats = mobileInfo == null ? null : mobileInfo.getState ();
    if (wifiStats == NetworkInfo.State.CONNECTED || wifiStats == NetworkInfo.State.CONNECTING) {
      result = Constants.NETWORK_WIFI;
    } else if (mobileStats == NetworkInfo.State.CONNECTED ||
        mobileStats == NetworkInfo.State.CONNECTING) {
      result = Constants.NETWORK_3G;
    }

    return result;
  }

  /**
   * Reads available() bytes in one read and decodes them with the platform default charset. Any
   * IOException returns "".
   */
  public static String loadAssetFile (Context context, String filename) {
    String tContents = "";

    try {
      InputStream stream = context.getAssets ().open (filename);

      int size = stream.available ();
      byte[] buffer = new byte[size];
      stream.read (buffer);
      stream.close ();
      tContents = new String (buffer);
    } catch (IOException e) {
    }

    return tContents;
  }

  /**
   * True with two or more cameras, such as a back and a front one.
   */
  public static boolean isVideoCallAvailable () {
    return (Camera.getNumberOfCameras () > 1);
  }

  /**
   * Writes the ID only when the file is absent, so later calls keep the first value. ANDROID_ID is
   * used when present, otherwise a random UUID. Write errors are ignored.
   */
  public static void generateAppUUID () {
    String filePath = Helper.getExternalMediaFolderPath () + "uuid.txt";

    if (!Helper.fileExist (filePath)) {
      String uuid = Settings.Secure.getString (Helper.getContext ().getContentResolver (), Settings.Secure.ANDROID_ID);

      if (uuid == null || uuid.isEmpty ()) {
        uuid = Helper.getUUID ();
      }

      BufferedWriter writer = null;

      try {
        writer = new BufferedWriter (new FileWriter (filePath));
        writer.write (uuid);
      } catch (IOException e) {
      } finally {
        try {
          if (writer != null) {
            writer.close ();
          }
        } catch (IOException e) {
        }
      }

    }
  }

  /**
   * Joins the file's lines with newlines, then trims, so a single-line file gives its line. Any
   * read error returns "".
   */
  public static String getAppUUID () {
    String uuid = "";
    String filePath = Helper.getExternalMediaFolderPath () + "uuid.txt";
    try {
      BufferedReader br = new BufferedReader (new FileReader (filePath));
      StringBuilder sb = new StringBuilder ();
      String line = br.readLine ();

      while (line != null) {
        sb.append (line);
        sb.append ("\n");
        line = br.readLine ();
      }

      br.close ();
      uuid = sb.toString ().trim ();
    } catch (Exception e) {
    }

    return uuid;
  }

  /**
   * Only the file's existence matters to isFreezed; its random UUID content is never read here.
   */
  public static void generateIsFreezedFile () {
    String filePath = Helper.getExternalMediaFolderPath () + "freezed.txt";

    if (!Helper.fileExist (filePath)) {
      String uuid = Helper.getUUID ();

      BufferedWriter writer = null;

      try {
        writer = new BufferedWriter (new FileWriter (filePath));
        writer.write (uuid);
      } catch (IOException e) {
      } finally {
        try {
          if (writer != null) {
            writer.close ();
          }
        } catch (IOException e) {
        }
      }

    }
  }

  /**
   * Becomes true once generateIsFreezedFile has written the file, and stays true while the file
   * exists.
   */
  public static boolean isFreezed () {
    return Helper.fileExist (Helper.getExternalMediaFolderPath () + "freezed.txt");
  }

  /**
   * Same presence flag pattern as the freezed file, checked by hasGotFreeVip.
   */
  public static void generateHasGotFreeVipFile () {
    String filePath = Helper.getExternalMediaFolderPath () + "hasGotFreeVip.txt";

    if (!Helper.fileExist (filePath)) {
      String uuid = Helper.getUUID ();

      BufferedWriter writer = null;

      try {
        writer = new BufferedWriter (new FileWriter (filePath));
        writer.write (uuid);
      } catch (IOException e) {
      } finally {

        try {
          if (writer != null)
            writer.close ();
        } catch (IOException e) {
        }
      }

    }
  }

  public static boolean hasGotFreeVip () {
    return Helper.fileExist (Helper.getExternalMediaFolderPath () + "hasGotFreeVip.txt");
  }

  /**
   * The file name carries the version name, so a new version name starts with no rated file.
   */
  public static void generateRatedFile () {
    String filePath = "";

    try {
      filePath = Helper.getExternalMediaFolderPath () + "rated" + Helper.getVersion () + ".txt";
    } catch (Exception e) {
    }

    if (!Helper.fileExist (filePath)) {
      String uuid = Helper.getUUID ();

      BufferedWriter writer = null;

      try {
        writer = new BufferedWriter (new FileWriter (filePath));
        writer.write (uuid);
      } catch (IOException e) {
      } finally {

        try {
          if (writer != null) {
            writer.close ();
          }
        } catch (IOException e) {
        }
      }

    }
  }

  /**
   * Defaults to true, so an exception while building the path reports the app as rated.
   */
  public static boolean hasRated () {
    boolean result = true;

    try {
      String filePath = Helper.getExternalMediaFolderPath () + "rated" + Helper.getVersion () + ".txt";
      result = Helper.fileExist (filePath);
    } catch (Exception e) {
    }

    return result;
  }

  /**
   * Compares width in dp against 400: 720 px at density 2.0 is 360 dp, which gives false, while
   * 1600 px is 800 dp, which gives true.
   */
  public static boolean isPad () {
    return Helper.SCREEN_WIDTH / Helper.SCREEN_DENSITY > 400;
  }

  /**
   * Linear scan over every installed application for an exact package name match.
   */
  public static boolean packageExist (String targetPackage) {
    boolean result = false;

    PackageManager pm = Helper.getContext ().getPackageManager ();
    List <ApplicationInfo> packages = pm.getInstalledApplications (0);
    for (ApplicationInfo packageInfo : packages) {
      if (packageInfo.packageName.equals (targetPackage)) {
        result = true;
        break;
      }
    }

    return result;
  }

  /**
   * Falls back to "1.0" when package info cannot be read.
   */
  public static String getVersion () {
    String version = "1.0";

    try {
      PackageInfo pInfo = Helper.getContext ().getPackageManager ().getPackageInfo (Helper.getContext ().getPackageName (), 0);
      version = pInfo.versionName;

    } catch (Exception e) {
    }

    return version;
  }

  /**
   * Emits two lowercase hex chars per byte, high nibble first. The do-while body runs exactly
   * twice: -81 becomes int 0xFFFFFFAF, the high nibble (>>>4 & 0x0F) is 0xA, giving 'a', and the
   * low nibble 0xF gives 'f', so the output is "af".
   */
  private static String convertToHex (byte[] data) {
    StringBuilder buf = new StringBuilder ();
    for (byte aData : data) {
      int halfbyte = (aData >>> 4) & 0x0F;
      int two_halfs = 0;
      do {
        buf.append ((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
        halfbyte = aData & 0x0F;
      } while (two_halfs++ < 1);
    }
    return buf.toString ();
  }

  /**
   * ISO-8859-1 gives one byte per char, so text.length() covers the whole byte array; chars
   * outside that charset become '?'. The 20-byte digest becomes 40 hex chars.
   */
  public static String SHA1 (String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
    MessageDigest md;
    md = MessageDigest.getInstance ("SHA-1");
    byte[] sha1hash;
    md.update (text.getBytes ("iso-8859-1"), 0, text.length ());
    sha1hash = md.digest ();
    return convertToHex (sha1hash);
  }

  /**
   * Any hashing failure returns "" rather than a name with only the extension.
   */
  public static String fileNameFromUrl (String url, String fileType) {
    String filename = "";

    try {
      filename = Helper.SHA1 (url) + "." + fileType;
    } catch (Exception e) {
    }

    return filename;
  }

  /**
   * True for large and xlarge screen layout size classes.
   */
  @TargetApi (Build.VERSION_CODES.GINGERBREAD)
  public static boolean isTablet () {
    return (Helper.getContext ().getResources ().getConfiguration ().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * Adds each ancestor's left edge until the parent is the root view. For example, a child at left
   * 10 inside a parent at left 20 directly under the root gives 30; the root's own left is not
   * included.
   */
  public static int getRelativeLeft (View myView) {
    if (myView.getParent () == myView.getRootView ()) {
      return myView.getLeft ();
    } else {
      return myView.getLeft () + getRelativeLeft ((View) myView.getParent ());
    }
  }

  /**
   * Returns {x, y, width, height}: x and y are the image matrix translation, and width and height
   * are the view size. includeLayout must be non-null, and when true the layout params must be
   * MarginLayoutParams.
   */
  public static int[] getBitmapOffset (ImageView img, Boolean includeLayout) {
    int[] offset = new int[4];
    float[] values = new float[9];

    Matrix m = img.getImageMatrix ();
    m.getValues (values);

    offset[0] = (int) values[Matrix.MTRANS_X];
    offset[1] = (int) values[Matrix.MTRANS_Y];
    offset[2] = img.getWidth ();
    offset[3] = img.getHeight ();

    if (includeLayout) {
      ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) img.getLayoutParams ();

      int left = img.getPaddingLeft () + lp.leftMargin;
      int oRight = img.getPaddingRight () + lp.rightMargin;

      int oTop = img.getPaddingTop () + lp.topMargin;
      int oBottom = img.getPaddingBottom () + lp.bottomMargin;

      // Left and top padding plus margin shift x and y, while right and bottom padding plus margin
      // are added to width and height.
      offset[0] += left;
      offset[1] += oTop;
      offset[2] += oRight;
      offset[3] += oBottom;
    }

    return offset;
  }

  /**
   * Each string array entry is read as "code,ISO". The first entry whose second part equals the
   * upper-cased SIM country ISO returns its first part, so with an entry "12,AB" and SIM ISO "ab"
   * the result is "12". No match gives "".
   */
  public static String getCountryZipCode (Activity activity) {
    String CountryZipCode = "";

    TelephonyManager manager = (TelephonyManager) activity.getSystemService (Context.TELEPHONY_SERVICE);

    String CountryID = manager.getSimCountryIso ().toUpperCase ();

    String[] rl = activity.getResources ().getStringArray (R.array.CountryCodes);
    for (int i = 0; i < rl.length; i++) {
      String[] g = rl[i].split (",");
      if (g[1].trim ().equals (CountryID.trim ())) {
        CountryZipCode = g[0];
        break;
      }
    }

    return CountryZipCode;
  }

  /**
   * Prefixes the country code, dropping one leading zero only when the code is "886": "886" with
   * "0912" gives "886912", while "1" with "0912" gives "10912".
   */
  public static String fixPhone (String countryZip, String phone) {
    String fullPhone = countryZip;

    if (countryZip.equals ("886")) {
      if (phone.startsWith ("0")) {
        phone = phone.substring (1, phone.length ());
      }
    }

    fullPhone += phone;

    return fullPhone;
  }

  /**
   * Slides a 2-char window over the text and covers each window found in EMOJI_SET with an
   * ImageSpan for the matching drawable. Text shorter than 2 chars runs no iterations.
   */
  public static SpannableStringBuilder parseEmojiText (String text) {
    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder (text);
    String sampleString = null;
    int i = 0;
    int candidateLength = 2;
    int sampleLength = 0;

    // The ceiling keeps the value at least 1: density 3.0 gives 1, and density 1.5 gives 2.
    int size = (int) Math.ceil (2.0f / Helper.SCREEN_DENSITY);

    sampleLength = text.length ();

    for (i = 0; i < sampleLength - (candidateLength - 1); ++i) {
      sampleString = text.substring (i, i + candidateLength);
      if (Helper.EMOJI_SET.contains (sampleString)) {

        Bitmap bitmap = null;

        // One name serves as both cache key and drawable resource name, so each image is decoded
        // once and reused from the cache afterwards.
        String imageCacheID = Helper.EMOJI_FILE_PREFIX + Helper.EMOJI_DICTIONARY.get (sampleString);
        bitmap = Helper.getCachedBitmap (imageCacheID);
        if (bitmap == null) {
          int smilesResourceID = Helper.getResourceID (Helper.RESOURCE_TYPE_DRAWABLE, Helper.EMOJI_FILE_PREFIX + Helper.EMOJI_DICTIONARY.get (sampleString));
          bitmap = BitmapFactory.decodeResource (resources, smilesResourceID, BitmapHelper.getBitmapOptions (size));
          Helper.putCachedBitmap (imageCacheID, bitmap);
        }
        ImageSpan imageSpan = new ImageSpan (bitmap);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
        spannableStringBuilder.setSpan (imageSpan, i, i + candidateLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // skip the second half of the surrogate pair
        i++;
      }
    }

    return spannableStringBuilder;
  }

}
