package fr.elnobex.naturapass.huntcreate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseChoiceGroupStep1;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseChoiceGroupStep2;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseChoiceGroupStep3;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseImportGroup;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseSelectGroupAgendaStep1;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseSelectGroupAgendaStep2;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseSuccess;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/**
 * A hunt for groups, after its invitations: the groups I run whose agenda takes it, then the
 * publications of one group (all, or the categories checked) brought onto its map.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupHuntTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private StubServer server;
    private MainActivity main;

    @Before
    public void seed() throws Exception {
        server = stub.server();
        server.seedJson("huntcreate/groups.json");
        Utils.writeCommonJsonfile(RuntimeEnvironment.getApplication(), "tree",
                "{\"default\":[{\"id\":1,\"name\":\"Animaux\",\"everybody\":1,\"children\":[{\"id\":11,\"name\":\"Sanglier\",\"everybody\":1,\"children\":[]}]},"
                        + "{\"id\":2,\"name\":\"Équipements\",\"everybody\":1,\"children\":[]}]}");
        main = Screens.signedIn();
    }

    /** The first question, as the invitation screen of hunt 42 opens it. */
    private View askGroupAgenda() {
        Bundle args = new Bundle();
        args.putInt("chasseID", 42);
        args.putString("from", "InviteToChasseFragment");
        CreateChasseSelectGroupAgendaStep1 step = new CreateChasseSelectGroupAgendaStep1();
        step.setArguments(args);
        Screens.open(main, step, "CreateChasseSelectGroupAgendaStep1");
        return step.getView();
    }

    private static ListView listOf(View screen) {
        ListView list = screen.findViewById(R.id.friends_listview);
        Waits.until("the list", () -> list.getChildCount() > 0, 5000);
        return list;
    }

    @Test
    public void theHuntGoesInTheAgendasChosenAndTakesTheCheckedCategoriesOfAGroup() {
        askGroupAgenda().findViewById(R.id.btn_oui).performClick();

        View agenda = Screens.waitFor(main, CreateChasseSelectGroupAgendaStep2.class).getView();
        ListView groups = listOf(agenda);
        assertEquals(2, groups.getAdapter().getCount()); // the group where I am not admin is left out
        View next = agenda.findViewById(R.id.btn_suivant);
        assertFalse(next.isSelected());
        Screens.row(groups, "Battue Sud").performClick();
        assertTrue(next.isSelected());
        next.performClick();

        View importQuestion = Screens.waitFor(main, CreateChasseImportGroup.class).getView();
        assertEquals("{\"groups\":[8]}", server.last("POST", "v2/hunts/42/groups").body);
        importQuestion.findViewById(R.id.btn_oui).performClick();

        ListView toImport = listOf(Screens.waitFor(main, CreateChasseChoiceGroupStep1.class).getView());
        toImport.performItemClick(null, 0, 0); // ACCA Nord, the first by name
        View categories = Screens.waitFor(main, CreateChasseChoiceGroupStep2.class).getView();
        Waits.until("the categories", () -> Screens.find(categories, "Équipements") != null, 5000);
        Screens.row(categories.findViewById(R.id.lst_your_observation), "Équipements").findViewById(R.id.rl_checkbox).performClick();
        categories.findViewById(R.id.btn_suivant).performClick();

        View success = Screens.waitFor(main, CreateChasseSuccess.class).getView();
        assertEquals("{\"groups\":[7],\"categories\":[2]}", server.last("POST", "v2/hunts/42/publications/bygroups").body);
        assertEquals(main.getString(R.string.hunt_success_intro), ((TextView) success.findViewById(R.id.intro_tv)).getText().toString());
    }

    @Test
    public void madeFromAGroupsAgendaThatGroupComesCheckedAndStaysSo() {
        PreferenceUtils.saveInt("group_id", 7, main);
        askGroupAgenda().findViewById(R.id.btn_oui).performClick();

        View agenda = Screens.waitFor(main, CreateChasseSelectGroupAgendaStep2.class).getView();
        View acca = Screens.row(listOf(agenda), "ACCA Nord");
        assertTrue(acca.findViewById(R.id.check_box).isSelected());
        acca.performClick();
        View next = agenda.findViewById(R.id.btn_suivant);
        assertTrue(next.isSelected());
        next.performClick();

        Screens.waitFor(main, CreateChasseImportGroup.class);
        assertEquals("{\"groups\":[7]}", server.last("POST", "v2/hunts/42/groups").body);
    }

    @Test
    public void withNoGroupToRunTheAgendaStepSaysSo() {
        server.seed("GET", "v2/users/groups/admin", 200, "{\"groups\":[]}");
        askGroupAgenda().findViewById(R.id.btn_oui).performClick();

        View agenda = Screens.waitFor(main, CreateChasseSelectGroupAgendaStep2.class).getView();
        View none = agenda.findViewById(R.id.rl_no_data_tv);
        Waits.until("the message", () -> none.getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.GONE, agenda.findViewById(R.id.list_layout).getVisibility());
        Screens.withText(none, main.getString(R.string.hunt_no_admin_group));
    }

    @Test
    public void answeringNoTwiceEndsOnTheSuccessScreenWithNothingSent() {
        askGroupAgenda().findViewById(R.id.btn_non).performClick();
        Screens.waitFor(main, CreateChasseImportGroup.class).getView().findViewById(R.id.btn_non).performClick();

        Screens.waitFor(main, CreateChasseSuccess.class);
        assertEquals(0, server.count("POST", "v2/hunts/"));
    }

    private View categoriesOfGroup7() {
        Screens.open(main, CreateChasseChoiceGroupStep2.getInstance(42, 7, null), "CreateChasseChoiceGroupStep2");
        View categories = Screens.shown(main).getView();
        Waits.until("the categories", () -> Screens.find(categories, "Animaux") != null, 5000);
        return categories;
    }

    @Test
    public void aCategoryHoldingOthersOpensThemAndTheOnesCheckedThereAreSent() {
        Screens.row(categoriesOfGroup7().findViewById(R.id.lst_your_observation), "Animaux").findViewById(R.id.rl_content).performClick();

        View sub = Screens.waitFor(main, CreateChasseChoiceGroupStep3.class).getView();
        ListView list = sub.findViewById(R.id.lst_choix_spec_niv2);
        Waits.until("the sub-categories", () -> list.getChildCount() > 0, 5000);
        Screens.row(list, "Sanglier").findViewById(R.id.rl_content).performClick();
        sub.findViewById(R.id.btn_suivant).performClick();

        Screens.waitFor(main, CreateChasseSuccess.class);
        assertEquals("{\"groups\":[7],\"categories\":[11]}", server.last("POST", "v2/hunts/42/publications/bygroups").body);
    }

    @Test
    public void everyCategorySendsTheGroupAlone() {
        View categories = categoriesOfGroup7();
        View next = categories.findViewById(R.id.btn_suivant);
        next.performClick(); // nothing checked yet: no request
        assertFalse(next.isSelected());
        categories.findViewById(R.id.btn_tous).performClick();

        Screens.waitFor(main, CreateChasseSuccess.class);
        assertEquals(1, server.count("POST", "v2/hunts/42/publications/bygroups"));
        assertEquals("{\"groups\":[7]}", server.last("POST", "v2/hunts/42/publications/bygroups").body);
    }
}
