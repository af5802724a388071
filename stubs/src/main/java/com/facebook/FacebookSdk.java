// Stand-in for the Facebook Android SDK's FacebookSdk, because Facebook's service cannot be reached
// here: the stand-in SDK signs in a fixed test person (com.facebook.internal.StandInAccount).
// sdkInitialize only keeps the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
