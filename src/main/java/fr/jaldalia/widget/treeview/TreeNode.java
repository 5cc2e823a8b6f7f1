/*
 * Holds a tree as linked nodes. Each node has its value, its ordered children and a link back to
 * its parent, plus the selected and expanded flags that the tree view reads and writes. The tree
 * view sets each node's holder, and setting it links the holder back to the node, so a node has
 * one holder at a time.
 */
package fr.jaldalia.widget.treeview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree shown by {@link AndroidTreeView}: a value, its children, and whether it is
 * selected and expanded. The tree makes one view holder per node to show it.
 */
public class TreeNode {

    private final Object value;
    private final List<TreeNode> children = new ArrayList<>();
    private TreeNode parent;
    private boolean selected;
    private boolean expanded;
    private BaseNodeViewHolder viewHolder;

    public TreeNode(Object value) {
        this.value = value;
    }

    /** The invisible top of a tree; its children are the first level shown. */
    public static TreeNode root() {
        return new TreeNode(null);
    }

    /**
     * Returns this node, not the child, so calls can be chained on the parent.
     */
    public TreeNode addChild(TreeNode child) {
        child.parent = this;
        children.add(child);
        return this;
    }

    /** Takes the child out of this node; returns the index it had, or -1 if it was not here. */
    public int deleteChild(TreeNode child) {
        // indexOf compares with equals, which TreeNode does not override, so only this exact
        // object matches.
        int index = children.indexOf(child);
        if (index >= 0) {
            children.remove(index);
            child.parent = null;
        }
        return index;
    }

    public List<TreeNode> getChildren() {
        // Returns the list itself, not a copy, so changes to it change the tree.
        return children;
    }

    public TreeNode getParent() {
        return parent;
    }

    public Object getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    BaseNodeViewHolder getViewHolder() {
        return viewHolder;
    }

    void setViewHolder(BaseNodeViewHolder viewHolder) {
        this.viewHolder = viewHolder;
        // Sets the back link so the holder can reach its node.
        viewHolder.mNode = this;
    }

    /**
     * Makes the row of one node. The tree puts the row returned by createNodeView above a box for
     * the node's children, calls toggle when the node opens or closes, and toggleSelectionMode
     * when the selection shown may have changed.
     */
    public static abstract class BaseNodeViewHolder<E> {
        protected Context context;
        protected TreeNode mNode;
        /**
         * Set by the tree view when it builds the row, so getTreeView returns null before that.
         */
        AndroidTreeView tView;
        View mView;
        /**
         * The box for the node's children inside mView.
         */
        ViewGroup mItemsView;

        public BaseNodeViewHolder(Context context) {
            this.context = context;
        }

        public AndroidTreeView getTreeView() {
            return tView;
        }

        /**
         * Receives the node's value through an unchecked call, so the value must be of the
         * holder's type E.
         */
        public abstract View createNodeView(TreeNode node, E value);

        /** The node was opened (active) or closed. */
        public void toggle(boolean active) {
        }

        /**
         * Shows or hides the selection marks; makeInactiveIfNotSelected asks an unselected node to
         * show that part of what it holds is selected.
         */
        public void toggleSelectionMode(boolean editModeEnabled, boolean makeInactiveIfNotSelected) {
        }
    }
}
