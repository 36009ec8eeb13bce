/*
 * Gson deserializer that builds PanicOptions from either JSON shape. For an array, it reads the
 * generic type of the public field panicOptions and lets the context deserialize the whole list
 * with that element type. For any other element, it deserializes one PanicOption and wraps it in a
 * new one-element ArrayList.
 */
package com.privonix.touch.android.api.volo.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.privonix.touch.android.api.volo.apimodels.PanicOption;
import com.privonix.touch.android.api.volo.apimodels.PanicOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Accepts panic options either as a list or as a single object.
 */
public class PanicOptionsDeserializer implements JsonDeserializer<PanicOptions> {
    @Override
    public PanicOptions deserialize(JsonElement jsonElement, Type type,
                                    JsonDeserializationContext context) throws JsonParseException {
        PanicOptions object = new PanicOptions();

        if (jsonElement.isJsonArray()) {
            Field field;
            try {
                // getField sees only public fields; if the field were renamed or made non-public,
                // this becomes an Error rather than a checked exception.
                field = object.getClass().getField("panicOptions");
            } catch (NoSuchFieldException e) {
                Error er = new Error(e);
                er.fillInStackTrace();
                throw er;
            }

            // The generic type, such as List<PanicOption>, is passed instead of the raw List class
            // so Gson knows the element type; the raw class would lose it.
            Type panicOptionsType = field.getGenericType();
            object.panicOptions = (List) context.deserialize(jsonElement, panicOptionsType);
        } else {
            object.panicOptions = new ArrayList<>();
            PanicOption panicOption = context.deserialize(jsonElement, PanicOption.class);
            object.panicOptions.add(panicOption);
        }

        return object;
    }
}
