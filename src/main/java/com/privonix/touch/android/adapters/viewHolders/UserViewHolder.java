/*
 * Shows one employee as a list row with an avatar, full name, job title, a safety status label and
 * the time of the last check-in. The constructor resolves the strings, status labels and date
 * formats once per holder, so bind only has to pick among them. initViews finds the views, sets up
 * the avatar loader and routes row clicks to the Callback with this holder. The last check-in text
 * depends on both the status and how long ago the check-in happened.
 */
package com.privonix.touch.android.adapters.viewHolders;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privonix.touch.android.App;
import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.apimodels.Employee;
import com.privonix.touch.android.drawables.AvatarPlaceholderDrawable;
import com.privonix.touch.android.utils.CharSequenceBuilder;
import com.privonix.touch.android.utils.image.imageLoader.AvatarLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserViewHolder extends BaseViewHolder<Employee> {

    public static UserViewHolder createInstance(ViewGroup parent, Callback clientCallback) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);
        return new UserViewHolder(root, clientCallback);
    }

    public static final int VIEW_TYPE = 451358794;

    private final Callback clientCallback;
    private final String unknown;
    private final String checkInFormat;
    private final CharSequence statusSafe;
    private final CharSequence statusNeedHelp;
    private final CharSequence statusUnknown;

    /**
     * SimpleDateFormat keeps mutable state, so each holder owns its own pair; both use the default
     * locale and time zone, a 12-hour clock and an AM/PM marker.
     */
    private final SimpleDateFormat timeFormat;
    private final SimpleDateFormat dateTimeFormat;

    private AvatarLoader avatarLoader;

    private TextView txvUserName;
    private TextView txvJobTitle;
    private TextView txvStatus;
    private TextView txvLastCheckIn;

    private UserViewHolder(View itemView, Callback clientCallback) {
        super(itemView, true);
        this.clientCallback = clientCallback;
        Resources res = itemView.getResources();
        this.unknown = res.getString(R.string.unknown);
        this.checkInFormat = res.getString(R.string.last_checkin_format);
        this.timeFormat = new SimpleDateFormat("hh:mm a");
        // The quoted newline inside the pattern is written literally, so older check-ins show the
        // date on one line and the time on the next.
        this.dateTimeFormat = new SimpleDateFormat("MM/dd/yy'\n'hh:mm a");
        this.statusNeedHelp = CharSequenceBuilder.createFromEncodedResource(itemView.getContext(), R.string.needs_help_status, null);
        this.statusSafe = CharSequenceBuilder.createFromEncodedResource(itemView.getContext(), R.string.safe_status, null);
        this.statusUnknown = CharSequenceBuilder.createFromEncodedResource(itemView.getContext(), R.string.unknown_status, null);
    }

    @Override
    public void initViews(View itemView) {
        ImageView imvAvatar = itemView.findViewById(R.id.imv_avatar);
        this.txvUserName = itemView.findViewById(R.id.txv_userName);
        this.txvJobTitle = itemView.findViewById(R.id.txv_jobTitle);
        this.txvStatus = itemView.findViewById(R.id.txv_status);
        this.txvLastCheckIn = itemView.findViewById(R.id.txv_lastCheckInTime);

        this.avatarLoader = new AvatarLoader(imvAvatar);
        this.avatarLoader.setLoadingDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The lambda reads clientCallback when the click happens, not when the listener is
        // attached.
        itemView.setOnClickListener(v -> clientCallback.onClicked(UserViewHolder.this));
    }

    @Override
    public void bind(Employee data) {
        AvatarPlaceholderDrawable.Params phDrawableParams = new AvatarPlaceholderDrawable.Params(data.firstName, data.lastName);
        phDrawableParams.textColor = ContextCompat.getColor(App.getContext(), R.color.white_d);
        this.avatarLoader.load(data.id, phDrawableParams);

        this.txvUserName.setText(data.getFullName());
        this.txvJobTitle.setText(data.title);

        // Any status outside the three handled cases clears the label, so a recycled row never
        // shows the previous employee's status.
        switch (data.status) {
            case NEED_HELP: this.txvStatus.setText(this.statusNeedHelp); break;
            case SAFE: this.txvStatus.setText(this.statusSafe); break;
            case UNKNOWN: this.txvStatus.setText(this.statusUnknown); break;
            default: this.txvStatus.setText("");
        }

        String lastCheckInTime;
        // checkinTime is only read when the status is not UNKNOWN, so it must be set for every
        // other status.
        if (data.status != Employee.Status.UNKNOWN) {
            Date now = new Date();
            // Example: a check-in 25 hours ago gives 90,000,000 ms, which is above 86,400,000, so
            // the date-and-time pattern is used; exactly 24 hours is not greater and still shows
            // the time only.
            long millisFromLastCheckIn = now.getTime() - data.checkinTime.getTime();
            // older than 24 hours: show the date as well
            if (millisFromLastCheckIn  > 86400000L) {
                lastCheckInTime = this.dateTimeFormat.format(data.checkinTime);
            } else {
                lastCheckInTime = this.timeFormat.format(data.checkinTime);
            }
        } else {
            lastCheckInTime = this.unknown;
        }

        // checkInFormat must hold one string placeholder, which receives either the formatted time
        // or the unknown text.
        String str = String.format(this.checkInFormat, lastCheckInTime);
        this.txvLastCheckIn.setText(str);
    }

    public interface Callback {

        void onClicked(UserViewHolder instance);
    }
}
