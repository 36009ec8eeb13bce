/*
 * Shows a list of templates followed by one extra trailing item that asks for a new template, so
 * the item count is always the list size plus one. Two view types separate the trailing item from
 * ordinary template rows. Each created holder gets its own callback object that forwards clicks to
 * the client callback. The attached RecyclerView is stored so that a drag starting on one template
 * row can clear the dragged state of every other visible template row.
 */
package com.privonix.touch.android.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.adapters.viewHolders.BaseViewHolder;
import com.privonix.touch.android.adapters.viewHolders.QmNewTemplateViewHolder;
import com.privonix.touch.android.adapters.viewHolders.QmTemplateViewHolder;
import com.privonix.touch.android.api.volo.apimodels.QmTemplate;

import java.util.ArrayList;

public class QmTemplatesAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Read by reference on each count, type and bind call, so edits to this list show only after
     * the adapter is notified.
     */
    private final ArrayList<QmTemplate> templateList;
    private final Callback clientCallback;
    /**
     * Set on attach and read by dragStateChanged, which does nothing while it is null.
     */
    private RecyclerView recyclerView;

    public QmTemplatesAdapter(ArrayList<QmTemplate> templateList, Callback clientCallback) {
        this.templateList = templateList;
        this.clientCallback = clientCallback;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(null);
    }

    @Override
    public int getItemViewType(int position) {
        // the last position holds the "new template" item
        if (position == templateList.size()) {
            return 4123201;
        }

        return 1339814;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolderCallback callback = new ViewHolderCallback();

        switch (viewType) {
            case 4123201:
                return QmNewTemplateViewHolder.createInstance(parent, callback);
            default:
                return QmTemplateViewHolder.createInstance(parent, callback);
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The trailing new-template position has no backing template, so nothing is bound there.
        if (position < templateList.size()) {
            holder.bind(templateList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return templateList.size() + 1;
    }

    /* callbacks */
    public interface Callback {
        void onNewQlTemplate();
        void launchRequested(QmTemplate template);
        void editRequested(QmTemplate template);
    }

    private class ViewHolderCallback implements QmNewTemplateViewHolder.Callback, QmTemplateViewHolder.Callback {
        @Override
        public void onNewQlTemplate() {
            clientCallback.onNewQlTemplate();
        }

        @Override
        public void dragStateChanged(boolean newState, QmTemplateViewHolder viewHolder) {
            // Only a drag start is handled: every other visible template holder is reset so that
            // at most one row shows as dragged, and a drag end changes nothing here.
            if (recyclerView != null) {
                if (newState) {
                    for (int i = 0; i < recyclerView.getChildCount(); ++i) {
                        View child = recyclerView.getChildAt(i);
                        RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
                        if (vh != viewHolder && vh instanceof QmTemplateViewHolder) {
                            if (vh != viewHolder) {
                                ((QmTemplateViewHolder) vh).setDragged(false);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void editRequested(QmTemplate template) {
            clientCallback.editRequested(template);
        }

        @Override
        public void launchRequested(QmTemplate template) {
            clientCallback.launchRequested(template);
        }
    }
}
