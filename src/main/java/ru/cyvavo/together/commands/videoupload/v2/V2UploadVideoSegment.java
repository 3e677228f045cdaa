/*
 * Uploads one byte range of a record's video file and leaves its outcome in shared objects rather
 * than a return value. The constructor finds the segment by order in the record data; run() checks
 * the segment and file, opens the file at rangeFrom, streams the range in 64 KB chunks over one
 * POST, reports progress after each chunk and maps the status or the exception to an error code.
 * The segment and the record data are changed in place, so the calling command reads uploaded,
 * responseCode and the error code from them once run() returns.
 */
package ru.cyvavo.together.commands.videoupload.v2;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.data.UploadRecordDataV2;
import ru.cyvavo.together.commands.data.UploadSegmentData;

/**
 * Sends one segment of the record's file to the stream host, run synchronously by
 * V2UploadVideoCommand. The segment's bytes rangeFrom..rangeTo (inclusive) go as the raw body of a
 * POST to streamUrl with the headers Content-Range "bytes from-to/total", Session-ID and
 * X-Unique-ID (record mongo id). The host answers 201 when it stored a part and 200 when the file
 * is complete. The result is written into the segment (uploaded, responseCode, uploadProgress,
 * tryNumber) and, on failure, into the upload data's error code.
 */
public class V2UploadVideoSegment extends V2BaseUploadVideoCommand {

    private static final int BUFFER_SIZE = 64 * 1024;

    private final UploadSegmentData segmentData;

    public V2UploadVideoSegment(UploadRecordDataV2 recordData, int order) {
        super(recordData, null);
        segmentData = findSegment(recordData, order);
    }

    private static UploadSegmentData findSegment(UploadRecordDataV2 recordData, int order) {
        if (recordData.segments != null) {
            for (UploadSegmentData segment : recordData.segments) {
                if (segment.segmentOrder == order) {
                    return segment;
                }
            }
        }
        return null;
    }

    @Override
    public void run() {
        UploadRecordDataV2 data = getInternalData();
        // No segment of that order exists, or the record has no segment list.
        if (segmentData == null) {
            TLog.e(this, "No such segment");
            data.setErrorCode("CLIENT_IO_ERROR");
            return;
        }
        File file = data.localVideoPath == null ? null : new File(data.localVideoPath);
        if (file == null || !file.exists()) {
            TLog.e(this, "Local file is missing", data.localVideoPath);
            data.setErrorCode("CLIENT_IO_ERROR");
            return;
        }

        // Counted before any byte is sent, so a try that fails still counts; progress restarts at
        // 0 for each try.
        segmentData.tryNumber++;
        segmentData.uploadProgress = 0;
        // Inclusive range: rangeFrom 0 and rangeTo 1048575 give 1048576 bytes. The cast requires a
        // segment shorter than 2^31 bytes.
        int length = (int) (segmentData.rangeTo - segmentData.rangeFrom + 1);
        TLog.d(this, "Send segment", segmentData.segmentOrder, segmentData.rangeFrom, "-", segmentData.rangeTo, "/", segmentData.total, "try", segmentData.tryNumber);

        HttpURLConnection conn = null;
        RandomAccessFile input = null;
        try {
            input = new RandomAccessFile(file, "r");
            input.seek(segmentData.rangeFrom);

            conn = (HttpURLConnection) new URL(data.streamUrl).openConnection();
            // The body streams without buffering and must be exactly length bytes before the
            // response can be read.
            conn.setFixedLengthStreamingMode(length);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Content-Range", "bytes " + segmentData.rangeFrom + "-" + segmentData.rangeTo + "/" + segmentData.total);
            conn.setRequestProperty("Session-ID", data.session);
            conn.setRequestProperty("X-Unique-ID", data.mongoId);
            conn.setRequestProperty("User-Agent", model.deviceInfo.getUserAgent());

            OutputStream output = conn.getOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int sent = 0;
            while (sent < length) {
                // Checked before each chunk; returning here leaves the error code untouched and
                // uploaded false, while the finally block still closes the file and the
                // connection.
                if (data.getIsKilled()) {
                    TLog.d(this, "Killed while sending segment", segmentData.segmentOrder);
                    conn.disconnect();
                    return;
                }
                // Never reads past rangeTo: for length 150000 the reads are 65536, 65536 and 18928
                // bytes.
                int read = input.read(buffer, 0, Math.min(buffer.length, length - sent));
                // The file is shorter than the range the segment claims.
                if (read == -1) {
                    throw new IOException("Unexpected end of file at " + (segmentData.rangeFrom + sent));
                }
                output.write(buffer, 0, read);
                sent += read;
                // After the first 65536 of 150000 bytes this is about 43.7.
                segmentData.uploadProgress = sent * 100f / length;
                app.uploadingController.postProgress(data.getRecordId(), calculateTotalProgress());
            }
            output.flush();
            output.close();

            int status = conn.getResponseCode();
            segmentData.responseCode = status;
            // 200 and 201 both count as success and clear any error code left by an earlier try.
            if (status == 200 || status == 201) {
                TLog.d(this, "Segment", segmentData.segmentOrder, "sent, status", status, "unique:", data.session + "_" + data.mongoId);
                segmentData.uploaded = true;
                segmentData.uploadProgress = 100;
                data.setErrorCode("NONE");
            } else if (status >= 500) {
                TLog.e(this, "Stream host failed, status", status);
                segmentData.uploadProgress = 0;
                data.setErrorCode("BALANCER_SERVER_ERROR");
            } else {
                TLog.e(this, "Segment is not accepted, status", status);
                segmentData.uploadProgress = 0;
                data.setErrorCode("SEND_SEGMENT_ERROR");
            }
        } catch (UnknownHostException e) {
            TLog.e(this, "Unknown stream host", TLog.getStackTraceString(e));
            segmentData.uploadProgress = 0;
            data.setErrorCode("BALANCER_SERVER_ERROR");
        } catch (ConnectException e) {
            TLog.e(this, "Can't connect to stream host", TLog.getStackTraceString(e));
            segmentData.uploadProgress = 0;
            data.setErrorCode("BALANCER_SERVER_ERROR");
        } catch (IOException e) {
            TLog.e(this, "Segment sending failed", TLog.getStackTraceString(e));
            segmentData.uploadProgress = 0;
            // A file deleted during the send becomes a client error rather than a send error.
            data.setErrorCode(file.exists() ? "SEND_SEGMENT_ERROR" : "CLIENT_IO_ERROR");
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    TLog.e(this, "Can't close file", e.getMessage());
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
