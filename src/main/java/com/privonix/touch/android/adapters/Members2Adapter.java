/*
 * Shows members in a RecyclerView and, when xAvailable is set, lets each row remove its member.
 * The flag is fixed at construction and passed to every holder. A removal changes the shared list
 * directly, animates the removed row out and then tells the client.
 */
package com.privonix.touch.android.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.adapters.viewHolders.Member2ViewHolder;
import com.privonix.touch.android.api.volo.apimodels.Member;

import java.util.ArrayList;

public class Members2Adapter extends RecyclerView.Adapter<Member2ViewHolder> {

    public interface Callback {
        void onMemberRemoved(Member member);
    }

    private final ArrayList<Member> members;
    /**
     * Given to each holder as it is created, so changing which rows offer removal means creating a
     * new adapter.
     */
    private final boolean xAvailable;
    private final Callback clientCallback;

    public Members2Adapter(
            ArrayList<Member> members,
            boolean xAvailable,
            Callback clientCallback
    ) {
        this.members = members;
        this.xAvailable = xAvailable;
        this.clientCallback = clientCallback;
    }

    @NonNull
    @Override
    public Member2ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return Member2ViewHolder.createInstance(parent, xAvailable, new ViewHolderCallback());
    }

    @Override
    public void onBindViewHolder(@NonNull Member2ViewHolder holder, int position) {
        holder.bind(members.get(position));
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    private class ViewHolderCallback implements Member2ViewHolder.Callback {

        @Override
        public void removeItem(Member member) {
            // The list is changed before notifyItemRemoved so that the two stay in step. For
            // example, removing B from [A, B, C] removes index 1 and notifies position 1. The
            // client callback is optional.
            int index = members.indexOf(member);
            members.remove(index);
            notifyItemRemoved(index);
            if (clientCallback != null)
                clientCallback.onMemberRemoved(member);
        }
    }
}
