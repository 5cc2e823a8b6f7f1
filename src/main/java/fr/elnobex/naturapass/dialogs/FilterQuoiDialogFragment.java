/*
 * Shows a dialog that lets the user pick categories from a tree and saves the choice to
 * preferences as a comma-separated list of ids. onCreate loads the user's group ids and any saved
 * selection, then calls loadTreeData, which builds the tree from the "tree" JSON file through
 * recursive addTree calls. Items restricted to groups the user is not in are left out. A node
 * starts selected if its parent is selected or its id is in the saved list. Validating calls save,
 * which writes the selected ids to preferences; cancelling only closes the dialog.
 */
package fr.elnobex.naturapass.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.carte.IconTreeItemHolder;
import fr.jaldalia.widget.treeview.AndroidTreeView;
import fr.jaldalia.widget.treeview.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterQuoiDialogFragment extends BaseDialog implements View.OnClickListener {
    private LinearLayout llRoot;
    private LinearLayout content;
    private TextView title;
    private RelativeLayout rlAnnuler;
    private RelativeLayout rlValider;
    private AndroidTreeView tView;
    /**
     * Ids of the user's groups, loaded in onCreate; checkExisted reads it, so it must be set
     * before the tree is built.
     */
    private ArrayList<Integer> listMesGroup;
    private boolean isFilterQuoi = false;
    /**
     * Caller code matched against NPConstants values; it picks the colours and is passed into
     * every tree item.
     */
    private int from;
    /**
     * Saved ids split from the preference string, or null when nothing was saved, in which case no
     * node starts selected on its own.
     */
    private String[] categories;

    public FilterQuoiDialogFragment(Context context, boolean isFilterQuoi, int theme, int from) {
        super(context, theme);
        this.isFilterQuoi = isFilterQuoi;
        this.from = from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before content is added; Android throws if
        // setContentView runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_quoi_dialog_fragment);

        // Loaded before loadTreeData runs below, because addTree filters group-restricted items
        // against this list.
        listMesGroup = DataParseUtils.getIdofMyGroup();

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        llRoot = (LinearLayout) findViewById(R.id.root);
        content = (LinearLayout) findViewById(R.id.content);
        title = (TextView) findViewById(R.id.title);
        rlAnnuler = (RelativeLayout) findViewById(R.id.btn_annuler);
        rlValider = (RelativeLayout) findViewById(R.id.btn_valider);
        rlValider.setOnClickListener(this);
        rlAnnuler.setOnClickListener(this);

        String filterCategory = null;
        switch (from) {
            case NPConstants.FROM_MAP:
                filterCategory = PreferenceUtils.getString("tmp_filter_category_value", "", mContext);
                break;
            default:
                filterCategory = PreferenceUtils.getString("tmp_filter_category_value", "", mContext);
                break;

        }

        // Parsed before loadTreeData so that isSelected can pre-select nodes; for example "3,7"
        // gives {"3","7"}.
        if(!TextUtils.isEmpty(filterCategory)) {
            categories = filterCategory.split(",");
        }

        loadTreeData();
        // The cancel button gets the same colour whatever the caller, while the validate button is
        // recoloured only for the map, group map and hunt map callers.
        rlAnnuler.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
        switch (from) {
            case NPConstants.FROM_MUR:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.mur_actionbar_background));
                break;
            case NPConstants.FROM_MAP:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                rlValider.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                break;
            case NPConstants.FROM_GROUP_MAP:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                rlValider.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                break;
            case NPConstants.FROM_CHASSE_MAP:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                rlValider.setBackgroundColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                break;
            case NPConstants.FROM_MAP_LIVE:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                break;
            default:
                break;
        }
        //Change font
        overrideFonts(llRoot);
        title.setTypeface(helevita_bold);
    }

    public void loadTreeData() {
        // Expects an object whose "default" array holds the top-level items; if it is missing or
        // empty, no tree view is added.
        String json = Utils.loadCommonJsonFile(mContext, "tree");
        try {
            JSONObject json_object = new JSONObject(json);
            if (json_object.has("default")) {
                JSONArray jsonTree = json_object.getJSONArray("default");
                if (jsonTree.length() > 0) {
                    TreeNode root = TreeNode.root();
                    int length = jsonTree.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject tree_item = jsonTree.getJSONObject(i);
                        addTree(root, tree_item);
                    }
                    // The tree view is created only after all nodes exist, so each node's selected
                    // state is already set when the view is drawn.
                    tView = new AndroidTreeView(mContext, root);
                    tView.setDefaultAnimation(true);
                    tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
                    tView.setDefaultViewHolder(IconTreeItemHolder.class);
                    tView.setSelectionModeEnabled(true);
                    content.addView(tView.getView());
                }
            }
        } catch (Exception e) {
            // Any parse error leaves tView null, which save handles by clearing the saved value.
            e.printStackTrace();
        }
    }

    /**
     * Adds one item and its descendants under parent, recursing depth-first through "children".
     */
    private void addTree(TreeNode parent, JSONObject tree_item) {
        try {
            int id_tree_item = tree_item.getInt("id");
            // get throws when "groups" is absent, so that item and its subtree are skipped by the
            // catch at the end.
            Object _obj = tree_item.get("groups");
            JSONArray groups = null;
            boolean isDisplay = false;
            // Only a non-empty array marks the item as restricted; any other value, such as null
            // or an object, leaves it shown to everyone.
            if (_obj instanceof JSONArray) {
                groups = tree_item.getJSONArray("groups");
                if (groups != null && groups.length() > 0) {
                    isDisplay = true;
                }
            }

            // Items restricted to groups are only shown when the user belongs to one of them
            if (!isDisplay || (isDisplay && checkExisted(groups))) {
                TreeNode node = new TreeNode(new IconTreeItemHolder.IconTreeItem(id_tree_item, tree_item.getString("name"), from));
                // Selection flows down: a selected parent selects its whole subtree, otherwise the
                // node's own id is looked up in the saved list.
                if (parent.isSelected()) {
                    node.setSelected(true);
                } else
                    node.setSelected(isSelected(String.valueOf(id_tree_item)));
                parent.addChild(node);

                // The node is already attached here, so if "children" is missing the exception
                // drops only its descendants.
                JSONArray children = tree_item.getJSONArray("children");
                if (children.length() > 0) {
                    int len_child = children.length();
                    for (int j = 0; j < len_child; j++) {
                        JSONObject item_child = children.getJSONObject(j);
                        addTree(node, item_child);
                    }
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Returns true as soon as one entry's "id" is one of the user's group ids, e.g.
     * [{"id":5},{"id":9}] with groups [9] gives true; entries that fail to parse are skipped.
     */
    public boolean checkExisted(JSONArray jarr) {
        boolean f = false;
        if (jarr != null) {
            for (int i = 0; i < jarr.length(); i++) {
                try {
                    JSONObject tree_item = jarr.getJSONObject(i);
                    int id_tree_item = tree_item.getInt("id");
                    if (listMesGroup.contains(id_tree_item)) {
                        f = true;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return f;
    }

    /**
     * Ids are compared as strings, so the int id is turned into a string by the caller; a new list
     * is built on every call.
     */
    private boolean isSelected(String id) {
        if (categories != null) {
            ArrayList<String> al = new ArrayList<>(Arrays.asList(categories));
            return al.contains(id);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_annuler:
                dismiss();
                break;
            // The selection is saved before the dialog closes, so the tree is still available when
            // save reads it.
            case R.id.btn_valider:
                save();
                dismiss();
                break;
        }
    }

    /**
     * Construct tree filter.
     *
     * @param sb    String builder.
     * @param nodes Node list.
     * @return String builder.
     */
    private StringBuilder constructCategoryFilter(StringBuilder sb, List<TreeNode> nodes) {
        // Appends each node's item id with commas only between them; ids 3, 7 and 12 give
        // "3,7,12", and an empty list appends nothing.
        int size = nodes.size();
        for (int i = 0; i < size; i++) {
            sb.append(((IconTreeItemHolder.IconTreeItem) nodes.get(i).getValue()).id);
            if (i < size - 1) {
                sb.append(",");
            }
        }
        return sb;
    }

    /**
     * Save tree selected.
     */
    public void save() {
        // The flag is reset first and set back to true only when at least one node is selected, so
        // every path that clears the value also leaves the flag false.
        PreferenceUtils.saveBoolean("tmp_filter_category_enabled", false, mContext);
        if (tView != null) {
            List<TreeNode> tList = tView.getAllSelected();

            // getSelected supplies the list that is saved last, so its ids become the stored
            // value.
            List<TreeNode> lstSelectedId = tView.getSelected();
            StringBuilder sb = new StringBuilder();
            StringBuilder sbAllNodes = new StringBuilder();
            // With nothing selected, the saved value is removed rather than stored as an empty
            // string, so the next opening pre-selects no node.
            if (lstSelectedId != null && lstSelectedId.size() > 0) {
                try {
                    sb = constructCategoryFilter(sb, lstSelectedId);
                    //Build categories
                    sbAllNodes = constructCategoryFilter(sbAllNodes, tList);

                    PreferenceUtils.saveBoolean("tmp_filter_category_enabled", true, mContext);
                    PreferenceUtils.saveString("tmp_filter_category_value", sbAllNodes.toString(), mContext);
                    PreferenceUtils.saveString("tmp_filter_category_value", sb.toString(), mContext);
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            } else {
                PreferenceUtils.remove("tmp_filter_category_value", mContext);
                PreferenceUtils.remove("tmp_filter_category_value", mContext);
            }
        } else {
            // Reached when the tree was never built, for example after a JSON error, so no old
            // selection is kept.
            PreferenceUtils.remove("tmp_filter_category_value", mContext);
            PreferenceUtils.remove("tmp_filter_category_value", mContext);
        }
    }
}
