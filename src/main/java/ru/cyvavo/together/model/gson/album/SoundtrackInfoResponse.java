/*
 * Soundtrack attached to an album, as three JSON strings: its external id, a url and a title.
 */
package ru.cyvavo.together.model.gson.album;

import com.google.gson.annotations.SerializedName;

public class SoundtrackInfoResponse {
    @SerializedName("external_id")
    public String externalId;
    @SerializedName("url")
    public String url;
    @SerializedName("title")
    public String title;
}
