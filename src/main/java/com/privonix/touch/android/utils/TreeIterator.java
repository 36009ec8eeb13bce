/*
 * Walks a tree depth-first, returning each node before its children, for any node type that can
 * only report its child at a given index. It keeps a chain of ElementHolders from the root to the
 * current node, each remembering which child to visit next; next either descends into the next
 * unvisited child or climbs back to the parent. ViewTreeElement adapts an Android View hierarchy
 * to this walk.
 */
package com.privonix.touch.android.utils;

import android.view.View;
import android.view.ViewGroup;

public class TreeIterator <T extends TreeIterator.Element<T>>{
    /**
     * Must return null for indexes past the last child; the walk stops at the first null, so
     * children after a gap are never visited.
     */
    public interface Element <T extends Element<T>>{
        T getChild(int childIndex);
    }

    /**
     *  Wrapper for Android View so it could be used with this iterator
     */
    public static class ViewTreeElement implements Element<ViewTreeElement> {
        public View view;

        public ViewTreeElement(View view) {
            this.view = view;
        }

        @Override
        public ViewTreeElement getChild(int childIndex) {
            if (view instanceof ViewGroup) {
                // Views that are not ViewGroups report no children, and getChildAt returns null
                // past the last child.
                View childView = ((ViewGroup) view).getChildAt(childIndex);
                if (childView != null){
                    return new ViewTreeElement(childView);
                }
            }
            return null;
        }
    }

    private T rootElement;
    /**
     * Deepest holder on the current path; its parent links lead back to the root holder.
     */
    private ElementHolder currentElementHolder;

    public TreeIterator(T rootElement) {
        this.rootElement = rootElement;

        currentElementHolder = new ElementHolder();
        root();
    }

    private class ElementHolder {
        ElementHolder parent;
        T element;
        /**
         * Index of the next child to visit; it advances only when a child is found.
         */
        private int currentChildIndex = 0;

        ElementHolder nextChild(){
            T childElement = element.getChild(currentChildIndex);
            if (childElement != null) {
                currentChildIndex ++;

                ElementHolder holder = new ElementHolder();
                holder.parent = this;
                holder.element = childElement;
                return holder;
            } else {
                return null;
            }
        }
    }

    /**
     *  Returns <code>null</code> when the whole tree has been passed.
     */
    public T next(){
        // For a root R with children A and B, where A has child A1, successive calls return A, A1,
        // B and then null.
        while (true) {
            ElementHolder nextChild = currentElementHolder.nextChild();
            if (nextChild != null) {
                currentElementHolder = nextChild;
                return nextChild.element;
            } else if (currentElementHolder.parent != null) {
                currentElementHolder = currentElementHolder.parent;
            } else {
                // The walk ends at the root with its children used up, so later calls keep
                // returning null until root() is called.
                break;
            }
        }
        return null;
    }

    public T current(){
        return currentElementHolder.element;
    }

    /**
     * Resets iterator to root position
     */
    public T root() {
        // Reuses the current holder as the root holder and resets its child index, so a new walk
        // starts from the first child.
        currentElementHolder.currentChildIndex = 0;
        currentElementHolder.parent = null;
        currentElementHolder.element = rootElement;
        return currentElementHolder.element;
    }
}
