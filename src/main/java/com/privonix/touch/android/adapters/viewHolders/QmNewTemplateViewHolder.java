/*
 * Shows a fixed row with no data whose only job is to report a tap on its root view through
 * onNewQlTemplate. bind does nothing because the row has no content to update, so the holder can
 * be bound with any value, including null.
 */
package com.privonix.touch.android.adapters.viewHolders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privonix.touch.android.R;

public class QmNewTemplateViewHolder extends BaseViewHolder {
    public static final int VIEW_TYPE = 4123201;
    private final Callback clientCallback;

    public static QmNewTemplateViewHolder createInstance(ViewGroup parent, Callback clientCallback) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_qm_new_template, parent, false);
        return new QmNewTemplateViewHolder(itemView, clientCallback);
    }

    private QmNewTemplateViewHolder(View itemView, Callback clientCallback) {
        super(itemView, false);
        this.clientCallback = clientCallback;
        initViews(itemView);
    }

    @Override
    public void initViews(View rootView) {
        // The lambda reads the final callback field, which the constructor sets before it calls
        // initViews.
        rootView.setOnClickListener(view -> clientCallback.onNewQlTemplate());
    }

    @Override
    public void bind(Object data) {

    }

    public interface Callback {
        void onNewQlTemplate();
    }
}
