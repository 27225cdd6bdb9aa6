/*
 * Starts the app through AppHost and checks what a launch leaves behind: the MainActivity
 * singleton, the views under the Gear root, the running game loop, and the engine calls for
 * creation and resume.
 */
package com.obvovel.flyingfever;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.seldera.gear.GameLoop;
import com.seldera.gear.GearActivity;

import engine.EngineCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void launcherOpensTheGame() throws Exception
    {
        MainActivity activity = AppHost.start().get();
        assertSame(activity, MainActivity.getInstance());
        ViewGroup root = GearActivity.getRoot();
        assertSame(GearActivity.getView(), root.getChildAt(0));
        // The game view sits at index 0 of the root. An ImageView and a LinearLayout are expected
        // as the last two children, in that order above it.
        assertTrue(root.getChildAt(root.getChildCount() - 2) instanceof ImageView);
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof LinearLayout);
        assertNotNull(GameLoop.s_theLoop);
        EngineCalls.await("engine: MainActivity.nativeOnCreate()");
        EngineCalls.await("engine: MainActivity.resumeGame()");
    }
}
