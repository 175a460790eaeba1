/*
 * Requests runtime permissions chosen from a flavor string and the Android version, and lets other
 * code block until the request is answered. A caller runs startPermissionRequest, which closes a
 * shared ConditionVariable and then either opens it at once, when every permission is held, or
 * launches this activity in a new task. The activity asks for the list from usePermissions, sets
 * RESULT_OK or RESULT_CANCELED, opens the condition and finishes. waitForPermissionRequested polls
 * that condition every 100 ms and also stops as soon as all permissions are granted.
 */
package jp.co.galmemex.biz.util.rfid;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.stream.Stream;

// Requests the runtime permissions needed by the given build flavor.
public class RequestPermissionActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST_CODE = 2000;
    private static final String[] REQUIRED_PERMISSIONS;
    private static final String[] REQUIRED_PERMISSIONS_BLE = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static final String[] REQUIRED_PERMISSIONS_ANDROID12 = {
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
    };

    private static final String[] REQUIRED_PERMISSIONS_TEC = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    static {
        // The base list is empty, so the requested permissions come only from the version and
        // flavor checks below.
        REQUIRED_PERMISSIONS = new String[] {};
    }

    /**
     * The flavor must be non-null. On Android 12 or later, a flavor starting with "tecUF2200"
     * gives BLUETOOTH_CONNECT, BLUETOOTH_SCAN, WRITE_EXTERNAL_STORAGE and ACCESS_FINE_LOCATION,
     * while a "newland" flavor gives an empty list.
     */
    private static String[] usePermissions(String flavor) {
        Stream.Builder<String> builder = Stream.builder();

        Arrays.stream(REQUIRED_PERMISSIONS).forEach(builder::add);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!flavor.startsWith("newland")) {
                Arrays.stream(REQUIRED_PERMISSIONS_ANDROID12).forEach(builder::add);
            }
        }

        if( flavor.startsWith("tecUF2200") ) {
            Arrays.stream(REQUIRED_PERMISSIONS_TEC).forEach(builder::add);
        }

        if( flavor.startsWith("tecUF2200") || flavor.startsWith("tssDotr") ) {
            Arrays.stream(REQUIRED_PERMISSIONS_BLE).forEach(builder::add);
        }

        return builder.build().toArray(size -> new String[size]);
    }

    /**
     * Static, so it is shared by every caller and instance: closed means a request is pending,
     * open means it is finished.
     */
    private final static ConditionVariable sPermissionRequested = new ConditionVariable();

    private String mFlavor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFlavor = getIntent().getStringExtra("buildconfig_flavor");
        // An empty permission list counts as all granted, so the activity finishes right away.
        if (isAllPermissionGranted()) {
            setResult(Activity.RESULT_OK);
            sPermissionRequested.open();
            finish();
        } else {
            ActivityCompat.requestPermissions(this, usePermissions(mFlavor), PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (isAllPermissionGranted()) {
                    setResult(Activity.RESULT_OK);
                } else {
                    setResult(Activity.RESULT_CANCELED);
                }
                // The condition is opened on refusal as well, so waiters wake whatever the
                // outcome.
                sPermissionRequested.open();
                finish();
                break;
        }
    }

    public static boolean isAllPermissionGranted(Context context, String flavor) {
        for (String permission : usePermissions(flavor)) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private boolean isAllPermissionGranted() {
        return isAllPermissionGranted(this, mFlavor);
    }

    public static void waitForPermissionRequested(Context context, String flavor) {
        while (!sPermissionRequested.block(100) && !isAllPermissionGranted(context, flavor)) ;
    }

    public static void startPermissionRequest(Context context, String flavor) {
        // Closing first stops an open left over from an earlier request from releasing waiters
        // early.
        sPermissionRequested.close();
        if (isAllPermissionGranted(context, flavor)) {
            sPermissionRequested.open();
        } else {
            Intent req = new Intent(context, RequestPermissionActivity.class);
            req.putExtra("buildconfig_flavor", flavor);
            // NEW_TASK is needed when the context is not an Activity.
            req.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(req);
        }
    }

    public static void resetPermissionRequestFinished() {
        sPermissionRequested.close();
    }
}
