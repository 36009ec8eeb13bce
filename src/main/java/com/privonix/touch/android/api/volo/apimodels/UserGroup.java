/*
 * Serializable group tree with a flattening step: Node.getNodes walks each root group depth-first
 * and turns every group into a Node that keeps only its id and name, as a QMRecipient. Every Node
 * binds to a round list item with the same shared icon and background color. Those two static
 * values are built from App.getContext() when the class loads, so the application context must
 * exist before UserGroup or Node is first touched.
 */
package com.privonix.touch.android.api.volo.apimodels;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.privonix.touch.android.App;
import com.privonix.touch.android.R;
import com.privonix.touch.android.adapters.viewHolders.RoundItemViewHolder;
import com.privonix.touch.android.drawables.DrawableDrawer;

import java.io.Serializable;
import java.util.ArrayList;

public class UserGroup implements Serializable {

    private static final long serialVersionUID = 0L;

    private static final int ROUND_ITEM_BACKGROUND_COLOR =
            ContextCompat.getColor(App.getContext(), R.color.gray_xl);
    private static final Drawable ROUND_ITEM_ICON;

    static {
        Drawable icon = ContextCompat.getDrawable(App.getContext(), R.drawable.icon_group);
        DrawableDrawer.LayoutParams iconLayout = new DrawableDrawer.LayoutParams(30f, 30f);
        // One DrawableDrawer with 30x30 layout params is built once, and the same instance is
        // handed to every bound view holder.
        ROUND_ITEM_ICON = new DrawableDrawer(icon, iconLayout);
    }

    public int id;
    public String name;
    /**
     * addNodes loops over this array without a null check, so a leaf group needs an empty array
     * here, not null.
     */
    public UserGroup[] groups;

    public static class Node implements QMRecipient {
        public int id;
        public String name;

        private Node(UserGroup group) {
            id = group.id;
            name = group.name;
        }

        /**
         * Pre-order result: a root A with children B (which has child C) and D gives the list A,
         * B, C, D.
         */
        public static ArrayList<Node> getNodes(ArrayList<UserGroup> rootGroups) {
            ArrayList<Node> nodes = new ArrayList<>();

            for (UserGroup group : rootGroups)
                addNodes(nodes, group);

            return nodes;
        }

        @Override
        public int hashCode() {
            // Equality and hash use only id, so two nodes with the same id but different names
            // count as the same recipient.
            return id;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object)
                return true;
            if (!(object instanceof Node))
                return false;

            Node other = (Node)object;
            return id == other.id;
        }

        @Override
        public void bindToViewHolder(RoundItemViewHolder.Binder holderBinder) {
            holderBinder.setTitle(name);
            holderBinder.setImage(ROUND_ITEM_ICON);
            holderBinder.setBackgroundColor(ROUND_ITEM_BACKGROUND_COLOR);
        }

        private static void addNodes(ArrayList<Node> nodes, UserGroup group) {
            Node node = new Node(group);
            nodes.add(node);

            for (UserGroup child : group.groups)
                addNodes(nodes, child);
        }
    }
}
