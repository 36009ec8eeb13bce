/*
 * Shows each PanicButtonsPage as one page of buttons, using one PanicButtonsViewHolder per page.
 * Each holder reports triggers through a PageCallback, which passes the chosen PanicOption
 * straight to the client Callback. The adapter remembers the RecyclerView it is attached to, so
 * resetPanicButtons can reach the holders currently on screen.
 */
package com.privonix.touch.android.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.adapters.viewHolders.PanicButtonsViewHolder;
import com.privonix.touch.android.api.volo.apimodels.PanicOption;
import com.privonix.touch.android.models.PanicButtonsPage;

import java.util.ArrayList;

/**
 * It combines together all the pages with panic options.
 * The one client callback method exposed to outside world.
 */

public class PanicButtonPagesAdapter extends RecyclerView.Adapter<PanicButtonsViewHolder> {
    /**
     * Exposed method to the client.
     */
    public interface Callback {
        void onPanicTriggered(PanicOption panicOption);
    }

    private Callback clientCallback;
    private ArrayList<PanicButtonsPage> panicButtonPages;
    /**
     * Set on attach and cleared on detach, so it is null whenever the adapter is not attached.
     */
    private RecyclerView recyclerView;


    public PanicButtonPagesAdapter(Callback clientCallback, ArrayList<PanicButtonsPage> panicButtonPages) {
        this.panicButtonPages = panicButtonPages;
        this.clientCallback = clientCallback;
    }


    /**
     * Order every attached view holder to reset all of its buttons to initial state.
     */
    public void resetPanicButtons() {
        // Before attachment or after detachment there are no holders to reach.
        if(recyclerView == null)
            return;

        // Visits only the child views attached right now; holders sitting in the recycled pool are
        // not touched here.
        for(int i = 0; i < recyclerView.getChildCount(); i++) {
            View itemView = recyclerView.getChildAt(i);
            // This cast holds because onCreateViewHolder creates only PanicButtonsViewHolder
            // instances.
            PanicButtonsViewHolder panicButtonsViewHolder = (PanicButtonsViewHolder) recyclerView.getChildViewHolder(itemView);
            panicButtonsViewHolder.resetButtons();
        }
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }


    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }


    @Override
    public PanicButtonsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return PanicButtonsViewHolder.createInstance(parent, new PageCallback());
    }


    @Override
    public void onBindViewHolder(PanicButtonsViewHolder holder, int position) {
        // Each position is one whole page, so the item count equals the number of pages.
        PanicButtonsPage pageData = panicButtonPages.get(position);
        holder.bind(pageData);
    }


    @Override
    public int getItemCount() {
        return panicButtonPages.size();
    }


    private class PageCallback implements PanicButtonsViewHolder.Callback {
        @Override
        public void onPanicTriggered(PanicOption option) {
            clientCallback.onPanicTriggered(option);
        }
    }
}
