/*
 * Draws a ruled, horizontally scrolling text box whose left gutter marks rows alternately with
 * ">>" on even indices and "<<" on odd ones. The constructor sets padding and paints, and onDraw
 * paints the gutter markers and row rules before the base class draws the text on top.
 * setErrorOnRow picks one row whose "<<" marker turns red and redraws. Any edit resets it to -1,
 * which matches no row.
 */
package com.mirivo.fdscript.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

public class LogEditText extends EditText {

    private int mTopPadding;
    private int mLeftPadding;
    private int mRightPadding;
    private int mBottomPadding;
    private int mErrorOnRow;
    private int mBorderSize;


    private Paint mLinePaint;
    private Paint mRowTextPaint;
    private Rect mBounds;


    public LogEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontallyScrolling(true);
        // The 30 dp left padding keeps text clear of the gutter, whose markers are centred 14 dp
        // from the left edge.
        mLeftPadding = dpToPx(30);
        mTopPadding = dpToPx(4);
        mRightPadding = dpToPx(4);
        mBottomPadding = dpToPx(4);
        mBorderSize = dpToPx(28);

        setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
        mBounds = new Rect();

        mLinePaint = new Paint();
        mLinePaint.setColor(Color.LTGRAY);
        mLinePaint.setStrokeWidth(1);

        mRowTextPaint = new Paint();
        mRowTextPaint.setTextAlign(Paint.Align.CENTER);
        mRowTextPaint.setTextSize(spToPx(10));
        setErrorOnRow(-1);
    }


    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Any edit clears the error mark before the base class handles the change.
        setErrorOnRow(-1);
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    @Override
    protected void onDraw(Canvas origCanvas) {
        int baseline = getLineBounds(0, mBounds);
        int lineHeight = getLineHeight();
        // Rows drawn are the larger of the text's line count and the number of whole lines fitting
        // the view height, so a short log is still ruled to the bottom; e.g. height 400 px with 48
        // px lines gives 8 rows for 1 line of text.
        int totalRowsCount = Math.max(getLineCount(), (getHeight()) / lineHeight);
        for (int i = 0; i < totalRowsCount; i++) {
            int minLineX = mBounds.left + getScrollX();
            int maxLineX = getWidth() + getScrollX() - mRightPadding + 1;
            int baseY = baseline + mTopPadding + i * lineHeight;
            // Adding the scroll offset keeps the gutter fixed on screen while the text scrolls
            // sideways.
            int textX = mBorderSize / 2 + getScrollX();
            int textY = baseY - lineHeight/2;

            // (i & 1) > 0 holds for odd indices, the only rows that can show a red marker, so an
            // even error row is drawn black.
            if ((i & 1) > 0) {
                if (i == mErrorOnRow) {
                    mRowTextPaint.setColor(Color.RED);
                } else {
                    mRowTextPaint.setColor(Color.BLACK);
                }
                origCanvas.drawText("<<", textX, textY + mRowTextPaint.getTextSize()/2, mRowTextPaint);
            } else {
                mRowTextPaint.setColor(Color.BLACK);
                origCanvas.drawText(">>", textX, textY + mRowTextPaint.getTextSize()/2, mRowTextPaint);
            }

            origCanvas.drawLine(minLineX, baseY, maxLineX, baseY, mLinePaint);
        }
        // Calling super last draws the text over the gutter and rules.
        super.onDraw(origCanvas);
    }

    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private int spToPx(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }


    public void setErrorOnRow(int row){
        mErrorOnRow = row;
        this.invalidate();
    }
}
