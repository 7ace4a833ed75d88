package com.quarolin.buyer.utils;

/**
 * Keys of the map passed to App.sendFirebaseAnalytics.
 */
public enum FirebaseItemData {
    Id,
    Action,
    Screen,
    Category
}
