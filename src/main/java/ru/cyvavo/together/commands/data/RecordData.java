/*
 * Holds one video record for a command: local id, mongo id, the parsed record response, tags,
 * albums, preview bitmap and local file paths, plus flags for local-only, preview changes and
 * uploading after save. Each constructor fills one subset of these, and the rest keep their
 * defaults. Constructors taking a RecordResponse set it through setInternalRecord, so mongoId is
 * derived from the record rather than passed in.
 */
package ru.cyvavo.together.commands.data;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.cyvavo.together.model.gson.album.ShortAlbumResponse;
import ru.cyvavo.together.model.gson.record.RecordResponse;

public class RecordData extends InternalData {
    public static final int ACTION_CREATE_OR_UPDATE = 3;
    public static final int ACTION_DELETE = 4;
    public static final int ACTION_UPLOAD_PREVIEW = 6;
    public static final int ACTION_START_DOWNLOAD = 7;

    @SerializedName("record")
    protected RecordResponse internalRecord;
    /**
     * -1 means no local id; the constructor taking a record and local_only leaves it there.
     */
    @SerializedName("recordId")
    protected int recordId = -1;
    @SerializedName("localOnly")
    protected Boolean localOnly = false;
    @SerializedName("previewChanged")
    protected Boolean previewChanged = false;
    /**
     * Primitive, so unlike the Boolean flags above it can never be null and is false unless set.
     */
    @SerializedName("uploadAfterSave")
    protected boolean uploadAfterSave = false;
    @SerializedName("mongoId")
    protected String mongoId;
    protected Bitmap previewBitmap;
    @SerializedName("localSnapshotUrl")
    protected String localSnapshotUrl;
    @SerializedName("localVideoPath")
    protected String localVideoPath;
    @SerializedName("downloadLink")
    protected String downloadLink;

    @SerializedName("tags_list")
    protected List<String> tagsList;
    @SerializedName("albums_list")
    protected List<ShortAlbumResponse> albumsList;

    /**
     * Stays 0 until setErrorCode is called.
     */
    @SerializedName("errorCode")
    private int errorCode;

    public RecordData(){

    }
    public RecordData(int id, String mongoId, String localVideoPath, Boolean localOnly){
        this.recordId = id;
        this.mongoId = mongoId;
        this.localVideoPath = localVideoPath;
        // Assigned straight from the argument, so a null argument replaces the false default with
        // null.
        this.localOnly = localOnly;
    }

    public RecordData(int id, String mongoId, String localSnapShot) {
        this.recordId = id;
        this.mongoId = mongoId;
        this.localSnapshotUrl = localSnapShot;
    }

    public RecordData(int id, String mongoId, Bitmap previewBitmap, Boolean local_only){
        this.recordId = id;
        this.mongoId = mongoId;
        this.previewBitmap = previewBitmap;
        this.localOnly = local_only;
    }

    public RecordData(int id, String mongoId, Boolean local_only){
        this.recordId = id;
        this.mongoId = mongoId;
        this.localOnly = local_only;
    }

    public RecordData(RecordResponse record, List<String> tags, List<ShortAlbumResponse>
            albumsList, boolean local_only){
        // Runs before the other assignments; it sets mongoId from the record, and nothing later in
        // this constructor overrides it.
        setInternalRecord(record);
        tagsList = tags;
        this.albumsList = albumsList;
        this.localOnly = local_only;
    }

    public RecordData(int id, RecordResponse record, List<String> tags, List<ShortAlbumResponse>
            albumsList, Boolean previewChanged, Bitmap previewBitmap, String localSnapshotUrl, boolean uploadAfterSave) {
        // localOnly is not assigned here, so records built this way report false until
        // setLocalOnly is called.
        setInternalRecord(record);
        recordId = id;
        tagsList = tags;
        this.albumsList = albumsList;
        this.previewChanged = previewChanged;
        this.previewBitmap = previewBitmap;
        this.localSnapshotUrl = localSnapshotUrl;
        this.uploadAfterSave = uploadAfterSave;
    }

    public int getRecordId(){
        return this.recordId;
    }

    public void setRecordId(int id){
        this.recordId = id;
    }

    public String getMongoId(){
        return mongoId;
    }

    public void setMongoId(String mongoid) {
        mongoId = mongoid;
    }

    public String getLocalVideoPath() {
        return localVideoPath;
    }

    public String getLocalSnapshotUrl() {
        return localSnapshotUrl;
    }

    /**
     * Writes localSnapshotUrl, the value getLocalSnapshotUrl returns.
     */
    public void setLocalSnapshot(String localSnapshot) {
        this.localSnapshotUrl = localSnapshot;
    }

    public RecordResponse getInternalRecord() {
        return internalRecord;
    }

    /**
     * Unlike PhotoData.setInternalImage, a non-null record always overwrites mongoId, even with a
     * null mongoId from the record. A null record clears internalRecord but keeps the current
     * mongoId.
     */
    public void setInternalRecord(RecordResponse record) {
        internalRecord = record;
        if (record != null){
            setMongoId(internalRecord.mongoId);
        }
    }

    public Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    public void setPreviewBitmap(Bitmap bm) {
        this.previewBitmap = bm;
    }

    public List<String> getTagsList() {
        return tagsList;
    }

    public void setTagsList(List<String> tags) {
        tagsList = tags;
    }

    public List<ShortAlbumResponse> getAlbumsList() {
        return albumsList;
    }

    public void setAlbumsList(List<ShortAlbumResponse> albums) {
        albumsList = albums;
    }

    public Boolean isPreviewChanged(){
        return previewChanged;
    }

    public void setPreviewChanged(Boolean value) {
        this.previewChanged = value;
    }

    public Boolean isLocalOnly(){
        return localOnly;
    }

    public void setLocalOnly(Boolean value){
        this.localOnly = value;
    }

    public boolean getUploadAfterSave(){
        return uploadAfterSave;
    }

    public void setUploadAfterSave(boolean uploadAfterSave){
        this.uploadAfterSave = uploadAfterSave;
    }

    /**
     * Reads and writes downloadLink, serialized under the key downloadLink.
     */
    public String getRemoteDownloadLink() {
        return downloadLink;
    }

    public void setRemoteDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
