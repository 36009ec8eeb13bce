/*
 * Serializable state with a name, id and country id; User.getAddressState matches it by id.
 */
package com.privonix.touch.android.api.volo.apimodels;

import java.io.Serializable;

public class State implements Serializable{

    private static final long serialVersionUID = 0L;

    public String name;
    public int id;
    public int cntryId;
}
