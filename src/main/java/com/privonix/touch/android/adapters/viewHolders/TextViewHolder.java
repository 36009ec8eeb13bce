/*
 * Shows a configurable text row: bind copies text, size, padding, background color and two divider
 * line flags from a Data object, and a tap on the row returns the current Data to the callback.
 * Data starts with empty text, 15dp size and 10dp padding, plus a free tag field the caller can
 * use to tell rows apart in onClick.
 */
package com.privonix.touch.android.adapters.viewHolders;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.utils.Utils;

public class TextViewHolder extends BaseViewHolder<TextViewHolder.Data> {
    private final Callback clientCallback;
    private TextView textView;
    private Data data;
    private View topLineView;
    private View bottomLineView;

    public static TextViewHolder createInstance(ViewGroup parent, Callback clientCallback) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_text, parent, false);
        return new TextViewHolder(itemView, clientCallback);
    }

    private TextViewHolder(View itemView, Callback clientCallback) {
        // Passes true to the base class and does not call initViews here, unlike the holders that
        // pass false; bind relies on the views found in initViews.
        super(itemView, true);
        this.clientCallback = clientCallback;
    }

    @Override
    public void initViews(View rootView) {
        // The lambda reads data at tap time, so it reports the last bound Data.
        rootView.setOnClickListener(view -> clientCallback.onClick(data));
        textView = rootView.findViewById(R.id.text);
        topLineView = rootView.findViewById(R.id.top_line);
        bottomLineView = rootView.findViewById(R.id.bottom_line);
    }

    @Override
    public void bind(Data data) {
        this.data = data;
        textView.setText(data.text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, data.textSizeDp);
        // Padding is given in dp, converted with Utils.getPixelSize, and applied equally to all
        // four sides.
        int paddingPx = Utils.getPixelSize(data.textPaddingDp);
        textView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        textView.setBackgroundColor(data.backgroundColor);

        //topLine and bottomLine
        if (data.topLine)
            topLineView.setVisibility(View.VISIBLE);
        else
            topLineView.setVisibility(View.GONE);

        // As with the top line, both branches set the visibility, so a recycled row never keeps a
        // divider from earlier Data.
        if (data.bottomLine)
            bottomLineView.setVisibility(View.VISIBLE);
        else
            bottomLineView.setVisibility(View.GONE);
    }

    public interface Callback {
        void onClick(Data data);
    }

    public static class Data {
        public CharSequence text = "";
        public float textSizeDp = 15;
        public float textPaddingDp = 10;
        /**
         * Defaults to 0 when not set, and that value is passed to setBackgroundColor unchanged.
         */
        public int backgroundColor;
        public boolean topLine, bottomLine;

        public Object tag;
    }
}
