/*
 * Dialog fragment showing a TimePicker preset to a starting hour and minute under a title. It
 * reports the picked time when Done is pressed. show sets window size params, stores the Data and
 * callback through set, then shows the dialog. onViewCreated copies Data into the views, so set
 * must come before the view is created. Utils helpers write and read the picker's time, and close,
 * cancel and Done all dismiss.
 */
package com.privonix.touch.android.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentManager;

import com.privonix.touch.android.R;
import com.privonix.touch.android.utils.Utils;

public class TimePickerDialog extends BaseDialogFragment
{
    private Data            data;
    private TimePicker      timePicker;
    private TextView        txvTitle;
    private View            btnDone;
    private Callback        clientCallback;

    public interface Callback
    {
        void onTimeSelected(int hour, int minute);
    }

    /**
     * Input carrier: the title goes to the title view, and initHour and initMinute go to
     * Utils.setTimePickerTime. This class does not check their ranges.
     */
    public static class Data
    {
        public String title;
        public int initHour;
        public int initMinute;

        public Data(String title, int initHour, int initMinute)
        {
            this.title = title;
            this.initHour = initHour;
            this.initMinute = initMinute;
        }
    }

    public static void show(FragmentManager fm, Data data, Callback clientCallback)
    {
        TimePickerDialog dialog                 = new TimePickerDialog();

        BaseDialogFragment.DialogParams params  = new BaseDialogFragment.DialogParams();
        params.width                            = 0.8f;
        params.height                           = -1.0f;
        dialog.setDialogParams(params);

        dialog.set(data, clientCallback);

        dialog.show(fm, null);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view                               = inflater.inflate(R.layout.dialog_time_picker, container, false);

        timePicker                              = view.findViewById(R.id.timePicker);
        txvTitle                                = view.findViewById(R.id.txv_title);
        btnDone                                 = view.findViewById(R.id.txv_done);
        // Close and cancel are locals because the listener only compares against btnDone. Any
        // other view just dismisses.
        View btnClose                           = view.findViewById(R.id.imv_close);
        View btnCancel                          = view.findViewById(R.id.txv_cancel);

        GlobalClickListener listener            = new GlobalClickListener();
        btnDone.setOnClickListener(listener);
        btnCancel.setOnClickListener(listener);
        btnClose.setOnClickListener(listener);

        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Done here rather than in onCreateView, after every view field has been assigned.
        txvTitle.setText(data.title);
        Utils.setTimePickerTime(timePicker, data.initHour, data.initMinute);
    }

    /**
     * Must be called before the fragment's view is created, because onViewCreated reads data.
     */
    public void set(Data data, Callback clientCallback)
    {
        this.data                               = data;
        this.clientCallback                     = clientCallback;
    }

    //----====<<<< CLASS: GlobalClickListener >>>>====----
    private class GlobalClickListener implements View.OnClickListener
    {
        @Override public void onClick(View v)
        {
            if (v == btnDone)
            {
                // Element 0 is passed as the hour and element 1 as the minute. Only Done calls the
                // client; cancel and close do not.
                int[] hourAndMinutes            = Utils.getHourAndMinutes(timePicker);
                clientCallback.onTimeSelected(hourAndMinutes[0], hourAndMinutes[1]);
            }

            dismiss();
        }
    }
}
