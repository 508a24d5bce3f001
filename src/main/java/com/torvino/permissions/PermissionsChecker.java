/*
 * Gates an activity on storage write permission. If the permission is held, or the activity was
 * relaunched by the request screen, the caller goes on. Otherwise the activity's action, data,
 * type and extras are copied into an intent for PermissionsRequestActivity, and the caller
 * finishes.
 */
package com.torvino.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * A class to check and handle permissions.
 */
public class PermissionsChecker {

    /**
     * Returns false only after finishing the activity, so the caller must stop its own setup when
     * it sees false.
     */
    static public boolean ensureStoragePermission(Activity activity) {
        String[] permission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The extra is set by PermissionsRequestActivity when it relaunches the target, so a
        // relaunched activity is not sent back to the request screen.
        if (EasyPermissions.hasPermissions(activity, permission) ||
                activity.getIntent().getBooleanExtra("fromPermissionsChecker", false)) {
            return true;
        } else {
            Intent intent = new Intent();
            intent.setClass(activity, PermissionsRequestActivity.class);
            intent.setAction(activity.getIntent().getAction());
            intent.setDataAndType(activity.getIntent().getData(), activity.getIntent().getType());
            intent.putExtras(activity.getIntent());
            // The package, class name and permission list tell the request screen what to ask for
            // and which activity to start afterwards.
            intent.putExtra("package", activity.getPackageName());
            intent.putExtra("className", activity.getClass().getName());
            intent.putExtra("perms", permission);
            // A caller started for a result hands its result target on to the relaunched class.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            activity.startActivity(intent);
            activity.finish();
            return false;
        }
    }
}
