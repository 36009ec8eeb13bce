package com.privonix.touch.android.customViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.privonix.touch.android.App;
import com.privonix.touch.android.Font;

/**
 * TextView that can show one of the app's asset fonts.
 */
public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context) {
        super(context);
        App.setViewEditModeContext(this);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        App.setViewEditModeContext(this);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        App.setViewEditModeContext(this);
    }

    /**
     * The typeface is loaded from the assets once per font and then shared.
     */
    public void setCustomFont(Font font) {
        setTypeface(font.getTypeface());
    }
}
