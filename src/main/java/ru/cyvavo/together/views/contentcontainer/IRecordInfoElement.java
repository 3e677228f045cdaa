/*
 * Contract for the metadata part of a record: a title, tags and albums that can be set in bulk
 * from one string or changed one at a time, geo points, and a progress value.
 */
package ru.cyvavo.together.views.contentcontainer;

import java.util.ArrayList;

import ru.cyvavo.together.model.gson.album.ShortAlbumResponse;

public interface IRecordInfoElement extends IAlbumContentBase {
    ArrayList<String> getAllTags();

    void addTag(String newTag);

    void removeTag(String tag);

    void setTags(String tags);

    String getTitle();

    void setTitle(String title);

    void setProgress(int progress);

    void addGeoPoint(String addrStr);

    void setGeoPoints(String addrStr);

    void setAlbums(String albums);

    void addAlbum(String id);

    void removeAlbum(String id);

    ArrayList<ShortAlbumResponse> getAllAlbums();
}
