package com.quarolin.buyer.utils;

import com.quarolin.buyer.picture.Picture;

/**
 * Told when a picture has been removed from the lightbox.
 */
public interface OnLightboxPictureDeletedListener {
    void onLightboxPictureDeleted(Picture picture);
}
