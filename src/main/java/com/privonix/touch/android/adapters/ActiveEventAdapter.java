/*
 * Binds a list of ActiveEvent objects to a RecyclerView, one row per event. The list is held by
 * reference, so a caller that changes it must also notify the adapter. Each created holder gets a
 * ViewHolderCallback, which passes row clicks on to the client's Callback.
 */
package com.privonix.touch.android.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.adapters.viewHolders.ActiveEventViewHolder;
import com.privonix.touch.android.api.volo.apimodels.ActiveEvent;

import java.util.ArrayList;

public class ActiveEventAdapter extends RecyclerView.Adapter<ActiveEventViewHolder> {

    public interface Callback {
        void onItemClicked(ActiveEvent activeEvent);
    }

    /**
     * This is the caller's list, not a copy, and getItemCount follows its current size.
     */
    private ArrayList<ActiveEvent> activeEvents;
    private Callback clientCallback;

    public ActiveEventAdapter(ArrayList<ActiveEvent> activeEvents, Callback clientCallback) {
        this.activeEvents = activeEvents;
        this.clientCallback = clientCallback;
    }

    @NonNull
    @Override
    public ActiveEventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return ActiveEventViewHolder.createInstance(parent, new ViewHolderCallback());
    }

    @Override
    public void onBindViewHolder(@NonNull ActiveEventViewHolder holder, int position) {
        holder.bind(activeEvents.get(position));
    }

    @Override
    public int getItemCount() {
        return activeEvents.size();
    }

    /**
     * Lets the view holders report clicks without referring to the client callback directly.
     */
    private class ViewHolderCallback implements ActiveEventViewHolder.Callback {

        @Override
        public void onItemClicked(ActiveEvent activeEvent) {
            clientCallback.onItemClicked(activeEvent);
        }
    }
}
