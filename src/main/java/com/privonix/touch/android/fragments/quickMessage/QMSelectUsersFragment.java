/*
 * Shows a paged, server-searched list of members for a quick message next to a row of the picked
 * ones, and returns the picked list through Callback when the confirm button is pressed. set()
 * gives the initial selection, which is copied, plus the search text and the callback. onCreate
 * builds a MemberGetter and both adapters, and the members adapter draws the getter's own list.
 * onViewCreated starts paging for the current search, MembersAdapterCallback asks for more pages
 * at the bottom of the list, and SearchHandler restarts paging when the query changes. adjustUi
 * keeps the counter, the picked row and the confirm button in step with the selection.
 */
package com.privonix.touch.android.fragments.quickMessage;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.adapters.MembersAdapter;
import com.privonix.touch.android.adapters.RoundItemAdapter;
import com.privonix.touch.android.adapters.viewHolders.RoundItemViewHolder;
import com.privonix.touch.android.api.volo.MemberGetter;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.fragments.MainFragment;
import com.privonix.touch.android.utils.viewHandlers.CentrifiedLayoutManager;
import com.privonix.touch.android.utils.viewHandlers.CustomSearchViewHandler;

import java.util.ArrayList;

public class QMSelectUsersFragment extends BaseFragment implements MainFragment.FooterOptionsProvider {

    private Callback clientCallback;
    private MemberGetter memberGetter;

    /**
     * Taken from MemberGetter and never replaced here, only cleared, so the getter's paging
     * changes what membersAdapter draws.
     */
    private ArrayList<Member> members;
    /**
     * A private copy made in set(); the list passed to set() is not changed here.
     */
    private ArrayList<Member> selectedMembers;

    private MembersAdapter membersAdapter;
    private RoundItemAdapter selectedMembersAdapter;

    private RecyclerView rvMembers;
    private RecyclerView rvSelectedMembers;
    private TextView txvSelectedUsersNr;
    private String searchText;
    private EditText edtSearch;
    private View btnSelectUsers;

    /**
     * Runs after each selection change; with nothing picked the picked row hides and the confirm
     * button is disabled, so onMembersSelected cannot fire empty.
     */
    private void adjustUi() {
        showNrOfSelectedUsers();
        if (selectedMembers.size() > 0) {
            rvSelectedMembers.setVisibility(View.VISIBLE);
            btnSelectUsers.setEnabled(true);
        } else {
            rvSelectedMembers.setVisibility(View.GONE);
            btnSelectUsers.setEnabled(false);
        }
    }

    /**
     * 0 hides the counter, 1 shows the singular string, and more puts the count into
     * selected_users_format, e.g. 4 picks gives that format filled with 4.
     */
    private void showNrOfSelectedUsers() {
        if (selectedMembers.size() > 1) {
            txvSelectedUsersNr.setVisibility(View.VISIBLE);
            String nrOfUsersText = String.format(getString(R.string.selected_users_format), selectedMembers.size());
            txvSelectedUsersNr.setText(nrOfUsersText);
        } else if (selectedMembers.size() == 1){
            txvSelectedUsersNr.setVisibility(View.VISIBLE);
            txvSelectedUsersNr.setText(R.string.one_user_selected);
        } else {
            txvSelectedUsersNr.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only defaulted when set() has not run.
        if (searchText == null) {
            searchText = "";
        }

        memberGetter = new MemberGetter(500, new MembersSearchCallback());
        members = memberGetter.getMembersArray();
        membersAdapter = new MembersAdapter(members, selectedMembers, new MembersAdapterCallback());

        int iconColor = ContextCompat.getColor(getContext(), R.color.black);
        RoundItemAdapter.Params params = new RoundItemAdapter.Params(RoundItemViewHolder.Layout.SMALL, iconColor, true);
        selectedMembersAdapter = new RoundItemAdapter(selectedMembers, new SelectedMembersAdapterCallback(), params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qm_select_users, container, false);

        rvMembers = view.findViewById(R.id.rv_members);
        rvSelectedMembers = view.findViewById(R.id.rv_selectedMembers);
        edtSearch = view.findViewById(R.id.edt_search);
        txvSelectedUsersNr = view.findViewById(R.id.txv_userNr);
        btnSelectUsers = view.findViewById(R.id.txv_selectUsers);
        View btnCloseSearch = view.findViewById(R.id.imv_closeSearch);

        rvMembers.setAdapter(membersAdapter);
        rvMembers.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        rvSelectedMembers.setAdapter(selectedMembersAdapter);
        rvSelectedMembers.setLayoutManager(new CentrifiedLayoutManager(getContext()));

        btnSelectUsers.setOnClickListener((view1) -> clientCallback.onMembersSelected(selectedMembers));

        // Not stored in a field; the close button keeps it alive, since the constructor sets the
        // handler as that button's click listener.
        new SearchHandler(edtSearch, btnCloseSearch);
        edtSearch.setHint(R.string.search_users);

        return view;
    }

    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adjustUi();

        edtSearch.setText(searchText);
        // Clears the shared list and restarts paging from the first page for the restored search
        // text, so pages from an earlier view are not mixed with the new ones.
        members.clear();
        memberGetter.reset(searchText);
        memberGetter.loadNextPage();
    }

    @Override
    public void onDestroyView() {
        // Resets the getter to an empty search as the view goes away; onViewCreated resets it
        // again with the stored searchText, so the text is not lost.
        memberGetter.reset("");

        // The adapters outlive the view, so they are detached to let the old RecyclerViews go.
        rvMembers.setLayoutManager(null);
        rvMembers.setAdapter(null);

        rvSelectedMembers.setLayoutManager(null);
        rvSelectedMembers.setAdapter(null);

        super.onDestroyView();
    }

    @Override
    public MainFragment.FooterOptions getFooterOptions() {
        MainFragment.FooterOptions options = new MainFragment.FooterOptions();
        options.showPanicButtonsNavigation = false;
        options.showNavigationTabs = false;
        return options;
    }

    /**
     * Here searchText is kept in its given case, and the selection is copied into a new list.
     */
    public void set(ArrayList<Member> selectedMembers, String searchText, Callback callback) {
        this.searchText = searchText;
        this.selectedMembers = new ArrayList<>();
        this.selectedMembers.addAll(selectedMembers);
        this.clientCallback = callback;
    }

    public interface Callback {
        void onMembersSelected(ArrayList<Member> selectedMembers);
    }

    private class SelectedMembersAdapterCallback implements RoundItemAdapter.Callback<Member> {
        @Override
        public void onItemRemove(Member item) {
            // Removes by position in selectedMembers so the picked row drops that slot, then
            // refreshes the member's row in the main list so it draws as unselected.
            int index = selectedMembers.indexOf(item);

            selectedMembers.remove(index);
            selectedMembersAdapter.notifyItemGotRemoved(index);

            int correspondingMemberIndex = members.indexOf(item);
            membersAdapter.notifyItemChanged(correspondingMemberIndex);

            adjustUi();
        }

        @Override
        public void onItemSelected(Member item) {

        }

        @Override
        public void onAddItemRequested() {

        }
    }

    private class MembersAdapterCallback implements MembersAdapter.Callback {

        @Override
        public void onMemberSelectionChanged(Member member, boolean isSelected, int position) {
            adjustUi();
            if (isSelected) {
                selectedMembersAdapter.notifyItemInserted(position);
                rvSelectedMembers.smoothScrollToPosition(position);
            } else {
                selectedMembersAdapter.notifyItemRemoved(position);
            }
        }

        @Override
        public void onBottomReached() {
            // Loads the next page of the current search; its results come back through
            // MembersSearchCallback.
            memberGetter.loadNextPage();
        }
    }

    private class MembersSearchCallback implements MemberGetter.Callback {

        @Override
        public void onTaskStarted() {
            waitingDialog.show();
        }

        @Override
        public void onTaskFinished() {
            waitingDialog.dismiss();
        }

        @Override
        public void onPageReceived(ArrayList<Member> members) {
            // The parameter is only the new page and shadows the field. The shared list already
            // holds that page, so the insert starts at the shared size minus the page size; e.g.
            // 60 members after a 20-member page inserts 20 rows from position 40. An empty page
            // notifies nothing.
            if (members.size() == 0) {
                return;
            }
            int oldMemberListSize = QMSelectUsersFragment.this.members.size() - members.size();
            membersAdapter.notifyItemRangeInserted(oldMemberListSize, members.size());
        }

        @Override
        public Context onFailure(Throwable t) {
            return getContext();
        }
    }

    private class SearchHandler extends CustomSearchViewHandler implements View.OnClickListener {

        public SearchHandler(EditText editText, View button) {
            super(editText, button);
            button.setOnClickListener(this);
        }

        @Override
        protected void onSearchEntering() {
        }

        @Override
        protected void onSearchExited() {
        }

        @Override
        protected void onSearchRequested(String searchText) {
            // Stores the text, then skips a reload when the getter already holds the same query,
            // so repeated onTypeFinish calls with unchanged text do not refetch. Otherwise the
            // getter is reset to the new query, the adapter redrawn and the first page loaded.
            QMSelectUsersFragment.this.searchText = searchText;

            if (searchText.equals(memberGetter.getCurrentSearchName())) {
                return;
            }

            memberGetter.reset(searchText);
            membersAdapter.notifyDataSetChanged();
            memberGetter.loadNextPage();
        }

        @Override
        protected void onTypeFinish(String text) {
            onSearchRequested(text);
        }

        @Override
        public void onClick(View v) {
            // Handles the close button: it clears the box, leaves search mode and reloads with an
            // empty query.
            edtSearch.getEditableText().clear();
            exitSearch();
            onSearchRequested("");
        }
    }
}
