/*
 * Fallback deserializer that accepts only the types CommonDeserializer handles and throws an Error
 * naming the field and class for any other.
 */
package com.privonix.touch.android.api;

import com.google.gson.JsonElement;

import java.lang.reflect.Field;

public class DefaultDeserializer extends CommonDeserializer
{
	@Override
	protected void deserializeUncommonField(Object object, Field field, JsonElement jsonElement)
	{
		throw new Error("Uncommon field " + field.getName() + " in " + object.getClass().getName() + " couldn't be deserialized");
	}
}
