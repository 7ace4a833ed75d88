package com.quarolin.buyer.utils;

/**
 * Told when the user signs out from the menu drawer.
 */
public interface OnUserSignOutListener {
    void onUserSignedOut();
}
