/*
 * Saves each album of a JSON album list by running a separate save command from CommandsFactory.
 * Each album's timestamps are scaled, it is converted to ContentValues and tagged with the local
 * user id when one is known. It is then passed on as AlbumData together with its items. run
 * reports the outcome through completeExecution: a null list counts as failure and an empty list
 * as success.
 */
package ru.cyvavo.together.commands.jsoncollectionbased;

import android.content.ContentValues;

import java.util.List;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.gson.album.AlbumResponse;
import ru.cyvavo.together.utils.ConvertDataUtil;

public class ManageCollectionOfAlbums extends JCollBaseCommand{

    public ManageCollectionOfAlbums(InternalData data, UploadCommandStatusCallback uploadCommandStatusCallback) {
        super(data, uploadCommandStatusCallback);
    }
    
    @Override
    public void run() {
        super.run();

        boolean localSuccess = false;
        localSuccess = processAlbums();

        completeExecution(localSuccess, true);
    }

    private boolean processAlbums(){
        List<AlbumResponse> jCollection = getCollection() != null? (List<AlbumResponse>)getCollection() : null;

        if (jCollection == null){
            return false;
        }
        if (jCollection.size() == 0){
            //Do nothing. Empty collection is OK
            return true;
        }

        final int userLocalId = model.auth.getUserLocalId();

        try {
            for (AlbumResponse jAlbum : jCollection) {
                // Multiplies the three timestamps by 1000, e.g. 1500000000 becomes 1500000000000;
                // the album objects in the shared list are changed in place.
                jAlbum.created *= 1000.0;
                jAlbum.updated *= 1000.0;
                jAlbum.processed *= 1000.0;

                //Convert to content values
                ContentValues cv = ConvertDataUtil.convertAlbumResponse(jAlbum);
                // A user id of -1 means no local user is known, and userID is then left out.
                if (userLocalId!=-1) cv.put("userID", userLocalId);

                if (cv!=null && cv.size()!=0){
                    // Factory code 2/1 with the album values, its mongoId, its items and a true
                    // flag; the command is run directly on this thread with no callback.
                    IUploadCommand saveCommand = CommandsFactory.getInstance().getCommand(
                            2,
                            1,
                            new AlbumData(cv, cv.getAsString("mongoId"), jAlbum.items, true),
                            null);
                    saveCommand.run();
                }
            }
        }catch (ClassCastException e){
            // A ClassCastException ends the loop, and the albums after it are skipped. This
            // happens, for example, when a list element is not an AlbumResponse. The method still
            // returns true.
            TLog.e(this, "Trouble managing albums ", TLog.getStackTraceString(e));
        }

        return true;
    }

    @Override
    protected List<AlbumResponse> getCollection() {
        return (List<AlbumResponse>)super.getCollection();
    }

    @Override
    public int getCommandActionType() {
        return 3;
    }
}
