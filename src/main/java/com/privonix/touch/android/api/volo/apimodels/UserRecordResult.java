/*
 * Plain data holder for one looked-up user record: company, location, name, credentials, contact
 * details, employee ID, registration state and a found flag.
 */
package com.privonix.touch.android.api.volo.apimodels;

public class UserRecordResult {
    public int recordID;
    public int companyID;
    public int locationID;
    public String locationName;
    public String companyName;
    public String firstName;
    public String lastName;
    public boolean isRegistered;
    public String password;
    public String emailAddress;
    public String mobileNumber;
    public String employeeID;
    public boolean found;
}
