/*
 * Plain AlertDialog wrapper, not a fragment. It offers up to four preset durations and reports the
 * moment that far from now, or null when closed or cancelled. The constructor stores title,
 * description, allowed options and callback. show inflates the layout, hides the options that were
 * not asked for, then builds and shows the dialog. A click only records timeUntil and dismisses,
 * and the dismiss listener delivers it. The callback therefore fires once per dismissal, including
 * dismissal without a button, such as by the back button.
 */
package com.privonix.touch.android.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.privonix.touch.android.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimeIntervalChooserDialog
{
    private List<TimeOption> timeOptions;
    private String          title;
    private String          description;

    private AlertDialog     dialog;
    private Callback        clientCallback;
    /**
     * Shared between the click listener, which writes it, and the dismiss listener, which reports
     * it. It stays null until an option is picked.
     */
    private Date            timeUntil;

    private TextView        txvTitle, txvDescription;
    private View            btnClose;
    private View            btnCancel;
    private View            btn1Hour, btn12Hours, btn24Hours, btn1Week;

    /**
     * Each constant maps to one button. Order has no effect on layout.
     */
    public enum TimeOption {HOUR1, HOURS12, HOURS24, WEEK1}

    public interface Callback
    {
        void onTimeSelected(Date date);
    }

    public TimeIntervalChooserDialog(String title, String description, List<TimeOption> timeOptions, Callback clientCallback)
    {
        this.title                  = title;
        this.description            = description;
        this.timeOptions            = timeOptions;
        this.clientCallback         = clientCallback;
    }

    /**
     * Must run after show has found the buttons. Options missing from timeOptions become GONE. An
     * empty list hides all four, leaving only close and cancel.
     */
    private void hideUnspecifiedTimeOptions()
    {
        if (!timeOptions.contains(TimeOption.HOUR1))
        {
            btn1Hour.setVisibility(View.GONE);
        }
        if (!timeOptions.contains(TimeOption.HOURS12))
        {
            btn12Hours.setVisibility(View.GONE);
        }
        if (!timeOptions.contains(TimeOption.HOURS24))
        {
            btn24Hours.setVisibility(View.GONE);
        }
        if (!timeOptions.contains(TimeOption.WEEK1))
        {
            btn1Week.setVisibility(View.GONE);
        }
    }

    public void show(Context context)
    {
        LayoutInflater inflater     = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root is null because the AlertDialog supplies the parent view through setView.
        View dialogView             = inflater.inflate(R.layout.dialog_time_chooser, null);

        txvTitle                    = dialogView.findViewById(R.id.txv_title);
        txvDescription              = dialogView.findViewById(R.id.txv_description);
        btnClose                    = dialogView.findViewById(R.id.frm_close);
        btnCancel                   = dialogView.findViewById(R.id.txv_cancel);
        btn1Hour                    = dialogView.findViewById(R.id.txv_1Hour);
        btn12Hours                  = dialogView.findViewById(R.id.txv_12Hours);
        btn24Hours                  = dialogView.findViewById(R.id.txv_24Hours);
        btn1Week                    = dialogView.findViewById(R.id.txv_1Week);

        hideUnspecifiedTimeOptions();

        txvTitle.setText(title);
        txvDescription.setText(description);

        OptionClickListener listener= new OptionClickListener();
        btnClose.setOnClickListener(listener);
        btnCancel.setOnClickListener(listener);
        btn1Hour.setOnClickListener(listener);
        btn12Hours.setOnClickListener(listener);
        btn24Hours.setOnClickListener(listener);
        btn1Week.setOnClickListener(listener);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        builder.setOnDismissListener(new DialogDismissListener());

        dialog                      = builder.create();
        // Transparent window background so only the inflated layout's own background shows.
        // getWindow is called after create.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    //----====<<<< CLASS: OptionClickListener >>>>====----
    private class OptionClickListener implements View.OnClickListener
    {
        @Override public void onClick(View v)
        {
            // The calendar starts at the current time and each option adds hours to it. Example:
            // one week adds 24 * 7 = 168 hours, and Calendar carries the overflow into days.
            Calendar calendar       = Calendar.getInstance();

            if (v == btnClose || v == btnCancel)
            {
                // Close and cancel report null, which the client reads as no duration chosen.
                timeUntil           = null;
            }
            else if (v == btn1Hour)
            {
                calendar.add(Calendar.HOUR, 1);
                timeUntil           = calendar.getTime();
            }
            else if (v == btn12Hours)
            {
                calendar.add(Calendar.HOUR, 12);
                timeUntil           = calendar.getTime();
            }
            else if (v == btn24Hours)
            {
                calendar.add(Calendar.HOUR, 24);
                timeUntil           = calendar.getTime();
            }
            else if (v == btn1Week)
            {
                calendar.add(Calendar.HOUR, 24 * 7);
                timeUntil           = calendar.getTime();
            }

            // Dismissing triggers DialogDismissListener, which passes timeUntil to the client. The
            // value must be set before this call.
            dialog.dismiss();
        }
    }

    //----====<<<< CLASS: DialogDismissListener >>>>====----
    private class DialogDismissListener implements DialogInterface.OnDismissListener
    {
        @Override public void onDismiss(DialogInterface dialog)
        {
            // Reports whatever was last recorded. After a dismissal with no option clicked, that
            // is null unless an earlier pick set it.
            clientCallback.onTimeSelected(timeUntil);
        }
    }
}
