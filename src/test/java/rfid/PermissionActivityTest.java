/*
 * Starts RequestPermissionActivity under Robolectric with a flavor extra and checks how it
 * finishes. A flavor that asks for nothing finishes during setup with RESULT_OK. A flavor that
 * asks for permissions stays open until onRequestPermissionsResult, then finishes with
 * RESULT_CANCELED when the answers are denials and with RESULT_OK when the permissions are
 * granted.
 */
package rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.accenture.biz.util.rfid.R;

import java.util.Arrays;
import java.util.List;

import jp.co.galmemex.biz.util.rfid.RequestPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The permission screen that connect starts. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    /**
     * Each call builds a fresh activity, so the two activities in the second test do not share
     * state except the application's granted permissions.
     */
    private Activity start(String flavor) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestPermissionActivity.class)
                .putExtra("buildconfig_flavor", flavor);
        // setup() runs the activity through create, start and resume, so any permission request or
        // early finish has already happened when the activity is returned.
        return Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup().get();
    }

    @Test
    public void withNothingMissingItFinishesAtOnceWithOk() throws Exception {
        Activity activity = start("newland_");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The theme is read from the activity's manifest entry, not from the running activity.
        int theme = activity.getPackageManager()
                .getActivityInfo(new ComponentName(activity, RequestPermissionActivity.class), 0).getThemeResource();
        assertEquals(R.style.Theme_AppCompat_Transparent_NoActionBar, theme);
        // Each of these strings must resolve to non-empty text in the test resources.
        for (int text : new int[]{R.string.ERR001, R.string.ERR004, R.string.ERR005, R.string.ERR006,
                R.string.ERR007, R.string.ERR009, R.string.ERR901, R.string.app_name}) {
            assertFalse(activity.getString(text).isEmpty());
        }
    }

    @Test
    public void aFlavorThatNeedsPermissionsAsksAndAnswersWithTheGrants() {
        Activity activity = start("tecUF2200");
        assertFalse(activity.isFinishing());
        // The request must include at least these three permissions; other permissions it adds are
        // allowed.
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT)));
        // The answer arrays match the request in length, so each requested permission gets its own
        // result.
        String[] permissions = asked.toArray(new String[0]);
        int[] denied = new int[permissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);

        activity.onRequestPermissionsResult(2000, permissions, denied);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        Activity again = start("tssDotr");
        // Granting in the shadow application makes a later permission check see these permissions
        // as held, whatever the result array says.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                shadowOf(again).getLastRequestedPermission().requestedPermissions);
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every permission is
        // reported as granted.
        again.onRequestPermissionsResult(2000, permissions, new int[permissions.length]);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }
}
