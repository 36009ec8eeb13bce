/*
 * Provides a dialog-fragment base that sizes and styles its window from a DialogParams object and
 * logs each lifecycle step to Crashlytics. It also manages a waiting dialog whose show and hide
 * requests are counted while the fragment is not resumed and replayed in onResume. A process-wide
 * DialogTracker records every instance in onCreate and marks it destroyed in onDestroy. The
 * tracker can then dismiss all dialogs of one activity, or report whether a dialog class is live
 * or was destroyed within the last 500 ms. setDialogParams must be called before the dialog is
 * created for the background, blur and touch flags to apply.
 */
package com.privonix.touch.android.dialogs;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privonix.touch.android.activityes.BaseActivity;
import com.privonix.touch.android.utils.image.ImageUtils;

import java.util.ArrayList;

public abstract class BaseDialogFragment extends AppCompatDialogFragment {
    private DialogParams dialogParams;
    private int showWaitingDialogCount;
    private WaitingDialog waitingDialog;
    public View rootView;

    /**
     * Called from onResume, when the dialog window exists, so the size, dim, gravity and animation
     * are applied again on every resume.
     */
    private void setWindowLayoutParams() {
        if(dialogParams == null)
            return;

        DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        // -1.0 means wrap content, 1.0 means full size, anything else is a fraction of the screen
        if (dialogParams.width == -1.0f)
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        else if(dialogParams.width == 1.0f)
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        else
            params.width = (int) (outMetrics.widthPixels * dialogParams.width);

        if (dialogParams.height == -1.0f)
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        else if(dialogParams.height == 1.0f)
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
        else
            params.height = (int) (outMetrics.heightPixels * dialogParams.height);

        params.dimAmount = dialogParams.dim;
        params.gravity = dialogParams.windowGravity;

        // An animationsId of 0 keeps the window's current animation style.
        if(dialogParams.animationsId != 0)
            params.windowAnimations = dialogParams.animationsId;

        window.setAttributes(params);
    }

    /**
     * While not resumed, the request is only counted, and onResume shows the dialog once for each
     * pending count.
     */
    public void showWaitingDialog() {
        if(isResumed())
            waitingDialog.show();
        else
            showWaitingDialogCount++;
    }

    /**
     * Mirrors showWaitingDialog: while not resumed, the count goes down, so pending shows and
     * hides cancel out.
     */
    public void hideWaitingDialog() {
        if(isResumed())
            waitingDialog.dismiss();
        else
            showWaitingDialogCount--;
    }

    public void setDialogParams(DialogParams dialogParams) {
        this.dialogParams = dialogParams;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FirebaseCrashlytics.getInstance().log("BaseDialog onCreate() " + getClass().getName());
        super.onCreate(savedInstanceState);
        DialogTracker.getInstance().registerCreation(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FirebaseCrashlytics.getInstance().log("BaseDialog onCreateDialog() " + getClass().getName());
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Tapping outside cancels by default. With notTouchModal set, outside touches can also
        // pass through to the window behind.
        dialog.setCanceledOnTouchOutside(true);

        if(dialogParams != null) {
            Window window = dialog.getWindow();

            if(dialogParams.background != null)
                window.setBackgroundDrawable(dialogParams.background);

            // Blurs only when a view id is given and no explicit background is set. It draws that
            // activity view into an ARGB_8888 bitmap of the view's current size, blurs the bitmap
            // and tints it with blurColorOverlay.
            if(dialogParams.viewIdForBlurring > 0 && dialogParams.background == null) {
                View view = getActivity().findViewById(dialogParams.viewIdForBlurring);
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas buffer = new Canvas(bitmap);
                view.draw(buffer);
                Drawable blurred = ImageUtils.getBlurred(getContext(), bitmap);
                blurred.setColorFilter(dialogParams.blurColorOverlay, PorterDuff.Mode.SRC_ATOP);
                window.setBackgroundDrawable(blurred);
            }

            if(dialogParams.notTouchModal)
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        FirebaseCrashlytics.getInstance().log("BaseDialog onViewCreated() " + getClass().getName());
        super.onViewCreated(view, savedInstanceState);
        // The waiting dialog exists only between onViewCreated and onDestroyView, so show and hide
        // calls must fall within that span.
        waitingDialog = new WaitingDialog(this);
        rootView = getView();
    }

    @Override
    public void onStart() {
        FirebaseCrashlytics.getInstance().log("BaseDialog onStart() " + getClass().getName());
        super.onStart();
    }

    @Override
    public void onResume() {
        FirebaseCrashlytics.getInstance().log("BaseDialog onResume() " + getClass().getName());
        super.onResume();
        setWindowLayoutParams();

        // Replays the net result of requests made while paused. For example, two shows and one
        // hide leave a count of 1, so the dialog is shown once here. A negative count causes hides
        // instead.
        while(showWaitingDialogCount > 0) {
            showWaitingDialog();
            showWaitingDialogCount--;
        }

        while(showWaitingDialogCount < 0) {
            hideWaitingDialog();
            showWaitingDialogCount++;
        }
    }

    @Override
    public void onStop() {
        FirebaseCrashlytics.getInstance().log("BaseDialog onStop() " + getClass().getName());
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        FirebaseCrashlytics.getInstance().log("BaseDialog onDestroyView() " + getClass().getName());
        super.onDestroyView();
        rootView = null;
        waitingDialog.destroy();
        // Discards any requests still pending, so a recreated view starts with no waiting dialog.
        showWaitingDialogCount = 0;
        waitingDialog = null;
    }

    @Override
    public void onDestroy() {
        FirebaseCrashlytics.getInstance().log("BaseDialog onDestroy() " + getClass().getName());
        super.onDestroy();
        DialogTracker.getInstance().registerDestruction(this);
    }





    /**
     * Lazily created singleton holding one descriptor per created dialog. Descriptors of destroyed
     * dialogs are kept for AFTER_DESTROY_VALIDATION_TIME milliseconds and then pruned on later
     * calls.
     */
    public static class DialogTracker {
        private static DialogTracker instance;
        private static final int AFTER_DESTROY_VALIDATION_TIME = 500;
        private ArrayList<DialogDescriptor> dialogDescriptors;

        public static DialogTracker getInstance() {
            if (instance == null)
                instance = new DialogTracker();
            return instance;
        }

        private DialogTracker(){
            dialogDescriptors = new ArrayList<>();
        }

        /**
         * Removes entries in a second pass, because removing from the list while iterating it
         * would throw ConcurrentModificationException.
         */
        private void clearInvalidDescriptors() {
            ArrayList<DialogDescriptor> invalidDialogs = new ArrayList<>();
            for(DialogDescriptor desc : dialogDescriptors)
                if (desc.isValid() == false)
                    invalidDialogs.add(desc);
            dialogDescriptors.removeAll(invalidDialogs);
        }

        void registerCreation(BaseDialogFragment dialog) {
            clearInvalidDescriptors();
            DialogDescriptor desc = new DialogDescriptor(dialog);
            dialogDescriptors.add(desc);
        }

        /**
         * Matches by identity and clears the dialog reference, which starts the 500 ms grace
         * period for that entry.
         */
        void registerDestruction(BaseDialogFragment dialog) {
            for(DialogDescriptor desc : dialogDescriptors)
                if (desc.dialog == dialog)
                    desc.setDestroyed();
            clearInvalidDescriptors();
        }

        /**
         * Dismisses each still-live dialog whose hosting activity is the given one. Destroyed
         * entries have a null dialog and are skipped.
         */
        public void dismissAll(BaseActivity activity) {
            for(DialogDescriptor desc : dialogDescriptors)
                if (desc.dialog != null && desc.dialog.getActivity() == activity) {
                    FirebaseCrashlytics.getInstance().log("Dismissing dialog: " + desc.dialog.getClass().getName());
                    desc.dialog.dismiss();
                }
            clearInvalidDescriptors();
        }

        /**
         * Returns true if any dialog of exactly that class is live, or was destroyed no more than
         * 500 ms ago. Subclasses of the class do not match.
         */
        public boolean wasDialogRecentlyActive(Class<? extends BaseDialogFragment> match) {
            clearInvalidDescriptors();
            for(DialogDescriptor desc : dialogDescriptors)
                if (desc.dialogClass.equals(match) && desc.isValid())
                    return true;

            return false;
        }

        private static class DialogDescriptor {
            Class<? extends BaseDialogFragment> dialogClass;
            BaseDialogFragment dialog;
            private long timeDestroyed;

            DialogDescriptor(BaseDialogFragment dialogFragment) {
                dialogClass = dialogFragment.getClass();
                dialog = dialogFragment;
            }

            void setDestroyed() {
                dialog = null;
                timeDestroyed = SystemClock.elapsedRealtime();
            }

            /**
             * A descriptor is valid while its dialog is live. After setDestroyed, it stays valid
             * until more than 500 ms have passed on the elapsed-realtime clock.
             */
            boolean isValid() {
                if(dialog != null)
                    return true;

                long timeSinceDestroy = SystemClock.elapsedRealtime() - timeDestroyed;
                if(timeSinceDestroy > AFTER_DESTROY_VALIDATION_TIME)
                    return false;
                else
                    return true;
            }
        }

    }

    /**
     * Width and height of -1 mean wrap content and 1 means match parent; any other value is a
     * fraction of the display. The defaults give a full-width, wrap-height, centred window dimmed
     * by 0.8.
     */
    public static class DialogParams {
        public float width = 1.0f;
        public float height = -1.0f;
        public int viewIdForBlurring = 0;
        /**
         * ARGB colour used to tint the blurred snapshot when blurring is enabled.
         */
        public int blurColorOverlay = 0x90000000;
        public Drawable background;
        public int windowGravity = Gravity.CENTER;
        public float dim = 0.8f;
        public int animationsId = 0;
        public boolean notTouchModal;
    }
}
