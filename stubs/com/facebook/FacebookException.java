package com.facebook;

/**
 * Stand-in for the Facebook sign-in service (not rebuilt here): a failed login.
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
