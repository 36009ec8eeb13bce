/*
 * Holds do-not-disturb and privacy flags with their end dates, plus a list of work days, read from
 * the JSON keys dnd, dndUntil and days. copy builds a deep copy with new Date objects and a new
 * list filled through WorkDay.copy. equals compares every field and treats work days without
 * regard to order.
 */
package com.privonix.touch.android.api.volo.apimodels;

import com.google.gson.annotations.SerializedName;
import com.privonix.touch.android.api.anotations.CustomDeserialization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class PrivacySettings implements Serializable,PrivacyData {

    private static final long serialVersionUID = 0L;
    @CustomDeserialization @SerializedName("dnd")
    public boolean doNotDisturb;
    @CustomDeserialization @SerializedName("dndUntil")
    public Date doNotDisturbUntil;
    @CustomDeserialization
    public boolean privacy;
    @CustomDeserialization
    public Date privacyUntil;
    @SerializedName("days")
    public ArrayList<WorkDay> workDays;

    /**
     * Both dates and workDays must be non-null, because the method calls getTime on them and
     * iterates the list directly.
     */
    public PrivacySettings copy() {
        PrivacySettings settingsToReturn = new PrivacySettings();
        settingsToReturn.doNotDisturb = this.doNotDisturb;
        settingsToReturn.doNotDisturbUntil = new Date(this.doNotDisturbUntil.getTime());
        settingsToReturn.privacy = this.privacy;
        settingsToReturn.privacyUntil = new Date(this.privacyUntil.getTime());
        settingsToReturn.workDays = new ArrayList<>();
        for (WorkDay workDay : this.workDays) {
            settingsToReturn.workDays.add(workDay.copy());
        }
        return settingsToReturn;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PrivacySettings)) // includes null
        {
            return false;
        }

        PrivacySettings other = (PrivacySettings) obj;
        // Work days match when the sizes are equal and this list contains every element of the
        // other, using WorkDay.equals, so the lists A,B and B,A are equal.
        return this.doNotDisturb == other.doNotDisturb
                && this.doNotDisturbUntil.equals(other.doNotDisturbUntil)
                && this.privacy == other.privacy
                && this.privacyUntil.equals(other.privacyUntil)
                && this.workDays.size() == other.workDays.size()
                && this.workDays.containsAll(other.workDays);
    }

    @Override
    public int hashCode() {
        // Adds up the work day hashes, so the order of the list does not change the result.
        int hashCode = 0;
        for (WorkDay workDay : this.workDays) {
            hashCode += workDay.hashCode();
        }
        return hashCode;
    }
}
