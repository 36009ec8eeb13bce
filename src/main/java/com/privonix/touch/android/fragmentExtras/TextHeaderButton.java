/*
 * Supplies a text-only header button for MainFragment. The label is looked up once from a string
 * resource through the application context. Each call to getButtonView builds a new white
 * CustomTextView that shows that label. Subclasses such as AccountFragment's edit button supply
 * onClick.
 */
package com.privonix.touch.android.fragmentExtras;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.StringRes;

import com.privonix.touch.android.App;
import com.privonix.touch.android.Font;
import com.privonix.touch.android.R;
import com.privonix.touch.android.customViews.CustomTextView;
import com.privonix.touch.android.fragments.MainFragment;

public abstract class TextHeaderButton implements MainFragment.HeaderButton {

    private String text;

    public TextHeaderButton(@StringRes int resId) {
        // The label is read once, here, so a later configuration change does not alter the text of
        // a button that is already constructed.
        this.text = App.getContext().getString(resId);
    }

    @Override
    public View getButtonView(ViewGroup parent) {
        Context context = parent.getContext();
        Resources resources = context.getResources();
        CustomTextView view = new CustomTextView(context);
        // Converts 5 dp to pixels using the display density, so at density 2.0 the margin is 10
        // px; the int cast drops any fraction.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        marginLayoutParams.leftMargin = margin;
        marginLayoutParams.rightMargin = margin;
        marginLayoutParams.topMargin = margin;
        marginLayoutParams.bottomMargin = margin;
        view.setLayoutParams(marginLayoutParams);
        view.setText(this.text);
        view.setTextColor(0xffffffff);
        // getDimension already returns pixels, so the unit is COMPLEX_UNIT_PX to keep the value
        // from being scaled a second time.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.font_x_large));
        view.setCustomFont(Font.AVENIR);
        return view;
    }
}
