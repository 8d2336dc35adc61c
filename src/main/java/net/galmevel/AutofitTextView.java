/*
 * A TextView that keeps the plain string of text set through setNMText in mFullText; its layout is
 * unchanged from TextView.
 */
package net.galmevel;

import android.content.Context;
import android.widget.TextView;

public class AutofitTextView extends TextView {

	public String mFullText;

	public AutofitTextView(Context context) {
		super(context);
	}

	public final void setNMText(CharSequence text) {

		mFullText = text.toString();
		super.setText(text);

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		super.onLayout(changed, left, top, right, bottom);

	}
}
