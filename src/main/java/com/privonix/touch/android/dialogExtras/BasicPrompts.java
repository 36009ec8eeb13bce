package com.privonix.touch.android.dialogExtras;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.FragmentManager;

import com.privonix.touch.android.App;
import com.privonix.touch.android.R;
import com.privonix.touch.android.dialogs.InfoDialog;
import com.privonix.touch.android.fcm.FcmNotifier;
import com.privonix.touch.android.utils.Utils;

public class BasicPrompts
{
    private static class Silencer implements InfoDialog.Callback
    {
        Silencer() {}

        @Override public void onDismissed(boolean ok)
        {
            if (!ok) return;

            // silence the device completely
            Utils.DeviceSound.setVolumes(0f, 0f, 0f);

            // also set Do Not Disturb, if have permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                NotificationManager nm = (NotificationManager)App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm.isNotificationPolicyAccessGranted())
                {
                    // The ALARMS filter still lets alarms through while silencing other
                    // interruptions.
                    nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                }
            }
        }
    }

    /**
     * If a critical alarm sound was played - prompt the user to silence the device, if possible.
     */
    public static void checkAndPromptToSilenceDevice(FragmentManager fm)
    {
        FcmNotifier notifier = FcmNotifier.getInstance();
        if (!notifier.criticalAlarmPlayed || !Utils.DeviceSound.canChangeVolumes()) return;

        // if the device is silent - no point asking
        float alarmVolume = Utils.DeviceSound.getAlarmVolume();
        float ringVolume = Utils.DeviceSound.getRingVolume();
        float notificationVolume = Utils.DeviceSound.getNotificationsVolume();
        // The prompt is skipped only when all three streams are already at zero.
        if ((alarmVolume <= 0) && (ringVolume <= 0) && (notificationVolume <= 0)) return;

        // ask the user to silence
        InfoDialog.Params params = new InfoDialog.Params("Device_Silence_Prompt", 0, R.string.silence_device_prompt, R.string.ok);
        params.cancel = App.getContext().getString(R.string.cancel);
        InfoDialog.show(fm, params, new Silencer());

        // The flag is cleared once the prompt is shown, whatever the user chooses, so the same
        // critical alarm prompts only once. It stays set when the function returns early above.
        notifier.criticalAlarmPlayed = false;
    }
}
