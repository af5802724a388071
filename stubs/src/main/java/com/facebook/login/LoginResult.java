// Stand-in for the Facebook Android SDK's LoginResult, because Facebook's service cannot be reached
// here: the access token a successful stand-in sign-in gave.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
