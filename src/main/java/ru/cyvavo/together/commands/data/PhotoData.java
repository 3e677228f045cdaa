/*
 * Holds one photo for a command: its local integer id, the server-side mongo id, the parsed image
 * response, the albums it belongs to and local preview details. Each constructor fills a different
 * subset of these, and constructors given an image pass it through setInternalImage so the mongo
 * id follows the image. Fields left unset keep their defaults, so imageId stays -1 and localOnly
 * false unless a constructor supplies them.
 */
package ru.cyvavo.together.commands.data;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.cyvavo.together.model.gson.album.ShortAlbumResponse;
import ru.cyvavo.together.model.gson.image.ImageResponse;

public class PhotoData extends InternalData {
    public static final int ACTION_CREATE_OR_UPDATE = 1;
    public static final int ACTION_DELETE = 2;

    @SerializedName("mongoId")
    private String mongoId;
    @SerializedName("image")
    protected ImageResponse image;
    @SerializedName("imageId")
    private int imageId = -1;
    @SerializedName("localOnly")
    private Boolean localOnly = false;
    @SerializedName("previewChanged")
    protected Boolean previewChanged = false;
    @SerializedName("localImageUrl")
    private String localImageUrl;
    protected Bitmap preview;
    @SerializedName("albums_list")
    protected List<ShortAlbumResponse> albumsList;

    public PhotoData(){
    }

    public PhotoData(int id, Boolean previewChanged, String localImageUrl, Bitmap preview){
        setImageId(id);
        this.previewChanged = previewChanged;
        this.localImageUrl = localImageUrl;
        this.preview = preview;
    }

    public PhotoData(int id, String mongoId, Boolean local_only){
        setImageId(id);
        setMongoId(mongoId);
        // Goes through the setter, so passing null replaces the false default with null.
        setLocalOnly(local_only);
    }

    public PhotoData(int id, ImageResponse image, ShortAlbumResponse album, Boolean previewChanged, String localImageUrl, Bitmap preview){
        setInternalImage(image);
        setImageId(id);
        this.previewChanged = previewChanged;
        this.localImageUrl = localImageUrl;
        this.preview = preview;
        // albumsList has no initializer, so it is always null at this point; a non-null album
        // yields a one-element list, while a null album leaves the list null.
        if (albumsList == null && album != null) {
            albumsList = new ArrayList<>();
            albumsList.add(album);
        }
    }

    public PhotoData(ImageResponse image, boolean local_only){
        setInternalImage(image);
        this.localOnly = local_only;
    }

    public int getImageId(){
        return imageId;
    }

    public void setImageId(int imageId){
        this.imageId = imageId;
    }

    public String getMongoId(){
        return mongoId;
    }

    public void setMongoId(String mongoId){
        this.mongoId = mongoId;
    }

    public Boolean isLocalOnly(){
        return localOnly;
    }

    public void setLocalOnly(Boolean value){
        this.localOnly = value;
    }

    public List<ShortAlbumResponse> getAlbumsList(){
        return albumsList;
    }

    public void setAlbumsList(List<ShortAlbumResponse> albums){
        albumsList = albums;
    }

    public Boolean isPreviewChanged(){
        return previewChanged;
    }

    public void setPreviewChanged(Boolean value) {
        this.previewChanged = value;
    }

    public String getLocalImageUrl() {
        return localImageUrl;
    }

    public void setLocalimageUrl(String url) {
        this.localImageUrl = url;
    }

    public Bitmap getPreviewBitmap() {
        return preview;
    }

    public void setPreviewBitmap(Bitmap bm) {
        this.preview = bm;
    }

    /**
     * The mongo id is copied only when both the image and its mongoId are non-null, so an earlier
     * mongoId survives; e.g. setMongoId("a") then setInternalImage(null) still leaves "a".
     */
    public void setInternalImage(ImageResponse img) {
        image = img;
        if (img != null && img.mongoId != null){
            setMongoId(img.mongoId);
        }
    }

    public ImageResponse getInternalImage() { return image; }

}
