/*
 * Grid layout manager that, on large screens, adds columns so each cell's width comes as close as
 * possible to a preferred width. The count the caller asks for is kept in its own field, and only
 * the computed count is passed to the superclass. That way every recomputation starts from the
 * requested value. When the view has no width yet, the calculation is repeated after the next
 * global layout pass. The view is held through a weak reference that is cleared on detach.
 */
package com.calnovio;

import android.content.Context;
import android.os.Build;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {


    public ColumnGridLayoutManager(Context context, int spanCount)
    { 
        super(context, spanCount);
    }


    /**
     * Tries the requested count plus 0 to 8 and keeps the count whose cell width is closest to the
     * preferred column width divided by the requested count. For example, with width 1200, a
     * preferred width of 600 and a count of 2, the target is 300. Counts 2, 3 and 4 give
     * differences 300, 100 and 0, and 5 gives 60. That is larger than the previous difference, so
     * the search stops and returns 4.
     */
    protected final int calculateSpanCount(int spanCount)
    { 
        RecyclerView recyclerView = this.recyclerViewRef.get();

        if (recyclerView == null)
        { 
            return spanCount;
        }

        if (recyclerView.getWidth() == 0)
        { 
            // A width of 0 means layout has not happened yet. The listener reruns the calculation
            // once a width exists, and the requested count is used meanwhile.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener
                (new SpanCountUpdater(recyclerView));

            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (ScreenUtils.isLargeScreen(context))
        { 
            int width = recyclerView.getWidth();
            int optimalCellWidth = ScreenUtils.getPreferredColumnWidth(context) / spanCount;
            int finalSpanCount = spanCount;
            int smallestDifference = Integer.MAX_VALUE;
            int prevDifference = Integer.MAX_VALUE;

            for (int n = 0; n < 9; ++n)
            { 
                int adjustedSpanCount = spanCount + n;
                int currentCellWidth = width / adjustedSpanCount;
                int difference = Math.abs(currentCellWidth - optimalCellWidth);

                if (difference < smallestDifference)
                { 
                    smallestDifference = difference;
                    finalSpanCount = adjustedSpanCount;
                }
                else if (difference > prevDifference)
                { 
                    return finalSpanCount;
                }

                prevDifference = difference;
            }
            return finalSpanCount;
        }

        return spanCount;
    }


    @Override public void onAttachedToWindow(RecyclerView recyclerView)
    { 
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Goes through super so the stored requested count is not overwritten by the computed one.
        super.setSpanCount(this.calculateSpanCount(this.spanCount));
    }


    @Override public void onDetachedFromWindow(RecyclerView recyclerView,
                                               RecyclerView.Recycler recycler)
    { 
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }


    /**
     * The caller's value is stored here so later calculations start from it rather than from a
     * previously adjusted count.
     */
    @Override public void setSpanCount(int spanCount)
    { 
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }


    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        @Override public final void onGlobalLayout()
        { 
            // The listener removes itself so it runs once. The older removal method is used below
            // Jelly Bean, where the newer one does not exist.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            { 
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            { 
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount
                (calculateSpanCount(spanCount));
        }

        public SpanCountUpdater(RecyclerView recyclerView)
        { 
            this.recyclerView = recyclerView;
        }

    }


    protected int spanCount;

    /**
     * Starts empty, so calculateSpanCount returns the requested count unchanged until the manager
     * is attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
        new WeakReference<RecyclerView>(null);


}
