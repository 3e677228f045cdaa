/*
 * Deletes one tag and rewrites the tags of the records listed in the TagData. deleteTag resolves
 * the first title to a tagID and deletes the tag row and its record links. It then runs a
 * CreateOrUpdateRecordCommand for each listed record, carrying that record's remaining titles.
 */
package ru.cyvavo.together.commands.tags;

import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.commands.BaseUploadCommand;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.RecordData;
import ru.cyvavo.together.commands.data.TagData;
import ru.cyvavo.together.commands.record.CreateOrUpdateRecordCommand;
import ru.cyvavo.together.model.database.Contract;

public class DeleteTagCommand extends BaseUploadCommand {
	
	protected TagData tagdata;

	public DeleteTagCommand() {
		super();
	}

	public DeleteTagCommand(InternalData internalData, UploadCommandStatusCallback callback) {
		super(internalData, callback);
		tagdata = (TagData)this.internalData;
	}

	@Override
	public void run() {
		// Success is reported to the base class whatever deleteTag returns; a false result only
		// adds a warning log.
		boolean success = true;
        success = success && deleteTag();
        if(!success) TLog.w(this, "Fault to connect record with tags");
        onExecutionSuccess();
	}
	/**
	 * Only the first title is handled: with ["work", "home"] only "work" is deleted. A null or
	 * empty list succeeds, while an unknown title or any thrown error fails.
	 */
	protected boolean deleteTag() {
		boolean success = true;
		List<String> tagsToDelete = tagdata.getTags();
		if (tagsToDelete == null || tagsToDelete.size() == 0) {
			return true;
		}
		try {
			int tagId = getTagIdByTitle(tagsToDelete.get(0));
			if (tagId == -1) {
			    success = false;
			} else {
                String[] selection = { "" + tagId };
                // The tag row goes first, then every record-tag link with the same tagID, so no
                // link keeps pointing at the removed tag.
                int deleted = getContentResolver().delete(Contract.TAG_CONTENT_URI, "tagID=?", selection);
                TLog.d(this, deleted, "tag deleted? " + (deleted>0));
                deleted = getContentResolver().delete(Contract.RECORD_TAG_CONTENT_URI, "tagID=?", selection);
                TLog.d(this, deleted, "tags deleted from the record");

                deleteTagFromRecords(tagId);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
	
	private final void deleteTagFromRecords(int tagID) {
	    if(tagdata.getRecordIds() != null) {
	        for(Integer id : tagdata.getRecordIds()) {
	            // Each record is rewritten synchronously through its own command with no callback;
	            // the third argument is that record's tag titles without tagID.
	            IUploadCommand cmd = new CreateOrUpdateRecordCommand(new RecordData(id, null, getTagsForRecordExceptOne(id, tagID), null, false, null, null, true), null);
	            cmd.run();
	        }
	    }
	}
	/**
	 * Reads the record/<id>/tags sub-URI and keeps the titles whose tag_id differs from tagID; an
	 * empty result becomes null rather than an empty list.
	 */
	private final List<String> getTagsForRecordExceptOne(int recordId, int tagID) {
        Uri tagsres = Uri.parse(Contract.RECORD_CONTENT_URI.toString()).buildUpon()
                .appendEncodedPath(String.valueOf(recordId)).appendEncodedPath("tags").build();
        
        List<String> res = new ArrayList<String>();
        Cursor c = TogetherApplication.getInstance().getContentResolver().query(tagsres, null, null, null, null);
        if(c != null) {
            int count = c.getCount();
            for(int i = 0; i < count; i++) {
                c.moveToPosition(i);
                int currentTagId = c.getInt(c.getColumnIndex("tag_id"));
                if(currentTagId != tagID) {
                    res.add(c.getString(c.getColumnIndex("title")));
                }
            }
            c.close();
        }
        return res.size() == 0 ? null : res;
	}
	
    private int getTagIdByTitle(String tagTitle) {
        int tagLocalId = -1;
        // Takes the first row whose title matches, with tagID aliased to _id; -1 means no tag
        // matched.
        Cursor c = getContentResolver().query(Contract.TAG_CONTENT_URI, new String[] {"tagID as _id"}, "title=?", new String[] {tagTitle}, null);
        if(c != null) {
            if(c.moveToFirst()) {
                tagLocalId = c.getInt(c.getColumnIndex("_id"));
            }
            c.close();
        }
        return tagLocalId;
    }

    @Override
	public int getCommandActionType() {
		return 2;
	}

    @Override
    public int getCommandDataType() {
        return 4;
    }

}
