// Stand-in for the Facebook Android SDK's FacebookException, because Facebook's service cannot be
// reached here.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
