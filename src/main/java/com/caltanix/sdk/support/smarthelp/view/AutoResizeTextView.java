/*
 * A TextView that shrinks its font until the current text fits on a single line inside the padded
 * area. resizeText starts from maxTextSize and steps down 1 px at a time on a copied Paint, then
 * applies the result in sp. It runs from both onTextChanged and onSizeChanged, so a new text or a
 * new size each trigger a fresh fit.
 */
package com.caltanix.sdk.support.smarthelp.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.caltanix.sdk.utils.view.UIUtils;

public class AutoResizeTextView extends AppCompatTextView {

    // 最小字体大小
    private float minTextSize = 10f;
    // 最大字体大小，初始化时按屏幕缩放重新计算
    private float maxTextSize = 40f;

    private Paint testPaint;

    public AutoResizeTextView(Context context) {
        super(context);
        initialize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        // maxTextSize is replaced by the scaled value of 32, so the field default of 40 is not
        // used after construction.
        maxTextSize =  UIUtils.getScaleViewPixels(32);
        testPaint = new Paint();
        // Measuring on a copy keeps the trial sizes off the view's own paint; the copy holds the
        // typeface and settings present at construction.
        testPaint.set(this.getPaint());
    }

    private void resizeText(String text, int width, int height) {
        // Before layout, width and height are 0, so nothing changes until onSizeChanged supplies
        // real sizes; null or empty text is skipped too.
        if (width > 0 && height > 0 && text != null && !text.isEmpty()) {
            float trySize = maxTextSize;

            testPaint.setTextSize(trySize);

            // Steps down 1 px while the text is too wide or the line too tall; for example, from
            // 48 px, text that first fits at 36 px stops after 12 steps. If nothing fits, the loop
            // stops at minTextSize (10 px).
            while ((testPaint.measureText(text) > width || getTextHeight(testPaint) > height) && trySize > minTextSize) {
                trySize -= 1f;
                testPaint.setTextSize(trySize);
            }

            // setTextSize(float) takes sp, so the px result is divided by scaledDensity; 30 px at
            // a scaledDensity of 3.0 becomes 10 sp.
            setTextSize(pxToSp(getContext(), trySize));
        }
    }

    private float getTextHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // One line's height from ascent to descent, with no extra leading.
        return fm.descent - fm.ascent;
    }

    private float pxToSp(Context context, float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return pxValue / fontScale;
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        // Uses the view's current size, so a text change before layout leaves both sizes at 0 or
        // less after padding, and nothing is resized.
        resizeText(text.toString(), getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        resizeText(getText().toString(), w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
    }
}
