/*
 * Shows the first level of an observation-category picker and routes the user onward once a
 * category is chosen. The `from` argument selects the mode, and in sentinelle mode the list starts
 * with the group-shared tree (`GetSentinelleTree`), with an extra row that switches to the full
 * tree (`GetTree` then `GetObservationLocalDoInBackground`). Every loader ends in `displayData`,
 * which refills the shared `observations` list behind `observationAdapter`. A tapped category
 * opens `SelectReportOthersLevel2` when it has checked children, a `FormFragment` when it carries
 * a card, or otherwise saves its JSON and returns to the publication, favourite or edit screen,
 * depending on which of `publication` and `publicationFavorite` is set.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Group;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectReportOthers extends BaseSignalerQuoiFragment {

    /**
     * Defaults to the wall (`FROM_MUR`) mode when neither the saved state nor the arguments supply
     * a value.
     */
    private int from = NPConstants.FROM_MUR;
    private ImageView favorite_icon;
    /**
     * Created in `onCreateView` and never reassigned, because the adapter holds this same list;
     * loaders must refill it in place through `displayData` rather than replace it.
     */
    private ArrayList<Observation> observations;
    private YourObservationAdapter observationAdapter;
    private ExpandableHeightListView lstYourObservation;
    private DisplayImageOptions options;
    private Publications publication;
    private PublicationFavorite publicationFavorite;
    private LinearLayout btn_use_favorite;
    private TextView top_text;
    private TextView tvFavoris;
    private LinearLayout llContent;
    private TextView tv_fav_sent;
    /**
     * False while the sentinelle tree is shown and true after the "other" row switches to the full
     * tree. It is not written to the saved state, so a recreated fragment starts back on the
     * sentinelle tree.
     */
    private Boolean showOtherData = false;
    private RelativeLayout other_row;
    /**
     * Set only in sentinelle mode, which is also the only mode that calls `saveSharingGroups`.
     */
    private GroupDB groupDB;

    /**
     * Packs the three inputs under the same keys that `onCreate` and `onSaveInstanceState` use, so
     * the fragment reads them back the same way after a rotation.
     */
    public static SelectReportOthers getInstance(Publications publication, PublicationFavorite favorite, int from) {
        Bundle bundle = new Bundle();
        bundle.putInt("from", from);
        bundle.putParcelable("favorite", favorite);
        bundle.putParcelable("post", publication);
        SelectReportOthers array = new SelectReportOthers();
        array.setArguments(bundle);
        return array;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so edits made to `publicationFavorite` before a
        // recreation are kept instead of being reset to the original argument.
        if (savedInstanceState != null) {
            publication = savedInstanceState.getParcelable("post");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            publicationFavorite = savedInstanceState.getParcelable("favorite");

        } else {
            publication = (Publications) (getArguments() != null ? getArguments().getParcelable("post") : null);
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments().getParcelable("favorite") : null;
        }
        // Clears any group sharing left over from an earlier pick, so only a category tapped in
        // this screen can set the publication's groups.
        if (from == NPConstants.FROM_SENTINELLE) {

            groupDB = GroupDB.getInstance();
            PreferenceUtils.remove("publication_group_name", mActivity);
            PreferenceUtils.remove("publication_group_ids", mActivity);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("post", publication);
        outState.putInt("from", from);
        outState.putParcelable("favorite", publicationFavorite);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The "other" row listener below only switches modes once; after that, only `onBackPress`
        // can reset `showOtherData` back to false.
        View rootView = inflater.inflate(R.layout.select_report_other_level1, container, false);
        favorite_icon = (ImageView) rootView.findViewById(R.id.favorite_icon);
        btn_use_favorite = (LinearLayout) rootView.findViewById(R.id.btn_use_favorite);
        top_text = (TextView) rootView.findViewById(R.id.top_text);
        tvFavoris = (TextView) rootView.findViewById(R.id.tv_favoris);
        tv_fav_sent = (TextView) rootView.findViewById(R.id.txt_fav_button);
        llContent = (LinearLayout) rootView.findViewById(R.id.content);
        other_row = (RelativeLayout) rootView.findViewById(R.id.other_row);
        other_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the list before loading so the sentinelle categories do not stay visible
                // while the full tree loads in the background.
                if (!showOtherData) {
                    showOtherData = true;
                    observations.clear();
                    observationAdapter.notifyDataSetChanged();
                    other_row.setVisibility(View.GONE);
                    new GetTree().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        // In sentinelle mode the content starts hidden, and `displayData` reveals it only when a
        // non-empty list arrives.
        if (!showOtherData && from == NPConstants.FROM_SENTINELLE) {
            llContent.setVisibility(View.GONE);
        }
        lstYourObservation = (ExpandableHeightListView) rootView.findViewById(R.id.lst_your_observation);
        lstYourObservation.setExpanded(true);

        lstYourObservation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Looks up the category in the list that backs the adapter, so the position
                // matches what is on screen.
                Observation observation = observations.get(position);
                ArrayList<Observation> listSubTmp = Utils.getCheckedObservation(observation.childs);
                // Group sharing is recorded before navigating, so the next screen can read the ids
                // and names from preferences.
                if (from == NPConstants.FROM_SENTINELLE) {
                    saveSharingGroups(observation);
                }
                // A category with at least one checked child opens the second level instead of
                // finishing here.
                if (listSubTmp != null && listSubTmp.size() > 0) {
                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ft.add(R.id.content_frame, SelectReportOthersLevel2.getInstance(publication, publicationFavorite, observation, from), "SelectReportOthersLevel2").commit();
                } else {

                    // The parent name is stored first, because the favourite branch below reads it
                    // back as `category_tree`.
                    PreferenceUtils.saveString("obser_selected_parent", observation.name, mActivity);
                    // A category whose `cardId` is not -1 goes on to a form; with -1 the choice
                    // finishes without one.
                    if (observation.cardId != -1) {
                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                        ft.addToBackStack(null);
                        ft.add(R.id.content_frame, FormFragment.getInstance(publication, publicationFavorite, observation, false, null, from), "FormFragment").commit();

                    } else {
                        String value = DataParseUtils.getObservationJson(null, observation, 0, publication == null);
                        // The JSON is stored only when it is non-empty, so an empty result leaves
                        // any earlier `obser_value` in place.
                        if (!TextUtils.isEmpty(value)) {
                            Logger.d(getClass().getName(), value);
                            PreferenceUtils.saveString("obser_value", value, mActivity);
                        }


                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                        ft.addToBackStack(null);
                        // With no publication, the next step depends on whether a favourite is
                        // being edited and on the mode; with a publication, the change is sent at
                        // once through `UpdatePublicationDoInBackground`.
                        if (publication == null) {
                            if (publicationFavorite == null) {
                                if (from == NPConstants.FROM_MUR) {
                                    mActivity.returnFragmentByName("PublicationFragment");
                                } else {
                                    ft.replace(R.id.content_frame, CreatePublicationFragment.getInstance(null, from), "CreatePublicationFragment").commit();
                                }
                            } else {
                                // Writes the pick into the favourite object that was passed in,
                                // resets its card fields, and raises `fav_observation_change` so
                                // the screen returned to can pick up the change.
                                publicationFavorite.category_tree = PreferenceUtils.getString("obser_selected_parent", "", mActivity);
                                publicationFavorite.specific = 0;
                                publicationFavorite.card_id = -1;
                                publicationFavorite.category_id = observation.id;
                                PreferenceUtils.saveBoolean("fav_observation_change", true, mActivity);
                                if (from == NPConstants.FROM_MUR) {
                                    mActivity.returnFragmentByName("UtiliserUnFavoriLevel2Fragment");
                                } else {
                                    mActivity.returnFragmentByName("EditFavorisFragment");
                                }
                            }
                        } else {
                            UpdatePublicationDoInBackground updatePublicationDoInBackground = new UpdatePublicationDoInBackground(mActivity, publication, new UpdatePublicationDoInBackground.UpdateListener() {
                                @Override
                                public void finish(boolean result, Publications publications) {
                                    // Copies the server's observation back into the local
                                    // publication, even when `result` is false, as long as a
                                    // publication came back.
                                    if (publications != null) publication.setObservation(publications.getObservation());
                                    if (result) {
                                        showAlertEditPublication(new BaseFragment.AlertListener() {
                                            @Override
                                            public void finish(boolean yesOrNo) {
                                                // Pops entries from the top of the stack down to and
                                                // including the `EditListFragment` index. For
                                                // example, with 5 entries and `removeTo` 2, the loop
                                                // runs for i = 4, 3 and 2, so it pops 3 times.
                                                int removeTo = getIndex("EditListFragment");
                                                FragmentManager fragmentManager = mActivity.getSupportFragmentManager();

                                                for (int i = fragmentManager.getBackStackEntryCount() - 1; i >= removeTo; i--) {
                                                    fragmentManager.popBackStack();
                                                }

                                                ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
                                                ((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
                                                ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);
                                            }
                                        });
                                    }
                                }
                            }, UpdatePublicationDoInBackground.OBSERVATION, false);
                            updatePublicationDoInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }
        });
        // The rounding radius is half of `choix_image_width_height`, so a square image shows as a
        // circle; for example, an 80 px size gives a 40 px radius.
        options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2)).showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder).showImageOnFail(R.drawable.empty_circle_placeholder).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // Must exist before any loader starts below, since `displayData` and the "other" row
        // listener both use it.
        observations = new ArrayList<>();

        observationAdapter = new YourObservationAdapter(mActivity, observations);
        lstYourObservation.setAdapter(observationAdapter);
        setupViews(rootView, true);
        // Hidden by default, then shown again for sentinelle mode, or for wall mode when no
        // favourite is being edited.
        btn_use_favorite.setVisibility(View.GONE);
        // Opens the favourites list on top of this screen under the back stack name
        // `UtiliserUnFavorisFragment`, and hides the action bar for it.
        if (from == NPConstants.FROM_SENTINELLE) {
            btn_use_favorite.setVisibility(View.VISIBLE);
            btn_use_favorite.setBackgroundResource(R.drawable.round_favorite_map_button);
            tv_fav_sent.setTypeface(helevita_italic);
            tv_fav_sent.setText("Favoris");
            btn_use_favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                    ft.addToBackStack("UtiliserUnFavorisFragment");
                    ft.add(R.id.content_frame, UtiliserUnFavorisFragment.getInstance(from), "UtiliserUnFavorisFragment").commit();
                    mActivity.getSupportActionBar().hide();
                }
            });
        }

        // In wall mode the favourite button also opens the favourites list, but only when no
        // favourite is currently being edited.
        if (from == NPConstants.FROM_MUR) {
            if (publicationFavorite == null) {
                btn_use_favorite.setVisibility(View.VISIBLE);
            }
            btn_use_favorite.setBackgroundResource(R.drawable.round_mur_favorite_button);
            String animal_tree = getString(R.string.pub_animal_tree_sub);
            setupHeaderControl(rootView, animal_tree, from);
            rootView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.publication_bottom_bg));
            btn_use_favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                    ft.addToBackStack("UtiliserUnFavorisFragment");
                    ft.add(R.id.content_frame, UtiliserUnFavorisFragment.getInstance(from), "UtiliserUnFavorisFragment").commit();
                    mActivity.getSupportActionBar().hide();
                }
            });
        } else {
            String title = getString(R.string.animal_more_low);
            setupHeaderControl(rootView, title, from);
        }

        tvFavoris.setTypeface(helevita_bold);
        top_text.setTypeface(helevita_italic);
        // Picks the first loader. Sentinelle mode still on its own tree loads the group tree with
        // the "other" row visible; every other case goes straight to the full tree.
        if (from == NPConstants.FROM_SENTINELLE && !showOtherData) {
            other_row.setVisibility(View.VISIBLE);
            new GetSentinelleTree().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            other_row.setVisibility(View.GONE);
            new GetTree().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Removes any card chosen in an earlier pass before a new category can be picked.
        PreferenceUtils.remove("obser_selected_card", mActivity);
        return rootView;
    }

    /**
     * Keeps the observation's groups that also appear in `groupDB.get(true)`, matched by id, and
     * saves them as comma-joined ids and names. The order follows the database list. For example,
     * database ids [3, 7] with observation groups [(7, "B"), (3, "A")] give "3,7" and "A,B".
     * Duplicate ids on either side are repeated in the output.
     */
    private void saveSharingGroups(Observation observation) {
        ArrayList<MesGroupItem> mesGroupItems = groupDB.get(true);
        String name = "";
        String groupIds = "";

        ArrayList<Group> listGroups = observation.listGroups;
        // A null or empty list on either side skips the matching, so `groupIds` stays empty.
        if (mesGroupItems != null && mesGroupItems.size() > 0 && listGroups != null && listGroups.size() > 0) {
            for (MesGroupItem mesGroupItem : mesGroupItems) {
                for (int i = 0; i < listGroups.size(); i++) {
                    if (mesGroupItem.getGroupID() == listGroups.get(i).id) {
                        // The first match is written without a leading comma, and each later match
                        // is prefixed with one.
                        if (TextUtils.isEmpty(groupIds)) {
                            groupIds += "" + listGroups.get(i).id;
                            name += listGroups.get(i).text;
                        } else {
                            groupIds += "," + listGroups.get(i).id;
                            name += "," + listGroups.get(i).text;
                        }
                    }
                }
            }
        }
        // Writes only when something matched; with no match, the values set earlier stay as they
        // were.
        if (!TextUtils.isEmpty(groupIds)) {
            PreferenceUtils.saveString("publication_group_ids", groupIds, mActivity);
            PreferenceUtils.saveString("publication_group_name", name, mActivity);
        }
    }

    /**
     * While the full tree is shown, back returns to the sentinelle tree and shows the "other" row
     * again, instead of leaving the screen.
     */
    @Override
    public void onBackPress() {
        if (showOtherData) {
            showOtherData = false;
            observations.clear();
            observationAdapter.notifyDataSetChanged();
            other_row.setVisibility(View.VISIBLE);
            new GetSentinelleTree().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            super.onBackPress();
        }
    }

    /**
     * A non-empty list replaces the contents and shows the content area. A null or empty list
     * hides it only in sentinelle mode on the sentinelle tree, and otherwise leaves the current
     * list on screen.
     */
    public void displayData(ArrayList<Observation> list) {
        if (list != null && list.size() > 0) {
            llContent.setVisibility(View.VISIBLE);
            observations.clear();
            observations.addAll(list);
            observationAdapter.notifyDataSetChanged();

        } else if (!showOtherData && from == NPConstants.FROM_SENTINELLE) {
            llContent.setVisibility(View.GONE);

        }
    }

    /**
     * Hides the action bar each time this fragment resumes, including on return from the
     * favourites screen, which also hides it.
     */
    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().hide();
    }

    /**
     * Inner class so each row can read `from` and `mActivity`. It shares its `values` list with
     * the outer `observations`.
     */
    public class YourObservationAdapter extends ArrayAdapter<Observation> {

        private final ArrayList<Observation> values;
        private final Context context;

        public YourObservationAdapter(Context context, ArrayList<Observation> values) {
            // Passes -1 as the layout resource because `getView` inflates its own row layout.
            super(context, -1, values);
            this.context = context;
            this.values = values;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates a row only when no view is recycled, and caches its views in a `ViewHolder`
            // tag. The background color is set once per new row, based on `from`.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.select_report_other_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                if (from == NPConstants.FROM_MUR) {
                    convertView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.publication_bg));
                } else if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
                    convertView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.map_top_bar_bg));
                }
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Observation observation = values.get(position);
            // The icon is hidden on every bind, so rows show only the category name.
            viewHolder.ivIcon.setVisibility(View.GONE);
            viewHolder.tvTitle.setText(observation.name);
            return convertView;
        }

        class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;
        }
    }

    /**
     * Loads the full category tree from the `new_tree` file. When that file is empty, it parses
     * the bundled `category_pro` resource, saves it, and reads the `default` array of the `tree`
     * file instead.
     */
    private class GetObservationLocalDoInBackground extends AsyncTask<Void, Void, ArrayList<Observation>> {
        private ArrayList<Observation> tmp;

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected ArrayList<Observation> doInBackground(Void... params) {
            String json = loadCommonJsonFile("new_tree");

            // Any exception in the fallback path is only printed, leaving `tmp` null or partly
            // set.
            if (!TextUtils.isEmpty(json)) {
                tmp = DataParseUtils.getAllObservation(json);
            } else {

                try {
                    json = Utils.loadJsonFromResource(mActivity, R.raw.category_pro);
                    if (!TextUtils.isEmpty(json)) {
                        DataParseUtils.parserAndSaveObservation(json, mActivity);

                        String mainJson = loadCommonJsonFile("tree");
                        JSONObject jsonObject = new JSONObject(mainJson);
                        if (jsonObject.has("default")) {
                            JSONArray listItems = jsonObject.getJSONArray("default");
                            tmp = DataParseUtils.getAllObservation(listItems.toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The returned list passes through `Utils.getCheckedObservation`, whatever branch
            // filled `tmp`.
            return Utils.getCheckedObservation(tmp);
        }

        @Override
        protected void onPostExecute(ArrayList<Observation> result) {
            // Skips all UI work once the fragment is detached. An empty result leaves the list
            // unchanged and the progress dialog closed.
            if (isAdded()) {
                showProgressDialog(false);
                if (result != null && result.size() > 0) {
                    displayData(result);
                }
            }
            super.onPostExecute(result);
        }


    }

    /**
     * Loads the group-shared category tree. Cached data is shown through `publishProgress`, and
     * the final list through `onPostExecute`.
     */
    class GetSentinelleTree extends AsyncTask<Void, Void, Void> {
        private ArrayList<Observation> result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            // Starts from an empty list, so if both the cache and the network fail, `displayData`
            // gets an empty list and hides the content in sentinelle mode.
            result = new ArrayList<Observation>();
        }

        /**
         * Runs on the UI thread with the cached list. It does not check `showOtherData`.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            displayData(result);
            showProgressDialog(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String json = loadCommonJsonFile("tree_sentinelle");

            // Show the cached tree first, then refresh it from the server
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Only the `categories` array is parsed, while the file keeps the whole
                    // response, as written below.
                    json = jsonObject.getJSONArray("categories").toString();
                    result = DataParseUtils.getAllObservation(json);

                    publishProgress();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The server is asked only when a connection exists; otherwise the cached list is the
            // final result.
            if (ConnectivityUtils.isConnected(mActivity)) {
                try {
                    WebResponse response = BaseWebService.getInstance().get("v2/categories/user/group/tree");
                    // The cache is overwritten only by an HTTP 200 response with content. Any
                    // other code, or an exception, keeps the cached list in `result`.
                    if (response.code == 200 && !TextUtils.isEmpty(response.content)) {
                        JSONObject jsonObject = new JSONObject(response.content);
                        Utils.writeCommonJsonfile(mActivity, "tree_sentinelle", response.content);
                        result = DataParseUtils.getAllObservation(jsonObject.getJSONArray("categories").toString());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            showProgressDialog(false);
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
            // Shows the result only if the user has not switched to the full tree while the
            // request ran, so a late response cannot overwrite that list.
            if (!showOtherData) {
                displayData(result);
            }
            mActivity.getSupportActionBar().hide();
        }
    }

    /**
     * Makes sure the `new_tree` file exists before the full tree is displayed. The loading itself
     * is left to `GetObservationLocalDoInBackground`, which also closes the progress dialog opened
     * here.
     */
    class GetTree extends AsyncTask<Void, Void, Void> {
        private WebResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            response = new WebResponse();
        }


        @Override
        protected Void doInBackground(Void... params) {

            String json = loadCommonJsonFile("new_tree");
            // Builds `new_tree` from the `default` array of the `tree` file. If that file is
            // missing, has no such key or fails to parse, the error is logged and `new_tree` stays
            // empty, so the next task falls back to the bundled resource.
            if (TextUtils.isEmpty(json)) {
                json = loadCommonJsonFile("tree");
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("default")) {
                        JSONArray listItems = jsonObject.getJSONArray("default");
                        json = listItems.toString();
                        writeCommonJsonfile("new_tree", json);
                    }
                } catch (Exception e) {
                    Logger.e(getClass().getName(), "", e);
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Starts only after the file step finishes, so the loader reads whatever `new_tree`
            // now holds.
            GetObservationLocalDoInBackground getObservationLocalDoInBackground = new GetObservationLocalDoInBackground();
            getObservationLocalDoInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }
}
