/*
 * A text view that lowers its pixel text size one step at a time until the measured text fits the
 * inner width. It stops once the size reaches half the size it had at construction.
 */
package app.util;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A single-line TextView that shrinks its text size, down to half the size set, until the
 * text fits its width.
 */
public class FontFitTextView extends AppCompatTextView {
    public float maxTextSize;

    public FontFitTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    public void fitText(int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        if (available <= 0) {
            return;
        }
        String text = getText().toString();
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Example: maxTextSize 40 px with text wider than the space: the size drops 39, 38, … and
        // stops at the first fitting size or at 20.
        while (size > maxTextSize / 2 && paint.measureText(text) > available) {
            size -= 1;
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The first measure gives the width, fitText sets the size, and the second measure makes
        // the height follow the new size.
        fitText(getMeasuredWidth());
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // A new measure pass refits the size to the changed text.
        requestLayout();
    }
}
