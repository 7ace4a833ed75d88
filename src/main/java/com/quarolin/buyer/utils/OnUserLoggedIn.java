package com.quarolin.buyer.utils;

/**
 * Told when a login started from the auth dialog has succeeded.
 */
public interface OnUserLoggedIn {
    void userLoggedIn();
}
