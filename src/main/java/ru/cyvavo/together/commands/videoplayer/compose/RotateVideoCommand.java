/*
 * Transcodes one video file into an MP4, turned by the rotation recorded in the source. run reads
 * that rotation, picks a portrait or landscape output size and then calls transcode.
 * setTranscodeParameters uses the rotation and size that run stored, so run must set them first.
 * The command registers itself as the transcoding progress listener and relays each event to an
 * optional outer listener; subclasses extend this by overriding those callbacks.
 */
package ru.cyvavo.together.commands.videoplayer.compose;

import com.intel.inde.mp.IProgressListener;
import com.intel.inde.mp.IVideoEffect;
import com.intel.inde.mp.MediaFileInfo;
import com.intel.inde.mp.Uri;
import com.intel.inde.mp.android.AndroidMediaObjectFactory;
import com.intel.inde.mp.domain.FileSegment;
import com.intel.inde.mp.effects.RotateEffect;

import java.io.IOException;

import ru.cyvavo.core.utils.log.TLog;

public class RotateVideoCommand  extends ComposerTranscodeCommand implements IProgressListener {
	private IProgressListener outerProgressListener; //слушатель для прокидывания событий наружу
	private String srcMediaPath;

	/**
	 * Degrees read from the source metadata in run; 0 means no rotate effect is added.
	 */
	private int rotation;

	public RotateVideoCommand(IProgressListener innerProgressListener,
							  IProgressListener outerProgressListener,
							  String srcMediaPath,
							  String resultPath) {
		super(innerProgressListener, resultPath);
		this.srcMediaPath = srcMediaPath;
		progressListener = this;//события транскодирования обрабатываются этим классом
								//	и пробрасываются в outerProgressListener
		this.outerProgressListener = outerProgressListener;
	}

	@Override
	public void run() {
		if (srcMediaPath != null) {
			try {
				MediaFileInfo mediaFileInfo = new MediaFileInfo(new AndroidMediaObjectFactory(app.getApplicationContext()));

				mediaFileInfo.setFileName(srcMediaPath);

				rotation = mediaFileInfo.getRotation();
			} catch (Exception e) {
				TLog.e(this, "InitInputFileInfo exception: ", TLog.getStackTraceString(e));
				// Returns after reporting the error, so no transcode runs without a known
				// rotation.
				onError(e);
				return;
			}

			// A quarter turn swaps the axes: 90 or 270 gives 720x1280, and any other value, such
			// as 0 or 180, gives 1280x720.
			if(rotation ==90||rotation ==270){
				videoWidthOut = 720;
				videoHeightOut = 1280;
			} else{
				videoWidthOut = 1280;
				videoHeightOut = 720;
			}

			try {
				transcode();
			} catch (Exception e) {
				TLog.e(this, "Transcode failed", TLog.getStackTraceString(e));
				onError(e);
			}
		}
	}

	@Override
	protected void setTranscodeParameters() throws IOException {

		Uri sourceMedia = new Uri(srcMediaPath);
		mediaComposer.addSourceFile(sourceMedia);
		// Output is the base path with .mp4 appended, the same name PrepareVideoItem records when
		// the job is done.
		mediaComposer.setTargetFile(dstMediaPath + ".mp4");

		configureVideoEncoder(mediaComposer, videoWidthOut, videoHeightOut);
		configureAudioEncoder(mediaComposer);

		// Without rotation, the file is only re-encoded at the chosen size.
		if (rotation != 0) {
			IVideoEffect effect;
			effect = new RotateEffect(rotation, factory.getEglUtil());
			if (effect != null) {
				FileSegment fileSegment = new FileSegment(0L, 0L);
				effect.setSegment(fileSegment);
				mediaComposer.addVideoEffect(effect);
			}
		}
	}

	@Override
	public void onMediaStart() {
		if (outerProgressListener != null) {
			outerProgressListener.onMediaStart();
		}
	}

	@Override
	public void onMediaProgress(float v) {
		if (outerProgressListener != null) {
			outerProgressListener.onMediaProgress(v);
		}
	}

	@Override
	public void onMediaPause() {
		if (outerProgressListener != null) {
			outerProgressListener.onMediaPause();
		}
	}

	@Override
	public void onMediaStop() {
		if (outerProgressListener != null) {
			outerProgressListener.onMediaStop();
		}
	}

	@Override
	public void onMediaDone() {
		if (outerProgressListener != null) {
			outerProgressListener.onMediaDone();
		}
	}

	@Override
	public void onError(Exception e) {
		if (outerProgressListener != null) {
			outerProgressListener.onError(e);
		}
	}
}
