package com.privonix.touch.android.fragments;

import android.content.Context;
import android.graphics.Bitmap;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.apimodels.Employee;
import com.privonix.touch.android.utils.AbstractFactory;
import com.privonix.touch.android.utils.Utils;

/**
 * Create the icon that will be used as marker on the map for employees.
 * Critical employees are shown by their check-in status, the others all with the same icon.
 */
class EmployeeMapIconGenerator extends AbstractFactory<EmployeeCluster, Bitmap> {
    private Context context;
    private final String userNrFormat;

    protected EmployeeMapIconGenerator(Context context) {
        super(20);
        this.context = context;
        // The format is read once, when the generator is made.
        userNrFormat = context.getString(R.string.users_nr_format2);
    }

    /**
     * A count of 1 gives the icon with no number; status is read only when isCritical is true.
     */
    Bitmap generateMapIcon(boolean isCritical, int count, Employee.Status status) {
        int resId = R.drawable.icon_cluster_employee;
        if (isCritical) {
            // For a critical cluster, EmployeeCluster always sets a non-null status. A status that
            // none of these cases matches keeps the plain cluster icon.
            switch (status) {
                case SAFE:
                    resId = R.drawable.icon_marker_employee_safe;
                    break;
                case NEED_HELP:
                    resId = R.drawable.icon_marker_employee_need_help;
                    break;
                case UNKNOWN:
                    resId = R.drawable.icon_marker_employee_unknown;
                    break;
            }
        }
        return Utils.Map.createMapClusterIcon(context, count, resId, userNrFormat);
    }

    @Override
    protected Bitmap generateItem(EmployeeCluster employeeCluster) {
        // The icon depends only on isCritical, size and status, the same inputs as getHashCode.
        // Clusters that compare equal therefore get the same bitmap.
        return generateMapIcon(employeeCluster.isCritical, employeeCluster.employees.size(), employeeCluster.status);
    }
}
