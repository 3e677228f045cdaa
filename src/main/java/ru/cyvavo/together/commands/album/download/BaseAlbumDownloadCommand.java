/*
 * Base for the album download commands. It wraps the download link and processed time kept in
 * albumData with accessors that tolerate a null albumData. When albumData holds no mongoId, it
 * fills one in from the local album table. getMethod builds the download endpoint path from that
 * mongoId, so any use of the path may trigger the lookup first.
 */
package ru.cyvavo.together.commands.album.download;

import android.database.Cursor;

import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.album.BaseAlbumCommand;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;

public class BaseAlbumDownloadCommand extends BaseAlbumCommand {

    @SuppressWarnings("unused")
    public BaseAlbumDownloadCommand() {
    }

    public BaseAlbumDownloadCommand(final InternalData internalData, final UploadCommandStatusCallback callback) {
        super(internalData, callback);
    }

    protected void setRemoteDownloadLink(String remoteTargetURL) {
        if (albumData!=null){
            albumData.setRemoteDownloadLink(remoteTargetURL);
        }
    }

    protected String getRemoteDownloadLink(){
         // Returns null when there is no albumData; getProcessedTime returns 0 in the same case.
         return albumData==null? null:albumData.getRemoteDownloadLink();
    }

    protected void setProcesedTime(double procesedTime) {
        if (albumData!=null){
            albumData.setProcessedTime(procesedTime);
        }
    }

    protected double getProcessedTime(){
        return albumData==null? 0:albumData.getProcessedTime();
    }

    @Override
    protected String getAlbumMongoId(){
        String keptMongoId = super.getAlbumMongoId();
        // The query runs only when no mongoId is kept and a local id is known. A value that is
        // found is stored with setAlbumMongoId, so later calls skip the query. If no row matches,
        // null is returned.
        if (keptMongoId==null && getAlbumLocalId()!=-1){
            Cursor c = getContentResolver().query(Contract.ALBUM_CONTENT_URI,
                    new String[]{"albumID as _id",
                            "mongoId"},
                    "_id=?", new String[]{String.valueOf(getAlbumLocalId())}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    keptMongoId = c.getString(c.getColumnIndex("mongoId"));
                    setAlbumMongoId(keptMongoId);
                }
                c.close();
            }
        }
        return keptMongoId;
    }

    @Override
    protected String getMethod() {
        // For mongoId "abc" the path is "albums/abc/download"; if no mongoId is found, the string
        // concatenation yields "albums/null/download".
        return "albums/" + getAlbumMongoId() + "/download";
    }

    @Override
    public int getCommandActionType() {
        return -1;
    }

}
