/*
 * Lets the user search observations by text, show the matches in a paged list, and open the cards
 * screen for the one they tap. A search sets `query` and starts `SearchDoInBackground` with offset
 * 0, which replaces the rows. Pulling up from the bottom of the list starts the same task with the
 * current row count as offset, which appends the next page. `values` is the one list that the task
 * fills and `ItemAdapter` draws. The publication, favorite, origin code and observation are taken
 * from the arguments or the saved state and passed on to the next screen.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.LinearLayout;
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
import fr.elnobex.naturapass.database.ObservationDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

public class ChoixSpecFragment4Elargi extends BaseFragment implements View.OnClickListener {

    private Publications publication;
    /**
     * Stays `FROM_MUR` when neither the saved state nor the arguments supply a value.
     */
    private int from = NPConstants.FROM_MUR;
    private Observation observation;
    private PublicationFavorite mPublicationFavorite;

    private RelativeLayout btnBack;

    private PullToRefreshListView pullToRefreshList;
    private ListView lstSpecNIV4;

    /**
     * The same list object backs `ItemAdapter` and receives the search task's results, so it must
     * never be reassigned after the adapter is built.
     */
    private ArrayList<Observation> values;
    private ItemAdapter adapter;
    private DisplayImageOptions options;
    private EditText etSearch;
    private LinearLayout llContent;
    /**
     * Holds the last submitted search text, not the live field contents, so a load-more page keeps
     * paging the same query even if the field was edited since.
     */
    private String query = "";
    private InputMethodManager imm;
    private TextView tvNoData;
    private ImageView icSearch, ivSearch;

    /**
     * The bundle keys written here are the ones `onCreate` reads back and `onSaveInstanceState`
     * rewrites, so all three places must use the same keys.
     */
    public static ChoixSpecFragment4Elargi getInstance(Publications post, PublicationFavorite publicationFavorite,
            Observation observation, int from) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("observation", observation);
        bundle.putParcelable("post", post);
        bundle.putInt("from", from);
        bundle.putParcelable("favorite", publicationFavorite);
        ChoixSpecFragment4Elargi fragment = new ChoixSpecFragment4Elargi();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, so after a recreation the fields come
        // from `onSaveInstanceState`, not from `getInstance`.
        if (savedInstanceState != null) {
            publication = savedInstanceState.getParcelable("post");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            observation = (Observation) savedInstanceState.getSerializable("observation");
            mPublicationFavorite = savedInstanceState.getParcelable("favorite");
        } else {
            publication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            observation = (Observation) (getArguments() != null ? getArguments().getSerializable("observation") : null);
            mPublicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments().getParcelable("favorite")
                    : null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("post", publication);
        outState.putInt("from", from);
        outState.putSerializable("observation", observation);
        outState.putParcelable("favorite", mPublicationFavorite);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.choix_spec_niv4_more_item, container, false);

        btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
        etSearch = (EditText) rootView.findViewById(R.id.et_search);
        llContent = (LinearLayout) rootView.findViewById(R.id.ll_content);
        pullToRefreshList = (PullToRefreshListView) rootView.findViewById(R.id.lst_choix_spec_niv4_more_item);
        // Only pulling at the bottom of the list triggers a refresh, and that refresh loads the
        // next page rather than reloading the first.
        pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        lstSpecNIV4 = pullToRefreshList.getRefreshableView();
        icSearch = (ImageView) rootView.findViewById(R.id.icon_search);
        tvNoData = (TextView) rootView.findViewById(R.id.no_data);
        ivSearch = (ImageView) rootView.findViewById(R.id.icon_search);
        ivSearch.setOnClickListener(this);
        // Both the list area and the no-data text stay hidden until the first search returns.
        tvNoData.setVisibility(View.GONE);
        llContent.setVisibility(View.GONE);
        btnBack.setOnClickListener(this);
        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open and focuses the search field so the user can type straight
        // away.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        etSearch.requestFocus();

        // The corner radius is half the square image dimension, which draws the images as circles;
        // for example, a 48px dimension gives a radius of 24.
        options = new DisplayImageOptions.Builder()
        .displayer(
                new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.empty_circle_placeholder).showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        // Must be created before the adapter, because the adapter constructor wraps this exact
        // list.
        values = new ArrayList<Observation>();
        adapter = new ItemAdapter(mActivity);
        lstSpecNIV4.setAdapter(adapter);
        lstSpecNIV4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Position is shifted by the pull-to-refresh header row
                final Observation observation = values.get(position - 1);
                // The tapped list item is given the id of the observation this screen received;
                // this changes the item inside `values` itself.
                observation.id = ChoixSpecFragment4Elargi.this.observation.id;
                FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Adding to the back stack lets Back return to these search results.
                transaction.addToBackStack(null);
                transaction.replace(
                        R.id.content_frame,
                        ChoixSpecCardsFragment.getInstance(publication, mPublicationFavorite, observation, from, true, null),
                        "ChoixSpecCardsFragment ").commit();
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; returning false for other
                // actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    query = etSearch.getText().toString();
                    // Passing true means offset 0 and a full replacement of the current rows.
                    new SearchDoInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return true;
                }
                return false;

            }
        });
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Passing false appends a page, using the number of rows already loaded as the
                // offset.
                new SearchDoInBackground(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        setupViews(rootView, true);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPress();
                break;
            case R.id.icon_search:
                // Does the same as pressing the keyboard's search action.
                query = etSearch.getText().toString();
                new SearchDoInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            default:
                break;
        }

    }

    /**
     * Draws each `Observation` in `values` as a one-line row showing its name.
     */
    public class ItemAdapter extends ArrayAdapter<Observation> implements Filterable {
        private final Context context;

        class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;

        }

        public ItemAdapter(Context context) {

            // The resource id is -1 because `getView` inflates its own layout. Passing `values`
            // makes the adapter's count follow that list.
            super(context, -1, values);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Rows are recycled: a new row is inflated only when no old one is offered, and its
            // views are cached in a `ViewHolder` tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.choix_spec_niv1_row, parent, false);
                holder = new ViewHolder();
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);

                holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            final Observation item = values.get(position);
            // The icon is always hidden. The name goes through `Html.fromHtml`, so markup in it is
            // rendered rather than shown as text.
            holder.ivIcon.setVisibility(View.GONE);
            holder.tvTitle.setText(Html.fromHtml(item.name));

            return convertView;
        }
    }

    private class SearchDoInBackground extends AsyncTask<Void, Void, ArrayList<Observation>> {
        private boolean isFirstLoad = false;

        public SearchDoInBackground(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
        }

        @Override
        protected ArrayList<Observation> doInBackground(Void... params) {
            // Reads the `query` field when the task runs, so the text in use is whatever was last
            // submitted.
            String q = query;
            // Drop a trailing "s" from longer queries so plurals match too
            if (!TextUtils.isEmpty(query) && query.length() > 4 && query.lastIndexOf("s") == query.length() - 1) {
                // For example, "lapins" (6 characters) becomes "lapin", while "bois" (4
                // characters) is kept as is. An uppercase "S" is not dropped, because the check is
                // case-sensitive.
                q = query.substring(0, query.length() - 1);
            }
            if (isFirstLoad) {
                return ObservationDB.getInstance().search(q, 0);
            } else {
                // The offset is the current row count; for example, with 20 rows loaded the next
                // page starts at 20.
                return ObservationDB.getInstance().search(q, values.size());
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Observation> result) {
            // The fragment may have been detached while the query ran, and the view updates below
            // need it attached.
            if (isAdded()) {
                if (result != null && result.size() > 0) {
                    // A first load replaces the rows, while a further page is appended after them.
                    if (isFirstLoad) {
                        values.clear();
                    }
                    values.addAll(result);
                    adapter.notifyDataSetChanged();
                    llContent.setVisibility(View.VISIBLE);
                    tvNoData.setVisibility(View.GONE);
                } else {
                    // An empty page from a load-more leaves the list as it is. Only an empty first
                    // search hides the list and shows the no-data text.
                    if (isFirstLoad) {
                        llContent.setVisibility(View.GONE);
                        tvNoData.setVisibility(View.VISIBLE);
                    }
                }
                // Runs whether or not rows came back, so the pull indicator never stays spinning.
                pullToRefreshList.onRefreshComplete();
            }
            super.onPostExecute(result);
        }
    }
}
