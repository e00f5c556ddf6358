/*
 * Builds an AuthInfo from a JSON object by reading state, access_token and accept_rule as
 * quote-stripped strings and passing them to its constructor.
 */
package ru.lg.seller.models.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.lg.seller.models.AuthInfo;

public class AuthInfoDeserializer extends ADeserializer implements JsonDeserializer<AuthInfo> {

    @Override
    public AuthInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        // Boolean.valueOf yields true only for the text true, ignoring case; a missing or any
        // other value gives false.
        Boolean state = Boolean.valueOf(getValue(jsonObject, "state"));

        String token = getValue(jsonObject, "access_token");
        // A missing accept_rule gives null, on which Integer.valueOf throws NumberFormatException.
        int accept_rule = Integer.valueOf(getValue(jsonObject, "accept_rule"));
        return new AuthInfo(state, token, accept_rule);
    }
}
