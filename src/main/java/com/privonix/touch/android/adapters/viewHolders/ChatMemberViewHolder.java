/*
 * Shows a member row with avatar, full name and primary location that the user can toggle as
 * selected. A tap flips the selected flag on the bound Data object itself, rebinds to repaint the
 * highlight and check mark, then tells the Callback, so the caller sees the change through the
 * same Data reference.
 */
package com.privonix.touch.android.adapters.viewHolders;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.drawables.AvatarPlaceholderDrawable;
import com.privonix.touch.android.utils.image.imageLoader.AvatarLoader;

public class ChatMemberViewHolder extends BaseViewHolder<ChatMemberViewHolder.Data> {

    /**
     * Opaque background colour used for selected rows.
     */
    private static final int SELECTION_COLOR = 0xffE5EEFF;

    public interface Callback{
        void onItemSelectionChanged(Data data);
    }

    public static class Data{
        public boolean selected;
        public Member member;

        public Data(Member member) {
            this.member = member;
        }
    }

    public static ChatMemberViewHolder createInstance(ViewGroup parent, Callback clientCallback){
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_member,parent,false);
        return new ChatMemberViewHolder(itemView,clientCallback);
    }

    private class GlobalClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            data.selected = !data.selected;
            // Rebinding with the same member skips the avatar reload, so a toggle only repaints
            // the selection state.
            bind(data);
            clientCallback.onItemSelectionChanged(data);
        }
    }

    private Callback clientCallback;
    private Data data;

    private AvatarLoader avatarLoader;
    private ImageView imvAvatar;
    private View viewCheckMark;
    private TextView txvName;
    private TextView txvLocation;

    private ChatMemberViewHolder(@NonNull View itemView, Callback clientCallback) {
        super(itemView, false);

        this.clientCallback = clientCallback;
        // Called here rather than from the base constructor, after clientCallback is set.
        initViews(itemView);
    }

    @Override
    public void initViews(View itemView) {
        imvAvatar = itemView.findViewById(R.id.imv_avatar);
        viewCheckMark = itemView.findViewById(R.id.imv_checkMark);
        txvName = itemView.findViewById(R.id.txv_name);
        txvLocation = itemView.findViewById(R.id.txv_location);
        avatarLoader = new AvatarLoader(imvAvatar);
        itemView.setOnClickListener(new GlobalClickListener());
    }

    @Override
    public void bind(Data data) {
        Member member = data.member;
        // The avatar is fetched only on the first bind or when the member differs by equals, so
        // rebinding the same member does not restart the image load; this check must run before
        // this.data is replaced.
        if(this.data == null || !this.data.member.equals(member)){
            AvatarPlaceholderDrawable.Params params =
                    new AvatarPlaceholderDrawable.Params(member.firstName,member.lastName);
            avatarLoader.load(member.recordId,params);
        }

        this.data = data;
        if(data.selected){
            // Background and check mark are set in both branches because a recycled holder may
            // still show the previous row's selection.
            itemView.setBackground(new ColorDrawable(SELECTION_COLOR));
            viewCheckMark.setVisibility(View.VISIBLE);
        }
        else{
            itemView.setBackground(new ColorDrawable(Color.TRANSPARENT));
            viewCheckMark.setVisibility(View.GONE);
        }
        txvName.setText(member.firstName + " " + member.lastName);
        txvLocation.setText(member.primaryLocation);
    }
}
