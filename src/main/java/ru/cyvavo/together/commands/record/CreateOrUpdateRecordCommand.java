/*
 * Saves a broadcast record into the local content provider and creates or updates it on the
 * server, with run() choosing the path from the local record id (-1 when there is no local row)
 * and the server mongo id. The local save fills in the locality and geo row, writes the record row
 * with its owner's local user id, and then runs separate factory commands for tags and albums
 * keyed by the record id that the write set. A remote create posts form data and writes the
 * returned record back over the local row. A remote update sends a PUT to the method path plus the
 * mongo id and stores the server timestamp. Network and session failures set canBeDelayed, and
 * completeExecution reports both outcomes and may start an upload.
 */
package ru.cyvavo.together.commands.record;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.HttpHostConnectException;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.RecordData;
import ru.cyvavo.together.commands.data.TagData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.BaseResponse;
import ru.cyvavo.together.model.gson.record.CreateRecordResponse;
import ru.cyvavo.together.model.gson.record.ExtendedRecordGson;
import ru.cyvavo.together.service.TogetherUploadService;
import ru.cyvavo.together.utils.ConvertDataUtil;
import ru.cyvavo.together.utils.http.HttpUtil;
import ru.cyvavo.together.utils.location.GoogleLocationUtil;

/**
 * The record, ids, tag and album lists, preview flag and snapshot URL are shared state from
 * BaseRecordCommand, read and rewritten by every step below, so the order of calls inside each
 * path matters.
 */
public class CreateOrUpdateRecordCommand extends BaseRecordCommand

{
    public CreateOrUpdateRecordCommand() {
    }


    public CreateOrUpdateRecordCommand(InternalData internalData,
                                       UploadCommandStatusCallback callback) {
        super(internalData, callback);
        // The snapshot is stored here, before run(), so that createOrUpdateInternalRecord can put
        // the local snapshot URL into the record row.
        ensureBitmapIsStoredLocally();
    }


    @Override
    public void run() {
        super.run();

        Boolean localSuccess;
        Boolean remoteSuccess = true;
        // Four paths: no local id and no mongo id creates both copies; no local id but a mongo id
        // saves locally only; a known local id with a mongo id updates; a known local id with no
        // mongo id creates remotely.
        if (getRecordId() == -1) {
            if ((getMongoId() == null)||(getMongoId().isEmpty())) {
                TLog.d(this, "RecID and MongoID equals null: create local, remote and update local after all");
                // The local save comes first so that its insert sets the record id, which the
                // remote request then sends and which the server response later updates by
                // recordID.
                localSuccess = createOrUpdateBroadcastLocal();
                remoteSuccess = createBroadcastRemote();
                completeExecution(localSuccess, remoteSuccess);
            } else {
                TLog.d(this, "RecID null, MongoID "+getMongoId()+" : create local");
                localSuccess = createOrUpdateBroadcastLocal();
                // remoteSuccess keeps its initial true here because the record already has a
                // server id and no request is made.
                completeExecution(localSuccess, remoteSuccess);
            }

        } else {
            if (getMongoId() == null) {
                // Если идентификатор сервера не задан, но есть идентификатор локальной записи, то ищем его по локальному идентификатору
                getMongoIdByLocalID();
            }
            // The mongo id lookup may leave the id null or empty, so both cases fall through to a
            // remote create.
            if ((getMongoId() != null) && (!getMongoId().isEmpty())) {
                TLog.d(this, "RecID defined, MongoID defined: update broadcast");
                runBroadcastUpdate();
            } else {
                TLog.d(this, "RecID defined, MongoID null: create remote, then update local");
                localSuccess = createOrUpdateBroadcastLocal();
                remoteSuccess = createBroadcastRemote();
                completeExecution(localSuccess, remoteSuccess);
            }
        }
    }


    /**
     * Returns false only when there is no internal record; otherwise it returns true whatever the
     * sub-steps logged. Locality runs first so its value is in the record before conversion, and
     * the record row is written before tags and albums because they receive its id.
     */
    protected Boolean createOrUpdateBroadcastLocal() {
        Boolean success = false;
        TLog.d(this, "createOrUpdateBroadcastLocal");
        if (getInternalRecord() == null) {
            return false;
        }
        updateLocalLocality();
        createOrUpdateInternalRecord();
        updateLocalTags();
        updateLocalAlbums();

        success = true;
        return success;
    }

    /**
     * Three cases: a non-empty locality is used as is; otherwise exactly two coordinates are
     * reverse-geocoded, element 0 then element 1; otherwise both locality and coordinates are
     * cleared. If geocoding gives nothing, the coordinates are kept and the locality is left
     * unchanged.
     */
    protected void updateLocalLocality() {
        String locality = getInternalRecord().locality;
        if ((locality!=null)&&(!locality.isEmpty())) {
            connectWithGeoTag(locality);
        } else {
            if ((getInternalRecord().coordinates!=null)&&(getInternalRecord().coordinates.size()==2)) {
                // The lookup runs synchronously on the calling thread, so this command blocks
                // until it returns.
                locality = GoogleLocationUtil.getInstance().getLocalityInTheSameThread(
                        null,
                        getInternalRecord().coordinates.get(0),
                        getInternalRecord().coordinates.get(1));
                if ((locality!=null)&&(!locality.isEmpty())) {
                    connectWithGeoTag(locality);
                }
            } else {
                getInternalRecord().locality = null;
                getInternalRecord().coordinates = null;
            }
        }
    }

    /**
     * Writes the locality into the record, then looks for a geo row whose title equals it and
     * inserts one holding only that title when none matches; a null cursor skips both.
     */
    private void connectWithGeoTag(String locality) {
        if ((locality!=null) && (!locality.isEmpty())) {
            getInternalRecord().locality = locality;
            // Найти GeoID региона в локальной БД или создать его
            android.database.Cursor c = getContentResolver().query(Contract.GEO_CONTENT_URI,
                    new String[] {
                            "geoID as _id"
                    },
                    "title=?", new String[] { locality }, null);
            int geotagId = -1;
            if (c != null) {
                if (c.getCount() != 0) {
                    c.moveToFirst();
                    geotagId = c.getInt(c.getColumnIndex("_id"));
                    c.close();
                } else {
                    c.close();
                    ContentValues cv = new ContentValues();
                    cv.put("title", locality);
                    Uri insertedGeo = getContentResolver().insert(Contract.GEO_CONTENT_URI, cv);
                    geotagId = (int)ContentUris.parseId(insertedGeo);
                }
            }
        }
    }



    /**
     * The snapshot URL is added only when the preview changed and the URL is non-empty, so an
     * unchanged preview keeps the stored value. The owner's mongo id is mapped to a local userID,
     * and a row holding only that mongo id is inserted when no user matches.
     */
    private void createOrUpdateInternalRecord() {
        ContentValues cv = ConvertDataUtil.convertRecordResponse(getInternalRecord());
        if ((isPreviewChanged())&&(getLocalSnapshotUrl()!=null)&&(!getLocalSnapshotUrl().isEmpty())) {
            cv.put("snapshotLocalURL", getLocalSnapshotUrl());
        }
        String ownerMongoId = getInternalRecord().userMongoId;
        if ((ownerMongoId!=null)&&(!ownerMongoId.isEmpty())) {
            Cursor c = getContentResolver().query(Contract.USER_CONTENT_URI, new String[] {
                    "userID as _id",
                    "mongoID"
            },
                    "mongoID=?", new String[] { ownerMongoId }, null);
            if (c != null) {
                int userLocalId = -1;
                if (c.getCount() == 0) {
                    c.close();
                    ContentValues user = new ContentValues();
                    user.put("mongoID", ownerMongoId);
                    Uri inserteduser = getContentResolver().insert(Contract.USER_CONTENT_URI, user);
                    // When the insert returns null, userLocalId stays -1 and no userID is put, so
                    // the record keeps whatever owner the row already has.
                    if (inserteduser != null)
                        userLocalId = (int) ContentUris.parseId(inserteduser);
                } else {
                    c.moveToFirst();
                    userLocalId = c.getInt(c.getColumnIndex("_id"));
                    c.close();
                }
                if (userLocalId != -1) {
                    cv.put("userID", userLocalId);
                }
            }
        }
        insertOrUpdateRecordContentValues(cv);
    }

    /**
     * Chooses how to write: a known record id updates by recordID and never inserts; otherwise a
     * known mongo id updates by mongoID and inserts when no row matched; with neither id it
     * inserts. Any new row id becomes the record id, and empty values are ignored.
     */
    private void insertOrUpdateRecordContentValues(ContentValues recCv) {
        if ((recCv==null) || (recCv.size() ==0)) {
            return;
        }
        int locId = -1;
        if (getRecordId() != -1) {
            if (getContentResolver().update(Contract.RECORD_CONTENT_URI, recCv,
                    "recordID=?",
                    new String[] { String.valueOf(getRecordId()) }) == 0) {
                TLog.e(this, "Can't update record ContentValues");
            }
        } else if ((getMongoId() != null) && (!getMongoId().isEmpty())) {
            // mongoID is put into the values so that a row inserted here can be found by mongo id
            // later.
            recCv.put("mongoID", getMongoId());
            if (getContentResolver().update(Contract.RECORD_CONTENT_URI, recCv,
                                            "mongoID=?",
                    new String[] { getMongoId() }) == 0) {
                Uri result = getContentResolver().insert(Contract.RECORD_CONTENT_URI, recCv);
                locId = (int) ContentUris.parseId(result);
                if (locId != -1) {
                    setRecordId(locId);
                } else {
                    TLog.e(this, "Can't create record from ContentValues");
                }
            } else if (getRecordId()==-1) {
                android.database.Cursor c = getContentResolver().query(Contract.RECORD_CONTENT_URI, new String[]{
                                "recordID as _id"
                        },
                        "mongoID=?", new String[]{ getMongoId()}, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        locId = c.getInt(c.getColumnIndex("_id"));
                    }
                    c.close();
                }
                if (locId != -1) {
                    setRecordId(locId);
                }
            }
        } else {
            Uri result = getContentResolver().insert(Contract.RECORD_CONTENT_URI, recCv);

            locId = (int) ContentUris.parseId(result);
            if (locId != -1) {
                setRecordId(locId);
            } else {
                TLog.e(this, "Can't create record from ContentValues");
            }
        }
    }



    /**
     * A null list means the tags were not changed and nothing runs. An empty list, as used for
     * duplicate removal, is still passed on, and the command from codes 4 and 1 runs synchronously
     * with no callback.
     */
    protected void updateLocalTags() {
        if (getTagsList()!=null) {
            TLog.i(this, "Update tags for record: "+getTagsList());
            IUploadCommand uploadCommand = CommandsFactory
                    .getInstance()
                    .getCommand(
                            4,
                            1,
                            new TagData(getTagsList(), getRecordId()), null);
            uploadCommand.run();
        } else {
            // Значит теги не изменялись - ничего не предпринимаем
            TLog.i(this, "There are no tags with record.");
        }
    }

    /**
     * Same rule as tags: only a null list is skipped. Unlike tags, this command's callback is
     * passed to the album command.
     */
    protected void updateLocalAlbums() {
        if (getAlbumsList()!=null) {
            TLog.i(this, "Update albums for record: " + getAlbumsList().toString());
            AlbumData ad = new AlbumData();
            IUploadCommand uploadCommand = CommandsFactory
                    .getInstance()
                    .getCommand(
                            2,
                            4,
                            new AlbumData(getRecordId(), getAlbumsList()), callback);
            uploadCommand.run();
        } else {
            TLog.i(this, "There are no albums with record.");
        }
    }

    // Локально сохранить снэпшот записи
    private void ensureBitmapIsStoredLocally() {
        // Если картинка изменилась сохранить постер локально для дальнейшей отправки на сервер
        if ( (isPreviewChanged()) && (getBitmap() !=null) ) {
            // The command from codes 1 and 6 runs synchronously with the bitmap, and the local
            // snapshot URL is then read back from the RecordData it holds.
            IUploadCommand uploadCommand = CommandsFactory.getInstance().getCommand(
                    1,
                    6,
                    new RecordData(getRecordId(), getMongoId(), getBitmap(), true),
                    null
            );
            uploadCommand.run();
            setLocalSnapshotUrl(((RecordData)uploadCommand.getInternalData()).getLocalSnapshotUrl());
        }
        // The bitmap is dropped whether or not it was saved, so later steps use only the local
        // snapshot URL.
        clearBitmap();
    }


    /**
     * Checks run in order: local-only returns true; no suitable network or the "emptySession"
     * session id returns false with canBeDelayed set; a missing record returns false without it.
     */
    protected Boolean createBroadcastRemote() {
        TLog.d(this, "createBroadcastRemote");

        Boolean remoteSuccess = false;
        if( isLocalOnly()) {
            remoteSuccess = true;
            return remoteSuccess;
        }
        // Проверка, есть ли сеть
        if (!isNetworkSuitable())  {
            canBeDelayed=true;
            return remoteSuccess;
        }
        if (getInternalRecord() == null) {
            return false;
        }

        if ((getSessionId()!=null) && getSessionId().equals("emptySession")) {
            TLog.e(this, "Session is not ready");
            canBeDelayed=true;
            return false;
        }

        HttpClient httpclient = getHttpClient();
        HttpPost httpPost = getHttpPost();

        try {
            // The form fields come from the internal record plus the local record id set by the
            // earlier local save.
            List<NameValuePair> nameValuePairs = HttpUtil.getBroadcastNameValuePairs(getInternalRecord(), getRecordId());

            TLog.d(this, "NameValuePairs: ", Arrays.toString(nameValuePairs.toArray()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            TLog.d(this, "Post: " + httpPost.getURI());
            HttpResponse response = httpclient.execute(httpPost);
            CreateRecordResponse result = getMappedResponse(response, CreateRecordResponse.class);
            // A null mapped response leaves remoteSuccess false and canBeDelayed unchanged.
            if (result == null) {
            } else if (result.record != null) {
                // Все прошло замечательно. Запись обновлена удаленно. Осталось только обновить локальные данные
                result.record.created = result.record.created *1000;
                result.record.updated = result.record.updated *1000;
                result.record.processed = result.record.processed *1000;
                // The server record replaces the internal one, so the local write below stores
                // server values; the mongo id is replaced only when the response has one.
                setInternalRecord(result.record);
                if (result.record.mongoId!=null) {
                    setMongoId(result.record.mongoId);
                }
                remoteSuccess = true;
                // The record id is already known from the local save, so this write updates that
                // row by recordID.
                createOrUpdateInternalRecord();// Обновить локальные данные
                uploadPreviewAfterRemoteOperation();// Выгрузить постер, если нужно
            } else {
                if (result.message!=null) {
                    TLog.e(this, "No record data in responce: "+result.message);
                }
                // Обработать ошибочные ситуации. Например, дублирование записи
                if ((result.rc != 0)&&(result.rc==614)) {
                    TLog.d(this,"Removing duplicate");
                    // 1. Очистить теги
                    setTagsList(new ArrayList<>());
                    updateLocalTags();
                    // 2. Очистить альбомы
                    setAlbumsList(new ArrayList<>());
                    updateLocalAlbums();
                    // 3. Удалить запись
                    IUploadCommand uploadCommand = CommandsFactory
                            .getInstance()
                            .getCommand(
                                    1,
                                    4,
                                    new RecordData(getRecordId(), getMongoId(), true), null);
                    uploadCommand.run();
                }
            }
        } catch (HttpHostConnectException e) {
            TLog.e(this, "HttpHostConnectException while writing to portal: "+e.getMessage());
            canBeDelayed=true;
        } catch (UnknownHostException e) {
            TLog.e(this, "UnknownHostException: "+e.getMessage());
            canBeDelayed=true;
        } catch (ClientProtocolException e) {
            TLog.e(this, "ClientProtocolException while writing to portal: "+e.getMessage());
        } catch (IOException e) {
            TLog.e(this, "IOException while writing to portal: "+e.getMessage());
        } catch (java.sql.SQLException ex) {
            TLog.e(this, "SQLException while writing to portal: "+ex.getMessage());
        }

        return remoteSuccess;
    }


    /**
     * Loads the local row by record id; a null cursor or missing row sets both results false and
     * skips all writes.
     */
    protected void runBroadcastUpdate() {
        TLog.d(this, "runBroadcastUpdate");
        Boolean localSuccess = true;
        Boolean remoteSuccess = true;
        android.database.Cursor c = getContentResolver().query(ContentUris.withAppendedId(Contract.RECORD_CONTENT_URI,getRecordId()),
                null,
                null, null, null);
        ContentValues cv=null;
        if (c != null) {
            if (c.moveToFirst()) {
                cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, cv);
            } else {
                localSuccess = false;
                remoteSuccess = false;
            }
            c.close();
        } else {
            localSuccess = false;
            remoteSuccess = false;
        }
        if (cv!=null) {
            ExtendedRecordGson rec = ConvertDataUtil.convertRecordContentValues(cv);
            if (rec!=null) {
                // Example: stored 1500 and internal 1500 saves locally and updates remotely;
                // stored 1500 and internal 0 does both; stored 1500 and internal 1400 saves
                // locally only, with remoteSuccess left true.
                double storedUpdateValue = rec.updated;
                if (getInternalRecord() == null) {
                    // InternalRecord == null: берем данные локальной записи и обновляем удаленную запись
                    localSuccess = true;
                    // The local row becomes the record, so the local write is skipped and only the
                    // server copy is updated from it.
                    setInternalRecord(rec);
                    remoteSuccess = updateBroadcastRemote();
                } else {
                    double internalUpdateValue = getInternalRecord().updated;
                    if (storedUpdateValue == internalUpdateValue) {
                        TLog.d(this, "Update property of the current record equals Update property of the same local record. Update Remote record.");
                        // storedUpdateValue == internalUpdateValue: обновить локальную и удаленную запись
                        localSuccess = createOrUpdateBroadcastLocal();
                        remoteSuccess = updateBroadcastRemote();
                    } else {
                        TLog.d(this, "Update property of the current record doesn't equal Update property of the same local record. Update Local record.");
                        // storedUpdateValue != internalUpdateValue: обновить локальные данные,
                        // удаленную запись обновить только если internalUpdateValue == 0
                        localSuccess = createOrUpdateBroadcastLocal();
                        if (internalUpdateValue == 0) {
                            remoteSuccess = updateBroadcastRemote();
                        }
                    }
                }
            }
        }

        completeExecution(localSuccess, remoteSuccess);
    }


    /**
     * Uses the same local-only, network and session gates as the create, and a missing mongo id
     * also returns false with canBeDelayed set, since the PUT path needs it.
     */
    protected Boolean updateBroadcastRemote() {
        Boolean remoteSuccess = false;
        if( isLocalOnly()) {
            remoteSuccess = true;
            return remoteSuccess;
        }

        TLog.d(this, "Update broadcast remote...");

        // Проверка, есть ли сеть
        if (!isNetworkSuitable())  {
            canBeDelayed=true;
            return remoteSuccess;
        }

        if ((getSessionId()!=null) && getSessionId().equals("emptySession")) {
            TLog.e(this, "Session is not ready");
            canBeDelayed=true;
            return false;
        }

        if ((getMongoId()==null)||(getMongoId().isEmpty())) {
            canBeDelayed=true;
            return false;
        }

        try {
            HttpClient defaultHttpCLient = getHttpClient();
            // The request URL is the method path followed by "/" and the mongo id.
            HttpPut httpPut = getHttpPut(getMethod()+"/"+getMongoId());

            List<NameValuePair> params = HttpUtil.getBroadcastNameValuePairs(getInternalRecord(), getRecordId());
            httpPut.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            TLog.d(this, "Put: " + httpPut.getURI());
            HttpResponse response = defaultHttpCLient.execute(httpPut);
            BaseResponse result = getMappedResponse(response, BaseResponse.class);
            // A non-zero ts counts as success; ts times 1000 is converted and written as the
            // record's updated value through the record-id update path.
            if (result == null) {
            } else if (result.ts !=0) {
                // Все прошло замечательно.
                ContentValues cv = new ContentValues();
                cv.put("updated", ConvertDataUtil.convertServersideDate((long) (result.ts*1000)));
                insertOrUpdateRecordContentValues(cv);
                remoteSuccess = true;
                uploadPreviewAfterRemoteOperation();// Выгрузить постер, если нужно
            } else {
                if (result.message!=null) {
                    TLog.e(this, "No timestamp data in responce: ", result.message);
                }
                if (result.errors!=null) {
                    TLog.e(this, "Errors: ", result.errors.toString());
                }
            }
        }  catch (HttpHostConnectException e) {
            TLog.e(this, "Error when updateRecordRemove: "+e.getMessage());
            canBeDelayed=true;
        } catch (UnknownHostException e) {
            TLog.e(this, "Error when updateAlbumRemove: "+e.getMessage());
            canBeDelayed=true;
        } catch (Exception ex) {
            TLog.e(this, "Error when updateRecordRemove: "+ex.getMessage() + TLog.getStackTraceString(ex));
        }

        return remoteSuccess;
    }

    /**
     * Runs only when the preview changed. The upload goes to the bound service when a binding is
     * acquired, otherwise the command from codes 1 and 6 runs directly with this callback;
     * releaseBinding is called in both cases.
     */
    private void uploadPreviewAfterRemoteOperation() {
        if (isPreviewChanged()) {// Постер запси изменился. Его нужно загрузить на сервер
            TogetherUploadService bindedService = app.acquireBinding();
            if (bindedService != null) {
                // Если есть открытое соединение, передаем задание на выгрузку внутрь сервиса по соединению.
                // Если открытого соединения нет, то выгрузку отправляем напрямую.
                bindedService.uploadData(1, 6, new RecordData(getRecordId(), getMongoId(), getLocalSnapshotUrl()));
            } else {
                IUploadCommand cmd = CommandsFactory.getInstance().getCommand(1, 6,
                        new RecordData(getRecordId(), getMongoId(), getLocalSnapshotUrl()), callback);
                cmd.run();
            }
            app.releaseBinding();
        }
    }

    @Override
    protected void completeExecution(Boolean localSuccess, Boolean remoteSuccess){
        super.completeExecution(localSuccess, remoteSuccess);

        // Выгрузка сразу после локального сохранения
        if (getUploadAfterSave() && (remoteSuccess)) {
            setUploadAfterSave(false);
            // The upload starts for the record id that the local save set, and then the album list
            // is ensured and connected albums are checked out.
            app.uploadingController.start(getRecordId(), true);
            ensureAlbumsList();
            checkoutConnectedAlbums();
        }
    }

    @Override
    public int getCommandActionType() {
        // Returns the fixed action type 3 for this command.
        return 3;
    }


}
