/*
 * Lets the user pick chat members from a server-provided list, filter that list by name, and send
 * a first message that creates a conversation with the chosen members. Three member lists are
 * created once in onCreate and shared by reference with the two adapters, so each adapter change
 * is followed by an explicit notify call here. Keyboard visibility and which edit text has focus
 * decide which of the search box, message box and selected-member strip are shown. The send button
 * is enabled only when the message is not empty and at least one member is selected.
 */
package com.privonix.touch.android.fragments.liveChat;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.activityes.BaseActivity;
import com.privonix.touch.android.adapters.ChatMembersAdapter;
import com.privonix.touch.android.adapters.Members2Adapter;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo_chat.ChatConversationCreator;
import com.privonix.touch.android.api.volo_chat.apimodels.Conversation;
import com.privonix.touch.android.fragmentExtras.HeaderPanicButton;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.fragments.MainFragment;
import com.privonix.touch.android.utils.KeyboardPopupListener;
import com.privonix.touch.android.utils.Utils;
import com.privonix.touch.android.utils.viewHandlers.CustomSearchViewHandler;

import java.util.ArrayList;

public class ChatMemberSelectionFragment extends BaseFragment implements MainFragment.FooterOptionsProvider, MainFragment.HeaderOptionsProvider {

    private Callback clientCallback;

    private EditText edtMessage;
    private View messageEdtContainer;
    private View searchEdtContainer;
    private View btnSendMessage;

    private RecyclerView rvMembers;
    private ChatMembersAdapter chatMembersAdapter;
    private RecyclerView rvSelectedMembers;
    private Members2Adapter selectedMembersAdapter;
    private EditText edtSearch;

    /**
     * availableMembers holds the full server list; filteredMembers is the subset shown in
     * rvMembers; selectedMembers is the same list instance given to both adapters and later
     * reported as the conversation's receivers.
     */
    private ArrayList<Member> availableMembers;
    private ArrayList<Member> selectedMembers;
    private ArrayList<Member> filteredMembers;

    private SearchHandler searchHandler;
    private UiVisibilityAdjuster uiVisibilityAdjuster;
    private ConversationCreationHandler conversationCreationHandler;

    public interface Callback {
        void navigateToPanicButtons();
        void onConversationCreated(int conversationId, ArrayList<Member> expectedReceivers);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The lists are only ever cleared and refilled afterwards, never reassigned, because the
        // adapters built below keep these exact instances.
        availableMembers = new ArrayList<>();
        selectedMembers = new ArrayList<>();
        filteredMembers = new ArrayList<>();

        chatMembersAdapter = new ChatMembersAdapter(filteredMembers, selectedMembers, new MemberAdapterCallback());
        selectedMembersAdapter = new Members2Adapter(selectedMembers, true, new SelectedMembersAdapterCallback());

        conversationCreationHandler = new ConversationCreationHandler();
        uiVisibilityAdjuster = new UiVisibilityAdjuster();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_member_selection, parent, false);
        edtMessage = rootView.findViewById(R.id.edt_message);
        messageEdtContainer = rootView.findViewById(R.id.frm_message);
        searchEdtContainer = rootView.findViewById(R.id.frm_search);
        btnSendMessage = rootView.findViewById(R.id.imv_sendMessage);

        rvMembers = rootView.findViewById(R.id.rv_members);
        rvSelectedMembers = rootView.findViewById(R.id.rv_selectedMembers);
        edtSearch = rootView.findViewById(R.id.edt_search);
        View imvCloseSearch = rootView.findViewById(R.id.imv_closeSearch);
        edtSearch.setHint(R.string.search_users);
        // Must run after edtSearch is found, since SearchHandler's constructor installs the
        // close-button listener on imvCloseSearch.
        searchHandler = new SearchHandler(edtSearch, imvCloseSearch);

        rvMembers.setAdapter(chatMembersAdapter);
        rvMembers.setLayoutManager(new LinearLayoutManager(getContext()));

        rvSelectedMembers.setAdapter(selectedMembersAdapter);
        LinearLayoutManager selectedMembersLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        rvSelectedMembers.setLayoutManager(selectedMembersLayoutManager);

        edtMessage.addTextChangedListener(conversationCreationHandler);
        btnSendMessage.setOnClickListener(conversationCreationHandler);

        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedState) {
        super.onViewCreated(rootView, savedState);
        ((BaseActivity)getActivity()).goWithSystemBar();
        // Sets the initial layout and button state before any members arrive; with nothing
        // selected, the message box and the selected strip start hidden and the send button
        // disabled.
        uiVisibilityAdjuster.adjustUi();
        conversationCreationHandler.adjustAvailability();
        uiVisibilityAdjuster.startKeyboardTracking();
        // The result lands in AvailableMembersCallback, which fills availableMembers and runs the
        // filter to populate the visible list.
        VoloRequestHandler.getInstance().getChatAvailableMembers(new AvailableMembersCallback());
    }

    @Override
    public void onDestroyView() {
        ((BaseActivity)getActivity()).goFullScreen();
        // Adapters are created in onCreate and outlive the view, so they are detached from the
        // outgoing RecyclerViews here and reattached to new ones in the next onCreateView.
        rvMembers.setLayoutManager(null);
        rvMembers.setAdapter(null);
        rvSelectedMembers.setLayoutManager(null);
        rvSelectedMembers.setAdapter(null);
        uiVisibilityAdjuster.release();
        super.onDestroyView();
    }

    /**
     * Must be called before the header panic button is pressed or a conversation is created,
     * because clientCallback is used without a null check.
     */
    public void set(Callback clientCallback) {
        this.clientCallback = clientCallback;
    }

    @Override
    public MainFragment.FooterOptions getFooterOptions() {
        MainFragment.FooterOptions options = new MainFragment.FooterOptions();
        options.showPanicButtonsNavigation = false;
        options.showNavigationTabs = false;
        return options;
    }

    @Override
    public MainFragment.HeaderOptions getHeaderOptions() {
        MainFragment.HeaderOptions headerOptions = new MainFragment.HeaderOptions();
        headerOptions.rightButton = new HeaderPanicButton() {
            @Override
            public void onClick() {
                clientCallback.navigateToPanicButtons();
            }
        };
        return headerOptions;
    }

    private class ConversationCreationHandler implements TextWatcher, View.OnClickListener {
        /**
         * Called after every message edit and every selection change. Example: an empty text with
         * 2 selected members keeps sending disabled but enables typing; any text with 0 selected
         * disables both and shows the select-members hint.
         */
        void adjustAvailability() {
            if(!edtMessage.getText().toString().isEmpty() && selectedMembers.size() > 0) {
                btnSendMessage.setEnabled(true);
            } else {
                btnSendMessage.setEnabled(false);
            }

            if(selectedMembers.size() > 0) {
                edtMessage.setHint(R.string.type_message);
                edtMessage.setEnabled(true);
            } else {
                edtMessage.setHint(R.string.select_members);
                edtMessage.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            adjustAvailability();
        }

        @Override
        public void onClick(View v) {
            // A new creator is built per click, and the current message text and selectedMembers
            // list are passed at that moment.
            new ChatConversationCreator(new ConversationCreationCallback()).createMessage(edtMessage.getText().toString(), selectedMembers);
        }

        private class ConversationCreationCallback implements ChatConversationCreator.Callback {

            @Override
            public boolean onTaskStarted() {
                // Each callback here does nothing while the inherited rootView is null, so results
                // arriving with no view are dropped; this one reports whether the waiting dialog
                // was actually shown.
                if(rootView != null) {
                    waitingDialog.show();
                    return true;
                }
                return false;
            }

            @Override
            public void onTaskFinished() {
                if(rootView != null) {
                    waitingDialog.dismiss();
                }
            }

            @Override
            public void onConversationCreated(Conversation conversation) {
                if(rootView != null) {
                    // The live selectedMembers list itself, not a copy, is handed to the client as
                    // the expected receivers.
                    clientCallback.onConversationCreated(conversation.conversation_id, selectedMembers);
                }
            }

            @Override
            public Context onFailure() {
                if(rootView != null) {
                    // Supplies a Context only while the view exists; null is returned otherwise.
                    return getContext();
                }
                return null;
            }
        }
    }

    private class MemberAdapterCallback implements ChatMembersAdapter.Callback {

        @Override
        public void onMemberSelectionChanged(Member member, boolean selected, int index) {
            if(selected) {
                selectedMembersAdapter.notifyItemInserted(index);
                rvSelectedMembers.smoothScrollToPosition(index);
            } else {
                selectedMembersAdapter.notifyItemRemoved(index);
            }
            uiVisibilityAdjuster.adjustUi();
            conversationCreationHandler.adjustAvailability();
            uiVisibilityAdjuster.hideKeyboard();
        }
    }

    private class SelectedMembersAdapterCallback implements Members2Adapter.Callback {

        @Override
        public void onMemberRemoved(Member member) {
            // The removed member may be filtered out of the visible list, giving -1, in which case
            // only the layout and button state are refreshed.
            int index = filteredMembers.indexOf(member);
            if(index >= 0) {
                chatMembersAdapter.notifyItemChanged(index);
            }
            uiVisibilityAdjuster.adjustUi();
            conversationCreationHandler.adjustAvailability();
        }
    }

    private class UiVisibilityAdjuster {

        private boolean keyboardShown;
        private View viewInFocus;

        private KeyboardPopupListener keyboardPopupListener = new KeyboardPopupListener(new KeyboardCallback());

        /**
         * Resets all three areas to visible and then hides some of them. With the keyboard up and
         * search focused, only the search box stays. With the keyboard up and another view
         * focused, search is hidden. With the keyboard down and 0 selected, the message box is
         * hidden. The final check hides the selected strip whenever nothing is selected, in every
         * branch.
         */
        void adjustUi() {
            messageEdtContainer.setVisibility(View.VISIBLE);
            searchEdtContainer.setVisibility(View.VISIBLE);
            rvSelectedMembers.setVisibility(View.VISIBLE);

            if(keyboardShown) {
                if(viewInFocus == edtSearch) {
                    messageEdtContainer.setVisibility(View.GONE);
                    rvSelectedMembers.setVisibility(View.GONE);
                } else {
                    searchEdtContainer.setVisibility(View.GONE);
                }
            } else {
                if (selectedMembers.size() == 0) {
                    messageEdtContainer.setVisibility(View.GONE);
                }
            }

            if(rvSelectedMembers.getVisibility() != View.GONE && selectedMembers.size() == 0) {
                rvSelectedMembers.setVisibility(View.GONE);
            }
        }

        void startKeyboardTracking() {
            keyboardPopupListener.startTracking(rootView);
            // Only edtMessage gets a focus listener here; focus on edtSearch is reported through
            // SearchHandler.onSearchEntering calling onFocusReceived.
            edtMessage.setOnFocusChangeListener(new FocusListener());
            rvMembers.addOnScrollListener(new OnScrollKeyboardHider());
        }

        void onFocusReceived(EditText edt) {
            // Reuses the focus logic directly, so focus reported by the search handler updates
            // viewInFocus and the layout the same way a real focus event would.
            FocusListener focusListener = new FocusListener();
            focusListener.onFocusChange(edt, true);
        }

        void hideKeyboard() {
            if(keyboardShown) {
                // viewInFocus is the last view that gained focus, so the keyboard is hidden
                // through that view; this is skipped when the keyboard is already down.
                Utils.hideKeyboard(viewInFocus);
            }
        }

        void release() {
            edtMessage.setOnFocusChangeListener(null);
            edtSearch.setOnFocusChangeListener(null);
            keyboardPopupListener.release();
        }

        private class FocusListener implements View.OnFocusChangeListener {

            @Override
            public void onFocusChange(View view, boolean gainFocus) {
                if(gainFocus) {
                    // adjustUi runs only when focus moves to a different view, and losing focus is
                    // ignored, so viewInFocus keeps the last focused view.
                    if(viewInFocus != view) {
                        viewInFocus = view;
                        adjustUi();
                    }
                }
            }
        }

        private class KeyboardCallback implements KeyboardPopupListener.Callback {

            @Override
            public void keyboardVisibilityChanged(boolean shown) {
                keyboardShown = shown;
                adjustUi();
            }
        }

        private class OnScrollKeyboardHider extends RecyclerView.OnScrollListener {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Dragging the member list dismisses the keyboard; flinging and settling states do
                // not.
                if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard();
                }
            }
        }
    }

    private class SearchHandler extends CustomSearchViewHandler {


        public SearchHandler(EditText edtSearch, View imvClose) {
            super(edtSearch, imvClose);
            imvClose.setOnClickListener(new ExitClickListener());
        }

        void applyFilter() {
            // Matching is a case-insensitive substring test on the full name: typing "AN" becomes
            // "an" and keeps any member whose lowercased full name contains "an". An empty query
            // keeps every available member.
            String searchItem = edtSearch.getText().toString().toLowerCase();
            ArrayList<Member> matchingMembers = new ArrayList<>();

            if(searchItem.isEmpty()) {
                matchingMembers.addAll(availableMembers);
            } else {
                for (Member member : availableMembers) {
                    if (member.getFullName().toLowerCase().contains(searchItem)) {
                        matchingMembers.add(member);
                    }
                }
            }

            // The list equals check skips the full-list refresh when the matches are unchanged,
            // for example when typing finishes with the same query. filteredMembers is refilled in
            // place because the adapter holds this instance.
            if(!filteredMembers.equals(matchingMembers)) {
                filteredMembers.clear();
                filteredMembers.addAll(matchingMembers);
                chatMembersAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onSearchRequested(String query) {
            applyFilter();
        }

        @Override
        protected void onSearchExited() {

        }

        @Override
        protected void onTypeFinish(String text) {
            applyFilter();
        }

        @Override
        protected void onSearchEntering() {
            uiVisibilityAdjuster.onFocusReceived(edtSearch);
        }

        private class ExitClickListener implements View.OnClickListener {

            @Override
            public void onClick(View view) {
                // The text is cleared before leaving search, so the search box is empty once
                // search has exited.
                edtSearch.getText().clear();
                exitSearch();
            }
        }
    }

    private class AvailableMembersCallback extends VoloRequestHandler.SimpleCallback<ArrayList<Member>, Void> {

        protected AvailableMembersCallback() {
            super(ChatMemberSelectionFragment.this);
        }

        @Override
        public boolean onResponse(ArrayList<Member> response, int resultCode, boolean cached, Void params) {
            // The superclass response handling runs first. A null response reports false;
            // otherwise true is returned even when the view is gone and the data are discarded.
            super.onResponse(response, resultCode, cached, params);
            if (response == null) return false;
            if (rootView != null) {
                availableMembers.clear();
                availableMembers.addAll(response);
                // Refilling goes through the filter so any query already typed is still applied to
                // newly loaded members.
                searchHandler.applyFilter();
            }
            return true;
        }
    }
}
