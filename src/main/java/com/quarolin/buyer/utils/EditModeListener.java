package com.quarolin.buyer.utils;

/**
 * Told when a list enters or leaves edit mode.
 */
public interface EditModeListener {
    void onEditModeChanged(boolean isEditMode);
}
