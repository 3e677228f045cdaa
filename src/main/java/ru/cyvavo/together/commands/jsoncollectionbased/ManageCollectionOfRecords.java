/*
 * Saves a mixed list of records and images and links each one to the album whose id is held in the
 * shared data. processCollection picks a handler by runtime type: records go to
 * ParseAndSaveRecordCommand, images to a photo save command, and short albums are only logged.
 * After a save that did not fault, a link row is written to the matching album join table. That
 * row is updated when one exists and inserted otherwise. run fails only when the list is null.
 */
package ru.cyvavo.together.commands.jsoncollectionbased;

import android.content.ContentValues;
import android.net.Uri;

import java.util.List;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.JsonBasedData;
import ru.cyvavo.together.commands.data.PhotoData;
import ru.cyvavo.together.commands.jsonbased.ParseAndSaveRecordCommand;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.ItemBaseResponse;
import ru.cyvavo.together.model.gson.album.ShortAlbumResponse;
import ru.cyvavo.together.model.gson.image.ImageResponse;
import ru.cyvavo.together.model.gson.record.RecordResponse;

public class ManageCollectionOfRecords extends JCollBaseCommand{

    public ManageCollectionOfRecords(){

    }

    public ManageCollectionOfRecords(InternalData data, UploadCommandStatusCallback uploadCommandStatusCallback) {
        super(data, uploadCommandStatusCallback);
    }

    @Override
    public void run() {
        super.run();

        boolean localSuccess = false;
        localSuccess = processCollection();

        completeExecution(localSuccess, true);
    }

    private boolean processCollection(){
        List<ItemBaseResponse> jCollection = getCollection() != null? (List<ItemBaseResponse>)getCollection() : null;
        if (jCollection == null){
            return false;
        }
        // Elements of any other ItemBaseResponse type fall through every branch and are skipped.
        for (ItemBaseResponse jItem: jCollection){
            //Determine what exact entity to process
            if (jItem instanceof RecordResponse){
                processRecord((RecordResponse) jItem);
            }else if (jItem instanceof ImageResponse){
                processImage((ImageResponse) jItem);
            }else if (jItem instanceof ShortAlbumResponse){
                processAlbum((ShortAlbumResponse) jItem);
            }
        }

        return true;
    }

    private void processRecord(RecordResponse jItem){
        if (jItem==null) return;
        // Factory code 6/2 must yield a ParseAndSaveRecordCommand or the cast throws; the command
        // runs on this thread before its result data is read.
        ParseAndSaveRecordCommand createRecordCommand = (ParseAndSaveRecordCommand) CommandsFactory.getInstance().getCommand(
                6,
                2,
                new JsonBasedData(jItem),
                null);
        createRecordCommand.run();

        // A link is written only when the save did not fault and the album id is set and is not
        // -1.
        if (createRecordCommand != null
                && !createRecordCommand.getIsFault()
                && getAlbumId()!=null
                && getAlbumId()!=-1){
            //if record have position value - create link in RecordAlbum table
            if (jItem.position != -1 || jItem.originalSound!=null){
                // The saved record's local id is read back from the command's own JsonBasedData,
                // and -1 there means no record row is known.
                JsonBasedData cmdResultData = (JsonBasedData)createRecordCommand.getInternalData();
                //TODO merge position saving to the command itself
                if (cmdResultData!=null && cmdResultData.getRecordId()!=-1){
                    ContentValues cv = new ContentValues();
                    cv.put("albumID", getAlbumId());
                    cv.put("recordID", cmdResultData.getRecordId());
                    if (jItem.position!=-1) cv.put("order_in_album", jItem.position);
                    if (jItem.originalSound!=null) cv.put("original_sound", jItem.originalSound);
                    // update returns the number of matched rows. When no row matches, it returns 0
                    // and the insert below runs. Album 5 and record 9, for example, first try
                    // albumID=5 and recordID=9. A repeated pair therefore rewrites order and sound
                    // instead of adding a second row.
                    int updated = getContentResolver().update(
                            Contract.RECORD_ALBUM_CONTENT_URI,
                            cv,
                            "albumID=? and recordID=?",
                            new String[]{String.valueOf(getAlbumId()), String.valueOf(cmdResultData.getRecordId())});
                    if (updated == 0){
                        Uri inserturi = getContentResolver().insert(Contract.RECORD_ALBUM_CONTENT_URI, cv);
                        if (inserturi != null) TLog.d(this, "RecordALbum link with order ", jItem.position, " created");
                    }
                }
            }
        }
    }

    private void processImage(ImageResponse jItem){
        if (jItem==null) return;
        // Created and updated are scaled by 1000 as for albums, changing the image object in
        // place.
        jItem.created *=1000;
        jItem.updated*=1000;
        // Factory code 12/1 matches the data type BasePhotoCommand reports; the saved local image
        // id is read back from the command's PhotoData.
        IUploadCommand saveCmd = CommandsFactory.getInstance().getCommand(
                12,
                1,
                new PhotoData(jItem, true),
                null);
        saveCmd.run();
        if (!saveCmd.getIsFault() && saveCmd.getInternalData()!=null){
            PhotoData photoData = (PhotoData)saveCmd.getInternalData();

            int photoId = photoData.getImageId();

            // Here originalSound only decides whether a link is written; the row holds the album
            // id, the photo id and, when not -1, the position.
            if (photoId != -1
                    && getAlbumId()!=null
                    && getAlbumId()!=-1
                    && (jItem.position != -1 || jItem.originalSound!=null)){
                ContentValues cv = new ContentValues();
                cv.put("albumID", getAlbumId());
                cv.put("photoID", photoId);
                //TODO merge position value to new data structure and save it there
                if (jItem.position!=-1) cv.put("order_in_album", jItem.position);

                // The same update-then-insert pattern as for records, keyed by albumID and
                // photoID.
                int updated = getContentResolver().update(
                        Contract.PHOTO_ALBUM_CONTENT_URI,
                        cv,
                        "albumID=? and photoID=?",
                        new String[]{String.valueOf(getAlbumId()), String.valueOf(photoId)});
                if (updated == 0){
                    Uri inserturi = getContentResolver().insert(Contract.PHOTO_ALBUM_CONTENT_URI, cv);
                    if (inserturi != null) TLog.d(this, "PhotoAlbum link with order ", jItem.position, " created");
                }
            }
        }
    }

    private void processAlbum(ShortAlbumResponse jItem){
        // Albums in the list are only logged as an error, and nothing is saved for them.
        TLog.e(this, "Really need to parse and save album here?");
    }

    @Override
    protected List<ItemBaseResponse> getCollection() {
        return (List<ItemBaseResponse>)super.getCollection();
    }

    @Override
    public int getCommandActionType() {
        // Action type 1 within data type 7; the group and album commands use 2 and 3.
        return 1;
    }
}
