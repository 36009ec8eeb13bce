/*
 * Lets the user drag the topmost child of a FrameLayout sideways and snaps it to rest, to an
 * optional stop point or to the drag offset. Touches go through a GestureDetector to
 * GestureHandler, which moves the Scroller's target on mostly horizontal scrolls and flings.
 * onLayout shifts the child by the Scroller's current X. LayoutListener keeps requesting layouts
 * while the Scroller runs, and once it stops outside a touch it snaps and reports the new Status
 * through Callback. isInTouch, dispatchTouch and currentOffset are shared between these paths.
 */
package com.privonix.touch.android.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.privonix.touch.android.R;

import java.util.List;

public class DragSwipeContainer extends FrameLayout {

	/**
	 * DRAGGED means resting near dragOffset, IN_STOP_POINT near stopPointOffset, and UNDRAGGED
	 * near 0.
	 */
	public enum Status {DRAGGED, UNDRAGGED, IN_STOP_POINT}

    private Status status = Status.UNDRAGGED;
	/**
	 * These values are signed: the sign of dragOffset + overDragOffset sets the only direction the
	 * child may move. overDragOffset is extra travel allowed while dragging past dragOffset.
	 */
	private int dragOffset, overDragOffset, stopPointOffset;
    private float dragOffsetRatio;
	/**
	 * Offset applied in the last onLayout; LayoutListener compares it with the Scroller to tell
	 * whether layout has caught up.
	 */
	private int currentOffset = 0;
	private boolean acceptFling;


	private Scroller scroller;
	private GestureDetector gestureDetector;
	private GestureHandler gestureHandler;
    private LayoutListener layoutListener;

	private View draggableView;
    /**
     * True from ACTION_DOWN until a horizontal scroll moves the child; while true, events are also
     * forwarded to the children.
     */
    private boolean dispatchTouch;
    /**
     * True between down and up/cancel; it keeps LayoutListener from snapping the child in the
     * middle of a gesture.
     */
    private boolean isInTouch;
	private boolean draggable;
	private boolean isAttachedToWindow;

	private Callback callback;

	public interface Callback {
		void onStatusChanged(Status status);
	}

	private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Called on ACTION_UP or ACTION_CANCEL. If a fling is still running, snapping is left to
		 * LayoutListener after the fling ends.
		 */
		void onFinishTouch() {
			isInTouch = false;
			getParent().requestDisallowInterceptTouchEvent(false);

			if (scroller.isFinished()) {
				if (animateScrollerToAFinalPosition())
					requestLayout();
				else
					updateStatusAndNotifyCallback();
			}
		}

		@Override
		public boolean onDown(MotionEvent e) {
            // Stops any snap or fling animation so the new drag starts from wherever the child is.
            scroller.forceFinished(true);
            dispatchTouch = true;
            isInTouch = true;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// GestureDetector reports the previous minus the current position, so negating gives
			// movement in the finger's direction.
			distanceX *= -1;

			// If scrolling more horizontal than vertical
			if (Math.abs(distanceX) > 2 * Math.abs(distanceY)) {
				getParent().requestDisallowInterceptTouchEvent(true);

                // The drag is stored as the Scroller's target; onLayout then places the child at
                // whatever current X the Scroller reports.
                int newCurrOffset = scroller.getFinalX() + (int) distanceX;

				// Prevent moving in wrong direction!
				int maxAllowedOffset = dragOffset + overDragOffset;
				// Example: with dragOffset 300 and overDragOffset 50, a target of 400 is clamped
				// to 350, while -20 has the wrong sign and is ignored.
				if ((newCurrOffset > 0) == (maxAllowedOffset > 0) || newCurrOffset == 0) {

                    newCurrOffset = Math.abs(newCurrOffset) >= Math.abs(maxAllowedOffset) ? maxAllowedOffset : newCurrOffset;

					scroller.setFinalX(newCurrOffset);
					requestLayout();

					// Once the container has moved the child, its children stop getting this
					// gesture.
					dispatchTouch = false;
				}

				return true;
			} else {
				getParent().requestDisallowInterceptTouchEvent(false);
				// Mostly vertical movement lets the parent take over, for example for vertical
				// scrolling.
				return false;
			}
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (acceptFling) {

				int currentOffset = scroller.getCurrX();
				// The fling is bounded between 0 and dragOffset + overDragOffset, so it cannot
				// carry the child past either end.
				int stopPoint = dragOffset + overDragOffset;
				int max, min;
				if (stopPoint > 0) {
					max = stopPoint;
					min = 0;
				} else {
					min = stopPoint;
					max = 0;
				}

				scroller.setFriction(.25f);
				scroller.fling(currentOffset, 0, (int) velocityX, 0, min, max, 0, 0);
				requestLayout();
				return true;
			} else
				return false;
		}
	}

	/**
	 * Registered only while attached. Each global layout during an animation requests another one,
	 * which keeps onLayout advancing the child frame by frame.
	 */
	private class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {
			scroller.computeScrollOffset();

			if (!scroller.isFinished()) // if we are in animation
				// ... don't listen to global layout changes
				requestLayout();

			else if (!isInTouch) { // scroller is finished,
				// ... don't want to unset callback while in touch

				boolean consumed = animateScrollerToAFinalPosition();

				// The following condition migh happen when a view removes itself
				// ... but we still want to update status
				if (!consumed && currentOffset == scroller.getCurrX()) {

					updateStatusAndNotifyCallback();

				} else {
					requestLayout();
				}
			}
		}
	}



	public DragSwipeContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DragSwipeContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		scroller = new Scroller(context);
		gestureHandler = new GestureHandler();
		gestureDetector = new GestureDetector(context, gestureHandler);
        layoutListener = new LayoutListener();

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DragSwipeContainer, defStyle, 0);


		// Without the attribute, dragOffset is Integer.MAX_VALUE unless dragOffsetRatio replaces
		// it in onMeasure.
		dragOffset = a.getDimensionPixelSize(R.styleable.DragSwipeContainer_dragOffset, Integer.MAX_VALUE);
		overDragOffset = a.getDimensionPixelOffset(R.styleable.DragSwipeContainer_overDragOffset, 0);
		stopPointOffset = a.getDimensionPixelOffset(R.styleable.DragSwipeContainer_stopPointOffset, 0);
		acceptFling = a.getBoolean(R.styleable.DragSwipeContainer_acceptFling, false);
        // A non-zero ratio overrides dragOffset on every measure; for example, 0.8 of a 500 px
        // width gives 400.
        dragOffsetRatio = a.getFloat(R.styleable.DragSwipeContainer_dragOffsetRatio, 0f);
		a.recycle();

		scroller.setFinalX(0);
		draggable = true;
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		isAttachedToWindow = true;
		// isAttachedToWindow decides whether setDragged animates or only sets the target.
		getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

    @Override
    protected void onDetachedFromWindow() {
		isAttachedToWindow = false;
		super.onDetachedFromWindow();
		getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getChildCount() > 0) {
			// The last child is drawn on top, so it becomes the draggable one and the others stay
			// still behind it.
			draggableView = getChildAt(getChildCount() - 1);
		}
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (dragOffsetRatio != 0f)
            dragOffset = (int) (getMeasuredWidth() * dragOffsetRatio);
    }

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (draggableView == null) { // draggableView might be null on first layout
			return;
		}

		scroller.computeScrollOffset();
		currentOffset = scroller.getCurrX();

		// super.onLayout has just put the child back at its normal place, so adding the offset on
		// each pass never adds up.
		int childLeft = draggableView.getLeft() + currentOffset;
		int childRight = draggableView.getRight() + currentOffset;
		int childTop = draggableView.getTop();
		int childBottom = draggableView.getBottom();

		draggableView.layout(childLeft, childTop, childRight, childBottom);

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every event on the draggable child is taken over here, and onTouchEvent forwards it to
		// the children only while dispatchTouch allows.
		if (draggableView == null || draggable == false)
			return false;
		Rect bounds = new Rect();
		draggableView.getHitRect(bounds);
		if (bounds.contains(((int) ev.getX()), ((int) ev.getY())))
			return true;
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (draggable) {
            // The detector runs first so that onDown sets dispatchTouch and onScroll can clear it
            // before the forwarding decision below.
            boolean handled = gestureDetector.onTouchEvent(event);

            if (dispatchTouch) {
                dispatchEventToChildren(event);
            }

            if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                    event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                gestureHandler.onFinishTouch();
            }

			return handled;
		} return false;
	}

	/**
	 * Starting from the topmost child, offers the event to each child under the touch. The walk
	 * stops after the draggable view, so children beneath it never get an event that hit it.
	 */
	private boolean dispatchEventToChildren(MotionEvent event) {
		int childCount = getChildCount();
		for (int i = childCount - 1; i >= 0; i--) {
			View child = getChildAt(i);
			Rect outRect = new Rect();
			child.getHitRect(outRect);
			if (outRect.contains(((int) event.getX()), ((int) event.getY()))) {
				MotionEvent tmpEvent = MotionEvent.obtain(event);
				// Moves the copy into the child's own coordinates by subtracting its hit-rect
				// origin.
				tmpEvent.setLocation(event.getX() - outRect.left, event.getY() - outRect.top);
				boolean handle = child.dispatchTouchEvent(tmpEvent);
				if (handle)
					return true;
				if (child == draggableView)
					break;
			}
		}
		return false;
	}



	private boolean hitsOneOfViews(List<View> views, MotionEvent event) {
		for (View v : views) {
			Rect rect = getViewBoundsRelativeToParent(this, v);
			if (rect.contains(((int) event.getX()), ((int) event.getY()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds up the left and top of each ancestor between v and parent to get v's rectangle in
	 * parent coordinates.
	 */
	private Rect getViewBoundsRelativeToParent(ViewGroup parent, View v) {
		int left = v.getLeft();
		int top = v.getTop();

		int width = v.getRight() - left;
		int height = v.getBottom() - top;

		ViewGroup p = (ViewGroup) v.getParent();
		while (p != parent) {
			left += p.getLeft();
			top += p.getTop();
			p = (ViewGroup) p.getParent();
		}
		return new Rect(left, top, width + left, height + top);
	}

	/**
	 * Start scroller animation based on current position
	 * @return true if a new animation is started, otherwise false. It might because we are already
	 * in start position or stop position
	 */
	private boolean animateScrollerToAFinalPosition() {
		// Example: with dragOffset 300 and stopPointOffset 100, the threshold is 200. From 250 the
		// child snaps +50 to 300, from 40 it snaps -40 to 0, and from 120 it snaps -20 to the stop
		// point.
		int finalShift = 0;
		scroller.computeScrollOffset();
		if (Math.abs(scroller.getCurrX()) > Math.abs(dragOffset + stopPointOffset) / 2) {
			finalShift = dragOffset - scroller.getCurrX();
		} else if (Math.abs(scroller.getCurrX()) <= Math.abs(stopPointOffset) / 2) {
			finalShift = 0 - scroller.getCurrX();
		} else {
			finalShift = stopPointOffset - scroller.getCurrX();
		}

		// A zero shift means the child already rests on its target, and callers then update the
		// status instead.
		if (finalShift != 0) {
			scroller.startScroll(scroller.getCurrX(), 0, finalShift, 0);
			return true;
		}
		return false;
	}

	/**
	 * Update status and callback if new status is different to previous status
	 */
	private void updateStatusAndNotifyCallback() {
		scroller.computeScrollOffset();
		Status newStatus;
		// Uses the Scroller's target with the same thresholds as the snap, so the status matches
		// where the child comes to rest. A stopPointOffset of 0 never gives IN_STOP_POINT.
		int stopPosition = scroller.getFinalX();
		if (Math.abs(stopPosition) > Math.abs(dragOffset + stopPointOffset) / 2) {
			newStatus = Status.DRAGGED;
		}
		else if (stopPointOffset != 0 && Math.abs(stopPosition) > Math.abs(stopPointOffset) / 2) {
			newStatus = Status.IN_STOP_POINT;
		}
		else {
			newStatus = Status.UNDRAGGED;
		}
		// The callback fires only on a real change.
		if (newStatus != status) {
			status = newStatus;
			if (callback != null)
				callback.onStatusChanged(status);
		}
	}

	/**
	 * Sets the status directly without calling the callback. When attached, it animates from the
	 * current X to dragOffset or 0; otherwise it only stores the target for the next layout.
	 */
	public void setDragged(boolean drag) {
        if (drag) {
            status = Status.DRAGGED;
        } else {
            status = Status.UNDRAGGED;
		}


		scroller.forceFinished(true);

        if (isAttachedToWindow) {
            scroller.computeScrollOffset();
            int curr = scroller.getCurrX();
            if (drag) {
                if (curr == dragOffset) {
                    // do nothing
                } else {
                    int delta = dragOffset - curr;
                    scroller.startScroll(curr, 0, delta, 0);
                    requestLayout();
                }
            } else {
                if (curr == 0) {
                    // do nothing
                } else {
                    int delta = 0 - curr;
                    scroller.startScroll(curr, 0, delta, 0);
                    requestLayout();
                }
            }
        } else {
            if (drag) {
                scroller.setFinalX(dragOffset);
            } else {
                scroller.setFinalX(0);
            }
        }
	}

	/**
	 * When false, onInterceptTouchEvent and onTouchEvent ignore all events, so the child cannot be
	 * dragged.
	 */
	public void setDraggable(boolean dragEnable) {
		draggable = dragEnable;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public Status getStatus() {
		return status;
	}
}
