// Stand-in for the Facebook Android SDK's FacebookCallback, because Facebook's service cannot be
// reached here. Called on the main thread.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
