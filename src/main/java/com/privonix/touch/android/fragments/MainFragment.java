package com.privonix.touch.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.Navigations;
import com.privonix.touch.android.R;
import com.privonix.touch.android.activityes.BaseActivity;
import com.privonix.touch.android.api.volo.ActiveEventTracker;
import com.privonix.touch.android.api.volo.GeofencesGetter;
import com.privonix.touch.android.api.volo.MessagesTracker;
import com.privonix.touch.android.api.volo.UserDetailsGetter;
import com.privonix.touch.android.api.volo.apimodels.ActiveEvent;
import com.privonix.touch.android.api.volo.apimodels.MapObject;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo.apimodels.User;
import com.privonix.touch.android.api.volo.apimodels.UserDetails;
import com.privonix.touch.android.api.volo_chat.ChatTracker;
import com.privonix.touch.android.api.volo_chat.apimodels.Conversation;
import com.privonix.touch.android.api.volo_chat.apimodels.Message;
import com.privonix.touch.android.api.volo_chat.apimodels.Typing;
import com.privonix.touch.android.dialogExtras.BasicPrompts;
import com.privonix.touch.android.dialogs.BaseDialogFragment;
import com.privonix.touch.android.dialogs.CheckInDialogFragment;
import com.privonix.touch.android.dialogs.CheckInPromptDialog;
import com.privonix.touch.android.dialogs.CriticalEventDialog;
import com.privonix.touch.android.fcm.FcmNotifier;
import com.privonix.touch.android.fragmentExtras.BasicCheckInHeaderButton;
import com.privonix.touch.android.fragmentExtras.HeaderBackButton;
import com.privonix.touch.android.fragmentExtras.QmFragmentController;
import com.privonix.touch.android.fragments.liveChat.ChatFragment;
import com.privonix.touch.android.fragments.liveChat.ChatListFragment;
import com.privonix.touch.android.fragments.liveChat.ChatMemberSelectionFragment;
import com.privonix.touch.android.fragments.panic.PanicFragment;
import com.privonix.touch.android.models.ConversationItem;
import com.privonix.touch.android.models.PushNotification;
import com.privonix.touch.android.snackBars.InfoSnackBar;
import com.privonix.touch.android.snackBars.LiveChatSnackBar;
import com.privonix.touch.android.utils.FragmentUtils;
import com.privonix.touch.android.utils.InfoUtils;
import com.privonix.touch.android.utils.Utils;
import com.privonix.touch.android.utils.viewHandlers.TabManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * Main content fragment
 * Holds the navigation UI and uses a child {@link FragmentManager} to show sub fragments in the content container
 */
public class MainFragment extends BaseFragment
{
	private final static String TAG = "MainFragment";

	private TextView      txvMessagesTabCounter;
	private View          unreadChatIndicator;
	private ViewGroup     llTabContainer;
	private FrameLayout   frmButtonLeft;
	private FrameLayout   frmBtnRight;
	private ImageView     imvTitle;
	private FrameLayout   frmExtraContentContainer;
	private View          btnPanicButtons;

	private boolean asapMode;

	private TabManager tabManager;
	private HeaderController headerController;
	private FooterController footerController;

	private int unreadMessageCount;

	private GlobalClickListener globalClickListener;

	private FcmPushCallback fcmPushCallback;
	private MessagesCountUpdater messagesCountUpdater;
	private ActiveEventsCallback activeEventsCallback;

	private Member userToMoveToOnMap;
	private ActiveEvent activeEventToMoveTo;

	private UnreadChatIndicationController unreadChatIndicationController;
	private LiveChatNavigator liveChatNavigator;
	private LiveChatNotificationBarHandler liveChatNotificationBarHandler;

	private BackStackChangeListener backStackChangeListener;

	/**
	 * Optional view content to be shown in the header of this fragment
	 */
	public interface HeaderExtraContent
	{
		View getView(ViewGroup container);
	}

	/**
	 * Optional settings when requiring a header button from the fragment
	 */
	public interface HeaderButton
	{
		View getButtonView(ViewGroup container);
		void onClick();
	}

	/**
	 * Optional options to be returned from the current fragment when implementing {@link HeaderOptionsProvider}
	 */
	public static class HeaderOptions
	{
		public HeaderButton leftButton;
		public HeaderButton rightButton;
		public boolean showCheckIn;
		public HeaderExtraContent extraContent;
	}

	/**
	 * Optional options to be returned from the current fragment when implementing {@link FooterOptionsProvider}
	 */
	public static class FooterOptions
	{
		public boolean showPanicButtonsNavigation = true;
		public boolean showNavigationTabs = true;
	}



	/**
	 * Should be implemented in any child fragment, if child fragment
	 * itself does not implement this, the default header will be set
	 */
	public interface HeaderOptionsProvider
	{
		HeaderOptions getHeaderOptions();
	}



	/**
	 * Should be implemented in any child fragment, if child fragment
	 * itself does not implement this, the default footer will be set
	 */
	public interface FooterOptionsProvider
	{
		FooterOptions getFooterOptions();
	}



	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		UserDetails userDetails = UserDetailsGetter.getSavedUserDetails();
		asapMode = (userDetails == null || userDetails.isASAP);
		tabManager = new TabManager(new TabContentManager());
		globalClickListener = new GlobalClickListener();
		fcmPushCallback = new FcmPushCallback();
		backStackChangeListener = new BackStackChangeListener();
		headerController = new HeaderController();
		footerController = new FooterController();
		activeEventsCallback = new ActiveEventsCallback();
		messagesCountUpdater = new MessagesCountUpdater();
		unreadChatIndicationController = new UnreadChatIndicationController();
		liveChatNavigator = new LiveChatNavigator();
		liveChatNotificationBarHandler = new LiveChatNotificationBarHandler();
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_main, container, false);

		txvMessagesTabCounter = (TextView) rootView.findViewById(R.id.txv_messagesTabCounter);
		unreadChatIndicator = rootView.findViewById(R.id.chatUnreadIndicator);

		frmButtonLeft = (FrameLayout) rootView.findViewById(R.id.frm_buttonLeft);
		frmBtnRight = (FrameLayout) rootView.findViewById(R.id.frm_buttonRight);

		imvTitle = (ImageView) rootView.findViewById(R.id.imv_titleImage);
		btnPanicButtons = rootView.findViewById(R.id.frm_panicButtons);

		frmExtraContentContainer = (FrameLayout) rootView.findViewById(R.id.frm_extraContent);

		llTabContainer = (ViewGroup) rootView.findViewById(R.id.ll_tabContainer);
		tabManager.setTabs(llTabContainer);

		frmButtonLeft.setOnClickListener(globalClickListener);
		frmBtnRight.setOnClickListener(globalClickListener);
		btnPanicButtons.setOnClickListener(globalClickListener);

		//Making sure no indicators are visible by default
		txvMessagesTabCounter.setVisibility(View.INVISIBLE);
		unreadChatIndicator.setVisibility(View.INVISIBLE);

		return rootView;
	}



	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		getChildFragmentManager().addOnBackStackChangedListener(backStackChangeListener);

		//At this point we dont know what kind of fragment is currently being shown, so we assume the fragment does not want navigation
		btnPanicButtons.setVisibility(View.GONE);

		//Setting up the chat unread indicator
		ChatTracker.getInstance().register(unreadChatIndicationController);
		unreadChatIndicationController.setUpIndicator();

		//Set up the default content fragment
		BaseFragment contentFragment;
		// ASAP mode, or missing saved user details, starts on the panic screen; otherwise it
		// starts on messages with navigation hidden.
		if (asapMode)
		{
			contentFragment = new PanicFragment();
		}
		else
		{
			contentFragment = new MessagesFragment();

			((MessagesFragment) contentFragment).set(new MessagesFragmentCallback());
		}

		FragmentUtils.showFragment(getChildFragmentManager(), contentFragment, R.id.contentContainer, false, true);

		headerController.setUpHeader(contentFragment);
		footerController.setUpFooter(contentFragment);
	}



	@Override
	public void onResume()
	{
		super.onResume();

		Log.d(TAG, InfoUtils.getUserLogString());

		FcmNotifier.getInstance().registerCallback(fcmPushCallback, new Handler());

		MessagesTracker.getInstance().register(messagesCountUpdater);
		MessagesTracker.getInstance().updateMessages();

		ActiveEventTracker.getInstance().register(activeEventsCallback);
		ActiveEventTracker.getInstance().update();

		// A conversation id saved by a live chat bar click opens the live chat tab on return.
		if (Navigations.getInsatnce().liveChatConversationId != 0)
		{
			tabManager.setTabSelected(R.id.tab_liveChat);
		}
	}



	@Override
	public void onPause()
	{
		FcmNotifier.getInstance().unregisterCallback(fcmPushCallback);

		MessagesTracker.getInstance().unregister(messagesCountUpdater);

		ActiveEventTracker.getInstance().unregister(activeEventsCallback);
		// Resetting these on pause makes the next resume re-evaluate the header and critical-event
		// prompt from scratch.
		activeEventsCallback.criticalEventDialogShowed = false;
		activeEventsCallback.wasInCriticalGeofence = null;

		super.onPause();
	}



	@Override
	public void onDestroyView()
	{
		// The chat tracker is checked for null before unregistering.
		if (ChatTracker.getInstance() != null)
		{
			ChatTracker.getInstance().unRegister(unreadChatIndicationController);
		}
		getChildFragmentManager().removeOnBackStackChangedListener(backStackChangeListener);

		super.onDestroyView();
	}



	/**
	 * Sets the message counter on the messages tab
	 */
	private void setUnreadMessageCount(int count)
	{
		if (count == 0)
		{
			txvMessagesTabCounter.setVisibility(View.INVISIBLE);
		}
		else
		{
			txvMessagesTabCounter.setVisibility(View.VISIBLE);

			String counterString;
			// Counts below 1000 are shown as the plain number; a count of 0 hides the counter
			// instead of showing "0".
			if (count < 1000)
			{
				counterString = "" + count;
			}
			else
			{
				// Counts of 1000 and above are shown in thousands with one decimal, rounded half
				// up, trailing zero dropped: 1234 gives "1.2k", 1250 gives "1.3k", 2000 gives
				// "2k", 999999 gives "1000k".
				counterString = new BigDecimal(count).divide(new BigDecimal(1000)).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "k";
			}

			txvMessagesTabCounter.setText(counterString);
		}
	}



	private class GlobalClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (v == frmButtonLeft)
			{
				if (headerController.currentHeaderOptions != null && headerController.currentHeaderOptions.leftButton != null)
				{
					headerController.currentHeaderOptions.leftButton.onClick();
				}
			}
			else if (v == frmBtnRight)
			{
				if (headerController.currentHeaderOptions != null && headerController.currentHeaderOptions.rightButton != null)
				{
					headerController.currentHeaderOptions.rightButton.onClick();
				}
			}
			else if (v == btnPanicButtons)
			{
				//Making sure if currently in some other panic fragment, we navigate back to panic fragment
				FragmentUtils.popBackStack(getChildFragmentManager(), 0);
			}
		}
	}



	/**
	 * Sets up the header according to the fragment shown in the content container
	 *
	 */
	private class HeaderController
	{
		HeaderOptions currentHeaderOptions;

		private HeaderExtraContent checkInHeaderButton;

		HeaderController()
		{
			checkInHeaderButton = new BasicCheckInHeaderButton(MainFragment.this);
		}

		void setUpHeader()
		{
			FragmentManager fragmentManager = getChildFragmentManager();
			BaseFragment newFragment = (BaseFragment) fragmentManager.findFragmentById(R.id.contentContainer);

			HeaderOptions headerOptions;
			if (newFragment instanceof HeaderOptionsProvider)
			{
				headerOptions = ((HeaderOptionsProvider) newFragment).getHeaderOptions();
			}
			else
			{
				headerOptions = new HeaderOptions();
			}

			// A left button supplied by the content fragment always wins over the default back
			// button.
			if (headerOptions.leftButton == null)
			{
				//Set up the header back button if necessary
				if (asapMode)
				{
					// In ASAP mode the root panic fragment is itself the first back stack entry,
					// so a back button is offered only above it. Otherwise any entry at all means
					// there is something to go back to.
					if (getChildFragmentManager().getBackStackEntryCount() > 1)
					{
						headerOptions.leftButton = new DefaultHeaderBackButton();
					}
				}
				else
				{
					if (getChildFragmentManager().getBackStackEntryCount() > 0)
					{
						headerOptions.leftButton = new DefaultHeaderBackButton();
					}
				}
			}

			setUpHeader(headerOptions);
		}



		void setUpHeader(BaseFragment newFragment)
		{
			HeaderOptions headerOptions;
			if (newFragment instanceof HeaderOptionsProvider)
			{
				headerOptions = ((HeaderOptionsProvider) newFragment).getHeaderOptions();
			}
			else
			{
				headerOptions = new HeaderOptions();
			}
			setUpHeader(headerOptions);
		}



		void setUpHeader(HeaderOptions headerOptions)
		{
			currentHeaderOptions = headerOptions;

			// Every header slot is cleared first, so nothing from the previous fragment survives.
			// A null options object leaves the header empty with no title.
			imvTitle.setVisibility(View.GONE);
			frmButtonLeft.removeAllViews();
			frmBtnRight.removeAllViews();
			frmExtraContentContainer.removeAllViews();

			if (headerOptions == null)
			{
				return;
			}

			if (headerOptions.leftButton != null)
			{
				View buttonView = headerOptions.leftButton.getButtonView(frmButtonLeft);
				frmButtonLeft.addView(buttonView);
			}

			if (headerOptions.rightButton != null)
			{
				View buttonView = headerOptions.rightButton.getButtonView(frmBtnRight);
				frmBtnRight.addView(buttonView);
			}

			// While in a critical event the check-in button replaces any extra content the
			// fragment asked for, and the title image stays hidden.
			if (ActiveEventTracker.getInstance().isInCriticalEvent() || headerOptions.showCheckIn)
			{
				View view = checkInHeaderButton.getView(frmExtraContentContainer);
				frmExtraContentContainer.addView(view);
			}
			else
			{
				if (headerOptions.extraContent != null)
				{
					View view = headerOptions.extraContent.getView(frmExtraContentContainer);
					frmExtraContentContainer.addView(view);
				}
				else
				{
					imvTitle.setVisibility(View.VISIBLE);
				}
			}
		}

	}



	/**
	 * Sets up the footer according to the fragment shown in the content container
	 *
	 */
	private class FooterController
	{
		void setUpFooter()
		{
			BaseFragment newFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.contentContainer);

			setUpFooter(newFragment);
		}



		void setUpFooter(BaseFragment newFragment)
		{
			FooterOptions footerOptions;
			if (newFragment instanceof FooterOptionsProvider)
			{
				footerOptions = ((FooterOptionsProvider) newFragment).getFooterOptions();

			}
			else
			{
				footerOptions = new FooterOptions();
			}

			//Hiding navigation when not in ASAP mode
			if (!asapMode)
			{
				footerOptions.showPanicButtonsNavigation = false;
				footerOptions.showNavigationTabs = false;
			}

			setUpFooter(footerOptions);
		}



		void setUpFooter(FooterOptions footerOptions)
		{
			if (footerOptions.showPanicButtonsNavigation)
			{
				btnPanicButtons.setVisibility(View.VISIBLE);
			}
			else
			{
				btnPanicButtons.setVisibility(View.GONE);
			}

			if (footerOptions.showNavigationTabs)
			{
				llTabContainer.setVisibility(View.VISIBLE);
			}
			else
			{
				llTabContainer.setVisibility(View.GONE);
			}
		}

	}



	/**
	 * Used for keeping track of fragment changes in the content container
	 * Updates the footer and header to reflect options given by each sub fragment implementing the defined interfaces
	 */
	private class BackStackChangeListener implements FragmentManager.OnBackStackChangedListener, Runnable
	{
		private Handler handler;

		@Override
		public void onBackStackChanged()
		{
			//Postponing the run to occur after the back stack change has finished
			if (handler == null)
			{
				// Several back stack changes in one pass post only one run, because the handler
				// stays non-null until run() clears it. The header and footer are rebuilt once,
				// after the transaction has settled and the new content fragment can be found.
				handler = new Handler();
				handler.post(this);
			}
		}



		@Override
		public void run()
		{
			headerController.setUpHeader();
			footerController.setUpFooter();

			//Making sure highlighted tab header is properly updated if returning to the root fragment
			if (getChildFragmentManager().getBackStackEntryCount() == 0)
			{
				// Back at the root nothing is tab-selected, so the highlight is cleared to match.
				tabManager.setTabSelected(null);
			}

			// Clearing the handler here lets the next back stack change schedule a fresh update.
			handler = null;
		}
	}



	/**
	 * Callback for keeping track of number of unread messages
	 */
	private class MessagesCountUpdater implements MessagesTracker.Callback
	{
		@Override
		public void onNewMessagesReceived(ArrayList<com.privonix.touch.android.api.volo.apimodels.Message> messages)
		{
			// The count is recomputed from the full list on each update, replacing any local
			// decrements made since.
			unreadMessageCount = 0;
			for (com.privonix.touch.android.api.volo.apimodels.Message msg : messages)
			{
				if (!msg.read)
				{
					unreadMessageCount ++;
				}
			}

			setUnreadMessageCount(unreadMessageCount);
		}



		@Override
		public Context onFailure(Throwable throwable)
		{
			return null;
		}
	}



	/**
	 * Allows showing of new messages to user as soon as they arrive
	 */
	private class FcmPushCallback implements FcmNotifier.Callback, InfoSnackBar.Callback
	{
		@Override
		public void onFcmPushReceived(PushNotification pushNotification)
		{
			// Live chat pushes are skipped here; live chat messages get their own notification bar
			// through the chat tracker.
			if (pushNotification.liveChatConversationId != 0) {return;}
			InfoSnackBar.schedulePendingShow(pushNotification.content, this);
		}



		@Override
		public void onBarClicked()
		{
			View currentTab = tabManager.getCurrentSelectedTab();

			if (currentTab != null && currentTab.getId() == R.id.tab_messages)
			{
				// If the messages tab is already selected, popping inclusively from entry 1 drops
				// any message detail screens and returns to the messages list.
				getChildFragmentManager().popBackStack(1, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			else
			{
				tabManager.setTabSelected(R.id.tab_messages);
			}
		}
	}



	private class AccountFragmentCallback implements AccountFragment.Callback
	{
		@Override
		public void editRequested(User user)
		{
			AccountEditFragment accountEditFragment = new AccountEditFragment();
			accountEditFragment.set(user, new AccountEditFragmentCallback());
			FragmentUtils.showFragment(getChildFragmentManager(), accountEditFragment, R.id.contentContainer, true, false);
		}
	}


	private class AccountEditFragmentCallback implements AccountEditFragment.Callback
	{
		@Override
		public void onUserInfoSet()
		{
			getChildFragmentManager().popBackStack();
		}



		@Override
		public void cancelRequested()
		{
			getChildFragmentManager().popBackStack();
		}
	}



	private class MessagesFragmentCallback implements MessagesFragment.Callback
	{
		@Override
		public void onMessageSelected(com.privonix.touch.android.api.volo.apimodels.Message msg)
		{
			if (msg.isWebSurvey())
			{
				//The message is handled as a web survey with browser fragment
				BrowserFragment messageDetailsFragment = BrowserFragment.createInstance(new BrowserFragment.ContentSource(msg), new MessageDetailsFragmentCallback());
				FragmentUtils.showFragment(getChildFragmentManager(), messageDetailsFragment, R.id.contentContainer, true, false);
			}
			else
			{
				//Displaying message screen
				MessageDetailsFragment messageDetailsFragment = new MessageDetailsFragment();
				messageDetailsFragment.set(msg);
				messageDetailsFragment.set(new MessageDetailsFragmentCallback());
				FragmentUtils.showFragment(getChildFragmentManager(), messageDetailsFragment, R.id.contentContainer, true, false);
			}
		}



		@Override
		public void onCalendarSelected()
		{
			CalendarFragment calendarFragment = new CalendarFragment();
			calendarFragment.set(new CalendarFragmentCallback());
			FragmentUtils.showFragment(getChildFragmentManager(), calendarFragment, R.id.contentContainer, true, false);
		}



		@Override
		public void onAccountSelected()
		{
			tabManager.setTabSelected(R.id.tab_account);
		}



		@Override
		public void onQMSelected()
		{
			new QmFragmentController(new QmFragmentControllerCallback()).show();
		}
	}



	private class CalendarFragmentCallback implements CalendarFragment.Callback
	{
		@Override
		public void onMessageSelected(com.privonix.touch.android.api.volo.apimodels.Message msg)
		{
			if (msg.isWebSurvey())
			{
				//The message is handled as a web survey with browser fragment
				BrowserFragment messageDetailsFragment = BrowserFragment.createInstance(new BrowserFragment.ContentSource(msg), new MessageDetailsFragmentCallback());
				FragmentUtils.showFragment(getChildFragmentManager(), messageDetailsFragment, R.id.contentContainer, true, false);
			}
			else
			{
				MessageDetailsFragment messageDetailsFragment = new MessageDetailsFragment();
				messageDetailsFragment.set(msg);
				messageDetailsFragment.set(new MessageDetailsFragmentCallback());
				FragmentUtils.showFragment(getChildFragmentManager(), messageDetailsFragment, R.id.contentContainer, true, false);
			}
		}
	}



	private class MessageDetailsFragmentCallback implements MessageDetailsFragment.Callback, BrowserFragment.Callback
	{
		@Override
		public void onMessageRead(com.privonix.touch.android.api.volo.apimodels.Message msg)
		{
			// Decrements only for messages not yet marked read, so reopening a read message leaves
			// the count unchanged.
			if (!msg.read)
			{
				msg.read = true;
				unreadMessageCount --;
				setUnreadMessageCount(unreadMessageCount);
			}
		}



		@Override
		public void goToPanicOptions()
		{
			//Making sure if currently in some other panic fragment, we navigate back to panic fragment
			FragmentUtils.popBackStack(getChildFragmentManager(), 0);
		}
	}



	private class MapFragmentCallback implements MapFragment.Callback
	{
		@Override
		public void liveChatRequested(ArrayList<Member> members)
		{
			//Translating members to memberIds
			ArrayList<Integer> memberIds = new ArrayList<>();
			for (Member member : members)
			{
				memberIds.add(member.recordId);
			}
			liveChatNavigator.showChatFragment(memberIds);
		}



		@Override
		public void qmRequested(ArrayList<Member> recipients)
		{
			QmFragmentController qmFragmentController = new QmFragmentController(new QmFragmentControllerCallback());
			qmFragmentController.setRecipients(recipients);
			qmFragmentController.show();
		}
	}



	private class QmFragmentControllerCallback implements QmFragmentController.Callback
	{
		@Override
		public void showFragment(BaseFragment fragment)
		{
			FragmentUtils.showFragment(getChildFragmentManager(), fragment, R.id.contentContainer, true, false);
		}



		@Override
		public void popBackStack()
		{
			getChildFragmentManager().popBackStack();
		}



		@Override
		public void navigateToPanicButtons()
		{
			//Making sure if currently in some other panic fragment, we navigate back to panic fragment
			FragmentUtils.popBackStack(getChildFragmentManager(), 0);
		}
	}



	private class ActiveEventsCallback implements ActiveEventTracker.Callback
	{
		boolean criticalEventDialogShowed;
		Boolean wasInCriticalGeofence;


		@Override
		public void onNewEventsReceived()
		{
			//Prompting user to silence device
			BasicPrompts.checkAndPromptToSilenceDevice(getFragmentManager());

			// The header is rebuilt on the first update after resume (null) and whenever critical
			// geofence membership flips, since the check-in button depends on the critical event
			// state.
			if	(	wasInCriticalGeofence == null
				||	wasInCriticalGeofence != ActiveEventTracker.getInstance().isInCriticalGeofence()
				)
			{
				headerController.setUpHeader();
			}

			if (ActiveEventTracker.getInstance().isInCriticalEvent())
			{
				//Properly checking in on the user
				if (!criticalEventDialogShowed)
				{
					boolean active = BaseDialogFragment.DialogTracker.getInstance().wasDialogRecentlyActive(CheckInPromptDialog.class);

					if (!active)
					{
						active = BaseDialogFragment.DialogTracker.getInstance().wasDialogRecentlyActive(CriticalEventDialog.class);
					}

					if (!active)
					{
						// Geofences are refreshed before choosing which dialog to show, so the
						// in-geofence check uses current data.
						GeofencesGetter.getInstance().getUpToDateGeofences(new CriticalDialogStarter(), false);
					}

				}
				// The flag is set even when no dialog was started because one was recently active.
				// This stops a prompt from reappearing on every tracker update for the same
				// critical event.
				criticalEventDialogShowed = true;
			}
			else
			{
				// Leaving the critical event re-arms the prompt for the next one.
				criticalEventDialogShowed = false;
			}

			wasInCriticalGeofence = ActiveEventTracker.getInstance().isInCriticalGeofence();

		}



		@Override
		public BaseActivity onResolutionRequired()
		{
			// Returns null once the view is gone, so no resolution is attempted on a detached
			// fragment.
			if (rootView != null)
			{
				return (BaseActivity) getActivity();
			}
			return null;
		}



		private class CriticalEventDialogCallback implements CheckInPromptDialog.Callback, CriticalEventDialog.Callback
		{
			@Override
			public void checkInRequested()
			{
				CheckInDialogFragment.show(getChildFragmentManager());
			}



			@Override
			public void showAlertOnMap(ActiveEvent activeEvent)
			{
				BaseDialogFragment.DialogTracker.getInstance().dismissAll((BaseActivity) getActivity());

				activeEventToMoveTo = activeEvent;
				tabManager.setTabSelected(R.id.tab_map);
			}



			@Override
			public void showUserOnMap(Member user)
			{
				BaseDialogFragment.DialogTracker.getInstance().dismissAll((BaseActivity) getActivity());

				userToMoveToOnMap = user;
				tabManager.setTabSelected(R.id.tab_map);
			}
		}



		private class CriticalDialogStarter implements GeofencesGetter.Callback
		{
			@Override
			public void onLocationsReceived(ArrayList<MapObject> locations, ArrayList<MapObject> geofences)
			{
				// The geofence reply can arrive after the view is gone; showing dialogs then would
				// target a dead fragment.
				if (rootView == null) { return; }

				// The critical event may have ended while geofences were loading.
				if (!ActiveEventTracker.getInstance().isInCriticalEvent()) { return; }

				//Notifying user of active event
				if (ActiveEventTracker.getInstance().isInCriticalGeofence())
				{
					//If inside a critical event geofence show user prompt to check in
					ActiveEvent activeEvent = ActiveEventTracker.getInstance().getCriticalEventInCurrentGeofence();
					CheckInPromptDialog.show(getChildFragmentManager(), R.id.container, activeEvent, new CriticalEventDialogCallback());
				}
				else
				{
					//Showing the first critical event found
					ActiveEvent activeEvent = ActiveEventTracker.getInstance().getCriticalEvents().get(0);
					boolean multipleEvents = ActiveEventTracker.getInstance().getCriticalEvents().size() > 1;
					CriticalEventDialog.show(getChildFragmentManager(), R.id.container, activeEvent, multipleEvents, new CriticalEventDialogCallback());
				}
			}



			@Override
			public Context resolutionRequired()
			{
				if (rootView != null)
				{
					return getContext();
				}
				return null;
			}
		}
	}



	/**
	 * Controls which fragment is currently displayed in the content container
	 */
	private class TabContentManager implements TabManager.Callback
	{
		@Override
		public void onTabSelected(View selectedTab, boolean getSaved)
		{
			// A null tab, as passed when returning to the root, only clears the selection and
			// changes no content.
			if (selectedTab == null) { return; }
			FragmentManager fragmentManager = getChildFragmentManager();

			BaseFragment currentFragment = FragmentUtils.findFragment(fragmentManager, R.id.contentContainer);

			BaseFragment newFragment = null;
			switch (selectedTab.getId())
			{
				case R.id.tab_messages:
					MessagesFragment messagesFragment = new MessagesFragment();
					messagesFragment.set(new MessagesFragmentCallback());
					newFragment = messagesFragment;
					break;

				case R.id.tab_account:
					AccountFragment accountFragment = new AccountFragment();
					accountFragment.setCallback(new AccountFragmentCallback());
					newFragment = accountFragment;
					break;

				case R.id.tab_map:

					MapFragment mapFragment;
					if (currentFragment instanceof MapFragment)
					{
						mapFragment = (MapFragment) currentFragment;
						newFragment = mapFragment;
					}
					else
					{
						mapFragment = new MapFragment();
						mapFragment.setCallback(new MapFragmentCallback());
						newFragment = mapFragment;
					}

					// A pending alert location takes priority over a pending user, and each target
					// is consumed once so later map selections do not jump again.
					if (activeEventToMoveTo != null)
					{
						mapFragment.moveToPanicLocation(activeEventToMoveTo);
						activeEventToMoveTo = null;
					}
					else if (userToMoveToOnMap != null)
					{
						mapFragment.moveToUser(userToMoveToOnMap.recordId);
						userToMoveToOnMap = null;
					}
					break;

				case R.id.tab_privacy:
					newFragment = new PrivacyFragment();
					break;

				case R.id.tab_liveChat:
					ChatListFragment chatListFragment = new ChatListFragment();
					chatListFragment.set(liveChatNavigator);
					newFragment = chatListFragment;
					break;
			}

			// A tab whose fragment class is already in the container does nothing, apart from map
			// moves applied above to the existing map fragment.
			if	(	newFragment != null
				&&	(	currentFragment == null
					||	!Utils.areObjectsEqual(newFragment.getClass(), currentFragment.getClass())
					)
				)
			{
				//Adding new fragment to backstack, which will replace the current fragment
				FragmentUtils.TransactionParams params = new FragmentUtils.TransactionParams(fragmentManager, newFragment, R.id.contentContainer);
				// Each tab is shown at stack index 0, replacing whatever sub-navigation was open
				// under the previous tab.
				params.stackIndex = 0;
				params.addToBackStack = true;

				FragmentUtils.showFragment(params);
			}
		}
	}



	private class UnreadChatIndicationController implements ChatTracker.Callback
	{
		void setUpIndicator()
		{
			for (Conversation conversation : ChatTracker.getInstance().getCurrentConversations())
			{
				if (!conversation.isRead())
				{
					unreadChatIndicator.setVisibility(View.VISIBLE);
					return;
				}
			}

			unreadChatIndicator.setVisibility(View.INVISIBLE);
		}



		@Override
		public Context onResolutionRequired()
		{
			// Unlike the other resolution callbacks, this returns the context without checking
			// whether the view exists.
			return getContext();
		}



		@Override
		public void allConversationsReceived(boolean fromCache)
		{
			setUpIndicator();
		}



		@Override
		public void onNewChatMessage(Message msg)
		{
			// No bar or indicator refresh for messages in the conversation currently open on
			// screen.
			if (ChatFragment.Tracker.getInstance().getActiveConversationId() != msg.conversation_id)
			{
				setUpIndicator();
				liveChatNotificationBarHandler.show(msg);
			}
		}



		@Override
		public void onTypingStart(Typing typing)
		{
		}



		@Override
		public void onTypingStop(Typing typing)
		{
		}



		@Override
		public void onReadStatusChanged()
		{
			setUpIndicator();
		}



		@Override
		@SuppressWarnings("ConstantConditions")
		public void newConversationReceived(Conversation conversation, boolean received)
		{
			//Not showing the notification bar for the conversation that is currently open
			if (ChatFragment.Tracker.getInstance().getActiveConversationId() == conversation.conversation_id) {return;}

			//Not showing bar if we received a package with last_message being sent my the current user
			if (conversation.last_message.sender_id == GlobalData.getInstance().getLoginData().recordID) {return;}

			setUpIndicator();

			liveChatNotificationBarHandler.show(conversation.last_message);
		}
	}



	private class LiveChatNotificationBarHandler implements LiveChatSnackBar.Callback
	{
		void show(Message msg)
		{
			LiveChatSnackBar.schedulePendingShow(new LiveChatSnackBar.Params(msg, this));
		}


		@Override
		public void onBarClicked(Message msg, Member author)
		{
			//Checking if the conversation differs from the one active
			if (ChatFragment.Tracker.getInstance().getActiveConversationId() == msg.conversation_id) {return;}

			//If the chat list is currently shown, navigate directly to the conversation
			BaseFragment fragment = FragmentUtils.findFragment(getChildFragmentManager(), R.id.contentContainer);
			// Exact class match: only when the chat list itself is on screen is the chat opened
			// directly above it.
			if (fragment != null && fragment.getClass() == ChatListFragment.class)
			{
				liveChatNavigator.showChatFragment(msg.conversation_id);
			}
			else
			{
				//Otherwise remember the conversation and navigate to the chat list
				Navigations.getInsatnce().liveChatConversationId = msg.conversation_id;

				tabManager.setTabSelected(R.id.tab_liveChat);
			}
		}



		@Override
		public Context needResolution()
		{
			if (rootView != null)
			{
				return getContext();
			}
			return null;
		}
	}



	private class LiveChatNavigator implements ChatListFragment.Callback, ChatMemberSelectionFragment.Callback, ChatFragment.Callback
	{
		@Override
		public void newConversationRequested()
		{
			ChatMemberSelectionFragment chatMemberSelectionFragment = new ChatMemberSelectionFragment();
			chatMemberSelectionFragment.set(this);

			FragmentUtils.showFragment(getChildFragmentManager(), chatMemberSelectionFragment, R.id.contentContainer, true, false);
		}



		@Override
		public void conversationSelected(ConversationItem conversation)
		{
			showChatFragment(conversation.conversationId);
		}



		void showChatFragment(int conversationId)
		{
			ChatFragment chatFragment = new ChatFragment();
			chatFragment.setConversationId(conversationId);
			chatFragment.setCallback(this);

			FragmentUtils.showFragment(getChildFragmentManager(), chatFragment, R.id.contentContainer, true, false);
		}



		void showChatFragment(ArrayList<Integer> memberIds)
		{
			ChatFragment chatFragment = new ChatFragment();
			chatFragment.setMemberIds(memberIds);
			chatFragment.setCallback(this);

			FragmentUtils.showFragment(getChildFragmentManager(), chatFragment, R.id.contentContainer, true, false);
		}



		@Override
		public void onConversationCreated(int conversationId, ArrayList<Member> members)
		{
			ChatFragment chatFragment = new ChatFragment();
			chatFragment.setConversationId(conversationId);
			chatFragment.setCallback(this);

			FragmentUtils.TransactionParams params = new FragmentUtils.TransactionParams(getChildFragmentManager(), chatFragment, R.id.contentContainer);
			params.addToBackStack = true;
			// The new chat goes at stack index 1, so the member selection screen is replaced by
			// the conversation and back returns to the chat list.
			params.stackIndex = 1;

			FragmentUtils.showFragment(params);
		}



		@Override
		public void navigateToPanicButtons()
		{
			FragmentUtils.popBackStack(getChildFragmentManager(), 0);
		}
	}



	private class DefaultHeaderBackButton extends HeaderBackButton
	{
		@Override
		public void onClick()
		{
			getChildFragmentManager().popBackStack();
		}
	}

}
