/*
 * Routes each push either to registered callbacks or to a system tray notification.
 * newPushReceived parses the message, and app-update pushes always go to the tray. Otherwise, if
 * any callback is registered, each one gets the push posted on its own Handler, and critical
 * pushes also go to the tray. With no callbacks, live-chat pushes first look up the sender's name
 * asynchronously, and all others go straight to the tray. Critical notifications use an
 * alarm-sound channel that is recreated under a new versioned id when its importance has been
 * lowered.
 */
package com.privonix.touch.android.fcm;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.privonix.touch.android.App;
import com.privonix.touch.android.AssetContentProvider;
import com.privonix.touch.android.R;
import com.privonix.touch.android.activityes.MainActivity;
import com.privonix.touch.android.api.volo.UserDataGetter;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.models.PushNotification;
import com.privonix.touch.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/*The main idea is -- collect and acknowledge notifications somewhere interested in them.
* If there is no interested component, the notification will be presented in the system tray.*/
public class FcmNotifier {
    private static final String NOTIFICATION_DEFAULT = "defaultNotifications";
    /**
     * Used as the channel id before Android O, and from O on as the prefix of versioned channel
     * ids.
     */
    private static final String NOTIFICATION_CRITICAL = "criticalNotifications";

    private static FcmNotifier instance;

    private FcmNotifier() {

    }

    private LiveChatNotificationShower liveChatNotificationShower = new LiveChatNotificationShower();
    /**
     * Maps each callback to the Handler it is notified on; registering the same callback again
     * replaces its handler.
     */
    private HashMap<Callback, Handler> callbacks = new HashMap<>();

    public static synchronized FcmNotifier getInstance() {
        if (instance == null) instance = new FcmNotifier();
        return instance;
    }

    private synchronized boolean isCallbackRegistered (Callback callback) {
        return this.callbacks.containsKey(callback);
    }

    /**
     * Set whenever a critical tray notification is built; nothing in this class resets it.
     */
    public boolean criticalAlarmPlayed;

    /*Turns off do not disturb when policy access is granted and sets device volumes to maximum.*/
    @SuppressLint("NewApi")
    private void adjustSoundVolumeIfNecessary() {
        // On M and later, the method returns without touching the volumes when policy access is
        // missing; before M, the volumes are always raised.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager =
                    (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (!notificationManager.isNotificationPolicyAccessGranted()) return;
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        }

        Utils.DeviceSound.setVolumes(1,1,1);
    }

    /*Returns the id of an existing audible channel with the given prefix, or creates a new versioned one.*/
    private String ensureChannelAudibility(String channelPrefix, String channelName, Uri soundUri) {
        NotificationManagerCompat compat = NotificationManagerCompat.from(App.getContext());
        NotificationChannel targetChannel;
        int targetChannelVersion = 0;
        List<NotificationChannel> channels = compat.getNotificationChannels();
        targetChannel = null;
        for (NotificationChannel currentChannel : channels) {
            String id = currentChannel.getId();
            if (!id.contains(channelPrefix)) continue;
            targetChannel = currentChannel;
            String[] results = Utils.Text.extractRegexMatches(id, "\\d+");
            if (results.length > 0) {
                targetChannelVersion = Integer.valueOf(results[0]);
            }
            break;

        }

        if (targetChannel != null) {
            // An app cannot raise a channel's importance or change its sound after creation, so a
            // channel the user turned down must be replaced under a new id.
            if (targetChannel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT) {
                compat.deleteNotificationChannel(targetChannel.getId());
                targetChannel = null;
            }
        }

        if (targetChannel == null) {
            AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
            attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
            attributesBuilder.setLegacyStreamType(AudioManager.STREAM_ALARM);
            attributesBuilder.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED);
            attributesBuilder.setUsage(AudioAttributes.USAGE_ALARM);

            String nextChannelId = channelPrefix+"_"+(targetChannelVersion +1);

            targetChannel = new NotificationChannel(nextChannelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);

            targetChannel.setSound(soundUri,attributesBuilder.build());
            targetChannel.enableVibration(true);
            compat.createNotificationChannel(targetChannel);
        }

        return targetChannel.getId();
    }


    private void showNotificationInSystemTray(PushNotification pushNotification) {
        // Dropping any pending live-chat lookup stops a late member result from posting another
        // notification over this one.
        this.liveChatNotificationShower.cancel();

        Uri alarmUri = AssetContentProvider.createAssetUri("sounds/alarm.wav");
        NotificationManagerCompat notificationManagerCompat =
                NotificationManagerCompat.from(App.getContext());

        String criticalChannelId = NOTIFICATION_CRITICAL;

        // Channels exist only from Android O; on earlier versions the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManagerCompat.getNotificationChannel(NOTIFICATION_DEFAULT) == null) {
                String channelName = App.getContext().getString(R.string.defaultt);
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_DEFAULT,
                        channelName,
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManagerCompat.createNotificationChannel(channel);
            }

            criticalChannelId = ensureChannelAudibility(NOTIFICATION_CRITICAL, App.getContext().getString(R.string.critical),alarmUri);
        }



        Intent intent;
        switch (pushNotification.type) {
            case APP_UPDATE:
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + App.getContext().getPackageName());
                intent = new Intent(Intent.ACTION_VIEW,uri);
                break;
            default:
                intent = new Intent(App.getContext(), MainActivity.class);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (pushNotification.liveChatConversationId != 0) {
            intent.putExtra("liveChatConversationId",
                    pushNotification.liveChatConversationId);
        }

        // Request code 0 with FLAG_CANCEL_CURRENT means each new notification cancels the previous
        // pending intent, and FLAG_ONE_SHOT allows it to be used only once.
        PendingIntent pi = PendingIntent
                .getActivity(App.getContext(),
                        0,
                        intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder;
        if (pushNotification.isCritical) {
            builder = new NotificationCompat.Builder(App.getContext(), criticalChannelId);
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            builder.setSound(alarmUri);
            // Volume is raised as the notification is built, before it is posted below.
            this.adjustSoundVolumeIfNecessary();
            this.criticalAlarmPlayed = true;
        } else {
            builder = new NotificationCompat.Builder(App.getContext(), NOTIFICATION_DEFAULT);
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        }

        if (!pushNotification.title.isEmpty())
            builder.setContentTitle(pushNotification.title);

        if (!pushNotification.content.isEmpty())
            builder.setContentText(pushNotification.content);

        builder.setSmallIcon(R.mipmap.ic_launcher_round);
        builder.setAutoCancel(true);
        builder.setContentIntent(pi);

        // The fixed id 1 makes each tray notification replace the previous one.
        notificationManagerCompat.notify(1, builder.build());
    }

    synchronized void newPushReceived(RemoteMessage remoteMessage) {
        PushNotification pushNotification = PushNotification.create(remoteMessage);
        // A push that PushNotification.create turns into null is dropped.
        if (pushNotification == null) return;

        if (pushNotification.type == PushNotification.Type.APP_UPDATE) {
            this.showNotificationInSystemTray(pushNotification);
            return;
        }

        Set<Callback> keySet = this.callbacks.keySet();

        // Delivery is asynchronous, and each callback runs on its handler's thread. The tray is
        // still used for critical pushes, so they show even if a callback ignores them.
        if (keySet.size() > 0) {
            for (Callback callback : keySet) {
                Handler handler = this.callbacks.get(callback);
                CallbackNotifier callbackNotifier = new CallbackNotifier(callback, pushNotification);
                callbackNotifier.start(handler);
            }

            if (pushNotification.isCritical)
                this.showNotificationInSystemTray(pushNotification);
        } else if (pushNotification.liveChatConversationId != 0) {
            this.liveChatNotificationShower.showSystemTrayNotification(pushNotification);
        } else {
            this.showNotificationInSystemTray(pushNotification);
        }
    }

    public synchronized void registerCallback(FcmNotifier.Callback callback, Handler handler) {
        this.callbacks.put(callback, handler);
    }

    public synchronized void unregisterCallback(FcmNotifier.Callback callback) {
        this.callbacks.remove(callback);
    }

    private class CallbackNotifier implements Runnable {
        private FcmNotifier.Callback callBack;
        private PushNotification pushNotification;

        CallbackNotifier(Callback callBack, PushNotification pushNotification) {
            this.callBack = callBack;
            this.pushNotification = pushNotification;
        }

        void start(Handler handler) {
            handler.post(this);
        }

        @Override
        public void run() {
            // Checked again when the post runs, so a callback unregistered after the push was
            // queued is skipped.
            if (isCallbackRegistered(this.callBack))
                this.callBack.onFcmPushReceived(pushNotification);
        }
    }

    /**
     * Holds at most one live-chat push at a time; a newer push replaces it, and a pending member
     * result is then matched against the newer sender.
     */
    private class LiveChatNotificationShower implements UserDataGetter.Callback {
        private PushNotification notificationInProgress;

        void showSystemTrayNotification(PushNotification pn) {
            this.notificationInProgress = pn;
            // The member lookup is asynchronous; its result arrives in onMembersReceived.
            UserDataGetter.getInstance().getMember(this, this.notificationInProgress.liveChatSenderId);
        }

        void cancel() {
            this.notificationInProgress = null;
        }

        @Override
        public void onMembersReceived(ArrayList<Member> accounts) {
            // Null means the lookup was cancelled by a tray notification or has already been
            // handled.
            if (this.notificationInProgress == null) return;

            for (Member account : accounts) {
                if (account.recordId != this.notificationInProgress.liveChatSenderId) continue;

                // The title becomes the sender's full name. If no member's recordId matches the
                // sender, no notification is shown and the push is dropped.
                PushNotification pn = this.notificationInProgress.withNewTitle(account.getFullName());
                showNotificationInSystemTray(pn);
                break;
            }

            this.cancel();
        }

        @Override
        public void onTaskStarted() {

        }

        @Override
        public void onTaskFinished() {

        }

        @Override
        public Context resolutionRequired() {
            return null;
        }
    }

    /**
     * Implementations must be registered with a Handler through registerCallback to receive
     * pushes.
     */
    public interface Callback {
        void onFcmPushReceived(PushNotification pushNotification);
    }
}
