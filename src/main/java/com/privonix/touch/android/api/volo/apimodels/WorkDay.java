/*
 * Holds one day of working hours: start and end as hour/minute pairs, an off flag, and the Day it
 * applies to. The JSON keys startMin and endMin map onto the minute fields, and dayOfWeek is
 * filled by custom deserialization through the Day index. Sorting goes by day index alone, while
 * equality compares every field. Day turns its index into a US-English weekday name through
 * Calendar.
 */
package com.privonix.touch.android.api.volo.apimodels;

import com.google.gson.annotations.SerializedName;
import com.privonix.touch.android.api.anotations.ApiIntValue;
import com.privonix.touch.android.api.anotations.CustomDeserialization;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

public class WorkDay implements Serializable, Comparable<WorkDay> {

    private static final long serialVersionUID = 0L;

    public int startHour;
    @SerializedName("startMin") public int startMinute;
    public int endHour;
    @SerializedName("endMin") public int endMinute;
    /**
     * compareTo, equals and hashCode all dereference this, so it must be set before any of them is
     * called.
     */
    @CustomDeserialization public Day dayOfWeek;

    public boolean off;

    public WorkDay() {}

    /**
     * Primitives are copied by value and the Day enum constant is shared, so the copy can be
     * edited without touching the original.
     */
    public WorkDay copy() {
        WorkDay day = new WorkDay();

        day.dayOfWeek = this.dayOfWeek;
        day.off = this.off;
        day.startHour = this.startHour;
        day.startMinute = this.startMinute;
        day.endHour = this.endHour;
        day.endMinute = this.endMinute;

        return day;
    }

    @Override
    public int compareTo(WorkDay another) {
        // Orders Sunday first (index 0) through Saturday (index 6). Days with the same index
        // compare as 0, even when their hours differ.
        if (this.dayOfWeek.getIndex() > another.dayOfWeek.getIndex())
            return 1;
        else if (this.dayOfWeek.getIndex() < another.dayOfWeek.getIndex())
            return -1;
        else
            return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (!(object instanceof WorkDay))
            return false;

        WorkDay other = (WorkDay)object;

        return this.dayOfWeek.equals(other.dayOfWeek) && this.off == other.off &&
                this.startHour == other.startHour && this.startMinute == other.startMinute &&
                this.endHour == other.endHour && this.endMinute == other.endMinute;
    }

    @Override
    public int hashCode() {
        // Sums the fields that equals compares, leaving out off. For example, MONDAY 9:00 to 17:30
        // gives 1+9+0+17+30 = 57.
        return dayOfWeek.getIndex() + startHour + startMinute + endHour + endMinute;
    }

    public enum Day {
        SUNDAY(0),
        MONDAY(1),
        TUESDAY(2),
        WEDNESDAY(3),
        THURSDAY(4),
        FRIDAY(5),
        SATURDAY(6);

        @ApiIntValue private int dayIndex;

        Day(int index) {
            dayIndex = index;
        }

        public int getIndex() {
            return dayIndex;
        }

        public String getName(int format) {
            Calendar calendar = Calendar.getInstance();
            // Calendar numbers Sunday as 1 through Saturday as 7, so the index is shifted by one;
            // WEDNESDAY (3) becomes 4. Locale.US keeps the name in English whatever the device
            // locale is.
            calendar.set(Calendar.DAY_OF_WEEK, dayIndex + 1);
            return calendar.getDisplayName(Calendar.DAY_OF_WEEK, format, Locale.US);
        }
    }
}
