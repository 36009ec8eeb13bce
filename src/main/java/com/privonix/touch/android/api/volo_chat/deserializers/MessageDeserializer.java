package com.privonix.touch.android.api.volo_chat.deserializers;

import com.google.gson.JsonElement;
import com.privonix.touch.android.api.BaseDeserializer;
import com.privonix.touch.android.api.volo_chat.apimodels.Message;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * Fills the Message fields marked CustomDeserialization; create_time is the only one it handles.
 */
public class MessageDeserializer extends BaseDeserializer<Message> {
    @Override
    protected void deserializeField(Message object, Field field, JsonElement value) {
        // The chat service gives times in milliseconds, the unit of its afterTs query, so the
        // value goes to Date unchanged.
        if (field.getName().equals("create_time")) {
            object.create_time = new Date(value.getAsLong());
        }
    }
}
