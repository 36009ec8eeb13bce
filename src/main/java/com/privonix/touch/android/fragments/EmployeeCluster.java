package com.privonix.touch.android.fragments;

import com.privonix.touch.android.api.volo.apimodels.Employee;
import com.privonix.touch.android.utils.ClusterCreator;

import java.util.ArrayList;

/**
 * Cluster of employees. It is critical when any of its employees is, and then carries the most
 * urgent status among them; two clusters count as equal when their icon matches, not their
 * contents.
 */
class EmployeeCluster extends BaseCluster<EmployeeCluster> {
    public ArrayList<Employee> employees;
    public boolean isCritical;
    /**
     * Null while no employee of the cluster is critical; statuses apply to critical employees only.
     */
    public Employee.Status status;

    EmployeeCluster(ClusterCreator.ClusteredItem clusteredItem) {
        super(clusteredItem);
        employees = new ArrayList<>();
        for (ClusterCreator.Item item : clusteredItem.items) {
            Employee employee = (Employee) item.payload;
            employees.add(employee);
            if (employee.isCritical) {
                isCritical = true;
                // Ties keep the first employee seen, because the comparison is strict; the first
                // critical employee always sets the status.
                if (status == null || getUrgency(employee.status) > getUrgency(status)) {
                    status = employee.status;
                }
            }
        }
    }

    /**
     * Needing help is the most urgent, then an unknown status, then safe.
     */
    private static int getUrgency(Employee.Status status) {
        // A null status throws NullPointerException here, as a switch on a null enum does.
        switch (status) {
            case NEED_HELP:
                return 2;
            case UNKNOWN:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Order-insensitive comparison; the size check plus containsAll assumes no duplicate employees.
     */
    boolean hasSameEmployees(EmployeeCluster otherCluster) {
        if (otherCluster.employees.size() == employees.size()) {
            return otherCluster.employees.containsAll(employees);
        }
        return false;
    }

    @Override
    protected int getHashCode() {
        // The icon depends on the status when critical, a plain icon otherwise, and on the count
        // shown. Kind 0 is not critical and 1 to 3 are the statuses, so with 3 statuses 2 safe
        // critical employees give 2 * 4 + 1 = 9.
        int iconKind = isCritical ? status.ordinal() + 1 : 0;
        // Multiplying by one more than the number of statuses keeps iconKind below the multiplier,
        // so each pair of count and kind gives its own code.
        return employees.size() * (Employee.Status.values().length + 1) + iconKind;
    }

    @Override
    protected boolean isThisEqualTo(EmployeeCluster other) {
        // Clusters with different employees but the same count and icon kind compare equal, so
        // they can share one icon.
        return getHashCode() == other.getHashCode();
    }
}
