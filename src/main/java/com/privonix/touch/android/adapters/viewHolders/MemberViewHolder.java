/*
 * Displays a selectable member row with full name and primary location, keeping the selection flag
 * in the Data wrapper rather than in the holder. A click flips Data.selected, calls bind to
 * repaint the background, then tells the callback, so the caller sees the already toggled state.
 * Because the flag lives on the Data object, a rebind of the same Data after view recycling
 * restores the highlight.
 */
package com.privonix.touch.android.adapters.viewHolders;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.apimodels.Member;

public class MemberViewHolder extends BaseViewHolder<MemberViewHolder.Data> {
    /**
     * Fixed id, distinct from the other VIEW_TYPE constants in these holders.
     */
    public static final int VIEW_TYPE = 710287465;
    private static final int SELECTION_COLOR = 0xFFE5EEFF;

    private Callback clientCallback;
    /**
     * Must be set by bind before any click, since the listener reads and changes it.
     */
    private Data data;
    private TextView txvName;
    private TextView txvLocation;

    public static MemberViewHolder createInstance(ViewGroup parent, Callback clientCallback) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_member, parent, false);
        return new MemberViewHolder(itemView, clientCallback);
    }

    private MemberViewHolder(View itemView, Callback clientCallback) {
        super(itemView, false);
        this.clientCallback = clientCallback;
        initViews(itemView);
    }

    @Override
    public void initViews(View itemView) {
        txvName = itemView.findViewById(R.id.txv_name);
        txvLocation = itemView.findViewById(R.id.txv_location);

        itemView.setOnClickListener(new GlobalClickListener());
    }

    @Override
    public void bind(Data data) {
        Member member = data.member;
        // Each bind sets a fresh background, the selection tint when selected and transparent
        // otherwise, so a recycled view never keeps an earlier row's highlight.
        this.data = data;

        //setup background
        if (data.selected)
            itemView.setBackground(new ColorDrawable(SELECTION_COLOR));
        else {
            itemView.setBackground(new ColorDrawable(Color.TRANSPARENT));
            member.getFullName();
        }

        //show name and location
        txvName.setText(member.getFullName());
        txvLocation.setText(member.primaryLocation);
    }

    private class GlobalClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Order matters: toggle, repaint through bind, then notify, so the callback receives
            // Data already in its new state.
            data.selected = !data.selected;
            bind(data);
            clientCallback.onItemSelectionChanged(data);
        }
    }

    public static class Data {
        /**
         * Defaults to false, so new Data starts unselected.
         */
        public boolean selected;
        public Member member;

        public Data(Member member) {
            this.member = member;
        }
    }

    public interface Callback {
        void onItemSelectionChanged(Data data);
    }
}
