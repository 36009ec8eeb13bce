/*
 * Drives the quick-message screens. It builds each fragment, wires a callback into it and hands it
 * to the client's showFragment, returning with popBackStack. One qmRecipients list is passed to
 * the recipients fragment and the send-message fragment, each created once and reused, while the
 * users, groups and locations screens replace their own type of entry in that list. The flow
 * starts at the template list. It goes straight to sending when setRecipients filled the list
 * beforehand. The placeholder screen writes its choice back into the send-message fragment's text.
 */
package com.privonix.touch.android.fragmentExtras;

import com.privonix.touch.android.api.volo.apimodels.MapObject;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo.apimodels.QMRecipient;
import com.privonix.touch.android.api.volo.apimodels.QmTemplate;
import com.privonix.touch.android.api.volo.apimodels.UserGroup;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.fragments.quickMessage.QMPlaceholdersFragment;
import com.privonix.touch.android.fragments.quickMessage.QMRecipientsFragment;
import com.privonix.touch.android.fragments.quickMessage.QMSelectGroupsFragment;
import com.privonix.touch.android.fragments.quickMessage.QMSelectLocationsFragment;
import com.privonix.touch.android.fragments.quickMessage.QMSelectUsersFragment;
import com.privonix.touch.android.fragments.quickMessage.QMSendMessageFragment;
import com.privonix.touch.android.fragments.quickMessage.QMTemplateListFragment;

import java.util.ArrayList;
import java.util.TimeZone;

public class QmFragmentController {
	public interface Callback {
		void showFragment(BaseFragment fragment);
		void popBackStack();
		void navigateToPanicButtons();
	}
	private final Callback clientCallback;
	/**
	 * These two are created once in the constructor, and the same instances are shown on every
	 * visit.
	 */
	private final QMRecipientsFragment qmRecipientsFragment;
	private final QMSendMessageFragment qmSendMessageFragment;
	/**
	 * Final and only changed in place through clear, addAll and removeAll, never replaced.
	 */
	private final ArrayList<QMRecipient> qmRecipients = new ArrayList<>();
	//Selected text range of the message that a chosen placeholder replaces
	private int placeholderTextStart, placeholderTextEnd;


	public QmFragmentController(Callback callback) {
		this.clientCallback = callback;
		qmRecipientsFragment = new QMRecipientsFragment();
		// The recipients fragment is wired once here, and its callback edits this controller's
		// list.
		qmRecipientsFragment.set(qmRecipients, new RecipientsFragmentCallback());
		qmSendMessageFragment = new QMSendMessageFragment();
	}

	public void show() {
		// An empty list means no preset recipients, so the user picks a template first.
		if(qmRecipients.size() == 0) {
			QMTemplateListFragment qmTemplateListFragment = new QMTemplateListFragment();
			qmTemplateListFragment.set(new QmTemplateListFragmentCallback());
			clientCallback.showFragment(qmTemplateListFragment);
		}
		else { //Recipients already set, go straight to sending a message.
			// This path passes no template (null), only the preset recipients.
			qmSendMessageFragment.set(QMSendMessageFragment.Mode.SEND_MESSAGE, null, qmRecipients, new SendMessageFragmentCallback());
			clientCallback.showFragment(qmSendMessageFragment);
		}
	}

	public void setRecipients(ArrayList<? extends QMRecipient> recipients) {
		qmRecipients.clear();
		qmRecipients.addAll(recipients);
	}

	private class QmTemplateListFragmentCallback implements QMTemplateListFragment.Callback {

		@Override
		public void navigateToPanicButtons() {
			clientCallback.navigateToPanicButtons();
		}

		@Override
		public void createTemplate() {
			// Starts the new template from an empty list, so recipients from an earlier message
			// are not carried over.
			qmRecipients.clear();
			qmSendMessageFragment.set(QMSendMessageFragment.Mode.CREATE_TEMPLATE, null, qmRecipients, new SendMessageFragmentCallback());
			clientCallback.showFragment(qmSendMessageFragment);
		}

		@Override
		public void editTemplate(QmTemplate preexistingQmTemplate, ArrayList<QMRecipient> associated) {
			qmRecipients.clear();
			// Loads the template's associated recipients into the shared list before opening the
			// editor.
			qmRecipients.addAll(associated);
			qmSendMessageFragment.set(QMSendMessageFragment.Mode.EDIT_TEMPLATE, preexistingQmTemplate, qmRecipients, new SendMessageFragmentCallback());
			clientCallback.showFragment(qmSendMessageFragment);
		}

		@Override
		public void launch(QmTemplate qmTemplate, ArrayList<QMRecipient> recipients) {
			qmRecipients.clear();
			qmRecipients.addAll(recipients);
			qmSendMessageFragment.set(QMSendMessageFragment.Mode.SEND_MESSAGE, qmTemplate, qmRecipients, new SendMessageFragmentCallback());
			clientCallback.showFragment(qmSendMessageFragment);
		}
	}

	/**
	 * Every finishing event here only pops the back stack to the previous screen.
	 */
	private class SendMessageFragmentCallback implements QMSendMessageFragment.Callback {

		@Override
		public void onMessageSent() {
			clientCallback.popBackStack();
		}

		@Override
		public void onTemplateSaved() {
			clientCallback.popBackStack();
		}

		@Override
		public void onTemplateDeleted() {
			clientCallback.popBackStack();
		}

		@Override
		public void onAddRecipientsRequested() {
			clientCallback.showFragment(qmRecipientsFragment);
		}

		@Override
		public void moveBack() {
			clientCallback.popBackStack();
		}

		@Override
		public void onPlaceHolderOptions(int placeHolderTextStart, int placeHolderTextEnd) {
			// Stores the selected range so onPlaceholder can splice into it after the placeholder
			// screen returns.
			placeholderTextStart = placeHolderTextStart;
			placeholderTextEnd = placeHolderTextEnd;
			QMPlaceholdersFragment qmPlaceholdersFragment = new QMPlaceholdersFragment();
			qmPlaceholdersFragment.set(new PlaceholdersFragmentCallback());
			clientCallback.showFragment(qmPlaceholdersFragment);
		}
	}

	private class PlaceholdersFragmentCallback implements QMPlaceholdersFragment.Callback {

		@Override
		public void onTimezone(TimeZone timeZone) {
			// Unlike onPlaceholder, this hands the time zone to the send-message fragment without
			// popping the back stack.
			qmSendMessageFragment.set(timeZone);
		}

		@Override
		public void onPlaceholder(String place) {
			// Example: message "Hi NAME!", start 3, end 7 and place "{x}" give "Hi " + "{x}" + "!"
			// = "Hi {x}!". If the stored range lies outside the current message, substring throws
			// StringIndexOutOfBoundsException.
			String message = qmSendMessageFragment.getMessage();
			//replace the selected text range with the placeholder
			message = message.substring(0, placeholderTextStart)+place+message.substring(placeholderTextEnd);
			qmSendMessageFragment.setMessage(message);
			clientCallback.popBackStack();
		}

		@Override
		public void onCancel() {
			clientCallback.popBackStack();
		}
	}

	private class RecipientsFragmentCallback implements QMRecipientsFragment.Callback {

		@Override
		public void goToUsersSelection(String msgForSelection) {
			// Passes the members already chosen so the selection screen starts with them; groups
			// and locations below follow the same pattern.
			ArrayList<Member> preSelectedmembers = QMRecipient.extractAllOfType(qmRecipients, Member.class);
			QMSelectUsersFragment qmSelectUsersFragment = new QMSelectUsersFragment();
			qmSelectUsersFragment.set(preSelectedmembers, msgForSelection, new SelectUsersFragmentCallback());
			clientCallback.showFragment(qmSelectUsersFragment);
		}

		@Override
		public void goToGroupsSelection(String msgForSelection) {
			ArrayList<UserGroup.Node> preselected = QMRecipient.extractAllOfType(qmRecipients, UserGroup.Node.class);
			QMSelectGroupsFragment qmSelectGroupsFragment = new QMSelectGroupsFragment();
			qmSelectGroupsFragment.set(preselected, msgForSelection, new SelectGroupsFragmentCallback());
			clientCallback.showFragment(qmSelectGroupsFragment);
		}

		@Override
		public void goToLocationsSelections(String msgForSelection) {
			ArrayList<MapObject> preSelectedLocations = QMRecipient.extractAllOfType(qmRecipients, MapObject.class);
			QMSelectLocationsFragment qmSelectLocationsFragment = new QMSelectLocationsFragment();
			qmSelectLocationsFragment.set(preSelectedLocations, msgForSelection, new SelectLocationsFragmentCallback());
			clientCallback.showFragment(qmSelectLocationsFragment);
		}

		@Override
		public void addSelectedRecipients() {
			// The selection callbacks have already changed qmRecipients, so confirming only leaves
			// the screen. cancel also only pops and undoes nothing.
			clientCallback.popBackStack();
		}

		@Override
		public void cancel() {
			clientCallback.popBackStack();
		}
	}

	private class SelectUsersFragmentCallback implements QMSelectUsersFragment.Callback {
		@Override
		public void onMembersSelected(ArrayList<Member> members) {
			// Replaces only the Member entries. For example, [groupA, user1, user2] with members
			// [user3] becomes [groupA, user3]. New entries are appended at the end.
			ArrayList<Member> previousSelected = QMRecipient.extractAllOfType(qmRecipients, Member.class);
			qmRecipients.removeAll(previousSelected);
			qmRecipients.addAll(members);
			// Refreshes the recipients fragment before popping back to it.
			qmRecipientsFragment.notifyRecipientsChanged();
			clientCallback.popBackStack();
		}
	}

	private class SelectGroupsFragmentCallback implements QMSelectGroupsFragment.Callback {

		@Override
		public void onGroupsSelected(ArrayList<UserGroup.Node> groups) {
			// Same replace-by-type step, for UserGroup.Node entries.
			ArrayList<UserGroup.Node> previouslySelected = QMRecipient.extractAllOfType(qmRecipients, UserGroup.Node.class);
			qmRecipients.removeAll(previouslySelected);
			qmRecipients.addAll(groups);
			qmRecipientsFragment.notifyRecipientsChanged();
			clientCallback.popBackStack();
		}
	}

	private class SelectLocationsFragmentCallback implements QMSelectLocationsFragment.Callback {

		@Override
		public void onLocationsSelected(ArrayList<MapObject> mapObjects) {
			// Same replace-by-type step, for MapObject entries.
			ArrayList<MapObject> previousSelected = QMRecipient.extractAllOfType(qmRecipients, MapObject.class);
			qmRecipients.removeAll(previousSelected);
			qmRecipients.addAll(mapObjects);
			qmRecipientsFragment.notifyRecipientsChanged();
			clientCallback.popBackStack();
		}
	}
}
