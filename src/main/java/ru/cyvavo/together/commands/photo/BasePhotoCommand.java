/*
 * Base class for photo commands. It casts the passed InternalData to PhotoData and wraps its
 * fields in protected accessors. Without data, those accessors return -1, null or false, and
 * writes are dropped. It also resolves the album a photo belongs to. getAlbum first uses the
 * cached album list. When that list is empty, findAndStoreAlbumList follows the photo-album link
 * to the album table and caches a one-element list holding the album's mongoId. Subclasses report
 * the images method and data type 12.
 */
package ru.cyvavo.together.commands.photo;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import ru.cyvavo.together.commands.BaseUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.PhotoData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.album.ShortAlbumResponse;
import ru.cyvavo.together.model.gson.image.ImageResponse;

abstract public class BasePhotoCommand extends BaseUploadCommand{
    protected PhotoData photoData;

    public BasePhotoCommand(){

    }

    public BasePhotoCommand(InternalData data, UploadCommandStatusCallback uploadCommandStatusCallback) {
        super(data, uploadCommandStatusCallback);
        this.photoData = (PhotoData)data;
    }

    protected int getPhotoId(){
        // -1 stands for no local image id; the photo-album lookup queries with that value when no
        // data is held.
        return photoData==null?-1:photoData.getImageId();
    }

    protected void setPhotoId(int id){
        if (photoData!=null) photoData.setImageId(id);
    }

    protected String getMongoId(){
        return photoData==null?null: photoData.getMongoId();
    }

    protected void setMongoId(String mongoId){
        if (photoData!=null) photoData.setMongoId(mongoId);
    }

    protected Boolean isLocalOnly(){
        return photoData==null?Boolean.valueOf(false):photoData.isLocalOnly();
    }

    protected void setLocalOnly(Boolean value){
        if (photoData!=null) photoData.setLocalOnly(value);
    }

    protected Bitmap getBitmap(){
        return photoData==null?null: photoData.getPreviewBitmap();
    }

    protected void clearBitmap(){
        if (photoData!=null) photoData.setPreviewBitmap(null);
    }

    protected Boolean isPreviewChanged(){
        return photoData==null?Boolean.valueOf(false):photoData.isPreviewChanged();
    }

    protected void setPreviewChanged(Boolean value){
        // A null value is ignored, so the previous flag stays in place.
        if (photoData!=null && value!=null) photoData.setPreviewChanged(value);
    }

    protected ImageResponse getInternalImage(){
        return photoData==null?null: photoData.getInternalImage();
    }
    
    protected void setInternalImage(ImageResponse image){
        if (photoData!=null) photoData.setInternalImage(image);
    }

    protected String getLocalUrl(){
        return photoData==null?null:photoData.getLocalImageUrl();
    }

    protected void setLocalUrl(String localUrl){
        if (photoData!=null) photoData.setLocalimageUrl(localUrl);
    }

    protected List<ShortAlbumResponse> getAlbumsList(){
        return photoData==null?null:photoData.getAlbumsList();
    }

    protected void setAlbumsList(List<ShortAlbumResponse> albums){
        if (photoData!=null) photoData.setAlbumsList(albums);
    }

    /**
     * Only the first album of the list is used. When the list is null or empty it is loaded from
     * the database. If that finds nothing, null is returned and the next call queries again.
     */
    protected ShortAlbumResponse getAlbum(){
        ShortAlbumResponse album = null;
        if (getAlbumsList()!=null && getAlbumsList().size()!=0){
            album = getAlbumsList().get(0);
        }else {
            findAndStoreAlbumList();
            if (getAlbumsList() != null && getAlbumsList().size()!=0) album = getAlbumsList().get(0);
        }
        return album;
    }

    protected void findAndStoreAlbumList(){
        // Finds the album links for this photo's local id.
        Cursor c = getContentResolver().query(Contract.PHOTO_ALBUM_CONTENT_URI,
                new String[]{"_id", "albumID"},
                "photoID=?",
                new String[]{String.valueOf(getPhotoId())},
                null);
        if (c != null){
            // When a photo is linked to several albums, only the first returned row is used.
            if (c.moveToFirst()){
                int albumLocalId = c.getInt(c.getColumnIndex("albumID"));
                // The link cursor is closed before c is reassigned to the album query, so that
                // cursor is not left open.
                c.close();
                //Load album corresponding to album local id
                c = getContentResolver().query(
                        ContentUris.withAppendedId(Contract.ALBUM_CONTENT_URI, albumLocalId),
                        null,
                        null,
                        null,
                        null);
                if (c!=null && c.moveToFirst()){
                    String albumMongoId = c.getString(c.getColumnIndex("mongoId"));
                    // A null or empty mongoId leaves the album list unchanged, so getAlbum then
                    // returns null.
                    if (albumMongoId!=null && !albumMongoId.isEmpty()){
                        //Create album object holding only the album mongo id
                        ShortAlbumResponse album = new ShortAlbumResponse();
                        album.mongoId = albumMongoId;
                        List<ShortAlbumResponse> list = new ArrayList<>();
                        list.add(album);
                        setAlbumsList(list);
                    }
                }
            }
            // Closes whichever cursor c now holds: the link cursor when it had no rows, otherwise
            // the album cursor if the second query returned one.
            if (c != null && !c.isClosed()){
                c.close();
            }
        }
    }

    @Override
    protected String getMethod() {
        return "images";
    }

    @Override
    public int getCommandDataType() {
        // Data type 12 is the code that ManageCollectionOfRecords passes to the factory for saving
        // images.
        return 12;
    }

}
