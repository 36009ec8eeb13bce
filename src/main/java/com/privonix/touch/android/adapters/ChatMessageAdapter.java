/*
 * Lays out a chat as message rows, then a row for each member currently typing, then one empty
 * spacer row at the end. getItemViewType places each position in one of these bands and marks a
 * message as sent when its sender id equals the logged-in record id, otherwise as received. The
 * notify helpers work out adapter positions from the same layout, so callers change the two lists
 * and then call the matching helper.
 */
package com.privonix.touch.android.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.adapters.viewHolders.BaseViewHolder;
import com.privonix.touch.android.adapters.viewHolders.ChatMessageViewHolder;
import com.privonix.touch.android.adapters.viewHolders.EmptyViewHolder;
import com.privonix.touch.android.adapters.viewHolders.TypingViewHolder;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.utils.Utils;

import java.util.ArrayList;

public class ChatMessageAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    public interface Callback {
        void onErrorClicked(ChatMessageViewHolder.Data data);
    }

    private final ArrayList<ChatMessageViewHolder.Data> messageItems;
    private final ArrayList<Member> typingMembers;
    private final Callback clientCallback;

    public ChatMessageAdapter(
            ArrayList<ChatMessageViewHolder.Data> messageItems,
           ArrayList<Member> typingMembers,
           Callback clientCallback
    ) {
        this.messageItems = messageItems;
        this.typingMembers = typingMembers;
        this.clientCallback = clientCallback;
    }

    @Override
    public int getItemViewType(int position) {
        // Layout: with 3 messages and 2 typists, positions 0 to 2 are messages, 3 and 4 are
        // typists, and 5 is the spacer, for a count of 6. The checks run in order, spacer first.
        if (position == messageItems.size() + typingMembers.size())
            return 431541440; // empty view type
        if (position >= messageItems.size())
            return 987102765; // typing view type
        if (messageItems.get(position).message.sender_id == GlobalData.getInstance().getLoginData().recordID)
            return 987610341; // sent message view type
        return 1504751254; // received message view type
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // These constants must match the values returned by getItemViewType. The sent and received
        // types are both passed on to ChatMessageViewHolder.
        if (viewType == 431541440) {
            EmptyViewHolder emptyViewHolder = EmptyViewHolder.createInstance(parent.getContext());
            // The spacer fills the width and is 20 units high, converted with Utils.getPixelSize.
            emptyViewHolder.setSizes(ViewGroup.LayoutParams.MATCH_PARENT, Utils.getPixelSize(20));
            return emptyViewHolder;
        }
        if (viewType == 987102765)
            return TypingViewHolder.createInstance(parent);
        return ChatMessageViewHolder.createInstance(parent, viewType, new MessageViewHolderCallback());
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // The spacer carries no data, so binding is skipped.
        if (holder instanceof EmptyViewHolder)
            return;
        if (position < messageItems.size())
            holder.bind(messageItems.get(position));
        else {
            int typingMemberIndex = position - messageItems.size();
            holder.bind(typingMembers.get(typingMemberIndex));
        }
    }

    @Override
    public int getItemCount() {
       return messageItems.size() + typingMembers.size() + 1; // +1 for empty view holder
    }

    public void notifyMessageInserted() {
        // Call after appending to messageItems; the new message is then at the last message
        // position.
        notifyItemInserted(messageItems.size() - 1);
    }

    public void notifyTypingUserInserted() {
        // Call after appending a typist. With 3 messages and now 3 typists the count is 7, and 7 -
        // 2 = 5 = 3 + 2, the new typist's position.
        notifyItemInserted(getItemCount() - 2); // -1 for added index and -1 for empty view holder
    }

    public void notifyTypingUserRemoved(int removedUserIndex) {
        // The removed typist's index within typingMembers is shifted past the message rows.
        notifyItemRemoved(messageItems.size() + removedUserIndex);
    }

    public void notifyMessageItemChanged(int changedMessageItemIndex) {
        notifyItemChanged(changedMessageItemIndex);
    }

    private class MessageViewHolderCallback implements ChatMessageViewHolder.Callback {

        @Override
        public void onErrorClicked(ChatMessageViewHolder.Data data) {
            clientCallback.onErrorClicked(data);
        }
    }
}
