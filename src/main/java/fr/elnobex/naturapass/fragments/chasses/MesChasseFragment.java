/*
 * Shows the user's lounges as a paged, pull-to-refresh list, filled first from a JSON cache file
 * and then from the lounges web service, and lets the user open, edit, leave or delete each one.
 * GetLoungesDoInBackground fills tempLoungesList on a worker thread, and showDetails moves those
 * rows into loungesList, the list LoungesAdapter draws; isLoading keeps two loads from running at
 * once. DeleteLoungeDoInBackround sends the leave, delete or accept request and picks its HTTP
 * call from five boolean fields that must be set just before it starts. onResume reads flags left
 * in PreferenceManager by other screens to decide between a reload and a redraw, and push
 * arguments let the first load jump to one lounge.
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

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.NaturapassApplication;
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
 * Fragment that owns the lounge list, the floating action menu and the lounge header tabs. Both
 * inner AsyncTasks write to this fragment's fields, so any shared state they touch (loungesList,
 * tempLoungesList, the action flags, the push fields) is read from the UI thread only in
 * onPreExecute, onProgressUpdate and onPostExecute.
 */
public class MesChasseFragment extends BaseFragment implements View.OnClickListener {

    private final String TAG = MesChasseFragment.class.getName();

    private TextView mes_salon_tv;
    private TextView no_data;
    private LoungesAdapter loungesAdapter;
    private ListView lounges_listView;
    private PullToRefreshListView pull_to_refresh_lounges_lv;
    /**
     * Backing list for LoungesAdapter. A first load clears and refills it; each pull from the end
     * appends the next page of up to 10 rows.
     */
    private ArrayList<MesLounges> loungesList = new ArrayList<MesLounges>();
    /**
     * Staging list filled by GetLoungesDoInBackground and copied into loungesList by showDetails.
     * The background thread may swap this reference for a new list, so readers should take the
     * reference once and not assume it keeps pointing at the same list.
     */
    private ArrayList<MesLounges> tempLoungesList = new ArrayList<MesLounges>();
    /**
     * Choose what DeleteLoungeDoInBackround does. The task reads these fields, not copies of them,
     * so callers set all five together right before starting it: delete sends DELETE on the
     * lounge; unsubscribe, cancel or refuse send DELETE on the joinnews path; accept sends POST on
     * the same path.
     */
    private boolean isAccepter = false, isRefuser = false, isAnnuler = false, isLoungeDelete = false, isUnscribeLounge = false;

    private fr.jaldalia.widget.floatbutton.FloatingActionButton fabActionAmis;
    private FloatingActionButton fabActionAgenda;
    private fr.jaldalia.widget.floatbutton.FloatingActionButton fabActionDiscussion;
    private fr.jaldalia.widget.floatbutton.FloatingActionButton fabActionGroup;
    private fr.jaldalia.widget.floatbutton.FloatingActionButton fabActionPublication;
    private FloatingActionMenu fabMenuMain;
    private fr.jaldalia.widget.floatbutton.FloatingActionButton fabActionFavoritePlace;

    private View rootView;
    /**
     * Set in GetLoungesDoInBackground.onPreExecute and cleared in its onPostExecute. loadData and
     * the pull-to-refresh listener both check it, so a second load cannot start while one is
     * running.
     */
    private boolean isLoading = false;

    /* push notification */
    private int pushHuntID = 0;
    /**
     * Push targets read from the arguments. parseData matches rows against pushHuntID first and
     * pushHuntTag second; showDetails clears whichever one it used, so the navigation it triggers
     * does not run again on a later showDetails call.
     */
    private String pushType = null, pushHuntTag = null;

    /**
     * Built once in onCreateView and shared by every row's profile image.
     */
    private DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are looked up before any listener is attached, because the toggle and refresh
        // listeners below touch no_data and pull_to_refresh_lounges_lv.
        rootView = inflater.inflate(R.layout.mes_salon_layout, container, false);

        mes_salon_tv = (TextView) rootView.findViewById(R.id.mes_chasse_tv);

        no_data = (TextView) rootView.findViewById(R.id.no_data);
        no_data.setVisibility(View.GONE);
        pull_to_refresh_lounges_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);

        lounges_listView = pull_to_refresh_lounges_lv.getRefreshableView();

        // Only pulling from the bottom triggers a refresh. That path loads the next page with
        // offset = loungesList.size(), not a reload from the top.
        pull_to_refresh_lounges_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        fabActionAmis = (fr.jaldalia.widget.floatbutton.FloatingActionButton) rootView.findViewById(R.id.action_amis);

        fabActionAgenda = (FloatingActionButton) rootView.findViewById(R.id.add_hunt);

        fabActionGroup = (fr.jaldalia.widget.floatbutton.FloatingActionButton) rootView.findViewById(R.id.action_groupe);
        fabActionDiscussion = (fr.jaldalia.widget.floatbutton.FloatingActionButton) rootView.findViewById(R.id.action_discussion);
        fabActionPublication = (fr.jaldalia.widget.floatbutton.FloatingActionButton) rootView.findViewById(R.id.action_publication);
        fabActionFavoritePlace = (fr.jaldalia.widget.floatbutton.FloatingActionButton) rootView.findViewById(R.id.action_favorite_1);

        btn_discussion = (RelativeLayout) rootView.findViewById(R.id.btn_discussion);
        btn_my_location = (RelativeLayout) rootView.findViewById(R.id.btn_my_location);
        btn_carte = (RelativeLayout) rootView.findViewById(R.id.btn_carte);

        // The header buttons call the BaseFragment navigation helpers directly rather than going
        // through onClick.
        btn_discussion.setOnClickListener(view -> showMur());

        btn_my_location.setOnClickListener(view -> showLive());

        btn_carte.setOnClickListener(view -> showMap());

        fabActionAmis.setOnClickListener(this);
        fabActionAgenda.setOnClickListener(this);
        fabActionGroup.setOnClickListener(this);
        fabActionDiscussion.setOnClickListener(this);
        fabActionPublication.setOnClickListener(this);
        fabActionFavoritePlace.setOnClickListener(this);

        fabMenuMain = (FloatingActionMenu) rootView.findViewById(R.id.menu_float);

        fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));

        // While the menu is open, the screen behind it is dimmed. The "no data" text is hidden
        // only when the list is empty, so it does not show through the dimmed layer, and it
        // reappears when the menu closes.
        fabMenuMain.setOnMenuToggleListener(isOpen -> {
            fabMenuMain.setBackgroundColor(ContextCompat.getColor(mActivity,
                    isOpen ? R.color.alpha_black_bg : android.R.color.transparent));
            if (loungesList != null && loungesList.size() == 0)
                no_data.setVisibility(isOpen ? View.GONE : View.VISIBLE);
        });
        fabMenuMain.setClosedOnTouchOutside(true);
        fabMenuMain.setAnimated(true);

        // The same placeholder is used while loading, for an empty URI and on failure, so rows
        // with no photo still show a circle. RGB_565 uses two bytes per pixel instead of the four
        // of ARGB_8888, which halves the memory each cached bitmap takes.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder).showImageOnFail(R.drawable.empty_circle_placeholder)
                .displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true)
                .considerExifParams(true).cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        loungesAdapter = new LoungesAdapter(mActivity);
        lounges_listView.setAdapter(loungesAdapter);

        // Keeps this fragment instance, with its loaded lists, across configuration changes
        // instead of recreating it.
        setRetainInstance(true);

        // The "Add_New" argument sends the user straight to the lounge creation screen. This
        // fragment stays underneath on the back stack, so pressing Back returns to the list.
        boolean addNewChasse = false;
        if (getArguments() != null) {
            pushHuntID = getArguments().getInt("chasseID");
            pushHuntTag = getArguments().getString("chasseTag");
            pushType = getArguments().getString("PushType");
            addNewChasse = getArguments().getBoolean("Add_New", false);
        }
        if (addNewChasse) {
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, new CreateChasseFragment(), "CreateChasseFragment");
            ft.addToBackStack(null);
            ft.commit();
        }

        // A pull loads the next page only when online and no load is running. Otherwise
        // onRefreshComplete must still be called, or the pull indicator would keep spinning.
        pull_to_refresh_lounges_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                if (InternetConnection.isConnected(mActivity) && !isLoading) {
                    new GetLoungesDoInBackground(false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToast(getString(R.string.network_error));
                    pull_to_refresh_lounges_lv.onRefreshComplete();
                }
            }
        });

        setupViews(rootView, true);
        overrideBoldFonts(fabMenuMain);

        handleChasseHeaderBar(rootView);

        mes_salon_tv.setTypeface(helevita_bold);

        // Marks the "my lounges" tab as the active one in the shared header bar; the other tabs
        // are drawn grey or inactive.
        ic_my_chasse.setImageResource(R.drawable.ic_mes_chasse_active);
        ic_search_chasse.setImageResource(R.drawable.ic_search_chasse_inactive);
        ic_history_chasse.setImageResource(R.drawable.ic_chasse_history_inactive);
        ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_inactive);
        ic_chasse_invite.setImageResource(R.drawable.ic_invite_chasse_inactive);

        tv_my_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        tv_search_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_history_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_invite_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));

        // Starts a timed analytics event that onDestroyView ends, so it measures how long this
        // view existed.
        FlurryAgent.logEvent(MesChasseFragment.class.getName(), true);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load runs here, after the view hierarchy and adapter exist, because the task's
        // onPreExecute touches loungesAdapter at once.
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        ((NaturapassApplication) mActivity.getApplicationContext())
                .setCurrentScreen(NPConstants.FROM_CHASSE);

        setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);

        Logger.d(getClass().getName(), "call onResume");
        // At most one branch of this chain runs per resume, in the order shown. A created lounge
        // triggers a full reload; the participation, update and info flags only redraw the rows
        // already loaded; the hunt-time flag reloads. Each branch clears the flag it consumed so
        // the same change is not handled twice.
        if (PreferenceManager.isLoungeCreated(mActivity)) {
            refreshView();
            // Another screen can leave a lounge ID here when it wants its wall opened on return.
            // The ID is reset to 0 before the wall is opened, so it opens only once.
            int updatedChasse = PreferenceManager.getUpdatedGroupChasseID(mActivity);
            if (updatedChasse > 0) {
                PreferenceManager.setUpdatedGroupChasseID(0, mActivity);
                Bundle bundle = new Bundle();
                bundle.putInt("chasseID", updatedChasse);
                bundle.putBoolean("isAdmin", false);
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ChasseMurFragment fragment = new ChasseMurFragment();
                fragment.setArguments(bundle);
                ft.add(R.id.content_frame, fragment, "ChasseMurFragment");
                ft.addToBackStack(null);
                ft.commit();
            }
            // Cleared after the branch's work. loadData also clears this flag, but only when it is
            // online.
            PreferenceManager.setLoungeCreated(false, mActivity);
        } else if (PreferenceManager.isSubscriberParticipationUpdated(mActivity)) {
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
        } else if (PreferenceManager.isHuntUpdatedTime(mActivity)) {
            PreferenceManager.setHuntUpdatedTime(false, mActivity);
            // Unlike the branches above, this reloads from the top, because changed hunt times
            // alter the date text of each row.
            loadData();
        }
        // Refreshes the invitation badge from the count stored under "CHASSE_NOTIFY_COUNT",
        // defaulting to 0.
        showChasseRequestCount(PreferenceUtils.getInt("CHASSE_NOTIFY_COUNT", 0, mActivity), false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closes the analytics event started in onCreateView.
        FlurryAgent.endTimedEvent(MesChasseFragment.class.getName());
    }

    @Override
    public void onClick(View v) {
        // Handles the floating buttons. add_hunt opens creation directly; the other buttons hand
        // the menu to BaseFragment helpers, which receive it so they can act on it.
        switch (v.getId()) {
            case R.id.add_hunt:
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content_frame, new CreateChasseFragment(), "CreateChasseFragment");
                ft.addToBackStack(null);
                ft.commit();
                // The menu is closed with animation after the transaction is committed, so it is
                // not left open when the user returns.
                fabMenuMain.close(true);
                break;

            case R.id.action_amis:
                addAmis(fabMenuMain);
                break;

            case R.id.action_groupe:
                addGroup(fabMenuMain);
                break;

            case R.id.action_publication:
                addPublication(fabMenuMain);
                break;

            case R.id.action_discussion:
                addDiscussion();
                break;

            case R.id.action_favorite_1:
                addFavoritePlace(fabMenuMain);
                break;

            default:
                break;
        }
    }

    /**
     * Converts density-independent pixels to physical pixels and rounds to the nearest one. For
     * example, 8 dp at density 2.0 gives 16 px, and 5 dp at density 1.5 gives Math.round(7.5) = 8
     * px.
     */
    private int dpToPx(int dp) {
        float density = mActivity.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Public entry for a full reload. It goes through loadData, so it does nothing while a load is
     * running.
     */
    public void refreshView() {
        loadData();
    }

    /**
     * Redraws rows from loungesList without contacting the server. The null check covers calls
     * made before onCreateView has built the adapter.
     */
    public void updateView() {
        if (loungesAdapter != null) loungesAdapter.notifyDataSetChanged();
    }

    private void loadData() {
        // A call made while a load is running is dropped, not queued.
        if (isLoading) {
            return;
        }
        if (ConnectivityUtils.isConnected(mActivity)) {
            // Both flags are reset before fetching, because this load already covers what they ask
            // for and onResume would otherwise reload again.
            PreferenceManager.setParticipated(false, mActivity);
            PreferenceManager.setLoungeCreated(false, mActivity);
            new GetLoungesDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            CommonMethods.showToastNoNetwork(mActivity);
            // Offline, the task reads the cache file only. Its response code stays at the preset
            // 400, so an empty result shows the timeout message, not "no lounges".
            new GetLoungesDoInBackground(true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Adapter over the fragment's loungesList. Each row is filled in getView from the MesLounges
     * at that position, and its buttons call back into the fragment's navigation and delete
     * helpers.
     */
    public class LoungesAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public LoungesAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The row count follows loungesList directly, so every change to that list must be
            // followed by notifyDataSetChanged on the UI thread.
            return loungesList.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId both return the position itself; getView reads the row object
            // straight from loungesList.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Shows the edit/delete menu under a row's settings icon. The icon and its container
         * switch to their active look while the popup is open, and the dismiss listener restores
         * them.
         */
        public void displayPopupWindow(final View parent, final ImageView anchorView, final MesLounges lounges) {
            final PopupWindow popup = new PopupWindow(mActivity);
            LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater1.inflate(R.layout.mur_popup_window, null);

            view.setBackgroundResource(R.drawable.chasse_bg_popup);

            RelativeLayout edit_layout = (RelativeLayout) view.findViewById(R.id.rl_editer);
            RelativeLayout delete_layout = (RelativeLayout) view.findViewById(R.id.rl_supprimer);
            RelativeLayout report_layout = (RelativeLayout) view.findViewById(R.id.rl_sigaler);
            RelativeLayout blacklist_layout = (RelativeLayout) view.findViewById(R.id.rl_blacklist);

            // Only the edit and delete entries are offered for lounges; the report and blacklist
            // entries of the shared layout are hidden.
            report_layout.setVisibility(View.GONE);
            blacklist_layout.setVisibility(View.GONE);

            View.OnClickListener onClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The popup is dismissed before the action runs, so the dismiss listener
                    // restores the icon even when the action opens another screen or dialog.
                    popup.dismiss();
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

            edit_layout.setOnClickListener(onClickListener);
            delete_layout.setOnClickListener(onClickListener);

            setupViews(view, true);

            popup.setContentView(view);

            // The window's own background is made fully transparent so only the inflated view's
            // drawable shows.
            popup.getBackground().setAlpha(0);
            // Both sizes come from dimension resources in pixels. The popup is shifted left by
            // (width - margin_right): with width 200 and margin 20, xoff is -180, so it opens to
            // the left of the icon instead of running past the screen edge.
            int width = (int) mActivity.getResources().getDimension(R.dimen.popup_with);
            int margin_right = (int) mActivity.getResources().getDimension(R.dimen.popup_margin);
            popup.setWidth(width);
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            // Closes the popup window when touch outside of it - when looses focus
            popup.setOutsideTouchable(true);
            // A focusable popup takes the touch and back events, so tapping outside or pressing
            // Back dismisses it and runs the listener below.
            popup.setFocusable(true);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    parent.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
                    anchorView.setImageResource(R.drawable.chasse_ic_setting);
                }
            });

            // The active icon and container background are set after the popup is shown; the
            // dismiss listener is the only place that puts them back.
            popup.showAsDropDown(anchorView, -width + margin_right, 0);
            anchorView.setImageResource(R.drawable.mur_ic_action_setting_post_active);
            parent.setBackgroundResource(R.drawable.chasse_bg_setting);
        }

        /**
         * Binds one lounge to a recycled or new row. Recycled rows keep the visibility and text of
         * their last lounge, which is why several layouts are set to GONE and then shown again per
         * case below.
         */
        @Override
        public View getView(int position, View vi, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when none is recycled. Its views are looked up once and
            // kept in a ViewHolder stored as the row's tag.
            if (vi == null) {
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

                // Fonts are applied only when the row is first built; recycled rows keep them.
                overrideFonts(vi);

                holder.chassename_tv.setTypeface(helevita_bold);
                holder.meet_date_title_tv.setTypeface(helevita_bold);
                holder.fin_date_title_tv.setTypeface(helevita_bold);
                holder.location_title_tv.setTypeface(helevita_bold);
                holder.access_tv.setTypeface(helevita_bold);
                holder.admin_access_salon_tv.setTypeface(helevita_bold);
                holder.access_tv2.setTypeface(helevita_bold);
                holder.leave_tv.setTypeface(helevita_bold);

                vi.setTag(holder);
            } else
                holder = (ViewHolder) vi.getTag();

            // The row object is final so the click listeners created below can capture it for this
            // position.
            final MesLounges lounges = loungesList.get(position);

            String _chasseLogo0 = lounges.getPhoto();
            holder.setting_button.setImageResource(R.drawable.chasse_ic_setting);

            // The literal string "null" is treated like an empty name, so it is never shown as
            // text.
            if (!TextUtils.isEmpty(lounges.getLoungeName()) && !lounges.getLoungeName().equals("null")) {
                holder.chassename_tv.setText(lounges.getLoungeName());
            } else {
                holder.chassename_tv.setText("");
            }

            if (!TextUtils.isEmpty(lounges.getDescription()))
                holder.desc_tv.setText(lounges.getDescription());
            else
                holder.desc_tv.setText("");

            // Access 0, 1 and 2 select the private, semi-private and public labels. Any other
            // value leaves share_tv as it was.
            if (lounges.getAccess() == 0)
                holder.share_tv.setText(getString(R.string.mes_private));
            if (lounges.getAccess() == 1)
                holder.share_tv.setText(getString(R.string.mes_semi_private));
            if (lounges.getAccess() == 2)
                holder.share_tv.setText(getString(R.string.mes_public));

            // An empty or "null" photo is passed as a null URI, so the image loader shows the
            // placeholder from showImageForEmptyUri.
            if (TextUtils.isEmpty(_chasseLogo0) || _chasseLogo0.equals("null"))
                imageLoader.displayImage(null, holder.profile_image, options);
            else
                imageLoader.displayImage(_chasseLogo0, holder.profile_image, options);

            // A usable address is shown and opens the map. Without one, the raw coordinates are
            // shown instead, and if either coordinate is empty the whole map row is hidden.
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
                // Coordinates are shown as "Lat. <lat> Long. <lon>", and tapping them still opens
                // the map at those coordinates.
                holder.map_tv.setText("Lat. " + lounges.getMeetingLat() + " Long. " + lounges.getMeetingLon());
                holder.map_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon(), lounges.getLoungeName());
                    }
                });
            } else {
                // Hidden explicitly because a recycled row may have shown a map line for its
                // previous lounge.
                holder.map_layout.setVisibility(View.GONE);
            }

            // getDimensionPixelSize already returns pixels, and dpToPx multiplies by density
            // again. A margin of 10 px at density 3.0 gives 30 px of bottom padding.
            vi.setPadding(0, 0, 0, dpToPx(getResources().getDimensionPixelSize(R.dimen.margin)));

            // Date conversion and formatting sit inside the try, so an exception there is logged
            // and the dates keep their previous text.
            try {
                String _dateDeb = lounges.getMeetingDate();
                String _dateFin = lounges.getEndDate();
                if (!TextUtils.isEmpty(_dateDeb)) {

                    // Both times are converted from France time to the device's local time before
                    // being split.
                    _dateDeb = DateUtils.convertFranceToLocalTime(_dateDeb);
                    _dateFin = DateUtils.convertFranceToLocalTime(_dateFin);

                    // A value is reformatted only when splitting on spaces gives exactly four
                    // tokens: the first three are kept, R.string.to is inserted, and the ':' in
                    // the time becomes R.string.h, so 14:30 becomes 14, then the h string, then
                    // 30. Any other token count is shown as converted.
                    String[] splitDateDeb = _dateDeb.split(" ");
                    String[] splitDateFin = _dateFin.split(" ");

                    String _daterep_debut = splitDateDeb.length == 4
                            ? splitDateDeb[0] + " " + splitDateDeb[1] + " " + splitDateDeb[2] + " " + getString(R.string.to) + " "
                            + splitDateDeb[3].replace(":", getString(R.string.h)) : _dateDeb;

                    String _daterep_fin = splitDateFin.length == 4
                            ? splitDateFin[0] + " " + splitDateFin[1] + " " + splitDateFin[2] + " " + getString(R.string.to) + " "
                            + splitDateFin[3].replace(":", getString(R.string.h)) : _dateFin;

                    holder.meet_date_tv.setText(_daterep_debut);
                    holder.fin_date_tv.setText(_daterep_fin);
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }

            // Participation 1 and 2 get their own icons; every other value, including 0, shows the
            // "not participating" icon.
            switch (lounges.getSubscriberparticipation()) {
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

            // Opens the participation screen for this lounge. The updated flag is reset first, so
            // onResume redraws the list only if that screen sets the flag again.
            holder.participation_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("chasseObject", lounges);
                    PreferenceManager.setSubscriberParticipationUpdated(false, mActivity);

                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    MesParticipateFragment fragment = new MesParticipateFragment();
                    fragment.setArguments(bundle);
                    ft.replace(R.id.content_frame, fragment).commit();
                }
            });

            // These three views are hidden on every bind and shown again only in the admin branch,
            // so a recycled admin row does not leak them onto a non-admin lounge.
            holder.admin_top_layout.setVisibility(View.GONE);
            holder.rl_setting_button.setVisibility(View.GONE);
            holder.members_layout.setVisibility(View.GONE);

            // Subscriber access 3 gets the admin header, the owner's name in bold built from HTML,
            // the settings icon, the pending-request line and the participant count.
            if (lounges.getSubscriberAccess() == 3) { // Admin
                holder.admin_top_layout.setVisibility(View.VISIBLE);
                holder.access0_layout.setVisibility(View.VISIBLE);
                holder.access1_layout.setVisibility(View.GONE);
                holder.admin_title_tv.setText(
                        Html.fromHtml(getString(R.string.admin_by) + " <b>" + lounges.getOwnerFirstName() + " "
                                + lounges.getOwnerLastName() + "</b>"));

                holder.rl_setting_button.setVisibility(View.VISIBLE);

                // Pending requests are shown only for semi-private lounges (access 1). A count
                // above 1 uses the plural text, exactly 1 the singular, and 0 hides the line.
                if (lounges.getAccess() == 1) {

                    holder.waiting_layout.setVisibility(View.VISIBLE);

                    if (lounges.getNbPending() > 1)
                        holder.waiting_tv
                                .setText(lounges.getNbPending() + " " + getString(R.string.person_en_attente));
                    else if (lounges.getNbPending() == 1)
                        holder.waiting_tv
                                .setText(lounges.getNbPending() + " " + getString(R.string.person_en_attente_single));
                    else
                        holder.waiting_layout.setVisibility(View.GONE);

                    // The listener is attached even when the line is hidden; a hidden view
                    // receives no taps, so it only matters while the line is visible.
                    holder.waiting_layout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showValidatePendingRequest(lounges);
                        }
                    });
                } else
                    holder.waiting_layout.setVisibility(View.GONE);

                // Counts above 1 use the plural label and exactly 1 the singular. For 0 or fewer
                // the members row stays hidden from the reset above.
                if (lounges.getNbParticipants() > 1) {
                    holder.members_layout.setVisibility(View.VISIBLE);
                    holder.members_tv
                            .setText(lounges.getNbParticipants() + " " + getString(R.string.participant_plur));
                } else if (lounges.getNbParticipants() == 1) {
                    holder.members_layout.setVisibility(View.VISIBLE);
                    holder.members_tv
                            .setText(lounges.getNbParticipants() + " " + getString(R.string.participant_single));
                }
            } else if (lounges.getSubscriberAccess() == 2) {
                // Access 2, 1 and 0 produce the same layout: the member access block is shown, and
                // the admin block and pending line are hidden.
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
            } else {
                // Any other access value, such as the -1 set after leaving, hides both access
                // blocks.
                holder.access0_layout.setVisibility(View.GONE);
                holder.access1_layout.setVisibility(View.GONE);
                holder.waiting_layout.setVisibility(View.GONE);
            }

            // # Onclick Listeners
            holder.layout_access.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The access button, the admin access button and the lounge name all open the
                    // same lounge wall.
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

            // The admin button opens the edit screen through the same path as the popup's edit
            // entry.
            holder.admin_layout_administer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editChasse(lounges);
                }
            });
            // A final copy of the holder is needed for the anonymous listener; it anchors the
            // popup to this row's settings views.
            final ViewHolder _holder = holder;
            holder.rl_setting_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayPopupWindow(_holder.rl_setting_button, _holder.setting_button, lounges);
                }
            });

            holder.layout_exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flags are set when the dialog opens, not when it is confirmed, so only
                    // leaving is marked for the task started by OK.
                    isAccepter = false;
                    isAnnuler = false;
                    isRefuser = false;
                    isLoungeDelete = false;
                    isUnscribeLounge = true;

                    AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
                    b.setTitle(getResources().getString(R.string.quit_lounge_title));
                    b.setMessage(getString(R.string.quit_lounge_message));
                    // Not cancelable: the user must pick OK or Cancel.
                    b.setCancelable(false);
                    b.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Connectivity is checked only at confirmation. The two preference
                            // flags are reset before the task, matching what loadData does before
                            // a fetch.
                            if (InternetConnection.isConnected(mActivity)) {
                                PreferenceManager.setParticipated(false, mActivity);
                                PreferenceManager.setLoungeCreated(false, mActivity);
                                new DeleteLoungeDoInBackround(lounges)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                showAlert(R.string.network_error, false);
                            }
                        }
                    });
                    // Cancel does nothing; the flags set above stay until the next action sets
                    // them again.
                    b.setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    b.create().show();
                }
            });
            // The same row view is returned after binding, whether it was new or recycled.
            return vi;
        }

        /**
         * Caches the row's child views so getView does not search the row for them on every bind.
         */
        class ViewHolder {
            TextView chassename_tv, share_tv, meet_date_tv, fin_date_tv, map_tv, members_tv;
            TextView meet_date_title_tv, fin_date_title_tv, location_title_tv, leave_tv;
            TextView waiting_tv, admin_title_tv, access_tv, admin_access_salon_tv, access_tv2, desc_tv;
            ImageView profile_image, participation_image, setting_button;
            LinearLayout access0_layout, access1_layout, waiting_layout, rl_setting_button, layout_access,
                    layout_exit, admin_layout_administer, admin_layout_access, map_layout, members_layout;
            RelativeLayout admin_top_layout;
        }

    }

    /**
     * Deleting needs a connection, so the check runs before the dialog is built; offline only a
     * toast is shown.
     */
    private void confirmDeleteChasse(final MesLounges _lounge) {
        if (InternetConnection.isConnected(getActivity())) {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(getResources().getString(R.string.app_name));
            b.setMessage(getString(R.string.alert_lounge_delete));
            b.setCancelable(true);
            b.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Flags are set only when OK is chosen, just before the task starts, so the
                    // task sends DELETE on the lounge itself.
                    isAccepter = false;
                    isAnnuler = false;
                    isRefuser = false;
                    isLoungeDelete = true;
                    isUnscribeLounge = false;

                    new DeleteLoungeDoInBackround(_lounge).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            });
            b.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            b.create().show();
        } else
            CommonMethods.showToastNoNetwork(mActivity);
    }

    /**
     * Opens the creation screen in edit mode with this lounge's ID and object. isAdmin is true
     * only for subscriber access 3, and the back stack entry is named "CreateChasseFragment".
     */
    protected void editChasse(MesLounges _lounge) {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", _lounge.getLoungeId());
        bundle.putString("from", "MesChasse");
        bundle.putBoolean("isAdmin", _lounge.getSubscriberAccess() == 3);
        bundle.putParcelable("chasseObject", _lounge);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        CreateChasseFragment fragment = new CreateChasseFragment();
        fragment.setArguments(bundle);
        ft.replace(R.id.content_frame, fragment, "CreateChasseFragment");
        ft.addToBackStack("CreateChasseFragment");
        ft.commit();
    }

    /**
     * Wraps the coordinates and lounge name in a Publications object because
     * ViewMapFragment.createInstance takes that type; FROM_CHASSE tells it which section opened
     * the map.
     */
    private void openOnMap(final String lat, final String lon, final String ad) {

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        Publications pub = new Publications();
        pub.setLati(lat);
        pub.setLongi(lon);
        pub.setAddress(ad);
        ViewMapFragment map = ViewMapFragment.createInstance(pub, NPConstants.FROM_CHASSE);
        ft.addToBackStack(null);
        ft.replace(R.id.content_frame, map, "ViewMapFragment").commit();
    }

    /**
     * Opens member management for a lounge. It is called from a row's pending-request line and
     * from showDetails for join-request pushes.
     */
    private void showValidatePendingRequest(MesLounges _lounge) {

        // A null lounge is ignored, so callers may pass a push match that was never found.
        if (_lounge == null) return;

        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", _lounge.getLoungeId());
        bundle.putString("from", "MesChasseFragment");
        bundle.putBoolean("isAdmin", _lounge.getSubscriberAccess() == 3);
        bundle.putParcelable("chasseObject", _lounge);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseMembersManagement fragment = new ChasseMembersManagement();
        fragment.setArguments(bundle);
        ft.replace(R.id.content_frame, fragment, "ChasseMembersManagement");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showAllChasse() {
        // Of these navigation overrides, only this one calls the superclass before replacing the
        // content.
        super.showAllChasse();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, new TousLesChasseFragment(), "TousLesChasseFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showChasseCommonSettings() {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, new ChasseCommonSettings(), "ChasseCommonSettings");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showHistoryChasse() {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, new MesChasseHistoryFragment(), "MesChasseHistoryFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showChasseIntiveScreen() {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, new ChasseAcceptInviteFragment(), "ChasseAcceptInviteFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Loads one page of lounges. On a first load it publishes cached rows through onProgressUpdate
     * and then, when online, the server rows replace them in onPostExecute; a later page only
     * appends server rows. It also handles 503 maintenance, 401 re-login and 1000 error codes from
     * the server.
     */
    private class GetLoungesDoInBackground extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private Intent intent;
        private MesLounges pushItem = null;
        /**
         * isFirstLoad clears the list, reads and writes the cache, asks for offset 0 and enables
         * push navigation. isLoadFromServer decides whether the web service is called at all.
         */
        private boolean isFirstLoad, isLoadFromServer;

        public GetLoungesDoInBackground(boolean isFirstLoad, boolean isLoadFromServer) {
            this.isFirstLoad = isFirstLoad;
            this.isLoadFromServer = isLoadFromServer;
        }

        @Override
        protected void onPreExecute() {
            // A first load shows the progress dialog and empties the visible list at once, so
            // stale rows are not shown while the cache is read.
            if (isFirstLoad) {
                showProgressDialog(true, true);
                loungesList.clear();
                loungesAdapter.notifyDataSetChanged();
            }
            if (tempLoungesList.size() != 0) {
                tempLoungesList.clear();
            }
            // The response is preset to 400, so when no server call completes the code is not 200
            // and showDetails picks the timeout message for an empty list.
            response = new WebResponse();
            response.code = 400;
            isLoading = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // isLoading is cleared before the isAdded check, so a task that ends after the
            // fragment is detached still lets later loads start.
            isLoading = false;
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // The cached rows are shown as soon as they are parsed. Clearing the captured list
            // afterwards keeps onPostExecute from adding them a second time when the server call
            // fails and tempLoungesList still points at them.
            if (isAdded()) {
                // the cached rows: the server's may be put in tempLoungesList while these are shown
                ArrayList<MesLounges> cachedRows = tempLoungesList;
                showDetails();
                // The progress dialog is closed early only if something is now visible; otherwise
                // it stays open until onPostExecute.
                if (loungesList.size() > 0) {
                    showProgressDialog(false);
                }
                if (cachedRows.size() != 0) {
                    cachedRows.clear();
                }
            }
        }

        /**
         * Runs on the worker thread. Every exception, including JSON errors in the cache or the
         * reply, is caught and logged, so the task always reaches onPostExecute.
         */
        public void getWebserviceDetails() {
            try {
                String action_url;
                if (isFirstLoad) {
                    // The cache is parsed into tempLoungesList without touching the database; only
                    // server rows are stored in HuntDB.
                    response.content = loadJsonFile("mes_chasse_cache_file.json");
                    if (!TextUtils.isEmpty(response.content)) {
                        parseData(tempLoungesList, false);
                        publishProgress();
                    }
                }

                // Paging example: on a first load the URL ends in "limit=10&offset=0". After 10
                // rows are shown, a pull from the end asks for "limit=10&offset=10".
                if (isLoadFromServer) {

                    action_url = getString(R.string.lounges_url) + "/" + getString(R.string.owning_url) + "?";

                    if (isFirstLoad)
                        action_url = action_url + "limit=10&offset=0";
                    else
                        action_url = action_url + "limit=10&offset=" + loungesList.size();

                    // The returned response replaces the preset one, so showDetails sees the real
                    // code and content.
                    response = BaseWebService.getInstance().get(action_url);

                    switch (response.code) {
                        case 200:
                            if (!TextUtils.isEmpty(response.content)) {
                                // read into a list of their own, then put in place: the cached rows may still be
                                // being shown (onProgressUpdate), and that clears the list it shows
                                ArrayList<MesLounges> serverRows = new ArrayList<MesLounges>();
                                parseData(serverRows, true);
                                tempLoungesList = serverRows;

                                // Only a first page is written to the cache, so the cache holds at
                                // most the first 10 lounges, and the next first load shows them
                                // before the server answers.
                                if (isLoadFromServer && isFirstLoad) {
                                    writeJsonfile("mes_chasse_cache_file.json", response.content);
                                }
                            }
                            break;
                        // On maintenance the current activity is finished, and a
                        // MaintenanceActivity is started with NEW_TASK and CLEAR_TASK, which
                        // removes the old task's activities.
                        case 503:
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        // An expired session either logs the user out, when login is not saved, or
                        // logs in again with the stored credentials and repeats this whole method.
                        // On a first load, that repeat also reads the cache and publishes it
                        // again.
                        case 401:
                            if (!PreferenceManager.isSaveLogin(mActivity)) {
                                PreferenceManager.setSessionID(null, mActivity);
                                // deConnect is posted to the UI thread because this code runs on
                                // the worker thread.
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        mActivity.deConnect();

                                    }
                                });
                            } else {
                                // When the flag from isFBLogin is set, the stored social user ID
                                // is used; otherwise the email is URL-encoded and sent with the
                                // stored password. Both requests go out without the session.
                                WebResponse loginResponse;
                                if (PreferenceManager.isFBLogin(mActivity)) {
                                    action_url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                            + PreferenceManager.getFBUserId(mActivity) + "&device="
                                            + getString(R.string.android) + "&identifier="
                                            + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                            + PreferenceManager.getDeviceName(mActivity);

                                    loginResponse = BaseWebService.getInstance().getWithoutSession(action_url);

                                } else {
                                    action_url = getString(R.string.login_url) + "email="
                                            + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                            + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                            + getString(R.string.android) + "&identifier="
                                            + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                            + PreferenceManager.getDeviceName(mActivity);

                                    loginResponse = BaseWebService.getInstance().getWithoutSession(action_url);

                                }
                                if (loginResponse.code == 503) {
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else if (loginResponse.code == 200) {
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        // The new profile data, which includes the session, is
                                        // saved before the recursive call, so the retried request
                                        // carries it.
                                        getWebserviceDetails();
                                    }
                                } else if (loginResponse.code == 401 || loginResponse.code == 403
                                        || loginResponse.code == 404) {
                                    // A rejected login clears the stored session and logs out,
                                    // like an unsaved login.
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            mActivity.deConnect();

                                        }
                                    });
                                } else {
                                    // Any other login code shows the server's content as a toast.
                                    showToast(loginResponse.content);
                                }
                            }
                            break;
                        // Code 1000 shows the response content as a toast and leaves the list
                        // unchanged.
                        case 1000:
                            showToast(response.content);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        /**
         * Parses the "lounges" array of response.content into rows, skipping entries
         * DataParseUtils cannot parse. Because it reads the shared response field, it must be
         * called right after response.content has been set.
         */
        private void parseData(ArrayList<MesLounges> rows, boolean insertIntoDB) throws JSONException {
            JSONObject mainObject = new JSONObject(response.content);
            JSONArray huntArray = mainObject.getJSONArray("lounges");
            for (int i = 0; i < huntArray.length(); i++) {
                MesLounges chasse = DataParseUtils.parseLounges(huntArray.getJSONObject(i));
                if (chasse != null) {

                    rows.add(chasse);

                    // The ID match is tried first; the tag is compared case-insensitively and only
                    // when no ID match applies to this row. Later matches overwrite earlier ones.
                    if (pushHuntID > 0 && chasse.getLoungeId() == pushHuntID)
                        pushItem = chasse;
                    else if (pushHuntTag != null && chasse.getLoungeTag().equalsIgnoreCase(pushHuntTag))
                        pushItem = chasse;

                    // Server rows are also stored in HuntDB, which DeleteLoungeDoInBackround later
                    // updates or removes.
                    if (insertIntoDB)
                        HuntDB.getInstance().add(chasse);
                }
            }
        }

        /**
         * Runs on the UI thread from onProgressUpdate and onPostExecute. A first load replaces
         * loungesList with tempLoungesList, and a later page appends to it.
         */
        public void showDetails() {
            if (tempLoungesList != null && tempLoungesList.size() > 0) {
                no_data.setVisibility(View.GONE);
                mes_salon_tv.setVisibility(View.VISIBLE);
                if (isFirstLoad)
                    loungesList.clear();
                loungesList.addAll(tempLoungesList);
                loungesAdapter.notifyDataSetChanged();

                // Only a first load scrolls back to the top and acts on a push target; paged loads
                // keep the scroll position.
                if (isFirstLoad) {
                    lounges_listView.setSelectionAfterHeaderView();
                    // Accepted-join and status-changed pushes open the lounge wall, while
                    // join-request pushes open member management. Any other type only consumes the
                    // ID.
                    if (pushItem != null) {
                        if (pushHuntID > 0) {
                            if (pushType != null) {
                                if (pushType.equalsIgnoreCase("lounge.join.accepted")
                                        || pushType.equalsIgnoreCase("lounge.status.changed")) {
                                    enterMurChasse(pushItem, pushItem.getLoungeId());
                                } else if (pushType.equalsIgnoreCase("lounge.join.valid-asked")
                                        || pushType.equalsIgnoreCase("lounge.join.asked")) {
                                    showValidatePendingRequest(pushItem);
                                }
                            }
                            // The ID is cleared even when the push type matched nothing, so the
                            // next first load does not navigate.
                            pushHuntID = 0;
                        } else if (!TextUtils.isEmpty(pushHuntTag)) {
                            if (pushType != null && pushType.equalsIgnoreCase("open.lounge.url")) {
                                enterMurChasse(pushItem, pushItem.getLoungeId());
                            }
                            // The tag is cleared only after the tag branch runs. A tag push opens
                            // the wall only for type "open.lounge.url".
                            pushHuntTag = null;
                        }
                    }
                }
            } else {
                if (isFirstLoad) { // Only When First Time Loading
                    // The empty message appears only when nothing is shown at all. A failed page
                    // load with rows already visible leaves them in place.
                    if (loungesList.size() == 0) {
                        no_data.setVisibility(View.VISIBLE);
                        mes_salon_tv.setVisibility(View.GONE);
                        // Code 200 with no rows means the user has no lounges. Any other code,
                        // such as the preset 400 when offline, shows the timeout text.
                        if (response.code == 200) {
                            no_data.setText(R.string.no_mes_chasses);
                        } else {
                            no_data.setText(R.string.no_data_when_network_timeout_chasses);
                        }
                    }
                }
            }

            // TotalMyChasse mirrors the number of rows now in the list.
            TotalMyChasse = loungesList.size();
            // Ends any pull-to-refresh in progress after every showDetails call, whether or not
            // rows arrived.
            pull_to_refresh_lounges_lv.onRefreshComplete();
        }
    }

    /**
     * Sends a delete, leave, cancel, refuse or accept request for one lounge, as chosen by the
     * fragment's flags. On success it updates HuntDB on the worker thread, then the list and the
     * cache file on the UI thread.
     */
    private class DeleteLoungeDoInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private WebResponse loginResponse;
        private Intent intent;
        private MesLounges lounge;

        public DeleteLoungeDoInBackround(MesLounges _lounge) {
            this.lounge = _lounge;
        }

        @Override
        protected void onPreExecute() {
            // Preset to 400 so that when no flag selects a request, onPostExecute sees a non-200
            // code and changes nothing.
            response = new WebResponse();
            response.code = 400;
            // Shows the progress dialog; it is closed in onPostExecute only while the fragment is
            // still added.
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);

                switch (response.code) {
                    case 200:

                        // For the removing actions, the row is removed from the list by object
                        // equality with the captured lounge. Accept falls through to a full reload
                        // instead.
                        if (isLoungeDelete || isUnscribeLounge || isAnnuler || isRefuser) {
                            loungesList.remove(lounge);
                            loungesAdapter.notifyDataSetChanged();
                            if (lounge.getLoungeId() == 516)
                                PreferenceUtils.remove("need_to_show_game_fair", mActivity);
                            // When the last row goes, the empty message is shown and the cache is
                            // written empty, so the next first load starts with nothing cached.
                            if (loungesList.size() == 0) {
                                no_data.setVisibility(View.VISIBLE);
                                mes_salon_tv.setVisibility(View.GONE);
                                if (response.code == 200) {
                                    no_data.setText(mActivity.getString(ConnectivityUtils.isConnected(mActivity)
                                            ? R.string.no_mes_chasses : R.string.no_data_when_no_network));
                                } else {
                                    no_data.setText(mActivity.getString(R.string.no_data_when_network_timeout_chasses));
                                }
                                writeJsonfile("mes_chasse_cache_file.json", "");
                            }

                            try {

                                // Otherwise the cached JSON is rewritten without the entries whose
                                // "id" string equals this lounge's ID, so a cached first load does
                                // not show the lounge again. Parse errors here are ignored and the
                                // cache is left as it was.
                                String content = loadJsonFile("mes_chasse_cache_file.json");

                                if (!TextUtils.isEmpty(content)) {
                                    JSONObject mainObject = new JSONObject(content);
                                    if (mainObject.has("lounges")) {
                                        JSONArray huntArray = mainObject.getJSONArray("lounges");
                                        int huntCount = huntArray.length();
                                        if (huntCount > 0) {
                                            JSONArray alluserArray = new JSONArray();
                                            for (int j = 0; j < huntCount; j++) {
                                                JSONObject chasseJs = huntArray.getJSONObject(j);
                                                if (!chasseJs.getString("id").equalsIgnoreCase(
                                                        String.valueOf(lounge.getLoungeId()))) {
                                                    alluserArray.put(chasseJs);
                                                }
                                            }
                                            // The filtered array replaces "lounges", and the rest
                                            // of the cached object is kept as loaded.
                                            mainObject.put("lounges", alluserArray);
                                            writeJsonfile("mes_chasse_cache_file.json", mainObject.toString());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        } else {
                            // After an accept, the whole list is reloaded from the top so the
                            // lounge shows its new access.
                            loadData();
                        }
                        break;
                    default:
                        break;
                }

            }
        }

        /**
         * Runs on the worker thread and picks the URL and method from the flags. Delete uses
         * lounges/{loungeId}; the others use lounges/{userId}/joinnews/{loungeId}.
         */
        public void getWebserviceDetails() {
            try {

                String action_url;

                if (isLoungeDelete) {
                    action_url = getString(R.string.lounges_url) + "/" + lounge.getLoungeId();
                    response = BaseWebService.getInstance().delete(action_url);
                } else {
                    action_url = getString(R.string.lounges_url) + "/" + PreferenceManager.getUserId(mActivity)
                            + "/joinnews" + "/" + lounge.getLoungeId();
                    // DELETE on joinnews covers unsubscribe, cancel and refuse; POST with no body
                    // covers accept.
                    if (isUnscribeLounge || isAnnuler || isRefuser) {
                        response = BaseWebService.getInstance().delete(action_url);
                    } else if (isAccepter) {
                        response = BaseWebService.getInstance().post(action_url, null);
                    }
                }
                switch (response.code) {
                    case 200:
                        // After a removing action the lounge is dropped from HuntDB. A delete also
                        // drops its agenda entry; a leave keeps the entry but stores subscriber
                        // access -1 in it.
                        if (isLoungeDelete || isUnscribeLounge || isAnnuler || isRefuser) {

                            HuntDB.getInstance().delete(lounge.getLoungeId());
                            if (isLoungeDelete) {
                                HuntDB.getInstance().deleteAgenda(lounge.getLoungeId());
                            } else {
                                lounge.setSubscriberAccess(-1);
                                HuntDB.getInstance().updateAgenda(lounge);
                            }
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // 401 is handled as in GetLoungesDoInBackground: logout, or a re-login
                    // followed by a repeat of this method, which sends the same request again.
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();

                                }
                            });
                        } else {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                action_url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(action_url);
                            } else {
                                action_url = getString(R.string.login_url) + "email="
                                        + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(action_url);
                            }
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // The retry reuses the current flags, so they must still
                                    // describe this task's action when it runs.
                                    getWebserviceDetails();
                                }
                            } else if (loginResponse.code == 401 || loginResponse.code == 403
                                    || loginResponse.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        mActivity.deConnect();

                                    }
                                });
                            } else { // login failure
                                showToast(loginResponse.content);
                            }
                        }
                        break;
                    default:
                        // Any code other than 200, 503 and 401 shows the response content as a
                        // toast.
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
