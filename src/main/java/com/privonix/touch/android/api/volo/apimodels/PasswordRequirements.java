/*
 * Holds four minimum counts for password rules (minNum, minSym, minLet and minLen), each flagged
 * for custom deserialization, in a Serializable class at version 1.
 */
package com.privonix.touch.android.api.volo.apimodels;

import com.privonix.touch.android.api.anotations.CustomDeserialization;

import java.io.Serializable;

public class PasswordRequirements implements Serializable{
    private static final long serialVersionUID = 1L;

    @CustomDeserialization
    public int minNum;

    @CustomDeserialization
    public int minSym;

    @CustomDeserialization
    public int minLet;

    @CustomDeserialization
    public int minLen;

}
