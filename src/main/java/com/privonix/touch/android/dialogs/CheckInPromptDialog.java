/*
 * Shows a full-screen, dimmed prompt for an active event, with the event's name and location name
 * and three actions: check in, view on map, and check in later. The event and a client Callback
 * must be given through show or set before the view is created, because onViewCreated reads the
 * event immediately. Check in and view on map each call the matching Callback method. Every click,
 * including check in later, then dismisses the dialog.
 */
package com.privonix.touch.android.dialogs;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.apimodels.ActiveEvent;
import com.privonix.touch.android.drawables.ShaderDrawable;
import com.privonix.touch.android.utils.image.ImageUtils;

public class CheckInPromptDialog extends BaseDialogFragment {

    private TextView txvAlertName, txvLocation;
    private View btnCheckIn, btnCheckInLater, btnViewOnMap;
    private ActiveEvent activeEvent;
    private Callback clientCallback;

    /**
     * Implemented by the caller to react to the prompt's two actions.
     */
    public interface Callback {
        void showAlertOnMap(ActiveEvent event);
        void checkInRequested();
    }

    /**
     * Full width and height, 50% dim, and the caller's view ID passed through as the view to blur.
     */
    public static void show(FragmentManager fragmentManager, int viewIdForBlurring, ActiveEvent event, Callback callback) {
        CheckInPromptDialog dialog = new CheckInPromptDialog();
        dialog.set(event, callback);
        DialogParams params = new DialogParams();
        params.width = 1.0f;
        params.height = 1.0f;
        params.dim = 0.5f;
        params.viewIdForBlurring = viewIdForBlurring;
        dialog.setDialogParams(params);
        dialog.show(fragmentManager, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_checkin_prompt, container, false);
        txvAlertName = view.findViewById(R.id.txv_alertName);
        txvLocation = view.findViewById(R.id.txv_location);
        btnCheckIn = view.findViewById(R.id.ll_checkIn);
        btnCheckInLater = view.findViewById(R.id.txv_checkInLater);
        btnViewOnMap = view.findViewById(R.id.txv_viewOnMap);

        // Turns the map background image into a bitmap and wraps it in a ShaderDrawable, which
        // becomes the view-on-map button's background.
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.map_background);
        ShaderDrawable.Properties properties = new ShaderDrawable.Properties(ImageUtils.drawableToBitmap(drawable));
        ShaderDrawable shaderDrawable = new ShaderDrawable(properties);
        btnViewOnMap.setBackground(shaderDrawable);

        GlobalClickListener gl = new GlobalClickListener();
        btnCheckIn.setOnClickListener(gl);
        btnCheckInLater.setOnClickListener(gl);
        btnViewOnMap.setOnClickListener(gl);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // activeEvent must already be set here; show sets it before the dialog is displayed.
        txvAlertName.setText(activeEvent.getPanicOptionName());
        txvLocation.setText(activeEvent.locationName);
    }

    /**
     * Must be called before the view is created; show does this for callers.
     */
    public void set(ActiveEvent activeEvent, Callback callback) {
        this.activeEvent = activeEvent;
        clientCallback = callback;
    }

    private class GlobalClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == btnCheckIn) {
                clientCallback.checkInRequested();
            } else if (v == btnViewOnMap) {
                clientCallback.showAlertOnMap(activeEvent);
            }
            // Runs after any click, so check in later only closes the dialog.
            dismiss();
        }
    }
}
