/*
 * Groups a record set for commands that act on the records of one group. The group description
 * (type, content-provider key, album title, share text, sharing items) is held in a GroupData
 * object, which is the same object passed to the constructor as upload data. getRecordsInGroup
 * turns the group type and key into a cursor by running a GrabForGroupByAction synchronously.
 * Subclasses call it from run() and must close the returned cursor themselves. Every accessor
 * tolerates a null groupData, which is the state left by the no-argument constructor.
 */
package ru.cyvavo.together.commands.groupbased;

import android.database.Cursor;

import java.util.ArrayList;

import ru.cyvavo.together.commands.BaseUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.GroupData;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.download.commands.groupfor.local.GrabForGroupByAction;
import ru.cyvavo.together.enums.GroupByActionTypes;
import ru.cyvavo.together.manager.SharingTaskItem;

/**
 * Базовый класс для комманд, работающих с записями по группе
 */

public abstract class BaseGroupCommand extends BaseUploadCommand {
    /**
     * Same reference as the upload data, cast once in the constructor; a non-GroupData argument
     * fails there with ClassCastException.
     */
    protected GroupData groupData;

    // Ключ для сохрания и восстановления состояния
    protected static final String KEEP_DATA_KEY_GROUP_KEY = "groupKey";
    protected static final String KEEP_DATA_KEY_GROUP_TYPE = "groupType";
    protected static final String KEEP_DATA_KEY_ALBUM_TITLE = "albumTitle";

    /**
     * Leaves groupData null, so getters return null and setters do nothing until it is assigned.
     */
    public BaseGroupCommand() {
    }

    public BaseGroupCommand(InternalData uploadData, UploadCommandStatusCallback callback) {
        super(uploadData, callback);
        this.groupData = (GroupData) uploadData;
        // Group commands are marked as not delayable, overriding whatever the base constructor
        // set.
        canBeDelayed = false;
    }

	/**
     * Возвращает курсор на записи из группы
     * @param albumId id альбома
     * @return Cursor на записи
     */
	protected Cursor getRecordsInGroup(int albumId) {
        // Stays null when groupData, its group type or its key is missing, so callers must
        // null-check before reading.
        Cursor c = null;
        if (groupData!=null) {
            GroupByActionTypes type = groupData.getGroupType();
            String cpKey = groupData.getCPKey();
            if ((type != null) && (cpKey != null)) {
                GrabForGroupByAction comm = new GrabForGroupByAction(type, cpKey, albumId);
                // The grab command runs on the calling thread and must finish before getCursor is
                // read.
                comm.run();
                c = comm.getCursor();
            }
        }
        return c;
	};
    @Override
    public int getCommandDataType() {
        return 9;
    }
    protected GroupByActionTypes getGroupType() { return groupData==null ? null : groupData.getGroupType(); }
    /**
     * Null arguments are ignored here and in setCPKey, so these two values cannot be cleared;
     * setShareText and setAlbumTitle do pass null through.
     */
    protected void setGroupType(GroupByActionTypes groupType) {
        if ((groupData != null) && (groupType != null)) {
            groupData.setGroupType(groupType);
        }
    }
    protected String getCpKey() { return groupData==null ? null : groupData.getCPKey(); }
    protected void setCPKey(String cpKey) {
        if ((groupData != null) && (cpKey != null)) {
            groupData.setCPKey(cpKey);
        }
    }
    protected void setShareText(String shareText) { if (groupData != null) groupData.setShareText(shareText); }
    protected void setSharingItems(ArrayList<SharingTaskItem> sharingItems) { if (groupData != null) groupData.setSharingItems(sharingItems); }
    protected String getAlbumTitle() { return groupData==null ? null : groupData.getAlbumTitle(); }
    protected void setAlbumTitle(String albumTitle) { if (groupData != null) groupData.setAlbumTitle(albumTitle); }
}
