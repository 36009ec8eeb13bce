/*
 * Serializable account details holding company, location, employee and record ids plus feature
 * flags; two of the flags arrive under the shorter JSON names viewLoc and ql.
 */
package com.privonix.touch.android.api.volo.apimodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserDetails implements Serializable{

    private static final long serialVersionUID = 4L;

    public String title;
    public int companyID;
    public String companyName;
    public String locationName;
    public int locationID;
    public String employeeID;
    public boolean chat;
    public boolean isASAP;
    public int recordID;
    public boolean isAdmin;
    @SerializedName("viewLoc")public boolean greenUsersLocationAvailable;
    @SerializedName("ql")public boolean qmAvailable;
}
