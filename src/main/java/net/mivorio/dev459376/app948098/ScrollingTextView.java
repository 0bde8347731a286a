/*
 * TextView that claims to be focused at all times and passes focus and window-focus changes on to
 * TextView only when focus is gained. Losing focus therefore never reaches TextView.
 */
package net.mivorio.dev459376.app948098;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    @Override
    protected void onFocusChanged(final boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        // The unfocused call is dropped, so TextView never handles a loss of view focus.
        if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(final boolean windowFocused) {
        if (windowFocused) super.onWindowFocusChanged(windowFocused);
    }

    // Always reports focus so the text keeps scrolling.
    @Override
    public boolean isFocused() {
        return true;
    }


}
