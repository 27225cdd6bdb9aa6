/*
 * Drives the Android soft keyboard through a hidden, off-screen EditText and relays keyboard
 * visibility and typed text to a Listener. The constructor builds the editor, adds it to the
 * activity root and registers a global layout listener that measures the keyboard height from the
 * visible display frame. show and hide toggle the keyboard and register that listener again; it
 * reports visibility and then removes itself unless events are suppressed. Edits pass from a
 * TextWatcher into postTextChanged, which merges them into one onTextChanged call on the next game
 * tick, and an empty editor holds a single placeholder space that getText reports as "".
 */
package com.seldera.gear;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.icu.text.BreakIterator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

public class OSKManager
{
    public interface Listener
    {
        void onVisibilityChanged(boolean visible);
        void onTextChanged(String text);
    }

    /**
     * Set by each constructor call; the nested EditText reads it to route the back key to hide.
     */
    static OSKManager instance;

    public OSKManager(Listener listener)
    {
        OSKManager.instance = this;

        mListener = listener;
        GearActivity.getInstance().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
        mTextEditor = new EditText(GearActivity.getInstance());

        mTextEditor.setInputType(InputType.TYPE_CLASS_TEXT);
        mTextEditor.setTextIsSelectable(true);
        mTextEditor.setFocusable(true);
        mTextEditor.setFocusableInTouchMode(true);

        // Stops the IME from opening its full-screen extract editor, which would show the hidden
        // text.
        mTextEditor.setImeOptions(mTextEditor.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Keep the hidden editor far off-screen
        mTextEditor.setTranslationY(-Float.MAX_VALUE);

        mTextWatcher = new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
                // Keep a placeholder space so backspace still produces events
                if(charSequence.length() == 0)
                {
                    // This nested setText fires the watcher again, but with length 1 it does not
                    // recurse further.
                    mTextEditor.setText(" ");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) { postTextChanged(); }
        };

        mTextEditor.addTextChangedListener(mTextWatcher);

        mTextEditor.setOnEditorActionListener((v, actionId, event) ->
        {
            if(actionId == EditorInfo.IME_ACTION_DONE)
            {
                // The Done action reaches the listener as a newline appended to the text.
                appendChar('\n');
                return true;
            }
            return false;
        });

        GearActivity.getRoot().addView(mTextEditor);
    }

    /**
     * The editor itself stays in the view hierarchy; only the layout listener and text watcher are
     * detached.
     */
    public void cleanup()
    {
        if(mLayoutListener != null)
        {
            Activity activity = GearActivity.getInstance();
            if(activity != null)
            {
                activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
            }
        }

        mLayoutListener = null;
        mTextEditor.removeTextChangedListener(mTextWatcher);
    }

    public void show()
    {
        mIsVisible = true;

        // Assigning the current content again runs the TextWatcher, so postTextChanged queues a
        // fresh onTextChanged unless events are suppressed.
        mTextEditor.setText(mTextEditor.getText());
        mTextEditor.requestFocus();
        mTextEditor.performClick();

        Activity activity = GearActivity.getInstance();
        if(activity != null)
        {
            InputMethodManager imm = (InputMethodManager) GearActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.viewClicked(mTextEditor);
            imm.showSoftInput(mTextEditor, 0);

            // The listener removes itself after reporting, so it is registered again here to catch
            // the layout pass caused by the keyboard appearing.
            activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
        }
    }

    public void hide()
    {
        mIsVisible = false;
        mTextEditor.clearFocus();

        GearActivity activity = GearActivity.getInstance();
        if(activity != null)
        {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            inputMethodManager.hideSoftInputFromWindow(mTextEditor.getWindowToken(), 0);

            activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
        }
    }

    public void setText(String text)
    {
        setText(text, true);
    }

    /**
     * Runs on the UI thread; while suppressEvents is true, postTextChanged and the layout listener
     * skip their reports for this update, and the caret is moved to the end.
     */
    public void setText(final String text, final boolean suppressEvents)
    {
        GameLoop.RunOnUIThread(() ->
        {
            setSuppressEvents(suppressEvents);
            mTextEditor.setText(text);
            mTextEditor.setSelection(mTextEditor.length());
            setSuppressEvents(false);
        });
    }

    public void appendChar(char c)
    {
        // Going through getText drops the placeholder: with the editor holding " ",
        // appendChar('a') sets "a" and notifies the listener.
        setText(getText() + c, false);
    }

    public void dropLastChar()
    {
        String text = getText();

        if(text.length() <= 0)
        {
            return;
        }

        // Character boundaries are grapheme clusters, so a multi-unit emoji is removed whole; for
        // "ab", last() is 2, preceding(2) is 1, leaving "a".
        BreakIterator iterator =  BreakIterator.getCharacterInstance();
        iterator.setText(text);
        text = text.substring(0,  iterator.preceding(iterator.last()));

        setText(text, false);
    }

    public void dropFirstChar()
    {
        String text = getText();

        if(text.length() <= 0)
        {
            return;
        }

        BreakIterator iterator =  BreakIterator.getCharacterInstance();
        iterator.setText(text);
        // following(first()) is the end of the first cluster: for "ab" it is 1, leaving "b".
        text = text.substring(iterator.following(iterator.first()));

        setText(text, false);
    }

    public boolean isVisible() { return mIsVisible; }
    public void setSuppressEvents(boolean b) { mSuppressEvents = b; }
    public int getHeight() { return mHeight; }
    /**
     * A single real space typed by the user is indistinguishable from the placeholder and also
     * reads as "".
     */
    public String getText()
    {
        String text = mTextEditor.getText().toString();

        if(text.equals(" "))
        {
            text = "";
        }

        return text;
    }

    public static class EditText extends AppCompatEditText
    {
        public EditText(@NonNull Context context)
        {
            super(context);
        }

        public EditText(@NonNull Context context, @Nullable AttributeSet attrs)
        {
            super(context, attrs);
        }

        public EditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public void onSelectionChanged(int selStart, int selEnd)
        {
            super.onSelectionChanged(selStart, selEnd);
            // Forcing the caret to the end after every selection change makes typing and backspace
            // always act on the end of the text.
            setSelection(length());
        }

        @Override
        public boolean dispatchKeyEventPreIme(KeyEvent event)
        {
            // Back is consumed before the IME only while the game loop runs unpaused and the
            // keyboard is marked visible; otherwise it follows the normal path.
            if(GameLoop.s_theLoop != null && !GameLoop.s_theLoop.m_abPaused.get() && OSKManager.instance != null && instance.isVisible())
            {
                if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                {
                    OSKManager.instance.hide();
                    return true;
                }
            }

            return super.dispatchKeyEventPreIme(event);
        }
    }

    public class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private GlobalLayoutListener() {}

        @Override
        public void onGlobalLayout()
        {
            // Height is refreshed on every layout, even while events are suppressed.
            mHeight = getRootViewHeight();

            Activity activity = GearActivity.getInstance();

            if(!mSuppressEvents)
            {
                mListener.onVisibilityChanged(isVisible());

                if(activity != null)
                {
                    activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        }
    }

    private int getRootViewHeight()
    {
        View rootView = GearActivity.getView();
        if(rootView != null)
        {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);

            // Keyboard height is the root height minus the visible frame's bottom, clamped to the
            // range from 0 to the root height: a root of 2000 with bottom 1200 gives 800, and
            // bottom 2100 gives 0.
            return Math.min(Math.max(rootView.getHeight() - r.bottom, 0), rootView.getHeight());
        }

        return 0;
    }

    private boolean mHasPostTextTask = false;
    private void postTextChanged()
    {
        synchronized(this)
        {
            if (mSuppressEvents)
            {
                return;
            }

            // At most one notification task is pending, so a burst of edits within one tick
            // produces a single onTextChanged.
            if (mHasPostTextTask) return;
            // Typing into the placeholder gives text such as " a"; dropping the leading space
            // queues setText("a"), which fires the watcher again.
            if (mTextEditor != null && mTextEditor.getText().length() > 1 && mTextEditor.getText().charAt(0) == ' ')
            {
                dropFirstChar();
            }

            mHasPostTextTask = true;
            GameLoop.RunOnNextTick(() ->
            {
                synchronized(this)
                {
                    mHasPostTextTask = false;
                    // Reads the text at tick time, so the listener sees the latest content rather
                    // than each intermediate edit.
                    mListener.onTextChanged(getText());
                }
            });
        }
    }

    private Listener                 mListener;
    private OSKManager.EditText      mTextEditor               = null;
    /**
     * Shared by the constructor, show, hide and cleanup; cleanup sets it to null.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new GlobalLayoutListener();
    private TextWatcher              mTextWatcher;
    /**
     * Shared by setText, postTextChanged and the layout listener to silence reports during
     * programmatic updates.
     */
    private boolean                  mSuppressEvents           = false;
    private int                      mHeight                   = 0;
    private boolean                  mIsVisible                = false;
}
