/*
 * Drives the two group steps of hunt 42's edit screen against a stub server seeded from
 * groups.json before sign-in. Each test reaches a step through step, acts on that step's list,
 * then checks the JSON body of the last POST. The agenda tests depend on the saved group_id and on
 * the admin-groups reply. The import tests go through categoriesOfAcca, and importSanglier adds
 * the sub-category step.
 */
package fr.elnobex.naturapass.huntcreate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.fragments.chasses.EditChasseMainFragment;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseChoiceGroupStep1;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseChoiceGroupStep2;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseChoiceGroupStep3;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseSelectGroupAgendaStep2;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/**
 * The group steps of a hunt's edit screen: the agendas of the groups I run that take it, and the
 * publications of one group (all, or the categories checked) brought onto its map.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupHuntTest {

    /**
     * The rule owns the stub server, and seed takes it from here, so every test acts on the same
     * instance it seeds.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    private StubServer server;
    private MainActivity main;

    /**
     * Seeding comes before Screens.signedIn, so requests made while signing in already find the
     * answers from groups.json.
     */
    @Before
    public void seed() throws Exception {
        server = stub.server();
        server.seedJson("huntcreate/groups.json");
        main = Screens.signedIn();
    }

    /** A step of the edit screen of hunt 42. */
    private <T extends Fragment> View step(int entry, Class<T> screen) throws Exception {
        // The edit screen is opened anew and the entry clicked on it; the view returned is that of
        // the screen class once it shows.
        Screens.editHunt(main, server, "Battue du lundi").getView().findViewById(entry).performClick();
        return Screens.waitFor(main, screen).getView();
    }

    private static ListView listOf(View screen) {
        ListView list = screen.findViewById(R.id.friends_listview);
        // Both group steps show their rows in a list with this id. Waiting on laid-out children,
        // not on the adapter count, lets callers look rows up by text at once.
        Waits.until("the list", () -> list.getChildCount() > 0, 5000);
        return list;
    }

    @Test
    public void theHuntGoesInTheAgendasChosenTheGroupOfTheLastAgendaComingChecked() throws Exception {
        // With 7 saved as group_id, the agenda step opens with group 7 already checked, as the
        // assertion on its row shows.
        PreferenceUtils.saveInt("group_id", 7, main); // as the agenda of group 7 leaves it
        View agenda = step(R.id.add_agenda_layout, CreateChasseSelectGroupAgendaStep2.class);
        ListView groups = listOf(agenda);
        assertEquals(2, groups.getAdapter().getCount()); // the group where I am not admin is left out
        View acca = Screens.row(groups, "ACCA Nord");
        assertTrue(acca.findViewById(R.id.check_box).isSelected());
        // A click on the row that came checked keeps it checked rather than unchecking it.
        acca.performClick();
        assertTrue(acca.findViewById(R.id.check_box).isSelected());
        Screens.row(groups, "Battue Sud").performClick();
        agenda.findViewById(R.id.btn_suivant).performClick();

        Screens.waitFor(main, EditChasseMainFragment.class);
        // Group 7 comes from the preselected row and 8 from the second row clicked, sent in that
        // order.
        assertEquals("{\"groups\":[7,8]}", server.last("POST", "v2/hunts/42/groups").body);
    }

    @Test
    public void withNoGroupToRunTheAgendaStepSaysSo() throws Exception {
        // An empty admin-groups reply replaces the seeded one for this test.
        server.seed("GET", "v2/users/groups/admin", 200, "{\"groups\":[]}");
        View agenda = step(R.id.add_agenda_layout, CreateChasseSelectGroupAgendaStep2.class);

        View none = agenda.findViewById(R.id.rl_no_data_tv);
        Waits.until("the message", () -> none.getVisibility() == View.VISIBLE, 5000);
        // The message and the list swap places: the list layout is hidden while the message shows.
        assertEquals(View.GONE, agenda.findViewById(R.id.list_layout).getVisibility());
        Screens.withText(none, main.getString(R.string.hunt_no_admin_group));
    }

    /** The categories of group ACCA Nord, chosen in the import step, once the app keeps those the server answered at its start. */
    private View categoriesOfAcca() throws Exception {
        // The import step builds on the kept tree named new_tree, so the wait holds until it
        // contains a known label before the step is opened.
        Waits.until("the categories kept", () -> Utils.loadCommonJsonFile(main, "new_tree").contains("Équipements"), 10000);
        listOf(step(R.id.import_layout, CreateChasseChoiceGroupStep1.class)).performItemClick(null, 0, 0); // the first by name
        View categories = Screens.waitFor(main, CreateChasseChoiceGroupStep2.class).getView();
        // Category rows appear only after the step loads them, so the wait is on a known top-level
        // label.
        Waits.until("the categories", () -> Screens.find(categories, "Animaux") != null, 5000);
        return categories;
    }

    /** Animaux opened, its Sanglier checked and sent, back on the edit screen. */
    private void importSanglier() throws Exception {
        // Clicking the content of a row that holds sub-categories opens the third step instead of
        // checking the row.
        Screens.row(categoriesOfAcca().findViewById(R.id.lst_your_observation), "Animaux").findViewById(R.id.rl_content).performClick();

        View sub = Screens.waitFor(main, CreateChasseChoiceGroupStep3.class).getView();
        ListView list = sub.findViewById(R.id.lst_choix_spec_niv2);
        Waits.until("the sub-categories", () -> list.getChildCount() > 0, 5000);
        Screens.row(list, "Sanglier").findViewById(R.id.rl_content).performClick();
        // Sending from the sub-category step posts the import and returns to the edit screen,
        // which the wait below checks.
        sub.findViewById(R.id.btn_suivant).performClick();

        Screens.waitFor(main, EditChasseMainFragment.class);
    }

    @Test
    public void aCategoryHoldingOthersOpensThemAndTheOnesCheckedThereAreSent() throws Exception {
        importSanglier();
        // Only the checked sub-category goes out, as 11, with group 7; the opened parent is not
        // sent.
        assertEquals("{\"groups\":[7],\"categories\":[11]}", server.last("POST", "v2/hunts/42/publications/bygroups").body);
    }

    @Test
    public void thePublicationsOfASubCategoryImportedAreKeptForTheHuntsMap() throws Exception {
        // The reply carries SQL statements, and the assertion below expects the app to have run
        // them, putting publication 81 into the map's table for hunt 42.
        server.seed("POST", "v2/hunts/42/publications/bygroups", 200,
                "{\"sqlite\":[\"INSERT INTO tb_carte (c_id, c_user_id, c_hunts, c_updated) VALUES (81, 7, '[42]', 1000)\"]}");
        importSanglier();
        // The id list built from the kept publications is the string 81 when that one row is all
        // there is.
        assertEquals("81", CommonCacheDB.getInstance().getAllPublicationId());
    }

    @Test
    public void everyCategorySendsTheGroupAloneAndLeadsBackToTheEditScreen() throws Exception {
        View categories = categoriesOfAcca();
        View next = categories.findViewById(R.id.btn_suivant);
        next.performClick(); // nothing checked yet: no request
        assertFalse(next.isSelected());
        // The all button sends at once, with only the group id and no categories key.
        categories.findViewById(R.id.btn_tous).performClick();

        Waits.until("the publications imported", () -> server.count("POST", "v2/hunts/42/publications/bygroups") > 0, 8000);
        Screens.waitFor(main, EditChasseMainFragment.class);
        // Exactly one import request is counted, so the earlier click on next sent none.
        assertEquals(1, server.count("POST", "v2/hunts/42/publications/bygroups"));
        assertEquals("{\"groups\":[7]}", server.last("POST", "v2/hunts/42/publications/bygroups").body);
    }
}
