/*
 * Shows a list of MapObject locations in a RecyclerView, one row each, with no click handling. The
 * list is held by reference, so the caller notifies the adapter after changing it.
 */
package com.privonix.touch.android.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.adapters.viewHolders.LocationViewHolder;
import com.privonix.touch.android.api.volo.apimodels.MapObject;

import java.util.ArrayList;

public class LocationAdapter extends RecyclerView.Adapter<LocationViewHolder> {

    private ArrayList<MapObject> locations;

    public LocationAdapter(ArrayList<MapObject> locations) {
        this.locations = locations;
    }

    @NonNull
    @Override
    public LocationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return LocationViewHolder.createInstance(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull LocationViewHolder holder, int position) {
        holder.bind(locations.get(position));
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }
}
