/*
 * Maintains a list of employees fetched per geofence. It is refreshed when ActiveEventTracker
 * reports new events and again 30 seconds after each completed round while clients remain. A round
 * fetches user details, then issues one employee request per critical geofence, and, when
 * green-user locations are available, one per other accessible geofence. Results gather in
 * newEmployees and replace the public employees list only when the last outstanding request ends.
 * The timer is then restarted and clients are notified. The first client registration triggers a
 * fetch and subscribes to ActiveEventTracker; removing the last client unsubscribes.
 */
package com.privonix.touch.android.api.volo;

import android.content.Context;
import android.os.CountDownTimer;

import androidx.annotation.Nullable;

import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.activityes.BaseActivity;
import com.privonix.touch.android.api.volo.apimodels.Employee;
import com.privonix.touch.android.api.volo.apimodels.MapObject;
import com.privonix.touch.android.api.volo.apimodels.UserDetails;

import java.util.ArrayList;

public class EmployeeTracker {
    public interface Callback {
        void onEmployeesReceived();
    }

    private class EmployeeRequestHandler {
        private class OnUserDetailsEmployeeRetriever implements UserDetailsGetter.Callback {
            @Override
            public boolean onTaskStarted() {
                return true;
            }

            @Override
            public void onResult(UserDetails userDetails) {
                // A round is already collecting results, so this trigger is ignored and the
                // pending round publishes instead.
                if (employeeReceivers.size() > 0) {
                    return;
                }
                // A fresh list per round keeps results from an earlier round out of this one.
                newEmployees = new ArrayList<>();
                ArrayList<MapObject> criticalGeofences = ActiveEventTracker.getInstance().getCriticalGeofences();
                ArrayList<MapObject> geofencesWithAccess = GeofencesGetter.getInstance().getGeofencesWithAccess();
                for (MapObject geofence : criticalGeofences) {
                    // One request per entry, so a geofence listed twice in criticalGeofences is
                    // requested twice and its employees are added twice.
                    getEmployess(geofence.id, true);
                }
                if (userDetails.greenUsersLocationAvailable) {
                    for (MapObject geofence : geofencesWithAccess) {
                        // Accessible geofences that are already critical are skipped so they are
                        // not re-requested as non-critical.
                        if (!criticalGeofences.contains(geofence)) {
                            getEmployess(geofence.id, false);
                        }
                    }
                }
                // When no request was issued, publishing is forced with null. The remove(null)
                // call finds nothing, the count is 0, and employees is cleared.
                if (employeeReceivers.size() == 0) {
                    onEmployeeReceiverDone(null);
                }
            }

            @Override
            public void onTaskFinished() {
            }

            @Nullable
            @Override
            public Context onFailure() {
                // A failed details request still schedules the next periodic attempt.
                periodicRequestCaller.cancel();
                if (clientCallbacks.size() > 0) {
                    periodicRequestCaller.start();
                }
                return null;
            }
        }

        private class EmployeeReceiver implements VoloRequestHandler.Callback<ArrayList<Employee>, Void> {
            private boolean isCritical;

            EmployeeReceiver(boolean isCritical) {
                this.isCritical = isCritical;
            }

            @Override
            public boolean onTaskStarted() {
                return true;
            }

            @Override
            public boolean onResponse(ArrayList<Employee> employees, int responseCode, boolean isFromCache, @Nullable Void extraParam) {
                // A null response adds nothing, and end still counts this receiver as done.
                if (employees == null) {
                    return false;
                }
                for (Employee e : employees) {
                    // The logged-in user's own record is skipped, so users never see themselves.
                    if (GlobalData.getInstance().getLoginData().recordID == e.id) {
                        continue;
                    }
                    // Flags each employee by whether its geofence was requested as critical.
                    e.isCritical = isCritical;
                    newEmployees.add(e);
                }
                return true;
            }

            @Nullable
            @Override
            public Context onFailure(Throwable t) {
                return null;
            }

            @Override
            public boolean onRequestFromCache() {
                return false;
            }

            @Override
            public void onTaskFinished() {
            }

            @Override
            public void end() {
                // Each receiver reports completion here; the round publishes when the last one
                // does.
                onEmployeeReceiverDone(this);
            }
        }

        private final ArrayList<EmployeeReceiver> employeeReceivers;
        private ArrayList<Employee> newEmployees;
        private final UserDetailsGetter userDetailsGetter;

        EmployeeRequestHandler() {
            employeeReceivers = new ArrayList<>();
            userDetailsGetter = new UserDetailsGetter(new OnUserDetailsEmployeeRetriever());
        }

        private void getEmployess(int geofenceID, boolean isCritical) {
            EmployeeReceiver employeeReceiver = new EmployeeReceiver(isCritical);
            // The receiver is counted before the request is sent, so the count already includes it
            // when the response is handled.
            employeeReceivers.add(employeeReceiver);
            VoloRequestHandler.getInstance().getEmployees(geofenceID, employeeReceiver);
        }


        private void onEmployeeReceiverDone(EmployeeReceiver receiver) {
            employeeReceivers.remove(receiver);
            if (employeeReceivers.size() == 0) {
                // Cleared and refilled in place, so references returned by getCurrentEmployees
                // stay valid.
                employees.clear();
                employees.addAll(newEmployees);
                // cancel then start restarts the full 30-second countdown; the countdown is not
                // started when no clients remain.
                periodicRequestCaller.cancel();
                if (clientCallbacks.size() > 0) {
                    periodicRequestCaller.start();
                }
                for (Callback callback : clientCallbacks) {
                    callback.onEmployeesReceived();
                }
            }
        }

        void getEmployees() {
            userDetailsGetter.getUserDetails();
        }
    }

    /**
     * A single 30-second countdown with the tick interval equal to the total, so onTick does
     * nothing and onFinish fires once per start.
     */
    private class PeriodicRequestCaller extends CountDownTimer {
        PeriodicRequestCaller() {
            super(30000, 30000);
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            // After the last client leaves, a countdown that is still running finishes without
            // fetching, because unregister does not cancel it.
            if (clientCallbacks.size() > 0) {
                employeeRequestHandler.getEmployees();
            }
        }
    }

    private class ActiveEventCallback implements ActiveEventTracker.Callback {
        @Override
        public void onNewEventsReceived() {
            employeeRequestHandler.getEmployees();
        }

        @Nullable
        @Override
        public BaseActivity onResolutionRequired() {
            // Always null, so this tracker never supplies an activity for resolving failures.
            return null;
        }
    }

    private static EmployeeTracker instance;

    /**
     * Published employees, replaced in place at the end of each round.
     */
    private final ArrayList<Employee> employees;
    private final ArrayList<Callback> clientCallbacks;
    private final ActiveEventCallback activeEventCallback;
    private final EmployeeRequestHandler employeeRequestHandler;
    private final PeriodicRequestCaller periodicRequestCaller;

    public static EmployeeTracker getInstance() {
        if (instance == null) {
            instance = new EmployeeTracker();
        }
        return instance;
    }

    private EmployeeTracker() {
        employees = new ArrayList<>();
        clientCallbacks = new ArrayList<>();
        activeEventCallback = new ActiveEventCallback();
        employeeRequestHandler = new EmployeeRequestHandler();
        periodicRequestCaller = new PeriodicRequestCaller();
    }

    public void register(Callback callback) {
        clientCallbacks.add(callback);
        // Only the first client triggers a fetch and the ActiveEventTracker subscription; later
        // clients get data at the next notification.
        if (clientCallbacks.size() == 1) {
            employeeRequestHandler.getEmployees();
            ActiveEventTracker.getInstance().register(activeEventCallback);
        }
    }

    public void unregister(Callback callback) {
        clientCallbacks.remove(callback);
        // The timer is not cancelled here; onFinish checks the client count instead.
        if (clientCallbacks.size() == 0) {
            ActiveEventTracker.getInstance().unregister(activeEventCallback);
        }
    }

    /**
     * Returns the live list.
     */
    public ArrayList<Employee> getCurrentEmployees() {
        return employees;
    }
}
