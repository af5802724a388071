package com.lorvitec.paymovie;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.user.SelfUser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device with GCM and passes the token to SelfUser and the server.
 */
public class GcmHelper
{
    /**
     * GCM sender ID (the project number).
     */
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "1.0";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static final String EXTRA_MESSAGE = "message";

    static GoogleCloudMessaging gcm;
    static String regid;

    public static void registGcm(Activity activity){
        if (checkPlayServices(activity))
        {
            gcm = GoogleCloudMessaging.getInstance(activity);
            // This is empty when no ID is stored or when the app version changed, and both cases
            // register again.
            regid = getRegistrationId(activity);

            if (regid.isEmpty())
            {
                registerInBackground(activity);
            }else{
                Helper.logV("Already registed in GCM");
            }
            // After registerInBackground, regid can still be empty here. updateRegToServer sets
            // gcmToken again once the background call returns.
            SelfUser.gcmToken = regid;

            SelfUser.get().saveSelfUser();
        }
        else
        {
            Helper.logE("No valid Google Play Services APK found.");
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private static boolean checkPlayServices(Activity activity)
    {
        // Any code other than SUCCESS returns false. A recoverable error also shows a dialog with
        // request code 9000.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else
            {
                Helper.logE("This device is not supported.");
                return false;
            }
            return false;
        }
        return true;
    }


    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private static String getRegistrationId(Context context)
    {
        String registrationId = Helper.getPreferenceString(PROPERTY_REG_ID, "");

        if (registrationId.isEmpty())
        {
            Helper.logE("Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = Helper.getPreferenceInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion)
        {
            Helper.logD("App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private static void registerInBackground(final Context context)
    {
        new AsyncTask()
        {
            @Override
            protected String doInBackground(Object[] params)
            {
                String msg = "";
                try
                {
                    if (gcm == null)
                    {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // This is a blocking network call, which is why it runs inside an AsyncTask.
                    regid = gcm.register(GCM_SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    sendRegistrationIdToBackend();

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);

                    // This is reached only if register succeeded. An IOException skips storing and
                    // the server update, so the next registGcm registers again.
                    updateRegToServer(regid);

                }
                catch (IOException ex)
                {
                    // No retry on failure.
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
        }.execute();
    }

    /**
     * Does nothing.
     */
    private static void sendRegistrationIdToBackend()
    {

    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * preferences.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private static void storeRegistrationId(Context context, String regId)
    {
        int appVersion = getAppVersion(context);
        Helper.logV("Saving regId on app version " + appVersion);
        // The ID and versionCode are written together so getRegistrationId can check the ID
        // against the version it was issued under.
        Helper.setPreference(PROPERTY_REG_ID, regId);
        Helper.setPreference(PROPERTY_APP_VERSION, appVersion);
    }

    static void updateRegToServer(String token){

        SelfUser.gcmToken = token;
        JSONObject parameters = new JSONObject();
        try
        {
            // The same token goes in as both deviceID and token. A JSONException is only logged,
            // and whatever fields were already put are still sent.
            parameters.put("deviceID", token);
            parameters.put("token", token);
            parameters.put("deviceType", "ANDROID");
        }catch (JSONException e){
            Helper.logE(e);
        }

        APIManager.updateUserInfoAction(parameters, null).run();
    }
}
