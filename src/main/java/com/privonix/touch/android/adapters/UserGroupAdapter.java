/*
 * Shows user groups with a selection state and keeps the caller's selected list in step with taps.
 * Each row is marked selected when the selected list contains its group. A selection change from a
 * row adds or removes that group in the same shared list before telling the client callback.
 */
package com.privonix.touch.android.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.adapters.viewHolders.UserGroupViewHolder;
import com.privonix.touch.android.api.volo.apimodels.UserGroup;

import java.util.ArrayList;

public class UserGroupAdapter extends RecyclerView.Adapter<UserGroupViewHolder> {
    private ArrayList<UserGroup.Node> userGroups;
    private ArrayList<UserGroup.Node> selectedGroups;
    private Callback clientCallback;

    public UserGroupAdapter(ArrayList<UserGroup.Node> userGroups,
                            ArrayList<UserGroup.Node> selectedGroups,
                            Callback clientCallback) {
        this.userGroups = userGroups;
        this.selectedGroups = selectedGroups;
        this.clientCallback = clientCallback;
    }

    @Override
    public UserGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return UserGroupViewHolder.createInstance(parent, new ItemCallback());
    }

    @Override
    public void onBindViewHolder(UserGroupViewHolder holder, int position) {
        UserGroup.Node userGroup = userGroups.get(position);
        UserGroupViewHolder.Data data = new UserGroupViewHolder.Data(userGroup);
        // contains uses equals, so selection depends on how UserGroup.Node compares.
        data.selected = selectedGroups.contains(userGroup);
        holder.bind(data);
    }

    @Override
    public int getItemCount() {
        return userGroups.size();
    }

    /* callbacks */

    public interface Callback {
        void onGroupSelectionChanged(UserGroup.Node userGroup, boolean selected, int position);
    }

    private class ItemCallback implements UserGroupViewHolder.Callback {

        @Override
        public void onItemSelectionChanged(UserGroupViewHolder.Data data) {
            int index;
            if (data.selected) {
                selectedGroups.add(data.userGroup);
                // A new selection is appended, so its index is the last one; with two groups
                // already selected, it is 2.
                index = selectedGroups.size() - 1;
            } else {
                // The reported index is the group's position before removal: deselecting A from
                // [A, B] reports 0 and leaves [B].
                index = selectedGroups.indexOf(data.userGroup);
                selectedGroups.remove(index);
            }
            clientCallback.onGroupSelectionChanged(data.userGroup, data.selected, index);
        }
    }
}
