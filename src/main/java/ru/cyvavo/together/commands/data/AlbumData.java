/*
 * Holds the parameters of album commands as a Gson-serializable payload, with one ACTION_ code per
 * kind of album operation. Each constructor fills only the fields one operation needs and leaves
 * the rest at their defaults. -1 marks an unset id or order, and null an unset reference. The
 * album list and record changes live in the nested problemContent object, and their accessors
 * delegate to it. Transition commands cast their data to this class and read the AlbumTransition
 * through getTransitionData.
 */
package ru.cyvavo.together.commands.data;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.cyvavo.together.model.database.tables.AlbumTransition;
import ru.cyvavo.together.model.gson.album.AlbumProblemSerializingContent;
import ru.cyvavo.together.model.gson.album.ItemOfAlbumResponse;
import ru.cyvavo.together.model.gson.album.ShortAlbumResponse;
import ru.cyvavo.together.model.gson.album.recordchanges.AlbumRecordChanges;

public class AlbumData extends InternalData{
    /**
     * Each action code is a distinct number and the values are not contiguous, so check all of
     * them before adding a new one.
     */
    public static final int ACTION_CREATE_OR_UPDATE = 1;
    public static final int ACTION_DELETE = 3;
    public static final int ACTION_UPDATE_LINKS = 4;
    public static final int ACTION_CHANGE_SOUNDTRACK = 5;
    public static final int ACTION_COMPOSE_ALBUM = 8;
    public static final int ACTION_START_DOWNLOAD = 7;
    public static final int ACTION_TEMP_REMOVE_ITEM = 9;
    public static final int ACTION_CONFIRM_REMOVE_ITEM = 10;
    public static final int ACTION_UNDO_REMOVE_ITEM = 11;
    public static final int ACTION_REORDER_ITEMS = 12;
    public static final int ACTION_CHANGE_BORDER = 13;
    public static final int ACTION_CHANGE_TITLE = 14;
    public static final int ACTION_ADD_ITEMS = 15;
    public static final int ACTION_CHANGE_ORIGINAL_SOUND = 16;
    public static final int ACTION_REMOVE_TRANSITION = 17;
    public static final int ACTION_ADD_TRANSITION = 18;

    /**
     * Created eagerly so the constructors and the delegating accessors for albums and
     * recordsChanges can use it straight away.
     */
    @SerializedName("hardSerializedContent")
    protected AlbumProblemSerializingContent problemContent = new AlbumProblemSerializingContent();
    /**
     * -1 means no record id has been set.
     */
    @SerializedName("recordId")
    protected int recordId = -1;

    @SerializedName("albumTitle")
    protected String albumTitle;
    @SerializedName("albumMongoId")
    protected String albumMongoId;

    @SerializedName("soundtrackRemoteId")
    protected String soundtrackRemoteId;
    @SerializedName("soundtrackLocalPath")
    protected String soundtrackLocalPath;
    @SerializedName("soundtrackTitle")
    protected String soundtrackTitle;
    /**
     * The JSON key is spelled sountrackChanged, unlike the field name, so stored data only
     * round-trips with that exact key.
     */
    @SerializedName("sountrackChanged")
    protected boolean soundtrackChanged;

    /**
     * -1 means unset, as for albumLocalId and itemLocalId below.
     */
    @SerializedName("borderRemoteId")
    protected int borderRemoteId = -1;
    @SerializedName("albumLocalId")
    protected int albumLocalId = -1;
    @SerializedName("localOnly")
    protected boolean localOnly = false;
    @SerializedName("needRetranscode")
    protected boolean needRetranscode = false;

    @SerializedName("processed_time")
    private double processedTime;

    @SerializedName("downloadLink")
    protected String downloadLink;

    // item actions
    @SerializedName("itemLocalId")
    protected int itemLocalId = -1;
    @SerializedName("itemType")
    protected String itemType;

    // reorder
    @SerializedName("from")
    private int fromOrder = -1;
    @SerializedName("to")
    private int toOrder = -1;

    @SerializedName("addedRecordIds")
    private ArrayList<Integer> addedRecordIds;

    @SerializedName("originalSound")
    private boolean itemOriginalSound;

    @SerializedName("linkedRecords")
    protected List<ItemOfAlbumResponse> linkedRecords;

    /**
     * The raw album row. setInternalAlbum also copies its id and mongo id into their own fields,
     * so assign it through that setter to keep them in step.
     */
    protected ContentValues internalAlbum;
    /**
     * Set only by the constructor that takes an AlbumTransition, and null for every other
     * constructor. The transition commands dereference it directly.
     */
    protected AlbumTransition transition;

    public AlbumData() {
    }

    public AlbumData(int recordId, List<ShortAlbumResponse> albums) {
        this.recordId = recordId;
        problemContent.albums = albums;
    }

    /**
     * localOnly arrives as a Boolean but is stored in a primitive, so passing null throws
     * NullPointerException on unboxing. The same holds for setLocalOnly.
     */
    public AlbumData(int albumId, String mongoId, Boolean localOnly) {
        this.albumLocalId = albumId;
        this.albumMongoId = mongoId;
        this.localOnly = localOnly;
    }

    public AlbumData(int albumId, String mongoId, String soundtrackLocalPath, String soundtrackRemoteId, String soundtrackTitle) {
        this.albumLocalId = albumId;
        this.albumMongoId = mongoId;
        this.soundtrackLocalPath = soundtrackLocalPath;
        this.soundtrackRemoteId = soundtrackRemoteId;
        this.soundtrackTitle = soundtrackTitle;
    }

    public AlbumData(int albumId, ArrayList<Integer> addedIds) {
        this.albumLocalId = albumId;
        this.addedRecordIds = addedIds;
    }

    /**
     * The mongo id parameter is assigned before setInternalAlbum, so a non-empty mongoId in the
     * ContentValues overrides it. A missing albumID key, or an albumID of -1, leaves albumLocalId
     * at -1.
     */
    public AlbumData(ContentValues album, String albumMongoId, List<ItemOfAlbumResponse> items, boolean localOnly) {
        this.albumMongoId = albumMongoId;
        setInternalAlbum(album);
        this.linkedRecords = items;
        this.localOnly = localOnly;
    }

    public AlbumData(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public AlbumData(String albumTitle, String mongoId) {
        this.albumTitle = albumTitle;
        this.albumMongoId = mongoId;
    }

    /**
     * soundtrackMongoUrl is stored as soundtrackRemoteId, and recordsChanges goes into
     * problemContent rather than a field of its own.
     */
    public AlbumData(int localId, String title, AlbumRecordChanges recordsChanges, boolean soundtrackChanged, String soundtrackLocalPath, String soundtrackMongoUrl, String soundtrackTitle, boolean needRetranscode) {
        this.albumLocalId = localId;
        this.albumTitle = title;
        problemContent.recordsChanges = recordsChanges;
        this.soundtrackChanged = soundtrackChanged;
        this.soundtrackLocalPath = soundtrackLocalPath;
        this.soundtrackRemoteId = soundtrackMongoUrl;
        this.soundtrackTitle = soundtrackTitle;
        this.needRetranscode = needRetranscode;
    }

    public AlbumData(int albumId, int fromOrder, int toOrder) {
        this.albumLocalId = albumId;
        this.fromOrder = fromOrder;
        this.toOrder = toOrder;
    }

    public AlbumData(int itemId, String itemType, int albumLocalId, boolean localOnly) {
        this.itemLocalId = itemId;
        this.itemType = itemType;
        this.albumLocalId = albumLocalId;
        this.localOnly = localOnly;
    }

    public AlbumData(int albumId, int borderId) {
        this.albumLocalId = albumId;
        this.borderRemoteId = borderId;
    }

    public AlbumData(int albumId, String title) {
        this.albumLocalId = albumId;
        this.albumTitle = title;
    }

    /**
     * The record id is stored in itemLocalId, not in recordId.
     */
    public AlbumData(int albumId, int recordId, boolean originalSound) {
        this.albumLocalId = albumId;
        this.itemLocalId = recordId;
        this.itemOriginalSound = originalSound;
    }

    public AlbumData(int albumLocalId, AlbumTransition transition) {
        this.albumLocalId = albumLocalId;
        this.transition = transition;
    }


    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recId){
        recordId = recId;
    }

    public ContentValues getAlbumCV() {
        return internalAlbum;
    }
    /**
     * Example: {albumID=5, mongoId=""} sets albumLocalId to 5 and leaves albumMongoId unchanged,
     * because only ids other than -1 and non-empty strings are copied. Passing null clears the row
     * but keeps both previously set ids.
     */
    public void setInternalAlbum(ContentValues album){
        internalAlbum = album;
        if (internalAlbum != null) {
            if (internalAlbum.containsKey("albumID") && internalAlbum.getAsInteger("albumID") != -1) {
                setAlbumLocalId(internalAlbum.getAsInteger("albumID"));
            }
            if (internalAlbum.containsKey("mongoId") && internalAlbum.getAsString("mongoId") != null && !internalAlbum.getAsString("mongoId").isEmpty()) {
                setAlbumMongoId(internalAlbum.getAsString("mongoId"));
            }
        }
    }

    public AlbumRecordChanges getRecordsChanges() {
        return problemContent.recordsChanges;
    }
    public void setRecordsChanges(AlbumRecordChanges recordsChanges){
        problemContent.recordsChanges = recordsChanges;
    }

    public List<ItemOfAlbumResponse> getLinkedREcords() {
        return linkedRecords;
    }
    public void setLinkedRecords(List<ItemOfAlbumResponse> items){
        linkedRecords = items;
    }

    public List<ShortAlbumResponse> getAlbums() {
        return problemContent.albums;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }
    public void setAlbumTitle(String title){
        albumTitle = title;
    }

    public int getBorderRemoteId() {
        return borderRemoteId;
    }
    public void setBorderRemoteId(int borderId){
        borderRemoteId = borderId;
    }

    public int getAlbumLocalId() {
        return albumLocalId;
    }
    public void setAlbumLocalId(int localId){
        albumLocalId = localId;
    }

    public String getAlbumMongoId() {
        return albumMongoId;
    }
    public void setAlbumMongoId(String mongoId){
        albumMongoId = mongoId;
    }

    public String getSoundtrackRemoteId() {
        return soundtrackRemoteId;
    }
    public void setSoundtrackRemoteId(String soundRemoteId){
        soundtrackRemoteId = soundRemoteId;
    }

    public String getSoundtrackLocalPath() {
        return soundtrackLocalPath;
    }
    public void setSoundtrackLocalPath(String soundLocalPath){
        soundtrackLocalPath = soundLocalPath;
    }

    public String getSoundtrackTitle() {
        return soundtrackTitle;
    }
    public void setSoundtrackTitle(String title){
        soundtrackTitle = title;
    }

    public boolean getIsSoundtrackChanged() {
        return soundtrackChanged;
    }
    public void setIsSoundtrackChanged(boolean changed){
        soundtrackChanged = changed;
    }

    public boolean getNeedRetranscode() {
        return needRetranscode;
    }
    public void setNeedRetranscode(boolean retranscode){
        needRetranscode = retranscode;
    }

    public String getRemoteDownloadLink(){
        return downloadLink;
    }
    public void setRemoteDownloadLink(String link){
        downloadLink = link;
    }

    public void setProcessedTime(double time){
        processedTime = time;
    }
    public double getProcessedTime(){
        return processedTime;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean getLocalOnly() {
        return localOnly;
    }
    public void setLocalOnly(Boolean local){
        localOnly = local;
    }

    public void setItemLocalId(int itemId){
        itemLocalId = itemId;
    }
    public int getItemLocalId(){
        return itemLocalId;
    }

    public void setItemType(String type){
        itemType = type;
    }
    public String getItemType(){
        return itemType;
    }

    public int getFromOrder() {
        return fromOrder;
    }
    public void setFromOrder(int order){
        fromOrder = order;
    }

    public int getToOrder() {
        return toOrder;
    }
    public void setToOrder(int order){
        toOrder = order;
    }

    public ArrayList<Integer> getAddedRecordIds() {
        return addedRecordIds;
    }
    public void setAddedRecordIds(ArrayList<Integer> addedIds){
        addedRecordIds = addedIds;
    }

    public boolean isItemOriginalSound() {
        return itemOriginalSound;
    }
    public void setItemOriginalSound(boolean originalSound){
        itemOriginalSound = originalSound;
    }


    //transitions
    public final AlbumTransition getTransitionData(){

        return transition;
    }

}
