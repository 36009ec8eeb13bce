/*
 * Hosts the app's screens in R.id.container and sends the user to either the login flow or the
 * main screen. onCreate clears the image caches, reads a pending live-chat id from the launch
 * intent and connects to LocationTrackerService. If a stored login has a session key, it fetches
 * the user details and then shows MainFragment; otherwise it shows LoginFragment. Login and
 * sign-up both finish through performLoggedInAction. Each onStart checks notification and
 * do-not-disturb settings, re-reads the user's member record so a deleted account is logged out,
 * and restarts tracking for ASAP users.
 */
package com.privonix.touch.android.activityes;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.Navigations;
import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.LogoutHandler;
import com.privonix.touch.android.api.volo.UserDataGetter;
import com.privonix.touch.android.api.volo.UserDetailsGetter;
import com.privonix.touch.android.api.volo.apimodels.LoginResult;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo.apimodels.UserDetails;
import com.privonix.touch.android.dialogs.BaseDialogFragment;
import com.privonix.touch.android.dialogs.ChangePasswordDialog;
import com.privonix.touch.android.dialogs.InfoDialog;
import com.privonix.touch.android.dialogs.PermissionInfoDialog;
import com.privonix.touch.android.dialogs.WaitingDialog;
import com.privonix.touch.android.fcm.FcmGeneralHandler;
import com.privonix.touch.android.fragments.LoginFragment;
import com.privonix.touch.android.fragments.MainFragment;
import com.privonix.touch.android.fragments.signUp.SignUpControllerFragment;
import com.privonix.touch.android.services.LocationTrackerService;
import com.privonix.touch.android.services.SystemLogHandler;
import com.privonix.touch.android.snackBars.WelcomeSnackBar;
import com.privonix.touch.android.utils.FragmentUtils;
import com.privonix.touch.android.utils.InfoUtils;
import com.privonix.touch.android.utils.LocationTracker;
import com.privonix.touch.android.utils.PermissionHandler;
import com.privonix.touch.android.utils.image.imageLoader.AvatarLoader;
import com.privonix.touch.android.utils.image.imageLoader.ImageLoader;

import java.util.ArrayList;

public class MainActivity extends BaseActivity {

    /**
     * Created in onCreate, shown and dismissed by LoginNavigator around the user-details request,
     * and destroyed in onDestroy.
     */
    private WaitingDialog waitingDialog;
    /**
     * Kept in a field so that onDestroy can disconnect the same instance that onCreate connected.
     */
    private LocationTrackerCallback locationTrackerCallback;

    private void showMainFragment() {
        MainFragment fragment = new MainFragment();
        FragmentUtils.TransactionParams transactionParams = new FragmentUtils.TransactionParams(
                getSupportFragmentManager(), fragment, R.id.container
        );
        // These flags are read by FragmentUtils, which decides how the main screen sits in the
        // navigation stack.
        transactionParams.primaryNavigation = true;
        transactionParams.stackIndex = 0;
        FragmentUtils.showFragment(transactionParams);
    }

    private void showLoginFragment() {
        LoginFragment fragment = new LoginFragment();
        // Sets the callback so that a finished login or a sign-up request comes back to this
        // activity.
        fragment.setCallback(new LoginFragmentCallback());
        FragmentUtils.showFragment(getSupportFragmentManager(), fragment, R.id.container, false, false);
    }

    /**
     * Reached from onCreate when a session already exists, and from the login and sign-up
     * callbacks. The screen does not change here: LoginNavigator.onResult shows MainFragment once
     * the details request answers.
     */
    private void performLoggedInAction() {
        SystemLogHandler.getInstance().doEverything();
        // Tags later crash reports with the current user's log string.
        FirebaseCrashlytics.getInstance().setCustomKey("User", InfoUtils.getUserLogString());
        new UserDetailsGetter(new LoginNavigator()).getUserDetails();
    }

    private void promptForDndAccess() {
        // Skips the prompt if any InfoDialog was recently active, so that repeated onStart calls
        // (for example on returning from the settings screen) do not stack prompts.
        if (BaseDialogFragment.DialogTracker.getInstance().wasDialogRecentlyActive(InfoDialog.class))
            return;
        String title = "DND access ";
        String description = getString(R.string.dnd_dialog_description);
        String dialogNeutral = null;
        String dialogConfirmText = getString(R.string.go_to_settings);
        InfoDialog.Params params = new InfoDialog.Params(title, dialogNeutral, description, dialogConfirmText);
        // The only action is to open the system notification-policy access screen for this package
        // when the user confirms.
        InfoDialog.Callback callback = confirmed -> {
            if (confirmed) {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
            }
        };
        InfoDialog.show(getSupportFragmentManager(), params, callback);
    }

    /**
     * When silent is true the text explains that notifications are silenced; when false it
     * explains that they are turned off. The dialog itself is the same in both cases.
     */
    private void promptForNotificationsEnabling(boolean silent) {
        if (BaseDialogFragment.DialogTracker.getInstance().wasDialogRecentlyActive(InfoDialog.class))
            return;
        String title = "Notifications";
        String description = silent
                ? getString(R.string.notifications_are_silent_description)
                : getString(R.string.notifications_off_description);
        String dialogNeutral = null;
        String dialogConfirmText = getString(R.string.go_to_settings);
        InfoDialog.Params params = new InfoDialog.Params(title, dialogNeutral, description, dialogConfirmText);
        InfoDialog.Callback callback = confirmed -> {
            if (confirmed) {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                // The package is passed under the Settings constant and also under the literal
                // app_package and app_uid keys, so that settings screens reading either form can
                // find the app.
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                intent.putExtra("app_package", getPackageName());
                intent.putExtra("app_uid", getApplicationInfo().uid);
                startActivity(intent);
            }
        };
        InfoDialog.show(getSupportFragmentManager(), params, callback);
    }

    private void setUpNavigations(Intent intent) {
        if (intent != null) {
            // The extra defaults to 0 when absent. Removing it afterwards consumes the id, so a
            // later read of this same intent gives 0.
            Navigations.getInsatnce().liveChatConversationId = intent.getIntExtra("liveChatConversationId", 0);
            intent.removeExtra("liveChatConversationId");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        waitingDialog = new WaitingDialog(this);

        AvatarLoader.clearNoAvatarCache();
        ImageLoader.getInstance().clearCache();

        // This must run before any fragment is shown, so that the screen which opens can pick up
        // the pending conversation id from Navigations.
        setUpNavigations(getIntent());

        locationTrackerCallback = new LocationTrackerCallback();
        LocationTrackerService.getInstance().connect(locationTrackerCallback);
        // The layout with R.id.container has to be set before either fragment transaction below
        // places a fragment into it.
        setContentView(R.layout.container);

        LoginResult loginResult = GlobalData.getInstance().getLoginData();
        // A login record without a session key counts as logged out, and the login screen is
        // shown.
        if (loginResult != null && loginResult.sessionKey != null)
            performLoggedInAction();
        else
            showLoginFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);

        int importance = notificationManagerCompat.getImportance();

        // The checks run in priority order and at most one prompt appears per onStart.
        // Notifications switched off come first. Next is an importance below default, where
        // IMPORTANCE_UNSPECIFIED is excluded as "no value". Only then, on Android M and later
        // where the API exists, is DND policy access checked.
        if (!notificationManagerCompat.areNotificationsEnabled()) {
            promptForNotificationsEnabling(false);
        } else if (importance != NotificationManagerCompat.IMPORTANCE_UNSPECIFIED && importance < NotificationManagerCompat.IMPORTANCE_DEFAULT) {
            promptForNotificationsEnabling(true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                promptForDndAccess();
            }
        }

        LoginResult loginResult = GlobalData.getInstance().getLoginData();
        if (loginResult != null) {
            // Drops any cached entry for this record before asking for it again, so that
            // OnUserDeletedLogoutHandler sees a fresh member rather than cached data.
            UserDataGetter.getInstance().clearFromCache(loginResult.recordID);
            UserDataGetter.getInstance().getMember(new OnUserDeletedLogoutHandler(), loginResult.recordID);
            UserDetails userDetails = UserDetailsGetter.getSavedUserDetails();
            // For ASAP users, tracking and the permission check are repeated on every start, not
            // only after login.
            if (userDetails != null && userDetails.isASAP) {
                LocationTrackerService.getInstance().startTracking();
                LocationTrackerService.getInstance().requestMissingPermissions();
            }
        }
    }

    @Override
    protected void onDestroy() {
        waitingDialog.destroy();
        // Unregisters the callback before the activity goes away, so the service no longer holds
        // it.
        LocationTrackerService.getInstance().disconnect(locationTrackerCallback);
        super.onDestroy();
    }

    private class LocationTrackerCallback implements LocationTrackerService.Callback {

        @Override
        public void onEvent(LocationTrackerService.Event event) {
        }

        @Override
        public void onLocationExtractionFailed(Exception exception) {
        }

        @Override
        public BaseActivity onResolutionRequired() {
            // Returns null when the activity is closing or is not the one in front, which tells
            // the service that there is no host here for resolution UI.
            if (isFinishing() || isDestroyed())
                return null;
            BaseActivity baseActivity = BaseActivity.Tracker.getInstance().getCurrentResumedActivity();
            return baseActivity == MainActivity.this ? MainActivity.this : null;
        }

        @Override
        public boolean onPermissionRequired(LocationTracker.PermissionRequestProcess process) {
            PermissionHandler.Permission permission = process.getPermission();
            // Only background location gets an explanatory dialog, and true reports it as handled.
            // Any other permission returns false and is left to the caller.
            if (permission == PermissionHandler.Permission.BACKGROUND_LOCATION) {
                PermissionInfoDialog.Params params = new PermissionInfoDialog.Params(
                        "BackgroundLocationPermission",
                        process,
                        R.string.background_location,
                        R.string.background_location_permission_request
                );
                PermissionInfoDialog.postShow(params, new PermissionDialogCallback());
                return true;
            }
            return false;
        }

        private class PermissionDialogCallback implements PermissionInfoDialog.Callback {

            @Override
            public void onCanceled() {

            }

            @Override
            public BaseActivity onApproveToRequest() {
                // The permission request itself is run from this activity once the user approves.
                return MainActivity.this;
            }

            @Override
            public FragmentManager readyToShow() {
                // A FragmentManager is returned only while this activity is the resumed one;
                // otherwise null means the dialog is not shown now.
                if (BaseActivity.Tracker.getInstance().getCurrentResumedActivity() == MainActivity.this)
                    return getSupportFragmentManager();
                return null;
            }
        }
    }

    private class OnUserDeletedLogoutHandler implements UserDataGetter.Callback, LogoutHandler.Callback {

        @Override
        public void onTaskStarted() {
        }

        @Override
        public void onTaskFinished() {
        }

        @Override
        public Context resolutionRequired() {
            // A null context means failures of the member lookup or the logout show no UI.
            return null; //silent
        }

        @Override
        public void onMembersReceived(ArrayList<Member> members) {
            // Only the first returned member is checked. A missing or empty list leaves the
            // session as it is.
            if (members != null && members.size() > 0 && members.get(0).isDeleted) {
                // The stored login is deleted before logout, so that after recreate() onCreate
                // finds no session and shows the login screen.
                GlobalData.getInstance().deleteLoginRequest();
                LogoutHandler.getInstance().logout(this);
            }
        }

        @Override
        public void logoutComplete() {
            // Recreating runs onCreate again, which re-evaluates the stored login. It is skipped
            // when the activity is already going away.
            if (!isDestroyed() && !isFinishing())
                recreate();
        }
    }

    private class LoginNavigator implements UserDetailsGetter.Callback {

        @Override
        public boolean onTaskStarted() {
            // Returning false when the activity is closing means no waiting dialog is shown for
            // this request.
            if (isFinishing() || isDestroyed()) return false;
            waitingDialog.show();
            return true;
        }

        @Override
        public void onTaskFinished() {
            if (isFinishing() || isDestroyed()) return;
            waitingDialog.dismiss();
        }

        @Override
        public Context onFailure() {
            // Error UI is given a context only while this activity is in front; otherwise null is
            // returned.
            BaseActivity baseActivity = BaseActivity.Tracker.getInstance().getCurrentResumedActivity();
            return baseActivity == MainActivity.this ? MainActivity.this : null;
        }

        @Override
        public void onResult(UserDetails userDetails) {
            // Tracking starts before the lifecycle check, so ASAP users are tracked even if the
            // activity is already finishing.
            if (userDetails.isASAP)
                LocationTrackerService.getInstance().startTracking();
            if (isFinishing() || isDestroyed()) return;
            showMainFragment();
            WelcomeSnackBar.schedulePendingShow();
        }
    }

    private class LoginFragmentCallback implements LoginFragment.Callback {

        @Override
        public void onLoggedIn(boolean passwordChangeRequired) {
            // When a password change is required, only the dialog is started. Neither the
            // logged-in action nor FCM registration runs on this path.
            if (passwordChangeRequired) {
                new ChangePasswordDialog().start(getSupportFragmentManager());
            } else {
                performLoggedInAction();
                // FCM is registered only after an interactive login or sign-up, not when onCreate
                // resumes an existing session.
                FcmGeneralHandler.registerFcm();
            }
        }

        @Override
        public void signUpRequested() {
            SignUpControllerFragment fragment = new SignUpControllerFragment();
            fragment.set(new SignUpCallback());
            FragmentUtils.TransactionParams transactionParams = new FragmentUtils.TransactionParams(getSupportFragmentManager(), fragment, R.id.container);
            transactionParams.primaryNavigation = true;
            // The sign-up screen is put on the back stack above the login screen, so popping it in
            // onBackRequested returns to login.
            transactionParams.addToBackStack = true;
            FragmentUtils.showFragment(transactionParams);
        }
    }

    private class SignUpCallback implements SignUpControllerFragment.Callback {

        @Override
        public boolean signUpComplete() {
            // Always reports true, whatever the sign-up result.
            return true;
        }

        @Override
        public void onLoggedIn() {
            performLoggedInAction();
            FcmGeneralHandler.registerFcm();
        }

        @Override
        public void onBackRequested() {
            getSupportFragmentManager().popBackStack();
        }
    }
}
