/*
 * Saved quick-message template holding recipient id arrays, channel flags, a subject and a message
 * body stored as a sequence of tokens. getMessage joins the token texts into one string.
 */
package com.privonix.touch.android.api.volo.apimodels;

import com.privonix.touch.android.api.anotations.ApiStringValue;
import com.privonix.touch.android.api.anotations.CustomDeserialization;

import java.io.Serializable;

public class QmTemplate implements Serializable {
    private static final long serialVersionUID = 0L;

    public int qlTemplateId;
    public String name;
    public String emailSubject;
    public String timeZoneId = null;
    public int[] records;
    public int[] groups;
    public int[] locations;
    public boolean email;
    public boolean sms;
    public boolean push;
    public boolean tts;
    public Token[] tokens;

    /**
     * Appends each token's text in order, so tokens with the texts "Hi " and "Sam" give "Hi Sam";
     * the tokens array must be non-null.
     */
    public String getMessage() {
        StringBuilder message = new StringBuilder();
        for (Token token : tokens) {
            message.append(token.text);
        }
        return message.toString();
    }

    public static class Token implements Serializable {
        private static final long serialVersionUID = 0L;

        /**
         * Token kind, marked with the API strings Text and Placeholder through ApiStringValue.
         */
        public enum Type {

            TEXT("Text"),
            PLACEHOLDER("Placeholder");
            @ApiStringValue
            private String apiValue;

            Type(String apiValue) {
                this.apiValue = apiValue;
            }
        }

        @CustomDeserialization
        public Type type;
        public String text;
    }
}
