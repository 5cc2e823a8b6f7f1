/*
 * Shows a grid of report categories and turns a tap into the next screen of the report flow. The
 * integer from, read from the arguments or saved state, selects one of two hard-coded category
 * lists, the layout, the cached tree file and the navigation rules. A tap on the last cell opens a
 * free-choice screen. Any other cell starts GetTree, which loads the cached observation tree in
 * the background, finds the node for the chosen category, records the selection path in
 * preferences and then replaces the content frame with a form, a sub-level list, an animal picker
 * or the publication screen. The list and the preference key obser_selected_parent are state
 * shared by the grid, the click handler and GetTree.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.AnimalType;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.TreeShortcut;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The favourites and skip buttons bypass the category grid; the fragment handles their clicks
 * itself through onClick.
 */
public class SelectReportTypeFragment extends BaseSignalerQuoiFragment implements View.OnClickListener {

    private GridView gridView;
    /**
     * Categories shown in the grid, rebuilt by createDataForLiveHunt or createDataForMap and read
     * by the adapter and the click handlers, which treat its last element as the catch-all entry.
     */
    private ArrayList<AnimalType> list;
    /**
     * Mode constant compared against FROM_MAP_LIVE and FROM_MAP. Any value other than
     * FROM_MAP_LIVE gets the map list and the new_tree file, while only FROM_MAP changes the
     * layout and the header.
     */
    private int from;
    private ImageView sentinel_icon;
    /**
     * Set only by InitDataTask from the checkreceiver response; it keeps its value when the
     * request fails, returns another status or lacks the key.
     */
    private boolean isLinkedReceiver = false;
    private LinearLayout btn_sentinelle, btn_use_favorite, btn_ignore;

    /**
     * Stores from in the arguments so that onCreate can read it back, also after the framework
     * recreates the fragment.
     */
    public static SelectReportTypeFragment getInstance(int from) {
        Bundle bundle = new Bundle();
        bundle.putInt("from", from);
        SelectReportTypeFragment fragment = new SelectReportTypeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments; with neither, the fragment falls back
        // to the live-hunt mode.
        if (savedInstanceState != null) {
            from = savedInstanceState.getInt("from");
        } else {
            from = getArguments() != null ? getArguments().getInt("from") : NPConstants.FROM_MAP_LIVE;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the selection path to the root Animaux each time the fragment resumes, so the
        // live-hunt branch of GetTree appends the chosen node's name to a fresh root instead of to
        // an earlier path.
        PreferenceUtils.saveString("obser_selected_parent", "Animaux", mActivity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the mode across recreation; onCreate reads this value before it looks at the
        // arguments.
        outState.putInt("from", from);
        super.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        // Only FROM_MAP uses the shortcut layout; both layouts must provide gridView,
        // btn_use_favorite and btn_ignore, because these are looked up and used unconditionally
        // below.
        if (from == NPConstants.FROM_MAP) {
            view = inflater.inflate(R.layout.map_category_shortcut_fragment, container, false);
        } else {
            view = inflater.inflate(R.layout.select_animal_type_fragment, container, false);
        }

        gridView = (GridView) view.findViewById(R.id.gridView);
        btn_use_favorite = (LinearLayout) view.findViewById(R.id.btn_use_favorite);
        btn_use_favorite.setOnClickListener(this);
        btn_use_favorite.setVisibility(View.VISIBLE);
        btn_ignore = (LinearLayout) view.findViewById(R.id.btn_ignore);
        btn_ignore.setOnClickListener(this);
        btn_ignore.setVisibility(View.VISIBLE);

        // Installs a new Publications object in the application each time the view is created,
        // replacing whatever publication it held before.
        Publications publications = new Publications();
        NaturapassApplication application = (NaturapassApplication) mActivity.getApplicationContext();
        application.setPublications(publications);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list must exist before the adapter is attached below, because getCount and getView
        // read it directly.
        if (from == NPConstants.FROM_MAP_LIVE) {
            createDataForLiveHunt();
        } else {
            createDataForMap();
        }

        setupViews(view, true);
        if (from == NPConstants.FROM_MAP)
            setupHeaderControl(view, null, from);
        else
            setupHeaderControl(view, getString(R.string.report_type));

        gridView.setAdapter(new GridViewAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // AUTRE (id 0) is last in both lists, so it opens SelectReportOthers instead of
                // searching the tree; with the eight live-hunt entries, position 7 takes this
                // branch.
                if (position == list.size() - 1) {
                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                    ft.addToBackStack("SelectReportOthers");
                    ft.replace(R.id.content_frame, SelectReportOthers.getInstance(null, null, from), "SelectReportOthers").commit();
                    mActivity.getSupportActionBar().hide();
                } else {
                    AnimalType animalType = list.get(position);
                    // Each tap starts its own GetTree, which shows a progress dialog until the
                    // lookup and navigation finish.
                    new GetTree(animalType).execute();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Both ids are checked with separate ifs; a view matches at most one of them.
        if (v.getId() == R.id.btn_use_favorite) {
            FragmentManager fm = mActivity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
            ft.addToBackStack("UtiliserUnFavorisFragment");
            ft.replace(R.id.content_frame, UtiliserUnFavorisFragment.getInstance(from), "UtiliserUnFavorisFragment").commit();
            mActivity.getSupportActionBar().hide();
        }

        // Skipping goes straight to CreatePublicationFragment with no observation, and unlike the
        // other transitions it leaves the action bar visible.
        if (v.getId() == R.id.btn_ignore) {
            FragmentManager fm = mActivity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
            ft.addToBackStack(null);
            ft.replace(R.id.content_frame, CreatePublicationFragment.getInstance(null, from), "CreatePublicationFragment")
                    .commit();
        }
    }

    /**
     * Builds the eight live-hunt categories. Only S.O.S and JE SUIS ICI set cardId; GetTree opens
     * the form directly for a cardId other than -1, and sends a cardId of -1 to
     * SelectAnimalTypeFragment with the category id.
     */
    public void createDataForLiveHunt() {
        list = new ArrayList<AnimalType>();
        AnimalType type = new AnimalType();
        type.id = TreeShortcut.CAT_TUE;
        type.name = "ANIMAL TUÉ";
        type.icon = R.drawable.ic_animal_tue;
        list.add(type);

        type = new AnimalType();
        type.id = TreeShortcut.CAT_VU;
        type.name = "ANIMAL VU";
        type.icon = R.drawable.ic_animal_vu;
        list.add(type);

        type = new AnimalType();
        type.id = TreeShortcut.CAT_LOUPE;
        type.name = "ANIMAL LOUPÉ";
        type.icon = R.drawable.ic_animal_loupe;
        list.add(type);

        type = new AnimalType();
        type.id = TreeShortcut.CAT_BLESSE;
        type.name = "ANIMAL BLESSÉ";
        type.icon = R.drawable.ic_animal_blesse;
        list.add(type);

        type = new AnimalType();
        type.id = TreeShortcut.CAT_TRACES;
        type.name = "TRACES";
        type.icon = R.drawable.ic_animal_traces;
        list.add(type);

        type = new AnimalType();
        type.id = TreeShortcut.CAT_SOS;
        type.name = "S.O.S";
        type.cardId = 12;
        type.icon = R.drawable.ic_cate_sos;
        list.add(type);

        type = new AnimalType();
        type.id = TreeShortcut.CAT_JE_SUIS_ICI;
        type.name = "JE SUIS ICI";
        type.cardId = 12;
        type.icon = R.drawable.ic_cate_jesuisici;
        list.add(type);

        type = new AnimalType();
        // Id 0 marks the catch-all entry. It must stay last, because the click handler selects it
        // by position and not by id.
        type.id = 0;
        type.name = "AUTRE";
        type.icon = R.drawable.ic_animal_autre;
        list.add(type);
    }


    /**
     * Builds the twelve map categories. EQUIPEMENTS and eight equipment shortcuts are looked up
     * under the Equipements/Aménagements tree, while HABITATS and ANIMAUX map onto whole trees of
     * those names.
     */
    public void createDataForMap() {
        list = new ArrayList<AnimalType>();
        AnimalType type = new AnimalType();
        type.id = TreeShortcut.CAT_POSTE;
        type.name = "POSTE";
        type.icon = R.drawable.poste;
        list.add(type);

        type = new AnimalType();
        type.id = TreeShortcut.CAT_MIRADOR_AFF;
        type.name = "MIRADOR AFF.";
        type.icon = R.drawable.mirador;
        list.add(type);

        type = new AnimalType();
        type.id = TreeShortcut.CAT_MIRADOR_BAT;
        type.name = "MIRADOR BAT.";
        type.icon = R.drawable.battue;
        list.add(type);

        type = new AnimalType();
        type.id = TreeShortcut.CAT_PARKING;
        type.name = "PARKING";
        type.icon = R.drawable.parking_icon;
        list.add(type);

        type = new AnimalType();
        type.id = TreeShortcut.CAT_CABANE;
        type.name = "CABANE";
        type.icon = R.drawable.cabane;
        list.add(type);

        type = new AnimalType();
        type.id = TreeShortcut.CAT_PIEGES;
        type.name = "PIEGES";
        type.icon = R.drawable.piege;
        list.add(type);

        type = new AnimalType();
        type.id = TreeShortcut.CAT_EQUIPEMENTS;
        type.name = "EQUIPEMENTS";
        type.icon = R.drawable.ic_cate_equipements;
        list.add(type);

        type = new AnimalType();
        type.id = TreeShortcut.CAT_HABITATS;
        type.name = "HABITATS";
        type.icon = R.drawable.habitat;
        list.add(type);

        type = new AnimalType();
        type.id = TreeShortcut.CAT_ANIMAUX;
        type.name = "ANIMAUX";
        type.icon = R.drawable.ic_cate_animaux;
        list.add(type);

        type = new AnimalType();
        type.id = TreeShortcut.CAT_LIGNE;
        type.name = "ENTREE LIGNE";
        type.icon = R.drawable.ligne_icon;
        list.add(type);

        type = new AnimalType();
        type.id = TreeShortcut.CAT_CHASSE;
        type.name = "ENTREE CHASSE";
        type.icon = R.drawable.chasse_entree_icon;
        list.add(type);

        type = new AnimalType();
        type.id = 0;
        type.name = "AUTRE";
        type.icon = R.drawable.autres_icon;
        list.add(type);

    }

    /**
     * Binds the current list to the grid, one icon and label per category.
     */
    private class GridViewAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        GridViewAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // A position past the end gives null instead of an exception.
            if (position < list.size()) {
                return list.get(position);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; the click handlers work from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled cells reuse the holder stored in their tag, so findViewById runs only when
            // a cell is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.select_report_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AnimalType data = list.get(position);
            holder.icon.setImageResource(data.icon);
            holder.name.setText(data.name);

            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView name;
        }

    }

    /**
     * Background variant of the setup: it rebuilds the list, hands it to the grid through the
     * progress callback and then asks the server whether the group is linked to a receiver.
     */
    private class InitDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (from == NPConstants.FROM_MAP_LIVE)
                createDataForLiveHunt();
            else
                createDataForMap();

            // publishProgress makes onProgressUpdate run on the UI thread, so the grid shows the
            // categories before the network request completes.
            publishProgress();

            // check whether the group is linked to a sentinel receiver
            try {
                WebResponse response = BaseWebService.getInstance().get("v2/group/checkreceiver");
                // Only a 200 response that contains the key changes isLinkedReceiver; IO and JSON
                // failures are printed and leave the flag as it was.
                if (response.code == 200) {
                    JSONObject jsonObject = new JSONObject(response.content);
                    if (jsonObject.has("has_group_linkto_receiver"))
                        isLinkedReceiver = jsonObject.getBoolean("has_group_linkto_receiver");
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // Repeats the adapter and click setup of onViewCreated so the grid reflects the
            // rebuilt list; the two click handlers must be kept in step.
            gridView.setAdapter(new GridViewAdapter());
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == list.size() - 1) {
                        FragmentManager fm = mActivity.getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                        ft.addToBackStack("SelectReportOthers");
                        ft.replace(R.id.content_frame, SelectReportOthers.getInstance(null, null, from), "SelectReportOthers").commit();
                        mActivity.getSupportActionBar().hide();
                    } else {
                        AnimalType animalType = list.get(position);
                        new GetTree(animalType).execute();
                    }
                }
            });
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (from == NPConstants.FROM_MAP) {
                if (isLinkedReceiver) {
                    btn_sentinelle.setBackgroundResource(R.drawable.round_favorite_map_button);
                    sentinel_icon.setImageResource(R.drawable.ic_sentinelle);
                } else {
                    btn_sentinelle.setBackgroundResource(R.drawable.round_inactive_sentinelle_button);
                    sentinel_icon.setImageResource(R.drawable.ic_sentinelle_inactive);
                }
            }
        }
    }

    /**
     * Runs one category tap: it reads the tree off the UI thread, fills observation and the
     * selection path, then navigates in onPostExecute.
     */
    class GetTree extends AsyncTask<Void, Void, Void> {
        private AnimalType animalType;
        /**
         * Node found for the chosen category. It stays null when no tree or no node matches, which
         * the map branch of onPostExecute checks.
         */
        private Observation observation;

        public GetTree(AnimalType animalType) {
            this.animalType = animalType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String json;
            // Live hunts read the cached Animaux subtree; the map reads the cached array of all
            // top-level trees.
            if (from == NPConstants.FROM_MAP_LIVE) {
                json = loadCommonJsonFile("tree_Animaux");
            } else {
                json = loadCommonJsonFile("new_tree");
            }

            // On a cache miss, the full tree file is parsed and the relevant part is written back
            // under the cache name just tried, so later taps can skip this step.
            if (TextUtils.isEmpty(json)) {
                String treeJson = loadCommonJsonFile("tree");
                try {
                    JSONObject jsonObject = new JSONObject(treeJson);
                    if (jsonObject.has("default")) {
                        JSONArray defaults = jsonObject.getJSONArray("default");
                        // For live hunts, only the default entry named Animaux is kept; if there
                        // is none, json stays empty and no node is looked up.
                        if (from == NPConstants.FROM_MAP_LIVE) {
                            if (defaults != null && defaults.length() > 0) {
                                for (int i = 0; i < defaults.length(); i++) {
                                    JSONObject defaultJson = defaults.getJSONObject(i);
                                    String name = defaultJson.getString("name");
                                    if (name.equals("Animaux")) {
                                        json = defaultJson.toString();
                                        Utils.writeCommonJsonfile(mActivity, "tree_" + name, json);
                                        break;
                                    }
                                }
                            }
                        } else {
                            // The map caches the whole default array, which the name matching
                            // below iterates.
                            json = defaults.toString();
                            Utils.writeCommonJsonfile(mActivity, "new_tree", json);
                        }


                    }
                } catch (Exception e) {
                    // Any parse failure is logged and leaves json as it was loaded, possibly
                    // empty.
                    Logger.e(getClass().getName(), "", e);
                }
            }

            if (from == NPConstants.FROM_MAP_LIVE) {
                if (!TextUtils.isEmpty(json)) {
                    try {
                        ObjectMapper objectMapper = new ObjectMapper();
                        JsonNode rootNode = objectMapper.readTree(json);
                        // findParents returns every object at any depth that has an id field, in
                        // document order; the first one whose id equals the category id is used,
                        // for example the first node whose id equals the CAT_TRACES value when
                        // TRACES was tapped.
                        List<JsonNode> nodes = rootNode.findParents("id");
                        for (JsonNode node : nodes) {
                            JsonNode jsonNode = node.path("id");
                            int id = jsonNode.asInt();

                            if (animalType.id == id) {
                                observation = DataParseUtils.getAllObservationNew(node.toString());
                                String slectedParent = PreferenceUtils.getString("obser_selected_parent", "", mActivity);
                                // Appends to the path set in onResume: with a stored value of
                                // Animaux and a node named N, the result is Animaux/N, while an
                                // empty stored value gives N alone.
                                PreferenceUtils.saveString("obser_selected_parent", TextUtils.isEmpty(slectedParent) ?
                                        observation.name : slectedParent + "/" + observation.name, mActivity);
                                break;
                            }

                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    // The map cache is an array of top-level trees, matched by name without regard
                    // to case.
                    JSONArray trees = new JSONArray(json);
                    if (trees.length() > 0) {
                        for (int i = 0; i < trees.length(); i++) {
                            JSONObject tree = trees.getJSONObject(i);
                            String name = tree.getString("name");
                            if (name.equalsIgnoreCase("Equipements/Aménagements")) {
                                // json is narrowed to this subtree, so the id search below sees
                                // only equipment nodes.
                                json = tree.toString();
                                if (animalType.id == TreeShortcut.CAT_EQUIPEMENTS) {
                                    observation = DataParseUtils.getAllObservationNew(tree.toString());
                                    PreferenceUtils.saveString("obser_selected_parent", observation.name, mActivity);
                                    // This break leaves the outer loop, so in this case the
                                    // subtree is not rewritten to its cache file and no later
                                    // trees are visited.
                                    break;
                                } else if (animalType.id == TreeShortcut.CAT_PIEGES || animalType.id == TreeShortcut.CAT_CABANE || animalType.id == TreeShortcut.CAT_MIRADOR_BAT || animalType.id == TreeShortcut.CAT_MIRADOR_AFF || animalType.id == TreeShortcut.CAT_POSTE || animalType.id == TreeShortcut.CAT_PARKING || animalType.id == TreeShortcut.CAT_LIGNE || animalType.id == TreeShortcut.CAT_CHASSE) {
                                    try {
                                        ObjectMapper objectMapper = new ObjectMapper();
                                        JsonNode rootNode = objectMapper.readTree(json);
                                        List<JsonNode> nodes = rootNode.findParents("id");
                                        for (JsonNode node : nodes) {
                                            JsonNode jsonNode = node.path("id");
                                            int id = jsonNode.asInt();

                                            if (animalType.id == id) {
                                                observation = DataParseUtils.getAllObservationNew(node.toString());
                                                PreferenceUtils.saveString("obser_selected_parent", "Equipements/Aménagements/" + observation.name, mActivity);
                                                // This break ends only the node search; the outer
                                                // loop still caches this subtree and goes on to the
                                                // remaining trees.
                                                break;
                                            }

                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The slash in the tree name becomes an underscore in the cache
                                // file name.
                                Utils.writeCommonJsonfile(mActivity, "tree_Equipements_Aménagements", tree.toString());

                            } else if (name.equalsIgnoreCase("HABITATS")) {
                                // HABITATS takes the whole tree as the observation and stops the
                                // loop before caching it; for any other category the tree is only
                                // cached.
                                if (animalType.id == TreeShortcut.CAT_HABITATS) {
                                    String rawData = tree.toString();
                                    observation = DataParseUtils.getAllObservationNew(tree.toString());
                                    PreferenceUtils.saveString("obser_selected_parent", observation.name, mActivity);
                                    break;
                                }

                                Utils.writeCommonJsonfile(mActivity, "tree_" + "HABITATS", tree.toString());

                            } else if (name.equalsIgnoreCase("Animaux")) {
                                // ANIMAUX takes the whole tree as the observation and stops the
                                // loop, as with HABITATS.
                                if (animalType.id == TreeShortcut.CAT_ANIMAUX) {
                                    String rawData = tree.toString();
                                    observation = DataParseUtils.getAllObservationNew(tree.toString());
                                    PreferenceUtils.saveString("obser_selected_parent", observation.name, mActivity);
                                    break;
                                }

                                // The file name uses the tree name exactly as it appears in the
                                // data, whereas the HABITATS file name is always written in upper
                                // case.
                                Utils.writeCommonJsonfile(mActivity, "tree_" + name, tree.toString());

                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is dismissed before any navigation, whichever branch follows.
            showProgressDialog(false);
            FragmentManager fm = mActivity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);

            // Live hunts route on the tapped category's cardId, not on the node found in the
            // background.
            if (from == NPConstants.FROM_MAP_LIVE) {
                if (animalType.cardId == -1) {
                    ft.addToBackStack("SelectAnimalTypeFragment");
                    ft.replace(R.id.content_frame, SelectAnimalTypeFragment.getInstance(animalType.id, from), "SelectAnimalTypeFragment").commit();
                } else {
                    ft.addToBackStack("FormFragment");
                    // A new Observation that carries only cardId and id goes to the form; this
                    // local shadows the field, so the node found in the background is not used
                    // here.
                    Observation observation = new Observation();
                    observation.cardId = animalType.cardId;
                    observation.id = animalType.id;
                    ft.replace(R.id.content_frame, FormFragment.getInstance(null, null, observation, false, null, from), "FormFragment")
                            .commit();
                }
            } else if (observation != null) {
                // A node with checked children opens the next level, a leaf with a card opens the
                // form, and a leaf without a card is serialised into obser_value and goes straight
                // to the publication screen.
                ArrayList<Observation> childs = Utils.getCheckedObservation(observation.childs);
                if (childs != null && childs.size() > 0) {
                    ft.addToBackStack(null);
                    ft.replace(R.id.content_frame, SelectReportOthersLevel2.getInstance(null, null, observation, from), "SelectReportOthersLevel2").commit();
                } else if (observation.cardId != -1) {
                    ft.addToBackStack(null);
                    ft.replace(R.id.content_frame, FormFragment.getInstance(null, null, observation, false, null, from), "FormFragment").commit();
                } else {
                    String json = DataParseUtils.getObservationJson(null, observation, 0, true);
                    // An empty serialisation leaves any earlier obser_value in place, but the
                    // publication screen still opens.
                    if (!TextUtils.isEmpty(json)) {
                        Logger.d(getClass().getName(), json);
                        PreferenceUtils.saveString("obser_value", json, mActivity);
                    }

                    ft.addToBackStack(null);
                    ft.replace(R.id.content_frame, CreatePublicationFragment.getInstance(null, from), "CreatePublicationFragment").commit();
                }
            }

            // Runs for every outcome, including the map case in which no screen was pushed.
            mActivity.getSupportActionBar().hide();
        }
    }

}
