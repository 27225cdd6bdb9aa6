/*
 * Robolectric test of the on-screen keyboard path: OSKManager shows and hides the keyboard and
 * holds the edited text, GameLoop's append and remove calls edit it, and each change reaches the
 * engine as the whole text. Visibility is set at once, but the engine hears of a change only after
 * a global layout pass on the decor view. Edits take effect through the UI thread, so each is
 * followed by idleUi before the engine call is awaited.
 */
package com.seldera.gear;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import engine.EngineCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OSKTest
{
    @Test
    public void keyboardEditsReachTheEngineAsUtf8() throws Exception
    {
        GearActivity activity = GearHost.start(GearActivity.class).get();
        GameLoop loop = GameLoop.s_theLoop;
        EngineCalls.clear();

        OSKManager.instance.show();
        assertTrue(loop.IsOSKVisible());
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        EngineCalls.await("engine: GameLoop.nativeOSKVisibilityChanged(true)");

        loop.AppendOskChar('h');
        GearHost.idleUi();
        // The accented character takes two bytes in UTF-8 and must arrive intact in the text sent
        // to the engine.
        loop.AppendOskChar('\u00e9');
        GearHost.idleUi();
        EngineCalls.await("engine: GameLoop.nativeOSKTextChanged(\"h\u00e9\")");
        assertEquals("h\u00e9", OSKManager.instance.getText());

        loop.RemoveLastOskChar();
        GearHost.idleUi();
        EngineCalls.await("engine: GameLoop.nativeOSKTextChanged(\"h\")");

        // while the keyboard shows, Enter adds a new line and Delete drops the last character
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        GearHost.idleUi();
        EngineCalls.await("engine: GameLoop.nativeOSKTextChanged(\"h\n\")");
        // Delete returns true, meaning the activity consumed it.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
        GearHost.idleUi();
        assertEquals("h", OSKManager.instance.getText());
        // other keys pass the editor's pre-IME step untouched, on to the keyboard
        java.lang.reflect.Field editor = OSKManager.class.getDeclaredField("mTextEditor");
        editor.setAccessible(true);
        assertFalse(((OSKManager.EditText) editor.get(OSKManager.instance)).dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals("h", OSKManager.instance.getText());

        OSKManager.instance.hide();
        assertFalse(loop.IsOSKVisible());
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        EngineCalls.await("engine: GameLoop.nativeOSKVisibilityChanged(false)");

        // the game view's own input connection keeps the typed text
        GameLoop.s_strTextOSK = "";
        // Committing "ab" sets s_strLastUnicode, and asking to delete five characters before the
        // cursor is expected to leave "a" in s_strTextOSK.
        InputConnection connection = GearActivity.getView().onCreateInputConnection(new EditorInfo());
        connection.commitText("ab", 1);
        assertEquals("ab", GameLoop.s_strLastUnicode);
        connection.deleteSurroundingText(5, 0);
        assertEquals("a", GameLoop.s_strTextOSK);
    }
}
