/*
 * Drag-sortable list adapter for album contents that mixes video records and photos. bindView
 * classifies each row by whether it has a non-null photo_id. Records are filled with title,
 * albums, locality, status, video URLs and snapshots; photos get the 600 snapshot. Column indices
 * are resolved once, from the first non-null cursor. In edit mode checkboxes and extended controls
 * are shown, and the cursor positions ticked by the user are kept in selectedPositions and
 * reported to ListCheckListener. Otherwise the row at checkedItemPosition gets an overlay. drop
 * and remove only act in edit mode and empty the selection first.
 */
package ru.cyvavo.together.views.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import ru.cyvavo.together.R;
import ru.cyvavo.together.enums.ContentContainerViewTypes;
import ru.cyvavo.together.views.contentcontainer.IContentContainer;
import ru.cyvavo.together.views.contentcontainer.extended.IExtentionControl;

public class GroupForCursorAdapter extends DragSortCursorAdapter {
    private LayoutInflater inflater;
    private int layoutResId;
    /**
     * null means no row is highlighted; otherwise it is compared to the row's cursor position
     * while binding.
     */
    private Integer checkedItemPosition = null;
    private boolean editable;
    
    /**
     * onSelectChange receives the adapter's own list object, which it goes on changing until
     * clearSelections swaps in a new one.
     */
    public static interface ListCheckListener {
    	public void onSelectChange(List<Integer> selectedIndexes);
    }
    
    /**
     * Set after the first lookup and never reset, so every later cursor is assumed to share the
     * first cursor's column layout.
     */
    private boolean columnsInited = false;
    
    private int localRecordIdColIndex = -1;
    private int localPhotoIdColIndex = -1;
    private int titleColIndex = -1;
    private int durationColIndex = -1;
    private int localSnapshotColIndex = -1;
    private int remoteSnapshotColIndex = -1;
    private int remoteOriginalSnapshotColIndex = -1;
    private int localUrlColIndex = -1;
    private int remoteUrlColIndex = -1;
    private int localDownloadUrlColIndex = -1;
    private int downloadStatusColIndex = -1;
    private int statusColIndex = -1;
    private int albumsColIndex = -1;
    private int tagsColIndex = -1;
    private int localityColIndex = -1;
    private int soundColIndex = -1;
    
    private ListCheckListener checkListener;
    /**
     * Stores cursor positions as Integer objects, which is why removal below goes by list index
     * and lookup goes by value.
     */
    private List<Integer> selectedPositions = new ArrayList<Integer>();

    public GroupForCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        inflater = LayoutInflater.from(context);
        layoutResId = layout;
        initColumns(c);
    }
    
    public void setEditMode(Boolean editMode) {
        editable = editMode;
    }
    
    public void setCheckedItemPosition(Integer checkedPosition) {
    	checkedItemPosition = checkedPosition;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        initColumns(cursor);
        View v = inflater.inflate(layoutResId, parent, false);
        return v;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    	if (cursor != null && view != null) {
	        IContentContainer content = (IContentContainer) view.findViewById(R.id.album_list_item_renderer);
	        CheckBox selectCheckBox = (CheckBox) view.findViewById(R.id.container_checker);
	        
	        if (content != null && selectCheckBox != null) {
		        String itemType = getItemType(cursor);
		        content.setType(itemType);
		
		        // Both snapshot columns are read for every row type; photos use only the local
		        // one.
		        String remoteSnapshot = cursor.getString(remoteSnapshotColIndex);
		        String localSnapshot = cursor.getString(localSnapshotColIndex);
		        
		        if (itemType.equals("record")) {
		            content.setViewType(ContentContainerViewTypes.RECORD_WITH_INFO);
		            
		            // For records, the content id comes from record_id, or from _id when record_id
		            // is absent.
		            content.setContentId(cursor.getInt(localRecordIdColIndex));
		
		            //Title
		            content.getRecordInfo().setEditable(false);
		            content.getRecordInfo().setProgress(0);
		            content.getRecordInfo().setTitle(cursor.getString(titleColIndex));
		
		            content.getRecordInfo().setAlbums(cursor.getString(albumsColIndex));
		            content.getRecordInfo().setGeoPoints(cursor.getString(localityColIndex));
		
		            //Record
		            content.getVideoPreview().setEditable(false);
		            content.getVideoPreview().setRecordStatus(cursor.getInt(statusColIndex));
		
		            // Download state 4 means the video is stored on the device
		            String localUrl;
		            if (cursor.getInt(downloadStatusColIndex) == 4)
		                localUrl = cursor.getString(localDownloadUrlColIndex);
		            else
		                localUrl = cursor.getString(localUrlColIndex);
		
		            content.getVideoPreview().setRecordUrl(localUrl, cursor.getString(remoteUrlColIndex));
		            content.getVideoPreview().setScreen(remoteSnapshot, localSnapshot);
		            content.getVideoPreview().setPlayable(!editable);
		            // The original-sound column is optional, and a value of 1 means true.
		            if (soundColIndex != -1) {
		            	content.getVideoPreview().setOriginalSound(cursor.getInt(soundColIndex) == 1);
		            }
		
		        } else if (itemType.equals("photo")) {
		            content.setViewType(ContentContainerViewTypes.EDITABLE_PHOTO);
		
		            content.setContentId(cursor.getInt(localPhotoIdColIndex));
		
		            // Photos show the 600 remote snapshot instead of the plain snapshotImageURL
		            // used for records.
		            String remoteOriginal = cursor.getString(remoteOriginalSnapshotColIndex);
		            content.getPhotoPreview().setScreen(remoteOriginal, localSnapshot);
		        }
		
		        // Duration is set for both row types.
		        content.setDuration(cursor.getInt(durationColIndex));
		
		        // The tag carries this row's cursor position to the click listener; recycled views
		        // are retagged on every bind.
		        selectCheckBox.setTag(cursor.getPosition());
		        
		        if (editable) {
		            // The container is cast to IExtentionControl, so every content view in this
		            // layout must implement it.
		            if (((IExtentionControl) content).getExtendedControl() != null) ((IExtentionControl) content).getExtendedControl().setVisibility(View.VISIBLE);
		            selectCheckBox.setVisibility(View.VISIBLE);
		            view.findViewById(R.id.checked_overlay).setVisibility(View.GONE);
		        } else {
		            if (((IExtentionControl) content).getExtendedControl() != null) ((IExtentionControl) content).getExtendedControl().setVisibility(View.GONE);
		            selectCheckBox.setVisibility(View.GONE);
		            
		            View checkedOverlay = view.findViewById(R.id.checked_overlay);
		            // checkedItemPosition is an Integer, so equals compares it with the boxed
		            // position by value.
		            if (checkedItemPosition != null && checkedItemPosition.equals(cursor.getPosition())) {
		                checkedOverlay.setVisibility(View.VISIBLE);
		            }
		            else {
		                checkedOverlay.setVisibility(View.GONE);
		            }
		        }
		        
		        // The checked state is rewritten on every bind because a recycled checkbox may
		        // still show another row's state.
		        if (selectedPositions == null || selectedPositions.size() == 0) {
		        	selectCheckBox.setChecked(false);
		        } else {
			        int index = selectedPositions.indexOf(cursor.getPosition());
			        if (index == -1) selectCheckBox.setChecked(false);
			        else selectCheckBox.setChecked(true);
		        }
		        
		        // The listener reads the tag when clicked rather than capturing the position, so
		        // it stays correct after the view is rebound.
		        selectCheckBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v != null && v instanceof CheckBox) {
							// The cast to Integer selects indexOf(Object), which compares by
							// value. The remove(int) below then removes by list index. For
							// example, with [3, 7], unchecking row 7 finds index 1 and leaves [3].
							int index = selectedPositions.indexOf((Integer) v.getTag());
							if (((CheckBox) v).isChecked()) {
								if (index == -1) selectedPositions.add((Integer) v.getTag());
							} else {
								if (index != -1) selectedPositions.remove(index);
							}
							if (checkListener != null) checkListener.onSelectChange(selectedPositions);
						}
					}
				});
	        }
    	}
    }
    
    private String getItemType(Cursor c) {
        String itemType;
        // A row is a photo only if the photo_id column exists and is non-null; cursors without
        // that column treat every row as a record.
        if (c.getColumnIndex("photo_id") != -1 && !c.isNull(c.getColumnIndex("photo_id"))) {
            itemType = "photo";
        } else {
            itemType = "record";
        }
        return itemType;
    }
    
    private void initColumns(Cursor c) {
        if (c == null || columnsInited)
        	return;
            
    	// record_id is preferred, with _id as the fallback for projections that lack it.
    	localRecordIdColIndex = c.getColumnIndex("record_id");

    	if (localRecordIdColIndex == -1) {
        	localRecordIdColIndex= c.getColumnIndex("_id");
        }
        localPhotoIdColIndex = c.getColumnIndex("photo_id");
        titleColIndex = c.getColumnIndex("title");
        durationColIndex = c.getColumnIndex("durationSeconds");
        localSnapshotColIndex = c.getColumnIndex("snapshotLocalURL");
        remoteSnapshotColIndex = c.getColumnIndex("snapshotImageURL");
        remoteOriginalSnapshotColIndex = c.getColumnIndex("snapshotImageURL600");
        localUrlColIndex = c.getColumnIndex("localVideoPath");
        remoteUrlColIndex = c.getColumnIndex("hls");
        localDownloadUrlColIndex = c.getColumnIndex("localDeviceVideoPath");
        downloadStatusColIndex = c.getColumnIndex("downloadState");
        statusColIndex = c.getColumnIndex("status");
        albumsColIndex = c.getColumnIndex("albumsString");
        tagsColIndex = c.getColumnIndex("tagsString");
        localityColIndex = c.getColumnIndex("locality");
        soundColIndex = c.getColumnIndex("original_sound");
        columnsInited = true;
    }
    
    @Override
    public void drop(int from, int to) {
    	// Positions shift after a move, so the selection is emptied before the reorder and the
    	// listener is told about the now-empty list; outside edit mode the call is ignored.
    	if (editable) {
	    	clearSelections();
	    	super.drop(from, to);
	    	if (checkListener != null) checkListener.onSelectChange(selectedPositions);
    	}
    }
    @Override
    public void remove(int which) {
    	if (editable) {
	    	clearSelections();
	    	super.remove(which);
	    	if (checkListener != null) checkListener.onSelectChange(selectedPositions);
    	}
    }
    
    public void clearSelections() {
    	// A new list is assigned instead of clearing the old one, so a listener still holding the
    	// previous list keeps its contents.
    	selectedPositions = new ArrayList<Integer>();
    }
    
    public void setOnListCheckListener(ListCheckListener l) {
    	checkListener = l;
    }
}
