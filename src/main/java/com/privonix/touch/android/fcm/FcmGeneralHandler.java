/*
 * Firebase messaging service that forwards incoming pushes to FcmNotifier and hands FCM tokens to
 * TokenRegistrationHandler. The static helpers either fetch the current token, or delete it on a
 * background thread and, when re-registering, fetch a new one after deletion. Tokens from the
 * explicit fetch are registered with true as the second argument, and tokens from onNewToken with
 * false.
 */
package com.privonix.touch.android.fcm;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FcmGeneralHandler extends FirebaseMessagingService {
    private static final String TAG = "FcmGeneralHandler";

    /*On success the token is passed to TokenRegistrationHandler.
    * Later token changes arrive through onNewToken. */
    public static void registerFcm() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new TokenReceiver());
    }

    public static void deleteFcmId() {
        new Thread(new FcmIdDeleter(false)).start();
    }

    /**
     * The deletion runs first; the new token is requested only from the deletion task's completion
     * listener.
     */
    public static void reRegisterFcm() {
        new Thread(new FcmIdDeleter(true)).start();
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        FcmNotifier.getInstance().newPushReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String newToken) {
        TokenRegistrationHandler.getInstance().registerFcmToken(newToken, false);
    }

    //Deletes the FCM token on a separate thread, optionally requesting a new one afterwards
    private static class FcmIdDeleter implements Runnable {
        private boolean reRegister;

        FcmIdDeleter(boolean reRegister) {
            this.reRegister = reRegister;
        }

        @Override
        public void run() {
            // Re-registration begins only once the deletion task has completed.
            Task<Void> deletion = FirebaseMessaging.getInstance().deleteToken();
            if (reRegister) {
                deletion.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Runs whether deletion succeeded or failed, because the task's result is
                        // not checked.
                        registerFcm();
                    }
                });
            }
        }
    }

    private static class TokenReceiver implements OnCompleteListener<String> {
        @Override
        public void onComplete(@NonNull Task<String> task) {
            // A failed fetch is dropped without a retry here.
            if (task.isSuccessful()) {
                String token = task.getResult();
                TokenRegistrationHandler.getInstance().registerFcmToken(token, true);
                // Logs only that a token arrived, never its value.
                Log.d(TAG, "FCM token received");
            }
        }
    }
}
