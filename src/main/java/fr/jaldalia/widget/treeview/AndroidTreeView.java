/*
 * Builds and keeps the views of a TreeNode tree. Each node gets one holder, made lazily by
 * reflection, whose row holds the node's view above a box for its children. Expanding a node
 * rebuilds its box from the current children and reopens those left expanded; collapsing only
 * hides the box. Selection lives in the nodes' flags and changes only while selection mode is on.
 * getView must run, and the holder class must be set, before nodes are expanded.
 */
package fr.jaldalia.widget.treeview;

import android.animation.LayoutTransition;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a tree of {@link TreeNode}s as rows: tapping a node with children opens it (its children
 * show below it, indented by the container style) or closes it. In selection mode the holders
 * show which nodes are selected; a selected node stands for its whole subtree.
 */
public class AndroidTreeView {

    private final Context mContext;
    private final TreeNode mRoot;
    private Class<? extends TreeNode.BaseNodeViewHolder> mDefaultViewHolderClass;
    private int mContainerStyle;
    private boolean mUseAnimation;
    private boolean mSelectionModeEnabled;
    /**
     * The first-level box inside the scroll view, which itemsView returns for the root; it stays
     * null until getView runs.
     */
    private LinearLayout mRootItems;

    public AndroidTreeView(Context context, TreeNode root) {
        mContext = context;
        mRoot = root;
    }

    public void setDefaultAnimation(boolean useAnimation) {
        mUseAnimation = useAnimation;
    }

    /** The style of the boxes holding a node's children (their padding gives the indent). */
    public void setDefaultContainerStyle(int style) {
        mContainerStyle = style;
    }

    /** The holder made (through its constructor taking a Context) for each node. */
    public void setDefaultViewHolder(Class<? extends TreeNode.BaseNodeViewHolder> viewHolderClass) {
        mDefaultViewHolderClass = viewHolderClass;
    }

    public void setSelectionModeEnabled(boolean enabled) {
        if (!enabled) {
            // Deselects while the mode is still on, because selectNode does nothing once the mode
            // is off.
            deselectAll();
        }
        mSelectionModeEnabled = enabled;
        // Then updates every node already showing, which clears all marks when the mode is turned
        // off.
        refreshSelection(mRoot.getChildren());
    }

    /** The scrolling view of the tree, with the first level shown. */
    public View getView() {
        ScrollView scrollView = new ScrollView(mContext);
        if (mRootItems != null) {
            // Detaches the first-level rows from the previous box so they can be added to the new
            // one; a view that has a parent cannot be added elsewhere.
            mRootItems.removeAllViews();
        }
        mRootItems = new LinearLayout(mContext);
        mRootItems.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(mRootItems, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        expandNode(mRoot);
        return scrollView;
    }

    public void expandNode(TreeNode node) {
        node.setExpanded(true);
        ViewGroup items = itemsView(node);
        if (node != mRoot) {
            holder(node).toggle(true);
        }
        // Clearing first stops a re-expansion from adding rows twice and drops the rows of
        // children deleted since.
        items.removeAllViews();
        for (final TreeNode child : node.getChildren()) {
            TreeNode.BaseNodeViewHolder holder = holder(child);
            items.addView(holder.mView);
            if (mSelectionModeEnabled) {
                holder.toggleSelectionMode(true, isPartlySelected(child));
            }
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (child.isExpanded()) {
                        collapseNode(child);
                    } else {
                        expandNode(child);
                    }
                }
            });
            if (child.isExpanded()) {
                // A child left expanded earlier is reopened, so closing and reopening a node keeps
                // its open branches.
                expandNode(child);
            }
        }
        items.setVisibility(View.VISIBLE);
    }

    public void collapseNode(TreeNode node) {
        node.setExpanded(false);
        holder(node).toggle(false);
        // The child rows stay in the hidden box; expandNode rebuilds them anyway.
        holder(node).mItemsView.setVisibility(View.GONE);
    }

    /** Selects or deselects one node; state 1 shows an unselected node as partly selected. */
    public void selectNode(TreeNode node, boolean selected, int state) {
        // Outside selection mode nothing changes. Inside it, the node's flag is set even if the
        // node has no row yet.
        if (mSelectionModeEnabled) {
            node.setSelected(selected);
            TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
            if (holder != null && holder.mView != null) {
                holder.toggleSelectionMode(true, state == 1);
            }
        }
    }

    /** Selects every node; with skipCollapsed, the nodes inside closed ones are left as they are. */
    public void selectAll(boolean skipCollapsed) {
        setAllSelected(mRoot.getChildren(), true, skipCollapsed);
    }

    public void deselectAll() {
        setAllSelected(mRoot.getChildren(), false, false);
    }

    /** Takes the node out of the tree and its row off the screen. */
    public void removeNode(TreeNode node) {
        if (node.getParent() != null) {
            node.getParent().deleteChild(node);
        }
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        // Removes the row from whichever box holds it, which takes the rows under it along too.
        if (holder != null && holder.mView != null && holder.mView.getParent() != null) {
            ((ViewGroup) holder.mView.getParent()).removeView(holder.mView);
        }
    }

    /** The selected nodes that have no selected ancestor (each stands for its subtree). */
    public List<TreeNode> getSelected() {
        List<TreeNode> selected = new ArrayList<>();
        collectSelected(mRoot.getChildren(), selected, false);
        return selected;
    }

    /** Every selected node, at any depth. */
    public List<TreeNode> getAllSelected() {
        List<TreeNode> selected = new ArrayList<>();
        collectSelected(mRoot.getChildren(), selected, true);
        return selected;
    }

    /**
     * Adds each node before its children, and below a selected node it keeps going only when
     * inSelected is true. For example, a selected node A with a selected child B gives [A] from
     * getSelected and [A, B] from getAllSelected.
     */
    private void collectSelected(List<TreeNode> nodes, List<TreeNode> selected, boolean inSelected) {
        for (TreeNode node : nodes) {
            if (node.isSelected()) {
                selected.add(node);
            }
            if (!node.isSelected() || inSelected) {
                collectSelected(node.getChildren(), selected, inSelected);
            }
        }
    }

    private void setAllSelected(List<TreeNode> nodes, boolean selected, boolean skipCollapsed) {
        for (TreeNode node : nodes) {
            // State 0 clears any partly selected mark as each node is set.
            selectNode(node, selected, 0);
            // With skipCollapsed, the children of a closed node are not visited at all.
            if (!skipCollapsed || node.isExpanded()) {
                setAllSelected(node.getChildren(), selected, skipCollapsed);
            }
        }
    }

    private void refreshSelection(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
            if (holder != null && holder.mView != null) {
                // When the mode is off both values are false, so every mark is hidden.
                holder.toggleSelectionMode(mSelectionModeEnabled, mSelectionModeEnabled && isPartlySelected(node));
            }
            refreshSelection(node.getChildren());
        }
    }

    private static boolean isPartlySelected(TreeNode node) {
        // True for an unselected node with a selected descendant at any depth; holdsSelected stops
        // at the first one it finds.
        return !node.isSelected() && holdsSelected(node.getChildren());
    }

    private static boolean holdsSelected(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            if (node.isSelected() || holdsSelected(node.getChildren())) {
                return true;
            }
        }
        return false;
    }

    private ViewGroup itemsView(TreeNode node) {
        return node == mRoot ? mRootItems : holder(node).mItemsView;
    }

    /** The node's holder, made and given its row (the node's view above its children's box). */
    @SuppressWarnings("unchecked")
    private TreeNode.BaseNodeViewHolder holder(TreeNode node) {
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        if (holder == null) {
            try {
                // The class needs a public constructor taking only a Context, since getConstructor
                // finds no other. Any failure becomes an IllegalStateException.
                holder = mDefaultViewHolderClass.getConstructor(Context.class).newInstance(mContext);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No view holder for the tree's nodes", e);
            }
            node.setViewHolder(holder);
        }
        if (holder.mView == null) {
            holder.tView = this;
            LinearLayout row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.VERTICAL);
            row.addView(holder.createNodeView(node, node.getValue()));
            // The style is applied as the default style resource, so its padding indents the
            // children.
            LinearLayout items = new LinearLayout(mContext, null, 0, mContainerStyle);
            items.setOrientation(LinearLayout.VERTICAL);
            items.setVisibility(View.GONE);
            row.addView(items, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            if (mUseAnimation) {
                // Animates rows appearing and disappearing inside this row as the box opens and
                // closes.
                row.setLayoutTransition(new LayoutTransition());
            }
            holder.mItemsView = items;
            holder.mView = row;
        }
        return holder;
    }
}
