/*
 * A small stand-in for Google Play services' Google+ library (play-services-plus), which no
 * registry serves. It holds only the members the app calls: the Builder makes a plain
 * ACTION_SEND intent.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);
        private String text;
        private Uri contentUrl;

        public Builder(Activity launchingActivity) {
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text == null ? null : text.toString();
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            this.contentUrl = uri;
            return this;
        }

        /**
         * The shared text, followed on a new line by the content URL when there is one, since
         * the receiving apps read only EXTRA_TEXT.
         */
        public Intent getIntent() {
            StringBuilder shared = new StringBuilder();
            if (text != null) {
                shared.append(text);
            }
            if (contentUrl != null) {
                if (shared.length() > 0) {
                    shared.append('\n');
                }
                shared.append(contentUrl.toString());
            }
            intent.putExtra(Intent.EXTRA_TEXT, shared.toString());
            return intent;
        }
    }
}
