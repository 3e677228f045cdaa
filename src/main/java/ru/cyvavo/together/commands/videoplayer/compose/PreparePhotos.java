/*
 * Turns each playlist item marked as a photo into a video clip, one conversion at a time, and
 * reports overall progress to the listener passed in. run builds one ConvertPhotoToVideo per
 * photo, stores it in a SparseArray keyed by its playlist index, and starts the lowest index. Each
 * completion removes that entry, reports progress and starts the next lowest, so the array holds
 * only pending jobs. An item error or a kill stops and drops every pending job.
 */
package ru.cyvavo.together.commands.videoplayer.compose;

import android.util.SparseArray;

import com.intel.inde.mp.IProgressListener;

import java.util.ArrayList;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.model.vo.PlayListData;

public class PreparePhotos extends ComposerTranscodeCommand{
	
	protected ArrayList<PlayListData.PlayListItem> playlist;
    /**
     * Pending conversions by playlist index; SparseArray keeps keys sorted, so keyAt(0) is the
     * lowest index still waiting.
     */
    private SparseArray<ConvertPhotoToVideo> photoCommands = new SparseArray<ConvertPhotoToVideo>();
    private int photosCount;
    private int albumHashCode;
	public PreparePhotos(IProgressListener progressListener, String resultPath, ArrayList<PlayListData.PlayListItem> playlist, int albumHashCode) {
        super(progressListener, resultPath);
        this.playlist = playlist;
        this.albumHashCode = albumHashCode;
	}

	@Override
	public void run() {
		if(playlist!=null&&playlist.size()!=0){
			for(int i=0; i<playlist.size(); i++){
				PlayListData.PlayListItem plItem = playlist.get(i);
				if(plItem!=null&&plItem.contentType!=null&&plItem.contentType.equals("photo")){
					ConvertPhotoToVideo command = new ConvertPhotoToVideo(
							progressListener, dstMediaPath+i, i, plItem, photoListener, albumHashCode);
					photoCommands.put(i, command);
					// The item's path is set to the expected clip before the clip exists; if
					// dstMediaPath is /x/p and i is 2, it becomes /x/p2.mp4.
					plItem.localPath = dstMediaPath+i+".mp4";
				}
			}
			photosCount = photoCommands.size();
			// With no photos the step reports completion at once, so the caller can move on.
			if(photosCount==0){
				if(progressListener!=null)
					progressListener.onMediaDone();
			}
			else {
                app.composeController.notificator.startPreparingImage(1, photosCount, albumHashCode);
				photoCommands.get(photoCommands.keyAt(0)).run();
            }
		}
	}
	
    private IPrepareItemListener photoListener = new IPrepareItemListener() {

        @Override
        public void onStart(int i) {
            TLog.d(PreparePhotos.this, "onStart, index=", i);
        }

        @Override
        public void onError(int i, Exception e) {
            TLog.d(PreparePhotos.this, "onError, index=", i);
            // Remaining conversions are killed before the error is passed up, so none run after a
            // failure.
            releaseAll();
            if(progressListener!=null){
                progressListener.onError(e);
            }
        }

        @Override
        public void onDone(int i) {
            // A killed command ignores late completions, so it starts no further jobs.
            if(getKilled()) return;
            TLog.d(PreparePhotos.this, "onDone, index=", i);
            photoCommands.delete(i);
            // Example: with 3 photos, after the first finishes 2 remain, so progress is 1 - 2/3 ≈
            // 0.33.
            float progress = 1.f - (float)photoCommands.size()/photosCount;
            if(progressListener!=null){
            	progressListener.onMediaProgress(progress);
            }
            checkFinish();
        }
        
        private void checkFinish(){
            if(photoCommands.size()==0){
                if(progressListener!=null){
                    progressListener.onMediaDone();
                }
            }
            else {
                // The position shown is the finished count plus one: 3 total with 2 left gives
                // photo 2 of 3.
                app.composeController.notificator.
                        startPreparingImage(photosCount-photoCommands.size()+1, photosCount, albumHashCode);
                photoCommands.get(photoCommands.keyAt(0)).run();
            }
        }
    };

    private void releaseAll() {
        if(photoCommands.size()!=0){
            for(int t=0; t<photoCommands.size(); t++){
                int i = photoCommands.keyAt(t);
                ConvertPhotoToVideo command = photoCommands.get(i);
                if(command!=null)
                    command.kill();
            }
            photoCommands.clear();
        }
    }
    
    @Override
    public void kill() {
    	super.kill();
    	releaseAll();
    }
}
