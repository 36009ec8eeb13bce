/*
 * Named entry with an id, used by User for its email type, address type and country lists.
 */
package com.privonix.touch.android.api.volo.apimodels;

import java.io.Serializable;

public class Type implements Serializable{
    private static final long serialVersionUID = 0L;

    public String name;
    public int id;
}
