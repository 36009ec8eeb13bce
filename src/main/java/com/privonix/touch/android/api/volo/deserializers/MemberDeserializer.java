package com.privonix.touch.android.api.volo.deserializers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privonix.touch.android.api.BaseDeserializer;
import com.privonix.touch.android.api.volo.apimodels.Member;

import java.lang.reflect.Field;

/**
 * Handles only the primaryLocation field of Member and leaves every other field untouched here. It
 * accepts either a plain string or an object whose "name" property holds the location.
 */
public class MemberDeserializer extends BaseDeserializer<Member> {
    @Override
    protected void deserializeField(Member object, Field field, JsonElement value) {
        if (field.getName().equals("primaryLocation")) {
            if (value.isJsonPrimitive()) {
                // location given directly as a string
                object.primaryLocation = value.getAsString();
            } else {
                JsonObject obj = value.getAsJsonObject();
                JsonElement name = obj.get("name");
                // If the object has no "name" key, get returns null and getAsString throws
                // NullPointerException.
                object.primaryLocation = name.getAsString();
            }
        }
    }
}
