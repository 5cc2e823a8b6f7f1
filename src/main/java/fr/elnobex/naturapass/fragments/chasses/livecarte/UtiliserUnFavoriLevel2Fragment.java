/*
 * Shows one saved favorite as a pre-filled publication form, lets the user change its legend and
 * color, category, observation card fields and sharing, and on save copies the choices into
 * preferences before opening a publication screen. onCreate loads the favorite from FavoriteDB by
 * id; if it is missing, onCreateView refreshes the favorites cache in the background and reads the
 * database again. displayData fills every section once, and onResume later redraws single sections
 * when one-shot preference flags such as fav_color_change or fav_observation_change are set,
 * removing each flag as it is read. The same publicationFavorite object, together with listCard
 * (the card's field definitions with values filled from the favorite's attachments), is handed to
 * the child screens opened from onClick. Each section is painted with colorItem when it holds a
 * value and with unSlectedColor when it is empty; both colors depend on the origin screen given in
 * from.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.ColorItem;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.ObservationCard;
import fr.elnobex.naturapass.bean.ObservationCardDetail;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Receiver;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.ColorDB;
import fr.elnobex.naturapass.database.FavoriteDB;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.dialogs.LegendColorDialog;
import fr.elnobex.naturapass.fragments.pubication.PublicationFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the click listener for its own rows and save button; onClick tells them apart by
 * view id.
 */
public class UtiliserUnFavoriLevel2Fragment extends BaseSignalerQuoiFragment implements View.OnClickListener {

    public final static String NAME = "UtiliserUnFavoriLevel2Fragment";

    /**
     * Origin screen; it picks the color palette in onCreateView and decides which publication
     * screen opens after saving.
     */
    private int from = NPConstants.FROM_MUR;
    /**
     * Database key of the favorite; it is set to -1 when the fragment has no arguments.
     */
    private int favoriteId;

    /**
     * The favorite being used; null until it is found in FavoriteDB, either in onCreate or after
     * the background cache refresh in onCreateView.
     */
    private PublicationFavorite publicationFavorite;

    private RelativeLayout btnSuivant;
    private LinearLayout llMainLayout;
    private RelativeLayout rl_legender;
    private RelativeLayout rl_couleur;
    private RelativeLayout rl_fiche;
    private RelativeLayout rl_partage;
    private RelativeLayout rl_precisions;
    private RelativeLayout rl_bottom;
    private RelativeLayout sub_rl_precisions;
    private View vColor;
    private TextView txt_legende_value;
    private TextView txt_precisions_value;
    private TextView txt_partage_value;
    private ExpandableHeightListView ll_fiche_value;
    private ImageView imgArrowObservation;
    private TextView tvTitle;
    private TextView detail_text;

    private TextView tvLegender;
    private TextView tvCouleur;
    private TextView tvPrecisions;
    private TextView tvFiche;
    private TextView tvPartage;

    private FavoriteDB db;
    private ColorDB colorDB;
    private GroupDB groupDB;
    private HuntDB huntDB;

    private FicheAdapter adapter;

    /**
     * Card id taken from the favorite; it stays -1 until a favorite with a category is displayed.
     */
    private int cardId = -1;
    /**
     * Field definitions of the favorite's observation card, with values copied in from its
     * attachments; null until displayData or onResume builds it, and the list click handler
     * indexes into it by row position.
     */
    private ArrayList<ObservationCardDetail> listCard;

    /**
     * Ids parsed from shareUsers, joined with ", "; displayShareValue rebuilds it and the save
     * button stores it under publication_person_ids.
     */
    private String sharePersonIds = "";
    /**
     * Background for sections that hold no value; it stays 0 until onCreateView chooses it from
     * the origin screen.
     */
    private int unSlectedColor = 0;
    /**
     * Background for sections that hold a value; set in onCreateView and read by every redraw and
     * by the adapter rows.
     */
    private int colorItem = 0;

    /**
     * The bundle keys "from" and "favorite" must match the ones read in onCreate and written in
     * onSaveInstanceState.
     */
    public static UtiliserUnFavoriLevel2Fragment getInstance(int favoriteId, int from) {
        final Bundle args = new Bundle();
        args.putInt("from", from);
        args.putInt("favorite", favoriteId);
        UtiliserUnFavoriLevel2Fragment fragment = new UtiliserUnFavoriLevel2Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments, so after recreation the fragment
        // reopens the favorite it was showing.
        if (savedInstanceState != null) {
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            favoriteId = savedInstanceState.getInt("favorite");
        } else {
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            favoriteId = getArguments() != null ? getArguments().getInt("favorite") : -1;
        }

        // All four database helpers are fetched before the lookup, because the other methods read
        // them without further checks.
        db = FavoriteDB.getInstance();
        colorDB = ColorDB.getInstance();
        groupDB = GroupDB.getInstance();
        huntDB = HuntDB.getInstance();
        // The views do not exist yet, so nothing is drawn here; onCreateView decides between
        // showing this result and refreshing the cache when it is null.
        publicationFavorite = db.get(favoriteId);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the two ids are stored; after recreation onCreate reloads the favorite from the
        // database rather than keeping the in-memory object.
        outState.putInt("from", from);
        outState.putInt("favorite", favoriteId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each flag block reads its flag and removes it straight away, so a section is redrawn
        // once per change, not on every resume; these blocks read publicationFavorite and the
        // views without null checks.
        if (PreferenceUtils.getBoolean("fav_legende_change", false, mActivity)) {
            PreferenceUtils.remove("fav_legende_change", mActivity);
            // A non-empty legend gets the filled color and its text; an empty one only turns the
            // row to the unselected color, leaving any earlier text in place.
            if (!TextUtils.isEmpty(publicationFavorite.legend)) {
                rl_legender.setBackgroundColor(colorItem);
                txt_legende_value.setText(publicationFavorite.legend);
            } else {
                rl_legender.setBackgroundColor(unSlectedColor);
            }
        }

        if (PreferenceUtils.getBoolean("fav_color_change", false, mActivity)) {
            PreferenceUtils.remove("fav_color_change", mActivity);
            // Stored colors hold hex digits without a leading "#", so one is prepended before
            // parsing, e.g. "3366CC" becomes "#3366CC"; an unknown color id marks the row as
            // unselected.
            ColorItem item = colorDB.get(publicationFavorite.color);
            if (item != null) {
                vColor.setBackgroundColor(Color.parseColor("#" + item.color));
                rl_couleur.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
            } else {
                rl_couleur.setBackgroundColor(unSlectedColor);
            }
        }

        if (PreferenceUtils.getBoolean("fav_partage_change", false, mActivity)) {
            PreferenceUtils.remove("fav_partage_change", mActivity);
            // Rebuilds the sharing summary and sharePersonIds from the favorite's current share
            // fields.
            displayShareValue();
        }

        if (PreferenceUtils.getBoolean("fav_observation_change", false, mActivity)) {
            PreferenceUtils.remove("fav_observation_change", mActivity);

            // With a category chosen, its tree text is shown, the arrow hidden, and the card
            // section hidden until it is rebuilt below.
            if (!TextUtils.isEmpty(publicationFavorite.category_tree)) {
                txt_precisions_value.setText(publicationFavorite.category_tree);
                txt_precisions_value.setVisibility(View.VISIBLE);
                rl_precisions.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
                sub_rl_precisions.setBackgroundColor(colorItem);
                imgArrowObservation.setVisibility(View.GONE);
                rl_fiche.setVisibility(View.GONE);
                ll_fiche_value.setVisibility(View.GONE);
                // A card is rebuilt when the favorite names a positive card id or uses the
                // specific mode, in which getItems ignores the id and takes the first specific
                // card.
                if (publicationFavorite.card_id > 0 || publicationFavorite.specific == 1) {
                    cardId = publicationFavorite.card_id;
                    listCard = getItems(publicationFavorite.specific == 1, cardId);
                    String attachments = publicationFavorite.attachments;
                    if (!TextUtils.isEmpty(attachments)) {
                        try {
                            // Attachments are a JSON array of objects with a "label" and either
                            // "value" or "values"; each card field is matched against them by
                            // label, ignoring case.
                            JSONArray arr = new JSONArray(attachments);
                            if (arr.length() > 0) {
                                for (ObservationCardDetail detail : listCard) {
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject jsonObject = arr.getJSONObject(i);
                                        if (jsonObject.has("label")) {
                                            String label = jsonObject.getString("label");
                                            if (detail.name.equalsIgnoreCase(label)) {
                                                // The field type decides how the text value is
                                                // stored: 10 is parsed as an int, 11 as a double, 20
                                                // as a dd/MM/yyyy date, 21 as a time of day, 22 as a
                                                // dd/MM/yyyy HH:mm date-time, and the remaining
                                                // types keep the text.
                                                switch (detail.type) {
                                                    case 10:
                                                        if (jsonObject.has("value")) {
                                                            String value = jsonObject.getString("value");

                                                            try {
                                                                // A value that is not a valid integer leaves
                                                                // valueInt as it was, and the row then shows no
                                                                // value if that is zero or less.
                                                                detail.valueInt = Integer.parseInt(value);
                                                            } catch (NumberFormatException e) {

                                                            }
                                                        }

                                                        break;
                                                    case 11:
                                                        if (jsonObject.has("value")) {
                                                            String value = jsonObject.getString("value");

                                                            try {
                                                                detail.valueReal = Double.parseDouble(value);
                                                            } catch (NumberFormatException e) {
                                                            }
                                                        }
                                                        break;
                                                    case 20:
                                                        if (jsonObject.has("value")) {
                                                            String dateString = jsonObject.getString("value");
                                                            // The date string becomes a long through DateUtils
                                                            // using the same pattern the adapter uses to print
                                                            // it back.
                                                            detail.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy", dateString);
                                                        }
                                                        break;
                                                    case 21:
                                                        if (jsonObject.has("value")) {
                                                            String strTime = jsonObject.getString("value");
                                                            if (!TextUtils.isEmpty(strTime)) {
                                                                detail.valueLong = DateUtils.getHourInMillis(strTime);
                                                            }
                                                        }
                                                        break;
                                                    case 22:
                                                        if (jsonObject.has("value")) {
                                                            String strDatetime = jsonObject.getString("value");
                                                            if (!TextUtils.isEmpty(strDatetime)) {
                                                                detail.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy HH:mm", strDatetime);
                                                            }
                                                        }
                                                        break;

                                                    case 30:
                                                    case 31:
                                                    case 32:
                                                    case 40:
                                                    case 50:
                                                        // Types 30, 31, 32, 40 and 50 accept a "values"
                                                        // array, whose entries are appended to valueText
                                                        // separated by ";", e.g. ["a","b","c"] gives "a;b;c"
                                                        // when valueText starts empty; otherwise a single
                                                        // "value" replaces the text.
                                                        if (jsonObject.has("values")) {
                                                            JSONArray arrValue = jsonObject.getJSONArray("values");
                                                            int len = arrValue.length();
                                                            for (int j = 0; j < len; j++) {
                                                                detail.valueText += arrValue.getString(j);
                                                                if (j < len - 1) {
                                                                    detail.valueText += ";";
                                                                }
                                                            }
                                                        } else {
                                                            if (jsonObject.has("value")) {
                                                                detail.valueText = jsonObject.getString("value");
                                                            }

                                                        }
                                                        break;
                                                    default:
                                                        if (jsonObject.has("value")) {
                                                            detail.valueText = jsonObject.getString("value");
                                                        }
                                                        break;
                                                }
                                                // Leaves the attachment loop after the first
                                                // matching label, so a later attachment with the
                                                // same label is ignored for this field.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.d(getClass().getName(), "", e);
                        }

                        // An existing adapter is refilled rather than replaced, so the list keeps
                        // the adapter it was given earlier.
                        if (listCard != null && listCard.size() > 0) {
                            if (adapter == null) {
                                adapter = new FicheAdapter(mActivity, listCard);
                                ll_fiche_value.setAdapter(adapter);
                            } else {
                                adapter.refill(listCard);
                            }
                            rl_fiche.setVisibility(View.VISIBLE);
                            ll_fiche_value.setVisibility(View.VISIBLE);
                            rl_fiche.setBackgroundColor(colorItem);
                        }
                    } else {
                        // Without attachments the card fields are listed with whatever values they
                        // already carry.
                        if (listCard != null && listCard.size() > 0) {
                            if (adapter == null) {
                                adapter = new FicheAdapter(mActivity, listCard);
                                ll_fiche_value.setAdapter(adapter);
                            } else {
                                adapter.refill(listCard);
                            }
                            rl_fiche.setVisibility(View.VISIBLE);
                            ll_fiche_value.setVisibility(View.VISIBLE);
                            rl_fiche.setBackgroundColor(colorItem);
                        }
                    }
                }
            } else {
                // With no category the value text is hidden and the arrow shown, inviting a
                // choice; the card section is not changed here.
                txt_precisions_value.setVisibility(View.GONE);
                imgArrowObservation.setVisibility(View.VISIBLE);
                sub_rl_precisions.setBackgroundColor(unSlectedColor);
            }

        }

        // Rebinds the list so that every row is drawn again from the current listCard entries.
        if (PreferenceUtils.getBoolean("fav_card_change", false, mActivity)) {
            PreferenceUtils.remove("fav_card_change", mActivity);
            if (adapter == null) {
                adapter = new FicheAdapter(mActivity, listCard);
                ll_fiche_value.setAdapter(adapter);
            } else {
                adapter.refill(listCard);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The main layout is hidden until displayData finishes, so half-filled sections are not
        // seen while the favorite may still be loading.
        View llView = inflater.inflate(R.layout.utiliser_un_favori_level2_layout, container, false);
        detail_text = (TextView) llView.findViewById(R.id.detail_text);
        rl_bottom = (RelativeLayout) llView.findViewById(R.id.rl_bottom);
        sub_rl_precisions = (RelativeLayout) llView.findViewById(R.id.sub_rl_precisions);
        tvLegender = (TextView) llView.findViewById(R.id.txt_legende);
        tvCouleur = (TextView) llView.findViewById(R.id.txt_color);
        tvPrecisions = (TextView) llView.findViewById(R.id.txt_precisions);
        tvFiche = (TextView) llView.findViewById(R.id.txt_fiche);
        tvPartage = (TextView) llView.findViewById(R.id.txt_partage);

        txt_legende_value = (TextView) llView.findViewById(R.id.txt_legende_value);
        txt_precisions_value = (TextView) llView.findViewById(R.id.txt_precisions_value);
        txt_partage_value = (TextView) llView.findViewById(R.id.txt_partage_value);

        btnBack = (RelativeLayout) llView.findViewById(R.id.btn_back);
        btnSuivant = (RelativeLayout) llView.findViewById(R.id.btn_enregister);

        rl_legender = (RelativeLayout) llView.findViewById(R.id.rl_legende);
        rl_couleur = (RelativeLayout) llView.findViewById(R.id.rl_color);
        rl_fiche = (RelativeLayout) llView.findViewById(R.id.rl_fiche);
        rl_partage = (RelativeLayout) llView.findViewById(R.id.rl_partage);
        rl_precisions = (RelativeLayout) llView.findViewById(R.id.rl_precisions);
        vColor = llView.findViewById(R.id.txt_color_value);
        ll_fiche_value = (ExpandableHeightListView) llView.findViewById(R.id.lst_fiche_value);
        tvTitle = (TextView) llView.findViewById(R.id.pub_un_msg);
        imgArrowObservation = (ImageView) llView.findViewById(R.id.arrow_precision);
        llMainLayout = (LinearLayout) llView.findViewById(R.id.ll_main_layout);
        llMainLayout.setVisibility(View.GONE);
        ll_fiche_value.setExpanded(true);

        btnSuivant.setOnClickListener(this);
        rl_legender.setOnClickListener(this);
        rl_couleur.setOnClickListener(this);
        rl_fiche.setOnClickListener(this);
        rl_partage.setOnClickListener(this);
        // The clicked position indexes listCard directly, so the adapter must show the rows in the
        // same order as listCard; the editor receives the favorite, that field and the origin.
        ll_fiche_value.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack("EditCardValueFragment");
                transaction.replace(R.id.content_frame, EditCardValueFragment.getInstance(publicationFavorite, listCard.get(position), from), "EditCardValueFragment").commit();
            }
        });

        setupViews(llView, true);
        tvLegender.setTypeface(helevita_bold);
        tvCouleur.setTypeface(helevita_bold);
        tvPrecisions.setTypeface(helevita_bold);
        tvFiche.setTypeface(helevita_bold);
        tvPartage.setTypeface(helevita_bold);
        tvTitle.setTypeface(helevita_bold);
        detail_text.setTypeface(helevita_italic);

        // Picks the palette from the origin: colorItem for filled sections and unSlectedColor for
        // empty ones; this must run before displayData, which reads both.
        switch (from) {
            case NPConstants.FROM_MUR:
                int bottomColor = ContextCompat.getColor(mActivity, R.color.publication_bottom_bg);
                setupHeaderControl(llView, getString(R.string.utiliser_un_favoris), from);
                llView.setBackgroundColor(bottomColor);
                colorItem = ContextCompat.getColor(mActivity, R.color.publication_bg);
                rl_legender.setBackgroundColor(colorItem);
                rl_couleur.setBackgroundColor(colorItem);
                rl_fiche.setBackgroundColor(colorItem);
                rl_partage.setBackgroundColor(colorItem);
                rl_precisions.setBackgroundColor(colorItem);
                sub_rl_precisions.setBackgroundColor(colorItem);
                btnSuivant.setBackgroundResource(R.drawable.newpub_bg_publier);
                rl_bottom.setBackgroundColor(colorItem);
                unSlectedColor = ContextCompat.getColor(mActivity, R.color.publication_color);
                break;
            // The map and sentinel origins share one palette and the map-style save button.
            case NPConstants.FROM_MAP:
            case NPConstants.FROM_SENTINELLE:
                int bottomMapColor = ContextCompat.getColor(mActivity, R.color.map_form_bottom);
                setupHeaderControl(llView, getString(R.string.utiliser_un_favoris), from);
                llView.setBackgroundColor(bottomMapColor);
                colorItem = ContextCompat.getColor(mActivity, R.color.map_top_bar_bg);
                rl_legender.setBackgroundColor(colorItem);
                rl_couleur.setBackgroundColor(colorItem);
                rl_fiche.setBackgroundColor(colorItem);
                rl_partage.setBackgroundColor(colorItem);
                rl_precisions.setBackgroundColor(colorItem);
                sub_rl_precisions.setBackgroundColor(colorItem);
                btnSuivant.setBackgroundResource(R.drawable.map_valider_bg);
                rl_bottom.setBackgroundColor(bottomMapColor);
                unSlectedColor = ContextCompat.getColor(mActivity, R.color.favoris_gray_item);
                break;
            // Any other origin keeps the layout's own section backgrounds and uses the header
            // setup without an origin argument.
            default:
                int top = ContextCompat.getColor(mActivity, R.color.agenda_bg_top);
                setupHeaderControl(llView, getString(R.string.utiliser_un_favoris));
                colorItem = top;
                unSlectedColor = ContextCompat.getColor(mActivity, R.color.favoris_gray_item);
                break;
        }

        // A favorite found in onCreate is shown at once; otherwise the favorites cache is
        // refreshed in the background when the device is online.
        if (publicationFavorite != null) {
            displayData();
        } else {

            if (ConnectivityUtils.isConnected(mActivity)) {
                showProgressDialog(true);
                // When the refresh finishes the database is read again; if the favorite is still
                // missing, or the refresh fails, the screen is closed.
                GetCacheDataInBackground cacheInBackground = new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.FAVORITE, new GetCacheDataInBackground.GetDataListener() {

                    @Override
                    public void onFailed(String error) {
                        showProgressDialog(false);
                        onBackPress();
                    }

                    @Override
                    public void onCompleted(int maxPage, int pageFetched) {
                        showProgressDialog(false);
                        publicationFavorite = db.get(favoriteId);
                        if (publicationFavorite != null) {
                            displayData();
                        } else {
                            onBackPress();
                        }
                    }
                });
                cacheInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                showToastNoNetwork();
                onBackPress();
            }
        }
        return llView;

    }


    /**
     * Reads the common "new_tree" JSON, finds the favorite's category in it and copies that
     * category's receivers (id and, when present, name) into publicationFavorite.receivers; the
     * save button later adds their ids to the observation JSON.
     */
    public void loadReceivers() {
        try {
            String categoryJson = loadCommonJsonFile("new_tree");
            if (!TextUtils.isEmpty(categoryJson)) {
                JSONObject category = findCategory(categoryJson);
                if (category != null) {
                    if (category.has("receivers")) {
                        Object objectReceivers = category.get("receivers");
                        // Only a JSON array is read; any other type under "receivers", a missing
                        // category or any exception leaves the favorite's receivers as they were.
                        if (objectReceivers instanceof JSONArray) {
                            JSONArray arrReceivers = category.getJSONArray("receivers");
                            ArrayList<Receiver> receivers = new ArrayList<>();
                            for (int i = 0; i < arrReceivers.length(); i++) {
                                JSONObject jsonObject = arrReceivers.getJSONObject(i);
                                Receiver receiver = new Receiver();
                                if (jsonObject.has("id"))
                                    receiver.id = jsonObject.getInt("id");
                                if (jsonObject.has("name"))
                                    receiver.name = jsonObject.getString("name");
                                receivers.add(receiver);
                            }
                            publicationFavorite.receivers = receivers;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Looks for the category whose id equals the favorite's category_id. Each element is checked,
     * then its "children" are searched before moving on to the next sibling; null when none match.
     */
    public JSONObject findCategory(String input) {
        JSONObject category = null;
        try {
            JSONArray arr = new JSONArray(input);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject categoryJson = arr.getJSONObject(i);
                if (categoryJson.has("id") && categoryJson.getInt("id") == publicationFavorite.category_id) {
                    category = categoryJson;
                    break;
                }

                if (!categoryJson.has("children")) {
                    continue;
                }
                Object objChildren = categoryJson.get("children");
                if (objChildren instanceof JSONArray) {
                    // The children array is turned back into text so the same method can parse and
                    // search it; a JSONException at any level ends the search at that level and
                    // returns what was found there, which is null unless a match came first.
                    category = findCategory(objChildren.toString());
                    if (category != null) {
                        break;
                    }
                }
            }
        } catch (JSONException e) {
        }

        return category;
    }

    /**
     * Removes from the favorite every group and hunt id that is not in the local GroupDB or
     * HuntDB, and stores the remaining ids without brackets, e.g. groups "[3,7]" with local groups
     * 3 and 5 becomes "3".
     */
    public void checkExisted() {
        try {
            ArrayList<MesGroupItem> data = groupDB.get(true);
            ArrayList<String> listGroups = new ArrayList<>();
            for (MesGroupItem group : data) {
                listGroups.add(String.valueOf(group.getGroupID()));
            }
            if (!TextUtils.isEmpty(publicationFavorite.groups)) {
                // Brackets are stripped and the text split on commas; each piece must equal
                // String.valueOf of a local id exactly to be kept.
                String[] gids = publicationFavorite.groups.replaceAll("\\[|\\]", "").split(",");

                if (gids != null && gids.length > 0) {
                    String out = "";
                    for (String id : gids) {
                        if (listGroups.contains(id)) {
                            if (!TextUtils.isEmpty(out)) {
                                out += "," + id;
                            } else {
                                out = id;
                            }
                        }
                    }

                    // When no id is kept the field becomes an empty string, so the share summary
                    // and the save button then skip groups.
                    publicationFavorite.groups = out;
                }
            }


            ArrayList<MesLounges> dataHunts = huntDB.get();
            ArrayList<String> listHunts = new ArrayList<>();
            for (MesLounges hunt : dataHunts) {
                listHunts.add(String.valueOf(hunt.getLoungeId()));
            }
            // Hunts are pruned the same way against the lounge ids held in HuntDB.
            if (!TextUtils.isEmpty(publicationFavorite.hunts)) {
                String[] lids = publicationFavorite.hunts.replaceAll("\\[|\\]", "").split(",");

                if (lids != null && lids.length > 0) {
                    String out = "";
                    for (String id : lids) {
                        if (listHunts.contains(id)) {
                            if (!TextUtils.isEmpty(out)) {
                                out += "," + id;
                            } else {
                                out = id;
                            }
                        }
                    }

                    publicationFavorite.hunts = out;
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Runs checkExisted first so the share summary only names groups and hunts still known
     * locally, then copies legend, color and share level into the application's shared
     * Publications object, creating one if absent, and fills each section.
     */
    public void displayData() {
        checkExisted();
        NaturapassApplication app = ((NaturapassApplication) mActivity.getApplicationContext());
        Publications pub = app.getPublications();
        try {
            if (pub == null) {
                pub = new Publications();
            }

            pub.setLegend(publicationFavorite.legend);
            ColorItem item = colorDB.get(publicationFavorite.color);

            pub.setColor(item);
            // The share level is an int on the favorite but is stored as text on the Publications
            // object.
            pub.setShare(String.valueOf(publicationFavorite.share));

            app.setPublications(pub);

            if (!TextUtils.isEmpty(publicationFavorite.legend)) {
                txt_legende_value.setText(publicationFavorite.legend);
                rl_legender.setBackgroundColor(colorItem);
            } else {
                rl_legender.setBackgroundColor(unSlectedColor);
            }

            // Unlike the onResume color refresh, a known color here gives the color row the filled
            // background.
            if (item != null) {
                vColor.setBackgroundColor(Color.parseColor("#" + item.color));
                rl_couleur.setBackgroundColor(colorItem);
            } else {
                rl_couleur.setBackgroundColor(unSlectedColor);
            }

            displayShareValue();

            if (TextUtils.isEmpty(publicationFavorite.category_tree)) {
                rl_fiche.setVisibility(View.GONE);
                ll_fiche_value.setVisibility(View.GONE);
                txt_precisions_value.setVisibility(View.GONE);
                imgArrowObservation.setVisibility(View.VISIBLE);
                // The category row is only made clickable when the favorite has no category; with
                // a category set, tapping that row does nothing.
                rl_precisions.setOnClickListener(this);
                sub_rl_precisions.setBackgroundColor(unSlectedColor);
            } else {
                sub_rl_precisions.setBackgroundColor(colorItem);
                txt_precisions_value.setText(publicationFavorite.category_tree);

                // The card is always rebuilt when a category exists, using the specific card when
                // specific equals 1 and otherwise the card matching card_id.
                cardId = publicationFavorite.card_id;

                listCard = getItems(publicationFavorite.specific == 1, cardId);
                String attachments = publicationFavorite.attachments;
                // The card section starts hidden and is only shown below when the card has at
                // least one field.
                rl_fiche.setVisibility(View.GONE);
                ll_fiche_value.setVisibility(View.GONE);
                imgArrowObservation.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(attachments)) {
                    try {
                        JSONArray arr = new JSONArray(attachments);
                        if (arr.length() > 0) {
                            for (ObservationCardDetail detail : listCard) {
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject jsonObject = arr.getJSONObject(i);
                                    if (jsonObject.has("label")) {
                                        String label = jsonObject.getString("label");
                                        // Labels may hold XML entities such as "&amp;", so they
                                        // are unescaped before being compared with the field name.
                                        label = StringEscapeUtils.unescapeXml(label);
                                        if (detail.name.equalsIgnoreCase(label)) {
                                            switch (detail.type) {
                                                case 10:
                                                    if (jsonObject.has("value")) {
                                                        String value = jsonObject.getString("value");

                                                        try {
                                                            detail.valueInt = Integer.parseInt(value);
                                                        } catch (NumberFormatException e) {
                                                        }
                                                    }

                                                    break;
                                                case 11:
                                                    if (jsonObject.has("value")) {
                                                        String value = jsonObject.getString("value");

                                                        try {
                                                            detail.valueReal = Double.parseDouble(value);
                                                        } catch (NumberFormatException e) {
                                                        }
                                                    }
                                                    break;
                                                case 20:
                                                    if (jsonObject.has("value")) {
                                                        String dateString = jsonObject.getString("value");
                                                        detail.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy", dateString);
                                                    }
                                                    break;
                                                case 21:
                                                    if (jsonObject.has("value")) {
                                                        String strTime = jsonObject.getString("value");
                                                        if (!TextUtils.isEmpty(strTime)) {
                                                            detail.valueLong = DateUtils.getHourInMillis(strTime);
                                                        }
                                                    }
                                                    break;
                                                case 22:
                                                    if (jsonObject.has("value")) {
                                                        String strDatetime = jsonObject.getString("value");
                                                        if (!TextUtils.isEmpty(strDatetime)) {
                                                            detail.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy HH:mm", strDatetime);
                                                        }
                                                    }
                                                    break;

                                                case 30:
                                                case 31:
                                                case 32:
                                                case 40:
                                                case 50:
                                                    if (jsonObject.has("values")) {
                                                        JSONArray arrValue = jsonObject.getJSONArray("values");
                                                        int len = arrValue.length();
                                                        for (int j = 0; j < len; j++) {
                                                            detail.valueText += arrValue.getString(j);
                                                            if (j < len - 1) {
                                                                detail.valueText += ";";
                                                            }
                                                        }
                                                    } else {
                                                        if (jsonObject.has("value")) {
                                                            detail.valueText = jsonObject.getString("value");
                                                        }

                                                    }
                                                    break;
                                                default:
                                                    if (jsonObject.has("value")) {
                                                        detail.valueText = jsonObject.getString("value");
                                                    }
                                                    break;
                                            }
                                            // Stops at the first attachment whose label matches,
                                            // so each field takes its value from one attachment.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.d(getClass().getName(), "", e);
                    }


                    // A new adapter is created each time this runs, replacing any earlier one.
                    if (listCard != null && listCard.size() > 0) {
                        adapter = new FicheAdapter(mActivity, listCard);
                        ll_fiche_value.setAdapter(adapter);
                        rl_fiche.setVisibility(View.VISIBLE);
                        ll_fiche_value.setVisibility(View.VISIBLE);
                        rl_fiche.setBackgroundColor(colorItem);
                    }
                } else {
                    if (listCard != null && listCard.size() > 0) {
                        adapter = new FicheAdapter(mActivity, listCard);
                        ll_fiche_value.setAdapter(adapter);
                        rl_fiche.setVisibility(View.VISIBLE);
                        ll_fiche_value.setVisibility(View.VISIBLE);
                        rl_fiche.setBackgroundColor(colorItem);
                    }
                }

            }

        } catch (Exception e) {
            Logger.d(getClass().getName(), "", e);
        }
        llMainLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Builds the sharing summary: a share-level label, then people, groups and hunts, each
     * prefixed with " - " and its caption; the result is rendered as HTML and decides the
     * section's background color.
     */
    private void displayShareValue() {
        StringBuilder builder = new StringBuilder();

        String[] shareoptions = mActivity.getResources().getStringArray(R.array.publication_share_display);
        String share = String.valueOf(publicationFavorite.share);

        // Share levels 0, 1 and 3 map to entries 0, 1 and 2 of the publication_share_display
        // array; any other level adds no label.
        if (share.equals("0")) {
            builder.append(shareoptions[0]);
        } else if (share.equals("1")) {
            builder.append(shareoptions[1]);
        } else if (share.equals("3")) {
            builder.append(shareoptions[2]);
        }

        if (!TextUtils.isEmpty(publicationFavorite.shareUsers)) {
            // Each non-empty entry is read as id_name, the id being the text before the first
            // underscore and the name the rest, e.g. "[12_a,34_b]" gives sharePersonIds "12, 34"
            // and the names "a, b".
            String[] pids = publicationFavorite.shareUsers.replaceAll("\\[|\\]", "").split(",");

            if (pids != null && pids.length > 0) {
                String out = "";
                sharePersonIds = "";

                for (String s : pids) {
                    if (!TextUtils.isEmpty(s)) {
                        int index = s.indexOf("_");

                        String str = s.substring(index + 1, s.length());

                        String sid = s.substring(0, index);
                        if (TextUtils.isEmpty(sharePersonIds)) {
                            sharePersonIds = sid;
                        } else {
                            sharePersonIds += ", " + sid;
                        }

                        if (!TextUtils.isEmpty(out)) {
                            out += ", " + str;
                        } else {
                            out = str;
                        }
                    }
                }

                if (!TextUtils.isEmpty(out)) {
                    builder.append(" - " + mActivity.getString(R.string.fav_people) + " ");

                    builder.append(out);
                }
            }
        } else {
            // With no shared people the id list is cleared so that the save button stores no
            // person ids.
            sharePersonIds = "";
        }

        if (!TextUtils.isEmpty(publicationFavorite.groups)) {
            String[] gids = publicationFavorite.groups.replaceAll("\\[|\\]", "").split(",");

            if (gids != null && gids.length > 0) {
                String out = "";

                for (String id : gids) {
                    if (!TextUtils.isEmpty(id)) {
                        // Group ids must be numeric; an id with no matching local group is
                        // skipped, and when no group matches no group caption is added.
                        MesGroupItem item = groupDB.get(Integer.parseInt(id));

                        if (item != null) {
                            if (TextUtils.isEmpty(out)) {
                                out = item.getGroupName();
                            } else {
                                out += ", " + item.getGroupName();
                            }
                        }
                    }
                }

                if (!TextUtils.isEmpty(out)) {
                    builder.append(" - " + mActivity.getString(R.string.fav_groupe) + " ");

                    builder.append(out);
                }
            }
        }

        if (!TextUtils.isEmpty(publicationFavorite.hunts)) {
            String[] lids = publicationFavorite.hunts.replaceAll("\\[|\\]", "").split(",");
            if (lids != null && lids.length > 0) {
                String out = "";

                for (String id : lids) {
                    if (!TextUtils.isEmpty(id)) {
                        // Hunt ids are resolved to lounge names the same way as groups.
                        MesLounges item = huntDB.get(Integer.parseInt(id));

                        if (item != null) {
                            if (TextUtils.isEmpty(out)) {
                                out = item.getLoungeName();
                            } else {
                                out += ", " + item.getLoungeName();
                            }
                        }
                    }
                }

                if (!TextUtils.isEmpty(out)) {
                    builder.append(" - " + mActivity.getString(R.string.fav_chasse) + " ");

                    builder.append(out);
                }
            }
        }

        // Display
        if (!TextUtils.isEmpty(builder.toString())) {
            Spanned content = Html.fromHtml(CommonMethods.unescapeText(builder.toString()));

            txt_partage_value.setText(content);


            rl_partage.setBackgroundColor(colorItem);
        } else {
            rl_partage.setBackgroundColor(unSlectedColor);
        }


    }


    /**
     * Returns the labels list of the matching card from the common "cards" JSON, or in specific
     * mode the labels of the first card in "specific_card" whatever cardid is; when nothing
     * matches or a file is empty the result is an empty list.
     */
    public ArrayList<ObservationCardDetail> getItems(boolean isSpecificMode, int cardid) {
        ArrayList<ObservationCardDetail> items = new ArrayList<>();
        if (!isSpecificMode) {
            String cardJsonString = loadCommonJsonFile("cards");
            if (!TextUtils.isEmpty(cardJsonString)) {
                ArrayList<ObservationCard> cards = DataParseUtils.getCardData(cardJsonString);
                for (ObservationCard card : cards) {
                    if (card.id == cardid) {
                        items = card.labels;
                        break;
                    }

                }
            }
        } else {
            String specificcard = loadCommonJsonFile("specific_card");
            if (!TextUtils.isEmpty(specificcard)) {
                ArrayList<ObservationCard> listCards = DataParseUtils.getSpecificCardData(specificcard);
                if (listCards != null && listCards.size() > 0) {
                    ObservationCard card = listCards.get(0);
                    items = card.labels;
                }
            }
        }


        return items;
    }


    /**
     * Draws one row per card field, formatting the stored value by field type, and gives rows
     * without a value the unselected background.
     */
    public class FicheAdapter extends ArrayAdapter<ObservationCardDetail> {
        private final Context context;
        private ArrayList<ObservationCardDetail> values;

        public FicheAdapter(Context context, ArrayList<ObservationCardDetail> values) {
            // The resource id is -1 because getView inflates its own row layout.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return this.values.size();
        }

        /**
         * Copies the given list into a new list, so later additions or removals in listCard reach
         * the adapter only through another refill; the field objects themselves are shared.
         */
        public void refill(ArrayList<ObservationCardDetail> data) {
            this.values = new ArrayList<ObservationCardDetail>(data);
            notifyDataSetChanged();
        }

        /**
         * Holds the row's views in the row's tag so that recycled rows skip the view lookups.
         */
        class ViewHolder {
            TextView content;
            View line;
        }

        @Override
        public View getView(int position, View mView, ViewGroup parent) {
            View rowView = mView;
            ViewHolder holder;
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


            ObservationCardDetail item = values.get(position);
            // A null entry returns the row unchanged.
            if (item == null) {
                return rowView;
            }

            // The last row hides its divider line.
            if (position == getCount() - 1) {
                holder.line.setVisibility(View.GONE);
            }
            String strValue = "";
            switch (item.type) {
                case 10:
                    // Zero or negative numbers count as no value, e.g. valueInt 0 shows an empty
                    // value and the row gets the unselected color.
                    if (item.valueInt > 0) {
                        strValue = String.valueOf(item.valueInt);
                    }
                    break;
                case 11:
                    if (item.valueReal > 0) {
                        strValue = String.valueOf(item.valueReal);
                    }
                    break;
                case 20:
                    if (item.valueLong > 0) {
                        strValue = DateUtils.longToStringDateTime("dd/MM/yyyy", item.valueLong);
                    }
                    break;
                case 21:
                    if (item.valueLong > 0) {
                        // Times are printed with DateUtils.getHour, the counterpart of
                        // getHourInMillis used when reading attachments.
                        strValue = DateUtils.getHour(item.valueLong);
                    }
                    break;
                case 22:
                    if (item.valueLong > 0) {
                        strValue = DateUtils.longToStringDateTime("dd/MM/yyyy HH:mm", item.valueLong);
                    }
                    break;

                default:
                    // Every other type shows valueText as stored, including ";"-joined lists.
                    strValue = item.valueText;
                    break;
            }

            // The fav_obs1 string is formatted with the field name and the value text, then
            // rendered as HTML.
            Spanned result = Html.fromHtml(mActivity.getString(R.string.fav_obs1, item.name, strValue));
            holder.content.setText(result);
            if (TextUtils.isEmpty(strValue)) {
                rowView.setBackgroundColor(unSlectedColor);
            } else {
                rowView.setBackgroundColor(colorItem);
            }

            return rowView;
        }

        @Override
        public ObservationCardDetail getItem(int index) {
            // Out-of-range indexes return null instead of throwing.
            if (index < 0 || index >= values.size()) {
                return null;
            }

            return values.get(index);
        }
    }

    ;

    @Override
    public void onClick(View v) {

        // A transaction is begun on every click but committed only in the branches that open
        // another screen.
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        switch (v.getId()) {

            case R.id.rl_legende:
            case R.id.rl_color:
                // The legend row and the color row open the same dialog, which starts from the
                // favorite's current color and legend.
                ColorItem item = ColorDB.getInstance().get(publicationFavorite.color);
                LegendColorDialog dialog = new LegendColorDialog(mActivity, item, publicationFavorite.legend, NPConstants.FROM_MAP_FAVORITE, new LegendColorDialog.MapColorListener() {

                    @Override
                    public void onSelected(ColorItem item, String content) {
                        // The chosen color id and legend are written into the favorite; a null
                        // color leaves the stored color id as it was but clears the swatch below.
                        if (publicationFavorite != null) {
                            if (item != null) {
                                publicationFavorite.color = item.id;
                            }

                            publicationFavorite.legend = content;
                        }
                        if (!TextUtils.isEmpty(publicationFavorite.legend)) {
                            txt_legende_value.setText(publicationFavorite.legend);
                            rl_legender.setBackgroundColor(colorItem);
                        } else {
                            txt_legende_value.setText("");
                            rl_legender.setBackgroundColor(unSlectedColor);
                        }
                        if (item != null) {
                            vColor.setBackgroundColor(Color.parseColor("#" + item.color));
                            rl_couleur.setBackgroundColor(colorItem);
                        } else {
                            // Without a color the swatch is made transparent and the row gets the
                            // unselected background.
                            vColor.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
                            rl_couleur.setBackgroundColor(unSlectedColor);
                        }
                    }
                });

                dialog.show();
                break;
            case R.id.rl_fiche:
                // The observation carries the card id, the specific flag as search and the animal
                // id to the card form.
                Observation observation = new Observation();

                observation.cardId = publicationFavorite.category_id;
                observation.cardId = publicationFavorite.card_id;
                observation.search = publicationFavorite.specific;
                observation.animalId = publicationFavorite.animal;

                transaction.addToBackStack("FormFragment");
                // The card form receives the favorite, the observation, whether the specific card
                // is used, and the current listCard to edit.
                transaction.replace(R.id.content_frame, FormFragment.getInstance(null, publicationFavorite, observation, publicationFavorite.specific == 1, listCard, from), "FormFragment").commit();

                break;
            case R.id.rl_precisions:

                // Opens the category selection screen for this favorite.
                transaction.addToBackStack("SelectReportOthers");
                transaction.replace(R.id.content_frame, SelectReportOthers.getInstance(null, publicationFavorite, from), "SelectReportOthers").commit();
                break;
            case R.id.rl_partage:

                transaction.addToBackStack("ShareFragment");
                // Opens the sharing screen for this favorite.
                transaction.replace(R.id.content_frame, ShareFragment.getInstance(null, publicationFavorite, from), "ShareFragment").commit();

                break;
            case R.id.btn_enregister:

                // Saving copies the favorite's choices into preferences that the publication
                // screen opened at the end reads; hasShare records whether any group, hunt or
                // person id was saved.
                boolean hasShare = false;
                // save category and card value
                if (!TextUtils.isEmpty(publicationFavorite.category_tree)) {
                    PreferenceUtils.saveString("obser_selected_parent", publicationFavorite.category_tree, mActivity);

                    Observation obser = new Observation();
                    obser.id = publicationFavorite.category_id;
                    obser.search = publicationFavorite.specific;
                    obser.animalId = publicationFavorite.animal;
                    String observationValue = DataParseUtils.getObservationJson(listCard, obser, publicationFavorite.specific, false);
                    if (!TextUtils.isEmpty(observationValue)) {
                        Logger.d(getClass().getName(), observationValue);

                        try {
                            ArrayList<Receiver> receivers = publicationFavorite.receivers;
                            // When receivers are set, an array such as
                            // [{"receiver":4},{"receiver":9}] is added under "receivers" inside
                            // the "observation" object, and the JSON text is rebuilt from it.
                            if (receivers != null && receivers.size() > 0) {
                                JSONObject obj = new JSONObject(observationValue);
                                if (obj.has("observation")) {
                                    JSONObject objObservation = obj.getJSONObject("observation");
                                    JSONArray arrReceiver = new JSONArray();
                                    for (int i = 0; i < receivers.size(); i++) {
                                        Receiver receiver = receivers.get(i);
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("receiver", receiver.id);
                                        arrReceiver.put(jsonObject);
                                    }

                                    objObservation.put("receivers", arrReceiver);
                                    observationValue = obj.toString();
                                }
                            }

                            // The value and its change flag are only saved when every JSON step
                            // above succeeds; an exception skips both.
                            PreferenceUtils.saveString("obser_value", observationValue, mActivity);
                            PreferenceUtils.saveBoolean("fav_observation_change", true, mActivity);

                        } catch (Exception e) {
                        }

                    }

                    try {
                        // Records the card used last, e.g. {"search":true,"cardid":12} for a
                        // specific-mode favorite with card id 12.
                        JSONObject objLastUsedCard = new JSONObject();
                        objLastUsedCard.put("search", obser.search == 1);
                        objLastUsedCard.put("cardid", publicationFavorite.card_id);
                        PreferenceUtils.saveString("obser_selected_card", objLastUsedCard.toString(), mActivity);
                    } catch (Exception e) {
                    }
                } else {
                    // With no category, the three observation keys are removed so that an earlier
                    // selection does not carry over to this publication.
                    PreferenceUtils.remove("obser_selected_parent", mActivity);
                    PreferenceUtils.remove("obser_selected_card", mActivity);
                    PreferenceUtils.remove("obser_value", mActivity);
                }

                if (!TextUtils.isEmpty(publicationFavorite.groups)) {
                    PreferenceUtils.saveString("publication_group_ids", publicationFavorite.groups, mActivity);
                    hasShare = true;
                }

                if (!TextUtils.isEmpty(publicationFavorite.hunts)) {
                    PreferenceUtils.saveString("publication_hunt_ids", publicationFavorite.hunts, mActivity);
                    hasShare = true;
                }

                // Person ids are saved in the ", " separated form built by displayShareValue.
                if (!TextUtils.isEmpty(sharePersonIds)) {
                    PreferenceUtils.saveString("publication_person_ids", sharePersonIds, mActivity);
                    hasShare = true;
                }

                // The share level is saved every time, even when no group, hunt or person is
                // shared.
                PreferenceManager.setPublicationSettingShareOption(String.valueOf(publicationFavorite.share), mActivity);

                // The sharing change flag is true only when at least one of the three id lists was
                // saved.
                PreferenceUtils.saveBoolean("fav_partage_change", hasShare, mActivity);

                // The wall origin opens the publication screen with the favorite; every other
                // origin opens the publication creation screen with the favorite and the origin.
                if (from == NPConstants.FROM_MUR) {
                    transaction.addToBackStack("PublicationFragment");
                    transaction.replace(R.id.content_frame, PublicationFragment.getInstance(publicationFavorite), "PublicationFragment").commit();
                } else {
                    transaction.addToBackStack("CreatePublicationFragment");
                    transaction.replace(R.id.content_frame, CreatePublicationFragment.getInstanceFromFavorite(publicationFavorite, from), "CreatePublicationFragment").commit();
                }
                break;
            default:
                break;
        }
    }
}
