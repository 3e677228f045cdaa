/*
 * Imports videos chosen on the device as local records, one save command per video. The
 * constructor keeps any import list the base already holds, and otherwise builds one from the
 * model's manual or automatic selection. run calls importRecords, which sets the shared albums and
 * uploadAfterSave fields once and then passes each item to importRecord. Items already stored
 * under the same path are skipped. For each remaining item, importRecord finds a thumbnail, cleans
 * the file name, builds a RecordResponse and runs a save command on the same thread with this
 * command's callback.
 */
package ru.cyvavo.together.commands.imprt;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.RecordData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.album.ShortAlbumResponse;
import ru.cyvavo.together.model.gson.record.RecordResponse;
import ru.cyvavo.together.model.vo.ItemToImport;
import ru.cyvavo.together.utils.DateTimeUtil;
import ru.cyvavo.together.utils.bimap.BitmapUtils;

public class ImportFromStorageCommand extends BaseImportCommand{
    /**
     * Stays null unless getAlbumTitle is non-empty, in which case it holds one new album with that
     * title; the same list goes into every RecordData built during the run.
     */
    private ArrayList<ShortAlbumResponse> albums;
    /**
     * Created on the first disk-cache decode and reused for later items, so every decode asks for
     * ARGB_8888.
     */
    BitmapFactory.Options options;
    /**
     * Set in importRecords before the loop and read by each importRecord call.
     */
    private boolean uploadAfterSave;

    public ImportFromStorageCommand(InternalData data, UploadCommandStatusCallback callback){
        super(data, callback);
        // The list is generated only when none was supplied, so a list passed in through the data
        // is kept as is.
        if(getImportRecords() == null)
            setImportRecords(generateImportRecords());
    }
    @Override
    public void run() {
        Boolean localSuccess = false;
        localSuccess = importRecords();
        completeExecution(localSuccess, true);
    }
    private Boolean importRecords(){
        Boolean success = true;
        String albumTitle = getAlbumTitle();
        if(albumTitle != null && !albumTitle.isEmpty()){
            albums = new ArrayList<ShortAlbumResponse>();
            ShortAlbumResponse album = new ShortAlbumResponse();
            album.title = albumTitle;
            albums.add(album);
        }
        // Records are uploaded after saving only when upload is not prevented and the save policy
        // equals 3.
        uploadAfterSave = !isUploadPrevented() && model.config.getSavePolicy() == 3;

        ArrayList<ItemToImport> records = getImportRecords();
        if (records != null && records.size() != 0){
            // The analytics count is the full list size, taken before null items and duplicates
            // are skipped.
            app.ga.album_addVideo(true, records.size());
            for (ItemToImport item : records) {
                if (item != null && hasDuble(item) == false) {
                    importRecord(item);
                }
            }
        }
        return success;
    }

    /**
     * Returns true when any record row has this path in either path column; when the query returns
     * no cursor it returns false and the import goes ahead.
     */
    private boolean hasDuble(ItemToImport item){
        boolean result = false;

        Calendar cal;
        cal = Calendar.getInstance();
        cal.setTimeInMillis(item.dateCreated);

        String localPath = item.localPath;

        //Check for video double (in the videos table)
        String selection = "(localVideoPath=? or localDeviceVideoPath=?)";
        String[] selectionArgs;
        // When the local user id is -1 no userID filter is added, so a matching row of any user
        // counts as a duplicate.
        if(model.auth.getUserLocalId() != -1){
            selection += " and userID=?";
            selectionArgs = new String[]{localPath, localPath, String.valueOf(model.auth.getUserLocalId())};
        } else {
            selectionArgs = new String[]{localPath, localPath};
        }
        Cursor c = getContentResolver().query(Contract.RECORD_CONTENT_URI, null, selection, selectionArgs, null);
        if(c != null){
            if(c.getCount() != 0){
                result = true;
                TLog.d(this, "Found double on import. Skip command.");
            }
            c.close();
        }
        return result;
    }
    private void importRecord(ItemToImport item) {
        if(item != null) {
            TLog.d(this, "***** Import item: " + item.localPath);
            // Milliseconds are turned into whole seconds by integer division, e.g. 65400 becomes
            // 65.
            int duration = item.duration / 1000;
            Bitmap screen = app.imageLoader.getMemoryCache().get("thumb://"+item.contentId);
            String screenType = "memory cache";
            if(screen == null){
                screenType = "disc cache";
                File screenFile = app.imageLoader.getDiskCache().get("thumb://"+item.contentId);
                if(options == null){
                    options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                }
                // If the cached file cannot be decoded the result is null and the thumbnail is
                // made from the content resolver instead.
                screen = BitmapFactory.decodeFile(screenFile.getAbsolutePath(),options);
                if(screen == null){
                    screenType = "created thumbnail";
                    screen = BitmapUtils.createThumb(app.getContentResolver(), item.contentId);
                }

            }
            // An item is dropped only when both the duration and the thumbnail are missing; either
            // one on its own is enough to go on.
            if (item.duration == 0 && screen == null) { // Failed to get duration or thumb -> skip import
                TLog.e(this, "Broken file. Skip import.", item.localPath);
                return;
            }

            // Build format yyyy-MM-dd kk:mm:ss
            Calendar cal;
            cal = Calendar.getInstance();
            cal.setTimeInMillis(item.dateCreated);

            CharSequence s = DateFormat.format("yyyy-MM-dd kk:mm:ss", cal.getTime());
            String title = s.toString();
            TLog.d(this, "Import video title: " + title + " Screen : " + screenType);

            RecordResponse currentRecord = new RecordResponse();
            currentRecord.title = title;
            if (model.auth.getUserRemoteId() != null)
                currentRecord.userMongoId = model.auth.getUserRemoteId();
            // The created time is the same instant as item.dateCreated, in milliseconds.
            currentRecord.created = cal.getTime().getTime();
            currentRecord.utcOffset = DateTimeUtil.getTimeZone();
            File localFile = new File(item.localPath);
            if(localFile.exists()) {
                //rename path
                String path =  localFile.getParent()+"/"+ localFile.getName().replaceAll("[\\?\\*\\|<>:]","_");
                if(!path.equals(item.localPath)) {
                    File oldFile = localFile;
                    localFile = new File(path);
                    // If the rename fails, the original file and path are used again, so the
                    // record never points to a file that does not exist.
                    if(!oldFile.renameTo(localFile)) {
                        localFile = oldFile;
                        path = item.localPath;
                    }
                    //update index
                    app.sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(localFile)));
                }
                // The record stores the sanitized path when the rename succeeded, else the original.
                currentRecord.localVideoPath = path;
                currentRecord.duration = duration;
                // Coordinates are stored only when both values are non-zero; otherwise the field
                // is explicitly null.
                if(item.latitude != 0 && item.longitude != 0){
                    currentRecord.coordinates = new ArrayList<Float>();
                    currentRecord.coordinates.add(item.latitude);
                    currentRecord.coordinates.add(item.longitude);
                }
                else {
                    currentRecord.coordinates = null;
                }
                if(item.locality != null && !item.locality.isEmpty()){
                    currentRecord.locality = item.locality;
                }
                boolean isTutorial;
                if (model.auth.getIsUserNewbie() && model.auth.isJustWentThroughTutorial()) {
                    isTutorial = true;
                } else {
                    isTutorial = false;
                }
                // The import counts as manual when an album title was given.
                boolean isManual = !(getAlbumTitle() == null || getAlbumTitle().isEmpty());
                app.ga.video_imported(isUploadPrevented(), isTutorial, isManual);
                // The save runs at once on this thread with record id -1, and uploadAfterSave
                // decides whether the record is uploaded after it is saved.
                CommandsFactory.getInstance().getCommand(
                        1, 3,
                        new RecordData(-1, currentRecord, null, albums, true, screen, null, uploadAfterSave),
                        callback).run();
            }
            else{
                TLog.e(this, "local file" + item.localPath +" doesn't exist in the file system!!");
            }
        }
    }
    @Override
    public int getCommandActionType() {
        return 1;
    }

    private ArrayList<ItemToImport> generateImportRecords(){
        ArrayList<ItemToImport> res = new ArrayList<ItemToImport>();
        int importCount = 0;
        // The manual flag chooses which model collection is read; a null collection gives an empty
        // list.
        SparseArray<ItemToImport> collection = getIsManualImport() ? model.importRecords.manuallySelectedVideos : model.importRecords.autoSelectedVideos;
        if(collection != null) {
            for (int i = 0; i < collection.size(); i++) {
                int videoId = collection.keyAt(i);
                ItemToImport item = collection.get(videoId);
                // A manual import takes only items with thumbnailSelection 1, while an automatic
                // import takes every non-null item.
                if (item != null && (item.thumbnailSelection == 1 || getIsManualImport() != true)) {
                    ++importCount;
                    res.add(item);
                }
            }
        }
        TLog.d(this, "Import preparations are complete. Total items to import: " + importCount);
        // The model's stop flag is set after the list is built, including when the list is empty.
        model.importRecords.setStopImportProcess();
        return res;
    }
}
