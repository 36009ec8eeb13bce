/*
 * Displays one selectable location row by name, storing the selection flag on its Data wrapper. A
 * click toggles Data.selected, calls bind to repaint the background, then passes the same Data to
 * the callback. Keeping the flag on Data lets an adapter restore the highlight when it rebinds a
 * recycled view.
 */
package com.privonix.touch.android.adapters.viewHolders;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.apimodels.MapObject;

public class QmLocationViewHolder extends BaseViewHolder<QmLocationViewHolder.Data> {
    /**
     * Fixed id, distinct from the other VIEW_TYPE constants in these holders.
     */
    public static final int VIEW_TYPE = 7274453;
    private static final int SELECTION_COLOR = 0xFFE5EEFF;

    private Callback clientCallback;
    /**
     * Set by bind and read by the click listener, which flips its flag.
     */
    private Data data;

    private TextView txvLocation;

    public static QmLocationViewHolder createInstance(ViewGroup parent, Callback clientCallback) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_qm_location, parent, false);
        return new QmLocationViewHolder(itemView, clientCallback);
    }

    private QmLocationViewHolder(View itemView, Callback clientCallback) {
        super(itemView, false);
        this.clientCallback = clientCallback;
        initViews(itemView);
    }

    @Override
    public void initViews(View itemView) {
        txvLocation = itemView.findViewById(R.id.txv_location);

        //set listener
        itemView.setOnClickListener(new GlobalClickListener());
    }

    @Override
    public void bind(Data data) {
        // Every bind sets a new background, the tint when selected and transparent otherwise, so
        // recycled views drop stale highlights; the text comes from data.location.name.
        this.data = data;

        //setup background
        if (data.selected)
            itemView.setBackground(new ColorDrawable(SELECTION_COLOR));
        else
            itemView.setBackground(new ColorDrawable(Color.TRANSPARENT));

        //populate data
        txvLocation.setText(data.location.name);
    }

    private class GlobalClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Toggling before the rebind means the repaint and the callback both see the new
            // state, e.g. false becomes true, the tint is shown and the callback receives selected
            // set to true.
            data.selected = !data.selected;
            bind(data);
            clientCallback.onItemSelectionChanged(data);
        }
    }

    public static class Data {
        /**
         * Starts false on construction.
         */
        public boolean selected;
        public MapObject location;

        public Data(MapObject location) {
            this.location = location;
        }
    }

    public interface Callback {
        void onItemSelectionChanged(Data data);
    }
}
