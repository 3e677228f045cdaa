/*
 * Stand-in for Google Play services' PlusShare, which is not available here: the registry serves
 * only 17.x, which needs AndroidX. The share intent is a plain ACTION_SEND, answered by whatever
 * share target the device has.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {

    private PlusShare() {
    }

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);

        public Builder(Activity activity) {
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        /**
         * The link goes out with the text, as the last line of it.
         */
        public Builder setContentUrl(Uri uri) {
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            intent.putExtra(Intent.EXTRA_TEXT, text == null ? uri.toString() : text + "\n" + uri);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
