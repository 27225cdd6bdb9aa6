package com.obvovel.flyingfever;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.seldera.gear.GearHost;

import engine.EngineCalls;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Facebook as the engine drives it, with the engine's listener. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
    @Test
    public void logInOutShareAndInvite() throws Exception
    {
        MainActivity activity = AppHost.start().get();
        List<String> engine = new ArrayList<>();
        Facebook.initialize(activity.getApplication());
        Facebook facebook = new Facebook(activity, new Facebook.Listener()
        {
            @Override public void onLogIn(long listener) { engine.add("logged in " + listener); }
            @Override public void onLoginError(long listener) { engine.add("login error " + listener); }
            @Override public void onLogOut() { engine.add("logged out"); }
            @Override public void onRequestSent(List<String> recipients) { engine.add("sent " + recipients); }
            @Override public void onRequestDialogClosed() { engine.add("request closed"); }
            @Override public void onRequestDialogError(int errorCode) { engine.add("request error " + errorCode); }
            @Override public void onDownloadFinished(Facebook.LoadImage image) { engine.add("picture " + image.getId()); }
            @Override public void onFetchDataFinished(long listener, boolean success, String userId, String userName) { engine.add("fetched " + success); }
        });
        facebook.onCreate();
        assertFalse(facebook.IsConnected());
        assertEquals("", facebook.GetUserId());
        assertFalse("no Facebook app on this device", facebook.HaveApp());

        // log in: the SDK's login screen opens; backing out of it reaches the engine
        facebook.LogIn(77);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(login.intent.getComponent().getClassName().startsWith("com.facebook."));
        facebook.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("login error 77"), engine);

        EngineCalls.clear();
        facebook.LogOut();
        EngineCalls.await("engine: Facebook.nativeLogout()");
        assertEquals("logged out", engine.get(1));

        // invite: the SDK's request dialog opens (as a web dialog, without the Facebook app)
        facebook.Invite("Fly with me");
        GearHost.idleUi();
        assertEquals("FacebookDialogFragment", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // sharing a photo needs the Facebook app: the SDK's share dialog can't show here
        facebook.ShareImage("My plane", "plane", new byte[4 * 4 * 4], 4, 4);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // without a session the data request fails, and the engine is told
        facebook.FetchData(9, "me");
        for (int i = 0; i < 500 && engine.size() < 3; i++) { GearHost.idleUi(); Thread.sleep(10); }
        assertEquals("fetched false", engine.get(2));
        facebook.sendPurchaseEvent(new BigDecimal("0.99"), Currency.getInstance("USD"), true);

        // logging in while a session is already there reports success to the engine
        AccessToken.setCurrentAccessToken(new AccessToken("tok-1", FacebookSdk.getApplicationId(), "u-1", null, null, null, null, null, null, null));
        activity.setToCache("FB_TOKEN", "tok-1", false);
        facebook.LogIn(78);
        GearHost.idleUi();
        assertEquals("logged in 78", engine.get(3));
    }
}
