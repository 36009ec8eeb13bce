/*
 * Lists time zones as rows labelled with their standard UTC offset and ID, and reports the tapped
 * zone to the client callback. Each row stores its TimeZone in the row data tag, which the click
 * handler casts back.
 */
package com.privonix.touch.android.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.Font;
import com.privonix.touch.android.adapters.viewHolders.TextViewHolder;
import com.privonix.touch.android.utils.CharSequenceBuilder;

import java.util.ArrayList;
import java.util.TimeZone;

public class TimeZonesAdapter extends RecyclerView.Adapter<TextViewHolder> {
    private final ArrayList<TimeZone> timeZones;
    private final Callback clientCallback;

    public TimeZonesAdapter(ArrayList<TimeZone> timeZones, Callback clientCallback) {
        this.timeZones = timeZones;
        this.clientCallback = clientCallback;
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return TextViewHolder.createInstance(parent, new ViewHolderCallback());
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int position) {
        TimeZone timeZone = timeZones.get(position);
        // getRawOffset is in milliseconds and excludes daylight saving; for example, 19800000 ms
        // gives 330 minutes, hours 5 and minutes 30, shown as "(UTC 05:30)".
        int totalMinutes = timeZone.getRawOffset() / 1000 / 60;
        int hours = totalMinutes / 60;
        // The minutes part is made non-negative because the sign is carried by hours: -210 minutes
        // gives hours -3 and minutes 30, shown as "-3:30".
        int minutes = (totalMinutes % 60) < 0 ? -(totalMinutes % 60) : (totalMinutes % 60);
        String text = String.format("(UTC %02d:%02d) %s", hours, minutes, timeZone.getID());

        CharSequenceBuilder builder = new CharSequenceBuilder(text);
        builder.setTypeface(Font.AVENIR, text);

        TextViewHolder.Data data = new TextViewHolder.Data();
        data.bottomLine = true;
        // The click handler relies on this tag being a TimeZone.
        data.tag = timeZone;
        data.textPaddingDp = 15;
        data.textSizeDp = 13;
        data.text = builder.getResult();

        holder.bind(data);
    }

    @Override
    public int getItemCount() {
        return timeZones.size();
    }


    /* callbacks */

    public interface Callback {
        void timeZoneSelected(TimeZone timeZone);
    }

    private class ViewHolderCallback implements TextViewHolder.Callback {
        @Override
        public void onClick(TextViewHolder.Data data) {
            clientCallback.timeZoneSelected((TimeZone) data.tag);
        }
    }
}
