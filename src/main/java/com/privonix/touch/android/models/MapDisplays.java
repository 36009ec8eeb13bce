/*
 * Serializable set of map display toggles: a street-map flag and which employee, location and
 * alert layers show, all starting on and compared by value.
 */
package com.privonix.touch.android.models;

import java.io.Serializable;

public class MapDisplays implements Serializable {

    public boolean isStreetMap = true;

    public boolean showEmployees = true;
    public boolean showLocations = true;
    public boolean showAlerts = true;

    public boolean showSafeEmployees = true;
    public boolean showNeedHelpEmployees = true;
    public boolean showUnknownEmployees = true;

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof MapDisplays))
            return false;

        MapDisplays mapDisplays = (MapDisplays) o;
        // Equal only when all seven flags match, so any single differing toggle makes two
        // instances unequal.
        return mapDisplays.isStreetMap == isStreetMap
                && mapDisplays.showEmployees == showEmployees
                && mapDisplays.showLocations == showLocations
                && mapDisplays.showAlerts == showAlerts
                && mapDisplays.showSafeEmployees == showSafeEmployees
                && mapDisplays.showNeedHelpEmployees == showNeedHelpEmployees
                && mapDisplays.showUnknownEmployees == showUnknownEmployees;
    }

    @Override
    public int hashCode() {
        // A constant hash keeps the contract with equals, since equal instances trivially share
        // it, but every instance falls in the same hash bucket.
        return 0;
    }
}
