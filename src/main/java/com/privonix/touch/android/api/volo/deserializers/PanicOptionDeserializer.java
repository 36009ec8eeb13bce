package com.privonix.touch.android.api.volo.deserializers;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.privonix.touch.android.api.BaseDeserializer;
import com.privonix.touch.android.api.DefaultDeserializer;
import com.privonix.touch.android.api.volo.apimodels.PanicOption;

import java.lang.reflect.Field;

/**
 * Per-field handling for PanicOption: color comes from a hex string, icon from an enum name, and
 * type from a number. A non-numeric type is replaced by a sentinel number, which
 * finishDeserialization then turns into the BASIC icon.
 */
public class PanicOptionDeserializer extends BaseDeserializer<PanicOption> {
    @Override
    protected void deserializeField(PanicOption object, Field field, JsonElement value) {
        if (field.getName().equals("color")) {
            // The hex string carries no alpha, so the OR forces full opacity; "ff0000" becomes
            // 0xffff0000. An eight-digit value above 7fffffff would make parseInt throw
            // NumberFormatException.
            object.color = 0xff000000 | Integer.parseInt(value.getAsString(), 16);
        } else if (field.getName().equals("icon")) {
            DefaultDeserializer.deserializeEnum(object, field, value);
        } else if (field.getName().equals("type")) {
            JsonPrimitive typeValue = value.getAsJsonPrimitive();

            if (typeValue.isNumber()) {
                object.type = typeValue.getAsInt();
            } else {
                // non-numeric type: mark with a sentinel so the basic icon is used
                object.type = 451324568;
            }
        }
    }

    @Override
    protected void finishDeserialization(PanicOption object) {
        // This runs after field handling, so it overrides any icon read from JSON. A numeric type
        // that happens to equal the sentinel also gets BASIC.
        if (object.type == 451324568)
            object.icon = PanicOption.Icon.BASIC;
    }
}
