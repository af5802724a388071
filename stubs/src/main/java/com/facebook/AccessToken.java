// Stand-in for the Facebook Android SDK's AccessToken, because Facebook's service cannot be reached
// here: the token a stand-in sign-in issued, for whom, with which permissions; the current one is
// what Graph requests are checked against.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String token, String userId, Collection<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    String getToken() {
        return token;
    }

    String getUserId() {
        return userId;
    }

    Set<String> getPermissions() {
        return permissions;
    }
}
