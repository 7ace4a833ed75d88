/*
 * Base for events posted on the app's event bus: each carries a Bundle of extras, which the
 * constructor creates empty, and an optional reply-to string. Two events are equal when their
 * extras hold the same keys and values, compared by content through equalBundles; the reply-to
 * value and the concrete subclass play no part.
 */
package com.quarolin.buyer.event;

import android.os.Bundle;

import java.util.Set;

public abstract class BaseBusEvent {

    private String replyTo;
    private Bundle extras;

    public BaseBusEvent() {
        extras  = new Bundle();
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o instanceof BaseBusEvent) {
            BaseBusEvent event = (BaseBusEvent) o;
            // The same Bundle reference, or both null, counts as equal; the next check leaves only
            // the case where both are non-null, which equalBundles needs.
            if(extras == event.getExtras()) {
                return true;
            }
            if( (extras == null && event.getExtras() != null) || (extras != null && event.getExtras() == null)) {
                return false;
            }
            return equalBundles(extras, event.getExtras());
        }
        return false;
    }

    /**
     * Equal sizes plus a match for every key of one means two has no extra keys; nested Bundles
     * recurse, and a null value matches only a key present in two with a null value, so {a: null}
     * and {b: null} differ.
     */
    public static boolean equalBundles(Bundle one, Bundle two) {
        if(one.size() != two.size())
            return false;

        Set keys = one.keySet();
        for(Object key : keys) {
            Object valueOne = one.get((String)key);
            Object valueTwo = two.get((String)key);

            // Nested bundles are compared by content
            if (valueOne instanceof Bundle && valueTwo instanceof Bundle) {
                if (!equalBundles((Bundle) valueOne, (Bundle) valueTwo))
                    return false;
            }
            else if (valueOne == null) {
                if(valueTwo != null || !two.containsKey((String) key))
                    return false;
            }
            else if(!valueOne.equals(valueTwo))
                return false;
        }
        return true;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public boolean hasReplyTo() {
        return replyTo != null;
    }
}
