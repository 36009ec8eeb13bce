/*
 * Lists active events in a sliding list dialog by filling the base class's hooks: an adapter over
 * the events, a title with the event count, and a dismiss hook forwarded to the client. show sets
 * the data and the callback before showing, since the hooks read both. Tapping an event closes the
 * dialog and then reports that event.
 */
package com.privonix.touch.android.dialogs;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.adapters.ActiveEventAdapter;
import com.privonix.touch.android.api.volo.apimodels.ActiveEvent;

import java.util.ArrayList;
import java.util.Locale;

public class EventListDialog extends BaseSlidingListDialog {

    private Callback clientCallback;
    private ArrayList<ActiveEvent> activeEvents;

    public static void show(FragmentManager fragmentManager, ArrayList<ActiveEvent> events, Callback callback){
        EventListDialog dialog = new EventListDialog();
        dialog.setDialogParams(getBaseVisualParams());
        dialog.setData(events);
        dialog.setCallback(callback);
        dialog.show(fragmentManager,null);
    }

    @Override
    RecyclerView.Adapter createListAdapter() {
        // Taps on items come back through EventsAdapterCallback.
        return new ActiveEventAdapter(activeEvents,new EventsAdapterCallback());
    }

    @Override
    CharSequence getListTitle() {
        String format = getString(R.string.events_nr_format);
        // Puts the number of events into the events_nr_format string using the US locale, so three
        // events fill the format with 3.
        return String.format(Locale.US,format,activeEvents.size());
    }

    @Override
    void onDismiss() {
        // The callback must be set, as it is called without a null check.
        clientCallback.onDismiss();
    }

    public void setData(ArrayList<ActiveEvent> events){
        this.activeEvents = events;
    }

    public void setCallback(Callback callback){
        this.clientCallback = callback;
    }

    public interface Callback{
        void onEventSelected(ActiveEvent event);
        void onDismiss();
    }

    private class EventsAdapterCallback implements ActiveEventAdapter.Callback{

        @Override
        public void onItemClicked(ActiveEvent event) {
            // Dismisses first, then hands the chosen event to the client.
            EventListDialog.this.dismiss();
            clientCallback.onEventSelected(event);
        }
    }


}
