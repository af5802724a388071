package com.lorvitec.paymovie;

/**
 * App-wide settings: the log tag, the debug switch (also keeps Crashlytics off) and the API base
 * URL that APIManager appends each method name to.
 */
public class Constants {
    public static final String TAG = "PayMovie";
    public static final boolean DEBUG = true;
    public static final String API_URL = "http://api.example/";
}
