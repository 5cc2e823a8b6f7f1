/*
 * Shows the user's saved favorites, read from the local FavoriteDB, and opens EditFavorisFragment
 * for the one tapped. The caller's from value, which defaults to FROM_MUR, survives recreation
 * through saved state. It is passed on to the edit screen and to the cancel alert.
 * GetFavoriteFromLocal reads the database off the main thread, copies the rows into values and
 * refills PublicationFavoriteAdapter. The list stays hidden until at least one favorite is found.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.database.FavoriteDB;
import fr.elnobex.naturapass.fragments.BaseFragment;

import java.util.ArrayList;

public class SelectFavoriteFragment extends BaseFragment implements
		View.OnClickListener {

	private RelativeLayout btnBack, btnCancel;
	private int from = NPConstants.FROM_MUR;

	private TextView tvTitle;
	private ListView lstSetting;
	private PublicationFavoriteAdapter adapter;
	/**
	 * Rows behind the list. It is cleared and refilled together with the adapter's copy, so a
	 * click position indexes it directly.
	 */
	private ArrayList<PublicationFavorite> values;

	public static SelectFavoriteFragment getInstance(int chasse) {
		Bundle bundle = new Bundle();
		bundle.putInt("from", chasse);
		SelectFavoriteFragment f1 = new SelectFavoriteFragment();
		f1.setArguments(bundle);

		return f1;
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Saved state wins over the arguments. Both fall back to FROM_MUR when the key is absent.
		if (savedInstanceState != null) {
			this.from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
		} else {
			this.from = getArguments() != null ? getArguments().getInt("from",
					NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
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

		View rootView = inflater.inflate(R.layout.select_favorite_fragment,
				container, false);

		tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
		lstSetting = (ListView) rootView.findViewById(R.id.lst_address_favoris);
		btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
		btnCancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);

		// Kept hidden until the load finds at least one favorite.
		lstSetting.setVisibility(View.GONE);

		btnBack.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		setupViews(rootView, true);

		values = new ArrayList<PublicationFavorite>();
		adapter = new PublicationFavoriteAdapter(mActivity, values);
		lstSetting.setAdapter(adapter);

		tvTitle.setTypeface(helevita_bold);

		lstSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				PublicationFavorite item = values.get(pos);

				FragmentTransaction transaction = mActivity
						.getSupportFragmentManager().beginTransaction();
				// Added to the back stack so that Back returns to this list from the edit screen.
				transaction.addToBackStack("EditFavorisFragment");

				transaction.replace(R.id.content_frame,
						EditFavorisFragment.getInstance(item.id, from),
						"EditFavorisFragment").commit();

			}
		});

		new GetFavoriteFromLocal().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});

		return rootView;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_back:
			onBackPress();
			break;
		case R.id.btn_cancel:
			// Shows the publication alert for the current origin; the listener ignores the result.
			showAlertPublication(from, new AlertListener() {
				@Override
				public void finish(boolean isAdd) {
				}
			});
			break;

		default:
			break;
		}
	}

	private class GetFavoriteFromLocal extends
			AsyncTask<Void, Void, Void> {

		/**
		 * Set to an empty list in onPreExecute. If the database call throws, it stays empty and
		 * the list ends up hidden.
		 */
		ArrayList<PublicationFavorite> tmp;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true);
			tmp = new ArrayList<PublicationFavorite>();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				tmp = FavoriteDB.getInstance().get();
			} catch (Exception e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Stops if the fragment is no longer added when loading ends, leaving the views
			// untouched.
			if (isAdded()) {
				showProgressDialog(false);
			} else {
				return;
			}

			if (tmp != null && tmp.size() > 0) {
				SelectFavoriteFragment.this.values.clear();
				SelectFavoriteFragment.this.values.addAll(tmp);
				adapter.refill(values);

				lstSetting.setVisibility(View.VISIBLE);
			}else{
				lstSetting.setVisibility(View.GONE);
			}
		}
	}

	public class PublicationFavoriteAdapter extends
			ArrayAdapter<PublicationFavorite> {

		private Context context;
		private ArrayList<PublicationFavorite> values;

		class ViewHolder {
			public TextView tvTitle;
			public RelativeLayout rlDelete;
			public ImageView ivIcon;
		}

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
		 * Takes a copy so the adapter keeps its own snapshot. The fragment must call refill again
		 * after changing values.
		 */
		public void refill(ArrayList<PublicationFavorite> list) {
			values = new ArrayList<PublicationFavorite>(list);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;
			ViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.pub_favoris_row, parent, false);
				holder = new ViewHolder();
				holder.ivIcon = (ImageView) view.findViewById(R.id.icon);
				holder.tvTitle = (TextView) view.findViewById(R.id.title);
				holder.rlDelete = (RelativeLayout) view
						.findViewById(R.id.rl_delete);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			PublicationFavorite item = values.get(position);

			if (item == null) {
				return view;
			}

			holder.ivIcon.setImageResource(R.drawable.fav_icon_star);
			// The name is parsed as HTML, so any tags in it style the text instead of appearing as
			// characters.
			holder.tvTitle.setText(Html.fromHtml(item.name));

			return view;
		}

		/**
		 * Returns null for an out-of-range index instead of throwing.
		 */
		public PublicationFavorite getItem(int i) {
			if (i < 0 || i >= values.size()) {
				return null;
			}

			return values.get(i);
		}

	}
}
