package com.calrirex.piano_heroes;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid which adjusts the number of columns towards a preferred column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
	
	/**
	 * This holds the last count passed to setSpanCount, which is the base for later recalculation;
	 * the calculated counts skip it.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		public final void onGlobalLayout() {
			// The listener removes itself first so it runs only once. Before API 16 only the older
			// method name exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// the calculated count skips this class's setSpanCount, so spanCount stays the base
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
		}
	}

	protected final int calculateSpanCount(int columns) {
		RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView == null) {
			return columns;
		} else if (recyclerView.getWidth() == 0) {
			// Recalculate once the view has been laid out
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
			return columns;
		} else {
			Context context = recyclerView.getContext();

			// Small screens keep the given count.
			if (!ScreenUtils.isLargeScreen(context)) {
				return columns;
			}

			int gridWidth = recyclerView.getWidth();
			// The column count must be positive. The result is never below it.
			int minColumnWidth = ScreenUtils.getPreferredWidth(context) / columns;
			int column = 0;
			int minDiffToPreferredSpan = Integer.MAX_VALUE;
			int preferredSpanCount = columns;
			int colWidth;
			int colWidthDiff;
			int prevColWidthDiff = Integer.MAX_VALUE;

			// This tries columns through columns + 8 and keeps the count whose width is closest to
			// the target. For example, with a width of 1200, a preferred width of 600 and 2
			// columns, the target is 300: 2 columns give a difference of 300, 3 give 100, 4 give 0
			// and 5 give 60, so the loop stops and 4 is chosen.
			for (column = 0; column < 9; column++) {
				// Calculate column width
				colWidth = gridWidth / (column + columns);
				colWidthDiff = Math.abs(colWidth - minColumnWidth);
				if (colWidthDiff < minDiffToPreferredSpan) {
					minDiffToPreferredSpan = colWidthDiff;
					preferredSpanCount = column + columns;
				} else if (colWidthDiff > prevColWidthDiff) {
					// if the difference between the ideal width and column width
					// increases, it will continue to increase with increasing number of columns
					break;
				}
				prevColWidthDiff = colWidthDiff;
			}

			return preferredSpanCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// A weak reference keeps the manager from holding a detached view. Until attach,
		// calculateSpanCount returns the given count.
		this.recyclerRef = new WeakReference<RecyclerView>(view);
		super.setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

}
