/*
 * Lets the user walk down a tree of Observation categories one level at a time and passes the
 * chosen leaf on to the next screen. onCreate reads the publication, favorite, root observation
 * and origin from saved state or arguments. onCreateView then lists the group-filtered children of
 * a copy of the root. A tap on a row either swaps the list to that row's children or treats the
 * row as a leaf. The names tapped so far are kept in trees, joined with "/" and saved to a
 * preference; onResume and onBackPress trim that path, and back climbs one level by searching the
 * untouched root with getParent. A leaf opens a form, or writes the chosen observation to
 * preferences and returns to an earlier screen, or updates an existing publication in the
 * background.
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
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.apache.commons.lang.SerializationUtils;

public class SelectReportOthersLevel2 extends BaseSignalerQuoiFragment{

	/**
	 * Rows of the level on screen; ItemAdapter holds this same list object, so levels change by
	 * clearing and refilling it in place.
	 */
	private ArrayList<Observation> values;
	private ExpandableHeightListView lstSpecNIV2;
	private DisplayImageOptions options;
	private ItemAdapter adapter;
	/**
	 * Root of the tree as received; it is not reassigned after onCreate, so getParent can always
	 * search from the top.
	 */
	private Observation observationParrent;
	/**
	 * Copy of the level on screen; it is reassigned on every drill-down and on every back step.
	 */
	private Observation observationChild;
	private View footerView;
	/**
	 * Names tapped from the root down to the level on screen, with a leaf's name on the end while
	 * a leaf is being handled.
	 */
	private ArrayList<String> trees;
	/**
	 * Set when a leaf is chosen so that the next onResume removes that leaf's name from trees.
	 */
	private boolean leafPicked;
	private Publications publication;
	private PublicationFavorite publicationFavorite;
	private LinearLayout btn_use_favorite;
	private GroupDB groupDB;
  
  private TextView top_text;
  
  private ImageView favorite_icon;

	private int from = NPConstants.FROM_MUR;

	/**
	 * The bundle keys here must match the ones read in onCreate and written in
	 * onSaveInstanceState.
	 */
	public static SelectReportOthersLevel2 getInstance(Publications publications,PublicationFavorite publicationFavorite, Observation observation, int from) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("observation", observation);
		bundle.putParcelable("post", publications);
		bundle.putParcelable("favorite", publicationFavorite);
		bundle.putInt("from", from);
		SelectReportOthersLevel2 fragment = new SelectReportOthersLevel2();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes precedence over arguments; with no arguments the values are null and
		// the origin falls back to FROM_MUR.
		if (savedInstanceState != null) {
			publication = (Publications) savedInstanceState.getParcelable("post");
			observationParrent = (Observation) savedInstanceState.getSerializable("observation");
			from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
			publicationFavorite = (PublicationFavorite) savedInstanceState.getParcelable("favorite");
		} else {
			publication =  getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
			observationParrent = (Observation) (getArguments() != null ? getArguments().getSerializable("observation") : null);
			from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
			publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments().getParcelable("favorite") : null;
		}
		// groupDB is only set for the sentinelle origin, and saveSharingGroups is only called for
		// that origin.
		if (from == NPConstants.FROM_SENTINELLE) {
			groupDB = GroupDB.getInstance();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("post", publication);
		outState.putSerializable("observation", observationParrent);
		outState.putInt("from", from);
		outState.putParcelable("favorite", publicationFavorite);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.select_report_other_level2, container, false);
    favorite_icon = (ImageView)view.findViewById(R.id.favorite_icon);
		btn_use_favorite = (LinearLayout) view.findViewById(R.id.btn_use_favorite);
		top_text = (TextView) view.findViewById(R.id.top_text);
		lstSpecNIV2 = (ExpandableHeightListView) view.findViewById(R.id.lst_choix_spec_niv2);
		lstSpecNIV2.setExpanded(false);
		lstSpecNIV2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer is added as not selectable, so a position here always indexes values.
				Observation _observ = values.get(position);
				ArrayList<Observation> checkedObservation = Utils.getCheckedObservation(_observ.childs);

				// The name is added before the branch is chosen: for a branch it marks the new
				// level, which onBackPress pops; for a leaf it ends the saved path and onResume
				// drops it later.
				trees.add(_observ.name);

				if (checkedObservation != null && checkedObservation.size() > 0) {
					// Cloned so that later changes to observationChild never reach the tree under
					// observationParrent.
					observationChild = (Observation) SerializationUtils.clone(_observ);
					showHideSearchView(observationChild.search == 1 ? true : false);
					
					// Refilled in place rather than replaced because the adapter keeps a reference
					// to this list.
					values.clear();
					values.addAll(checkedObservation);
					adapter.notifyDataSetChanged();

				} else {
					if (from == NPConstants.FROM_SENTINELLE) {
						saveSharingGroups(_observ);
					}
					// Joins the path with "/" between names, e.g. trees ["A","B","C"] gives
					// "A/B/C"; a single name gives no separator.
					StringBuilder parents = new StringBuilder();
					for(int  i = 0 ; i < trees.size() ; i++){
						parents.append(trees.get(i));
						if(i < trees.size()-1){
							parents.append("/");
						}
					}
					Logger.d(getClass().getName(), parents.toString());
					PreferenceUtils.saveString("obser_selected_parent", parents.toString(), mActivity);
					leafPicked = true;
					noChildCase(_observ);
				}
			}
		});

		// A corner radius of half the image size renders each image as a circle.
		options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) (mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))).showImageOnLoading(R.drawable.empty_circle_placeholder)
				.showImageForEmptyUri(R.drawable.empty_circle_placeholder).showImageOnFail(R.drawable.empty_circle_placeholder).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		setupViews(view, true);
		// Hidden by default; it is shown only when coming from the wall and no favorite is being
		// edited.
		btn_use_favorite.setVisibility(View.GONE);
		if (from == NPConstants.FROM_MUR) {
		  if (publicationFavorite == null) {
		    btn_use_favorite.setVisibility(View.VISIBLE);
      }
			btn_use_favorite.setBackgroundResource(R.drawable.round_mur_favorite_button);
			setupHeaderControl(view, observationParrent.name + "...", from);
			view.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.publication_bottom_bg));

			btn_use_favorite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					android.support.v4.app.FragmentTransaction trans = mActivity.getSupportFragmentManager().beginTransaction();
					trans.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
					trans.addToBackStack("UtiliserUnFavorisFragment"); //$NON-NLS-1$
					trans.add(R.id.content_frame, UtiliserUnFavorisFragment.getInstance(from), "UtiliserUnFavorisFragment"); //$NON-NLS-1$
					trans.commit();
					// The action bar is hidden while the favorite picker sits on top of this
					// screen.
					mActivity.getSupportActionBar().hide();
				}
			});
		} else if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
			setupHeaderControl(view,  observationParrent.name + "...", from);
			view.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.new_map_bg));
		} else {
			setupHeaderControl(view,  observationParrent.name + "...");
		}
		// Navigation starts at the root level; a view made again keeps the level shown before,
		// which the path in trees ends with. Using a copy lets observationChild be reassigned on
		// every drill-down without touching observationParrent, which stays the fixed reference
		// for getParent.
		if (observationChild == null)
			observationChild = (Observation) SerializationUtils.clone(observationParrent);
		addSearchView();

		// The first level shown; this list object is later cleared and refilled by clicks and back
		// presses.
		values = Utils.getCheckedObservation(observationChild.childs);
		if (values != null && values.size() > 0) {
			adapter = new ItemAdapter(mActivity, values);
			lstSpecNIV2.setAdapter(adapter);
		}
		top_text.setTypeface(helevita_italic);
		return view;
	}

	/**
	 * Writes the intersection of the user's selected groups (from GroupDB) and the leaf's own
	 * groups as comma-separated ids and names, in the order of selectedGroups. E.g. selected 3,5
	 * and leaf groups 5,7,3 give ids "3,5". If nothing matches, nothing is written and the earlier
	 * preference values stay. The parameter hides the field of the same name.
	 */
	private void saveSharingGroups(Observation observationChild) {
		ArrayList<MesGroupItem> selectedGroups = groupDB.get(true);
		ArrayList<Group> listGroups = observationChild.listGroups;
		String selectedIds = "";
		String selectedName = "";
		if (selectedGroups != null && selectedGroups.size() > 0 && listGroups != null && listGroups.size() > 0) {
			for (MesGroupItem group : selectedGroups) {
				for (int i = 0; i < listGroups.size(); i++) {
					if (group.getGroupID() == listGroups.get(i).id) {
						if (TextUtils.isEmpty(selectedIds)) {
							selectedIds = "" + listGroups.get(i).id;
							selectedName = listGroups.get(i).text;
						} else {
							selectedIds += "," + listGroups.get(i).id;
							selectedName += "," + listGroups.get(i).text;
						}
					}
				}
			}
		}
		if (!TextUtils.isEmpty(selectedIds)) {
			PreferenceUtils.saveString("publication_group_ids", selectedIds, mActivity);
			PreferenceUtils.saveString("publication_group_name", selectedName, mActivity);


		}

	}
	/**
	 * Called from onCreateView before setAdapter, which older ListView versions require for
	 * footers. It is added as not selectable, so taps reach only its own listener.
	 */
	private void addSearchView() {
		if (lstSpecNIV2 != null) {
			LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerView = inflater.inflate(R.layout.new_choi_spec_niv4_row_footer, lstSpecNIV2, false);
			if (from == NPConstants.FROM_MUR) {
				footerView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.publication_bg));
			} else if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
				footerView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.map_top_bar_bg));
			}
			footerView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The path saved here ends at the level on screen, since no leaf has been
					// picked.
					StringBuilder parents = new StringBuilder();
					for(int  i = 0 ; i < trees.size() ; i++){
						parents.append(trees.get(i));
						if(i < trees.size()-1){
							parents.append("/");
						}
					}
					Logger.d(getClass().getName(), parents.toString());
					PreferenceUtils.saveString("obser_selected_parent", parents.toString(), mActivity);
					android.support.v4.app.FragmentTransaction trans = mActivity.getSupportFragmentManager().beginTransaction();
					trans.addToBackStack(null); //$NON-NLS-1$
					// add rather than replace keeps this fragment and its state underneath, so
					// back returns to the same level.
					trans.add(R.id.content_frame, SearchAnimalFragment.getInstance(publication,publicationFavorite, observationChild, from), "ChoixSpecFragment4Elargi"); //$NON-NLS-1$
					trans.commit();
				}
			});
			lstSpecNIV2.addFooterView(footerView, null, false);
		}
	}

	/**
	 * Only the inner content view is toggled, so the footer row itself stays in the list.
	 */
	private void showHideSearchView(boolean isShow) {
		
		Logger.d("showHideSearchView",""+isShow);
		if (footerView != null) {
			if (isShow) {
				footerView.findViewById(R.id.content).setVisibility(View.VISIBLE);
			} else {
				footerView.findViewById(R.id.content).setVisibility(View.GONE);
			}
		}
	}
	/**
	 * A leaf with a cardId other than -1 needs a form; any other leaf is final and is handled by
	 * one of three branches below.
	 */
	private void noChildCase(Observation _observ) {
		if (_observ.cardId != -1) {
			final FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.add(R.id.content_frame, FormFragment.getInstance(publication,publicationFavorite, _observ, false, null, from), "FormFragment").commit();
		} else {
			String observationJson = DataParseUtils.getObservationJson(null, _observ, 0, publication == null);

			// An empty result leaves any earlier obser_value untouched.
			if (!TextUtils.isEmpty(observationJson)) {
				Logger.d(getClass().getName(), observationJson);
				PreferenceUtils.saveString("obser_value", observationJson, mActivity);
			}

			final FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
			fragmentTransaction.addToBackStack(null);
			// With no publication and no favorite, a new publication is being made: the wall
			// returns to its screen, and other origins open the creation screen.
			if (publication == null)
      {
        if (publicationFavorite == null) {
          if (from == NPConstants.FROM_MUR) {
            mActivity.returnFragmentByName("PublicationFragment");
          } else {
            fragmentTransaction.replace(R.id.content_frame, CreatePublicationFragment.getInstance(null, from), "CreatePublicationFragment").commit();
          }
        } else {
          // The tree comes from the preference written in the click handler just before this call,
          // so it includes the leaf's name.
          publicationFavorite.category_tree = PreferenceUtils.getString("obser_selected_parent", "", mActivity);
          publicationFavorite.specific = 0;
          publicationFavorite.card_id = -1;
          publicationFavorite.category_id = _observ.id;
          // Marks in preferences that the favorite's observation was changed.
          PreferenceUtils.saveBoolean("fav_observation_change", true, mActivity);
          if (from == NPConstants.FROM_MUR) {
            mActivity.returnFragmentByName("UtiliserUnFavoriLevel2Fragment");
          } else {
            mActivity.returnFragmentByName("EditFavorisFragment");
          }
        }
      } else {
				// An existing publication is updated in the background, and only its observation
				// part is sent.
				new UpdatePublicationDoInBackground(mActivity, publication, new UpdatePublicationDoInBackground.UpdateListener() {

					@Override
					public void finish(boolean isDone, Publications publications) {
						// The returned observation is copied even when isDone is false.
						if(publications!=null)
						{
							publication.setObservation(publications.getObservation());
						}
						if (isDone) {
							showAlertEditPublication(new BaseFragment.AlertListener() {
								@Override
								public void finish(boolean isConfirmed) {
									// Pops from the top down to the EditListFragment entry
									// inclusive, e.g. 6 entries with index 3 pop 3 times; the pops
									// are queued, not immediate. This runs whatever isConfirmed
									// is.
									int index = getIndex("EditListFragment");
									FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
									for (int i = fragmentManager.getBackStackEntryCount()-1; i >=index; i--) {
										fragmentManager.popBackStack();
									}                        
									((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
									((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
									((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);
								}
							});
						}
					}
				}, UpdatePublicationDoInBackground.OBSERVATION, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Runs after onCreateView, so observationChild is already set. Example: trees [Root, A], then
	 * leaf B is picked, giving [Root, A, B]; on return here it becomes [Root, A] again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.d(getClass().getName(), "search:" + observationChild.search);
		showHideSearchView(observationChild.search== 1);
		// Both first-time cases seed the path with the root's name, so the path never starts
		// empty.
		if (trees == null) {
			trees = new ArrayList<String>();
			trees.add(observationParrent.name);
		} else if (trees.isEmpty()) {
			trees.add(observationParrent.name);
		} else if (leafPicked) {
			trees.remove(trees.size() - 1);
		}
		leafPicked = false;
	}

	@Override
	public void onBackPress() {

		// At the root level, getParent finds no owner of the root's id unless a descendant shares
		// it, so the base class handles back.
		Observation parentObersvation = getParent(observationParrent, observationChild.id);

		if (parentObersvation != null) {

			Logger.d(getClass().getName(), "has parent");
			// Equivalent to trees being non-empty.
			if (trees.size() - 1 >= 0) {
				trees.remove(trees.size() - 1);

				observationChild = (Observation) SerializationUtils.clone(parentObersvation);
				showHideSearchView(observationChild.search== 1);
				values.clear();
				ArrayList<Observation> checkedObservation = Utils.getCheckedObservation(observationChild.childs);
				values.addAll(checkedObservation);
				adapter.notifyDataSetChanged();

			} else {
				super.onBackPress();
			}
		} else {
			Logger.d(getClass().getName(), "dont has parent");
			super.onBackPress();
		}

	}

	/**
	 * Depth-first search that returns the node whose direct childs list holds id. Each child is
	 * checked and then searched before its next sibling, so with duplicate ids the first match in
	 * that order wins. Null input or no match gives null.
	 */
	public Observation getParent(Observation parent, int id) {
		if (parent != null) {
			if (parent.childs != null && parent.childs.size() > 0) {
				for (Observation child : parent.childs) {
					if (child.id == id) {
						return parent;
					}
					Observation result = getParent(child, id);
					if (result != null) {
						return result;
					}
				}
			}
		}
		return null;
	}
	/**
	 * Removes, in place, every item whose listGroups is non-empty and shares no id with the user's
	 * groups. Items with null or empty listGroups are kept. E.g. groups [4,9] with user groups [9]
	 * stay, and [4] is removed. It returns the same list; null or empty input comes back
	 * unchanged.
	 */
	public ArrayList<Observation> getCheckedObservation(ArrayList<Observation> list) {
		if (list != null && list.size() > 0) {
      ArrayList<Integer> groupIds = DataParseUtils.getIdofMyGroup();
			for (int i = 0; i < list.size(); ) {
			  ArrayList<Group> groups = list.get(i).listGroups;
			  
			  // removed when none of its groups belongs to the user's groups
			  boolean isOtherGroup = false;
			  
			  if(groups!=null && groups.size()>0)
			  {
			    isOtherGroup = true;
			    for (Group group : groups) {
            if(groupIds.contains(group.id))
            {
              isOtherGroup  = false;
              break;
            }
          }
			  }
			  
			  if(isOtherGroup)
			  {
			    list.remove(i);
			  }else
			  {
			    // The index only advances when an item stays, because remove shifts the next item
			    // into slot i.
			    i++;
			  }
			}
		}
		return list;
	}

	/**
	 * Row colours follow the origin and are set only when a row is first inflated; recycled rows
	 * keep theirs, which is consistent because from does not change while the list is shown.
	 */
	public class ItemAdapter extends ArrayAdapter<Observation> {
		private Context context;
		private ArrayList<Observation> values;

		public ItemAdapter(Context c, ArrayList<Observation> values) {
			// The resource id is unused because getView inflates its own layout.
			super(c, -1, values);
			this.context = c;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.select_report_other_row, parent, false);
				holder = new ViewHolder();
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				if (from == NPConstants.FROM_MUR) {
					convertView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.publication_bg));
				} else if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
					convertView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.map_top_bar_bg));
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Observation item = values.get(position);
			// The icon is hidden on every row, so only the name shows.
			holder.ivIcon.setVisibility(View.GONE);
			holder.tvTitle.setText(item.name);

			return convertView;
		}

		class ViewHolder {
			ImageView ivIcon;
			TextView tvTitle;
		}
	}
}
