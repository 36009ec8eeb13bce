/*
 * Full sign-up payload with names, company and location, password, mobile number and record id,
 * plus the same fixed app id that SignUpData uses.
 */
package com.privonix.touch.android.api.volo.apimodels;

public class SignUpRequest {
    public final int voloAppID = 3462;
    public String emailAddress;
    public String employeeID;
    public String firstName;
    public String lastName;
    public String locationName;
    public int companyID;
    public int locationID;
    public String password;
    public String mobileNumber;
    public int recordID;
    public String companyName;
}
