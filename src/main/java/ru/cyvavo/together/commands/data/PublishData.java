/*
 * Carries a published item's mongo id together with either its sharing content type or a one-time
 * code, depending on the constructor used; the other field stays null.
 */
package ru.cyvavo.together.commands.data;

import com.google.gson.annotations.SerializedName;

import ru.cyvavo.together.enums.SharingContentTypes;

public class PublishData extends InternalData {
    public static final int ACTION_MARK_PUBLISHED = 1;
    public static final int ACTION_YOUTUBE_SEND_ONE_TIME_CODE = 2;
    public static final int ACTION_YOUTUBE_UPLOAD = 3;
    public static final int ACTION_YOUTUBE_DELETE_TOKENS = 4;

    @SerializedName("mongoId")
    protected String mongoId;
    @SerializedName("contentType")
    protected SharingContentTypes contentType;
    @SerializedName("oneTimeCode")
    protected String oneTimeCode;

    public PublishData() {
    }

    public PublishData(String mongoId, SharingContentTypes contentType) {
        this.mongoId = mongoId;
        this.contentType = contentType;
    }

    /**
     * The two-argument overloads differ only in the second parameter type, so a bare null there
     * does not compile without a cast.
     */
    public PublishData(String mongoId, String oneTimeCode) {
        this.mongoId = mongoId;
        this.oneTimeCode = oneTimeCode;
    }

    public String getMongoId() {
        return mongoId;
    }

    public String getOneTimeCode(){
        return oneTimeCode;
    }

    public SharingContentTypes getContentType() {
        return contentType;
    }
}
