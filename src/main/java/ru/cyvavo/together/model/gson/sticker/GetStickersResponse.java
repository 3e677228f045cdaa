/*
 * Gson model that reads the JSON stickers array into StickerResponse items, alongside the fields
 * BaseResponse maps.
 */
package ru.cyvavo.together.model.gson.sticker;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.cyvavo.together.model.gson.BaseResponse;

public class GetStickersResponse extends BaseResponse {
    @SerializedName("stickers")
    public List<StickerResponse> stickers;
}
