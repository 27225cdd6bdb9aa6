package com.seldera.gear;

import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

//This InputConnection enables us to access the text
class MyInputConnection extends BaseInputConnection {
    private SpannableStringBuilder _editable;

    public MyInputConnection(View view, boolean fullEditor) {
        super(view, fullEditor);
    }

    @Override
    public Editable getEditable() {
        if (_editable == null){
            // Created lazily once; the cast holds because the default factory returns a
            // SpannableStringBuilder.
            _editable = (SpannableStringBuilder) Editable.Factory.getInstance().newEditable("Placeholder");
        }
        return _editable;
    }

    // Called for normal operation
    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        getEditable().append(text);
        // Always appends at the end, ignoring newCursorPosition.
        GameLoop.s_strTextOSK+=text.toString();
        GameLoop.s_strLastUnicode=text.toString();
        return true;
    }

    // Called for deletions
    @Override
    public boolean deleteSurroundingText(int before, int after) {
        Selection.setSelection(getEditable(), 0);

        // Removes exactly one code point, a surrogate pair as a whole, whatever before and after
        // say; an empty buffer is left unchanged.
        int iLength=GameLoop.s_strTextOSK.length();
        if(iLength>0)
            GameLoop.s_strTextOSK=GameLoop.s_strTextOSK.substring(0,GameLoop.s_strTextOSK.offsetByCodePoints(iLength,-1));
        return true;
    }
}
