/*
 * Fallback serializer that handles only Dates and enums and throws an Error naming the field and
 * value class for anything else.
 */
package com.privonix.touch.android.api;

import com.google.gson.JsonElement;

import java.lang.reflect.Field;

public class DefaultSerializer extends CommonSerializer
{
	@Override
	protected JsonElement serializeUncommonField(Field field, Object object)
	{
		throw new Error("Uncommon field " + field.getName() + " with value of Class: " + object.getClass().getName() + " couldn't be" +
			" serialized");
	}
}
