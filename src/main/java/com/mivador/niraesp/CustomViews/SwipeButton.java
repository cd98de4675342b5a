/*
 * Draws a track with centred text and a square thumb, and follows one drag at a time through
 * isDragging and touchOffset. showState maps isActive to the thumb's colour, the label and the
 * thumb's position. onLayout repeats the position step once the width is known, because getEnd
 * only means something after layout. onTouchEvent starts a drag on ACTION_DOWN and clamps the
 * thumb on ACTION_MOVE. On ACTION_UP or ACTION_CANCEL it either activates the control or slides
 * the thumb back.
 */
package com.mivador.niraesp.CustomViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivador.niraesp.R;

/**
 * Swipe-to-open control: a thumb dragged from the left of a track. Released at the right end it
 * turns active and calls the OnActiveListener; released short of the end it springs back. While
 * active it takes no drags; toggleState flips the shown state without calling the listener.
 */
public class SwipeButton extends FrameLayout {

    /**
     * Track colour behind the whole control; the thumb takes one of the next two colours depending
     * on isActive.
     */
    private static final int Color_Track = 0x66000000;
    private static final int Color_Inactive = 0xFFB0BEC5;
    private static final int Color_Active = 0xFF43A047;

    /**
     * Created with width 0; onMeasure gives it its real width before the first layout.
     */
    private View thumb;
    private TextView text;
    private boolean isActive = false;
    /**
     * True only between an ACTION_DOWN that landed on the thumb and the next ACTION_UP or
     * ACTION_CANCEL; it also keeps onLayout from moving the thumb under the finger.
     */
    private boolean isDragging = false;
    /**
     * Distance from the thumb's left edge to the finger at ACTION_DOWN, so the thumb does not jump
     * to put its edge under the finger.
     */
    private float touchOffset;
    private OnActiveListener onActiveListener;

    public SwipeButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setBackgroundColor(Color_Track);
        text = new TextView(context);
        text.setTextColor(Color.WHITE);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        thumb = new View(context);
        addView(thumb, new LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        // Runs before any layout, when getWidth() and the thumb width are both 0, so getEnd() is 0
        // and an active state is only placed correctly once onLayout runs.
        showState();
    }

    public void setOnActiveListener(OnActiveListener onActiveListener) {
        this.onActiveListener = onActiveListener;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Only the shown state changes here; onTouchEvent calls the listener itself after calling
     * this.
     */
    public void toggleState() {
        isActive = !isActive;
        showState();
    }

    private void showState() {
        thumb.setBackgroundColor(isActive ? Color_Active : Color_Inactive);
        text.setText(isActive ? R.string.Txt_Main_Open : R.string.Txt_Main_Swipe);
        // The thumb's position is set directly, with no animation, unlike the slide back in
        // onTouchEvent.
        thumb.setX(isActive ? getEnd() : 0);
    }

    // The thumb is square: as wide as the control is high
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width must be set before super.onMeasure measures the children, or the thumb would
        // keep its old width for this pass.
        thumb.getLayoutParams().width = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout can change the width and so the end position; re-placing the thumb keeps an
        // active thumb at the right edge after a resize.
        if (!isDragging)
            thumb.setX(isActive ? getEnd() : 0);
    }

    /**
     * Right-most x the thumb may take: for a 600 px wide, 100 px high control the thumb is 100 px
     * wide, so the end is 500.
     */
    private float getEnd() {
        return getWidth() - thumb.getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the thumb of an inactive control starts a drag
                isDragging = !isActive && event.getX() >= thumb.getX() && event.getX() <= thumb.getX() + thumb.getWidth();
                // Also computed when no drag starts; it is only read while isDragging is true.
                touchOffset = event.getX() - thumb.getX();
                // Returning false on ACTION_DOWN tells Android this view does not want the rest of
                // the gesture, so a touch that misses the thumb gets no MOVE or UP events here.
                return isDragging;
            case MotionEvent.ACTION_MOVE:
                // Clamped to 0..getEnd(): with the thumb at 0 and a press at x = 30 the offset is
                // 30, and a move to x = 700 on a 600 px control gives 670, which is cut to 500.
                if (isDragging)
                    thumb.setX(Math.max(0, Math.min(getEnd(), event.getX() - touchOffset)));
                return isDragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An UP or CANCEL from a gesture that never started a drag is not this view's to
                // handle.
                if (!isDragging)
                    return false;
                isDragging = false;
                // The end can only be reached by the clamp in ACTION_MOVE setting x to exactly
                // getEnd(); a CANCEL always springs back, even at the end.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && thumb.getX() >= getEnd()) {
                    toggleState();
                    if (onActiveListener != null)
                        onActiveListener.onActive();
                } else {
                    // The thumb slides back to the left over 200 ms, while isActive stays false.
                    thumb.animate().x(0).setDuration(200).start();
                }
                return true;
        }
        // Any other action, such as a second pointer, goes to the base class.
        return super.onTouchEvent(event);
    }
}
