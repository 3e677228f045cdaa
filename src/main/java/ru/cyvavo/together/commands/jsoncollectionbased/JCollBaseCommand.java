/*
 * Base class for commands whose input is a JsonCollectionBasedData. The constructor casts the
 * passed InternalData to that type. The protected accessors then read or write its collection, its
 * create-album flag and its album id. When no data is held, reads fall back to null or false and
 * writes are dropped, as happens after the no-argument constructor.
 */
package ru.cyvavo.together.commands.jsoncollectionbased;

import java.util.List;

import ru.cyvavo.together.commands.BaseUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.JsonCollectionBasedData;

abstract public class JCollBaseCommand extends BaseUploadCommand{

    protected static final String KEEP_DATA_KEY_COLLECTION = "jCollection";

    protected static final String KEEP_DATA_KEY_CREATE_ALBUM = "needCreateAlbum";
    protected static final String KEEP_DATA_KEY_ALBUM_ID = "albumId";

    protected JsonCollectionBasedData jsonColBasedData;

    public JCollBaseCommand(){

    }

    public JCollBaseCommand(InternalData data, UploadCommandStatusCallback uploadCommandStatusCallback) {
        super(data, uploadCommandStatusCallback);
        // A data of another InternalData subtype makes this cast throw ClassCastException. A null
        // data passes the cast and leaves every accessor on its fallback.
        this.jsonColBasedData = (JsonCollectionBasedData)data;
    }

    protected List<?> getCollection(){
        return jsonColBasedData==null?null:jsonColBasedData.getInternalCollection();
    }

    protected void setCollection(List<?> col){
        if (jsonColBasedData != null) jsonColBasedData.setInternalCollection(col);
    }

    protected boolean getNeedCreateAlbum(){
        return jsonColBasedData==null?false:jsonColBasedData.getNeedCreateAlbum();
    }

    protected void setNeedCreateAlbum(boolean value){
        if (jsonColBasedData != null) jsonColBasedData.setNeedCreateAlbum(value);
    }

    protected Integer getAlbumId(){
        return jsonColBasedData==null?null:jsonColBasedData.getAlbumId();
    }

    protected void setAlbumId(Integer albumId){
        if (jsonColBasedData != null) jsonColBasedData.setAlbumId(albumId);
    }

    @Override
    public int getCommandDataType() {
        // Data type code shared by the collection commands; each subclass supplies only its action
        // type.
        return 7;
    }
}
