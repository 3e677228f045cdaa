/*
 * Builds a Gson JSON object from an AlbumProblemSerializingContent, using the application's shared
 * Gson instance to turn each part into a tree.
 */
package ru.cyvavo.together.model.gson.album;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.model.gson.album.recordchanges.AlbumRecordChanges;

public class AlbumProblemDataSerializer implements JsonSerializer<AlbumProblemSerializingContent> {

    @Override
    public JsonElement serialize(AlbumProblemSerializingContent data, Type type, JsonSerializationContext context) {
        Gson gson = TogetherApplication.getInstance().gson;
        JsonElement jObj = new JsonObject();
        if (data.recordsChanges != null)
            ((JsonObject)jObj).add("recordsChanges", gson.toJsonTree(data.recordsChanges, AlbumRecordChanges.class));
        // A null part is left out of the object instead of being written as a JSON null, so with
        // both parts null the result is an empty object.
        if (data.albums != null)
            ((JsonObject)jObj).add("albums", gson.toJsonTree(data.albums));
        return jObj;
    }
}
