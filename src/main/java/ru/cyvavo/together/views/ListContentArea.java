/*
 * Contract for list content areas that load previews for a key or an album.
 */
package ru.cyvavo.together.views;

import android.net.Uri;

public interface ListContentArea {

    public void setKey(Uri baseuri, String key, int albumId);
}
