/*
 * Reset request that identifies the user by a phone number stored as a long, or by an email.
 */
package com.privonix.touch.android.api.volo.apimodels;

public class ResetPasswordRequest {
    public long phone;
    public String email;
}
