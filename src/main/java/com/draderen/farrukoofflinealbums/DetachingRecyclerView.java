/*
 * RecyclerView that, once taken off its window, removes its adapter and recycles its views; the
 * constructors only pass through to the platform ones.
 */
package com.draderen.farrukoofflinealbums;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true detaches the adapter and recycles the views it had created.
        swapAdapter(null, true);
    }
}
