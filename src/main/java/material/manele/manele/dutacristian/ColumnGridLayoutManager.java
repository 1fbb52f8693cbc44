/*
 * Grid layout manager that, on large screens, replaces the requested column count with the count
 * whose column width comes closest to the toolbar width divided by that request. The count is
 * recalculated when the list is attached to a window. If the list has no width yet, it is
 * recalculated again after its first layout through SpanCountUpdater.
 */
package material.manele.manele.dutacristian;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly and cleared on detach so the manager does not keep a detached view reachable.
     */
    protected WeakReference<RecyclerView> recyclerView =
            new WeakReference<>(null);
    /**
     * Mirrors the last value passed to setSpanCount and serves as the preferred count for each
     * recalculation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(int preferredSpanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        // Without an attached view there is nothing to measure, so the preferred count is returned
        // unchanged.
        if (recyclerView == null) {
            return preferredSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // the width is 0 until the RecyclerView has been laid out,
            // so wait for the layout and then calculate the spanCount
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            // return the initial spanCount until the proper one is calculated
            return preferredSpanCount;
        }

        Context context = recyclerView.getContext();
        int spanCount = preferredSpanCount;
        if (ScreenUtils.isLargeScreen(context)) {
            int rvWidthPx = recyclerView.getWidth();
            int toolbarWidthPx = ScreenUtils.getToolbarWidth(context);
            // Tries counts from the preferred one up to eight more and keeps the one whose column
            // width is closest to this target, stopping once the gap starts to grow. Example:
            // preferred 2 with a 1000 px toolbar gives a 500 px target; on a 1600 px list, 2 gives
            // 800 (gap 300), 3 gives 533 (gap 33), and 4 gives 400 (gap 100, growing, so stop), so
            // the result is 3.
            int expectedColWidthPx = toolbarWidthPx / preferredSpanCount;
            int bestSpanCount = preferredSpanCount;
            int widthSlack = Integer.MAX_VALUE;
            int prevSpanCountDelta = Integer.MAX_VALUE;
            int spanCountRange = 9;
            for (int i = 0; i < spanCountRange; i++) {
                int curSpanCount = preferredSpanCount + i;
                int colWidthPx = rvWidthPx / curSpanCount;
                int spanCountDelta = Math.abs(colWidthPx - expectedColWidthPx);
                if (spanCountDelta < widthSlack) {
                    widthSlack = spanCountDelta;
                    bestSpanCount = curSpanCount;
                } else if (spanCountDelta > prevSpanCountDelta) {
                    break;
                }
                prevSpanCountDelta = spanCountDelta;
            }
            spanCount = bestSpanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView rv) {
            this.recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs once. removeOnGlobalLayoutListener
            // exists only from API 16, so older versions use the older name.
            if (Build.VERSION.SDK_INT < 16) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // recalculate spanCount now that the RecyclerView has been laid out
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
