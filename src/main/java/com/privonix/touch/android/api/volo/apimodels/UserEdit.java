/*
 * Edited profile payload; the instance initializer starts both names as empty strings rather than
 * null.
 */
package com.privonix.touch.android.api.volo.apimodels;

import java.util.ArrayList;

public class UserEdit {
	public String fname;
	public String lname;
	public ArrayList<Email> emails;
	public ArrayList<Phone> phones;
	public ArrayList<Address> addr;

	{
        this.fname = "";
        this.lname = "";
    }
}
