/*
 * Shows one Member as a round item with an avatar, a short name and an optional remove button that
 * hands the bound member back to the caller. createInstance inflates the layout, and the private
 * constructor stores the flag and callback before calling initViews, so the flag is already set
 * when initViews decides whether to hide the button. bind keeps the last member so the avatar is
 * reloaded only when a different member arrives, while the name text is rebuilt on every call.
 */
package com.privonix.touch.android.adapters.viewHolders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.drawables.AvatarPlaceholderDrawable;
import com.privonix.touch.android.utils.image.imageLoader.AvatarLoader;

public class Member2ViewHolder extends BaseViewHolder<Member> {
    /**
     * Fixed at construction; when false, the remove button stays hidden for the holder's whole
     * life.
     */
    private final boolean xAvailable;
    private Callback clientCallback;
    private ImageView imvAvatar;
    private AvatarLoader avatarLoader;
    private TextView txvName;
    private View btnRemove;
    /**
     * Last bound member, used both to skip repeat avatar loads and as the argument passed to
     * removeItem.
     */
    private Member member;

    public static Member2ViewHolder createInstance(ViewGroup parent, boolean xAvailable, Callback clientCallback) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_round2, parent, false);
        return new Member2ViewHolder(itemView, xAvailable, clientCallback);
    }

    private Member2ViewHolder(View itemView, boolean xAvailable, Callback clientCallback) {
        super(itemView, false);
        this.xAvailable = xAvailable;
        this.clientCallback = clientCallback;
        initViews(itemView);
    }

    @Override
    public void initViews(View itemView) {
        btnRemove = itemView.findViewById(R.id.imv_remove);
        imvAvatar = itemView.findViewById(R.id.imv_icon);
        txvName = itemView.findViewById(R.id.txv_title);

        if (!xAvailable)
            btnRemove.setVisibility(View.GONE);

        avatarLoader = new AvatarLoader(imvAvatar);
        btnRemove.setOnClickListener(new GlobalClickListener());
    }

    @Override
    public void bind(Member member) {
        //only if the member is changed, reload avatar
        if (this.member == null || !this.member.equals(member)) {
            this.member = member;
            //load avatar
            AvatarPlaceholderDrawable.Params params = new AvatarPlaceholderDrawable.Params(member.firstName, member.lastName);
            avatarLoader.load(member.recordId, params);
        }

        //construct name
        String displayName;
        // Shows the first name plus the first letter of the last name, e.g. first name "A" and
        // last name "Bcd" give "A B"; an empty last name leaves only the first name.
        if (member.lastName.length() > 0) {
            displayName = member.firstName + " " + member.lastName.charAt(0);
        } else
            displayName = member.firstName;

        //display
        txvName.setText(displayName);
    }

    private class GlobalClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // With a null callback the click does nothing.
            if (clientCallback != null)
                clientCallback.removeItem(member);
        }
    }

    public interface Callback {
        void removeItem(Member member);
    }
}
