package com.privonix.touch.android.api.volo.deserializers;

import com.google.gson.JsonElement;
import com.privonix.touch.android.api.CommonDeserializer;
import com.privonix.touch.android.api.volo.apimodels.Employee;

import java.lang.reflect.Field;

/**
 * Deserializes Employee through the common path only; any uncommon field stops deserialization
 * with an Error. Afterwards, null status and phone are replaced with defaults so later code can
 * skip null checks.
 */
public class EmployeeDeserializer extends CommonDeserializer<Employee> {

    @Override
    protected void deserializeUncommonField(Employee object, Field field, JsonElement value) {
        // This throws Error, not an Exception, so handlers that catch only Exception will not stop
        // it.
        throw new Error("Uncommon field " + field.getName() + " in " + object.getClass().getName()
                + " couldn't be deserialized");
    }

    @Override
    protected void finishDeserialization(Employee object) {
        // status cannot be null
        if (object.status == null)
            object.status = Employee.Status.UNKNOWN;

        // phone cannot be null
        if (object.phone == null)
            object.phone = "";
    }
}
