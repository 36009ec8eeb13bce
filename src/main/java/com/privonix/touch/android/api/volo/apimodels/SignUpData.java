/*
 * Sign-up lookup data made of an email and an employee ID, with a fixed app id.
 */
package com.privonix.touch.android.api.volo.apimodels;

public class SignUpData {
    public final int voloAppID = 3462;
    public String email;
    public String employeeID;
}
