/*
 * Result of a password reset: a session key, plus an error read from the JSON key Message and
 * mapped to Error through custom deserialization.
 */
package com.privonix.touch.android.api.volo.apimodels;

import com.google.gson.annotations.SerializedName;
import com.privonix.touch.android.api.anotations.ApiStringValue;
import com.privonix.touch.android.api.anotations.CustomDeserialization;

public class PasswordResetResult {
    @CustomDeserialization @SerializedName("Message") public Error error;
    public String sessionKey;

    /**
     * MATCH is the only constant and maps to the API string matches.
     */
    public enum Error { MATCH("matches");

        private Error(String value) {
            apiValue = value;
        }

        @ApiStringValue private final String apiValue;}
}
