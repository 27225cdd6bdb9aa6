/*
 * Renders strings with TextRasterizer under native graphics and inspects its RGBA byte output. For
 * text that does not fit, it reads the StaticLayout it builds through its private layout field.
 */
package com.obvovel.flyingfever;

import static org.junit.Assert.*;

import android.text.StaticLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRasterizerTest
{
    /**
     * Counts pixels with a non-zero alpha byte (every fourth byte, from offset 3) in rows fromRow
     * to toRow-1. For width 64 and rows 0 to 32, that scans bytes 0 to 8191.
     */
    private static int opaquePixels(byte[] rgba, int fromRow, int toRow, int width)
    {
        int n = 0;
        for (int i = fromRow * width * 4; i < toRow * width * 4; i += 4)
        {
            if (rgba[i + 3] != 0) n++;
        }
        return n;
    }

    @Test
    public void textBecomesRgbaBytes()
    {
        TextRasterizer rasterizer = new TextRasterizer();
        // A 64 by 32 canvas, so getData is expected to hold 4 bytes per pixel, 8192 in all.
        rasterizer.init(64, 32, 1, "serif|bold", 16);
        assertTrue(rasterizer.rasterize("Hi", new int[] {0, 255, 0, 255}));
        byte[] rgba = rasterizer.getData();
        assertEquals(64 * 32 * 4, rgba.length);
        assertTrue(opaquePixels(rgba, 0, 32, 64) > 0);
        for (int i = 0; i < rgba.length; i += 4)
        {
            // green sits in the middle byte whatever the host's channel order
            if (rgba[i + 3] == (byte) 255) assertEquals("green text", (byte) 255, rgba[i + 1]);
            assertEquals("no red or blue", 0, rgba[i] | rgba[i + 2]);
        }

        // Empty text leaves no opaque pixel from the earlier Hi.
        rasterizer.rasterize("", new int[] {255, 0, 0, 255});
        assertEquals("the canvas is wiped", 0, opaquePixels(rasterizer.getData(), 0, 32, 64));
    }

    @Test
    public void tooTallTextLosesLinesAndEndsInAnEllipsis() throws Exception
    {
        TextRasterizer rasterizer = new TextRasterizer();
        // Eight words at size 14 cannot fit 60 by 20, so the layout must stay within 20 px high
        // and its last line must be cut.
        rasterizer.init(60, 20, 0, null, 14);
        rasterizer.rasterize("one two three four five six seven eight", new int[] {0, 0, 0, 255});
        Field field = TextRasterizer.class.getDeclaredField("layout");
        field.setAccessible(true);
        StaticLayout layout = (StaticLayout) field.get(rasterizer);
        assertTrue(layout.getHeight() <= 20);
        int last = layout.getLineCount() - 1;
        assertTrue(layout.getEllipsisCount(last) > 0);
    }
}
