/*
 * Builds a fixed list of AnimalType entries for a category code, each made from a numeric id, a
 * label, a number and a drawable resource. getItems switches on the code. Only CAT_VU, CAT_LOUPE,
 * CAT_TUE, CAT_BLESSE and CAT_TRACES have a case, so every other constant gives an empty list. A
 * final "AUTRE" entry with id -1 and the live_ic_more drawable is appended only when the chosen
 * case added at least one entry. The class holds no state and each call builds a new list from
 * literals.
 */
package fr.elnobex.naturapass.common;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.AnimalType;

import java.util.ArrayList;

public class TreeShortcut {

    /**
     * CATEGORY
     */
    public static final int CAT_VU = 111;
    /**
     * getItems accepts the constants from here down, but among them only CAT_LOUPE, CAT_TUE,
     * CAT_BLESSE and CAT_TRACES have a case. The rest fall to default and yield an empty list with
     * no AUTRE entry.
     */
    public static final int CAT_ANIMAUX = 104;
    public static final int CAT_LOUPE = 105;
    public static final int CAT_TUE = 106;
    public static final int CAT_BLESSE = 107;
    public static final int CAT_EQUIPEMENTS = 112;
    public static final int CAT_SOS = 867;
    public static final int CAT_HABITATS = 603;
    public static final int CAT_PIEGES = 586;
    public static final int CAT_PARKING = 175;
    public static final int CAT_POSTE = 122;
    public static final int CAT_CABANE = 177;
    public static final int CAT_MIRADOR_AFF = 121;
    public static final int CAT_MIRADOR_BAT = 185;
    public static final int CAT_CHASSE = 619;
    public static final int CAT_JE_SUIS_ICI = 618;
    public static final int CAT_TRACES = 623;
    public static final int CAT_LIGNE = 620;

    /**
     * Returns a newly allocated list on every call, so a caller may add, remove or reorder entries
     * without affecting later calls. Entries come back in the order the add calls run, with AUTRE
     * always last. For example, getItems(CAT_BLESSE) returns 5 entries plus AUTRE, six in all,
     * while getItems(CAT_ANIMAUX) returns an empty list.
     */
    static public ArrayList<AnimalType> getItems(int categoryId) {

        final ArrayList<AnimalType> items = new ArrayList<AnimalType>();

        switch (categoryId) {

            // The same label appears under several categories with a different id in each. For
            // example, "Sanglier" is 135 here, 124 under CAT_LOUPE, 144 under CAT_TUE, 153 under
            // CAT_BLESSE and 628 under CAT_TRACES. An id therefore identifies the label within one
            // category, not the label alone.
            case CAT_VU:
                items.add(new AnimalType(135, "Sanglier", 1, R.drawable.live_animal_ic_sanglier));
                items.add(new AnimalType(136, "Chevreuil", 1, R.drawable.live_animal_ic_chevreuil));
                items.add(new AnimalType(139, "Renard", 1, R.drawable.live_animal_ic_renard));
                items.add(new AnimalType(137, "Cerf", 10, R.drawable.live_animal_ic_cerf));
                items.add(new AnimalType(377, "Faisan", 16, R.drawable.live_animal_ic_faisan));
                items.add(new AnimalType(138, "Lievre", 16, R.drawable.live_animal_ic_lievre));
                items.add(new AnimalType(321, "COLVERT", 16, R.drawable.live_animal_ic_canard));
                items.add(new AnimalType(141, "Perdrix", 16, R.drawable.live_animal_ic_perdrix));
                items.add(new AnimalType(381, "Becasse", -1, R.drawable.live_animal_ic_becasse));
                items.add(new AnimalType(173, "Pigeon", 16, R.drawable.live_animal_ic_pigeon));
                items.add(new AnimalType(860, "Lapin", 16, R.drawable.live_animal_ic_lapin));
                items.add(new AnimalType(861, "Corbeau", 16, R.drawable.live_animal_ic_corbeaux));
                items.add(new AnimalType(862, "Corneille", 16, R.drawable.live_animal_ic_corneille));
                items.add(new AnimalType(376, "Chamois", 18, R.drawable.live_animal_ic_chamois));
                break;

            case CAT_LOUPE:
                items.add(new AnimalType(124, "Sanglier", 1, R.drawable.live_animal_ic_sanglier));
                items.add(new AnimalType(125, "Chevreuil", 1, R.drawable.live_animal_ic_chevreuil));
                items.add(new AnimalType(379, "Renard", -1, R.drawable.live_animal_ic_renard));
                items.add(new AnimalType(126, "Cerf", 1, R.drawable.live_animal_ic_cerf));
                items.add(new AnimalType(371, "Faisan", 1, R.drawable.live_animal_ic_faisan));
                items.add(new AnimalType(127, "Lievre", 1, R.drawable.live_animal_ic_lievre));
                items.add(new AnimalType(864, "COLVERT", 16, R.drawable.live_animal_ic_canard));
                items.add(new AnimalType(130, "Perdrix", 1, R.drawable.live_animal_ic_perdrix));
                items.add(new AnimalType(132, "Becasse", 1, R.drawable.live_animal_ic_becasse));
                items.add(new AnimalType(133, "Pigeon", 1, R.drawable.live_animal_ic_pigeon));
                items.add(new AnimalType(128, "Lapin", 1, R.drawable.live_animal_ic_lapin));
                items.add(new AnimalType(865, "Corbeau", 16, R.drawable.live_animal_ic_corbeaux));
                items.add(new AnimalType(866, "Corneille", 16, R.drawable.live_animal_ic_corneille));
                items.add(new AnimalType(863, "Chamois", 16, R.drawable.live_animal_ic_chamois));

                break;
            case CAT_TUE:
                items.add(new AnimalType(144, "Sanglier", 38, R.drawable.live_animal_ic_sanglier));
                items.add(new AnimalType(145, "Chevreuil", 49, R.drawable.live_animal_ic_chevreuil));
                items.add(new AnimalType(148, "Renard", 50, R.drawable.live_animal_ic_renard));
                items.add(new AnimalType(146, "Cerf", 53, R.drawable.live_animal_ic_cerf));
                items.add(new AnimalType(149, "Faisan", 16, R.drawable.live_animal_ic_faisan));
                items.add(new AnimalType(147, "Lievre", 16, R.drawable.live_animal_ic_lievre));
                items.add(new AnimalType(363, "COLVERT", 16, R.drawable.live_animal_ic_canard));
                items.add(new AnimalType(151, "Perdrix", 16, R.drawable.live_animal_ic_perdrix));
                items.add(new AnimalType(617, "Becasse", 16, R.drawable.live_animal_ic_becasse));
                items.add(new AnimalType(143, "Pigeon", 16, R.drawable.live_animal_ic_pigeon));
                items.add(new AnimalType(150, "Lapin", 16, R.drawable.live_animal_ic_lapin));
                items.add(new AnimalType(364, "Corbeau", 16, R.drawable.live_animal_ic_corbeaux));
                items.add(new AnimalType(365, "Corneille", 16, R.drawable.live_animal_ic_corneille));
                items.add(new AnimalType(608, "Chamois", 53, R.drawable.live_animal_ic_chamois));
                break;
            // This case lists only five entries and puts Cerf ahead of Chevreuil, so list
            // positions differ from the other cases. Code that indexes into the result must not
            // assume a shared order across categories.
            case CAT_BLESSE:
                items.add(new AnimalType(153, "Sanglier", 1, R.drawable.live_animal_ic_sanglier));
                items.add(new AnimalType(155, "Cerf", 10, R.drawable.live_animal_ic_cerf));
                items.add(new AnimalType(154, "Chevreuil", 1, R.drawable.live_animal_ic_chevreuil));
                items.add(new AnimalType(858, "Renard ", 1, R.drawable.live_animal_ic_renard));
                items.add(new AnimalType(859, "Chien ", 1, R.drawable.live_animal_ic_chien));
                break;

            // Four of the five entries here pass -1 as the third value, the same value AUTRE uses.
            // Becasse is the only entry in this case with a non-negative value, 12.
            case CAT_TRACES:

                items.add(new AnimalType(628, "Sanglier", -1, R.drawable.live_animal_ic_sanglier));
                items.add(new AnimalType(626, "Cerf", -1, R.drawable.live_animal_ic_cerf));
                items.add(new AnimalType(627, "Chevreuil", -1, R.drawable.live_animal_ic_chevreuil));
                items.add(new AnimalType(625, "Chamois", -1, R.drawable.live_animal_ic_chamois));
                items.add(new AnimalType(624, "Becasse", 12, R.drawable.live_animal_ic_becasse));

                break;

            default:
                break;
        }

        // The size check keeps an unknown category empty, so callers can test isEmpty to detect an
        // unsupported code. For CAT_TRACES, five entries are added above and AUTRE becomes index
        // 5.
        if (items.size() > 0) {
            items.add(new AnimalType(-1, "AUTRE", -1, R.drawable.live_ic_more));
        }

        return items;
    }
}
