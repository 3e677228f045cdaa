/*
 * Download-link reply that also reports a merge status string and the album's "album_processed"
 * number.
 */
package ru.cyvavo.together.model.gson.download;

import com.google.gson.annotations.SerializedName;

public class GetDownloadLinkResponse extends CreateDownloadLinkResponse{
    @SerializedName("merged_status")
    public String mergeStatus;
    @SerializedName("album_processed")
    public double albumProcessedTime;
}
