/*
 * Grid adapter for picking video records. Every row is bound as a record with info, and its
 * checkbox shows whether the row's local id is in the list given to setSelectedIds. Column indices
 * are resolved once, from the first non-null cursor seen by the constructor or newView. Rows are
 * always inflated from pick_records_grid_item, whatever layout was given to the constructor.
 * Selection is only read here: checkbox clicks do not change the selected list.
 */
package ru.cyvavo.together.views.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;

import ru.cyvavo.together.R;
import ru.cyvavo.together.enums.ContentContainerViewTypes;
import ru.cyvavo.together.views.contentcontainer.IContentContainer;
import ru.cyvavo.together.views.contentcontainer.extended.IExtentionControl;

public class PickRecordsCursorAdapter extends SimpleCursorAdapter {
    private LayoutInflater inflater;
    
    /**
     * Set after the first successful lookup and never reset, so later cursors must keep the same
     * column layout.
     */
    private boolean columnsInited = false;
    
    private int localIdColIndex = -1;
    private int titleColIndex = -1;
    private int durationColIndex = -1;
    private int localSnapshotColIndex = -1;
    private int remoteSnapshotColIndex = -1;
    private int localUrlColIndex = -1;
    private int remoteUrlColIndex = -1;
    private int localDownloadUrlColIndex = -1;
    private int downloadStatusColIndex = -1;
    private int statusColIndex = -1;
    private int albumsColIndex = -1;
    private int tagsColIndex = -1;
    private int localityColIndex = -1;
    
    /**
     * Holds the caller's list itself rather than a copy, so changes the caller makes show up on
     * the next bind. null or empty means nothing is checked.
     */
    private ArrayList<Integer> selected;

    public PickRecordsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        inflater = LayoutInflater.from(context);
        initColumns(c);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        initColumns(cursor);
        // The layout passed to the constructor is ignored here; only the fixed grid item layout is
        // inflated.
        View v = inflater.inflate(R.layout.pick_records_grid_item, parent, false);
        return v;
    }
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (view != null && cursor != null) {
            IContentContainer content = (IContentContainer) view.findViewById(R.id.pick_records_list_item_renderer);
            // The checkbox is the container's extended control, so the container must implement
            // IExtentionControl.
            CheckBox checkBox = (CheckBox) ((IExtentionControl) content).getExtendedControl();
            
            // The id is read before the container check because the checkbox state below also
            // depends on it.
            int contentId = cursor.getInt(localIdColIndex);
            
            if (content != null) {
                content.setType("record");
                content.setViewType(ContentContainerViewTypes.RECORD_WITH_INFO);
                
                content.setContentId(contentId);
                content.setDuration(cursor.getInt(durationColIndex));

                //Title
                content.getRecordInfo().setEditable(false);
                content.getRecordInfo().setProgress(0);
                content.getRecordInfo().setTitle(cursor.getString(titleColIndex));

                content.getRecordInfo().setAlbums(cursor.getString(albumsColIndex));
                content.getRecordInfo().setTags(cursor.getString(tagsColIndex));
                content.getRecordInfo().setGeoPoints(cursor.getString(localityColIndex));

                //Record
                content.getVideoPreview().setEditable(false);
                content.getVideoPreview().setRecordStatus(cursor.getInt(statusColIndex));

                // Download state 4 means the video is stored on the device
                String localUrl;
                // Rows whose download state is not 4 fall back to localVideoPath.
                if (cursor.getInt(downloadStatusColIndex) == 4)
                    localUrl = cursor.getString(localDownloadUrlColIndex);
                else localUrl = cursor.getString(localUrlColIndex);

                content.getVideoPreview().setRecordUrl(localUrl, cursor.getString(remoteUrlColIndex));
                content.getVideoPreview().setScreen(cursor.getString(remoteSnapshotColIndex), cursor.getString(localSnapshotColIndex));
            }
            
            if (checkBox != null) {
                // The checked state is written on every bind, so a recycled view never keeps
                // another record's tick.
                if  (selected == null || selected.size() == 0) {
                    checkBox.setChecked(false);
                } else {
                    // contentId is boxed, so indexOf compares by value. For example, with a
                    // selected list of [12, 40], the row with id 40 is checked.
                    int index = selected.indexOf(contentId);
                    if (index == -1) checkBox.setChecked(false);
                    else checkBox.setChecked(true);
                }
            }

            
        }
    }
    
    private void initColumns(Cursor c) {
        if (c == null || columnsInited)
            return;

        //Localids maps to _id in projections
        localIdColIndex = c.getColumnIndex("record_id");
        
        // Projections that lack record_id use _id instead.
        if (localIdColIndex == -1) {
            localIdColIndex= c.getColumnIndex("_id");
        }
        titleColIndex = c.getColumnIndex("title");
        durationColIndex = c.getColumnIndex("durationSeconds");
        localSnapshotColIndex = c.getColumnIndex("snapshotLocalURL");
        remoteSnapshotColIndex = c.getColumnIndex("snapshotImageURL");
        localUrlColIndex = c.getColumnIndex("localVideoPath");
        remoteUrlColIndex = c.getColumnIndex("hls");
        localDownloadUrlColIndex = c.getColumnIndex("localDeviceVideoPath");
        downloadStatusColIndex = c.getColumnIndex("downloadState");
        statusColIndex = c.getColumnIndex("status");
        albumsColIndex = c.getColumnIndex("albumsString");
        tagsColIndex = c.getColumnIndex("tagsString");
        localityColIndex = c.getColumnIndex("locality");
        columnsInited = true;
    }
    
    public void setSelectedIds(ArrayList<Integer> selectedIds) {
        selected = selectedIds;
        // Rebinds the visible rows so their checkboxes reflect the new list at once.
        notifyDataSetChanged();
    }
}
