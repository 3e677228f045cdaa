/*
 * Rotates a single playlist video and reports back to the coordinating listener using the item's
 * playlist index. It passes RotateVideoCommand a null outer listener, so the inherited forwarding
 * methods reach no one. This class instead logs events, sends progress to the notificator and
 * calls prepareListener on start, done and error.
 */
package ru.cyvavo.together.commands.videoplayer.compose;

import com.intel.inde.mp.IProgressListener;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.model.vo.PlayListData;

public class PrepareVideoItem extends RotateVideoCommand{

	protected int playListItemIndex;
    private IPrepareItemListener prepareListener;
    private PlayListData.PlayListItem playListItem;
    private int albumHashCode;
	public PrepareVideoItem(IProgressListener progressListener, String resultPath, int position,
			PlayListData.PlayListItem playListItem, IPrepareItemListener prepareListener, int albumHashCode) {
		// The source is the item's current local file; a null item leaves it null, and run then
		// skips the job.
		super(progressListener, null, playListItem!=null ? playListItem.localPath : null, resultPath);
		this.playListItemIndex = position;
		this.playListItem = playListItem;
		this.prepareListener = prepareListener;
        this.albumHashCode = albumHashCode;
	}
	
	@Override
	public void run() {
		if(playListItem!=null) super.run();
	}

	@Override
	public void onMediaStop() {
		super.onMediaStop();
		TLog.d(this, "onMediaStop", playListItemIndex);
	}

	@Override
	public void onMediaStart() {
		super.onMediaStart();
		TLog.d(this, "onMediaStart", playListItemIndex);
		if(prepareListener!=null){
			prepareListener.onStart(playListItemIndex);
		}
	}

	@Override
	public void onMediaProgress(float webProgress) {
		super.onMediaProgress(webProgress);
        // Progress goes straight to the album's shared notification, with a check on each link of
        // the chain against null.
        if(app!=null && app.composeController!=null && app.composeController.notificator!=null)
            app.composeController.notificator.setProgress(webProgress, albumHashCode);
	}
	
	@Override
	public void onMediaPause() {
		super.onMediaPause();
		TLog.d(this, "onMediaPause", playListItemIndex);
	}

	@Override
	public void onMediaDone() {
		super.onMediaDone();
		TLog.d(this, "onMediaDone", playListItemIndex);
		// Points the item at the rotated output, the same dstMediaPath + ".mp4" target that
		// RotateVideoCommand writes, before prepareListener learns this index is done.
		playListItem.localPath = dstMediaPath+".mp4";
		if(prepareListener!=null){
			prepareListener.onDone(playListItemIndex);
		}
	}

	@Override
	public void onError(Exception exception) {
		super.onError(exception);
		TLog.e(this, "onError", playListItemIndex, TLog.getStackTraceString(exception));
		if(prepareListener!=null){
			prepareListener.onError(playListItemIndex, exception);
		}
	}
}
