package com.lanrimex.lagurockbaratoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that takes a column count as constructor parameter and, once attached to a
 * RecyclerView, adjusts the actual number of grid columns to the width of that view.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * This field has no initializer, so the value written by setSpanCount during the super
     * constructor is kept.
     */
    protected int columnCount;
    /**
     * A weak reference stops this manager from keeping a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> attachedView = new WeakReference<>(null);

    /**
     * Initializes a new instance of a ColumnGridLayoutManager.
     *
     * @param context      The hosting context.
     * @param columnCount  The initial number of columns.
     */
    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only the first call, from the super constructor, records the requested count, so each
        // recalculation starts from it and not from the last applied count.
        if (columnCount == 0)
            columnCount = spanCount;
    }

    /*
     * @see
     * android.support.v7.widget.GridLayoutManager#onAttachedToWindow(android.support.v7.widget.RecyclerView)
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        attachedView = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(columnCount));
    }

    /*
     * @see
     * android.support.v7.widget.GridLayoutManager#onDetachedFromWindow(android.support.v7.widget.RecyclerView,
     * android.support.v7.widget.RecyclerView.Recycler)
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        attachedView = new WeakReference<>(null);
    }

    /**
     * Calculates the span count of the grid from the width of the attached RecyclerView.
     * If the view has no width yet, a layout listener is registered and the supplied count is
     * returned unchanged. On large screens, up to nine span counts starting at the supplied count
     * are tried and the one whose column width is closest to the target column width is chosen.
     *
     * @param columnCount     The initial requested span count.
     * @return The calculated span count.
     */
    protected final int calculateSpanCount(int columnCount) {
        RecyclerView recyclerView = attachedView.get();
        if (recyclerView == null) {
            return columnCount;
        }
        // Width is 0 before the first layout, so the calculation is deferred to a global layout
        // listener.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return columnCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            final int listWidth = recyclerView.getWidth();
            // Example: a max width of 1200 with 3 columns targets 400 px. For a 1800 px list the
            // differences are 200, 50, 40 and then 100, so 5 is returned.
            final int maxColumnWidth = ScreenUtils.getMaxWidth(context) / columnCount;
            int bestWidthDiff = Integer.MAX_VALUE;
            int bestSpanCount = columnCount;
            int previousWidthDiff = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                int possibleSpanCount = columnCount + i;
                int itemWidth = listWidth / possibleSpanCount;
                int widthDiff = Math.abs(itemWidth - maxColumnWidth);
                if (widthDiff < bestWidthDiff) {
                    bestWidthDiff = widthDiff;
                    bestSpanCount = possibleSpanCount;
                } else if (widthDiff > previousWidthDiff) {
                    return bestSpanCount;
                }
                previousWidthDiff = widthDiff;
            }
            return bestSpanCount;
        } else {
            return columnCount;
        }
    }

    /**
     * Listens for layout events on the host {@link RecyclerView} and recalculates the span count.
     * This listener is only registered from {@link #calculateSpanCount(int)} while the view's
     * width is still 0.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < 16) {
                // Below API 16 only the deprecated removal method exists.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Perform calculations now that the container width is known
            GridLayoutManager recyclerViewLayoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // This sets the span count on whichever manager the view holds now, which may not be
            // this instance.
            recyclerViewLayoutManager.setSpanCount(calculateSpanCount(columnCount));
        }
    }

}
