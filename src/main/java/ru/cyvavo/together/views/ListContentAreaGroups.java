/*
 * Fills up to five snapshot children with previews for a key. setKey queries the content resolver
 * at the base URI with the key and a limit of five, releases each child and binds row i to child
 * i, so children past the row count stay released. A failed query clears the remembered key, so
 * the same key is queried again on the next call. The width comes from the first measure pass and
 * is split equally among five slots.
 */
package ru.cyvavo.together.views;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ru.cyvavo.together.R;
import ru.cyvavo.together.utils.cache.StaticResources;
import ru.cyvavo.together.views.snapshot.SnapshotView;

public class ListContentAreaGroups extends LinearLayout implements ListContentArea {

    private Cursor cursor;

    protected int maxPreview = 5;
    protected String lastKey;
    protected int avalibleWidth = 0;

    public ListContentAreaGroups(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.list_cont_groups, this);

        setWeightSum(maxPreview);
    }

    public void setKey(Uri baseUri, String key, int albumId) {

        // A key equal to the last one returns early, so rebinding the same row skips the query.
        if(baseUri == null || key.equals(lastKey))
            return;

        lastKey = key;

        if(cursor != null) {
            cursor.close();
            cursor = null;
        }

        Uri.Builder uribuilder = Uri.parse(baseUri.toString()).buildUpon();
        uribuilder.appendQueryParameter("key", key);
        uribuilder.appendQueryParameter("limit", "5");
        cursor = getContext().getContentResolver().query(uribuilder.build(), null, null, null, null);
        if(cursor!=null) {

            final int total = cursor.getCount();
            final int localColIndex = cursor.getColumnIndex("snapshotLocalURL");
            final int remoteColIndex = cursor.getColumnIndex("snapshotImageURL");

            for(int i = 0; i < 5; i ++) {

                SnapshotView snap =  (SnapshotView) getChildAt(i);
                if(snap != null) {
                    snap.release();
                    // With three rows, children 0 to 2 get screens and children 3 and 4 are only
                    // released.
                    if(total > i) {
                        cursor.moveToPosition(i);
                        snap.setScreen(cursor.getString(remoteColIndex), cursor.getString(localColIndex));
                    }
                }
            }

            cursor.close();
        } else {
            lastKey = null;
            for(int i = 0; i < 5; i ++) {
                SnapshotView snap = (SnapshotView) getChildAt(i);
                if(snap != null)
                    snap.release();
            }
        }

        if(avalibleWidth != 0) {
            resizePreviews();
        }

    }

    private void resizePreviews() {
        // Each preview gets a fifth of the width: 1080 pixels gives 216 wide, with the height
        // taken from the group ratio and rounded.
        int previewW = avalibleWidth / maxPreview;
        int previewH = Math.round((float) previewW / StaticResources.GROOUP_VIEW_RATIO);

        for(int i = 0; i < 5; i ++) {

            SnapshotView snap = (SnapshotView)getChildAt(i);

            if(snap != null) {

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(previewW, previewH);

                snap.setLayoutParams(lp);

                snap.requestLayout();
                snap.invalidate();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        // Only the first measured width is kept; later layout passes with other widths do not
        // resize the previews.
        if(avalibleWidth == 0) {
            avalibleWidth = width;

            resizePreviews();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


}
