/*
 * Shows a searchable list of locations for a quick message next to a row of the picked ones, and
 * hands the picked list back through Callback when the confirm button is pressed. onCreate keeps
 * any selection and search text that set() stored earlier, and builds both adapters around the
 * shared selectedLocations and filteredLocations lists. onViewCreated then requests the locations.
 * LocationsReceiver stores the response in locations, and SearchHandler rebuilds filteredLocations
 * from it on each search. Each selection change ends in adjustUi, which keeps the counter, the
 * picked row and the confirm button in step.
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
import com.privonix.touch.android.adapters.QmLocationsAdapter;
import com.privonix.touch.android.adapters.RoundItemAdapter;
import com.privonix.touch.android.adapters.viewHolders.RoundItemViewHolder;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.MapObject;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.fragments.MainFragment;
import com.privonix.touch.android.utils.viewHandlers.CentrifiedLayoutManager;
import com.privonix.touch.android.utils.viewHandlers.CustomSearchViewHandler;

import java.util.ArrayList;

public class QMSelectLocationsFragment extends BaseFragment implements MainFragment.FooterOptionsProvider {

    /**
     * Holds the full server response; filteredLocations holds the entries whose name contains
     * searchText and is the list the locations adapter draws.
     */
    private ArrayList<MapObject> locations;
    private ArrayList<MapObject> filteredLocations;
    /**
     * The list given to set() is kept by reference, not copied, and both adapters share it, so a
     * removal here changes what both rows draw and what the caller holds.
     */
    private ArrayList<MapObject> selectedLocations;

    private QmLocationsAdapter locationsAdapter;
    private RoundItemAdapter selectedLocationsAdapter;

    private RecyclerView rvLocations;
    private RecyclerView rvSelectedLocations;
    private TextView txvSelectedLocationsNr;
    /**
     * Stored lower-case by set() and by each search, so the filter only has to lower-case the
     * names.
     */
    private String searchText;
    private EditText edtSearch;
    private View btnSelectLocations;

    private Callback clientCallback;
    private SearchHandler searchHandler;

    /**
     * Runs after selection changes and after the locations arrive; with an empty selection the
     * picked row is hidden and the confirm button disabled, so onLocationsSelected cannot fire
     * with nothing chosen.
     */
    private void adjustUi() {
        showNrOfSelectedGroups();
        if (selectedLocations.size() > 0) {
            rvSelectedLocations.setVisibility(View.VISIBLE);
            btnSelectLocations.setEnabled(true);
        } else {
            rvSelectedLocations.setVisibility(View.GONE);
            btnSelectLocations.setEnabled(false);
        }
    }

    /**
     * There are three cases by size: 0 hides the counter, 1 uses the fixed singular string, and
     * more puts the count into the format string, e.g. 3 picks gives selected_locations_format
     * filled with 3.
     */
    private void showNrOfSelectedGroups() {
        if (selectedLocations.size() > 1) {
            txvSelectedLocationsNr.setVisibility(View.VISIBLE);
            String nrOfGroupsText = String.format(getString(R.string.selected_locations_format), selectedLocations.size());
            txvSelectedLocationsNr.setText(nrOfGroupsText);
        } else if (selectedLocations.size() == 1){
            txvSelectedLocationsNr.setVisibility(View.VISIBLE);
            txvSelectedLocationsNr.setText(R.string.one_location_selected);
        } else {
            txvSelectedLocationsNr.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only defaulted when set() has not run; a value stored by set() is kept.
        if (searchText == null) {
            searchText = "";
        }

        // Both lists are made once and handed to the adapter, so later code clears and refills
        // them in place; replacing them would leave the adapter drawing the old lists.
        locations = new ArrayList<>();
        filteredLocations = new ArrayList<>();

        if (selectedLocations == null) {
            selectedLocations = new ArrayList<>();
        }

        locationsAdapter = new QmLocationsAdapter(filteredLocations, selectedLocations, new LocationsAdapterCallback());

        int selectedLocationsColor = ContextCompat.getColor(getContext(), R.color.black_l);
        RoundItemAdapter.Params params = new RoundItemAdapter.Params(RoundItemViewHolder.Layout.SMALL, selectedLocationsColor, true);
        selectedLocationsAdapter = new RoundItemAdapter(selectedLocations, new SelectedLocationsAdapterCallback(), params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qm_select_locations, container, false);

        rvLocations = view.findViewById(R.id.rv_locations);
        rvSelectedLocations = view.findViewById(R.id.rv_selectedLocations);
        edtSearch = view.findViewById(R.id.edt_search);
        txvSelectedLocationsNr = view.findViewById(R.id.txv_locationsNr);
        btnSelectLocations = view.findViewById(R.id.txv_selectLocations);
        View btnCloseSearch = view.findViewById(R.id.imv_closeSearch);

        rvLocations.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        rvLocations.setAdapter(locationsAdapter);

        rvSelectedLocations.setLayoutManager(new CentrifiedLayoutManager(getContext()));
        rvSelectedLocations.setAdapter(selectedLocationsAdapter);

        // Passes the live selectedLocations list itself, not a copy.
        btnSelectLocations.setOnClickListener((view1) -> clientCallback.onLocationsSelected(selectedLocations));

        // Kept in a field so onResponse can re-run the filter once data arrives.
        searchHandler = new SearchHandler(edtSearch, btnCloseSearch);
        edtSearch.setHint(R.string.search_locations);

        return view;
    }

    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores the last search text in the box; the list is filtered with it when the response
        // arrives, through applySearch.
        edtSearch.setText(searchText);
        adjustUi();
        // The locations are fetched again each time a view is created, and the replies can come
        // after the view is gone, which is why LocationsReceiver checks rootView.
        VoloRequestHandler.getInstance().qmGetLocations(new LocationsReceiver());
    }

    @Override
    public void onDestroyView() {
        // The adapters live as long as the fragment, across view recreation, so they are detached
        // here to let the old RecyclerViews go.
        rvLocations.setLayoutManager(null);
        rvLocations.setAdapter(null);

        rvSelectedLocations.setLayoutManager(null);
        rvSelectedLocations.setAdapter(null);

        super.onDestroyView();
    }

    @Override
    public MainFragment.FooterOptions getFooterOptions() {
        MainFragment.FooterOptions options = new MainFragment.FooterOptions();
        options.showPanicButtonsNavigation = false;
        options.showNavigationTabs = false;
        return options;
    }

    public void set(ArrayList<MapObject> selectedLocations, String searchText, Callback callback) {
        this.searchText = searchText.toLowerCase();
        this.selectedLocations = selectedLocations;
        this.clientCallback = callback;
    }

    public interface Callback {
        void onLocationsSelected(ArrayList<MapObject> selectedLocations);
    }

    private class SelectedLocationsAdapterCallback implements RoundItemAdapter.Callback<MapObject> {
        @Override
        public void onItemRemove(MapObject item) {
            // Removes by position in selectedLocations so the picked row can animate that exact
            // slot, then refreshes the same location in the filtered list so its row redraws as
            // unselected.
            int index = selectedLocations.indexOf(item);
            selectedLocations.remove(index);
            selectedLocationsAdapter.notifyItemRemoved(index);

            int correspondentLocationIndex = filteredLocations.indexOf(item);
            locationsAdapter.notifyItemChanged(correspondentLocationIndex);

            adjustUi();
        }

        @Override
        public void onItemSelected(MapObject item) {

        }

        @Override
        public void onAddItemRequested() {

        }
    }

    private class LocationsAdapterCallback implements QmLocationsAdapter.Callback {

        @Override
        public void onLocationSelectionChanged(MapObject location, boolean isSelected, int position) {
            if (isSelected) {
                selectedLocationsAdapter.notifyItemInserted(position);
            } else {
                selectedLocationsAdapter.notifyItemRemoved(position);
            }
            adjustUi();
        }
    }

    private class LocationsReceiver implements VoloRequestHandler.Callback<ArrayList<MapObject>, Void> {

        @Override
        public boolean onTaskStarted() {
            if (rootView != null) {
                waitingDialog.show();
                return true;
            }
            return false;
        }

        @Override
        public void onTaskFinished() {
            if (rootView != null) {
                waitingDialog.dismiss();
            }
        }

        @Override
        public void end() {

        }

        @Override
        public boolean onResponse(ArrayList<MapObject> obj, int page, boolean fromCache, Void extraParam) {
            if (obj == null) {
                return false;
            }

            if (rootView == null) {
                return true;
            }

            locations.clear();
            locations.addAll(MapObject.getAsNonTree(obj));
            adjustUi();
            searchHandler.applySearch();

            return true;
        }

        @Override
        public Context onFailure(Throwable t) {
            if (rootView != null) {
                return getContext();
            }
            return null;
        }

        @Override
        public boolean onRequestFromCache() {
            return true;
        }
    }

    private class SearchHandler extends CustomSearchViewHandler implements View.OnClickListener {

        private final EditText editText;

        public SearchHandler(EditText editText, View button) {
            super(editText, button);
            this.editText = editText;
            button.setOnClickListener(this);
        }

        /**
         * Re-runs the filter with the stored searchText; used after new data arrives.
         */
        void applySearch() {
            onSearchRequested(searchText);
        }

        @Override
        protected void onSearchEntering() {
        }

        @Override
        protected void onSearchExited() {
        }

        @Override
        protected void onSearchRequested(String searchText) {
            QMSelectLocationsFragment.this.searchText = searchText.toLowerCase();
            filteredLocations.clear();

            for (MapObject mapObject : locations) {
                if (mapObject.name.toLowerCase().contains(QMSelectLocationsFragment.this.searchText)) {
                    filteredLocations.add(mapObject);
                }
            }
            locationsAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onTypeFinish(String text) {
            onSearchRequested(text);
        }

        @Override
        public void onClick(View v) {
            editText.getEditableText().clear();
            exitSearch();
            onSearchRequested("");
        }
    }
}
