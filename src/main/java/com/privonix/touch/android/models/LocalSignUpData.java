/*
 * Mutable holder for sign-up fields; the constructor sets every String field to empty so reads
 * never meet null, while ints stay 0, booleans false and avatarUri null.
 */
package com.privonix.touch.android.models;

import android.net.Uri;

public class LocalSignUpData {
    public String email;
    public String employeeId;
    public int recordId;
    public String fName;
    public String lName;
    public String password;
    public String mobileNumber;
    public boolean phoneVerified;
    public boolean emailVerified;
    public Uri avatarUri;
    public int companyId;
    public String companyName;
    public int companyLocationId;
    public String companyLocation;

    public LocalSignUpData() {
        email = "";
        employeeId = "";
        fName = "";
        lName = "";
        password = "";
        mobileNumber = "";
        companyName = "";
        companyLocation = "";
    }
}
