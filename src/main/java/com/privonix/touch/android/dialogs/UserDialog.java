/*
 * Shows a bottom-anchored card with one employee's avatar, name, job title and geofence location,
 * and optionally their check-in status and last check-in time. show stores the employee, flag and
 * callback before display, because onViewCreated reads the employee directly to fill every view.
 * After filling the views it requests user details, and the quick-message button, which starts
 * hidden, is shown only if those details report it available. Button taps go through
 * GlobalClickListener to the client callback, and the callback's onDismiss is fired when the
 * fragment is destroyed.
 */
package com.privonix.touch.android.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.GeofencesGetter;
import com.privonix.touch.android.api.volo.UserDetailsGetter;
import com.privonix.touch.android.api.volo.apimodels.Employee;
import com.privonix.touch.android.api.volo.apimodels.MapObject;
import com.privonix.touch.android.api.volo.apimodels.UserDetails;
import com.privonix.touch.android.drawables.AvatarPlaceholderDrawable;
import com.privonix.touch.android.utils.CharSequenceBuilder;
import com.privonix.touch.android.utils.image.imageLoader.AvatarLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserDialog extends BaseDialogFragment {

    private View frmCheckInStatus;
    private TextView txvUserName;
    private TextView txvJobTitle;
    private TextView txvLocation;

    private TextView txvStatus;
    private TextView txvLastCheckIn;

    private View btnQuickMessage;
    private View btnLiveChat;

    private Employee employee;
    private boolean showCheckInStatus;

    private Callback clientCallback;

    private AvatarLoader avatarLoader;

    public static void show(Employee employee,
                            boolean showCheckInStatus,
                            FragmentManager fm,
                            Callback callback){
        UserDialog userDialog = new UserDialog();
        userDialog.setData(employee, showCheckInStatus);
        userDialog.setCallback(callback);

        // These values are passed to BaseDialogFragment through setDialogParams. Here they give a
        // full-width, bottom-gravity window with a transparent background, no dimming and the
        // windowAnimtaions style.
        DialogParams dialogParams=new DialogParams();
        dialogParams.height=-1f;
        dialogParams.width=1f;
        dialogParams.background=new ColorDrawable(Color.TRANSPARENT);
        dialogParams.dim=0;
        dialogParams.windowGravity= Gravity.BOTTOM;
        dialogParams.animationsId =R.style.windowAnimtaions;

        userDialog.setDialogParams(dialogParams);

        userDialog.show(fm,null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.dialog_user,container,false);

        txvUserName=view.findViewById(R.id.txv_userName);
        txvJobTitle=view.findViewById(R.id.txv_jobTitle);
        txvStatus=view.findViewById(R.id.txv_status);
        txvLastCheckIn =view.findViewById(R.id.txv_lastCheckInTime);
        btnQuickMessage=view.findViewById(R.id.txv_messageLaunch);
        btnLiveChat=view.findViewById(R.id.txv_liveChat);
        frmCheckInStatus =view.findViewById(R.id.frm_checkInStatus);
        txvLocation=view.findViewById(R.id.txv_locationName);
        ImageView imvAvatar =view.findViewById(R.id.imv_avatar);

        View frmClose=view.findViewById(R.id.frm_close);

        // The loader is bound to this view's avatar ImageView, so it is recreated with each view.
        // onViewCreated then loads the avatar by employee id, with a placeholder built from the
        // first and last name.
        avatarLoader =new AvatarLoader(imvAvatar);
        GlobalClickListener globalClickListener=new GlobalClickListener();
        frmClose.setOnClickListener(globalClickListener);
        btnQuickMessage.setOnClickListener(globalClickListener);
        // One listener serves the close frame and both buttons, and it tells them apart by
        // comparing view references.
        btnLiveChat.setOnClickListener(globalClickListener);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hidden until UserDetailsReceiver.onResult reports qmAvailable, so the button never shows
        // for users without quick messaging.
        btnQuickMessage.setVisibility(View.GONE);

        // employee must have been set through setData before the view is created; every field
        // below is read from it without null checks.
        AvatarPlaceholderDrawable.Params placeholderParams=new AvatarPlaceholderDrawable.Params(employee.firstName,employee.lastName);
        placeholderParams.textColor = ContextCompat.getColor(getContext(),R.color.white_d);
        avatarLoader.load(employee.id, placeholderParams);

        txvUserName.setText(employee.getFullName());

        txvJobTitle.setText(employee.title);

        MapObject mapObject= GeofencesGetter.getInstance().getGeofenceFor( employee.geofenceId);
        // When the employee's geofenceId has no known geofence, the location text is set to empty
        // rather than left with the layout's own text.
        if(mapObject!=null){
            txvLocation.setText(mapObject.name);
        }else{
            txvLocation.setText("");
        }

        if(showCheckInStatus) {
            // Starts empty, so a status other than the three handled cases leaves the status text
            // blank.
            CharSequence statusText="";
            switch (employee.status) {
                case SAFE:
                    statusText= CharSequenceBuilder.createFromEncodedResource(getContext(),R.string.safe_status,null);
                    break;

                case UNKNOWN:
                    statusText= CharSequenceBuilder.createFromEncodedResource(getContext(),R.string.unknown_status,null);
                    break;

                case NEED_HELP:
                    statusText=CharSequenceBuilder.createFromEncodedResource(getContext(),R.string.needs_help_status,null);
                    break;
            }
            txvStatus.setText(statusText);

            String lastCheckinFormat=getString(R.string.last_checkin_format);
            String strDate;
            // Only UNKNOWN skips checkinTime. That value is never read for it, and the localized
            // "unknown" string goes into the format instead.
            if(employee.status!= Employee.Status.UNKNOWN) {
                SimpleDateFormat simpleDateFormat = null;
                // within the last 24 hours show only the time, otherwise month/day/year and time
                if (new Date().getTime() - employee.checkinTime.getTime() < 24 * 60 * 60 * 1000) {
                    simpleDateFormat = new SimpleDateFormat("hh:mm a");
                } else {
                    simpleDateFormat = new SimpleDateFormat("MM/dd/yy '\n'hh:mm a ");
                }
                strDate = simpleDateFormat.format(employee.checkinTime);
                // The formatted date or time is then substituted into the last_checkin_format
                // string resource.
                strDate = String.format(lastCheckinFormat, strDate);
            }
            else{
                strDate=String.format(lastCheckinFormat, getString(R.string.unknown));
            }
            txvLastCheckIn.setText(strDate);
        }else{
            // With showCheckInStatus false the whole status frame is hidden, and none of the
            // status or time formatting runs.
            frmCheckInStatus.setVisibility(View.GONE);
        }

        // Requested after the views are filled. UserDetailsReceiver only changes the quick-message
        // button's visibility.
        new UserDetailsGetter(new UserDetailsReceiver()).getUserDetails();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDismiss goes out on fragment destruction rather than on each dismiss call, and only if
        // a callback was set.
        if(clientCallback!=null){
            clientCallback.onDismiss();
        }
    }

    public void setData(Employee employee, boolean showCheckInStatus ){
        this.employee=employee;
        this.showCheckInStatus=showCheckInStatus;
    }

    public void setCallback(Callback callback){
        this.clientCallback=callback;
    }

    public interface Callback{
        void launchQuickMessage(Employee employee);
        void launchLiveChat(Employee employee);
        void onDismiss();
    }

    private class GlobalClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            // The close frame matches neither branch, so it only dismisses. For the two buttons
            // the client callback runs first, then the dialog closes.
            if(view==btnQuickMessage) {
                clientCallback.launchQuickMessage(employee);
            }
            else if(view==btnLiveChat){
                clientCallback.launchLiveChat(employee);
            }

            dismiss();
        }
    }

    private class UserDetailsReceiver implements UserDetailsGetter.Callback{

        @Override
        public void onResult(UserDetails userDetails) {
            if(rootView==null){
                return;
            }

            // qmAvailable can only reveal the button. A false value leaves it as onViewCreated set
            // it, which is hidden.
            if(userDetails.qmAvailable){
                btnQuickMessage.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean onTaskStarted() {
            // The waiting dialog is shown even when there is no rootView. The return value then
            // reports whether the view still exists.
            showWaitingDialog();
            return rootView!=null;
        }

        @Override
        public void onTaskFinished() {
            hideWaitingDialog();
        }

        @Override
        public Context onFailure() {
            // A Context is returned only while the view exists; otherwise null is returned.
            if(rootView==null){
                return null;
            }
            return getContext();
        }
    }
}
