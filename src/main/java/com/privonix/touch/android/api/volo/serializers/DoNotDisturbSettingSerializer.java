/*
 * Turns a DoNotDisturbSetting into a Gson JSON object with the flag as 1 or 0 and its end time in
 * whole seconds since the epoch, and always writes tz as an empty string.
 */
package com.privonix.touch.android.api.volo.serializers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.privonix.touch.android.api.volo.apimodels.DoNotDisturbSetting;

import java.lang.reflect.Type;

public class DoNotDisturbSettingSerializer implements JsonSerializer<DoNotDisturbSetting> {
    @Override
    public JsonElement serialize(DoNotDisturbSetting src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        result.addProperty("tz", "");
        result.addProperty("dnd", src.doNotDisturb ? 1 : 0);
        // getTime() gives milliseconds, and the integer division truncates them, so 90500 ms
        // becomes 90; a null doNotDisturbUntil throws here.
        result.addProperty("dndUntil", src.doNotDisturbUntil.getTime() / 1000l);
        return result;
    }
}
