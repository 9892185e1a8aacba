package com.facebook;

/**
 * Stand-in for the Facebook sign-in service (not rebuilt here): how a login ends.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
