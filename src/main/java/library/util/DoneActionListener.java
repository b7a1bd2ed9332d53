/*
 * An editor-action listener that closes the soft keyboard and drops focus when the IME reports
 * Done; the return value decides whether the framework still handles the action.
 */
package library.util;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Gives a multi-line field a "Done" key: Done hides the keyboard and is consumed, other actions
 * keep their default handling.
 */
public class DoneActionListener implements TextView.OnEditorActionListener {

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        InputMethodManager inputManager = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The input manager service can be absent; the focus is still cleared.
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Clearing focus removes the cursor, so the field no longer looks active once the keyboard
        // closes.
        view.clearFocus();
        return true;
    }
}
