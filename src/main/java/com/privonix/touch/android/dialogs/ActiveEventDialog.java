/*
 * Shows a bottom-anchored, non-modal card for one active event, with an icon, a formatted event
 * type, the launch time, the location, the person's name, job title and avatar. The static show
 * method builds the dialog, stores the event and callback, sets window parameters and then shows
 * it. The fragment lifecycle fills the views from the stored event. Tapping the user card records
 * the event's employee id and dismisses. When the fragment is destroyed, the callback receives
 * either that id or -1, so set and setCallback must be called before the dialog is shown.
 */
package com.privonix.touch.android.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.apimodels.ActiveEvent;
import com.privonix.touch.android.drawables.AvatarPlaceholderDrawable;
import com.privonix.touch.android.drawables.ShadowedDrawable;
import com.privonix.touch.android.utils.CharSequenceBuilder;
import com.privonix.touch.android.utils.image.imageLoader.AvatarLoader;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ActiveEventDialog extends BaseDialogFragment {

    private ActiveEvent activeEvent;
    private ImageView imvIcon;
    private TextView txvPanicType;
    private TextView txvTimeLaunched;
    private TextView txvUserName;
    private TextView txvLocationName;
    private TextView txvJobTitle;
    private AvatarLoader avatarLoader;


    //==============================================================================================================================================
    //  CONSTRUCTION METHODS AND DATA SETTERS
    //==============================================================================================================================================
    public static void show(ActiveEvent activeEvent, FragmentManager manager, Callback clientCallback) {
        // Wraps content in height and fills the width, with a transparent background and no
        // dimming. Because the window is not touch-modal, touches outside the card still reach the
        // screen underneath.
        ActiveEventDialog dialog = new ActiveEventDialog();
        dialog.set(activeEvent);
        dialog.setCallback(clientCallback);
        DialogParams params = new DialogParams();
        params.height = -1.0f;
        params.width = 1.0f;
        params.background = new ColorDrawable(Color.TRANSPARENT);
        params.dim = 0.00f;
        params.windowGravity = Gravity.BOTTOM;
        params.animationsId = R.style.windowAnimtaions;
        params.notTouchModal = true;
        dialog.setDialogParams(params);
        dialog.show(manager, null);
    }



    //==============================================================================================================================================
    //  METHODS FROM LIFECYCLE OF DIALOG FRAGMENT
    //==============================================================================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 is the "no user selected" value passed to the callback if the dialog closes any way
        // other than a tap on the user card.
        userIdToGoTo = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_panic_user, container, false);
        imvIcon = root.findViewById(R.id.imv_icon);
        txvPanicType = root.findViewById(R.id.txv_panicType);
        txvTimeLaunched = root.findViewById(R.id.txv_timeLaunched);
        txvUserName = root.findViewById(R.id.txv_userName);
        txvJobTitle = root.findViewById(R.id.txv_jobTitle);
        txvLocationName = root.findViewById(R.id.txv_locationName);
        ImageView imvAvatar = root.findViewById(R.id.imv_avatar);
        View llUserContainer = root.findViewById(R.id.ll_userContainer);
        View frmClose = root.findViewById(R.id.frm_close);

        // Backs the user card with the app's black_2 colour and a soft shadow drawn around it.
        ShadowedDrawable shadowedDrawable = new ShadowedDrawable(
                new ColorDrawable(ContextCompat.getColor(getContext(), R.color.black_2)));

        ShadowedDrawable.Properties props = new ShadowedDrawable.Properties();
        props.shadowAlpha = 170;
        props.shadowRadius = 20;
        props.setShadowSpread(7f);
        props.setShadowXOffset(2f);
        props.setShadowYOffset(2f);

        shadowedDrawable.setProperties(props);
        llUserContainer.setBackground(shadowedDrawable);

        avatarLoader = new AvatarLoader(imvAvatar);
        // The close control dismisses without changing userIdToGoTo, so the callback then receives
        // -1.
        frmClose.setOnClickListener(v -> ActiveEventDialog.this.dismiss());
        llUserContainer.setOnClickListener(new GlobalClickListener());
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so all the view fields are already bound, and it reads the
        // event stored by set().
        imvIcon.setImageResource(activeEvent.icon.getResourceId());

        String txvPanicTypeStringFormat = getString(R.string.panic_type_format);
        CharSequence txvPanicTypeContent;

        String panicType = activeEvent.getPanicOptionName();

        // Only active-shooter events get a coloured span, which tints the event name inside the
        // formatted sentence with red3. Other types get plain formatted text.
        if (activeEvent.type == ActiveEvent.Type.ACTIVE_SHOOTER) {
            int color = ContextCompat.getColor(getContext(), R.color.red3);
            txvPanicTypeContent =
                    CharSequenceBuilder.createSpannedText(
                            String.format(Locale.US, txvPanicTypeStringFormat, panicType),
                            panicType,
                            color);
        }
        else
            txvPanicTypeContent = String.format(Locale.US, txvPanicTypeStringFormat, panicType);

        txvPanicType.setText(txvPanicTypeContent);

        // Uses a 12-hour clock with an AM/PM marker; for example, a launch at 14:05 formats as
        // 02:05 followed by the default locale's PM marker.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        String timeLaunchedStringFormat = getString(R.string.time_launched_format);
        String timeLaunchedContent = String.format(Locale.US, timeLaunchedStringFormat, sdf.format(activeEvent.when));
        txvTimeLaunched.setText(timeLaunchedContent);

        txvLocationName.setText(activeEvent.locationName);

        txvUserName.setText(activeEvent.firstName + " " + activeEvent.lastName);
        // A null or empty title hides the job-title row entirely instead of showing a blank line.
        if (activeEvent.title == null || activeEvent.title.isEmpty())
            txvJobTitle.setVisibility(View.GONE);
        else
            txvJobTitle.setText(activeEvent.title);

        // The placeholder drawn for the avatar is built from the first and last name, and the
        // loader fetches the image by employee id.
        AvatarPlaceholderDrawable.Params avatarParams = new AvatarPlaceholderDrawable.Params(activeEvent.firstName, activeEvent.lastName);
        avatarParams.textColor = Color.WHITE;
        avatarLoader.load(activeEvent.employeeId, avatarParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reports the outcome on every destruction, whether caused by the close button, a card tap
        // or any other dismissal.
        clientCallback.onDismiss(userIdToGoTo);
    }



    //==============================================================================================================================================
    //  INTERNAL PARAMETERS AND ITS METHODS
    //==============================================================================================================================================
    private int userIdToGoTo;
    public void set(ActiveEvent activeEvent) {
        this.activeEvent = activeEvent;
    }

    private Callback clientCallback;
    public void setCallback(Callback callback) {
        clientCallback = callback;
    }

    /**
     * Handles taps on the user card, but ignores them when the event belongs to the logged-in
     * user, so the dialog stays open and no id is reported.
     */
    private class GlobalClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (GlobalData.getInstance().getLoginData().recordID == activeEvent.employeeId)
                return;

            userIdToGoTo = activeEvent.employeeId;
            ActiveEventDialog.this.dismiss();
        }
    }


    /**
     * Receives the employee id chosen from the card, or -1 when none was chosen.
     */
    public interface Callback {
        void onDismiss(int userId);
    }
}
