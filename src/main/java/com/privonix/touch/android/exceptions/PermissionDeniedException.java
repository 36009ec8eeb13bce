/*
 * Checked exception recording which permission was denied and whether the user refused it in the
 * dialog or the system denied it. getMessage builds its text from both fields instead of using a
 * stored message.
 */
package com.privonix.touch.android.exceptions;

import com.privonix.touch.android.utils.PermissionHandler;

public class PermissionDeniedException extends Exception {
    public final PermissionHandler.Permission permission;
    public final Type type;

    public enum Type {
        REFUSED_ON_DIALOG,
        SYSTEM_DENIAL
    }

    public PermissionDeniedException(PermissionHandler.Permission permission, Type type) {
        this.permission = permission;
        this.type = type;
    }

    @Override
    public String getMessage() {
        return "Denied permission: "+this.permission.toString() + "  type: " + type.toString();
    }
}
