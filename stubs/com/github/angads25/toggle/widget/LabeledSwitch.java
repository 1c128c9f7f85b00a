package com.github.angads25.toggle.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for angads25's toggle LabeledSwitch (the library is not served): an on/off switch
 * drawn as a rounded track with a round thumb and an "ON"/"OFF" label.
 * <p>
 * A tap (or {@link #performClick()}) first runs the click listener, which still sees the state
 * before the tap through {@link #isOn()}, and then turns the switch over.
 */
public class LabeledSwitch extends View {

    private static final String LABEL_ON = "ON";
    private static final String LABEL_OFF = "OFF";

    private boolean mOn;
    private int mColorOn = Color.parseColor("#0B8043");
    private int mColorOff = Color.WHITE;
    private int mColorBorder = Color.parseColor("#0B8043");
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    public LabeledSwitch(Context context) {
        this(context, null);
    }

    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setTextSize(12);
    }

    public boolean isOn() {
        return mOn;
    }

    public void setOn(boolean on) {
        this.mOn = on;
        invalidate();
    }

    /** Colour of the track while the switch is on. */
    public void setColorOn(int color) {
        this.mColorOn = color;
        invalidate();
    }

    /** Colour of the outline, of the thumb while off and of the "OFF" label. */
    public void setColorBorder(int color) {
        this.mColorBorder = color;
        invalidate();
    }

    /** Label size in sp. */
    public void setTextSize(int textSize) {
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                getResources().getDisplayMetrics()));
        requestLayout();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        mOn = !mOn;
        invalidate();
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textHeight = mPaint.getFontSpacing();
        int height = (int) (textHeight * 2) + getPaddingTop() + getPaddingBottom();
        int width = (int) (mPaint.measureText(LABEL_OFF) + textHeight * 4) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = getResources().getDisplayMetrics().density;
        mBounds.set(getPaddingLeft() + stroke, getPaddingTop() + stroke,
                getWidth() - getPaddingRight() - stroke, getHeight() - getPaddingBottom() - stroke);
        float radius = mBounds.height() / 2;

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mOn ? mColorOn : mColorOff);
        canvas.drawRoundRect(mBounds, radius, radius, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke * 2);
        mPaint.setColor(mColorBorder);
        canvas.drawRoundRect(mBounds, radius, radius, mPaint);

        float thumbRadius = radius - stroke * 3;
        float thumbX = mOn ? mBounds.right - radius : mBounds.left + radius;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mOn ? mColorOff : mColorBorder);
        canvas.drawCircle(thumbX, mBounds.centerY(), thumbRadius, mPaint);

        String label = mOn ? LABEL_ON : LABEL_OFF;
        float textCenterX = mOn ? (mBounds.left + mBounds.right - radius * 2) / 2
                : (mBounds.left + radius * 2 + mBounds.right) / 2;
        float textY = mBounds.centerY() - (mPaint.descent() + mPaint.ascent()) / 2;
        mPaint.setColor(mOn ? mColorOff : mColorBorder);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label, textCenterX, textY, mPaint);
    }
}
