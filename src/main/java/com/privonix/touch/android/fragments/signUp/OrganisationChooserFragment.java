/*
 * Lets a sign-up user pick a company location and records the choice in the shared
 * LocalSignUpData. After the view is created it requests the locations for data.recordId and
 * data.companyId, so setData must run before the view appears. The response replaces the location
 * list and preselects the entry whose ID matches any previously stored companyLocationId. A tap
 * highlights the row, writes its name and ID into the sign-up data and notifies the Callback.
 */
package com.privonix.touch.android.fragments.signUp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.adapters.OrganizationsAdapter;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.CompanyLocation;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.models.LocalSignUpData;

import java.util.ArrayList;
import java.util.List;

public class OrganisationChooserFragment extends BaseFragment
{
    private Callback clientCallback;
    private LocalSignUpData data;

    private RecyclerView recyclerView;
    private OrganizationsAdapter adapter;

    private List<CompanyLocation> companyLocations;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        // The adapter reads the count and labels through AdapterController instead of holding a
        // list, so onResponse can swap companyLocations as long as it notifies the adapter
        // afterwards.
        adapter = new OrganizationsAdapter(new AdapterController());
        companyLocations = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The whole view is a RecyclerView built in code; no layout file is inflated.
        recyclerView = new RecyclerView(getContext());

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        return recyclerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        new LocationsRequestHandler().getLocations();
    }

    @Override
    public void onDestroyView()
    {
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);

        super.onDestroyView();
    }

    public void setData(LocalSignUpData signUpData, Callback callback)
    {
        this.data = signUpData;
        this.clientCallback = callback;
    }


    private class AdapterController implements OrganizationsAdapter.Controller
    {
        @Override
        public int getItemCount()
        {
            return companyLocations.size();
        }

        @Override
        public String getItemData(int index)
        {
            return companyLocations.get(index).locationName;
        }

        @Override
        public void onItemSelected(int index)
        {
            // The highlight is updated before the name and ID are written back, and the callback
            // fires only after both fields are stored.
            adapter.setSelection(index);

            CompanyLocation location = companyLocations.get(index);

            data.companyLocation = location.locationName;
            data.companyLocationId = location.locationID;

            clientCallback.onLocationSelected();
        }
    }

    private class LocationsRequestHandler extends VoloRequestHandler.SimpleCallback<List<CompanyLocation>, Void>
    {
        void getLocations()
        {
            VoloRequestHandler.getInstance().getOrganisationLocations(data.recordId, data.companyId, this);
        }

        protected LocationsRequestHandler()
        {
            super(OrganisationChooserFragment.this);
        }

        @Override
        public boolean onResponse(List<CompanyLocation> response, int errCode, boolean fromCache, Void error)
        {
            // The base result is ignored; this handler reports false only when the response is
            // null.
            super.onResponse(response, errCode, fromCache, error);

            boolean result = true;

            if (response == null)
            {
                result = false;
            }
            else
            {
                companyLocations = response;

                // A companyLocationId of 0 means nothing was chosen yet, so no row is preselected.
                // For example, a stored ID of 12 with ID 12 at index 3 selects row 3; the loop
                // stops at the first match.
                if (data.companyLocationId != 0)
                {
                    for (int i = 0; i < companyLocations.size(); i++)
                    {
                        if (companyLocations.get(i).locationID == data.companyLocationId)
                        {
                            adapter.setSelection(i);
                            break;
                        }
                    }
                }

                // Called after the selection so one refresh shows both the new rows and the
                // highlight.
                adapter.notifyDataSetChanged();
            }

            return result;
        }
    }





    public interface Callback
    {
        void onLocationSelected();
    }
}
