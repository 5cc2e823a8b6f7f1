/*
 * Builds rows for a filter tree in which each row has a delete control. Deleting removes the
 * node's whole subtree from the tree view, deepest nodes first, and then the node itself. It then
 * collapses any ancestors left without children and reports success or failure to the listener
 * carried in the node's value. Arrow drawables follow the `from` screen constant as in the
 * checkable tree; there is no selector, so selection mode does nothing.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.jaldalia.widget.treeview.TreeNode;

public class IconTreeItemHolder_Filter extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder_Filter.IconTreeItem> {
	private TextView tvValue;
	private ImageView arrow_icon;
	private RelativeLayout nodeRemove;
	private int from;

	public IconTreeItemHolder_Filter(Context context) {
		super(context);
	}

	@Override
	public View createNodeView(final TreeNode node, final IconTreeItem value) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.layout_icon_node_filter, null, false);
		tvValue = (TextView) view.findViewById(R.id.node_value);
		arrow_icon = (ImageView) view.findViewById(R.id.arrow_icon);
		nodeRemove = (RelativeLayout) view.findViewById(R.id.rl_delete);
		// Kept for `toggle`, which picks the arrow variant by screen.
		from = value.from;

		arrow_icon.setVisibility(View.VISIBLE);
		nodeRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				try {
					// Children are visited from the last index down, so each removal cannot shift
					// the indices still to be visited; leaves are removed directly and subtrees
					// through `removeNode`.
					if (node.getChildren().size() > 0) {
						for (int i = node.getChildren().size() - 1; i >= 0; i--) {
							TreeNode childNode = node.getChildren().get(i);

							if (childNode.getChildren().size() > 0) {
								removeNode(childNode);
							} else {
								getTreeView().removeNode(childNode);
							}
						}
						// The node itself is removed only once its child list is empty.
						if (node.getChildren().size() == 0) {
							getTreeView().removeNode(node);
						}
					} else {
						getTreeView().removeNode(node);
					}

					// After the removal, ancestors left empty are collapsed and the listener gets
					// true; any exception during the removal reports false instead.
					removeParentNode(node.getParent());
					value.listener.isRemove(true);
				} catch (Exception e) {
					e.printStackTrace();
					value.listener.isRemove(false);
				}

			}
		});
		// A node without children hides its arrow and has no row click; only the delete control
		// acts on it.
		if (node.getChildren() == null || node.getChildren().size() == 0) {
			arrow_icon.setVisibility(View.INVISIBLE);
			view.setOnClickListener(null);
		}

		int arowRes = 0;

		switch (from) {
			case NPConstants.FROM_MUR:
				arowRes = R.drawable.mur_arrow_1;
				break;
			case NPConstants.FROM_MAP_LIVE:
				arowRes = R.drawable.live_carte_arrow_1;
				break;
			case NPConstants.FROM_GROUP_MAP:
				arowRes = R.drawable.group_carte_arrow_1;
				break;
			case NPConstants.FROM_CHASSE_MAP:
				arowRes = R.drawable.chasses_carte_arrow_1;
				break;
			default:
				arowRes = R.drawable.carte_arrow_1;
				break;
		}

		arrow_icon.setImageResource(arowRes);
		tvValue.setText(value.text);
		return view;
	}

	/**
	 * Walks up while each ancestor has no children left, collapsing it without removing it, and
	 * stops at the first ancestor that still has children.
	 */
	public void removeParentNode(TreeNode node) {
		if (node != null) {
			if (node.getChildren().size() == 0) {
				node.setExpanded(false);
				removeParentNode(node.getParent());
			}
		}
	}

	/**
	 * Post-order removal: for X with child Y holding leaves a and b, a and b are removed first,
	 * then Y, then X.
	 */
	public void removeNode(TreeNode node) {
		for (int i = node.getChildren().size() - 1; i >= 0; i--) {
			TreeNode childNode = node.getChildren().get(i);
			if (childNode.getChildren().size() > 0) {
				removeNode(childNode);
			} else {
				getTreeView().removeNode(childNode);
			}
		}
		if (node.getChildren().size() == 0) {
			getTreeView().removeNode(node);
		}
	}

	@Override
	public void toggle(boolean active) {

		int arowRes = 0;
		switch (from) {
			case NPConstants.FROM_MUR:
				if (active) {
					arowRes = R.drawable.mur_arrow_2;
				} else {
					arowRes = R.drawable.mur_arrow_1;
				}
				break;
			case NPConstants.FROM_MAP_LIVE:
				if (active) {
					arowRes = R.drawable.live_carte_arrow_2;
				} else {
					arowRes = R.drawable.live_carte_arrow_1;
				}
				break;
			case NPConstants.FROM_GROUP_MAP:
				if (active) {
					arowRes = R.drawable.group_carte_arrow_2;
				} else {
					arowRes = R.drawable.group_carte_arrow_1;
				}
				break;
			case NPConstants.FROM_CHASSE_MAP:
				if (active) {
					arowRes = R.drawable.chasses_carte_arrow_2;
				} else {
					arowRes = R.drawable.chasses_carte_arrow_1;
				}
				break;
			default:
				if (active) {
					arowRes = R.drawable.carte_arrow_2;
				} else {
					arowRes = R.drawable.carte_arrow_1;
				}
				break;

		}

		arrow_icon.setImageResource(arowRes);

	}

	/**
	 * This tree has no selector, so there is nothing to show or hide.
	 */
	@Override
	public void toggleSelectionMode(boolean editModeEnabled, boolean makeInactiveIfNotSelected) {
	}

	public static class IconTreeItem {
		public FilterQuoiHolderListener listener;
		public int id;
		public String text;
		public int from;

		public IconTreeItem(int id, String text, int from, FilterQuoiHolderListener listener) {
			this.id = id;
			this.text = text;
			this.from = from;
			this.listener = listener;
		}
	}


	/**
	 * Told whether the delete control's removal finished without an exception.
	 */
	public interface FilterQuoiHolderListener {
		public void isRemove(boolean isRemove);
	}
}
