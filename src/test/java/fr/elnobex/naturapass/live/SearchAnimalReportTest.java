/*
 * Walks the report flow from the live map through the other categories to the name search, picks a
 * found species and checks the observation posted to the server. Each step waits on the next
 * fragment or on adapter and child counts, because the lists fill and lay out asynchronously;
 * reading rows before that would find nothing.
 */
package fr.elnobex.naturapass.live;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.fragments.chasses.livecarte.FormFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.SearchAnimalFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.SelectReportOthers;
import fr.elnobex.naturapass.fragments.chasses.livecarte.SelectReportOthersLevel2;
import fr.elnobex.naturapass.fragments.chasses.livecarte.SelectReportTypeFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.testing.Waits;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reporting through the other categories: an animal found by typing its name is reported on its species card. */
@RunWith(RobolectricTestRunner.class)
public class SearchAnimalReportTest extends LiveTest {

    @Test
    public void anAnimalTypedByNameIsReported() throws Exception {
        ReportTest.categoriesHuntAndPlace(this);
        // Answers the report's POST with an empty success body so that sending completes.
        server.seed("POST", "publications", 200, "{}");

        openLive();
        tap(R.id.btn_live_report);
        GridView types = waitFor(SelectReportTypeFragment.class).getView().findViewById(R.id.gridView);
        types.performItemClick(null, 7, 7); // AUTRE
        ListView categories = waitFor(SelectReportOthers.class).getView().findViewById(R.id.lst_your_observation);
        // The setup from ReportTest leaves exactly one category here, so position 0 below is that
        // one.
        Waits.until("the categories", () -> categories.getAdapter().getCount() == 1, 10000);
        categories.performItemClick(null, 0, 0);
        ListView level2 = waitFor(SelectReportOthersLevel2.class).getView().findViewById(R.id.lst_choix_spec_niv2);
        // its three rows and the search row, each shown
        Waits.until("the second level shown", () -> level2.getChildCount() == 4, 10000);
        // title reads laid-out child views, which is why the child-count wait must come first.
        assertEquals(Arrays.asList("Animal vu", "Traces", "Dégâts"), Arrays.asList(title(level2, 0), title(level2, 1), title(level2, 2)));
        level2.getChildAt(3).performClick(); // search by name
        SearchAnimalFragment search = waitFor(SearchAnimalFragment.class);
        ListView found = ((PullToRefreshListView) search.getView().findViewById(R.id.lst_choix_spec_niv4_more_item)).getRefreshableView();
        ((EditText) search.getView().findViewById(R.id.et_search)).setText("grand-duc"); // found as typed, its hyphen too
        tap(R.id.icon_search);
        // Position 0 is the list's header, so the first result sits at 1 and a count of 2 means
        // exactly one match.
        Waits.until("the animal with a hyphen found", () -> found.getAdapter().getCount() == 2
                && "Grand-duc".equals(((Observation) found.getAdapter().getItem(1)).name), 10000);
        ((EditText) search.getView().findViewById(R.id.et_search)).setText("sangliers");
        tap(R.id.icon_search);
        Waits.until("the animal found", () -> "Sanglier".equals(((Observation) found.getAdapter().getItem(1)).name), 10000); // after the header
        // Position 1, not 0, to skip the header.
        found.performItemClick(null, 1, 1);

        LinearLayout rows = waitFor(FormFragment.class).getView().findViewById(R.id.lst_category);
        Waits.until("the species card", () -> rows.getChildCount() == 1, 10000);
        tap(R.id.arrow_up_int);
        tap(R.id.button_envoyer);
        // The observation is compared as a string, so its keys must also be written in this order;
        // org.json on Android keeps insertion order.
        JSONObject sent = sendReport();
        assertEquals("{\"attachments\":[{\"label\":51,\"value\":1}],\"category\":104,\"specific\":1,\"animal\":2002}",
                sent.getJSONObject("observation").toString());
    }

    /**
     * Only rows already laid out have children, so callers wait on getChildCount before calling
     * this.
     */
    private static String title(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }
}
