/*
 * Extends RecyclerView so that, each time it leaves its window, it runs the normal detach first
 * and then drops its adapter; a reattached instance therefore shows no items until an adapter is
 * set again.
 */
package net.mivorio.dev459376.app948098;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removes the adapter and recycles all existing views
        swapAdapter(null, true);
    }
}
