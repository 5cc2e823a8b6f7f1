/*
 * Turns a publication into a saved favorite: it reads the publication's legend and color, plus the
 * share option and the group, hunt, person and observation choices kept in preferences, shows each
 * as a tickable row, and posts the ticked parts as JSON. createInstance and onCreate restore the
 * publication and its origin, onCreateView binds the views and picks a theme by origin, then
 * displayData fills the lists and sets the first tick state. Clicks and the four adapters update
 * shared boolean flags and item selections, and createJSON reads them to build the request body.
 * PostFavoriteDoInBackground sends that body and, on success, refreshes the local favorite cache
 * and closes the screen.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.CardContent;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.ObservationCard;
import fr.elnobex.naturapass.bean.ObservationCardDetail;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.ShareUser;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.chasses.livecarte.BaseSignalerQuoiFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself handles clicks for the buttons and header rows. All selection state lives in
 * the boolean fields below and in the selected/connected/isChecked flags of the list items. After
 * most changes the parent share tick (cb_partage) is recomputed as the OR of the share, group,
 * hunt and user flags.
 */
public class AjoutFavorisFragment extends BaseSignalerQuoiFragment implements
		OnClickListener {

	private TextView tvLegender, tvCouleur, tvPrecisions, tvPartage, tvFiche,
			tvShare, tv_envoyer, tvLine1;
	private TextView txt_legende_value, txt_precisions_value, txt_partage_value;
	private ImageView cb_legender, cb_couleur, cb_fiche, cb_partage, chk_group,
			chk_hunt, ic_arrow, chk_share, chk_user;
	private EditText et_name;
	private RelativeLayout btnBack, btnSuivant, rl_legender, rl_couleur,
			rl_fiche, rl_partage, rl_group_all, rl_hunt_all, rl_user_all,
			rl_share_value, rl_fiche_main, rl_precisions, sub_rl_partage,
			rl_arrow, rl_bottom;
	private LinearLayout ll_fiche, ll_hunt_value, ll_group_value, ll_user_value;
	private ExpandableHeightListView ll_fiche_value, lst_hunt_value,
			lst_group_value, lst_user_value;
	/**
	 * isSelectedPartage drives the parent share checkbox. Most handlers derive it from the other
	 * four share flags, but the sub_rl_partage click flips it directly and pushes its value down
	 * to them.
	 */
	private boolean isCardOpen = false, isSelectedLegende = false,
			isSelectedCouleur = false, isSelectedFiche = false,
			isSelectedPartage = false, isSelectedShare = false,
			isSelectedGroup = false, isSelectedHunt = false,
			isSelectedUser = false;
	/**
	 * Observation rows, one per stored attachment whose label matches a label of the selected
	 * card, kept in attachment order. createJSON relies on that order to pair rows back with
	 * attachments.
	 */
	private ArrayList<ObservationCardDetail> listCard;
	/**
	 * groups and hunts are created in onCreate, so they are never null. users stays null until
	 * displayData finds stored person ids, which is why the click handlers null-check it.
	 */
	private ArrayList<MesGroupItem> groups;
	private ArrayList<MesLounges> hunts;
	private ArrayList<ShareUser> users;
	private FicheAdapter adapter;
	private GroupAdapter gAdapter;
	private GroupDB groupDB;
	private HuntDB huntDB;
	private HuntAdapter hAdapter;
	private UserAdapter uAdapter;
	private View vColor;
	private Publications publication;
	/**
	 * cardId stays -1 unless an observation card was read, and createJSON adds "card" only when it
	 * differs from -1. checkboxDrawable is the ticked image chosen by origin, and R.drawable.check
	 * is used for the unticked state throughout.
	 */
	private int cardId = -1, checkboxDrawable;

	private int from = NPConstants.FROM_MUR;

	/**
	 * Stores the publication and origin under the keys "post" and "from", which onCreate reads
	 * back.
	 */
	public static AjoutFavorisFragment createInstance(Publications post,
			int from) {
		AjoutFavorisFragment frag = new AjoutFavorisFragment();

		Bundle arg = new Bundle();
		arg.putParcelable("post", post);
		arg.putInt("from", from);

		frag.setArguments(arg);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over the arguments, so a recreated fragment keeps what
		// onSaveInstanceState wrote under the same keys. Without arguments the publication is null
		// and displayData leaves the screen.
		if (savedInstanceState != null) {
			publication = savedInstanceState.getParcelable("post");
			from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
		} else {
			publication = getArguments() != null ? getArguments().<Publications> getParcelable("post") : null;
			from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
		}

		groupDB = GroupDB.getInstance();
		huntDB = HuntDB.getInstance();

		// These lists are filled only by displayData, which appends to them.
		groups = new ArrayList<MesGroupItem>();
		hunts = new ArrayList<MesLounges>();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("post", publication);
		outState.putInt("from", from);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Binds every view before calling displayData. The theme branch below must run first,
		// because displayData uses checkboxDrawable for every ticked row.
		View view = inflater.inflate(R.layout.ajout_favoris, container, false);

		rl_bottom = (RelativeLayout) view.findViewById(R.id.rl_bottom);
		et_name = (EditText) view.findViewById(R.id.et_name);
		tv_envoyer = (TextView) view.findViewById(R.id.tv_envoyer);
		tvLine1 = (TextView) view.findViewById(R.id.tv_line_1);

		tvLegender = (TextView) view.findViewById(R.id.txt_legende);
		tvCouleur = (TextView) view.findViewById(R.id.txt_color);
		tvPrecisions = (TextView) view.findViewById(R.id.txt_precisions);
		tvFiche = (TextView) view.findViewById(R.id.txt_fiche);
		tvPartage = (TextView) view.findViewById(R.id.txt_partage);
		txt_legende_value = (TextView) view
				.findViewById(R.id.txt_legende_value);
		txt_precisions_value = (TextView) view
				.findViewById(R.id.txt_precisions_value);
		txt_partage_value = (TextView) view
				.findViewById(R.id.txt_partage_value);

		btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
		btnSuivant = (RelativeLayout) view.findViewById(R.id.btn_enregister);
		rl_legender = (RelativeLayout) view.findViewById(R.id.rl_legende);
		rl_couleur = (RelativeLayout) view.findViewById(R.id.rl_color);
		rl_fiche = (RelativeLayout) view.findViewById(R.id.rl_fiche);
		rl_partage = (RelativeLayout) view.findViewById(R.id.rl_partage);
		rl_precisions = (RelativeLayout) view.findViewById(R.id.rl_precisions);
		rl_fiche_main = (RelativeLayout) view.findViewById(R.id.rl_fiche_main);
		cb_legender = (ImageView) view.findViewById(R.id.chk_legende);
		cb_couleur = (ImageView) view.findViewById(R.id.chk_color);
		cb_fiche = (ImageView) view.findViewById(R.id.chk_fiche);
		cb_partage = (ImageView) view.findViewById(R.id.chk_partage);
		vColor = view.findViewById(R.id.txt_color_value);
		ll_fiche = (LinearLayout) view.findViewById(R.id.ll_fiche);
		ll_fiche_value = (ExpandableHeightListView) view
				.findViewById(R.id.lst_fiche_value);
		lst_group_value = (ExpandableHeightListView) view
				.findViewById(R.id.lst_group_value);
		lst_hunt_value = (ExpandableHeightListView) view
				.findViewById(R.id.lst_hunt_value);
		lst_user_value = (ExpandableHeightListView) view
				.findViewById(R.id.lst_user_value);
		ll_fiche_value.setExpanded(true);
		lst_group_value.setExpanded(true);
		lst_hunt_value.setExpanded(true);
		lst_user_value.setExpanded(true);
		ic_arrow = (ImageView) view.findViewById(R.id.ic_arrow);
		rl_arrow = (RelativeLayout) view.findViewById(R.id.arrow);
		ic_arrow.setImageResource(R.drawable.fav_ic_arrow_down);
		ll_group_value = (LinearLayout) view.findViewById(R.id.ll_group_value);
		ll_hunt_value = (LinearLayout) view.findViewById(R.id.ll_hunt_value);
		ll_user_value = (LinearLayout) view.findViewById(R.id.ll_user_value);
		sub_rl_partage = (RelativeLayout) view.findViewById(R.id.sub_rl_partage);
		tvShare = (TextView) view.findViewById(R.id.txt_share);
		rl_group_all = (RelativeLayout) view.findViewById(R.id.rl_group_all);
		chk_group = (ImageView) view.findViewById(R.id.chk_group);
		rl_hunt_all = (RelativeLayout) view.findViewById(R.id.rl_hunt_all);
		chk_hunt = (ImageView) view.findViewById(R.id.chk_hunt);
		chk_share = (ImageView) view.findViewById(R.id.chk_share);
		chk_user = (ImageView) view.findViewById(R.id.chk_user);
		rl_user_all = (RelativeLayout) view.findViewById(R.id.rl_user_all);
		rl_share_value = (RelativeLayout) view
				.findViewById(R.id.rl_share_value);

		// The observation block starts expanded, and the arrow row toggles it later.
		ll_fiche.setVisibility(View.VISIBLE);

		btnBack.setOnClickListener(this);
		btnSuivant.setOnClickListener(this);
		rl_legender.setOnClickListener(this);
		rl_couleur.setOnClickListener(this);
		rl_arrow.setOnClickListener(this);
		rl_fiche.setOnClickListener(this);
		rl_group_all.setOnClickListener(this);
		rl_hunt_all.setOnClickListener(this);
		rl_user_all.setOnClickListener(this);
		rl_share_value.setOnClickListener(this);
		sub_rl_partage.setOnClickListener(this);

		setupViews(view, helevita_italic);
		// Three themes: the wall origin uses the green tick, the map origin uses the map tick, and
		// any other origin falls back to the agenda style with a pink tick and the plain header.
		if (from == NPConstants.FROM_MUR) {
			setupNewHeaderControl(view, getString(R.string.create_favorite_sub_title),
					from);
			view.setBackgroundColor(ContextCompat.getColor(mActivity,
					R.color.publication_bg));
			checkboxDrawable = R.drawable.check_select_green;
			btnSuivant.setBackgroundResource(R.drawable.newpub_bg_publier);
			rl_bottom.setBackgroundColor(ContextCompat.getColor(mActivity,
					R.color.publication_bottom_bg));
		} else if (from == NPConstants.FROM_MAP) {
			setupNewHeaderControl(view, getString(R.string.create_favorite_sub_title),
					from);
			view.setBackgroundColor(ContextCompat.getColor(mActivity,
					R.color.new_map_bg));
			checkboxDrawable = R.drawable.map_checkbox_check;
			btnSuivant.setBackgroundResource(R.drawable.map_valider_bg);
			rl_bottom.setBackgroundColor(ContextCompat.getColor(mActivity,
					R.color.map_form_bottom));
		} else {
			setupHeaderControl(view, getString(R.string.create_favorite_sub_title));
			view.setBackgroundColor(ContextCompat.getColor(mActivity,
					R.color.agenda_bg));
			checkboxDrawable = R.drawable.check_select_pink;
			btnSuivant.setBackgroundResource(R.drawable.agenda_bg_button_envoyer);
			rl_bottom.setBackgroundColor(ContextCompat.getColor(mActivity,
					R.color.agenda_bottom_bg));
		}

		tvLine1.setTypeface(helevita_bold);
		tvLegender.setTypeface(helevita_bold);
		tvCouleur.setTypeface(helevita_bold);
		tvPrecisions.setTypeface(helevita_bold);
		tvFiche.setTypeface(helevita_bold);
		tvPartage.setTypeface(helevita_bold);
		tv_envoyer.setTypeface(helevita_bold);

		// A fresh list must exist before displayData appends observation rows to it.
		listCard = new ArrayList<ObservationCardDetail>();
		displayData();

		return view;
	}

	/**
	 * Fills each section from the publication and preferences and sets its first tick state.
	 * Sections with no data are hidden. A null publication closes the screen instead. Any
	 * exception thrown inside the outer try stops the sections that come after it.
	 */
	public void displayData() {
		if (publication != null) {
			try {
				// A present legend starts ticked, so it is sent unless the user unticks it.
				if (!TextUtils.isEmpty(publication.getLegend())) {
					txt_legende_value.setText(publication.getLegend());
					isSelectedLegende = true;
					cb_legender.setBackgroundResource(checkboxDrawable);
				} else {
					rl_legender.setVisibility(View.GONE);
				}

				if (publication.getColor() != null) {
					// The stored color is a hex string without "#". A value that Color.parseColor
					// rejects throws, and the outer catch then skips every later section.
					vColor.setBackgroundColor(Color.parseColor("#"
							+ publication.getColor().color));
					isSelectedCouleur = true;
					cb_couleur.setBackgroundResource(checkboxDrawable);
				} else {
					rl_couleur.setVisibility(View.GONE);
				}

				// Check publication parameter
				StringBuilder builder = new StringBuilder();
				// Maps the stored share option to a display string: "0" uses entry 0, "1" uses
				// entry 1, and "3" uses entry 2. Any other value leaves the builder empty and
				// hides the whole share row.
				String[] publicationShareOptionArray = mActivity.getResources().getStringArray(R.array.publication_share_display);
				String shareOption = PreferenceManager.getPublicationSettingShareOption(mActivity);
				if (shareOption.equals("0")) {
					builder.append(publicationShareOptionArray[0]);
				} else if (shareOption.equals("1")) {
					builder.append(publicationShareOptionArray[1]);
				} else if (shareOption.equals("3")) {
					builder.append(publicationShareOptionArray[2]);
				}

				if (!TextUtils.isEmpty(builder.toString())) {
					tvShare.setText(builder.toString());
					isSelectedShare = true;
					isSelectedPartage = true;
					chk_share.setBackgroundResource(checkboxDrawable);
				} else {
					rl_partage.setVisibility(View.GONE);
				}

				// Set group data
				String groupIds = PreferenceUtils.getString("publication_group_ids", null, mActivity);
				String huntIds = PreferenceUtils.getString("publication_hunt_ids", null, mActivity);
				String userIds = PreferenceUtils.getString("publication_person_favorite_ids", null, mActivity);

				// With no stored ids at all, the group, hunt and person sub-lists are all hidden.
				if (TextUtils.isEmpty(groupIds) && TextUtils.isEmpty(huntIds) && TextUtils.isEmpty(userIds)) {
					ll_group_value.setVisibility(View.GONE);
					ll_hunt_value.setVisibility(View.GONE);
					ll_user_value.setVisibility(View.GONE);
				} else {
					ArrayList<String> selectedGroupIds = new ArrayList<String>();
					ArrayList<String> selectedHuntIds = new ArrayList<String>();
					ArrayList<String> selectedUserIds = new ArrayList<String>();

					if (!TextUtils.isEmpty(groupIds)) {
						selectedGroupIds = new ArrayList<String>(Arrays.asList(groupIds.split(",")));
					}
					if (!TextUtils.isEmpty(huntIds)) {
						selectedHuntIds = new ArrayList<String>(Arrays.asList(huntIds.split(",")));
					}
					if (!TextUtils.isEmpty(userIds)) {
						selectedUserIds = new ArrayList<String>(Arrays.asList(userIds.split(",")));
					}

					// Each entry is split at its first underscore: "7_name_x" gives id "7" and
					// name "name_x". An entry with no underscore makes substring(0, -1) throw,
					// which ends displayData through the outer catch.
					if (selectedUserIds.size() > 0) {
						users = new ArrayList<ShareUser>();
						for (int i = 0; i < selectedUserIds.size(); i++) {
							String id_name = selectedUserIds.get(i);
							int index = id_name.indexOf("_");
							String id = id_name.substring(0, index);
							String name = id_name.substring(index + 1, id_name.length());

							ShareUser user = new ShareUser();
							user.id = id;
							user.name = name;
							user.selected = true;
							users.add(user);
						}

						if (users.size() == 0) {
							ll_user_value.setVisibility(View.GONE);
						} else {
							isSelectedUser = true;
							chk_user.setBackgroundResource(checkboxDrawable);
							ll_user_value.setVisibility(View.VISIBLE);
							uAdapter = new UserAdapter(mActivity, users);
							lst_user_value.setAdapter(uAdapter);
						}
					} else {
						ll_user_value.setVisibility(View.GONE);
					}

					// Only groups from the local database whose id appears in the stored list are
					// shown. They start selected, so a stored id that is missing from the database
					// is silently dropped.
					ArrayList<MesGroupItem> allGroupItems = groupDB.get(true);
					if (allGroupItems != null && allGroupItems.size() > 0) {
						for (MesGroupItem item : allGroupItems) {
							if (!selectedGroupIds.contains(String
									.valueOf(item.getGroupID()))) {
								continue;
							}
							item.setSelected(true);
							groups.add(item);
						}

						if (groups.size() == 0) {
							ll_group_value.setVisibility(View.GONE);
						} else {
							isSelectedGroup = true;
							chk_group.setBackgroundResource(checkboxDrawable);
							ll_group_value.setVisibility(View.VISIBLE);
							gAdapter = new GroupAdapter(mActivity, groups);
							lst_group_value.setAdapter(gAdapter);
						}
					} else {
						ll_group_value.setVisibility(View.GONE);
					}

					// Set hunt data
					ArrayList<MesLounges> allHuntItems = huntDB.get();
					if (allHuntItems != null && allHuntItems.size() > 0) {
						for (MesLounges item : allHuntItems) {
							if (!selectedHuntIds.contains(String
									.valueOf(item.getLoungeId()))) {
								continue;
							}
							item.setConnected(true);
							hunts.add(item);
						}

						if (hunts.size() == 0) {
							ll_hunt_value.setVisibility(View.GONE);
						} else {
							isSelectedHunt = true;
							chk_hunt.setBackgroundResource(checkboxDrawable);
							ll_hunt_value.setVisibility(View.VISIBLE);
							hAdapter = new HuntAdapter(mActivity, hunts);
							lst_hunt_value.setAdapter(hAdapter);
						}
					} else {
						ll_hunt_value.setVisibility(View.GONE);
					}
				}

				// This sets the parent share tick from the four flags computed above.
				if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare
						&& !isSelectedUser) {
					cb_partage.setBackgroundResource(R.drawable.check);
					isSelectedPartage = false;
				} else {
					isSelectedPartage = true;
					cb_partage.setBackgroundResource(checkboxDrawable);
				}

				// Set observation data
				String obser_selected_parent = PreferenceUtils.getString("obser_selected_parent", "", mActivity);
				if (!TextUtils.isEmpty(obser_selected_parent)) {
					txt_precisions_value.setText(obser_selected_parent);
					String obser_selected_card = PreferenceUtils.getString("obser_selected_card", "", mActivity);
					String observation_value = PreferenceUtils.getString("obser_value", "", mActivity);

					// These stay hidden unless rows are built below.
					ll_fiche_value.setVisibility(View.GONE);
					rl_fiche_main.setVisibility(View.GONE);
					if (!TextUtils.isEmpty(obser_selected_card) && !TextUtils.isEmpty(observation_value)) {
						try {
							// obser_selected_card carries "cardid" and "search", and obser_value
							// carries "observation" with its "attachments", each holding a "label"
							// and a "value".
							JSONObject jsonObject = new JSONObject(obser_selected_card);
							JSONObject obsObject = new JSONObject(observation_value);

							cardId = jsonObject.getInt("cardid");
							boolean isSearch = jsonObject.getBoolean("search");
							// Returns the label definitions of the chosen card. These give each
							// row its name, type and choice contents.
							ArrayList<ObservationCardDetail> cards = getItems(isSearch, cardId);
							if (cards != null && cards.size() > 0) {
								JSONObject objectObser = obsObject.getJSONObject("observation");
								if (objectObser.has("attachments")) {
									JSONArray attachments = objectObser.getJSONArray("attachments");
									if (attachments.length() > 0) {
										for (int i = 0; i < attachments.length(); i++) {
											JSONObject obj = attachments.getJSONObject(i);
											if (obj.has("label")) {
												int label = obj.getInt("label");

												// Each labelled attachment is compared against every
												// card label. A match adds one row holding the
												// label's name and the attachment's value.
												for (ObservationCardDetail item : cards) {
													if (item.id == label) {
														String value = obj.getString("value");
														ObservationCardDetail card = new ObservationCardDetail();
														card.id = label;
														card.name = item.name;

														// Choice types store the selected content id, shown by its name
														if (item.type == 31 || item.type == 32 || item.type == 40) {
															if (!TextUtils.isEmpty(value)) {
																String selectedid = value;
																// If no content id matches the stored value,
																// valueText stays unset for this row.
																for (CardContent obj1 : item.contents) {
																	if (selectedid.equalsIgnoreCase(obj1.id + "")) {
																		card.valueText = obj1.name;
																		break;
																	}
																}
															}
														} else {
															card.valueText = value;
														}

														// Rows start ticked only when the attachment has a
														// value, so empty answers are left out unless the
														// user ticks them.
														if (!TextUtils.isEmpty(value)) {
															card.isChecked = true;
														}

														listCard.add(card);

													}
												}
											}
										}
									}
								}

							}
						} catch (Exception e) {
							// A parse error is only logged. Any rows added before it remain and
							// are still shown below.
							Logger.e(getClass().getName(), "", e);
						}

						if (listCard != null && listCard.size() > 0) {
							// The FicheAdapter constructor also sets the master observation tick
							// from the rows' isChecked flags.
							adapter = new FicheAdapter(mActivity, listCard);
							ll_fiche_value.setAdapter(adapter);
							ll_fiche_value.setVisibility(View.VISIBLE);
							rl_fiche_main.setVisibility(View.VISIBLE);
						}
					}
				} else {
					// Without a parent label, the precision row and the card rows are all hidden.
					ll_fiche_value.setVisibility(View.GONE);
					rl_precisions.setVisibility(View.GONE);
					rl_fiche_main.setVisibility(View.GONE);
				}

			} catch (Exception e) {
				System.out.println(e);
			}
		} else {
			// With no publication there is nothing to save, so the screen closes.
			onBackPress();
		}
	}

	/**
	 * Each branch updates the selection flags and checkbox images. The save branch builds the
	 * request body and starts the upload.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			onBackPress();
			break;

		case R.id.btn_enregister:
			// A non-empty trimmed name is required before anything is sent.
			String name = et_name.getText().toString().trim();
			if (!TextUtils.isEmpty(name)) {
				// createJSON returns null if it throws. In that case the body holds only the name,
				// and otherwise the name is merged into its "favorite" object.
				String jsonPost = createJSON(publication);
				JSONObject jsonObject = new JSONObject();
				if (!TextUtils.isEmpty(jsonPost)) {
					try {
						JSONObject object = new JSONObject(jsonPost);
						if (object.has("favorite")) {
							JSONObject objectFav = object.getJSONObject("favorite");
							objectFav.put("name", name);
							jsonObject.put("favorite", objectFav);
						}
					} catch (JSONException e) {
						Logger.d(getClass().getName(), "", e);
					}
				} else {
					try {
						JSONObject favObject = new JSONObject();
						favObject.put("name", name);

						jsonObject.put("favorite", favObject);
					} catch (JSONException e) {
						Logger.d(getClass().getName(), "", e);
					}
				}

				// The request runs on the thread pool only when a network is available. Otherwise
				// a no-network toast is shown.
				if (ConnectivityUtils.isConnected(mActivity)) {
					new PostFavoriteDoInBackground(jsonObject.toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					showToastNoNetwork();
				}
			} else {
				// An empty name shows a toast, and the progress dialog is dismissed in case it is
				// open.
				showToast(mActivity.getString(R.string.carte_address_not_empty));
				showProgressDialog(false);
			}
			break;

		case R.id.rl_legende:
			// Legend and color toggles only change what createJSON sends, and nothing else on
			// screen.
			isSelectedLegende = !isSelectedLegende;
			cb_legender.setBackgroundResource(isSelectedLegende ? checkboxDrawable : R.drawable.check);
			break;

		case R.id.rl_color:
			isSelectedCouleur = !isSelectedCouleur;
			cb_couleur.setBackgroundResource(isSelectedCouleur ? checkboxDrawable : R.drawable.check);
			break;

		// Ticking or unticking the observation header applies the same state to every row. refill
		// copies the list but keeps the same row objects, so the adapter and listCard stay in
		// step.
		case R.id.rl_fiche:
			if (isSelectedFiche) {
				isSelectedFiche = false;
				cb_fiche.setBackgroundResource(R.drawable.check);
			} else {
				isSelectedFiche = true;
				cb_fiche.setBackgroundResource(checkboxDrawable);
			}
			if (listCard != null && listCard.size() > 0) {
				for (ObservationCardDetail item : listCard) {
					item.isChecked = isSelectedFiche;
				}
				if (adapter != null) {
					adapter.refill(listCard);
				}
			}
			break;

		// The group header sets every group item to the new state, then recomputes the parent
		// share tick. The hunt and person headers below follow the same steps.
		case R.id.rl_group_all:
			if (isSelectedGroup) {
				isSelectedGroup = false;
				chk_group.setBackgroundResource(R.drawable.check);
			} else {
				isSelectedGroup = true;
				chk_group.setBackgroundResource(checkboxDrawable);
			}
			if (groups != null && groups.size() > 0) {
				for (MesGroupItem item : groups) {
					item.setSelected(isSelectedGroup);
				}
				if (gAdapter != null) {
					gAdapter.refill(groups);
				}
			}
			if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare
					&& !isSelectedUser) {
				cb_partage.setBackgroundResource(R.drawable.check);
				isSelectedPartage = false;
			} else {
				isSelectedPartage = true;
				cb_partage.setBackgroundResource(checkboxDrawable);
			}
			break;

		case R.id.rl_hunt_all:
			if (isSelectedHunt) {
				isSelectedHunt = false;
				chk_hunt.setBackgroundResource(R.drawable.check);
			} else {
				isSelectedHunt = true;
				chk_hunt.setBackgroundResource(checkboxDrawable);
			}
			if (hunts != null && hunts.size() > 0) {
				for (MesLounges item : hunts) {
					item.setConnected(isSelectedHunt);
				}
				if (hAdapter != null) {
					hAdapter.refill(hunts);
				}
			}
			if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare
					&& !isSelectedUser) {
				cb_partage.setBackgroundResource(R.drawable.check);
				isSelectedPartage = false;
			} else {
				isSelectedPartage = true;
				cb_partage.setBackgroundResource(checkboxDrawable);
			}
			break;

		case R.id.rl_user_all:
			if (isSelectedUser) {
				isSelectedUser = false;
				chk_user.setBackgroundResource(R.drawable.check);
			} else {
				isSelectedUser = true;
				chk_user.setBackgroundResource(checkboxDrawable);
			}
			if (users != null && users.size() > 0) {
				for (ShareUser item : users) {
					item.selected = isSelectedUser;
				}
				if (uAdapter != null) {
					uAdapter.refill(users);
				}
			}
			if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare
					&& !isSelectedUser) {
				cb_partage.setBackgroundResource(R.drawable.check);
				isSelectedPartage = false;
			} else {
				isSelectedPartage = true;
				cb_partage.setBackgroundResource(checkboxDrawable);
			}
			break;

		// Collapses or expands the observation rows and swaps the arrow image to match.
		case R.id.arrow:
			if (isCardOpen) {
				isCardOpen = false;
				ll_fiche.setVisibility(View.GONE);
				ic_arrow.setImageResource(R.drawable.fav_ic_arrow_right);
			} else {
				isCardOpen = true;
				ll_fiche.setVisibility(View.VISIBLE);
				ic_arrow.setImageResource(R.drawable.fav_ic_arrow_down);
			}
			break;

		// The parent row flips itself and sets the share flag to match. The group, hunt and user
		// flags follow it only when their list has items, although all four checkbox images are
		// redrawn either way.
		case R.id.sub_rl_partage:
			isSelectedPartage = !isSelectedPartage;
			isSelectedShare = isSelectedPartage;
			chk_share.setBackgroundResource(isSelectedShare ? checkboxDrawable : R.drawable.check);
			if (isSelectedPartage) {
				cb_partage.setBackgroundResource(checkboxDrawable);
				chk_group.setBackgroundResource(checkboxDrawable);
				chk_hunt.setBackgroundResource(checkboxDrawable);
				chk_user.setBackgroundResource(checkboxDrawable);
			} else {
				cb_partage.setBackgroundResource(R.drawable.check);
				chk_group.setBackgroundResource(R.drawable.check);
				chk_hunt.setBackgroundResource(R.drawable.check);
				chk_user.setBackgroundResource(R.drawable.check);
			}
			if (groups != null && groups.size() > 0) {
				isSelectedGroup = isSelectedPartage;
				for (MesGroupItem item : groups) {
					item.setSelected(isSelectedGroup);
				}
				if (gAdapter != null) {
					gAdapter.refill(groups);
				}
			}
			if (hunts != null && hunts.size() > 0) {
				isSelectedHunt = isSelectedPartage;
				for (MesLounges item : hunts) {
					item.setConnected(isSelectedHunt);
				}
				if (hAdapter != null) {
					hAdapter.refill(hunts);
				}
			}
			if (users != null && users.size() > 0) {
				isSelectedUser = isSelectedPartage;
				for (ShareUser item : users) {
					item.selected = isSelectedUser;
				}
				if (uAdapter != null) {
					uAdapter.refill(users);
				}
			}
			break;

		// Toggles only the share option, then recomputes the parent tick from the four flags.
		case R.id.rl_share_value:
			isSelectedShare = !isSelectedShare;
			chk_share.setBackgroundResource(isSelectedShare ? checkboxDrawable : R.drawable.check);
			if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare
					&& !isSelectedUser) {
				cb_partage.setBackgroundResource(R.drawable.check);
				isSelectedPartage = false;
			} else {
				isSelectedPartage = true;
				cb_partage.setBackgroundResource(checkboxDrawable);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds {"favorite":{...}} from the flags and item selections. Id lists are sent as
	 * comma-separated strings, and an empty or unticked list is sent as the string "[]". Returns
	 * null if any step throws.
	 */
	private String createJSON(Publications publication) {
		try {
			JSONObject jsonObject = new JSONObject();

			JSONObject favObject = new JSONObject();

			JSONObject sharingObject = new JSONObject();
			String withoutIDs = PreferenceManager.getWithOutID(mActivity);
			// Stored excluded ids are sent as they are. An empty value, or the literal text
			// "null", becomes "[]".
			if (!TextUtils.isEmpty(withoutIDs) && !withoutIDs.equals("null")) {
				sharingObject.put("withouts", withoutIDs);
			} else {
				sharingObject.put("withouts", "[]");
			}

			String shareId = PreferenceManager.getPublicationSettingShareOption(mActivity);
			// Sends "0" when the share row is unticked or no option is stored. For example, stored
			// option "3" with the row ticked sends "3".
			sharingObject.put("share", TextUtils.isEmpty(shareId) || !isSelectedShare ? "0" : shareId);
			favObject.put("sharing", sharingObject);

			// Sends the color's id rather than its hex value, or an empty string when the color is
			// absent or unticked.
			if (publication.getColor() != null && isSelectedCouleur) {
				favObject.put("publicationcolor", String.valueOf(publication.getColor().id));
			} else {
				favObject.put("publicationcolor", "");
			}

			// Joins the ids of ticked users. For example, ticked ids 4 and 9 give "4,9". The group
			// and hunt blocks below work the same way.
			String userIds = "";
			if (isSelectedUser) {
				if (users != null && users.size() > 0) {
					for (ShareUser user : users) {
						if (user.selected) {
							if (TextUtils.isEmpty(userIds)) {
								userIds = String.valueOf(user.id);
							} else {
								userIds = userIds + "," + user.id;
							}
						}
					}
					if (!TextUtils.isEmpty(userIds)) {
						favObject.put("users", userIds);
					} else {
						favObject.put("users", "[]");
					}
				} else {
					favObject.put("users", "[]");
				}
			} else {
				favObject.put("users", "[]");
			}

			String groupIds = "";
			if (isSelectedGroup) {
				if (groups != null && groups.size() > 0) {
					for (MesGroupItem item : groups) {
						if (item.isSelected()) {
							if (TextUtils.isEmpty(groupIds)) {
								groupIds = String.valueOf(item.getGroupID());
							} else {
								groupIds = groupIds + ","
										+ String.valueOf(item.getGroupID());
							}
						}
					}
					if (!TextUtils.isEmpty(groupIds)) {
						favObject.put("groups", groupIds);
					} else {
						favObject.put("groups", "[]");
					}
				} else {
					favObject.put("groups", "[]");
				}
			} else {
				favObject.put("groups", "[]");
			}

			String huntIds = "";
			if (isSelectedHunt) {
				if (hunts != null && hunts.size() > 0) {
					for (MesLounges item : hunts) {
						if (item.isConnected()) {
							if (TextUtils.isEmpty(huntIds)) {
								huntIds = String.valueOf(item.getLoungeId());
							} else {
								huntIds = huntIds + ","
										+ String.valueOf(item.getLoungeId());
							}
						}
					}
					if (!TextUtils.isEmpty(huntIds)) {
						favObject.put("hunts", huntIds);
					} else {
						favObject.put("hunts", "[]");
					}
				} else {
					favObject.put("hunts", "[]");
				}
			} else {
				favObject.put("hunts", "[]");
			}

			if (!TextUtils.isEmpty(publication.getLegend()) && isSelectedLegende) {
				favObject.put("legend", publication.getLegend());
			} else {
				favObject.put("legend", "");
			}

			// Category, specific and animal are copied as integers, and only when the stored
			// observation has them.
			String observation_value = PreferenceUtils.getString("obser_value", "", mActivity);
			if (!TextUtils.isEmpty(observation_value)) {
				JSONObject object = new JSONObject(observation_value);
				JSONObject objectObser = object.getJSONObject("observation");
				if (objectObser.has("category")) {
					favObject.put("category", objectObser.getInt("category"));
				}
				if (objectObser.has("specific")) {
					favObject.put("specific", objectObser.getInt("specific"));
				}
				if (objectObser.has("animal")) {
					favObject.put("animal", objectObser.getInt("animal"));
				}

				if (objectObser.has("attachments")) {
					JSONArray attachments = objectObser.getJSONArray("attachments");
					if (attachments.length() > 0) {
						JSONArray childs = new JSONArray();
						int i = 0;
						int j = 0;
						// Example: attachment labels [5,8,2] and listCard [5 ticked, 2 unticked].
						// At i=0, label 5 matches j=0 and is ticked, so it is kept and j becomes
						// 1. At i=1, label 8 is not 2, so it is skipped. At i=2, label 2 matches
						// j=1 but is unticked, so it is dropped. The result is [attachment 5].
						for (i = 0; i < attachments.length(); i++) {
							JSONObject obj = attachments.getJSONObject(i);
							// listCard is built in attachment order, but only for attachments
							// whose label matches a card, so each attachment is paired with the
							// next listCard entry only when their labels agree.
							if (obj.has("label") && listCard.size() > j
									&& listCard.get(j).id == obj.getInt("label")) {
								// An attachment with no matching listCard entry is dropped.
								if (listCard.get(j).isChecked) {
									childs.put(obj);
								}
								j++;
							}
						}
						// The array is sent whenever the stored observation has attachments, even
						// when none of them are ticked.
						favObject.put("attachments", childs);
					}
				}
				if (cardId != -1) {
					favObject.put("card", cardId);
				}
			}

			jsonObject.put("favorite", favObject);

			return jsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Without search, returns the labels of the card with the given id from the "cards" file. With
	 * search, returns the labels of the first card in "specific_card" and ignores cardid. Returns
	 * an empty list when nothing is found.
	 */
	public ArrayList<ObservationCardDetail> getItems(boolean isSearch, int cardid) {
		ArrayList<ObservationCardDetail> list = new ArrayList<ObservationCardDetail>();
		if (!isSearch) {
			String data = loadCommonJsonFile("cards");
			if (!TextUtils.isEmpty(data)) {
				ArrayList<ObservationCard> cards = DataParseUtils.getCardData(data);
				for (ObservationCard card : cards) {
					if (card.id == cardid) {
						list = card.labels;
						break;
					}
				}
			}
		} else {
			String data = loadCommonJsonFile("specific_card");
			if (!TextUtils.isEmpty(data)) {
				ArrayList<ObservationCard> cards = DataParseUtils.getSpecificCardData(data);
				if (cards != null && cards.size() > 0) {
					list = cards.get(0).labels;
				}
			}
		}
		return list;
	}

	/**
	 * Posts the favorite JSON on a background thread. It shows progress before the call and
	 * handles the response on the UI thread afterwards.
	 */
	private class PostFavoriteDoInBackground extends AsyncTask<Void, Void, Void> {
		String jsonPost;
		WebResponse response;

		public PostFavoriteDoInBackground(String jsonPost) {
			this.jsonPost = jsonPost;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true);
			// An empty response exists before the call, so onPostExecute can read its code even if
			// the request throws.
			response = new WebResponse();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Returns early when the fragment is no longer attached, since the dialog, preferences
			// and back navigation all need it.
			if (!isAdded()) {
				return;
			}
			showProgressDialog(false);
			// Only a 200 response stores results and closes the screen. Other codes just dismiss
			// the progress dialog.
			if (response.code == 200) {
				try {
					JSONObject objectValues = new JSONObject(response.content);
					// When the server returns a non-empty "sqlite" array, it replaces the local
					// favorite cache through CommonCacheDB.
					if (objectValues.has("sqlite")) {
						JSONArray array = objectValues.getJSONArray("sqlite");
						CommonCacheDB db = CommonCacheDB.getInstance();
						if (array != null && array.length() > 0) {
							db.updateAllFavorite(array);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Records in preferences that a favorite was created, then leaves the screen.
				PreferenceUtils.saveBoolean("favorite_created", true, mActivity);
				onBackPress();
			}
		}

		/**
		 * Runs inside doInBackground. A 503 response finishes the activity and opens the
		 * maintenance screen. Any other non-200 code shows the server's text, or a generic error
		 * when that text is empty.
		 */
		public void getWebserviceDetails() {
			try {

				response = BaseWebService.getInstance().post(
							"v2/publications/favorites", jsonPost);

				if (response.code == 200) {
				} else if (response.code == 503) {
					mActivity.finish();
					Intent intent = new Intent(mActivity, MaintenanceActivity.class);
					// NEW_TASK together with CLEAR_TASK empties the current task, so the
					// maintenance screen becomes its only activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				} else {
					if (!TextUtils.isEmpty(response.content)) {
						showToast(response.content);
					} else {
						showToast(mActivity
								.getString(R.string.common_request_error));
					}
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
		}
	}

	/**
	 * The row holder shared by all four adapters. The divider line is hidden on every bind.
	 */
	public class ViewHolder {
		TextView content;
		ImageView check;
		View line;
	}

	/**
	 * Lists the observation rows. Tapping a row flips its isChecked flag, and createJSON reads
	 * that flag.
	 */
	public class FicheAdapter extends ArrayAdapter<ObservationCardDetail> {
		private final Context context;
		private ArrayList<ObservationCardDetail> values;

		public FicheAdapter(Context context,
				ArrayList<ObservationCardDetail> values) {
			super(context, -1, values);
			this.context = context;
			this.values = values;

			// Three-state master tick: the ticked image when every row is checked, the plain check
			// when none is, and check_inactive for a mix. When the list is empty, "all" stays true
			// and the master shows ticked.
			boolean none = true;
			boolean all = true;
			for (ObservationCardDetail item : listCard) {
				if (!item.isChecked) {
					all = false;
				} else {
					none = false;
				}
			}
			if (all) {
				cb_fiche.setBackgroundResource(checkboxDrawable);
			} else {
				cb_fiche.setBackgroundResource((none ? R.drawable.check : R.drawable.check_inactive));
			}
		}

		@Override
		public int getCount() {
			return values.size();
		}

		/**
		 * Copies the list to drop the old reference, but the rows are the same objects, so their
		 * flags stay shared.
		 */
		public void refill(ArrayList<ObservationCardDetail> arr) {
			values = new ArrayList<ObservationCardDetail>(arr);
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final ViewHolder holder;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.ajout_favoris_item, parent,
						false);

				holder = new ViewHolder();
				holder.content = (TextView) view.findViewById(R.id.txt_card);
				holder.line = view.findViewById(R.id.line);
				holder.check = (ImageView) view.findViewById(R.id.chk_card);
				holder.content.setTypeface(helevita_italic);

				// The row checkbox selector follows the origin, with three variants for wall, map
				// and others.
				if (from == NPConstants.FROM_MUR) {
					holder.check
							.setBackgroundResource(R.drawable.checkbox_selector);
				} else if (from == NPConstants.FROM_MAP) {
					holder.check
							.setBackgroundResource(R.drawable.checkmap_selector);
				} else {
					holder.check
							.setBackgroundResource(R.drawable.checkbox_selector1);
				}

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			final ObservationCardDetail card = values.get(position);
			if (card == null) {
				return view;
			}
			holder.line.setVisibility(View.GONE);

			// The row text is HTML built from the fav_obs1 string, filled with the label's name
			// and its value text.
			Spanned str = Html.fromHtml(mActivity.getString(R.string.fav_obs1,
					card.name, card.valueText));
			holder.content.setText(str);

			holder.check.setSelected(card.isChecked);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tap edits the shared row object and then recomputes the master tick over
					// listCard using the same three-state rule as the constructor.
					card.isChecked = !card.isChecked;
					holder.check.setSelected(card.isChecked);
					boolean none = true;
					boolean all = true;
					for (ObservationCardDetail item : listCard) {
						if (!item.isChecked) {
							all = false;
						} else {
							none = false;
						}
					}
					if (all) {
						cb_fiche.setBackgroundResource(checkboxDrawable);
					} else {
						cb_fiche.setBackgroundResource((none ? R.drawable.check : R.drawable.check_inactive));
					}
				}
			});
			return view;
		}

		/**
		 * Returns null for positions outside the list instead of throwing.
		 */
		@Override
		public ObservationCardDetail getItem(int position) {
			ObservationCardDetail card = null;
			if (position >= 0 && position < values.size()) {
				card = values.get(position);
			}
			return card;
		}
	}

	/**
	 * Lists the preselected groups. The row selection drives both the group header tick and
	 * isSelectedGroup.
	 */
	public class GroupAdapter extends ArrayAdapter<MesGroupItem> {
		private final Context context;
		private ArrayList<MesGroupItem> values;

		public GroupAdapter(Context context, ArrayList<MesGroupItem> values) {
			super(context, -1, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public int getCount() {
			return values.size();
		}

		public void refill(ArrayList<MesGroupItem> arr) {
			values = new ArrayList<MesGroupItem>(arr);
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final ViewHolder holder;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.favoris_group_hunt_item,
						parent, false);

				holder = new ViewHolder();
				holder.content = (TextView) view.findViewById(R.id.txt_card);
				holder.line = view.findViewById(R.id.line);
				holder.check = (ImageView) view.findViewById(R.id.chk_card);
				holder.content.setTypeface(helevita_italic);

				// Group, hunt and person rows have only two selector variants: wall, and
				// everything else.
				if (from == NPConstants.FROM_MUR) {
					holder.check
							.setBackgroundResource(R.drawable.checkbox_selector);
				} else {
					holder.check
							.setBackgroundResource(R.drawable.checkbox_selector1);
				}

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			final MesGroupItem groupItem = values.get(position);
			if (groupItem == null) {
				return view;
			}
			holder.line.setVisibility(View.GONE);

			// Group names are unescaped, then rendered as HTML.
			holder.content.setText(Html.fromHtml(CommonMethods
					.unescapeText(groupItem.getGroupName())));

			holder.check.setSelected(groupItem.isSelected());
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips this group, then recomputes the header's three-state tick over every
					// group and updates the parent share tick.
					groupItem.setSelected(!groupItem.isSelected());
					holder.check.setSelected(groupItem.isSelected());

					boolean none = true;
					boolean all = true;
					for (MesGroupItem item : groups) {
						if (!item.isSelected()) {
							all = false;
						} else {
							none = false;
						}
					}
					if (all) {
						// The group flag is on while any group is ticked, so createJSON sends
						// the ticked groups.
						isSelectedGroup = true;
						chk_group.setBackgroundResource(checkboxDrawable);
					} else {
						chk_group.setBackgroundResource((none ? R.drawable.check : R.drawable.check_inactive));
						isSelectedGroup = !none;
					}
					if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare
							&& !isSelectedUser) {
						cb_partage.setBackgroundResource(R.drawable.check);
						isSelectedPartage = false;
					} else {
						isSelectedPartage = true;
						cb_partage.setBackgroundResource(checkboxDrawable);
					}
				}
			});
			return view;
		}
	}

	/**
	 * Lists the stored persons by name. The selected flag on each row is what createJSON reads for
	 * "users".
	 */
	public class UserAdapter extends ArrayAdapter<ShareUser> {
		private final Context context;
		private ArrayList<ShareUser> values;

		public UserAdapter(Context context, ArrayList<ShareUser> values) {
			super(context, -1, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public int getCount() {
			return values.size();
		}

		public void refill(ArrayList<ShareUser> arr) {
			values = new ArrayList<ShareUser>(arr);
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final ViewHolder holder;
			// Reads the row from the fragment's users list. refill only copies references, so both
			// lists hold the same ShareUser objects.
			final ShareUser user = users.get(position);
			if (user == null) {
				return view;
			}
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.favoris_group_hunt_item,
						parent, false);

				holder = new ViewHolder();
				holder.content = (TextView) view.findViewById(R.id.txt_card);
				holder.line = view.findViewById(R.id.line);
				holder.check = (ImageView) view.findViewById(R.id.chk_card);
				holder.content.setTypeface(helevita_italic);

				if (from == NPConstants.FROM_MUR) {
					holder.check
							.setBackgroundResource(R.drawable.checkbox_selector);
				} else {
					holder.check
							.setBackgroundResource(R.drawable.checkbox_selector1);
				}

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.line.setVisibility(View.GONE);
			holder.content.setText(user.name);
			holder.check.setSelected(user.selected);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips this person, then recomputes the person header tick and the parent
					// share tick.
					user.selected = !user.selected;
					holder.check.setSelected(user.selected);

					boolean none = true;
					boolean all = true;
					for (ShareUser item : users) {
						if (!item.selected) {
							all = false;
						} else {
							none = false;
						}
					}
					// Same rule as the groups: the flag follows whether any is ticked.
					if (all) {
						isSelectedUser = true;
						chk_user.setBackgroundResource(checkboxDrawable);
					} else {
						chk_user.setBackgroundResource((none ? R.drawable.check : R.drawable.check_inactive));
						isSelectedUser = !none;
					}
					if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare
							&& !isSelectedUser) {
						cb_partage.setBackgroundResource(R.drawable.check);
						isSelectedPartage = false;
					} else {
						isSelectedPartage = true;
						cb_partage.setBackgroundResource(checkboxDrawable);
					}
				}
			});
			return view;
		}
	}

	/**
	 * Lists the preselected hunts. The connected flag on each row serves as its selection mark.
	 */
	public class HuntAdapter extends ArrayAdapter<MesLounges> {
		private final Context context;
		private ArrayList<MesLounges> values;

		public HuntAdapter(Context context, ArrayList<MesLounges> values) {
			super(context, -1, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public int getCount() {
			return values.size();
		}

		public void refill(ArrayList<MesLounges> arr) {
			values = new ArrayList<MesLounges>(arr);
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final ViewHolder holder;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.favoris_group_hunt_item,
						parent, false);

				holder = new ViewHolder();
				holder.content = (TextView) view.findViewById(R.id.txt_card);
				holder.line = view.findViewById(R.id.line);
				holder.check = (ImageView) view.findViewById(R.id.chk_card);
				holder.content.setTypeface(helevita_italic);

				if (from == NPConstants.FROM_MUR) {
					holder.check
							.setBackgroundResource(R.drawable.checkbox_selector);
				} else {
					holder.check
							.setBackgroundResource(R.drawable.checkbox_selector1);
				}

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			final MesLounges mesLounges = values.get(position);
			if (mesLounges == null) {
				return view;
			}
			holder.line.setVisibility(View.GONE);

			// Hunt names are unescaped, then rendered as HTML, the same way as group names.
			holder.content.setText(Html.fromHtml(CommonMethods
					.unescapeText(mesLounges.getLoungeName())));

			holder.check.setSelected(mesLounges.isConnected());
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips this hunt's selection, then recomputes the hunt header tick,
					// isSelectedHunt and the parent share tick.
					mesLounges.setConnected(!mesLounges.isConnected());
					holder.check.setSelected(mesLounges.isConnected());

					boolean none = true;
					boolean all = true;
					for (MesLounges item : hunts) {
						if (!item.isConnected()) {
							all = false;
						} else {
							none = false;
						}
					}
					if (all) {
						isSelectedHunt = true;
						chk_hunt.setBackgroundResource(checkboxDrawable);
					} else {
						chk_hunt.setBackgroundResource((none ? R.drawable.check : R.drawable.check_inactive));
						isSelectedHunt = !none;
					}
					if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare
							&& !isSelectedUser) {
						cb_partage.setBackgroundResource(R.drawable.check);
						isSelectedPartage = false;
					} else {
						isSelectedPartage = true;
						cb_partage.setBackgroundResource(checkboxDrawable);
					}
				}
			});
			return view;
		}
	}
}
