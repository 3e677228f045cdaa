/*
 * Downloads one album from "albums/<remote id>" and stores it locally, then adds the album's
 * transitions. manageAlbum scales the three time fields, converts the album to ContentValues,
 * attaches the current user's local id, and runs a factory command synchronously.
 * addTransitionsToAlbum then looks the album row up by mongoId, counts its items, and runs one
 * local-only command per transition. Request or storage exceptions go to onFault. A kill request
 * is honoured only after a run without an exception.
 */
package ru.cyvavo.together.download.commands.getdata;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.download.commands.BaseCommand;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.database.tables.AlbumTransition;
import ru.cyvavo.together.model.gson.GetAlbumDataResponse;
import ru.cyvavo.together.model.gson.album.AlbumResponse;
import ru.cyvavo.together.model.gson.album.recordchanges.TransitionChangeAtom;
import ru.cyvavo.together.utils.ConvertDataUtil;

public class GetAlbumDataRemoteCommand extends BaseCommand {

    /**
     * Server id of the album; the same value forms the path given to the base constructor.
     */
    private String albumRemoteId;

    public GetAlbumDataRemoteCommand(String albumRemoteID) {
        super("albums/" + albumRemoteID);
        this.albumRemoteId = albumRemoteID;
    }


    @Override
    protected void process() {
        super.process();
        // A null or empty id ends processing before any request is made.
        if (albumRemoteId == null || albumRemoteId.isEmpty()) {
            return;
        }

        String url = generateUrl();
        HttpClient httpclient = getHttpClient();
        HttpGet httpGet = createHttpGet(url);
        try {
            HttpResponse response = httpclient.execute(httpGet);
            GetAlbumDataResponse result = (GetAlbumDataResponse) getMappedResponse(response, GetAlbumDataResponse.class);
            // A null mapped result stores nothing and is not reported as a fault.
            if (result != null) {
                manageAlbum(result.album);
            }

        } catch (Exception e) {
            onFault(e);
            return;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        // Clears isRunning when the command was killed during the request.
        if (isKilled()) {
            TLog.d(this, "Force close command: get album info = " + method);
            isRunning = false;
        }
    }

    private void manageAlbum(AlbumResponse album) {
        if (album != null) {
            // -1 means no local user, and then no userID is added to the values.
            int userLocalId = model.auth.getUserLocalId();
            // Scales the fields in place on the response object, e.g. created 1.5 becomes 1500.0,
            // before conversion.
            album.created *= 1000d;
            album.updated *= 1000d;
            album.processed *= 1000d;
            ContentValues cv = ConvertDataUtil.convertAlbumResponse(album);
            if (userLocalId != -1) {
                cv.put("userID", userLocalId);
            }
            if (cv != null && cv.size() != 0) {
                // The same mongoId is given to the store command and later used to find the
                // album's local row.
                String mongoId = cv.getAsString("mongoId");
                IUploadCommand updateAlbum = CommandsFactory.getInstance().getCommand(
                        2,
                        1,
                        new AlbumData(cv, mongoId, null, true), null);
                // Runs synchronously, so the album row exists before addTransitionsToAlbum looks
                // it up by mongoId.
                updateAlbum.run();
                addTransitionsToAlbum(mongoId, album.effects);
            }
        }
    }

    private final void addTransitionsToAlbum(String albumMongoId, List<TransitionChangeAtom> data) {

        if (data != null) {
            // getAlbumLocalId yields -1 when no row matches; that value is used unchanged for the
            // count and for every transition.
            final int localId = getAlbumLocalId(albumMongoId);
            final int itemsCountInAlbum = getItemsCountInAlbum(localId);

            for (TransitionChangeAtom transitionChangeAtom : data) {
                AlbumTransition transition = new AlbumTransition();
                transition.setNeedReorderTransitions(false);
                // An index equal to the item count is stored as Integer.MAX_VALUE. Example: with 5
                // items, index 5 becomes MAX_VALUE and index 3 stays 3.
                if (itemsCountInAlbum == transitionChangeAtom.index) {
                    transition.setTransitionIndex(Integer.MAX_VALUE);
                } else {
                    transition.setTransitionIndex(transitionChangeAtom.index);
                }
                transition.setTransitionType(transitionChangeAtom.transition);
                AlbumData albumData = new AlbumData(localId, transition);
                albumData.setLocalOnly(true);
                IUploadCommand updateAlbumCommand = CommandsFactory.getInstance().getCommand(2, 18, albumData, null);
                updateAlbumCommand.run();
            }
        }
    }

    /**
     * Returns albumID, aliased as _id, from the first row with this mongoId. It returns -1 for a
     * null cursor, no rows or a stored -1. The cursor is closed on every path that opens one.
     */
    private final int getAlbumLocalId(String mongoID) {
        Cursor c = getContentResolver().query(Contract.ALBUM_CONTENT_URI,
                new String[]{"albumID as _id"},
                "mongoId=?",
                new String[]{mongoID}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int i = c.getInt(c.getColumnIndex("_id"));
                if (i != -1) {
                    c.close();
                    return i;
                }
            }
            c.close();
        }
        return -1;
    }

    private final int getItemsCountInAlbum(final int albumLocalID) {
        // Builds the album-items URI with an album_id query parameter; the count is the number of
        // rows the query returns.
        Uri queryUri = Uri.parse(Contract.CONTENT_URI_BY_ALBUM.toString())
                .buildUpon().appendQueryParameter("album_id", String.valueOf(albumLocalID)).build();
        Cursor c = getContentResolver().query(queryUri, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }


    @Override
    public String generateUrl() {
        return model.config.serverURL + method;
    }
}
