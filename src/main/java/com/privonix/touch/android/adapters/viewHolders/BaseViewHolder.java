/*
 * Common base for the list holders here: subclasses find their views in initViews and fill them
 * from one data item in bind.
 */
package com.privonix.touch.android.adapters.viewHolders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder<D> extends RecyclerView.ViewHolder {

    public BaseViewHolder(@NonNull View itemView, boolean initViewsNow) {
        super(itemView);
        if(initViewsNow){
            initViews(itemView);
        }
    }

    public abstract void initViews(View itemView);

    public abstract void bind(D data);
}
