/*
 * Builds one mp4 for an album in three phases run one after another: preparing photos, preparing
 * videos, then joining them. run resolves a key from the album title or local id, builds a
 * playlist with InitVideoPlaylistCommand and creates a temp folder named from the key's hash. Each
 * phase's task is registered with composeController and run, and the shared progressListener's
 * onMediaDone advances currentFase to start the next phase. Only the join phase reports progress
 * and writes statusLocal to the album row. An error in any phase marks the notification as failed,
 * clears the temp folder and ends the command.
 */
package ru.cyvavo.together.commands.album;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import com.intel.inde.mp.IProgressListener;

import java.util.Calendar;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.videoplayer.InitVideoPlaylistCommand;
import ru.cyvavo.together.commands.videoplayer.compose.PreparePhotos;
import ru.cyvavo.together.commands.videoplayer.compose.PrepareVideos;
import ru.cyvavo.together.commands.videoplayer.compose.UnitVideosInAlbumCommand;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.album.ShortAlbumResponse;
import ru.cyvavo.together.model.vo.PlayListData;
import ru.cyvavo.together.utils.ContentResolverUtils;
import ru.cyvavo.together.utils.FileUtils;

public class ComposeAlbumCommand extends BaseAlbumCommand {
	private static final int FASE_PHOTOS = 0;
	private static final int FASE_VIDEOS = 1;
	private static final int FASE_UNION = 2;

	private PlayListData playlist;
	private String cpKey;
	private PrepareVideos videoCmd;
	private PreparePhotos photoCmd;
	private String dstAlbumFileName;
	private String dstAlbumTempFolder;

	/**
	 * This is read and advanced only by progressListener and decides which phase each callback
	 * belongs to.
	 */
	private int currentFase = FASE_PHOTOS;
	private int albumHashCode;

	public ComposeAlbumCommand(){

	}

	/**
	 * Any compose task still registered for this album is released before a new composition
	 * starts.
	 */
	public ComposeAlbumCommand(InternalData internalData, UploadCommandStatusCallback callback) {
		super(internalData, callback);
		if(getAlbumLocalId() != -1) {
			app.composeController.releaseAnyComposeTask(getAlbumLocalId(), true);
		}
	}

	@Override
	public void run() {
        initPlaylistAndCompose();
	}

    private void initPlaylistAndCompose(){
        cpKey = getCpKey();

        // With no title and no readable title row, the command ends with both flags false.
        if (cpKey == null || cpKey.isEmpty()) {
            completeExecution(false, false);
            return;
        }
        // For example, key "a" has hashCode 97, which gives the temp folder albumsDir + "97/" and
        // the output file "97.mp4".
        albumHashCode = (int) Math.abs(cpKey.hashCode());

		app.ga.album_compose(true, true);

		InitVideoPlaylistCommand cmd = new InitVideoPlaylistCommand(getContentResolver(), cpKey, getAlbumLocalId());
		cmd.run();
		if (cmd.getFault()!=null) {
			TLog.e(this, "Can't create playlist for", cpKey);
			completeExecution(false, false);
			return;
		}

		playlist = cmd.getPlayListData();
		// Composition goes ahead only when every playlist item has a local URL available.
		if (playlist == null || !playlist.checkAllLocalUrlsAvailable()) {
			TLog.e(this, "Can't compose playlist for", cpKey);
			completeExecution(false, false);
			return;
		}

        prepareItems();
    }

    private void prepareItems(){
		app.composeController.notificator.setAlbum(cpKey, albumHashCode);

        dstAlbumTempFolder = FileUtils.getAlbumsDir() + albumHashCode + "/";
        FileUtils.makeDirectoryIfNotExist(dstAlbumTempFolder);

        preparePhotos();
    }

    private void preparePhotos() {
        photoCmd = new PreparePhotos(progressListener, dstAlbumTempFolder, playlist.getItems(), albumHashCode);
		app.composeController.addComposeTask(getAlbumLocalId(), photoCmd);
        photoCmd.run();
    }

    private void prepareVideos() {
        videoCmd = new PrepareVideos(progressListener, dstAlbumTempFolder, playlist.getItems(), albumHashCode);
		app.composeController.addComposeTask(getAlbumLocalId(), videoCmd);
        videoCmd.run();
    }

	private void compose() {
		// The output goes to the albums directory, not the temp folder, so clearAlbumDirectory
		// leaves it in place.
		dstAlbumFileName = FileUtils.getAlbumsDir() + albumHashCode + ".mp4";
		UnitVideosInAlbumCommand cmd = new UnitVideosInAlbumCommand(getAlbumLocalId(), progressListener,
				dstAlbumFileName, playlist.getItems(), albumHashCode);
		app.composeController.addComposeTask(getAlbumLocalId(), cmd);
        cmd.run();
	}

	// status: 0 failed, 1 composing, 2 composed
	protected void saveAlbumLocalPath(int status) {
		TLog.d(this, "Save album local status", status);
		ContentValues cv = new ContentValues();
		cv.put("statusLocal", status);
		if (status == 2)
			cv.put("locallyTranscodedVideoUrl", dstAlbumFileName);
		else
			cv.put("locallyTranscodedVideoUrl", "");
		int updated = getContentResolver().update(Contract.ALBUM_CONTENT_URI, cv, "albumID=?", new String[] { String.valueOf(getAlbumLocalId()) });

		if(status != 1){
			TLog.d(this, "Finish composing album");
			app.composeController.releaseAnyComposeTask(getAlbumLocalId(), false);
			completeExecution(updated != 0, true);
		}
	}

	protected void clearAlbumDirectory(){
		boolean isClean = FileUtils.deleteDirectory(dstAlbumTempFolder, true);
		TLog.d(this, "Temp album directory",dstAlbumTempFolder, (isClean ? "deleted successfully" : "delete failed"));
	}

	private IProgressListener progressListener = new IProgressListener() {
		private long startMs;

		@Override
		public void onMediaStop() {
		}

		@Override
		public void onMediaStart() {
			// Start callbacks from the prepare phases are ignored, so the timer and the
			// "composing" status cover only the join.
			if(currentFase == FASE_UNION) {
				TLog.d(ComposeAlbumCommand.this,"OnMediaStart");
                app.composeController.notificator.startCompilingMovie(albumHashCode);
				startMs = Calendar.getInstance().getTimeInMillis();
				saveAlbumLocalPath(1);
			}
		}

		@Override
		public void onMediaProgress(float progress) {
			if(currentFase == FASE_UNION) {
				app.composeController.notificator.setProgress(progress, albumHashCode);
			}
		}

		@Override
		public void onMediaPause() {
			if(currentFase == FASE_UNION)
				TLog.d(ComposeAlbumCommand.this,"OnMediaPause");
		}

		@Override
		public void onMediaDone() {
			if(currentFase == FASE_UNION) {
				TLog.d(ComposeAlbumCommand.this,"OnMediaDone");
				app.composeController.notificator.setFinish(albumHashCode);
				app.ga.album_compose(false, true);
				long stopMs = Calendar.getInstance().getTimeInMillis();
				long diff = stopMs-startMs;
				TLog.d(this, "Total compose time ", diff);
				clearAlbumDirectory();
				saveAlbumLocalPath(2);
			}
			else if(currentFase == FASE_VIDEOS){
				TLog.d(ComposeAlbumCommand.this,"OnPreparingVideosDone");
				currentFase = FASE_UNION;
				compose();
			}
			else if(currentFase == FASE_PHOTOS){
				TLog.d(ComposeAlbumCommand.this,"OnPreparingPhotosDone");
				currentFase = FASE_VIDEOS;
				prepareVideos();
			}
		}

		@Override
		public void onError(Exception exception) {
			app.composeController.notificator.setFail(albumHashCode);
			app.ga.album_compose(false, false);
			// A join error completes through saveAlbumLocalPath(0), while errors in the prepare
			// phases kill their task and complete directly with both flags false.
			if(currentFase == FASE_UNION){
				TLog.e(ComposeAlbumCommand.this,"OnMediaError ",TLog.getStackTraceString(exception));
				saveAlbumLocalPath(0);
				clearAlbumDirectory();
			}
			else if(currentFase == FASE_VIDEOS){
				TLog.e(ComposeAlbumCommand.this,"Error preparing videos");
				videoCmd.kill();
				clearAlbumDirectory();
				completeExecution(false, false);
			}
			else if(currentFase == FASE_PHOTOS){
				TLog.e(ComposeAlbumCommand.this,"Error preparing photos");
				photoCmd.kill();
				clearAlbumDirectory();
				completeExecution(false, false);
			}
		}
	};

	/**
	 * A non-empty title takes precedence as the key and may replace the local id with the one
	 * found for that title; otherwise the title is read from the album row by local id.
	 */
	private String getCpKey() {
		String key= null;
		if(getAlbumTitle() != null && !getAlbumTitle().isEmpty())
		{
			key = getAlbumTitle();
			ShortAlbumResponse shortAlbum = new ShortAlbumResponse();
			shortAlbum.title = key;
			int albumId = ContentResolverUtils.getAlbumIdByShortAlbum(getContentResolver(), shortAlbum, callback);
			if(albumId !=-1){
				setAlbumLocalId(albumId);
			}
		}
		else{
			if(getAlbumLocalId() != -1){
				Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(Contract.ALBUM_CONTENT_URI, getAlbumLocalId()),
						new String[]{"title"}, null, null, null);
				if(cursor != null){
					if(cursor.moveToFirst())
					{
						key = cursor.getString(cursor.getColumnIndex("title"));
					}
					cursor.close();
				}
			}
		}
		return key;
	}

	@Override
	public int getCommandActionType() {
		return 8;
	}

}
