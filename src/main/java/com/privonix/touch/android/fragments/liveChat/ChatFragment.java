/*
 * A chat screen that shows one conversation's messages, a horizontal strip of its members and
 * typing indicators, and sends new messages. It is opened either with a conversation id or with a
 * list of member ids. In member-id mode conversationId is -1, and the tracked conversations are
 * searched for one with exactly those users; if none is found, the first send creates one. The
 * message list is built from messages fetched from the server plus this conversation's pending and
 * failed sends in ChatMessageSender. Live messages and typing events arrive through
 * MessagingHandler, which is registered in onViewCreated and removed in onDestroyView. The Tracker
 * singleton publishes which conversation is on screen while the fragment is resumed.
 */
package com.privonix.touch.android.fragments.liveChat;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.Navigations;
import com.privonix.touch.android.R;
import com.privonix.touch.android.activityes.BaseActivity;
import com.privonix.touch.android.adapters.ChatMessageAdapter;
import com.privonix.touch.android.adapters.Members2Adapter;
import com.privonix.touch.android.adapters.viewHolders.BaseViewHolder;
import com.privonix.touch.android.adapters.viewHolders.ChatMessageViewHolder;
import com.privonix.touch.android.api.volo.UserDataGetter;
import com.privonix.touch.android.api.volo.UserDetailsGetter;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo.apimodels.UserDetails;
import com.privonix.touch.android.api.volo_chat.ChatConversationCreator;
import com.privonix.touch.android.api.volo_chat.ChatMessageSender;
import com.privonix.touch.android.api.volo_chat.ChatTracker;
import com.privonix.touch.android.api.volo_chat.LiveChatRequestHandler;
import com.privonix.touch.android.api.volo_chat.MessagingSocketHandler;
import com.privonix.touch.android.api.volo_chat.apimodels.Conversation;
import com.privonix.touch.android.api.volo_chat.apimodels.Message;
import com.privonix.touch.android.api.volo_chat.apimodels.Typing;
import com.privonix.touch.android.fragmentExtras.HeaderPanicButton;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.fragments.MainFragment;
import com.privonix.touch.android.utils.KeyboardPopupListener;
import com.privonix.touch.android.utils.Utils;

import java.util.ArrayList;

public class ChatFragment extends BaseFragment implements MainFragment.FooterOptionsProvider, MainFragment.HeaderOptionsProvider {

	/**
	 * Gap of 30 minutes in milliseconds (1,800,000) above which a message shows its timestamp.
	 */
	private static final int MESSAGE_TIME_INTERVAL = 30 * 60 * 1000;

	private KeyboardHandler keyboardHandler;
	private Callback clientCallback;
	private View btnSendMessage;
	private EditText edtMessage;
	private Members2Adapter membersAdapter;
	private ChatMessageAdapter messageAdapter;
	/**
	 * These lists are handed to the adapters in onCreate and only mutated in place afterwards, so
	 * replacing them would leave the adapters showing stale lists.
	 */
	private ArrayList<Member> members, typingMembers;
	private ArrayList<ChatMessageViewHolder.Data> messageItems;
	private RecyclerView rvMessages, rvMembers;
	private MessagingHandler messagingHandler;
	private MessageListScroller messageListScroller;

	/**
	 * memberIds comes from the caller in member-id mode, or from the found conversation in id
	 * mode; conversationId -1 means no conversation is known yet.
	 */
	private ArrayList<Integer> memberIds;
	private int conversationId;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An existing list is kept rather than replaced, because membersAdapter is built on this
		// same object.
		if(members == null)
			members = new ArrayList<>();
		messageItems = new ArrayList<>();
		typingMembers = new ArrayList<>();
		// The adapters outlive any one view: they are created once here and reattached each time
		// onCreateView builds a new view.
		messageAdapter = new ChatMessageAdapter(messageItems, typingMembers, new MessageAdapterCallback());
		membersAdapter = new Members2Adapter(members, false, null);
		messagingHandler = new MessagingHandler();
		keyboardHandler = new KeyboardHandler();
		messageListScroller = new MessageListScroller();
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chat, container, false);

		rvMessages = view.findViewById(R.id.rv_messages);
		rvMembers = view.findViewById(R.id.rv_members);
		edtMessage = view.findViewById(R.id.edt_message);
		btnSendMessage = view.findViewById(R.id.imv_sendMessage);

		rvMembers.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		rvMembers.setAdapter(membersAdapter);
		rvMessages.setLayoutManager(new LinearLayoutManager(getContext()));
		rvMessages.setAdapter(messageAdapter);

		btnSendMessage.setOnClickListener(messagingHandler);
		// The send button starts disabled and is enabled by the text watcher once the field holds
		// text.
		messagingHandler.attachToMessageEdt();

		return view;
	}



	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((BaseActivity) getActivity()).goWithSystemBar();
		// Any id other than -1 is looked up directly, including 0 when no setter was called.
		// Otherwise the member list is already known, so members are fetched at once and messages
		// only if a matching conversation exists.
		if(conversationId != -1) {
			getMembersByConversationId();
			LiveChatRequestHandler.getInstance().getMessages(conversationId, null, null, new MessagesCallback());
		}
		else {
			findConversationMatchingMembers();
			UserDataGetter.getInstance().getMembers(new MembersCallback(), memberIds);
		}
		// Registering here lets allConversationsReceived retry a lookup that found nothing because
		// the conversation list was not loaded yet.
		messagingHandler.start();
		keyboardHandler.startTracking();
	}


	public void onResume() {
		super.onResume();
		// Clears the navigation target once the screen it points to is showing.
		if(Navigations.getInsatnce().liveChatConversationId == conversationId)
			Navigations.getInsatnce().liveChatConversationId = 0;
		// Only a nonzero id is published; other code reads it through
		// Tracker.getActiveConversationId.
		if(conversationId != 0)
			Tracker.getInstance().activeConversationId = conversationId;
	}


	@Override
	public void onPause() {
		// A stop-typing event goes out before leaving, and the active id is reset to 0, meaning no
		// chat is on screen.
		messagingHandler.sendStopTyping();
		Tracker.getInstance().activeConversationId = 0;
		super.onPause();
	}


	@Override
	public void onDestroyView() {
		((BaseActivity) getActivity()).goFullScreen();
		// The adapters are reused if the view is recreated, so they are detached from these
		// RecyclerViews before the views are dropped.
		rvMembers.setLayoutManager(null);
		rvMembers.setAdapter(null);
		rvMessages.setLayoutManager(null);
		rvMessages.setAdapter(null);
		messagingHandler.stop();
		keyboardHandler.stop();
		super.onDestroyView();
	}



	/**
	 * True only when the last message's holder is laid out and its top, translation included, lies
	 * strictly inside the list. A top of exactly 0, or no holder at all, gives false.
	 */
	private boolean isLastMessageVisible() {
		int lastMessagePosition = messageItems.size() - 1;
		RecyclerView.ViewHolder viewHolder = rvMessages.findViewHolderForAdapterPosition(lastMessagePosition);
		if(viewHolder == null)
			return false;
		int itemTopInRV = (int) (viewHolder.itemView.getTop() + viewHolder.itemView.getTranslationY());
		return itemTopInRV > 0 && itemTopInRV < rvMessages.getHeight();
	}



	/**
	 * The item must already be in messageItems. The first item always shows its time. Example: the
	 * previous message is at 10:00 and this one at 10:31, a 31-minute gap, so the time is shown;
	 * an exact 30-minute gap hides it, because the test is strict.
	 */
	private void adjustTimeVisibility(ChatMessageViewHolder.Data item) {
		int itemIndex = messageItems.indexOf(item);
		if(itemIndex > 0) {
			ChatMessageViewHolder.Data previousMessage = messageItems.get(itemIndex - 1);
			boolean sufficientTimePassed = item.message.create_time.getTime() - previousMessage.message.create_time.getTime() > MESSAGE_TIME_INTERVAL;
			if(sufficientTimePassed)
				item.showTime = true;
			else
				item.showTime = false;
		}
		else
			item.showTime = true;
	}



	@Override
	public MainFragment.FooterOptions getFooterOptions() {
		MainFragment.FooterOptions fragmentOptionsData = new MainFragment.FooterOptions();

		fragmentOptionsData.showPanicButtonsNavigation = false;
		fragmentOptionsData.showNavigationTabs = false;
		return fragmentOptionsData;
	}



	/**
	 * The panic button is added only when no user details are saved or the saved user is ASAP.
	 */
	@Override
	public MainFragment.HeaderOptions getHeaderOptions() {
		MainFragment.HeaderOptions options = new MainFragment.HeaderOptions();
		UserDetails userDetails = UserDetailsGetter.getSavedUserDetails();
		if(userDetails != null && !userDetails.isASAP)
			return options;
		options.rightButton = new HeaderPanicButton() {
			@Override
			public void onClick() {
				clientCallback.navigateToPanicButtons();
			}
		};
		return options;
	}



	/**
	 * A match needs the same size and all ids present, so the order of ids doesn't matter. Only
	 * the first match is used. With no match, conversationId stays -1.
	 */
	private void findConversationMatchingMembers() {
		for(Conversation conversation : ChatTracker.getInstance().getCurrentConversations())
			if(conversation.user_ids.size() == memberIds.size() && conversation.user_ids.containsAll(memberIds)) {
				conversationId = conversation.conversation_id;
				LiveChatRequestHandler.getInstance().getMessages(conversationId, null, null, new MessagesCallback());
				break;
			}
	}



	/**
	 * memberIds becomes the conversation's own list. If the id isn't found, memberIds stays null
	 * and allConversationsReceived tries again later.
	 */
	private void getMembersByConversationId() {
		for(Conversation conversation : ChatTracker.getInstance().getCurrentConversations())
			if(conversation.conversation_id == conversationId) {
				memberIds = conversation.user_ids;
				UserDataGetter.getInstance().getMembers(new MembersCallback(), memberIds);
				break;
			}
	}



	/**
	 * A lazily created singleton. Only ChatFragment writes activeConversationId, through the outer
	 * class's access to the private field; the value 0 means no chat is shown.
	 */
	public static class Tracker {

		private static Tracker instance;
		private int activeConversationId;


		public static Tracker getInstance() {
			if(instance == null)
				instance = new Tracker();
			return instance;
		}


		private Tracker() { }


		public int getActiveConversationId() {
			return activeConversationId;
		}
	}



	private class MembersCallback implements UserDataGetter.Callback {

		@Override
		public void onMembersReceived(ArrayList<Member> members) {
			// A null rootView means the view is gone, so the result is dropped.
			if(rootView != null) {
				// The list is rebuilt in memberIds order, not in response order. Ids with no
				// returned member are skipped.
				ChatFragment.this.members.clear();
				for(Integer memberId : memberIds)
					for(Member member : members)
						if(memberId == member.recordId) {
							ChatFragment.this.members.add(member);
							break;
						}
				membersAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onTaskStarted() {
			if(rootView != null)
				waitingDialog.show();
		}

		@Override
		public void onTaskFinished() {
			if(rootView != null)
				waitingDialog.dismiss();
		}

		@Override
		public Context resolutionRequired() {
			return rootView != null ? getContext() : null;
		}
	}



	private class MessagesCallback extends LiveChatRequestHandler.SimpleRequestCallback<ArrayList<Message>, Void> {

		MessagesCallback() {
			super(ChatFragment.this);
		}

		@Override
		public boolean onResponse(ArrayList<Message> result, int statusCode, boolean cached, Void o) {
			super.onResponse(result, statusCode, cached, o);
			if(result == null)
				return false;
			if(rootView != null) {
				// The order of steps matters. Server messages get time flags first, then pending
				// sends are appended, then name flags are set over both. Failed sends come last,
				// marked with an error and left without name or time flags.
				messageItems.clear();
				for(Message message : result) {
					ChatMessageViewHolder.Data item = new ChatMessageViewHolder.Data(message);
					messageItems.add(item);
					adjustTimeVisibility(item);
				}

				for(Message message : ChatMessageSender.getInstance().getPendingMessages()) {
					if(message.conversation_id == conversationId) {
						messageItems.add(new ChatMessageViewHolder.Data(message));
					}
				}

				// Only other people's messages get a name flag, set when the sender differs from
				// the item above. Example: senders A, A, B give true, false, true.
				for(int i = 0; i < messageItems.size(); i++) {
					ChatMessageViewHolder.Data message = messageItems.get(i);
					if(message.message.sender_id != GlobalData.getInstance().getLoginData().recordID)
						if(i != 0) {
							ChatMessageViewHolder.Data previousMessage = messageItems.get(i - 1);
							message.showUserName = previousMessage.message.sender_id != message.message.sender_id;
						}
						else
							message.showUserName = true;
				}

				for(Message message : ChatMessageSender.getInstance().getUnsuccessfulSends()) {
					if(message.conversation_id == conversationId) {
						ChatMessageViewHolder.Data item = new ChatMessageViewHolder.Data(message);
						item.showError = true;
						messageItems.add(item);
					}
				}

				messageAdapter.notifyDataSetChanged();
				rvMessages.scrollToPosition(messageAdapter.getItemCount() - 1);
				// Only the server's last message is marked read, not a pending or failed local
				// one. By this point result is non-null, and an empty list marks nothing.
				if(!result.isEmpty())
					ChatTracker.getInstance().markAsRead(result.get(result.size() - 1));
			}
			return true;
		}
	}



	/**
	 * Handles sending, live incoming messages, typing events and send failures for the screen.
	 * start and stop must be paired so the registrations with ChatTracker and ChatMessageSender
	 * are undone.
	 */
	private class MessagingHandler implements View.OnClickListener, ChatMessageSender.Callback, ChatTracker.Callback {

		private TypingStatusUpdateHandler typingStatusUpdateHandler;


		MessagingHandler() {
			typingStatusUpdateHandler = new TypingStatusUpdateHandler();
		}


		void attachToMessageEdt() {
			edtMessage.addTextChangedListener(typingStatusUpdateHandler);
			btnSendMessage.setEnabled(false);
		}


		void start() {
			ChatTracker.getInstance().register(this);
			ChatMessageSender.getInstance().attach(this);
		}


		void sendStopTyping() {
			typingStatusUpdateHandler.sendStopTyping();
		}


		void stop() {
			typingStatusUpdateHandler.sendStopTyping();
			ChatTracker.getInstance().unRegister(this);
			ChatMessageSender.getInstance().detach(this);
		}


		@Override
		public void onClick(View v) {
			typingStatusUpdateHandler.sendStopTyping();
			String text = edtMessage.getText().toString();
			if(conversationId != -1) {
				Message message = Message.createAsToSend(conversationId, text);
				ChatMessageSender.getInstance().send(message);
				ChatMessageViewHolder.Data addedItem = new ChatMessageViewHolder.Data(message);
				messageItems.add(addedItem);
				adjustTimeVisibility(addedItem);
				messageAdapter.notifyMessageInserted();
				messageListScroller.smoothScrollToBottom();
			}
			else
				new ChatConversationCreator(new ConversationCreationCallback()).createMessage(text, members);
			edtMessage.setText("");
		}


		@Override
		public Context onResolutionRequired() {
			return getContext();
		}


		@Override
		public void onNewChatMessage(Message message) {
			// Nothing is shown before a conversation exists. Own messages are skipped here because
			// onClick already added them locally.
			if(conversationId == -1)
				return;
			if(message.conversation_id != conversationId || message.sender_id == GlobalData.getInstance().getLoginData().recordID)
				return;
			ChatMessageViewHolder.Data item = new ChatMessageViewHolder.Data(message);
			// The name is shown when the list is empty or when the last item came from a different
			// sender.
			if(messageItems.size() == 0)
				item.showUserName = true;
			else
				item.showUserName = messageItems.get(messageItems.size() - 1).message.sender_id != item.message.sender_id;
			messageItems.add(item);
			adjustTimeVisibility(item);
			messageAdapter.notifyMessageInserted();
			messageListScroller.smoothScrollToBottom();
			// Marked read because it is now on screen.
			ChatTracker.getInstance().markAsRead(message);
		}


		@Override
		public void onTypingStart(Typing typing) {
			if(typing.conversation_id != conversationId)
				return;
			// Only users already in members are shown as typing, so an event that arrives before
			// the members load is dropped.
			for(Member member : members)
				if(member.recordId == typing.user_id) {
					typingMembers.add(member);
					messageAdapter.notifyTypingUserInserted();
					if(isLastMessageVisible())
						messageListScroller.smoothScrollToBottom();
					break;
				}
		}


		@Override
		public void onTypingStop(Typing typing) {
			if(typing.conversation_id != conversationId)
				return;
			// The loop breaks right after removing, because continuing a for-each over the list it
			// just changed would throw ConcurrentModificationException. The index is kept for the
			// adapter notification.
			for(Member member : typingMembers)
				if(member.recordId == typing.user_id) {
					int index = typingMembers.indexOf(member);
					typingMembers.remove(index);
					messageAdapter.notifyTypingUserRemoved(index);
					break;
				}
		}


		@Override
		public void onReadStatusChanged() { }



		/**
		 * Retries whichever lookup is still unresolved once the conversation list arrives.
		 */
		public void allConversationsReceived(boolean successful) {
			if(conversationId == -1)
				findConversationMatchingMembers();
			else if(memberIds == null)
				getMembersByConversationId();
		}


		@Override
		public void newConversationReceived(Conversation conversation, boolean hasUnreadFlag) { }


		@Override
		public void messageSent(Message message) { }


		@Override
		public void messageSendFailed(Message message) {
			// Matching is by reference, so only the exact Message instance held in the list is
			// flagged.
			for(int i = messageItems.size() - 1; i >= 0; i--) {
				ChatMessageViewHolder.Data item = messageItems.get(i);
				if(item.message == message) {
					item.showError = true;
					messageAdapter.notifyMessageItemChanged(i);
				}
			}
		}



		/**
		 * Sends typing start and stop over the socket, and stops automatically after 30 seconds
		 * with no edits.
		 */
		private class TypingStatusUpdateHandler implements TextWatcher, Runnable {

			private Handler handler = new Handler();
			private boolean isCurrentlyTyping;


			/**
			 * A stop goes out only if a start was sent. In member-id mode only the flag is reset.
			 */
			void sendStopTyping() {
				if(isCurrentlyTyping) {
					if(conversationId != -1)
						MessagingSocketHandler.getInstance().sendTypingStopped(conversationId);
					isCurrentlyTyping = false;
				}
			}


			@Override
			public void run() {
				sendStopTyping();
			}


			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }



			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {


			}



			@Override
			public void afterTextChanged(Editable s) {
				btnSendMessage.setEnabled(!edtMessage.getText().toString().isEmpty());
				if(conversationId != -1) {
					// A start is sent once per burst of typing, not on every keystroke.
					if(!isCurrentlyTyping && !edtMessage.getText().toString().isEmpty()) {
						MessagingSocketHandler.getInstance().sendTypingStarted(conversationId);
						isCurrentlyTyping = true;
					}
					else if(edtMessage.getText().toString().isEmpty())
						sendStopTyping();
				}
				// The 30-second timer restarts on each edit, so typing that pauses for 30 seconds
				// runs run(), which sends a stop.
				handler.removeCallbacks(this);
				handler.postDelayed(this, 30_000);
			}

		}


		/**
		 * Receives the result of creating a conversation from the first message sent in member-id
		 * mode.
		 */
		private class ConversationCreationCallback implements ChatConversationCreator.Callback {
			@Override
			public boolean onTaskStarted() {
				if(rootView != null) {
					waitingDialog.show();
					return true;
				}
				return false;
			}
			@Override
			public void onTaskFinished() {
				if(rootView != null)
					waitingDialog.dismiss();
			}
			@Override
			public void onConversationCreated(Conversation conversation) {
				// The id is kept even when the view is gone, which ends member-id mode for later
				// sends.
				conversationId = conversation.conversation_id;
				if(rootView != null) {
					// Published only when resumed, matching what onResume and onPause do.
					if(isResumed())
						Tracker.getInstance().activeConversationId = conversationId;
					// The conversation's last message is shown as the just-sent message.
					ChatMessageViewHolder.Data addedItem = new ChatMessageViewHolder.Data(conversation.last_message);
					messageItems.add(addedItem);
					adjustTimeVisibility(addedItem);
					messageAdapter.notifyMessageInserted();
					messageListScroller.smoothScrollToBottom();
				}
			}
			@Override
			public Context onFailure() {
				if(rootView != null)
					return getContext();
				return null;
			}
		}


	}



	private class MessageAdapterCallback implements ChatMessageAdapter.Callback {

		@Override
		public void onErrorClicked(ChatMessageViewHolder.Data item) {
			item.showError = false;
			int index = messageItems.indexOf(item);
			messageAdapter.notifyMessageItemChanged(index);
			ChatMessageSender.getInstance().send(item.message);
		}

	}



	/**
	 * Each request removes the earlier queued post, so several requests made in one pass end in a
	 * single scroll.
	 */
	private class MessageListScroller implements Runnable {

		private Handler handler = new Handler();

		private void smoothScrollToBottom() {
			handler.removeCallbacks(this);
			handler.post(this);
		}


		@Override
		public void run() {
			if(rootView != null)
				rvMessages.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
		}

	}



	/**
	 * While the keyboard is up, this tracks how far the list has scrolled up from the bottom and
	 * hides the keyboard past a threshold.
	 */
	private class KeyboardHandler extends RecyclerView.OnScrollListener implements KeyboardPopupListener.Callback {

		private boolean keyboardShown;
		private KeyboardPopupListener keyboardPopupListener;
		private int scrolledY;
		/**
		 * Negative because scrolling toward older messages gives negative dy values.
		 */
		private final int scrollThreshold = -Utils.getPixelSize(200);


		KeyboardHandler() {
			keyboardPopupListener = new KeyboardPopupListener(this);
		}


		void startTracking() {
			keyboardPopupListener.startTracking(rootView);
			rvMessages.addOnScrollListener(this);
		}


		void stop() {
			keyboardPopupListener.release();
			rvMessages.removeOnScrollListener(this);
		}


		@Override
		public void keyboardVisibilityChanged(boolean visible) {
			keyboardShown = visible;
			if(visible) {
				// Counting restarts from the bottom, where the list is scrolled when the keyboard
				// opens.
				scrolledY = 0;
				messageListScroller.smoothScrollToBottom();
			}
		}


		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			// When scrolling stops, scrolledY is recomputed from the layout. Example: a list 1000
			// tall whose last item ends at 1300 gives -300. If the last item isn't laid out, the
			// running total is kept.
			if(keyboardShown && newState == RecyclerView.SCROLL_STATE_IDLE) {
				BaseViewHolder lastItem = (BaseViewHolder) rvMessages.findViewHolderForAdapterPosition(messageAdapter.getItemCount() - 1);
				if(lastItem != null)
					scrolledY = rvMessages.getHeight() - lastItem.itemView.getBottom();
			}
		}


		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			if(keyboardShown) {
				// Scrolling up adds negative dy. Once the total falls below the threshold, the
				// keyboard is hidden.
				scrolledY = scrolledY + dy;
				if(scrolledY < scrollThreshold)
					Utils.hideKeyboard(edtMessage);
			}
		}

	}



	/**
	 * Call this before the view is created; it switches on member-id mode by setting the id to -1.
	 */
	public void setMemberIds(ArrayList<Integer> memberIds) {
		conversationId = -1;
		this.memberIds = memberIds;
	}


	/**
	 * Call this before the view is created, since onViewCreated branches on this id.
	 */
	public void setConversationId(int conversationId) {
		this.conversationId = conversationId;
	}


	public void setCallback(Callback callback) {
		clientCallback = callback;
	}





	/**
	 * Implemented by the host, which the header panic button uses to navigate.
	 */
	public interface Callback {
		void navigateToPanicButtons();
	}

}
