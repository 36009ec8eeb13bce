/*
 * Shows a typing indicator row for one member: a message-shaped background, a dot drawable and the
 * member's avatar. The drawables are created once in initViews with fixed arguments, and bind only
 * loads the avatar, so rebinding changes nothing but the picture.
 */
package com.privonix.touch.android.adapters.viewHolders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.drawables.AvatarPlaceholderDrawable;
import com.privonix.touch.android.drawables.MessageDrawable;
import com.privonix.touch.android.drawables.TypingDrawable;
import com.privonix.touch.android.utils.image.imageLoader.AvatarLoader;

public class TypingViewHolder extends BaseViewHolder<Member> {
    public static final int VIEW_TYPE = 987102765;
    private ImageView imvAvatar;
    private AvatarLoader avatarLoader;

    public static TypingViewHolder createInstance(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_typing, parent, false);
        return new TypingViewHolder(itemView);
    }

    private TypingViewHolder(View itemView) {
        // Passes true and does not call initViews itself; avatarLoader must exist before bind
        // runs.
        super(itemView, true);
    }

    @Override
    public void initViews(View rootView) {
        //find views
        imvAvatar = rootView.findViewById(R.id.imv_avatar);
        View containerView = rootView.findViewById(R.id.frm_dotContainer);
        View dotHolder = rootView.findViewById(R.id.dotHolder);

        // Both background drawables are built from fixed int arguments with no member data, so
        // they are set once here rather than in bind.
        containerView.setBackground(new MessageDrawable(-1645082, false));
        dotHolder.setBackground(new TypingDrawable(-12566464, -6316129, 1500));

        avatarLoader = new AvatarLoader(imvAvatar);
    }

    @Override
    public void bind(Member member) {
        // Unlike Member2ViewHolder, this loads on every bind with no check for the same member;
        // the placeholder params come from the member's first and last names.
        avatarLoader.load(member.recordId, new AvatarPlaceholderDrawable.Params(member.firstName, member.lastName));
    }
}
