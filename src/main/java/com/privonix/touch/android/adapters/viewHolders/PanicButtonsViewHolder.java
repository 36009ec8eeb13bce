/*
 * Drives a page of four panic switch slots from a PanicButtonsPage, one ButtonViewHolder per slot.
 * initViews wraps the first four children of the inflated root, each cast to SlidingSwitch, and
 * gives them one shared callback that forwards a triggered option to the client callback. bind
 * walks page.panicOptions by index, hiding slots with no option and binding the rest with the
 * page's enabled flag; resetButtons resets every switch.
 */
package com.privonix.touch.android.adapters.viewHolders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.apimodels.PanicOption;
import com.privonix.touch.android.customViews.SlidingSwitch;
import com.privonix.touch.android.models.PanicButtonsPage;

public class PanicButtonsViewHolder extends BaseViewHolder<PanicButtonsPage> {
    private final Callback clientCallback;
    private ButtonViewHolder[] buttonViewHolders;

    public static PanicButtonsViewHolder createInstance(ViewGroup parent, Callback clientCallback) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_panic_buttons, parent, false);
        return new PanicButtonsViewHolder(itemView, clientCallback);
    }

    private PanicButtonsViewHolder(View itemView, Callback clientCallback) {
        super(itemView, false);
        this.clientCallback = clientCallback;
        // The array is created before initViews runs, because initViews fills it; its size matches
        // the fixed count of four used in every loop.
        buttonViewHolders = new ButtonViewHolder[4];
        initViews(itemView);
    }

    @Override
    public void initViews(View itemView) {
        ViewGroup rootView = (ViewGroup) itemView;
        ButtonViewHolder.Callback callback = new ButtonCallback();

        // Child i of the root becomes slot i, so the layout must start with four SlidingSwitch
        // children in that order.
        for (int i = 0; i < 4; i++) {
            View childView = rootView.getChildAt(i);
            SlidingSwitch childSwitch = (SlidingSwitch) childView;
            buttonViewHolders[i] = new ButtonViewHolder(childSwitch, callback);
        }
    }

    @Override
    public void bind(PanicButtonsPage page) {
        //put panic options to the button view holders
        for (int i = 0; i < 4; i++) {
            // page.panicOptions must hold at least four entries; a null entry hides its slot, e.g.
            // options {a, b, null, null} show two switches.
            PanicOption panicOption = page.panicOptions[i];
            ButtonViewHolder buttonViewHolder = buttonViewHolders[i];

            if (panicOption == null)
                buttonViewHolder.setVisible(false);
            else {
                buttonViewHolder.setVisible(true);
                // Visibility is set in both branches, so a recycled holder never keeps a slot
                // shown or hidden from an earlier page.
                buttonViewHolder.bind(panicOption, page.enabled);
            }
        }
    }

    public void resetButtons() {
        for (ButtonViewHolder buttonViewHolder : buttonViewHolders)
            buttonViewHolder.resetSwitch();
    }

    /**
     * One instance serves all four slots and only relays the option, so the client learns which
     * option fired, not which slot.
     */
    private class ButtonCallback implements ButtonViewHolder.Callback {
        @Override
        public void onPanicOptionTriggered(PanicOption panicOption) {
            clientCallback.onPanicTriggered(panicOption);
        }
    }

    public interface Callback {
        void onPanicTriggered(PanicOption panicOption);
    }
}
