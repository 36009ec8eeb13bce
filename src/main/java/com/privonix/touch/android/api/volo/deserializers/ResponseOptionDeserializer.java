package com.privonix.touch.android.api.volo.deserializers;

import com.google.gson.JsonElement;
import com.privonix.touch.android.api.CommonDeserializer;
import com.privonix.touch.android.api.volo.apimodels.ResponseOption;

import java.lang.reflect.Field;

public class ResponseOptionDeserializer extends CommonDeserializer<ResponseOption> {
    @Override
    protected void deserializeUncommonField(ResponseOption object, Field field, JsonElement value) {
        throw new Error("Uncommon field " + field.getName() + " in " + object.getClass().getName()
                + " couldn't be deserialized");
    }

    @Override
    protected void finishDeserialization(ResponseOption object) {
        // Shifts the value down by one, so 3 in JSON becomes 2 and 0 becomes -1.
        object.nextQuestionIndex--;
    }
}
