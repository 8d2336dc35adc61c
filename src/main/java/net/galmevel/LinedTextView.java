/*
 * Draws a thin, half-transparent blue line under each text line, then lets TextView draw the text
 * on top. The rect and paint are made once in the constructor and reused on every draw.
 */
package net.galmevel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * renders lines according to the layout:
 * <net.galmevel.LinedTextView android:id="@+id/LinedTextView"
 * android:layout_width="fill_parent"
 * android:layout_height="fill_parent" android:paddingLeft="3dp"
 * android:paddingRight="3dp" >
 * </net.galmevel.LinedTextView>
 * 
 */
public class LinedTextView extends TextView {
	private Rect mRect;
	private Paint mPaint;

	// we need this constructor for LayoutInflater
	public LinedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mRect = new Rect();
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0x800000FF);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int count = getLineCount();
		Rect r = mRect;
		Paint paint = mPaint;

		for (int i = 0; i < count; i++) {
			int baseline = getLineBounds(i, r);

			// getLineBounds fills r with the line's left and right edges and returns its baseline,
			// so the line sits one pixel under the glyphs.
			canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
		}

		// This runs after the lines so the text paints over them.
		super.onDraw(canvas);
	}
} // class LinedTextView
