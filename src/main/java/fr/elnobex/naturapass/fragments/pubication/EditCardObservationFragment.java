/*
 * Lets the user edit the observation attached to an existing publication and save it back.
 * onCreate copies the publication's first observation into a PublicationFavorite, joining its
 * category path with "/" and turning its attachments into a JSON array of label/value objects.
 * displayData, and onResume when a preference flag is set, load the card's field definitions with
 * getItems and fill each field from those attachments. FicheAdapter shows the fields as rows. The
 * save button checks required fields, builds the observation JSON with receivers, stores it in a
 * preference and starts an update task. publicationFavorite, listCard and adapter are shared by
 * all of these steps, and publicationFavorite must exist before any of them runs.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.ObservationCard;
import fr.elnobex.naturapass.bean.ObservationCardDetail;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Receiver;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that edits a publication's observation. It is its own click listener for the back,
 * cancel, save, card and precision rows.
 */
public class EditCardObservationFragment extends BaseFragment implements View.OnClickListener {
    public static final String NAME = "EditFavorisFragment";
    /**
     * These view references are filled in onCreateView and are only valid while the view exists.
     */
    private RelativeLayout btnSuivant, btnBack, rl_fiche, rl_precisions, btnCancel;
    private TextView tvPrecisions, tvFiche, txt_precisions_value;
    /**
     * The publication being edited. It is restored from arguments or saved state under the key
     * "post", and it is the object the update task sends.
     */
    private Publications publication;
    /**
     * Working copy of the observation's category, card, receivers and attachments. It is built
     * once in onCreate and shared with the picker and edit fragments this screen opens.
     */
    private PublicationFavorite publicationFavorite;
    private ExpandableHeightListView ll_fiche_value;
    private ImageView imgArrowObservation;
    /**
     * Field definitions of the current card, which values are copied into. The list is replaced by
     * each getItems call and indexed by row position in the item click listener.
     */
    private ArrayList<ObservationCardDetail> listCard = new ArrayList<>();
    private LinearLayout llMainLayout;
    /**
     * Stays -1 until displayData or onResume copies publicationFavorite.card_id into it.
     */
    private int cardId = -1;
    /**
     * Origin screen code. It is passed on to the child fragments and to the cancel alert.
     */
    private int from = NPConstants.FROM_MUR;
    /**
     * Created on first use. After that it is either rebuilt by displayData or updated through
     * refill from onResume.
     */
    private FicheAdapter adapter;

    /**
     * Stores the origin and the publication in the arguments under "from" and "post", the same
     * keys that onCreate reads and onSaveInstanceState writes.
     */
    public static EditCardObservationFragment getInstance(Publications publications, final int from) {
        EditCardObservationFragment fragment = new EditCardObservationFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("from", from);
        bundle.putParcelable("post", publications);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, so a recreated fragment gets back the
        // publication as it was saved, not the original argument.
        if (savedInstanceState != null) {
            this.from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            this.publication = savedInstanceState.getParcelable("post");
        } else {
            this.from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            this.publication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
        }
        // Only the first observation is read. When the list is null or empty, publicationFavorite
        // stays null, and onCreateView then skips displayData, so the main layout stays hidden.
        List<Observation> observations = publication.getObservation();
        if (observations != null && observations.size() > 0) {
            this.publicationFavorite = new PublicationFavorite();
            Observation observation = observations.get(0);
            List<String> trees = observation.trees;
            if (trees != null) {
                // Joins the path with "/" and no trailing separator. For example, ["A","B","C"]
                // gives "A/B/C".
                StringBuilder tree = new StringBuilder();
                for (int i = 0; i < trees.size(); i++) {
                    tree.append(trees.get(i));
                    if (i < trees.size() - 1) {
                        tree.append("/");
                    }
                }
                this.publicationFavorite.category_tree = tree.toString();
            }
            this.publicationFavorite.category_id = observation.category_id;
            this.publicationFavorite.specific = observation.search;
            this.publicationFavorite.animal = observation.animalId;
            this.publicationFavorite.receivers = observation.listReceiver;
            // Each map entry becomes one object. For example, {"Nombre":"3"} becomes
            // [{"label":"Nombre","value":"3"}], the format that displayData and onResume later
            // match on "label".
            Map<String, String> attachments = observation.attachments;
            if (attachments != null) {
                JSONArray jsonArray = new JSONArray();
                try {
                    for (Map.Entry<String, String> entry : attachments.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        JSONObject json = new JSONObject();
                        json.put("label", key);
                        json.put("value", value);
                        jsonArray.put(json);
                    }
                    this.publicationFavorite.attachments = jsonArray.toString();
                    // card_id is only copied inside this block, so it is set only when the
                    // attachments map is non-null and serializing it raised no error.
                    this.publicationFavorite.card_id = observation.cardId;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only the origin and the publication are saved. publicationFavorite and listCard are rebuilt
     * from the publication when onCreate runs again.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putInt("from", this.from);
        outState.putParcelable("post", this.publication);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs when the flag "fav_observation_change" is set in preferences, which this class only
        // reads and removes. The flag is removed first, so each flag causes one refresh. Returning
        // from a child fragment through the back stack calls onCreateView, and so displayData,
        // again before this method runs.
        if (PreferenceUtils.getBoolean("fav_observation_change", false, mActivity)) {
            PreferenceUtils.remove("fav_observation_change", mActivity);
            // A non-empty category path is shown in place of the arrow with a transparent
            // background. The card rows are hidden until the fields are reloaded below.
            if (!TextUtils.isEmpty(this.publicationFavorite.category_tree)) {
                this.txt_precisions_value.setText(this.publicationFavorite.category_tree);
                this.txt_precisions_value.setVisibility(View.VISIBLE);
                this.rl_precisions.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
                this.imgArrowObservation.setVisibility(View.GONE);
                this.rl_fiche.setVisibility(View.GONE);
                this.ll_fiche_value.setVisibility(View.GONE);
                // Fields are only reloaded when a card id greater than 0 is known. Otherwise the
                // rows stay hidden.
                if (this.publicationFavorite.card_id > 0) {
                    this.cardId = this.publicationFavorite.card_id;
                    this.listCard = getItems(this.publicationFavorite.specific == 1, this.cardId);
                    String attachment = this.publicationFavorite.attachments;
                    if (!TextUtils.isEmpty(attachment)) {
                        try {
                            JSONArray jsonArray = new JSONArray(attachment);
                            if (jsonArray.length() > 0) {
                                // Each field is matched against the attachments by label, ignoring
                                // case. The break at the end of a match stops at the first
                                // matching attachment for that field.
                                for (ObservationCardDetail item : this.listCard) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject json = jsonArray.getJSONObject(i);
                                        if (json.has("label")) {
                                            String label = json.getString("label");
                                            if (item.name.equalsIgnoreCase(label)) {
                                                String value;
                                                // The type code chooses the parsing: 10 is an
                                                // integer, 11 a double, 20 a "dd/MM/yyyy" date, 21
                                                // an hour string, 22 a "dd/MM/yyyy HH:mm" date-time,
                                                // 30 to 50 a list or a single value, and anything
                                                // else plain text.
                                                switch (item.type) {
                                                case 10:
                                                    if (json.has("value")) {
                                                        value = json.getString("value");
                                                        try {
                                                            // A value that does not parse leaves valueInt as it
                                                            // was, which the save check treats as missing when
                                                            // it is 0 or less.
                                                            item.valueInt = Integer.parseInt(value);
                                                        } catch (NumberFormatException ignored) {
                                                        }
                                                    }
                                                    break;
                                                case 11:
                                                    if (json.has("value")) {
                                                        value = json.getString("value");
                                                        try {
                                                            item.valueReal = Double.parseDouble(value);
                                                        } catch (NumberFormatException ignored) {
                                                        }
                                                    }
                                                    break;
                                                case 20:
                                                    if (json.has("value")) {
                                                        item.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy", json.getString("value"));
                                                    }
                                                    break;
                                                case 21:
                                                    if (json.has("value")) {
                                                        value = json.getString("value");
                                                        if (!TextUtils.isEmpty(value)) {
                                                            item.valueLong = DateUtils.getHourInMillis(value);
                                                        }
                                                    }
                                                    break;
                                                case 22:
                                                    if (json.has("value")) {
                                                        value = json.getString("value");
                                                        if (!TextUtils.isEmpty(value)) {
                                                            item.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy HH:mm", value);
                                                        }
                                                    }
                                                    break;
                                                case 30:
                                                case 31:
                                                case 32:
                                                case 40:
                                                case 50:
                                                    // A "values" array is appended to the current
                                                    // valueText, separated by commas. For example,
                                                    // ["x","y"] appends "x,y". Without that array, a
                                                    // single "value" replaces the text.
                                                    if (json.has("values")) {
                                                        JSONArray arrayValues = json.getJSONArray("values");
                                                        int length = arrayValues.length();
                                                        for (int j = 0; j < length; j++) {
                                                            item.valueText += arrayValues.getString(j);
                                                            if (j < length - 1) {
                                                                item.valueText += ",";
                                                            }
                                                        }
                                                    } else {
                                                        if (json.has("value")) {
                                                            item.valueText = json.getString("value");
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    if (json.has("value")) {
                                                        item.valueText = json.getString("value");
                                                    }
                                                    break;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any parse error ends the matching loop. Fields filled before the
                            // error keep their values, and the list is still shown below.
                            Logger.d(getClass().getName(), "", e);
                        }
                        // The adapter is reused when it exists. refill copies the list, so the
                        // adapter keeps its own copy in the same order as listCard.
                        if (this.listCard != null && this.listCard.size() > 0) {
                            if (this.adapter == null) {
                                this.adapter = new FicheAdapter(mActivity, listCard);
                                this.ll_fiche_value.setAdapter(adapter);
                            } else {
                                this.adapter.refill(this.listCard);
                            }
                            this.rl_fiche.setVisibility(View.VISIBLE);
                            this.ll_fiche_value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (this.listCard != null && this.listCard.size() > 0) {
                            if (this.adapter == null) {
                                this.adapter = new FicheAdapter(mActivity, this.listCard);
                                this.ll_fiche_value.setAdapter(adapter);
                            } else {
                                this.adapter.refill(this.listCard);
                            }
                            this.rl_fiche.setVisibility(View.VISIBLE);
                            this.ll_fiche_value.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                // With an empty category path the screen returns to its prompt state: the arrow is
                // shown and the row gets the card_empty color.
                this.txt_precisions_value.setVisibility(View.GONE);
                this.imgArrowObservation.setVisibility(View.VISIBLE);
                this.rl_precisions.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            }
        }
        // Runs when the flag "fav_card_change" is set. It redraws the rows from whatever values
        // the current listCard items hold, without reading the attachments again.
        if (PreferenceUtils.getBoolean("fav_card_change", false, mActivity)) {
            PreferenceUtils.remove("fav_card_change", mActivity);
            if (this.adapter == null) {
                this.adapter = new FicheAdapter(mActivity, this.listCard);
                this.ll_fiche_value.setAdapter(adapter);
            } else {
                this.adapter.refill(this.listCard);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Builds the view and wires the listeners. Data is shown only when onCreate produced a
        // publicationFavorite.
        final View view = inflater.inflate(R.layout.edit_card_observation_fragment, container, false);
        this.tvPrecisions = (TextView) view.findViewById(R.id.txt_precisions);
        this.tvFiche = (TextView) view.findViewById(R.id.txt_fiche);
        this.txt_precisions_value = (TextView) view.findViewById(R.id.txt_precisions_value);
        this.btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        this.btnSuivant = (RelativeLayout) view.findViewById(R.id.btn_enregister);
        this.rl_fiche = (RelativeLayout) view.findViewById(R.id.rl_fiche);
        this.rl_precisions = (RelativeLayout) view.findViewById(R.id.rl_precisions);
        this.ll_fiche_value = (ExpandableHeightListView) view.findViewById(R.id.lst_fiche_value);

        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);
        imgArrowObservation = (ImageView) view.findViewById(R.id.arrow_precision);
        llMainLayout = (LinearLayout) view.findViewById(R.id.ll_main_layout);

        // Caher le layout, par défaut
        llMainLayout.setVisibility(View.GONE);

        // Expanded
        this.ll_fiche_value.setExpanded(true);

        // rl_precisions gets its listener only in displayData, when the category path is empty.
        this.btnBack.setOnClickListener(this);
        this.btnCancel.setOnClickListener(this);
        this.btnSuivant.setOnClickListener(this);
        this.rl_fiche.setOnClickListener(this);

        // Opens the edit screen for one field. listCard.get(position) matches the row because the
        // adapter's list is listCard or a copy of it in the same order.
        this.ll_fiche_value.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                // Added to the back stack so that back returns here, running onCreateView and
                // onResume again.
                ft.addToBackStack("EditCardFragment");
                ft.replace(R.id.content_frame, EditCardFragment.getInstance(publicationFavorite, listCard.get(position), from), "EditCardFragment").commit();
            }
        });

        this.setupViews(view, true);
        tvPrecisions.setTypeface(helevita_bold);
        tvFiche.setTypeface(helevita_bold);
        // displayData is the only place that makes llMainLayout visible, so without a
        // publicationFavorite the screen body stays hidden.
        if (this.publicationFavorite != null) {
            this.displayData();
        }
        return view;
    }

    /**
     * Walks a JSON category tree for the entry whose id equals publicationFavorite.category_id.
     * When an entry has a "children" array, the search goes down into it before moving on to the
     * next sibling; null when nothing matches. Parse errors also give null.
     */
    public JSONObject findCategory(String tree) {
        // Example with category_id 5 and tree [{"id":1,"children":[{"id":5}]}]: the first entry
        // has id 1, so the search recurses into the text of its children and returns {"id":5}.
        try {
            JSONArray arrayTree = new JSONArray(tree);
            for (int i = 0; i < arrayTree.length(); i++) {
                JSONObject object = arrayTree.getJSONObject(i);
                if (object.has("id") && object.getInt("id") == publicationFavorite.category_id) {
                    return object;
                } else if (object.has("children")) {
                    // A "children" value that is not an array is skipped, and the loop moves on to
                    // the next sibling.
                    Object obj = object.get("children");
                    if (obj instanceof JSONArray) {
                        JSONObject found = findCategory(obj.toString());
                        if (found != null) {
                            return found;
                        }
                    }
                }
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * Fills the view from publicationFavorite when the view is first created or recreated. It uses
     * the same label matching as onResume, but always builds a fresh adapter, and there is no card
     * id greater than 0 check here.
     */
    public void displayData() {
        try {
            if (TextUtils.isEmpty(this.publicationFavorite.category_tree)) {
                rl_fiche.setVisibility(View.GONE);
                ll_fiche_value.setVisibility(View.GONE);
                txt_precisions_value.setVisibility(View.GONE);
                imgArrowObservation.setVisibility(View.VISIBLE);
                // The precision row is clickable only in this empty-path state.
                rl_precisions.setOnClickListener(this);
                rl_precisions.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            } else {
                txt_precisions_value.setText(this.publicationFavorite.category_tree);
                this.cardId = this.publicationFavorite.card_id;
                // With a card id that matches no card, getItems returns an empty list, and the
                // rows stay hidden.
                this.listCard = getItems(this.publicationFavorite.specific == 1, this.cardId);
                String attachment = this.publicationFavorite.attachments;
                // The card rows are hidden first and shown again below only if the card has
                // fields.
                rl_fiche.setVisibility(View.GONE);
                ll_fiche_value.setVisibility(View.GONE);
                imgArrowObservation.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(attachment)) {
                    try {
                        JSONArray arrayData = new JSONArray(attachment);
                        if (arrayData.length() > 0) {
                            // Same matching as in onResume: each field takes the first attachment
                            // whose label equals its name, ignoring case.
                            for (ObservationCardDetail card : this.listCard) {
                                for (int i = 0; i < arrayData.length(); i++) {
                                    JSONObject objData = arrayData.getJSONObject(i);
                                    if (objData.has("label")) {
                                        String label = objData.getString("label");
                                        if (card.name.equalsIgnoreCase(label)) {
                                            String value;
                                            switch (card.type) {
                                            case 10:
                                                if (objData.has("value")) {
                                                    value = objData.getString("value");
                                                    try {
                                                        // An unparseable number leaves the field's previous
                                                        // value in place.
                                                        card.valueInt = Integer.parseInt(value);
                                                    } catch (NumberFormatException ignored) {
                                                    }
                                                }
                                                break;
                                            case 11:
                                                if (objData.has("value")) {
                                                    value = objData.getString("value");
                                                    try {
                                                        card.valueReal = Double.parseDouble(value);
                                                    } catch (NumberFormatException ignored) {
                                                    }
                                                }
                                                break;
                                            case 20:
                                                if (objData.has("value")) {
                                                    // A "dd/MM/yyyy" date string is converted to a long.
                                                    // The save check treats 0 or less as missing.
                                                    card.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy", objData.getString("value"));
                                                }
                                                break;
                                            case 21:
                                                if (objData.has("value")) {
                                                    value = objData.getString("value");
                                                    if (!TextUtils.isEmpty(value)) {
                                                        // An empty hour string is skipped, so valueLong
                                                        // keeps its previous value.
                                                        card.valueLong = DateUtils.getHourInMillis(value);
                                                    }
                                                }
                                                break;
                                            case 22:
                                                if (objData.has("value")) {
                                                    value = objData.getString("value");
                                                    if (!TextUtils.isEmpty(value)) {
                                                        card.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy HH:mm", value);
                                                    }
                                                }
                                                break;
                                            case 30:
                                            case 31:
                                            case 32:
                                            case 40:
                                            case 50:
                                                // A "values" array is appended to the current
                                                // valueText, separated by commas. For example,
                                                // ["x","y"] appends "x,y".
                                                if (objData.has("values")) {
                                                    JSONArray arrayValues = objData.getJSONArray("values");
                                                    int length = arrayValues.length();
                                                    for (int j = 0; j < length; j++) {
                                                        card.valueText += arrayValues.getString(j);
                                                        if (j < length - 1) {
                                                            card.valueText += ",";
                                                        }
                                                    }
                                                } else {
                                                    if (objData.has("value")) {
                                                        card.valueText = objData.getString("value");
                                                    }
                                                }
                                                break;
                                            default:
                                                if (objData.has("value")) {
                                                    card.valueText = objData.getString("value");
                                                }
                                                break;
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A parse error stops the matching, and whatever was filled so far is
                        // still displayed.
                        Logger.d(getClass().getName(), "", e);
                    }
                    // A new adapter is bound on every call, replacing any previous adapter.
                    if (this.listCard != null && this.listCard.size() > 0) {
                        adapter = new FicheAdapter(mActivity, this.listCard);
                        this.ll_fiche_value.setAdapter(adapter);
                        this.rl_fiche.setVisibility(View.VISIBLE);
                        this.ll_fiche_value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (this.listCard != null && this.listCard.size() > 0) {
                        adapter = new FicheAdapter(mActivity, this.listCard);
                        this.ll_fiche_value.setAdapter(adapter);
                        this.rl_fiche.setVisibility(View.VISIBLE);
                        this.ll_fiche_value.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            // Any other error is logged, and the method still makes the main layout visible below.
            Logger.d(getClass().getName(), "", e);
        }
        // Visible layout par défaut
        llMainLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the field list of a card. For a standard card it returns the labels of the card in
     * the "cards" data whose id equals cardId. For a specific card it returns the first card in
     * the "specific_card" data and ignores cardId. The list returned is the parsed card's own
     * labels list. An empty list is returned when the data is empty or nothing matches.
     */
    public ArrayList<ObservationCardDetail> getItems(boolean spec, int cardId) {
        if (!spec) {
            String message = loadCommonJsonFile("cards");
            if (!TextUtils.isEmpty(message)) {
                ArrayList<ObservationCard> cards = DataParseUtils.getCardData(message);
                final int len = cards.size();
                // Linear search by id. The first card with a matching id wins.
                for (int i = 0; i < len; i++) {
                    ObservationCard card = cards.get(i);
                    if (card.id == cardId) {
                        return card.labels;
                    }
                }
            }
        } else {
            String message = loadCommonJsonFile("specific_card");
            if (!TextUtils.isEmpty(message)) {
                ArrayList<ObservationCard> cards = DataParseUtils.getSpecificCardData(message);
                if (cards != null && cards.size() > 0) {
                    ObservationCard card = cards.get(0);
                    return card.labels;
                }
            }
        }
        return new ArrayList<ObservationCardDetail>();
    }

    /**
     * The transaction is created on every click but only committed in the card and precision
     * cases.
     */
    @Override
    public void onClick(View v) {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        switch (v.getId()) {
        case R.id.btn_back:
            onBackPress();
            break;
        case R.id.btn_cancel:
            // The listener passed to the cancel alert ignores its result.
            showAlertPublication(from, new AlertListener() {

                @Override
                public void finish(boolean hasShared) {

                }
            });
            break;
        case R.id.btn_enregister:
            // Vérification required
            for (ObservationCardDetail item : listCard) {
                if (item.required == 1) {
                    boolean empty = false;
                    switch (item.type) {
                    case 10:
                        // Zero and negative numbers count as missing. For example, a required type
                        // 10 field with valueInt 0 blocks the save.
                        if (item.valueInt <= 0) {
                            empty = true;
                        }
                        break;
                    case 11:
                        if (item.valueReal <= 0) {
                            empty = true;
                        }
                        break;
                    case 20:
                    case 21:
                    case 22:
                        // Date and time fields count as missing when valueLong is 0 or less, which
                        // is the state a field keeps when no date was parsed.
                        if (item.valueLong <= 0) {
                            empty = true;
                        }
                        break;
                    default:
                        if (TextUtils.isEmpty(item.valueText)) {
                            empty = true;
                        }
                        break;
                    }
                    if (empty) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.observation_require, item.name), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                }
            }
            // Carries the category id, specific flag and animal into the JSON built from the card
            // fields.
            Observation obs = new Observation();
            obs.id = this.publicationFavorite.category_id;
            obs.search = this.publicationFavorite.specific;
            obs.animalId = this.publicationFavorite.animal;
            String json = DataParseUtils.getObservationJson(listCard, obs, this.publicationFavorite.specific, false);
            if (!TextUtils.isEmpty(json)) {
                try {
                    ArrayList<Receiver> listReceiver = this.publicationFavorite.receivers;
                    // Receivers are added only when the built JSON has a top-level "observation"
                    // object. For example, receiver ids 7 and 9 give
                    // "receivers":[{"receiver":7},{"receiver":9}].
                    if (listReceiver != null && listReceiver.size() > 0) {
                        JSONObject objParent = new JSONObject(json);
                        if (objParent.has("observation")) {
                            JSONObject objInner = objParent.getJSONObject("observation");
                            JSONArray arrayReceiver = new JSONArray();
                            for (int i = 0; i < listReceiver.size(); i++) {
                                Receiver item = listReceiver.get(i);
                                JSONObject receiver = new JSONObject();
                                receiver.put("receiver", item.id);
                                arrayReceiver.put(receiver);
                            }
                            objInner.put("receivers", arrayReceiver);
                            json = objParent.toString();
                        }
                    }
                    // The JSON is stored under "obser_value" even when there are no receivers. Any
                    // error in the block above skips the store.
                    PreferenceUtils.saveString("obser_value", json, mActivity);
                } catch (Exception ignored) {
                }
            }
            // The update task starts whether or not the JSON was stored. It runs on the thread
            // pool executor, so it can run alongside other tasks.
            new UpdatePublicationDoInBackground(mActivity, this.publication, new UpdatePublicationDoInBackground.UpdateListener() {

                @Override
                public void finish(final boolean isSuccess, final Publications post) {
                    if (post != null) {
                        // The observation returned by the server is copied into this.publication
                        // whenever a post comes back, even if isSuccess is false.
                        EditCardObservationFragment.this.publication.setObservation(post.getObservation());
                    }
                    if (isSuccess) {
                        showAlertEditPublication(new AlertListener() {

                            @Override
                            public void finish(boolean hasShared) {
                                // Pops entries from the top of the back stack down to the index
                                // returned for "EditListFragment". For example, with 5 entries and
                                // index 2, i runs over 4, 3 and 2, giving three pops.
                                int index = getIndex("EditListFragment");
                                FragmentManager manager = mActivity.getSupportFragmentManager();
                                for (int i = manager.getBackStackEntryCount() - 1; i >= index; i--) {
                                    manager.popBackStack();
                                }
                                ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
                                ((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
                                ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);
                            }
                        });
                    }
                }
            }, UpdatePublicationDoInBackground.OBSERVATION, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            break;
        case R.id.rl_fiche:
            // Builds an observation with the card id, specific flag and animal, and hands it to
            // the card picker together with publicationFavorite and the current listCard.
            Observation observation = new Observation();
            observation.cardId = this.publicationFavorite.category_id;
            observation.cardId = this.publicationFavorite.card_id;
            observation.search = this.publicationFavorite.specific;
            observation.animalId = this.publicationFavorite.animal;
            ft.addToBackStack("ChoixSpecCardsFragment");
            ft.replace(R.id.content_frame,
                    ChoixSpecCardsFragment.getInstance(null, this.publicationFavorite, observation, this.from,
                            this.publicationFavorite.specific == 1, this.listCard), "ChoixSpecCardsFragment").commit();
            break;
        case R.id.rl_precisions:
            ft.addToBackStack("ChoixSpecFragment1");
            // Opens the category picker with the same publicationFavorite.
            ft.replace(R.id.content_frame, ChoixSpecFragment1.getInstance(null, this.publicationFavorite, this.from), "ChoixSpecFragment1").commit();
            break;
        default:
            break;
        }
    }

    /**
     * Shows each card field as one row of "name" and value, rendered through the fav_obs string as
     * HTML. Rows without a value are highlighted.
     */
    public class FicheAdapter extends ArrayAdapter<ObservationCardDetail> {
        private Context context;
        private ArrayList<ObservationCardDetail> values;

        public FicheAdapter(Context context, ArrayList<ObservationCardDetail> values) {
            // The layout id -1 is never used, because getView inflates its own row layout.
            super(context, -1, values);
            this.context = context;
            // The list is kept by reference. getCount and getItem read this field rather than the
            // list held by ArrayAdapter.
            this.values = values;
        }

        @Override
        public ObservationCardDetail getItem(final int position) {
            // An out-of-range position returns null instead of throwing.
            if (position < 0 || position >= this.values.size()) {
                return null;
            }
            return this.values.get(position);
        }

        @Override
        public int getCount() {
            return this.values.size();
        }

        public void refill(final ArrayList<ObservationCardDetail> items) {
            // Copies the items, so later changes to the caller's list object do not show until the
            // next refill.
            this.values = new ArrayList<>(items);
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;
            // New rows inflate the layout and store a holder in the tag. Recycled rows reuse the
            // holder.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.publication_favoris_item, parent, false);
                holder = new ViewHolder();
                holder.content = (TextView) rowView.findViewById(R.id.txt_card);
                holder.line = rowView.findViewById(R.id.line);
                holder.content.setTypeface(helevita_regular);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            ObservationCardDetail item;
            item = this.values.get(position);
            if (item == null) {
                return rowView;
            }
            // The divider is hidden on the last row.
            if (position == this.getCount() - 1) {
                holder.line.setVisibility(View.GONE);
            }
            // A value is shown only when it is positive. For example, a type 10 field with
            // valueInt 0 shows an empty value and is highlighted.
            String value = "";
            switch (item.type) {
            case 10:
                if (item.valueInt > 0) {
                    value = String.valueOf(item.valueInt);
                }
                break;
            case 11:
                if (item.valueReal > 0) {
                    value = String.valueOf(item.valueReal);
                }
                break;
            case 20:
                if (item.valueLong > 0) {
                    value = DateUtils.longToStringDateTime("dd/MM/yyyy", item.valueLong);
                }
                break;
            case 21:
                if (item.valueLong > 0) {
                    value = DateUtils.getHour(item.valueLong);
                }
                break;
            case 22:
                if (item.valueLong > 0) {
                    value = DateUtils.longToStringDateTime("dd/MM/yyyy HH:mm", item.valueLong);
                }
                break;
            default:
                // Text types show valueText as it is. A null or empty text counts as empty in the
                // check below.
                value = item.valueText;
                break;
            }
            Spanned span = Html.fromHtml(mActivity.getString(R.string.fav_obs, item.name, value));
            holder.content.setText(span);

            // Vérification
            if (TextUtils.isEmpty(value)) {
                // Rows without a value get the card_empty color, the same color as the empty
                // precision row. The other rows are transparent.
                rowView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            } else {
                rowView.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
            }
            return rowView;
        }

        /**
         * Caches the text and divider views of a row so that they are not looked up again when the
         * row is recycled.
         */
        class ViewHolder {
            TextView content;
            View line;
        }
    }
}
