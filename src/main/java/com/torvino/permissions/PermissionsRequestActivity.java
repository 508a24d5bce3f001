/*
 * Asks for the permissions in the "perms" extra and, once all are held, relaunches the activity
 * named by the "className" extra with the original action, data, type and extras. A button first
 * triggers the system permission request, and EasyPermissions routes the outcome to the granted or
 * denied callback. After a permanent denial the button opens the app's system settings page
 * instead. Returning from that page rechecks and relaunches if granted. launchTarget is the only
 * way this screen moves on, and it does nothing while any permission is missing.
 */
package com.torvino.permissions;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.torvino.ffmpeg.R;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionsRequestActivity extends AppCompatActivity
        implements EasyPermissions.PermissionCallbacks {

    private Button openSettingsButton;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Set only after a permanent denial and never reset, so from then on clicks open settings
     * instead of asking again.
     */
    private boolean showSettings = false;
    /**
     * Filled from the intent in onCreate and used both for the request and for the check in
     * launchTarget.
     */
    private String[] permissions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissions_request_activity);

        Intent intent = getIntent();
        permissions = intent.getStringArrayExtra("perms");

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        openSettingsButton = findViewById(R.id.button);
        openSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showSettings) {
                    Intent settingsIntent = new Intent(
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                    // Request code 16061 is matched in onActivityResult to recheck permissions
                    // when the user comes back from settings.
                    startActivityForResult(settingsIntent, 16061);
                } else {
                    // The callbacks don't check request code 5001; every result is routed through
                    // EasyPermissions.
                    ActivityCompat.requestPermissions(PermissionsRequestActivity.this, permissions, 5001);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        launchTarget();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("PermissionsActivity","onPermissionsDenied:" + requestCode + ":" + perms.size());
        // An ordinary denial leaves the button as a request button so the user can be asked again.
        // Only a permanent denial switches it to settings and shows the snackbar.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            openSettingsButton.setText(R.string.open_settings);
            showSettings = true;

            final Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.permissions_required, Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen's result code is ignored. launchTarget checks the permissions
        // itself, so nothing happens if the user returned without granting.
        if (requestCode == 16061) {
            launchTarget();
        }
    }

    private void launchTarget() {
        // When anything is still missing, the activity stays open so the user can try again.
        if (EasyPermissions.hasPermissions(this, permissions)) {
            Intent intent = getIntent();
            Intent launchIntent = new Intent();
            // The class name comes from the caller's extra and is resolved inside this app's own
            // package.
            launchIntent.setClassName(getPackageName(),
                    intent.getStringExtra("className"));
            launchIntent.setAction(intent.getAction());
            launchIntent.setDataAndType(intent.getData(), intent.getType());
            launchIntent.putExtras(intent);
            // Makes PermissionsChecker let the relaunched activity through instead of sending it
            // back here.
            launchIntent.putExtra("fromPermissionsChecker", true);
            // Hands on the result target that PermissionsChecker forwarded here.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(launchIntent);
            finish();
        }
    }
}
