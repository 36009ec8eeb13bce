/*
 * Shows an array of strings as a scrollable picker with an empty spacer item before and after the
 * options, so adapter position p holds option p - 1. Each spacer is sized to half of the
 * RecyclerView height minus one option row, which lets the first and last options scroll to the
 * vertical center. A layout listener registered on attach resizes visible spacers whenever the
 * RecyclerView height changes. getMiddleItemIndex reports which option lies under the center. The
 * stored RecyclerView is set only between attach and detach, and both the spacer sizing and the
 * middle lookup read it.
 */
package com.privonix.touch.android.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.App;
import com.privonix.touch.android.Font;
import com.privonix.touch.android.R;
import com.privonix.touch.android.adapters.viewHolders.BaseViewHolder;
import com.privonix.touch.android.adapters.viewHolders.EmptyViewHolder;
import com.privonix.touch.android.customViews.CustomTextView;
import com.privonix.touch.android.utils.Utils;

public class TextPickerAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private static final int EMPTY_VIEW_TYPE = 431541440;

    private String[] options;
    private RecyclerView recyclerView;
    private RecyclerViewLayoutListener recyclerViewLayoutListener;

    public TextPickerAdapter(String[] options) {
        this.options = options;
        recyclerViewLayoutListener = new RecyclerViewLayoutListener();
    }

    // height of the leading/trailing spacers, so that first and last options can be centered
    private int getEmptyViewHeight() {
        // A throwaway holder is built only to measure the height of one option row; the adapter
        // never binds or shows it.
        TextViewHolder tvh = TextViewHolder.createInstance(recyclerView.getContext());
        // Example: a 300 px tall list with 60 px rows gives 120 px spacers; a list shorter than
        // one row would give a negative value, which is clamped to 0.
        int height = (recyclerView.getHeight() - tvh.measureHeight()) / 2;
        return height > 0 ? height : 0;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TextViewHolder.VIEW_TYPE) {
            return TextViewHolder.createInstance(parent.getContext());
        } else {
            EmptyViewHolder evh = EmptyViewHolder.createInstance(parent.getContext());
            evh.setSizes(ViewGroup.LayoutParams.MATCH_PARENT, getEmptyViewHeight());
            return evh;
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        int index = position - 1;
        // Spacer positions map to index -1 and options.length, so they are skipped.
        if (index >= 0 && index < options.length) holder.bind(options[index]);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first and last positions are spacers; with three options the count is 5, and
        // positions 0 and 4 are spacers.
        return position == 0 || position == getItemCount() - 1 ?
                EMPTY_VIEW_TYPE : TextViewHolder.VIEW_TYPE;
    }

    @Override
    public int getItemCount() {
        return options.length + 2;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnLayoutChangeListener(recyclerViewLayoutListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnLayoutChangeListener(recyclerViewLayoutListener);
        this.recyclerView = null;
    }

    public int getMiddleItemIndex() {
        int centerX = recyclerView.getWidth() / 2;
        int centerY = recyclerView.getHeight() / 2;
        View view = recyclerView.findChildViewUnder(centerX, centerY);
        // The child under the center point is converted back from adapter position to option
        // index; for example, adapter position 3 gives option 2.
        return recyclerView.getChildAdapterPosition(view) - 1;
    }

    private class RecyclerViewLayoutListener implements View.OnLayoutChangeListener {
        /**
         * Starts at 0, so the first layout with a non-zero height always resizes the spacers.
         */
        int lastHeight;

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int height = bottom - top;
            if (lastHeight == height) return;

            // Only children currently laid out are resized; spacers created later get the new
            // height in onCreateViewHolder.
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View view = recyclerView.getChildAt(i);
                RecyclerView.ViewHolder viewHolder = recyclerView.findContainingViewHolder(view);
                if (viewHolder instanceof EmptyViewHolder) {
                    ((EmptyViewHolder) viewHolder).setSizes(ViewGroup.LayoutParams.MATCH_PARENT, getEmptyViewHeight());
                }
            }

            lastHeight = height;
        }
    }

    static class TextViewHolder extends BaseViewHolder<String> {
        static final int VIEW_TYPE = 284987664;

        public static TextViewHolder createInstance(Context context) {
            CustomTextView textView = new CustomTextView(context);
            return new TextViewHolder(textView);
        }

        private CustomTextView textView;

        public TextViewHolder(CustomTextView itemView) {
            super(itemView, true);
        }

        int measureHeight() {
            // (1 << 30) - 1 is the largest size the MeasureSpec size bits can carry, so with
            // AT_MOST the text measures at its natural size.
            int measureSpec = View.MeasureSpec.makeMeasureSpec((1 << 30) - 1,
                    View.MeasureSpec.AT_MOST);
            // Uses the view assigned in initViews.
            textView.measure(measureSpec, measureSpec);
            return textView.getMeasuredHeight();
        }

        @Override
        public void initViews(View itemView) {
            textView = (CustomTextView) itemView;

            int padding = Utils.getPixelSize(5.0F);
            int color = ContextCompat.getColor(textView.getContext(), R.color.black_d);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            textView.setPadding(padding, padding, padding, padding);
            textView.setLayoutParams(params);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(color);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    App.getContext().getResources().getDimension(R.dimen.font_x_large));
            textView.setCustomFont(Font.AVENIR);
        }

        @Override
        public void bind(String text) {
            textView.setText(text);
        }
    }
}
