/*
 * Shows the signed-in user's past owned hunts as a pull-to-refresh list. Rows come from a JSON
 * cache file first and then from the server, ten at a time. loadData starts
 * GetLoungesDoInBackground: it publishes the cached rows through onProgressUpdate, fetches a page,
 * and puts the new rows into tempLoungesList. showDetails then replaces or extends loungesList,
 * which LoungesAdapter draws. Row actions set the five shared boolean flags and then start
 * DeleteLoungeDoInBackround, which reads those flags to pick its request. On success it removes
 * the row from the list, the cache file and HuntDB.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.dialogs.SummaryNaturaLiveDialog;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as mActivity, imageLoader, helevita_bold, the header icons and TotalMyChasse are not
 * declared here, so they come from BaseFragment or above. onCreateView must run before any task,
 * because the tasks touch the adapter and list views it creates.
 */
public class MesChasseHistoryFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Log tag used by every Logger.e call in this class and in its nested tasks.
     */
    private final String TAG = MesChasseHistoryFragment.class.getName();

    private View rootView;
    /**
     * The pull-to-refresh wrapper; lounges_listView is the ListView it holds, and the adapter is
     * attached to that inner view.
     */
    private PullToRefreshListView pull_to_refresh_lounges_lv;
    private ListView lounges_listView;
    private LoungesAdapter loungesAdapter;
    /**
     * Rows the adapter draws. getCount and getView read it by index, showDetails fills it, and a
     * successful delete removes from it. Its size is also the offset for the next server page.
     */
    private ArrayList<MesLounges> loungesList = new ArrayList<>();
    /**
     * Staging list that a load task fills before showDetails copies it into loungesList.
     * onPreExecute empties it, and a server 200 replaces it with a new list rather than refilling
     * it.
     */
    private ArrayList<MesLounges> tempLoungesList = new ArrayList<>();

    /**
     * These five flags are shared by every row action and must be set together just before a
     * DeleteLoungeDoInBackround starts. They choose the request it sends and whether a 200 removes
     * the row locally or triggers a reload. The exit row action sets only isUnscribeLounge;
     * confirmDeleteChasse sets only isLoungeDelete.
     */
    private boolean isAccepter = false;
    private boolean isRefuser = false;
    private boolean isAnnuler = false;
    private boolean isLoungeDelete = false;
    private boolean isUnscribeLounge = false;

    /**
     * Built once in onCreateView and used for every row's profile photo.
     */
    private DisplayImageOptions options;
    private FloatingActionButton fabActionAgenda;
    private fr.jaldalia.widget.floatbutton.FloatingActionButton fabActionAmis, fabActionPublication,
            fabActionGroup, fabActionDiscussion, fabActionFavoritePlace;

    private FloatingActionMenu fabMenuMain;
    /**
     * Holds the raw JSON of the first server page, written only on a first load.
     * DeleteLoungeDoInBackround rewrites it after each removal so a later offline start does not
     * show removed hunts.
     */
    private final String MES_CHASSE_HISTORY_CACHE_FILE = "mes_chasse_history_cache_file.json";


    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public MesChasseHistoryFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is shared with other hunt lists; only the title text marks this screen as
        // past hunts.
        rootView = inflater.inflate(R.layout.mes_salon_layout, container, false);
        TextView titleView = (TextView) rootView.findViewById(R.id.mes_chasse_tv);
        titleView.setText(R.string.mes_salon_passe);

        pull_to_refresh_lounges_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);
        lounges_listView = pull_to_refresh_lounges_lv.getRefreshableView();
        // PULL_FROM_END means only a pull at the bottom of the list fires onRefresh, and that
        // loads the next page rather than reloading the first.
        pull_to_refresh_lounges_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        fabActionAmis = (fr.jaldalia.widget.floatbutton.FloatingActionButton) rootView.findViewById(R.id.action_amis);
        fabActionAgenda = (FloatingActionButton) rootView.findViewById(R.id.add_hunt);
        fabActionGroup = (fr.jaldalia.widget.floatbutton.FloatingActionButton) rootView.findViewById(R.id.action_groupe);
        fabActionDiscussion = (fr.jaldalia.widget.floatbutton.FloatingActionButton) rootView.findViewById(R.id.action_discussion);
        fabActionPublication = (fr.jaldalia.widget.floatbutton.FloatingActionButton) rootView.findViewById(R.id.action_publication);
        fabActionFavoritePlace = (fr.jaldalia.widget.floatbutton.FloatingActionButton) rootView.findViewById(R.id.action_favorite_1);



        fabActionAmis.setOnClickListener(this);
        fabActionAgenda.setOnClickListener(this);
        fabActionGroup.setOnClickListener(this);
        fabActionDiscussion.setOnClickListener(this);
        fabActionPublication.setOnClickListener(this);
        fabActionFavoritePlace.setOnClickListener(this);
        fabMenuMain = (FloatingActionMenu) rootView.findViewById(R.id.menu_float);
        // The normal and pressed colours are the same, so pressing the menu button gives no colour
        // change.
        fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity,R.color.chasse_actionbar));
        fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity,R.color.chasse_actionbar));

        // Dims the whole menu area while the action menu is open and makes it transparent again
        // when it closes.
        fabMenuMain.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                fabMenuMain.setBackgroundColor(ContextCompat.getColor(mActivity, opened ? R.color.alpha_black_bg : android.R.color.transparent));
            }
        });
        // Touching outside the open menu closes it, which also restores the transparent background
        // through the toggle listener above.
        fabMenuMain.setClosedOnTouchOutside(true);
        fabMenuMain.setAnimated(true);
        // These three buttons are inherited fields; each opens the wall, live or map screen
        // through inherited helpers.
        btn_discussion = (RelativeLayout) rootView.findViewById(R.id.btn_discussion);
        btn_my_location = (RelativeLayout) rootView.findViewById(R.id.btn_my_location);
        btn_carte = (RelativeLayout) rootView.findViewById(R.id.btn_carte);
        btn_discussion.setOnClickListener(click -> showMur());
        btn_my_location.setOnClickListener(click -> showLive());
        btn_carte.setOnClickListener(click -> showMap());

        // Loading, empty URL and failure all show the same circle placeholder. The
        // RoundedBitmapDisplayer rounds corners with a radius of 90. Images are cached on disk and
        // in memory and decoded as RGB_565, which uses two bytes per pixel.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_circle_placeholder).showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder).displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheOnDisk(true).considerExifParams(true).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // The adapter reads the outer loungesList directly, so it needs no copy of the data.
        loungesAdapter = new LoungesAdapter(mActivity);
        lounges_listView.setAdapter(loungesAdapter);
        // With the instance retained, the lists and flags survive a configuration change.
        // onCreateView still runs for the new view and calls loadData, and that first load
        // replaces the retained rows once new rows arrive.
        this.setRetainInstance(true);

        // The first load starts before the refresh listener is set. A pull before it ends can
        // start a second, paging task whose offset is the current list size.
        loadData();

        // Fired by a bottom pull. It needs the network; offline it ends the indicator at once so
        // it does not keep spinning, and shows the no-network toast.
        pull_to_refresh_lounges_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> listView) {
                if (InternetConnection.isConnected(mActivity)) {
                    // isFirstLoad false means no progress dialog, no cache read, offset =
                    // loungesList.size(), and appending instead of replacing.
                    new GetLoungesDoInBackground(false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    pull_to_refresh_lounges_lv.onRefreshComplete();
                    CommonMethods.showToastNoNetwork(mActivity);
                }
            }
        });
        // setupViews and handleChasseHeaderBar are inherited; the header views below exist only
        // after handleChasseHeaderBar has run.
        setupViews(rootView, true);
        handleChasseHeaderBar(rootView);
        titleView.setTypeface(helevita_bold);
        // Marks the history tab as the current one: its icon is the active version and its label
        // takes the action-bar colour, while the other tabs stay inactive and grey.
        ic_my_chasse.setImageResource(R.drawable.ic_mes_chasse_inactive);
        ic_search_chasse.setImageResource(R.drawable.ic_search_chasse_inactive);
        ic_history_chasse.setImageResource(R.drawable.ic_chasse_history_active);
        ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_inactive);
        ic_chasse_invite.setImageResource(R.drawable.ic_invite_chasse_inactive);
        tv_my_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_search_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_history_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        tv_invite_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        overrideBoldFonts(fabMenuMain);
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        Logger.d(getClass().getName(), "call onResume");
        if (PreferenceManager.isSubscriberParticipationUpdated(mActivity)) {
            PreferenceManager.setSubscriberParticipationUpdated(false, mActivity);
            updateView();
        } else if (PreferenceManager.isLoungeUpdated(mActivity)) {
            PreferenceManager.setLoungeUpdated(false, mActivity);
            updateView();
        } else if (PreferenceManager.isUpdateLoungeInfo(mActivity)) {
            PreferenceManager.setUpdateLoungeInfo(false, mActivity);
            updateView();
        } else if (PreferenceManager.isParticipated(mActivity)) {
            PreferenceManager.setParticipated(false, mActivity);
            updateView();
        }
        // Shows the saved request count badge, 0 when the preference was never written.
        showChasseRequestCount(PreferenceUtils.getInt("CHASSE_NOTIFY_COUNT", 0, mActivity), false);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_amis:
                addAmis(fabMenuMain);
                break;
            case R.id.add_hunt:
                FragmentTransaction transaction = mActivity.getSupportFragmentManager()
                        .beginTransaction();
                CreateChasseFragment createChasseFragment = new CreateChasseFragment();
                transaction.replace(R.id.content_frame, createChasseFragment, "CreateChasseFragment");
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.action_groupe:
                addGroup(fabMenuMain);
                break;
            case R.id.action_discussion:
                addDiscussion();
                break;
            case R.id.action_publication:
                addPublication(fabMenuMain);
                break;
            case R.id.action_favorite_1:
                addFavoritePlace(fabMenuMain);
                break;
        }
    }

    /**
     * Multiplies by the screen density and rounds. For example, 8 at density 2.0 gives 16, and 3
     * at density 1.5 gives 4.5, which rounds to 5.
     */
    private int dpToPx(int dp) {
        final float scale = mActivity.getResources().getDisplayMetrics().density;
        return Math.round((float) dp * scale);
    }

    /**
     * A full reload, as on first show: cache first, then page one from the server.
     */
    public void refreshView() {
        loadData();
    }

    /**
     * Redraws from the rows already held. The null check covers calls made before onCreateView has
     * built the adapter.
     */
    public void updateView() {
        if (loungesAdapter != null)
            loungesAdapter.notifyDataSetChanged();
    }

    /**
     * Online, it clears the participated and lounge-created preference flags and loads cache then
     * server. Offline, it shows the toast but still loads the cache only (isLoadFromServer false),
     * so past hunts appear without a network.
     */
    private void loadData() {
        if (ConnectivityUtils.isConnected(mActivity)) {
            PreferenceManager.setParticipated(false, mActivity);
            PreferenceManager.setLoungeCreated(false, mActivity);
            new GetLoungesDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            CommonMethods.showToastNoNetwork(mActivity);
            new GetLoungesDoInBackground(true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    @Override
    protected void showAllChasse() {
        FragmentTransaction transaction = mActivity.getSupportFragmentManager()
                .beginTransaction();
        TousLesChasseFragment fragment = new TousLesChasseFragment();
        transaction.replace(R.id.content_frame, fragment, "TousLesChasseFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void showChasseCommonSettings() {
        FragmentTransaction transaction = mActivity.getSupportFragmentManager()
                .beginTransaction();
        ChasseCommonSettings commonSettings = new ChasseCommonSettings();
        transaction.replace(R.id.content_frame, commonSettings, "ChasseCommonSettings");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void showMyChasse() {
        FragmentTransaction transaction = mActivity.getSupportFragmentManager()
                .beginTransaction();
        MesChasseFragment mesChasseFragment = new MesChasseFragment();
        transaction.replace(R.id.content_frame, mesChasseFragment,
                "MesChasseFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void showChasseIntiveScreen() {
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseAcceptInviteFragment acceptInviteFragment = new ChasseAcceptInviteFragment();
        transaction.replace(R.id.content_frame, acceptInviteFragment, "ChasseAcceptInviteFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }


    /**
     * Binds each MesLounges in loungesList to a recycled row view. All row actions call back into
     * the outer fragment, which owns the data and the flags.
     */
    public class LoungesAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        public LoungesAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The row count comes straight from loungesList, so any change to that list must be
            // followed by notifyDataSetChanged.
            return loungesList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position boxed as an Integer, not the MesLounges; getView reads rows
            // from loungesList by index instead.
            return position;
        }

        /**
         * Holds the views of one inflated row, looked up once and kept as the row's tag, so
         * recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView map_tv, chassename_tv, desc_tv, share_tv, members_tv, meet_date_tv, fin_date_tv, meet_date_title_tv, fin_date_title_tv, location_title_tv,
                    admin_access_salon_tv, access_tv2, access_tv3, leave_tv, access_tv, waiting_tv, admin_title_tv;
            ImageView profile_image, setting_button, participation_image;
            LinearLayout layout_access, view_resume, layout_exit, admin_layout_administer, admin_layout_access, map_layout, members_layout, access1_layout, access0_layout, waiting_layout;
            LinearLayout rl_setting_button;
            RelativeLayout admin_top_layout;

        }

        /**
         * Shows an edit/delete menu under a row's settings icon; the report and blacklist entries
         * of the shared layout are hidden. While the popup is open, the icon and its container
         * take the active look; onDismiss restores both.
         */
        public void displayPopupWindow(final View v, final ImageView imageView, final MesLounges lounges) {
            final PopupWindow popupWindow = new PopupWindow(mActivity);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.mur_popup_window, null);
            customView.setBackgroundResource(R.drawable.chasse_bg_popup);
            RelativeLayout rl_editer = (RelativeLayout) customView.findViewById(R.id.rl_editer);
            RelativeLayout rl_supprimer = (RelativeLayout) customView.findViewById(R.id.rl_supprimer);
            RelativeLayout rl_sigaler = (RelativeLayout) customView.findViewById(R.id.rl_sigaler);
            RelativeLayout rl_blacklist = (RelativeLayout) customView.findViewById(R.id.rl_blacklist);
            rl_sigaler.setVisibility(View.GONE);
            rl_blacklist.setVisibility(View.GONE);
            View.OnClickListener l = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first means the onDismiss reset runs before the edit screen or
                    // the delete dialog appears.
                    popupWindow.dismiss();
                    switch (v.getId()) {
                        case R.id.rl_editer:

                            editChasse(lounges);

                            break;
                        case R.id.rl_supprimer:

                            confirmDeleteChasse(lounges);


                            break;
                        default:
                            break;

                    }
                }
            };

            rl_editer.setOnClickListener(l);
            rl_supprimer.setOnClickListener(l);

            // Applies the inherited view setup, such as fonts, to the popup's views before showing
            // it.
            setupViews(customView, true);
            popupWindow.setContentView(customView);
            // Makes the popup's own background invisible so only the custom chasse_bg_popup
            // drawable shows.
            popupWindow.getBackground().setAlpha(0);
            int width = (int) mActivity.getResources().getDimension(R.dimen.popup_with);
            int gapHardcoded = (int) mActivity.getResources().getDimension(R.dimen.popup_margin);
            popupWindow.setWidth(width);
            popupWindow.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Outside touches and focus let a tap elsewhere or Back dismiss the popup, which fires
            // onDismiss.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    v.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
                    imageView.setImageResource(R.drawable.chasse_ic_setting);
                }
            });
            // The x offset is relative to the anchor's left edge. With a width of 200 px and a gap
            // of 40 px, the popup starts 160 px left of the icon and ends 40 px to its right.
            popupWindow.showAsDropDown(imageView, -width + gapHardcoded, 0);
            imageView.setImageResource(R.drawable.mur_ic_action_setting_post_active);
            v.setBackgroundResource(R.drawable.chasse_bg_setting);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the list supplies one. Every field below must then be set or
            // reset, because the view may still show an earlier row.
            View vi = convertView;
            ViewHolder holder = null;
            if (convertView == null) {
                vi = inflater.inflate(R.layout.mes_salon_listitem, null);
                holder = new ViewHolder();
                holder.admin_top_layout = (RelativeLayout) vi.findViewById(R.id.admin_top_layout);
                holder.admin_title_tv = (TextView) vi.findViewById(R.id.admin_title_tv);
                holder.chassename_tv = (TextView) vi.findViewById(R.id.chassename_tv);
                holder.desc_tv = (TextView) vi.findViewById(R.id.desc_tv);
                holder.meet_date_tv = (TextView) vi.findViewById(R.id.meet_date_tv);
                holder.fin_date_tv = (TextView) vi.findViewById(R.id.fin_date_tv);
                holder.map_tv = (TextView) vi.findViewById(R.id.map_tv);
                holder.share_tv = (TextView) vi.findViewById(R.id.share_tv);
                holder.members_tv = (TextView) vi.findViewById(R.id.members_tv);
                holder.meet_date_title_tv = (TextView) vi.findViewById(R.id.meet_date_title_tv);
                holder.fin_date_title_tv = (TextView) vi.findViewById(R.id.fin_date_title_tv);
                holder.location_title_tv = (TextView) vi.findViewById(R.id.location_title_tv);
                holder.access_tv2 = (TextView) vi.findViewById(R.id.access_tv2);
                holder.access_tv3 = (TextView) vi.findViewById(R.id.access_tv3);
                holder.leave_tv = (TextView) vi.findViewById(R.id.leave_tv);
                holder.profile_image = (ImageView) vi.findViewById(R.id.profile_image);
                holder.participation_image = (ImageView) vi.findViewById(R.id.participation_image);
                holder.layout_access = (LinearLayout) vi.findViewById(R.id.layout_access);
                holder.layout_exit = (LinearLayout) vi.findViewById(R.id.layout_exit);
                holder.admin_layout_administer = (LinearLayout) vi.findViewById(R.id.admin_layout_administer);
                holder.admin_layout_access = (LinearLayout) vi.findViewById(R.id.admin_layout_access);
                holder.map_layout = (LinearLayout) vi.findViewById(R.id.map_layout);
                holder.members_layout = (LinearLayout) vi.findViewById(R.id.members_layout);
                holder.access1_layout = (LinearLayout) vi.findViewById(R.id.access1_layout);
                holder.access0_layout = (LinearLayout) vi.findViewById(R.id.access0_layout);
                holder.waiting_layout = (LinearLayout) vi.findViewById(R.id.waiting_layout);
                holder.rl_setting_button = (LinearLayout) vi.findViewById(R.id.rl_setting_button);
                holder.setting_button = (ImageView) vi.findViewById(R.id.setting_button);
                holder.waiting_tv = (TextView) vi.findViewById(R.id.waiting_tv);
                holder.access_tv = (TextView) vi.findViewById(R.id.access_tv);
                holder.admin_access_salon_tv = (TextView) vi.findViewById(R.id.admin_access_salon_tv);
                holder.view_resume = (LinearLayout) vi.findViewById(R.id.view_resume);

                // Fonts are set only when a row is first inflated; recycled rows keep them.
                overrideFonts(vi);
                holder.chassename_tv.setTypeface(helevita_bold);
                holder.meet_date_title_tv.setTypeface(helevita_bold);
                holder.fin_date_title_tv.setTypeface(helevita_bold);
                holder.location_title_tv.setTypeface(helevita_bold);
                holder.access_tv.setTypeface(helevita_bold);
                holder.admin_access_salon_tv.setTypeface(helevita_bold);
                holder.access_tv2.setTypeface(helevita_bold);
                holder.access_tv3.setTypeface(helevita_bold);
                holder.leave_tv.setTypeface(helevita_bold);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }
            // The row for this position; lounges and URL_PROFILE are final so the click listeners
            // below can capture them.
            final MesLounges lounges = loungesList.get(position);
            final String URL_PROFILE = lounges.getPhoto();

            // Resets the settings icon, since a recycled row could still show the active icon.
            holder.setting_button.setImageResource(R.drawable.chasse_ic_setting);

            // Opens the summary dialog for this hunt with a slide animation; the dialog is added
            // through its own transaction.
            holder.view_resume.setVisibility(View.VISIBLE);
            holder.view_resume.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction transaction = mActivity.getSupportFragmentManager()
                            .beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                    SummaryNaturaLiveDialog.Companion.newInstance(lounges).show(transaction, "dialog");
                }
            });

            // The text "null" is treated like an empty value, as a missing name can arrive that
            // way.
            if (!TextUtils.isEmpty(lounges.getLoungeName()) && !lounges.getLoungeName().equals("null")) {
                holder.chassename_tv.setText(lounges.getLoungeName());
            } else {
                holder.chassename_tv.setText("");
            }
            if (!TextUtils.isEmpty(lounges.getDescription())) {
                holder.desc_tv.setText(lounges.getDescription());
            } else {
                holder.desc_tv.setText("");
            }

            // Access 0, 1 and 2 map to private, semi-private and public; any other value leaves
            // share_tv unchanged.
            if (lounges.getAccess() == 0) {
                holder.share_tv.setText(getString(R.string.mes_private));
            }
            if (lounges.getAccess() == 1) {
                holder.share_tv.setText(getString(R.string.mes_semi_private));
            }
            if (lounges.getAccess() == 2) {
                holder.share_tv.setText(getString(R.string.mes_public));
            }

            // Loads the photo only for a real URL; the display options supply the placeholder
            // while loading or on failure.
            if (!TextUtils.isEmpty(URL_PROFILE) && !URL_PROFILE.equals("null")) {
                imageLoader.displayImage(URL_PROFILE, holder.profile_image, options);
            }

            // Prefers the meeting address. It falls back to raw coordinates when both are
            // non-empty, and hides the map row otherwise. Both cases open the map at the
            // coordinates, with the hunt name as the label.
            if (!TextUtils.isEmpty(lounges.getMeetingAddress()) && !lounges.getMeetingAddress().equals("null")) {
                holder.map_layout.setVisibility(View.VISIBLE);
                holder.map_tv.setText(lounges.getMeetingAddress());
                holder.map_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon(), lounges.getLoungeName());
                    }
                });
            } else if (!TextUtils.isEmpty(lounges.getMeetingLon()) && !TextUtils.isEmpty(lounges.getMeetingLat())) {
                holder.map_layout.setVisibility(View.VISIBLE);
                // For example, a latitude "45.1" and a longitude "5.7" show as "Lat. 45.1 Long.
                // 5.7".
                holder.map_tv.setText("Lat. " + lounges.getMeetingLat() + " Long. " + lounges.getMeetingLon());
                holder.map_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon(), lounges.getLoungeName());
                    }
                });
            } else {
                holder.map_layout.setVisibility(View.GONE);
            }

            // Three participants show as "3 " plus the plural string, one shows the singular
            // string, and zero or less hides the row.
            if (lounges.getNbParticipants() > 1) {
                holder.members_layout.setVisibility(View.VISIBLE);
                holder.members_tv.setText(lounges.getNbParticipants() + " " + getString(R.string.participant_plur));

            } else if (lounges.getNbParticipants() == 1) {
                holder.members_layout.setVisibility(View.VISIBLE);
                holder.members_tv.setText(lounges.getNbParticipants() + " " + getString(R.string.participant_single));
            } else {
                holder.members_layout.setVisibility(View.GONE);
            }

            vi.setPadding(0, 0, 0, dpToPx(getResources().getDimensionPixelSize(R.dimen.margin)));
            // A parse or format failure is only logged; the date texts then keep what they held.
            try {
                String meetDate = lounges.getMeetingDate();
                String finDate = lounges.getEndDate();

                // Only the meeting date is checked; the end date is converted under the same
                // guard.
                if (meetDate != null && meetDate.length() != 0 && !meetDate.equals("null")) {
                    String cnvMeetDate = DateUtils.convertFranceToLocalTime(meetDate);
                    String cnvFinDate = DateUtils.convertFranceToLocalTime(finDate);
                    String[] cnvMeetDateArr = cnvMeetDate.split(" ");
                    String[] cnvFinDateArr = cnvFinDate.split(" ");
                    // Reformats only when the converted text splits into exactly four
                    // space-separated tokens. "A B C 08:30" becomes "A B C", the R.string.to text,
                    // then "08" + R.string.h + "30". Any other token count is shown as converted.
                    if (cnvMeetDateArr.length == 4) {
                        cnvMeetDate = cnvMeetDateArr[0] + " " + cnvMeetDateArr[1] + " " + cnvMeetDateArr[2] + " " + getString(R.string.to) + " "
                                + cnvMeetDateArr[3].replace(":", getString(R.string.h));
                    }
                    if (cnvFinDateArr.length == 4) {
                        cnvFinDate = cnvFinDateArr[0] + " " + cnvFinDateArr[1] + " " + cnvFinDateArr[2] + " " + getString(R.string.to) + " "
                                + cnvFinDateArr[3].replace(":", getString(R.string.h));
                    }
                    holder.meet_date_tv.setText(cnvMeetDate);
                    holder.fin_date_tv.setText(cnvFinDate);
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }

            // Participation 1 and 2 get their own icons; 0 and any other value show the
            // not-participating icon.
            switch (lounges.getSubscriberparticipation()) {
                case 0:

                    holder.participation_image.setImageResource(R.drawable.ic_not_participate);
                    break;
                case 1:

                    holder.participation_image.setImageResource(R.drawable.ic_participate);
                    break;
                case 2:

                    holder.participation_image.setImageResource(R.drawable.ic_pre_participate);
                    break;
                default:

                    holder.participation_image.setImageResource(R.drawable.ic_not_participate);

                    break;
            }

            // Hides the admin header and settings button first, because a recycled row may still
            // show them; only subscriber access 3 shows them again.
            holder.admin_top_layout.setVisibility(View.GONE);
            holder.rl_setting_button.setVisibility(View.GONE);
            // Access 3 is the case that shows the admin header, the settings menu and the pending
            // count, and editChasse treats it as admin. Names are HTML-encoded before going inside
            // the bold tags, so markup in a name shows as text; String.valueOf turns a null name
            // into the text "null".
            if (lounges.getSubscriberAccess() == 3) {

                holder.admin_top_layout.setVisibility(View.VISIBLE);
                holder.access0_layout.setVisibility(View.VISIBLE);
                holder.access1_layout.setVisibility(View.GONE);
                holder.admin_title_tv.setText(Html.fromHtml(getString(R.string.admin_by) + " <b>"
                        + TextUtils.htmlEncode(String.valueOf(lounges.getOwnerFirstName())) + " "
                        + TextUtils.htmlEncode(String.valueOf(lounges.getOwnerLastName())) + "</b>"));
                holder.rl_setting_button.setVisibility(View.VISIBLE);
                // The pending count is shown only for semi-private hunts (access 1). For example,
                // 2 pending gives "2 " plus the plural string, 1 gives the singular string, and 0
                // hides it.
                if (lounges.getAccess() == 1) {
                    holder.waiting_layout.setVisibility(View.VISIBLE);
                    if (lounges.getNbPending() > 1) {
                        holder.waiting_tv.setText(lounges.getNbPending() + " " + getString(R.string.person_en_attente));
                    } else if (lounges.getNbPending() == 1) {
                        holder.waiting_tv.setText(lounges.getNbPending() + " " + getString(R.string.person_en_attente_single));
                    } else {
                        holder.waiting_layout.setVisibility(View.GONE);
                    }
                } else {
                    holder.waiting_layout.setVisibility(View.GONE);
                }
            } else if (lounges.getSubscriberAccess() == 2) {
                holder.access0_layout.setVisibility(View.GONE);
                holder.access1_layout.setVisibility(View.VISIBLE);
                holder.waiting_layout.setVisibility(View.GONE);

            } else if (lounges.getSubscriberAccess() == 1) {

                holder.access0_layout.setVisibility(View.GONE);
                holder.access1_layout.setVisibility(View.VISIBLE);
                holder.waiting_layout.setVisibility(View.GONE);
            } else if (lounges.getSubscriberAccess() == 0) {

                holder.access0_layout.setVisibility(View.GONE);
                holder.access1_layout.setVisibility(View.VISIBLE);
                holder.waiting_layout.setVisibility(View.GONE);
            }

            // The access layout, the admin access layout and the hunt name all open the hunt's
            // wall through the inherited enterMurChasse.
            holder.layout_access.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    enterMurChasse(lounges, lounges.getLoungeId());

                }

            });

            holder.admin_layout_access.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    enterMurChasse(lounges, lounges.getLoungeId());

                }

            });

            holder.chassename_tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    enterMurChasse(lounges, lounges.getLoungeId());

                }

            });
            // Opens the edit screen directly, without the popup.
            holder.admin_layout_administer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    editChasse(lounges);

                }

            });
            // A final copy of the holder so the anonymous listener can reach this row's settings
            // views.
            final ViewHolder finalHolder = holder;
            holder.rl_setting_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    displayPopupWindow(finalHolder.rl_setting_button, finalHolder.setting_button, lounges);

                }

            });

            // The exit action sets only isUnscribeLounge, so DeleteLoungeDoInBackround sends a
            // DELETE to the join URL and, on 200, removes the row locally.
            holder.layout_exit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    isAccepter = false;
                    isAnnuler = false;
                    isRefuser = false;
                    isLoungeDelete = false;
                    isUnscribeLounge = true;
                    // The dialog cannot be cancelled by Back or an outside touch; only its two
                    // buttons close it.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            mActivity);
                    alertDialogBuilder.setTitle(getResources().getString(R.string.quit_lounge_title));
                    alertDialogBuilder
                            .setMessage(getString(R.string.quit_lounge_message)).setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int id) {
                                            // if it button is "Yes" button

                                            if (InternetConnection.isConnected(
                                                    mActivity)) {
                                                // The two preference flags are cleared before the
                                                // request starts, as loadData also does before a
                                                // server load.
                                                PreferenceManager.setParticipated(false, mActivity);
                                                PreferenceManager.setLoungeCreated(false, mActivity);
                                                new DeleteLoungeDoInBackround(lounges).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                            } else {
                                                // Without a network, no request is made and the row
                                                // stays.
                                                showAlert(
                                                        R.string.network_error, false);
                                            }
                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                // Cancel only closes the dialog; the flags set above stay until
                                // the next action overwrites them.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // show it
                    alertDialog.show();
                }

            });
            return vi;
        }
    }

    /**
     * isFirstLoad chooses the progress dialog, the cache read, offset 0 and replacing the list.
     * isLoadFromServer chooses whether any request is made after the cache.
     */
    private class GetLoungesDoInBackground extends AsyncTask<Void, Void, Void> {

        private JSONObject jsonObj;
        private WebResponse response, loginResponse;
        private Intent intent;
        private boolean isFirstLoad, isLoadFromServer;

        public GetLoungesDoInBackground(boolean isFirstLoad, boolean isLoadFromServer) {
            super();
            this.isFirstLoad = isFirstLoad;
            this.isLoadFromServer = isLoadFromServer;
        }

        @Override
        protected void onPreExecute() {
            // A progress dialog appears only on a first load, and tempLoungesList is emptied so
            // rows from an earlier task are not added again.
            if (isFirstLoad)
                showProgressDialog(true, true);
            if (tempLoungesList.size() != 0)
                tempLoungesList.clear();

            // Code 400 stands until a request replaces response. For a cache read, only
            // response.content is set, because parseData reads from there.
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // getString and mActivity need the fragment to be attached, so a detached fragment
            // does no work.
            if (isAdded())
                getWebserviceDetails();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs after any server rows have been put into tempLoungesList; showDetails then
            // places them, and the dialog is closed in every case.
            if (isAdded()) {

                showDetails();
                showProgressDialog(false);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // Fires once per publishProgress, after the cache rows are parsed.
            if (isAdded()) {
                // the cached rows: the server's may be put in tempLoungesList while these are shown
                ArrayList<MesLounges> cachedRows = tempLoungesList;
                showDetails();
                // The dialog is closed early only when cached rows exist, so an empty cache keeps
                // it up until the server answers.
                if (loungesList.size() > 0) {
                    showProgressDialog(false);
                }
                if (cachedRows.size() != 0)
                    cachedRows.clear();

            }
        }

        /**
         * With staged rows, a first load replaces loungesList and scrolls to the top, while a
         * later page appends. For example, 10 rows plus a page of 10 give 20. With no staged rows,
         * the list stays as it was, but the count and the refresh indicator are still updated.
         */
        public void showDetails() {
            if (tempLoungesList != null && tempLoungesList.size() > 0) {
                if (isFirstLoad)
                    loungesList.clear();
                loungesList.addAll(tempLoungesList);
                loungesAdapter.notifyDataSetChanged();
                if (isFirstLoad)
                    lounges_listView.setSelectionAfterHeaderView();
            }
            TotalMyChasse = loungesList.size();
            pull_to_refresh_lounges_lv.onRefreshComplete();
        }

        /**
         * Runs on the background thread. Network and parse errors are logged and not rethrown, so
         * onPostExecute still runs.
         */
        public void getWebserviceDetails() {
            try {
                if (isFirstLoad) {
                    // The cache is read only on a first load, so pages after the first always come
                    // from the server.
                    response.content = loadJsonFile(MES_CHASSE_HISTORY_CACHE_FILE);
                    if (!TextUtils.isEmpty(response.content)) {
                        parseData(tempLoungesList);
                        publishProgress();
                    }
                }
                // An offline first load ends here, after the cached rows were published.
                if (!isLoadFromServer)
                    return;
                // For example, the second page is the lounges URL plus "/old/", the owning path,
                // and "?limit=10&offset=10".
                String url = getString(R.string.lounges_url) + "/old/" + getString(R.string.owning_url) + "?";
                if (isFirstLoad) {
                    url = url + "limit=10&offset=0";
                } else {
                    url = url + "limit=10&offset=" + loungesList.size();
                }
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        if (!TextUtils.isEmpty(response.content)) {
                            // read into a list of their own, then put in place: the cached rows may still be being shown
                            // (onProgressUpdate), and that clears the list it shows
                            ArrayList<MesLounges> serverRows = new ArrayList<MesLounges>();
                            parseData(serverRows);
                            tempLoungesList = serverRows;
                            // Only the first page is cached, so the cache file never holds more
                            // than one page of rows.
                            if (isLoadFromServer && isFirstLoad)
                                writeJsonfile(MES_CHASSE_HISTORY_CACHE_FILE, response.content);
                        }

                        break;
                    // Maintenance mode closes the current activity and starts MaintenanceActivity
                    // in a cleared task, so Back does not return to this list.
                    case 503:// ----------Maintenance Mode
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 401:
                        // Session expired: log in again (Facebook or e-mail) when the login is saved, then retry
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            // Builds the login request from saved preferences, using the isFBLogin
                            // branch or the e-mail branch, and sends it without the current
                            // session.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String urlLogin = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(urlLogin);
                            } else {

                                String urlLogin = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(urlLogin);
                            }
                            // After a successful login with content, the profile data is saved and
                            // getWebserviceDetails runs again from the top. On a first load, that
                            // reads and publishes the cache again before the page request is
                            // repeated.
                            switch (loginResponse.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        getWebserviceDetails();
                                    }

                                    break;
                                case 503:// ----------Maintenance Mode
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;
                                // A refused login clears the session id and signs out. deConnect
                                // is posted to the UI thread because this code runs in the
                                // background.
                                case 401:
                                case 403:
                                case 404:
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });

                                    break;

                                // Any other login result shows its content as a toast.
                                default:
                                    showToast(loginResponse.content);
                                    break;
                            }
                        } else {
                            // Without a saved login, a 401 signs the user out at once.
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                        break;
                    // Code 1000 shows the response content as a toast; any code not listed is
                    // ignored and no rows are added.
                    case 1000:
                        showToast(response.content);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        /**
         * Parses response.content, not its argument. Each entry of the "lounges" array goes
         * through DataParseUtils.parseLounges, and null results are skipped. A missing "lounges"
         * key throws JSONException to the caller's catch.
         */
        private void parseData(ArrayList<MesLounges> rows) throws JSONException {
            JSONObject jsonObj = new JSONObject(response.content);
            JSONArray parentArray = jsonObj.getJSONArray("lounges");

            for (int i = 0; i < parentArray.length(); i++) {
                JSONObject subobj = parentArray.getJSONObject(i);
                MesLounges lounges = DataParseUtils.parseLounges(subobj);
                if (lounges != null)
                    rows.add(lounges);

            }

        }
    }

    /**
     * Checks the network before asking, so offline no dialog appears. Only the OK button sets the
     * flags, so cancelling leaves the earlier flags as they were.
     */
    private void confirmDeleteChasse(final MesLounges lounges) {
        if (InternetConnection.isConnected(getActivity())) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(getResources().getString(R.string.app_name));
            alertDialogBuilder.setMessage(getString(R.string.alert_lounge_delete));
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    isAccepter = false;
                    isAnnuler = false;
                    isRefuser = false;
                    // Only isLoungeDelete is true, so DeleteLoungeDoInBackround sends a DELETE to
                    // the lounge's own URL.
                    isLoungeDelete = true;
                    isUnscribeLounge = false;
                    new DeleteLoungeDoInBackround(lounges).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } else {
            CommonMethods.showToastNoNetwork(mActivity);
        }
    }

    /**
     * Passes the id, a "from" marker, the whole hunt as a Parcelable, and an admin flag that is
     * true only for subscriber access 3. The back stack entry is named so it can be popped by
     * name.
     */
    protected void editChasse(MesLounges lounges) {
        Bundle data = new Bundle();
        int chasseID = lounges.getLoungeId();
        data.putInt("chasseID", chasseID);
        data.putString("from", "MesChasse");
        boolean isAdmin = false;
        if (lounges.getSubscriberAccess() == 3)
            isAdmin = true;
        data.putBoolean("isAdmin", isAdmin);
        data.putParcelable("chasseObject", lounges);

        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        EditChasseMainFragment fragment = new EditChasseMainFragment();
        fragment.setArguments(data);
        transaction.replace(R.id.content_frame, fragment, "EditChasseMainFragment");
        transaction.addToBackStack("EditChasseMainFragment");
        transaction.commit();
    }

    /**
     * Wraps the coordinates in a Publications object, since ViewMapFragment takes one. The title
     * goes into the address field, and FROM_CHASSE tells the map where it was opened from.
     */
    private void openOnMap(String lat, String longi, String title) {

        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);

        Publications publicationObject = new Publications();
        publicationObject.setLati(lat);
        publicationObject.setLongi(longi);
        publicationObject.setAddress(title);
        ViewMapFragment view_map = ViewMapFragment.createInstance(publicationObject, NPConstants.FROM_CHASSE);
        transaction.addToBackStack(null);
        transaction.replace(R.id.content_frame, view_map, "ViewMapFragment").commit();
    }

    /**
     * Sends the request chosen by the shared flags for one hunt, and keeps that hunt so it can be
     * removed from the list and the cache.
     */
    private class DeleteLoungeDoInBackround extends AsyncTask<Void, Void, Void> {
        private WebResponse response, loginResponse;
        private Intent intent;
        private MesLounges lounge;

        public DeleteLoungeDoInBackround(MesLounges lounge) {
            super();
            this.lounge = lounge;

        }

        @Override
        protected void onPreExecute() {
            // Code 400 stands when no flag picks a request, so the switch below falls to its
            // default branch.
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // getWebserviceDetails catches its own errors; this catch covers anything that
                // still escapes.
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs only while attached, and only a 200 changes anything. remove(Object) drops the
            // first row equal to lounge by equals.
            if (isAdded()) {
                showProgressDialog(false);

                if (response.code == 200) {
                    if (isLoungeDelete || isUnscribeLounge || isAnnuler || isRefuser) {
                        loungesList.remove(lounge);
                        loungesAdapter.notifyDataSetChanged();
                        // When the last row is removed, the cache is set to empty text, so the
                        // read below finds nothing and skips the rewrite.
                        if (loungesList.size() == 0) {
                            writeJsonfile(MES_CHASSE_HISTORY_CACHE_FILE, "");
                        }
                        // Rewrites the cache without the removed hunt. For example, a lounge id of
                        // 42 drops every cached entry whose "id" is "42", compared
                        // case-insensitively as text. Cache errors are only printed, so the list
                        // change above still stands.
                        try {
                            String cacheStr = loadJsonFile(MES_CHASSE_HISTORY_CACHE_FILE);
                            if (!TextUtils.isEmpty(cacheStr)) {
                                JSONObject resObj = new JSONObject(cacheStr);
                                if (resObj.has("lounges")) {
                                    JSONArray listArray = resObj.getJSONArray("lounges");
                                    if (listArray.length() > 0) {
                                        JSONObject listObject;
                                        JSONArray tempArray = new JSONArray();
                                        for (int i = 0; i < listArray.length(); i++) {
                                            listObject = listArray.getJSONObject(i);
                                            if (!listObject.getString("id").equalsIgnoreCase(String.valueOf(lounge.getLoungeId())))
                                                tempArray.put(listObject);

                                        }
                                        resObj.put("lounges", tempArray);
                                        writeJsonfile(MES_CHASSE_HISTORY_CACHE_FILE, resObj.toString());
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }
                    } else {
                        // Any other 200, such as one for isAccepter, reloads the list from the
                        // cache and page one.
                        loadData();
                    }

                }

            }

        }

        /**
         * A lounge delete goes to the lounge URL with its id. Leaving, cancelling or refusing
         * sends a DELETE to the user's join URL for that lounge, and accepting sends a POST with
         * no body.
         */
        public void getWebserviceDetails() {
            try {
                if (isLoungeDelete) {
                    String url = getString(R.string.lounges_url) + "/" + lounge.getLoungeId();
                    response = BaseWebService.getInstance().delete(url);
                } else {
                    String url = getString(R.string.lounges_url) + "/" + PreferenceManager.getUserId(mActivity) + "/" + getString(R.string.join_url)
                            + "/" + lounge.getLoungeId();
                    if (isUnscribeLounge || isAnnuler || isRefuser) {
                        response = BaseWebService.getInstance().delete(url);
                    } else if (isAccepter) {
                        String params = null;
                        response = BaseWebService.getInstance().post(url, params);
                    }
                }
                switch (response.code) {
                    case 200:
                        // On success the hunt is also removed from the local HuntDB, keyed by
                        // lounge id.
                        if (isLoungeDelete || isUnscribeLounge || isAnnuler || isRefuser) {
                            HuntDB.getInstance().delete(lounge.getLoungeId());
                        }

                        break;
                    // Maintenance mode replaces the whole task with MaintenanceActivity, as in the
                    // load task.
                    case 503:// ----------Maintenance Mode
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 401:
                        // Session expired: log in again (Facebook or e-mail) when the login is saved, then retry
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            // Same saved-login choice as in the load task; the login request goes
                            // out without the current session.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String urlLogin = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(urlLogin);
                            } else {

                                String urlLogin = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(urlLogin);
                            }
                            // After a successful login, the same request is sent again, using the
                            // flags as they are at that moment.
                            switch (loginResponse.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        getWebserviceDetails();

                                    }

                                    break;
                                case 503:// ----------Maintenance Mode
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;
                                // A refused login clears the session id and signs out on the UI
                                // thread.
                                case 401:
                                case 403:
                                case 404:
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });

                                    break;

                                default:
                                    showToast(loginResponse.content);
                                    break;
                            }
                        } else {
                            // Without a saved login, a 401 signs the user out.
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                        break;
                    // Any other code, including the default 400, shows the response content as a
                    // toast.
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

    }

}
