/*
 * Hosts the four-step sign-up flow in a child container, with a row of four dots showing progress.
 * One LocalSignUpData, created in onCreate, is passed to every step, so each step's edits are
 * visible to later steps and to the final request. SignUpStepController creates each step with its
 * callback and moves forward, while back navigation pops the child back stack; after any
 * back-stack change it re-syncs the dots from whichever fragment is on screen. On finish the
 * collected data is sent as a SignUpRequest, and a 200 reply, if the host agrees, triggers a login
 * with the same email and password.
 */
package com.privonix.touch.android.fragments.signUp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.LoginHandler;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.LoginRequest;
import com.privonix.touch.android.api.volo.apimodels.LoginResult;
import com.privonix.touch.android.api.volo.apimodels.SignUpRequest;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.models.LocalSignUpData;
import com.privonix.touch.android.utils.FragmentUtils;
import com.privonix.touch.android.utils.viewHandlers.DotViewManager;

import java.net.HttpURLConnection;

public class SignUpControllerFragment extends BaseFragment {

    private Callback clientCallback;
    private SignUpStepController stepController;
    private DotViewManager dotViewManager;
    private LocalSignUpData data;

    public SignUpControllerFragment() {
    }

    /**
     * Every page goes into R.id.pageContainer of the child manager. saveOnStack is passed through
     * to FragmentUtils and is true for every step except the first, and for the organisation
     * chooser.
     */
    private void showFragment(BaseFragment fragment, boolean saveOnStack) {
        FragmentManager fm = getChildFragmentManager();
        FragmentUtils.showFragment(fm, fragment, R.id.pageContainer, saveOnStack, false);
    }

    public void set(Callback clientCallback) {
        this.clientCallback = clientCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than onCreateView, so the entered data and the step
        // controller outlive view recreation.
        data = new LocalSignUpData();
        dotViewManager = new DotViewManager();
        stepController = new SignUpStepController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup_controller, container, false);
        final int totalDots = 4;
        ViewGroup dotsContainer = view.findViewById(R.id.dots);
        dotViewManager.setDotsContainer(dotsContainer);
        // The four dots match steps 0 to 3 in proceedToStep.
        dotViewManager.setVisibleDots(totalDots);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager childManager = getChildFragmentManager();
        // Registered here and removed in onDestroyView, so dot updates are requested only while
        // the view exists.
        childManager.addOnBackStackChangedListener(stepController);
        // The first dot is selected directly instead of waiting for the back-stack listener.
        stepController.proceedToStep(0);
        dotViewManager.setDotSelection(0);
    }

    @Override
    public void onDestroyView() {
        FragmentManager fm = getChildFragmentManager();
        fm.removeOnBackStackChangedListener(stepController);
        super.onDestroyView();
    }

    private class Fragment0Callback implements SignUp0Fragment.Callback {

        @Override
        public void newUserVerified() {
            // Each forward callback calls proceedToStep with the next index, and each back
            // callback after step 0 pops one entry. Back on step 0 leaves sign-up through the host
            // instead.
            stepController.proceedToStep(1);
        }

        @Override
        public void onBackRequested() {
            clientCallback.onBackRequested();
        }
    }

    private class Fragment1Callback implements SignUp1Fragment.Callback {

        @Override
        public void onNext() {
            stepController.proceedToStep(2);
        }

        @Override
        public void onBackRequested() {
            FragmentManager fm = getChildFragmentManager();
            fm.popBackStack();
        }
    }

    private class Fragment2Callback implements SignUp2Fragment.Callback {

        @Override
        public void onNumberVerified() {
            stepController.proceedToStep(3);
        }

        @Override
        public void onBackRequested() {
            FragmentManager fm = getChildFragmentManager();
            fm.popBackStack();
        }
    }

    private class Fragment3Callback implements SignUp3Fragment.Callback {

        @Override
        public void organizationSelectRequested() {
            // -2 is set while the chooser is opened. The chooser is none of the step classes, so
            // run() maps it to -1 if run() executes while the chooser is current.
            dotViewManager.setDotSelection(-2);
            OrganisationChooserFragment organisationChooserFragment = new OrganisationChooserFragment();
            // The chooser receives the same shared data object, and its callback only pops the
            // chooser off the back stack.
            organisationChooserFragment.setData(data, new OrganisationSelectCallback());
            showFragment(organisationChooserFragment, true);
        }

        @Override
        public void onFinish() {
            SignupFinishAndLoginHandler finishAndLoginHandler = new SignupFinishAndLoginHandler();
            finishAndLoginHandler.finishSignUp();
        }

        @Override
        public void onBackRequested() {
            FragmentManager fm = getChildFragmentManager();
            fm.popBackStack();
        }
    }

    private class OrganisationSelectCallback implements OrganisationChooserFragment.Callback {

        OrganisationSelectCallback() {
        }

        @Override
        public void onLocationSelected() {
            FragmentManager fm = getChildFragmentManager();
            fm.popBackStack();
        }
    }

    private class SignupFinishAndLoginHandler extends VoloRequestHandler.SimpleCallback<Void, Void> {

        protected SignupFinishAndLoginHandler() {
            super(SignUpControllerFragment.this);
        }

        void finishSignUp() {
            // Every field the steps collected is copied into the request; anything a step never
            // set keeps the value LocalSignUpData gives it.
            SignUpRequest request = new SignUpRequest();
            request.recordID = data.recordId;
            request.employeeID = data.employeeId;
            request.emailAddress = data.email;
            request.password = data.password;
            request.firstName = data.fName;
            request.lastName = data.lName;
            request.companyName = data.companyName;
            request.companyID = data.companyId;
            request.locationName = data.companyLocation;
            request.locationID = data.companyLocationId;
            request.mobileNumber = data.mobileNumber;
            VoloRequestHandler handler = VoloRequestHandler.getInstance();
            handler.finishSignUp(request, this);
        }

        @Override
        public boolean onResponse(Void body, int code, boolean fromCache, Void error) {
            super.onResponse(body, code, fromCache, error);
            boolean result = true;
            if (code == HttpURLConnection.HTTP_OK) {
                // Login runs only if the view still exists and the host's signUpComplete returns
                // true. Otherwise a 200 reply still returns true, but no login happens. Non-200
                // codes return false after super.onResponse.
                if (rootView != null && clientCallback.signUpComplete()) {
                    LoginRequest loginRequest = new LoginRequest(data.email, data.password);
                    LoginHandler.getInstance().login(loginRequest, new LoginCallback());
                }
            } else {
                result = false;
            }
            return result;
        }

        private class LoginCallback implements LoginHandler.Callback {

            @Override
            public void onTaskStarted() {
                if (rootView != null) {
                    waitingDialog.show();
                }
            }

            @Override
            public void onTaskFinished() {
                if (rootView != null) {
                    waitingDialog.dismiss();
                }
            }

            @Override
            public Context onFailure(Throwable error) {
                // Null is returned once the view is gone.
                return rootView != null ? getContext() : null;
            }

            @Override
            public void onLoginResult(LoginRequest request, LoginResult result) {
                // If the fragment is no longer started when login completes, the stored login data
                // is removed instead of reporting onLoggedIn.
                if (isStarted()) {
                    clientCallback.onLoggedIn();
                } else {
                    GlobalData.getInstance().removeLoginData();
                }
            }

            @Override
            public void end() {
            }
        }
    }

    private class SignUpStepController implements FragmentManager.OnBackStackChangedListener, Runnable {

        private Handler handler;

        /**
         * Steps 1 to 3 are shown with saveOnStack true, so popping returns to the previous step.
         * Step 0 is not, so popping from step 1 lands on step 0, and back on step 0 goes to the
         * host. An index outside 0 to 3 leaves fragment null, and nothing is shown.
         */
        void proceedToStep(int index) {
            BaseFragment fragment = null;
            boolean added = false;
            switch (index) {
                case 0:
                    SignUp0Fragment fragment0 = new SignUp0Fragment();
                    fragment0.set(new Fragment0Callback());
                    fragment0.set(data);
                    fragment = fragment0;
                    added = false;
                    break;
                case 1:
                    SignUp1Fragment fragment1 = new SignUp1Fragment();
                    fragment1.set(data);
                    fragment1.set(new Fragment1Callback());
                    fragment = fragment1;
                    added = true;
                    break;
                case 2:
                    SignUp2Fragment fragment2 = new SignUp2Fragment();
                    fragment2.set(new Fragment2Callback());
                    fragment2.set(data);
                    fragment = fragment2;
                    added = true;
                    break;
                case 3:
                    SignUp3Fragment fragment3 = new SignUp3Fragment();
                    fragment3.set(new Fragment3Callback());
                    fragment3.set(data);
                    fragment = fragment3;
                    added = true;
                    break;
            }
            if (fragment != null) {
                showFragment(fragment, added);
            }
        }

        @Override
        public void onBackStackChanged() {
            // Several back-stack changes before the posted run collapse into one update, because
            // handler stays non-null until run() clears it. new Handler() binds to the calling
            // thread's looper, which is the main thread for FragmentManager callbacks.
            if (handler == null) {
                handler = new Handler();
                handler.post(this);
            }
        }

        @Override
        public void run() {
            FragmentManager fm = getChildFragmentManager();
            // The dot index comes from the fragment now in the container. For example, after
            // popping from step 2, SignUp1Fragment is current and dot 1 is selected.
            Fragment currentFragment = fm.findFragmentById(R.id.pageContainer);
            if (currentFragment instanceof SignUp0Fragment) {
                dotViewManager.setDotSelection(0);
            } else if (currentFragment instanceof SignUp1Fragment) {
                dotViewManager.setDotSelection(1);
            } else if (currentFragment instanceof SignUp2Fragment) {
                dotViewManager.setDotSelection(2);
            } else if (currentFragment instanceof SignUp3Fragment) {
                dotViewManager.setDotSelection(3);
            } else {
                dotViewManager.setDotSelection(-1);
            }
            // Clearing handler lets the next back-stack change schedule a fresh update.
            handler = null;
        }
    }

    public interface Callback {
        void onBackRequested();
        void onLoggedIn();
        /**
         * Its return value decides whether the automatic login runs after a successful sign-up.
         */
        boolean signUpComplete();
    }
}
