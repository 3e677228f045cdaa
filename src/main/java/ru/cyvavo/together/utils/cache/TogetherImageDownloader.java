package ru.cyvavo.together.utils.cache;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.utils.bimap.BitmapUtils;

public class TogetherImageDownloader extends BaseImageDownloader {
	public static final String THUMB_PREFIX = "thumb://";
	
	 /**
	  * Matches one video id and one thumbnail kind, filled in by getUriFromVideoID.
	  */
	 private static final String SELECTION = MediaStore.Video.Thumbnails.VIDEO_ID + "= ? and "
         + MediaStore.Video.Thumbnails.KIND + "= ?";

 /**
  * Only the DATA column, the thumbnail file path, is read from the result.
  */
 private static final String[] PROJECTION = { MediaStore.Video.Thumbnails._ID,
         MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA,
         MediaStore.Video.Thumbnails.KIND };
	
	public TogetherImageDownloader(Context context) {
		super(context);
	}

	public TogetherImageDownloader(Context context, int connectTimeout,
			int readTimeout) {
		super(context, connectTimeout, readTimeout);
	}
	
	@Override
	protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
		InputStream result;
		String changedUri = imageUri;
		TLog.i(this, "initial uri " + imageUri);
        // Null or empty URIs skip all handling and go straight to the base implementation.
        if (imageUri != null && !imageUri.isEmpty()) {
	        if (imageUri.startsWith(THUMB_PREFIX)) {
	        	String indx = imageUri.substring(THUMB_PREFIX.length());
	        	if (indx != null && !indx.isEmpty()) {
	        		changedUri = getUriFromVideoID(indx);
	        		if (changedUri != null && !changedUri.isEmpty()) {
	        			changedUri = ImageDownloader.Scheme.FILE.wrap(changedUri);
                        Log.d("Thumb", "Downloading " + changedUri);

                    	try {
                    		result =  getStreamFromFile(changedUri, extra);		
                    		if (result != null) return result;
                    	} catch (FileNotFoundException fnf) {
                    		// thumbnail file is missing, regenerate it and retry
                    		BitmapUtils.createThumb(context.getContentResolver(), Integer.parseInt(indx));
                    		// A second FileNotFoundException after regeneration is not caught and
                    		// reaches the caller.
                    		result =  getStreamFromFile(changedUri, extra);		
                    		if (result != null) return result;
                    	}
	        		} else {
	        			// No thumbnail row exists yet, so one is created and the MediaStore is
	        			// queried again.
	        			BitmapUtils.createThumb(context.getContentResolver(), Integer.parseInt(indx));
	        			changedUri = getUriFromVideoID(indx);
	        			if (changedUri != null && !changedUri.isEmpty()) {
		        			changedUri = ImageDownloader.Scheme.FILE.wrap(changedUri);
	        			
	        			result =  getStreamFromFile(changedUri, extra);		
                		if (result != null) return result;
                		}
	        		}
	        	}
	        	// Reached when no thumbnail stream was obtained.
	        	return super.getStreamFromOtherSource(imageUri, extra);	
        }     	
        else
        {
        	if (changedUri != null && !changedUri.isEmpty()) {
	        	// Paths under /mnt/ are taken as absolute; others are appended to the external
	        	// storage root, e.g. "/DCIM/a.jpg" becomes that root plus "/DCIM/a.jpg".
	        	if (changedUri.startsWith("/mnt/")) {
	        		changedUri = ImageDownloader.Scheme.FILE.wrap(changedUri);
	        	} else {
	        		changedUri = ImageDownloader.Scheme.FILE.wrap(Environment.getExternalStorageDirectory()+changedUri);
	        	}
        	}
        	TLog.i(this, "changed uri " + changedUri);
        	return super.getStreamFromFile(changedUri, extra);
        }

        } else {
        	return super.getStreamFromOtherSource(imageUri, extra);	
        }
	}

	/**
	 * Returns the file path of the first mini-kind thumbnail row for the video id, or null when
	 * the query returns no cursor or no rows.
	 */
	private String getUriFromVideoID(String indx) {
		String result = null;
		String[] selectionArgs = new String[] { indx, String.valueOf(MediaStore.Video.Thumbnails.MINI_KIND) };
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, PROJECTION,
                SELECTION, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
            }
            // The cursor is closed on both paths before returning.
            cursor.close();
        }
        return result;
	}

}
