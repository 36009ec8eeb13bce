/*
 * Serializes PrivacySettings into one JSON object that holds both the do-not-disturb and privacy
 * flags as 1 or 0, their end times as epoch seconds, and an empty tz. It also adds a days array
 * with one object per WorkDay, giving the day index, the off value, and start and end times split
 * into hour and minute.
 */
package com.privonix.touch.android.api.volo.serializers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.privonix.touch.android.api.volo.apimodels.PrivacySettings;
import com.privonix.touch.android.api.volo.apimodels.WorkDay;

import java.lang.reflect.Type;

public class PrivacySettingsSerializer implements JsonSerializer<PrivacySettings> {
    @Override
    public JsonElement serialize(PrivacySettings src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        result.addProperty("tz", "");
        result.addProperty("dnd", src.doNotDisturb ? 1 : 0);
        result.addProperty("dndUntil", src.doNotDisturbUntil.getTime() / 1000l);
        result.addProperty("privacy", src.privacy ? 1 : 0);
        // Uses the same truncating millisecond-to-second conversion as dndUntil.
        result.addProperty("privacyUntil", src.privacyUntil.getTime() / 1000l);
        JsonArray days = new JsonArray();
        // Days keep the iteration order of workDays; an empty list yields an empty array and a
        // null list throws.
        for (WorkDay workDay:src.workDays) {
            JsonObject day = new JsonObject();
            // The day is sent as the number from getIndex(), not as a name.
            day.addProperty("dayOfWeek", workDay.dayOfWeek.getIndex());
            // off goes to addProperty as it is, unlike the flags above, which are mapped to 1 or
            // 0.
            day.addProperty("off", workDay.off);
            day.addProperty("startHour", workDay.startHour);
            day.addProperty("startMin", workDay.startMinute);
            day.addProperty("endHour", workDay.endHour);
            day.addProperty("endMin", workDay.endMinute);
            days.add(day);
        }
        result.add("days", days);
        return result;
    }
}
