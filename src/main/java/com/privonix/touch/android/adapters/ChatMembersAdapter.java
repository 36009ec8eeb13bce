/*
 * Shows members as selectable rows and keeps a list of the selected ones, shared by reference with
 * the caller. When a row is bound it is marked selected if that member is in the list. When a
 * holder reports a change, the list is updated and the client is told the member, its new state
 * and its index in the selection.
 */
package com.privonix.touch.android.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.adapters.viewHolders.ChatMemberViewHolder;
import com.privonix.touch.android.api.volo.apimodels.Member;

import java.util.ArrayList;

public class ChatMembersAdapter extends RecyclerView.Adapter<ChatMemberViewHolder> {

    public interface Callback {
        void onMemberSelectionChanged(Member member, boolean selected, int selectionIndex);
    }

    private ArrayList<Member> members;
    /**
     * Order follows the order of selection. contains and indexOf use the members' equals.
     */
    private ArrayList<Member> selectedMembers;
    private Callback clientCallback;

    public ChatMembersAdapter(ArrayList<Member> members, ArrayList<Member> selectedMembers, Callback clientCallback) {
        this.members = members;
        this.selectedMembers = selectedMembers;
        this.clientCallback = clientCallback;
    }

    @NonNull
    @Override
    public ChatMemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return ChatMemberViewHolder.createInstance(parent, new ItemCallback());
    }

    @Override
    public void onBindViewHolder(@NonNull ChatMemberViewHolder holder, int position) {
        Member member = members.get(position);
        ChatMemberViewHolder.Data itemData = new ChatMemberViewHolder.Data(member);
        itemData.selected = selectedMembers.contains(member);
        holder.bind(itemData);
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    private class ItemCallback implements ChatMemberViewHolder.Callback {

        @Override
        public void onItemSelectionChanged(ChatMemberViewHolder.Data itemData) {
            int selectionIndex;
            // The index reported is the member's position at the time of the change. For example,
            // with selection [A, B, C], selecting D appends it and reports 3, while deselecting B
            // reports 1 and leaves [A, C].
            if (itemData.selected) {
                selectedMembers.add(itemData.member);
                selectionIndex = selectedMembers.size() - 1;
            } else {
                selectionIndex = selectedMembers.indexOf(itemData.member);
                selectedMembers.remove(selectionIndex);
            }
            clientCallback.onMemberSelectionChanged(itemData.member, itemData.selected, selectionIndex);
        }
    }
}
