// Stand-in for the Facebook Android SDK's LoginManager, because Facebook's service cannot be reached
// here (nor is there a Facebook app, e.g. under Robolectric). logInWithReadPermissions signs in the
// stand-in account (com.facebook.internal.StandInAccount) with a fresh random token and the asked
// permissions, and delivers that sign-in's result, on the main thread, through the CallbackManager
// that registered a login callback last, as an activity would by forwarding onActivityResult.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.StandInAccount;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * Unlike the SDK's LoginManager, which starts a Facebook sign-in screen from the given activity,
 * logInWithReadPermissions here ignores the activity and opens nothing. When no CallbackManager is
 * held, because none registered a callback or the weak reference was cleared, it returns without
 * calling any callback at all.
 */
public class LoginManager {

    static final int LOGIN_REQUEST_CODE = 0xface;
    private static final String EXTRA_TOKEN = "access_token";
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_PERMISSIONS = "granted_permissions";

    private static LoginManager instance;

    private WeakReference<CallbackManagerImpl> loginCallbackManager;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        CallbackManagerImpl manager = (CallbackManagerImpl) callbackManager;
        manager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                return onLoginResult(resultCode, data, callback);
            }
        });
        loginCallbackManager = new WeakReference<CallbackManagerImpl>(manager);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final CallbackManagerImpl manager = loginCallbackManager != null ? loginCallbackManager.get() : null;
        if (manager == null) {
            return;
        }
        final Intent data = new Intent()
                .putExtra(EXTRA_TOKEN, UUID.randomUUID().toString())
                .putExtra(EXTRA_USER_ID, StandInAccount.ID)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                manager.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_OK, data);
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static boolean onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_TOKEN)) {
            AccessToken accessToken = new AccessToken(data.getStringExtra(EXTRA_TOKEN),
                    data.getStringExtra(EXTRA_USER_ID), data.getStringArrayListExtra(EXTRA_PERMISSIONS));
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        } else {
            callback.onError(new FacebookException("unexpected login result " + resultCode));
        }
        return true;
    }
}
