/*
 * Gson model that reads the JSON soundtracks array into SoundtrackResponse items, alongside the
 * fields BaseResponse maps.
 */
package ru.cyvavo.together.model.gson.soundtrack;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.cyvavo.together.model.gson.BaseResponse;

public class GetSoundtracksResponse extends BaseResponse {
    @SerializedName("soundtracks")
    public List<SoundtrackResponse> soundtracks;
}
