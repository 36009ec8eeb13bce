/*
 * Base activity that logs each lifecycle step to Logcat and Crashlytics. It forwards back presses
 * to fragments and passes activity and permission results to shared singletons. It also switches
 * the window between full-screen and system-bar modes. The nested Tracker singleton keeps the list
 * of resumed activities, added in onResume() and removed in onPause(). A 200 ms debounced check
 * turns that list into app-level resume and pause callbacks, so moving between activities does not
 * fire them. statusBarColor encodes the window mode: 0 is full screen, any other value is the
 * current bar color.
 */
package com.privonix.touch.android.activityes;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privonix.touch.android.R;
import com.privonix.touch.android.customViews.TouchInterceptorFrameLayout;
import com.privonix.touch.android.dialogs.BaseDialogFragment;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.snackBars.BaseSnackBar;
import com.privonix.touch.android.utils.ActivityResultMessenger;
import com.privonix.touch.android.utils.PermissionHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG="BaseActivity";
    /**
     * Bar color used by goWithSystemBar() when no color is passed.
     */
    private static final int DEFAULT_SYTEM_BAR_COLOR=0xFF404040;
    private int statusBarColor;
    public static class Tracker {
        public interface Callback {
            void appOnResume();
            void appOnPause();
        }
        /**
         * Created lazily by getInstance(). Its Handler binds to the Looper of the thread that
         * first creates it.
         */
        private static Tracker instance;
        private final ArrayList<Callback> clients=new ArrayList<>();
        private final AppStatusIdentifier appStatusIdentifier=new AppStatusIdentifier();
        private final ArrayList<BaseActivity> resumedActivities=new ArrayList<>();
        private class AppStatusIdentifier implements Runnable {
            private boolean appIsResumed;
            private final Handler handler=new Handler();
            void identify() {
                // Removing before reposting means only the last change within 200 ms is evaluated.
                // For example, if A pauses and B resumes 50 ms later, the single run sees one
                // resumed activity while appIsResumed is still true, so no callback fires.
                handler.removeCallbacks(this);
                handler.postDelayed(this, 200);
            }
            @Override
            public void run() {
                // appIsResumed makes the callbacks edge-triggered, so resume and pause
                // notifications alternate and never repeat.
                if (resumedActivities.size()>0 && !appIsResumed) {
                    appIsResumed=true;
                    notifyClientsOnResume();
                } else if (resumedActivities.size()==0 && appIsResumed) {
                    appIsResumed=false;
                    notifyClientsOnPause();
                }
            }
        }
        private Tracker() {}
        public static Tracker getInstance() {
            if (instance==null) {instance=new Tracker();}
            return instance;
        }
        private void notifyClientsOnResume() {
            for (Callback cl:clients) {cl.appOnResume();}
        }
        private void notifyClientsOnPause() {
            for (Callback cl:clients) {cl.appOnPause();}
        }
        void registerOnResume(BaseActivity baseActivity) {
            // The list keeps resume order, so getCurrentResumedActivity() returns its last entry
            // as the most recently resumed activity.
            resumedActivities.add(baseActivity);
            appStatusIdentifier.identify();
        }
        void registerOnPause(BaseActivity baseActivity) {
            resumedActivities.remove(baseActivity);
            appStatusIdentifier.identify();
        }
        public void registerCallback(Callback c) {
            clients.add(c);
        }
        public void unregisterCallback(Callback c) {
            clients.remove(c);
        }
        public BaseActivity getCurrentResumedActivity() {
            if (resumedActivities.size()>0) {
                return resumedActivities.get(resumedActivities.size()-1);
            } else {
                return null;
            }
        }
    }
    private void adjustAttachedFragmentsForFullScreenMode() {
        // Each BaseFragment adapts to a mode change; other fragments are skipped.
        List<Fragment> fragments=getSupportFragmentManager().getFragments();
        for (Fragment f:fragments) {
            if (!(f instanceof BaseFragment)) {continue;}
            BaseFragment bf=(BaseFragment) f;
            bf.adjustForActivityFullScreenMode();
        }
    }
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() "+this.getClass().getName());
        // non-zero so that goFullScreen() is applied
        statusBarColor=1;
        FirebaseCrashlytics crashlytics=FirebaseCrashlytics.getInstance();
        crashlytics.log("Activity onCreate() "+this.getClass().getName());
        // restored activities other than MainActivity are closed
        if (savedInstanceState!=null) {
            // The bundle is cleared and super gets null, so no saved fragment or view state is
            // restored, even in MainActivity.
            savedInstanceState.clear();
            if (!(this instanceof MainActivity)) {
                // super.onCreate() must still run before finish(), or the framework throws
                // SuperNotCalledException.
                super.onCreate(null);
                finish();
                return;
            }
        }
        super.onCreate(null);
        // by default every activity will be in full screen / user will be able to return to normal state later if needed
        goFullScreen();
    }
    @Override
    protected void onStart() {
        Log.d(TAG,"onStart() "+this.getClass().getName());
        FirebaseCrashlytics crashlytics=FirebaseCrashlytics.getInstance();
        crashlytics.log("Activity onStart() "+this.getClass().getName());
        super.onStart();
    }
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume() "+this.getClass().getName());
        FirebaseCrashlytics crashlytics=FirebaseCrashlytics.getInstance();
        crashlytics.log("Activity onResume() "+this.getClass().getName());
        super.onResume();
        // A view tagged with the dialog_closer string is assumed to be a
        // TouchInterceptorFrameLayout. Touches on it then dismiss open dialogs.
        View transparentBG=getWindow().getDecorView().findViewWithTag(getString(R.string.dialog_closer));
        if (transparentBG!=null) {((TouchInterceptorFrameLayout) transparentBG).setCallback(new DialogCloser());}
        // Registration comes after super.onResume(), and onPause() unregisters before
        // super.onPause(), so the list only holds activities between those two points.
        Tracker.getInstance().registerOnResume(this);
    }
    @Override
    protected void onPause() {
        Log.d(TAG,"onPause() "+this.getClass().getName());
        FirebaseCrashlytics crashlytics=FirebaseCrashlytics.getInstance();
        crashlytics.log("Activity onPause() "+this.getClass().getName());
        Tracker.getInstance().registerOnPause(this);
        super.onPause();
    }
    @Override
    protected void onStop() {
        Log.d(TAG,"onStop() "+this.getClass().getName());
        FirebaseCrashlytics crashlytics=FirebaseCrashlytics.getInstance();
        crashlytics.log("Activity onStop() "+this.getClass().getName());
        super.onStop();
    }
    @Override
    public void onBackPressed() {
        // The first BaseFragment, in FragmentManager order, whose onBackPressed() returns true
        // consumes the press. Default handling runs only if none does.
        List<Fragment> fragments=getSupportFragmentManager().getFragments();
        for (Fragment f:fragments) {
            if (!(f instanceof BaseFragment)) {continue;}
            BaseFragment baseFragment=(BaseFragment) f;
            if (baseFragment.onBackPressed()) {return;}
        }
        super.onBackPressed();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is also broadcast to ActivityResultMessenger together with this activity.
        ActivityResultMessenger.getInstance().notifyOnActivityResult(this, requestCode, resultCode,data);
    }
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHandler handler=PermissionHandler.getInstance();
        // Only the request code is forwarded; the permission names and grant results are not.
        handler.notifyPermissionResult(requestCode);
    }
    @Override
    protected void onDestroy() {
        Log.d(TAG,"onDestroy() "+this.getClass().getName());
        FirebaseCrashlytics crashlytics=FirebaseCrashlytics.getInstance();
        crashlytics.log("Activity onDestroy() "+this.getClass().getName());
        // The tracker is shared, so destroying any activity dismisses every active snackbar.
        BaseSnackBar.SnackBarTracker.getInstance().dismissAllActive();
        super.onDestroy();
    }
    public void goFullScreen() {
        // The call does nothing when the window is already full screen.
        if (statusBarColor==0) {return;}
        // Below API 21 nothing changes: statusBarColor stays non-zero and isFullScreen() stays
        // false.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(0);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            statusBarColor=0;
            adjustAttachedFragmentsForFullScreenMode();
        }
    }
    public boolean isFullScreen() {
        return (statusBarColor == 0);
    }
    public void goWithSystemBar(){goWithSystemBar(DEFAULT_SYTEM_BAR_COLOR);}
    public void goWithSystemBar(int sysBarColor){
        // A repeated color is a no-op. Routing 0 to goFullScreen() keeps 0 meaning full screen
        // only.
        if (statusBarColor==sysBarColor) {return;}
        if (sysBarColor==0) {goFullScreen(); return;}
        if (Build.VERSION.SDK_INT >= 21) {
            // Clearing the flags stops the layout from drawing under the bar, and the input mode
            // switches from pan to resize.
            getWindow().getDecorView().setSystemUiVisibility(0);
            getWindow().setStatusBarColor(sysBarColor);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            statusBarColor=sysBarColor;
            adjustAttachedFragmentsForFullScreenMode();
        }
    }
    private class DialogCloser implements TouchInterceptorFrameLayout.Callback {
        @Override
        public boolean onInterceptTouchEvent(MotionEvent e, boolean returnValue) {
            // Touch-down dismisses every tracked dialog of this activity, and returnValue is
            // passed through so interception is unchanged.
            if (e.getActionMasked()==MotionEvent.ACTION_DOWN) {
                BaseDialogFragment.DialogTracker.getInstance().dismissAll(BaseActivity.this);
            }
            return returnValue;
        }
    }
}
