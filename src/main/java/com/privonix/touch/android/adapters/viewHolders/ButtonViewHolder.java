/*
 * Drives one SlidingSwitch that stands for a panic option. bind paints its icon, label and
 * pill-shaped backgrounds in the option's colour, and a completed slide is forwarded to the
 * Callback with the option last bound. The holder registers itself as the switch's callback in the
 * constructor, so no other wiring is needed.
 */
package com.privonix.touch.android.adapters.viewHolders;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.apimodels.PanicOption;
import com.privonix.touch.android.customViews.SlidingSwitch;

class ButtonViewHolder implements SlidingSwitch.Callback {

    interface Callback {
        void onPanicOptionTriggered(PanicOption panicOption);
    }

    private Callback clientCallback;
    private SlidingSwitch slidingSwitch;
    private ImageView imvIcon;
    private TextView txvName;
    private View sliderView;
    private PanicOption panicOption;

    ButtonViewHolder(SlidingSwitch slidingSwitch, Callback clientCallback) {
        this.clientCallback = clientCallback;

        this.slidingSwitch = slidingSwitch;
        imvIcon = slidingSwitch.findViewById(R.id.imv_icon);
        txvName = slidingSwitch.findViewById(R.id.txv_name);
        sliderView = slidingSwitch.findViewById(R.id.frm_slider);
        this.slidingSwitch.setCallback(this);
    }

    private Drawable createBackgroundDrawable(@ColorInt int color, boolean isForSliderView) {
        // Radii far larger than any view, so every corner rounds as far as the shape allows and
        // the ends become semicircles.
        float[] outerR = new float[]{
                1000000, 1000000,
                1000000, 1000000,
                1000000, 1000000,
                1000000, 1000000
        };

        RoundRectShape roundRectShape;
        if(isForSliderView){
            roundRectShape = new RoundRectShape(outerR, null, null);
        }
        else{
            float inset = 2f;
            // Converts 2dp to pixels for the screen density; at density 3.0 the ring is 6px wide.
            inset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, inset, slidingSwitch.getContext().getResources().getDisplayMetrics());
            RectF insetRectF = new RectF(inset, inset, inset, inset);
            // The inner rounded rectangle is cut out of the outer one, leaving only a ring in the
            // option's colour around the switch, while the slider gets a solid fill.
            roundRectShape = new RoundRectShape(outerR, insetRectF, outerR);
        }
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        shapeDrawable.getPaint().setColor(color);
        return shapeDrawable;
    }

    void setVisible(boolean visible){
        if(visible){
            slidingSwitch.setVisibility(View.VISIBLE);
        }
        else{
            // GONE also removes the switch from layout, so its siblings take its space.
            slidingSwitch.setVisibility(View.GONE);
        }
    }

    void bind(PanicOption panicOption,boolean enabled) {
        // Kept so onSlideComplete can report which option fired; a completed slide before any bind
        // reports null.
        this.panicOption = panicOption;
        imvIcon.setImageDrawable(panicOption.icon.getDrawable());
        txvName.setText(panicOption.txt);
        sliderView.setBackground(createBackgroundDrawable(panicOption.color,true));
        slidingSwitch.setBackground(createBackgroundDrawable(panicOption.color,false));
        slidingSwitch.setEnabled(enabled);
    }

    public void resetSwitch() {
        slidingSwitch.reset();
    }

    @Override
    public void onSlide(float percentComplete) {

    }

    @Override
    public void onSlideComplete() {
        // The switch is not reset here; callers return it with resetSwitch.
        clientCallback.onPanicOptionTriggered(panicOption);
    }
}
