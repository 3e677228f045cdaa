/*
 * Holds a text overlay's content, font, colours, alignment, timing and animation as an ORMLite row
 * of text_overlay, and implements Parcelable so a copy can pass between Android components. The
 * Parcel constructor and writeToParcel handle the same nineteen values in the same order; a field
 * added to one must go into the same slot in the other, or every later value is read into the
 * wrong field. backRGBColor and backAlphaPercent travel only through the parcel, not the table,
 * while typeface and joinedText belong to neither.
 */
package ru.cyvavo.together.model.database.tables;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "text_overlay")
public class TextOverlay implements Parcelable {
    public static final String FIELD_ID = "_id";

    public static final String FIELD_REF_ID = "refId";
    public static final String FIELD_REF_TYPE = "refType";
    public static final String FIELD_PREV_SOURCE = "previousSource";
    public static final String FIELD_PRESET_ID = "presetId";
    public static final String FIELD_TEXT = "text";
    public static final String FIELD_SECONDARY_TEXT = "secondaryText";
    public static final String FIELD_FONT_FAMILY = "fontFamily";
    public static final String FIELD_FONT_STYLE = "fontStyle";
    public static final String FIELD_TEXT_SIZE = "textSize";
    public static final String FIELD_TEXT_COLOR = "textColor";
    public static final String FIELD_BACK_COLOR = "backgroundColor";
    public static final String FIELD_HORIZ_ALIGN = "horizontalAlign";
    public static final String FIELD_VERT_ALIGN = "verticalAlign";
    public static final String FIELD_START_DURATION = "durationStart";
    public static final String FIELD_END_DURATION = "durationEnd";
    public static final String FIELD_ANIMATION = "animation";

    public static final String CONTENT_PATH = "text_overlay";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ru.cyvavo.together.text_overlay";


    /**
     * Holds -1 until ORMLite writes the generated key on create.
     */
    @DatabaseField(generatedId = true)
    public int _id = -1;

    /**
     * The column default and the initializer agree, so an unset reference reads -1 both in memory
     * and for rows inserted without this column.
     */
    @DatabaseField(defaultValue = "-1")
    public int refId = -1;

    @DatabaseField
    public String refType;

    @DatabaseField
    public String previousSource;

    @DatabaseField
    public int presetId = -1;

    @DatabaseField
    public String text;

    @DatabaseField
    public String secondaryText;

    /**
     * This is only the starting value for new objects; loading or unparcelling replaces it, even
     * with null.
     */
    @DatabaseField
    public String fontFamily = "sans-serif";

    @DatabaseField
    public int fontStyle;

    @DatabaseField
    public int textSize;

    @DatabaseField
    public int textColor;

    @DatabaseField
    public int backgroundColor;
    public int backRGBColor;
    public int backAlphaPercent;

    @DatabaseField
    public String horizontalAlign;

    @DatabaseField
    public String verticalAlign;

    @DatabaseField
    public int durationStart;

    @DatabaseField
    public int durationEnd;

    @DatabaseField
    public String animation;
    /**
     * These are neither stored nor parcelled, so both are null after loading or unparcelling until
     * code sets them again.
     */
    public Typeface typeface;
    public CharSequence joinedText;

    public TextOverlay() {}

    /**
     * Reads in exactly the order writeToParcel writes, because a Parcel keeps no field names, only
     * positions.
     */
    public TextOverlay(Parcel in) {
        this._id = in.readInt();
        this.refId = in.readInt();
        this.refType = in.readString();
        this.previousSource = in.readString();
        this.presetId = in.readInt();
        this.text = in.readString();
        this.secondaryText = in.readString();
        this.fontFamily = in.readString();
        this.fontStyle = in.readInt();
        this.textSize = in.readInt();
        this.textColor = in.readInt();
        this.backgroundColor = in.readInt();
        this.backRGBColor = in.readInt();
        this.backAlphaPercent = in.readInt();
        this.horizontalAlign = in.readString();
        this.verticalAlign = in.readString();
        this.durationStart = in.readInt();
        this.durationEnd = in.readInt();
        this.animation = in.readString();
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this._id);
        dest.writeInt(this.refId);
        dest.writeString(this.refType);
        dest.writeString(this.previousSource);
        dest.writeInt(this.presetId);
        dest.writeString(this.text);
        dest.writeString(this.secondaryText);
        dest.writeString(this.fontFamily);
        dest.writeInt(this.fontStyle);
        dest.writeInt(this.textSize);
        dest.writeInt(this.textColor);
        dest.writeInt(this.backgroundColor);
        dest.writeInt(this.backRGBColor);
        dest.writeInt(this.backAlphaPercent);
        dest.writeString(this.horizontalAlign);
        dest.writeString(this.verticalAlign);
        dest.writeInt(this.durationStart);
        dest.writeInt(this.durationEnd);
        dest.writeString(this.animation);
    }

    /**
     * Android uses this static CREATOR to rebuild overlays, singly or as arrays, from a parcel.
     */
    public static final Parcelable.Creator<TextOverlay> CREATOR = new Parcelable.Creator<TextOverlay>() {
        @Override
        public TextOverlay createFromParcel(Parcel source) {
            return new TextOverlay(source);
        }

        @Override
        public TextOverlay[] newArray(int size) {
            return new TextOverlay[size];
        }
    };
}
