/*
 * Writes a ShareLocationSetting as JSON with loc as 1 or 0 and locUntil as whole seconds since the
 * epoch.
 */
package com.privonix.touch.android.api.volo.serializers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.privonix.touch.android.api.volo.apimodels.ShareLocationSetting;

import java.lang.reflect.Type;

public class ShareLocationSettingSerializer implements JsonSerializer<ShareLocationSetting> {
    @Override
    public JsonElement serialize(ShareLocationSetting src, Type typeOfSrc, JsonSerializationContext context) {
        int loc = src.loc ? 1 : 0;
        // Integer division drops the milliseconds, so 61999 ms gives 61; a null locUntil throws
        // before any JSON is built.
        long locUntil = src.locUntil.getTime() / 1000l;
        JsonObject result = new JsonObject();
        result.addProperty("loc", loc);
        result.addProperty("locUntil", locUntil);
        return result;
    }
}
