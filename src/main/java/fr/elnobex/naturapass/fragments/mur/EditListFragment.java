/*
 * Shows a menu of edit actions for an existing publication and opens the matching editing screen
 * when one is picked. onCreate reads the publication, optional group and lounge objects and an
 * origin code from the arguments; onCreateView uses the origin to choose a layout and header bar,
 * drops menu rows the publication cannot use, and turns row clicks into fragment transactions.
 * When the publication has observations and the device is connected, GetTree first builds a
 * "new_tree" file from the "tree" file and then starts GetObservationLocalDoInBackground, which
 * finds a card id for the first observation's category and stores it on that observation. The
 * publication being edited is shared through the application object: onResume compares and stores
 * it, and onBackPress clears it. The show and call overrides navigate from the header bars to
 * group, chasse and wall screens.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseDiscussionFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMapFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMembersManagement;
import fr.elnobex.naturapass.fragments.chasses.ChasseNonAdminInfoFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseSettings;
import fr.elnobex.naturapass.fragments.groups.GroupAgendaFragment;
import fr.elnobex.naturapass.fragments.groups.GroupChatFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMapFragment;
import fr.elnobex.naturapass.fragments.groups.GroupSettings;
import fr.elnobex.naturapass.fragments.pubication.CarteFragment;
import fr.elnobex.naturapass.fragments.pubication.ChoixPartageFragment;
import fr.elnobex.naturapass.fragments.pubication.ChoixSpecCardsFragment;
import fr.elnobex.naturapass.fragments.pubication.ChoixSpecFragment1;
import fr.elnobex.naturapass.fragments.pubication.ColorSelectFragment;
import fr.elnobex.naturapass.fragments.pubication.LegendeFragment;
import fr.elnobex.naturapass.fragments.pubication.PublierFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class EditListFragment extends BaseFragment {
	public static final String TAG = "EditListFragment";
	/**
	 * Labels currently shown, in display order; the click handler reads the chosen label from this
	 * list by adapter position.
	 */
	private ArrayList<String> data;
	private EditAdapter adapter;
	/**
	 * Full label array from R.array.edit_pub; index 2 and 3 need geolocation, index 5 needs
	 * observations, and the click handler reads indexes 0 to 6.
	 */
	private String[] listItems;
	private ExpandableHeightListView lstSetting;
	private Publications publication;
	private TextView tvTitle;
	/**
	 * Wall origin is the default, and also the fallback when the fragment has no arguments.
	 */
	private int from = NPConstants.FROM_MUR;

	/**
	 * Packs the values under the keys "post", "mesgroup", "mesloung" and "from" that onCreate
	 * reads back; the publication must not be null, because onCreateView dereferences it without a
	 * check.
	 */
	public static EditListFragment getInstance(Publications publications, MesGroupItem mesGroupItem, MesLounges mesLounges, int from) {
		Bundle arguments = new Bundle();
		arguments.putParcelable("post", publications);
		arguments.putParcelable("mesgroup", mesGroupItem);
		arguments.putParcelable("mesloung", mesLounges);
		arguments.putInt("from", from);
		EditListFragment fragment = new EditListFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		publication = (Publications) (getArguments() != null ? getArguments().getParcelable("post") : null);
		// groupObject and loungeObject are not declared here, so they are inherited from
		// BaseFragment, where the header-bar and navigation methods read them.
		groupObject = (MesGroupItem) (getArguments() != null ? getArguments().getParcelable("mesgroup") : null);
		loungeObject = (MesLounges) (getArguments() != null ? getArguments().getParcelable("mesloung") : null);

		from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		// Chasse and group origins get their own layouts with the inside header bars; the detail
		// origins share mur_setting_fragment with a coloured top bar and a back button; any other
		// value hides the top bar.
		switch (from) {
		case NPConstants.FROM_CHASSE:
		case NPConstants.FROM_CHASSE_MAP:
			view = inflater.inflate(R.layout.c_edit_publication_list_fragment, container, false);

			if (loungeObject != null) {
				// Admin access is passed as subscriber access equal to 3; without a lounge object
				// the inherited loungeID is used and admin is false.
				handleInsideChasseHeaderBar(view, loungeObject.getSubscriberAccess() == 3, loungeObject.getLoungeId());
			} else {
				handleInsideChasseHeaderBar(view, false, loungeID);
			}
			// Marks the wall tab as the active one and greys the other tabs.
			ic_chasse_mur.setImageResource(R.drawable.ic_chasse_mur_active);
			ic_chasse_map.setImageResource(R.drawable.ic_chasse_map_inactive);
			ic_chasse_chat.setImageResource(R.drawable.ic_chasse_chat_inactive);
			ic_chasse_member.setImageResource(R.drawable.ic_chasse_member_inactive);
			ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_inactive);
			tv_chasse_mur.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
			tv_chasse_map.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
			tv_chasse_chat.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
			tv_chasse_member.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
			tv_chasse_info.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
			tv_chasse_setting.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
			break;

		case NPConstants.FROM_GROUP:
		case NPConstants.FROM_GROUP_MAP:
			view = inflater.inflate(R.layout.g_edit_publication_list_fragment, container, false);

			handleInsideGroupHeaderBar(view);
			setActiveInsideGroupBar(1);
			break;

		case NPConstants.FROM_LIVE_DETAIL:
			view = inflater.inflate(R.layout.mur_setting_fragment, container, false);
			((RelativeLayout) view.findViewById(R.id.top_content))
					.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
			((RelativeLayout) view.findViewById(R.id.rl_back)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPress();
				}

			});
			break;

		case NPConstants.FROM_GROUP_DETAIL:
			view = inflater.inflate(R.layout.mur_setting_fragment, container, false);
			((RelativeLayout) view.findViewById(R.id.top_content)).setBackgroundColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
			((RelativeLayout) view.findViewById(R.id.rl_back)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPress();
				}

			});
			break;

		case NPConstants.FROM_CHASSE_DETAIL:
			view = inflater.inflate(R.layout.mur_setting_fragment, container, false);
			((RelativeLayout) view.findViewById(R.id.top_content)).setBackgroundColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
			((RelativeLayout) view.findViewById(R.id.rl_back)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPress();
				}

			});
			break;

		case NPConstants.FROM_MUR_DETAIL:
			view = inflater.inflate(R.layout.mur_setting_fragment, container, false);
			((RelativeLayout) view.findViewById(R.id.top_content))
					.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
			((RelativeLayout) view.findViewById(R.id.rl_back)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPress();
				}
			});
			break;

		default:
			// Covers FROM_MUR and every value not listed above.
			view = inflater.inflate(R.layout.mur_setting_fragment, container, false);
			view.findViewById(R.id.top_content).setVisibility(View.GONE);
			break;
		}

		// for alert dialog
		((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(from);
		// Clears the stored observation value and removes the file named "new_tree", the same name
		// GetTree and GetObservationLocalDoInBackground read and write.
		PreferenceUtils.saveString("obser_value", "", mActivity);
		Utils.deleteFile(mActivity, "new_tree");
		tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
		lstSetting = (ExpandableHeightListView) view.findViewById(R.id.lst_setting);
		tvTitle.setText(mActivity.getString(R.string.edit_pub_title));
		lstSetting.setExpanded(true);
		listItems = mActivity.getResources().getStringArray(R.array.edit_pub);

		List<Observation> getObs = publication.getObservation();
		// String equals is case-sensitive, so geolocation counts only when the value is exactly
		// "true"; "TRUE" or "1" count as absent.
		boolean hasGeoLoc = !TextUtils.isEmpty(publication.getGeoLoc())
				&& publication.getGeoLoc().equals("true");
		boolean hasObservation = getObs != null && getObs.size() > 0;

		// The tree lookup starts only with both observations and a connection; otherwise no card
		// id is resolved on this screen.
		if (hasObservation) {
			if (ConnectivityUtils.isConnected(mActivity)) {
				new GetTree().execute();
			}
		}

		data = new ArrayList<String>();
		// With seven labels, no geolocation and no observations, indexes 0, 1, 4 and 6 are kept
		// and four rows show, so positions no longer match listItems indexes.
		for (int i = 0; i < listItems.length; i++) {
			if ((i == 2 || i == 3) && !hasGeoLoc) {
				continue;
			}

			if (i == 5 && !hasObservation) {
				continue;
			}

			data.add(listItems[i]);
		}

		adapter = new EditAdapter(mActivity, data);
		lstSetting.setAdapter(adapter);
		setupViews(view, true);
		tvTitle.setTypeface(helevita_bold);
		lstSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = data.get(position);
				Logger.d("Menu Click", "pos: " + position + ", name= " + name);
				FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
				// Rows are matched by label text, ignoring case, because filtering shifted
				// positions; if two labels were equal ignoring case, the first branch would always
				// win.
				if (name.equalsIgnoreCase(listItems[0])) {
					transaction.addToBackStack(null);
					transaction.replace(R.id.content_frame, PublierFragment.getInstance(publication, from, 0), "PublierFragment").commit();
				} else if (name.equalsIgnoreCase(listItems[1])) {
					transaction.addToBackStack(null);
					transaction.replace(R.id.content_frame, CarteFragment.createInstance(publication, from), "CarteFragment")
							.commit();
				} else if (name.equalsIgnoreCase(listItems[2])) {
					transaction.addToBackStack(null);
					transaction.replace(R.id.content_frame, LegendeFragment.getInstance(publication, null, from),
							"LegendeFragment").commit();
				} else if (name.equalsIgnoreCase(listItems[3])) {
					transaction.addToBackStack(null);
					transaction
							.replace(R.id.content_frame, ColorSelectFragment.getInstance(publication, null, from), "ColorSelectFragment")
							.commit();
				} else if (name.equalsIgnoreCase(listItems[4])) {
					transaction.addToBackStack(null);
					transaction
							.replace(R.id.content_frame, ChoixSpecFragment1.getInstance(publication, null, from), "ChoixSpecFragment1")
							.commit();
				} else if (name.equalsIgnoreCase(listItems[5])) {
					// soberv stays null when the publication has no observations, which can happen
					// once onResume has restored every label.
					List<Observation> observations_old = publication.getObservation();
					Observation soberv = null;
					if (observations_old != null && observations_old.size() > 0) {
						soberv = observations_old.get(0);
						// Sets id from category_id on the publication's own first observation
						// object before it is handed on.
						soberv.id = soberv.category_id;
					}
					transaction.addToBackStack(null);
					transaction.replace(R.id.content_frame,
							ChoixSpecCardsFragment.getInstance(publication, null, soberv, from, false, null),
							"ChoixSpecCardsFragment").commit();
				} else if (name.equalsIgnoreCase(listItems[6])) {
					transaction.addToBackStack(null);
					transaction.replace(R.id.content_frame, ChoixPartageFragment.getInstance(publication, null, from), "ChoixPartageFragment")
							.commit();
				}
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Compares against the edit publication the application kept from an earlier resume before
		// overwriting it below, so the order of these steps matters.
		Publications mEditPublications = ((NaturapassApplication) mActivity.getApplicationContext()).getmEditPublications();
		if (mEditPublications != null) {
			String strEdit = mEditPublications.getGeoLoc();
			// Example: stored value "false" and current "true" show every label again, including
			// the observation row, whether or not observations exist.
			if (!TextUtils.isEmpty(strEdit) && !strEdit.equals("true")) {
				String current = publication.getGeoLoc();
				if (!TextUtils.isEmpty(current) && current.equals("true")) {
					// A new list is built, and refill copies it into the adapter's own list, so
					// both hold the same labels in the same order for the click handler.
					data = new ArrayList<String>(Arrays.asList(listItems));
					adapter.refill(data);
				}
			}
		}
		((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(publication);
		// Detail origins draw their own top bar from mur_setting_fragment, so the activity's
		// action bar is hidden.
		if (from == NPConstants.FROM_CHASSE_DETAIL
				|| from == NPConstants.FROM_GROUP_DETAIL
				|| from == NPConstants.FROM_LIVE_DETAIL
				|| from == NPConstants.FROM_MUR_DETAIL) {
			mActivity.getSupportActionBar().hide();

		}
	}

	/**
	 * Shows each label as a single-row text with the icon hidden.
	 */
	public class EditAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final ArrayList<String> values;

		public EditAdapter(Context context, ArrayList<String> values) {
			// Resource -1 is never inflated because getView is overridden and inflates its own row
			// layout.
			super(context, -1, values);
			this.context = context;
			// Keeps the caller's list itself, so changes made through refill also show in that
			// list.
			this.values = values;
		}

		/**
		 * The argument must be a different list from values; passing the same instance would clear
		 * it before copying and leave it empty.
		 */
		public void refill(ArrayList<String> list) {
			this.values.clear();
			this.values.addAll(list);
			notifyDataSetChanged();
		}

		class ViewHolder {
			TextView tvTitle;
			ImageView ivIcon;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
			// a row is first inflated.
			View rowView = convertView;
			ViewHolder holder;
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.choix_spec_niv1_row, parent, false);
				holder = new ViewHolder();
				holder.ivIcon = (ImageView) rowView.findViewById(R.id.icon);
				holder.tvTitle = (TextView) rowView.findViewById(R.id.title);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}
			String strName = values.get(position);
			holder.tvTitle.setText(strName);
			// Hidden every time because the row layout is shared with a screen that shows icons.
			holder.ivIcon.setVisibility(View.GONE);
			return rowView;
		}
	}

	@Override
	protected void showAgendaTab() {
		Bundle args = new Bundle();
		args.putInt("groupID", groupObject.getGroupID());
		args.putString("from", "GroupMur");
		args.putParcelable("groupObject", groupObject);
		args.putBoolean("isAdmin", groupObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
		args.putInt("TotalGroup", TotalMyGroup);

		FragmentManager manager = mActivity.getSupportFragmentManager();
		// With more than two back-stack entries, one is popped before the agenda is pushed, so tab
		// switches do not pile up entries.
		if (manager.getBackStackEntryCount() > 2)
			manager.popBackStack();

		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		GroupAgendaFragment nextFrag = new GroupAgendaFragment();
		nextFrag.setArguments(args);
		transaction.replace(R.id.content_frame, nextFrag, "GroupAgendaFragment");
		transaction.addToBackStack("GroupAgendaFragment");
		transaction.commit();
	}

	@Override
	protected void showCarteTab() {
		if (from == NPConstants.FROM_CHASSE || from == NPConstants.FROM_CHASSE_MAP) {
			Bundle args = new Bundle();
			args.putInt("chasseID", loungeObject.getLoungeId());
			args.putString("from", "GroupMur");
			args.putParcelable("chasseObject", loungeObject);
			// Admin here means the current user id equals the lounge owner id as text, ignoring
			// case: user "42" and owner 42 give "42", so true.
			args.putBoolean("isAdmin", PreferenceManager.getUserId(mActivity).equalsIgnoreCase(loungeObject.getOwnerId() + ""));

			ChasseMapFragment groupFragReuse = (ChasseMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag(
					"GroupMapFragment");
			if (groupFragReuse != null) {
				groupFragReuse.clearMapInstance();
			}

			FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
			ChasseMapFragment nextFrag = new ChasseMapFragment();
			nextFrag.setArguments(args);
			transaction.replace(R.id.content_frame, nextFrag, "ChasseMapFragment");
			transaction.addToBackStack(null);
			transaction.commit();
		} else {
			Bundle args = new Bundle();
			args.putInt("groupID", groupObject.getGroupID());
			args.putString("from", "GroupMur");
			args.putParcelable("groupObject", groupObject);
			args.putBoolean("isAdmin", groupObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);

			GroupMapFragment groupFragReuse = (GroupMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag(
					"GroupMapFragment");
			if (groupFragReuse != null) {
				groupFragReuse.clearMapInstance();
			}

			FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
			GroupMapFragment nextFrag = new GroupMapFragment();
			nextFrag.setArguments(args);
			transaction.replace(R.id.content_frame, nextFrag, "GroupMapFragment");
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	@Override
	protected void showInsideGroupSetting() {
		Bundle args = new Bundle();
		args.putInt("groupID", groupObject.getGroupID());
		args.putString("from", "GroupMur");
		args.putParcelable("groupObject", groupObject);
		args.putBoolean("isAdmin", groupObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
		args.putInt("TotalGroup", TotalMyGroup);

		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		GroupSettings nextFrag = new GroupSettings();
		nextFrag.setArguments(args);
		transaction.replace(R.id.content_frame, nextFrag, "GroupSettings");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	protected void showDiscussion() {
		Bundle args = new Bundle();
		args.putInt("chasseID", loungeObject.getLoungeId());
		args.putString("from", "GroupMur");
		args.putParcelable("chasseObject", loungeObject);
		args.putBoolean("isAdmin", PreferenceManager.getUserId(mActivity).equalsIgnoreCase(loungeObject.getOwnerId() + ""));
		args.putInt("TotalMyChasse", TotalMyChasse);

		FragmentManager manager = mActivity.getSupportFragmentManager();
		if (manager.getBackStackEntryCount() > 2)
			manager.popBackStack();

		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		ChasseDiscussionFragment nextFrag = new ChasseDiscussionFragment();
		nextFrag.setArguments(args);
		transaction.replace(R.id.content_frame, nextFrag, "ChasseDiscussionFragment");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	protected void showGroupChat() {
		super.showGroupChat();
		Bundle args = new Bundle();
		// Uses the inherited groupID field, not groupObject.getGroupID() as the other group
		// screens do.
		args.putInt("groupID", groupID);
		args.putString("from", "GroupMur");
		args.putParcelable("groupObject", groupObject);
		args.putBoolean("isAdmin", groupObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);

		FragmentManager manager = mActivity.getSupportFragmentManager();
		if (manager.getBackStackEntryCount() > 2)
			manager.popBackStack();

		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		GroupChatFragment nextFrag = new GroupChatFragment();
		nextFrag.setArguments(args);
		transaction.replace(R.id.content_frame, nextFrag, "GroupChatFragment");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	protected void showInsideChasseSetting() {
		Bundle args = new Bundle();
		args.putInt("chasseID", loungeObject.getLoungeId());
		args.putString("from", "GroupMur");
		args.putParcelable("chasseObject", loungeObject);
		args.putBoolean("isAdmin", PreferenceManager.getUserId(mActivity).equalsIgnoreCase(loungeObject.getOwnerId() + ""));
		args.putInt("TotalMyChasse", TotalMyChasse);

		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		ChasseSettings nextFrag = new ChasseSettings();
		nextFrag.setArguments(args);
		transaction.replace(R.id.content_frame, nextFrag, "ChasseSettings");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	protected void showMembers() {

		Bundle args = new Bundle();
		args.putInt("chasseID", loungeObject.getLoungeId());
		args.putString("from", "GroupMur");
		args.putParcelable("chasseObject", loungeObject);
		// Unlike showDiscussion, admin here comes from subscriber access equal to 3, and it picks
		// the management screen or the read-only info screen.
		boolean isAdmin = loungeObject.getSubscriberAccess() == 3;
		args.putBoolean("isAdmin", isAdmin);
		args.putInt("TotalMyChasse", TotalMyChasse);

		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		if (isAdmin) {
			ChasseMembersManagement nextFrag = new ChasseMembersManagement();
			nextFrag.setArguments(args);
			transaction.replace(R.id.content_frame, nextFrag, "ChasseMembersManagement");
			transaction.addToBackStack(null);
			transaction.commit();
		} else {
			ChasseNonAdminInfoFragment infoFrag = new ChasseNonAdminInfoFragment();
			infoFrag.setArguments(args);
			transaction.replace(R.id.content_frame, infoFrag, "ChasseNonAdminInfoFragment");
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	@Override
	public void callMurFragment() {
		super.callMurFragment();
		// onBackPress runs first and clears the shared edit state; the wall is pushed only if
		// fewer than two back-stack entries are left afterwards.
		onBackPress();
		FragmentManager manager = mActivity.getSupportFragmentManager();
		if (manager != null && manager.getBackStackEntryCount() < 2) {
			MurFragment nextFrag = new MurFragment();
			FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.content_frame, nextFrag, "MurFragment");
			transaction.addToBackStack("MurFragment");
			transaction.commit();
		}
	}

	@Override
	public void callFilterFragment() {
		super.callFilterFragment();
		// Leaves this screen and clears the shared state before the filter screen replaces the
		// content.
		onBackPress();
		FilterFragment nextFrag = new FilterFragment();
		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, nextFrag, "FilterFragment");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void callSettingFragment() {
		super.callSettingFragment();
		onBackPress();
		SettingFragment nextFrag = new SettingFragment();
		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, nextFrag, "SettingFragment");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void onBackPress() {
		super.onBackPress();
		((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
		((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
		((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);

	}

	/**
	 * Resolves the first observation's card id from the local tree files; the result is always
	 * null, and the only output is the change to the observation.
	 */
	private class GetObservationLocalDoInBackground extends AsyncTask<Void, Void, ArrayList<Observation>> {

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
		}

		@Override
		protected ArrayList<Observation> doInBackground(Void... params) {
			try {

				boolean isCardIdFound = false;
				// Load new Tree
				String json_new_tree = loadCommonJsonFile("new_tree");
				// A missing or empty "new_tree" skips straight to the full tree.
				if (!TextUtils.isEmpty(json_new_tree)) {
					int cardId = -1;
					List<Observation> getObs = publication.getObservation();
					boolean hasObservation = getObs != null && getObs.size() > 0;
					if (hasObservation) {
						Observation mObsv = getObs.get(0);
						int encyclId = mObsv.category_id;
						cardId = findObject(json_new_tree, encyclId);
						isCardIdFound = (cardId != -1);
						// The card id is written only on a hit, so a miss leaves the observation
						// untouched for the fallback below.
						if (isCardIdFound)
							mObsv.cardId = cardId;

					}
				}

				// Fall back to the full tree
				if (!isCardIdFound) {
					// Also runs when "new_tree" held the category but no card was found under it.
					String json = loadCommonJsonFile("tree");
					List<Observation> getObs = publication.getObservation();
					boolean hasObservation = getObs != null && getObs.size() > 0;
					if (hasObservation) {
						Observation mObsv = getObs.get(0);
						int encyclId = mObsv.category_id;
						int cardId = findObject(json, encyclId);
						// Written even when it is -1, so a miss in both trees leaves -1 on the
						// observation.
						mObsv.cardId = cardId;
					}
				}

			} catch (Exception e) {
				// Parse or file errors are swallowed here; onPostExecute still runs and hides the
				// dialog.
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Observation> result) {
			// The dialog is hidden only while the fragment is attached; if it was detached, the
			// call is skipped.
			if (isAdded())
				showProgressDialog(false);

			super.onPostExecute(result);
		}
	}

	/**
	 * Returns the card id under the first object whose "id" equals encyclId, or -1 when nothing
	 * matches or the JSON cannot be parsed.
	 */
	public int findObject(String strCategoryJson, int encyclId) {
		int cardId = -1;
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode root = objectMapper.readTree(strCategoryJson);

			// Jackson findParents returns every object at any depth that has an "id" field, so
			// card objects, which have an "id" too, are candidates as well.
			List<JsonNode> parents = root.findParents("id");
			for (JsonNode node : parents) {
				// asInt gives 0 for a missing or non-numeric value.
				int id = node.path("id").asInt();

				if (id == encyclId) {
					JsonNode card = node.path("card");
					// Objects with the matching id but no "card" are skipped and the search goes
					// on. Example: [{"id":7,"card":{"id":31}}] with encyclId 7 gives 31, while
					// encyclId 31 hits the card object, which has no card, and gives -1.
					if (card.isMissingNode())
						continue;

					// A card without an "id" gives 0 here, not -1.
					cardId = card.path("id").asInt();
					break;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return cardId;
	}

	/**
	 * Makes sure "new_tree" exists, then starts the observation lookup; it opens the progress
	 * dialog, which the chained task closes.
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
			// "new_tree" is written only when it is missing or empty, from the "default" array of
			// the tree object; a tree without "default", or one that is not a JSON object, leaves
			// it absent.
			boolean isNewTreeExist = !TextUtils.isEmpty(loadCommonJsonFile("new_tree"));
			if (!isNewTreeExist) {
				String strTree = loadCommonJsonFile("tree");
				try {
					JSONObject responseJSONobject = new JSONObject(strTree);
					if (responseJSONobject.has("default")) {
						writeCommonJsonfile("new_tree", responseJSONobject.getJSONArray("default").toString());
					}
				} catch (Exception e) {
					Logger.e(getClass().getName(), "", e);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the thread pool rather than the default serial executor; the tree lookup
			// always runs after "new_tree" has been written.
			new GetObservationLocalDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
}
