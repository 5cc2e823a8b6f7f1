/*
 * Shows the first level of the observation category tree so the user can pick a category for a
 * publication or a favorite. onCreateView starts GetTree, whose onPostExecute starts
 * GetObservationLocalDoInBackground, which loads the stored tree (or the bundled raw resource),
 * keeps the checked entries and passes them to displayData. A tap on a row moves down the tree,
 * opens a card screen, or finishes the choice for a new publication, a favorite or an edited
 * publication. Choices pass between screens through the preference keys "obser_selected_parent"
 * and "obser_value".
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChoixSpecFragment1 extends BaseFragment implements View.OnClickListener {

	/**
	 * Defaults to FROM_MUR and is handed unchanged to every next fragment and to the cancel alert.
	 */
	private int from = NPConstants.FROM_MUR;
	/**
	 * Non-null only in edition mode, where a tap updates this publication on the server instead of
	 * going on to sharing.
	 */
	private Publications publication;
	/**
	 * Read only when publication is null; a non-null favorite makes the final tap edit the
	 * favorite's category.
	 */
	private PublicationFavorite publicationFavorite;

	private RelativeLayout btnBack, btnCancel;
	private TextView tvFavoris;
	private LinearLayout llContent;
	private ExpandableHeightListView lstYourObservation;

	private YourObservationAdapter observationAdapter;
	private ArrayList<Observation> observations;
	private DisplayImageOptions options;

	/**
	 * Stores the three values under the keys "from", "favorite" and "post", which onCreate reads
	 * back.
	 */
	public static ChoixSpecFragment1 getInstance(Publications publication, PublicationFavorite publicationFavorite,
			int from) {
		ChoixSpecFragment1 fragment = new ChoixSpecFragment1();
		Bundle args = new Bundle();
		args.putInt("from", from);
		args.putParcelable("favorite", publicationFavorite);
		args.putParcelable("post", publication);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over the arguments so values restored after recreation are not
		// replaced; both paths use the keys written by onSaveInstanceState.
		if (savedInstanceState != null) {
			publication = savedInstanceState.getParcelable("post");
			from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
			publicationFavorite = savedInstanceState.getParcelable("favorite");
		} else {
			publication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
			from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR)
					: NPConstants.FROM_MUR;
			publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments().getParcelable(
					"favorite") : null;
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
		View viewGroup = inflater.inflate(R.layout.choix_spec_niv1, container, false);

		btnBack = (RelativeLayout) viewGroup.findViewById(R.id.btn_back);
		btnCancel = (RelativeLayout) viewGroup.findViewById(R.id.btn_cancel);
		tvFavoris = (TextView) viewGroup.findViewById(R.id.tv_favoris);
		llContent = (LinearLayout) viewGroup.findViewById(R.id.content);
		// Stays hidden until displayData receives a non-empty list.
		llContent.setVisibility(View.GONE);
		lstYourObservation = (ExpandableHeightListView) viewGroup.findViewById(R.id.lst_your_observation);
		lstYourObservation.setExpanded(true);

		btnBack.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		lstYourObservation.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The position indexes observations, the same list instance the adapter shows.
				Observation observation = observations.get(position);

				// A category with checked children opens the next tree level; the back stack entry
				// lets Back return here.
				ArrayList<Observation> checkedObser = Utils.getCheckedObservation(observation.childs);
				if (checkedObser != null && checkedObser.size() > 0) { // Pass to child

					FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
					ft.addToBackStack(null);
					ft.replace(R.id.content_frame,
							ChoixSpecFragment2.getInstance(publication, publicationFavorite, observation, from),
							"ChoixSpecFragment2").commit();

				} else {
					// Saved before the branch so the card screen and the favorite branch below can
					// read the chosen parent name.
					PreferenceUtils.saveString("obser_selected_parent", observation.name, mActivity);
					// A cardId of -1 means no card; any other value opens the card screen and the
					// return skips the rest of this handler.
					if (observation.cardId != -1) { // pass to Card
						FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
						ft.addToBackStack(null);

						ft.replace(
								R.id.content_frame,
								ChoixSpecCardsFragment.getInstance(publication, publicationFavorite, observation, from,
										false, null), "ChoixSpecCardsFragment").commit();
						return;
					}

					// The last argument is true when no publication is being edited. An empty
					// result leaves any earlier "obser_value" in place.
					String observations = DataParseUtils.getObservationJson(null, observation, 0, publication == null);
					if (!TextUtils.isEmpty(observations)) {
						Logger.d(getClass().getName(), observations);
						PreferenceUtils.saveString("obser_value", observations, mActivity);
					}

					FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
					ft.addToBackStack(null);

					// Three outcomes: a new publication goes to sharing, a favorite is edited in
					// place, and an existing publication is updated.
					if (publication == null) {
						if (publicationFavorite == null) {
							ft.replace(R.id.content_frame, PartageFragment.createInstance(null, from), "PartageFragment")
									.commit();
						} else {
							// Reads back the parent name saved a few lines above; the flag tells
							// the favorite editor its category changed.
							publicationFavorite.category_tree = PreferenceUtils.getString("obser_selected_parent", "",
									mActivity);
							publicationFavorite.specific = 0;
							publicationFavorite.card_id = -1;
							publicationFavorite.category_id = observation.id;
							PreferenceUtils.saveBoolean("fav_observation_change", true, mActivity);
							mActivity.returnFragmentByName("EditFavorisFragment");
						}
					} else { // Edition mode
						// The response's observation is copied even when isOk is false, but the
						// confirmation alert appears only on success.
						new UpdatePublicationDoInBackground(mActivity, publication, new UpdatePublicationDoInBackground.UpdateListener() {

							@Override
							public void finish(boolean isOk, Publications response) {
								if (response != null)
									publication.setObservation(response.getObservation());
								if (isOk) {
									showAlertEditPublication(new AlertListener() {
										@Override
										public void finish(boolean isOk) {
											// Pops from the top of the stack down to the
											// EditListFragment index, inclusive: with stackSize 5
											// and index 2, i runs 4, 3, 2, giving three pops. The
											// application-level edit state is then cleared.
											int index = getIndex("EditListFragment");
											FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
											int stackSize = fragmentManager.getBackStackEntryCount();
											for (int i = stackSize - 1; i >= index; i--) {
												fragmentManager.popBackStack();
											}

											((NaturapassApplication) mActivity.getApplicationContext())
													.setShowAlertExist(-1);
											((NaturapassApplication) mActivity.getApplicationContext())
													.setmEditPublications(null);
											((NaturapassApplication) mActivity.getApplicationContext())
													.setPublications(null);
										}
									});
								}
							}
						}, UpdatePublicationDoInBackground.OBSERVATION, false).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

					}
				}
			}
		});

		// The corner radius is half the image dimension, which rounds a square image into a
		// circle; loading, empty URI and failure all show the same circle placeholder.
		options = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(
								R.dimen.choix_image_width_height) / 2))
				.showImageOnLoading(R.drawable.empty_circle_placeholder)
				.showImageForEmptyUri(R.drawable.empty_circle_placeholder)
				.showImageOnFail(R.drawable.empty_circle_placeholder).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// displayData fills this same list in place, so notifyDataSetChanged is enough for the
		// adapter to show new rows.
		observations = new ArrayList<Observation>();
		observationAdapter = new YourObservationAdapter(mActivity, observations);
		lstYourObservation.setAdapter(observationAdapter);

		setupViews(viewGroup, true);
		tvFavoris.setTypeface(helevita_bold);
		// Starts the GetTree then local-load chain; the stored card choice is dropped so none
		// carries over from an earlier pass.
		new GetTree().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		PreferenceUtils.remove("obser_selected_card", mActivity);
		return viewGroup;
	}

	/**
	 * A null or empty list only hides the content and leaves the previous rows in the list.
	 */
	public void displayData(ArrayList<Observation> data) {
		if (data != null && data.size() > 0) {
			llContent.setVisibility(View.VISIBLE);
			observations.clear();
			observations.addAll(data);
			observationAdapter.notifyDataSetChanged();
		} else {
			llContent.setVisibility(View.GONE);
		}
	}

	/**
	 * Passes -1 as the layout resource because getView inflates its own row layout.
	 */
	public class YourObservationAdapter extends ArrayAdapter<Observation> {
		private final Context context;
		private final ArrayList<Observation> values;

		public YourObservationAdapter(Context context, ArrayList<Observation> values) {
			super(context, -1, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Inflates a row and its holder only when no recycled view is given; otherwise reuses
			// the holder stored in the tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.choix_spec_niv1_row, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
				viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Observation observation = values.get(position);

			// The icon is hidden on every row, so only the name is shown.
			viewHolder.ivIcon.setVisibility(View.GONE);
			viewHolder.tvTitle.setText(observation.name);

			return convertView;

		}

		class ViewHolder {
			ImageView ivIcon;
			TextView tvTitle;
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			onBackPress();
			break;
		case R.id.btn_cancel:
			// The callback is empty, so all handling is left to showAlertPublication.
			showAlertPublication(from, new AlertListener() {

				@Override
				public void finish(boolean isOk) {
				}
			});
			break;
		default:
			break;

		}
	}

	/**
	 * Builds the list from "new_tree", or, when that file is empty, from the bundled category_pro
	 * resource via the "tree" file.
	 */
	private class GetObservationLocalDoInBackground extends AsyncTask<Void, Void, ArrayList<Observation>> {

		private ArrayList<Observation> tmp;

		@Override
		protected void onPreExecute() {
			// Closes the progress dialog that GetTree opened, since GetTree never hides it.
			showProgressDialog(true);
		}

		@Override
		protected ArrayList<Observation> doInBackground(Void... params) {
			String value = loadCommonJsonFile("new_tree");
			if (!TextUtils.isEmpty(value)) {
				// The fallback path is only taken when "new_tree" is empty or missing.
				tmp = DataParseUtils.getAllObservation(value);

			} else {
				try {
					String jsonString = Utils.loadJsonFromResource(mActivity, R.raw.category_pro);
					if (!TextUtils.isEmpty(jsonString)) {
						DataParseUtils.parserAndSaveObservation(jsonString, mActivity);
						String jsonValues = loadCommonJsonFile("tree");
						// Reads "tree" right after parserAndSaveObservation; only its "default"
						// array becomes the list.
						JSONObject object = new JSONObject(jsonValues);
						if (object.has("default")) {
							tmp = DataParseUtils.getAllObservation(object.getJSONArray("default").toString());
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Only checked observations are returned; tmp is null when nothing was parsed.
			return Utils.getCheckedObservation(tmp);
		}

		@Override
		protected void onPostExecute(ArrayList<Observation> result) {
			// The task can finish after the fragment is detached; views are touched only while it
			// is still added. An empty result leaves the content hidden.
			if (isAdded()) {
				showProgressDialog(false);
				if (result != null && result.size() > 0) {
					displayData(result);
				}
			}
			super.onPostExecute(result);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to this screen so the action bar and title are reset after child
		// screens.
		mActivity.getSupportActionBar().show();
		setToolbarColorTitle(R.color.mur_actionbar_background, R.string.mur);
	}

	/**
	 * Refreshes "new_tree" from the "default" array of "tree" before the list is loaded.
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
			String newTree = loadCommonJsonFile("new_tree");
			// When "new_tree" is empty nothing is copied, and the next task then takes its raw
			// resource fallback.
			if (TextUtils.isEmpty(newTree)) {
				return null;
			}
			String string = loadCommonJsonFile("tree");
			try {
				JSONObject object = new JSONObject(string);
				if (object.has("default")) {
					writeCommonJsonfile("new_tree", object.getJSONArray("default").toString());
				}
			} catch (Exception e) {
				// A bad "tree" file is logged and "new_tree" keeps its old content.
				Logger.e(getClass().getName(), "", e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The load starts only after the copy so it reads the refreshed file.
			new GetObservationLocalDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}

	}

}
