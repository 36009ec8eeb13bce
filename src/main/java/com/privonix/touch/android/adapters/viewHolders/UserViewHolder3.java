/*
 * Shows a compact employee row with an avatar, full name and job title, and reports row clicks to
 * the Callback with this holder. Unlike the other employee row, it has no status or check-in text.
 * The constructor only stores the callback and passes true to the base class; initViews does the
 * view lookup, the avatar loader setup and the click wiring.
 */
package com.privonix.touch.android.adapters.viewHolders;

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
import com.privonix.touch.android.utils.image.imageLoader.AvatarLoader;

public class UserViewHolder3 extends BaseViewHolder<Employee> {

    public static UserViewHolder3 createInstance(ViewGroup parent, Callback clientCallback) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user3, parent, false);
        return new UserViewHolder3(root, clientCallback);
    }

    private Callback clientCallback;

    private AvatarLoader avatarLoader;

    private TextView txvUserName;
    private TextView txvJobTitle;

    private UserViewHolder3(View itemView, Callback clientCallback) {
        super(itemView, true);
        this.clientCallback = clientCallback;
    }

    @Override
    public void initViews(View itemView) {
        ImageView imvAvatar = itemView.findViewById(R.id.imv_avatar);
        this.txvUserName = itemView.findViewById(R.id.txv_userName);
        this.txvJobTitle = itemView.findViewById(R.id.txv_jobTitle);

        this.avatarLoader = new AvatarLoader(imvAvatar);
        this.avatarLoader.setLoadingDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The callback field is read at click time, not when the listener is attached.
        itemView.setOnClickListener(v -> UserViewHolder3.this.clientCallback.onClicked(UserViewHolder3.this));
    }

    @Override
    public void bind(Employee data) {
        AvatarPlaceholderDrawable.Params phDrawableParams = new AvatarPlaceholderDrawable.Params(data.firstName, data.lastName);
        // The placeholder drawn while no avatar image is shown uses the first and last name, with
        // white text.
        phDrawableParams.textColor = ContextCompat.getColor(App.getContext(), R.color.white);
        this.avatarLoader.load(data.id, phDrawableParams);

        this.txvUserName.setText(data.getFullName());
        // A null or empty title hides the view with GONE, which also removes its space from the
        // layout. A non-empty title sets it visible again, because a recycled row may have hidden
        // it.
        if (data.title != null && !data.title.isEmpty()) {
            this.txvJobTitle.setVisibility(View.VISIBLE);
            this.txvJobTitle.setText(data.title);
        } else {
            this.txvJobTitle.setVisibility(View.GONE);
        }
    }

    public interface Callback {

        void onClicked(UserViewHolder3 instance);
    }
}
