/*
 * Draws a horizontal rule under each text line of an edit field, like lined paper, when
 * Config.SWITCH_LINES is on; otherwise it behaves as a plain EditText.
 */
package net.galmevel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Edittext lined paper style. Lines are drawn only if Config.SWITCH_LINES is true.
 *
 */

public class EditTextLined extends EditText {

    private Rect mRect;
    private Paint mPaint;

    public EditTextLined(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Rect and Paint are created only under this flag, and onDraw checks the same flag before
        // using them.
        if (Config.SWITCH_LINES) {
            mRect = new Rect();
            mPaint = new Paint();
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(0x800000FF);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (Config.SWITCH_LINES) {
            int count = getLineCount();
            Rect r = mRect;
            Paint paint = mPaint;
            for (int i = 0; i < count; i++) {
                // getLineBounds fills r and returns that line's baseline; the rule is drawn one
                // pixel below it, across r's width.
                int baseline = getLineBounds(i, r);
                canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1,
                        paint);
            }
        }
        // Called after the rules, so the text is painted over them.
        super.onDraw(canvas);

    }
}
