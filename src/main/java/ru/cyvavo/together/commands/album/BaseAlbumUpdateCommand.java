package ru.cyvavo.together.commands.album;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.enums.AlbumHttpFields;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.BaseResponse;
import ru.cyvavo.together.model.gson.album.recordchanges.AlbumRecordChanges;
import ru.cyvavo.together.model.gson.album.recordchanges.AlbumRecordChangesDeleteOnly;
import ru.cyvavo.together.model.gson.album.recordchanges.AlbumRecordChangesFull;
import ru.cyvavo.together.model.gson.album.recordchanges.AlbumRecordChangesInsertOnly;
import ru.cyvavo.together.model.gson.album.recordchanges.ChangeAtom;
import ru.cyvavo.together.model.gson.album.recordchanges.ImageChangeAtom;
import ru.cyvavo.together.model.gson.album.recordchanges.ItemsChanges;
import ru.cyvavo.together.model.gson.album.recordchanges.ItemsChangesAfter;
import ru.cyvavo.together.model.gson.album.recordchanges.ItemsChangesBefore;
import ru.cyvavo.together.model.gson.album.recordchanges.RecordChangeAtom;

/**
 * Sends album changes to the server as form fields: PUT albums/{mongoId} for an album the server
 * knows, POST albums for a new one. Failures that a later run may fix (no network, no session, no
 * connection, album not created remotely yet) set canBeDelayed.
 */
public abstract class BaseAlbumUpdateCommand extends BaseAlbumCommand {

    public BaseAlbumUpdateCommand() {
    }

    public BaseAlbumUpdateCommand(InternalData data, UploadCommandStatusCallback callbackHandler) {
        super(data, callbackHandler);
    }

    /**
     * PUT albums/{mongoId} with the fields. Local-only data counts as sent; success needs a parsed
     * reply without a message.
     */
    protected boolean updateAlbumRemote(List<NameValuePair> fields) {
        if (getLocalOnly()) {
            return true;
        }
        if (!checkRemoteReady()) {
            return false;
        }
        ensureAlbumMongoIdByLocalId();
        if (getAlbumMongoId() == null || getAlbumMongoId().isEmpty()) {
            TLog.w(this, "Album is not created on the server yet");
            canBeDelayed = true;
            return false;
        }
        BaseResponse result = sendAlbumForm(getHttpPut(getMethod() + "/" + getAlbumMongoId()), fields, BaseResponse.class);
        return result != null && result.message == null;
    }

    /**
     * Network and session must be usable; otherwise the command is marked delayable.
     */
    protected boolean checkRemoteReady() {
        if (!isNetworkSuitable()) {
            canBeDelayed = true;
            return false;
        }
        if (getSessionId() != null && getSessionId().equals("emptySession")) {
            TLog.e(this, "Session is not ready");
            canBeDelayed = true;
            return false;
        }
        return true;
    }

    /**
     * Sends the fields as a UTF-8 form and maps the reply; null when nothing usable came back.
     */
    protected <T extends BaseResponse> T sendAlbumForm(HttpEntityEnclosingRequestBase request, List<NameValuePair> fields, Class<T> gsonMap) {
        T result = null;
        try {
            request.setEntity(new UrlEncodedFormEntity(fields, HTTP.UTF_8));
            TLog.d(this, request.getMethod(), request.getURI());
            HttpResponse response = getHttpClient().execute(request);
            result = getMappedResponse(response, gsonMap);
            if (result != null && result.message != null) {
                TLog.e(this, "Error in responce: ", result.message, "rc:", result.rc);
            }
        } catch (HttpHostConnectException e) {
            TLog.e(this, "Http HostConnection Error: " + e);
            canBeDelayed = true;
        } catch (UnknownHostException e) {
            TLog.e(this, "Unknown host: " + e.getMessage());
            canBeDelayed = true;
        } catch (Exception e) {
            TLog.e(this, "Error: " + TLog.getStackTraceString(e));
        }
        return result;
    }

    /**
     * The change set as the form field items (JSON, app Gson). Missing server ids of its items and
     * anchors are filled in from the local rows first; items not on the server keep a null id.
     */
    protected NameValuePair getItemsField(AlbumRecordChanges changes) {
        fillServerIds(changes);
        return new BasicNameValuePair(AlbumHttpFields.ITEMS, app.gson.toJson(changes, AlbumRecordChanges.class));
    }

    private void fillServerIds(AlbumRecordChanges changes) {
        if (changes instanceof AlbumRecordChangesInsertOnly && ((AlbumRecordChangesInsertOnly) changes).insert != null) {
            for (ItemsChanges itemsChanges : ((AlbumRecordChangesInsertOnly) changes).insert) {
                fillServerIds(itemsChanges);
            }
        }
        if (changes instanceof AlbumRecordChangesDeleteOnly) {
            fillServerIds(((AlbumRecordChangesDeleteOnly) changes).delete);
        }
        if (changes instanceof AlbumRecordChangesFull) {
            fillServerIds(((AlbumRecordChangesFull) changes).delete);
        }
    }

    private void fillServerIds(ItemsChanges itemsChanges) {
        if (itemsChanges == null) {
            return;
        }
        if (itemsChanges.items != null) {
            for (ChangeAtom atom : itemsChanges.items) {
                fillServerId(atom);
            }
        }
        if (itemsChanges instanceof ItemsChangesAfter) {
            fillServerId(((ItemsChangesAfter) itemsChanges).after);
        }
        if (itemsChanges instanceof ItemsChangesBefore) {
            fillServerId(((ItemsChangesBefore) itemsChanges).before);
        }
    }

    private void fillServerId(ChangeAtom atom) {
        if (atom instanceof RecordChangeAtom && ((RecordChangeAtom) atom).id == null) {
            ((RecordChangeAtom) atom).id = findMongoId(Contract.RECORD_CONTENT_URI, "recordID as _id", atom.localId);
        } else if (atom instanceof ImageChangeAtom && ((ImageChangeAtom) atom).id == null) {
            ((ImageChangeAtom) atom).id = findMongoId(Contract.PHOTO_CONTENT_URI, "_id", atom.localId);
        }
    }

    /**
     * The server id of the item row, or null when the row is missing or not on the server.
     */
    private String findMongoId(Uri contentUri, String idColumn, int localId) {
        String mongoId = null;
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(contentUri, localId),
                new String[]{idColumn, "mongoID"}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                mongoId = c.getString(c.getColumnIndex("mongoID"));
            }
            c.close();
        }
        return mongoId;
    }
}
