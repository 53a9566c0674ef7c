package com.amazon.ihm.richard.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to the Android permission system.
 *
 */
public class PermissionsManager {
    /**
     * Status reported for every requested permission when the user opens app settings. It differs
     * from PERMISSION_GRANTED (0) and PERMISSION_DENIED (-1), so callers can tell this case apart.
     */
    public static final int LEFT_APP_TO_ACQUIRE_PERMISSION = 50;

    private final SharedPreferences permissionsSharedPreferences;
    private final AndroidPermissionsWrapper androidPermissionsWrapper;

    public PermissionsManager(Context context, AndroidPermissionsWrapper androidPermissionsWrapper) {
        // Request counts live in this preferences file, keyed by permission name, so they survive
        // restarts; mode 0 is MODE_PRIVATE.
        permissionsSharedPreferences = context.getSharedPreferences("pref_permission_requests", 0);
        // Fails with NullPointerException here rather than on the first permission check.
        this.androidPermissionsWrapper = Preconditions.checkNotNull(androidPermissionsWrapper);
    }

    /**
     * Check permission status.
     *
     * @return True if the user has granted all given permissions. False
     *         otherwise.
     */
    public boolean hasUserGrantedAllPermissions(Fragment fragment, String... permissions) {
        // With no permissions the loop never runs and the result is true. Only PERMISSION_DENIED
        // counts as a refusal.
        for (String permission : permissions) {
            // Check each permission one by one
            if (androidPermissionsWrapper.checkPermission(fragment, permission) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        // No permission was denied, so all permissions must be granted
        return true;
    }


    /**
     * Number of times the system prompt was sent for this permission; 0 if it was never sent.
     */
    private int getPermissionRequestCount(String permission) {
        return permissionsSharedPreferences.getInt(permission, 0);
    }

    /**
     * Highest request count among the given permissions, e.g. counts 2 and 5 give 5. Returns 0
     * when none are given or none were ever requested.
     */
    public int getMaximumPermissionRequestCount(String... permissions) {
        int maxCount = 0;
        for (String permission : permissions) {
            int permissionRequestCount = getPermissionRequestCount(permission);
            if (permissionRequestCount > maxCount) {
                maxCount = permissionRequestCount;
            }
        }
        return maxCount;
    }


    /**
     * One-stop request for permissions.
     *
     * @param message Message to be displayed in the permission explanation dialog.
     * @param permissions The permission IDs.
     * @return dialog object if there is one being displayed, or {@code null} otherwise.
     *
     * @see {@link Fragment#onRequestPermissionsResult(int, String[], int[])} for how the result is
     *           reported.
     */
    public Dialog requestPermissions(final Fragment fragment, final int requestCode,
            final String message, final String... permissions) {
        // Shows dialogs and calls back into the fragment, so it must run on the main thread.
        StricterMode.expectMainThread();

        // Current grant status of each requested permission
        final int[] grantResults = new int[permissions.length];

        // Denied permissions that can still be requested through the system prompt
        List<String> permissionsToRequest = new ArrayList<String>();

        // Whether any permission has been permanently denied by the user
        boolean hasDeniedPermission = false;

        // grantResults[i] always describes permissions[i], so the array lines up with the names
        // passed back to the fragment.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];

            if (androidPermissionsWrapper.checkPermission(fragment, permission) == PackageManager.PERMISSION_DENIED) {
                // A permanently denied permission is not requested again. Any single one sends the
                // whole call to the settings dialog.
                if (hasUserPermanentlyDeniedPermission(fragment, permission)) {
                    hasDeniedPermission = true;
                } else {
                    permissionsToRequest.add(permission);
                }

                grantResults[i] = PackageManager.PERMISSION_DENIED;

            } else {
                grantResults[i] = PackageManager.PERMISSION_GRANTED;
            }
        }

        // We have denied permission, so will show custom dialog
        if (hasDeniedPermission) {
            // The settings dialog wins even when other permissions could still be prompted. None
            // are requested and no request counts change.
            return showAppSettingsDialog(fragment, requestCode, message, permissions, grantResults);
        } else {
            // We haven't previously denied permission, so we can
            // request for it through the system prompt.
            if (permissionsToRequest.size() > 0) {
                // Only the still-requestable denied subset is passed, not the full list; those
                // request counts are incremented.
                showSystemPermissionsRequest(fragment, requestCode, permissionsToRequest.toArray(new String[0]));
            } else {
                // We have all permissions already,
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

            // Indicate no dialog box displayed to caller
            return null;
        }
    }

    /**
     * Determine if the user has permanently denied a permission, i.e. the system
     * will no longer show a rationale although we have requested it before.
     */
    private boolean hasUserPermanentlyDeniedPermission(Fragment fragment,
            String permission) {
        // The rationale flag is false both before the first request and after a permanent denial.
        // A stored count above 0 tells the two apart.
        boolean hasPreviousDenialResponse = androidPermissionsWrapper.shouldShowRequestPermissionRationale(fragment,
                permission);
        int permissionRequestCount = getPermissionRequestCount(permission);
        return !hasPreviousDenialResponse && permissionRequestCount > 0;
    }

    /**
     * The count saturates at Integer.MAX_VALUE instead of wrapping to a negative value, which
     * would no longer read as "requested before".
     */
    private void incrementNumberPreviousRequestsForPermission(String permission) {
        int permissionRequestCount = getPermissionRequestCount(permission);
        if (permissionRequestCount == Integer.MAX_VALUE) {
            // Don't wrap around when we hit the top.
            return;
        }

        SharedPreferences.Editor editor = permissionsSharedPreferences.edit();
        // apply() writes to disk asynchronously, but the in-memory value updates at once, so the
        // next read sees the new count.
        editor.putInt(permission, ++permissionRequestCount).apply();
    }

    /**
     * Deny and cancel report the real statuses. Allow opens this app's settings page and reports
     * LEFT_APP_TO_ACQUIRE_PERMISSION for every permission, including ones already granted.
     */
    private Dialog showAppSettingsDialog(final Fragment
            fragment, final int requestCode, String message, final String[] requestedPermissions,
                                      final int[] permissionStatuses) {

        // Statuses reported when the user leaves the app for the settings screen
        // to grant the permissions there
        final int[] leftAppToGetPermissionStatuses = new int[requestedPermissions.length];
        for (int i = 0; i < leftAppToGetPermissionStatuses.length; i++) {
            leftAppToGetPermissionStatuses[i] = LEFT_APP_TO_ACQUIRE_PERMISSION;
        }
        ProxyAlertDialogBuilder builder = new ProxyAlertDialogBuilder(fragment.getActivity());
        // The counter records 0.0 on deny or cancel and 1.0 on allow.
        builder.setMessage(message).setNegativeButton(fragment.getString(R.string.permission_deny), new
                DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                fragment.onRequestPermissionsResult(requestCode, requestedPermissions, permissionStatuses);
                MetricsHelper.recordCounter(fragment.getActivity(),
                        "Permissions", "LocationPermissionGranted", 0.0);
            }
        }).setPositiveButton(fragment.getString(R.string.permission_allow),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package:<name>" URI points the details screen at this app.
                Uri uri = Uri.fromParts("package", fragment.getActivity().getPackageName(),
                        null);
                intent.setData(uri);
                fragment.startActivity(intent);
                // Reported immediately after settings open, before the user changes anything
                // there. Callers must re-check permissions when they return.
                fragment.onRequestPermissionsResult(requestCode, requestedPermissions, leftAppToGetPermissionStatuses);
                MetricsHelper.recordCounter(fragment.getActivity(),
                        "Permissions", "LocationPermissionGranted", 1.0);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                fragment.onRequestPermissionsResult(requestCode, requestedPermissions, permissionStatuses);
                MetricsHelper.recordCounter(fragment.getActivity(),
                        "Permissions", "LocationPermissionGranted", 0.0);
            }
        });

        // Returned so the caller can dismiss it, for example when the fragment goes away.
        return builder.show();
    }

    private void showSystemPermissionsRequest(Fragment fragment, int requestCode,
            String... permissions) {

        // Show default android permission
        androidPermissionsWrapper.requestPermissions(fragment, requestCode, permissions);

        // Track each requested permission so that a later permanent denial
        // can be detected and the settings dialog shown instead.
        for (String permission : permissions) {
            incrementNumberPreviousRequestsForPermission(permission);
        }
    }

}
