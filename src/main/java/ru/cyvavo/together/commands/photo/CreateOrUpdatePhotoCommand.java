/*
 * Synchronizes one photo between the local content provider and the remote server. The constructor
 * saves the command's bitmap to a file, then run() resolves the local row id (by local URL) and
 * the remote mongo id (by local row). From what it finds, run() creates the photo locally and
 * remotely, updates it, or writes it only locally. Every local row write goes through
 * insertOrUpdatePhotoContentValues, followed by linking the photo into the command's album. Remote
 * create posts a multipart request and remote update puts multipart or form data, both uploading a
 * temporary snapshot copy that is deleted afterwards and setting canBeDelayed on network or
 * session failures.
 */
package ru.cyvavo.together.commands.photo;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.image.CreatePhotoResponse;
import ru.cyvavo.together.model.gson.image.GetImageUrlResponse;
import ru.cyvavo.together.model.gson.image.ImageResponse;
import ru.cyvavo.together.utils.ContentResolverUtils;
import ru.cyvavo.together.utils.ConvertDataUtil;
import ru.cyvavo.together.utils.FileUtils;
import ru.cyvavo.together.utils.bimap.BitmapUtils;

public class CreateOrUpdatePhotoCommand extends BasePhotoCommand
{
    /**
     * Path, relative to external storage, of the copy made by createFileBody for upload;
     * deleteTempSnapshot removes that file and does nothing while this is null.
     */
    private String tempSnapshotName;
    /**
     * EXIF orientation recorded by resizeImageIfNesassary and passed on when createFileBody writes
     * the upload copy; it stays 0 when no resize has run in this command, as on the runPhotoUpdate
     * path that skips the local write.
     */
    private int orientation;
    
    public CreateOrUpdatePhotoCommand(InternalData data, UploadCommandStatusCallback callback)
    {
        super(data, callback);
        // Runs during construction, so the bitmap is already on disk and the local URL set before
        // run() reads them; the boolean result is not checked here.
        storeBitmap();
    }

    @Override
    public void run()
    {
        // Both flags start true so a branch that performs only one side still reports success for
        // the side it skipped.
        Boolean localSuccess = true;
        Boolean remoteSuccess = true;
        
        // try to find photo by local uri
        if(getPhotoId() == -1)
        {
            // A photo id of -1 means no local row is known yet; a lookup by local file path may
            // fill it in along with the internal image.
            findPhotoByLocalUrl();
        }

        // Decision table: no local row but a remote id means only a local write; neither id means
        // a local write followed by a remote create; a local row with a remote id means
        // runPhotoUpdate; a local row without a remote id means a local write followed by a remote
        // create.
        if(getPhotoId() == -1)
        {
            // local id is empty
            if(getMongoId() != null && !getMongoId().isEmpty())
            {
                TLog.d(this, "Local Id is empty, Remote exists. Create/Update locally");
                // The remote side is not contacted here, so remoteSuccess stays true.
                localSuccess = createOrUpdatePhotoLocal();
                completeExecution(localSuccess, remoteSuccess);
            }
            else
            {
                TLog.d(this, "Local and remote Ids are empty");
                localSuccess = createOrUpdatePhotoLocal();
                remoteSuccess = createPhotoRemote();
                completeExecution(localSuccess, remoteSuccess);
            }
        }
        else
        {
            // LocalID exists - find remote
            if(getMongoId() == null)
            {
                // Only a null mongo id triggers this lookup; an empty string is kept as is and
                // falls into the create branch below.
                findMongoIdByLocalId(getPhotoId());
            }
            
            if(getMongoId() != null && !getMongoId().isEmpty())
            {
                TLog.d(this, "Both Local and remote Ids exist. Update.");
                // runPhotoUpdate calls completeExecution itself, so this branch does not call it.
                runPhotoUpdate();
            }
            else
            {
                TLog.d(this, "LocalId exists, remote is empty. Create photo remote.");
                // The local write runs before the remote create so the row and its photo id exist
                // when the server response is written back by createOrUpdateInternalPhoto.
                localSuccess = createOrUpdatePhotoLocal();
                remoteSuccess = createPhotoRemote();
                completeExecution(localSuccess, remoteSuccess);
            }
        }
    }
    
    private void findPhotoByLocalUrl()
    {
        String localUrl = null;
        // A duration of -1 marks that the caller supplied none; only a positive value captured
        // here is copied onto the row loaded from the database.
        float duration = -1;
        
        // An internal image takes precedence; the command's own local URL is used only when there
        // is no internal image at all, not when the image lacks a path.
        if(getInternalImage() != null)
        {
            duration = getInternalImage().duration;
            
            if(getInternalImage().imageLocalUrl != null)
            {
                localUrl = getInternalImage().imageLocalUrl;
            }
        }
        else if(getLocalUrl() != null)
        {
            localUrl = getLocalUrl();
        }
        
        if(localUrl != null && !localUrl.isEmpty())
        {
            // Matches the stored local path exactly; the path form must be identical to the one
            // saved in snapshotLocalURL.
            Cursor c = getContentResolver().query(Contract.PHOTO_CONTENT_URI, null, "snapshotLocalURL=?", new String[]{localUrl}, null);
            
            if(c!=null)
            {
                // Only exactly one match is accepted; zero or several matches leave the photo id
                // at -1 so run() treats the photo as new locally.
                if(c.getCount() == 1)
                {
                    c.moveToFirst();
                    ContentValues cv = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, cv);
                    // The stored row becomes the internal image, replacing whatever the caller
                    // passed in, except for the local path, local id and a positive duration
                    // restored below.
                    ImageResponse img = ConvertDataUtil.convertImageContentValues(cv);
                    img.imageLocalUrl = localUrl;
                    img.localId = c.getInt(c.getColumnIndex("_id"));
                    
                    if(duration > 0)
                    {
                        // For example, a caller duration of 3.5 overrides the stored value, while
                        // the default -1 or 0 keeps the stored duration.
                        img.duration = duration;
                    }
                    
                    setPhotoId(img.localId);
                    setInternalImage(img);
                    TLog.d(this, "Image found by local path");
                }
                
                c.close();
            }
        }
    }
    
    /**
     * Reads the mongoID column of the row with the given local id and stores it both as the
     * command's mongo id and on the internal image; -1 skips the query and returns null.
     */
    private String findMongoIdByLocalId(int localId)
    {
        String mongoId = null;

        if(localId != -1)
        {
            // ContentUris.withAppendedId addresses a single row, so at most the first row is read.
            Cursor c = getContentResolver().query(ContentUris.withAppendedId(Contract.PHOTO_CONTENT_URI, localId), null, null, null, null);
            
            if(c != null)
            {
                if(c.moveToFirst())
                {
                    mongoId = c.getString(c.getColumnIndex("mongoID"));
                    setMongoId(mongoId);
                    
                    if(getInternalImage() != null) 
                    {
                        getInternalImage().mongoId = mongoId;
                    }
                }
                c.close();
            }
        }
        
        return mongoId;
    }
    
    private Boolean createOrUpdatePhotoLocal()
    {
        Boolean success = true;
        TLog.d(this, "createOrUpdatePhotoLocal");
        // Resizing runs before the null check, so the file at the local URL is resized and its
        // orientation recorded even when there is no image entity to store.
        resizeImageIfNesassary();
        
        // if no photo entity set, make nothing
        if(getInternalImage() == null)
        {
            // In both branches the method returns true; a failed insert or update is only logged
            // further down.
            success = true;
        }
        else // if photo exists, create or update it
        {
            // The photo row is written before the album link because updatePhotoAlbums needs the
            // photo id that an insert may have just assigned.
            createOrUpdateInternalPhoto();
            updatePhotoAlbums();
        }
        
        return success;
    }
    
    private void createOrUpdateInternalPhoto()
    {
        if(getInternalImage() != null)
        {
            // Builds the column set from the internal image; the owner's local user id is added
            // below when it can be resolved.
            ContentValues cv = ConvertDataUtil.convertPhotoResponse(getInternalImage());
            
            // The new local file path is written only when the preview changed, so an unchanged
            // preview keeps the stored snapshotLocalURL.
            if(isPreviewChanged() && getLocalUrl() != null && !getLocalUrl().isEmpty())
            {
                cv.put("snapshotLocalURL", getLocalUrl());
                getInternalImage().imageLocalUrl = getLocalUrl();
            }
                
            String ownerMongoId = getInternalImage().userMongoId;
            
            if(ownerMongoId != null && !ownerMongoId.isEmpty())
            {
                // The projection aliases userID as _id, so the owner's local id is read from the
                // _id column below.
                Cursor c = getContentResolver().query(Contract.USER_CONTENT_URI, 
                        new String[]{"userID as _id", "mongoID"}, 
                        "mongoID=?", 
                        new String[]{ownerMongoId}, 
                        null);

                if(c != null)
                {
                    int userLocalId = -1;
                    
                    // A missing owner gets a stub user row holding only its mongo id, so the photo
                    // can still reference a local user id.
                    if(c.getCount() == 0) 
                    {
                        // user not found. Create User with mongoId
                        c.close();
                        
                        ContentValues user = new ContentValues();
                        user.put("mongoID", ownerMongoId);
                        Uri inserteduser = getContentResolver().insert(Contract.USER_CONTENT_URI, user);
                        
                        if(inserteduser != null)
                        {
                            userLocalId = (int)ContentUris.parseId(inserteduser);
                        }
                    }
                    else
                    {
                        c.moveToFirst();
                        userLocalId = c.getInt(c.getColumnIndex("_id"));
                        c.close();
                    }
                    
                    // userID is set only when the owner was found or inserted; otherwise the
                    // column is left as the converter produced it.
                    if(userLocalId != -1)
                    {
                        cv.put("userID", userLocalId);
                    }
                }
            }

            insertOrUpdatePhotoContentValues(cv);
        }
    }
    
    /**
     * Writes photo columns by one of three keys: an update by local id when known, an upsert by
     * mongo id when present, otherwise a plain insert; any insert that yields an id sets it as the
     * photo id.
     */
    private void insertOrUpdatePhotoContentValues(ContentValues cv)
    {
        // A null or empty set of values returns at once without touching the provider.
        if(cv == null || cv.size() == 0)
        {
            return;
        }
        
        // With a known local id the row is only updated, never inserted; zero affected rows is
        // logged and nothing else happens.
        if(getPhotoId() != -1)
        {
            if(getContentResolver().update(Contract.PHOTO_CONTENT_URI, cv, "_id=?",
                    new String[]{String.valueOf(getPhotoId())}) == 0)
            {
                TLog.e(this, "Can't update photo ContentValues");
            }
        }
        else if(getMongoId() != null && !getMongoId().isEmpty())
        {
            // The mongo id is written into the values so that an insert in the fallback below
            // carries it too.
            cv.put("mongoID", getMongoId());
            
            if(getContentResolver().update(Contract.PHOTO_CONTENT_URI, cv, "mongoID=?",
                    new String[]{getMongoId()}) == 0)
            {
                // The update matched no row, so the photo is inserted and the new row id becomes
                // the photo id.
                Uri insertedUri = getContentResolver().insert(Contract.PHOTO_CONTENT_URI, cv);
                // A null insert result maps to -1, which is treated as failure.
                int locId = insertedUri != null ? (int)ContentUris.parseId(insertedUri) : -1;
                
                if(locId != -1)
                {
                    setPhotoId(locId);
                }
                else
                {
                    TLog.e(this, "Can't create photo from ContentValues");
                }
            }
            else
            {
                //updated by mongoId
                if(getPhotoId() == -1)
                {
                    // The update by mongo id succeeded but left the photo id unknown, so the
                    // matching row's local id is read back to keep later album linking working.
                    Cursor c = getContentResolver().query(Contract.PHOTO_CONTENT_URI, new String[]{"_id"}, 
                            "mongoID=?", new String[]{getMongoId()}, null);
                    
                    if(c!=null)
                    {
                        if(c.moveToFirst())
                        {
                            int locId = c.getInt(c.getColumnIndex("_id"));
                            
                            if(locId != -1)
                            {
                                setPhotoId(locId);
                            }
                        }
                        c.close();
                    }
                }
            }
        }
        else
        {
            // With neither id known, the values are inserted as a new row.
            Uri insertedUri = getContentResolver().insert(Contract.PHOTO_CONTENT_URI, cv);
            int locId = insertedUri != null ? (int)ContentUris.parseId(insertedUri) : -1;
            if(locId != -1)
            {
                setPhotoId(locId);
            }
            else
            {
                TLog.e(this, "Can't create photo from ContentValues");
            }
        }
    }
    
    private void updatePhotoAlbums()
    {
        // Linking needs both an album and a local photo id; without either the method returns
        // without writing anything.
        if(getAlbum() != null && getPhotoId() != -1)
        {
            // find album local id
            int albId = ContentResolverUtils.getAlbumIdByShortAlbum(getContentResolver(), getAlbum(), callback);

            if(albId != -1)
            {
                // find record count in album (for order index)
                int albumCount = 0;
                
                // Builds the album's photo-list URI with album_id as a query parameter; the number
                // of rows it returns becomes the new link's position.
                Uri.Builder uribuilder = Uri.parse(Contract.CONTENT_URI_BY_ALBUM.toString()).buildUpon();
                uribuilder.appendQueryParameter("album_id", String.valueOf(albId));
               
                Cursor countCursor = getContentResolver().query(uribuilder.build(), null, null, null, null);
                
                if(countCursor != null)
                {
                    // For example, an album that already holds 3 photos gives order_in_album 3,
                    // placing this photo after them when indexes start at 0.
                    albumCount = countCursor.getCount();
                    countCursor.close();
                }
                
                // find photo album link
                ContentValues photoAlbum = null;
                Cursor c = getContentResolver().query(Contract.PHOTO_ALBUM_CONTENT_URI, null, 
                        "photoID=? and albumID=?", 
                        new String[]{String.valueOf(getPhotoId()), String.valueOf(albId)}, null);
                
                if(c != null)
                {
                    // A link already present for this photo and album is left untouched, so
                    // repeated runs do not create duplicates or change its order.
                    if(c.getCount() == 0)
                    {
                        // create
                        photoAlbum = new ContentValues();
                        photoAlbum.put("albumID", albId);
                        photoAlbum.put("photoID", getPhotoId());
                        photoAlbum.put("order_in_album", albumCount);
                    }
                    
                    c.close();
                }
                
                if(photoAlbum != null)
                {
                    Uri inserturi = getContentResolver().insert(Contract.PHOTO_ALBUM_CONTENT_URI, photoAlbum);
                    
                    if(inserturi != null)
                    {
                        TLog.d(this, "PhotoAlbum connection was successfully created");
                    }
                }
            }
        }
    }
    
    /**
     * Reconciles a photo that has both a local row and a remote id by comparing the stored updated
     * value with the incoming image's value, then reports both outcomes through completeExecution.
     */
    private void runPhotoUpdate()
    {
        TLog.d(this, "runPhotoUpdate");
        Boolean localSuccess = true;
        Boolean remoteSuccess = true;
        
        //get local stored photo
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(Contract.PHOTO_CONTENT_URI, getPhotoId()), null, null, null, null);
        ContentValues cv = null;
        
        if(c != null)
        {
            if(c.moveToFirst())
            {
                cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, cv);
            }
            else
            {
                // The row for the photo id no longer exists; with cv left null nothing is written
                // and both outcomes stay true.
                localSuccess = true;
                remoteSuccess = true;
            }
            
            c.close();
            
            if(cv != null)
            {
                ImageResponse img = ConvertDataUtil.convertImageContentValues(cv);
                
                if(img != null)
                {
                    double storedUpdateValue = img.updated;
                    
                    // With no incoming image, the stored row itself is pushed to the server and
                    // the local row is left as it is.
                    if(getInternalImage() == null)
                    {
                        localSuccess = true;

                        setInternalImage(img);
                        remoteSuccess = updatePhotoRemote();
                    }
                    else
                    {
                        double internalUpdateValue = getInternalImage().updated;
                        
                        // Equal updated values write the incoming data locally and push it
                        // remotely; for example stored 5000 and incoming 5000 take this branch.
                        if(storedUpdateValue == internalUpdateValue)
                        {
                            TLog.d(this, "Update property of the current photo equals Update property of the same local photo. Update Remote photo.");
                            localSuccess = createOrUpdatePhotoLocal();
                            remoteSuccess = updatePhotoRemote();
                        }
                        else
                        {
                            TLog.d(this, "Update property of the current photo doesn't equal Update property of the same local photo. Update Local photo.");
                            // Differing values still write the incoming image locally; for example
                            // stored 5000 and incoming 7000 update only the local row.
                            localSuccess = createOrUpdatePhotoLocal();
                            
                            // An incoming updated value of 0 is also pushed remotely; for example
                            // stored 5000 and incoming 0 do both writes.
                            if(internalUpdateValue == 0)
                            {
                                remoteSuccess = updatePhotoRemote();
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // A null cursor is the only case reported as failure on both sides.
            localSuccess = false;
            remoteSuccess = false;
        }
        
        completeExecution(localSuccess, remoteSuccess);
    }
    
    /**
     * Uploads the photo file with its title, effects, duration and album id as a multipart POST,
     * then stores the server's photo record locally; returns true on success or for local-only
     * commands, and false otherwise.
     */
    private Boolean createPhotoRemote()
    {
        TLog.d(this, "CreatePhotoRemote");
        Boolean isSuccess = false;
        
        // Local-only commands skip the server entirely and report remote success.
        if(isLocalOnly())
        {
            return true;
        }
            
        if(isNetworkSuitable())
        {
            // The request proceeds when the session id is null or is anything other than the
            // literal "emptySession"; that literal marks the session as not ready.
            if(getSessionId() == null || !getSessionId().equals("emptySession"))
            {
                // Without an internal image or a local URL nothing is sent and false is returned
                // without setting canBeDelayed.
                if(getInternalImage() != null && getLocalUrl() != null && !getLocalUrl().isEmpty())
                {
                    HttpClient httpclient = getHttpClient();
                    HttpPost httpPost = getHttpPost();

                    HttpResponse response = null;
                    
                    // Catch order matters: HttpHostConnectException, UnknownHostException and
                    // ClientProtocolException are all IOException subclasses, so they must come
                    // before the IOException handler to be told apart.
                    try 
                    {
                        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                        
                        // The upload uses a rotated copy written by createFileBody, not the
                        // original file at the local URL.
                        FileBody image = createFileBody(getLocalUrl());
                        
                        if(image != null)
                        {
                            multipartEntity.addPart("file", image);
                        }
                        else
                        {
                            TLog.e(this, "Can't create file body from snapshot: ", getLocalUrl());
                            return false;
                        }
                        
                        if(getInternalImage().title != null && !getInternalImage().title.isEmpty())
                        {
                            multipartEntity.addPart("title", new StringBody(getInternalImage().title));
                        }
                        
                        if(getInternalImage().effects != null && !getInternalImage().effects.isEmpty())
                        {
                            // Only "zoom" as the first effect is sent by name; any other first
                            // effect, and a missing or empty list, sends an empty effects field.
                            if("zoom".equals(getInternalImage().effects.get(0)))
                            {
                                multipartEntity.addPart("effects", new StringBody(getInternalImage().effects.get(0)));
                            }
                            else
                            {
                                multipartEntity.addPart("effects", new StringBody(""));
                            }
                        }
                        else
                        {
                            multipartEntity.addPart("effects", new StringBody(""));
                        }

                        // A duration of exactly 0.0 omits the field.
                        if(getInternalImage().duration != 0.0)
                        {
                            multipartEntity.addPart("duration", new StringBody(String.valueOf(getInternalImage().duration)));
                        }
                        
                        if(getAlbum() != null && getAlbum().mongoId != null && !getAlbum().mongoId.isEmpty())
                        {
                            multipartEntity.addPart("album_ids", new StringBody(getAlbum().mongoId));
                        }
                        
                        httpPost.setEntity(multipartEntity);
                        response = httpclient.execute(httpPost);

                        // A null mapped response deletes the temporary copy and returns false at
                        // once.
                        CreatePhotoResponse result = (CreatePhotoResponse) getMappedResponse(response, CreatePhotoResponse.class);
                        
                        if(result != null)
                        {
                            if(result.photo != null)
                            {
                                // server timestamps are in seconds
                                result.photo.created *= 1000;
                                result.photo.updated *= 1000;
                                // The server copy replaces the internal image after both
                                // timestamps are scaled, for example an updated value of 12.5
                                // becomes 12500; the server's mongo id is then stored when
                                // present.
                                setInternalImage(result.photo);
                                
                                if(result.photo.mongoId != null)
                                {
                                    setMongoId(result.photo.mongoId);
                                }
                                
                                // Writes the server's values into the local row using the current
                                // photo id or the new mongo id.
                                createOrUpdateInternalPhoto();
                                isSuccess = true;
                                
                                if(getAlbum() != null && getAlbum().mongoId != null && !getAlbum().mongoId.isEmpty())
                                {
                                    // After a successful upload the album with this mongo id is
                                    // handed to the download manager's checkoutAlbum.
                                    app.downloadManager.checkoutAlbum(getAlbum().mongoId);
                                }
                            }
                            else if(result.message != null)
                            {
                                // A response without a photo leaves the result false; canBeDelayed
                                // is not set.
                                TLog.e(this, "No photo data in response: " + result.message);
                            }
                        }
                        else
                        {
                            deleteTempSnapshot();
                            return false;
                        }
                    } 
                    catch (HttpHostConnectException hhEx)
                    {
                        TLog.e(this, "HttpHostConnectException while writing to portal: " + hhEx.getMessage());
                        // Connection and unknown-host failures mark the command as retryable
                        // later; protocol and other I/O errors do not.
                        this.canBeDelayed = true;
                    }
                    catch (UnknownHostException hEx)
                    {
                        TLog.e(this, "UnknownHostException when updateAlbumRemove: " + hEx.getMessage());
                        this.canBeDelayed = true;
                    }
                    catch (ClientProtocolException cpEx)
                    {
                        TLog.e(this, "ClientProtocolException while writing to portal: " + cpEx.getMessage());
                    } 
                    catch (IOException ioEx)
                    {
                        TLog.e(this, "IOException while writing to portal: " + ioEx.getMessage());
                    } 
                    
                    // Reached after success and after every caught exception, so the temporary
                    // copy is removed in those cases.
                    deleteTempSnapshot();
                }
            }
            else
            {
                TLog.e(this, "Session is not ready");
                this.canBeDelayed = true;
            }
        }
        else
        {
            // An unsuitable network marks the command as retryable and returns false.
            this.canBeDelayed = true;
        }
        
        return isSuccess;
    }
    
    /**
     * Pushes changes for a photo that already has a remote id with a PUT to the command's method
     * path plus that id, then writes the returned timestamp and image URLs into the local row.
     */
    private Boolean updatePhotoRemote()
    {
        TLog.d(this, "Update photo remote");
        Boolean isSuccess = false;
        
        if(isLocalOnly())
        {
            return true;
        }
            
        if(isNetworkSuitable())
        {
            if(getSessionId() == null || !getSessionId().equals("emptySession"))
            {
                // Unlike createPhotoRemote, a missing mongo id here marks the command as
                // retryable.
                if(getMongoId() != null && !getMongoId().isEmpty())
                {
                    HttpClient httpClient = getHttpClient();
                    
                    // For example, a method path of "photos" and a mongo id "abc" give
                    // "photos/abc".
                    HttpPut httpPut = getHttpPut(getMethod() + "/" + getMongoId());

                    HttpResponse response = null;
                    try 
                    {
                        // A changed preview re-uploads the file as multipart; otherwise only the
                        // text fields are sent as a UTF-8 URL-encoded form.
                        if(isPreviewChanged())
                        {
                            MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                            FileBody image = createFileBody(getLocalUrl());
                            
                            if(image != null)
                            {
                                multipartEntity.addPart("file", image);
                            }
                            else
                            {
                                TLog.e(this, "Can't create file body from snapshot: ", getLocalUrl());
                                return false;
                            }
                            
                            if(getInternalImage().title != null && !getInternalImage().title.isEmpty())
                            {
                                multipartEntity.addPart("title", new StringBody(getInternalImage().title));
                            }
                            
                            if(getInternalImage().duration != 0.0)
                            {
                                multipartEntity.addPart("duration", new StringBody(String.valueOf(getInternalImage().duration)));
                            }
                            
                            if(getAlbum() != null && getAlbum().mongoId != null && !getAlbum().mongoId.isEmpty())
                            {
                                multipartEntity.addPart("album_ids", new StringBody(getAlbum().mongoId));
                            }
                            
                            // Effects follow the same rule as in createPhotoRemote: only a first
                            // effect of "zoom" is sent by name, anything else as an empty value.
                            if(getInternalImage().effects != null && !getInternalImage().effects.isEmpty())
                            {
                                if("zoom".equals(getInternalImage().effects.get(0)))
                                {
                                    multipartEntity.addPart("effects", new StringBody(getInternalImage().effects.get(0)));
                                }
                                else
                                {
                                    multipartEntity.addPart("effects", new StringBody(""));
                                }
                            }
                            else
                            {
                                multipartEntity.addPart("effects", new StringBody(""));
                            }
                            
                            httpPut.setEntity(multipartEntity);
                        }
                        else
                        {
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            
                            if(getInternalImage().title != null && !getInternalImage().title.isEmpty())
                            {
                                params.add(new BasicNameValuePair("title", getInternalImage().title));
                            }
                            
                            if(getInternalImage().duration != 0.0)
                            {
                                params.add(new BasicNameValuePair("duration", String.valueOf(getInternalImage().duration)));
                            }
                            
                            if(getAlbum() != null && getAlbum().mongoId != null && !getAlbum().mongoId.isEmpty())
                            {
                                params.add(new BasicNameValuePair("album_ids", getAlbum().mongoId));
                            }

                            if(getInternalImage().effects != null && !getInternalImage().effects.isEmpty())
                            {
                                if("zoom".equals(getInternalImage().effects.get(0)))
                                {
                                    params.add(new BasicNameValuePair("effects", getInternalImage().effects.get(0)));
                                }
                                else
                                {
                                    params.add(new BasicNameValuePair("effects", ""));
                                }
                            }
                            else
                            {
                                params.add(new BasicNameValuePair("effects", ""));
                            }
                            
                            httpPut.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                        }
                        
                        response = httpClient.execute(httpPut);
                        
                        GetImageUrlResponse result = (GetImageUrlResponse) getMappedResponse(response, GetImageUrlResponse.class);
                        
                        if(result != null)
                        {
                            // A timestamp of exactly 0.0 counts as a failed update; the message
                            // and errors are logged and false is returned.
                            if(result.ts != 0.0)
                            {
                                ContentValues cv = new ContentValues();
                                
                                // The server timestamp is in seconds and is scaled to milliseconds
                                // before conversion; for example 12.3456 becomes 12345, with the
                                // fraction beyond milliseconds dropped by the long cast.
                                cv.put("updated", 
                                        ConvertDataUtil.convertServersideDate((long)(result.ts * 1000)));
    
                                if(result.imageUrl != null && !result.imageUrl.isEmpty())
                                {
                                    cv.put("snapshotImageURL", result.imageUrl);
                                    // full-size image URL derived from the thumbnail URL
                                    String original = result.imageUrl.replace("200x156", "original");
                                    cv.put("snapshotImageURL600", original);
                                }
                                
                                // The photo id is set at this point in run's update path, so this
                                // normally updates the row by local id.
                                insertOrUpdatePhotoContentValues(cv);
                                isSuccess = true;
                                
                                if(getAlbum() != null && getAlbum().mongoId != null && !getAlbum().mongoId.isEmpty())
                                {
                                    app.downloadManager.checkoutAlbum(getAlbum().mongoId);
                                }
                            }
                            else 
                            {
                                if(result.message != null)
                                {
                                    TLog.e(this, "No timestamp data in responce: ", result.message);
                                }
                                if(result.errors != null)
                                {
                                    TLog.e(this, "Errors: ", result.errors.toString());
                                }
                            }
                        }
                        else
                        {
                            deleteTempSnapshot();
                            // A null mapped response deletes the temporary copy and returns false
                            // before the shared cleanup.
                            return false;
                        }
                       
                    } 
                    catch (HttpHostConnectException hhEx)
                    {
                        TLog.e(this, "Error when updateRecordRemove: " + hhEx.getMessage());
                        this.canBeDelayed = true;
                    }
                    catch (UnknownHostException hEx)
                    {
                        TLog.e(this, "Error when updateAlbumRemove: " + hEx.getMessage());
                        this.canBeDelayed = true;
                    }
                    catch (Exception e)
                    {
                        // Any other exception is logged without marking the command as retryable.
                        TLog.e(this, "Error when updateRecordRemove: " + e.getMessage());
                    }
                    
                    // Reached after success and after every caught exception, so the temporary
                    // copy is removed in those cases.
                    deleteTempSnapshot();
                }
                else
                {
                    this.canBeDelayed = true;
                }
            }
            else
            {
                TLog.e(this, "Session is not ready");
                this.canBeDelayed = true;
            }
        }
        else
        {
            this.canBeDelayed = true;
        }
        
        return isSuccess;
    }
    
    private void deleteTempSnapshot()
    {
        if(tempSnapshotName != null)
        {
            // The stored name is relative, so the external storage directory is prefixed exactly
            // as in createFileBody.
            boolean localSnapshotDeleted = FileUtils.deleteFile(Environment.getExternalStorageDirectory() + tempSnapshotName, true);
            TLog.d(this, "Temp snapshot has been deleted ", localSnapshotDeleted);
        }
    }
    
    /**
     * Writes a copy of the source image under the snapshot path using the recorded orientation and
     * wraps it as a JPEG upload part; returns null for a null source or when the copy is missing.
     */
    private FileBody createFileBody(String srcUrl)
    {
        TLog.d(this, "Create File body");
        FileBody result = null;
        
        if(srcUrl == null)
        {
            return result;
        }
        
        // Paths starting with "/mnt/" are used as given; any other path is taken as relative to
        // external storage, for example "/together/snapshot/a.jpg" gets the storage directory
        // prefixed.
        String localPath = srcUrl.startsWith("/mnt/") ? srcUrl : (Environment.getExternalStorageDirectory() + srcUrl);
        // Overwrites tempSnapshotName, so only the copy from the latest call is deleted later.
        tempSnapshotName = BitmapUtils.storeBitmap(localPath, getBaseSnapshotPath(), orientation);
        
        // The copy must exist on disk before the part is built; otherwise null is returned and the
        // caller aborts the upload.
        if(tempSnapshotName != null && FileUtils.checkFileExist(Environment.getExternalStorageDirectory() + tempSnapshotName))
        {
            File tempFile = new File(Environment.getExternalStorageDirectory() + tempSnapshotName);
            result = new FileBody(tempFile, "image/jpeg");
        }
        
        return result;
    }
    
    private void resizeImageIfNesassary()
    {
        if(getLocalUrl() == null || getLocalUrl().isEmpty())
        {
            return;
        }

        String url = null;
        
        if(getLocalUrl().startsWith("/mnt/"))
        {
            url = getLocalUrl();
        }
        else
        {
            url = Environment.getExternalStorageDirectory() + getLocalUrl();
        }
        // The orientation is read before resizing so it comes from the file as it was before
        // resizeBitmapFile rewrites it.
        orientation = BitmapUtils.getFileExifOrientation(url);
        boolean resized = BitmapUtils.resizeBitmapFile(url);
        
        if(resized)
        {
            TLog.d(this, "The Bitmap was resized to max allowed image size");
        }
    }
    
    /**
     * Saves the command's bitmap under the snapshot path and, only on success, records the
     * returned path as the local URL and releases the bitmap; on failure both stay unchanged and
     * false is returned.
     */
    private Boolean storeBitmap()
    {
        Boolean result = true;
        String localPath = BitmapUtils.storeBitmap(getBitmap(), getBaseSnapshotPath());
        
        if(localPath == null)
        {
            result = false;
        }
        else
        {
            setLocalUrl(localPath);
            clearBitmap();
        }
        
        return result;
    }
    
    private String getBaseSnapshotPath()
    {
        // Relative snapshot directory; callers add the external storage directory when building
        // absolute paths.
        return "/together/snapshot";
    }
    
    @Override
    public int getCommandActionType()
    {
        return 1;
    }
}
