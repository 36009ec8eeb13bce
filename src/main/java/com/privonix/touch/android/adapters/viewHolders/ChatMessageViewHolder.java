/*
 * Renders one chat message as a bubble in one of two layouts: the current user's own messages or
 * another member's. bind sets the text, an optional date-and-time line and an optional error icon,
 * and hands the sender lookup to an inner handler that fetches the member through UserDataGetter
 * and fills in the name and avatar when the answer arrives. The handler remembers which sender it
 * last asked for, so answers meant for an earlier binding of a recycled holder are ignored.
 */
package com.privonix.touch.android.adapters.viewHolders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.UserDataGetter;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo_chat.apimodels.Message;
import com.privonix.touch.android.drawables.AvatarPlaceholderDrawable;
import com.privonix.touch.android.drawables.MessageDrawable;
import com.privonix.touch.android.utils.CharSequenceBuilder;
import com.privonix.touch.android.utils.image.imageLoader.AvatarLoader;
import com.privonix.touch.android.utils.image.imageLoader.ImageViewLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ChatMessageViewHolder extends BaseViewHolder<ChatMessageViewHolder.Data> {

    public static class Data {
        public Message message;
        public boolean showTime;
        public boolean showError;
        public boolean showUserName;

        public Data(Message message) {
            this.message = message;
        }
    }

    public interface Callback {
        void onErrorClicked(Data data);
    }

    public static ChatMessageViewHolder createInstance(ViewGroup parent, int type, Callback clientCallback) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View itemView = null;
        // type must be one of the two ADAPTER_TYPE constants; any other value throws an Error, so
        // the view types used for this holder must be exactly these.
        if (type == ADAPTER_TYPE_MEMBER) {
            itemView = layoutInflater.inflate(R.layout.item_chat_message_member, parent, false);
        } else if (type == ADAPTER_TYPE_ME) {
            itemView = layoutInflater.inflate(R.layout.item_chat_message_me, parent, false);
        } else {
            throw new Error("No such view type for adapter");
        }
        return new ChatMessageViewHolder(itemView, type, clientCallback);
    }

    public static final int ADAPTER_TYPE_MEMBER = 1504751254;
    public static final int ADAPTER_TYPE_ME = 987610341;

    private UserDataAndNameHandler userDataAndNameHandler;
    private final Callback clientCallback;
    private Data data;
    private final int type;

    private final SimpleDateFormat dateFormat;
    private final SimpleDateFormat timeFormat;
    private final int timeColor;

    private TextView txvMessage;
    private TextView txvWhen;
    private TextView txvUserName;
    private ImageView imvAvatar;
    private View errorView;

    public ChatMessageViewHolder(@NonNull View itemView, int type, Callback clientCallback) {
        super(itemView, false);

        // type is stored before initViews runs because initViews picks the bubble drawable by it.
        this.type = type;
        dateFormat = new SimpleDateFormat("E, MMM d");
        timeFormat = new SimpleDateFormat("hh:mm a");
        timeColor = ContextCompat.getColor(itemView.getContext(), R.color.gray);
        this.clientCallback = clientCallback;
        initViews(itemView);
    }

    @Override
    public void initViews(View itemView) {
        txvWhen = itemView.findViewById(R.id.txv_when);
        txvMessage = itemView.findViewById(R.id.txv_message);
        txvUserName = itemView.findViewById(R.id.txv_userName);
        imvAvatar = itemView.findViewById(R.id.imv_avatar);
        errorView = itemView.findViewById(R.id.imv_error);

        // For a type other than the two constants the bubble background stays null.
        MessageDrawable messageDrawable = null;
        if (type == ADAPTER_TYPE_ME) {
            messageDrawable = new MessageDrawable(0xff30aeff, true);
        } else if (type == ADAPTER_TYPE_MEMBER) {
            messageDrawable = new MessageDrawable(0xffE6E5E6, false);
        }
        txvMessage.setBackground(messageDrawable);

        // errorView is checked for null, so a layout without imv_error still binds.
        if (errorView != null) {
            errorView.setOnClickListener(v -> clientCallback.onErrorClicked(data));
        }
        userDataAndNameHandler = new UserDataAndNameHandler();
    }

    @Override
    public void bind(Data data) {
        // When the previous message in this holder came from the same sender, the avatar already
        // shown is kept and only the name may be requested; otherwise, including the first bind,
        // the avatar is reloaded. This comparison must run before this.data is overwritten.
        if (this.data != null && this.data.message.sender_id == data.message.sender_id) {
            userDataAndNameHandler.load(data.message.sender_id, data.showUserName, false);
        } else {
            userDataAndNameHandler.load(data.message.sender_id, data.showUserName, true);
        }
        this.data = data;
        txvMessage.setText(data.message.message_text);
        if (data.showTime) {
            txvWhen.setVisibility(View.VISIBLE);
            String date = dateFormat.format(data.message.create_time);
            String time = timeFormat.format(data.message.create_time);
            // The shown text is the date, a space, then the time, with the time substring and
            // timeColor passed to CharSequenceBuilder.
            CharSequence charSequence = CharSequenceBuilder.createSpannedText(date + " " + time, time, timeColor);
            txvWhen.setText(charSequence);
        } else {
            txvWhen.setVisibility(View.GONE);
        }

        if (errorView != null) {
            if (data.showError) {
                errorView.setVisibility(View.VISIBLE);
            } else {
                errorView.setVisibility(View.GONE);
            }
        }
    }

    private class UserDataAndNameHandler implements UserDataGetter.Callback {

        private AvatarLoader avatarLoader;
        /**
         * Sender id of the most recent load; responses for any other id are dropped. It starts at
         * -1 before the first load.
         */
        private int userIdInProcess;
        private boolean loadAvatar;
        private boolean showUserName;

        UserDataAndNameHandler() {
            avatarLoader = new AvatarLoader(imvAvatar);
            userIdInProcess = -1;
        }

        void load(int userIdInProcess, boolean showUserName, boolean loadAvatar) {
            // All three fields are overwritten on every load, so a late response is judged against
            // the newest request's flags.
            this.userIdInProcess = userIdInProcess;
            this.showUserName = showUserName;
            this.loadAvatar = loadAvatar;

            if (txvUserName != null) {
                if (showUserName) {
                    txvUserName.setVisibility(View.VISIBLE);
                    // The name is cleared while the lookup runs, so a recycled row does not
                    // briefly show the previous sender.
                    txvUserName.setText("");
                } else {
                    txvUserName.setVisibility(View.GONE);
                }
            }

            if (loadAvatar) {
                // Cancelling first stops an earlier avatar load from landing in this view after
                // the loading drawable is shown.
                avatarLoader.cancel();
                imvAvatar.setImageDrawable(ImageViewLoader.defaultLoadingDrawable);
            }

            // No request is made when neither the name nor the avatar is needed, such as a
            // follow-up message from the same sender with names hidden.
            if (showUserName || loadAvatar) {
                UserDataGetter.getInstance().getMember(this, userIdInProcess);
            }
        }

        @Override
        public void onTaskStarted() {

        }

        @Override
        public void onMembersReceived(ArrayList<Member> members) {
            if (members.size() > 0) {
                // Only the first member is used, and only if its recordId still matches the sender
                // in progress.
                Member member = members.get(0);
                if (member.recordId == userIdInProcess) {
                    if (loadAvatar) {
                        avatarLoader.load(userIdInProcess,
                                new AvatarPlaceholderDrawable.Params(member.firstName, member.lastName));

                    }
                    if (showUserName) {
                        txvUserName.setText(member.getFullName());
                    }
                }
            } else {
                // An empty result falls back to the default avatar resource, without the sender-id
                // check.
                if (loadAvatar) {
                    imvAvatar.setImageResource(R.drawable.user_avatar);
                }
            }

        }

        @Override
        public void onTaskFinished() {

        }

        @Override
        public Context resolutionRequired() {
            return null;
        }
    }

}
