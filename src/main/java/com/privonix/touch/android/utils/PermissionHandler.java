/*
 * Queues permission requests from any caller and works through them one request and one Permission
 * at a time, so only one system permission prompt is driven at once. requestPermissions appends to
 * a FIFO queue and starts processing only when nothing is in process; processNextPermission then
 * gives the client a Process through onReady. The client calls start, which asks the system with
 * REQUEST_CODE, or cancel, which skips ahead. The activity must pass its result back through
 * notifyPermissionResult, which reports to the client and advances to the next permission and then
 * the next queued request.
 */
package com.privonix.touch.android.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.privonix.touch.android.App;
import com.privonix.touch.android.activityes.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

/*
    This class is designed to consolidate permission granting flows by making a single point of
    UI interaction with the user for granting the permission request.

 * */

public class PermissionHandler {
    /**
     * Created on the first getInstance call; the queue and current request below are shared by
     * every caller.
     */
    private static PermissionHandler instance;

    /**
     * Requests waiting for the one in process to finish, served in the order they were added.
     */
    private final LinkedList<PermissionRequest> pendingRequests = new LinkedList<>();
    /**
     * Null whenever the handler is idle; requestPermissions checks this to decide whether to start
     * processing at once.
     */
    private RequestInProcess requestInProcess;

    private PermissionHandler(){}

    public static PermissionHandler getInstance() {
        if (instance==null){
            instance = new PermissionHandler();
        }
        return instance;
    }

    public enum Permission {
        /**
         * LOCATION stands for two manifest permissions and counts as granted only when both are.
         */
        LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
        BACKGROUND_LOCATION(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
        CAMERA(Manifest.permission.CAMERA);

        private final String[] subPermissions;

        Permission(String... subPermissions){
            this.subPermissions = subPermissions;
        }

        /**
         *  Returns strings for each permission this <code>Permission</code> represent. A single
         *  <code>Permission</code> can be represented by several permission names in the
         *  android intent.
         */
        String[] getSubPermissions(){
            // Returns a copy so callers cannot change the array shared by the enum constant.
            return Arrays.copyOf(subPermissions, subPermissions.length);
        }

        public boolean isGranted(){
            if (this == PermissionHandler.Permission.BACKGROUND_LOCATION) {
                // Before Android Q there is no separate background location permission, so it is
                // reported granted without a check.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    return true;
                } else {
                    return getUnGrantedSubPermissions().size() == 0;
                }
            } else {
                return getUnGrantedSubPermissions().size() == 0;
            }
        }

        /**
         * An empty list means every sub-permission is already granted.
         */
        public ArrayList<String> getUnGrantedSubPermissions(){
            ArrayList<String> result = new ArrayList<>();
            for (String permission : subPermissions){
                if (PackageManager.PERMISSION_GRANTED !=
                        ActivityCompat.checkSelfPermission(App.getContext(), permission))
                    result.add(permission);
            }
            return result;
        }
    }

    /**
     * After onReady the queue stalls until the client either calls start and its result reaches
     * notifyPermissionResult, or calls cancel.
     */
    public interface Callback{
        void onReady(Process permissionProcess);
        /**
         * morePermissionsPending refers only to later permissions of the same request, not to
         * other queued requests.
         */
        void onRequestPermissionsResult(PermissionHandler.Permission permission, boolean morePermissionsPending);
    }

    public class Process{
        public final Permission permission;

        private Process(Permission permission){
            this.permission = permission;
        }

        /**
         *  Starts this process. It means that permission is actually requested.
         */
        public void start(BaseActivity requestingActivity){
            ArrayList<String> permissionsToRequest = permission.getUnGrantedSubPermissions();
            // When everything is already granted no prompt is shown and the result is reported at
            // once through the same path a real result takes.
            if (permissionsToRequest.size() == 0){
                notifyPermissionResult(REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(requestingActivity,
                        Utils.toArray(permissionsToRequest, String.class),
                        REQUEST_CODE);
            }
        }

        /**
         * Skips this permission without calling onRequestPermissionsResult and moves to the next
         * one.
         */
        public void cancel() {
            processNextPermission();
        }
    }

    /**
     * notifyPermissionResult ignores results carrying any other code, so the activity must forward
     * this code unchanged.
     */
    private static final int REQUEST_CODE = 42135;

    private static class PermissionRequest{
        final ArrayList<Permission> permissions;
        final Callback callback;

        PermissionRequest(ArrayList<Permission> permissions, Callback client){
            this.permissions = permissions;
            this.callback = client;
        }
    }

    private static class RequestInProcess{
        private final PermissionRequest permissionRequest;

        /**
         * Position in permissions of the one in process; -1 means none has been prepared yet.
         */
        private int permissionInProcessIndex;

        RequestInProcess(PermissionRequest permissionRequest){
            this.permissionRequest = permissionRequest;
            this.permissionInProcessIndex = -1;
        }

        Permission prepareNextUnprocessedPermission(){
            if (!hasNextPermissionToProcess()){
                return null;
            }

            // Advances before reading, so the first call moves from -1 to 0.
            permissionInProcessIndex ++;
            return permissionRequest.permissions.get(permissionInProcessIndex);
        }

        /**
         * Returns the permission for which permission request is being processed or null if
         * it is not yet started
         */
        Permission getPermissionInProcess(){
            if (permissionInProcessIndex > -1)
                return permissionRequest.permissions.get(permissionInProcessIndex);
            else
                return null;
        }

        boolean hasNextPermissionToProcess(){
            // With three permissions this is true at indexes -1, 0 and 1 and false at 2.
            return permissionInProcessIndex < permissionRequest.permissions.size() - 1;
        }

        Callback getClientCallback(){
            return permissionRequest.callback;
        }

    }

    public void requestPermission(Callback callback, Permission permission){
        ArrayList<Permission> list = new ArrayList<>();
        list.add(permission);
        requestPermissions(callback, list);
    }

    public void requestPermissions(Callback callback, ArrayList<Permission> permissions){
        PermissionRequest permissionRequest = new PermissionRequest(permissions, callback);
        pendingRequests.add(permissionRequest);
        // If a request is already in process, the new one waits in the queue until that request is
        // exhausted.
        if (requestInProcess == null){
            processNextRequest();
        }
    }

    private void processNextRequest(){
        if (pendingRequests.isEmpty()){
            // Clearing this lets the next requestPermissions start processing immediately.
            requestInProcess = null;
            return;
        }

        PermissionRequest removedFromQueue = pendingRequests.pop();
        requestInProcess = new RequestInProcess(removedFromQueue);
        processNextPermission();
    }

    private void processNextPermission(){
        if (requestInProcess == null) {
            processNextRequest();
            return;
        }

        // Null once every permission of the current request has been handed out, which moves on to
        // the next queued request.
        Permission permission = this.requestInProcess.prepareNextUnprocessedPermission();
        if (permission == null){
            processNextRequest();
            return;
        }

        Process process = new Process(permission);

        // Control now rests with the client; nothing advances until start or cancel is called.
        requestInProcess.getClientCallback().onReady(process);
    }

    public void notifyPermissionResult(int requestCode) {
        // Results with another request code, or arriving while idle, are dropped.
        if (requestCode == REQUEST_CODE && requestInProcess != null){
            Permission processedPermission = requestInProcess.getPermissionInProcess();
            requestInProcess.getClientCallback().onRequestPermissionsResult(
                    processedPermission, requestInProcess.hasNextPermissionToProcess());
            // Advances only after the client has been told, so morePermissionsPending above still
            // describes the request as it was.
            processNextPermission();
        }
    }
}
