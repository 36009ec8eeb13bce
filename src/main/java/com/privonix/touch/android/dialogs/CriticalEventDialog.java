/*
 * Shows one active event in a dialog: its alert name, its location and, when there is only one
 * location, the member who raised it, fetched asynchronously. The static show helper stores the
 * event, the multiple-locations flag and the callback through set before showing. onViewCreated
 * reads those values, so set must run first. onCreateView binds the views to one shared click
 * listener, and onViewCreated fills the text and starts the member lookup, whose result lands in
 * alertUser. The map and member buttons report back through Callback, and every click that passes
 * the guard dismisses the dialog.
 */
package com.privonix.touch.android.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.privonix.touch.android.api.volo.UserDataGetter;
import com.privonix.touch.android.api.volo.apimodels.ActiveEvent;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.drawables.AvatarPlaceholderDrawable;
import com.privonix.touch.android.drawables.ShaderDrawable;
import com.privonix.touch.android.utils.image.ImageUtils;
import com.privonix.touch.android.utils.image.imageLoader.AvatarLoader;

import java.util.ArrayList;

public class CriticalEventDialog extends BaseDialogFragment {

    private TextView txvAlertName;
    private TextView txvLocation;
    private TextView txvUserName;
    private TextView txvJobTitle;
    private View btnViewOnMap;
    private View btnClose;
    private View btnAlertUSer;
    private ImageView imvAvatar;

    private ActiveEvent activeEvent;
    private Callback clientCallback;
    private AvatarLoader avatarLoader;
    /**
     * When true the dialog shows placeholder text for location and user instead of a single
     * member.
     */
    private boolean multipleLocations;
    /**
     * Member loaded by AlertUserGetter. It stays null until the lookup returns a non-empty list,
     * and while it is null the member button does nothing.
     */
    private Member alertUser;

    public static void show(FragmentManager fragmentManager,int userImageId, ActiveEvent alert, boolean multipleLocations, Callback clientCallback){
        CriticalEventDialog dialog = new CriticalEventDialog();
        dialog.set(alert,multipleLocations,clientCallback);

        DialogParams params = new DialogParams();
        params.width = 1;
        params.height = 1;
        params.dim = 0.5f;
        // The view id passed in as userImageId is handed to the dialog params as the view to blur.
        params.viewIdForBlurring = userImageId;
        dialog.setDialogParams(params);
        dialog.show(fragmentManager,null);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_critical_event,container,false);
        txvAlertName = rootView.findViewById(R.id.txv_alertName);
        txvLocation = rootView.findViewById(R.id.txv_location);
        txvUserName = rootView.findViewById(R.id.txv_userName);
        txvJobTitle = rootView.findViewById(R.id.txv_jobTitle);
        btnViewOnMap = rootView.findViewById(R.id.txv_viewOnMap);
        btnClose = rootView.findViewById(R.id.txv_close);
        btnAlertUSer = rootView.findViewById(R.id.frm_alertUser);

        imvAvatar = rootView.findViewById(R.id.imv_avatar);
        // The loader is bound to imvAvatar here so AlertUserGetter can load the picture into it
        // later.
        avatarLoader = new AvatarLoader(imvAvatar);

        // Builds the map button background by turning the map_background drawable into a bitmap
        // and wrapping it in a ShaderDrawable.
        Drawable bg = ContextCompat.getDrawable(getContext(),R.drawable.map_background);
        ShaderDrawable.Properties properties = new ShaderDrawable.Properties(ImageUtils.drawableToBitmap(bg));
        ShaderDrawable shaderDrawable = new ShaderDrawable(properties);
        btnViewOnMap.setBackground(shaderDrawable);


        // One listener serves all three buttons and tells them apart by identity in onClick.
        GlobalClickListener listener = new GlobalClickListener();
        btnViewOnMap.setOnClickListener(listener);
        btnAlertUSer.setOnClickListener(listener);
        btnClose.setOnClickListener(listener);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txvAlertName.setText(activeEvent.getPanicOptionName());
        // Cleared so that no layout text shows while the member lookup is pending.
        txvUserName.setText("");
        txvJobTitle.setText("");
        // With several locations the job title is hidden, because no single member is shown.
        if(multipleLocations){
            txvLocation.setText(R.string.multiple_locations);
            txvJobTitle.setVisibility(View.GONE);
        }else{
            txvLocation.setText(activeEvent.locationName);
        }
        if(multipleLocations){
            imvAvatar.setVisibility(View.INVISIBLE);
            txvUserName.setText(R.string.multiple_users);
        }else{
            // With a single location, asks for the member by the event's employeeId. The answer
            // arrives in AlertUserGetter.onMembersReceived.
            UserDataGetter.getInstance().getMember(new AlertUserGetter(),activeEvent.employeeId);
        }
    }


    public void set(ActiveEvent alert, boolean multipleLocations, Callback callback){
        this.activeEvent = alert;
        this.multipleLocations = multipleLocations;
        this.clientCallback = callback;
    }


    private class GlobalClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {

            if(v == btnViewOnMap){
                clientCallback.showAlertOnMap(activeEvent);
            }else if(v == btnAlertUSer){
                // Returns before dismissing, so a tap made before the member has loaded leaves the
                // dialog open.
                if(alertUser == null) return;
                clientCallback.showUserOnMap(alertUser);
            }

            // Reached by the map button, the close button, and a member tap once alertUser is set.
            CriticalEventDialog.this.dismiss();
        }
    }

    private class AlertUserGetter implements UserDataGetter.Callback{

        @Override
        public void onTaskStarted() {

        }

        @Override
        public void onTaskFinished() {

        }

        @Override
        public void onMembersReceived(ArrayList<Member> data) {
            // Only the first member in the list is used; an empty list leaves alertUser unchanged.
            if(data.size() > 0){
                alertUser = data.get(0);
            }
            if(alertUser != null){
                txvUserName.setText(alertUser.getFullName());
                txvJobTitle.setText(alertUser.title);
                // The placeholder is built from the member's first and last name with white text,
                // and the loader uses it together with the member's recordId.
                AvatarPlaceholderDrawable.Params params = new AvatarPlaceholderDrawable.Params(alertUser.firstName, alertUser.lastName);
                params.textColor = Color.WHITE;
                avatarLoader.load(alertUser.recordId, params);
            }
        }

        @Override
        public Context resolutionRequired() {
            // Gives the getter a context only while rootView is set, and null otherwise.
            if(rootView != null) return getContext();
            return null;
        }
    }

    public interface Callback{
        void showAlertOnMap(ActiveEvent alert);
        void showUserOnMap(Member user);
    }

}
