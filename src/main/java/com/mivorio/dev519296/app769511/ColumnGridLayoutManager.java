/*
 * Grid layout manager that, on large screens, replaces its column count with one that keeps each
 * column about as wide as the screen width divided by the current count. onAttachedToWindow keeps
 * a weak reference to the RecyclerView and recomputes the count. If the view has no width yet, a
 * one-shot global layout listener repeats the computation once the view has been laid out. The
 * overridden setSpanCount keeps the spanCount field equal to the applied count, so each
 * computation starts from the last count used.
 */
package com.mivorio.dev519296.app769511;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{

    protected int spanCount;
    /**
     * The reference is weak so the manager does not keep a detached RecyclerView alive; it is
     * cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    /**
     * Creates a vertical GridLayoutManager
     *
     * @param context   Current context, will be used to access resources.
     * @param spanCount The number of columns in the grid
     */
    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    /**
     * defaultValue must be positive, because it divides the screen width and is the first count
     * tried.
     */
    protected final int computeSpanCount(int defaultValue)
    {
        RecyclerView recyclerView = this.recyclerRef.get();
        if (recyclerView == null) {
            return defaultValue;
        } else if (recyclerView.getWidth() == 0){
            // This means recyclerView.getWidth() is not calculated yet.
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            // Each call made while the width is zero registers another listener; each listener
            // removes itself after its first layout.
            vto.addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            return defaultValue;
        } else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isLargeScreen(context)) {
                int width = recyclerView.getWidth();
                // Example: with a 1200 px screen and defaultValue 3, columnWidth is 400. A 1600 px
                // view tries 3 (533, diff 133), then 4 (400, diff 0), then 5 (320, diff 80, larger
                // than before) and stops, returning 4.
                int columnWidth = ScreenUtils.getScreenWidth(context) / defaultValue;
                int minSpanCount = defaultValue;
                int minDiff = Integer.MAX_VALUE;
                // At most nine counts are tried, from defaultValue up to defaultValue + 8, so the
                // result is never below defaultValue.
                int loopMax = minSpanCount + 9;

                // Pick the span count whose column width comes closest to columnWidth
                int previousDiff = Integer.MAX_VALUE;
                for (int i = minSpanCount; i < loopMax; i++) {
                    int diff = Math.abs((width / i) - columnWidth);
                    if (diff < minDiff) {
                        minDiff = diff;
                        minSpanCount = i;
                    }
                    else if (diff > previousDiff)
                        break;
                    previousDiff = diff;
                }

                return minSpanCount;
            } else {
                return defaultValue;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        this.recyclerRef = new WeakReference<RecyclerView>(view);
        this.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        // With the reference cleared, later computeSpanCount calls return their default unchanged.
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        // Storing the value makes the next computeSpanCount start from the count actually applied.
        this.spanCount = spanCount;
    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) { this.recyclerView = recyclerView; }

        @Override
        public final void onGlobalLayout() {
            RecyclerView view;
            view = this.recyclerView;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Before Jelly Bean only the older removeGlobalOnLayoutListener name exists.
                // Removing the listener first makes it run once.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
