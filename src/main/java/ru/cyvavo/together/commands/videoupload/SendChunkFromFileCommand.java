/*
 * Uploads one recorded segment file to the stream server as a multipart POST to hlsStreamURL plus
 * "/upload", tagged with the record's mongoID and the segment duration. The constructor copies
 * filename and duration from the chunk at chunkNumber in the upload data's chunk list. runInternal
 * checks the record row, the mongoID and the file, then writes a hand-built multipart header, the
 * file in pieces of at most 100 KB, and a footer. After each piece it posts progress and checks
 * the upload's kill flag, disconnecting and returning when the upload has been killed. The
 * response code decides the chunk's uploaded flag and the error code. An IOException re-runs
 * runInternal while the attempt count is at most three and the file still exists.
 */
package ru.cyvavo.together.commands.videoupload;

import android.content.ContentValues;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.ChunkData;
import ru.cyvavo.together.commands.data.UploadRecordData;
import ru.cyvavo.together.utils.FileUtils;

public class SendChunkFromFileCommand extends BaseUploadVideoCommand {
	
	/**
	 * Serves both as the index into the chunk list and as the number in the part name
	 * "SegNum<n>.ts".
	 */
	public int chunkNumber;
	public String filename;
	/**
	 * Sent as the EXTINF request header for this segment.
	 */
	public float duration;
	/**
	 * Kept on the instance so the recursive retries in runInternal share it: attempts 1 to 3 may
	 * each retry after an IOException, giving at most four attempts in all.
	 */
	private int numberOfTries = 0;

    private ChunkData chunkData;


	public SendChunkFromFileCommand(int chunkNumber, UploadRecordData uploadData, UploadCommandStatusCallback callback) {
		super(uploadData, callback);
        chunkData = getUploadData().chunks.get(chunkNumber);
        // If the list holds null at this index, filename stays null and runInternal reports
        // SEND_CHUNK_ERROR_NO_FILE instead of uploading.
        if(chunkData!=null){
		    filename = chunkData.filename;
		    duration = chunkData.duration;
        }
		this.chunkNumber = chunkNumber;
	}

    /**
     * Pieces of the multipart delimiters: each line ends with CRLF, and the boundary is preceded
     * by two hyphens, with two more after it in the closing line.
     */
    final String end = "\r\n";
    final String twoHyphens = "--";

    @Override
    protected void runInternal() {
	    super.runInternal();
        ContentValues recordCv = findRecordData();
        if (recordCv == null || recordCv.size() == 0) {
            // A missing row sets START_RECORD_CLIENT_IO_ERROR and the method ends, since this
            // branch has no upload work.
            getUploadData().setErrorCode( "START_RECORD_CLIENT_IO_ERROR");
        } else {
            String mongoId = recordCv.getAsString("mongoID");
            if(mongoId == null || mongoId.isEmpty()){
                TLog.e(this, "Failed to send chunk from file. MongoId is ", mongoId);
                getUploadData().setErrorCode( "START_RECORD_CLIENT_IO_ERROR");
                return;
            }
            if( filename!=null && !filename.isEmpty() &&
                FileUtils.checkFileExist(filename)){
                HttpURLConnection conn = null;
                DataOutputStream outputStream;
                FileInputStream fileInputStream = null;
                // Incremented before the try so that each recursive retry sees the higher count.
                numberOfTries++;
                try {
                    File uploadFile = new File(filename);
                    fileInputStream = new FileInputStream(uploadFile);
                    // For a file stream that has not been read yet, this is taken as the whole
                    // file length, and it feeds both the body size and the progress figures.
                    int bytesAvailable = fileInputStream.available();
                    String fileName = "SegNum" + String.valueOf(chunkNumber) + ".ts";
                    // The current time in milliseconds, as a decimal string, serves as the
                    // multipart boundary.
                    String boundary =  Long.toString(System.currentTimeMillis());

                    String headerString =
                            twoHyphens + boundary + end
                                    + "Content-Disposition: form-data; name=\""+fileName+"\"; filename=\""
                                    + fileName + "\"" + end
                                    + "Content-Type: video/m2ts" + end
                                    + end;
                    String footerString = end + twoHyphens + boundary + twoHyphens + end;
                    // writeBytes emits one byte per char, so the character counts of header and
                    // footer equal their byte counts; the sum must match exactly what is written,
                    // because fixed-length streaming mode rejects any other amount.
                    int total = headerString.length()+bytesAvailable+footerString.length();
                    TLog.d(this, "Upload Chunk "+fileName+" STARTED, total bytes: "+total);
                    String url = getUploadData().hlsStreamURL + "/upload";
                    TLog.d(this, "Uploading to: " + url);
                    URL urlObj = new URL(url);
                    conn = (HttpURLConnection)urlObj.openConnection();

                    // define the body size up front so the connection streams it instead of buffering
                    conn.setFixedLengthStreamingMode(total);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    TLog.d("******");
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Charset", "UTF-8");
                    conn.setRequestProperty("X-UNIQUE-ID", mongoId);
                    // Header names follow HLS playlist tags: the target duration is fixed at "10",
                    // and the segment's own duration goes in EXTINF.
                    conn.setRequestProperty("EXT-X-TARGETDURATION", "10");
                    conn.setRequestProperty("EXTINF", String.valueOf(duration));
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
                    conn.setRequestProperty("http.useragent", model.deviceInfo.getUserAgent());
                    TLog.d("Method:", conn.getRequestMethod());
                    TLog.d("request propeties:", conn.getRequestProperties().toString());
                    TLog.d("header: ", headerString);
                    TLog.d("******");

                    // Start time for the throughput figure reported after the body is sent.
                    long startUploading = Calendar.getInstance().getTimeInMillis();

                    outputStream = new DataOutputStream( conn.getOutputStream() );
                    outputStream.writeBytes(headerString);
                    // A killed upload returns without any error code; the finally block still
                    // releases the file and connection.
                    if(getUploadData().getIsKilled()){
                        TLog.d(this, "Killed after sending headers");
                        if (conn != null) {
                            conn.disconnect();
                        }
                        return;
                    }
                    // create a buffer of maximum size

                    int bufferSize = Math.min(bytesAvailable, 100*1024);
                    byte[] buffer = new byte[bufferSize];
                    // read file and write it into form...

                    int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                    while (bytesRead > 0) {
                        if(getUploadData().getIsKilled()){
                            TLog.d(this, "Killed while reading bytes");
                            if (conn != null) {
                                conn.disconnect();
                            }
                            return;
                        }
                        outputStream.write(buffer, 0, bytesRead);
                        bytesAvailable = fileInputStream.available();

                        // Counts header and footer as sent. For example, with a 150-char header, a
                        // 250000-byte file and a 20-char footer, total is 250170; after the first
                        // 102400 bytes, 147600 remain, uploaded is 102570 and progress becomes 41.
                        // The last piece leaves 0 remaining, which gives 100.
                        int uploaded = (total-bytesAvailable);

                        bufferSize = Math.min(bytesAvailable, 100*1024);
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                        TLog.d(this, "Upload Chunk "+fileName+", total bytes: "+total+", remaining bytes: "+bytesAvailable);
                        // Per-chunk percentage, truncated by the int cast; the controller receives
                        // the combined figure from calculateTotalProgress.
                        chunkData.uploadProgress = (int) (((float)(uploaded)/total)*100);
	                    app.uploadingController.postProgress(getUploadData().getRecordId(), calculateTotalProgress());
                    }
                    if(getUploadData().getIsKilled()){
                        TLog.d(this, "Killed before reading footer");
                        if (conn != null) {
                            conn.disconnect();
                        }
                        return;
                    }
                    // send multipart form data necesssary after file data...
                    outputStream.writeBytes(footerString);
                    // close streams
                    fileInputStream.close();
                    // The body is flushed and closed before getResponseCode, which then reads the
                    // server's answer.
                    outputStream.flush();
                    outputStream.close();

                    long finishUploading = Calendar.getInstance().getTimeInMillis();
                    // Elapsed seconds; the zero check skips the speed report when start and finish
                    // fall in the same millisecond, avoiding division by zero.
                    float timeDelta = (finishUploading - startUploading)/1000f;
                    if(timeDelta!=0){
                        // Bytes per second over the whole request body, including the multipart
                        // framing.
                        double absCDNSpeed = total/timeDelta;     // in bytes per sec
                        app.ga.trackCDN(true, absCDNSpeed);
                    }
                    int status = conn.getResponseCode();
                    if (status == 200) {
                        conn.getInputStream().close();
                        TLog.d(this, "HLS Chunk "+fileName+" sended, recordId: "+mongoId);
                        chunkData.uploaded = true;
                    } else if(status == 405){ //if number is less than previous
                        TLog.e(this, "HLS Chunk "+fileName+" send filed, recordId: "+mongoId + " status: " + "SEND_CHUNK_ERROR_NUMBER_IS_LESS_THAN_DESIRED");
                        // A 405 still marks the chunk uploaded, so it is not sent again, while the
                        // error code records the numbering conflict.
                        chunkData.uploaded = true;
                        getUploadData().setErrorCode( "SEND_CHUNK_ERROR_NUMBER_IS_LESS_THAN_DESIRED");
                    } else if(status == 406){
                        TLog.e(this, "HLS Chunk "+fileName+" send filed, recordId: "+mongoId + " status: " + "SEND_CHUNK_ERROR_NUMBER_IS_MORE_THAN_DESIRED");
                        getUploadData().setErrorCode( "SEND_CHUNK_ERROR_NUMBER_IS_MORE_THAN_DESIRED");
                    } else if(status>=400) {
                        TLog.e(this, "HLS Chunk "+fileName+" send filed, recordId: "+mongoId + " status: " + status);
                        getUploadData().setErrorCode( "SEND_CHUNK_ERROR");
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (MalformedURLException e) {
                    TLog.e(this, TLog.getStackTraceString(e));
                    getUploadData().setErrorCode( "SEND_CHUNK_ERROR");
                } catch (IOException e) {
                    TLog.e(this, TLog.getStackTraceString(e));
                    // Releases the stream and connection before the recursive call, which opens
                    // fresh ones.
                    releaseUpload(fileInputStream, conn);
                    if(numberOfTries<=3 && FileUtils.checkFileExist(filename)){
                        runInternal(); // retry sending the chunk up to 3 more times
                    } else {
                        getUploadData().setErrorCode( "SEND_CHUNK_ERROR");
                    }
                } finally {
                    // Runs on every exit, including the kill returns and the return from a
                    // recursive retry.
                    releaseUpload(fileInputStream, conn);
                }
            } else {
                TLog.e(this, "Failed to send chunk from file. File", filename, "doesn't exist.");
                getUploadData().setErrorCode( "SEND_CHUNK_ERROR_NO_FILE");
            }
        }
    }

    /**
     * Accepts null for either argument and ignores errors on close, so it can be called from catch
     * and finally alike.
     */
    private void releaseUpload(FileInputStream fileInputStream, HttpURLConnection conn) {
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException ignored) {
            }
        }
        if (conn != null) {
            conn.disconnect();
        }
    }
}
