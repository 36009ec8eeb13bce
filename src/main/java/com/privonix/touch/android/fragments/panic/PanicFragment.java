/*
 * Shows the panic screen: panic options from LocationTrackerService are split into pages of
 * buttons in a horizontal, snapping RecyclerView, with a RangeSliderView to jump between pages and
 * a SlidingSwitch for one special option. Each time the service reports new options,
 * PanicOptionsHandler caches them, or falls back to the cached list when none arrive, pulls out
 * the special option, rebuilds the pages and refreshes the slider and the switch. A triggered
 * button or a completed switch slide opens a countdown dialog, and on launch
 * PanicLaunchRequestHandler sends the option with the current location. The special path then also
 * offers to dial 911. Between onStart and onStop the fragment stays connected to the service, and
 * ErrorLogSender records a Crashlytics error if options have not arrived after 25 seconds.
 */
package com.privonix.touch.android.fragments.panic;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privonix.touch.android.R;
import com.privonix.touch.android.activityes.BaseActivity;
import com.privonix.touch.android.adapters.PanicButtonPagesAdapter;
import com.privonix.touch.android.api.volo.GeofencesGetter;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.MapObject;
import com.privonix.touch.android.api.volo.apimodels.PanicLaunch;
import com.privonix.touch.android.api.volo.apimodels.PanicOption;
import com.privonix.touch.android.customViews.RangeSliderView;
import com.privonix.touch.android.customViews.SlidingSwitch;
import com.privonix.touch.android.dialogs.PanicCountDownDialogFragment;
import com.privonix.touch.android.dialogs.PermissionInfoDialog;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.fragments.MainFragment;
import com.privonix.touch.android.models.PanicButtonsPage;
import com.privonix.touch.android.services.LocationTrackerService;
import com.privonix.touch.android.utils.DataCacheSystem;
import com.privonix.touch.android.utils.LocationTracker;
import com.privonix.touch.android.utils.PermissionHandler;
import com.privonix.touch.android.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * As header provider it asks for the check-in option, and as footer provider it hides the
 * panic-buttons navigation, because this screen has its own page slider.
 */
public class PanicFragment extends BaseFragment implements MainFragment.HeaderOptionsProvider, MainFragment.FooterOptionsProvider {

    /**
     * Cache key holding the last non-empty options list, which is read back when the service
     * currently has no options.
     */
    private static final String KEY_PANIC_BUTTONS = "PanicButtons";

    private RecyclerView rvPanicButtons;
    private PanicButtonPagesAdapter panicButtonPagesAdapter;

    /**
     * The instance handed to the adapter in onCreate. showCurrentPanicOptions clears and refills
     * it and never reassigns it.
     */
    private ArrayList<PanicButtonsPage> buttonPages;
    private RangeSliderView rangeSliderView;
    private PanicButtonsHandler panicButtonsHandler;
    private PanicOptionsHandler panicOptionsHandler;

    private SlidingSwitch specialPanicSwitch;
    private ImageView imvBackgroundIcon;
    private ImageView imvSpecialPanicIcon;
    /**
     * Null when no option has type 1 or 451324568, or when the options came from the cache. A null
     * value disables the switch.
     */
    private PanicOption specialPanicOption;

    private ErrorLogSender errorLogSender;

    @Override
    public MainFragment.HeaderOptions getHeaderOptions() {
        MainFragment.HeaderOptions headerOptions = new MainFragment.HeaderOptions();
        headerOptions.showCheckIn = true;

        return headerOptions;
    }

    @Override
    public MainFragment.FooterOptions getFooterOptions() {
        MainFragment.FooterOptions footerOptions = new MainFragment.FooterOptions();
        footerOptions.showPanicButtonsNavigation = false;

        return footerOptions;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in onCreate rather than onCreateView, so the handlers, the page list and the
        // adapter outlive view recreation while the views are looked up again each time.
        buttonPages = new ArrayList<>();
        panicButtonsHandler = new PanicButtonsHandler();
        panicOptionsHandler = new PanicOptionsHandler();
        panicButtonPagesAdapter = new PanicButtonPagesAdapter(panicButtonsHandler, buttonPages);

        errorLogSender = new ErrorLogSender();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_panic, container, false);

        rangeSliderView = view.findViewById(R.id.rangeSlider);
        specialPanicSwitch = view.findViewById(R.id.specialPanicSwitch);
        imvSpecialPanicIcon = specialPanicSwitch.findViewById(R.id.imv_specialPanicIcon);
        imvBackgroundIcon = view.findViewById(R.id.imv_bacgroundIcon);

        rvPanicButtons = view.findViewById(R.id.rv_panicButtonPages);

        // Stops the RecyclerView from restoring its own scroll state; the position is driven by
        // showCurrentPanicOptions and the slider instead.
        rvPanicButtons.setSaveEnabled(false);
        rvPanicButtons.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        rvPanicButtons.setAdapter(panicButtonPagesAdapter);

        // snap help for snapping to pages
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(rvPanicButtons);

        // Moving the slider to an index scrolls the list to the page at that index, since each
        // adapter item is one page.
        rangeSliderView.setOnSlideListener(panicButtonsHandler);
        specialPanicSwitch.setCallback(new SpecialPanicHandler());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fills the pages from whatever the service or the cache holds right now, before any
        // new-options event arrives.
        panicOptionsHandler.showCurrentPanicOptions();
    }

    @Override
    public void onStart() {
        super.onStart();

        errorLogSender.track();

        // Registers panicOptionsHandler for service events and permission callbacks. onStop undoes
        // this with disconnect.
        LocationTrackerService.getInstance().connect(panicOptionsHandler);

        // Runs 200 ms later; the isStarted check skips the restart if the fragment was stopped
        // within that delay.
        Runnable runnable = () -> {
            if (isStarted()) {
                // restart location tracking and request new panic options
                LocationTrackerService.getInstance().startTracking();
                LocationTrackerService.getInstance().updatePanicOptions();
            }
        };
        new Handler().postDelayed(runnable, 200);
    }

    @Override
    public void onStop() {
        // Disconnecting first ensures that no further events reach a stopped fragment's UI or the
        // error tracker.
        LocationTrackerService.getInstance().disconnect(panicOptionsHandler);

        errorLogSender.stopTracking();

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The adapter and its handlers live for the whole fragment, so detaching them here keeps
        // the destroyed RecyclerView from staying attached to the adapter.
        rvPanicButtons.setLayoutManager(null);
        rvPanicButtons.setAdapter(null);

        super.onDestroyView();
    }

    /**
     * Enables the switch and sets its icon from the option. The background icon shows the same
     * drawable for every type except 1. When no option exists, only the switch is disabled and
     * both icons keep their last images.
     */
    private void setUpSpecialPanicOption() {
        if (specialPanicOption != null) {
            specialPanicSwitch.setEnabled(true);

            imvSpecialPanicIcon.setImageDrawable(specialPanicOption.icon.getDrawable());

            if (specialPanicOption.type != 1) {
                // type 1 does not have backgroundIcon
                imvBackgroundIcon.setVisibility(View.VISIBLE);
                imvBackgroundIcon.setImageDrawable(specialPanicOption.icon.getDrawable());

            } else {
                imvBackgroundIcon.setVisibility(View.GONE);
            }

        } else {
            specialPanicSwitch.setEnabled(false);
        }
    }

    private class PanicOptionsHandler implements LocationTrackerService.Callback {

        /**
         * Picks the first option whose type is 1 or 451324568 and removes it from the list passed
         * in, so the caller's list no longer turns it into a page button. Any later option with
         * those types stays in the list as an ordinary button.
         */
        private PanicOption extractSpecialPanicOption(ArrayList<PanicOption> allOptions) {
            PanicOption specialOption = null;

            for (PanicOption panicOption : allOptions) {
                if (panicOption.type == 1 || panicOption.type == 451324568) {
                    specialOption = panicOption;
                    break;
                }
            }

            if (specialOption != null) {
                // remove out of collection for pages creation
                allOptions.remove(specialOption);
            }

            return specialOption;
        }

        /**
         * Fills each page's fixed-length panicOptions array in order and adds the page once its
         * last slot is filled. For example, with 3 slots per page, 7 options give pages of 3, 3
         * and 1, and the last page keeps two null slots. No options give no pages. Every page
         * receives the same enabled flag.
         */
        private ArrayList<PanicButtonsPage> createPanicButtonPages(ArrayList<PanicOption> options, boolean enabled) {
            ArrayList<PanicButtonsPage> pages = new ArrayList<>();

            PanicButtonsPage buttonsPage = null;
            int buttonsPageIndex = 0;

            for (PanicOption option : options) {
                if (buttonsPage == null) {
                    buttonsPage = new PanicButtonsPage();
                    buttonsPage.enabled = enabled;
                }

                buttonsPage.panicOptions[buttonsPageIndex] = option;

                if (buttonsPageIndex == (buttonsPage.panicOptions.length - 1)) {
                    // last index of page. the page is ready
                    pages.add(buttonsPage);

                    buttonsPage = null;
                    buttonsPageIndex = 0;

                } else {
                    buttonsPageIndex++;
                }
            }

            if (buttonsPage != null) {
                // assume page has not been completed (missing some PanicOptions). add remaining page.
                pages.add(buttonsPage);
            }

            return pages;
        }

        /**
         * Pages are compared slot by slot with Arrays.equals, which uses each option's equals and
         * treats two nulls as equal. The enabled flag is not compared, so the same options turning
         * from cached to live count as unchanged and the scroll position is kept.
         */
        private boolean arePagesOptionsTheSame(ArrayList<PanicButtonsPage> currentPages, ArrayList<PanicButtonsPage> newPages) {
            if (currentPages.size() == newPages.size()) {
                for (int i = 0; i < currentPages.size(); i++) {
                    PanicButtonsPage currentPage = currentPages.get(i);
                    PanicButtonsPage newPage = newPages.get(i);

                    if (!Arrays.equals(currentPage.panicOptions, newPage.panicOptions)) {
                        // array content is different
                        return false;
                    }
                }

            } else {
                // different the array size
                return false;
            }

            return true;
        }

        @Override
        public BaseActivity onResolutionRequired() {
            // Hands out the activity only while the fragment is resumed; otherwise it returns
            // null.
            if (isResumed()) {
                return (BaseActivity) getActivity();
            }

            return null;
        }

        @Override
        public boolean onPermissionRequired(LocationTracker.PermissionRequestProcess permissionRequestProcess) {
            // Handles only the location permission, and only while started, by posting an info
            // dialog with no delay and returning true. In every other case it returns false.
            if (permissionRequestProcess.getPermission() == PermissionHandler.Permission.LOCATION && isStarted()) {
                PermissionInfoDialog.Params params = new PermissionInfoDialog.Params(
                        "PanicFragment, Location permission",
                        permissionRequestProcess,
                        R.string.background_location,
                        R.string.panic_fragment_permission_request);
                params.showDelay = 0;
                PermissionInfoDialog.postShow(params, new PermissionDialogCallback());

                return true;
            }

            return false;
        }

        @Override
        public void onLocationExtractionFailed(Exception e) {
            // do nothing
        }

        @Override
        public void onEvent(LocationTrackerService.Event event) {
            // Only NEW_PANIC_OPTIONS_RECEIVED is acted on. The UI is refreshed first, then
            // analyzeResult checks the service's options again to decide whether the pending error
            // report still matters.
            switch (event) {
                case NEW_PANIC_OPTIONS_RECEIVED: {
                    showCurrentPanicOptions();

                    errorLogSender.analyzeResult();

                    break;
                }
            }
        }

        void showCurrentPanicOptions() {
            ArrayList<PanicOption> options = new ArrayList<>();
            // Copied into a new list because extractSpecialPanicOption removes from it; the
            // removal then touches only this copy.
            options.addAll(LocationTrackerService.getInstance().getCurrentPanicOptions());

            boolean hasNewOptions = false;

            if (options.size() > 0) {
                hasNewOptions = true;
                // Written before the special option is extracted below. The boolean argument is
                // passed through to DataCacheSystem as is.
                DataCacheSystem.getInstance().write(KEY_PANIC_BUTTONS, options, true);

            } else {
                // previous options
                options = (ArrayList<PanicOption>) DataCacheSystem.getInstance().read(KEY_PANIC_BUTTONS);
                if (options == null) {
                    options = new ArrayList<>();
                }
            }

            // extract and remove special panic if exist. need to be prior to page create operation and specialPanicOption assignment
            specialPanicOption = extractSpecialPanicOption(options);
            // Extraction still runs on cached options so the special one never becomes a page
            // button, but the switch stays disabled. The pages are built with enabled false in
            // this case.
            if (!hasNewOptions) {
                // options restored from cache, the special panic option is not used
                specialPanicOption = null;
            }

            // create pages
            ArrayList<PanicButtonsPage> newButtonPages = createPanicButtonPages(options, hasNewOptions);

            // check if old pages and new pages has the same options
            boolean changed = !arePagesOptionsTheSame(buttonPages, newButtonPages);

            // Updated in place before the rootView check, so a view created later still reads the
            // current pages.
            buttonPages.clear();
            buttonPages.addAll(newButtonPages);

            // The UI is touched only when rootView is set; the page data above is kept up to date
            // either way.
            if (rootView != null) {
                panicButtonPagesAdapter.notifyDataSetChanged();

                if (changed) {
                    // pages have changed. scroll to first page
                    rvPanicButtons.scrollToPosition(0);
                    // When the pages change, the slider index goes back to 0 to match the scroll
                    // to the first page. Otherwise the index is kept and only the range and
                    // visibility are refreshed.
                    panicButtonsHandler.setUpRangeSlider(true);
                } else {
                    panicButtonsHandler.setUpRangeSlider(false);
                }

                setUpSpecialPanicOption();
            }
        }
    }

    private class SpecialPanicHandler implements SlidingSwitch.Callback, PanicCountDownDialogFragment.Callback {

        /**
         * Captured when the slide completes, so a refresh that replaces specialPanicOption during
         * the countdown does not change what gets launched.
         */
        private PanicOption launchOption;

        @Override
        public void onSlide(float ratio) {
            // do nothing
        }

        @Override
        public void onSlideComplete() {
            launchOption = specialPanicOption;
            PanicCountDownDialogFragment.show(
                    PanicFragment.this.getString(R.string.active_shooter),
                    this,
                    getChildFragmentManager());
        }

        @Override
        public void onPanicCanceled() {
            // A cancelled countdown puts the switch back to its start position; the page buttons
            // are left untouched.
            specialPanicSwitch.reset();
        }

        @Override
        public void onPanicLaunched() {
            // The launch request and the 911 prompt start together. The switch is reset later,
            // when the request's response arrives.
            PanicLaunchRequestHandler panicLaunchRequestHandler = new PanicLaunchRequestHandler();
            panicLaunchRequestHandler.launchPanic(launchOption);

            Call911Handler call911Handler = new Call911Handler();
            call911Handler.promptToCall();
        }
    }

    private class PanicCountDownCallback implements PanicCountDownDialogFragment.Callback {

        /**
         * The option of the button that was triggered, launched if the countdown finishes.
         */
        private PanicOption panicOption;

        PanicCountDownCallback(PanicOption option) {
            this.panicOption = option;
        }

        @Override
        public void onPanicCanceled() {
            // Cancelling resets the page buttons only; the special switch is not affected.
            panicButtonPagesAdapter.resetPanicButtons();
        }

        @Override
        public void onPanicLaunched() {
            PanicLaunchRequestHandler panicLaunchRequestHandler = new PanicLaunchRequestHandler();
            panicLaunchRequestHandler.launchPanic(panicOption);
        }
    }

    private class PermissionDialogCallback implements PermissionInfoDialog.Callback {

        @Override
        public FragmentManager readyToShow() {
            // Returns the fragment manager only while resumed, and null otherwise.
            if (isResumed()) {
                return PanicFragment.this.getFragmentManager();

            }

            return null;
        }

        @Override
        public BaseActivity onApproveToRequest() {
            return (BaseActivity) PanicFragment.this.getActivity();
        }

        @Override
        public void onCanceled() {

        }
    }

    private class PanicButtonsHandler implements RangeSliderView.OnSlideListener, PanicButtonPagesAdapter.Callback {

        /**
         * The slider is shown only when there is more than one page, with one range step per page.
         * The index is reset only when the caller says the pages changed.
         */
        void setUpRangeSlider(boolean resetIndex) {
            if (resetIndex) {
                rangeSliderView.setInitialIndex(0);
            }

            if (buttonPages.size() > 1) {
                rangeSliderView.setRangeCount(buttonPages.size());
                rangeSliderView.setVisibility(View.VISIBLE);

            } else {
                rangeSliderView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onSlide(int index) {
            rvPanicButtons.smoothScrollToPosition(index);
        }

        @Override
        public void onTouch(MotionEvent ourEvent) {

        }

        @Override
        public void onPanicTriggered(PanicOption panicOption) {
            // The countdown is titled with the option's txt, and its callback keeps the option for
            // the launch.
            PanicCountDownDialogFragment.show(
                    panicOption.txt,
                    new PanicCountDownCallback(panicOption),
                    getChildFragmentManager());
        }
    }

    private class Call911Handler implements DialogInterface.OnClickListener {

        /**
         * Both the Call and the Cancel button report to this handler's onClick, which acts only on
         * the positive button.
         */
        void promptToCall() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("911");
            builder.setPositiveButton(R.string.call, this);
            builder.setNegativeButton(R.string.cancel, this);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
            // to the user.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                String uri = "tel:911";
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(uri));
                startActivity(intent);
            }
        }
    }

    private class PanicLaunchRequestHandler extends VoloRequestHandler.SimpleCallback<Void, Void> {

        protected PanicLaunchRequestHandler() {
            super(PanicFragment.this);
        }

        void launchPanic(PanicOption panicOption) {
            // The location is read from the service at launch time, not when the countdown
            // started.
            PanicLaunch panicLaunch = new PanicLaunch(panicOption, LocationTrackerService.getInstance().getCurrentLocation());
            VoloRequestHandler.getInstance().launchPanic(panicLaunch, this);
        }

        @Override
        public boolean onResponse(Void response, int code, boolean fromCache, Void error) {
            super.onResponse(response, code, fromCache, error);

            // If the view still exists, a 200 code shows a toast, and the buttons and the switch
            // are reset whatever the code was. The return value reports success only for 200.
            if (PanicFragment.this.rootView != null) {
                if (code == 200) {
                    Utils.Toast.show(getContext(), "panic launched");
                }

                panicButtonPagesAdapter.resetPanicButtons();
                specialPanicSwitch.reset();
            }

            return code == 200;
        }
    }

    private class ErrorLogSender {

        /**
         * 25,000 ms, so 25 seconds after tracking starts.
         */
        private static final int TIME_OUT = 1000 * 25;

        private Handler handler;
        private LogSender logSender;
        /**
         * Context added to the report; it is set or cleared by analyzeResult.
         */
        private String errorMessage;

        ErrorLogSender() {
            handler = new Handler();
        }

        // call when analyze can be done
        void track() {
            // Schedules a report only when none is pending, so a repeated call does not stack
            // timers. After stopTracking or a completed run, the next call schedules a fresh one.
            if (logSender == null) {
                logSender = new LogSender();
                handler.postDelayed(logSender, TIME_OUT);
            }
        }

        // call when there is no need to provide reporting (no errors found or not valid situation for log creation).
        void stopTracking() {
            // Cancels the pending report and drops its context message.
            if (logSender != null) {
                handler.removeCallbacks(logSender);
                logSender = null;
                errorMessage = null;
            }
        }

        // call when log can be already created
        void analyzeResult() {
            if (logSender == null) {
                // if tracking not working, take no action.
                return;
            }

            // With no options, the message depends on whether the user is inside a geofence or no
            // geofence data exists. If neither holds, errorMessage keeps its previous value. Once
            // options exist, tracking stops and no report is sent.
            if (LocationTrackerService.getInstance().getCurrentPanicOptions().size() == 0) {
                // there is no panic options. analyze data for decision if error should be send

                MapObject currentGeofence = LocationTrackerService.getInstance().getCurrentGeofence();
                if (currentGeofence != null) {
                    // if panic options suppose to be displayed inside of tracking geofence then it might be an error
                    errorMessage = "panic options are empty and user is inside geofence: " +
                            currentGeofence.cname + "   " + currentGeofence.id;

                } else {
                    if (GeofencesGetter.getInstance().getCurrentGeofences().size() == 0) {
                        // data for geofences might be missing
                        errorMessage = "data of geofences is missing";
                    }
                }

            } else {
                // panic options exist. nothing wrong. no reason to track errors
                errorMessage = null;
                stopTracking();
            }
        }

        private class LogSender implements Runnable {

            @Override
            public void run() {
                // Records the error only when there is a connection; without one, nothing is
                // reported for this run.
                if (Utils.hasInternetConnection()) {
                    // report the issue with some context information
                    String logMessage = errorMessage == null ?
                            "PanicFragment: panic options not received within time frame" :
                            "PanicFragment: panic options not received within time frame, " + errorMessage;

                    Error error = new Error(logMessage);
                    FirebaseCrashlytics.getInstance().recordException(error);
                }

                // Cleared whether or not a report was sent, so the next track call can schedule
                // again.
                logSender = null;
            }
        }
    }
}
