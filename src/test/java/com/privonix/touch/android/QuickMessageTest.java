/*
 * Tests quick messages: composing and sending to searched users and groups; launching, creating,
 * editing and deleting templates; and the checks that keep an incomplete message or template from
 * being sent or saved. Each test logs in and opens the template list through openTemplates, then
 * walks the quick-message fragments by tapping views found by id or by row text, waiting for each
 * next screen with shown. Results are checked both on screen, through toasts and row lookups, and
 * on the server, through the stub state's templates array and each record's messages. rowWithText
 * and hasText search view trees recursively, so a row or text is found under any nesting of
 * layouts.
 */
package com.privonix.touch.android;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privonix.touch.android.activityes.MainActivity;
import com.privonix.touch.android.api.volo.UserDetailsGetter;
import com.privonix.touch.android.dialogs.CustomPlaceholderDialog;
import com.privonix.touch.android.dialogs.InfoDialog;
import com.privonix.touch.android.dialogs.QmDeleteDraftDialog;
import com.privonix.touch.android.dialogs.TimeZoneDialog;
import com.privonix.touch.android.fragments.MainFragment;
import com.privonix.touch.android.fragments.MessagesFragment;
import com.privonix.touch.android.fragments.quickMessage.QMPlaceholdersFragment;
import com.privonix.touch.android.fragments.quickMessage.QMRecipientsFragment;
import com.privonix.touch.android.fragments.quickMessage.QMSearchRecipientsFragment;
import com.privonix.touch.android.fragments.quickMessage.QMSelectGroupsFragment;
import com.privonix.touch.android.fragments.quickMessage.QMSendMessageFragment;
import com.privonix.touch.android.fragments.quickMessage.QMTemplateListFragment;
import com.privonix.touch.android.stubserver.StubState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.privonix.touch.android.AppDriver.find;
import static com.privonix.touch.android.AppDriver.launch;
import static com.privonix.touch.android.AppDriver.launchLoggedIn;
import static com.privonix.touch.android.AppDriver.noStartPrompt;
import static com.privonix.touch.android.AppDriver.shown;
import static com.privonix.touch.android.AppDriver.slide;
import static com.privonix.touch.android.AppDriver.tap;
import static com.privonix.touch.android.AppDriver.type;
import static com.privonix.touch.android.AppDriver.user;
import static com.privonix.touch.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(StubServerRunner.class)
public class QuickMessageTest {

    private final StubState stub = StubServerRunner.server().state();

    @Before
    public void setUp() {
        noStartPrompt();
    }

    @Test
    public void aQuickMessageToASearchedUserAndAGroupArrivesInARecipientsMessages() {
        MainActivity activity = openTemplates();
        // The quick-launch frame on the template list starts a message without a template.
        tap(find(activity, QMTemplateListFragment.class), R.id.frm_quickLaunch);
        QMSendMessageFragment send = shown(activity, QMSendMessageFragment.class);
        tap(send, R.id.ll_addRecipients);

        QMRecipientsFragment recipients = shown(activity, QMRecipientsFragment.class);
        EditText search = recipients.getView().findViewById(R.id.edt_search);
        // The search is submitted as a keyboard would, with focus first and then the IME search
        // action.
        search.requestFocus();
        search.setText("ali");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        QMSearchRecipientsFragment results = shown(activity, QMSearchRecipientsFragment.class);
        tapRow(results.getView(), "Alice Adams");
        // The search for "ali" lists the matching user and not the other one.
        assertNull(rowWithText(results.getView(), "Bob Baker"));
        tap(recipients, R.id.imv_closeSearch);
        tap(recipients, R.id.frm_groups);
        QMSelectGroupsFragment groups = shown(activity, QMSelectGroupsFragment.class);
        tapRow(groups.getView().findViewById(R.id.rv_groups), "Nurses");
        tap(groups, R.id.txv_selectGroups);
        // Adding the recipients returns to a new send fragment, which is why send is looked up
        // again below.
        tap(shown(activity, QMRecipientsFragment.class), R.id.txv_addRecipients);

        send = shown(activity, QMSendMessageFragment.class);
        // One searched user and one group give the "1 Group, 1 User Selected" summary.
        assertEquals("1 Group, 1 User Selected", AppDriver.text(send, R.id.txv_userNr));
        type(send, R.id.edt_message, "Gate B is closed");
        // Sliding the send switch is what sends the message.
        slide(send.getView().findViewById(R.id.swt_sendMessage));
        waitFor("the message sent", () -> "Message Sent".equals(ShadowToast.getTextOfLatestToast()));
        // The searched user's record 1 holds the sent text on the server.
        assertTrue(messageTexts(1).contains("Gate B is closed"));

        activity.finish();
        // The relaunch keeps the stored login, so it opens on the logged-in user's messages, where
        // the group message must appear.
        MainActivity again = launch().get();
        waitFor("the quick message among Bob's messages", () -> find(again, MessagesFragment.class) != null
                && rowWithText(find(again, MessagesFragment.class).getView(), "Gate B is closed") != null);
    }

    @Test
    public void launchingATemplateLoadsItsRecipientsAndSendsOnlyOnceItsPlaceholderIsFilledIn() {
        MainActivity activity = openTemplates();
        View row = row(activity, "Shift reminder");
        // The row's ll_launch view starts a send with the template's content and recipients.
        row.findViewById(R.id.ll_launch).performClick();
        QMSendMessageFragment send = shown(activity, QMSendMessageFragment.class);
        waitFor("the template's recipients", () -> "1 Group, 1 User Selected".equals(AppDriver.text(send, R.id.txv_userNr)));
        // The send switch stays hidden while the template's placeholder is unfilled.
        assertEquals(View.GONE, send.getView().findViewById(R.id.swt_sendMessage).getVisibility());
        // Typing a value and tapping the replacer button fills the placeholder in the message.
        type(send, R.id.edt_placeholderReplacer, "Ward 3");
        tap(send, R.id.txv_replacerButton);
        String text = AppDriver.text(send, R.id.edt_message);
        // The pattern requires text without braces at the time, so no placeholder is left, and
        // "Ward 3" where the custom placeholder was.
        assertTrue(text, text.matches("Your shift starts at [^{}]+ on Ward 3\\."));
        slide(send.getView().findViewById(R.id.swt_sendMessage));
        waitFor("the message sent", () -> "Message Sent".equals(ShadowToast.getTextOfLatestToast()));
        // Records 1 and 2 both receive exactly the text shown on the send screen.
        assertTrue(messageTexts(1).contains(text));
        assertTrue(messageTexts(2).contains(text));
    }

    @Test
    public void aNewTemplateWithATimeAndACustomPlaceholderIsSavedAndListed() {
        MainActivity activity = openTemplates();
        row(activity, "New template").performClick();
        QMSendMessageFragment send = shown(activity, QMSendMessageFragment.class);
        addGroup(activity, send, "Security");
        // addGroup returns to a new send fragment, so the current one is looked up again.
        send = shown(activity, QMSendMessageFragment.class);
        type(send, R.id.edt_templateName, "Lockdown");
        EditText message = send.getView().findViewById(R.id.edt_message);
        message.setText("Stay inside from ");
        tap(send, R.id.txv_placeholderOptions);
        tap(shown(activity, QMPlaceholdersFragment.class), R.id.txv_time);
        // Choosing the time placeholder asks for a time zone, and the chosen zone is then shown on
        // the send screen.
        tapRow(shown(activity, TimeZoneDialog.class).getView(), "America/Chicago");
        send = shown(activity, QMSendMessageFragment.class);
        assertEquals("America/Chicago", AppDriver.text(send, R.id.txv_timezone));
        ((EditText) send.getView().findViewById(R.id.edt_message)).append(" in ");
        tap(send, R.id.txv_placeholderOptions);
        tap(shown(activity, QMPlaceholdersFragment.class), R.id.txv_customPlaceholder);
        EditText label = shown(activity, CustomPlaceholderDialog.class).getView().findViewById(R.id.edt_label);
        label.setText("room");
        // The DONE action closes the dialog and inserts the label in braces.
        label.onEditorAction(EditorInfo.IME_ACTION_DONE);
        send = shown(activity, QMSendMessageFragment.class);
        assertEquals("Stay inside from {Time} in {room}", AppDriver.text(send, R.id.edt_message));
        tap(send, R.id.txv_saveTemplate);
        waitFor("the template saved", () -> "Template Saved".equals(ShadowToast.getTextOfLatestToast()));
        // The saved template's row is listed and shows its single group.
        assertTrue(hasText(row(activity, "Lockdown"), "1 Group"));
        JsonObject saved = template("Lockdown");
        assertEquals("America/Chicago", saved.get("timeZoneId").getAsString());
        // Groups are stored by id, and the chosen group has id 3.
        assertEquals("[3]", saved.get("groups").toString());
        // The message is stored as a tokens array whose fourth token, index 3, is the custom
        // placeholder.
        assertEquals("{room}", saved.getAsJsonArray("tokens").get(3).getAsJsonObject().get("text").getAsString());
    }

    @Test
    public void editingATemplateKeepsItsRecipientsAndDeletingItRemovesIt() {
        MainActivity activity = openTemplates();
        // The row's ll_edit view opens the template in the editor with its recipients loaded.
        row(activity, "Shift reminder").findViewById(R.id.ll_edit).performClick();
        QMSendMessageFragment send = shown(activity, QMSendMessageFragment.class);
        waitFor("the template's recipients", () -> "1 Group, 1 User Selected".equals(AppDriver.text(send, R.id.txv_userNr)));
        type(send, R.id.edt_templateName, "Early shift");
        tap(send, R.id.txv_saveTemplate);
        waitFor("the template saved", () -> "Template Saved".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject edited = template("Early shift");
        // After a rename the stored record, group and time zone are unchanged.
        assertEquals("[1]", edited.get("records").toString());
        assertEquals("[2]", edited.get("groups").toString());
        assertEquals("America/New_York", edited.get("timeZoneId").getAsString());

        row(activity, "Early shift").findViewById(R.id.ll_edit).performClick();
        QMSendMessageFragment again = shown(activity, QMSendMessageFragment.class);
        waitFor("the template's recipients", () -> "1 Group, 1 User Selected".equals(AppDriver.text(again, R.id.txv_userNr)));
        // The delete button is MainFragment's right frame, which gets a child view only once the
        // editor is ready, hence the wait for children.
        View delete = find(activity, MainFragment.class).getView().findViewById(R.id.frm_buttonRight);
        waitFor("the delete button", () -> ((ViewGroup) delete).getChildCount() > 0);
        delete.performClick();
        // Deleting asks for confirmation through an InfoDialog, which is accepted here.
        tap(shown(activity, InfoDialog.class), R.id.txv_ok);
        waitFor("the template deleted", () -> "Template Deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(template("Early shift"));
        // The "New template" row shows that the reloaded list has been drawn, so the absence of
        // "Early shift" is meaningful.
        waitFor("the list without it", () -> rowWithText(templates(activity).getView(), "New template") != null
                && rowWithText(templates(activity).getView(), "Early shift") == null);
    }

    @Test
    public void aMessageWithoutRecipientsOrWithoutTextIsNotSent() {
        // The count is taken first so that only messages added by this test are compared at the
        // end.
        int before = messageTexts(2).size();
        MainActivity activity = openTemplates();
        tap(find(activity, QMTemplateListFragment.class), R.id.frm_quickLaunch);
        QMSendMessageFragment send = shown(activity, QMSendMessageFragment.class);
        type(send, R.id.edt_message, "Drill at noon");
        // Without recipients the switch is disabled, and sliding it anyway must send nothing.
        assertFalse(send.getView().findViewById(R.id.swt_sendMessage).isEnabled());
        slide(send.getView().findViewById(R.id.swt_sendMessage));
        addGroup(activity, send, "Nurses");
        send = shown(activity, QMSendMessageFragment.class);
        // Adding a group keeps the text already typed.
        assertEquals("Drill at noon", AppDriver.text(send, R.id.edt_message));
        // Emptying the text disables the switch again, and the slide after it must send nothing.
        type(send, R.id.edt_message, "");
        assertFalse(send.getView().findViewById(R.id.swt_sendMessage).isEnabled());
        slide(send.getView().findViewById(R.id.swt_sendMessage));
        type(send, R.id.edt_message, "Drill at one");
        slide(send.getView().findViewById(R.id.swt_sendMessage));
        waitFor("the message sent", () -> "Message Sent".equals(ShadowToast.getTextOfLatestToast()));
        List<String> bobs = messageTexts(2);
        // Only the last text was added to record 2, so neither earlier slide sent a message.
        assertEquals(Arrays.asList("Drill at one"), bobs.subList(before, bobs.size()));
    }

    @Test
    public void aTemplateIsNotSavedWithoutANameOrATimeZoneAndADiscardedDraftIsDropped() {
        MainActivity activity = openTemplates();
        row(activity, "New template").performClick();
        QMSendMessageFragment send = shown(activity, QMSendMessageFragment.class);
        addGroup(activity, send, "Nurses");
        QMSendMessageFragment draft = shown(activity, QMSendMessageFragment.class);
        type(draft, R.id.edt_message, "Meet at {Time}");
        // With a time placeholder, no time zone and no name, save is disabled.
        assertFalse(draft.getView().findViewById(R.id.txv_saveTemplate).isEnabled());
        type(draft, R.id.edt_templateName, "Meeting");
        // A name alone is not enough while the time placeholder has no time zone.
        assertFalse(draft.getView().findViewById(R.id.txv_saveTemplate).isEnabled());
        type(draft, R.id.edt_message, "Meet at noon");
        // Replacing the placeholder with plain text lets the template be saved.
        assertTrue(draft.getView().findViewById(R.id.txv_saveTemplate).isEnabled());
        // Leaving the editor with the left button asks whether to delete the draft; deleting it
        // drops the draft.
        tap(find(activity, MainFragment.class), R.id.frm_buttonLeft);
        tap(shown(activity, QmDeleteDraftDialog.class), R.id.txv_delete);
        // The list is awaited before the server is checked, so the check runs after the editor has
        // been left.
        templates(activity);
        assertNull(template("Meeting"));
    }

    @Test
    public void aUserWithoutQuickMessagesGetsNoQuickMessageButton() {
        stub.with(data -> {
            // Record 2 is marked as having no quick messages before login.
            user(data, 2).addProperty("ql", false);
            return null;
        });
        MainActivity activity = launchLoggedIn("bob@example.test", "Bob#2024x").get();
        waitFor("the messages and the user details", () -> find(activity, MessagesFragment.class) != null
                && UserDetailsGetter.getSavedUserDetails() != null);
        // The saved user details carry the setting as qmAvailable false.
        assertFalse(UserDetailsGetter.getSavedUserDetails().qmAvailable);
        assertEquals(View.GONE, find(activity, MessagesFragment.class).getView().findViewById(R.id.frm_quickLaunch).getVisibility());
    }

    // ---- helpers

    private MainActivity openTemplates() {
        MainActivity activity = launchLoggedIn("bob@example.test", "Bob#2024x").get();
        // The quick-launch button's visibility depends on the user details, so the wait polls
        // until it is visible.
        waitFor("the quick message button", () -> find(activity, MessagesFragment.class) != null
                && find(activity, MessagesFragment.class).getView().findViewById(R.id.frm_quickLaunch).getVisibility() == View.VISIBLE);
        tap(find(activity, MessagesFragment.class), R.id.frm_quickLaunch);
        shown(activity, QMTemplateListFragment.class);
        return activity;
    }

    /** The template list once its templates have arrived. */
    private static QMTemplateListFragment templates(MainActivity activity) {
        QMTemplateListFragment list = shown(activity, QMTemplateListFragment.class);
        // The list counts as loaded once its waiting dialog no longer shows.
        waitFor("the templates", () -> !list.waitingDialog.isShowing());
        return list;
    }

    /** The template list's row showing the text, once the list shows it. */
    private static View row(MainActivity activity, String text) {
        waitFor("a row " + text, () -> rowWithText(templates(activity).getView(), text) != null);
        // The tree is searched once more to return the row, since the wait returns nothing.
        return rowWithText(templates(activity).getView(), text);
    }

    /** From the send screen, picks the group on the groups screen and adds it to the recipients. */
    private static void addGroup(MainActivity activity, QMSendMessageFragment send, String group) {
        tap(send, R.id.ll_addRecipients);
        tap(shown(activity, QMRecipientsFragment.class), R.id.frm_groups);
        QMSelectGroupsFragment groups = shown(activity, QMSelectGroupsFragment.class);
        tapRow(groups.getView().findViewById(R.id.rv_groups), group);
        tap(groups, R.id.txv_selectGroups);
        tap(shown(activity, QMRecipientsFragment.class), R.id.txv_addRecipients);
    }

    private JsonObject template(String name) {
        return stub.with(data -> {
            for (JsonElement template : data.getAsJsonArray("templates"))
                if (name.equals(template.getAsJsonObject().get("name").getAsString()))
                    return template.getAsJsonObject().deepCopy();
            return null;
        });
    }

    /** Waits for a list row showing the text and taps it. */
    private static void tapRow(View list, String text) {
        waitFor("a row " + text, () -> rowWithText(list, text) != null);
        // The row is found again after the wait and clicked directly.
        rowWithText(list, text).performClick();
    }

    /** The item view of a RecyclerView row under the root that holds a TextView with the text. */
    private static View rowWithText(View root, String text) {
        // The direct children of a RecyclerView are its rows, so the whole row is returned, not
        // the TextView inside it.
        if (root instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) root;
            for (int i = 0; i < list.getChildCount(); i++)
                if (hasText(list.getChildAt(i), text))
                    return list.getChildAt(i);
        }
        // Otherwise the children are searched depth first, and the first row found wins; a tree
        // without a matching row gives null.
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View row = rowWithText(((ViewGroup) root).getChildAt(i), text);
                if (row != null)
                    return row;
            }
        return null;
    }

    private static boolean hasText(View view, String text) {
        // Matches when the text is contained in the view's text, so "1 Group" is found in "1
        // Group, 1 User Selected".
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private List<String> messageTexts(int recordId) {
        return stub.with(data -> {
            List<String> texts = new ArrayList<>();
            // Texts are kept in their stored order, so a sublist from an earlier size gives only
            // the messages added since.
            for (JsonElement message : user(data, recordId).getAsJsonArray("messages"))
                texts.add(((JsonObject) message).get("text").getAsString());
            return texts;
        });
    }
}
