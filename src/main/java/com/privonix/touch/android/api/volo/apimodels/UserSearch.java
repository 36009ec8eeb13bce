/*
 * Search request carrying a name, with allRecords always set to true.
 */
package com.privonix.touch.android.api.volo.apimodels;

public class UserSearch {
    public String name;
    public final boolean allRecords;

    public UserSearch(String name) {
        allRecords = true;
        this.name = name;
    }
}
