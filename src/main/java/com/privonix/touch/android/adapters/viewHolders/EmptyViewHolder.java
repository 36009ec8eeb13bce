/*
 * Holder for a bare View created in code, used as a blank spacer whose width and height are set
 * through setSizes.
 */
package com.privonix.touch.android.adapters.viewHolders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

public class EmptyViewHolder extends BaseViewHolder<Void> {

    public final static int VIEW_TYPE = 431541440;


    private int width;
    private int height;


    public static EmptyViewHolder createInstance(Context context){
        View view = new View(context);
        return new EmptyViewHolder(view);
    }

    private EmptyViewHolder(@NonNull View itemView) {
        super(itemView, false);
        // The size fields are still 0 here, so the view starts with 0×0 layout params until
        // setSizes is called.
        initViews(itemView);
    }

    public void setSizes(int width,int height){
        this.width = width;
        this.height = height;
        if(itemView != null) {
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            // A freshly created View has no layout params, so the first call builds them; later
            // calls edit the existing ones, and setLayoutParams requests a new layout.
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(width, height);
            } else {
                layoutParams.width = width;
                layoutParams.height = height;
            }
            itemView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void initViews(View itemView) {
        setSizes(width,height);
    }

    @Override
    public void bind(Void unused) {

    }

}
