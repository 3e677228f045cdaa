// Stand-in for com.intel.inde.mp.MediaFileInfo of the Intel INDE Media Pack, which is not available
// here: the duration, rotation and video format of a media file. It asks Android's
// MediaMetadataRetriever first and reads what is missing from the file's MP4 boxes (mvhd for the
// duration; tkhd, hdlr and stsd of the video track for the size, rotation and codec).
package com.intel.inde.mp;

import android.media.MediaMetadataRetriever;

import com.intel.inde.mp.android.VideoFormatAndroid;
import com.intel.inde.mp.domain.IAndroidMediaObjectFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Unlike the library, which reports each track's actual mime type, this class learns a video codec
 * only from the MP4 boxes. When MediaMetadataRetriever reports video, the mime type is set to
 * video/avc. If the retriever also gave a duration, the boxes are never read, so an HEVC or MPEG-4
 * file is then reported as AVC.
 */
public class MediaFileInfo {
    private final IAndroidMediaObjectFactory factory;
    private long durationInMicroSec;
    private int rotation;
    private int width;
    private int height;
    private String videoMimeType;

    public MediaFileInfo(IAndroidMediaObjectFactory factory) {
        this.factory = factory;
    }

    public void setFileName(String fileName) throws IOException {
        File file = new File(fileName);
        if (!file.isFile()) {
            throw new FileNotFoundException(fileName);
        }
        durationInMicroSec = 0;
        rotation = 0;
        width = 0;
        height = 0;
        videoMimeType = null;
        readFromRetriever(fileName);
        if (durationInMicroSec == 0 || videoMimeType == null) {
            readFromBoxes(file);
        }
    }

    public void setUri(Uri uri) throws IOException {
        String path = uri.getString();
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        setFileName(path);
    }

    /**
     * The format of the video track, or null when the file has none.
     */
    public MediaFormat getVideoFormat() {
        if (videoMimeType == null) {
            return null;
        }
        return new VideoFormatAndroid(videoMimeType, width, height);
    }

    public int getRotation() {
        return rotation;
    }

    public long getDurationInMicroSec() {
        return durationInMicroSec;
    }

    private void readFromRetriever(String fileName) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fileName);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                durationInMicroSec = Long.parseLong(duration) * 1000;
            }
            if ("yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))) {
                videoMimeType = "video/avc";
                width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            }
        } catch (RuntimeException e) {
            // Not a file the platform can read; the boxes are tried next.
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static int parseInt(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    private void readFromBoxes(File file) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            long position = 0;
            long length = in.length();
            while (position + 8 <= length) {
                in.seek(position);
                long size = in.readInt() & 0xffffffffL;
                int type = in.readInt();
                int header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = length - position;
                }
                if (size < header) {
                    return;
                }
                if (type == box("moov") && size < Integer.MAX_VALUE) {
                    byte[] moov = new byte[(int) (size - header)];
                    in.readFully(moov);
                    readMoov(ByteBuffer.wrap(moov));
                    return;
                }
                position += size;
            }
        } finally {
            in.close();
        }
    }

    private void readMoov(ByteBuffer moov) {
        while (moov.remaining() >= 8) {
            ByteBuffer child = nextBox(moov);
            if (child == null) return;
            if (lastType == box("mvhd")) {
                int version = child.get() & 0xff;
                child.position(child.position() + 3 + (version == 1 ? 16 : 8));
                long timescale = child.getInt() & 0xffffffffL;
                long duration = version == 1 ? child.getLong() : child.getInt() & 0xffffffffL;
                if (durationInMicroSec == 0 && timescale > 0) {
                    durationInMicroSec = duration * 1000000L / timescale;
                }
            } else if (lastType == box("trak")) {
                readTrak(child);
            }
        }
    }

    private void readTrak(ByteBuffer trak) {
        boolean video = false;
        int trackWidth = 0;
        int trackHeight = 0;
        int trackRotation = 0;
        String codec = null;
        while (trak.remaining() >= 8) {
            ByteBuffer child = nextBox(trak);
            if (child == null) break;
            if (lastType == box("tkhd")) {
                int version = child.get() & 0xff;
                child.position(child.position() + 3 + (version == 1 ? 32 : 20) + 16);
                int a = child.getInt();
                int b = child.getInt();
                child.position(child.position() + 7 * 4);
                trackWidth = child.getInt() >> 16;
                trackHeight = child.getInt() >> 16;
                int degrees = (int) Math.round(Math.toDegrees(Math.atan2(b, a)));
                trackRotation = (degrees + 360) % 360;
            } else if (lastType == box("mdia")) {
                ByteBuffer mdia = child;
                while (mdia.remaining() >= 8) {
                    ByteBuffer mdiaChild = nextBox(mdia);
                    if (mdiaChild == null) break;
                    if (lastType == box("hdlr")) {
                        mdiaChild.position(mdiaChild.position() + 8);
                        video = mdiaChild.getInt() == box("vide");
                    } else if (lastType == box("minf")) {
                        codec = findSampleEntry(mdiaChild);
                    }
                }
            }
        }
        if (video && videoMimeType == null) {
            videoMimeType = codec != null ? codec : "video/avc";
            width = trackWidth;
            height = trackHeight;
            rotation = trackRotation;
        }
    }

    /**
     * The mime type of the first sample entry in minf/stbl/stsd.
     */
    private String findSampleEntry(ByteBuffer minf) {
        while (minf.remaining() >= 8) {
            ByteBuffer child = nextBox(minf);
            if (child == null) return null;
            if (lastType == box("stbl")) {
                while (child.remaining() >= 8) {
                    ByteBuffer stblChild = nextBox(child);
                    if (stblChild == null) return null;
                    if (lastType == box("stsd") && stblChild.remaining() >= 16) {
                        stblChild.position(stblChild.position() + 12);
                        int entry = stblChild.getInt();
                        if (entry == box("avc1") || entry == box("avc3")) return "video/avc";
                        if (entry == box("hvc1") || entry == box("hev1")) return "video/hevc";
                        if (entry == box("mp4v")) return "video/mp4v-es";
                        if (entry == box("s263")) return "video/3gpp";
                        return null;
                    }
                }
            }
        }
        return null;
    }

    private int lastType;

    /**
     * The body of the next box in parent (parent moves past it); its type is left in lastType.
     */
    private ByteBuffer nextBox(ByteBuffer parent) {
        int start = parent.position();
        long size = parent.getInt() & 0xffffffffL;
        lastType = parent.getInt();
        int header = 8;
        if (size == 1 && parent.remaining() >= 8) {
            size = parent.getLong();
            header = 16;
        } else if (size == 0) {
            size = parent.limit() - start;
        }
        if (size < header || start + size > parent.limit()) {
            parent.position(parent.limit());
            return null;
        }
        ByteBuffer body = parent.duplicate();
        body.position(start + header);
        body.limit((int) (start + size));
        body = body.slice();
        parent.position((int) (start + size));
        return body;
    }

    private static int box(String type) {
        return (type.charAt(0) << 24) | (type.charAt(1) << 16) | (type.charAt(2) << 8) | type.charAt(3);
    }
}
