/*
 * Lays out children like a FrameLayout, then in onLayout moves each child that intersects an
 * earlier sibling in the direction set by its avoidOverlap layout parameter. If the moved content
 * reaches past the current bounds and the measure spec leaves room, the larger size is recorded in
 * measurementSpecs and a deferred requestLayout is posted; the next onMeasure then forces that
 * size as EXACTLY. Otherwise working positions are clipped to the bounds: a changed child size is
 * stored in newWidth/newHeight and applied by a further measure pass, and a pure move is applied
 * directly with layout(). While a deferred layout is pending, children are not drawn.
 */
package com.privonix.touch.android.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.privonix.touch.android.R;

import java.util.ArrayList;

public class NonOverlapFrameLayout extends FrameLayout {

	public NonOverlapFrameLayout(Context context) {
		super(context);
	}

	public NonOverlapFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NonOverlapFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Collapses multiple layout requests into one; cleared again in onMeasure().
	 */
	private boolean layoutRequested;

	/**
	 * Shared by onLayout, which records the sizes it wants, and onMeasure, which applies them;
	 * cleared once children are placed.
	 */
	private MeasurementSpecs measurementSpecs = new MeasurementSpecs();

	/**
	 * requiredWidth/requiredHeight of -1 mean no size change is requested; maxWidth/maxHeight hold
	 * the limits from the last onMeasure specs.
	 */
	private class MeasurementSpecs {
		public int requiredWidth;
		public int requiredHeight;

		public int maxWidth = 0;
		public int maxHeight = 0;

		MeasurementSpecs() {
			reset();
		}

		/**
		 * An UNSPECIFIED spec with size 0 sets no limit, so it maps to the largest size a spec can
		 * hold and growth is not capped.
		 */
		private int getMaxPossibleSize(int spec) {
			final int MAGIC_SIZE = 1024 * 1024 * 1024 - 1; // maximum 'size' in a specification

			int result = MeasureSpec.getSize(spec);
			if (result == 0 && MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED)
				return MAGIC_SIZE;
			return result;
		}

		/**
		 * An EXACTLY size from the parent cannot be overridden; any other mode is turned into
		 * EXACTLY at the clamped size, e.g. AT_MOST 500 with newSize 600 gives EXACTLY 500.
		 */
		private int createNewSizeSpec(int newSize, int currentSpec) {
			if (MeasureSpec.getMode(currentSpec) == MeasureSpec.EXACTLY)
				return currentSpec;

			int maxSize = getMaxPossibleSize(currentSpec);
			if (maxSize >= newSize)
				return MeasureSpec.makeMeasureSpec(newSize, MeasureSpec.EXACTLY);
			else
				return MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.EXACTLY);
		}

		void setMaximumSizes(int currentWidthSpec, int currentHeightSpec) {
			maxWidth = getMaxPossibleSize(currentWidthSpec);
			maxHeight = getMaxPossibleSize(currentHeightSpec);
		}

		/**
		 * Clamped to the limit from the last measure, so a request never exceeds what the parent
		 * allows.
		 */
		void scheduleNewWidth(int newWidth) {
			if (newWidth > maxWidth)
				requiredWidth = maxWidth;
			else
				requiredWidth = newWidth;
		}

		void scheduleNewHeight(int newHeight) {
			if (newHeight > maxHeight)
				requiredHeight = maxHeight;
			else
				requiredHeight = newHeight;
		}

		/**
		 * Once onMeasure has applied a requested size, the view's size equals it and this returns
		 * false, which lets onLayout go on to place children.
		 */
		boolean isResizeScheduled() {
			boolean changeWidth = (requiredWidth != -1 && requiredWidth != getWidth());
			boolean changeHeight = (requiredHeight != -1 && requiredHeight != getHeight());

			return (changeWidth || changeHeight);
		}

		int getNewWidthMeasureSpec(int currentSpec) {
			if (requiredWidth == -1)
				return currentSpec;
			else
				return createNewSizeSpec(requiredWidth, currentSpec);
		}

		int getNewHeightMeasureSpec(int currentSpec) {
			if (requiredHeight == -1)
				return currentSpec;
			else
				return createNewSizeSpec(requiredHeight, currentSpec);
		}

		void reset() {
			requiredWidth = requiredHeight = -1;
		}
	}

	private static class ViewPos {
		View view;
		Rect pos;

		ViewPos(View view) {
			this.view = view;
			pos = getCurrentPosition();
		}

		Rect getCurrentPosition() {
			return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		}
	}

	/**
	 * Returns null when the rect already lies inside the bounds; e.g. (-10,0,50,40) in a 100x100
	 * view becomes (0,0,50,40), and a rect left with no area becomes an empty rect at the origin.
	 */
	private Rect getNewPositionIfNotInParent(Rect pos) {
		Rect newPos = new Rect(pos);
		if (newPos.left < 0)
			newPos.left = 0;
		if (newPos.top < 0)
			newPos.top = 0;
		if (newPos.right > getWidth())
			newPos.right = getWidth();
		if (newPos.bottom > getHeight())
			newPos.bottom = getHeight();
		if (newPos.height() <= 0 || newPos.width() <= 0)
			newPos = new Rect(0, 0, 0, 0);

		if (newPos.equals(pos)) {
			return null;
		} else {
			return newPos;
		}
	}

	/**
	 * The box starts as (0,0,width,height) and grows to include every working position, so a left
	 * of -20 adds 20 to the width just as a right of 120 in a 100-wide view does. Growth is only
	 * scheduled while the current size is below the measured limit, so no more requests are made
	 * once the limit is reached.
	 */
	private void resizeParentToFitContent(ArrayList<ViewPos> list) {
		int minWidth = 0;
		int minHeight = 0;

		int maxWidth = getWidth();
		int maxHeight = getHeight();

		for (ViewPos vp : list) {
			Rect pos = vp.pos;
			if (pos.left < minWidth)
				minWidth = pos.left;
			if (pos.right > maxWidth)
				maxWidth = pos.right;
			if (pos.top < minHeight)
				minHeight = pos.top;
			if (pos.bottom > maxHeight)
				maxHeight = pos.bottom;
		}

		int width = maxWidth - minWidth;
		if (width > getWidth() && getWidth() < measurementSpecs.maxWidth) {
			measurementSpecs.scheduleNewWidth(width);
		}

		int height = maxHeight - minHeight;
		if (height > getHeight() && getHeight() < measurementSpecs.maxHeight) {
			measurementSpecs.scheduleNewHeight(height);
		}
	}

	/**
	 * Moves the rect by moveBy along the direction without changing its size.
	 */
	private Rect getTranslatedPosition(Rect pos, LayoutParams.OverlapAvoid avoid, int moveBy) {
		Rect newPos = new Rect(pos);
		switch (avoid) {
		case LEFT:
			newPos.left -= moveBy;
			newPos.right -= moveBy;
			break;
		case RIGHT:
			newPos.left += moveBy;
			newPos.right += moveBy;
			break;
		case UP:
			newPos.top -= moveBy;
			newPos.bottom -= moveBy;
			break;
		case DOWN:
			newPos.top += moveBy;
			newPos.bottom += moveBy;
			break;
		}
		return newPos;
	}

	/**
	 * moveBy is the distance that puts the child's edge flush against the opposite edge of the
	 * earlier view, e.g. LEFT with earlier left 50 and child right 80 gives 30, so the child's
	 * right becomes 50. A child without avoidOverlap or with moveBy of zero or less stays where it
	 * is.
	 */
	private void assureNonOverlap(ViewPos parent, ViewPos child) {
		if (Rect.intersects(parent.pos, child.pos)) {
			LayoutParams lp = (LayoutParams) child.view.getLayoutParams();
			if (lp.avoidOverlap == null) {
				return;
			}

			int moveBy = 0;
			switch (lp.avoidOverlap) {
			case LEFT:
				moveBy = child.pos.right - parent.pos.left;
				break;
			case UP:
				moveBy = child.pos.bottom - parent.pos.top;
				break;
			case RIGHT:
				moveBy = parent.pos.right - child.pos.left;
				break;
			case DOWN:
				moveBy = parent.pos.bottom - child.pos.top;
				break;
			}
			if (moveBy > 0) {
				child.pos = getTranslatedPosition(child.pos, lp.avoidOverlap, moveBy);
			}
		}
	}

	/**
	 * Each child is checked against every earlier child in child order, using positions already
	 * moved, so earlier children keep their place and later ones move away.
	 */
	private void assureNonOverlap(ArrayList<ViewPos> list) {
		for (int i = 0; i < list.size(); i++) {
			ViewPos child = list.get(i);
			for (int j = 0; j < i; j++) {
				ViewPos parent = list.get(j);
				assureNonOverlap(parent, child);
			}
		}
	}

	private void resizeContentToFitParent(ArrayList<ViewPos> list) {
		for (ViewPos vp : list) {
			Rect newPos = getNewPositionIfNotInParent(vp.pos);
			if (newPos != null) {
				vp.pos = newPos;
			}
		}
	}

	/**
	 * requestLayout is posted to the current thread's queue so it runs after this layout pass; the
	 * flag keeps only one post outstanding.
	 */
	private void scheduleLayoutRequest() {
		if (!layoutRequested) {
			layoutRequested = true;
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Clearing the flag lets dispatchDraw draw children again and lets onLayout schedule
		// another pass.
		layoutRequested = false;

		// Limits come from the parent's specs, recorded before they are replaced by any requested
		// size.
		measurementSpecs.setMaximumSizes(widthMeasureSpec, heightMeasureSpec);

		super.onMeasure(measurementSpecs.getNewWidthMeasureSpec(widthMeasureSpec), measurementSpecs
				.getNewHeightMeasureSpec(heightMeasureSpec));

		// Children given newWidth/newHeight by the previous onLayout are measured again at exactly
		// that size; a dimension left at -1 keeps its measured size, e.g. newWidth 80 with a
		// measured height of 40 gives EXACTLY 80 by EXACTLY 40.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (lp.newWidth != -1 || lp.newHeight != -1) {
				int widthSpec = lp.newWidth != -1 ? MeasureSpec.makeMeasureSpec(lp.newWidth,
						MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(),
						MeasureSpec.EXACTLY);
				int heightSpec = lp.newHeight != -1 ? MeasureSpec.makeMeasureSpec(lp.newHeight,
						MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(
						child.getMeasuredHeight(), MeasureSpec.EXACTLY);

				child.measure(widthSpec, heightSpec);
			}
		}
	}

	// skips drawing children while a layout request is pending.
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (!layoutRequested)
			super.dispatchDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The normal FrameLayout placement supplies the starting positions that the passes below
		// adjust.
		super.onLayout(changed, left, top, right, bottom);
		ArrayList<ViewPos> list = new ArrayList<ViewPos>();
		boolean onlyParentChanged = false;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			list.add(new ViewPos(child));

			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Overrides from the last pass are cleared so they apply only to the one measure that
			// follows them.
			lp.resetNewSizes();
		}

		assureNonOverlap(list);

		// Growth is tried before clipping; if a resize is pending, the children are left unplaced
		// and the next pass remeasures at the larger size.
		resizeParentToFitContent(list);
		if (measurementSpecs.isResizeScheduled()) {
			// fixing parent size will cause children not fit parent size. So we need to
			// schedule re-drawing.
			scheduleLayoutRequest();
			return;
		} else {
			resizeContentToFitParent(list);
		}

		// A size difference cannot be applied by layout() alone, since the child was measured at
		// its old size, so it is stored for onMeasure and another pass is scheduled.
		for (ViewPos vp : list) {
			Rect currentPos = vp.getCurrentPosition();

			LayoutParams lp = (LayoutParams) vp.view.getLayoutParams();

			if (currentPos.width() != vp.pos.width()) {
				lp.newWidth = vp.pos.width();
				onlyParentChanged = true;
			}
			if (currentPos.height() != vp.pos.height()) {
				lp.newHeight = vp.pos.height();
				onlyParentChanged = true;
			}
		}

		if (onlyParentChanged) {
			scheduleLayoutRequest();
		} else {
			// Only position changes remain, so they are applied directly to the children that
			// moved.
			for (ViewPos vp : list) {
				if (!vp.getCurrentPosition().equals(vp.pos)) {
					vp.view.layout(vp.pos.left, vp.pos.top, vp.pos.right, vp.pos.bottom);
				}
			}
			// From here on onMeasure passes the parent's specs through unchanged.
			measurementSpecs.reset();
		}
	}

	// ---- Setting up LayoutParams

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// The casts to LayoutParams in onMeasure and onLayout depend on this check.
		return p instanceof LayoutParams;
	}

	@Override
	protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
		return new LayoutParams(lp);
	}

	/**
	 * avoidOverlap left null means the child is never moved; newWidth/newHeight are -1 unless
	 * onLayout has set a size for the next measure.
	 */
	public static class LayoutParams extends FrameLayout.LayoutParams {

		enum OverlapAvoid {
			LEFT, UP, RIGHT, DOWN
		}

		public OverlapAvoid avoidOverlap;

		private int newWidth;
		private int newHeight;

		public LayoutParams(int width, int height) {
			super(width, height);
			resetNewSizes();
		}

		public LayoutParams(ViewGroup.LayoutParams lp) {
			super(lp);
			resetNewSizes();
		}

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.NonOverlapFrameLayout_LayoutParams);
			// Index 0 of the styleable is mapped to OverlapAvoid by ordinal, so its values must
			// follow the order LEFT, UP, RIGHT, DOWN; -1 means the attribute is absent.
			int avoidIndex = a.getInteger(0, -1);
			a.recycle();

			if (avoidIndex != -1)
				this.avoidOverlap = OverlapAvoid.values()[avoidIndex];

			resetNewSizes();
		}

		private void resetNewSizes() {
			newWidth = newHeight = -1;
		}
	}
}
