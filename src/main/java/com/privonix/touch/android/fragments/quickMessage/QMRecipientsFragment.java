/*
 * Lets the user assemble quick-message recipients. It shows the selected list as round items,
 * highlights the users, groups and locations buttons by which kinds are present, and hosts a
 * search child fragment. The same list object is passed to the adapter and to
 * QMSearchRecipientsFragment. Removals here are pushed to the search controller, and search-side
 * changes come back with a position for the adapter. Because onCreate hands selectedRecipients to
 * both, set must run before onCreate. Navigation, confirm and cancel are forwarded to the client
 * Callback.
 */
package com.privonix.touch.android.fragments.quickMessage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.activityes.BaseActivity;
import com.privonix.touch.android.adapters.RoundItemAdapter;
import com.privonix.touch.android.adapters.viewHolders.RoundItemViewHolder;
import com.privonix.touch.android.api.volo.apimodels.MapObject;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo.apimodels.QMRecipient;
import com.privonix.touch.android.api.volo.apimodels.UserGroup;
import com.privonix.touch.android.fragmentExtras.QmTools;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.fragments.MainFragment;
import com.privonix.touch.android.utils.FragmentUtils;
import com.privonix.touch.android.utils.viewHandlers.CentrifiedLayoutManager;
import com.privonix.touch.android.utils.viewHandlers.CustomSearchViewHandler;

import java.util.ArrayList;

public class QMRecipientsFragment extends BaseFragment implements MainFragment.FooterOptionsProvider {
    private Callback clientCallback;
    /**
     * This is null until set is called, and both onCreate and adjustUi dereference it.
     */
    private ArrayList<QMRecipient> selectedRecipients;

    private View btnCancel;
    private View btnAddRecipients;
    private View btnUsers;
    private View btnGroups;
    private View btnLocations;

    private RecyclerView rvSelectedRecipients;
    private RoundItemAdapter adapter;
    private TextView txvRecipientsNr;

    private SearchHandler searchHandler;
    private QMSearchRecipientsFragment searchFragment;

    /**
     * Rebuilds the kind highlights, the count text and visibility from selectedRecipients. All
     * three highlights are cleared first, so the empty branch leaves none selected. For example,
     * two users and one location highlight users and locations and pass 0, 2, 1 (groups, users,
     * locations) to the count text.
     */
    private void adjustUi() {
        btnUsers.setSelected(false);
        btnGroups.setSelected(false);
        btnLocations.setSelected(false);

        if (selectedRecipients.size() > 0) {
            rvSelectedRecipients.setVisibility(View.VISIBLE);
            txvRecipientsNr.setVisibility(View.VISIBLE);
            // Confirming is possible only with at least one recipient; the empty branch disables
            // it again.
            btnAddRecipients.setEnabled(true);

            ArrayList<UserGroup.Node> selectedGroups = QMRecipient.extractAllOfType(selectedRecipients, UserGroup.Node.class);
            ArrayList<Member> selectedUsers = QMRecipient.extractAllOfType(selectedRecipients, Member.class);
            ArrayList<MapObject> selectedLocations = QMRecipient.extractAllOfType(selectedRecipients, MapObject.class);

            if (selectedGroups.size() > 0) {
                btnGroups.setSelected(true);
            } else {
                btnGroups.setSelected(false);
            }

            if (selectedUsers.size() > 0) {
                btnUsers.setSelected(true);
            } else {
                btnUsers.setSelected(false);
            }

            if (selectedLocations.size() > 0) {
                btnLocations.setSelected(true);
            } else {
                btnLocations.setSelected(false);
            }

            QmTools.setSelectedRecipientsNumbers(txvRecipientsNr, selectedGroups.size(), selectedUsers.size(), selectedLocations.size());
        } else {
            rvSelectedRecipients.setVisibility(View.GONE);
            txvRecipientsNr.setVisibility(View.GONE);
            btnAddRecipients.setEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter and search fragment are built here rather than in onCreateView, so they
        // outlive the view: onDestroyView detaches the adapter and onCreateView reattaches the
        // same one.
        RoundItemAdapter.Params params = new RoundItemAdapter.Params(RoundItemViewHolder.Layout.SMALL, ContextCompat.getColor(getContext(), R.color.black_l), true);
        adapter = new RoundItemAdapter(selectedRecipients, new RecipientsAdapterCallback(), params);

        searchFragment = new QMSearchRecipientsFragment();
        searchFragment.set(selectedRecipients, new SearchRecipientsFragmentCallback());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_qm_recipients, container, false);
        btnCancel = rootView.findViewById(R.id.txv_cancel);
        btnAddRecipients = rootView.findViewById(R.id.txv_addRecipients);
        btnUsers = rootView.findViewById(R.id.frm_users);
        btnGroups = rootView.findViewById(R.id.frm_groups);
        btnLocations = rootView.findViewById(R.id.frm_locations);
        rvSelectedRecipients = rootView.findViewById(R.id.rv_selectedRecipients);
        txvRecipientsNr = rootView.findViewById(R.id.txv_recipientsNr);
        EditText edtSearch = rootView.findViewById(R.id.edt_search);
        View btnCloseSearch = rootView.findViewById(R.id.imv_closeSearch);

        rvSelectedRecipients.setAdapter(adapter);
        rvSelectedRecipients.setLayoutManager(new CentrifiedLayoutManager(getContext()));

        // Cancel starts selected, and adjustUi never changes it.
        btnCancel.setSelected(true);

        GlobalClickListener globalClickListener = new GlobalClickListener();
        btnCancel.setOnClickListener(globalClickListener);
        btnAddRecipients.setOnClickListener(globalClickListener);
        btnUsers.setOnClickListener(globalClickListener);
        btnGroups.setOnClickListener(globalClickListener);
        btnLocations.setOnClickListener(globalClickListener);

        searchHandler = new SearchHandler(edtSearch, btnCloseSearch);
        edtSearch.setHint(R.string.search);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // adjustUi needs the views found in onCreateView, so it runs here rather than in onCreate.
        adjustUi();
        ((BaseActivity) getActivity()).goFullScreen();
    }

    @Override
    public void onDestroyView() {
        // Detaching clears the RecyclerView's hold on the adapter, which outlives this view,
        // before the view is destroyed.
        rvSelectedRecipients.setLayoutManager(null);
        rvSelectedRecipients.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public MainFragment.FooterOptions getFooterOptions() {
        MainFragment.FooterOptions footerOptions = new MainFragment.FooterOptions();
        footerOptions.showNavigationTabs = false;
        footerOptions.showPanicButtonsNavigation = false;
        return footerOptions;
    }

    public void set(ArrayList<QMRecipient> recipients, Callback clientCallback) {
        this.selectedRecipients = recipients;
        this.clientCallback = clientCallback;
    }

    /**
     * Refreshes the whole strip after edits to the list made elsewhere, and does nothing while
     * rootView is null.
     */
    public void notifyRecipientsChanged() {
        if (rootView != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public interface Callback {
        void cancel();

        void addSelectedRecipients();

        void goToUsersSelection(String search);

        void goToGroupsSelection(String search);

        void goToLocationsSelections(String search);
    }

    private class SearchHandler extends CustomSearchViewHandler {
        private final EditText edtSearch;

        public SearchHandler(EditText editText, View btnCloseSearch) {
            super(editText, btnCloseSearch);
            this.edtSearch = editText;
            exitSearchOnSearchClick = false;
        }

        @Override
        protected void onSearchEntering() {
            // Entering search shows the search fragment in searchFragmentContainer and seeds it
            // with the text already typed.
            FragmentUtils.showFragment(getFragmentManager(), searchFragment, R.id.searchFragmentContainer, false, false);
            searchFragment.getController().setSearch(edtSearch.getText().toString());
        }

        @Override
        protected void onSearchExited() {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(searchFragment);
            // commitAllowingStateLoss avoids an IllegalStateException when search is exited after
            // state was saved, at the cost of the removal possibly not being restored.
            transaction.commitAllowingStateLoss();
        }

        @Override
        protected void onTypeFinish(String search) {
            // When typing finishes, the same search runs as for an explicit request.
            onSearchRequested(search);
        }

        @Override
        protected void onSearchRequested(String search) {
            searchFragment.getController().setSearch(search);
        }
    }

    private class RecipientsAdapterCallback implements RoundItemAdapter.Callback<QMRecipient> {
        @Override
        public void onItemRemove(QMRecipient item) {
            // Removing by index lets the adapter be told the exact position; for example, removing
            // the third of five items gives position 2 for both the list and notifyItemRemoved.
            int position = selectedRecipients.indexOf(item);
            selectedRecipients.remove(position);
            adapter.notifyItemRemoved(position);

            // The search fragment was given the same list, so it is told to refresh its selection
            // marks.
            searchFragment.getController().notifyRecipientsChanged();
            adjustUi();
        }

        /**
         * Adding and selecting from the strip do nothing in this screen.
         */
        @Override
        public void onAddItemRequested() {
        }

        @Override
        public void onItemSelected(QMRecipient item) {
        }
    }

    private class SearchRecipientsFragmentCallback implements QMSearchRecipientsFragment.Callback {
        /**
         * This side does not edit the list; it only notifies the adapter at position and refreshes
         * the highlights.
         */
        @Override
        public void recipientSelectionChanged(QMRecipient recipient, boolean isSelected, int position) {
            if (isSelected) {
                adapter.notifyItemInserted(position);
                // A newly added recipient is scrolled into view in the strip.
                rvSelectedRecipients.smoothScrollToPosition(position);
            } else {
                adapter.notifyItemRemoved(position);
            }

            adjustUi();
        }

        /**
         * The current search text is carried into the full users, groups or locations screen.
         */
        @Override
        public void moreUserResultsRequested(String search) {
            clientCallback.goToUsersSelection(search);
        }

        @Override
        public void moreGroupResultsRequested(String search) {
            clientCallback.goToGroupsSelection(search);
        }

        @Override
        public void moreLocationResultsRequested(String search) {
            clientCallback.goToLocationsSelections(search);
        }
    }

    private class GlobalClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The kind buttons open the full selection screens with an empty search, unlike the
            // more-results requests, which pass the typed text.
            if (v == btnUsers) {
                clientCallback.goToUsersSelection("");
            } else if (v == btnGroups) {
                clientCallback.goToGroupsSelection("");
            } else if (v == btnLocations) {
                clientCallback.goToLocationsSelections("");
            } else if (v == btnAddRecipients) {
                clientCallback.addSelectedRecipients();
            } else if (v == btnCancel) {
                clientCallback.cancel();
            }
        }
    }
}
