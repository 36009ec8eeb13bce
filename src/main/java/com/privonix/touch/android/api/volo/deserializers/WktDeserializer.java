/*
 * Reads WKT-style text into MapObject.Wkt. Points come from getCoordinates, which
 * ActiveEventDeserializer also uses. Color and type go through enum deserialization, and any other
 * field stops with an Error.
 */
package com.privonix.touch.android.api.volo.deserializers;

import com.google.gson.JsonElement;
import com.privonix.touch.android.api.BaseDeserializer;
import com.privonix.touch.android.api.DefaultDeserializer;
import com.privonix.touch.android.api.volo.apimodels.MapObject;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class WktDeserializer extends BaseDeserializer<MapObject.Wkt> {

    public static ArrayList<MapObject.Point> getCoordinates(JsonElement value) {
        ArrayList<MapObject.Point> coordinates = new ArrayList<>();

        String allCoordinates = value.getAsString();
        // Only the text between the last '(' and the first ')' is kept. For "POLYGON ((30 10, 40
        // 40))" that is "30 10, 40 40", the innermost group.
        int lastIndexOfOpening = allCoordinates.lastIndexOf('(');
        int indexOfFirstClosing = allCoordinates.indexOf(')');
        allCoordinates = allCoordinates.substring(lastIndexOfOpening + 1, indexOfFirstClosing);

        // The separator must be exactly comma then space; "30 10,40 40" stays one token and gives
        // a wrong pair.
        String[] tokens = allCoordinates.split(", ");

        for (String coordinate : tokens) {
            String[] pieces = coordinate.split(" ");
            // WKT lists x before y, and the second token is passed first; "30 10" becomes
            // Point("10", "30"). The values are passed as strings, unparsed.
            coordinates.add(new MapObject.Point(pieces[1], pieces[0]));
        }

        return coordinates;
    }

    @Override
    protected void deserializeField(MapObject.Wkt object, Field field, JsonElement value) {
        if (field.getName().equals("points")) {
            object.points = getCoordinates(value);
        } else if (field.getName().equals("color")) {
            DefaultDeserializer.deserializeEnum(object, field, value);
        } else if (field.getName().equals("type")) {
            DefaultDeserializer.deserializeEnum(object, field, value);
        } else {
            throw new Error("Unknown field for WktDeserializer: " + field.getName());
        }
    }
}
