/*
 * Shows employees, using one row layout for critical employees and another for the rest, and
 * reports the tapped employee to the client callback. The list is supplied through setData after
 * construction. Each click is resolved through the holder's current adapter position into that
 * list.
 */
package com.privonix.touch.android.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.adapters.viewHolders.BaseViewHolder;
import com.privonix.touch.android.adapters.viewHolders.UserViewHolder;
import com.privonix.touch.android.adapters.viewHolders.UserViewHolder3;
import com.privonix.touch.android.api.volo.apimodels.Employee;

import java.util.ArrayList;

public class UserListAdapter extends RecyclerView.Adapter<BaseViewHolder<Employee>> {
    private static final int CRITICAL_VIEW_TYPE = 451358794;

    /**
     * Stays null until setData is called, and count, type and bind all read it.
     */
    private ArrayList<Employee> employees;
    private Callback clientCallback;

    public UserListAdapter(Callback clientCallback) {
        this.clientCallback = clientCallback;
    }

    @Override
    public BaseViewHolder<Employee> onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == CRITICAL_VIEW_TYPE) {
            return UserViewHolder.createInstance(parent, new ViewHolderCallback());
        } else {
            return UserViewHolder3.createInstance(parent, new ViewHolderCallback());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Critical employees get the UserViewHolder layout; all others fall to view type 0 and
        // UserViewHolder3.
        return employees.get(position).isCritical ? CRITICAL_VIEW_TYPE : 0;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<Employee> holder, int position) {
        holder.bind(employees.get(position));
    }

    @Override
    public int getItemCount() {
        return employees.size();
    }

    public void setData(ArrayList<Employee> employees) {
        // Only the reference is replaced; no change notification is sent from here, so the caller
        // must notify the adapter.
        this.employees = employees;
    }

    /* callbacks */

    public interface Callback {
        void onUserClicked(Employee employee);
    }

    private class ViewHolderCallback
            implements UserViewHolder.Callback, UserViewHolder3.Callback {
        /**
         * Both holder types reduce to a position, so a single lookup path serves them.
         */
        @Override
        public void onClicked(UserViewHolder viewHolder) {
            onClicked(viewHolder.getAdapterPosition());
        }

        @Override
        public void onClicked(UserViewHolder3 viewHolder) {
            onClicked(viewHolder.getAdapterPosition());
        }

        /**
         * Takes the holder's current adapter position; it is -1 (NO_POSITION) while a change is
         * pending, and the click is then ignored.
         */
        private void onClicked(int position) {
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The position indexes whatever list setData last supplied.
            clientCallback.onUserClicked(employees.get(position));
        }
    }
}
