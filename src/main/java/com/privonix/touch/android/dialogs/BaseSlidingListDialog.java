/*
 * Serves as the base for bottom-sheet list dialogs: a titled RecyclerView inside a
 * CoordinatorLayout slider that peeks at 40% of the display height. Subclasses supply the adapter,
 * the title and a dismiss hook. The close button, the outside area and dragging the sheet to
 * hidden all dismiss the dialog, and onDismiss runs when the fragment is destroyed. When the
 * activity has a top logo bar, the window height is reduced so the dialog ends below it.
 */
package com.privonix.touch.android.dialogs;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.privonix.touch.android.R;
import com.privonix.touch.android.utils.Utils;

public abstract class BaseSlidingListDialog extends BaseDialogFragment {
    private TextView txvTitle;
    private RecyclerView rvList;
    private RecyclerView.Adapter adapter;
    private DialogParams dialogParams;

    /**
     * Starting parameters for subclasses: full-size, bottom-gravity, transparent and undimmed. The
     * height may later be reduced in onCreateView.
     */
    static DialogParams getBaseVisualParams() {
        DialogParams params = new DialogParams();
        params.background = new ColorDrawable(Color.TRANSPARENT);
        params.height = 1.0f;
        params.width = 1.0f;
        params.windowGravity = Gravity.BOTTOM;
        params.dim = 0f;
        params.animationsId = R.style.windowAnimtaions;
        return params;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created once per fragment instance, so it survives view recreation and is
        // reattached in each onCreateView.
        adapter = createListAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_base_sliding_list, container, false);
        txvTitle = root.findViewById(R.id.txv_title);
        rvList = root.findViewById(R.id.rv_list);
        LinearLayout llSliderLayout = root.findViewById(R.id.ll_slider);
        View frmClose = root.findViewById(R.id.frm_close);
        View bgClickReceiver = root.findViewById(R.id.outsideClickReceiver);

        rvList.setLayoutManager(new LinearLayoutManager(getContext()));
        rvList.setAdapter(adapter);

        DismissHandler listener = new DismissHandler();
        frmClose.setOnClickListener(listener);
        bgClickReceiver.setOnClickListener(listener);

        BottomSheetBehavior behavior = new BottomSheetBehavior();
        behavior.setHideable(true);
        // For example, a 2000-pixel-high display gives a peek height of 800 pixels.
        int visibleHeight = (int)(getResources().getDisplayMetrics().heightPixels * 0.40);
        behavior.setPeekHeight(visibleHeight);
        behavior.setBottomSheetCallback(listener);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) llSliderLayout.getLayoutParams();
        params.setBehavior(behavior);

        // Shrink the dialog so it ends below the top logo bar
        View targetWindowOffsetView = getActivity().findViewById(R.id.topLogoBar);
        if(targetWindowOffsetView != null) {
            float windowHeight = getResources().getDisplayMetrics().heightPixels;
            // yOffset is the top parent's height minus the display height. For example, with a
            // 2000-pixel display, a 1900-pixel top parent and a logo bar whose bottom is at 200,
            // the height becomes 1 - (200 + 100) / 2000 = 0.85. That takes effect because the base
            // applies window parameters in onResume, after this runs. Parameters must already have
            // been set through setDialogParams.
            float yOffset = Utils.ViewUt.getTopParent(targetWindowOffsetView).getHeight() - windowHeight;
            Rect viewRect = Utils.ViewUt.getPositionInWindow(targetWindowOffsetView);
            dialogParams.height = 1.0f - ((viewRect.bottom - yOffset) / windowHeight);
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txvTitle.setText(getListTitle());
    }

    @Override
    public void onDestroyView() {
        // Detaches the list from its adapter and layout manager before the view goes away, while
        // the adapter lives on in the fragment.
        rvList.setLayoutManager(null);
        rvList.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        onDismiss();
    }

    @Override
    public void setDialogParams(DialogParams dialogParams) {
        super.setDialogParams(dialogParams);
        this.dialogParams = dialogParams;
    }

    abstract RecyclerView.Adapter createListAdapter();
    abstract CharSequence getListTitle();
    abstract void onDismiss();


    private class DismissHandler extends BottomSheetBehavior.BottomSheetCallback implements View.OnClickListener {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Only the fully hidden state dismisses. Collapsing to the peek height keeps the
            // dialog open.
            if(newState == BottomSheetBehavior.STATE_HIDDEN)
                BaseSlidingListDialog.this.dismiss();
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }

        @Override
        public void onClick(View v) {
            BaseSlidingListDialog.this.dismiss();
        }
    }


}
