/*
 * Wraps RecyclerView so that leaving the window also drops the adapter; the three constructors
 * only pass their arguments to RecyclerView's matching constructors.
 */
package com.mivorio.dev585695.app741770;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that detaches its adapter when it is detached from the window.
 */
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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after super so the window detach is already done; the null adapter releases the
        // reference, and true asks RecyclerView to remove and recycle the existing child views.
        swapAdapter(null, true);
    }
}
