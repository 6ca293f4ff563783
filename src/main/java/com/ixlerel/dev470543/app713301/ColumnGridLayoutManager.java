/*
 * A grid layout manager that, when ThemeUtils.isTablet holds, replaces its column count with one
 * chosen from the list's actual width once the list is attached and laid out. Otherwise it keeps
 * the constructor's count. If the list has no width yet, a one-shot global-layout listener repeats
 * the computation after layout.
 */
package com.ixlerel.dev470543.app713301;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Mirrors the count last passed to setSpanCount.
     */
    protected int spanCount;
    /** The constructor's count, which each recomputation starts from. */
    private final int defaultSpanCount;
    /**
     * Weak, so the manager does not keep the list alive. It is empty while detached, and
     * computeSpanCount then returns its argument.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;
    }

    /**
     * Example when isTablet holds: default 2, screen width 1200 px, list width 800 px give a
     * desired width of 600. Two columns give 400 (off by 200), three give 266 (off by 334), so the
     * loop stops and returns 2. Integer division truncates each width.
     */
    protected final int computeSpanCount(int defaultSpanCount)
    {
        RecyclerView recyclerView = this.recyclerView.get();

        if (recyclerView == null) return defaultSpanCount;

        if (recyclerView.getWidth() == 0)
        {
            // A width of 0 means layout has not happened yet; the listener recomputes once it has.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));

            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();
        if (ThemeUtils.isTablet(context))
        {
            int screenToUse = recyclerView.getWidth();
            // defaultSpanCount must be at least 1, or this division throws. The width is in pixels,
            // as the list's is.
            float density = context.getResources().getDisplayMetrics().density;
            int desiredColumnWidth = (int) (ThemeUtils.getScreenWidthDp(context) * density) / defaultSpanCount;

            int possibleCount = defaultSpanCount;
            int difference = Integer.MAX_VALUE;
            int temporaryPossibleCount;

            // pick the column count whose width comes closest to the desired column width
            for (int i = 0; i < 9; i++)
            {
                temporaryPossibleCount = defaultSpanCount + i;
                int newDifference = Math.abs((screenToUse / temporaryPossibleCount - desiredColumnWidth));
                if ( newDifference < difference)
                {
                    difference = newDifference;
                    possibleCount = temporaryPossibleCount;
                }
                else if (newDifference > difference)
                {
                    break;
                }
            }
            return possibleCount;
        }

        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);

        this.recyclerView = new WeakReference<>(recyclerView);
        // The constructor's count, not the current one, is the base, so attaching again keeps it.
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        // Cleared so a later computeSpanCount falls back to the default instead of reaching a
        // detached list.
        this.recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener
	{

		/**
		 * Held strongly until the listener runs and removes itself.
		 */
		private RecyclerView recyclerView;
		
        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
		
		@Override
		@SuppressWarnings("deprecation")
		public final void onGlobalLayout()
		{
            // removeOnGlobalLayoutListener exists only from API 16, so older devices use the
            // deprecated name. Removing the listener first makes it run only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
			    this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
			    this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			
			((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.defaultSpanCount));
		}
	}
}
