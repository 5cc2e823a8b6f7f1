/*
 * Lets the user search observations by keyword in the local ObservationDB and pick one for the
 * form. The search runs on a background task, and the matches appear in a pull-to-refresh list
 * that loads further pages when pulled from the bottom. The list `values` backs the adapter and
 * receives the task's results on the UI thread. The next page's offset is the size of that list,
 * and the page reuses the last submitted `query`. Tapping a match copies the incoming
 * observation's id into it, appends its name to the "obser_selected_parent" preference path and
 * opens FormFragment, passing along the publication, favorite and `from` that came in as
 * arguments.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.ObservationDB;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

public class SearchAnimalFragment extends BaseSignalerQuoiFragment implements View.OnClickListener {
    private ItemAdapter adapter;
    private RelativeLayout btnBack;
    private Publications publication;
    /**
     * Defaults to FROM_MUR when no argument is given. It chooses the header variant and the
     * colours of the screen and rows, and it is passed on to FormFragment.
     */
    private int from = NPConstants.FROM_MUR;
    /**
     * The observation received in the arguments. Only its id is used here: it is copied onto
     * whichever search result the user taps.
     */
    private Observation observation;
    private PublicationFavorite publicationFavorite;
    private PullToRefreshListView pullToRefreshList;
    private ListView lstSpecNIV4;
    /**
     * The list handed to ItemAdapter's constructor, so the adapter displays it directly. Its size
     * is the offset used to fetch the next page.
     */
    private ArrayList<Observation> values;
    private EditText etSearch;
    private InputMethodManager imm;
    private ImageView ivSearch;
    /**
     * Updated only when a search is submitted. A later pull-to-refresh page therefore reuses this
     * text even if the field has been edited since.
     */
    private String query = "";
    private DisplayImageOptions options;

    private ImageView icSearch;

    /**
     * Stores the four values under the keys that onCreate reads back. The observation is stored as
     * Serializable and the other two objects as Parcelable.
     */
    public static SearchAnimalFragment getInstance(Publications cardSelected, PublicationFavorite publicationFavorite, Observation observation, int from) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("observation", observation);
        bundle.putParcelable("post", cardSelected);
        bundle.putInt("from", from);
        bundle.putParcelable("favorite", publicationFavorite);

        SearchAnimalFragment fragment = new SearchAnimalFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments. onSaveInstanceState writes the same
        // four keys, so a recreated fragment keeps its selection. When there are no arguments, the
        // objects stay null and `from` falls back to FROM_MUR.
        if (savedInstanceState != null) {
            publication = savedInstanceState.getParcelable("post");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            observation = (Observation) savedInstanceState.getSerializable("observation");
            publicationFavorite = savedInstanceState.getParcelable("favorite");
        } else {
            publication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            observation = getArguments() != null ? (Observation) getArguments().getSerializable("observation") : null;
            publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments().getParcelable("favorite") : null;
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("post", publication);
        outState.putInt("from", from);
        outState.putSerializable("observation", observation);
        outState.putParcelable("favorite", publicationFavorite);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden on every resume, including a return through the back stack, because the screen
        // draws its own header through setupHeaderControl.
        mActivity.getSupportActionBar().hide();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_animal_fragment, container, false);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etSearch = (EditText) view.findViewById(R.id.et_search);
        pullToRefreshList = (PullToRefreshListView) view.findViewById(R.id.lst_choix_spec_niv4_more_item);
        // PULL_FROM_END means only a pull at the bottom of the list triggers onRefresh, which
        // appends the next page rather than reloading.
        pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        lstSpecNIV4 = pullToRefreshList.getRefreshableView();
        // The list stays hidden until a fresh search returns at least one result.
        pullToRefreshList.setVisibility(View.GONE);

        icSearch = (ImageView) view.findViewById(R.id.icon_search);
        ivSearch = (ImageView) view.findViewById(R.id.icon_search);
        ivSearch.setOnClickListener(this);

        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opens the keyboard and focuses the field so the user can type straight away.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        etSearch.requestFocus();

        // The rounding radius is half the image dimension, which turns a square image of that size
        // into a circle.
        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        values = new ArrayList<>();
        adapter = new ItemAdapter(mActivity);
        lstSpecNIV4.setAdapter(adapter);
        lstSpecNIV4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the list's pull-to-refresh header shifts positions by one
                Observation observation = values.get(position - 1);
                // The local `observation` shadows the field, so the outer instance is named
                // explicitly to copy its id onto the tapped result.
                observation.id = SearchAnimalFragment.this.observation.id;
                String SelectedPr = PreferenceUtils.getString("obser_selected_parent", "", mActivity);
                // Builds a slash-separated path. An empty preference becomes "Cerf"; "Animaux"
                // becomes "Animaux/Cerf".
                PreferenceUtils.saveString("obser_selected_parent", TextUtils.isEmpty(SelectedPr) ? observation.name : (SelectedPr + "/" + observation.name), mActivity);
                FragmentTransaction ft1 = mActivity.getSupportFragmentManager().beginTransaction();
                // Added to the back stack, so Back from the form returns to these search results.
                ft1.addToBackStack(null);
                ft1.replace(R.id.content_frame, FormFragment.getInstance(publication, publicationFavorite, observation, true, null, from), "ChoixSpecCardsFragment ").commit();
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed. Other actions return false so
                // that their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    query = etSearch.getText().toString();
                    // `true` marks a fresh search: it fetches from offset 0 and replaces the
                    // current results.
                    new SearchDoInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return true;
                }
                return false;
            }
        });

        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // `false` fetches from offset values.size() and appends the page to the existing
                // results.
                new SearchDoInBackground(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        setupViews(view, true);
        // FROM_MUR and the map or sentinel sources use the three-argument header and colour the
        // whole view. Any other source uses the two-argument header and colours only the list.
        if (from == NPConstants.FROM_MUR) {
            setupHeaderControl(view, getString(R.string.animal_search_des_title), from);
            view.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.publication_bottom_bg));
        } else if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
            setupHeaderControl(view, getString(R.string.animal_search_des_title), from);
            view.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.new_map_bg));
        } else {
            setupHeaderControl(view, getString(R.string.animal_search_des_title));
            lstSpecNIV4.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
        }

    }

    @Override
    public void onClick(View v) {

        // The search icon submits exactly as the keyboard's search action does.
        if (v.getId() == R.id.icon_search) {
            query = etSearch.getText().toString();
            new SearchDoInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Passes -1 as the row resource because getView inflates its own layout. Because the adapter
     * wraps `values` itself, changes to that list show once notifyDataSetChanged is called.
     */
    public class ItemAdapter extends ArrayAdapter<Observation> implements Filterable {

        private Context context;

        public ItemAdapter(Context context) {
            super(context, -1, values);
            this.context = context;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Background and text colour are set only when a row is inflated, using the same
            // `from` rules as the screen. Recycled rows keep them.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.choix_spec_niv1_row, parent,
                        false);
                holder = new ViewHolder();
                holder.ivIcon = (ImageView) convertView
                        .findViewById(R.id.icon);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                if (from == NPConstants.FROM_MUR) {
                    convertView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.publication_bg));
                } else if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
                    convertView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.map_actionbar));
                } else {
                    convertView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.agenda_bg_top));

                }
                holder.arrow.setImageResource(R.drawable.live_arrow_right);
                holder.tvTitle.setTextColor(ContextCompat.getColor(mActivity, R.color.white));
                convertView.setTag(holder);
            } else {
                // reuse views
                holder = (ViewHolder) convertView.getTag();
            }

            final Observation observation = values.get(position);
            // The icon is hidden on every bind, and the name is parsed as HTML, so entities or
            // tags in names render as formatted text.
            holder.ivIcon.setVisibility(View.GONE);

            holder.tvTitle.setText(Html.fromHtml(observation.name));

            System.out.println("Position:"+position);


            return convertView;
        }

        class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;
            ImageView arrow;
        }

    }

    /**
     * One instance runs per search or page request. Its constructor flag decides between replacing
     * and appending the results.
     */
    private class SearchDoInBackground extends AsyncTask<Void, Void, ArrayList<Observation>> {
        private boolean isFirstLoad = false;

        public SearchDoInBackground(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
        }

        @Override
        protected ArrayList<Observation> doInBackground(Void... params) {
            String keyword = query;
            // Removes a trailing "s" from queries longer than four characters. "chevreuils"
            // becomes "chevreuil" and "cerfs" becomes "cerf", while "ours" (four characters) is
            // searched as typed.
            if (!TextUtils.isEmpty(query) && query.length() > 4 && query.lastIndexOf("s") == query.length() - 1) {
                keyword = query.substring(0, query.length() - 1);
            }
            if (isFirstLoad)
                return ObservationDB.getInstance().search(keyword, 0);
            return ObservationDB.getInstance().search(keyword, values.size());
        }

        @Override
        protected void onPostExecute(ArrayList<Observation> lstSpace) {

            // Once the fragment is detached, the results are dropped and no view is touched.
            if (isAdded()) {
                if (lstSpace != null && lstSpace.size() > 0) {
                    // A fresh search with no hits hides the list. An empty extra page leaves the
                    // existing rows in place.
                    if (isFirstLoad) values.clear();
                    values.addAll(lstSpace);
                    adapter.notifyDataSetChanged();
                    pullToRefreshList.setVisibility(View.VISIBLE);
                } else {
                    if (isFirstLoad) {
                        pullToRefreshList.setVisibility(View.GONE);
                    }
                }
                // Reached whether or not the page had results, so the pull indicator always stops
                // while the fragment is attached.
                pullToRefreshList.onRefreshComplete();
            }
            super.onPostExecute(lstSpace);
        }
    }


}
