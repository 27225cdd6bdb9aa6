/*
 * Checks, on one ad system that AdHost starts with an empty server answer, that lifecycle calls
 * and id setters reach a listener until it is removed. It also checks that queued callbacks run
 * only inside ExecuteCallbacks, in order, even past one that throws. Permission requests run one
 * at a time; for permissions the system wants explained, the app's dialog listener decides before
 * the system is asked.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdSystemTest
{
    @Test
    public void lifecycleCallbacksPermissionsAndIdsReachListeners() throws Exception
    {
        AdSystem adSystem = AdHost.start("{}");
        List<String> heard = new ArrayList<>();
        AdSystem.IAdSystemNotification listener = new AdSystem.IAdSystemNotification()
        {
            @Override public void OnStart() { heard.add("start"); }
            @Override public void OnPause() { heard.add("pause"); }
            @Override public void OnActivityResult(int requestCode, int resultCode, Intent data) { heard.add("result " + requestCode); }
            @Override public void OnPlayerIdSet(String playerId) { heard.add("player " + playerId); }
            @Override public void OnRemotePushNotificationsTokenSet(String token) { heard.add("token " + token); }
        };
        adSystem.AddListener(listener);
        // The lifecycle entry points are static and take the activity, and they forward to every
        // added listener.
        AdSystem.OnStart(AdHost.activity);
        AdSystem.OnPause(AdHost.activity);
        AdSystem.OnActivityResult(AdHost.activity, 7, 0, null);
        adSystem.SetPlayerId("p-1");
        adSystem.SetRemotePushNotificationsToken("t-1");
        assertEquals(List.of("start", "pause", "result 7", "player p-1", "token t-1"), heard);
        // Once the listener is removed, OnStart adds nothing, so five entries remain.
        adSystem.RemoveListener(listener);
        AdSystem.OnStart(AdHost.activity);
        assertEquals(5, heard.size());

        // callbacks wait for the engine's ExecuteCallbacks, in order
        adSystem.AddCallback(() -> heard.add("first"));
        // The throwing callback still counts among the three run, and the one after it still runs.
        adSystem.AddCallback(() -> { throw new IllegalStateException("a failing callback"); });
        adSystem.AddCallback(() -> heard.add("third"));
        assertEquals(5, heard.size());
        assertEquals(3, adSystem.ExecuteCallbacks());
        assertEquals(List.of("first", "third"), heard.subList(5, 7));
        // A run empties the queue, so the next call finds nothing.
        assertEquals(0, adSystem.ExecuteCallbacks());

        // a permission the system wants explained goes through the app's dialog first
        List<String> asked = new ArrayList<>();
        // The dialog listener accepts CAMERA and declines every other permission.
        adSystem.SetPermissionDialogListener((permission, accept, decline) -> {
            asked.add(permission);
            if (permission.equals(Manifest.permission.CAMERA)) accept.run(); else decline.run();
        });
        // Both permissions are marked as needing an explanation, so both go through the dialog.
        shadowOf(AdHost.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        shadowOf(AdHost.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        adSystem.RequestPermission(Manifest.permission.CAMERA, () -> heard.add("camera granted"), () -> heard.add("camera refused"));
        adSystem.RequestPermission(Manifest.permission.RECORD_AUDIO, () -> heard.add("audio granted"), () -> heard.add("audio refused"));
        com.seldera.gear.GearHost.idleUi(); // the request fragment attaches and asks the system
        // Only CAMERA has reached the dialog: the audio request waits until the camera request
        // finishes.
        assertEquals(List.of(Manifest.permission.CAMERA), asked);
        // Accepting in the dialog leads to the system request, which Robolectric records as a
        // started activity carrying the permission names.
        Intent systemRequest = shadowOf(AdHost.activity).getNextStartedActivity();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                systemRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Delivering the grant ends the camera request and starts the audio one, which the dialog
        // declines without any system request.
        AdSystem.PermissionRequestFragment.fragment.onRequestPermissionsResult(15867,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked);
        assertEquals(List.of("camera granted", "audio refused"), heard.subList(7, 9));

        // a refused request that went first doesn't hold up the next one
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Audio is still marked for explanation and declined at once; location is already granted,
        // so it succeeds without the dialog, and the null callbacks go unused.
        adSystem.RequestPermission(Manifest.permission.RECORD_AUDIO, null, () -> heard.add("audio refused"));
        adSystem.RequestPermission(Manifest.permission.ACCESS_FINE_LOCATION, () -> heard.add("location granted"), null);
        assertEquals(List.of("audio refused", "location granted"), heard.subList(9, 11));
    }
}
