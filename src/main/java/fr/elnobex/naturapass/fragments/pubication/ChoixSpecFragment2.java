/*
 * Shows one level of an observation category tree as a list. When a tapped entry has children, the
 * list drills down in place; when it is a leaf, the slash-joined path is saved and control passes
 * to another screen. observationParrent holds the root from the arguments or saved state,
 * observationChild a clone of the level on screen, values the list the adapter shows, and trees
 * the names along the current path. Taps push a name and refill values, while onBackPress pops a
 * name and finds the parent level by searching the root with getParent. A leaf with a card opens
 * the card screen; otherwise its JSON is saved and the choice goes to sharing, to the favorite
 * being edited, or to a background update of the publication.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Group;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.apache.commons.lang.SerializationUtils;

public class ChoixSpecFragment2 extends BaseFragment implements
        View.OnClickListener {

    private RelativeLayout btnBack;
    private RelativeLayout btnCancel;

    /**
     * Root of the tree, set only in onCreate and only read afterwards, so getParent can search the
     * full hierarchy from it.
     */
    private Observation observationParrent;
    /**
     * Level currently listed; it is replaced by clones when drilling down or going back, and it is
     * not written to saved state, so a recreated fragment starts again from the root.
     */
    private Observation observationChild;
    /**
     * The same list object the adapter wraps, so it is changed in place with clear and addAll
     * followed by notifyDataSetChanged rather than replaced.
     */
    private ArrayList<Observation> values;
    private DisplayImageOptions options;



    private ItemAdapter adapter;

    private ExpandableHeightListView lstSpecNIV2;
    /**
     * Names from the root to the level shown, joined with slashes when a leaf is chosen; created
     * in onResume.
     */
    private ArrayList<String> trees;
    private View footerView;

    private Publications publication;
    private PublicationFavorite publicationFavorite;


    /**
     * Defaults to FROM_MUR when no value was supplied, and is passed unchanged to every screen
     * opened from here.
     */
    private int from = NPConstants.FROM_MUR;


    /**
     * Packs the values under the keys onCreate reads back; publication and favorite may be null,
     * and which of them is null decides what noChildCase does with a chosen leaf.
     */
    public static ChoixSpecFragment2 getInstance(Publications publication, PublicationFavorite mPublicationFavorite, Observation observation, int from) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("observation", observation);
        bundle.putParcelable("post", publication);
        bundle.putParcelable("favorite", mPublicationFavorite);
        bundle.putInt("from", from);
        ChoixSpecFragment2 mChoixSpecFragment2 = new ChoixSpecFragment2();
        mChoixSpecFragment2.setArguments(bundle);
        return mChoixSpecFragment2;
    }

    /**
     * Saved state takes precedence over the arguments; with neither, the fields stay null and from
     * falls back to FROM_MUR. onCreateView clones the root and reads its children, so a null
     * observation cannot be shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            publication = savedInstanceState.getParcelable("post");
            observationParrent = (Observation) savedInstanceState.getSerializable("observation");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            publicationFavorite = savedInstanceState.getParcelable("favorite");
        } else {
            publication = (getArguments() != null) ? (Publications) getArguments().getParcelable("post") : null;
            observationParrent = (getArguments() != null) ? (Observation) getArguments().getSerializable("observation") : null;
            from = (getArguments() != null) ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            publicationFavorite = (getArguments() != null) ? (PublicationFavorite) getArguments().getParcelable("favorite") : null;
        }
    }

    /**
     * Only the root and the context are kept; the level shown and the path are not, which is why a
     * restored screen restarts at the root.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("post", publication);
        savedInstanceState.putSerializable("observation", observationParrent);
        savedInstanceState.putInt("from", from);
        savedInstanceState.putParcelable("favorite", publicationFavorite);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choix_spec_niv2, container, false);


        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);

        lstSpecNIV2 = (ExpandableHeightListView) view.findViewById(R.id.lst_choix_spec_niv2);
        lstSpecNIV2.setExpanded(false);

        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);


        lstSpecNIV2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The footer is added as non-selectable and there is no header, so the position
                // indexes values directly.
                Observation mConservation = values.get(position);
                // A non-empty result from Utils.getCheckedObservation means the entry is a branch
                // to drill into; an empty or null result treats it as a leaf.
                ArrayList<Observation> checkedObservation = Utils.getCheckedObservation(mConservation.childs);
                // The tapped name is pushed before branching; a leaf's name is taken off again once
                // its path is saved, so trees ends with the level being shown when it shows again.
                trees.add(mConservation.name);
                if (checkedObservation != null && checkedObservation.size() > 0) {
                    // Cloned so the shown level is separate from the entry object held in values.
                    observationChild = (Observation) SerializationUtils.clone(mConservation);
                    showHideSearchView(observationChild.search == 1);
                    values.clear();
                    values.addAll(checkedObservation);
                    adapter.notifyDataSetChanged();
                } else {
                    // Joins the path with slashes and no trailing separator, e.g. trees A, B and
                    // leaf C give "A/B/C".
                    StringBuilder tree = new StringBuilder();
                    for (int i = 0; i < trees.size(); i++) {
                        tree.append(trees.get(i));
                        if (i < trees.size() - 1)
                            tree.append("/");
                    }
                    Logger.d(getClass().getName(), tree.toString());
                    // noChildCase reads this key back when a favorite is being edited, so it must
                    // be saved before that call.
                    PreferenceUtils.saveString("obser_selected_parent", tree.toString(), mActivity);
                    trees.remove(trees.size() - 1);

                    noChildCase(mConservation);
                }
            }

        });


        options = new DisplayImageOptions.Builder()
                .displayer(
                        new RoundedBitmapDisplayer((int) mActivity
                                .getResources().getDimension(
                                        R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // This works on a copy of the root so that drilling down never changes observationParrent,
        // which onBackPress searches to find parents; a view made again keeps the level shown.
        if (observationChild == null)
            observationChild = (Observation) SerializationUtils.clone(observationParrent);

        // The footer is added before setAdapter because older platform versions refuse footers
        // added after an adapter is set.
        addSearchView();
        values = Utils.getCheckedObservation(observationChild.childs);
        // With no listed children, no adapter is attached and the list shows only the footer.
        if (values != null && values.size() > 0) {
            adapter = new ItemAdapter(mActivity, values);
            lstSpecNIV2.setAdapter(adapter);
        }
        setupViews(view, true);
        return view;
    }

    /**
     * Inflated with the list as parent only to get its layout parameters, then added as a
     * non-selectable footer, so taps go to its own listener and not to onItemClick. The wider
     * search screen receives the level currently shown and is put on the back stack, so back
     * returns here.
     */
    private void addSearchView() {
        if (lstSpecNIV2 == null)
            return;
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.choix_spec_niv4_row_footer, lstSpecNIV2, false);
        footerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack(null);
                transaction.replace(R.id.content_frame, ChoixSpecFragment4Elargi.getInstance(publication, publicationFavorite, observationChild, from), "ChoixSpecFragment4Elargi").commit();
            }
        });
        lstSpecNIV2.addFooterView(footerView, null, false);
    }

    /**
     * Only the footer's inner content is hidden, so the footer row stays in the list but shows
     * nothing; callers pass true when the level's search flag equals 1.
     */
    private void showHideSearchView(boolean isSearch) {
        Logger.d("showHideSearchView", isSearch + "");
        if (footerView != null) {
            if (isSearch)
                footerView.findViewById(R.id.content).setVisibility(View.VISIBLE);
            else
                footerView.findViewById(R.id.content).setVisibility(View.GONE);
        }
    }

    /**
     * A cardId other than -1 sends the leaf to the card screen. Otherwise the leaf's JSON is
     * stored under "obser_value" when non-empty, and the target depends on which of publication
     * and publicationFavorite are null.
     */
    private void noChildCase(Observation observation) {
        if (observation.cardId != -1) {
            //push fragment to choix spec card
            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.content_frame, ChoixSpecCardsFragment.getInstance(publication, publicationFavorite, observation, from, false, null), "ChoixSpecCardsFragment").commit();
        } else {
            // The last argument is true when there is no publication, i.e. for a new share or a
            // favorite.
            String result = DataParseUtils.getObservationJson(null, observation, 0, publication == null);
            if (!TextUtils.isEmpty(result)) {
                Logger.d(getClass().getName(), result);
                PreferenceUtils.saveString("obser_value", result, mActivity);
            }

            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            // With neither a publication nor a favorite, the choice belongs to a new share, so the
            // sharing screen is opened.
            if (publication == null && publicationFavorite == null) {
                transaction.replace(R.id.content_frame, PartageFragment.createInstance(null, from), "PartageFragment").commit();
            } else if (publication == null) {
                // Copies the path saved in onItemClick into the favorite; card_id -1 records that
                // no card applies, and the preference flag tells the favorite editor that the
                // observation changed before returning to it.
                publicationFavorite.category_tree = PreferenceUtils.getString("obser_selected_parent", "", mActivity);
                publicationFavorite.specific = 0;
                publicationFavorite.card_id = -1;
                publicationFavorite.category_id = observation.id;
                PreferenceUtils.saveBoolean("fav_observation_change", true, mActivity);
                mActivity.returnFragmentByName("EditFavorisFragment");
            } else {
                // Runs the update on the thread pool in observation mode so it does not wait
                // behind other tasks on the serial executor.
                new UpdatePublicationDoInBackground(mActivity, publication, new UpdatePublicationDoInBackground.UpdateListener() {

                    @Override
                    public void finish(boolean result, Publications mObjectResult) {
                        // Any returned observation is copied back even if the update failed; the
                        // alert and unwinding happen only on success.
                        if (mObjectResult != null)
                            publication.setObservation(mObjectResult.getObservation());
                        if (result) {
                            showAlertEditPublication(new AlertListener() {

                                @Override
                                public void finish(boolean bResult) {

                                    // Pops every entry from the top down to the EditListFragment
                                    // entry. The count is read once, when the loop starts: with 6
                                    // entries and index 3, i runs 5, 4, 3, giving three pops.
                                    // Application-wide edit state is then cleared.
                                    int index = getIndex("EditListFragment");
                                    FragmentManager manager = mActivity.getSupportFragmentManager();
                                    for (int i = manager.getBackStackEntryCount() - 1; i >= index; i--) {
                                        manager.popBackStack();
                                    }


                                    ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
                                    ((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
                                    ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);
                                }
                            });
                        }
                    }
                }, UpdatePublicationDoInBackground.OBSERVATION, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }


    }

    /**
     * The footer is rebuilt with each view, so its visibility is reapplied for the current level
     * on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.d(getClass().getName(), "search:" + observationChild.search);
        showHideSearchView(observationChild.search == 1);
        // On first display the path holds only the root name; a later resume keeps it, as the
        // view keeps the level being shown.
        if (trees == null) {
            trees = new ArrayList<String>();
            trees.add(observationParrent.name);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPress();
                break;
            case R.id.btn_cancel:
                // The listener does nothing here, so nothing in this fragment changes after that
                // alert.
                showAlertPublication(from, new AlertListener() {

                    @Override
                    public void finish(boolean bResult) {
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * When getParent finds a parent, the last name is popped and the parent's listed children
     * replace values. At the root it finds none, and the screen is left. Example: trees A, B with
     * B shown gives back A and trees A.
     */
    @Override
    public void onBackPress() {
        Observation mConservation = getParent(observationParrent, observationChild.id);
        if (mConservation != null) {
            Logger.d(getClass().getName(), "has parent");
            // Guards against popping from an empty path; an empty path falls through to leaving
            // the screen.
            if (trees.size() - 1 >= 0) {
                trees.remove(trees.size() - 1);
                observationChild = (Observation) SerializationUtils.clone(mConservation);
                showHideSearchView(observationChild.search == 1);
                values.clear();
                ArrayList<Observation> checkedObservation = Utils.getCheckedObservation(observationChild.childs);
                values.addAll(checkedObservation);
                adapter.notifyDataSetChanged();
            } else super.onBackPress();
        } else {
            Logger.d(getClass().getName(), "dont has parent");
            super.onBackPress();
        }
    }

    /**
     * Depth-first: each direct child is compared before descending into it, and the first match
     * wins, so a duplicated id resolves to the earliest in that order. The root's own id or an
     * absent id gives null. Example: root R with children A (id 1, child C id 3) and B (id 2): id
     * 3 finds C under A and returns A.
     */
    public Observation getParent(Observation observation, int id) {
        if (observation.childs.size() > 0) {
            for (Observation mConservation : observation.childs) {
                if (mConservation.id == id) return observation;

                Observation mObservation = getParent(mConservation, id);
                if (mObservation != null) return mObservation;
            }
        }
        return null;
    }

    /**
     * Passes -1 as the row resource because getView inflates its own rows; it shares the
     * fragment's values list, so in-place changes show after notifyDataSetChanged.
     */
    public class ItemAdapter extends ArrayAdapter<Observation> {
        private final Context context;
        private final ArrayList<Observation> values;

        public ItemAdapter(Context context, ArrayList<Observation> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row reuses its ViewHolder and skips repeated lookups.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.choix_spec_niv1_row,
                        parent, false);
                holder = new ViewHolder();
                holder.ivIcon = (ImageView) rowView.findViewById(R.id.icon);
                holder.tvTitle = (TextView) rowView.findViewById(R.id.title);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            Observation mConservation = values.get(position);

            // The icon is hidden on every bind, so only the name is shown for each row.
            holder.ivIcon.setVisibility(View.GONE);
            holder.tvTitle.setText(mConservation.name);

            return rowView;
        }

        class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;
        }
    }


    // Removes observations restricted to groups the user belongs to none of
    public ArrayList<Observation> getCheckedObservation(ArrayList<Observation> observation) {
        // Filters the given list in place and returns that same list; a null or empty list is
        // returned as it is. Entries with no groups are kept, and an entry is kept when any of its
        // groups is one of the user's: groups 5 and 7 with user group 7 is kept, group 5 alone is
        // removed.
        if (observation != null && observation.size() > 0) {
            ArrayList<Integer> idList = DataParseUtils.getIdofMyGroup();
            for (int i = 0; i < observation.size(); ) {
                Observation mObservation = observation.get(i);
                boolean isHide = false;
                if (mObservation.listGroups != null && mObservation.listGroups.size() > 0) {
                    isHide = true;
                    for (Group group : mObservation.listGroups) {
                        if (idList.contains(group.id)) {
                            isHide = false;
                            break;
                        }
                    }
                }
                // After a removal the next element moves into index i, so i advances only when the
                // entry stays.
                if (isHide) {
                    observation.remove(i);
                    continue;
                }
                i++;
            }
        }
        return observation;
    }

}
