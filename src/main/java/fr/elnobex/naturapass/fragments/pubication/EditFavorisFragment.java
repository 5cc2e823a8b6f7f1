/*
 * Shows a locally stored favorite publication as rows for legend, color, observation category with
 * its card fields, and sharing, and lets each row open its own editing screen. onCreate loads the
 * favorite by id from FavoriteDB. The rows are filled by displayData, either at once or, when the
 * record is missing and the device is online, after a background refresh of the favorites cache.
 * Every child screen receives the same PublicationFavorite instance. When onResume finds one of
 * its "fav_*_change" preference flags set, it clears that flag and redraws only the matching row.
 * The save button copies the observation, group, hunt and share settings into preferences and
 * opens ValidationFragment.
 */
package fr.elnobex.naturapass.fragments.pubication;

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

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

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
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that every tappable row and button is handled in onClick,
 * which dispatches on the view id.
 */
public class EditFavorisFragment extends BaseFragment implements View.OnClickListener {
    public final static String NAME = "EditFavorisFragment";

    private RelativeLayout btnSuivant;
    private RelativeLayout btnCancel;
    private RelativeLayout btnBack;
    private RelativeLayout rl_legender, rl_couleur, rl_fiche, rl_partage, rl_precisions;
    private TextView tvLegender, tvCouleur, tvPrecisions, txt_precisions_value, tvFiche, tvPartage, txt_partage_value, txt_legende_value, tvTitle;
    private View vColor;
    private ImageView imgArrowObservation;
    private ExpandableHeightListView ll_fiche_value;

    private FavoriteDB db;
    private GroupDB groupDB;
    private HuntDB huntDB;
    private ColorDB colorDB;
    private LinearLayout llMainLayout;
    /**
     * favoriteId is the FavoriteDB key of the record being edited. cardId starts at -1 and is
     * overwritten from the favorite's card_id once a category is present.
     */
    private int favoriteId, cardId = -1;
    /**
     * Origin screen code. It defaults to FROM_MUR and is passed unchanged to every child screen
     * and to the cancel alert.
     */
    private int from = NPConstants.FROM_MUR;
    /**
     * The record on display. The same instance goes to each child fragment opened from here, and
     * onResume reads its fields again whenever a change flag is set.
     */
    private PublicationFavorite publicationFavorite;
    /**
     * Card field rows with their current values. It stays null until displayData builds it, and
     * its reference is passed to the card screens.
     */
    private ArrayList<ObservationCardDetail> listCard;

    /**
     * Created on the first build of the card rows; onResume reuses it through refill when one
     * already exists.
     */
    private FicheAdapter adapter;

    /**
     * Puts the favorite id and origin into the fragment arguments so they survive recreation.
     * onCreate reads them back under the same keys.
     */
    public static EditFavorisFragment getInstance(int _id, int from) {
        Bundle bundle = new Bundle();
        bundle.putInt("from", from);
        bundle.putInt("favorite", _id);
        EditFavorisFragment instance = new EditFavorisFragment();
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments. Both use the keys "from" and "favorite",
        // so a recreated fragment keeps editing the same favorite.
        if (savedInstanceState != null) {
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            favoriteId = savedInstanceState.getInt("favorite");
        } else {
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            // Without arguments the id becomes -1, and the FavoriteDB lookup below runs with that
            // key.
            favoriteId = getArguments() != null ? getArguments().getInt("favorite") : -1;
        }

        db = FavoriteDB.getInstance();
        colorDB = ColorDB.getInstance();
        groupDB = GroupDB.getInstance();
        huntDB = HuntDB.getInstance();

        // Can be null when the favorite is not stored locally. onCreateView checks for that and
        // refreshes the favorites cache before showing anything.
        publicationFavorite = db.get(favoriteId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the same two keys that onCreate reads first on recreation.
        outState.putInt("from", from);
        outState.putInt("favorite", favoriteId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each change flag is removed before its row is redrawn, so a change is applied once and a
        // later resume leaves the row alone.
        if (PreferenceUtils.getBoolean("fav_legende_change", false, mActivity)) {
            PreferenceUtils.remove("fav_legende_change", mActivity);
            if (!TextUtils.isEmpty(publicationFavorite.legend)) {
                rl_legender.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
                txt_legende_value.setText(publicationFavorite.legend);
            } else {
                rl_legender.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            }
        }

        if (PreferenceUtils.getBoolean("fav_color_change", false, mActivity)) {
            PreferenceUtils.remove("fav_color_change", mActivity);
            // The favorite's color field is a key into ColorDB. The stored hex string gets a "#"
            // prefix for Color.parseColor, e.g. "ff0000" becomes "#ff0000". An unknown key marks
            // the row as empty.
            ColorItem itemColor = colorDB.get(publicationFavorite.color);
            if (itemColor != null) {
                vColor.setBackgroundColor(Color.parseColor("#" + itemColor.color));
                rl_couleur.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
            } else {
                rl_couleur.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            }
        }

        if (PreferenceUtils.getBoolean("fav_partage_change", false, mActivity)) {
            PreferenceUtils.remove("fav_partage_change", mActivity);
            // Sharing summary rebuilt from shareUsers, groups and hunts; see displayShareValue.
            displayShareValue();
        }

        // A newly chosen category resets the card section. The precisions row shows the category
        // path, its arrow is hidden, and the card rows stay hidden unless they are rebuilt below.
        if (PreferenceUtils.getBoolean("fav_observation_change", false, mActivity)) {
            PreferenceUtils.remove("fav_observation_change", mActivity);
            if (!TextUtils.isEmpty(publicationFavorite.category_tree)) {
                txt_precisions_value.setText(publicationFavorite.category_tree);
                txt_precisions_value.setVisibility(View.VISIBLE);
                rl_precisions.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
                imgArrowObservation.setVisibility(View.GONE);
                rl_fiche.setVisibility(View.GONE);
                ll_fiche_value.setVisibility(View.GONE);

                // Card rows are rebuilt only for a positive card id. Otherwise the fiche list
                // stays hidden and listCard is left empty.
                listCard = new ArrayList<ObservationCardDetail>();
                if (publicationFavorite.card_id > 0) {
                    cardId = publicationFavorite.card_id;
                    // specific == 1 selects the single specific-card template. Otherwise the
                    // template with this cardId is looked up in the common card list.
                    listCard = getItems(publicationFavorite.specific == 1, cardId);
                    String attachmentStr = publicationFavorite.attachments;
                    if (!TextUtils.isEmpty(attachmentStr)) {
                        try {
                            JSONArray jsonArray = new JSONArray(attachmentStr);
                            if (jsonArray.length() > 0) {
                                // Each template field scans the stored attachments for one whose
                                // label equals the field name, ignoring case. The first match
                                // fills the value, and the break after the switch stops the scan
                                // for that field.
                                for (ObservationCardDetail itemModel : listCard) {
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        JSONObject attachmentJson = jsonArray.getJSONObject(j);
                                        if (attachmentJson.has("label")) {
                                            String label = attachmentJson.getString("label");
                                            if (itemModel.name.equalsIgnoreCase(label)) {
                                                // The field type decides which value slot is filled:
                                                // 10 uses valueInt, 11 valueReal, 20, 21 and 22
                                                // valueLong, and every other type valueText.
                                                switch (itemModel.type) {
                                                    case 10: {
                                                        if (attachmentJson.has("value")) {
                                                            String value = attachmentJson.getString("value");
                                                            try {
                                                                // A value that does not parse leaves valueInt at
                                                                // whatever the template gave it.
                                                                itemModel.valueInt = Integer.parseInt(value);
                                                            } catch (NumberFormatException e) {
                                                            }
                                                        }
                                                    }
                                                    break;
                                                    case 11: {
                                                        if (attachmentJson.has("value")) {
                                                            String value = attachmentJson.getString("value");
                                                            try {
                                                                itemModel.valueReal = Double.parseDouble(value);
                                                            } catch (NumberFormatException e) {
                                                            }
                                                        }
                                                    }
                                                    break;
                                                    case 20: {
                                                        if (attachmentJson.has("value")) {
                                                            String value = attachmentJson.getString("value");
                                                            // Parsed with the day/month/year pattern into the
                                                            // millisecond value that the adapter formats back
                                                            // with the same pattern.
                                                            itemModel.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy", value);
                                                        }
                                                    }
                                                    break;
                                                    case 21: {
                                                        if (attachmentJson.has("value")) {
                                                            String value = attachmentJson.getString("value");
                                                            if (!TextUtils.isEmpty(value)) {
                                                                // An hour string is turned into milliseconds by
                                                                // DateUtils.getHourInMillis. Empty strings are
                                                                // skipped, so the field keeps its previous value.
                                                                itemModel.valueLong = DateUtils.getHourInMillis(value);
                                                            }
                                                        }
                                                    }
                                                    break;
                                                    case 22: {
                                                        if (attachmentJson.has("value")) {
                                                            String value = attachmentJson.getString("value");
                                                            if (!TextUtils.isEmpty(value)) {
                                                                itemModel.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy HH:mm", value);
                                                            }
                                                        }
                                                    }
                                                    break;
                                                    case 30:
                                                    case 31:
                                                    case 32:
                                                    case 40:
                                                    case 50:
                                                        // A "values" array is appended to valueText joined
                                                        // by ";", e.g. ["a","b","c"] appends "a;b;c" with no
                                                        // trailing separator. Without the array, a single
                                                        // "value" replaces the text.
                                                        if (attachmentJson.has("values")) {
                                                            JSONArray array = attachmentJson.getJSONArray("values");
                                                            int length = array.length();
                                                            for (int i = 0; i < length; i++) {
                                                                itemModel.valueText += array.getString(i);
                                                                if (i < length - 1)
                                                                    itemModel.valueText += ";";
                                                            }
                                                        } else {
                                                            if (attachmentJson.has("value"))
                                                                itemModel.valueText = attachmentJson.getString("value");
                                                        }
                                                        break;
                                                    default:
                                                        if (attachmentJson.has("value"))
                                                            itemModel.valueText = attachmentJson.getString("value");
                                                        break;
                                                }
                                                // Ends the attachment scan for this field once one
                                                // label has matched.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any JSON error stops the matching. Fields filled so far keep their
                            // values, and the rows are still shown below.
                            Logger.d(getClass().getName(), "", e);
                        }
                        // Rows appear only when the template has at least one field. An existing
                        // adapter is refilled instead of replaced.
                        if (listCard != null && listCard.size() > 0) {
                            if (adapter == null) {
                                adapter = new FicheAdapter(mActivity, listCard);
                                ll_fiche_value.setAdapter(adapter);
                            } else {
                                adapter.refill(listCard);
                            }
                            rl_fiche.setVisibility(View.VISIBLE);
                            ll_fiche_value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // No stored attachments, so the template fields are shown with their
                        // initial values.
                        if (listCard != null && listCard.size() > 0) {
                            if (adapter == null) {
                                adapter = new FicheAdapter(mActivity, listCard);
                                ll_fiche_value.setAdapter(adapter);
                            } else {
                                adapter.refill(listCard);
                            }
                            rl_fiche.setVisibility(View.VISIBLE);
                            ll_fiche_value.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                // With no category, the precisions row is marked empty and the arrow invites a
                // choice.
                txt_precisions_value.setVisibility(View.GONE);
                imgArrowObservation.setVisibility(View.VISIBLE);
                rl_precisions.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            }
        }

        // Rebinds the card rows to the current listCard, creating the adapter if none exists yet.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The main layout starts hidden and is revealed only at the end of displayData, so rows
        // are not seen before they are filled.
        final View view = inflater.inflate(R.layout.edit_favoris_layout, container, false);
        tvLegender = (TextView) view.findViewById(R.id.txt_legende);
        tvCouleur = (TextView) view.findViewById(R.id.txt_color);
        tvPrecisions = (TextView) view.findViewById(R.id.txt_precisions);
        tvFiche = (TextView) view.findViewById(R.id.txt_fiche);
        tvPartage = (TextView) view.findViewById(R.id.txt_partage);

        txt_legende_value = (TextView) view.findViewById(R.id.txt_legende_value);
        txt_precisions_value = (TextView) view.findViewById(R.id.txt_precisions_value);
        txt_partage_value = (TextView) view.findViewById(R.id.txt_partage_value);

        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        btnSuivant = (RelativeLayout) view.findViewById(R.id.btn_enregister);
        rl_legender = (RelativeLayout) view.findViewById(R.id.rl_legende);
        rl_couleur = (RelativeLayout) view.findViewById(R.id.rl_color);
        rl_fiche = (RelativeLayout) view.findViewById(R.id.rl_fiche);
        rl_partage = (RelativeLayout) view.findViewById(R.id.rl_partage);
        rl_precisions = (RelativeLayout) view.findViewById(R.id.rl_precisions);
        vColor = view.findViewById(R.id.txt_color_value);
        ll_fiche_value = (ExpandableHeightListView) view.findViewById(R.id.lst_fiche_value);

        tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);
        imgArrowObservation = (ImageView) view.findViewById(R.id.arrow_precision);
        llMainLayout = (LinearLayout) view.findViewById(R.id.ll_main_layout);
        llMainLayout.setVisibility(View.GONE);
        ll_fiche_value.setExpanded(true);

        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);
        rl_legender.setOnClickListener(this);
        rl_couleur.setOnClickListener(this);
        rl_fiche.setOnClickListener(this);
        rl_partage.setOnClickListener(this);


        // Opens EditCardFragment for the tapped field, using the row position as an index into
        // listCard.
        ll_fiche_value.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.addToBackStack("EditCardFragment");
                ft.replace(R.id.content_frame, EditCardFragment.getInstance(publicationFavorite, listCard.get(position), from), "EditCardFragment").commit();
            }
        });
        setupViews(view, true);

        tvLegender.setTypeface(helevita_bold);
        tvCouleur.setTypeface(helevita_bold);
        tvPrecisions.setTypeface(helevita_bold);
        tvFiche.setTypeface(helevita_bold);
        tvPartage.setTypeface(helevita_bold);
        tvTitle.setTypeface(helevita_bold);

        // If onCreate found the record it is shown at once. Otherwise the favorites cache is
        // refreshed in the background and the lookup is retried.
        if (publicationFavorite != null) {
            displayData();
        } else {
            if (ConnectivityUtils.isConnected(mActivity)) {
                showProgressDialog(true);
                // executeOnExecutor with THREAD_POOL_EXECUTOR runs this task in parallel rather
                // than queued behind other AsyncTasks on the serial executor.
                new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.FAVORITE, new GetCacheDataInBackground.GetDataListener() {
                    @Override
                    public void onCompleted(int executedTask, int taskId) {
                        showProgressDialog(false);
                        // The lookup is retried after the refresh. If the record is still missing,
                        // the screen is closed.
                        publicationFavorite = db.get(favoriteId);
                        if (publicationFavorite != null) {
                            displayData();
                        } else
                            onBackPress();
                    }

                    @Override
                    public void onFailed(String message) {
                        showProgressDialog(false);
                        // A failed refresh closes the screen as well, because there is nothing to
                        // show.
                        onBackPress();
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Offline with no local record: the user is told there is no network and the
                // screen closes.
                showToastNoNetwork();
                onBackPress();
            }
        }
        return view;
    }

    /**
     * Loads the common JSON file named "new_tree", finds the favorite's category in it with
     * findCategory, and replaces publicationFavorite.receivers with the id and name of each entry
     * in that category's "receivers" array. Nothing changes when the file is empty, the category
     * is not found or it has no receivers array. Any exception is caught and ignored, which leaves
     * receivers as it was.
     */
    public void loadReceivers() {
        try {
            String jsonTree = loadCommonJsonFile("new_tree");
            if (!TextUtils.isEmpty(jsonTree)) {
                JSONObject root = findCategory(jsonTree);
                if (root != null) {
                    // The instanceof check skips a "receivers" key that holds something other than
                    // an array.
                    if (root.has("receivers") && root.get("receivers") instanceof JSONArray) {
                        JSONArray receiverJsons = root.getJSONArray("receivers");
                        ArrayList<Receiver> receivers = new ArrayList<Receiver>();
                        for (int i = 0; i < receiverJsons.length(); i++) {
                            JSONObject jsonObject = receiverJsons.getJSONObject(i);
                            Receiver item = new Receiver();
                            // Entries without "id" or "name" keep the Receiver defaults for that
                            // field.
                            if (jsonObject.has("id")) {
                                item.id = jsonObject.getInt("id");
                            }
                            if (jsonObject.has("name")) {
                                item.name = jsonObject.getString("name");
                            }
                            receivers.add(item);
                        }
                        // The save button later copies these receiver ids into the observation
                        // JSON.
                        publicationFavorite.receivers = receivers;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Depth-first search over a category array. An element whose id equals the favorite's
     * category_id is returned; an element that does not match recurses into its "children" array.
     * The first match in document order wins, e.g. [{"id":1,"children":[{"id":7}]},{"id":7}] with
     * category_id 7 returns the nested child. Returns null on malformed JSON or when nothing
     * matches.
     */
    public JSONObject findCategory(String categories) {
        try {
            JSONArray array = new JSONArray(categories);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                if (object.has("id") && object.getInt("id") == publicationFavorite.category_id)
                    return object;
                else if (object.has("children")) {
                    Object o = object.get("children");
                    if (o instanceof JSONArray) {
                        // The children array is serialized and parsed again by the recursive call,
                        // since this method takes a string.
                        JSONObject found = findCategory(o.toString());
                        if (found != null)
                            return found;
                    }
                }
            }
        } catch (JSONException e) {
            return null;
        }

        return null;
    }

    /**
     * Keeps only those group and hunt ids of the favorite that still exist in the local GroupDB
     * and HuntDB, rewriting each list as bare comma-joined ids. For example, "[3,8,12]" with
     * groups 3 and 12 stored becomes "3,12". Any exception is caught and ignored, and whatever was
     * rewritten before it stays.
     */
    public void checkExisted() {
        try {
            //Group data
            ArrayList<String> groupDbIds = new ArrayList<String>();
            ArrayList<MesGroupItem> mesGroupItems = groupDB.get(true);
            for (MesGroupItem groupItem : mesGroupItems)
                groupDbIds.add(String.valueOf(groupItem.getGroupID()));

            if (!TextUtils.isEmpty(publicationFavorite.groups)) {
                // Brackets are removed before splitting, so both "[3,8]" and "3,8" give the
                // elements "3" and "8".
                String[] groups = publicationFavorite.groups.replaceAll("\\[|\\]", "").split(",");
                if (groups != null && groups.length > 0) {
                    String groupNames = "";
                    for (String gr : groups) {
                        if (groupDbIds.contains(gr)) {
                            if (!TextUtils.isEmpty(groupNames)) {
                                groupNames += "," + gr;
                            } else
                                groupNames = gr;
                        }
                    }
                    // When no id matches, groups becomes the empty string, and the share summary
                    // and the save step then skip groups.
                    publicationFavorite.groups = groupNames;
                }
            }

            //Hunt data
            ArrayList<String> huntDbIds = new ArrayList<String>();
            ArrayList<MesLounges> mesIoungeItems = huntDB.get();
            for (MesLounges lounge : mesIoungeItems)
                huntDbIds.add(String.valueOf(lounge.getLoungeId()));

            if (!TextUtils.isEmpty(publicationFavorite.hunts)) {
                String[] hunts = publicationFavorite.hunts.replaceAll("\\[|\\]", "").split(",");
                if (hunts != null && hunts.length > 0) {
                    String huntNames = "";
                    for (String ht : hunts) {
                        if (huntDbIds.contains(ht)) {
                            if (!TextUtils.isEmpty(huntNames)) {
                                huntNames += "," + ht;
                            } else
                                huntNames = ht;
                        }
                    }
                    // Same filtering as for groups, applied to hunt ids against HuntDB.
                    publicationFavorite.hunts = huntNames;
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Runs once the favorite is loaded. It first prunes groups and hunts and loads receivers. It
     * then copies legend, color and share into the application-wide Publications object, fills
     * each row and finally shows the main layout. An exception inside the try is logged, and the
     * layout is still made visible.
     */
    public void displayData() {
        checkExisted();
        loadReceivers();
        // The Publications object is read from the Application, updated with the favorite's values
        // and set back on it.
        Publications publications = ((NaturapassApplication) mActivity.getApplicationContext()).getPublications();
        try {
            publications.setLegend(publicationFavorite.legend);
            ColorItem colorItem = colorDB.get(publicationFavorite.color);
            publications.setColor(colorItem);
            // share is stored as its decimal string, e.g. 3 becomes "3".
            publications.setShare(String.valueOf(publicationFavorite.share));
            ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(publications);

            if (!TextUtils.isEmpty(publicationFavorite.legend)) {
                txt_legende_value.setText(publicationFavorite.legend);
            } else {
                rl_legender.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            }
            if (colorItem != null) {
                vColor.setBackgroundColor(Color.parseColor("#" + colorItem.color));
            } else {
                rl_couleur.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            }

            // The sharing summary can hide the whole sharing row when nothing applies.
            displayShareValue();

            // Without a category the card section is hidden, and only in this branch is the
            // precisions row given the click listener that opens category selection.
            if (TextUtils.isEmpty(publicationFavorite.category_tree)) {
                rl_fiche.setVisibility(View.GONE);
                ll_fiche_value.setVisibility(View.GONE);
                txt_precisions_value.setVisibility(View.GONE);
                imgArrowObservation.setVisibility(View.VISIBLE);
                rl_precisions.setOnClickListener(this);
                rl_precisions.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            } else {
                txt_precisions_value.setText(publicationFavorite.category_tree);
                cardId = publicationFavorite.card_id;
                // Built from the card template files and the stored attachments only while there is
                // none yet: the card screens edit listCard in place, and the view is made again on
                // the way back. The card id is used as is, whereas onResume requires it to be
                // positive.
                String attachmentStr = null;
                if (listCard == null) {
                    listCard = getItems(publicationFavorite.specific == 1, cardId);
                    attachmentStr = publicationFavorite.attachments;
                }
                // Hidden first and made visible again below only when there are rows to show.
                rl_fiche.setVisibility(View.GONE);
                ll_fiche_value.setVisibility(View.GONE);
                imgArrowObservation.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(attachmentStr)) {
                    try {
                        JSONArray jsonArray = new JSONArray(attachmentStr);
                        if (jsonArray.length() > 0) {
                            // Same attachment matching as in onResume, but the label is
                            // XML-unescaped first, e.g. "&amp;" becomes "&".
                            for (ObservationCardDetail itemModel : listCard) {
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject attachmentJson = jsonArray.getJSONObject(j);
                                    if (attachmentJson.has("label")) {
                                        String label = StringEscapeUtils.unescapeXml(attachmentJson.getString("label"));
                                        if (itemModel.name.equalsIgnoreCase(label)) {
                                            switch (itemModel.type) {
                                                case 10: {
                                                    if (attachmentJson.has("value")) {
                                                        String value = attachmentJson.getString("value");
                                                        try {
                                                            itemModel.valueInt = Integer.parseInt(value);
                                                        } catch (NumberFormatException e) {
                                                        }
                                                    }
                                                }
                                                break;
                                                case 11: {
                                                    if (attachmentJson.has("value")) {
                                                        String value = attachmentJson.getString("value");
                                                        try {
                                                            itemModel.valueReal = Double.parseDouble(value);
                                                        } catch (NumberFormatException e) {
                                                        }
                                                    }
                                                }
                                                break;
                                                case 20: {
                                                    if (attachmentJson.has("value")) {
                                                        String value = attachmentJson.getString("value");
                                                        itemModel.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy", value);
                                                    }
                                                }
                                                break;
                                                case 21: {
                                                    if (attachmentJson.has("value")) {
                                                        String value = attachmentJson.getString("value");
                                                        if (!TextUtils.isEmpty(value)) {
                                                            itemModel.valueLong = DateUtils.getHourInMillis(value);
                                                        }
                                                    }
                                                }
                                                break;
                                                case 22: {
                                                    if (attachmentJson.has("value")) {
                                                        String value = attachmentJson.getString("value");
                                                        if (!TextUtils.isEmpty(value)) {
                                                            itemModel.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy HH:mm", value);
                                                        }
                                                    }
                                                }
                                                break;
                                                case 30:
                                                case 31:
                                                case 32:
                                                case 40:
                                                case 50:
                                                    if (attachmentJson.has("values")) {
                                                        JSONArray array = attachmentJson.getJSONArray("values");
                                                        int length = array.length();
                                                        for (int i = 0; i < length; i++) {
                                                            itemModel.valueText += array.getString(i);
                                                            if (i < length - 1)
                                                                itemModel.valueText += ";";
                                                        }
                                                    } else {
                                                        if (attachmentJson.has("value"))
                                                            itemModel.valueText = attachmentJson.getString("value");
                                                    }
                                                    break;
                                                default:
                                                    if (attachmentJson.has("value"))
                                                        itemModel.valueText = attachmentJson.getString("value");
                                                    break;
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.d(getClass().getName(), "", e);
                    }
                    // Unlike onResume, a new adapter is always created here because the list view
                    // comes from a freshly inflated layout.
                    if (listCard != null && listCard.size() > 0) {
                        adapter = new FicheAdapter(mActivity, listCard);
                        ll_fiche_value.setAdapter(adapter);
                        rl_fiche.setVisibility(View.VISIBLE);
                        ll_fiche_value.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Reached when listCard already existed or there were no attachments. The rows
                    // keep the values they already hold.
                    if (listCard != null && listCard.size() > 0) {
                        adapter = new FicheAdapter(mActivity, listCard);
                        ll_fiche_value.setAdapter(adapter);
                        rl_fiche.setVisibility(View.VISIBLE);
                        ll_fiche_value.setVisibility(View.VISIBLE);
                    }
                }
            }

        } catch (Exception e) {
            Logger.d(getClass().getName(), "", e);
        }
        // Shown whether or not the try block above completed.
        llMainLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the sharing summary. Share codes 0, 1 and 3 map to entries 0, 1 and 2 of
     * publication_share_display, and any other code adds no label. It then appends " - <label>
     * names" sections for people, groups and hunts that have at least one name. If the result is
     * empty, the sharing row is hidden.
     */
    private void displayShareValue() {
        StringBuilder _sb = new StringBuilder();
        String[] shareValue = mActivity.getResources().getStringArray(R.array.publication_share_display);
        String share = String.valueOf(publicationFavorite.share);
        if (share.equals("0")) {
            _sb.append(shareValue[0]);
        } else if (share.equals("1")) {
            _sb.append(shareValue[1]);
        } else if (share.equals("3")) {
            _sb.append(shareValue[2]);
        }

        String users = publicationFavorite.shareUsers;
        if (!TextUtils.isEmpty(users)) {
            // shareUsers entries have the form id_name, and the part after the first underscore is
            // shown. For example, "[12_a,15_b]" gives "a, b". An entry without an underscore is
            // shown whole, because indexOf returns -1.
            String[] userIds = users.replaceAll("\\[|\\]", "").split(",");
            if (userIds != null && userIds.length > 0) {
                String userName = "";
                for (String s : userIds) {
                    if (TextUtils.isEmpty(s)) continue;
                    String _name = s.substring(s.indexOf("_") + 1, s.length());
                    if (!TextUtils.isEmpty(userName)) {
                        userName += ", " + _name;
                    } else
                        userName = _name;
                }

                if (!TextUtils.isEmpty(userName)) {
                    _sb.append(" - " + mActivity.getString(R.string.fav_people) + " ");
                    _sb.append(userName);
                }
            }

        }

        String groups = publicationFavorite.groups;
        if (!TextUtils.isEmpty(groups)) {
            String[] groupIds = groups.replaceAll("\\[|\\]", "").split(",");
            if (groupIds != null && groupIds.length > 0) {
                String groupNames = "";
                for (String s : groupIds) {
                    if (TextUtils.isEmpty(s)) continue;
                    // Each id is converted to an int and looked up in GroupDB. Ids with no stored
                    // group are left out of the list.
                    MesGroupItem groupItem = groupDB.get(Integer.parseInt(s));
                    if (groupItem != null) {
                        if (TextUtils.isEmpty(groupNames)) {
                            groupNames = groupItem.getGroupName();
                        } else
                            groupNames += ", " + groupItem.getGroupName();
                    }
                }
                if (!TextUtils.isEmpty(groupNames)) {
                    _sb.append(" - " + mActivity.getString(R.string.fav_groupe) + " ");
                    _sb.append(groupNames);
                }
            }


        }

        String hunts = publicationFavorite.hunts;
        if (!TextUtils.isEmpty(hunts)) {
            String[] huntIds = hunts.replaceAll("\\[|\\]", "").split(",");
            if (huntIds != null && huntIds.length > 0) {
                String huntNames = "";
                for (String s : huntIds) {
                    if (TextUtils.isEmpty(s)) continue;
                    // Hunt ids are resolved to lounge names in the same way through HuntDB.
                    MesLounges lounges = huntDB.get(Integer.parseInt(s));
                    if (lounges != null) {
                        if (TextUtils.isEmpty(huntNames)) {
                            huntNames = lounges.getLoungeName();
                        } else
                            huntNames += ", " + lounges.getLoungeName();
                    }
                }
                if (!TextUtils.isEmpty(huntNames)) {
                    _sb.append(" - " + mActivity.getString(R.string.fav_chasse) + " ");
                    _sb.append(huntNames);
                }
            }
        }

        // The text is set only when there is something to show; otherwise the row disappears.
        if (!TextUtils.isEmpty(_sb.toString())) {
            txt_partage_value.setText(_sb.toString());
        } else
            rl_partage.setVisibility(View.GONE);

    }

    /**
     * Returns the field rows of a card template. For a normal card it takes the labels of the
     * entry in the common "cards" file whose id equals cardId. For a specific card it takes the
     * first entry of "specific_card" whatever cardId is. When the file is empty or nothing
     * matches, an empty list is returned.
     */
    public ArrayList<ObservationCardDetail> getItems(boolean isSpecificCard, int cardId) {
        if (!isSpecificCard) {
            String dataJson = loadCommonJsonFile("cards");
            if (!TextUtils.isEmpty(dataJson)) {
                ArrayList<ObservationCard> listObservationCard = DataParseUtils.getCardData(dataJson);
                for (ObservationCard model : listObservationCard) {
                    if (model.id == cardId) {
                        return model.labels;
                    }
                }
            }
        } else {
            String specificJsonStr = loadCommonJsonFile("specific_card");
            if (!TextUtils.isEmpty(specificJsonStr)) {
                ArrayList<ObservationCard> list = DataParseUtils.getSpecificCardData(specificJsonStr);
                if (list != null && list.size() > 0) {
                    ObservationCard cardModel = list.get(0);
                    return cardModel.labels;
                }
            }
        }

        return new ArrayList<ObservationCardDetail>();
    }

    /**
     * Each row opens its editing screen in content_frame on the back stack, passing the shared
     * favorite and the origin code.
     */
    @Override
    public void onClick(final View v) {
        int id = v.getId();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        switch (id) {
            case R.id.rl_legende:
                ft.addToBackStack("LegendeFragment");
                ft.replace(R.id.content_frame, LegendeFragment.getInstance(null, publicationFavorite, from),
                        "LegendeFragment").commit();
                break;
            case R.id.rl_color:
                ft.addToBackStack("ColorSelectFragment");
                ft.replace(R.id.content_frame, ColorSelectFragment.getInstance(null, publicationFavorite, from),
                        "ColorSelectFragment").commit();
                break;
            case R.id.rl_precisions:
                ft.addToBackStack("ChoixSpecFragment1");
                ft.replace(R.id.content_frame, ChoixSpecFragment1.getInstance(null, publicationFavorite, from),
                        "ChoixSpecFragment1").commit();
                break;
            // The card selection screen receives listCard itself, together with an Observation
            // built from the favorite's card, search flag and animal.
            case R.id.rl_fiche:
                Observation observationItem = new Observation();
                observationItem.cardId = publicationFavorite.category_id;
                observationItem.cardId = publicationFavorite.card_id;
                observationItem.search = publicationFavorite.specific;
                observationItem.animalId = publicationFavorite.animal;
                ft.addToBackStack("ChoixSpecCardsFragment");
                ft.replace(R.id.content_frame, ChoixSpecCardsFragment.getInstance(null, publicationFavorite, observationItem,
                        from, publicationFavorite.specific == 1, listCard), "ChoixSpecCardsFragment").commit();
                break;
            case R.id.rl_partage:
                ft.addToBackStack("ChoixPartageFragment");
                ft.replace(R.id.content_frame, ChoixPartageFragment.getInstance(null, publicationFavorite, from),
                        "ChoixPartageFragment").commit();
                break;
            case R.id.btn_back:
                onBackPress();
                break;
            case R.id.btn_cancel:
                // The finish callback is empty, so nothing more happens here after the alert.
                showAlertPublication(from, new AlertListener() {
                    @Override
                    public void finish(boolean isDraft) {
                    }
                });
                break;
            // Copies the favorite into the publication settings stored in preferences, then opens
            // ValidationFragment.
            case R.id.btn_enregister:
                // Publication setting observation
                if (!TextUtils.isEmpty(publicationFavorite.category_tree)) {
                    // With a category, the observation JSON is built from listCard and stored as
                    // "obser_value". Without one, all three observation keys are removed so that
                    // no earlier observation remains in the settings.
                    PreferenceUtils.saveString("obser_selected_parent", publicationFavorite.category_tree, mActivity);
                    Observation observationModel = new Observation();
                    observationModel.id = publicationFavorite.category_id;
                    observationModel.search = publicationFavorite.specific;
                    observationModel.animalId = publicationFavorite.animal;
                    String sendDataJson = DataParseUtils.getObservationJson(listCard, observationModel, publicationFavorite.specific, false);
                    if (!TextUtils.isEmpty(sendDataJson)) {
                        Logger.d(getClass().getName(), sendDataJson);
                        //update receiver
                        try {
                            ArrayList<Receiver> receivers = publicationFavorite.receivers;
                            // Receivers loaded by loadReceivers are written as [{"receiver":id},
                            // ...] under "observation". With no receivers, the JSON is stored
                            // unchanged.
                            if (receivers != null && receivers.size() > 0) {
                                JSONObject root = new JSONObject(sendDataJson);
                                if (root.has("observation")) {
                                    JSONObject observationJson = root.getJSONObject("observation");
                                    JSONArray receiverJsons = new JSONArray();
                                    for (int i = 0; i < receivers.size(); i++) {
                                        Receiver item = receivers.get(i);
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("receiver", item.id);
                                        receiverJsons.put(jsonObject);
                                    }
                                    observationJson.put("receivers", receiverJsons);
                                    sendDataJson = root.toString();
                                }
                            }
                            // Inside the try, so a JSON error in the receiver step means
                            // "obser_value" is not written for this save.
                            PreferenceUtils.saveString("obser_value", sendDataJson, mActivity);
                        } catch (Exception e) {

                        }
                    }
                    try {
                        //observation card
                        JSONObject cardJson = new JSONObject();
                        // Stored as, e.g., {"search":true,"cardid":5} when specific is 1 and
                        // card_id is 5.
                        cardJson.put("search", observationModel.search == 1);
                        cardJson.put("cardid", publicationFavorite.card_id);
                        PreferenceUtils.saveString("obser_selected_card", cardJson.toString(), mActivity);
                    } catch (Exception e) {
                    }
                } else {
                    PreferenceUtils.remove("obser_selected_parent", mActivity);
                    PreferenceUtils.remove("obser_selected_card", mActivity);
                    PreferenceUtils.remove("obser_value", mActivity);
                }

                // Publication setting group
                String groups = publicationFavorite.groups;
                // An empty group list writes nothing, so any value already stored under this key
                // stays.
                if (!TextUtils.isEmpty(groups)) {
                    PreferenceUtils.saveString("publication_group_ids", groups, mActivity);
                }

                // Publication setting hunt
                String hunts = publicationFavorite.hunts;
                // Same rule as for groups: an empty hunt list leaves any earlier stored value in
                // place.
                if (!TextUtils.isEmpty(hunts)) {
                    PreferenceUtils.saveString("publication_hunt_ids", hunts, mActivity);
                }

                // Publication setting share
                PreferenceManager.setPublicationSettingShareOption(String.valueOf(publicationFavorite.share), mActivity);

                ft.addToBackStack("ValidationFragment");
                // ValidationFragment is given only the origin code; the other values travel
                // through the preferences and Publications written above.
                ft.replace(R.id.content_frame, ValidationFragment.createInstance(null, from), "ValidationFragment").commit();
                break;
            default:
                break;
        }
    }

    /**
     * Parses the JSON with Jackson and checks every object, at any depth, that has an "id" field,
     * returning true when one equals objectId. asInt converts the id node to an int and falls back
     * to 0 when it cannot. A parse error prints its stack trace and yields false.
     */
    public boolean findObject(String json, int objectId) {
        try {
            for (JsonNode node : new ObjectMapper().readTree(json).findParents("id")) {
                if (node.path("id").asInt() == objectId) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows each card field as one line of HTML-formatted name and value, tinting lines that have
     * no value.
     */
    public class FicheAdapter extends ArrayAdapter<ObservationCardDetail> {
        private Context context;
        private ArrayList<ObservationCardDetail> values;

        public FicheAdapter(Context context, ArrayList<ObservationCardDetail> listGeneralItem) {
            // The resource id is -1 because getView always inflates its own row layout.
            super(context, -1, listGeneralItem);
            this.context = context;
            this.values = listGeneralItem;
        }

        @Override
        public int getCount() {
            // The count comes from values, which refill can replace with a copy, while the base
            // ArrayAdapter keeps the list given to the constructor.
            return values.size();
        }

        public void refill(ArrayList<ObservationCardDetail> list) {
            // A copy is taken, so later changes to the caller's list appear only after another
            // refill.
            values = new ArrayList<ObservationCardDetail>(list);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled: a new view is inflated only when none is given, and its
            // ViewHolder is kept in the view tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.publication_favoris_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.content = (TextView) convertView.findViewById(R.id.txt_card);
                viewHolder.line = convertView.findViewById(R.id.line);
                viewHolder.content.setTypeface(helevita_regular);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final ObservationCardDetail item = values.get(position);
            // A null entry returns the view without changing its content.
            if (item == null) return convertView;

            // The divider line is hidden on the last row.
            if (position == (getCount() - 1)) {
                viewHolder.line.setVisibility(View.GONE);
            }

            String name = item.name;
            String value = "";
            // Numeric and time values are shown only when positive, so 0 counts as empty. For
            // example, valueInt 0 gives an empty value and a tinted row. Every other type shows
            // valueText as it is.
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
                    value = item.valueText;
                    break;
            }

            // fav_obs is a format string that takes the field name and value, and the result is
            // parsed as HTML.
            Spanned spn = Html.fromHtml(mActivity.getString(R.string.fav_obs, name, value));
            viewHolder.content.setText(spn);
            // Rows with no value get the card_empty background, matching how empty rows are marked
            // elsewhere on this screen.
            if (TextUtils.isEmpty(value)) {
                convertView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            } else {
                convertView.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
            }

            return convertView;
        }

        @Override
        public ObservationCardDetail getItem(int position) {
            // Bounds-checked against values, returning null for a position outside the list.
            if (position >= 0 && position < values.size()) {
                return values.get(position);
            }
            return null;
        }

        class ViewHolder {
            TextView content;
            View line;
        }
    }
}
