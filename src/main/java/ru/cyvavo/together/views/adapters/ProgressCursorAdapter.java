/*
 * Binds record rows to ProgressContentContainer items inflated from download_list_grid, showing
 * title, duration, snapshot, record status and download and upload state. Column indices are
 * resolved once, from the first non-null cursor given to the constructor or to newView, and reused
 * for every row. The same progress listener is handed to every item.
 */
package ru.cyvavo.together.views.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import ru.cyvavo.together.R;
import ru.cyvavo.together.enums.ContentContainerViewTypes;
import ru.cyvavo.together.views.contentcontainer.extended.ProgressContentContainer;
import ru.cyvavo.together.views.controls.ProgressControlsView;

public class ProgressCursorAdapter extends SimpleCursorAdapter{
  private LayoutInflater inflater;
  private boolean columnsInited;
  /**
   * Shared by all rows so that item buttons report to one handler.
   */
  private final ProgressControlsView.IProgressButtonsListener progressListener;

  private int localIdColIndex;
  private int titleColIndex;
  private int durationColIndex;
  private int localSnapshotColIndex;
  private int remoteSnapshotColIndex;
  private int downloadStatusColIndex;
  private int uploadStatusColIndex;
  private int statusColIndex;


  public ProgressCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, ProgressControlsView.IProgressButtonsListener progressListener) {
    super(context, layout, c, from, to, flags);
    columnsInited = false;
    // -1 marks an unresolved index until initColumns runs on a non-null cursor.
    localIdColIndex = titleColIndex = durationColIndex = localSnapshotColIndex = remoteSnapshotColIndex = downloadStatusColIndex = uploadStatusColIndex = statusColIndex = -1;
    inflater = LayoutInflater.from(context);
    this.progressListener = progressListener;
    // The cursor may still be null here, in which case newView resolves the columns later.
    initColumns(c);

  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    initColumns(cursor);
    View v = inflater.inflate(R.layout.download_list_grid, parent,
        false);
    return v;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {

    if (view != null && cursor != null) {
      ProgressContentContainer content = (ProgressContentContainer)view.findViewById(R.id.progress_list_item_renderer);
      // Read before the null check on content, so the id column must exist even when the item view
      // is missing.
      int contentId = cursor.getInt(localIdColIndex);
      if (content != null) {
        content.setType("record");
        content.setViewType(ContentContainerViewTypes.RECORD_WITH_INFO);
        content.setContentId(contentId);
        content.setDuration(cursor.getInt(durationColIndex));
        // Rows are read-only in this list.
        content.getRecordInfo().setEditable(false);
        content.setDownloadState(cursor.getInt(downloadStatusColIndex));
        content.setUploadState(cursor.getInt(uploadStatusColIndex));
        content.setProgressButtonsListener(progressListener);
        // Progress is reset on every bind because item views are recycled between rows.
        content.getRecordInfo().setProgress(0);
        content.getRecordInfo().setTitle(cursor.getString(titleColIndex));
        content.getVideoPreview().setEditable(false);
        content.getVideoPreview().setRecordStatus(cursor.getInt(statusColIndex));
        // Both the remote and local snapshot paths are passed, and the preview decides which to
        // show.
        content.getVideoPreview().setScreen(cursor.getString(remoteSnapshotColIndex), cursor.getString(localSnapshotColIndex));
      }
    }
  }

  /**
   * Guarded by columnsInited, so a cursor swapped in later with a different column order keeps the
   * old indices.
   */
  private void initColumns(Cursor c){
    if (c != null && !columnsInited) {
      localIdColIndex = c.getColumnIndex("record_id");
      if (localIdColIndex == -1){ // fall back to the plain row id
        localIdColIndex = c.getColumnIndex("_id");
      }
      titleColIndex = c.getColumnIndex("title");
      // The duration column holds seconds, and the value is passed on unchanged.
      durationColIndex = c.getColumnIndex("durationSeconds");
      localSnapshotColIndex = c.getColumnIndex("snapshotLocalURL");
      remoteSnapshotColIndex = c.getColumnIndex("snapshotImageURL");
      downloadStatusColIndex = c.getColumnIndex("downloadState");
      uploadStatusColIndex = c.getColumnIndex("uploadState");
      statusColIndex = c.getColumnIndex("status");
      columnsInited = true;
    }
  }
}
