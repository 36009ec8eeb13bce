package com.privonix.touch.android.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.adapters.viewHolders.RoundItemViewHolder;
import com.privonix.touch.android.models.SimpleRoundItem;

import java.util.ArrayList;

/**
 * adapter for {@link RoundItemViewHolder} items list
 */
public class RoundItemAdapter extends RecyclerView.Adapter<RoundItemViewHolder> {
    /**
     * Held as given; the adapter only reads it, and callers remove items themselves before calling
     * notifyItemGotRemoved.
     */
    private final ArrayList<? extends RoundItemViewHolder.Item> items;
    private final Callback clientCallback;
    final Params params;

    private static final int TYPE_ADD_ITEM = -1154585812;

    /**
     * constructor
     * @param items {@link ArrayList} of items to populate list
     * @param clientCallback {@link Callback}
     * @param params {@link Params}
     */
    public RoundItemAdapter(ArrayList<? extends RoundItemViewHolder.Item> items,
                            Callback clientCallback,
                            Params params) {
        this.items = items;
        this.params = params;
        this.clientCallback = clientCallback;
    }

    @Override
    public int getItemViewType(int position) {
        // The add item takes position 0 only when params.addItem is set; otherwise every position
        // is an ordinary item.
        return position == 0 && params.addItem != null ? TYPE_ADD_ITEM : 0;
    }

    @Override
    public RoundItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The add item gets its own holder params so its text color and remove button visibility
        // differ from ordinary items.
        RoundItemViewHolder.Params params = viewType == TYPE_ADD_ITEM ?
                this.params.createViewHolderParams(true) : this.params.createViewHolderParams(false);
        return RoundItemViewHolder.createInstance(new ViewHolderCallback(), parent, params);
    }

    @Override
    public void onBindViewHolder(RoundItemViewHolder holder, int position) {
        RoundItemViewHolder.Item item;
        if (params.addItem != null) {
            // With an add item, list items are shifted by one: position 3 binds items.get(2).
            item = position == 0 ? params.addItem : items.get(position - 1);
        } else {
            item = items.get(position);
        }

        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        int size = items.size();
        // The add item counts even when the list is empty, so an empty list still shows one item.
        int plus = params.addItem != null ? 1 : 0;

        return size + plus;
    }

    /**
     * notify data set that particular item has been removed.
     * <br>
     * call this method only after item has been actually removed!
     * @param position position of item that has been removed from list
     */
    public void notifyItemGotRemoved(int position) {
        // Converts a list index to an adapter position: removing items index 2 with an add item
        // notifies position 3.
        int offset = params.addItem != null ? 1 : 0;
        notifyItemRemoved(position + offset);
    }

    /* callbacks */

    /**
     * adapter callback
     * @param <T> type
     */
    public interface Callback<T extends RoundItemViewHolder.Item> {
        /**
         * {@link RoundItemViewHolder} has been clicked, clicked item provided
         * @param item clicked item
         */
        void onItemSelected(T item);

        /**
         * {@link RoundItemViewHolder}s remove button clicked
         * @param item removed item
         */
        void onItemRemove(T item);

        /**
         * callback is sent in case if {@code Params#addItem != null}
         */
        void onAddItemRequested();
    }

    /**
     * {@link RoundItemAdapter} customization parameters class
     */
    public static class Params {
        private final RoundItemViewHolder.Layout itemLayout;
        private final int itemTextColor;
        private final boolean removeButtonAvailable;
        private final SimpleRoundItem addItem;
        private final int addItemTextColor;

        /**
         * constructor
         * @param itemLayout {@link RoundItemViewHolder.Layout} layout to be used for each item
         * @param itemTextColor text color of each item
         * @param removeButtonAvailable parameter is set to false, each items remove button
         *                              will be {@link android.view.View#GONE}
         */
        public Params(RoundItemViewHolder.Layout itemLayout,
                      int itemTextColor,
                      boolean removeButtonAvailable) {
            this(itemLayout, itemTextColor, removeButtonAvailable, null, 0);
        }

        /**
         * constructor
         * @param itemLayout {@link RoundItemViewHolder.Layout} layout to be used for each item
         * @param itemTextColor text color of each item
         * @param removeButtonAvailable parameter is set to false, each items remove button
         *                              will be {@link android.view.View#GONE}
         * @param addItem {@link SimpleRoundItem} to be added to beginning of each list
         *                even if it's empty and would fires callback
         *                {@link Callback#onAddItemRequested()} accordingly.
         *                In this case remove button of this item is
         *                not visible.
         * @param addItemTextColor color of text of above item (if set)
         */
        public Params(RoundItemViewHolder.Layout itemLayout,
                      int itemTextColor,
                      boolean removeButtonAvailable,
                      SimpleRoundItem addItem,
                      int addItemTextColor) {
            this.itemLayout = itemLayout;
            this.itemTextColor = itemTextColor;
            this.removeButtonAvailable = removeButtonAvailable;
            this.addItem = addItem;
            this.addItemTextColor = addItemTextColor;
        }

        private RoundItemViewHolder.Params createViewHolderParams(boolean addItem) {
            // Remove button: GONE when removal is disabled; when enabled, INVISIBLE on the add
            // item so it keeps the same size as the others but cannot be tapped, and VISIBLE
            // elsewhere.
            int visibility = removeButtonAvailable ? (addItem ? View.INVISIBLE : View.VISIBLE) : View.GONE;
            int textColor = addItem ? addItemTextColor : itemTextColor;
            return new RoundItemViewHolder.Params(itemLayout, textColor, visibility);
        }
    }

    private class ViewHolderCallback implements RoundItemViewHolder.Callback {

        @Override
        public void onItemClicked(RoundItemViewHolder.Item item) {
            if (clientCallback != null) {
                // Compared by reference, so only the same SimpleRoundItem instance passed in
                // Params counts as the add item.
                if (item != params.addItem) {
                    clientCallback.onItemSelected(item);
                } else {
                    clientCallback.onAddItemRequested();
                }
            }
        }

        @Override
        public void onItemRemove(RoundItemViewHolder.Item item) {
            // A null client callback is allowed; clicks and removals are then ignored.
            if (clientCallback != null) clientCallback.onItemRemove(item);
        }
    }
}
