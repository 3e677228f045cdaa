/*
 * Shows device videos as a selectable grid and keeps each video's import record in the shared
 * import model in step with its cell. bindView caches the cursor's column indices, fills an empty
 * record from its row, marks videos whose path is already in importedUrls as state -1, and draws
 * the duration, thumbnail and indicator. The click listener flips the record's thumbnailSelection
 * between selected (1) and its other state, updating the overlay directly. The image and indicator
 * fields are overwritten by each bind and each click, so they only hold the most recently touched
 * cell.
 */
package ru.cyvavo.together.views.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.cyvavo.together.R;
import ru.cyvavo.together.model.ImportModel;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.vo.ItemToImport;
import ru.cyvavo.together.utils.TimeUtil;
import ru.cyvavo.together.views.controls.PickerItemOverlay;
import ru.cyvavo.together.views.controls.SquareImageView;

public class PickerCursorAdapter extends SimpleCursorAdapter{
    /**
     * A value above -1 lets already imported videos (state -1) be picked again; -1 or below keeps
     * them locked.
     */
    private int albumId;
    private TextView duration;
    private SquareImageView image;
    /**
     * Column indices stay null until the first bind resolves them, after which every later cursor
     * is assumed to share the same column layout.
     */
    private Integer idIndex, durationIndex, pathIndex, dateTakenIndex, latitudeIndex, longitudeIndex;
    private PickerItemOverlay selectedIndicator;
    private ImportModel importedData;
    private ArrayList<String> importedUrls;

    public PickerCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, ArrayList<String> importedUrls, int albumId) {
        super(context, layout, c, from, to, flags);
        importedData = Model.getInstance().importRecords;
        this.importedUrls = importedUrls;
        this.albumId = albumId;
    }

    /**
     * Reads the video id from the clicked cell's thumbnail, so it only works on views that
     * bindView has already given an id.
     */
    private View.OnClickListener onSelectedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view != null) {
                image = (SquareImageView) view.findViewById(R.id.thumbImage);
                selectedIndicator = (PickerItemOverlay) view.findViewById(R.id.selectedIndicator);
                int videoId = image.getVideoId();
                ItemToImport item = importedData.getImportItemById(videoId);
                if (item != null) {
                    // In album mode, state -1 or 0 becomes 1 when clicked, and a second click
                    // restores thumbnailInitialState. For example, an imported item goes -1, then
                    // 1, then -1 again, and is shown disabled once more.
                    if (albumId > -1) {
                        switch (item.thumbnailSelection) {
                            case (-1):
                            case (0):
                                selectedIndicator.setDisabled(false);
                                selectedIndicator.setSelected(true);
                                item.thumbnailSelection = 1;
                                break;
                            case (1):
                                selectedIndicator.setSelected(false);
                                item.thumbnailSelection = item.thumbnailInitialState;
                                selectedIndicator.setDisabled(item.thumbnailSelection == -1);
                                break;
                        }
                    } else {
                        // Outside album mode there is no case for -1, so clicks on already
                        // imported items change nothing.
                        switch (item.thumbnailSelection) {
                            case (0):
                                selectedIndicator.setDisabled(false);
                                selectedIndicator.setSelected(true);
                                item.thumbnailSelection = 1;
                                break;
                            case (1):
                                selectedIndicator.setSelected(false);
                                selectedIndicator.setDisabled(false);
                                item.thumbnailSelection = 0;
                                break;
                        }
                    }
                }
            }

        }
    };

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (view != null) {
            // The same listener instance serves every cell and finds its target views through the
            // clicked view.
            view.setOnClickListener(onSelectedListener);
            duration = (TextView) view.findViewById(R.id.duration_text);
            image = (SquareImageView) view.findViewById(R.id.thumbImage);
            selectedIndicator = (PickerItemOverlay) view.findViewById(R.id.selectedIndicator);
            if (cursor != null) {
                if (idIndex == null) {
                    idIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                }
                if (durationIndex == null) {
                    durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                }
                if (pathIndex == null) {
                    pathIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                }
                if (dateTakenIndex == null) {
                    dateTakenIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN);
                }
                if (latitudeIndex == null) {
                    latitudeIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.LATITUDE);
                }
                if (longitudeIndex == null) {
                    longitudeIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.LONGITUDE);
                }
                // Rows whose id is 0 are skipped entirely.
                Integer videoId = cursor.getInt(idIndex);
                if (videoId != null && videoId != 0) {
                    ItemToImport item = importedData.getImportItemById(videoId);
                    // A record is filled only while both duration and dateCreated are zero, so a
                    // record already filled by an earlier bind is not overwritten.
                    if (item.duration == 0 && item.dateCreated == 0) {
                        // check for choosed, must have info about date created and duration
                        item.localPath = cursor.getString(pathIndex);
                        item.duration  = cursor.getInt(durationIndex);
                        item.dateCreated = cursor.getLong(dateTakenIndex);
                        item.latitude = cursor.getFloat(latitudeIndex);
                        item.longitude = cursor.getFloat(longitudeIndex);
                    }

                    // Once a record is marked -1 the path lookup is skipped, and that mark is
                    // permanent for the record.
                    if (importedUrls != null && item.thumbnailInitialState != -1) {
                        if (importedUrls.contains(item.localPath)) {
                            item.thumbnailInitialState = -1;
                            item.thumbnailSelection = -1;
                        }
                    }
                    if (duration != null) {
                        duration.setText(TimeUtil.milliSecondsToTimer(item.duration));
                    }
                    if (image != null) {
                        image.setVideoId(videoId);
                        image.setSource("thumb://" + videoId);
                    }
                    if (selectedIndicator != null) {
                        // The indicator reflects the record rather than the view, which keeps
                        // recycled cells correct.
                        selectedIndicator.setDisabled(item.thumbnailSelection == -1);
                        selectedIndicator.setSelected(item.thumbnailSelection == 1);
                    }
                }
            }
        }
    }
}
