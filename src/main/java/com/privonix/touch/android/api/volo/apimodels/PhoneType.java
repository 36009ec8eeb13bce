/*
 * Serializable phone type with a name, id and cell value; User matches Phone.type against its id.
 */
package com.privonix.touch.android.api.volo.apimodels;

import java.io.Serializable;

public class PhoneType implements Serializable{

    private static final long serialVersionUID = 0L;

    public String name;
    public int id;
    public int cell;
}
