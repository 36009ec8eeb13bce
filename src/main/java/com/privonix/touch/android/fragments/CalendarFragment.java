/*
 * Shows a month calendar and, below it, the messages that MessagesTracker holds for the picked
 * day. The list is refilled when the view is created, when the fragment resumes, when the day
 * changes and when the tracker reports new messages. selectedDate is the state they share:
 * DateChangeHandler writes it and every refill reads it. MessagesAdapterController owns the list
 * copy and the adapter, which outlive the view and are attached again in onCreateView. Tracker
 * updates arrive only between onResume and onPause, and clicks go out through the callback given
 * to set.
 */
package com.privonix.touch.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.adapters.MessagesAdapter;
import com.privonix.touch.android.api.volo.MessagesTracker;
import com.privonix.touch.android.api.volo.apimodels.Message;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Month calendar over the list of the messages received on the picked day, today at first.
 */
public class CalendarFragment extends BaseFragment
{
    public interface Callback
    {
        void onMessageSelected(Message message);
    }

    /**
     * Kept in the fragment, so the day stays picked when returning from a message.
     */
    private Date selectedDate;
    private Callback clientCallback;
    private MessagesAdapterController messagesAdapterController;
    private MessagesUpdateHandler messagesUpdateHandler;

    private CalendarView calendarView;
    private RecyclerView rvMessages;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Today starts with the current time of day, while days picked later are at local
        // midnight.
        selectedDate = new Date();
        messagesAdapterController = new MessagesAdapterController();
        messagesUpdateHandler = new MessagesUpdateHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        calendarView = (CalendarView) view.findViewById(R.id.calendarView);
        rvMessages = (RecyclerView) view.findViewById(R.id.rv_messages);

        // The kept day is shown again when the view is rebuilt.
        calendarView.setDate(selectedDate.getTime());
        calendarView.setOnDateChangeListener(new DateChangeHandler());
        rvMessages.setAdapter(messagesAdapterController.adapter);
        rvMessages.setLayoutManager(new LinearLayoutManager(getContext()));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        messagesAdapterController.showMessagesOf(selectedDate);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        MessagesTracker.getInstance().register(messagesUpdateHandler);
        // Updates that arrived while paused were not applied, so the list is rebuilt here.
        messagesAdapterController.showMessagesOf(selectedDate);
    }

    @Override
    public void onPause()
    {
        MessagesTracker.getInstance().unregister(messagesUpdateHandler);
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        // The adapter lives as long as the fragment, so it is detached from the destroyed list.
        rvMessages.setAdapter(null);
        rvMessages.setLayoutManager(null);
        super.onDestroyView();
    }

    /**
     * Must be called before the user can pick a message; it is called without a null check.
     */
    public void set(Callback callback)
    {
        this.clientCallback = callback;
    }

    private class DateChangeHandler implements CalendarView.OnDateChangeListener
    {
        @Override
        public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth)
        {
            Calendar calendar = Calendar.getInstance();
            // clear() zeroes the hours, minutes, seconds and milliseconds, so the picked day
            // becomes local midnight.
            calendar.clear();
            // CalendarView and Calendar both count months from zero, so the month passes through
            // unchanged.
            calendar.set(year, month, dayOfMonth);
            selectedDate = calendar.getTime();
            messagesAdapterController.showMessagesOf(selectedDate);
        }
    }

    private class MessagesUpdateHandler implements MessagesTracker.Callback
    {
        @Override
        public void onNewMessagesReceived(ArrayList<Message> messages)
        {
            // The new messages themselves are not used. The whole day is read again from the
            // tracker, so messages from other days leave the list as it was.
            messagesAdapterController.showMessagesOf(selectedDate);
        }

        @Override
        public Context onFailure(Throwable throwable)
        {
            // A failure leaves the list unchanged, and the tracker only gets the fragment's
            // context back.
            return getContext();
        }
    }

    private class MessagesAdapterController implements MessagesAdapter.Controller
    {
        private final ArrayList<Message> messagesToShow = new ArrayList<>();
        /**
         * The adapter is created with the fragment rather than the view, so one adapter serves
         * every view the fragment inflates.
         */
        final MessagesAdapter adapter = new MessagesAdapter(this);

        void showMessagesOf(Date date)
        {
            // The list is a copy, cleared and refilled from the tracker on each call.
            // notifyDataSetChanged redraws every row, because no per-item change is tracked.
            messagesToShow.clear();
            messagesToShow.addAll(MessagesTracker.getInstance().getCurrentMessages(date));
            adapter.notifyDataSetChanged();
        }

        @Override
        public int getItemCount()
        {
            return messagesToShow.size();
        }

        @Override
        public MessagesAdapter.ItemData getItemData(int index)
        {
            // A new ItemData is built on each call from the message at that position.
            return new MessagesAdapter.ItemData(messagesToShow.get(index));
        }

        @Override
        public void onItemClicked(int index)
        {
            // The index points into the current copy, so a click picks from the day shown at the
            // last refill.
            clientCallback.onMessageSelected(messagesToShow.get(index));
        }
    }
}
