/*
 * Lets the user pick at most one color from the locally stored color list, shown as a grid, and
 * applies it in one of three ways. When a publication is being edited, it sets the color and sends
 * the update, then pops the back stack down through `EditListFragment` and clears the edit state
 * held by the application. When a favorite is being edited, it stores the color id on the
 * favorite, sets a preference flag and goes back. Otherwise it puts the color on the application's
 * in-progress publication and opens `SpecificationsFragment`. If the local list is empty, it first
 * fills the cache in the background. The selection lives in each `ColorItem.selected` flag, which
 * the grid toggles and the next button reads.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.ColorItem;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.database.ColorDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang.SerializationUtils;

public class ColorSelectFragment extends BaseFragment implements View.OnClickListener {

    private Publications mEditPublication;
    private int from = NPConstants.FROM_MUR;
    /**
     * When this is non-null and no publication is being edited, the chosen color goes onto this
     * favorite instead of onto a publication.
     */
    private PublicationFavorite publicationFavorite;

    private RelativeLayout btnBack;
    private RelativeLayout btnCancel;
    private TextView tvLine1;
    private TextView txt_btn_suivant;

    private RelativeLayout btnSuivant;
    private ExpandableHeightGridView gridView;
    private ColorDB db;
    private ColorAdapter adapter;
    /**
     * The adapter holds this same list, so selections toggled in the grid are what the next
     * button's loop finds.
     */
    private ArrayList<ColorItem> listColor;

    /** Create an instance of ColorSelectFragment */
    public static ColorSelectFragment getInstance(Publications mEditPublication, PublicationFavorite favorite, int from) {
        // The keys written here must match the ones `onCreate` and `onSaveInstanceState` use.
        Bundle bundle = new Bundle();
        bundle.putInt("from", from);
        bundle.putParcelable("favorite", favorite);
        bundle.putParcelable("post", mEditPublication);
        ColorSelectFragment fragment = new ColorSelectFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public ColorSelectFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments after a recreation.
        if (savedInstanceState != null) {
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            mEditPublication = savedInstanceState.getParcelable("post");
            publicationFavorite = savedInstanceState.getParcelable("favorite");
        } else {
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            mEditPublication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
            publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments().getParcelable("favorite")
                    : null;
        }
        // The `ColorDB` instance is fetched once here and used both when the view is built and in
        // the cache-load callback.
        db = ColorDB.getInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("from", from);
        outState.putParcelable("post", mEditPublication);
        outState.putParcelable("favorite", publicationFavorite);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pub_select_color_fragment, container, false);

        btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);
        tvLine1 = (TextView) rootView.findViewById(R.id.tv_line_1);
        btnSuivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        txt_btn_suivant = (TextView) rootView.findViewById(R.id.txt_btn_suivant);
        gridView = (ExpandableHeightGridView) rootView.findViewById(R.id.gridView1);
        gridView.setExpanded(true);
        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);
        setupViews(rootView, true);
        tvLine1.setTypeface(helevita_bold);
        listColor = db.get();
        ColorItem temp = null;
        // The edited publication takes precedence over the favorite. The publication carries a
        // `ColorItem`, while the favorite stores only an id that is looked up in the database.
        if (mEditPublication != null) {
            txt_btn_suivant.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
            temp = mEditPublication.getColor();
        } else if (publicationFavorite != null) {
            txt_btn_suivant.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
            temp = db.get(publicationFavorite.color);
        }
        // Colors are matched by id, and only the first matching item is marked as selected.
        if (temp != null) {
            for (ColorItem c : listColor) {
                if (temp.id == c.id) {
                    c.selected = true;
                    break;
                }
            }
        }

        // With no local colors, a progress dialog is shown while the cache is filled, and the list
        // is then re-read. If that fails, the dialog is closed and the grid gets no adapter.
        if (listColor == null || listColor.size() == 0) {
            showProgressDialog(true);
            new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.COLOR,
                    new GetCacheDataInBackground.GetDataListener() {

                        @Override
                        public void onCompleted(int status, int size) {
                            showProgressDialog(false);
                            listColor = db.get();
                            adapter = new ColorAdapter(mActivity, listColor);
                            gridView.setAdapter(adapter);
                        }

                        @Override
                        public void onFailed(String result) {
                            showProgressDialog(false);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            adapter = new ColorAdapter(mActivity, listColor);
            gridView.setAdapter(adapter);
        }

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPress();
                break;
            case R.id.btn_cancel:
                // Once the alert finishes, `mEditPublication` is rebuilt from the application's
                // stored publication as a fresh instance read back from a `Parcel`, not as the
                // stored reference.
                showAlertPublication(from, new AlertListener() {

                    @Override
                    public void finish(boolean result) {
                        Publications pub = ((NaturapassApplication) mActivity.getApplicationContext()).getmEditPublications();
                        if (pub != null) {
                            Parcel parcel = Parcel.obtain();
                            pub.writeToParcel(parcel, 0);
                            // Rewinds the parcel to its start so that `createFromParcel` reads
                            // what was just written.
                            parcel.setDataPosition(0);
                            mEditPublication = Publications.CREATOR.createFromParcel(parcel);
                            parcel.recycle();
                        }
                    }
                });
                break;
            case R.id.btn_suivant:
                ColorItem color = null;
                // Takes the first selected color and clones it with `SerializationUtils`, so later
                // toggles in the grid do not change what is passed on. The result is null if
                // nothing is selected.
                for (ColorItem c : listColor) {
                    if (c.selected) {
                        color = (ColorItem) SerializationUtils.clone(c);
                        break;
                    }
                }
                // Edit mode sends the new color to the update task tagged `COLOR`; the other two
                // branches only change local state.
                if (mEditPublication != null) {
                    mEditPublication.setColor(color);
                    new UpdatePublicationDoInBackground(mActivity, mEditPublication,
                            new UpdatePublicationDoInBackground.UpdateListener() {

                        @Override
                        public void finish(boolean result, Publications pub) {
                            // On success, the marker photo and pictogram are copied from the
                            // returned publication when one is returned.
                            if (result) {
                                if (pub != null) {
                                    mEditPublication.setMarkerPhoto(pub.getMarkerPhoto());
                                    mEditPublication.setMarkerPicto(pub.getMarkerPicto());
                                }
                                showAlertEditPublication(new AlertListener() {

                                    @Override
                                    public void finish(boolean result) {
                                        // Pops from the top down to and including the
                                        // `EditListFragment` entry; for example, with 5 entries
                                        // and index 2 it pops 3 times (i = 4, 3, 2). The shared
                                        // edit state is then cleared.
                                        int backStackIndex = getIndex("EditListFragment");
                                        FragmentManager fm = mActivity.getSupportFragmentManager();
                                        for (int i = fm.getBackStackEntryCount() - 1; i >= backStackIndex; i--) {
                                            fm.popBackStack();
                                        }
                                        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
                                        ((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
                                        ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);
                                    }
                                });
                            }
                        }
                    }, UpdatePublicationDoInBackground.COLOR, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Creation mode: the color is stored on the publication the application holds
                    // and is written back to it.
                    Publications pub = ((NaturapassApplication) mActivity.getApplicationContext()).getPublications();
                    pub.setColor(color);
                    ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(pub);
                    // Without a favorite the flow moves on to `SpecificationsFragment`; with one,
                    // it sets the favorite's color and returns.
                    if (publicationFavorite == null) {
                        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.addToBackStack(null);
                        transaction.replace(R.id.content_frame, SpecificationsFragment.createInstance(from),
                                "SpecificationsFragment").commit();
                    } else {
                        // With no color selected the favorite has none (0, like a favorite saved
                        // without a color), as the publication above.
                        publicationFavorite.color = color != null ? color.id : 0;
                        // Records in preferences that a favorite's color was changed here.
                        PreferenceUtils.saveBoolean("fav_color_change", true, mActivity);
                        onBackPress();
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is shown and the toolbar colored again on every resume.
        mActivity.getSupportActionBar().show();
        setToolbarColorTitle(R.color.mur_actionbar_background, R.string.mur);
    }

    /**
     * Draws each `ColorItem` as a colored cell with a tick when selected, and handles the taps
     * that select and clear colors.
     */
    public class ColorAdapter extends BaseAdapter {
        private final Context context;
        private ArrayList<ColorItem> list;

        public ColorAdapter(Context context, ArrayList<ColorItem> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, because items carry no stable id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            // A fresh cell is inflated on every call with no recycling, so each click listener is
            // bound to the item at that position.
            final View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.color_view, null);
            final ColorItem obs = list.get(position);
            View backGroundView = view.findViewById(R.id.view);
            View selectView = view.findViewById(R.id.ic_selected);
            // Colors are stored as hex without the "#", for example "FF0000" becomes "#FF0000".
            // `Color.parseColor` throws `IllegalArgumentException` for a value it cannot parse.
            backGroundView.setBackgroundColor(Color.parseColor("#" + obs.color));
            selectView.setVisibility(obs.selected ? View.VISIBLE : View.GONE);
            // The tick's selected state is set only for white entries, meaning hex FFFFFF or the
            // name "blanc", in any case.
            selectView.setSelected(obs.color.equalsIgnoreCase("FFFFFF") || obs.name.equalsIgnoreCase("blanc"));
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Selecting a new color clears the first previously selected one. Tapping the
                    // selected color clears it, which leaves nothing selected.
                    if (!obs.selected) {
                        // Only one color may be selected at a time
                        for (ColorItem c : list) {
                            if (c.selected) {
                                c.selected = false;
                                break;
                            }
                        }
                        obs.selected = true;

                    } else {
                        obs.selected = false;
                    }
                    // Redraws the grid so the ticks match the flags.
                    notifyDataSetChanged();
                }
            });
            return view;
        }
    }
}
