/*
 * Shared helper base for the hand-written Gson deserializers.
 */
package ru.lg.seller.models.serializers;

import android.support.annotation.Nullable;

import com.google.gson.JsonObject;

public abstract class ADeserializer {

    @Nullable
    protected String getValue(JsonObject jsonObject, String key) {
        // A missing key gives null, a JSON string "abc" becomes abc, and a JSON null element
        // becomes the text null.
        return jsonObject.get(key) != null ? jsonObject.get(key).toString().replaceAll("\"", "") : null;
    }
}
