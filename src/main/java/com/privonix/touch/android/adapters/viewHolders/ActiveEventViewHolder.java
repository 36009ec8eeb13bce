/*
 * Binds an ActiveEvent to a list row that shows its icon, panic option name, the person's full
 * name and a formatted time, and reports row taps to a caller-supplied Callback. createInstance
 * inflates the row and builds the holder, the adapter then calls bind for each position, and the
 * click listener reads whichever event was bound last.
 */
package com.privonix.touch.android.adapters.viewHolders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.apimodels.ActiveEvent;

import java.text.SimpleDateFormat;

public class ActiveEventViewHolder extends BaseViewHolder<ActiveEvent>{

    public static ActiveEventViewHolder createInstance(ViewGroup parent, Callback clientCallback){
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_active_event,parent,false);
        return new ActiveEventViewHolder(itemView,clientCallback);
    }

    public interface Callback{
        void onItemClicked(ActiveEvent activeEvent);
    }

    private Callback clientCallback;
    private ActiveEvent activeEvent;
    private SimpleDateFormat dateFormat;

    private ImageView imvMapIcon;
    private TextView txvPanicName;
    private TextView txvUserName;
    private TextView txvDateTime;

    public ActiveEventViewHolder(@NonNull View itemView, Callback clientCallback) {
        // Passing false defers the view lookup to the explicit initViews call below, which runs
        // after clientCallback and dateFormat are assigned.
        super(itemView, false);
        this.clientCallback = clientCallback;

        // Two-digit month, day and year plus a 12-hour clock with an AM/PM marker, formatted in
        // the device's default locale.
        dateFormat = new SimpleDateFormat("MM/dd/yy hh:mm a");
        initViews(itemView);
    }

    @Override
    public void initViews(View itemView) {
        imvMapIcon = itemView.findViewById(R.id.imv_mapIcon);
        txvPanicName = itemView.findViewById(R.id.txv_panicName);
        txvUserName = itemView.findViewById(R.id.txv_userName);
        txvDateTime = itemView.findViewById(R.id.txv_dateTime);
        // The lambda reads activeEvent at tap time, so a tap before the first bind reports null.
        itemView.setOnClickListener(v -> clientCallback.onItemClicked(activeEvent));
    }

    @Override
    public void bind(ActiveEvent activeEvent) {
        this.activeEvent = activeEvent;
        imvMapIcon.setImageResource(activeEvent.icon.getResourceId());
        txvPanicName.setText(this.activeEvent.getPanicOptionName());
        // String concatenation turns a null first or last name into the text "null".
        txvUserName.setText(this.activeEvent.firstName + " " + this.activeEvent.lastName);
        txvDateTime.setText(dateFormat.format(this.activeEvent.when));
    }
}
