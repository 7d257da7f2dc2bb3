package lorrelio.com.appburjassot.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText whose OnKeyListener also hears Back while the soft keyboard is up, which the keyboard
 * would otherwise take for itself to close.
 */
public class ExtendedEditText extends EditText {

    private OnKeyListener keyListener;

    public ExtendedEditText(Context context) {
        super(context);
    }

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        super.setOnKeyListener(listener);
        // Kept here because View has no getter for its OnKeyListener, and onKeyPreIme needs it.
        keyListener = listener;
    }

    /**
     * Hands Back to the OnKeyListener before the keyboard sees it; when the listener does not
     * consume it, the keyboard still closes as usual.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && keyListener != null) {
            // The listener receives both the down and the up event of Back, so it must check the
            // action itself.
            if (keyListener.onKey(this, keyCode, event)) {
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
