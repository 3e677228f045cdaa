/*
 * Holds the parameters of import commands and is serialized by Gson. It stores an album title, the
 * items chosen for import, video and photo counts, and flags for manual import and prevented
 * upload. Three action codes cover importing from storage, detecting items to import and splitting
 * items into albums automatically. The constructors set at most the title and the manual flag; the
 * list, counts and upload flag are filled later through setters.
 */
package ru.cyvavo.together.commands.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import ru.cyvavo.together.model.vo.ItemToImport;

public class ImportData extends InternalData {
    public final static int ACTION_IMPORT_FROM_STORAGE = 1;
    public final static int ACTION_DETECT_ITEMS_TO_IMPORT  = 2;
    public final static int ACTION_AUTO_SPLIT_TO_ALBUMS = 3;

    @SerializedName("albumTitle")
    protected String albumTitle;
    @SerializedName("albumId")
    protected int albumId = -1;
    /**
     * Stays null until setImportRecords is called, so readers must handle a missing list.
     */
    @SerializedName("importRecords")
    protected ArrayList<ItemToImport> importRecords = null;

    /**
     * Set only by the two-argument constructor, with no setter; it defaults to false.
     */
    @SerializedName("manually")
    private boolean manualImport;
    /**
     * The JSON keys numVideos and numPhotos differ from the accessor names, which add ToImport.
     */
    @SerializedName("numVideos")
    private int numVideos;
    @SerializedName("numPhotos")
    private int numPhotos;
    @SerializedName("preventUpload")
    private boolean preventUpload;

    public ImportData(){

    }

    public ImportData(String title) {
        this.albumTitle = title;
    }

    public ImportData(String title, boolean manually) {
        this.albumTitle = title;
        this.manualImport = manually;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }
    public void setAlbumTitle(String title) {
        this.albumTitle = title;
    }

    public ArrayList<ItemToImport> getImportRecords() {
        return importRecords;
    }
    public void setImportRecords(ArrayList<ItemToImport> records) {
        this.importRecords = records;
    }

    public int getNumVideosToImport() {
        return numVideos;
    }
    public void setNumVideosToImport(int numVideos) {
        this.numVideos = numVideos;
    }

    public int getNumPhotosToImport() {
        return numPhotos;
    }
    public void setNumPhotosToImport(int numPhotos) {
        this.numPhotos = numPhotos;
    }

    public boolean isManualImport() {
        return manualImport;
    }
    public boolean isUploadPrevented() {
        return preventUpload;
    }
    public void setUploadPrevented(boolean preventUpload) {
        this.preventUpload = preventUpload;
    }
}
