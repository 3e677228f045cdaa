package ru.cyvavo.together.commands.data;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

/**
 * Data of the text overlay commands: action 1 carries the overlay row values, action 2 the local
 * id and type ("record" or "photo") of the item whose last text is removed.
 */
public class TextData extends InternalData {

    @SerializedName("textCV")
    private ContentValues textCV;
    @SerializedName("contentId")
    private int contentId = -1;
    @SerializedName("contentType")
    private String contentType;

    public TextData(ContentValues textCV) {
        this.textCV = textCV;
    }

    public TextData(int contentId, String contentType) {
        this.contentId = contentId;
        this.contentType = contentType;
    }

    public ContentValues getTextCV() {
        return textCV;
    }

    public void setTextCV(ContentValues textCV) {
        this.textCV = textCV;
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public String getContentType() {
        return contentType;
    }
}
