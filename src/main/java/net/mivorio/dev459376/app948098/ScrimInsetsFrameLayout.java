/*
 * Frame layout that paints a drawable over the system-window insets, such as behind the status and
 * navigation bars. The drawable comes from the insetForeground attribute. fitSystemWindows stores
 * the insets and turns drawing on if a drawable exists, and draw then paints four edge strips over
 * the children. The callback setter only stores its argument.
 */
package net.mivorio.dev459376.app948098;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above UI chrome (status and navigation bars,
 * overlay action bars).</p>
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Drawable from insetForeground; while null, drawing stays off and draw paints nothing extra.
     */
    private Drawable background;
    private Rect systemInsets;
    /**
     * Reused for every strip, so draw allocates nothing per frame.
     */
    private Rect tempBounds = new Rect();

    /**
     * Callback type for inset changes; declares no methods.
     */
    public interface InsetsCallback {

    }

    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs, defStyle);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        background = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Drawing stays off until insets arrive, since before then there is nothing to paint.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so later changes to the passed Rect do not alter what draw uses; returning true
        // consumes the insets, so children are not given them.
        systemInsets = new Rect(insets);
        setWillNotDraw(background == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (systemInsets != null && background != null) {
            int saveCount = canvas.save();
            // Offsetting by the scroll position keeps the strips on the visible edges when the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            tempBounds.set(0, 0, width, systemInsets.top);
            background.setBounds(tempBounds);
            background.draw(canvas);
            // Bottom
            tempBounds.set(0, height - systemInsets.bottom, width, height);
            background.setBounds(tempBounds);
            background.draw(canvas);
            // Left
            tempBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
            background.setBounds(tempBounds);
            background.draw(canvas);
            // Right
            tempBounds.set(width - systemInsets.right, systemInsets.top, width, height - systemInsets.bottom);
            background.setBounds(tempBounds);
            background.draw(canvas);
            // Restore
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (background != null) {
            // Lets the drawable invalidate this view when it changes, for example while animating;
            // cleared on detach so the drawable no longer refers to the view.
            background.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (background != null) {
            background.setCallback(null);
        }
    }

    /**
     * Sets the insets callback.
     */
    public void setOnInsetsCallback(InsetsCallback callback) {
        insetsCallback = callback;
    }
}
