/*
 * Builds each row of a checkable tree: an arrow, a label and a selector icon, with drawables
 * chosen by the item's `from` screen constant. Tapping the selector flips the node and pushes the
 * same state down to every descendant through `selectNode`, then recomputes the ancestors through
 * `selectParentNode`. A row without children also flips when tapped anywhere on it, without the
 * downward pass. The state lives on `TreeNode` and is pushed to the tree view through
 * `getTreeView().selectNode`. `toggle` swaps the arrow, and `toggleSelectionMode` shows or hides
 * the selector.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.jaldalia.widget.treeview.TreeNode;

public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {
	private TextView tvValue;
	private ImageView arrowView;
	private ImageView nodeSelector;
	/**
	 * Copied from the item in `createNodeView`; `toggle` and `toggleSelectionMode` read it, so
	 * they pick the right drawables only after that has run.
	 */
	private int from;

	public IconTreeItemHolder(Context context) {
		super(context);
	}

	@Override
	public View createNodeView(final TreeNode node, final IconTreeItem value) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.layout_icon_node, null, false);
		arrowView = (ImageView) view.findViewById(R.id.arrow_icon);
		tvValue = (TextView) view.findViewById(R.id.node_value);
		nodeSelector = (ImageView) view.findViewById(R.id.node_selector);
		from = value.from;
		nodeSelector.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The order matters: the node and its descendants get their new state first,
				// because `selectParentNode` counts the children's current flags when deciding
				// each ancestor's state.
				boolean isSelected = !node.isSelected();
				node.setSelected(isSelected);
				getTreeView().selectNode(node, isSelected, 0);
				for (TreeNode child : node.getChildren()) {
					selectNode(child, isSelected);
				}
				selectParentNode(node.getParent(), isSelected);

			}
		});


		arrowView.setVisibility(View.VISIBLE);
		// A node with a null or empty child list keeps its arrow's space but hides it, and the
		// whole row toggles it; there are no descendants to cascade to.
		if (node.getChildren() == null || node.getChildren().size() == 0) {
			arrowView.setVisibility(View.INVISIBLE);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					boolean isSelected = !node.isSelected();
					node.setSelected(isSelected);
					getTreeView().selectNode(node, isSelected, 0);
					selectParentNode(node.getParent(), isSelected);
				}
			});
		}

		// For an unselected node, `hasChildSelected` can only return a descendant, so
		// `check_inactive` marks a partly selected branch and the plain `check` means nothing
		// below is selected.
		if (!node.isSelected()) {
			TreeNode checkedNode = hasChildSelected(node);
			if (checkedNode != null) {
				nodeSelector.setImageResource(R.drawable.check_inactive);
			} else {
				nodeSelector.setImageResource(R.drawable.check);
			}

		} else {
			int checkRes;
			// The selected icon depends on the screen; any unknown `from` value falls back to
			// `map_checkbox_check`.
			switch (from) {
				case NPConstants.FROM_MUR:
					checkRes = R.drawable.check_active;
					break;
				case NPConstants.FROM_MAP_LIVE:
					checkRes = R.drawable.live_ic_checkbox_check;
					break;
				case NPConstants.FROM_GROUP_MAP:
					checkRes = R.drawable.group_ic_checkbox_check;
					break;
				case NPConstants.FROM_CHASSE_MAP:
					checkRes = R.drawable.chasses_ic_checkbox_check;
					break;
				default:
					checkRes = R.drawable.map_checkbox_check;
					break;
			}
			nodeSelector.setImageResource(checkRes);

		}
		// Rows start with the `_1` arrow variant; `toggle` later switches between `_1` and `_2`.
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
		arrowView.setImageResource(arowRes);
		tvValue.setText(value.text);
		return view;
	}

	/**
	 * Depth-first search returning the node itself when selected, otherwise the first selected
	 * descendant in child order, otherwise null. E.g. unselected A with children B (unselected)
	 * and C (selected) returns C.
	 */
	public TreeNode hasChildSelected(TreeNode node) {


		if (node.isSelected()) {

			return node;

		} else {
			for (TreeNode child : node.getChildren()) {
				TreeNode result = hasChildSelected(child);
				if (result != null) {
					return result;
				}
			}
			return null;
		}
	}

	/**
	 * A parent becomes fully selected only when all its children are; otherwise it gets the
	 * partial state (last argument 1). On deselect, the first ancestor that still has a selected
	 * child and every ancestor above it get the partial state.
	 */
	public void selectParentNode(TreeNode parentNode, boolean isSelceted) {
		if (parentNode != null) {
			// Counts the children's flags as they are now, so the child that triggered the call
			// must already have its new state. Example: with 3 children and 2 selected, the parent
			// gets the partial state; once the third is selected, it gets the full state.
			int parentChild = parentNode.getChildren().size();
			int selectedChild = 0;
			int notSelectedChild = 0;
			for (int i = 0; i < parentChild; i++) {
				if (parentNode.getChildren().get(i).isSelected()) {
					selectedChild++;
				} else {
					notSelectedChild++;
				}
			}

			if (isSelceted) {

				if (selectedChild == parentChild) {
					getTreeView().selectNode(parentNode, true, 0);
				} else {
					getTreeView().selectNode(parentNode, false, 1);

				}
				selectParentNode(parentNode.getParent(), isSelceted);
			} else {
				if (notSelectedChild == parentChild) {
					getTreeView().selectNode(parentNode, false, 0);
					selectParentNode(parentNode.getParent(), isSelceted);
				} else {
					getTreeView().selectNode(parentNode, false, 1);
					// These ancestors are marked partial without recounting their own children.
					for (TreeNode p = parentNode.getParent(); p != null; p = p.getParent()) {
						getTreeView().selectNode(p, false, 1);
					}
				}
			}

		}
	}

	/**
	 * Gives the node and, recursively, every descendant the full state (last argument 0).
	 */
	public void selectNode(TreeNode node, boolean isSelceted) {

		getTreeView().selectNode(node, isSelceted, 0);


		for (TreeNode child : node.getChildren()) {
			selectNode(child, isSelceted);
		}
	}

	@Override
	public void toggle(boolean active) {

		// `active` true picks the `_2` arrow variant for the screen, false the `_1` variant that
		// `createNodeView` shows first.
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
		arrowView.setImageResource(arowRes);

	}

	@Override
	public void toggleSelectionMode(boolean editModeEnabled, boolean makeInactiveIfNotSelected) {
		// The selector is shown only in edit mode. An unselected node gets `check_inactive` when
		// asked; otherwise an unselected node gets the plain `check` on every screen, and a
		// selected node gets the screen's icon.
		nodeSelector.setVisibility(editModeEnabled ? View.VISIBLE : View.GONE);
		if (makeInactiveIfNotSelected && !mNode.isSelected()) {
			nodeSelector.setImageResource(R.drawable.check_inactive);
		} else {
			int checkRes;
			int from = this.from;
			switch (from) {
				case NPConstants.FROM_MUR:
					if (mNode.isSelected()) {
						checkRes = R.drawable.check_active;

					} else {
						checkRes = R.drawable.check;

					}
					break;
				case NPConstants.FROM_MAP_LIVE:
					if (mNode.isSelected()) {
						checkRes = R.drawable.live_ic_checkbox_check;

					} else {
						checkRes = R.drawable.check;

					}
					break;
				case NPConstants.FROM_GROUP_MAP:
					if (mNode.isSelected()) {
						checkRes = R.drawable.group_ic_checkbox_check;

					} else {
						checkRes = R.drawable.check;

					}
					break;
				case NPConstants.FROM_CHASSE_MAP:
					if (mNode.isSelected()) {
						checkRes = R.drawable.chasses_ic_checkbox_check;

					} else {
						checkRes = R.drawable.check;

					}
					break;
				default:
					if (mNode.isSelected()) {
						checkRes = R.drawable.map_checkbox_check;

					} else {
						checkRes = R.drawable.check;

					}
					break;
			}
			nodeSelector.setImageResource(checkRes);
		}
	}

	/**
	 * Value carried by each node: `text` is the label and `from` picks the drawables; `id` is not
	 * read in this holder.
	 */
	public static class IconTreeItem {
		public int id;
		public String text;
		public int from;

		public IconTreeItem(int id, String text, int from) {
			this.id = id;
			this.text = text;
			this.from = from;
		}
	}
}
