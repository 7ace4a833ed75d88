/*
 * Base for the preference classes; it holds an injected IPreferenceStorage and passes key removal
 * and full clearing to it.
 */
package com.quarolin.buyer.preferences;

public abstract class BasePreferences {

    protected IPreferenceStorage mSp;

    public BasePreferences(IPreferenceStorage storage) {
        this.mSp = storage;
    }

    public void remove(String itemKey) {
        mSp.remove(itemKey);
    }

    public void clearAll() {
        mSp.clear();
    }
}
