/*
 * Static helpers around Android's MediaExtractor and MediaFormat: opening a file path as a
 * FileDescriptor, wrapping that descriptor in an extractor, reading a track's top-level media
 * type, and writing a format's keys to the debug log. A typical path is getFileDescriptor, then
 * getMediaExtractor, then the extractor's getTrackFormat with getMediaTrackType or logMediaFormat
 * applied to the result. No state is kept between calls.
 */
package ru.cyvavo.media.video;

import android.annotation.TargetApi;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

import ru.cyvavo.core.utils.log.TLog;

public class MediaUtils {

    /**
     * Returns an extractor bound to fd, or null when setDataSource throws IOException. On success
     * the caller owns the extractor and must release it. Before returning, it logs the track count
     * and the MIME type of track 0.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static MediaExtractor getMediaExtractor(FileDescriptor fd) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(fd);
        } catch (IOException e) {
            TLog.e(MediaExtractor.class, TLog.getStackTraceString(e));
            // The extractor is released before the null return, because nothing else keeps a
            // reference to it.
            extractor.release();
            return null;
        }
        TLog.d(String.format("TRACKS #: %d", extractor.getTrackCount()));
        MediaFormat format = extractor.getTrackFormat(0);
        String mime = format.getString(MediaFormat.KEY_MIME);
        TLog.d(String.format("MIME TYPE: %s", mime));
        return extractor;
    }

    /**
     * Opens the file at videoFilePath with the given ParcelFileDescriptor mode flags and returns
     * its raw FileDescriptor, or null if the file can't be opened. A rights value of 0 means
     * read-only, so getFileDescriptor(path, 0) behaves like passing MODE_READ_ONLY.
     */
    public static FileDescriptor getFileDescriptor(String videoFilePath, int rights) {

        if (rights == 0) {
            rights = ParcelFileDescriptor.MODE_READ_ONLY;
        }

        FileDescriptor fd = null;

        File videoFile = new File(videoFilePath);
        ParcelFileDescriptor mfd = null;
        try {
            mfd = ParcelFileDescriptor.open(videoFile, rights);
            fd = mfd.getFileDescriptor();
        } catch (FileNotFoundException e) {
            TLog.e(MediaExtractor.class, TLog.getStackTraceString(e));
        }

        return fd;
    }

    /**
     * Returns the part of the track's MIME type before the first slash: "video/avc" gives "video"
     * and "audio/mp4a-latm" gives "audio". A MIME with no slash comes back whole. The format must
     * contain KEY_MIME, or split is called on null.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static String getMediaTrackType(MediaFormat trackMediaFormat) {
        String mime = trackMediaFormat.getString(MediaFormat.KEY_MIME);
        String []type = mime.split("/");

        return type[0];
    }

    /**
     * Logs the listed keys of mediaFormat between start and end banners tagged with message. MIME
     * types starting with "audio" get the audio block; every other type, video or not, gets the
     * video block.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void logMediaFormat(String message, MediaFormat mediaFormat){
        boolean isAudio = mediaFormat.getString(MediaFormat.KEY_MIME).startsWith("audio");
        TLog.d(String.format("=========== %s | Start Media format log ============", message));
        TLog.d(mediaFormat.toString());
        // Each key is read only after containsKey, so an absent key prints as -1, or as an empty
        // string for the MIME, instead of throwing from getInteger.
        TLog.d(String.format("Mime: %s\nMax input size: %d\nBit rate: %d",
                mediaFormat.containsKey(MediaFormat.KEY_MIME) ? mediaFormat.getString(MediaFormat.KEY_MIME) : "",
                        mediaFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? mediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : -1,
                        mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE) ? mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE) : -1
        ));
        if (!isAudio){
            // The repeat-previous-frame key is read with getLong and defaults to -1L, so every
            // argument stays an integer type that %d accepts.
            TLog.d(String.format("Width: %d\nHeight: %d\nColor format: %d\nFrame rate: %d\nI-frame interval: %d\nMax width: %d\nMax height: %d\n"
                    + "Repeat previuos frame after: %d\nPush blank buffers on stop: %d",

                    mediaFormat.containsKey(MediaFormat.KEY_WIDTH) ? mediaFormat.getInteger(MediaFormat.KEY_WIDTH) : -1,
                            mediaFormat.containsKey(MediaFormat.KEY_HEIGHT) ? mediaFormat.getInteger(MediaFormat.KEY_HEIGHT) : -1,
                            mediaFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT) ? mediaFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT) : -1,
                            mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE) ? mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : -1,
                            mediaFormat.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL) ? mediaFormat.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) : -1,
                                    mediaFormat.containsKey(MediaFormat.KEY_MAX_WIDTH) ? mediaFormat.getInteger(MediaFormat.KEY_MAX_WIDTH) : -1,
                                    mediaFormat.containsKey(MediaFormat.KEY_MAX_HEIGHT) ? mediaFormat.getInteger(MediaFormat.KEY_MAX_HEIGHT) : -1,
                                            mediaFormat.containsKey(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER) ? mediaFormat.getLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER) : -1L,
                                                    mediaFormat.containsKey(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP) ? mediaFormat.getInteger(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP) : -1
            ));
        } else {
            TLog.d(String.format("Channel count: %d\nSample rate: %d\nIs ADTS: %d\nAAC profile: %d\nChannel mask: %d\nFlac compression level: %d\n",
                    mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : -1,
                            mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) : -1,
                            mediaFormat.containsKey(MediaFormat.KEY_IS_ADTS) ? mediaFormat.getInteger(MediaFormat.KEY_IS_ADTS) : -1,
                            mediaFormat.containsKey(MediaFormat.KEY_AAC_PROFILE) ? mediaFormat.getInteger(MediaFormat.KEY_AAC_PROFILE) : -1,
                            mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_MASK) ? mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_MASK) : -1,
                                    mediaFormat.containsKey(MediaFormat.KEY_FLAC_COMPRESSION_LEVEL) ? mediaFormat.getInteger(MediaFormat.KEY_FLAC_COMPRESSION_LEVEL) : -1

            ));
        }
        TLog.d(String.format("=========== End Media format log ============"));
    }


}
