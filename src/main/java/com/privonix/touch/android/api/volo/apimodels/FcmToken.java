package com.privonix.touch.android.api.volo.apimodels;

/**
 * Model used to send FCM token to backend server
 */

public class FcmToken {
    public String token;
    /**
     * Sent with every token; the server reads this payload format value.
     */
    public final int payloadFormat = 1;

    public FcmToken(String token) {
        this.token = token;
    }
}
