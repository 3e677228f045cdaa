/*
 * Gson deserializer that picks the concrete ItemBaseResponse subtype by which id key the object
 * carries, then parses the whole object as that class with the application's Gson instance.
 */
package ru.cyvavo.together.model.gson;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.model.gson.album.AlbumResponse;
import ru.cyvavo.together.model.gson.image.ImageResponse;
import ru.cyvavo.together.model.gson.record.RecordResponse;

public class ItemBaseResponseDeserializer implements JsonDeserializer<ItemBaseResponse> {

    @Override
    public ItemBaseResponse deserialize(JsonElement json,
                                           Type typeOfT,
                                           JsonDeserializationContext context) throws JsonParseException {
        ItemBaseResponse result = null;
        Gson gson = TogetherApplication.getInstance().gson;
        // Throws if the element is not a JSON object, for example an array or a primitive.
        JsonObject jObj = json.getAsJsonObject();
        // Keys are tested in the order album_id, record_id, image_id, so an object holding both
        // record_id and album_id becomes an AlbumResponse.
        if (jObj.has("album_id")) {
            result = gson.fromJson(json, AlbumResponse.class);
        } else if (jObj.has("record_id")) {
            result = gson.fromJson(json, RecordResponse.class);
        } else if (jObj.has("image_id")) {
            result = gson.fromJson(json, ImageResponse.class);
        }
        // Null when none of the three keys is present.
        return result;
    }
}
