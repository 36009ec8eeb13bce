/*
 * Binds ConversationItem objects to a RecyclerView, one row per conversation, from a list held by
 * reference. A caller that changes that list must notify the adapter itself. Every holder is
 * created with a ViewHolderCallback, which sends row clicks on to the client's Callback with the
 * clicked item.
 */
package com.privonix.touch.android.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.adapters.viewHolders.ConversationViewHolder;
import com.privonix.touch.android.models.ConversationItem;

import java.util.ArrayList;

public class ConversationsAdapter extends RecyclerView.Adapter<ConversationViewHolder> {

    public interface Callback {
        void onItemClicked(ConversationItem item);
    }

    /**
     * This is the caller's list, not a copy, and the item count follows its size.
     */
    private ArrayList<ConversationItem> conversations;
    private Callback clientCallback;

    public ConversationsAdapter(ArrayList<ConversationItem> conversations, Callback clientCallback) {
        this.conversations = conversations;
        this.clientCallback = clientCallback;
    }

    @NonNull
    @Override
    public ConversationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return ConversationViewHolder.createInstance(parent, new ViewHolderCallback());
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position) {
        holder.bind(conversations.get(position));
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    /**
     * Each holder gets its own instance, and every instance forwards to the same clientCallback.
     */
    private class ViewHolderCallback implements ConversationViewHolder.Callback {

        @Override
        public void onItemClicked(ConversationItem item) {
            clientCallback.onItemClicked(item);
        }
    }
}
