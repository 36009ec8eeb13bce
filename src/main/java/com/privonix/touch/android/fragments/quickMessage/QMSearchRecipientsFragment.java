/*
 * Shows a searchable list of quick-message recipients (members, user groups and locations) for the
 * text the client enters through Controller.setSearch. Members are paged from the server by
 * MemberGetter. Groups and locations are each fetched once and then filtered locally by
 * applyFilter. Each of the three lists is cut to ITEMS_PER_PAGE entries, and when more matches
 * exist a trailing null is added so the adapter can offer a "more results" entry; that request is
 * forwarded, with the current search text, to the client Callback. The client must call set()
 * before onCreate so that the adapter shares the client's selectedRecipients list.
 */
package com.privonix.touch.android.fragments.quickMessage;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.adapters.QmRecipientAdapter;
import com.privonix.touch.android.api.volo.MemberGetter;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.MapObject;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo.apimodels.QMRecipient;
import com.privonix.touch.android.api.volo.apimodels.UserGroup;
import com.privonix.touch.android.fragments.BaseFragment;

import java.util.ArrayList;

public class QMSearchRecipientsFragment extends BaseFragment {
    /**
     * Page size for all three sections; members are requested one beyond it, and each shown list
     * holds at most 4 items plus an optional null marker.
     */
    private final int ITEMS_PER_PAGE = 4;
    private ArrayList<Member> members;
    private MemberGetter memberGetter;
    private ArrayList<UserGroup.Node> userGroups;
    private ArrayList<UserGroup.Node> filteredGroups;
    private ArrayList<MapObject> filteredLocations;
    private ArrayList<MapObject> locations;
    private ArrayList<QMRecipient> selectedRecipients;
    private QmRecipientAdapter adapter;
    /**
     * Kept in lower case (setSearch lowercases it) so it can be matched with contains() against
     * names that have also been lowercased.
     */
    private String searchText;
    private Callback clientCallback;

    /**
     * Matching is a case-insensitive substring test; with 6 matching groups, the first 4 are
     * added, the fifth match adds the null marker and stops, giving 5 entries, while exactly 4
     * matches give 4 entries and no marker.
     */
    private void applyFilter() {
        filteredGroups.clear();
        for (UserGroup.Node node : userGroups) {
            if (!node.name.toLowerCase().contains(searchText))
                continue;

            //last null element represent the request to show the search option
            if (filteredGroups.size() == ITEMS_PER_PAGE) {
                filteredGroups.add(null);
                break;
            }
            filteredGroups.add(node);
        }

        filteredLocations.clear();
        for (MapObject obj : locations) {
            if (!obj.name.toLowerCase().contains(searchText))
                continue;

            //last null element represent the request to show the search option
            if (filteredLocations.size() == ITEMS_PER_PAGE) {
                filteredLocations.add(null);
                break;
            }
            filteredLocations.add(obj);
        }

        // Both lists are cleared and refilled in place rather than replaced, because the adapter
        // was built holding these same list objects, so one refresh covers both sections.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Values already supplied by set() or setSearch() before creation are kept; only missing
        // ones get defaults.
        if (searchText == null)
            searchText = "";
        if (selectedRecipients == null)
            selectedRecipients = new ArrayList<QMRecipient>();
        members = new ArrayList<Member>();
        userGroups = new ArrayList<UserGroup.Node>();
        filteredGroups = new ArrayList<UserGroup.Node>();
        filteredLocations = new ArrayList<MapObject>();
        locations = new ArrayList<MapObject>();

        // The adapter keeps these list references, so selectedRecipients must already be the
        // client's list from set() at this point to be shared.
        adapter = new QmRecipientAdapter(members, filteredGroups, filteredLocations, selectedRecipients, new AdapterCallback());
        //one extra member is requested to know whether more results exist
        memberGetter = new MemberGetter(ITEMS_PER_PAGE + 1, new MembersReceiver());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is a bare RecyclerView; onDestroyView casts rootView back to RecyclerView and
        // depends on this being the returned root.
        RecyclerView rv = new RecyclerView(getContext());
        rv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rv.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_d));
        rv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        rv.setAdapter(adapter);
        rv.setClickable(true);

        return rv;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts member paging for the current search; the group and location requests run
        // independently, and each reapplies the filter when it arrives.
        memberGetter.reset(searchText);
        memberGetter.loadNextPage();
        VoloRequestHandler.getInstance().qmGetUserGroups(new UserGroupsReceiver());
        VoloRequestHandler.getInstance().qmGetLocations(new LocationsReceiver());
    }

    @Override
    public void onDestroyView() {
        RecyclerView rv = (RecyclerView) rootView;

        // Detaches the adapter and layout manager from the view being destroyed, while the adapter
        // object itself stays with the fragment for the next view.
        rv.setAdapter(null);
        rv.setLayoutManager(null);

        super.onDestroyView();
    }

    /**
     * Each call returns a new Controller, but every instance acts on the same fragment state.
     */
    public Controller getController() {
        return new Controller();
    }

    /**
     * Must be called before onCreate, because the adapter captures selectedRecipients there.
     */
    public void set(ArrayList<QMRecipient> selectedRecipients, Callback clientCallback) {
        this.selectedRecipients = selectedRecipients;
        this.clientCallback = clientCallback;
    }

    public interface Callback {
        void moreUserResultsRequested(String searchText);

        void moreGroupResultsRequested(String searchText);

        void moreLocationResultsRequested(String searchText);

        void recipientSelectionChanged(QMRecipient recipient, boolean selected, int position);
    }

    public class Controller {
        private Controller() {

        }

        /**
         * Without a view, only the text is stored for onViewCreated to use; with a view, member
         * paging restarts only if the text differs from the getter's current search, while groups
         * and locations are refiltered every time.
         */
        public void setSearch(String text) {
            searchText = text.toLowerCase();

            if (rootView == null)
                return;

            if (!memberGetter.getCurrentSearchName().equals(searchText)) {
                memberGetter.reset(searchText);
                memberGetter.loadNextPage();
            }

            applyFilter();
        }

        public void notifyRecipientsChanged() {
            if (rootView == null)
                return;

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles member pages from MemberGetter and ignores every event while no view exists.
     */
    private class MembersReceiver implements MemberGetter.Callback {
        @Override
        public void onTaskStarted() {
            if (rootView == null)
                return;

            waitingDialog.show();
        }

        @Override
        public void onTaskFinished() {
            if (rootView == null)
                return;

            waitingDialog.dismiss();
        }

        @Override
        public void onPageReceived(ArrayList<Member> newMembers) {
            if (rootView == null)
                return;

            // Each page replaces the shown members rather than being appended; 5 received members
            // become the first 4 plus a null marker, and 4 or fewer are shown as they are.
            members.clear();
            members.addAll(newMembers);

            if (members.size() > ITEMS_PER_PAGE) {
                //remove the last element and add the last null element which represent the request to show the search option
                members.remove(members.size() - 1);
                members.add(null);
            }

            adapter.notifyDataSetChanged();
        }

        /**
         * Returns the fragment's context only while a view exists, otherwise null.
         */
        @Override
        public Context onFailure(Throwable t) {
            if (rootView != null)
                return getContext();
            else
                return null;
        }
    }


    /**
     * Receives the group tree, flattens it with UserGroup.Node.getNodes and refilters; a null
     * response returns false before the view check, and with no view it returns true without
     * storing the data.
     */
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
            applyFilter();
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

    /**
     * Same flow as UserGroupsReceiver for locations, which are flattened with
     * MapObject.getAsNonTree before filtering.
     */
    private class LocationsReceiver implements VoloRequestHandler.Callback<ArrayList<MapObject>, Void> {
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
        public boolean onResponse(ArrayList<MapObject> response, int resultKey, boolean fromCache, Void param) {
            if (response == null)
                return false;

            if (rootView == null)
                return true;


            locations.clear();
            locations.addAll(MapObject.getAsNonTree(response));
            applyFilter();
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

    /**
     * Forwards adapter events to the client; the "more results" requests pass the current
     * lowercased search text, so clientCallback must have been set through set().
     */
    private class AdapterCallback implements QmRecipientAdapter.Callback {
        @Override
        public void onItemSelectionChanged(QMRecipient recipient, boolean selected, int position) {
            clientCallback.recipientSelectionChanged(recipient, selected, position);
        }

        @Override
        public void moreUserResultsRequested() {
            clientCallback.moreUserResultsRequested(searchText);
        }

        @Override
        public void moreGroupsResultsRequested() {
            clientCallback.moreGroupResultsRequested(searchText);
        }

        @Override
        public void moreLocationResultsRequested() {
            clientCallback.moreLocationResultsRequested(searchText);
        }
    }
}
