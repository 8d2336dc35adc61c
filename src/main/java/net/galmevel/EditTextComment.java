package net.galmevel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Custom comment EditText view with unconditional display of autocomplete suggestions
 */
public class EditTextComment extends AutoCompleteTextView {

    public EditTextComment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditTextComment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextComment(Context context) {
        super(context);
    }

    // Show suggestions without given number of start characters
    @Override
    public boolean enoughToFilter() {
        // Always true, so suggestions can show even with empty text, ignoring the threshold.
        return true;
    }
}
