package com.privonix.touch.android.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privonix.touch.android.R;
import com.privonix.touch.android.activityes.BaseActivity;
import com.privonix.touch.android.dialogs.WaitingDialog;
import com.privonix.touch.android.utils.Utils;

import java.lang.reflect.Field;

/**
 * Base for all fragments: tracks started state, owns the waiting dialog, and adjusts for
 * full-screen mode.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Non-null only between onViewCreated and onDestroyView; callbacks use it to detect that the
     * view has been destroyed.
     */
    public View rootView;
    private boolean started;
    public WaitingDialog waitingDialog;

    /**
     * method to be called when this Fragment is in full screen mode.
     */
    private void adjustForFullScreen() {
        if (rootView == null) {
            return;
        }
        View systemBarSpace = rootView.findViewById(R.id.systemBarSpace);
        if (systemBarSpace != null) {
            ViewGroup.LayoutParams layoutParams = systemBarSpace.getLayoutParams();
            // In full screen the content is drawn under the status bar, so this spacer reserves
            // the bar's height.
            layoutParams.height = getStatusBarHeight(); //emulating full screen mode
            systemBarSpace.setLayoutParams(layoutParams);
        }
    }

    /**
     * method to be called when this Fragment is not in full screen mode.
     */
    private void adjustForSystemBar() {
        if (rootView == null) {
            return;
        }
        View systemBarSpace = rootView.findViewById(R.id.systemBarSpace);
        if (systemBarSpace != null) {
            ViewGroup.LayoutParams layoutParams = systemBarSpace.getLayoutParams();
            layoutParams.height = 0;
            systemBarSpace.setLayoutParams(layoutParams);
        }
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension by name; if it is not found, the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Uses reflection over fields declared by the concrete subclass only; a null View field throws
     * a NullPointerException.
     */
    protected void setSaveEnabledToAllDeclaredViews(boolean saveEnabledToAllDeclaredViews) {
        Field[] fragmentFields = getClass().getDeclaredFields(); //declared by this Fragment, NOT inherited from parents
        for (Field field : fragmentFields) {
            if (View.class.isAssignableFrom(field.getType())) { //field is of class (super class) View
                field.setAccessible(true); //need this to access private fields
                View fieldVar;
                try {
                    fieldVar = (View) field.get(this);
                } catch (IllegalAccessException e) {
                    // IllegalAccessException should not happen once setAccessible(true) has been
                    // called, so it is rethrown as an Error.
                    throw new Error(e);
                }
                fieldVar.setSaveEnabled(saveEnabledToAllDeclaredViews);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FirebaseCrashlytics.getInstance().log("BaseFragment onCreate(): " + getClass().getName());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        FirebaseCrashlytics.getInstance().log("BaseFragment onViewCreated(): " + getClass().getName());
        super.onViewCreated(view, savedInstanceState);
        waitingDialog = new WaitingDialog(getActivity());
        // Set after the dialog is created so that callbacks checking rootView can also use
        // waitingDialog.
        rootView = getView();

        //check if layout needs to be adjusted for the current activity's full screen mode
        adjustForActivityFullScreenMode();
    }

    @Override
    public void onStart() {
        FirebaseCrashlytics.getInstance().log("BaseFragment onStart(): " + getClass().getName());
        super.onStart();
        started = true;
    }

    @Override
    public void onResume() {
        FirebaseCrashlytics.getInstance().log("BaseFragment onResume(): " + getClass().getName());
        super.onResume();
    }

    @Override
    public void onPause() {
        FirebaseCrashlytics.getInstance().log("BaseFragment onPause(): " + getClass().getName());
        super.onPause();
    }

    @Override
    public void onStop() {
        FirebaseCrashlytics.getInstance().log("BaseFragment onStop(): " + getClass().getName());
        started = false;
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        FirebaseCrashlytics.getInstance().log("BaseFragment onDestroyView(): " + getClass().getName());
        // The keyboard is hidden before the view is released, while its children are still
        // reachable.
        if (rootView instanceof ViewGroup) {
            Utils.hideKeyboardForAllChildren((ViewGroup) rootView);
        }
        rootView = null;
        // After this point waitingDialog is null; callers must check rootView before using the
        // dialog.
        waitingDialog.destroy();
        waitingDialog = null;
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        FirebaseCrashlytics.getInstance().log("BaseFragment onDestroy(): " + getClass().getName());
        super.onDestroy();
    }

    public void adjustForActivityFullScreenMode() {
        // Assumes the host activity is a BaseActivity; any other host causes a ClassCastException.
        boolean isFullScreen = ((BaseActivity) getActivity()).isFullScreen();

        if (isFullScreen) {
            adjustForFullScreen();
        } else {
            adjustForSystemBar();
        }
    }

    /**
     * Return false if this fragment is not yet or anymore started.
     *
     * @return the running state
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Fragments can override this to define their individual action to be taken when 'back'
     * button is pressed on the device.
     *
     * @return true if this was handled, false otherwise.
     */
    public boolean onBackPressed() {
        return false;
    }
}
