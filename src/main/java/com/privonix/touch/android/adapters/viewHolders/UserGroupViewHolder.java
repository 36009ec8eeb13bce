/*
 * Shows one user group as a list row holding the group's name, with a tinted background while the
 * row is selected. createInstance inflates the row layout and builds the holder, and bind stores
 * the Data item and paints it. A click on the row flips the item's selected flag, repaints the row
 * through bind and then reports the changed item to the Callback. The selection state is kept in
 * the Data object, not in the holder.
 */
package com.privonix.touch.android.adapters.viewHolders;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.apimodels.UserGroup;

public class UserGroupViewHolder extends BaseViewHolder<UserGroupViewHolder.Data> {

    public static final int VIEW_TYPE = 1124579365;

    public static UserGroupViewHolder createInstance(ViewGroup parent, Callback callback) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_group, parent, false);
        return new UserGroupViewHolder(root, callback);
    }

    /**
     * Opaque ARGB color used as the row background while the item is selected; unselected rows get
     * a transparent background instead.
     */
    private static final int SELECTION_COLOR = 0xFFE5EEFF;

    private Callback clientCallback;
    private Data data;

    private TextView txvLocation;

    private UserGroupViewHolder(View itemView, Callback clientCallback) {
        // The base class is given false here, and initViews is called directly below once
        // clientCallback has been set.
        super(itemView, false);
        this.clientCallback = clientCallback;
        initViews(itemView);
    }

    @Override
    public void initViews(View itemView) {
        txvLocation = itemView.findViewById(R.id.txv_location);
        itemView.setOnClickListener(new GlobalClickListener());
    }

    @Override
    public void bind(Data data) {
        this.data = data;
        // Both branches set a background, so a recycled row that showed a selected item never
        // keeps the old tint.
        if (data.selected) {
            this.itemView.setBackground(new ColorDrawable(SELECTION_COLOR));
        } else {
            this.itemView.setBackground(new ColorDrawable(Color.TRANSPARENT));
        }
        this.txvLocation.setText(data.userGroup.name);
    }

    public static class Data {

        public UserGroup.Node userGroup;
        public boolean selected;

        public Data(UserGroup.Node userGroup) {
            this.userGroup = userGroup;
        }
    }

    private class GlobalClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // This flips the flag on the same Data instance last passed to bind, so whoever holds
            // that item sees the new selected value.
            data.selected = !data.selected;
            bind(data);
            clientCallback.onItemSelectionChanged(data);
        }
    }

    public interface Callback {

        void onItemSelectionChanged(Data itemData);
    }
}
