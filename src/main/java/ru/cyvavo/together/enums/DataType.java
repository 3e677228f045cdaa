/*
 * Integer codes naming each data kind, from records and albums to uploads, JSON payloads, photos,
 * purchases and text.
 */
package ru.cyvavo.together.enums;

/**
 * Описывает возможные типы иходящих данных
 *
 */
public class DataType {
    public static final int RECORD = 1;
    public static final int ALBUM = 2;
    public static final int TAG = 4;
    public static final int UPLOAD_RECORD = 5;
    public static final int JSON_BASED = 6;
    /**
     * Code 7 matches the first number that SortByBaseCommand passes to CommandsFactory along with
     * a JsonCollectionBasedData.
     */
    public static final int JSON_COLLECTION_BASED = 7;
    public static final int PUBLISH = 8;
    public static final int GROUP_BASED = 9;
    public static final int IMPORT = 10;
    public static final int REPORT = 11;
    public static final int PHOTO = 12;
    public static final int COMPOSE = 13;
    public static final int DOWNLOAD_MP4_FILE = 14;
    public static final int UPLOAD_RECORD_V2 = 15;
    public static final int PURCHASE = 16;
    public static final int TEXT = 17;
}
