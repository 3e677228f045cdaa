/*
 * Gson model of one soundtrack entry, each field filled from the key in its annotation.
 */
package ru.cyvavo.together.model.gson.soundtrack;

import com.google.gson.annotations.SerializedName;

public class SoundtrackResponse {
    @SerializedName("soundtrack_id")
    public String mongoId;

    @SerializedName("title")
    public String title;

    @SerializedName("band")
    public String band;

    @SerializedName("duration")
    public float duration;

    /**
     * Boxed Boolean, so it stays null rather than false when the paid key is missing.
     */
    @SerializedName("paid")
    public Boolean paid;

    @SerializedName("audio_url")
    public String audioUrl;
}
