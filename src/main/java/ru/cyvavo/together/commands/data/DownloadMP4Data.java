/*
 * Carries what a download command needs: the local item id, the remote download URL, a content
 * type code and a processed time. Gson stores them under snake_case keys, and ACTION_DOWNLOAD is
 * the only action code. The single constructor fills every field, so no field starts at a default,
 * and the setters let a command replace any value later.
 */
package ru.cyvavo.together.commands.data;

import com.google.gson.annotations.SerializedName;

public class DownloadMP4Data extends InternalData {

    public static final int ACTION_DOWNLOAD = 1;

    @SerializedName("local_id")
    private int localId;
    @SerializedName("download_link")
    private String downloadUrl;
    @SerializedName("content_type")
    private int contentType;
    @SerializedName("processed_time")
    private double processedTime;


    public DownloadMP4Data(int contentType, int itemLocalId, String downloadLink,double processedTime){
        this.contentType = contentType;
        this.localId = itemLocalId;
        this.downloadUrl = downloadLink;
        this.processedTime = processedTime;
    }

    public int getLocalId() {
        return localId;
    }
    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getContentType() {
        return contentType;
    }
    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public double getProcessedTime() {
        return processedTime;
    }
    public void setProcessedTime(double processedTime) {
        this.processedTime = processedTime;
    }
}
