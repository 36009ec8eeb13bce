/*
 * Drives the sign-up flow through the real MainActivity against the stub server. It goes through
 * the first form, an emailed code, names and password, a picture, a phone number with an SMS code,
 * and then organisation and location. Each step is picked up with waitForStep, which polls until
 * that fragment or dialog is resumed. Verification codes are read back from the stub state, which
 * the runner resets before every test. Each test asserts both on the screens and on what the
 * server stored for user 5.
 */
package com.privonix.touch.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.activityes.ImageCropperActivity;
import com.privonix.touch.android.activityes.MainActivity;
import com.privonix.touch.android.customViews.ImageZoomView;
import com.privonix.touch.android.dialogs.CodeVerificationDialog;
import com.privonix.touch.android.dialogs.InfoDialog;
import com.privonix.touch.android.dialogs.MediaSourceDialog;
import com.privonix.touch.android.dialogs.SignUpDialog;
import com.privonix.touch.android.fragments.signUp.OrganisationChooserFragment;
import com.privonix.touch.android.fragments.signUp.SignUp0Fragment;
import com.privonix.touch.android.fragments.signUp.SignUp1Fragment;
import com.privonix.touch.android.fragments.signUp.SignUp2Fragment;
import com.privonix.touch.android.fragments.signUp.SignUp3Fragment;
import com.privonix.touch.android.stubserver.StubState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static com.privonix.touch.android.AppDriver.find;
import static com.privonix.touch.android.AppDriver.later;
import static com.privonix.touch.android.AppDriver.launch;
import static com.privonix.touch.android.AppDriver.launchLoggedIn;
import static com.privonix.touch.android.AppDriver.onMainScreen;
import static com.privonix.touch.android.AppDriver.shown;
import static com.privonix.touch.android.AppDriver.tap;
import static com.privonix.touch.android.AppDriver.text;
import static com.privonix.touch.android.AppDriver.type;
import static com.privonix.touch.android.AppDriver.user;
import static com.privonix.touch.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StubServerRunner.class)
public class SignUpTest {

    /**
     * This is the same running server the app talks to, because the runner keeps the stub classes
     * outside Robolectric's sandbox.
     */
    private final StubState stub = StubServerRunner.server().state();

    @Test
    public void aNewUserSignsUpAndCanLogInAgain() throws IOException {
        MainActivity activity = launch().get();
        // Employee ID E005 matches a record in the stub data, so the flow goes on to the email
        // code dialog, unlike E002 in anUnknownRecordIsRefused.
        openSignUp(activity, "erin@example.test", "E005");
        // The code is read only after the dialog is resumed, so the server has already issued it
        // for user 5's email.
        type(waitForStep(activity, CodeVerificationDialog.class), R.id.edt_input, code("email"));

        SignUp1Fragment step1 = waitForStep(activity, SignUp1Fragment.class);
        // The first name arrives prefilled from the record found for the email and employee ID.
        assertEquals("Erin", text(step1, R.id.edt_firstName));
        type(step1, R.id.edt_password, "Erin#2025");
        // With only the first password field filled, the mismatch error has to be visible before
        // next is tried.
        waitFor("the mismatch shown", () -> errorShown(step1, activity.getString(R.string.password_doesnt_match)));
        tap(step1, R.id.txv_next);
        // Drains queued main-looper work so that any navigation caused by the tap has happened;
        // the null check then proves that next was blocked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(activity, SignUp2Fragment.class));
        type(step1, R.id.edt_verifyPassword, "Erin#2025");
        tap(step1, R.id.txv_next);

        SignUp2Fragment step2 = waitForStep(activity, SignUp2Fragment.class);
        choosePicture(activity, step2);
        type(step2, R.id.edt_mobileNumber, "2155550199");
        tap(step2, R.id.txv_next);
        // The phone number gets its own code dialog, and its code is the one the stub recorded
        // under sms.
        type(waitForStep(activity, CodeVerificationDialog.class), R.id.edt_input, code("sms"));

        SignUp3Fragment step3 = waitForStep(activity, SignUp3Fragment.class);
        // Company and location are prefilled from the stub data before any choice is made.
        assertEquals("Example Organisation", text(step3, R.id.txv_company));
        assertEquals("Main Campus", text(step3, R.id.txv_location));
        tap(step3, R.id.txv_location);
        // The chooser fragment's root view is the RecyclerView itself, hence the cast.
        RecyclerView list = (RecyclerView) waitForStep(activity, OrganisationChooserFragment.class).getView();
        // The three locations load asynchronously, so the test waits on the adapter count before
        // any row is clicked.
        waitFor("the locations", () -> list.getAdapter().getItemCount() == 3);
        // Nothing lays the list out here, so it is measured and laid out at 480×800 to make its
        // rows get view holders before position 2 is looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Position 2 is the third location; clicking it closes the chooser and returns to the last
        // step.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The step is fetched again after the chooser closes, so the assertions run on whichever
        // SignUp3Fragment is resumed now.
        SignUp3Fragment chosen = waitForStep(activity, SignUp3Fragment.class);
        assertEquals("Warehouse", text(chosen, R.id.txv_location));
        tap(chosen, R.id.txv_finish);

        waitFor("the main screen", () -> onMainScreen(activity));
        // Finishing sign-up opened a server session for user 5.
        assertTrue(stub.hasSession(5));
        // The chosen location must be saved on the server: after the third entry is picked, user
        // 5's record holds locationID 103.
        assertEquals(103, (int) stub.with(data -> user(data, 5).get("locationID").getAsInt()));
        // The next four lines log out by hand: the activity closes, local login data is removed
        // and server sessions end. The final hasSession check can then pass only through a fresh
        // login with the new password.
        activity.finish();
        GlobalData.getInstance().removeLoginData();
        stub.endSessions();
        launchLoggedIn("erin@example.test", "Erin#2025");
        assertTrue(stub.hasSession(5));
    }

    @Test
    public void anUnknownRecordIsRefused() {
        MainActivity activity = launch().get();
        // E002 has no matching record in the stub data, so step 0 shows an info dialog in its
        // child fragment manager instead of sending a code.
        SignUp0Fragment step0 = openSignUp(activity, "erin@example.test", "E002");
        InfoDialog dialog = shown(step0.getChildFragmentManager(), InfoDialog.class);
        // The description is the resource string with a trailing newline.
        assertEquals(activity.getString(R.string.no_record_found) + "\n", text(dialog, R.id.txv_description));
        assertNull(find(activity, CodeVerificationDialog.class));
        // No email code was ever generated for user 5.
        assertNull(stub.verificationCode("email", 5));
    }

    @Test
    public void aCodeThatCouldNotBeSentOpensNoCodeEntry() {
        MainActivity activity = launch().get();
        // Makes the stub fail the EmailSendCode call for user 5, so no code is sent.
        stub.setDown("EmailSendCode/5", true);
        openSignUp(activity, "erin@example.test", "E005");
        // The failure shows a plain Dialog rather than a fragment, so it is found through
        // ShadowDialog by its retry button.
        waitFor("the retry prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txv_retry) != null);
        assertNull(find(activity, CodeVerificationDialog.class));
        ShadowDialog.getLatestDialog().findViewById(R.id.txv_cancel).performClick();
    }

    @Test
    public void aWrongCodeIsRefusedAndTheRightOneStillAccepted() {
        MainActivity activity = launch().get();
        openSignUp(activity, "erin@example.test", "E005");
        CodeVerificationDialog dialog = waitForStep(activity, CodeVerificationDialog.class);
        // The wrong code only needs to differ from the right one: if the sent code is 123456, then
        // 654321 is used instead.
        String right = code("email"), wrong = right.equals("123456") ? "654321" : "123456";
        type(dialog, R.id.edt_input, wrong);
        int red = ContextCompat.getColor(activity, R.color.red_d);
        ViewGroup digits = dialog.getView().findViewById(R.id.ll_verificationCode);
        // The dialog stays open on refusal, so the refusal is detected by the first digit turning
        // red.
        waitFor("the refusal", () -> ((TextView) digits.getChildAt(0)).getCurrentTextColor() == red);
        assertNull(find(activity, SignUp1Fragment.class));
        // The same dialog still accepts the right code after a refusal.
        type(dialog, R.id.edt_input, right);
        waitForStep(activity, SignUp1Fragment.class);
    }

    /** Taps sign up on the login screen and in its dialog, fills the first step and taps next. */
    private static SignUp0Fragment openSignUp(MainActivity activity, String email, String employeeId) {
        tap(activity, R.id.txv_signUp);
        // The login screen's button opens SignUpDialog, and that dialog's own sign-up button
        // starts step 0.
        tap(waitForStep(activity, SignUpDialog.class), R.id.txv_signUp);
        SignUp0Fragment step0 = waitForStep(activity, SignUp0Fragment.class);
        type(step0, R.id.edt_email, email);
        type(step0, R.id.edt_employeeId, employeeId);
        tap(step0, R.id.txv_next);
        return step0;
    }

    /** Picks a picture from the library as the gallery would return it, crops it and waits till it shows. */
    private void choosePicture(MainActivity activity, SignUp2Fragment step2) throws IOException {
        tap(step2, R.id.imv_photo);
        tap(waitForStep(activity, MediaSourceDialog.class), R.id.frm_selectLibrary);
        // A real 64×64 PNG is written so that the cropper can decode it from a file URI.
        File file = File.createTempFile("photo", ".png");
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff2e7d32);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity shadow = shadowOf(activity);
        // Answers the gallery intent that the app started with RESULT_OK and the file's URI.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // The app then starts the cropper, which is built from that intent and taken through
        // setup.
        ImageCropperActivity cropper = Robolectric.buildActivity(ImageCropperActivity.class, shadow.getNextStartedActivity()).setup().get();
        ImageZoomView zoom = cropper.findViewById(R.id.izv_image);
        // Robolectric does not draw: the view is drawn as the screen would, till the picture is in it
        waitFor("the picture to crop", () -> {
            zoom.draw(new Canvas(Bitmap.createBitmap(zoom.getWidth(), zoom.getHeight(), Bitmap.Config.ARGB_8888)));
            return zoom.getRelativeFocusedRegion() != null;
        });
        cropper.findViewById(R.id.txv_done).performClick();
        ImageView photo = step2.getView().findViewById(R.id.imv_photo);
        // the picture is loaded after a 100 ms timer on the main looper's clock
        waitFor("the picture shown", () -> {
            later(Duration.ofMillis(100));
            return photo.getDrawable() != null;
        });
        // The cropped picture reached the server for user 5.
        assertNotNull(stub.picture(5));
    }

    /** The code the stand-in server sent to the user's mail or phone. */
    private String code(String kind) {
        // A missing code becomes the text "null", which no dialog accepts.
        return String.valueOf(stub.verificationCode(kind, 5));
    }

    private static <F extends Fragment> F waitForStep(MainActivity activity, Class<F> type) {
        // Requires the fragment to be resumed, not just present, so that taps never reach a step
        // still being attached.
        waitFor(type.getSimpleName(), () -> find(activity, type) != null && find(activity, type).isResumed());
        return find(activity, type);
    }

    /**
     * Returns true only when a visible child of password_errors has exactly this text, so hidden
     * error rows don't count; every child is cast to TextView.
     */
    private static boolean errorShown(Fragment step, String error) {
        ViewGroup errors = step.getView().findViewById(R.id.password_errors);
        for (int i = 0; i < errors.getChildCount(); i++) {
            TextView child = (TextView) errors.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && child.getText().toString().equals(error))
                return true;
        }
        return false;
    }
}
