/*
 * Shows a list of work days, one inflated row per day, where the user can expand a row, switch the
 * day on or off, and pick its start and end times in a TimePickerDialog. setWorkDays copies the
 * given list, but the WorkDay objects are shared, so edits made here change the caller's objects
 * in place. WorkDaysViewManager rebuilds every row from workDays and keeps one ItemViewManager per
 * row. Each edit updates the WorkDay, refreshes that row, and calls the client callback's
 * onDataChanged.
 */
package com.privonix.touch.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.apimodels.WorkDay;
import com.privonix.touch.android.dialogs.TimePickerDialog;

import java.util.ArrayList;
import java.util.Locale;

public class WorkScheduleFragment extends BaseFragment {
    public interface Callback {
        void onDataChanged();
    }

    private ArrayList<WorkDay> workDays;
    private WorkDaysViewManager workDaysViewManager;

    private LinearLayoutCompat llWorkDaysList;

    /**
     * Called without a null check from both edit paths, so setCallback must be called before the
     * user can edit a day.
     */
    private Callback clientCallback;

    private class WorkDaysViewManager {
        private class ItemViewManager
                implements View.OnClickListener,
                    CompoundButton.OnCheckedChangeListener {
            /**
             * One instance per opened picker; forStartTime selects which hour and minute pair
             * receives the picked time.
             */
            private class TimeSelectListener implements TimePickerDialog.Callback {
                private boolean forStartTime;

                TimeSelectListener(boolean forStartTime) {
                    this.forStartTime = forStartTime;
                }

                @Override public void onTimeSelected(int hour, int minute) {
                    if (forStartTime) {
                        workDay.startHour = hour;
                        workDay.startMinute = minute;
                    } else {
                        workDay.endHour = hour;
                        workDay.endMinute = minute;
                    }

                    syncViewWithData();
                    clientCallback.onDataChanged();
                }
            }


            private WorkDay workDay;
            /**
             * Tracked so that a click on the main item can toggle the row; collapse and expand
             * keep it in step with the visibility of the views.
             */
            private boolean expanded;

            private View mainItem;
            private View scheduleWorkDayView;
            private View startTimeView;
            private View endTimeView;
            private TextView txvDay;
            private TextView txvHours;
            private TextView txvStartTime;
            private TextView txvEndTime;
            private SwitchCompat switchh;

            ItemViewManager(View view, WorkDay workDay) {
                this.workDay = workDay;

                mainItem = view.findViewById(R.id.ll_item);
                scheduleWorkDayView = view.findViewById(R.id.ll_scheduled_work_day);
                startTimeView = view.findViewById(R.id.ll_start_time);
                endTimeView = view.findViewById(R.id.ll_end_time);
                txvDay = (TextView)view.findViewById(R.id.txv_day);
                txvHours = (TextView)view.findViewById(R.id.txv_hours);
                txvStartTime = (TextView)view.findViewById(R.id.txv_start_time);
                txvEndTime = (TextView)view.findViewById(R.id.txv_end_time);
                switchh = (SwitchCompat)view.findViewById(R.id.switchh);

                mainItem.setOnClickListener(this);
                startTimeView.setOnClickListener(this);
                endTimeView.setOnClickListener(this);
                switchh.setOnCheckedChangeListener(this);

                syncViewWithData();
            }

            void syncViewWithData() {
                int activeDayBackgroundColor = ContextCompat.getColor(getContext(), R.color.green_l);
                int activeTransparentTextColor = ContextCompat.getColor(getContext(), R.color.gray);
                // The theme's default text color comes from a throwaway TextView, so a working day
                // restores normal text after an off day has set it gray.
                int textColor = new TextView(getContext()).getCurrentTextColor();

                // temporarily detach the switch listener
                switchh.setOnCheckedChangeListener(null);
                if (!workDay.off) {
                    txvDay.setBackgroundColor(activeDayBackgroundColor);
                    String startTime = formatTime(workDay.startHour, workDay.startMinute);
                    String endTime = formatTime(workDay.endHour, workDay.endMinute);
                    txvHours.setBackgroundResource(R.drawable.rectangle_stroked_green2);
                    txvHours.setTextColor(textColor);
                    txvHours.setText(startTime + " - " + endTime);
                    txvStartTime.setText(startTime);
                    txvEndTime.setText(endTime);
                    switchh.setChecked(true);
                } else {
                    // The start and end texts keep their old values here; expand hides their rows
                    // while the day is off.
                    txvDay.setBackgroundColor(0xffe3bfbc);
                    txvHours.setBackground(null);
                    txvHours.setTextColor(activeTransparentTextColor);
                    txvHours.setText(R.string.off);
                    switchh.setChecked(false);
                }
                // Reattached only after setChecked, so state changes made by code do not fire
                // onCheckedChanged, which would run syncViewWithData again and report a data
                // change the user never made.
                switchh.setOnCheckedChangeListener(this);

                txvDay.setText(workDay.dayOfWeek.getName(1));
            }

            void collapse() {
                expanded = false;
                scheduleWorkDayView.setVisibility(View.GONE);
                startTimeView.setVisibility(View.GONE);
                endTimeView.setVisibility(View.GONE);
            }

            /**
             * Calls collapse first to reset all three sections, then shows the time rows only for
             * a working day, so calling it again after the switch is toggled brings their
             * visibility up to date.
             */
            void expand() {
                collapse();
                expanded = true;
                scheduleWorkDayView.setVisibility(View.VISIBLE);
                if (!workDay.off) {
                    startTimeView.setVisibility(View.VISIBLE);
                    endTimeView.setVisibility(View.VISIBLE);
                }
            }

            @Override public void onClick(View v) {
                if (v == mainItem) {
                    if (expanded)
                        collapse();
                    else {
                        // collapseAll also collapses this row, then expand reopens it, so this row
                        // ends up as the only expanded one.
                        collapseAll();
                        expand();
                    }
                } else if (v == startTimeView) {
                    TimePickerDialog.Data data = new TimePickerDialog.Data(
                            WorkScheduleFragment.this.getString(R.string.start_time),
                            workDay.startHour, workDay.startMinute);
                    // The picker opens at the day's current start time, and the listener writes
                    // the chosen time back to the same WorkDay.
                    TimePickerDialog.show(getChildFragmentManager(), data, new TimeSelectListener(true));
                } else if (v == endTimeView) {
                    TimePickerDialog.Data data = new TimePickerDialog.Data(
                            WorkScheduleFragment.this.getString(R.string.end_time),
                            workDay.endHour, workDay.endMinute);
                    TimePickerDialog.show(getChildFragmentManager(), data, new TimeSelectListener(false));
                }
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A checked switch means a working day, so off is its inverse; calling expand
                // after the sync shows or hides the time rows to match.
                workDay.off = !isChecked;
                syncViewWithData();
                expand();
                clientCallback.onDataChanged();
            }
        }


        /**
         * Runs parallel to the children of llWorkDaysList, one per WorkDay and in the same order;
         * showSchedule clears both together.
         */
        private ArrayList<ItemViewManager> itemViewManagers = new ArrayList<>();

        /**
         * Rebuilds everything from scratch, so the expanded state of every row is lost and all
         * rows end collapsed. Rows are inflated with attachToRoot false and then added, so they
         * take their layout params from the list.
         */
        void showSchedule() {
            llWorkDaysList.removeAllViews();
            itemViewManagers.clear();

            LayoutInflater inflater = getLayoutInflater();
            for (WorkDay workDay: workDays) {
                View view = inflater.inflate(R.layout.item_work_schedule, llWorkDaysList, false);
                ItemViewManager itemViewManager = new ItemViewManager(view, workDay);
                itemViewManagers.add(itemViewManager);
                llWorkDaysList.addView(view);
            }

            collapseAll();
        }

        private void collapseAll() {
            for (ItemViewManager ivm: itemViewManagers)
                ivm.collapse();
        }
    }


    /**
     * Converts 24-hour values to 12-hour text: 0:05 becomes 12:05 AM, 12:30 becomes hour 0 and
     * then 12:30 PM, and 17:00 becomes 5:00 PM. The minute is zero-padded to two digits, and
     * Locale.US keeps the digits ASCII.
     */
    private String formatTime(int hour, int minute) {
        String meridiem;
        if (hour >= 12) {
            hour -= 12;
            meridiem = "PM";
        } else
            meridiem = "AM";
        if (hour == 0)
            hour = 12;
        return String.format(Locale.US, "%d:%02d %s", hour, minute, meridiem);
    }


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setWorkDays may have run before onCreate, so an empty list is created only when none was
        // set.
        if (workDays == null)
            workDays = new ArrayList<>();

        // Created after workDays is known to be non-null, because showSchedule iterates it
        // directly.
        workDaysViewManager = new WorkDaysViewManager();
    }


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_work_schedule, container, false);

        llWorkDaysList = (LinearLayoutCompat)view.findViewById(R.id.ll_workDaysList);

        return view;
    }


    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        workDaysViewManager.showSchedule();
    }


    /**
     * Copies the list, so later changes to the caller's list do not add or remove rows here; the
     * WorkDay objects stay shared. A null argument throws a NullPointerException in the loop.
     */
    public void setWorkDays(ArrayList<WorkDay> workDays) {
        this.workDays = new ArrayList<>();
        for (WorkDay workDay: workDays)
            this.workDays.add(workDay);

        if (rootView != null)
            workDaysViewManager.showSchedule();  // no need to update if the view cycle hasn't started
    }


    public void setCallback(Callback callback) {
        this.clientCallback = callback;
    }
}
