package com.obvovel.flyingfever;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.adjust.sdk.SystemLifecycleContentProvider;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;
import com.seldera.gear.GearActivity;
import com.seldera.gear.GearHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: starts the app as a user does, on a device with OpenGL ES 3.0, and shows the game surface. */
public final class AppHost
{
    public static ActivityController<MainActivity> start()
    {
        GearHost.reportGlEs3();
        // the normal permissions the manifest asks for are granted at install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // what the manifest's init providers do when the process starts
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.obvovel.flyingfever.firebaseinitprovider");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.obvovel.flyingfever.FacebookInitProvider");
        Robolectric.setupContentProvider(SystemLifecycleContentProvider.class, "com.obvovel.flyingfever.adjust-lifecycle-provider");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        GearHost.createSurface(GearActivity.getView(), 1280, 720);
        return controller;
    }

    /** Installs an app on the device that opens this address. */
    public static void installViewerFor(MainActivity activity, String url)
    {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), viewer);
    }
}
