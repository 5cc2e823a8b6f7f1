/*
 * Measures an ExpandableHeightListView of twenty 50 px rows under an exact width and an
 * unspecified height, first as it comes, then after setExpanded(true).
 */
package fr.elnobex.naturapass.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import fr.jaldalia.widget.ExpandableHeightListView;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExpandableHeightListViewTest {

    @Test
    public void expandedListMeasuresToAllItsRows() {
        Context context = RuntimeEnvironment.getApplication();
        ExpandableHeightListView list = new ExpandableHeightListView(context, null);
        // With no divider the expected heights are whole multiples of the 50 px row.
        list.setDividerHeight(0);
        // Each row is a fresh 50 px view; resource id 0 is never inflated because getView is
        // overridden without calling super.
        list.setAdapter(new ArrayAdapter<String>(context, 0, Collections.nCopies(20, "row")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = new View(getContext());
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return row;
            }
        });
        int width = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        // A scrolling parent measures its child with no height limit.
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        list.measure(width, height);
        // Unexpanded, the list measures to a single row, 50 px.
        assertEquals(50, list.getMeasuredHeight());

        list.setExpanded(true);
        list.measure(width, height);
        // Expanded, it measures every row: 20 × 50 = 1000 px.
        assertEquals(20 * 50, list.getMeasuredHeight());
    }
}
