package com.prinonia.it.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Search box that hands the back key to a listener while it has focus, before the keyboard takes
 * it.
 */
public class EditTextSearch extends AppCompatEditText {

    public interface OnKeyBackListener {
        void onKeyBack();
    }

    private OnKeyBackListener onKeyBackListener;

    public EditTextSearch(Context context) {
        super(context);
    }

    public EditTextSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextSearch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnKeyBackListener(OnKeyBackListener listener) {
        this.onKeyBackListener = listener;
    }

    /**
     * With a listener set, the back key's release goes to it and the key is consumed (its press
     * too, so the activity does not see half of it); without one, back works as usual.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Handled before the soft keyboard, which would otherwise take back to close itself.
        if (keyCode == KeyEvent.KEYCODE_BACK && onKeyBackListener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onKeyBackListener.onKeyBack();
            }
            // Both press and release are consumed, but only the release calls the listener, so one
            // back press gives one call.
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
