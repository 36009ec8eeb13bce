/*
 * Shows the user's live chat conversations as a searchable list and keeps that list in step with
 * ChatTracker events while the view exists. onViewCreated registers ConversationsTracker and loads
 * the list. The tracker gathers the user ids of the current conversations, and UserDataGetter
 * resolves them into members. ConversationItemsCreator then builds ConversationItems and either
 * opens a conversation requested through Navigations or fills the list. Two lists are kept:
 * conversations holds every item, and filteredConversations, the adapter's data, holds the ones
 * matching the search text. The host must call set(Callback) before any click or navigation match
 * reaches clientCallback.
 */
package com.privonix.touch.android.fragments.liveChat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.Navigations;
import com.privonix.touch.android.R;
import com.privonix.touch.android.adapters.ConversationsAdapter;
import com.privonix.touch.android.api.volo.UserDataGetter;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo_chat.ChatTracker;
import com.privonix.touch.android.api.volo_chat.apimodels.Conversation;
import com.privonix.touch.android.api.volo_chat.apimodels.Message;
import com.privonix.touch.android.api.volo_chat.apimodels.Typing;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.models.ConversationItem;
import com.privonix.touch.android.utils.Utils;
import com.privonix.touch.android.utils.viewHandlers.CustomSearchViewHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

public class ChatListFragment extends BaseFragment
{
	/**
	 * Every known conversation, newest first: a full load sorts it in reverse order, and new or
	 * newly active items go in at index 0.
	 */
	private ArrayList<ConversationItem> conversations;
	/**
	 * The same list instance is handed to the adapter in onCreate, so it is changed in place and
	 * never reassigned; otherwise the adapter would keep showing a stale list.
	 */
	private ArrayList<ConversationItem> filteredConversations;
	private ConversationsAdapter conversationsAdapter;
	private Callback clientCallback;
	private ConversationsTracker conversationsTracker;

	// Views
	private RecyclerView rvConversations;
	private View frmSearchBar, btnNewChat;
	private View btnNewChat2;
	private SearchHandler searchHandler;
	private TextView txvChatsNr;

	// No chat view
	private View noConversationView;



	//-----------------------------------------------FUNCTIONS-----------------------------------------------------------//

	private void setUpPage_nrOfChats()
	{
		// With no conversations, the empty placeholder replaces the search bar because there is
		// nothing to filter.
		if (conversations.size() == 0)
		{
			txvChatsNr.setText(R.string.live_chat);
			noConversationView.setVisibility(View.VISIBLE);
			frmSearchBar.setVisibility(View.GONE);
		}
		else
		{
			noConversationView.setVisibility(View.GONE);
			frmSearchBar.setVisibility(View.VISIBLE);
			if (conversations.size() == 1)
				txvChatsNr.setText(R.string.one_chat);
			else
			{
				String format = getString(R.string.chat_nr_format);
				// For three conversations the count 3 is formatted into chat_nr_format; Locale.US
				// keeps the digits the same whatever the device locale is.
				txvChatsNr.setText(String.format(Locale.US, format, conversations.size()));
			}
		}
	}



	//-----------------------------------------------NESTED CLASSES-----------------------------------------------------------//


	public interface Callback
	{
		void newConversationRequested();
		void conversationSelected(ConversationItem conversationItem);
	}

	/**
	 * Stores the host's listener for new-chat requests and selections; nothing else in this class
	 * sets it.
	 */
	public void set(Callback callback)
	{
		clientCallback = callback;
	}



	//-----------------------------------------------Fragment LIFECYCLE-----------------------------------------------------------//


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Initializing
		conversations = new ArrayList<>();
		filteredConversations = new ArrayList<>();
		conversationsTracker = new ConversationsTracker();

		conversationsAdapter = new ConversationsAdapter(filteredConversations, new ListCallback());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_chat_list, container, false);
		frmSearchBar = rootView.findViewById(R.id.frm_search);
		btnNewChat = rootView.findViewById(R.id.ll_newChat);
		btnNewChat2 = rootView.findViewById(R.id.frm_newChat);
		txvChatsNr = (TextView) rootView.findViewById(R.id.txv_chatNr);
		noConversationView = rootView.findViewById(R.id.ll_noConversations);

		rvConversations = (RecyclerView) rootView.findViewById(R.id.rv_conversations);

		// The search field's text is read live by appliesToFilter and applyFilter; the close view
		// clears it.
		searchHandler = new SearchHandler((EditText) rootView.findViewById(R.id.edt_search), rootView.findViewById(R.id.imv_closeSearch));
		rvConversations.setLayoutManager(new LinearLayoutManager(getContext()));
		rvConversations.setAdapter(conversationsAdapter);

		GlobalClickListener globalClickListener = new GlobalClickListener();
		btnNewChat.setOnClickListener(globalClickListener);
		btnNewChat2.setOnClickListener(globalClickListener);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Resets the count and hides the placeholder until the first member lookup fills in real
		// values.
		txvChatsNr.setText("");
		noConversationView.setVisibility(View.GONE);
		// Registering before the initial load means a tracker event arriving during the load also
		// triggers a refresh. onDestroyView unregisters, so events only arrive while a view
		// exists.
		ChatTracker.getInstance().register(conversationsTracker);
		conversationsTracker.getConversations();
	}

	@Override
	public void onDestroyView()
	{
		// Detaching the adapter lets the RecyclerView be released while the adapter itself lives
		// on with the fragment.
		rvConversations.setAdapter(null);
		rvConversations.setLayoutManager(null);
		ChatTracker.getInstance().unRegister(conversationsTracker);
		super.onDestroyView();
	}






	//-----------------------------------------------HANDLERS-----------------------------------------------------------//

	private class GlobalClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Both new-chat views share one listener and lead to the same host request.
			if (v == btnNewChat || v == btnNewChat2)
				clientCallback.newConversationRequested();
		}
	}

	private class SearchHandler extends CustomSearchViewHandler implements View.OnClickListener
	{
		private EditText edtSearch;
		public SearchHandler(EditText edtSearch, View closeSearch)
		{
			super(edtSearch, closeSearch);
			this.edtSearch = edtSearch;
			closeSearch.setOnClickListener(this);
		}

		@Override
		protected void onSearchEntering(){}

		@Override
		protected void onSearchExited(){}

		/**
		 * A null filter means the current search text is used. Matching is case-insensitive on the
		 * last message text or any non-null member's full name, and an empty filter matches every
		 * item because contains("") is true.
		 */
		boolean appliesToFilter(ConversationItem conversationItem, @Nullable String filter)
		{
			if (filter == null)
				filter = edtSearch.getText().toString().toLowerCase();
			if (conversationItem.lastMessage.message_text.toLowerCase().contains(filter))
				return true;
			for (Member m : conversationItem.users)
				if (m != null && m.getFullName().toLowerCase().contains(filter))
					return true;
			return false;
		}

		/**
		 * Rebuilds the filtered subset in the order of conversations. The ordered equals check
		 * skips the clear and full refresh when the visible list would not change.
		 */
		void applyFilter()
		{
			String filter = edtSearch.getText().toString().toLowerCase();
			ArrayList<ConversationItem> filteredItems = new ArrayList<>();
			for (ConversationItem conversationItem : conversations)
			{
				if (appliesToFilter(conversationItem, filter))
					filteredItems.add(conversationItem);
			}
			if (!filteredItems.equals(filteredConversations))
			{
				filteredConversations.clear();
				filteredConversations.addAll(filteredItems);
				conversationsAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onTypeFinish(String s)
		{
			applyFilter();
		}

		@Override
		protected void onSearchRequested(String s)
		{
			applyFilter();
		}

		@Override
		public void onClick(View v)
		{
			// Clears the typed text, then leaves search mode through the base handler.
			edtSearch.getText().clear();
			exitSearch();
		}
	}

	private class ConversationsTracker implements ChatTracker.Callback
	{
		/**
		 * Collects each user id once across all conversations. For example, conversations with
		 * users [1,2] and [2,3] give [1,2,3], and one getMembers request covers them all.
		 */
		void getConversations()
		{
			ArrayList<Conversation> apiConversations = ChatTracker.getInstance().getCurrentConversations();
			ArrayList<Integer> userIds = new ArrayList<>();
			for (Conversation conversation : apiConversations)
				for (int userId : conversation.user_ids)
				{
					if (!userIds.contains(userId))
						userIds.add(userId);
				}
			UserDataGetter.getInstance().getMembers(new ConversationItemsCreator(), userIds);
		}

		@Override
		public android.content.Context onResolutionRequired()
		{
			return getContext();
		}

		@Override
		public void allConversationsReceived(boolean isCached)
		{
			// A cached result is still shown, with a toast noting its source.
			if (isCached)
				Utils.Toast.show(getContext(), R.string.data_loaded_from_cache);

			getConversations();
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
		public void newConversationReceived(Conversation apiConversation, boolean isCached)
		{
			// Only this conversation's members are fetched; the creator's single-conversation mode
			// then inserts it at the top.
			UserDataGetter.getInstance().getMembers(new ConversationItemsCreator(apiConversation), apiConversation.user_ids);
		}

		private void setUpAndShowNewConversation(ConversationItem conversationItem)
		{
			// The item is always added to the full list and counted, but it is only shown if it
			// matches the current search text.
			conversations.add(0, conversationItem);
			setUpPage_nrOfChats();
			if (searchHandler.appliesToFilter(conversationItem, null))
			{
				filteredConversations.add(0, conversationItem);
				conversationsAdapter.notifyItemInserted(0);
				rvConversations.smoothScrollToPosition(0);
			}
		}

		@Override
		public void onNewChatMessage(Message message)
		{
			// Finds the first item with the message's conversation id, stores the message as its
			// last one and marks it unread. A message for an unknown conversation changes nothing.
			ConversationItem conversationToMove = null;
			for (ConversationItem conversationItem : conversations)
			{
				if (conversationItem.conversationId == message.conversation_id)
				{
					conversationItem.lastMessage = message;
					conversationItem.isRead = false;
					conversationToMove = conversationItem;
					break;
				}
			}
			if (conversationToMove != null)
			{
				conversations.remove(conversationToMove);
				conversations.add(0, conversationToMove);
				// If the item was visible at index 3, it is taken out and put at 0.
				// notifyItemMoved(3, 0) animates the move, and notifyItemChanged(0) rebinds it
				// with the new message and unread state.
				if (filteredConversations.contains(conversationToMove))
				{
					int indexToRemove = filteredConversations.indexOf(conversationToMove);
					filteredConversations.remove(indexToRemove);
					filteredConversations.add(0, conversationToMove);
					conversationsAdapter.notifyItemMoved(indexToRemove, 0);
					conversationsAdapter.notifyItemChanged(0);
					rvConversations.smoothScrollToPosition(0);
				}
			}
		}

		/**
		 * A read-status change reloads and rebuilds the whole list rather than updating single
		 * items.
		 */
		@Override
		public void onReadStatusChanged()
		{
			getConversations();
		}

		private void setUpAndShowConversations(ArrayList<ConversationItem> conversationItems)
		{
			conversations.clear();
			conversations.addAll(conversationItems);
			// Reverse natural order of ConversationItem puts the greatest item first; the filter
			// and count are then recomputed from the sorted list.
			Collections.sort(conversations, Collections.reverseOrder());
			searchHandler.applyFilter();
			setUpPage_nrOfChats();
		}

		/**
		 * Built with no arguments, it rebuilds every conversation; built with a conversation, it
		 * creates just that one item.
		 */
		private class ConversationItemsCreator implements UserDataGetter.Callback
		{
			private Conversation apiConversation;
			private boolean allConversations;

			ConversationItemsCreator(){apiConversation = null; allConversations = true;}
			ConversationItemsCreator(Conversation conversation) {apiConversation = conversation; allConversations = false;}
			@Override
			public void onMembersReceived(ArrayList<Member> results)
			{
				// Results returned when rootView is null are dropped, so no views are touched
				// after they are gone.
				if(rootView == null) return;

				if (allConversations)
				{
					// Building items for all current conversations
					ArrayList<ConversationItem> items = ConversationItem.createItems(ChatTracker.getInstance().getCurrentConversations(), results);
					if (items != null)
					{
						// Open the conversation requested through navigation, if present
						ConversationItem conversationToOpen = null;
						// A liveChatConversationId of 0 means no conversation was requested, so
						// the search is skipped.
						if (Navigations.getInsatnce().liveChatConversationId != 0)
							for (ConversationItem item : items)
								if (item.conversationId == Navigations.getInsatnce().liveChatConversationId)
								{
									conversationToOpen = item;
									break;
								}

						// When a requested conversation is found, it is handed to the host and the
						// list is not filled in this pass.
						if (conversationToOpen != null)
							clientCallback.conversationSelected(conversationToOpen);
						else
							setUpAndShowConversations(items);
					}
				}
				else
				{
					// Creating a new chat
					ConversationItem conversationItem = ConversationItem.createItem(apiConversation, results);
					// A null item from createItem is ignored, leaving the list unchanged.
					if (conversationItem != null)
						setUpAndShowNewConversation(conversationItem);
				}
			}

			@Override
			public void onTaskStarted()
			{
				// The waiting dialog is shown and dismissed only while rootView exists, which
				// pairs with the check in onMembersReceived.
				if(rootView != null)
					waitingDialog.show();
			}

			@Override
			public void onTaskFinished()
			{
				if(rootView != null)
					waitingDialog.dismiss();
			}

			@Override
			public Context resolutionRequired()
			{
				// Without rootView no Context is returned, so the lookup gets null instead of this
				// fragment's context.
				if(rootView != null)
					return getContext();
				return null;
			}
		}
	}

	//-----------------------------------------------ADAPTER-----------------------------------------------------------//

	private class ListCallback implements ConversationsAdapter.Callback
	{
		@Override
		public void onItemClicked(ConversationItem returnedItem)
		{
			// Taps on list items are passed straight to the host; nothing in the list is changed
			// here.
			clientCallback.conversationSelected(returnedItem);
		}
	}
}
