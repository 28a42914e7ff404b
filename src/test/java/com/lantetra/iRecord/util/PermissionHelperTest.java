/*
 * Checks that launching MainActivity asks for RECORD_AUDIO. It then feeds PermissionHelper three
 * results and collects each outcome from its grant and deny callbacks into one list. The outcome
 * follows whether the system actually holds the permission, not the grant codes passed in.
 * Finally, requestPermissions is called once the permission is held.
 */
package com.lantetra.iRecord.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.lantetra.iRecord.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    @Test
    public void launchAsksForRecordAudioAndTheResultReachesTheCallbacks() {
        // setup() runs the launch path that makes the request.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        List<String> results = new ArrayList<>();
        PermissionHelper helper = PermissionHelper.getInstance();
        String[] audio = {Manifest.permission.RECORD_AUDIO};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // A grant the system does not hold yet is checked again and reported as denied.
        helper.onRequestPermissionsResult(activity, 1, audio, granted,
                (code, p) -> results.add("granted " + p), (code, p) -> results.add("denied " + p));
        // A cancelled request has no results: one denial without a permission.
        helper.onRequestPermissionsResult(activity, 1, new String[0], new int[0],
                null, (code, p) -> results.add("denied " + p));
        // From here on the system holds RECORD_AUDIO, so the same granted result is now reported
        // as granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        helper.onRequestPermissionsResult(activity, 1, audio, granted,
                (code, p) -> results.add("granted " + p), (code, p) -> results.add("denied " + p));
        // The outcomes appear in call order. "denied null" is the cancelled request, whose grant
        // callback is null.
        assertEquals(List.of("denied android.permission.RECORD_AUDIO", "denied null",
                "granted android.permission.RECORD_AUDIO"), results);

        // With RECORD_AUDIO already held, requestPermissions returns 1.
        assertEquals(1, helper.requestPermissions(activity, 1, Manifest.permission.RECORD_AUDIO));
    }
}
