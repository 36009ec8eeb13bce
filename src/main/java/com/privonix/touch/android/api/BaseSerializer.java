/*
 * Gson serializer base that writes an object's public fields into a JSON object by reflection.
 * Each field is written under its SerializedName value or, failing that, its Java name. Fields
 * marked CustomSerialization are produced by the subclass's serializeField, SerializeAsInt fields
 * become 1 or 0, and the rest go through the Gson context. finishSerialization can then edit the
 * built object.
 */
package com.privonix.touch.android.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.privonix.touch.android.api.anotations.CustomSerialization;
import com.privonix.touch.android.api.anotations.SerializeAsInt;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

public abstract class BaseSerializer<T> implements JsonSerializer<T> {

    protected void finishSerialization(JsonObject jsonObject, T data) {

    }

    @Override
    public JsonElement serialize(T data, Type typeOfSrc, JsonSerializationContext context) {

        Class clazz = (Class) typeOfSrc;
        Field[] fields = clazz.getFields();

        JsonObject jo = new JsonObject();
        for (Field field : fields) {
            field.setAccessible(true);
            String jsonFieldName;
            SerializedName sn = field.getAnnotation(SerializedName.class);
            if (sn != null) {
                // Alternate names are ignored on output; only the primary name is written.
                jsonFieldName = sn.value();
            } else {
                jsonFieldName = field.getName();
            }

            Object value;
            try {
                value = field.get(data);
            } catch (IllegalAccessException e) {
                Error err = new Error(e);
                err.fillInStackTrace();
                throw err;
            }

            JsonElement element = null;

            CustomSerialization cs = field.getAnnotation(CustomSerialization.class);
            SerializeAsInt serializeAsInt = field.getAnnotation(SerializeAsInt.class);

            // CustomSerialization wins when a field carries both annotations, and a null element
            // from serializeField leaves the field out of the output.
            if (cs != null) {
                element = this.serializeField(field, value);
            } else if (serializeAsInt != null) {

                // Only a value equal to Boolean true gives 1, and any other non-null value gives
                // 0; the value must not be null, since equals is called on it.
                if (value.equals(true)) {
                    element = new JsonPrimitive(1);
                } else {
                    element = new JsonPrimitive(0);
                }

            } else {
                element = context.serialize(value);
            }

            if (element != null) {
                jo.add(jsonFieldName, element);
            }
        }

        this.finishSerialization(jo, data);
        return jo;
    }

    protected abstract JsonElement serializeField(Field field, Object value);
}
