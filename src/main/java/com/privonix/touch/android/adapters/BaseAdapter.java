/*
 * Gives RecyclerView adapters a shared base in which items and the item count come from a
 * Controller, not from a list held by the adapter. The base inflates the layout given at
 * construction for each new row, and the subclass wraps that view in its holder through
 * creteViewHolder. Binding asks the controller for the data at each position and passes it to the
 * holder's bind.
 */
package com.privonix.touch.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseAdapter<ID, VH extends BaseAdapter.ViewHolder<ID>, C extends BaseAdapter.Controller<ID>> extends RecyclerView.Adapter<VH> {

    /**
     * The adapter does not store items; it calls this on every bind and count, so changes in the
     * controller only show after a notify.
     */
    public interface Controller<ID> {

        ID getItemData(int index);
        int getItemCount();
    }

    abstract static class ViewHolder<ID> extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        abstract void bind(ID data);
    }

    /**
     * Package-private, so subclasses in this package can reach the controller directly.
     */
    C controller;
    private int viewHolderLayoutId;

    BaseAdapter(C controller, @LayoutRes int viewHolderLayoutId) {
        this.controller = controller;
        this.viewHolderLayoutId = viewHolderLayoutId;
    }

    abstract VH creteViewHolder(View view);

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false uses the parent's layout params but leaves attaching
        // the row to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewHolderLayoutId, parent, false);
        return creteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        ID id = controller.getItemData(position);
        holder.bind(id);
    }

    @Override
    public int getItemCount() {
        return controller.getItemCount();
    }
}
