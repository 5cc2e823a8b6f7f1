/*
 * Builds a checkable category tree for the "what" part of a filter and writes the chosen category
 * ids to preferences. loadTreeData() reads the ids kept in tmp_filter_category_value and walks the
 * common "tree" JSON with addTree() to mirror its hierarchy as TreeNodes. Listed ids, and
 * everything below a selected node, start selected; branches left empty are then pruned through
 * removeParent(). The resulting AndroidTreeView is added to this layout, and save() later turns
 * its selection back into comma-separated id strings under keys chosen by the caller code. Row
 * holders report removals, and the listener is told once the selection has become empty.
 */
package fr.elnobex.naturapass.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.carte.IconTreeItemHolder_Filter;
import fr.jaldalia.widget.treeview.AndroidTreeView;
import fr.jaldalia.widget.treeview.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuoiFilterView extends LinearLayout {

    private String[] categories;

    private Context mContext;
    private AndroidTreeView tView;
    /**
     * Parents that addTree collected for leaves it dropped because they were not selected.
     * loadTreeData prunes starting from these after the tree is built.
     */
    private ArrayList<TreeNode> listEndChild;
    /**
     * Caller code passed to each row item and used to pick the selection query in the removal
     * callback. save() takes its own code as a parameter instead of reading this field.
     */
    private int from;
    private FilterQuoiViewListener listener;

    public QuoiFilterView(Context context, int from, FilterQuoiViewListener listener) {
        super(context);
        mContext = context;
        this.from = from;
        this.listener = listener;
    }

    /**
     * Does nothing when tmp_filter_category_value is empty, which leaves tView null so that save()
     * clears the stored value. Otherwise the tree view is created and added only when the JSON has
     * a non-empty "default" array. A parse failure is printed and leaves no tree.
     */
    public void loadTreeData() {
        String categories_string = PreferenceUtils.getString("tmp_filter_category_value", "", mContext);
        listEndChild = new ArrayList<>();
        if (!TextUtils.isEmpty(categories_string)) {
            categories = categories_string.split(",");
            String jsonResponse = Utils.loadCommonJsonFile(mContext, "tree");
            try {
                JSONObject jsonObject = new JSONObject(jsonResponse);
                if (jsonObject.has("default")) {
                    JSONArray array_default = jsonObject.getJSONArray("default");
                    if (array_default.length() > 0) {
                        TreeNode root = TreeNode.root();
                        int j = 0;
                        int count = array_default.length();
                        while (j < count) {
                            JSONObject obj = array_default.getJSONObject(j);
                            addTree(root, obj);
                            j++;
                        }
                        // Pruning runs only after the whole tree exists, so removeParent sees the
                        // final child lists. It walks the list from the end.
                        for (int i = listEndChild.size() - 1; i >= 0; i--) {
                            removeParent(listEndChild.get(i));
                        }
                        tView = new AndroidTreeView(mContext, root);
                        tView.setDefaultAnimation(true);
                        tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
                        tView.setDefaultViewHolder(IconTreeItemHolder_Filter.class);
                        tView.setSelectionModeEnabled(true);
                        View view = tView.getView();
                        addView(view);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recursive: builds one node for child, attaches it under root and descends into its
     * "children" array. A node is selected when its parent is, or when its id string is among
     * categories. For example, with categories ["5"], node 5 and every node below it start
     * selected.
     */
    public void addTree(TreeNode root, JSONObject child) {
        try {
            int id_child_add = child.getInt("id");
            TreeNode child_add = new TreeNode(new IconTreeItemHolder_Filter.IconTreeItem(id_child_add, child.getString("name"), from, new IconTreeItemHolder_Filter.FilterQuoiHolderListener() {
                @Override
                public void isRemove(boolean isRemove) {
                    // The callback reads tView at click time, so it acts only once loadTreeData
                    // has built the tree. Before that, tView is null and nothing happens.
                    if (isRemove && tView != null) {
                        List<TreeNode> listSelected;
                        // On the map the emptiness test uses getAllSelected; elsewhere it uses
                        // getSelected. The listener only ever hears true, once a removal leaves
                        // that list empty.
                        if (from == NPConstants.FROM_MAP) {
                            listSelected = tView.getAllSelected();
                        } else {
                            listSelected = tView.getSelected();
                        }
                        if (listSelected != null && listSelected.size() == 0) {
                            listener.isRemove(true);
                        }
                    }
                }
            }));

            if (root.isSelected()) {
                child_add.setSelected(true);
            } else {
                child_add.setSelected(isSelected(String.valueOf(id_child_add)));
            }

            // JSONObject.get throws when "children" is missing, so such an entry is dropped by the
            // catch below, together with its subtree.
            if (child.get("children") instanceof JSONArray) {
                JSONArray array = child.getJSONArray("children");
                // Both branches add the node. The only effect of the split is that a node with an
                // empty array and no selection is still added, with no children, and is not queued
                // for pruning.
                if (array.length() == 0 && child_add.isSelected()) {
                    root.addChild(child_add);
                } else {
                    root.addChild(child_add);
                    int j = 0;
                    int count = array.length();
                    while (j < count) {
                        JSONObject obj = array.getJSONObject(j);
                        addTree(child_add, obj);
                        j++;
                    }
                }
            } else {
                // A node whose "children" value is not an array is a leaf. It is kept only when
                // selected; otherwise its parent is queued so the parent can be pruned if it ends
                // up empty.
                if (child_add.isSelected()) {
                    root.addChild(child_add);
                } else {
                    listEndChild.add(root);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes node from its parent when it has no children, then repeats on the parent. A chain of
     * ancestors that only held dropped leaves is removed this way up to the root, which has no
     * parent and so stops the recursion. For example, a group whose only subgroup held only
     * unselected leaves first loses the subgroup and is then removed itself.
     */
    private void removeParent(TreeNode node) {
        try {
            if (node.getChildren().size() == 0 && node.getParent() != null) {
                TreeNode parentNode = node.getParent();
                parentNode.deleteChild(node);
                removeParent(parentNode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exact string match against the split ids, so "5" does not match "15".
     */
    private boolean isSelected(String current_id) {
        if (categories != null) {
            List<String> listenumId = new ArrayList<>(Arrays.asList(categories));
            return listenumId.contains(current_id);
        }
        return false;
    }

    /**
     * Appends the ids to the given builder, comma-separated in list order, and returns the
     * builder. Items with ids 3 and 7 give "3,7".
     */
    private StringBuilder constructCategoryFilter(StringBuilder category_ids, List<TreeNode> selection) {
        int size = selection.size();

        for (int i = 0; i < size; i++) {
            IconTreeItemHolder_Filter.IconTreeItem obj = (IconTreeItemHolder_Filter.IconTreeItem) selection.get(i).getValue();
            category_ids.append(obj.id);
            if (i < size - 1) {
                category_ids.append(",");
            }
        }
        return category_ids;
    }

    /**
     * Writes the category filter for the caller given by from: 107 is agenda, 106 is group,
     * anything else is the map filter. The value is removed, rather than saved empty, when the
     * checkbox is off, when there is no tree, or when nothing is selected. 107 and 106 store the ids
     * from getAllSelected(); the default branch stores those and the ids from getSelected().
     */
    public void save(int from) {
        boolean isTmpCheckboxFilterCategoryEnabled = PreferenceUtils.getBoolean("tmp_filter_category_enabled", false, mContext);

        StringBuilder category_ids = new StringBuilder();
        StringBuilder category_map_ids = new StringBuilder();

        boolean isClear = true;
        if (tView != null && isTmpCheckboxFilterCategoryEnabled) {
            List<TreeNode> listSelected_Map = tView.getAllSelected();
            List<TreeNode> listSelection = tView.getSelected();
            // Whether anything is written depends only on getSelected(). The getAllSelected() ids
            // are built only when that list is non-empty.
            if (listSelection != null && listSelection.size() > 0) {
                isClear = false;
                category_ids = constructCategoryFilter(category_ids, listSelection);
                category_map_ids = constructCategoryFilter(category_map_ids, listSelected_Map);
            }
        }

        if (from == NPConstants.FROM_CHASSE_MAP) {
            PreferenceUtils.saveBoolean("agenda_filter_category_enabled", isTmpCheckboxFilterCategoryEnabled, mContext);

            if (isClear) {
                PreferenceUtils.remove("agenda_filter_category_value", mContext);
            } else {
                PreferenceUtils.saveString("agenda_filter_category_value", category_map_ids.toString(), mContext);
            }
        } else if (from == NPConstants.FROM_GROUP_MAP) {
            PreferenceUtils.saveBoolean("group_filter_category_enabled", isTmpCheckboxFilterCategoryEnabled, mContext);
            if (isClear) {
                PreferenceUtils.remove("group_filter_category_value", mContext);
            } else {
                PreferenceUtils.saveString("group_filter_category_value", category_map_ids.toString(), mContext);
            }
        } else {
            PreferenceUtils.saveBoolean("filter_category_enabled", isTmpCheckboxFilterCategoryEnabled, mContext);
            if (isClear) {
                PreferenceUtils.remove("filter_map_category_value", mContext);
                PreferenceUtils.remove("filter_category_value", mContext);
            } else {
                PreferenceUtils.saveString("filter_map_category_value", category_map_ids.toString(), mContext);
                PreferenceUtils.saveString("filter_category_value", category_ids.toString(), mContext);
            }

        }
    }

    public interface FilterQuoiViewListener {
        void isRemove(boolean isRemove);
    }
}
