/*
 * Password payload built from a new password; type and code stay null unless they are assigned
 * later.
 */
package com.privonix.touch.android.api.volo.apimodels;

public class Password {
    public Password(String newPassword) {
        this.password = newPassword;
    }

    public String password;
    public String type;
    public String code;
}
