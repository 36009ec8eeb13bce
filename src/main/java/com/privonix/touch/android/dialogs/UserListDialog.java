/*
 * Shows a sliding list of employees, titled with their count, and keeps the entries current while
 * the view exists. The BaseSlidingListDialog hooks createListAdapter, getListTitle and onDismiss
 * supply the adapter, the title and the dismiss notification. EmployeeReceiver is registered with
 * EmployeeTracker from onViewCreated until onDestroyView. On each update it swaps in fresh
 * Employee objects for entries already in the list whose displayed fields changed, then refreshes
 * the adapter once. Picking a user closes the dialog and reports that employee to the client
 * callback.
 */
package com.privonix.touch.android.dialogs;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.adapters.UserListAdapter;
import com.privonix.touch.android.api.volo.EmployeeTracker;
import com.privonix.touch.android.api.volo.apimodels.Employee;
import com.privonix.touch.android.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class UserListDialog extends BaseSlidingListDialog {

    /**
     * This is the caller's own ArrayList, stored by reference in setData, so the replacements made
     * by EmployeeReceiver change the caller's list as well.
     */
    private ArrayList<Employee> employees;

    private UserListAdapter adapter;
    private Callback clientCallback;
    private EmployeeReceiver employeeReceiver;

    public static void show(FragmentManager fm, ArrayList<Employee> employees , Callback callback ){
        UserListDialog userListDialog=new UserListDialog();
        userListDialog.setDialogParams( getBaseVisualParams() );
        userListDialog.setData(employees);
        userListDialog.setCallback(callback);

        userListDialog.show(fm,null);
    }

    @Override
    RecyclerView.Adapter createListAdapter() {
        // The adapter is kept in a field so EmployeeReceiver can call notifyDataSetChanged on it
        // after an update.
        adapter=new UserListAdapter(new AdapterCallback());
        adapter.setData(employees);
        return adapter;
    }

    @Override
    CharSequence getListTitle() {
        String format=getString(R.string.users_nr_format2);
        // Locale.US keeps the count in ASCII digits whatever the device locale. The title reflects
        // the list size at the time this hook is called.
        String title=String.format(Locale.US, format,employees.size() );
        return title;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        employeeReceiver=new EmployeeReceiver();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registration is paired with the unregister call in onDestroyView, so tracker updates
        // arrive only while this view exists.
        EmployeeTracker.getInstance().register(employeeReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EmployeeTracker.getInstance().unregister(employeeReceiver);
    }

    @Override
    void onDismiss() {
        clientCallback.onDismiss();
    }

    public void setData(ArrayList<Employee> employees){
        this.employees=employees;
    }

    public void setCallback(Callback callback){
        this.clientCallback=callback;
    }

    public interface Callback{
        void onUserSelected(Employee employee);
        void onDismiss();
    }

    private class AdapterCallback implements UserListAdapter.Callback{

        @Override
        public void onUserClicked(Employee employee) {
            // The dialog closes before the selected employee is reported.
            dismiss();
            clientCallback.onUserSelected(employee);
        }
    }

    private class EmployeeReceiver implements EmployeeTracker.Callback {

        /**
         * Only name, title, status, check-in time and the critical flag count as changes;
         * differences in any other field do not cause a replacement.
         */
        private boolean hasEqualData(Employee e1, Employee e2){
            if( Utils.areObjectsEqual(e1.getFullName(),e2.getFullName())==false ){
                return false;
            }

            if(Utils.areObjectsEqual(e1.title,e2.title)==false){
                return false;
            }

            if(Utils.areObjectsEqual(e1.status,e2.status)==false){
                return false;
            }

            if(Utils.areObjectsEqual(e1.checkinTime,e2.checkinTime)==false){
                return false;
            }

            if(e1.isCritical!=e2.isCritical){
                return false;
            }
            return true;
        }

        @Override
        public void onEmployeesReceived() {
            int index;

            boolean hasUpdate=false;
            for(Employee newEmp: EmployeeTracker.getInstance().getCurrentEmployees()){
                // Employees are matched through Employee's equals via indexOf. Tracker entries not
                // in this list are skipped, so the list never gains or loses members here.
                index=employees.indexOf(newEmp);
                if(index<0){
                    continue;
                }

                Employee oldEmployee=employees.get(index);
                if(!hasEqualData(newEmp, oldEmployee)){
                    // Remove followed by add at the same index swaps in the new object while
                    // keeping its position in the list.
                    employees.remove(index);
                    employees.add(index,newEmp);
                    hasUpdate=true;
                }
            }

            // Any number of replacements leads to a single adapter refresh, and none leads to no
            // refresh.
            if(hasUpdate){
                adapter.notifyDataSetChanged();
            }
        }
    }
}
