// Stand-in for the Facebook Android SDK's CallbackManager, because Facebook's service cannot be
// reached here. An activity forwards its results to it; it hands each to the callback registered
// for that request code (see com.facebook.internal.CallbackManagerImpl).
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
