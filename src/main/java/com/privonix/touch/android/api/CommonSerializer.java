/*
 * Turns field values into JSON. Dates become whole Unix seconds, enums become the value of their
 * annotated field, and everything else goes to the subclass's serializeUncommonField. The Date and
 * enum formats are the ones CommonDeserializer reads back.
 */
package com.privonix.touch.android.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.privonix.touch.android.api.anotations.ApiIntValue;
import com.privonix.touch.android.api.anotations.ApiStringValue;

import java.lang.reflect.Field;
import java.util.Date;

public abstract class CommonSerializer<T> extends BaseSerializer<T>
{
	public static JsonElement serializeEnum(Object value)
	{
		try
		{
			// try to find specific field annotation
			Field userValueField = null;
			Class<?> userValueClass = null;
			// The enum's first declared field with ApiIntValue or ApiStringValue supplies the
			// output. The annotation's own value is not written here.
			for (Field f : value.getClass().getDeclaredFields())
			{
				if (f.getAnnotation(ApiIntValue.class) != null)
				{
					userValueField = f;
					userValueField.setAccessible(true);
					userValueClass = int.class;
					break;
				}
				else if (f.getAnnotation(ApiStringValue.class) != null)
				{
					userValueField = f;
					userValueField.setAccessible(true);
					userValueClass = String.class;
					break;
				}
			}

			Object userValue = userValueField.get(value);

			if (userValueClass == int.class)
			{
				return new JsonPrimitive((Integer) userValue);
			}
			else if (userValueClass == String.class)
			{
				return new JsonPrimitive((String) userValue);
			}
			else
			{
				throw new Error("Can't serialize enum field of type " + userValueClass.getName());
			}
		}
		catch (IllegalAccessException e)
		{
			Error error = new Error(e);
			error.fillInStackTrace();
			throw error;
		}
	}
	
	@Override
	protected JsonElement serializeField(Field field, Object object)
	{
		if (object == null)
		{
			// A null value yields a null element rather than a JSON null.
			return null;
		}

		if (object instanceof Date)
		{
			// Date holds milliseconds, json expects seconds
			long time = ((Date) object).getTime() / 1000;
			return new JsonPrimitive(time);
		}
		else if (object.getClass().isEnum())
		{
			return serializeEnum(object);
		}
		else
		{
			// Values of int and boolean fields are not handled here and reach this hook too.
			return serializeUncommonField(field, object);
		}
	}
	
	protected abstract JsonElement serializeUncommonField(Field field, Object object);
}
