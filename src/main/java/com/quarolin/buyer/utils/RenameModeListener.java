/*
 * Callback telling a listener that rename mode was switched on or off.
 */
package com.quarolin.buyer.utils;

public interface RenameModeListener {
    void onRenameMode(boolean renameMode);

}
