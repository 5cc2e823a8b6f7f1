/*
 * Lists the user's saved publication favorites and opens a second-level screen for the one tapped.
 * onCreate restores the from screen code from saved state or from the arguments. onCreateView
 * builds the list, hides the content area and loads favorites from FavoriteDB on a background
 * task. When a connection is available, it also refreshes the favorite cache and then reads the
 * local table again. GetFavoriteFromLocal fills both the fragment's values and the adapter's copy,
 * and the from code picks header and row colors and is passed on to the next screen.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.FavoriteDB;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

public class UtiliserUnFavorisFragment extends BaseSignalerQuoiFragment {

	public static final String NAME = "UtiliserUnFavorisFragment";
	private TextView detail_text;
	private ExpandableHeightListView lstSetting;
	private PublicationFavoriteAdapter adapter;
	private ArrayList<PublicationFavorite> values;
	private FavoriteDB db;
	private TextView tvTitle;
	/**
	 * Defaults to FROM_MUR, which is also used when neither saved state nor the arguments carry a
	 * from value.
	 */
	private int from = NPConstants.FROM_MUR;
	private RelativeLayout rlContent;

	/**
	 * Stores from in the arguments so that it survives when the system recreates the fragment
	 * through the no-argument constructor.
	 */
	public static UtiliserUnFavorisFragment getInstance(int from) {
		Bundle bundle = new Bundle();
		bundle.putInt("from", from);
		UtiliserUnFavorisFragment fragment = new UtiliserUnFavorisFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes priority over the arguments. onSaveInstanceState writes the same key,
		// so a restored fragment keeps the code it had.
		if (savedInstanceState != null) {
			from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
		} else {
			from = getArguments() != null ? getArguments().getInt(
					"from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("from", from);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.utiliser_un_favoris_fragment,
				container, false);
		db = FavoriteDB.getInstance();

		detail_text = (TextView) rootView.findViewById(R.id.detail_text);
		tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
		lstSetting = (ExpandableHeightListView) rootView
				.findViewById(R.id.lst_address_favoris);
		rlContent = (RelativeLayout) rootView.findViewById(R.id.rl_content);
		lstSetting.setExpanded(false);
		// The content area stays hidden until a load returns at least one favorite, so an empty
		// load shows no list.
		rlContent.setVisibility(View.GONE);
		setupViews(rootView, true);
		// values starts empty and is shared with the click listener, which indexes it by row
		// position.
		values = new ArrayList<PublicationFavorite>();
		adapter = new PublicationFavoriteAdapter(mActivity, values);
		lstSetting.setAdapter(adapter);
		tvTitle.setTypeface(helevita_bold);
		detail_text.setTypeface(helevita_italic);

		// 100: publication screen, 105 and 122: map screens
		if (from == NPConstants.FROM_MUR) {
			setupHeaderControl(rootView,
					getString(R.string.utiliser_un_favoris), from);
			rootView.setBackgroundColor(ContextCompat.getColor(mActivity,
					R.color.publication_bottom_bg));
		} else if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
			setupHeaderControl(rootView,
					getString(R.string.utiliser_un_favoris), from);
			rootView.setBackgroundColor(ContextCompat.getColor(mActivity,
					R.color.new_map_bg));
		} else {
			setupHeaderControl(rootView,
					getString(R.string.utiliser_un_favoris));
		}

		lstSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			private FragmentTransaction ft;

			@Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
				// The position is looked up in the fragment's values, not the adapter's copy. Both
				// hold the same items after each non-empty onPostExecute, so the positions match.
				PublicationFavorite publicationFavorite = values
						.get(position);
				ft = mActivity.getSupportFragmentManager()
						.beginTransaction();
				// Adding the transaction to the back stack lets the back button return to this
				// list.
				ft.addToBackStack("UtiliserUnFavoriLevel2Fragment");
				ft.replace(R.id.content_frame,
						UtiliserUnFavoriLevel2Fragment.getInstance(
								publicationFavorite.id, from),
						"UtiliserUnFavoriLevel2Fragment")
						.commit();
			}

		});

		// This first load shows whatever is already stored locally, without waiting for the
		// network.
		new GetFavoriteFromLocal().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});

		// When offline, only the local copy is shown.
		if (ConnectivityUtils.isConnected(mActivity)) {
			new GetCacheDataInBackground(mActivity,
					GetCacheDataInBackground.CacheDataType.FAVORITE,
					new GetCacheDataInBackground.GetDataListener() {

						// A failed refresh leaves the list from the first local load unchanged.
						@Override
						public void onFailed(String error) {

						}

						@Override
						public void onCompleted(int type, int size) {
							// Once the cache has been refreshed into the database, a second local
							// read picks up the new rows. Both reads run on the thread pool, and a
							// non-empty result from either one replaces the list.
							new GetFavoriteFromLocal()
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new Void[] {});
						}
					}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Void[] {});
		}
		return rootView;
	}

	/**
	 * Reads favorites from FavoriteDB off the main thread and shows a progress dialog while the
	 * read runs.
	 */
	private class GetFavoriteFromLocal extends
			AsyncTask<Void, Void, ArrayList<PublicationFavorite>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true);
		}

		@Override
		protected ArrayList<PublicationFavorite> doInBackground(Void... params) {
			return db.get();
		}

		@Override
		protected void onPostExecute(ArrayList<PublicationFavorite> result) {
			super.onPostExecute(result);
			// The task can finish after the fragment has been detached. In that case the dialog
			// and views are left alone.
			if (isAdded()) {
				showProgressDialog(false);
				if (null != result && result.size() > 0) {
					// values is updated in place so the click listener keeps the same list object.
					// refill then gives the adapter its own copy.
					values.clear();
					values.addAll(result);
					adapter.refill(values);
					rlContent.setVisibility(View.VISIBLE);
				} else {
					// A null or empty result hides the content area but leaves values and the
					// adapter unchanged.
					rlContent.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Adapter rows show each favorite's name rendered as HTML, with a background color chosen from
	 * the enclosing fragment's from code.
	 */
	public class PublicationFavoriteAdapter extends
			ArrayAdapter<PublicationFavorite> {

		/**
		 * Holds child views for one row.
		 */
		class ViewHolder {
			ImageView ivIcon;
			TextView tvTitle;
			RelativeLayout rlDelete;
		}

		private Context context;
		private ArrayList<PublicationFavorite> values;

		public PublicationFavoriteAdapter(Context context,
				ArrayList<PublicationFavorite> values) {
			super(context, -1, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public int getCount() {
			return values.size();
		}

		/**
		 * Method to refill the adapter with a new bounded List
		 * 
		 * @param publicationFavorites
		 */
		public void refill(ArrayList<PublicationFavorite> publicationFavorites) {
			// The adapter keeps a copy, so later changes to the caller's list do not appear until
			// refill is called again.
			values = new ArrayList<PublicationFavorite>(publicationFavorites);
			notifyDataSetChanged();
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {

			// view holder pattern
			if (null == convertView) {

				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.select_report_other_row,
						parent, false);
				final ViewHolder holder = new ViewHolder();
				holder.ivIcon = (ImageView) convertView
						.findViewById(R.id.icon);
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.title);
				// Any other from code keeps the row layout's own background.
				if (from == NPConstants.FROM_MUR) {
					convertView.setBackgroundColor(ContextCompat.getColor(
							mActivity, R.color.publication_bg));
				} else if (from == NPConstants.FROM_MAP
						|| from == NPConstants.FROM_SENTINELLE) {
					convertView.setBackgroundColor(ContextCompat.getColor(
							mActivity, R.color.map_top_bar_bg));
				}
				convertView.setTag(holder);

			}

			// Recycled rows get their title reset here for the current position.
			final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			final PublicationFavorite publicationFavorite = values
					.get(position);
			if (null == publicationFavorite) {
				return convertView;
			}
			viewHolder.tvTitle.setText(Html.fromHtml(publicationFavorite.name));

			return convertView;
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getItem(int)
		 */
		@Override
		public PublicationFavorite getItem(int position) {
			// Out-of-range positions return null instead of throwing.
			if (position >= 0 && position < values.size()) {
				return values.get(position);
			}

			return null;
		}

	}
}
