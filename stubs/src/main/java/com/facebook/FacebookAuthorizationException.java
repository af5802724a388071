// Stand-in for the Facebook Android SDK's FacebookAuthorizationException (the sign-in was refused),
// because Facebook's service cannot be reached here.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
