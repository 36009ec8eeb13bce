/*
 * Shows Member objects in a RecyclerView and keeps a selection list that the caller passes in up
 * to date as rows are tapped. onBindViewHolder marks a row selected when selectedMembers contains
 * its member, and it calls onBottomReached when the last row is bound. Each holder reports taps to
 * an ItemCallback, which adds or removes the member and then tells the client.
 */
package com.privonix.touch.android.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.adapters.viewHolders.MemberViewHolder;
import com.privonix.touch.android.api.volo.apimodels.Member;

import java.util.ArrayList;

/**
 * It provides for displaying Member objects
 * inside of RecyclerView through MemberViewHolder.
 *
 */
public class MembersAdapter extends RecyclerView.Adapter<MemberViewHolder> {
    private Callback clientCallback;
    /**
     * Both lists are used by reference, so the client sees every change the adapter makes to
     * selectedMembers.
     */
    private ArrayList<Member> members;
    private ArrayList<Member> selectedMembers;


    public interface Callback {
        void onBottomReached();

        void onMemberSelectionChanged(Member member, boolean selected, int indexInList);
    }


    public MembersAdapter(ArrayList<Member> members, ArrayList<Member> selectedMembers, Callback clientCallback) {
        this.members = members;
        this.selectedMembers = selectedMembers;
        this.clientCallback = clientCallback;
    }


    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return MemberViewHolder.createInstance(parent, new ItemCallback());
    }


    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        Member member = members.get(position);
        MemberViewHolder.Data holderData = new MemberViewHolder.Data(member);
        holderData.selected = selectedMembers.contains(member);
        holder.bind(holderData);
        // This runs on every bind of the last position, including rebinds after scrolling back, so
        // the client can get the call more than once for the same list.
        if(position == getItemCount() - 1) {
            clientCallback.onBottomReached();
        }
    }


    @Override
    public int getItemCount() {
        return members.size();
    }


    private class ItemCallback implements MemberViewHolder.Callback {
        @Override
        public void onItemSelectionChanged(MemberViewHolder.Data itemData) {
            int indexInList;
            if(itemData.selected) {
                selectedMembers.add(itemData.member);
                // The member is appended, so its index is the last slot: with two members already
                // selected it is reported as 2.
                indexInList = selectedMembers.size() - 1;
            }
            else {
                // The member is expected to be selected already; the reported index is where it
                // sat before removal.
                indexInList = selectedMembers.indexOf(itemData.member);
                selectedMembers.remove(indexInList);
            }
            clientCallback.onMemberSelectionChanged(itemData.member, itemData.selected, indexInList);
        }
    }

}
