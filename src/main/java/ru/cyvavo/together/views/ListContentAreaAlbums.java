/*
 * Shows one album preview for the album passed to setKey. setKey queries the content resolver at
 * the given base URI, filtered by album id and limited to one row, and passes that row's remote
 * and local snapshot URLs to the snapshot view, or empty strings when the query returns no rows.
 * The preview is sized from the width captured in the first measure pass: onMeasure records it
 * once, and setKey resizes again only after that width is known.
 */
package ru.cyvavo.together.views;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ru.cyvavo.together.R;
import ru.cyvavo.together.utils.cache.StaticResources;
import ru.cyvavo.together.views.snapshot.AlbumSnapshotView;

public class ListContentAreaAlbums extends FrameLayout implements ListContentArea {

    private AlbumSnapshotView albumView;
    private Cursor cursor;

    protected int lastAlbumId = -1;
    protected int avalibleWidth = 0;

    public ListContentAreaAlbums(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.list_cont_albums, this);

        albumView = (AlbumSnapshotView) findViewById(R.id.album_snapshot_view);
    }

    public void setKey(Uri baseUri, String key, int albumId) {


        // Repeating the last album id returns early, so rebinding the same row skips the query.
        if(baseUri == null || albumView == null || albumId == lastAlbumId)
            return;

        albumView.release();

        lastAlbumId = albumId;

        if(cursor != null) {
            cursor.close();
            cursor = null;
        }

        Uri.Builder uribuilder = Uri.parse(baseUri.toString()).buildUpon();
        uribuilder.appendQueryParameter("album_id", String.valueOf(lastAlbumId));
        uribuilder.appendQueryParameter("limit", "1");
        cursor = getContext().getContentResolver().query(uribuilder.build(), null, null, null, null);
        if(cursor!=null) {

            final int total = cursor.getCount();
            final int localColIndex = cursor.getColumnIndex("snapshotLocalURL");
            final int remoteColIndex = cursor.getColumnIndex("snapshotImageURL600");

            if(total!=0) {
                cursor.moveToFirst();

                albumView.setScreen(cursor.getString(remoteColIndex), cursor.getString(localColIndex));
            }
            else {

                //no data for current selection
                albumView.setScreen("", "");
            }

            cursor.close();

        }

        if(avalibleWidth != 0) {
            resizePreviews();
        }
    }

    protected void resizePreviews() {
        int previewW = avalibleWidth;
        // The height is the width divided by the shared album ratio, rounded, so the preview keeps
        // that aspect at full width.
        int previewH = Math.round((float) previewW / StaticResources.ALBUM_VIEW_RATIO);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(previewW, previewH);
        albumView.setLayoutParams(lp);

        albumView.requestLayout();
        albumView.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        // Only the first measured width is kept; if that pass reports 0, the next pass tries
        // again.
        if(avalibleWidth == 0) {
            avalibleWidth = width;

            resizePreviews();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


}
