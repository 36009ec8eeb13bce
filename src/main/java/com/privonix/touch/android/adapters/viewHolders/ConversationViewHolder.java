/*
 * Fills one conversation row: up to three participant avatars or a head count, a joined list of
 * first names, the last message's text and time, and an unread dot. bind first drops null users,
 * then setUpAvatars resets all four avatar views and their loaders before showing the layout that
 * fits the member count. Tapping the row reports the conversation last bound to the Callback.
 */
package com.privonix.touch.android.adapters.viewHolders;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.privonix.touch.android.App;
import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo_chat.apimodels.Message;
import com.privonix.touch.android.drawables.AvatarPlaceholderDrawable;
import com.privonix.touch.android.models.ConversationItem;
import com.privonix.touch.android.utils.image.imageLoader.AvatarLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ConversationViewHolder extends BaseViewHolder<ConversationItem> {

    public static ConversationViewHolder createInstance(ViewGroup parent, Callback clientCallback) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conversation, parent, false);
        return new ConversationViewHolder(itemView, clientCallback);
    }

    public interface Callback {
        void onItemClicked(ConversationItem conversationItem);
    }

    private Callback clientCallback;
    private ConversationItem conversationItem;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat;

    private AvatarLoader mainAvatarLoader;
    private AvatarLoader avatar0Loader;
    private AvatarLoader avatar1Loader;
    private AvatarLoader avatar2Loader;

    private ImageView imvAvatarMain;
    private ImageView imvAvatar0;
    private ImageView imvAvatar1;
    private ImageView imvAvatar2;
    private TextView txvUserNr;
    private TextView txvUserNames;
    private TextView txvMessage;
    private TextView txvWhen;
    private View blueDotView;

    private ConversationViewHolder(@NonNull View itemView, Callback clientCallback) {
        super(itemView, false);
        this.clientCallback = clientCallback;

        timeFormat = new SimpleDateFormat("hh:mm a");
        dateFormat = new SimpleDateFormat("M/d/yy");
        initViews(itemView);
    }

    private void loadAvatar(AvatarLoader avatarLoader, Member member) {
        AvatarPlaceholderDrawable.Params params = new AvatarPlaceholderDrawable.Params(member.firstName, member.lastName);
        // Placeholder avatars are drawn on white instead of the Params default.
        params.backgroundColor = Color.WHITE;
        avatarLoader.load(member.recordId, params);
    }

    private void setUpAvatars(ArrayList<Member> members) {
        // Every loader is cancelled and every avatar view hidden first, so a recycled row neither
        // keeps the previous conversation's avatars nor receives their late loads.
        mainAvatarLoader.cancel();
        avatar0Loader.cancel();
        avatar1Loader.cancel();
        avatar2Loader.cancel();
        txvUserNr.setVisibility(View.GONE);
        imvAvatarMain.setVisibility(View.GONE);
        imvAvatar0.setVisibility(View.GONE);
        imvAvatar1.setVisibility(View.GONE);
        imvAvatar2.setVisibility(View.GONE);

        // Layouts by count: 0 shows the stock avatar in the main view, 1 loads into the main view,
        // 2 and 3 fill the small views, and more than 3 shows the first two plus a count.
        if (members.size() == 0) {
            imvAvatarMain.setVisibility(View.VISIBLE);
            imvAvatarMain.setImageResource(R.drawable.user_avatar);
        } else if (members.size() == 1) {
            imvAvatarMain.setVisibility(View.VISIBLE);
            Member member = members.get(0);
            loadAvatar(mainAvatarLoader, member);
        } else {
            imvAvatar0.setVisibility(View.VISIBLE);
            imvAvatar1.setVisibility(View.VISIBLE);
            Member member0 = members.get(0);
            Member member1 = members.get(1);
            loadAvatar(avatar0Loader, member0);
            loadAvatar(avatar1Loader, member1);
            if (members.size() == 3) {
                imvAvatar2.setVisibility(View.VISIBLE);
                Member member2 = members.get(2);
                loadAvatar(avatar2Loader, member2);
            } else if (members.size() > 3) {
                String formatter = App.getContext().getString(R.string.users_nr_format);
                String text = String.format(Locale.US, formatter, members.size());
                txvUserNr.setVisibility(View.VISIBLE);
                txvUserNr.setText(text);
            }
        }
    }

    @Override
    public void initViews(View itemView) {
        imvAvatarMain = itemView.findViewById(R.id.imv_avatarMain);
        imvAvatar0 = itemView.findViewById(R.id.imv_avatar0);
        imvAvatar1 = itemView.findViewById(R.id.imv_avatar1);
        imvAvatar2 = itemView.findViewById(R.id.imv_avatar2);
        txvUserNr = itemView.findViewById(R.id.txv_userNr);
        txvUserNames = itemView.findViewById(R.id.txv_userNames);
        txvMessage = itemView.findViewById(R.id.txv_message);
        txvWhen = itemView.findViewById(R.id.txv_time);
        blueDotView = itemView.findViewById(R.id.blueDot);

        // One ColorDrawable instance is shared as the loading image of the three small avatars;
        // the main avatar keeps AvatarLoader's default.
        Drawable placeHolderDrawable = new ColorDrawable(Color.WHITE);

        mainAvatarLoader = new AvatarLoader(imvAvatarMain);
        avatar0Loader = new AvatarLoader(imvAvatar0);
        avatar1Loader = new AvatarLoader(imvAvatar1);
        avatar2Loader = new AvatarLoader(imvAvatar2);

        avatar0Loader.setLoadingDrawable(placeHolderDrawable);
        avatar1Loader.setLoadingDrawable(placeHolderDrawable);
        avatar2Loader.setLoadingDrawable(placeHolderDrawable);

        itemView.setOnClickListener(v -> clientCallback.onItemClicked(conversationItem));
    }

    @Override
    public void bind(ConversationItem conversationItem) {
        // Kept for the click listener, which reports whichever item was bound last.
        this.conversationItem = conversationItem;
        ArrayList<Member> members = new ArrayList<>();
        // Null entries in users are skipped so counts and names cover only present members.
        for (Member member : conversationItem.users) {
            if (member != null) {
                members.add(member);
            }
        }

        setUpAvatars(members);
        if (members.size() == 0) {
            txvUserNames.setText("");
        } else if (members.size() == 1) {
            String fullName = members.get(0).getFullName();
            txvUserNames.setText(fullName);
        } else {
            // Trace for A, B: "A", then " ", then "& " since i is size-2, then "B", giving "A &
            // B". For A, B, C the separator is ", ", giving "A, B, & C".
            StringBuilder namesBuilder = new StringBuilder();
            for (int i = 0; i < members.size(); i++) {
                namesBuilder.append(members.get(i).firstName);
                if (i < members.size() - 1) {
                    if(members.size() > 2){
                        namesBuilder.append(", ");
                    }
                    else{
                        namesBuilder.append(" ");
                    }
                }
                if (i == members.size() - 2) {
                    namesBuilder.append("& ");
                }
            }
            txvUserNames.setText(namesBuilder.toString());
        }

        Message lastMessage = conversationItem.lastMessage;
        // A rolling 24-hour cutoff, not the calendar day: a message from 25 hours ago shows its
        // date, one from 23 hours ago shows only its time.
        long yesterdayTime = (new Date()).getTime() - (1000L * 60 * 60 * 24);

        // lastMessage and its create_time are dereferenced without checks, so every bound
        // ConversationItem needs both.
        if (lastMessage.create_time.getTime() < yesterdayTime) {
            String text = dateFormat.format(lastMessage.create_time);
            txvWhen.setText(text);
        } else {
            // Upper-cased so the AM/PM marker is in capitals whatever case the locale gives.
            String text = timeFormat.format(lastMessage.create_time).toUpperCase();
            txvWhen.setText(text);
        }

        txvMessage.setText(lastMessage.message_text);
        if (conversationItem.isRead) {
            // INVISIBLE keeps the dot's space, so the text does not shift between read and unread
            // rows.
            blueDotView.setVisibility(View.INVISIBLE);
        } else {
            blueDotView.setVisibility(View.VISIBLE);
        }
    }
}
