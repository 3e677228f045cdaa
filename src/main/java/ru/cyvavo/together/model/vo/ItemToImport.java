/*
 * Plain mutable holder for the values of one item to import; it has only public fields, no
 * behavior, and itemType starts at 0.
 */
package ru.cyvavo.together.model.vo;

public class ItemToImport {
    public String albumTitle;
    public int itemType = 0;
    public String localPath;
    public int duration;
    public int thumbnailInitialState;
    public int thumbnailSelection;
    public long dateCreated;

    public Integer contentId;

    public float longitude, latitude;
    public String locality;
}
