/*
 * Gson model holding the hds and hls URL strings of a record's stream_url object.
 */
package ru.cyvavo.together.model.gson.record;

import com.google.gson.annotations.SerializedName;

public class VideoUrlRecordItem {
    @SerializedName("hds")   public String hds;
    @SerializedName("hls") public String hls;
}
