/*
 * Makes a record's tag links match a given list of titles and stores that list as the record's
 * tags string. updateLinks first deletes links whose title is missing from the list, then re-reads
 * the remaining links. It resolves each title not yet linked to a tagID through getTagIdByTitle,
 * which inserts unknown tags, and bulk-inserts the links that do not exist yet. Finally it writes
 * the joined title list into the record row. The record id and titles come from the TagData cast
 * in the constructor.
 */
package ru.cyvavo.together.commands.tags;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.BaseUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.TagData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.utils.ArrayUtil;

public class UpdateTagsCommand extends BaseUploadCommand {

    protected TagData tagdata;

    public UpdateTagsCommand() {
        super();
    }

    public UpdateTagsCommand(InternalData internalData, UploadCommandStatusCallback callback) {
        super(internalData, callback);
        tagdata = (TagData) this.internalData;
    }

    @Override
    public void run() {
        // The result only decides whether a warning is logged; onExecutionSuccess is called either
        // way.
        boolean success = updateLinks();
        if(!success) TLog.w(this, "Fault to connect record with tags");
        onExecutionSuccess();
    }

    protected boolean updateLinks() {
        boolean success = true;

        // get input parameters
        int localId = tagdata.getRecordId();
        List<String> newTags = tagdata.getTags();

        // do check for them
        if (localId == -1) {
            success = false;
        } else if(newTags == null) {
            success = true;
        } else {
            // build uri
            Uri tagsres = Uri.parse(Contract.RECORD_CONTENT_URI.toString()).buildUpon()
                    .appendPath(String.valueOf(localId)).appendPath("tags").build();

            // run the Command itself
            try {

                // get all tags connected with record
                //      и сравниваем со списком локальных тегов
                //      выставляем льнки которых нет - удаляем.
                Cursor c = getContentResolver().query(tagsres, null, null, null, null);
                if (c != null) {
                    List<String> removeTagIds = new ArrayList<String>();
                    int existingSize = c.getCount();
                    // Collects one placeholder per removed link, e.g. "(?,?)". It is used only
                    // when removeTagIds is non-empty, so the "()" built when nothing is removed
                    // never reaches a query.
                    String in = null;
                    if (existingSize != 0) {
                        in = "(";
                        for (int i = 0; i < existingSize; i++) {
                            c.moveToPosition(i);
                            ContentValues cv = new ContentValues();
                            DatabaseUtils.cursorRowToContentValues(c, cv);
                            String title = cv.getAsString("title");
                            // Titles are compared exactly with List.indexOf, so any difference in
                            // case or spacing makes a link count as removed.
                            int index = newTags.indexOf(title);
                            if (index == -1) {
                                removeTagIds.add(String.valueOf(cv.get("tag_id")));
                                if(in.length() == 1) in += "?"; else in += ",?"; 
                            }
                        }
                        in += ")";
                    }
                    c.close();
                    if (removeTagIds != null && removeTagIds.size() != 0) {
                        // Tag ids fill the first slots and the record id the last one, matching
                        // the placeholder order. Example: links a(3), b(5), c(7) on record 42 with
                        // new tags [b] give "(?,?)" and selection ["3","7","42"].
                        String[] selection = new String[removeTagIds.size()+1]; 
                        selection = removeTagIds.toArray(selection);
                        selection[removeTagIds.size()] = String.valueOf(localId);
                        int deleted = getContentResolver().delete(Contract.RECORD_TAG_CONTENT_URI, "tagID in "+in+" and recordID=?", selection);
                        TLog.d(this, deleted, "tags deleted from the record");
                    }
                }

                // get all new tags and build new links
                // и сравниваем со списком выставленных тегов, добавляем льнки которых нет
                // get tagIDs for them

                // get connected tags once again
                c = getContentResolver().query(tagsres, null, null, null, null);
                ArrayList<String> existingTags = new ArrayList<String>();
                if (c != null) {
                    int count = c.getCount();
                    if (count != 0) {
                        for (int i = 0; i < count; i++) {
                            c.moveToPosition(i);
                            ContentValues cv = new ContentValues();
                            DatabaseUtils.cursorRowToContentValues(c, cv);
                            String title = cv.getAsString("title");
                            if (title != null && !title.isEmpty()) {
                                existingTags.add(title);
                            }
                        }
                    }
                    c.close();
                }
                List<Integer> insertTagIds = new ArrayList<Integer>();
                for (String newTag : newTags) {
                    int index = existingTags.indexOf(newTag);
                    if (index == -1) {
                        // An unknown title gets a new tag row inside getTagIdByTitle, so new
                        // titles also receive an id here; a -1 result is skipped.
                        int tagid = getTagIdByTitle(newTag);
                        if (tagid != -1) {
                            insertTagIds.add(tagid);
                        }
                    }
                }
                // insert them to db
                List<ContentValues> insertValues = new ArrayList<ContentValues>();
                for (int i = 0; i < insertTagIds.size(); i++) {
                    int tagid = insertTagIds.get(i);
                    ContentValues rtcv = new ContentValues();
                    rtcv.put("recordID", localId);
                    rtcv.put("tagID", tagid);

                    // проверяем, есть ли в базе такой льнк уже
                    Cursor existingTagCursor = getContentResolver().query(Contract.RECORD_TAG_CONTENT_URI, new String[] { "id as _id" }, "recordID=? and tagID=?", new String[] { String.valueOf(localId), String.valueOf(tagid) }, null);
                    if (existingTagCursor != null) {
                        if (existingTagCursor.getCount() == 0) {
                            insertValues.add(rtcv);
                        }
                        existingTagCursor.close();
                    }
                }
                if (insertValues != null && insertValues.size() != 0) {
                    ContentValues[] insertValuesArr = new ContentValues[insertValues.size()];
                    for (int i = 0; i < insertValues.size(); i++) {
                        insertValuesArr[i] = insertValues.get(i);
                    }
                    int created = getContentResolver().bulkInsert(Contract.RECORD_TAG_CONTENT_URI, insertValuesArr);
                    TLog.d(this, created, "tags added to the record");
                }

                // Update tags string also!
                String tagsStringFull = ArrayUtil.arrayToString(tagdata.getTags());
                ContentValues tagStringsCV = new ContentValues();
                tagStringsCV.put("tagsString", tagsStringFull);
                int updated = getContentResolver().update(Contract.RECORD_CONTENT_URI, tagStringsCV, "recordID=?", new String[]{String.valueOf(localId)});
                TLog.d(this, "Tags string updated to ",  tagsStringFull, updated == 1);

                // no exception so far - success stays true
            } catch (Exception e) {
                // Any exception aborts the remaining steps and reports failure; deletions or
                // inserts already made stay in place.
                TLog.e(this, "Exception when update links: "+e.getMessage());
                success = false;
            }
        }

        return success;
    }

    /**
     * Returns the id of the first tag with this title. When none matches, it inserts a tag with
     * this title and returns the id parsed from the URI that the insert returns.
     */
    private int getTagIdByTitle(String tagTitle) {
        int tagLocalId = -1;
        Cursor c = getContentResolver().query(Contract.TAG_CONTENT_URI, new String[] {"tagID as _id"}, "title=?", new String[] {tagTitle}, null);
        if(c != null) {
            if(c.moveToFirst()) {
                tagLocalId = c.getInt(c.getColumnIndex("_id"));
            }
            c.close();
        }
        // unknown tag: create it
        if(tagLocalId == -1) {
            ContentValues tagcv = new ContentValues();
            tagcv.put("title", tagTitle);
            Uri insertUri = getContentResolver().insert(Contract.TAG_CONTENT_URI, tagcv);
            tagLocalId = (int) ContentUris.parseId(insertUri);
        }
        return tagLocalId;
    }

    @Override
    public int getCommandActionType() {
        return 0;
    }

    @Override
    public int getCommandDataType() {
        return 0;
    }

}
