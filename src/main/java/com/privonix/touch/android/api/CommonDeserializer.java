/*
 * Fills fields of a decoded object from JSON elements, turning Unix seconds into Date, numbers or
 * numeric strings into boolean and int, and enum values into constants through an annotated value
 * field. deserializeField overrides the per-field hook of BaseDeserializer. It branches on the
 * field's declared type, sends enums to deserializeEnum and hands every other type to the
 * subclass's deserializeUncommonField. A JSON null leaves the field's current value in place.
 */
package com.privonix.touch.android.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.privonix.touch.android.api.anotations.ApiIntValue;
import com.privonix.touch.android.api.anotations.ApiStringValue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Date;

public abstract class CommonDeserializer<T> extends BaseDeserializer<T>
{
	public static void deserializeEnum(Object object, Field field, JsonElement jsonElement)
	{
		// try to find specific field annotation
		Class<?> enumType = field.getType();
		Field userValueField = null;
		Class<?> userValueClass = null;
		Object enumUserValue = null;

		// Only the first declared field carrying either annotation is used, and its annotation
		// value is kept as the marker for a fallback constant.
		for (Field f : enumType.getDeclaredFields())
		{
			if (f.getAnnotation(ApiIntValue.class) != null)
			{
				userValueField = f;
				userValueField.setAccessible(true);
				userValueClass = int.class;
				enumUserValue = f.getAnnotation(ApiIntValue.class).value();
				break;
			}
			else if (f.getAnnotation(ApiStringValue.class) != null)
			{
				userValueField = f;
				userValueField.setAccessible(true);
				userValueClass = String.class;
				enumUserValue = f.getAnnotation(ApiStringValue.class).value();
				break;
			}
		}

		// Without an annotated field the target field is left untouched.
		if (userValueField != null)
		{
			Object deserializedValue;
			if (userValueClass == int.class)
			{
				// The wire type follows the annotation, not the field type, so under
				// ApiStringValue a JSON number is read as its text.
				deserializedValue = jsonElement.getAsInt();
			}
			else if (userValueClass == String.class)
			{
				deserializedValue = jsonElement.getAsString();
			}
			else
			{
				throw new Error("Can't deserialize enum field of type " + userValueClass.getName());
			}

			// now we try to find our enum const that match given value
			Object foundValue = null;
			Object defaultValue = null;
			for (Object c : enumType.getEnumConstants())
			{
				Object[] userValues;
				try
				{
					// An array-typed value field lets one constant accept several wire values, and
					// each element is compared in turn.
					if (userValueField.getType().isArray())
					{
						Object array = userValueField.get(c);
						int length = Array.getLength(array);
						userValues = new Object[length];
						for (int index = 0; index < length; index++)
						{
							userValues[index] = Array.get(array, index);
						}
					}
					else
					{
						userValues = new Object[] { userValueField.get(c) };
					}
				}
				catch (IllegalAccessException e)
				{
					Error error = new Error();
					error.fillInStackTrace();
					throw error;
				}

				// A match ends the search at once. A constant whose value equals the annotation's
				// value is kept as the fallback, and if there are several, the last one seen
				// before a match wins. Example: with constants A(1), B(2) and UNKNOWN(-1) under
				// @ApiIntValue(-1), JSON 2 gives B and JSON 5 gives UNKNOWN.
				for (Object value : userValues)
				{
					if (value.equals(deserializedValue))
					{
						foundValue = c;
						break;
					}
					else if (value.equals(enumUserValue))
					{
						defaultValue = c;
					}
				}

				if (foundValue != null)
				{
					break;
				}
			}

			if (foundValue == null && defaultValue != null)
			{
				// use default value
				foundValue = defaultValue;
			}

			// With neither a match nor a fallback constant, the field keeps its old value.
			if (foundValue != null)
			{
				try
				{
					field.set(object, foundValue);
				}
				catch (IllegalAccessException e)
				{
					Error error = new Error(e);
					error.fillInStackTrace();
					throw error;
				}
			}
		}
	}

	@Override
	protected void deserializeField(T object, Field field, JsonElement jsonElement)
	{
		if (jsonElement.isJsonNull())
		{
			return;
		}

		// Example: 1500 seconds becomes a Date of 1,500,000 ms.
		if (field.getType().equals(Date.class))
		{
			// json holds seconds, Date expects milliseconds
			long time = jsonElement.getAsLong() * 1000;
			Date date = new Date(time);

			try
			{
				field.set(object, date);
			}
			catch (IllegalAccessException e)
			{
				Error error = new Error(e);
				error.fillInStackTrace();
				throw error;
			}
		}
		else if (field.getType().equals(boolean.class))
		{
			JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();
			boolean value;
			// Numbers and numeric strings count as true only when above zero, so 2 and "2" give
			// true while 0 and -1 give false. A non-numeric string makes Integer.valueOf throw
			// NumberFormatException.
			if (jsonPrimitive.isBoolean())
			{
				value = jsonElement.getAsBoolean();
			}
			else if (jsonPrimitive.isNumber())
			{
				value = jsonPrimitive.getAsInt() > 0;
			}
			else if (jsonPrimitive.isString())
			{
				value = Integer.valueOf(jsonPrimitive.getAsString()) > 0;
			}
			else
			{
				throw new RuntimeException("Unable to deserialize boolean value for: " + field.getName());
			}

			try
			{
				field.set(object, value);
			}
			catch (IllegalAccessException e)
			{
				Error error = new Error(e);
				error.fillInStackTrace();
				throw error;
			}
		}
		else if (field.getType().equals(int.class))
		{
			JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();
			int value;
			// Numbers pass through a double and are truncated toward zero, so 3.9 becomes 3.
			// Strings must hold whole integers, or Integer.valueOf throws.
			if (jsonPrimitive.isString())
			{
				value = Integer.valueOf(jsonPrimitive.getAsString());
			}
			else if (jsonPrimitive.isNumber())
			{
				value = (int) jsonPrimitive.getAsDouble();
			}
			else
			{
				throw new RuntimeException("Unable to deserialize int value for: " + field.getName());
			}

			try
			{
				field.set(object, value);
			}
			catch (IllegalAccessException e)
			{
				Error error = new Error(e);
				error.fillInStackTrace();
				throw error;
			}
		}
		else if (field.getType().isEnum())
		{
			deserializeEnum(object, field, jsonElement);
		}
		else
		{
			// Every other type, including Integer and Boolean wrappers and strings, is left to the
			// subclass.
			deserializeUncommonField(object, field, jsonElement);
		}
	}
	
	protected abstract void deserializeUncommonField(T object, Field field, JsonElement jsonElement);
}
