/*
 * Turns the children of a container into a single-choice tab group and can slide a background
 * drawable under the chosen tab. setTabs collects every child not tagged as a divider and routes
 * its clicks to setTabSelected, which updates the selected flags and reports through the Callback.
 * When an animated background is set, AnimationHandler installs a DrawableContainer as the
 * container's background and animates its bounds from the old tab to the new one. In that case the
 * callback fires when the slide ends rather than at once. setTabs must run before selecting by id,
 * and before selecting by non-null view.
 */
package com.privonix.touch.android.utils.viewHandlers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.privonix.touch.android.App;
import com.privonix.touch.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class TabManager {
    /**
     * Children whose tag equals this exact string are skipped when tabs are collected.
     */
    public static final String DIVIDER_TAG = "Devider";
    /**
     * A null value means no tab is selected.
     */
    private View currentSelectedTab;
    private ViewGroup tabContainer;
    private Callback clientCallback;
    private TabListener tabListener;
    private AnimationHandler animationHandler;

    private List<View> tabs;

    public interface Callback {
        /**
         * isDuplicateSelection is true when the requested tab is already current.
         */
        void onTabSelected(View tab, boolean isDuplicateSelection);
    }

    private void notifySelection(boolean isDuplicateSelection) {
        if (clientCallback != null) {
            clientCallback.onTabSelected(currentSelectedTab, isDuplicateSelection);
        }
    }

    public TabManager(Callback clientCallback) {
        this.clientCallback = clientCallback;
        tabListener = new TabListener();
    }

    public void setCallback(Callback clientCallback) {
        this.clientCallback = clientCallback;
    }

    /**
     * Rebuilds the tab list from scratch and forgets the selection; it does not reset the selected
     * flags or click listeners of tabs from a previous container.
     */
    public void setTabs(ViewGroup tabContainer) {
        currentSelectedTab = null;
        this.tabContainer = tabContainer;
        tabs = new ArrayList<>();
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            View childAt = tabContainer.getChildAt(i);
            Object tag = childAt.getTag();
            if (tag == null || !tag.equals(DIVIDER_TAG)) {
                tabs.add(childAt);
            }
        }
        for (View tab : tabs) {
            tab.setOnClickListener(tabListener);
        }
    }

    public void setTabSelected(View newTab) {
        // Re-selecting the current tab only notifies with the duplicate flag and returns, so the
        // selection and any running slide are left alone.
        if (Utils.areObjectsEqual(currentSelectedTab, newTab)) {
            notifySelection(true);
            return;
        }
        // A view outside the collected tabs is ignored without a callback; null passes this check
        // and clears the selection.
        if (newTab != null && !tabs.contains(newTab)) {
            return;
        }
        currentSelectedTab = newTab;

        for (View tab : tabs) {
            tab.setSelected(false);
        }
        if (currentSelectedTab != null) {
            currentSelectedTab.setSelected(true);
        }
        // When a handler exists, it owns the notification and fires it at once or after the slide;
        // otherwise the notification happens here.
        if (animationHandler != null) {
            animationHandler.performAnimation(currentSelectedTab);
        } else {
            notifySelection(false);
        }
    }

    public void setTabSelected(int tabId) {
        if (tabs == null) {
            return;
        }
        // Id 0 clears the selection; an id that matches no tab does nothing.
        if (tabId == 0) {
            setTabSelected(null);
            return;
        }
        for (View tab : tabs) {
            if (tab.getId() == tabId) {
                setTabSelected(tab);
                break;
            }
        }
    }

    /**
     * Running the old handler with null removes its layout listener, cancels its slide, clears the
     * container background and fires a notification. Passing null here leaves no handler.
     */
    public void setAnimatedTabBackground(Drawable animatedTabBackground) {
        if (animationHandler != null) {
            animationHandler.performAnimation(null);
            animationHandler = null;
        }
        if (animatedTabBackground != null) {
            animationHandler = new AnimationHandler(animatedTabBackground);
        }
    }

    public View getCurrentSelectedTab() {
        return currentSelectedTab;
    }

    public void setAnimatedTabBackground(int animatedTabBackgroundResId) {
        Drawable drawable = ContextCompat.getDrawable(App.getContext(), animatedTabBackgroundResId);
        setAnimatedTabBackground(drawable);
    }

    private class TabListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setTabSelected(v);
        }
    }

    private class AnimationHandler implements View.OnLayoutChangeListener, Animator.AnimatorListener  {
        /**
         * Wraps the given drawable so the rectangle it draws in can move independently of the
         * container's own bounds.
         */
        private DrawableContainer animatedTabBackground;
        private AnimatorSet animator;
        private View selectedTab;

        /**
         * ObjectAnimator finds setLeft, setTop, setRight and setBottom on the wrapper by property
         * name, so renaming those setters would break the slide at runtime. All four edges move
         * together over 200 ms.
         */
        private void animateBackground(Rect oldState, Rect newState) {
            ObjectAnimator animatorLeft = ObjectAnimator.ofInt(animatedTabBackground, "left", oldState.left, newState.left);
            ObjectAnimator animatorTop = ObjectAnimator.ofInt(animatedTabBackground, "top", oldState.top, newState.top);
            ObjectAnimator animatorRight = ObjectAnimator.ofInt(animatedTabBackground, "right", oldState.right, newState.right);
            ObjectAnimator animatorBottom = ObjectAnimator.ofInt(animatedTabBackground, "bottom", oldState.bottom, newState.bottom);
            animator = new AnimatorSet();
            animator.setDuration(200);
            animator.addListener(this);
            animator.playTogether(animatorLeft, animatorTop, animatorRight, animatorBottom);
            animator.start();
        }

        AnimationHandler(Drawable animatedTabBackground) {
            this.animatedTabBackground = new DrawableContainer(animatedTabBackground);
        }

        /**
         * Uses the tab's position within its parent. That matches the background's coordinate
         * space because setTabs takes the tabs as direct children of the container.
         */
        private Rect getBounds(View view) {
            return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Keeps the background glued to the tab when it is laid out or moved later, without
            // animating.
            animatedTabBackground.setContentBounds(left, top, right, bottom);
        }

        void performAnimation(View tab) {
            // Detaches the listener left on an earlier tab that was not yet laid out, so that tab
            // stops moving the background.
            if (selectedTab != null) {
                selectedTab.removeOnLayoutChangeListener(this);
            }
            selectedTab = tab;
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            if (selectedTab != null) {
                tabContainer.setBackground(animatedTabBackground);
                // A width of zero is taken to mean the tab is not laid out yet.
                if (selectedTab.getWidth() != 0) {
                    Rect newState = getBounds(selectedTab);
                    // For example, moving from a tab spanning 0..100 to one spanning 100..200
                    // slides left from 0 to 100 and right from 100 to 200.
                    if (animatedTabBackground.getContentBounds() != null ) {
                        Rect oldState = animatedTabBackground.getContentBounds();
                        animateBackground(oldState, newState);
                    } else {
                        // The first placement snaps into position without animation and notifies
                        // immediately.
                        animatedTabBackground.setContentBounds(newState);
                        notifySelection(false);
                    }
                } else {
                    // Not laid out yet: track its bounds once layout happens
                    selectedTab.addOnLayoutChangeListener(this);
                    notifySelection(false);
                }
            } else {
                tabContainer.setBackground(null);
                notifySelection(false);
            }
        }

        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            notifySelection(false);
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }

        @Override
        public void onAnimationStart(Animator animator, boolean isReverse) {

        }
    }

    private class DrawableContainer extends Drawable{
        /**
         * Stays null until the first placement, and draw skips while it is null, so nothing is
         * painted before a tab is chosen.
         */
        private Rect bounds;
        private Drawable drawable;

        DrawableContainer(Drawable d) {
            drawable = d;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            if (bounds == null) {
                return;
            }
            drawable.setBounds(bounds);
            drawable.draw(canvas);
        }

        /**
         * Alpha and color filters are ignored, and the opacity reported is always translucent.
         */
        @Override
        public void setAlpha(int i) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Stores the given Rect itself and redraws only when it differs from the current one.
         */
        public void setContentBounds(Rect rect) {
            if (!Utils.areObjectsEqual(bounds, rect)) {
                bounds = rect;
                invalidateSelf();
            }
        }

        /**
         * Lets an edge setter run before any bounds exist by starting from an empty rectangle.
         */
        private void setBoundsNonNull() {
            if (bounds == null) {
                bounds = new Rect();
            }
        }

        public Rect getContentBounds() {
            return bounds;
        }

        public void setContentBounds(int left, int top, int right, int bottom) {
            setContentBounds(new Rect(left, top, right, bottom));
        }

        /**
         * Each edge setter changes one side in place and invalidates only on change, so during a
         * slide, frames where only some edges move redraw only for those.
         */
        public void setLeft(int left) {
            setBoundsNonNull();
            if (bounds.left != left) {
                bounds.left = left;
                invalidateSelf();
            }
        }

        public void setTop(int top) {
            setBoundsNonNull();
            if (bounds.top != top) {
                bounds.top = top;
                invalidateSelf();
            }
        }

        public void setRight(int right) {
            setBoundsNonNull();
            if (bounds.right != right) {
                bounds.right = right;
                invalidateSelf();
            }
        }

        public void setBottom(int bottom) {
            setBoundsNonNull();
            if (bounds.bottom != bottom) {
                bounds.bottom = bottom;
                invalidateSelf();
            }
        }
    }
}
