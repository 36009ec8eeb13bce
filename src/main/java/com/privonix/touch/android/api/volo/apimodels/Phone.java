/*
 * Serializable phone entry holding a number, a type id, an id and a login flag.
 */
package com.privonix.touch.android.api.volo.apimodels;

import com.privonix.touch.android.utils.Utils;

import java.io.Serializable;

public class Phone implements Serializable{

    private static final long serialVersionUID = 1L;

    public long num;
    public int type;
    public int id;
    public boolean login;

    /**
     * True only for more than nine digits, so a 10-digit number passes and a 9-digit number fails.
     */
    public boolean isValid() {
        return Utils.getNrOfDigits(num) > 9;
    }
}
