/*
 * Grouped listing reply: a list of groups, each with its own records, alongside a separate list of
 * full albums.
 */
package ru.cyvavo.together.model.gson.group;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.cyvavo.together.model.gson.album.AlbumResponse;

public class GroupByResponse extends BaseGroupResponse {
    @SerializedName("groups")
    public List<GroupResponse> groups;
    @SerializedName("albums")
    public List<AlbumResponse> albums;
}
