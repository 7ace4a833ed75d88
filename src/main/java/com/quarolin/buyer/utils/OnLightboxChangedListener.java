package com.quarolin.buyer.utils;

import android.view.View;

import com.quarolin.buyer.picture.Picture;

/**
 * Told when a picture is to be added to the lightbox; view is the thumbnail that was used.
 */
public interface OnLightboxChangedListener {
    void onLightboxPictureAdded(Picture picture, View view);
}
