/*
 * Shows one group's agenda of hunts as a list and lets the user act on each row: open its wall,
 * join it, accept an invitation, list its participants and ask them as friends. Loading starts
 * from the argument callback in onCreateView, which runs GetLoungesDoInBackground: it first shows
 * rows parsed from a per-group JSON cache file, then puts the server's list in their place and
 * rewrites that file. The background tasks fill the shared lists (tempLoungesList, loungesList,
 * membersList) or change MesLounges objects, and AgendaLoungesAdapter redraws from them after
 * notifyDataSetChanged. Every request task treats an expired session the same way: it logs in
 * again with the saved credentials and repeats its request. A socket.io listener, registered in
 * onViewCreated and removed in onDestroyView, copies a group's permission changes into
 * groupObject.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMurFragment;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * groupID, groupObject, mActivity, imageLoader, the typefaces and the tab hooks overridden below
 * are not declared in this class, so they come from BaseFragment.
 */
public class GroupAgendaFragment extends BaseFragment {

    private final String TAG = GroupAgendaFragment.class.getName();
    /**
     * Pull-to-refresh wrapper; the adapter is set on the plain ListView it wraps
     * (lounges_listView), not on the wrapper itself.
     */
    private PullToRefreshListView pull_to_refresh_lounges_lv;
    private ListView lounges_listView;
    /**
     * Shown only when a first load ends with no rows at all; at that point the list is hidden
     * instead.
     */
    private TextView tv_no_data;
    private AgendaLoungesAdapter loungesAdapter;
    /**
     * Rows the adapter draws. showDetails is the only place that fills it, and it runs on the UI
     * thread from onProgressUpdate or onPostExecute.
     */
    private ArrayList<MesLounges> loungesList = new ArrayList<>();
    /**
     * Staging list filled by GetLoungesDoInBackground. The task may put a new list object in this
     * field, so code must read the field each time rather than keep an old reference.
     */
    private ArrayList<MesLounges> tempLoungesList = new ArrayList<>();
    private FloatingActionButton btn_add_new_chasse;
    /**
     * options is used for hunt photos; avatarOptions is used for the rounded member avatars in the
     * expanded participant list.
     */
    private DisplayImageOptions options, avatarOptions;
    private View rootView;
    /**
     * Participants of the single expanded row (selectedPosition). GetMembersDoInBackground clears
     * it before each request, so it holds one lounge's members at a time.
     */
    private ArrayList<TousLesMembers> membersList = new ArrayList<>();
    /**
     * Read from the arguments. It controls whether the add-hunt button is visible, it is passed on
     * to the other group tabs, and it makes the socket listener ignore permission changes.
     */
    private boolean isAdmin = false;
    /**
     * Index of the row whose participant panel is open; -1 means none is open.
     */
    private int selectedPosition = -1;
    /**
     * Compared with each participant's id so the add-friend button is not offered on the user's
     * own entry.
     */
    private String currentUserId = "";
    /**
     * Empty until groupObject has been parsed; after that it is the group_agenda_cache_file string
     * formatted with groupID, so each group has its own cache.
     */
    private String mCacheFileName = "";
    private Socket mSocket;
    /**
     * True only when initSocketIO created the socket itself rather than taking the activity's, so
     * destroySocketIO disconnects only a socket this fragment owns.
     */
    private boolean isNeedToReleaseSocket = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the views and image options, wires the add button and pull listener, then starts
        // the first load through the argument callback.
        rootView = inflater.inflate(R.layout.group_agenda_layout, container, false);

        pull_to_refresh_lounges_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);
        lounges_listView = pull_to_refresh_lounges_lv.getRefreshableView();
        tv_no_data = (TextView) rootView.findViewById(R.id.no_data);
        // The pull gesture is switched off here; the refresh listener below stays attached.
        pull_to_refresh_lounges_lv.setMode(PullToRefreshBase.Mode.DISABLED);

        btn_add_new_chasse = (FloatingActionButton) rootView.findViewById(R.id.btn_add_new_chasse);
        currentUserId = PreferenceManager.getUserId(getActivity());
        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, which halves the memory of
        // cached hunt photos; the empty-circle drawable covers loading, missing and failed images.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // EXACTLY scales to the target view size and RoundedBitmapDisplayer(90) rounds the corners
        // with a radius of 90 pixels; any load problem falls back to avatar_circle.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle)
                .cacheInMemory(true)
                .displayer(new RoundedBitmapDisplayer(90))
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The adapter reads loungesList and membersList directly, so changing those lists and
        // calling notifyDataSetChanged is all that is needed to redraw.
        loungesAdapter = new AgendaLoungesAdapter(mActivity);
        lounges_listView.setAdapter(loungesAdapter);

        // Keeps this fragment instance across configuration changes, so the lists,
        // selectedPosition and the socket fields survive a rotation.
        setRetainInstance(true);
        btn_add_new_chasse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group id is put into preferences under "group_id"; only the "from" marker
                // travels as an argument to the creation screen.
                PreferenceUtils.saveInt("group_id", groupID, mActivity);
                Bundle bundle = new Bundle();
                bundle.putInt("from", NPConstants.FROM_GROUP);
                FragmentTransaction transaction = mActivity.getSupportFragmentManager()
                        .beginTransaction();
                CreateChasseFragment createchasse = new CreateChasseFragment();
                createchasse.setArguments(bundle);
                transaction.replace(R.id.content_frame, createchasse, "CreateChasseFragmentStep1");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // A refresh runs the loader with isFirstLoad false: no progress dialog, no cache read, and
        // showDetails adds the fetched rows without clearing the shown ones.
        pull_to_refresh_lounges_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (InternetConnection.isConnected(mActivity)) {
                    GetLoungesDoInBackground asymLounges = new GetLoungesDoInBackground(false);
                    asymLounges.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showAlert(R.string.network_error, false);
                }
            }
        });

        // With no arguments, isAdmin stays false, the button keeps its layout visibility and
        // nothing is loaded.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            // loadData is called from the completion callback, so groupID and mCacheFileName are
            // already set when the first request is built.
            parseArguments(1, new GetObjectListener() {
                @Override
                public void onFailed(String message) {

                }

                @Override
                public void onCompleted(String args) {
                    if (args != null) {
                        parseObject(1, args);
                    }
                    // If no group object was parsed, groupID keeps its earlier value and
                    // mCacheFileName stays empty, and loadData still runs.
                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();
                        mCacheFileName = getString(R.string.group_agenda_cache_file, groupID);
                    }
                    loadData();
                }
            });
            // Only admins see the button that opens hunt creation for this group.
            btn_add_new_chasse.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
        }

        // The header bar is drawn from groupObject; the socket listener redraws it through
        // handleInsideGroupHeaderBar when permissions change.
        setupViews(rootView, true);
        handleInsideGroupHeaderBar(rootView);
        setActiveInsideGroupBar(4);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here rather than in onCreateView so the listener is paired with the view
        // lifetime and removed in onDestroyView.
        initSocketIO();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener and, when this fragment created the socket, disconnects it.
        destroySocketIO();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(getClass().getName(), "call onResume");
        // The flags are set by other screens. A participation change or a new lounge triggers a
        // full reload; the other flags only redraw the existing rows. Because this is an else-if
        // chain, one flag is handled per resume and any others stay set for a later resume.
        if (PreferenceManager.isParticipated(mActivity) || PreferenceManager.isLoungeCreated(mActivity)) {
            PreferenceManager.setParticipated(false, mActivity);
            // refreshView goes through loadData, which also clears both of these flags.
            refreshView();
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
        }
    }

    /**
     * Redraws from the current loungesList without any network request; it is used when only
     * fields of existing MesLounges objects have changed.
     */
    public void updateView() {
        if (loungesAdapter != null) {
            loungesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Multiplies by the screen density and rounds; for example 8 at density 2.0 gives 16, and 3 at
     * density 1.5 gives 4.5, which rounds to 5.
     */
    private int dpToPx(int dp) {
        float density = mActivity.getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    /**
     * Public entry point for a full reload, which shows the cache first and then the server's
     * list.
     */
    public void refreshView() {
        loadData();
    }

    /**
     * Offline only shows a toast; the task still runs so the cached rows can be shown, and it
     * skips the server request by itself.
     */
    private void loadData() {
        if (!InternetConnection.isConnected(mActivity)) {
            showToastNoNetwork();
        }
        /* Reset flags */
        PreferenceManager.setParticipated(false, mActivity);
        // Cleared here as well as in onResume so a reload started from elsewhere does not cause a
        // second reload on the next resume.
        PreferenceManager.setLoungeCreated(false, mActivity);

        /* Load data */
        GetLoungesDoInBackground asymLounges = new GetLoungesDoInBackground(true);
        // true marks a first load: progress dialog, cache read, and loungesList replaced rather
        // than added to.
        asymLounges.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void showMurTab() {
        // If the wall fragment is already in the manager, going back returns to it instead of
        // pushing a second copy.
        GroupMurFragment fragmentById = (GroupMurFragment) mActivity
                .getSupportFragmentManager()
                .findFragmentByTag("GroupMurFragment");
        if (fragmentById != null) {
            onBackPress();
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("groupID", groupID);
            // The wall receives the same groupID, isAdmin and groupObject arguments that this tab
            // received.
            bundle.putString("from", "GroupChatFragment");
            bundle.putBoolean("isAdmin", isAdmin);
            bundle.putParcelable("groupObject", groupObject);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                    .beginTransaction();
            GroupMurFragment groupMur = new GroupMurFragment();
            groupMur.setArguments(bundle);
            transaction.replace(R.id.content_frame, groupMur, "GroupMurFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    protected void showCarteTab() {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupSettings");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);
        // An existing map fragment has its map cleared before a new GroupMapFragment replaces the
        // content frame.
        GroupMapFragment fragment = (GroupMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
        if (fragment != null) {
            fragment.clearMapInstance();
        }
        FragmentTransaction transaction = mActivity.getSupportFragmentManager()
                .beginTransaction();
        GroupMapFragment groupmap = new GroupMapFragment();
        groupmap.setArguments(bundle);
        transaction.replace(R.id.content_frame, groupmap, "GroupMapFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void showInsideGroupSetting() {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);
        // TotalMyGroup is passed only to the settings screen.
        bundle.putInt("TotalGroup", TotalMyGroup);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager()
                .beginTransaction();
        GroupSettings GroupSettings = new GroupSettings();
        GroupSettings.setArguments(bundle);
        transaction.replace(R.id.content_frame, GroupSettings, "GroupSettings");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Wraps the coordinates in a Publications object, which is what ViewMapFragment.createInstance
     * takes; the strings are passed through unchanged.
     */
    private void openOnMap(String latitude, String longtitude) {
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in,
                R.anim.slide_out);
        Publications publications = new Publications();
        publications.setLati(latitude);
        publications.setLongi(longtitude);
        ViewMapFragment viewmapFragment = ViewMapFragment.createInstance(publications, NPConstants.FROM_GROUP);
        transaction.addToBackStack(null);
        transaction.replace(R.id.content_frame, viewmapFragment, "ViewMapFragment")
                .commit();
    }

    /**
     * A subscriber access of 3 is the creator case in the adapter, and only that case opens the
     * wall with admin rights.
     */
    protected void enterMurChasse(MesLounges lounges) {

        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", lounges.getLoungeId());
        bundle.putString("from", "MesChasse");
        bundle.putBoolean("isAdmin", lounges.getSubscriberAccess() == 3);
        bundle.putParcelable("chasseObject", lounges);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager()
                .beginTransaction();
        ChasseMurFragment chasseMur = new ChasseMurFragment();
        chasseMur.setArguments(bundle);
        transaction.replace(R.id.content_frame, chasseMur, "ChasseMurFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Builds the same arguments as enterMurChasse, including the lounge itself, but opens the
     * creation screen with them.
     */
    protected void editChasse(MesLounges lounges) {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", lounges.getLoungeId());
        bundle.putString("from", "MesChasse");
        bundle.putBoolean("isAdmin", lounges.getSubscriberAccess() == 3);
        bundle.putParcelable("chasseObject", lounges);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager()
                .beginTransaction();
        CreateChasseFragment createchasse = new CreateChasseFragment();
        createchasse.setArguments(bundle);
        transaction.replace(R.id.content_frame, createchasse, "CreateChasseFragmentStep1");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void showGroupChat() {
        // The base class handler runs first, then the chat fragment replaces the content frame
        // with the group arguments.
        super.showGroupChat();
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager()
                .beginTransaction();
        GroupChatFragment groupChat = new GroupChatFragment();
        groupChat.setArguments(bundle);
        transaction.replace(R.id.content_frame, groupChat, "GroupChatFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * List adapter over loungesList. Each row shows one hunt with a join button whose text and tag
     * come from the subscriber access, plus a participant panel that only the row at
     * selectedPosition shows.
     */
    public class AgendaLoungesAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;

        public AgendaLoungesAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Reads the live size of loungesList, so the list must be changed on the UI thread and
            // followed by notifyDataSetChanged.
            return loungesList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the index, not the MesLounges object; getView reads loungesList itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view,
                            final ViewGroup parent) {

            View rowView = view;
            final ViewHolder viewHolder;
            // A new row gets a ViewHolder stored in its tag; a recycled row reuses it, so every
            // field set below has to be set again for the current item.
            if (view == null) {
                rowView = inflater.inflate(R.layout.group_agenda_listitem, null);
                viewHolder = new ViewHolder();
                viewHolder.chassename_tv = (TextView) rowView.findViewById(R.id.chassename_tv);
                viewHolder.share_tv = (TextView) rowView.findViewById(R.id.share_tv);
                viewHolder.members_tv = (TextView) rowView.findViewById(R.id.members_tv);
                viewHolder.desc_tv = (TextView) rowView.findViewById(R.id.desc_tv);

                viewHolder.meet_date_title_tv = (TextView) rowView.findViewById(R.id.meet_date_title_tv);
                viewHolder.fin_date_title_tv = (TextView) rowView.findViewById(R.id.fin_date_title_tv);
                viewHolder.location_title_tv = (TextView) rowView.findViewById(R.id.location_title_tv);

                viewHolder.meet_date_tv = (TextView) rowView.findViewById(R.id.meet_date_tv);
                viewHolder.fin_date_tv = (TextView) rowView.findViewById(R.id.fin_date_tv);
                viewHolder.map_tv = (TextView) rowView.findViewById(R.id.map_tv);
                viewHolder.map_layout = (LinearLayout) rowView.findViewById(R.id.map_layout);

                viewHolder.participant_tv = (TextView) rowView.findViewById(R.id.participant_tv);
                viewHolder.rejoin_tv = (TextView) rowView.findViewById(R.id.rejoin_tv);

                viewHolder.profile_image = (ImageView) rowView.findViewById(R.id.profile_image);
                viewHolder.join_icon = (ImageView) rowView.findViewById(R.id.join_icon);
                viewHolder.members_layout = (LinearLayout) rowView.findViewById(R.id.members_layout);

                viewHolder.join_lounge_layout = (RelativeLayout) rowView.findViewById(R.id.join_lounge_layout);
                viewHolder.participant_layout = (RelativeLayout) rowView.findViewById(R.id.participant_layout);
                viewHolder.dynamic_layout = (RelativeLayout) rowView.findViewById(R.id.dynamic_layout);

                viewHolder.members_dynamicview = (LinearLayout) rowView.findViewById(R.id.members_dynamicview);
                viewHolder.map_layout = (LinearLayout) rowView.findViewById(R.id.map_layout);

                // Typefaces are set once, when the row is inflated, because they do not depend on
                // the item.
                viewHolder.chassename_tv.setTypeface(helevita_bold);
                viewHolder.meet_date_title_tv.setTypeface(helevita_bold);
                viewHolder.fin_date_title_tv.setTypeface(helevita_bold);
                viewHolder.location_title_tv.setTypeface(helevita_bold);
                viewHolder.map_tv.setTypeface(helevita_regular);
                viewHolder.share_tv.setTypeface(helevita_regular);
                viewHolder.desc_tv.setTypeface(helevita_regular);
                viewHolder.participant_tv.setTypeface(helevita_bold);
                viewHolder.rejoin_tv.setTypeface(helevita_bold);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            // Final so the click listeners created below act on this position's lounge; they are
            // set again on every call, so a recycled row never keeps an old item.
            final MesLounges lounges = loungesList.get(position);

            String loungeName = lounges.getLoungeName();
            String description = lounges.getDescription();
            String lounge_image = lounges.getPhoto();

            // The tag set on rejoin_tv drives the join click handler: "post lounge" asks to accept
            // the invitation, "true" opens the wall, "false" sends a join request, and "no action"
            // matches no branch.
            if (lounges.isConnected()) {
                if (lounges.getSubscriberAccess() == 0) { /* invitation to validate */
                    viewHolder.join_lounge_layout.setBackgroundResource(R.drawable.btn_blue_bg);
                    viewHolder.rejoin_tv
                            .setTextColor(Color.parseColor("#f3f3f3"));
                    viewHolder.rejoin_tv.setText(getString(R.string.tous_access_0_text));
                    viewHolder.rejoin_tv.setTag("post lounge");
                } else if (lounges.getSubscriberAccess() == 1) { /* semi prive */
                    viewHolder.join_lounge_layout.setBackgroundResource(R.drawable.gray_btn_bg);
                    viewHolder.rejoin_tv.setText(getString(R.string.tous_access_1_text));
                    viewHolder.rejoin_tv
                            .setTextColor(Color.parseColor("#787c7e"));
                    viewHolder.rejoin_tv.setTag("no action");
                } else if (lounges.getSubscriberAccess() == 2) { /* join (lounges) */
                    viewHolder.join_lounge_layout.setBackgroundResource(R.drawable.btn_blue_bg);
                    viewHolder.rejoin_tv
                            .setTextColor(Color.parseColor("#f3f3f3"));
                    viewHolder.rejoin_tv.setText(getString(R.string.joined));
                    viewHolder.rejoin_tv.setTag("true");
                } else if (lounges.getSubscriberAccess() == 3) { /* creator */
                    viewHolder.join_lounge_layout.setBackgroundResource(R.drawable.btn_blue_bg);
                    viewHolder.rejoin_tv.setTextColor(Color.parseColor("#f3f3f3"));
                    viewHolder.rejoin_tv.setText(getString(R.string.joined));
                    viewHolder.rejoin_tv.setTag("true");
                }
            } else { /* participer */
                // A user who is not connected to the lounge gets the rejoindre button tagged
                // "false", which sends a join request.
                viewHolder.join_lounge_layout.setBackgroundResource(R.drawable.btn_blue_bg);
                viewHolder.rejoin_tv
                        .setTextColor(Color.parseColor("#f3f3f3"));
                viewHolder.rejoin_tv.setText(getString(R.string.rejoindre));
                viewHolder.rejoin_tv.setTag("false");
            }

            if (loungeName != null) {
                // Names that are empty or the literal text "null" are not written, so the view
                // keeps whatever text it already had.
                if (!loungeName.equals("null") && !(loungeName.length() <= 0))
                    viewHolder.chassename_tv.setText(loungeName);
            } else
                viewHolder.chassename_tv.setText("");

            if (description != null)
                viewHolder.desc_tv.setText(description);
            else
                viewHolder.desc_tv.setText("");

            // A meeting address is preferred. Without one, the raw coordinates are shown as text,
            // for example lat "45.1" and lon "5.7" give "Lat. 45.1 Long. 5.7". With neither, the
            // map line is hidden. Both shown cases open the map from the latitude and longitude,
            // not from the address.
            if (!TextUtils.isEmpty(lounges.getMeetingAddress()) && !lounges.getMeetingAddress().equals("null")) {
                viewHolder.map_layout.setVisibility(View.VISIBLE);
                viewHolder.map_tv.setText(lounges.getMeetingAddress());
                viewHolder.map_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon());
                    }
                });

            } else if (!TextUtils.isEmpty(lounges.getMeetingLon()) && !TextUtils.isEmpty(lounges.getMeetingLat())) {
                // This branch needs both coordinates to be non-empty; having only one of them
                // falls through to hiding the map line.
                viewHolder.map_layout.setVisibility(View.VISIBLE);
                viewHolder.map_tv.setText("Lat. " + lounges.getMeetingLat() + " Long. " + lounges.getMeetingLon());
                viewHolder.map_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon());
                    }
                });

            } else {
                viewHolder.map_layout.setVisibility(View.GONE);
            }

            // Access 0, 1 and 2 select the private, semi-private and public labels; any other
            // value leaves the label as it was.
            if (lounges.getAccess() == 0)
                viewHolder.share_tv.setText(getString(R.string.mes_private));
            else if (lounges.getAccess() == 1)
                viewHolder.share_tv.setText(getString(R.string.mes_semi_private));
            else if (lounges.getAccess() == 2)
                viewHolder.share_tv.setText(getString(R.string.mes_public));

            // The photo value is a path appended to the base image URL; empty and literal "null"
            // values start no load.
            if (!TextUtils.isEmpty(lounge_image) && !lounge_image.equals("null"))
                imageLoader.displayImage(BaseWebService.getBaseImageUrl()
                        + lounge_image, viewHolder.profile_image, options);

            // The margin dimension is already in pixels and is multiplied by density again; a 16
            // px dimension at density 2.0 gives 32 px of bottom padding.
            rowView.setPadding(0, 0, 0,
                    (dpToPx(getResources().getDimensionPixelSize(R.dimen.margin))));

            // Both dates are parsed with DateUtils.sdf_input and shown with sdf_output. They share
            // one try block, so an end date that fails to parse also skips the meeting date, and
            // the error is only logged.
            try {
                String date = lounges.getEndDate();
                if ((date != null) && (date.length() != 0)) {
                    if ((date != null) && !(date.equals("null"))) {
                        Date date1 = DateUtils.sdf_input.parse(date);
                        String formattedDate = DateUtils.sdf_output.format(date1);
                        viewHolder.fin_date_tv.setText(formattedDate);
                    }
                }

                date = lounges.getMeetingDate();
                if ((date != null) && (date.length() != 0)) {
                    if ((date != null) && !(date.equals("null"))) {
                        Date date1 = DateUtils.sdf_input.parse(date);
                        String formattedDate = DateUtils.sdf_output.format(date1);
                        viewHolder.meet_date_tv.setText(formattedDate);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }


            /* Dynamic view */

            if (position == selectedPosition) {
                // Only the selected row shows the panel. Its member views are rebuilt from
                // membersList on every redraw, and removeAllViews stops a recycled row from
                // keeping the entries of another lounge.
                viewHolder.dynamic_layout.setVisibility(View.VISIBLE);
                viewHolder.members_dynamicview.removeAllViews();
                Logger.i(TAG, "Members size:" + membersList.size());
                for (int i = 0; i < membersList.size(); i++) {
                    View v1;
                    ImageView user_profile_image;
                    TextView user_tv;
                    ImageView add_icon;
                    RelativeLayout ajouter_layout;
                    // Inflated with the ListView as parent only for layout parameters (attach is
                    // false); the view is then added to the panel by hand.
                    v1 = inflater.inflate(R.layout.members_list_item, parent, false);
                    user_profile_image = (ImageView) v1.findViewById(R.id.user_profile_image);
                    ProgressBar mprogressBar = (ProgressBar) v1.findViewById(R.id.progressBar);
                    user_tv = (TextView) v1.findViewById(R.id.user_tv);
                    ajouter_layout = (RelativeLayout) v1.findViewById(R.id.ajouter_layout);
                    add_icon = (ImageView) v1.findViewById(R.id.add_icon);

                    user_tv.setTypeface(helevita_bold);
                    user_tv.setText(membersList.get(i).getUserFullName());
                    user_tv.setTextColor(mActivity.getResources().getColor(R.color.chasse_actionbar));
                    add_icon.setImageResource(R.drawable.chasse_ic_add_friend);

                    // The avatar URL is the base image URL followed by the member's photo path.
                    String profileimage = BaseWebService.getBaseImageUrl() + membersList.get(i).getUserPhoto();
                    mprogressBar.setVisibility(View.GONE);
                    if ((profileimage.length() != 0) && (profileimage != null) && !profileimage.equals("null"))
                        imageLoader.displayImage(profileimage, user_profile_image, avatarOptions);
                    // The add-friend button is hidden first and shown only for members who are
                    // neither the current user nor already friends, because this view is built
                    // fresh each time.
                    ajouter_layout.setVisibility(View.GONE);
                    if (!membersList.get(i).getUserId().equalsIgnoreCase(currentUserId)) {
                        if (!membersList.get(i).isFriend()) {
                            ajouter_layout.setVisibility(View.VISIBLE);
                        }
                    }

                    final int pos = i;
                    // pos is a copy of the loop index so each listener keeps its own member; the
                    // friend check is repeated at click time because the member may have become a
                    // friend since this view was built.
                    ajouter_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (membersList.get(pos).isFriend())
                                return;
                            if (InternetConnection.isConnected(getActivity())) {
                                AddFriendDoInBackground alf = new AddFriendDoInBackground(
                                        membersList.get(pos).getUserId(), membersList.get(pos));
                                alf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                showToastNoNetwork();
                            }
                        }
                    });
                    viewHolder.members_dynamicview.addView(v1);
                }
            } else {
                viewHolder.dynamic_layout.setVisibility(View.GONE);
            }

            // A tap on an open panel only hides it. A tap on a closed one records this position
            // and loads the lounge's members; the panel appears when GetMembersDoInBackground
            // redraws the list.
            viewHolder.participant_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (viewHolder.dynamic_layout.isShown()) {
                        viewHolder.dynamic_layout.setVisibility(View.GONE);
                    } else {
                        selectedPosition = position;
                        if (InternetConnection.isConnected(getActivity())) {
                            GetMembersDoInBackground GMDIB = new GetMembersDoInBackground(
                                    lounges.getLoungeId());
                            GMDIB.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showToastNoNetwork();
                        }
                    }
                }
            });

            // Dispatches on the tag written above, so the button's action always matches the text
            // it currently shows.
            viewHolder.join_lounge_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (viewHolder.rejoin_tv.getTag().equals("false")) {
                        if (InternetConnection.isConnected(mActivity)) {
                            AskToJoinLoungeAsyncTask jl = new AskToJoinLoungeAsyncTask(lounges);
                            jl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showToastNoNetwork();
                        }
                    } else if (viewHolder.rejoin_tv.getTag().equals("true")) {
                        enterMurChasse(lounges);
                    } else if (viewHolder.rejoin_tv.getTag().equals("post lounge")) {
                        // An invitation must be confirmed in a dialog first; accepting it sends
                        // the PUT in ValidateInvitationToLounge and declining does nothing.
                        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                        alert.setTitle(getResources().getString(R.string.app_name));
                        alert.setMessage(getString(R.string.a_valider_alert_text, lounges.getLoungeName()));
                        alert.setCancelable(true);
                        alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (InternetConnection.isConnected(mActivity)) {
                                    ValidateInvitationToLounge asyc = new ValidateInvitationToLounge(lounges);
                                    asyc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    showToastNoNetwork();
                                }
                            }
                        });
                        alert.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    }

                }
            });
            return rowView;
        }

        class ViewHolder {
            TextView chassename_tv;
            TextView share_tv;
            TextView members_tv;
            TextView desc_tv;

            TextView meet_date_title_tv;
            TextView fin_date_title_tv;
            TextView location_title_tv;

            TextView meet_date_tv;
            TextView fin_date_tv;
            TextView map_tv;
            LinearLayout map_layout;

            TextView participant_tv;
            TextView rejoin_tv;

            ImageView profile_image;
            ImageView join_icon;
            LinearLayout members_layout;

            RelativeLayout join_lounge_layout;
            RelativeLayout participant_layout;
            RelativeLayout dynamic_layout;

            LinearLayout members_dynamicview;
        }
    }


    /**
     * Loads the group's hunts. On a first load it shows the cached JSON through publishProgress
     * and then fetches v2/groups/{groupID}; onPostExecute shows whatever rows ended up in
     * tempLoungesList.
     */
    private class GetLoungesDoInBackground extends AsyncTask<Void, Void, Void> {
        /**
         * response holds the current request's result and is also what parseData reads;
         * loginResponse holds the result of a login attempted after a 401.
         */
        private WebResponse response, loginResponse;
        private Intent intent;
        private boolean isFirstLoad = true;
        /**
         * Set to false in onPreExecute when offline, which makes getWebserviceDetails stop after
         * the cache step.
         */
        private boolean isLoadFromServer = true;

        public GetLoungesDoInBackground(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
        }

        @Override
        protected void onPreExecute() {
            // Only a first load shows the progress dialog and hides the no-data text; a refresh
            // shows nothing until it completes.
            if (isFirstLoad) {
                showProgressDialog(true);
                tv_no_data.setVisibility(View.GONE);
            }
            if (!InternetConnection.isConnected(mActivity)) {
                isLoadFromServer = false;
            }
            // Rows left over from an earlier run are dropped so showDetails cannot add them again.
            if (tempLoungesList.size() != 0) {
                tempLoungesList.clear();
            }
            // Code 400 is the default, so a run that never gets a response (for example, one that
            // stops after the cache step) still reads as not successful in later checks.
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is hidden even when the fragment is no longer added; the UI update itself
            // is skipped then.
            showProgressDialog(false);
            if (isAdded()) {
                showDetails();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (isAdded()) {
                // the cached rows: the server's may be put in tempLoungesList while these are shown
                ArrayList<MesLounges> cachedRows = tempLoungesList;
                // On a first load this replaces loungesList with the cached rows, and the dialog
                // is closed early once there is something to show.
                showDetails();
                if (loungesList.size() > 0)
                    showProgressDialog(false);

                // Emptying the cached rows here stops onPostExecute from showing them a second
                // time. Offline with 3 cached hunts: 3 rows appear, the list is emptied, and
                // onPostExecute finds it empty but loungesList holds 3, so the no-data text stays
                // hidden.
                cachedRows.clear();
            }
        }

        /**
         * Runs on the worker thread. It reads the cache, calls the server, and on a 401 logs in
         * again and calls itself, which repeats the request with the new session.
         */
        public void getWebserviceDetails() {
            try {
                String URL;
                if (isFirstLoad) {
                    // The cache is consulted only on a first load. Empty or missing content shows
                    // nothing early, and the server reply alone decides the rows.
                    response.content = loadCommonJsonFile(mCacheFileName);
                    if (!TextUtils.isEmpty(response.content)) {
                        response.code = 200;
                        parseData(tempLoungesList);
                        publishProgress();
                    }
                }
                // Offline stops here, leaving only the cached rows, which onProgressUpdate has
                // already shown.
                if (!isLoadFromServer) {
                    return;
                }
                URL = "v2/groups/" + groupID;
                // The server reply replaces response, so from here on parseData reads the server's
                // JSON instead of the cache content.
                response = BaseWebService.getInstance().get(URL);

                if (response.code == 200) {
                    if (!TextUtils.isEmpty(response.content)) {
                        // read into a list of their own, then put in place: the cached rows may still be being shown
                        // (onProgressUpdate), and that clears the list it shows
                        ArrayList<MesLounges> serverRows = new ArrayList<MesLounges>();
                        // The new list is only placed in the field after it is fully parsed, so
                        // onPostExecute sees either the old list object or a complete new one.
                        parseData(serverRows);
                        tempLoungesList = serverRows;

                        // Only a first load rewrites the cache file, and it stores the raw JSON
                        // that parseData read.
                        if (isLoadFromServer && isFirstLoad) {
                            writeCommonJsonfile(mCacheFileName, response.content);
                        }
                    }
                } else if (response.code == 401) {
                    // Without saved credentials, a 401 clears the session id and signs out on the
                    // UI thread; no retry is made.
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              mActivity.deConnect();
                            }
                        });
                    } else {
                        // Logs in again with whichever method was used before, Facebook id or
                        // email and password, sending the device token and name; this call uses no
                        // session.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            URL = getString(
                                    R.string.getUserFacebookLoginAction_url)
                                    + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity)
                                    + "&device="
                                    + getString(R.string.android)
                                    + "&identifier="
                                    + PreferenceManager
                                    .getDeviceToken(mActivity)
                                    + "&authorized=1"
                                    + "&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(URL);
                        } else {
                            // Both the user name and the password are URL-encoded here so
                            // characters such as & or + cannot break the query.
                            URL = getString(R.string.login_url)
                                    + "email="
                                    + URLEncoder.encode(PreferenceManager
                                    .getLoginUserName(mActivity), "UTF-8")
                                    + "&password="
                                    + URLEncoder.encode(PreferenceManager
                                    .getLoginPassword(mActivity), "UTF-8")
                                    + "&device="
                                    + getString(R.string.android)
                                    + "&identifier="
                                    + PreferenceManager
                                    .getDeviceToken(mActivity)
                                    + "&authorized=1"
                                    + "&name="
                                    + PreferenceManager
                                    .getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(URL);
                        }

                        // A maintenance reply closes this activity and starts MaintenanceActivity
                        // as the only task in a new stack.
                        if (loginResponse.code == 503) {
                            mActivity.finish();
                            intent = new Intent(mActivity,
                                    MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                // Saves the fresh profile data and runs the whole request again;
                                // each further 401 leads to another login attempt.
                                getWebserviceDetails();
                            }
                        } else if (loginResponse.code == 401
                                || loginResponse.code == 403
                                || loginResponse.code == 404) {
                            // The saved credentials were rejected, so the session is cleared and
                            // the user is signed out.
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // Any other login reply is shown as a toast containing the server's
                            // content.
                            showToast(loginResponse.content);
                        }
                    }
                } else if (response.code == 503) {
                    mActivity.finish();
                    intent = new Intent(mActivity,
                            MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else if (response.code == 1000) {
                    // Code 1000 is shown as a toast with its content; other codes end the run with
                    // no message.
                    showToast(response.content);
                }

            } catch (Exception e) {
                // Parse and network errors are only logged; showDetails then works with whatever
                // tempLoungesList holds.
                Logger.e(TAG, "Exception", e);
            }
        }

        /**
         * Appends to the given list one MesLounges per parsable entry of group.hunts in
         * response.content. A missing group or hunts key adds nothing, entries that parse to null
         * are skipped, and malformed JSON throws to the caller.
         */
        private void parseData(ArrayList<MesLounges> rows) throws JSONException {
            JSONObject mainObj = new JSONObject(response.content);
            if (mainObj.has("group")) {
                JSONObject groupObj = mainObj.getJSONObject("group");
                if (groupObj.has("hunts")) {
                    JSONArray jsonArray = groupObj.getJSONArray("hunts");
                    /* hunts = chasses */
                    for (int i = 0; i < jsonArray.length(); i++) {
                        MesLounges lounges = DataParseUtils.parseHuntAgenda(jsonArray.getJSONObject(i));
                        if (lounges != null) {
                            rows.add(lounges);
                        }
                    }
                }
            }
        }

        /**
         * Runs on the UI thread. Rows in tempLoungesList replace the shown ones on a first load
         * and are added to them on a refresh. An empty result shows the no-data text only when it
         * is a first load and nothing is already shown.
         */
        public void showDetails() {
            if (tempLoungesList != null && tempLoungesList.size() > 0) {
                tv_no_data.setVisibility(View.GONE);
                pull_to_refresh_lounges_lv.setVisibility(View.VISIBLE);
                if (isFirstLoad) {
                    loungesList.clear();
                }
                loungesList.addAll(tempLoungesList);
                loungesAdapter.notifyDataSetChanged();
                if (isFirstLoad) {
                    // Scrolls back to the top after a first load so the new data starts at its
                    // first row.
                    lounges_listView.setSelectionAfterHeaderView();
                }
            } else {
                if (isFirstLoad && loungesList.size() == 0) {
                    tv_no_data.setVisibility(View.VISIBLE);
                    pull_to_refresh_lounges_lv.setVisibility(View.GONE);
                }
            }
            // Called in every case so a pull refresh cannot stay stuck in its refreshing state.
            pull_to_refresh_lounges_lv.onRefreshComplete();
        }
    }

    /**
     * Fetches a lounge's participants into membersList for the expanded row and redraws the list
     * when the request succeeds.
     */
    public class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {
        private JSONObject jsonObj, jsonobj;
        private WebResponse response, loginResponse;
        private Intent intent;
        int loungeID = 0;

        public GetMembersDoInBackground(int loungeID) {
            this.loungeID = loungeID;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            // Clearing before the request means the open panel shows no one until the new list
            // arrives.
            membersList.clear();
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);

            }
        }

        public void getWebserviceDetails() {
            try {
                String URL;
                // Requests lounges/{loungeID}/subscribers/friend?all=1 using the string resources
                // for the path parts.
                URL = getString(R.string.lounges_url)
                        + "/"
                        + loungeID
                        + "/" + getString(R.string.subscribers_url)
                        + "/friend?all=1";
                response = BaseWebService.getInstance().get(URL);

                if (response.code == 200) {

                    // Each subscriber entry is parsed into a TousLesMembers; a missing subscribers
                    // array throws and is caught below, which leaves the list empty.
                    jsonobj = new JSONObject(response.content);

                    JSONArray jsonArray = jsonobj.getJSONArray("subscribers");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        TousLesMembers members = DataParseUtils.parseTousLesMember(jsonObject);
                        if (members != null) {
                            membersList.add(members);
                        }
                    }

                } else if (response.code == 401) {
                    // Same 401 handling as the agenda loader: sign out without saved credentials,
                    // otherwise log in again and repeat. Here only the user name is URL-encoded.
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              mActivity.deConnect();
                            }
                        });
                    } else {
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            URL = getString(
                                    R.string.getUserFacebookLoginAction_url)
                                    + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity)
                                    + "&device="
                                    + getString(R.string.android)
                                    + "&identifier="
                                    + PreferenceManager
                                    .getDeviceToken(mActivity)
                                    + "&authorized=1"
                                    + "&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(URL);
                        } else {
                            URL = getString(R.string.login_url)
                                    + "email="
                                    + URLEncoder.encode(PreferenceManager
                                    .getLoginUserName(mActivity), "UTF-8")
                                    + "&password="
                                    + PreferenceManager
                                    .getLoginPassword(mActivity)
                                    + "&device="
                                    + getString(R.string.android)
                                    + "&identifier="
                                    + PreferenceManager
                                    .getDeviceToken(mActivity)
                                    + "&authorized=1"
                                    + "&name="
                                    + PreferenceManager
                                    .getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(URL);
                        }

                        if (loginResponse.code == 503) {
                            mActivity.finish();
                            intent = new Intent(mActivity,
                                    MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                // On a successful login the request repeats, and it refills
                                // membersList from the new reply.
                                getWebserviceDetails();
                            }
                        } else if (loginResponse.code == 401
                                || loginResponse.code == 403
                                || loginResponse.code == 404) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            showToast(loginResponse.content);
                        }
                    }
                } else if (response.code == 503) {
                    mActivity.finish();
                    intent = new Intent(mActivity,
                            MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else if (response.code == 1000) {
                    showToast(response.content);
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * Redraws only when the last reply was 200, which rebuilds the selected row's panel from
         * membersList.
         */
        public void showDetails() {
            if (response.code == 200) {
                loungesAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends the current user's request to join a lounge and, on success, updates that MesLounges
     * in place so its row changes without a reload.
     */
    public class AskToJoinLoungeAsyncTask extends AsyncTask<Void, Void, Void> {
        private JSONObject jsonObj;
        private WebResponse response, loginResponse;
        private Intent intent;
        private MesLounges lounges;

        public AskToJoinLoungeAsyncTask(MesLounges lounges) {
            this.lounges = lounges;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                // The path is lounges/{current user id}/join/{lounge id}, with no request body.
                String URL = getString(R.string.lounges_url) + "/" + PreferenceManager.getUserId(mActivity) + "/"
                        + getString(R.string.join_url) + "/" + lounges.getLoungeId();
                response = BaseWebService.getInstance().post(URL, null);
                // A 200 needs no work on the worker thread; the row update happens in
                // runPostExecute on the UI thread.
                if (response.code == 200) {
                    // success is handled in runPostExecute
                } else if (response.code == 401) {
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              mActivity.deConnect();
                            }
                        });
                    } else {
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            URL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(URL);
                        } else {
                            URL = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(URL);
                        }

                        if (loginResponse.code == 503) {
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                getWebserviceDetails();
                            }
                        } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            showToast(loginResponse.content);
                        }
                    }
                } else if (response.code == 503) {
                    mActivity.finish();
                    intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    // Any reply other than 200, 401 or 503 is shown as a toast containing the
                    // server's content.
                    showToast(response.content);
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * For a 200 reply, a semi-private lounge the user was not connected to becomes subscriber
         * access 1 (the grey "no action" button). Every other case becomes access 2 (the "joined"
         * button, which opens the wall).
         */
        public void runPostExecute() {
            try {
                if (response.code == 200) { // new subscriber
                    if (!lounges.isConnected()
                            && lounges.getAccess() == 1 /* semi prive */) {

                        lounges.setSubscriberAccess(1);
                        lounges.setConnected(true);

                    } else {
                        lounges.setSubscriberAccess(2); /* join */
                        lounges.setConnected(true);
                    }

                    // Redraw right after the object changes so the button matches the new access
                    // before the alert is shown.
                    loungesAdapter.notifyDataSetChanged();

                    // A semi-private join only gets the pending notice; any other access shows the
                    // joined alert and sets the flag that makes onResume reload the agenda.
                    if (lounges.getAccess() == 1) { // semi prive
                        CommonMethods.showAlertMessage(mActivity, R.string.join_alert_semi_prive_title, R.string.join_alert_semi_prive, false);
                    } else {
                        CommonMethods.showAlertMessage(mActivity, getString(R.string.joined_alert_title),
                                getString(R.string.joined_alert_text, lounges.getLoungeName()), false);
                        PreferenceManager.setLoungeCreated(true, mActivity);
                    }

                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    /**
     * Accepts a pending invitation with a PUT and, on success, turns the row into a joined row.
     */
    private class ValidateInvitationToLounge extends
            AsyncTask<Void, Void, Void> {
        private MesLounges lounges;
        private JSONObject jsonObj;
        private WebResponse response, loginResponse;
        private Intent intent;

        public ValidateInvitationToLounge(MesLounges lounges) {
            this.lounges = lounges;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                // The progress dialog is closed before the row update here, the reverse of the
                // join task; neither depends on the other.
                showProgressDialog(false);
                runPostExecute();
            }
        }

        public void getWebserviceDetails() {
            try {
                // The path is lounges/{lounge id}/users/{current user id}/ followed by the
                // join_url1 resource, with no request body.
                String URL = getString(R.string.lounges_url) + "/"
                        + lounges.getLoungeId() + "/"
                        + getString(R.string.users_url) + "/"
                        + PreferenceManager.getUserId(mActivity) + "/"
                        + getString(R.string.join_url1);
                response = BaseWebService.getInstance().put(URL, null);

                if (response.code == 200) {
                    // success is handled in runPostExecute
                } else if (response.code == 401) {
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              mActivity.deConnect();
                            }
                        });
                    } else {
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            URL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(URL);
                        } else {
                            URL = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(URL);
                        }

                        if (loginResponse.code == 503) {
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                getWebserviceDetails();
                            }
                        } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            showToast(loginResponse.content);
                        }
                    }
                } else if (response.code == 503) {
                    mActivity.finish();
                    intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    showToast(response.content);
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        private void runPostExecute() {
            if (response.code == 200) {
                // Access 2 gives the "joined" button tagged "true", so the next tap opens the
                // wall; the flag makes the next resume reload the agenda.
                lounges.setSubscriberAccess(2);
                loungesAdapter.notifyDataSetChanged();
                PreferenceManager.setLoungeCreated(true, mActivity);
            }
        }
    }

    /**
     * Sends a friend request to one participant and, once the user confirms the success dialog,
     * marks that member as a friend.
     */
    public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {
        private JSONObject jsonObj, jsonobj;
        private WebResponse response, loginResponse;
        private Intent intent;
        String userID = "";
        TousLesMembers members;

        public AddFriendDoInBackground(String userID, TousLesMembers members) {
            this.userID = userID;
            this.members = members;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);

            }
        }

        public void getWebserviceDetails() {
            try {
                String URL;
                // The path is users/{target user id}/friendship/ask.
                URL = getString(R.string.users_url) + "/"
                        + userID + "/"
                        + getString(R.string.friendship_url)
                        + "/" + getString(R.string.ask_url);
                jsonObj = new JSONObject();
                // The body is a JSON object whose only field is "type" with the string "1".
                jsonObj.put("type", "1");

                response = BaseWebService.getInstance().post(URL, jsonObj.toString());
                if (response.code == 200) {
                    // success is handled in showDetails
                } else if (response.code == 401) {
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              mActivity.deConnect();
                            }
                        });
                    } else {
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            URL = getString(
                                    R.string.getUserFacebookLoginAction_url)
                                    + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity)
                                    + "&device="
                                    + getString(R.string.android)
                                    + "&identifier="
                                    + PreferenceManager
                                    .getDeviceToken(mActivity)
                                    + "&authorized=1"
                                    + "&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(URL);
                        } else {
                            URL = getString(R.string.login_url)
                                    + "email="
                                    + URLEncoder.encode(PreferenceManager
                                    .getLoginUserName(mActivity), "UTF-8")
                                    + "&password="
                                    + PreferenceManager
                                    .getLoginPassword(mActivity)
                                    + "&device="
                                    + getString(R.string.android)
                                    + "&identifier="
                                    + PreferenceManager
                                    .getDeviceToken(mActivity)
                                    + "&authorized=1"
                                    + "&name="
                                    + PreferenceManager
                                    .getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(URL);
                        }

                        if (loginResponse.code == 503) {
                            mActivity.finish();
                            intent = new Intent(mActivity,
                                    MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                getWebserviceDetails();
                            }
                        } else if (loginResponse.code == 401
                                || loginResponse.code == 403
                                || loginResponse.code == 404) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            showToast(loginResponse.content);
                        }
                    }
                } else if (response.code == 503) {
                    mActivity.finish();
                    intent = new Intent(mActivity,
                            MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    // Any reply other than 200, 401 or 503 is shown as a toast containing the
                    // server's content.
                    showToast(response.content);
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * Runs on the UI thread. Only a 200 reply shows the dialog.
         */
        public void showDetails() {
            try {
                if (response.code == 200) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                    alert.setTitle(getResources().getString(R.string.app_name));
                    alert.setMessage(getResources().getString(R.string.add_friend_alert));
                    // The dialog can be dismissed; only the OK button marks the member and
                    // redraws, so after a dismiss the add button is shown again on the next
                    // redraw.
                    alert.setCancelable(true);
                    alert.setPositiveButton(getResources().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Marking the member as a friend hides its add button when the list
                            // redraws, and the click handler skips members already marked.
                            members.setFriend(true);
                            loungesAdapter.notifyDataSetChanged();
                        }
                    });
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    ///////////socket io

    private void initSocketIO() {
        // Reuses the activity's socket when it has one. Otherwise it opens its own connection to
        // the chat URL and records that it owns it; a malformed URL leaves mSocket null and no
        // listener is registered.
        this.mSocket = mActivity.getSocketIO();
        if (mSocket == null) {
            try {
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
                // Set before connect so destroySocketIO disconnects this socket even if connecting
                // does not succeed.
                isNeedToReleaseSocket = true;
                mSocket.connect();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        if (mSocket == null) return;
        // Registered on a socket that may be shared with the activity; it must be removed with off
        // in destroySocketIO so the event no longer reaches this fragment after its view is gone.
        mSocket.on("npevent-group:change-allow", onGroupChangedEvent);
    }

    private void destroySocketIO() {
        if (mSocket == null) return;
        // A socket borrowed from the activity is left connected for the activity's other users;
        // only the listener is removed.
        if (isNeedToReleaseSocket) {
            mSocket.disconnect();
        }
        mSocket.off("npevent-group:change-allow", onGroupChangedEvent);
    }

    /**
     * Handles the group permission event: for this fragment's group, and only when the user is not
     * an admin, it copies the four allow flags into groupObject and redraws the header bar.
     */
    private Emitter.Listener onGroupChangedEvent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                // Only the first argument is used, and only when it is a JSONObject; other payload
                // types are ignored.
                Object data = args[0];
                Log.i("npevent-group:change ", data.toString());
                if (data instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) data;
                    // All five keys are read before the group id is compared, so a payload missing
                    // any of them throws and is logged below, even when it is for another group.
                    int idGroup = jsonObject.getInt("id");
                    int allowadd = jsonObject.getInt("allow_add");
                    int allowshowChat = jsonObject.getInt("allow_show_chat");
                    int allowshow = jsonObject.getInt("allow_show");
                    int allowaddChat = jsonObject.getInt("allow_add_chat");
                    if (idGroup == groupID) {
                        // An admin's header is left as it is, whatever the new permissions say.
                        if (isAdmin) return;
                        groupObject.setAllowAdd(allowadd);
                        groupObject.setAllowAddChat(allowaddChat);
                        groupObject.setAllowshow(allowshow);
                        groupObject.setAllowshowChat(allowshowChat);

                        // Socket callbacks arrive off the main thread, so the header redraw is
                        // posted to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleInsideGroupHeaderBar(rootView);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Any failure while handling an event is only printed; the listener stays
                // registered for later events.
                e.printStackTrace();
            }
        }
    };

}
