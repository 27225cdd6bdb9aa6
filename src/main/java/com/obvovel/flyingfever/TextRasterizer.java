/*
 * Renders a string into a fixed-size RGBA byte array that callers read through getData. init must
 * run first: it sizes the byte array, the backing bitmap and the canvas to width×height, and
 * builds the TextPaint from a font spec. rasterize then clears the bitmap and lays out the text,
 * reusing the layout while the text is unchanged. It centres the text vertically, flips the image
 * upside down and copies its pixels into the same array. That array is reused, so each rasterize
 * call overwrites the previous result.
 */
package com.obvovel.flyingfever;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.Objects;

public class TextRasterizer {
    private TextPaint paint;
    private StaticLayout layout;
    private String lastText;
    private Canvas canvas;
    private Bitmap bitmap;
    private int width;
    private int height;
    private int alignment;

    private ByteBuffer buffer;
    private byte[] bytes;

    public void init(int width, int height, int alignment, String fontName, int fontSize) {
        this.width = width;
        this.height = height;
        this.alignment = alignment;

        // Four bytes per ARGB_8888 pixel: a 256×64 bitmap needs 65,536 bytes, exactly what
        // copyPixelsToBuffer writes.
        bytes = new byte[width * height * 4];
        buffer = ByteBuffer.wrap(bytes);

        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.bitmap);

        paint = new TextPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setLinearText(true);
        paint.setTextSize(fontSize);
        // Glyphs are drawn at 80% of their normal width, so more characters fit on each line.
        paint.setTextScaleX(0.8f);
        int typeIndex = Typeface.NORMAL;

        if (fontName != null && !fontName.isEmpty()) {
            // fontName has the form "family|style": "serif|bold" gives the serif family in bold,
            // while a missing or unrecognised style stays NORMAL.
            String[] fontNameParts = fontName.split("\\|");

            if (fontNameParts.length > 1) {
                switch (fontNameParts[1].toLowerCase()) {
                    case "bold":
                        typeIndex = Typeface.BOLD;
                        break;
                    case "italic":
                        typeIndex = Typeface.ITALIC;
                        break;
                    case "bold_italic":
                        typeIndex = Typeface.BOLD_ITALIC;
                        break;
                    default:
                        typeIndex = Typeface.NORMAL;
                        break;
                }
            }

            paint.setTypeface(Typeface.create(fontNameParts[0], typeIndex));
        } else {
            paint.setTypeface(Typeface.create((String) null, typeIndex));
        }

        paint.setTextAlign(Paint.Align.LEFT);
    }

    public boolean rasterize(String text, int[] color) {

        // color is ordered {r, g, b, a}, each 0–255, and is reordered here into Color.argb's
        // alpha-first order.
        paint.setColor(Color.argb(color[3], color[0], color[1], color[2]));

        // CLEAR mode sets every pixel to fully transparent whatever colour is passed, so no text
        // from the previous call survives.
        canvas.drawColor(0x00FFFFFF, PorterDuff.Mode.CLEAR);

        initLayout(text);

        // With height 64 and a 40-pixel layout, y = 12; a layout taller than the bitmap gets y = 0
        // and is pinned to the top instead of shifted upward.
        float y = (height - layout.getHeight()) / 2.0F;
        if (y < 0.0F) {
            y = 0.0F;
        }

        canvas.save();
        canvas.translate(0.0F, y);
        layout.draw(canvas);
        canvas.restore();

        Matrix flip = new Matrix();
        flip.preScale(1.0F, -1.0F);
        // The vertical flip puts the bitmap's bottom row first in the buffer, so the data comes
        // out in bottom-up row order.
        Bitmap newImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, false);

        // Rewinding first makes the copy start at byte 0 of bytes; copyPixelsToBuffer advances the
        // position, hence the second rewind.
        buffer.rewind();
        newImage.copyPixelsToBuffer(buffer);
        buffer.rewind();

        return true;
    }

    public byte[] getData() {
        return bytes;
    }

    private void initLayout(String text) {
        // The layout is rebuilt only on first use or when the text changes; a change of colour
        // alone reuses the existing layout.
        if (layout == null || !Objects.equals(text, this.lastText)) {
            this.lastText = text;

            Layout.Alignment alignment = findLayoutAlignment();

            // The text is laid out at the bitmap width, with line spacing multiplier 1 and no
            // extra spacing.
            layout = new StaticLayout(lastText, 0, lastText.length(), paint, width, alignment, 1.0f, 0.0f, false, TextUtils.TruncateAt.END, width);

            int lines = layout.getLineCount();
            int h = layout.getHeight();

            // Drop lines until the text fits into the bitmap height
            while (h > this.height && lines > 1) {
                // Each pass rebuilds the layout with one line fewer and ellipsizes the last kept
                // line. Four 20-pixel lines in a 50-pixel bitmap give 80, then 60, then 40 pixels,
                // which fits. A single line that is still too tall stays, and rasterize pins it to
                // the top.
                layout = StaticLayout.Builder.obtain(lastText, 0, lastText.length(), paint, width)
                        .setAlignment(alignment)
                        .setEllipsize(TextUtils.TruncateAt.END)
                        .setMaxLines(lines - 1)
                        .build();

                lines = layout.getLineCount();
                h = layout.getHeight();
            }
        }
    }

    private Layout.Alignment findLayoutAlignment() {
        // Mode 1 centres the text, mode 2 aligns it to the opposite edge (the right edge for
        // left-to-right text), and any other value aligns it to the normal edge.
        switch (alignment) {
            case 1:
                return Layout.Alignment.ALIGN_CENTER;
            case 2:
                return Layout.Alignment.ALIGN_OPPOSITE;
            default:
                return Layout.Alignment.ALIGN_NORMAL;
        }
    }
}
