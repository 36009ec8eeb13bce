/*
 * Shows one template row inside a DragSwipeContainer root, with a title, a recipient count
 * summary, and edit and launch buttons. The container holds the drag state; the holder reports
 * changes to the callback along two routes: taps on the draggable part, which toggle the state
 * directly, and the container's own status callback. bind resets the row to undragged before
 * filling it, so a recycled row does not open already slid. Edit and launch pass the template last
 * given to bind.
 */
package com.privonix.touch.android.adapters.viewHolders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.apimodels.QmTemplate;
import com.privonix.touch.android.customViews.DragSwipeContainer;
import com.privonix.touch.android.fragmentExtras.QmTools;

public class QmTemplateViewHolder extends BaseViewHolder<QmTemplate> {
    /**
     * Fixed id, distinct from the other VIEW_TYPE constants in these holders.
     */
    public static final int VIEW_TYPE = 1339814;
    private final Callback clientCallback;

    private View dragableView;
    private TextView txvTitle;
    private TextView txvNrOfRecords;
    private View btnEdit;
    private View btnLaunch;

    private QmTemplate qmTemplate;

    public static QmTemplateViewHolder createInstance(ViewGroup parent, Callback clientCallback) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_qm_template, parent, false);
        return new QmTemplateViewHolder(itemView, clientCallback);
    }

    private QmTemplateViewHolder(View itemView, Callback clientCallback) {
        super(itemView, false);
        this.clientCallback = clientCallback;
        initViews(itemView);
    }

    @Override
    public void initViews(View rootView) {
        // The inflated root must itself be a DragSwipeContainer; bind, setDragged and the click
        // listener cast itemView the same way.
        DragSwipeContainer dragSwipeContainer = (DragSwipeContainer) rootView;

        dragSwipeContainer.setCallback(new DragSwipeContainerCallback());

        //init views
        dragableView = rootView.findViewById(R.id.ll_dragableView);
        txvTitle = rootView.findViewById(R.id.txv_title);
        txvNrOfRecords = rootView.findViewById(R.id.txv_total_records);
        btnEdit = rootView.findViewById(R.id.ll_edit);
        btnLaunch = rootView.findViewById(R.id.ll_launch);

        //set listener
        GlobalClickListener globalClickListener = new GlobalClickListener();
        // One listener serves all three views and tells them apart by identity.
        dragableView.setOnClickListener(globalClickListener);
        btnEdit.setOnClickListener(globalClickListener);
        btnLaunch.setOnClickListener(globalClickListener);
    }

    @Override
    public void bind(QmTemplate qmTemplate) {
        this.qmTemplate = qmTemplate;

        //reset status
        DragSwipeContainer dragSwipeContainer = (DragSwipeContainer) itemView;
        // The reset comes before the data is filled in, so a row recycled while slid opens closed.
        dragSwipeContainer.setDragged(false);

        //set title
        txvTitle.setText(qmTemplate.name);

        //bind number of groups, records and locations
        String recipientsFormatted = QmTools.getFormattedRecipientsNumbers(qmTemplate.groups.length, qmTemplate.records.length, qmTemplate.locations.length);
        // An empty formatted string is replaced by a fixed label; the groups, records and
        // locations arrays must be non-null, since their lengths are read above.
        if(recipientsFormatted.length() == 0)
            recipientsFormatted = "No Recipients";
        txvNrOfRecords.setText(recipientsFormatted);
    }

    public void setDragged(boolean dragged) {
        // Changes only the container state; this method makes no dragStateChanged call itself,
        // unlike a tap on the draggable part.
        if(itemView != null) {
            DragSwipeContainer dragSwipeContainer = (DragSwipeContainer) itemView;
            dragSwipeContainer.setDragged(dragged);
        }
    }

    public interface Callback {
        void launchRequested(QmTemplate qmTemplate);

        void editRequested(QmTemplate qmTemplate);

        void dragStateChanged(boolean dragged, QmTemplateViewHolder viewHolder);
    }

    private class GlobalClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A tap on the draggable part flips the state: DRAGGED becomes undragged and reports
            // false, UNDRAGGED becomes dragged and reports true, and any other status leaves the
            // switch without effect.
            if (view == dragableView) {
                DragSwipeContainer dragSwipeContainer = (DragSwipeContainer) itemView;
                switch (dragSwipeContainer.getStatus()) {
                    case DRAGGED:
                        dragSwipeContainer.setDragged(false);
                        clientCallback.dragStateChanged(false, QmTemplateViewHolder.this);
                        break;
                    case UNDRAGGED:
                        dragSwipeContainer.setDragged(true);
                        clientCallback.dragStateChanged(true, QmTemplateViewHolder.this);
                }
            } else if (view == btnLaunch)
                clientCallback.launchRequested(qmTemplate);
            else if (view == btnEdit)
                clientCallback.editRequested(qmTemplate);
        }
    }

    /**
     * Reports status changes that come from the container itself, mapping DRAGGED to true and
     * UNDRAGGED to false; other statuses are ignored.
     */
    private class DragSwipeContainerCallback implements DragSwipeContainer.Callback {
        @Override
        public void onStatusChanged(DragSwipeContainer.Status status) {
            switch (status) {
                case DRAGGED:
                    clientCallback.dragStateChanged(true, QmTemplateViewHolder.this);
                    break;
                case UNDRAGGED:
                    clientCallback.dragStateChanged(false, QmTemplateViewHolder.this);
                    break;
            }
        }
    }
}
