package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	/*
	 * Grid layout manager that adapts its column count to the width of the
	 * attached RecyclerView.
	 */
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	/**
	 * No initializer, so a value stored by setSpanCount while the superclass constructor runs is
	 * not overwritten.
	 */
	protected int columnCount;

	protected final class LayoutRecalculator implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public LayoutRecalculator(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener exists only from API 16. Removing the listener first
			// makes it run once per registration.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
		}
	}
	
	/**
	 * The result is never below columnCount, and columnCount must be nonzero. Example: width 1080,
	 * preferred grid width 600, columnCount 2 gives a preferred 300. Candidates 2→540, 3→360,
	 * 4→270 give diffs of 240, 60 and 30; 5→216 gives 84 and stops, so the result is 4.
	 */
	protected final int computeSpanCount(int columnCount) {
		int newColumnCount = columnCount;
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView != null) {
			int width = recyclerView.getWidth();
			if(width == 0) {
				// Not laid out yet: recompute once the layout is known
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutRecalculator(recyclerView));
				return columnCount;
			} else {
				Context context = recyclerView.getContext();
				if(DisplaySettings.isColumnFittingEnabled(context)) {
					int preferredWidthInPx = DisplaySettings.getPreferredGridWidth(context)/columnCount;
					int minDiff = Integer.MAX_VALUE;
					int lastDiff = Integer.MAX_VALUE;
					// Try up to nine column counts, starting with the current one,
					// and stop as soon as the column width moves away from the preferred one
					for(int step = 0; step < 9; step++) {
						int candidate = columnCount + step;
						int diff = Math.abs(width/candidate - preferredWidthInPx);
						if(diff < minDiff) {
							newColumnCount = candidate;
							minDiff = diff;
						}
						else if(diff > lastDiff) {
							break;
						}
						lastDiff = diff;
					}
				}
			}
		}
		return newColumnCount;
	}
	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		super.setSpanCount(computeSpanCount(columnCount));
	}
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// While detached, computeSpanCount returns its argument unchanged, and the view is not
		// kept alive.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// The count asked for, by the constructor or a caller, is the base of every fitting. A fitted
		// count is set through super, so it never becomes the base.
		columnCount = spanCount;
	}

}
