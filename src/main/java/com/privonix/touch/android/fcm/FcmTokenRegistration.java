/*
 * Serializable holder pairing a session key with an FCM token.
 */
package com.privonix.touch.android.fcm;

import java.io.Serializable;

class FcmTokenRegistration implements Serializable {
    private static final long serialVersionUID = 0;

    String sessionKey;
    String fcmToken;
}
