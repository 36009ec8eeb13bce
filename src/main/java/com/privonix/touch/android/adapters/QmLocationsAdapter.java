/*
 * Lists MapObject locations in a RecyclerView and keeps a selection list supplied by the caller up
 * to date. Binding marks a row selected when selectedLocations contains its location. A tap
 * reaches ItemCallback, which appends or removes the location and then tells the client what
 * changed and at which index. Both lists are used by reference, so the client and the adapter
 * share the same selection.
 */
package com.privonix.touch.android.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.adapters.viewHolders.QmLocationViewHolder;
import com.privonix.touch.android.api.volo.apimodels.MapObject;

import java.util.ArrayList;

/*
 --------------------------------------------------------------------------------------------------
 Class description:
 --------------------------------------------------------------------------------------------------
 QmLocationsAdapter manage a list of map objects. It has been created to handle Quick Message
 locations.
*/

public class QmLocationsAdapter extends RecyclerView.Adapter<QmLocationViewHolder> {
    public interface Callback {
        void onLocationSelectionChanged(MapObject location, boolean selected, int indexInList);
    }

    private final Callback clientCallback;
    private final ArrayList<MapObject> locations;
    private final ArrayList<MapObject> selectedLocations;

    public QmLocationsAdapter(ArrayList<MapObject> locations, ArrayList<MapObject> selectedLocations, Callback clientCallback) {
        this.locations = locations;
        this.selectedLocations = selectedLocations;
        this.clientCallback = clientCallback;
    }

    @Override
    public QmLocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return QmLocationViewHolder.createInstance(parent, new ItemCallback());
    }

    @Override
    public void onBindViewHolder(QmLocationViewHolder holder, int position) {
        MapObject location = locations.get(position);
        QmLocationViewHolder.Data itemData = new QmLocationViewHolder.Data(location);
        // contains decides selection, so it follows MapObject equality rather than row position.
        itemData.selected = selectedLocations.contains(location);
        holder.bind(itemData);
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }


    private class ItemCallback implements QmLocationViewHolder.Callback {
        @Override
        public void onItemSelectionChanged(QmLocationViewHolder.Data itemData) {
            int indexInList;
            if(itemData.selected) {
                selectedLocations.add(itemData.location);
                // The location is appended, so its index is the last slot: with three already
                // selected it is reported as 3.
                indexInList = selectedLocations.size() - 1;
            }
            else {
                // The location is expected to be selected already; the index reported is where it
                // sat before removal, so the client can drop the same slot from its own copy.
                indexInList = selectedLocations.indexOf(itemData.location);
                selectedLocations.remove(indexInList);
            }
            clientCallback.onLocationSelectionChanged(itemData.location, itemData.selected, indexInList);
        }
    }

}
