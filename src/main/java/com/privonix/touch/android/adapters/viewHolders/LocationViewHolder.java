/*
 * Shows a MapObject's name in an item_location row, with no click handling.
 */
package com.privonix.touch.android.adapters.viewHolders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.apimodels.MapObject;

public class LocationViewHolder extends BaseViewHolder<MapObject>{

    public static LocationViewHolder createInstance(ViewGroup parent){
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location,parent,false);
        return new LocationViewHolder(itemView);
    }

    private TextView txvPanicName;

    public LocationViewHolder(@NonNull View itemView) {
        // true lets the base constructor call initViews; this works because txvPanicName has no
        // initializer, which would run after super and reset it to null.
        super(itemView, true);
    }

    @Override
    public void initViews(View itemView) {
        txvPanicName = itemView.findViewById(R.id.txv_panicName);
    }

    @Override
    public void bind(MapObject mapObject) {
        txvPanicName.setText(mapObject.name);
    }
}
