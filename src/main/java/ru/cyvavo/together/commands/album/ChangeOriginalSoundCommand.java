/*
 * Switches the original_sound flag of one record inside a local album and reports the change
 * remotely. prepare finds the record among the album's items, notes the entry that follows it, and
 * stores an insert-only change holding the record with the desired sound flag, built with
 * ItemsChangesBefore around that next entry when one exists. changeLocally then reads the current
 * flag for the album/record row and updates it only if it differs. When both succeed, retranscode
 * runs before remoteOperation and completeExecution gets both results; otherwise it gets false
 * twice.
 */
package ru.cyvavo.together.commands.album;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.BaseColumns;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.album.recordchanges.AlbumRecordChangesInsertOnly;
import ru.cyvavo.together.model.gson.album.recordchanges.ChangeAtom;
import ru.cyvavo.together.model.gson.album.recordchanges.ItemsChanges;
import ru.cyvavo.together.model.gson.album.recordchanges.ItemsChangesBefore;
import ru.cyvavo.together.presenters.albumhelper.AlbumEditUtil;

public class ChangeOriginalSoundCommand extends BaseAlbumContentChangeCommand {

    public ChangeOriginalSoundCommand(InternalData data, UploadCommandStatusCallback callbackHandler) {
        super(data, callbackHandler);
    }

    @Override
    public void run() {
        // changeLocally only runs after prepare has stored the record changes, so a failed prepare
        // leaves the database untouched.
        boolean localResult = prepare() && changeLocally();
        if (!localResult) {
            completeExecution(false, false);
        } else {
            // retranscode runs before the remote step, so its local reset and queued follow-up do
            // not depend on the remote outcome; it acts only when its own conditions hold.
            retranscode();
            boolean remoteResult = remoteOperation();
            completeExecution(localResult, remoteResult);
        }
    }

    private boolean prepare() {
        boolean result = false;
        // Both the album id and the item id must be set; -1 in either fails the command.
        if (getAlbumLocalId() == -1
                || getItemLocalId() == -1) {

        } else {
            // Get cursor to the data inside the local album which is about to change.
            Cursor data = getAlbumItems();
            if (data == null) {

            } else {
                // We have all the items.
                ContentValues[] cvs = AlbumEditUtil.cursorToContentValues(data);

                // We don't need the cursor anymore.
                data.close();

                if (cvs == null || cvs.length == 0) {

                } else {
                    ContentValues itemBefore = null;
                    ContentValues item = null;
                    // Single pass: the first matching record becomes item and the very next entry,
                    // of any content type, becomes itemBefore. Example: entries [record 3, record
                    // 7, record 5] with item id 3 give item = record 3 and itemBefore = record 7.
                    for (int i = 0; i < cvs.length; i++) {
                        ContentValues cv = cvs[i];

                        // Until the desired item is found, check whether this is it.
                        if (item == null) {
                            String contentType = AlbumEditUtil.getContentType(cv);
                            int contentLocalId = AlbumEditUtil.getContentLocalId(cv, contentType);
                            // Only entries of type record are matched; an entry of another content
                            // type with the same local id is skipped.
                            if ("record".equals(contentType) && getItemLocalId() == contentLocalId) {
                                item = cv;
                                continue;
                            }
                        }

                        // If we've found it, THIS is the item following the desired one - save it.
                        if (item != null) {
                            itemBefore = cv;
                            break;
                        }
                    }

                    // If there is no item we want in the current album, do nothing.
                    if (item == null && itemBefore == null) {

                    } else {
                        // Prepare album change object (records change).
                        AlbumRecordChangesInsertOnly atom = new AlbumRecordChangesInsertOnly();

                        // Add the item to insert.
                        ChangeAtom atomInner = AlbumEditUtil.getChangeAtom(
                                "record",
                                getItemLocalId(),
                                null,
                                true,
                                getOriginalSound()
                        );
                        // itemBefore is only set after item, so reaching here means the record was
                        // found; when it is the last entry, itemBefore stays null and a plain
                        // group is used.
                        ItemsChanges simpleItems = null;
                        if (itemBefore == null) {
                            simpleItems = new ItemsChanges(null);
                            simpleItems.addItem(atomInner);
                        } else {
                            String contentTypeBefore = AlbumEditUtil.getContentType(itemBefore);
                            int contentLocalIdBefore = AlbumEditUtil.getContentLocalId(itemBefore, contentTypeBefore);
                            // The neighbour's type and local id come from its own row, so it may
                            // be a non-record item; its atom carries false and no sound value.
                            ChangeAtom before = AlbumEditUtil.getChangeAtom(
                                    contentTypeBefore,
                                    contentLocalIdBefore,
                                    null,
                                    false,
                                    null
                            );
                            simpleItems = new ItemsChangesBefore(null, before);
                            simpleItems.addItem(atomInner);
                        }
                        atom.addInsertItem(simpleItems);
                        // Kept in the album data for the remote step that runs after the local
                        // change.
                        setRecordsChanges(atom);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    private boolean changeLocally() {
        boolean localChange = false;

        // Reads the link row for this record in this album; if several rows match, only the first
        // is checked.
        Cursor c = this.getContentResolver().query(
                Contract.RECORD_ALBUM_CONTENT_URI,
                new String[] {
                        BaseColumns._ID,
                        "original_sound"
                },
                "albumID=? and recordID=?",
                new String[]{
                        String.valueOf(getAlbumLocalId()),
                        String.valueOf(getItemLocalId())
                },
                null);

        ContentValues cv = null;
        if (c != null) {
            if (c.moveToFirst()) {
                cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, cv);
            }
            c.close();
        }

        // No row means the record is not linked to this album, so localChange stays false and the
        // command fails.
        if (cv == null) {

        } else {
            boolean oldOriginalSound = false;
            // A null column counts as off and only the stored integer 1 counts as on: null or 0
            // gives false, 1 gives true.
            if (cv.get("original_sound") != null && cv.getAsInteger("original_sound") == 1) {
                oldOriginalSound = true;
            }

            // If the record's original sound is the same as the required one, break the command.
            if (oldOriginalSound == getOriginalSound()) {
                // An unchanged flag leaves localChange false, so the command completes as failed
                // and no remote call is made.
                TLog.d(this, "Break the command as current original sound is already the desired one");

            } else {
                ContentValues cvUpdate = new ContentValues();
                cvUpdate.put("original_sound", getOriginalSound());
                int count = this.getContentResolver().update(
                        Contract.RECORD_ALBUM_CONTENT_URI,
                        cvUpdate,
                        "albumID=? and recordID=?",
                        new String[]{
                                String.valueOf(getAlbumLocalId()),
                                String.valueOf(getItemLocalId())
                        }
                );
                // Exactly one updated row counts as success; zero rows, or several for duplicate
                // links, fail the command.
                localChange = (count == 1);
            }
        }
        return localChange;
    }

    // *********************************************************************************
    // Util.
    // *********************************************************************************

    @Override
    public int getCommandActionType() {
        // Fixed action code for this command; AddRecordsCommand returns 15 instead.
        return 16;
    }
}
