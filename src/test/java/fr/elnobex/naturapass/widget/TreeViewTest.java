/*
 * Builds a tree of A, with children A1 and A2, and B, shown through NameHolder rows, and checks
 * that tapping a row toggles its children and that selection reports a fully selected node in
 * place of its subtree.
 */
package fr.elnobex.naturapass.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import fr.jaldalia.widget.treeview.AndroidTreeView;
import fr.jaldalia.widget.treeview.TreeNode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TreeViewTest {

    /**
     * Shows a node's value as plain text; the tree receives only this class through
     * setDefaultViewHolder.
     */
    public static class NameHolder extends TreeNode.BaseNodeViewHolder<String> {
        public NameHolder(Context context) {
            super(context);
        }

        @Override
        public View createNodeView(TreeNode node, String value) {
            TextView view = new TextView(context);
            view.setText(value);
            return view;
        }
    }

    /**
     * Fields, so tests compare the very nodes in the selection lists; tree() adds them as
     * children, so it runs once per test instance.
     */
    private final TreeNode a = new TreeNode("A");
    private final TreeNode a1 = new TreeNode("A1");
    private final TreeNode a2 = new TreeNode("A2");
    private final TreeNode b = new TreeNode("B");

    private AndroidTreeView tree() {
        TreeNode root = TreeNode.root();
        // addChild returns the node it was called on: a.addChild(a1).addChild(a2) gives A with two
        // children, and the outer chain adds A and then B to the root.
        root.addChild(a.addChild(a1).addChild(a2)).addChild(b);
        AndroidTreeView tree = new AndroidTreeView(RuntimeEnvironment.getApplication(), root);
        tree.setDefaultViewHolder(NameHolder.class);
        tree.setSelectionModeEnabled(true);
        return tree;
    }

    @Test
    public void tappingANodeShowsAndHidesItsChildren() {
        // The view is a ScrollView whose first child holds the top-level rows, A and B.
        ViewGroup rows = (ViewGroup) ((ScrollView) tree().getView()).getChildAt(0);
        assertEquals(2, rows.getChildCount());
        ViewGroup rowA = (ViewGroup) rows.getChildAt(0);
        // A row's second child holds its children's rows, hidden until the row is tapped.
        ViewGroup childrenOfA = (ViewGroup) rowA.getChildAt(1);
        assertEquals(View.GONE, childrenOfA.getVisibility());

        rowA.performClick();
        assertEquals(View.VISIBLE, childrenOfA.getVisibility());
        assertEquals(2, childrenOfA.getChildCount());
        // Each child row's first child is its label, here A2's.
        assertEquals("A2", ((TextView) ((ViewGroup) childrenOfA.getChildAt(1)).getChildAt(0)).getText());

        rowA.performClick();
        assertEquals(View.GONE, childrenOfA.getVisibility());
    }

    @Test
    public void aSelectedNodeStandsForItsSubtree() {
        AndroidTreeView tree = tree();
        tree.getView();
        tree.selectAll(false);
        assertEquals(Arrays.asList(a, a1, a2, b), tree.getAllSelected());
        // getSelected gives A in place of A1 and A2, since A's whole subtree is selected.
        assertEquals(Arrays.asList(a, b), tree.getSelected());

        // A2 unticked: A is only partly selected, so A1 stands for itself.
        tree.selectNode(a2, false, 0);
        tree.selectNode(a, false, 1);
        assertEquals(Arrays.asList(a1, b), tree.getSelected());
        assertEquals(Arrays.asList(a1, b), tree.getAllSelected());
    }
}
