/*
 * Opens the launcher activity with native graphics and prints the window's view tree with sizes
 * and hidden markers. It then draws the decor view into target/screen.png and prints the text
 * returned by awaiting nativeStep(true), one engine call per line.
 */
package com.obvovel.flyingfever;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.seldera.gear.GearHost;

import engine.EngineCalls;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): opens the launcher activity as a user does and shows what is on screen:
 * the view tree, the engine's calls, and target/screen.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    /**
     * Depth-first walk, adding two spaces of indent per level, marking views that are not VISIBLE.
     */
    private static void print(View view, String indent)
    {
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void start() throws Exception
    {
        MainActivity activity = AppHost.start().get();
        // The wait and UI idle let posted start-up work run before measuring; Bitmap.createBitmap
        // throws on a zero width or height.
        Thread.sleep(500);
        GearHost.idleUi();
        View screen = activity.getWindow().getDecorView();
        System.out.println("screen:");
        print(screen, "  ");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screen.png");
        System.out.println("engine calls:");
        String last = "";
        // Consecutive repeats are folded, so a run of identical calls prints once.
        for (String call : EngineCalls.await("engine: GameLoop.nativeStep(true)").split("\n"))
        {
            if (!call.equals(last)) System.out.println("  " + call);
            last = call;
        }
    }
}
