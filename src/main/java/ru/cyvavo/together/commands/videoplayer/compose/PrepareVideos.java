/*
 * Finds playlist recordings whose files carry a nonzero rotation and rotates them one at a time,
 * reporting progress to the listener passed in. run checks each record item and creates a
 * PrepareVideoItem only for rotated ones, keyed by playlist index in a SparseArray, then starts
 * the lowest index. Each completion removes its entry, reports the fraction done and starts the
 * next lowest, so the array holds only pending jobs. Any item error or a kill stops and drops
 * every pending job. Rotated items get their new localPath only when their own job finishes.
 */
package ru.cyvavo.together.commands.videoplayer.compose;

import android.util.SparseArray;

import com.intel.inde.mp.IProgressListener;
import com.intel.inde.mp.MediaFileInfo;
import com.intel.inde.mp.Uri;
import com.intel.inde.mp.android.AndroidMediaObjectFactory;

import java.util.ArrayList;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.model.vo.PlayListData;

public class PrepareVideos extends ComposerTranscodeCommand {
	
	protected ArrayList<PlayListData.PlayListItem> playlist;
    /**
     * Pending rotation jobs by playlist index; sorted keys make keyAt(0) the lowest index still
     * waiting.
     */
    private SparseArray<PrepareVideoItem> videoItemsCommands = new SparseArray<PrepareVideoItem>();
    private int totalCommandsCount;
    private int albumHashCode;
	
	public PrepareVideos(IProgressListener progressListener, String resultPath,
			ArrayList<PlayListData.PlayListItem> playlist, int albumHashCode) {
		super(progressListener, resultPath);
		this.playlist = playlist;
        this.albumHashCode = albumHashCode;
	}
	
	@Override
	public void run() {
		if(playlist!=null&&playlist.size()!=0){
			
			for(int i=0; i<playlist.size(); i++){
				PlayListData.PlayListItem plItem = playlist.get(i);
				if(plItem!=null&&plItem.contentType!=null&&plItem.contentType.equals("record")){
					
					// Recordings without rotation are used as they are, so no job is made for
					// them.
					if(checkNeedPreTranscodeVideo(plItem)){
						PrepareVideoItem command = new PrepareVideoItem(
								progressListener, dstMediaPath+i, i, plItem, prepareListener, albumHashCode);
						videoItemsCommands.put(i, command);
					} 
				}
			}
			totalCommandsCount = videoItemsCommands.size();
			// If nothing needs rotating, completion is reported at once.
			if(totalCommandsCount==0){
				if(progressListener!=null)
					progressListener.onMediaDone();
			}
			else {
                app.composeController.notificator.startPreparingVideo(1, totalCommandsCount, albumHashCode);
				videoItemsCommands.get(videoItemsCommands.keyAt(0)).run();
            }
		}
	}
	
	/**
	 * Returns null instead of throwing when the info object cannot be built or the path is
	 * rejected, and the caller treats that as no rotation.
	 */
	private MediaFileInfo getInfo(PlayListData.PlayListItem item) {
		MediaFileInfo mediaFileInfo = null;
		try {
			mediaFileInfo = new MediaFileInfo(new AndroidMediaObjectFactory(app.getApplicationContext()));
	        Uri inputUri = new Uri(item.localPath);
	        mediaFileInfo.setUri(inputUri);
		} catch (Exception e) {
			TLog.e(this, "Failed getting video item info ", TLog.getStackTraceString(e));
			mediaFileInfo = null;
		}
		return mediaFileInfo;
	}
	
	private boolean checkNeedPreTranscodeVideo(PlayListData.PlayListItem item){
		MediaFileInfo mediaFileInfo = getInfo(item);
		int rotation = 0;
		if(mediaFileInfo!=null){
			rotation = mediaFileInfo.getRotation();
			
		}
		// Any rotation other than 0, for example 90 or 180, needs a pass; a file whose info could
		// not be read counts as 0 and is skipped.
		boolean res = (rotation!=0);
		return res;
	}
	
    private IPrepareItemListener prepareListener = new IPrepareItemListener() {

        @Override
        public void onStart(int i) {
            TLog.d(PrepareVideos.this, "onStart, index=", i);
        }

        @Override
        public void onError(int i, Exception e) {
            TLog.d(PrepareVideos.this, "onError, index=", i);
            // Pending jobs are killed before the error is passed up, so nothing further runs after
            // one item fails.
            releaseAll();
            if(progressListener!=null){
                progressListener.onError(e);
            }
        }

        @Override
        public void onDone(int i) {
            if(getKilled()) return;
            TLog.d(PrepareVideos.this, "onDone, index=", i);
            videoItemsCommands.delete(i);
            // Example: 4 jobs with 1 left gives 1 - 1/4 = 0.75.
            float progress = 1.f - (float)videoItemsCommands.size()/totalCommandsCount;
            if(progressListener!=null){
            	progressListener.onMediaProgress(progress);
            }
            checkFinish();
        }

        private void checkFinish(){
            if(videoItemsCommands.size()==0){
                if(progressListener!=null){
                    progressListener.onMediaDone();
                }
            }
            else {
                // The position shown is the finished count plus one: 4 total with 3 left gives
                // video 2 of 4.
                app.composeController.notificator.
                        startPreparingVideo(totalCommandsCount-videoItemsCommands.size()+1, totalCommandsCount, albumHashCode);
                videoItemsCommands.get(videoItemsCommands.keyAt(0)).run();
            }
        }
    };

    private void releaseAll() {
        if(videoItemsCommands.size()!=0){
            for(int t=0; t<videoItemsCommands.size(); t++){
                int i = videoItemsCommands.keyAt(t);
                PrepareVideoItem command = videoItemsCommands.get(i);
                if(command!=null)
                    command.kill();
            }
            videoItemsCommands.clear();
        }
    }
    
    @Override
    public void kill() {
    	super.kill();
    	releaseAll();
    }
}
