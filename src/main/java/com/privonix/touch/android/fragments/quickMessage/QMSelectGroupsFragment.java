/*
 * Lets the user pick user groups from a searchable list and shows the chosen ones in a strip of
 * round items with a count label. Two adapters share the same selectedGroups list: the group list
 * adapter toggles the selection and reports the position, while the strip lets the user remove an
 * item, after which the matching row is refreshed. Groups are fetched once per view, and the
 * search text is reapplied after they arrive. set() must run before onCreate and onViewCreated so
 * that the selected list and the search text are in place. The confirm button returns the shared
 * list to the client Callback.
 */
package com.privonix.touch.android.fragments.quickMessage;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.adapters.RoundItemAdapter;
import com.privonix.touch.android.adapters.UserGroupAdapter;
import com.privonix.touch.android.adapters.viewHolders.RoundItemViewHolder;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.UserGroup;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.fragments.MainFragment;
import com.privonix.touch.android.utils.viewHandlers.CentrifiedLayoutManager;
import com.privonix.touch.android.utils.viewHandlers.CustomSearchViewHandler;

import java.util.ArrayList;

public class QMSelectGroupsFragment extends BaseFragment implements MainFragment.FooterOptionsProvider {

    private EditText edtSearch;
    private ArrayList<UserGroup.Node> userGroups;
    private ArrayList<UserGroup.Node> filteredUserGroups;
    private ArrayList<UserGroup.Node> selectedGroups;
    private UserGroupAdapter userGroupAdapter;
    private RoundItemAdapter selectedGroupsAdapter;
    private RecyclerView rvGroups;
    private RecyclerView rvSelectedGroups;
    private TextView txvSelectedGroupsNr;
    private View btnSelectGroups;
    private SearchHandler searchHandler;

    private String searchText;
    private Callback clientCallback;

    /**
     * Keeps the strip and the confirm button in step with the selection: both are shown and
     * enabled only when at least one group is selected.
     */
    private void adjustUi() {
        showNrOfSelectedGroups();

        if (selectedGroups.size() > 0) {
            rvSelectedGroups.setVisibility(View.VISIBLE);
            btnSelectGroups.setEnabled(true);
        } else {
            rvSelectedGroups.setVisibility(View.GONE);
            btnSelectGroups.setEnabled(false);
        }
    }

    /**
     * With 3 selected, the count goes through the selected_groups_format string; with 1, a fixed
     * string is used; with 0, the label is hidden.
     */
    private void showNrOfSelectedGroups() {
        if (selectedGroups.size() > 1) {
            txvSelectedGroupsNr.setVisibility(View.VISIBLE);

            String nrOfUsers = String.format(getString(R.string.selected_groups_format), selectedGroups.size());
            txvSelectedGroupsNr.setText(nrOfUsers);
        } else if (selectedGroups.size() == 1) {
            txvSelectedGroupsNr.setVisibility(View.VISIBLE);
            txvSelectedGroupsNr.setText(R.string.one_group_selected);
        } else {
            txvSelectedGroupsNr.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userGroups = new ArrayList<UserGroup.Node>();
        filteredUserGroups = new ArrayList<UserGroup.Node>();
        // A list supplied earlier by set() is kept so that the client's own list is the one
        // edited.
        if (selectedGroups == null)
            selectedGroups = new ArrayList<UserGroup.Node>();

        // Both adapters hold these list references, so the lists must only be changed in place.
        userGroupAdapter = new UserGroupAdapter(filteredUserGroups, selectedGroups, new GroupsAdapterCallback());
        int backgroundColor = ContextCompat.getColor(getContext(), R.color.black_l);
        RoundItemAdapter.Params params = new RoundItemAdapter.Params(RoundItemViewHolder.Layout.SMALL, backgroundColor, true);
        selectedGroupsAdapter = new RoundItemAdapter(selectedGroups, new SelectedGroupsAdapterCallback(), params);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_qm_select_groups, container, false);
        rvGroups = rootView.findViewById(R.id.rv_groups);
        rvSelectedGroups = rootView.findViewById(R.id.rv_selectedGroups);
        edtSearch = rootView.findViewById(R.id.edt_search);
        txvSelectedGroupsNr = rootView.findViewById(R.id.txv_groupNr);
        btnSelectGroups = rootView.findViewById(R.id.txv_selectGroups);
        View btnSearchClose = rootView.findViewById(R.id.imv_closeSearch);

        rvGroups.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        rvGroups.setAdapter(userGroupAdapter);

        rvSelectedGroups.setLayoutManager(new CentrifiedLayoutManager(getContext()));
        rvSelectedGroups.setAdapter(selectedGroupsAdapter);

        // Hands back the same shared list object that the adapters edit, not a copy.
        btnSelectGroups.setOnClickListener(l -> {
            clientCallback.onGroupsSelected(selectedGroups);
        });

        searchHandler = new SearchHandler(edtSearch, btnSearchClose);
        edtSearch.setHint(R.string.search_groups);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores the search text given to set(); it is only applied to the list once the groups
        // have loaded.
        edtSearch.setText(searchText);
        adjustUi();
        // Groups are fetched again each time the view is created.
        VoloRequestHandler.getInstance().qmGetUserGroups(new UserGroupsReceiver());
    }

    @Override
    public void onDestroyView() {
        rvGroups.setLayoutManager(null);
        rvGroups.setAdapter(null);
        rvSelectedGroups.setLayoutManager(null);
        rvSelectedGroups.setAdapter(null);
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
     * searchText is lowercased here, so a null value is not accepted; call this before onCreate so
     * the adapters capture the given selectedGroups.
     */
    public void set(ArrayList<UserGroup.Node> selectedGroups, String searchText, Callback clientCallback) {
        this.searchText = searchText.toLowerCase();
        this.selectedGroups = selectedGroups;
        this.clientCallback = clientCallback;
    }

    public interface Callback {
        void onGroupsSelected(ArrayList<UserGroup.Node> selectedGroups);
    }

    private class GroupsAdapterCallback implements UserGroupAdapter.Callback {
        @Override
        public void onGroupSelectionChanged(UserGroup.Node group, boolean selected, int position) {
            if (selected)
                selectedGroupsAdapter.notifyItemInserted(position);
            else
                selectedGroupsAdapter.notifyItemRemoved(position);

            adjustUi();
        }
    }

    private class SelectedGroupsAdapterCallback implements RoundItemAdapter.Callback<UserGroup.Node> {
        @Override
        public void onItemSelected(UserGroup.Node item) {

        }

        @Override
        public void onItemRemove(UserGroup.Node item) {
            int position = selectedGroups.indexOf(item);
            selectedGroups.remove(position);
            selectedGroupsAdapter.notifyItemRemoved(position);

            position = filteredUserGroups.indexOf(item);
            userGroupAdapter.notifyItemChanged(position);

            adjustUi();
        }

        @Override
        public void onAddItemRequested() {

        }
    }

    private class SearchHandler extends CustomSearchViewHandler implements View.OnClickListener {
        private final EditText editText;

        public SearchHandler(EditText editText, View imvCloseSearchIcon) {
            super(editText, imvCloseSearchIcon);
            this.editText = editText;

            imvCloseSearchIcon.setOnClickListener(this);
        }

        @Override
        protected void onSearchEntering() {

        }

        /**
         * Reruns the filter with the stored text, so a search typed or restored before the groups
         * arrived still applies once they load.
         */
        void applySearch() {
            onSearchRequested(searchText);
        }

        @Override
        protected void onSearchRequested(String text) {
            searchText = text.toLowerCase();
            filteredUserGroups.clear();
            for (UserGroup.Node group : userGroups) {
                if (group.name.toLowerCase().contains(searchText))
                    filteredUserGroups.add(group);
            }
            userGroupAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onTypeFinish(String text) {
            onSearchRequested(text);
        }

        @Override
        protected void onSearchExited() {

        }

        @Override
        public void onClick(View v) {
            edtSearch.getEditableText().clear();
            exitSearch();
            onSearchRequested("");
        }
    }

    private class UserGroupsReceiver implements VoloRequestHandler.Callback<ArrayList<UserGroup>, Void> {
        @Override
        public boolean onTaskStarted() {
            if (rootView == null)
                return false;

            waitingDialog.show();
            return true;
        }

        @Override
        public void onTaskFinished() {
            if (rootView == null)
                return;

            waitingDialog.dismiss();
        }

        @Override
        public boolean onResponse(ArrayList<UserGroup> response, int resultKey, boolean fromCache, Void param) {
            if (response == null)
                return false;

            if (rootView == null)
                return true;


            userGroups.clear();
            userGroups.addAll(UserGroup.Node.getNodes(response));
            adjustUi();
            searchHandler.applySearch();
            return true;
        }

        @Override
        public boolean onRequestFromCache() {
            return true;
        }

        @Override
        public void end() {

        }

        @Override
        public Context onFailure(Throwable t) {
            if (rootView != null)
                return getContext();
            else
                return null;
        }
    }
}
