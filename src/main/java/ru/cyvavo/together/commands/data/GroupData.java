/*
 * Holds the parameters of group commands, identified by a GroupByActionTypes value and a cpKey
 * string. Three action codes cover creating an album from a group, deleting a group and creating a
 * share URL. The constructors set only the type, the key and an optional album title. shareText
 * and sharingItems start null and are filled through their setters.
 */
package ru.cyvavo.together.commands.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import ru.cyvavo.together.enums.GroupByActionTypes;
import ru.cyvavo.together.manager.SharingTaskItem;

public class GroupData extends InternalData {
    public static final int ACTION_CREATE_ALBUM_FROM_GROUP = 1;
    public static final int ACTION_DELETE_GROUP = 2;
    public static final int ACTION_CREATE_SHARE_URL = 3;

    @SerializedName("groupType")
    protected GroupByActionTypes groupType;
    @SerializedName("cpKey")
    protected String cpKey;
    @SerializedName("albumTitle")
    protected String albumTitle;
    @SerializedName("shareText")
    protected String shareText;
    /**
     * The getter returns the stored list itself, so changes a caller makes to it are seen here
     * too.
     */
    @SerializedName("sharingItems")
    protected ArrayList<SharingTaskItem> sharingItems;

    public GroupData() {

    }

    /**
     * Without a title argument, albumTitle stays null.
     */
    public GroupData(GroupByActionTypes type, String cpKey) {
        this.groupType = type;
        this.cpKey = cpKey;
    }

    public GroupData(String title, GroupByActionTypes type, String cpKey) {
        this.albumTitle = title;
        this.groupType = type;
        this.cpKey = cpKey;
    }

    public GroupByActionTypes getGroupType(){
        return groupType;
    }
    public void setGroupType(GroupByActionTypes type){
        groupType = type;
    }

    public String getCPKey(){
        return cpKey;
    }
    public void setCPKey(String key){
        cpKey = key;
    }

    public String getAlbumTitle(){
        return albumTitle;
    }
    public void setAlbumTitle(String title){
        albumTitle = title;
    }

    public void setShareText(String shareText) {
        this.shareText = shareText;
    }
    public String getShareText() {
        return shareText;
    }

    public void setSharingItems(ArrayList<SharingTaskItem> sharingItems) {
        this.sharingItems = sharingItems;
    }
    public ArrayList<SharingTaskItem> getSharingItems() {
        return sharingItems;
    }
}
