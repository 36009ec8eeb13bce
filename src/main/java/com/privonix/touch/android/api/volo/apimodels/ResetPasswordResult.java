/*
 * Outcome of a password reset, read as a Status through custom deserialization.
 */
package com.privonix.touch.android.api.volo.apimodels;

import com.privonix.touch.android.api.anotations.ApiStringValue;
import com.privonix.touch.android.api.anotations.CustomDeserialization;

public class ResetPasswordResult {
    @CustomDeserialization public Status status;

    /**
     * Each constant maps to a lowercase API string marked by ApiStringValue, so NOMATCH maps to
     * nomatch; getValue returns that string.
     */
    public enum Status {
        BADVALUES("badvalues"),
        BLACKLIST("blacklist"),
        NOMATCH("nomatch"),
        OK("ok");

        @ApiStringValue private String apiValue;

        Status(String apiValue) {
            this.apiValue = apiValue;
        }

        public String getValue() {
            return this.apiValue;
        }
    }
}
