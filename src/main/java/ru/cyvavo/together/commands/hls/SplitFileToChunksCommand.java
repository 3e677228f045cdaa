/*
 * Splits the uploaded video into chunk files through the stream manager. It empties the chunks
 * directory and the chunk list first, starts the split, then marks the data as encoded and removes
 * the base chunk file.
 */
package ru.cyvavo.together.commands.hls;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.media.video.jni.HLSSplitterProxy;
import ru.cyvavo.together.commands.data.UploadRecordData;
import ru.cyvavo.together.commands.videoupload.BaseUploadVideoCommand;
import ru.cyvavo.together.utils.FileUtils;

/**
 * Команда разбивки файла на чанки (просим кодировщик порезать видео)
 */

public class SplitFileToChunksCommand extends BaseUploadVideoCommand {
	private HLSSplitterProxy streamManager;

	public SplitFileToChunksCommand(UploadRecordData uploadData) {
		super(uploadData);
	}

	@Override
	protected void runInternal() {
        super.runInternal();
		String localVideoPath = getUploadData().localVideoPath;
		
		TLog.d(this,"HLS streaming STARTED from file: " + localVideoPath);

        // A failed clean is only logged as a warning; splitting goes ahead anyway.
        boolean cleanChunksResult = FileUtils.cleanDirectory(FileUtils.getChunksDir(), true);
        
        if(cleanChunksResult){
        	TLog.d(this,"Clean chunks directory success");
        } else {
        	TLog.w(this,"Chunks directory clean with errors");
        }

        // Cleared before the split so the list holds only chunks produced by this run.
        getUploadData().chunks.clear();
        // Uses the inherited model's stream manager; encoded is set only after startSplit returns.
        model.streamManager.startSplit();
        getUploadData().encoded = true;

        // The base chunk file is removed after the split completes.
        FileUtils.deleteFile(getUploadData().chunksBaseFilename, true);
	}
	private native int initMedia(String localVideoPath);
	private native void startReading();
}
