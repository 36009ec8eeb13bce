/*
 * Deserializes ActiveEvent through the common field path, handling only the uncommon "point"
 * field. That field is parsed as WKT coordinate text, and only the first coordinate is stored. Any
 * other uncommon field is silently ignored.
 */
package com.privonix.touch.android.api.volo.deserializers;

import com.google.gson.JsonElement;
import com.privonix.touch.android.api.CommonDeserializer;
import com.privonix.touch.android.api.volo.apimodels.ActiveEvent;
import com.privonix.touch.android.api.volo.apimodels.MapObject;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ActiveEventDeserializer extends CommonDeserializer<ActiveEvent> {
    @Override
    protected void deserializeUncommonField(ActiveEvent object, Field field, JsonElement value) {
        String fieldName = field.getName();

        if (fieldName.equals("point")) {
            ArrayList<MapObject.Point> coordinates = WktDeserializer.getCoordinates(value);
            // For "POINT (10 20)" the list holds one Point, so index 0 is the whole value.
            object.point = coordinates.get(0);
        }
    }
}
