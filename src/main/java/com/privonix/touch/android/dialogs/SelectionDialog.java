/*
 * Bottom sheet picker that shows a string array in a vertical list that snaps to an item. It
 * reports the centred value and its index when Done is pressed. Values and callback arrive through
 * set (show does this) before onCreate builds the adapter and snap helper from them. Those two
 * objects last for the fragment's lifetime, while the recycler view is wired up in onCreateView
 * and unwired in onDestroyView. Cancel and Done both close the dialog, but only Done calls back.
 */
package com.privonix.touch.android.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.adapters.TextPickerAdapter;

public class SelectionDialog extends BaseDialogFragment
{
    private View btnCancel;
    private View btnDone;
    private RecyclerView rvOptions;

    private String[] values;
    private Callback clientCallback;
    private TextPickerAdapter textPickerAdapter;
    private LinearSnapHelper linearSnapHelper;

    public static void show(FragmentManager fm, String[] values, Callback clientCallback)
    {
        SelectionDialog dialog                  = new SelectionDialog();
        dialog.set(values, clientCallback);

        BaseDialogFragment.DialogParams params  = new BaseDialogFragment.DialogParams();
        params.windowGravity                    = Gravity.BOTTOM;
        params.animationsId                     = R.style.windowAnimtaions;
        // Colour 0 is fully transparent ARGB, so only the layout's own background is drawn.
        params.background                       = new ColorDrawable(0);
        params.dim                              = 0.4f;
        dialog.setDialogParams(params);

        dialog.show(fm, null);
    }

    public void set(String[] values, Callback clientCallback)
    {
        this.values = values;
        this.clientCallback = clientCallback;
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Built from the same array that the Done handler indexes into, so an adapter position
        // maps directly to values.
        textPickerAdapter                       = new TextPickerAdapter(values);
        linearSnapHelper                        = new LinearSnapHelper();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view                               = inflater.inflate(R.layout.dialog_selection, container, false);

        btnCancel                               = view.findViewById(R.id.txv_cancel);
        btnDone                                 = view.findViewById(R.id.txv_done);
        rvOptions                               = view.findViewById(R.id.rv_options);
        rvOptions.setAdapter(textPickerAdapter);
        rvOptions.setLayoutManager(new LinearLayoutManager(getContext()));
        // Attached after the adapter and layout manager are set. LinearSnapHelper settles
        // scrolling with the item closest to the centre snapped there, which is what
        // getMiddleItemIndex relies on.
        linearSnapHelper.attachToRecyclerView(rvOptions);

        GlobalClickListener listener            = new GlobalClickListener();
        btnCancel.setOnClickListener(listener);
        btnDone.setOnClickListener(listener);

        return view;
    }

    @Override public void onDestroyView()
    {
        // The snap helper is detached first to remove its listeners from the recycler view being
        // destroyed, then the adapter and layout manager are cleared. super is called last.
        linearSnapHelper.attachToRecyclerView(null);
        rvOptions.setAdapter(null);
        rvOptions.setLayoutManager(null);
        super.onDestroyView();
    }

    public interface Callback
    {
        void onValueSelected(String value, int index);
    }

    //----====<<<< CLASS: GlobalClickListener >>>>====----
    private class GlobalClickListener implements View.OnClickListener
    {
        @Override public void onClick(View view)
        {
            if (view == btnDone)
            {
                // Example: values {"A","B","C"} with "B" centred gives index 1, so the callback
                // receives ("B", 1).
                int index                       = textPickerAdapter.getMiddleItemIndex();
                String selectedValue            = values[index];
                clientCallback.onValueSelected(selectedValue, index);
            }

            dismiss();
        }
    }
}
