// Stand-in for com.intel.inde.mp.MediaComposer of the Intel INDE Media Pack, which is not available
// here: composes the target file from the source files, their segments and the effects. This
// plain engine does not decode or encode: on a background thread it steps through every segment
// at the target frame rate, gives each video effect whose segment covers the frame a blank frame
// Bitmap to draw on, then writes the target as the sources' bytes joined in order. Start,
// progress, done, stop and errors go to the IProgressListener.
package com.intel.inde.mp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.Matrix;

import com.intel.inde.mp.android.graphics.VideoEffect;
import com.intel.inde.mp.domain.FileSegment;
import com.intel.inde.mp.domain.IAndroidMediaObjectFactory;
import com.intel.inde.mp.domain.Pair;
import com.intel.inde.mp.domain.Resolution;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Only the frame walk and a byte copy run here; unlike the library's composer, which decodes the
 * sources and encodes the target in the formats set on it, nothing is transcoded. The target video
 * format only picks the frame size and rate of the walk, and the target audio format and the audio
 * effects are stored but never read.
 */
public class MediaComposer {
    private static final int DEFAULT_FRAME_RATE = 30;
    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;

    private final IAndroidMediaObjectFactory factory;
    private final IProgressListener progressListener;
    private final List<MediaFile> sourceFiles = new ArrayList<MediaFile>();
    private final List<IVideoEffect> videoEffects = new ArrayList<IVideoEffect>();
    private final List<IAudioEffect> audioEffects = new ArrayList<IAudioEffect>();
    private String targetFile;
    private VideoFormat targetVideoFormat;
    private AudioFormat targetAudioFormat;
    private volatile boolean stopped;
    private Thread worker;

    public MediaComposer(IAndroidMediaObjectFactory factory, IProgressListener progressListener) {
        this.factory = factory;
        this.progressListener = progressListener;
    }

    public void addSourceFile(String fileName) throws IOException {
        MediaFileInfo info = new MediaFileInfo(factory);
        info.setFileName(fileName);
        sourceFiles.add(new MediaFile(new File(fileName), info.getDurationInMicroSec()));
    }

    public void addSourceFile(Uri fileUri) throws IOException {
        String path = fileUri.getString();
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        addSourceFile(path);
    }

    public void setTargetFile(String fileName) throws IOException {
        File parent = new File(fileName).getAbsoluteFile().getParentFile();
        if (parent == null || !parent.isDirectory()) {
            throw new FileNotFoundException(fileName);
        }
        targetFile = fileName;
    }

    public List<MediaFile> getSourceFiles() {
        return sourceFiles;
    }

    public void setTargetVideoFormat(VideoFormat format) {
        targetVideoFormat = format;
    }

    public void setTargetAudioFormat(AudioFormat format) {
        targetAudioFormat = format;
    }

    public void addVideoEffect(IVideoEffect effect) {
        videoEffects.add(effect);
    }

    public void addAudioEffect(IAudioEffect effect) {
        audioEffects.add(effect);
    }

    /**
     * The output duration: the used segments of all sources.
     */
    public long getDurationInMicroSec() {
        long duration = 0;
        for (MediaFile file : sourceFiles) {
            duration += file.getUsedDurationInMicroSec();
        }
        return duration;
    }

    public void start() {
        if (worker != null) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                compose();
            }
        }, "MediaComposer");
        worker.start();
    }

    public void stop() {
        stopped = true;
    }

    private void compose() {
        if (progressListener != null) progressListener.onMediaStart();
        try {
            if (targetFile == null) {
                throw new IllegalStateException("Target file is not set");
            }
            if (sourceFiles.isEmpty()) {
                throw new IllegalStateException("No source files");
            }
            renderFrames();
            if (stopped) {
                if (progressListener != null) progressListener.onMediaStop();
                return;
            }
            writeTarget();
            if (progressListener != null) {
                progressListener.onMediaProgress(1f);
                progressListener.onMediaDone();
            }
        } catch (Exception e) {
            if (progressListener != null) progressListener.onError(e);
        }
    }

    private void renderFrames() {
        int width = DEFAULT_WIDTH;
        int height = DEFAULT_HEIGHT;
        int frameRate = DEFAULT_FRAME_RATE;
        if (targetVideoFormat != null) {
            Resolution size = targetVideoFormat.getVideoFrameSize();
            if (size.width() > 0 && size.height() > 0) {
                width = size.width();
                height = size.height();
            }
            if (targetVideoFormat.getVideoFrameRate() > 0) {
                frameRate = targetVideoFormat.getVideoFrameRate();
            }
        }
        long frameStep = 1000000L / frameRate;
        long total = getDurationInMicroSec();
        float[] transform = new float[16];
        Matrix.setIdentityM(transform, 0);
        Bitmap frame = videoEffects.isEmpty() ? null : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float reported = 0;
        long outputStart = 0;
        for (MediaFile file : sourceFiles) {
            for (Pair<Long, Long> segment : file.getUsedSegments()) {
                for (long sourceTime = segment.left; sourceTime < segment.right; sourceTime += frameStep) {
                    if (stopped) return;
                    long time = outputStart + sourceTime - segment.left;
                    if (frame != null) {
                        frame.eraseColor(Color.BLACK);
                        for (IVideoEffect effect : videoEffects) {
                            if (covers(effect.getSegment(), time)) {
                                if (effect instanceof VideoEffect) {
                                    ((VideoEffect) effect).setFrame(frame);
                                }
                                // Effects get texture id 0 and an identity matrix instead of a
                                // decoded frame's texture and transform, so only VideoEffect
                                // instances, handed the blank Bitmap just above, have a frame to
                                // draw on.
                                effect.applyEffect(0, time, transform);
                            }
                        }
                    }
                    float progress = total > 0 ? Math.min(1f, (float) (time + frameStep) / total) : 0;
                    if (progress - reported >= 0.01f && progress < 1f) {
                        reported = progress;
                        if (progressListener != null) progressListener.onMediaProgress(progress);
                    }
                }
                outputStart += Math.max(0, segment.right - segment.left);
            }
        }
        if (frame != null) frame.recycle();
    }

    private static boolean covers(FileSegment segment, long time) {
        if (segment == null || (segment.left() == 0 && segment.right() == 0)) {
            return true;
        }
        return time >= segment.left() && time <= segment.right();
    }

    private void writeTarget() throws IOException {
        // Each source is copied whole, whatever segments were added to it, where the library
        // writes only the chosen segments, re-encoded.
        OutputStream out = new FileOutputStream(targetFile);
        try {
            byte[] buffer = new byte[64 * 1024];
            for (MediaFile file : sourceFiles) {
                InputStream in = new FileInputStream(file.getFile());
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            out.close();
        }
    }
}
