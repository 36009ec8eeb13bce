/*
 * Builds the JSON for NotificationSettings by reflection: each public primitive boolean field,
 * inherited ones included, is written under its own name as 1 or 0, and then tc is serialized
 * through the Gson context. Key order follows getFields(), which Java does not specify.
 */
package com.privonix.touch.android.api.volo.serializers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.privonix.touch.android.api.volo.apimodels.NotificationSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

public class NotificationSettingsSerializer implements JsonSerializer<NotificationSettings> {
    @Override
    public JsonElement serialize(NotificationSettings src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        Field [] fields = src.getClass().getFields();
        for (Field field : fields) {
            // Only primitive boolean passes this check, so Boolean wrappers and all other field
            // types are skipped; this is why tc is added separately below.
            if (field.getType() == boolean.class){
                int value = 0;
                try {
                    value = field.getBoolean(src) ? 1 : 0;
                } catch (IllegalAccessException e) {
                    // serialize cannot declare the checked IllegalAccessException, so it is
                    // rethrown wrapped in an unchecked Error.
                    Error error = new Error(e);
                    error.fillInStackTrace();
                    throw error;
                }
                result.addProperty(field.getName(), value);

            }
        }
        // JsonObject keeps one value per key, so this replaces any earlier property that has the
        // same name.
        result.add("tc", context.serialize(src.tc));
        return result;
    }
}
