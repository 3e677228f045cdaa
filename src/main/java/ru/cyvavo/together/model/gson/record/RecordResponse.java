/*
 * Gson model of one record item: each annotated field is filled from the JSON key named in its
 * annotation, with nested objects parsed into ShortAlbumResponse and VideoUrlRecordItem. The
 * status, uploadState, sourceChangedTime and processed fields feed the upload check in
 * ExtendedRecordGson.isUploaded.
 */
package ru.cyvavo.together.model.gson.record;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.cyvavo.together.model.gson.ItemBaseResponse;
import ru.cyvavo.together.model.gson.album.ShortAlbumResponse;

public class RecordResponse extends ItemBaseResponse {
    @SerializedName("record_id")
    public String mongoId;
    @SerializedName("snapshot_url")
    public String snapshotUrl;
    @SerializedName("snapshot_url_600")
    public String snapshotUrl600;

    /**
     * The JSON keys are external_id and, below, external_id2, not names matching these fields, so
     * search by key when matching server JSON.
     */
    @SerializedName("external_id")
    public String localVideoPath;
    @SerializedName("external_id2")
    public String localDeviceVideoPath;

    @SerializedName("locality")
    public String locality;

    @SerializedName("tags")
    public List<String> tags;

    @SerializedName("status")
    public int status;
    @SerializedName("sticker")
    public int sticker;
    @SerializedName("upload_state")
    public int uploadState;
    @SerializedName("short_id")
    public String shortId;

    @SerializedName("albums")
    public List<ShortAlbumResponse> albums;

    @SerializedName("stream_url")
    public VideoUrlRecordItem streamUrls;

    /**
     * Stays -1 when the JSON has no position key.
     */
    @SerializedName("position")
    public int position = -1;

    @SerializedName("coordinates")
    public List<Float> coordinates;

    @SerializedName("download_state")
    public int downloadState;

    @SerializedName("share_state")
    public int shareState;

    @SerializedName("utc_offset")
    public String utcOffset;

    /**
     * Compared with processed in ExtendedRecordGson.isUploaded; a value of zero or less in either
     * field skips that comparison.
     */
    @SerializedName("sourceChangedTime")
    public double sourceChangedTime;

    @SerializedName("processed")
    public double processed;

    @SerializedName("original_sound")
    public Boolean originalSound;
}
