/*
 * Gson deserializer base that fills an object's public fields from a JSON object by reflection.
 * deserialize creates the instance through its no-argument constructor and then looks up each
 * public field's JSON name. Fields marked CustomDeserialization go to the subclass's
 * deserializeField, and the rest are decoded through the Gson context. finishDeserialization runs
 * last on the filled instance.
 */
package com.privonix.touch.android.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.privonix.touch.android.api.anotations.CustomDeserialization;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class BaseDeserializer<T> implements JsonDeserializer<T> {

    protected void finishDeserialization(T instance) {

    }

    protected abstract void deserializeField(T data, Field classField, JsonElement value);

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        T data;
        // typeOfT must be a plain Class; a parameterized type fails this cast.
        Class clazz = (Class) typeOfT;

        try {
            // Any failure to instantiate, such as the lack of an accessible no-argument
            // constructor, is rethrown as an Error.
            data = (T) clazz.newInstance();
        } catch (Throwable e) {
            Error error = new Error(e);
            error.fillInStackTrace();
            throw error;
        }

        // getFields returns only public fields, inherited ones included; a field with no matching
        // JSON key keeps the value the constructor gave it.
        Field[] fields = clazz.getFields();

        if (fields != null) {
            JsonObject jsonObject = json.getAsJsonObject();

            for (Field field : fields) {

                ArrayList<String> possibleJsonFieldName = new ArrayList<>();

                SerializedName sn = field.getAnnotation(SerializedName.class);
                if (sn != null) {
                    // Example: with value "a" and alternate {"b"}, the JSON {"b":1,"a":2} yields
                    // 2, because "a" is tried first.
                    possibleJsonFieldName.add(sn.value());
                    possibleJsonFieldName.addAll(Arrays.asList(sn.alternate()));
                } else {
                    possibleJsonFieldName.add(field.getName());
                }

                // the first name present in the JSON wins
                for (String name : possibleJsonFieldName) {
                    if (jsonObject.has(name)) {
                        JsonElement element = jsonObject.get(name);

                        CustomDeserialization cdsa = field.getAnnotation(CustomDeserialization.class);

                        if (cdsa != null) {
                            // deserializeField gets the raw element and must store the value into
                            // the field itself; nothing is set here for such fields.
                            deserializeField(data, field, element);
                        } else {
                            Object fieldValue = context.deserialize(element, field.getGenericType());
                            try {
                                field.set(data, fieldValue);
                            } catch (IllegalAccessException e) {
                                Error err = new Error();
                                err.fillInStackTrace();
                                throw err;
                            }
                        }
                        break;
                    }
                }
            }
        }
        this.finishDeserialization(data);
        return data;
    }
}
