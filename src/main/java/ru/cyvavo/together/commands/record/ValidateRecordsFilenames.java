/*
 * Finds record rows whose localVideoPath contains ':', '*', '?' or '|', renames each existing file
 * so that those characters and '<' and '>' in its name become '_', and writes the new path back to
 * that row. Only the file name is cleaned; directories in the path are left alone.
 */
package ru.cyvavo.together.commands.record;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.model.database.Contract;

public class ValidateRecordsFilenames implements Runnable {

    private final ContentResolver contentResolver;

    public ValidateRecordsFilenames(ContentResolver contentResolver){
        this.contentResolver = contentResolver;
    }

    @Override
    public void run() {
        // The filter uses LIKE patterns, so every row containing any of the four characters
        // anywhere in the path is returned.
        Cursor c = contentResolver.query(Contract.RECORD_CONTENT_URI, new String[]{"recordID as _id", "localVideoPath"},
                "localVideoPath LIKE '%:%' OR " + "localVideoPath LIKE '%*%' OR " +
                "localVideoPath LIKE '%?%' OR " + "localVideoPath LIKE '%|%'",
                null, null);
        if(c == null)
            return;
        else if(c.getCount() == 0){
            c.close();
            return;
        }
        else{
            for(int i=0; i<c.getCount(); i++){
                c.moveToPosition(i);
                String localVideoPath = c.getString(c.getColumnIndex("localVideoPath"));
                // Entries starting with "assets-library:" are skipped.
                if(localVideoPath.startsWith("assets-library:")) continue;
                int localId = c.getInt(c.getColumnIndex("_id"));
                File localFile = new File(localVideoPath);
                // Missing files are skipped, and their rows keep the old path.
                if(localFile.exists()){
                    // For example, "/sdcard/together/a:b?.mp4" becomes
                    // "/sdcard/together/a_b_.mp4".
                    String newPath = localFile.getParent() + "/" + localFile.getName().replaceAll("[\\?\\*\\|<>:]", "_");
                    // The paths are equal when the matched characters appear only in parent
                    // directories, so nothing is renamed.
                    if(!newPath.equals(localVideoPath)){
                        File newPathFile = new File(newPath);

                        Boolean successRenamed = localFile.renameTo(newPathFile);
                        // Tell the media scanner about the new file so that it is
                        // immediately available to the user.
                        TogetherApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(newPathFile)));

                        // The media scan is broadcast even if the rename failed, but the row is
                        // updated only after a successful rename. An update count other than 1 is
                        // not logged.
                        if(successRenamed){
                            ContentValues cv = new ContentValues();
                            cv.put("localVideoPath", newPath);
                            int updated = contentResolver.update(Contract.RECORD_CONTENT_URI, cv, "recordID=?", new String[]{String.valueOf(localId)});
                            if(updated == 1)
                                TLog.d(this, "LocalVideoPath updated locally with value:", newPath);
                        }
                    }
                }
            }
            c.close();
        }
    }
}
