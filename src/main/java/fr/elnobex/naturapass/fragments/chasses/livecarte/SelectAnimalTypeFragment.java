/*
 * Shows a grid of animal types taken from TreeShortcut.getItems for the `parent` id. Tapping a
 * type loads the "Animaux" branch of the observation tree on a background task, using the cached
 * "tree_Animaux" file when present and otherwise extracting that branch from "tree" and caching
 * it. The task then finds the node whose id matches, appends its name to the
 * "obser_selected_parent" path and navigates to the next step. The path value read in onCreate is
 * written back on every resume, so whatever the path gained after leaving this screen is undone
 * when the user comes back.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.AnimalType;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.TreeShortcut;
import fr.elnobex.naturapass.common.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectAnimalTypeFragment extends BaseSignalerQuoiFragment {
    private GridView mGridView;

    private ArrayList<AnimalType> list;
    private ImageAdapter adapter;
    private int from;
    /**
     * Used in two ways: to build the grid items, and as the id to look for when a tapped type has
     * id -1.
     */
    private int parent;
    /**
     * A snapshot of the selection path taken when the fragment is created, later restored in
     * onResume.
     */
    private String prSelected;

    public static SelectAnimalTypeFragment getInstance(int parent, int from) {
        Bundle bundle = new Bundle();
        bundle.putInt("from", from);
        bundle.putInt("parent", parent);

        SelectAnimalTypeFragment fragment = new SelectAnimalTypeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When restoring, a missing key reads as 0. When there are no arguments, `from` becomes
        // FROM_MAP_LIVE and `parent` becomes -1.
        if (savedInstanceState != null) {
            from = savedInstanceState.getInt("from");
            parent = savedInstanceState.getInt("parent");
        } else {
            from = getArguments() != null ? getArguments().getInt("from") : NPConstants.FROM_MAP_LIVE;
            parent = getArguments() != null ? getArguments().getInt("parent") : -1;
        }
        // The grid items are rebuilt from `parent` on every creation rather than saved with the
        // state.
        list = TreeShortcut.getItems(parent);
        prSelected = PreferenceUtils.getString("obser_selected_parent", "", mActivity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("from", from);
        outState.putInt("parent", parent);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().hide();
        // Resets the path on each resume. For example, the snapshot is "" and tapping a type saves
        // "Cerf"; pressing Back to this screen restores "".
        PreferenceUtils.saveString("obser_selected_parent", prSelected, mActivity);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_animal_type_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        adapter = new ImageAdapter(mActivity);
        mGridView = (GridView) view.findViewById(R.id.gridView);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The grid has no header, so the position indexes `list` directly. A new task
                // starts on every tap.
                AnimalType type = list.get(position);
                new GetTree(type).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });
        setupViews(view, true);
        setupHeaderControl(view, getString(R.string.live_animal_select_des));

    }


    /**
     * Sizes and fills cells from the outer `list`. The click handler also reads `list`, not this
     * adapter's items.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;


        private LayoutInflater inflater;


        public ImageAdapter(Context c) {
            mContext = c;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        public int getCount() {
            return list.size();
        }

        public AnimalType getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            View rowView = null;
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated without a parent; only this branch sets up the holder and typeface, and
                // recycled cells reuse them.
                rowView = inflater.inflate(R.layout.select_animal_item, null);
                holder.imageView = (ImageView) rowView
                        .findViewById(R.id.icon);
                holder.textView = (TextView) rowView.findViewById(R.id.title);
                holder.textView.setTypeface(helevita_bold);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                rowView = convertView;
            }
            AnimalType itemAdapter = list.get(position);

            // A null entry leaves a recycled cell showing its previous icon and name.
            if (itemAdapter != null) {
                holder.imageView.setImageResource(itemAdapter.icon);
                holder.textView.setText(itemAdapter.name);
            }

            return rowView;
        }

        class ViewHolder {
            public ImageView imageView;
            public TextView textView;
        }
    }

    /**
     * Resolves the tapped type to an Observation node off the UI thread, then chooses the next
     * screen.
     */
    class GetTree extends AsyncTask<Void, Void, Void> {
        private AnimalType animalType;

        public GetTree(AnimalType animalType) {
            this.animalType = animalType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog stays up until onPostExecute, which hides it whether or not a
            // node was found.
            showProgressDialog(true);
        }

        /**
         * Set in doInBackground and read in onPostExecute. It stays null when the JSON is missing,
         * fails to parse or has no matching id.
         */
        private Observation observation;

        @Override
        protected Void doInBackground(Void... params) {
            String jsonObservation = loadCommonJsonFile("tree_Animaux");
            // On a cache miss, the task scans the "default" array of "tree" for the entry named
            // "Animaux" and writes it as "tree_Animaux", so later taps skip this scan.
            if (TextUtils.isEmpty(jsonObservation)) {
                String jsonTree = loadCommonJsonFile("tree");
                try {
                    JSONObject js = new JSONObject(jsonTree);
                    if (js.has("default")) {
                        JSONArray arrayChasse = js.getJSONArray("default");
                        if (arrayChasse != null && arrayChasse.length() > 0) {
                            for (int index = 0; index < arrayChasse.length(); index++) {
                                JSONObject chasse = arrayChasse.getJSONObject(index);
                                String name = chasse.getString("name");
                                if (name.equals("Animaux")) {
                                    jsonObservation = chasse.toString();
                                    Utils.writeCommonJsonfile(mActivity, "tree_" + name, jsonObservation);
                                    break;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any failure here is only logged and leaves jsonObservation empty, so no node
                    // is found and nothing navigates.
                    Logger.e(getClass().getName(), "", e);
                }
            }


            if (!TextUtils.isEmpty(jsonObservation)) {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode root;
                try {
                    root = mapper.readTree(jsonObservation);
                    // Collects every object node at any depth that has an "id" field, in document
                    // order. The loop keeps the first match.
                    Collection<JsonNode> collection = root.findParents("id");
                    Iterator<JsonNode> iter = collection.iterator();
                    while (iter.hasNext()) {
                        JsonNode loc = iter.next();
                        int id = loc.path("id").asInt();
                        // A type with id -1 is matched through the fragment's `parent` id instead
                        // of its own id.
                        if (animalType.id == -1) {
                            if (parent == id) {
                                observation = DataParseUtils.getAllObservationNew(loc.toString());
                                break;
                            }
                        } else {
                            if (animalType.id == id) {
                                observation = DataParseUtils.getAllObservationNew(loc.toString());
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    // A read failure leaves `observation` null, so onPostExecute only closes the
                    // dialog.
                    e.printStackTrace();
                }
            }


            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showProgressDialog(false);
            // With no matching node, the screen stays where it is.
            if (observation != null) {
                String selectedPr = PreferenceUtils.getString("obser_selected_parent", "", mActivity);
                // Appends the node name the same way the search screen does: "Name" when the path
                // is empty, otherwise "Path/Name".
                PreferenceUtils.saveString("obser_selected_parent", TextUtils.isEmpty(selectedPr) ? observation.name : (selectedPr + "/" + observation.name), mActivity);
                FragmentTransaction ft1 = mActivity.getSupportFragmentManager().beginTransaction();
                ft1.addToBackStack(null);
                // A type whose cardId or id is -1 is browsed rather than shown as a form. A node
                // with children opens the next level. A leaf is serialised into "obser_value" for
                // the publication, then the user either goes back to PublicationFragment (from the
                // wall) or a new CreatePublicationFragment is opened.
                if (animalType.cardId == -1 || animalType.id == -1) {
                    ArrayList<Observation> childs = observation.childs;
                    if (childs != null && childs.size() > 0) {
                        ft1.replace(R.id.content_frame, SelectReportOthersLevel2.getInstance(null, null, observation, from),
                                "SelectReportOthersLevel2").commit();
                    } else {
                        String selectedSpec = DataParseUtils.getObservationJson(null, observation, 0, true);
                        if (!TextUtils.isEmpty(selectedSpec)) {
                            Logger.d(getClass().getName(), selectedSpec);
                            PreferenceUtils.saveString("obser_value", selectedSpec, mActivity);
                        }
                        if (from == NPConstants.FROM_MUR) {
                            // Goes back to the existing PublicationFragment instead of pushing a
                            // new screen.
                            mActivity.returnFragmentByName("PublicationFragment");
                        } else {
                            ft1.replace(R.id.content_frame, CreatePublicationFragment.getInstance(null, from), "CreatePublicationFragment").commit();

                        }
                    }
                } else {
                    // Any other type goes straight to the form with this node, passing no
                    // publication or favorite.
                    ft1.replace(R.id.content_frame, FormFragment.getInstance(null, null, observation, false, null, from),
                            "FormFragment").commit();

                }


            }

        }
    }
}
