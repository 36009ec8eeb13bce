/*
 * Robolectric tests of the account screen. Each test logs in through AppDriver and checks two
 * things: what the screens show, and what the server behind StubServerRunner stored. The tests
 * cover showing the account, saving an edited phone and a new address, refusing a short phone,
 * logging out, and picking, cropping and uploading an avatar. The helpers at the end open the
 * account from the header button, poll until its data and avatar have loaded, and read list rows
 * as "type: content". After each test, endProcess clears the chat socket and the ImageLoader
 * singleton, so no state carries into the next test.
 */
package com.privonix.touch.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.privonix.touch.android.activityes.ImageCropperActivity;
import com.privonix.touch.android.activityes.MainActivity;
import com.privonix.touch.android.api.volo_chat.MessagingSocketHandler;
import com.privonix.touch.android.customViews.ImageZoomView;
import com.privonix.touch.android.dialogs.MediaSourceDialog;
import com.privonix.touch.android.fragments.AccountEditFragment;
import com.privonix.touch.android.fragments.AccountFragment;
import com.privonix.touch.android.fragments.LoginFragment;
import com.privonix.touch.android.fragments.MainFragment;
import com.privonix.touch.android.fragments.MessagesFragment;
import com.privonix.touch.android.stubserver.StubState;
import com.privonix.touch.android.utils.image.imageLoader.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.privonix.touch.android.AppDriver.dropInstances;
import static com.privonix.touch.android.AppDriver.find;
import static com.privonix.touch.android.AppDriver.later;
import static com.privonix.touch.android.AppDriver.launch;
import static com.privonix.touch.android.AppDriver.launchLoggedIn;
import static com.privonix.touch.android.AppDriver.shown;
import static com.privonix.touch.android.AppDriver.tap;
import static com.privonix.touch.android.AppDriver.text;
import static com.privonix.touch.android.AppDriver.user;
import static com.privonix.touch.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StubServerRunner.class)
public class AccountTest {

    /**
     * The state the runner's server answers from. Tests read its data inside with(...) and query
     * sessions, connected sockets and uploaded pictures through it.
     */
    private final StubState stub = StubServerRunner.server().state();

    /**
     * Closes the chat socket and drops the image loader as the end of the app's process does, so no test sees
     * another's socket, nor a loader whose delivery Robolectric dropped with the last test's main looper.
     */
    @After
    public void endProcess() throws Exception {
        MessagingSocketHandler.killInstance();
        dropInstances(ImageLoader.class);
    }

    @Test
    public void theAccountScreenShowsTheUser() {
        MainActivity activity = launchLoggedIn("bob@example.test", "Bob#2024x").get();
        AccountFragment account = openAccountFromTheHeader(activity);
        assertEquals("Bob Baker", text(account, R.id.txv_userName));
        assertEquals("Nurse", text(account, R.id.txv_title));
        // The organisation name comes from the server data rather than a literal, so this check
        // follows whatever the data holds.
        assertEquals(stub.with(data -> data.getAsJsonObject("organisation").get("name").getAsString()), text(account, R.id.txv_org));
        assertEquals("North Building", text(account, R.id.txv_location));
        assertEquals(Arrays.asList("Mobile: (215) 555-0122"), rows(account, R.id.ll_telephoneContainer));
        assertEquals(Arrays.asList("Work: bob@example.test"), rows(account, R.id.ll_emailConatiner));
        // no address: one row saying so, with no content
        List<String> addresses = rows(account, R.id.ll_addressContainer);
        assertEquals(1, addresses.size());
        // The address row's content is empty, so the joined row ends in the separator ": ".
        assertTrue(addresses.get(0).endsWith(": "));
    }

    @Test
    public void anEditedPhoneAndANewAddressAreStoredAndShownAgain() {
        MainActivity activity = launchLoggedIn("bob@example.test", "Bob#2024x").get();
        openAccountFromTheHeader(activity);
        AccountEditFragment edit = openEdit(activity);
        ((TextView) row(edit, R.id.ll_telephonesContainer, 0).findViewById(R.id.edt_phone)).setText("2155550199");
        // The user has no address yet, so the row this adds is index 0 of the addresses list.
        tap(edit, R.id.txv_add_address);
        View address = row(edit, R.id.ll_addressesContainer, 0);
        ((TextView) address.findViewById(R.id.edt_address)).setText("9 New Street");
        ((TextView) address.findViewById(R.id.edt_city)).setText("Pittsburgh");
        ((TextView) address.findViewById(R.id.edt_zip)).setText("15213");
        // On the edit screen the right header button saves. Saving goes through the server, so the
        // wait below needs three things: the edit screen is gone, the account is back, and the new
        // phone is listed.
        tap(activity, R.id.frm_buttonRight);
        waitFor("the account again", () -> find(activity, AccountEditFragment.class) == null && find(activity, AccountFragment.class) != null
                && rows(find(activity, AccountFragment.class), R.id.ll_telephoneContainer).contains("Mobile: (215) 555-0199"));
        // The test typed neither the "Home" type nor the state, so both are shown as the edit
        // screen set them. The street is joined to the city, state and ZIP by a newline.
        assertEquals(Arrays.asList("Home: 9 New Street\nPittsburgh, Pennsylvania 15213"), rows(find(activity, AccountFragment.class), R.id.ll_addressContainer));
        // User record 2 is this user. The record is copied so it can be read after with(...)
        // returns.
        JsonObject bob = stub.with(data -> user(data, 2).deepCopy());
        assertEquals(2155550199L, bob.getAsJsonArray("phones").get(0).getAsJsonObject().get("num").getAsLong());
        JsonObject stored = bob.getAsJsonArray("addr").get(0).getAsJsonObject();
        assertEquals("9 New Street", stored.get("line1").getAsString());
        // The test sent the new address without an id, so a positive id shows that the server
        // assigned one when storing it.
        assertTrue(stored.get("id").getAsInt() > 0);
    }

    @Test
    public void aPhoneWithTooFewDigitsIsRefused() {
        MainActivity activity = launchLoggedIn("bob@example.test", "Bob#2024x").get();
        openAccountFromTheHeader(activity);
        AccountEditFragment edit = openEdit(activity);
        ((TextView) row(edit, R.id.ll_telephonesContainer, 0).findViewById(R.id.edt_phone)).setText("55501");
        tap(activity, R.id.frm_buttonRight);
        waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.phone_no_invalid), ShadowToast.getTextOfLatestToast());
        assertNotNull(find(activity, AccountEditFragment.class));
        // The stored number is still the original one, so nothing was saved. longValue() unboxes
        // the result so both arguments are long.
        assertEquals(2155550122L, stub.with(data -> user(data, 2).getAsJsonArray("phones").get(0).getAsJsonObject().get("num").getAsLong()).longValue());
    }

    @Test
    public void logOutReturnsToTheLoginScreenForGood() {
        MainActivity activity = launchLoggedIn("alice@example.test", "Alice#2024").get();
        // User 1's socket must be open first; otherwise the later check that it closed would pass
        // trivially.
        waitFor("the chat socket", () -> stub.connectedUsers().contains(1));
        tap(activity, R.id.tab_account);
        waitForAccount(activity);
        tap(activity, R.id.ll_logOut);
        waitFor("the app to start again", activity::isFinishing);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor("the login screen", () -> find(again, LoginFragment.class) != null);
        // The server dropped the session, and the app cleared its login data.
        assertFalse(stub.hasSession(1));
        assertNull(GlobalData.getInstance().getLoginData());
        waitFor("the chat socket to close", () -> !stub.connectedUsers().contains(1));
        // A fresh launch still lands on login without a main screen, so the logout outlasts the
        // activity.
        MainActivity relaunched = launch().get();
        waitFor("the login screen", () -> find(relaunched, LoginFragment.class) != null);
        assertNull(find(relaunched, MainFragment.class));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPicturePickedFromTheGalleryIsCroppedUploadedAndShown() {
        MainActivity activity = launchLoggedIn("bob@example.test", "Bob#2024x").get();
        AccountFragment account = openAccountFromTheHeader(activity);
        tap(account, R.id.imv_avatar);
        tap(shown(activity, MediaSourceDialog.class), R.id.frm_selectLibrary);

        // The gallery app: a red picture with blue side bands, answered as a content Uri.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker arrives as a chooser, with the GET_CONTENT intent carried in EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(picture);
        // The 300×200 picture is red from x 40 to 260 and blue outside that band. A centred
        // 200×200 square spans x 50 to 250, so it holds only red.
        canvas.clipRect(40, 0, 260, 200);
        canvas.drawColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://gallery.test/images/1");
        // The supplier builds a new stream on every open, so the app can read the Uri more than
        // once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

        // The cropper's square frame takes the middle of the picture; the screen is drawn as Android would.
        ImageCropperActivity cropper = Robolectric.buildActivity(ImageCropperActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ImageZoomView zoom = cropper.findViewById(R.id.izv_image);
        waitFor("the picture in the cropper", () -> {
            View root = cropper.getWindow().getDecorView();
            // Drawing the window lays out the zoom view. The focused region stays null until that
            // happens, so the wait draws on every poll.
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            return zoom.getRelativeFocusedRegion() != null;
        });
        cropper.findViewById(R.id.txv_done).performClick();
        waitFor("the upload", () -> stub.picture(2) != null);
        assertTrue(cropper.isFinishing());
        Bitmap uploaded = BitmapFactory.decodeByteArray(stub.picture(2), 0, stub.picture(2).length);
        assertEquals(uploaded.getWidth(), uploaded.getHeight());
        // Red in two opposite corners shows the crop left out both blue bands.
        assertEquals(Color.RED, uploaded.getPixel(0, 0));
        assertEquals(Color.RED, uploaded.getPixel(uploaded.getWidth() - 1, uploaded.getHeight() - 1));

        ImageView avatar = account.getView().findViewById(R.id.imv_avatar);
        // passTime moves the clock on every poll, so a delayed image load can start. shows then
        // checks the centre pixel.
        waitFor("the new picture", () -> passTime() && shows(avatar, Color.RED));
        // opened again, the account loads the picture from the server
        tap(activity, R.id.frm_buttonLeft);
        ImageView loaded = openAccountFromTheHeader(activity).getView().findViewById(R.id.imv_avatar);
        // waitForAccount has already waited for a drawable, so the loaded picture is checked at
        // once.
        assertTrue(shows(loaded, Color.RED));
    }

    /** Lets 100 ms pass on the main looper's clock: image loads start after that long. */
    private static boolean passTime() {
        later(Duration.ofMillis(100));
        // Returning true lets a wait condition chain this with &&, so time moves on each poll.
        return true;
    }

    private static boolean shows(ImageView view, int color) {
        // A placeholder that is not a bitmap drawable counts as not showing the colour.
        if (!(view.getDrawable() instanceof BitmapDrawable))
            return false;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Only the centre pixel is read.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == color;
    }

    private static AccountFragment openAccountFromTheHeader(MainActivity activity) {
        // The header's left button gets its child view later than MessagesFragment appears. A tap
        // before that would hit an empty frame.
        waitFor("the account button", () -> find(activity, MessagesFragment.class) != null
                && ((ViewGroup) activity.findViewById(R.id.frm_buttonLeft)).getChildCount() > 0);
        tap(activity, R.id.frm_buttonLeft);
        return waitForAccount(activity);
    }

    /** Waits for the account screen with the user, the details and the avatar (picture or placeholder). */
    private static AccountFragment waitForAccount(MainActivity activity) {
        waitFor("the account", () -> {
            AccountFragment account = find(activity, AccountFragment.class);
            // passTime comes first so the clock moves on every poll. A non-empty organisation
            // means the details have loaded. The avatar check accepts the placeholder too.
            return passTime() && account != null && !text(account, R.id.txv_org).isEmpty()
                    && ((ImageView) account.getView().findViewById(R.id.imv_avatar)).getDrawable() != null;
        });
        // Found again, because the fragment found inside the lambda can't be returned from it.
        return find(activity, AccountFragment.class);
    }

    private static AccountEditFragment openEdit(MainActivity activity) {
        tap(activity, R.id.frm_buttonRight);
        // A non-empty organisation means the edit screen has been filled with the account's data.
        waitFor("the edit screen", () -> find(activity, AccountEditFragment.class) != null
                && !text(find(activity, AccountEditFragment.class), R.id.txv_org).isEmpty());
        return find(activity, AccountEditFragment.class);
    }

    private static View row(Fragment fragment, int container, int index) {
        // getChildAt gives null when the index is past the last row.
        return ((ViewGroup) fragment.getView().findViewById(container)).getChildAt(index);
    }

    /** The rows of a list on the account screen, as "type: content". */
    private static List<String> rows(AccountFragment account, int container) {
        ViewGroup group = account.getView().findViewById(container);
        List<String> rows = new ArrayList<>();
        // Each row's type and content views are joined with ": ", the form the assertions compare
        // against.
        for (int k = 0; k < group.getChildCount(); k++)
            rows.add(((TextView) group.getChildAt(k).findViewById(R.id.txv_type)).getText() + ": "
                    + ((TextView) group.getChildAt(k).findViewById(R.id.txv_content)).getText());
        return rows;
    }
}
