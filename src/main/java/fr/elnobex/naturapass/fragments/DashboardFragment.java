/*
 * Runs the home dashboard. It shows running and upcoming hunt lives, invitation counters, news
 * slides and publications still waiting to be sent, and it turns taps and push notifications into
 * fragment transactions on content_frame. When the view is created, it first draws the dashboard
 * JSON last stored in preferences. When online, it then starts parallel AsyncTasks that fetch
 * fresh data, write it back to preferences or a cache file, and redraw on the UI thread. The
 * background tasks fill shared fields (the invitation counters, currentliveDatas, nextliveDatas,
 * news, mediaMapList), which the display methods read afterwards. A back-stack listener added in
 * initView sets the toolbar's visibility and colour for whichever fragment comes to the front, and
 * most network tasks answer a 401 by disconnecting or by logging in again with stored credentials
 * and repeating the request.
 */
package fr.elnobex.naturapass.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Transformers.BaseTransformer;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.AdActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.AdItem;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.NewsData;
import fr.elnobex.naturapass.bean.Notifications;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.AdsLoader;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.GPSUtility;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.DeleteDeviceTokenDoInBackgrd;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.common.task.GetObservationDoInBackground;
import fr.elnobex.naturapass.common.task.SetStatsDoInBackground;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.dialogs.BaseDialog;
import fr.elnobex.naturapass.dialogs.LiveDashBoardDialog;
import fr.elnobex.naturapass.dialogs.PendingPublicationDialog;
import fr.elnobex.naturapass.dialogs.SummaryNaturaLiveDialog;
import fr.elnobex.naturapass.fragments.amis.AmisAcceptInvitationFragment;
import fr.elnobex.naturapass.fragments.amis.AmisInvitePrepareEmailFragment;
import fr.elnobex.naturapass.fragments.carte.CarteAdressFavoriteFragment;
import fr.elnobex.naturapass.fragments.carte.MapFragment;
import fr.elnobex.naturapass.fragments.carte.ShowAgendaInfoFragment;
import fr.elnobex.naturapass.fragments.carte.ValidateFavoritePlaceFragment;
import fr.elnobex.naturapass.fragments.chasses.AgendaNotificationFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseAcceptInviteFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseAdminBannirManagement;
import fr.elnobex.naturapass.fragments.chasses.ChasseDiscussionFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMembersManagement;
import fr.elnobex.naturapass.fragments.chasses.ChasseNonAdminInfoFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseSettings;
import fr.elnobex.naturapass.fragments.chasses.MesChasseFragment;
import fr.elnobex.naturapass.fragments.chasses.MesParticipateFragment;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseFragment;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseFragmentStep1;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseFragmentStep4;
import fr.elnobex.naturapass.fragments.chasses.livecarte.BaseSignalerQuoiFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.HMapDiscussionFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.HMapFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.LiveMurFragment;
import fr.elnobex.naturapass.fragments.discussion.DiscussionDetailFragment;
import fr.elnobex.naturapass.fragments.discussion.DiscussionFragment;
import fr.elnobex.naturapass.fragments.groups.GroupAcceptInviteFragment;
import fr.elnobex.naturapass.fragments.groups.GroupAgendaFragment;
import fr.elnobex.naturapass.fragments.groups.GroupChatFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMurFragment;
import fr.elnobex.naturapass.fragments.groups.MesGroupFragment;
import fr.elnobex.naturapass.fragments.mur.EditListFragment;
import fr.elnobex.naturapass.fragments.mur.InvitationFragment;
import fr.elnobex.naturapass.fragments.mur.LikesAmisFragment2;
import fr.elnobex.naturapass.fragments.mur.MurFragment;
import fr.elnobex.naturapass.fragments.mur.NotificationFragment;
import fr.elnobex.naturapass.fragments.mur.SettingAdressFragment;
import fr.elnobex.naturapass.fragments.parametres.MyProfileListFragment;
import fr.elnobex.naturapass.fragments.pubication.AjoutFavorisFragment;
import fr.elnobex.naturapass.fragments.pubication.PublicationFragment;
import fr.elnobex.naturapass.fragments.pubication.SelectDocumentFragment;
import fr.elnobex.naturapass.fragments.sentinelles.SentinelleAdFragment;
import fr.elnobex.naturapass.fragments.sentinelles.SentinelleContactFragment;
import fr.elnobex.naturapass.fragments.sentinelles.SentinelleGroupsFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshScrollView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.elnobex.naturapass.services.DashBoardFragmentCallback;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;
import fr.jaldalia.widget.LiveSliderView;
import fr.jaldalia.widget.NewsSliderView;
import fr.jaldalia.widget.NoScrollListView;
import fr.jaldalia.widget.PartnerSliderView;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends BaseFragment implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener, View.OnClickListener, DashBoardFragmentCallback {

    private final String TAG = DashboardFragment.class.getName();

    /**
     * Three carousels: partner logos, news items and the lives running now. Auto-cycling starts in
     * onResume and initSliders and stops in onPause, so no carousel turns pages while the fragment
     * is paused.
     */
    private SliderLayout mPartnerSlider, mNewsSlider, mLivesSlider;
    private NoScrollListView lvnextlives;

    /**
     * News items from the news request. GetNewsRecommendationDoInBackround swaps in a new empty
     * list in onPreExecute and fills it in the background, and displayNews shuffles it in place
     * before building slides.
     */
    private ArrayList<NewsData> news;

    /**
     * Page dots under the sliders. The news and lives dots are attached with setCustomIndicator in
     * displayNews and displayCurrentLives.
     */
    PagerIndicator partner_indicator, news_indicator, lives_indicator;

    /**
     * Module containers that the display methods show and hide; most of them are also click
     * targets routed through onClick by view id.
     */
    private RelativeLayout news_layout, partner_layout, shortcut_layout, shortcut_actions_layout, shortcut_header_rl, careful_layout,
            number_invitation_friend, number_invitation_group, number_invitation_hunt, pendingPubContainer, synchPubContainer,
            sentinelle_layout, sentinelle_ad_layout, btn_discussion, btn_my_location, btn_carte;
    private RelativeLayout rl_menu, moduleSync;
    private LinearLayout llpubSync, llgroupSync;
    private TextView tv_partners, careful_title, careful_subtitle, shortcut_title, tv_shortcut1, tv_shortcut2, tv_shortcut3, tv_shortcut4,
            tv_shortcut5, tv_shortcut6, mur_title, mur_menu_content, map_title, map_menu_content, sent_title, sent_title2, sent_content,
            sent_content2, title_news, invitation_number_friend, invitation_number_group, invitation_number_hunt, publicationPendingNumber,
            groupPendingNumber, pending_title, pending_sub, grouppending_sub, grouppending_title;
    private ImageView iv_arrow_shortcut;
    private RelativeLayout mur_layout, carte_layout, shortcut_start_live, shortcut_create_group, shortcut_publish_wall, shortcut_carto_chasse,
            shortcut_draw, shortcut_other;

    /**
     * Back-stack size seen at the previous change. The listener in initView compares the new size
     * with it: a smaller value, such as 3 then 2, means an entry was popped, and the fragment
     * brought back must be refreshed through updateFragment.
     */
    private int mStackCount = 0;
    /**
     * Pending invitation counts for friends, groups and hunts. They are zeroed before each parse
     * of dashboard JSON, set from the nbUserFriendInvitation, nbGroupInvitation and
     * nbChasseInvitation keys, and drawn by displayCarefulContent; a missing key leaves its count
     * at 0.
     */
    private int countInvitationsFriend;
    private int countInvitationsGroup;
    private int countInvitationsHunt;
    /**
     * Gate read by displayCarefulContent: while it is false, the interaction module stays hidden
     * even with pending invitations. onViewCreated sets it to true before initView draws the
     * cached data.
     */
    private boolean contentShown;

    /**
     * Handler bound to the looper of the thread that built the fragment. GetLiveHunts posts
     * timerRunnable on it, and the runnable then re-posts itself every 60000 ms.
     */
    private Handler timerHandler = new Handler();
    private LinearLayout lives_layout;
    /**
     * Push payload: the event type and the object id. onCreate restores them from saved state or
     * arguments and hands them to navigateView, which parses objectIdStr as an integer and falls
     * back to 0.
     */
    private String objectIdStr, pushType;
    private String liveId;
    private View liveLines;

    /**
     * Lounge with id 516, kept after the first successful fetch. Later taps on game_fair_layout
     * can then enter it without a new request, as long as need_to_show_game_fair is false.
     */
    private MesLounges gameFair;

    private boolean murActive = false;
    private ArrayList<FriendsList> suggestList = new ArrayList<FriendsList>();
    private boolean isOpenMultiLive = false;
    /**
     * Whether one of the user's groups is linked to a receiver. It is seeded from the
     * user_has_receiver preference in initView, overwritten by CheckHasReceiver, and decides
     * whether sentinelle_layout is shown.
     */
    private boolean isLinkedReceiver = false;
    /**
     * Last wall fragment built by getMurView, which creates a new instance on every call.
     */
    private MurFragment murFrag;
    /**
     * Minute timer shared by every GetLiveHunts run. Null means none is scheduled yet. Once
     * created it is reused, so a later run does not post a second copy that would double the 60000
     * ms cycle.
     */
    private Runnable timerRunnable = null;

    private final String cacheJsonFileName = "cachedAdJson.json";
    /**
     * Ad splash settings read by loadJsonFile from the cached JSON file. They keep the empty
     * strings, the zero delay and the false flag when the file is absent or cannot be parsed.
     */
    private String mSplashLink = "", mSplashImageUrl = "";
    private int mDelayTime = 0;
    private View rootView;
    private Notifications notification;
    private boolean mEnableAd = false;

    /**
     * One week in milliseconds: 7 * 24 * 3600 * 1000 = 604,800,000. The product is computed in int
     * before widening to long; this works because it stays under Integer.MAX_VALUE
     * (2,147,483,647).
     */
    private final long WEEK_IN_MILSECOND = 7 * 24 * 3600 * 1000;

    /**
     * True until onViewCreated runs the ad check once. It is then set to false, so a view rebuilt
     * in the same fragment instance does not advance the ad counter again.
     */
    private Boolean isPossibleToLoadAd = true;
    /**
     * Set once the first dashboard response with code 200 has been drawn.
     */
    private Boolean alreadyLoaded = false;
    private boolean showShortcut = false;
    /**
     * True while GetMediaLocal is running. It is reset in onCancelled, or in onPostExecute when
     * the fragment is still attached.
     */
    private boolean isLoading = false;
    /**
     * Observation category tree that GetMediaLocal searches to turn a pending publication's
     * category id into a readable path. With an empty tree, every path comes out as an empty
     * string.
     */
    ArrayList<Observation> observationsArborescence = new ArrayList<Observation>();
    /**
     * Publications stored on the device and still waiting to be sent, read from the sync content
     * provider. Each reload clears the list first because GetMediaLocal only appends. The same
     * list object is handed to PendingPublicationDialog and edited by deleteItem.
     */
    private ArrayList<Publications> mediaMapList = new ArrayList<Publications>();
    /**
     * Pending-publications dialog. GetMediaLocal and refreshConnectivity update it only while it
     * is showing.
     */
    private PendingPublicationDialog pendingpubDialog;
    private PullToRefreshScrollView scrollView;

    private final int DASHBOARD_VIEW = 0;
    private final int MUR_VIEW = 1;
    private final int CARTE_VIEW = 2;
    private final int SALON_VIEW = 3;
    private final int GROUP_VIEW = 4;
    private final int USER_VIEW = 5;
    private final int INVITE_VIEW = 6;
    private final int INVICATION_VIEW = 7;
    private final int CONFIG_VIEW = 8;
    private int mCurrentTag = 0;
    /**
     * Publication built from a push in navigateView. When the back stack returns to a MurFragment
     * while a comment-notification post id is stored, this publication is passed to
     * updateviewFromNotification.
     */
    private Publications notificationPost = null;

    /**
     * Packs the push data into arguments under the same keys that onCreate and onSaveInstanceState
     * use, so the values survive the fragment being recreated. All four may be null; a null
     * notification means the dashboard opens without navigating anywhere.
     */
    public static DashboardFragment getInstance(String pushType, String objectIdStr, String liveChatId, Notifications notification) {
        Bundle b = new Bundle();
        b.putString("pushType", pushType);
        b.putString("objectIdStr", objectIdStr);
        b.putString("liveId", liveChatId);
        b.putSerializable("notification", notification);

        DashboardFragment g = new DashboardFragment();
        g.setArguments(b);
        return g;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is present only on recreation and carries the four keys written by
        // onSaveInstanceState; otherwise the values come from the arguments set in getInstance.
        if (savedInstanceState != null) {
            pushType = savedInstanceState.getString("pushType");
            objectIdStr = savedInstanceState.getString("objectIdStr");
            liveId = savedInstanceState.getString("liveId");
            notification = (Notifications) savedInstanceState.getSerializable("notification");
        } else {
            pushType = getArguments() != null ? getArguments().getString("pushType") : null;
            objectIdStr = getArguments() != null ? getArguments().getString("objectIdStr") : null;
            liveId = getArguments() != null ? getArguments().getString("liveId") : null;
            notification = getArguments() != null ? (Notifications) getArguments().getSerializable("notification") : null;
        }

        Log.d("PUSHEVENT", "db view created before notif");
        // Navigation runs only on first creation, and only with a notification. On recreation the
        // fragment manager restores the back stack it already built, so running navigateView again
        // would stack a second copy of the target screen.
        if (savedInstanceState == null && notification != null) {
            Log.d("PUSHEVENT", "db view created");
            navigateView(pushType, objectIdStr, liveId, notification);
        }
    }

    /**
     * The list is cleared before the task runs because getLocalPendingMedia appends every row it
     * reads; without the clear, each refresh would duplicate the entries.
     */
    public void refreshPub() {
        mediaMapList.clear();
        new GetMediaLocal().execute();
    }

    /**
     * Forwards a connectivity change to the pending-publications dialog, but only while it is on
     * screen.
     */
    public void refreshConnectivity() {
        if (pendingpubDialog != null && pendingpubDialog.isShowing()) {
            pendingpubDialog.refreshCo();
        }
    }

    /**
     * Writes the keys that onCreate reads back, so a recreated fragment keeps its push data.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("pushType", pushType);
        outState.putString("objectIdStr", objectIdStr);
        outState.putString("liveId", liveId);
        outState.putSerializable("notification", notification);
        super.onSaveInstanceState(outState);
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_dashboard_fragment, container, false);
    }

    /**
     * Binds all views and wires the clicks, then initView draws cached data and starts the network
     * tasks. Delayed runnables fill the sliders later. The ad splash check runs once per instance,
     * while the finished-lives check starts on every view creation.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        scrollView = (PullToRefreshScrollView) rootView.findViewById(R.id.pulltorefresh_scroll);
        scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Pull to refresh reloads local pending media, the dashboard data and the publication
        // cache together. The spinner stops when the dashboard task finishes or when the cache
        // task completes; the cache task's onFailed does nothing, which leaves the stop to the
        // dashboard task.
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Cleared for the same reason as in refreshPub: GetMediaLocal only appends.
                mediaMapList.clear();
                new GetMediaLocal().execute();
                new GetDashboardImportantInfosDoInBackground().execute();
                new GetCacheDataInBackground(mActivity, true, new GetCacheDataInBackground.GetDataListenerDashboard() {

                    @Override
                    public void onFailed(String message) {
                    }

                    @Override
                    public void onCompleted(int publicationReated, int publicationTotal) {
                        scrollView.onRefreshComplete();
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        });

        mPartnerSlider = (SliderLayout) rootView.findViewById(R.id.partner_slider);
        mNewsSlider = (SliderLayout) rootView.findViewById(R.id.news_slider);
        mLivesSlider = (SliderLayout) rootView.findViewById(R.id.lives_slider);

        news_layout = (RelativeLayout) rootView.findViewById(R.id.module_actu);
        partner_layout = (RelativeLayout) rootView.findViewById(R.id.module_partner);
        shortcut_layout = (RelativeLayout) rootView.findViewById(R.id.module_shortcut);
        shortcut_actions_layout = (RelativeLayout) rootView.findViewById(R.id.show_shortcut);
        shortcut_header_rl = (RelativeLayout) rootView.findViewById(R.id.shortcut_header_rl);
        iv_arrow_shortcut = (ImageView) rootView.findViewById(R.id.iv_arrow_shortcut);

        news_indicator = (PagerIndicator) rootView.findViewById(R.id.news_indicator);
        // Dot colours for the news indicator, given as two colour resource ids; the lives
        // indicator below uses the same pair.
        news_indicator.setDefaultIndicatorColor(R.color.dark_gray, R.color.grey);

        lives_indicator = (PagerIndicator) rootView.findViewById(R.id.lives_indicator);
        lives_indicator.setDefaultIndicatorColor(R.color.dark_gray, R.color.grey);

        lives_layout = (LinearLayout) rootView.findViewById(R.id.lives_layout);
        // Hidden until displayCurrentLives, or the delayed check, finds at least one running live.
        lives_layout.setVisibility(View.GONE);

        liveLines = rootView.findViewById(R.id.line_lives);
        tv_partners = (TextView) rootView.findViewById(R.id.tv_partners);
        careful_title = (TextView) rootView.findViewById(R.id.careful_title);
        careful_subtitle = (TextView) rootView.findViewById(R.id.careful_subtitle);
        shortcut_title = (TextView) rootView.findViewById(R.id.shortcut_header);
        tv_shortcut1 = (TextView) rootView.findViewById(R.id.tv_shortcut1);
        tv_shortcut2 = (TextView) rootView.findViewById(R.id.tv_shortcut2);
        tv_shortcut3 = (TextView) rootView.findViewById(R.id.tv_shortcut3);
        tv_shortcut4 = (TextView) rootView.findViewById(R.id.tv_shortcut4);
        tv_shortcut5 = (TextView) rootView.findViewById(R.id.tv_shortcut5);
        tv_shortcut6 = (TextView) rootView.findViewById(R.id.tv_shortcut6);
        sentinelle_layout = (RelativeLayout) rootView.findViewById(R.id.sentinelles);
        // Hidden until initView applies the saved receiver flag.
        sentinelle_layout.setVisibility(View.GONE);
        sentinelle_ad_layout = (RelativeLayout) rootView.findViewById(R.id.sentinelles_ad);
        mur_title = (TextView) rootView.findViewById(R.id.mur_title);
        mur_menu_content = (TextView) rootView.findViewById(R.id.mur_menu_content);
        map_title = (TextView) rootView.findViewById(R.id.map_title);
        map_menu_content = (TextView) rootView.findViewById(R.id.map_menu_content);
        sent_title = (TextView) rootView.findViewById(R.id.sent_title);
        sent_content = (TextView) rootView.findViewById(R.id.sent_menu_content);
        sent_title2 = (TextView) rootView.findViewById(R.id.sent_title2);
        sent_content2 = (TextView) rootView.findViewById(R.id.sent_menu_content2);
        title_news = (TextView) rootView.findViewById(R.id.title_news_header);

        number_invitation_friend = (RelativeLayout) rootView.findViewById(R.id.number_invitation_friend);
        number_invitation_group = (RelativeLayout) rootView.findViewById(R.id.number_invitation_group);
        number_invitation_hunt = (RelativeLayout) rootView.findViewById(R.id.number_invitation_hunt);
        invitation_number_friend = (TextView) rootView.findViewById(R.id.invitation_number_friend);
        invitation_number_group = (TextView) rootView.findViewById(R.id.invitation_number_group);
        invitation_number_hunt = (TextView) rootView.findViewById(R.id.invitation_number_hunt);
        llgroupSync = (LinearLayout) rootView.findViewById(R.id.group_sync_item);
        llpubSync = (LinearLayout) rootView.findViewById(R.id.pub_sync_item);
        rl_menu = (RelativeLayout) rootView.findViewById(R.id.rl_menu);
        rl_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.openDrawer();
            }
        });

        // The span starts at index 3, after the first word. In the 15-character text it bolds
        // characters 3 to 15, so " PARTENAIRES" is bold and the first three letters stay regular.
        SpannableString strBold = new SpannableString("NOS" + " PARTENAIRES");
        strBold.setSpan(new StyleSpan(Typeface.BOLD), 3, strBold.length(), 0);
        tv_partners.setText(strBold, TextView.BufferType.SPANNABLE);

        careful_layout = (RelativeLayout) rootView.findViewById(R.id.module_interact_people);
        // Hidden until displayCarefulContent finds invitations, pending media or upcoming lives.
        careful_layout.setVisibility(View.GONE);
        lvnextlives = (NoScrollListView) rootView.findViewById(R.id.next_live_list);
        // Created before the adapter because getCount reads nextliveDatas. initView later assigns
        // a new list to the field; the adapter reads the field on every call, so it follows the
        // new list.
        nextliveDatas = new ArrayList<MesLounges>();
        nlAdapter = new NextLiveAdapter(mActivity);
        lvnextlives.setAdapter(nlAdapter);

        number_invitation_friend.setOnClickListener(this);
        number_invitation_group.setOnClickListener(this);
        number_invitation_hunt.setOnClickListener(this);
        shortcut_layout.setOnClickListener(this);
        shortcut_header_rl.setOnClickListener(this);

        btn_discussion = (RelativeLayout) rootView.findViewById(R.id.btn_discussion);
        btn_my_location = (RelativeLayout) rootView.findViewById(R.id.btn_my_location);
        btn_carte = (RelativeLayout) rootView.findViewById(R.id.btn_carte);
        publicationPendingNumber = (TextView) rootView.findViewById(R.id.publication_pending_number);
        groupPendingNumber = (TextView) rootView.findViewById(R.id.group_pending_number);
        pending_title = (TextView) rootView.findViewById(R.id.pending_title);
        pending_sub = (TextView) rootView.findViewById(R.id.pending_subtitle);
        grouppending_sub = (TextView) rootView.findViewById(R.id.group_subtitle);
        pendingPubContainer = (RelativeLayout) rootView.findViewById(R.id.number_publication_pending);
        synchPubContainer = (RelativeLayout) rootView.findViewById(R.id.number_pubgroup_pending);
        moduleSync = (RelativeLayout) rootView.findViewById(R.id.module_synch_publication);
        moduleSync.setVisibility(View.GONE);

        btn_discussion.setOnClickListener(this);
        btn_my_location.setOnClickListener(this);
        btn_carte.setOnClickListener(this);
        sentinelle_layout.setOnClickListener(this);
        sentinelle_ad_layout.setOnClickListener(this);
        pendingPubContainer.setOnClickListener(this);
        synchPubContainer.setOnClickListener(this);

        // Must be true before initView runs, because its getDashboardInfoLocal calls
        // displayCarefulContent; with false, the module would stay hidden.
        contentShown = true;
        setupViews(view, true);

        initView();
        // initClickListenerTask runs after 500 ms and schedules its own steps. As a result, the
        // lives visibility check happens about 600 ms after view creation and the sliders are
        // filled at about 1000 ms.
        new Handler().postDelayed(initClickListenerTask, 500);

        // The ad check runs once per fragment instance; the flag keeps a rebuilt view from
        // counting another launch.
        if (isPossibleToLoadAd) {
            showAdSplashscreen();
            isPossibleToLoadAd = false;
        }
        // Started with execute(), which uses AsyncTask's serial executor, unlike the thread-pool
        // tasks started in initView.
        new GetFinishedLive().execute();
        // The toolbar is hidden while the dashboard is in front; on later returns, the back-stack
        // listener hides it again.
        mActivity.getSupportActionBar().hide();
    }

    /**
     * The lives slider cycles every 5500 ms. The partner and news sliders restart inside a try, so
     * a failure there does not stop onResume.
     */
    @Override
    public void onResume() {
        super.onResume();

        mLivesSlider.setDuration(5500);
        mLivesSlider.startAutoCycle();
        if (mLivesSlider == null) {
            lives_layout.setVisibility(View.GONE);
        }

        try {
            if (mPartnerSlider != null) {
                mPartnerSlider.startAutoCycle();
            }
            if (mNewsSlider != null) {
                mNewsSlider.startAutoCycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Stops all three carousels so their timers do not keep changing pages while the fragment is
     * not in front; onResume restarts them.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mPartnerSlider != null) {
            mPartnerSlider.stopAutoCycle();
        }
        if (mNewsSlider != null) {
            mNewsSlider.stopAutoCycle();
        }
        if (mLivesSlider != null) {
            mLivesSlider.stopAutoCycle();
        }
    }

    private Runnable initSliderTask = new Runnable() {
        @Override
        public void run() {
            initSliders();
        }
    };

    /**
     * Two-step delay: it schedules initSliderTask 500 ms later, plus a 100 ms check that reveals
     * the lives module only when at least one live is running.
     */
    private Runnable initClickListenerTask = new Runnable() {
        @Override
        public void run() {
            Handler timerHandler = new Handler();
            timerHandler.postDelayed(initSliderTask, 500);
            timerHandler.postDelayed(() -> {
                if (mLivesSlider != null && currentliveDatas.size() != 0) {
                    lives_layout.setVisibility(View.VISIBLE);
                }
            }, 100);
        }
    };

    /**
     * Fills the partner slider with two slides of two logos each, sets a 3500 ms period and hides
     * the dots. The partner module is then set to GONE, so these slides are built but not shown,
     * while auto-cycling starts for both the partner and news sliders.
     */
    private void initSliders() {
        PartnerSliderView sliderView1 = new PartnerSliderView(getActivity(),"http://www.browning.eu/","http://www.remington.com/",
                R.drawable.partner_browning, R.drawable.remington);

        mPartnerSlider.addSlider(sliderView1);
        PartnerSliderView sliderView2 = new PartnerSliderView(getActivity(),"http://www.opinel.com/","http://www.sauer.de/fr/",
                R.drawable.ic_opinel, R.drawable.ic_sauer);
        mPartnerSlider.addSlider(sliderView2);
        mPartnerSlider.setPresetTransformer(SliderLayout.Transformer.DepthPage);
        mPartnerSlider.setDuration(3500);
        mPartnerSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
        partner_layout.setVisibility(View.GONE);

        if (mPartnerSlider != null) {
            mPartnerSlider.startAutoCycle();
        }
        if (mNewsSlider != null) {
            mNewsSlider.startAutoCycle();
        }
    }

    /**
     * Returns at once when no view has been created. Otherwise it binds the shortcut views,
     * registers the back-stack listener, draws the dashboard from cached JSON and starts the
     * refresh tasks; the tasks that need the network start only when a connection is present.
     */
    private void initView() {
        if (rootView == null) {
            return;
        }

        mur_layout = (RelativeLayout) rootView.findViewById(R.id.mur_layout);
        carte_layout = (RelativeLayout) rootView.findViewById(R.id.carte_layout);
        shortcut_carto_chasse = (RelativeLayout) rootView.findViewById(R.id.shortcut_carto_chasse);
        shortcut_publish_wall = (RelativeLayout) rootView.findViewById(R.id.shortcut_publish_wall);
        shortcut_create_group = (RelativeLayout) rootView.findViewById(R.id.shortcut_create_group);
        shortcut_start_live = (RelativeLayout) rootView.findViewById(R.id.shortcut_start_live);
        shortcut_draw = (RelativeLayout) rootView.findViewById(R.id.shortcut_draw);
        shortcut_other = (RelativeLayout) rootView.findViewById(R.id.other_shortcut);

        mur_layout.setOnClickListener(this);
        carte_layout.setOnClickListener(this);
        shortcut_start_live.setOnClickListener(this);
        shortcut_create_group.setOnClickListener(this);
        shortcut_publish_wall.setOnClickListener(this);
        shortcut_carto_chasse.setOnClickListener(this);
        shortcut_other.setOnClickListener(this);
        shortcut_draw.setOnClickListener(this);
        // Runs on every back-stack change of the activity, including changes made by other
        // fragments. It hides the keyboard, refreshes the revealed fragment after a pop, and sets
        // the toolbar for that fragment.
        mActivity.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                try {
                    // Closes the soft keyboard of the screen just left. Failures are only logged,
                    // so the toolbar work below still runs.
                    View view = mActivity.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentManager mFragmentManager = mActivity.getSupportFragmentManager();
                if (mFragmentManager != null) {
                    int mStackCountTemp = mFragmentManager.getBackStackEntryCount();
                    Fragment f = mFragmentManager.findFragmentById(R.id.content_frame);
                    if (f != null) {
                        Logger.d(getClass().getName(), "return to " + f.toString());
                    }
                    // Only a pop lowers the count. For example, 2 entries becoming 1 means the
                    // user went back, so the fragment now in content_frame is told to update.
                    // Pushes, such as 1 to 2, skip this step.
                    if (mStackCountTemp < mStackCount && f != null) {
                        if (f instanceof MurFragment) {
                            MurFragment mFragment = (MurFragment) f;
                            // When a comment-notification id is stored, the revealed wall is
                            // updated with notificationPost and the id is cleared, so the update
                            // happens once.
                            if (PreferenceManager.getCommentNotificationPostID(mActivity) != null) {
                                mFragment.updateviewFromNotification(notificationPost);
                                PreferenceManager.setCommentNotificationPostID(null, mActivity);
                            }
                        }
                        mActivity.updateFragment(f);
                    }

                    // Stored after the comparison, so the next change is measured against this
                    // one.
                    mStackCount = mStackCountTemp;

                    Logger.i(TAG, "Stack Count: " + mStackCount);
                    // The dashboard hides the toolbar unless actionbar_click is set. In that case
                    // the flag is consumed by resetting it to false, so it affects a single
                    // return.
                    if (f instanceof DashboardFragment) {
                        if(!PreferenceUtils.getBoolean("actionbar_click", false, mActivity))  mActivity.getSupportActionBar().hide();
                        else PreferenceUtils.saveBoolean("actionbar_click", false, mActivity);
                    } else if (f instanceof GroupMurFragment) {
                        // The group wall shows the toolbar in group colours, while the long list
                        // of map, wall, publication and sentinel screens below hides it.
                        mActivity.getSupportActionBar().show();

                        setToolbarColorTitle(R.color.group_actionbar, R.string.group);
                    } else if (f instanceof MapFragment || f instanceof CarteAdressFavoriteFragment ||
                    		f instanceof HMapFragment || f instanceof HMapDiscussionFragment || f instanceof LiveMurFragment || f instanceof ViewMapFragment
                            || f instanceof SelectDocumentFragment || f instanceof BaseSignalerQuoiFragment
                            || f instanceof MurFragment || f instanceof LikesAmisFragment2 || f instanceof TutorialFragment || f instanceof NotificationFragment
                            || f instanceof AjoutFavorisFragment || f instanceof ValidateFavoritePlaceFragment || f instanceof InvitationFragment
                            || f instanceof SentinelleAdFragment || f instanceof SentinelleContactFragment || f instanceof SentinelleGroupsFragment) {
                        mActivity.getSupportActionBar().hide();
                    } else if (f instanceof SettingAdressFragment) {
                        mActivity.getSupportActionBar().show();
                        setToolbarColorTitle(R.color.mur_actionbar_background, R.string.mur);
                    } else if (f instanceof SearchFragment || f instanceof EditListFragment) {
                        // Search hides the toolbar. Both search and list editing take their colour
                        // and title from the screen recorded in the application, and an unknown
                        // screen leaves the toolbar as it is.
                        if (f instanceof SearchFragment) {
                            mActivity.getSupportActionBar().hide();
                        } 

                        switch (((NaturapassApplication) mActivity.getApplicationContext()).getCurrentScreen()) {
                        case NPConstants.FROM_MUR:

                            setToolbarColorTitle(R.color.mur_actionbar_background, R.string.mur);
                            break;
                        case NPConstants.FROM_GROUP:

                            setToolbarColorTitle(R.color.group_actionbar, R.string.group);
                            break;
                        case NPConstants.FROM_CHASSE:

                            setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);
                            break;
                        case NPConstants.FROM_CHAT:

                            setToolbarColorTitle(R.color.discussion_actionbar, R.string.discussion);
                            break;
                        case NPConstants.FROM_AMIS:

                            setToolbarColorTitle(R.color.amis_actionbar, R.string.dashboard_amis);
                            break;
                        default:
                            break;
                        }
                    } else if (f instanceof FriendMurFragment) {
                        mActivity.getSupportActionBar().hide();
                    } else if (f instanceof CreateChasseFragmentStep4) {
                        mActivity.getSupportActionBar().show();
                        setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);
                    } else if (f instanceof DiscussionFragment || f instanceof DiscussionDetailFragment) {
                        setToolbarColorTitle(R.color.discussion_actionbar, R.string.discussion);
                    } else if (f instanceof GroupAgendaFragment) {

                        setToolbarColorTitle(R.color.group_actionbar, R.string.group);
                    } else if (f instanceof CreateChasseFragmentStep1) {

                        setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);
                    } else if (f instanceof AmisAcceptInvitationFragment) {

                        mActivity.getSupportActionBar().show();

                        setToolbarColorTitle(R.color.amis_actionbar, R.string.dashboard_amis);
                    } else if (f instanceof PostDetaiFragment || f instanceof ShowAgendaInfoFragment || f instanceof CreateChasseFragment
                            || f instanceof PublicationFragment || f instanceof ChasseMembersManagement || f instanceof ChasseNonAdminInfoFragment
                            || f instanceof ChasseSettings || f instanceof AgendaNotificationFragment || f instanceof ChasseAdminBannirManagement) {

                        mActivity.getSupportActionBar().hide();
                    } else {
                        // A fragment matching no branch shows the toolbar with its current
                        // colours.
                        mActivity.getSupportActionBar().show();
                    }
                    // The options menu is rebuilt so it matches the fragment now in front.
                    invalidOptionMenuBaseTargetSDK();
                }
            }
        });

        // Fresh lists are created before getDashboardInfoLocal fills them from the cache.
        currentliveDatas = new ArrayList<MesLounges>();
        nextliveDatas = new ArrayList<MesLounges>();
        mediaMapList.clear();

        getDashboardInfoLocal();
        // Uses the last known value so the sentinel module appears at once; CheckHasReceiver
        // corrects it when online.
        isLinkedReceiver = PreferenceUtils.getBoolean("user_has_receiver", false, mActivity);
        if (isLinkedReceiver) {
            sentinelle_layout.setVisibility(View.VISIBLE);
        } else {
            sentinelle_layout.setVisibility(View.GONE);
        }

        // Pending publications are stored locally, so they are loaded even without a connection.
        new GetMediaLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Each task runs on the thread pool, so they overlap instead of waiting on one another in
        // the serial executor.
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetDashboardImportantInfosDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new CheckHasReceiver().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new GetNewsRecommendationDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new GetCacheDataInBackground(mActivity, true, new PendingSyncCountListener(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new GetObservationDoInBackground(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        overrideFonts();
    }

    /**
     * Loads hunt lives in two passes. First it reads the hunt_live_dashboard cache file, keeps
     * only lives whose end lies in the future, and reports them through publishProgress. Then,
     * when online, it requests v2/hunt/live and rewrites the cache. The result list goes to
     * onPostExecute; null means an exception occurred or the activity was gone.
     */
    class GetLiveHunts extends AsyncTask<Void, Void, ArrayList<MesLounges>> {

        private MesLounges mesLounges;
        private ArrayList<MesLounges> listAgenda = new ArrayList<MesLounges>();
        private boolean isOneItem = false, isRefresh = false;

        @Override
        protected ArrayList<MesLounges> doInBackground(Void... params) {

            try {
                // The cache holds {"live": [...]}, as written by GetDashboardImportantInfos or by
                // this task; empty content skips the cached pass.
                String cache = loadJsonFile("hunt_live_dashboard");
                if (!TextUtils.isEmpty(cache)) {
                    JSONObject jsonobj = null;
                    jsonobj = new JSONObject(cache);
                    if (jsonobj.has("live")) {
                        JSONArray jsonData = jsonobj.getJSONArray("live");
                        if (jsonData != null) {
                            // A single cached live is kept in mesLounges with isOneItem true.
                            // Several lives are filtered into listAgenda, and progress is
                            // published only when at least one of them survives.
                            if (jsonData.length() == 1) {
                                MesLounges oLounges = DataParseUtils.parseHuntAgenda(jsonData.getJSONObject(0));
                                long endTime = DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", oLounges.getEndDate());

                                Calendar now = Calendar.getInstance();
                                TimeZone timeZone = TimeZone.getTimeZone("Europe/Paris");
                                now.setTimeZone(timeZone);
                                long nowTime = now.getTimeInMillis();
                                // A live counts as running while its end lies ahead of now. An end
                                // 30 minutes away gives 1,800,000 ms and is kept; an end already
                                // passed gives a negative value and is dropped.
                                long timeRemain = endTime - nowTime;
                                if (timeRemain > 0) {
                                    mesLounges = oLounges;
                                    isOneItem = true;
                                    publishProgress();
                                }
                            } else {
                                listAgenda.clear();

                                for (int i = 0; i < jsonData.length(); i++) {
                                    MesLounges mLounges = DataParseUtils.parseHuntAgenda(jsonData.getJSONObject(i));
                                    long endTime = DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", mLounges.getEndDate());

                                    Calendar now = Calendar.getInstance();
                                    TimeZone timeZone = TimeZone.getTimeZone("Europe/Paris");
                                    now.setTimeZone(timeZone);
                                    long nowTime = now.getTimeInMillis();
                                    long timeRemain = endTime - nowTime;
                                    if (timeRemain > 0) {
                                        listAgenda.add(mLounges);
                                    }
                                }
                                if (listAgenda.size() > 0) {
                                    isOneItem = false;
                                    publishProgress();
                                }

                            }
                        }

                    }
                }

                // Fresh list from the server. It is returned as is, possibly empty, when the
                // response is neither 200 nor 401, and also after the 401 handling when the
                // activity is alive.
                ArrayList<MesLounges> listLive = new ArrayList<MesLounges>();
                if (ConnectivityUtils.isConnected(mActivity)) {
                    WebResponse response = BaseWebService.getInstance().get("v2/hunt/live");

                    if (response.code == 200) {
                        JSONObject jsonobj = new JSONObject(response.content);
                        if (jsonobj.has("live")) {
                            JSONArray jsonData = jsonobj.getJSONArray("live");
                            if (jsonData != null) {
                                // A single live is flagged with isOneItem, and isRefresh tells
                                // onPostExecute that the list came from the server rather than
                                // from the cache.
                                if (jsonData.length() == 1) {
                                    isOneItem = true;
                                    MesLounges oLounges = DataParseUtils.parseHuntAgenda(jsonData.getJSONObject(0));
                                    isRefresh = true;
                                    listLive.add(oLounges);
                                    writeJsonfile("hunt_live_dashboard", response.content);

                                } else {
                                    for (int i = 0; i < jsonData.length(); i++) {
                                        MesLounges mLounges = DataParseUtils.parseHuntAgenda(jsonData.getJSONObject(i));
                                        listLive.add(mLounges);
                                    }
                                    isOneItem = false;
                                    isRefresh = true;
                                    // An empty server list writes an empty cache, so the next
                                    // cached pass finds nothing instead of stale lives.
                                    if (listLive.size() > 0) {
                                        writeJsonfile("hunt_live_dashboard", response.content);
                                    } else {
                                        writeJsonfile("hunt_live_dashboard", "");
                                    }

                                }
                            }

                        }
                    } else if (response.code == 401) {

                        // The 401 path needs a live activity for preferences and UI calls; when
                        // the activity is finishing, the task returns null.
                        if (mActivity != null && !mActivity.isFinishing()) {
                            // Without saved credentials, the session is cleared and deConnect runs
                            // on the UI thread, because doInBackground runs on a worker thread.
                            if (!PreferenceManager.isSaveLogin(mActivity)) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                String url;
                                WebResponse loginResponse;
                                // With saved credentials, a new login is requested without a
                                // session. It goes either through the Facebook login URL or with
                                // the stored email, URL-encoded as UTF-8, and password.
                                if (PreferenceManager.isFBLogin(mActivity)) {
                                    url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                            + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                            + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                    loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                                } else {
                                    url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&"
                                            + "password=" + PreferenceManager.getLoginPassword(mActivity) + "&" + "device=" + getString(R.string.android)
                                            + "&" + "identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&" + "name="
                                            + PreferenceManager.getDeviceName(mActivity);
                                    loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                                }
                                // A 503 ends this activity and starts the maintenance screen in a
                                // new task that clears the old one.
                                if (loginResponse.code == 503) {
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else if (loginResponse.code == 200) {
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    }
                                } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                                    // A login refused with 401, 403 or 404 drops the session and
                                    // disconnects the user.
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                } else {
                                    // Any other login code shows the response text as a toast.
                                    showToast(loginResponse.content);
                                }
                            }
                        } else {

                            return null;
                        }

                    }
                }
                return listLive;
            } catch (Exception e) {
                // Any parse or network exception yields null, and onPostExecute then does nothing.
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

            // Reacts only while attached. The first update schedules timerRunnable 10 ms later,
            // and the runnable then re-posts itself every 60000 ms on timerHandler.
            if (isAdded()) {
                if (timerRunnable == null) {
                    timerRunnable = new Runnable() {
                        public void run() {
                            if (isOneItem) {

                            } else {

                            }
                            timerHandler.postDelayed(this, 60000);
                        }
                    };
                    timerHandler.postDelayed(timerRunnable, 10);
                } else {
                    if (isOneItem) {

                    } else {

                    }
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<MesLounges> result) {
            super.onPostExecute(result);

            if (isAdded()) {
                if (result != null) {
                    // Acts only on server data (isRefresh) and only while still online; cached
                    // results were already handled through onProgressUpdate.
                    if (ConnectivityUtils.isConnected(mActivity) && isRefresh) {
                        if (isOneItem) {
                            // isOneItem is set only when the server array has exactly one element,
                            // so get(0) is the whole result.
                            mesLounges = result.get(0);

                        } else {
                            listAgenda.clear();
                            listAgenda.addAll(result);
                        }
                        if (timerRunnable == null) {
                            timerRunnable = new Runnable() {
                                public void run() {

                                    timerHandler.postDelayed(this, 60000);
                                    if (isOneItem) {
                                    } else {

                                    }

                                }
                            };
                            timerHandler.postDelayed(timerRunnable, 10);
                        } else {
                            if (isOneItem) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the typefaces held in the lato_* fields: bold for titles and counters, regular for
     * shortcut labels, and italic for menu descriptions.
     */
    private void overrideFonts() {
        careful_title.setTypeface(lato_bold);
        careful_subtitle.setTypeface(lato_regular);
        shortcut_title.setTypeface(lato_bold);
        tv_shortcut1.setTypeface(lato_regular);
        tv_shortcut2.setTypeface(lato_regular);
        tv_shortcut3.setTypeface(lato_regular);
        tv_shortcut4.setTypeface(lato_regular);
        tv_shortcut5.setTypeface(lato_regular);
        tv_shortcut6.setTypeface(lato_regular);
        mur_title.setTypeface(lato_bold);
        mur_menu_content.setTypeface(lato_italic);
        map_title.setTypeface(lato_bold);
        map_menu_content.setTypeface(lato_italic);
        sent_title.setTypeface(lato_bold);
        sent_title2.setTypeface(lato_bold);
        sent_content.setTypeface(lato_italic);
        sent_content2.setTypeface(lato_italic);
        title_news.setTypeface(lato_bold);
        invitation_number_friend.setTypeface(lato_bold);
        invitation_number_group.setTypeface(lato_bold);
        invitation_number_hunt.setTypeface(lato_bold);
        pending_title.setTypeface(lato_bold);
        pending_sub.setTypeface(lato_bold);
        grouppending_sub.setTypeface(lato_bold);
    }

    /**
     * Rebuilds the options menu, using the framework call on API 11 (Honeycomb) and above and the
     * support call below it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void invalidOptionMenuBaseTargetSDK() {
        Logger.i(TAG, "call invalidOptionMenuBaseTargetSDK");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mActivity.invalidateOptionsMenu();
        } else {
            mActivity.supportInvalidateOptionsMenu();
        }
    }

    /**
     * A transaction with slide animations is prepared for every click. Branches that navigate
     * through getMurView, getSalonView, getGrupesView or the base class helpers open their own
     * transactions instead.
     */
    @Override
    public void onClick(View v) {

        FragmentTransaction localFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        localFragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        // The application object records the current screen; the back-stack listener reads it to
        // colour the toolbar for search and list editing.
        NaturapassApplication app = (NaturapassApplication) mActivity.getApplicationContext();
        switch (v.getId()) {
        case R.id.amis_layout:
            app.setCurrentScreen(NPConstants.FROM_AMIS);
            localFragmentTransaction.addToBackStack("AmisInvitePrepareEmailFragment");
            localFragmentTransaction.replace(R.id.content_frame, new AmisInvitePrepareEmailFragment(), "AmisInvitePrepareEmailFragment").commit();

            mActivity.getSupportActionBar().show();

            setToolbarColorTitle(R.color.amis_actionbar, R.string.dashboard_amis);
            break;
        // Opens the wall of a fixed account, built from constant profile values without any
        // request; isNeedUpdate is false and both friend counts are 0.
        case R.id.natura_layout:
            Bundle nbundle = new Bundle();
            nbundle.putString("userId", "4070");
            nbundle.putString("userName", "Aide Naturapass");
            nbundle.putString("userFirstName", "Aide Naturapass");
            nbundle.putString("userPhoto", "/uploads/users/images/thumb/a4c276b8ba5b41a9580e7b4f2c8e98cff12b9860.jpeg");
            nbundle.putInt("mutualFriend", 0);
            nbundle.putInt("totalFriend", 0);
            nbundle.putString("state", "");
            nbundle.putBoolean("isNeedUpdate", false);
            nbundle.putString("userTag", "aide-naturapass");
            FriendMurFragment fragmetnMur = FriendMurFragment.getInstance(nbundle, null, null, NPConstants.FROM_MUR);
            localFragmentTransaction.addToBackStack(null);
            localFragmentTransaction.replace(R.id.content_frame, fragmetnMur, "FriendMurFragment").commit();

            mActivity.getSupportActionBar().show();

            setToolbarColorTitle(R.color.actionbar_background, R.string.mur);
            break;
        case R.id.group_layout:
            // Records the group section before opening it, so later toolbar choices made by the
            // back-stack listener match it.
            app.setCurrentScreen(NPConstants.FROM_GROUP);

            getGrupesView();

            break;
        case R.id.chasse_layout:
            app.setCurrentScreen(NPConstants.FROM_CHASSE);
            getSalonView();

            break;
        case R.id.chat_layout:
            app.setCurrentScreen(NPConstants.FROM_CHAT);
            localFragmentTransaction.addToBackStack(null);

            mActivity.getSupportActionBar().show();
            localFragmentTransaction.replace(R.id.content_frame, new DiscussionFragment(), "DiscussionFragment").commit();

            setToolbarColorTitle(R.color.discussion_actionbar, R.string.discussion);
            break;
        case R.id.carte_layout:

            localFragmentTransaction.addToBackStack("MapFragment");
            localFragmentTransaction.replace(R.id.content_frame, new MapFragment(), "MapFragment").commit();
            app.setCurrentScreen(NPConstants.FROM_MAP);

            setToolbarColorTitle(R.color.mur_actionbar_background, R.string.carte);

            mActivity.getSupportActionBar().hide();
            break;
        case R.id.btn_add_photo:

            // Photo and video publishing differ only in the third argument, 100 here and 101
            // below; both are pushed under the name PublicationFragment.
            localFragmentTransaction.replace(R.id.content_frame, PublicationFragment.getInstance(null, NPConstants.FROM_DASHBOARD, 100), "PublicationFragment");
            localFragmentTransaction.addToBackStack("PublicationFragment");
            localFragmentTransaction.commit();
            break;
        case R.id.btn_add_geo:

            // Location publishing needs GPS on and both location permissions. A missing permission
            // triggers the system request with BaseDialog.PERMISSION_LOCATION_REQUEST_CODE, and
            // nothing else happens on this tap.
            if (GPSUtility.isGPSOn(mActivity)) {
                if (checkPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        && checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    addLocation();
                } else {
                    ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, BaseDialog.PERMISSION_LOCATION_REQUEST_CODE);
                }

            } else {
                CommonMethods.showAlert(mActivity, getString(R.string.error_gps_off));
            }

            break;
        case R.id.btn_add_video:
            localFragmentTransaction.replace(R.id.content_frame, PublicationFragment.getInstance(null, NPConstants.FROM_DASHBOARD, 101),
                    "PublicationFragment");
            localFragmentTransaction.addToBackStack("PublicationFragment");
            localFragmentTransaction.commit();
            break;
        case R.id.create_chasse_layout:

            localFragmentTransaction.replace(R.id.content_frame, new CreateChasseFragment(), "CreateChasseFragment");
            localFragmentTransaction.addToBackStack(null);
            localFragmentTransaction.commit();
            break;
        case R.id.disconnect_layout:
            // Asks for confirmation first. On confirm, the device token is deleted in the
            // background only when online; otherwise an alert explains that there is no
            // connection.
            CommonMethods.showConfirmMessage(mActivity, R.string.deconnexion, R.string.logout_confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (InternetConnection.isConnected(mActivity)) {

                        new DeleteDeviceTokenDoInBackgrd(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CommonMethods.showAlert(mActivity, getString(R.string.no_internet));
                    }
                }
            });
            break;
        case R.id.setting_layout:

            app.setCurrentScreen(NPConstants.FROM_PARAM);
            localFragmentTransaction.addToBackStack("MyProfileListFragment");
            localFragmentTransaction.replace(R.id.content_frame, new MyProfileListFragment(), "MyProfileListFragment").commit();

            mActivity.getSupportActionBar().show();

            setToolbarColorTitle(R.color.param_actionbar, R.string.parametres);
            break;
        case R.id.game_fair_layout:

            // the hunt is read again when this dashboard has not read it (the main screen opened again)
            if (gameFair == null || PreferenceUtils.getBoolean("need_to_show_game_fair", true, mActivity)) {
                // Fetches the lounge with id 516 and then either enters its wall or joins it; a
                // failed fetch does nothing.
                new fr.elnobex.naturapass.common.task.GetObjectInfoInBackground(516,
                        new fr.elnobex.naturapass.common.task.GetObjectInfoInBackground.GetObjectListener() {

                    @Override
                    public void onFailed(String message) {

                    }

                    @Override
                    public void onCompleted(String json) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            if (jsonObject.has("lounge")) {
                                MesLounges oLounges = DataParseUtils.parseLounges(jsonObject.getJSONObject("lounge"));
                                // A lounge that cannot be parsed leaves gameFair unchanged and
                                // stops here.
                                if (oLounges == null) {
                                    return;
                                }
                                gameFair = oLounges;
                                // The condition holds exactly when the lounge is connected and its
                                // subscriber access is not 0: with isConnected true, the inner
                                // clause reduces to access != 0. A connected lounge with access 0,
                                // or any lounge that is not connected, takes the join path
                                // instead.
                                if (gameFair.isConnected() && (!gameFair.isConnected() || gameFair.getSubscriberAccess() != 0)) {
                                    // Clearing the flag, with gameFair now set, lets the next tap
                                    // take the else branch and enter the wall without a request.
                                    PreferenceUtils.saveBoolean("need_to_show_game_fair", false, mActivity);
                                    enterMurChasse(gameFair, 516);
                                } else {
                                    // Not yet a member: JoinLoungeAsyncTask joins, and when the
                                    // lounge access is 2 it opens the participation screen itself.
                                    new JoinLoungeAsyncTask(oLounges).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Cached path, taken only when gameFair is set and need_to_show_game_fair is
                // false.
                app.setCurrentScreen(NPConstants.FROM_CHASSE);
                enterMurChasse(gameFair, 516);
                mActivity.getSupportActionBar().show();
                setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);
            }

            break;
        case R.id.mur_layout:
            app.setCurrentScreen(NPConstants.FROM_MUR);
            getMurView();
            break;
        case R.id.shortcut_carto_chasse:
            localFragmentTransaction.addToBackStack("MapFragment");
            MapFragment mapFrag1 = new MapFragment();
            // The flag tells the map it was opened from the point shortcut; the draw shortcut and
            // the sentinel entry set their own flags the same way before the commit.
            mapFrag1.fromShortcutDashboardPoint = true;
            localFragmentTransaction.replace(R.id.content_frame, mapFrag1, "MapFragment").commit();
            app.setCurrentScreen(NPConstants.FROM_MAP);

            setToolbarColorTitle(R.color.mur_actionbar_background, R.string.carte);

            mActivity.getSupportActionBar().hide();
            break;
        case R.id.shortcut_start_live:
            // over the hunts, where the created hunt's success screen returns
            getSalonView();
            // getSalonView adds the hunt list only when none is registered under its tag, so this
            // creation screen lands either on the new list or directly on the existing one.
            localFragmentTransaction.replace(R.id.content_frame, new CreateChasseFragment(), "CreateChasseFragment");
            localFragmentTransaction.addToBackStack(null);
            localFragmentTransaction.commit();
            break;
        case R.id.shortcut_publish_wall:
            // over the wall, where the publication's last step returns
            getMurView();
            // Unlike the hunts shortcut, getMurView always pushes a new wall first, and the
            // publication screen then goes on top of it.
            localFragmentTransaction.replace(R.id.content_frame, PublicationFragment.getInstance(null, NPConstants.FROM_MUR, 0), "PublicationFragment");
            localFragmentTransaction.addToBackStack("PublicationFragment");
            localFragmentTransaction.commit();
            break;
        case R.id.shortcut_header_rl:
            // Toggles the shortcut panel and swaps the arrow icon; showShortcut records the
            // current state.
            if (showShortcut == false) {
                showShortcut = true;
                shortcut_actions_layout.setVisibility(View.VISIBLE);
                iv_arrow_shortcut.setImageResource(R.drawable.up_arrow);
            } else {
                showShortcut = false;
                shortcut_actions_layout.setVisibility(View.GONE);
                iv_arrow_shortcut.setImageResource(R.drawable.down_arrow_db);
            }
            break;
        case R.id.shortcut_create_group:
            // Opens the group list with Add_New and From_DB set to true in its arguments.
            MesGroupFragment mesGroups = new MesGroupFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("Add_New", true);
            bundle.putBoolean("From_DB", true);
            mesGroups.setArguments(bundle);
            localFragmentTransaction.addToBackStack("MesGroupFragment");
            localFragmentTransaction.replace(R.id.content_frame, mesGroups, "MesGroupFragment").commit();
            break;
        case R.id.shortcut_draw:
            localFragmentTransaction.addToBackStack("MapFragment");
            MapFragment mapFrag = new MapFragment();
            mapFrag.fromShortcutDashboardDraw = true;
            localFragmentTransaction.replace(R.id.content_frame, mapFrag, "MapFragment").commit();
            app.setCurrentScreen(NPConstants.FROM_MAP);

            setToolbarColorTitle(R.color.mur_actionbar_background, R.string.carte);

            mActivity.getSupportActionBar().hide();
            break;
        case R.id.other_shortcut:

            // Same target as the groups entry, but without recording the current screen.
            getGrupesView();

            break;
        case R.id.btn_discussion:

            // The discussion, my location and map buttons call showMur, showLive and showMap
            // respectively.
            showMur();

            break;
        case R.id.btn_my_location:

            showLive();

            break;
        case R.id.btn_carte:

            showMap();

            break;
        case R.id.number_invitation_friend:

            // Each invitation counter opens its accept screen. The toolbar colour is set before
            // the commit, and the screens are pushed on the back stack without a name.
            setToolbarColorTitle(R.color.amis_actionbar, R.string.dashboard_amis);

            localFragmentTransaction.replace(R.id.content_frame, new AmisAcceptInvitationFragment(), "AmisAcceptInvitationFragment");
            localFragmentTransaction.addToBackStack(null);
            localFragmentTransaction.commit();
            break;
        case R.id.number_invitation_group:

            setToolbarColorTitle(R.color.group_actionbar, R.string.group);

            localFragmentTransaction.replace(R.id.content_frame, new GroupAcceptInviteFragment(), "GroupAcceptInviteFragment");
            localFragmentTransaction.addToBackStack(null);
            localFragmentTransaction.commit();
            break;
        case R.id.number_invitation_hunt:

            setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);

            localFragmentTransaction.replace(R.id.content_frame, new ChasseAcceptInviteFragment(), "ChasseAcceptInviteFragment");
            localFragmentTransaction.addToBackStack(null);
            localFragmentTransaction.commit();
            break;
        case R.id.number_pubgroup_pending:
            // Refreshing group publications needs the network. Online, a progress dialog is shown
            // and getCachePublications starts with REFRESH_MAP; offline, only a toast is shown.
            if (ConnectivityUtils.isConnected(mActivity)) {
                showProgressDialog(true, true);
                getCachePublications(mActivity, GetCacheDataInBackground.CacheDataType.REFRESH_MAP);
            } else {
                showToast(R.string.no_internet);
            }
            break;
        case R.id.number_publication_pending:
            showPendingPopup();
            break;
        case R.id.sentinelles:
            // The sentinel module opens the map with both the point-shortcut and the sentinel
            // flags set.
            localFragmentTransaction.addToBackStack("MapFragment");
            MapFragment mapFrag2 = new MapFragment();
            mapFrag2.fromShortcutDashboardPoint = true;
            mapFrag2.fromSentinelle = true;
            localFragmentTransaction.replace(R.id.content_frame, mapFrag2, "MapFragment").commit();
            app.setCurrentScreen(NPConstants.FROM_MAP);

            setToolbarColorTitle(R.color.mur_actionbar_background, R.string.carte);

            mActivity.getSupportActionBar().hide();
            break;
        case R.id.sentinelles_ad:
            // The sentinel ad screen requires a connection; offline, an alert is shown and nothing
            // is pushed.
            if (ConnectivityUtils.isConnected(mActivity)) {
                app.setCurrentScreen(NPConstants.FROM_MUR);
                localFragmentTransaction.addToBackStack("SentinelleAdFragment");
                localFragmentTransaction.replace(R.id.content_frame, new SentinelleAdFragment(), "SentinelleAdFragment").commit();
                mActivity.getSupportActionBar().hide();
            } else {
                CommonMethods.showAlertMessage(mActivity, R.string.no_internet, R.string.no_network_message, false);
            }
            break;
        default:
            break;
        }

    }

    /**
     * Runs one cache pass of the given type. On completion the pending-sync counts are reloaded.
     * When the pass handled 500 or more publications, another pass of type PUBLICATION_SHAPE
     * starts, whatever the first type was. For example, 500 handled in REFRESH_MAP and then 120 in
     * PUBLICATION_SHAPE ends after the second pass, with the progress dialog closed.
     */
    public void getCachePublications(Context con, GetCacheDataInBackground.CacheDataType dataType) {
        new GetCacheDataInBackground(con, dataType, new GetCacheDataInBackground.GetDataListener() {

            @Override
            public void onFailed(String message) {
                // On failure, the progress dialog is closed and the message shown, but only while
                // attached, since the fragment may be gone by then.
                if (isAdded()) {
                    showProgressDialog(false, true);
                    showToast(message);
                }
            }

            @Override
            public void onCompleted(int publicationReated, int publicationTotal) {
                if (publicationReated >= 500) {
                    new GetCacheDataInBackground(mActivity, true, new PendingSyncCountListener(DashboardFragment.this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    getCachePublications(con, GetCacheDataInBackground.CacheDataType.PUBLICATION_SHAPE);
                } else {
                    new GetCacheDataInBackground(mActivity, true, new PendingSyncCountListener(DashboardFragment.this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    if (isAdded()) {
                        showProgressDialog(false, true);
                    }
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The dialog gets the same list object and this fragment as its callback, so deleteItem and
     * goToMarker come back here. GetMediaLocal and refreshConnectivity update the dialog while it
     * shows.
     */
    private void showPendingPopup() {
        pendingpubDialog = new PendingPublicationDialog(mActivity, mediaMapList, this);
        pendingpubDialog.show();
    }

    /**
     * Opens the link stored under "extra" in the slide bundle with ACTION_VIEW. A slide without a
     * bundle or extra throws and is only logged; so does a device with no app for the link
     * (ActivityNotFoundException).
     */
    @Override
    public void onSliderClick(BaseSliderView slider) {
        try {
            String urlToLoad = slider.getBundle().get("extra").toString();
            if (!TextUtils.isEmpty(urlToLoad)) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(urlToLoad));
                startActivity(i);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Running lives, drawn in the lives slider, and upcoming lives, drawn in the list by
     * NextLiveAdapter. Both are cleared and refilled by each parse of dashboard JSON.
     */
    private ArrayList<MesLounges> currentliveDatas;
    private ArrayList<MesLounges> nextliveDatas;

    private NextLiveAdapter nlAdapter;

    /**
     * Reads the current account's unsent publications from the sync content provider into
     * mediaMapList on a worker thread. Back on the UI thread, it updates the sync module and, if
     * it is open, the pending dialog.
     */
    private class GetMediaLocal extends AsyncTask<Void, String, Void> {
        /**
         * The column order is fixed: each COLUMN_ constant below is an index into this array, so
         * 21 is shareUser and 19 is createdTime. Adding or moving a column means shifting the
         * constants.
         */
        private final String[] PROJECTION = new String[] { "_id", "entry_id", "address", "content", "observation", "fileName", "lat",
                "legend", "lng", "publicationGroup", "share", "tags", "urlString", "withouts", "mediaType",
                "accountName", "altitude", "chasses", "retryCount", "createdTime", "color", "shareUser" };
        private static final int COLUMN_ENTRY_ID = 1;
        private static final int COLUMN_INDEX_ADDRESS = 2;
        private static final int COLUMN_INDEX_CONTENT = 3;
        private static final int COLUMN_INDEX_OBSERVATION = 4;
        private static final int COLUMN_INDEX_LAT = 6;
        private static final int COLUMN_INDEX_LEGEND = 7;
        private static final int COLUMN_INDEX_LNG = 8;
        private static final int COLUMN_INDEX_SHARE = 10;
        private static final int COLUMN_INDEX_TAGS = 11;
        private static final int COLUMN_INDEX_ALTITUDE = 16;
        private static final int COLUMN_INDEX_CREATED = 19;
        private static final int COLUMN_INDEX_SHAREUSERS = 21;
        private final String RESET_MAP = "-1";
        private boolean isSelectedFilter = true;
        private boolean isResetMap = false;
        private boolean isPrint = false;

        private WebResponse response;

        private GetMediaLocal() {
            response = new WebResponse();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                // Checked because the query needs mActivity; a detached fragment loads nothing.
                if (isAdded()) {
                    getLocalPendingMedia();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }

        /**
         * Scratch state for one row's category search: the names on the current path, and whether
         * the target id was found. Both are reset around each row.
         */
        private ArrayList<String> observationPath = new ArrayList<String>();
        private boolean foundPath = false;

        /**
         * Queries the rows whose accountName equals the stored email and maps each one to a
         * Publications owned by the current user. The stored JSON supplies the text content and
         * the observation category id, which is turned into a path string.
         */
        private void getLocalPendingMedia() {

            ContentResolver cr = mActivity.getContentResolver();

            Cursor pendingMedia = cr.query(PublishcationEntry.Entry.CONTENT_URI, PROJECTION, "accountName = ?",
                    new String[] { String.valueOf(PreferenceManager.getEmail(mActivity)) }, null);
            if (pendingMedia != null && pendingMedia.getCount() != 0) {
                while (pendingMedia.moveToNext()) {
                    Publications oPublications = new Publications();
                    oPublications.setPostId(pendingMedia.getString(COLUMN_ENTRY_ID));
                    oPublications.setAddress(pendingMedia.getString(COLUMN_INDEX_ADDRESS));
                    // The content column holds JSON, and only publication.content is kept as text.
                    oPublications.setContent(getJSONPublicationContent(pendingMedia.getString(COLUMN_INDEX_CONTENT)));
                    oPublications.setAltitude(pendingMedia.getString(COLUMN_INDEX_ALTITUDE));
                    oPublications.setLegend(pendingMedia.getString(COLUMN_INDEX_LEGEND));
                    oPublications.setLongi(pendingMedia.getString(COLUMN_INDEX_LNG));
                    oPublications.setLati(pendingMedia.getString(COLUMN_INDEX_LAT));
                    oPublications.setTag(pendingMedia.getString(COLUMN_INDEX_TAGS));
                    oPublications.setShare(pendingMedia.getString(COLUMN_INDEX_SHAREUSERS));
                    oPublications.setOwnerId(PreferenceManager.getUserId(mActivity));
                    oPublications.setOwnerFirstName(PreferenceManager.getFirstName(mActivity));
                    oPublications.setOwnerLastName(PreferenceManager.getLastName(mActivity));
                    oPublications.setCreated(pendingMedia.getString(COLUMN_INDEX_CREATED));
                    observationPath.clear();
                    // The path is cleared just before this call, so it holds only this row's
                    // names.
                    scanBaseObservationTree(observationsArborescence, findObservationFromJSON(pendingMedia.getString(COLUMN_INDEX_OBSERVATION)));
                    oPublications.setNoInternetObservation(convertObsTreeToString());
                    // Reset so the next row's search starts fresh; without the reset,
                    // scanBaseObservationTree would stop at the first root.
                    foundPath = false;
                    // A non-empty latitude marks the publication as geolocated.
                    if (oPublications.getLati() != null && !TextUtils.isEmpty(oPublications.getLati())) {
                        oPublications.setGeoLoc("true");
                    }
                    mediaMapList.add(oPublications);
                }
                pendingMedia.close();
            }
        }

        /**
         * Joins the collected names with " / ": ["A", "B", "C"] gives "A / B / C", and an empty
         * path gives an empty string.
         */
        private String convertObsTreeToString() {
            StringBuilder sb = new StringBuilder();
            String separator = "";
            for (String obs : observationPath) {
                sb.append(separator);

                sb.append(obs);
                separator = " / ";
            }
            return sb.toString();
        }

        /**
         * Searches each root in turn. The root name is pushed and findObservationPath explores it;
         * the path is kept when the id is found, and cleared before the next root otherwise.
         */
        private void scanBaseObservationTree(ArrayList<Observation> items, Integer catId) {
            for (Observation observation : items) {
                observationPath.add(observation.name);
                findObservationPath(observation, catId);
                if (foundPath) {
                    break;
                }
                observationPath.clear();
            }
        }

        /**
         * Depth-first search that leaves in observationPath the names from the root to the leaf
         * whose id equals catId. A child with children is pushed and explored, and a matching leaf
         * is pushed and ends the search. A non-matching leaf removes its own name, normally a
         * no-op since leaves are not pushed, and a node whose subtree did not match removes its
         * name on the way back. For example, Root > Mammals > Deer with id 7 and catId 7 leaves
         * [Root, Mammals, Deer].
         */
        private void findObservationPath(Observation item, Integer catId) {
            for (Observation subItem : item.childs) {
                // Once the target is found, the next sibling falls through to the final else and
                // returns, so the found path is left as it is.
                if (subItem.childs.size() > 0 && !foundPath) {
                    observationPath.add(subItem.name);
                    findObservationPath(subItem, catId);
                } else if (subItem.id == catId) {
                    observationPath.add(subItem.name);
                    foundPath = true;
                    return;
                } else if (!foundPath) {
                    observationPath.remove(subItem.name);
                } else {
                    return;
                }
            }
            if (!foundPath) {
                observationPath.remove(item.name);
            }
        }

        /**
         * Reads observation.category from the stored JSON; a missing key or invalid JSON gives -1.
         * The string is parsed with Integer.valueOf outside the try, so a non-numeric value throws
         * up to doInBackground, which logs it and stops reading further rows.
         */
        private Integer findObservationFromJSON(String json) {
            String idObs = "";
            try {
                JSONObject jsonobj = new JSONObject(json);
                JSONObject jo = jsonobj.getJSONObject("observation");
                idObs = jo.getString("category");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return TextUtils.isEmpty(idObs) ? -1 : Integer.valueOf(idObs);
        }

        /**
         * Returns publication.content from the stored JSON, or an empty string when the JSON or
         * the key is missing.
         */
        private String getJSONPublicationContent(String json) {
            String content = "";
            try {
                JSONObject jsonobj = new JSONObject(json);
                JSONObject joo = jsonobj.getJSONObject("publication");
                content = joo.getString("content");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return content;

        }

        /**
         * Clears the loading flag when the task is cancelled, since onPostExecute does not run in
         * that case.
         */
        @Override
        protected void onCancelled() {

            isLoading = false;
        }

        /**
         * Redraws only when attached and not cancelled: the sync module counts and, if it is
         * showing, the pending dialog with the reloaded list.
         */
        @Override
        protected void onPostExecute(Void result) {

            if (isAdded() && !isCancelled()) {

                isLoading = false;

                if (!isCancelled()) {
                    displayPendingSynchContent();
                    if (pendingpubDialog != null && pendingpubDialog.isShowing()) {
                        pendingpubDialog.refresh(mediaMapList);
                    }
                }
            }
        }
    }

    /**
     * Pushes a new wall fragment named MurFragment with slide animations and hides the toolbar;
     * unlike getSalonView, it does not look for an existing one.
     */
    public void getMurView() {
        murFrag = new MurFragment();
        FragmentTransaction localFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        localFragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        localFragmentTransaction.addToBackStack("MurFragment");
        localFragmentTransaction.replace(R.id.content_frame, murFrag, "MurFragment").commit();
        mActivity.getSupportActionBar().hide();
    }

    /**
     * Pushes the hunt list only when no fragment is registered under MesChasseFragment; otherwise
     * it does nothing, toolbar included. Exceptions are logged.
     */
    public void getSalonView() {

        try {

            FragmentTransaction localFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
            MesChasseFragment resFrag = (MesChasseFragment) mActivity.getSupportFragmentManager().findFragmentByTag("MesChasseFragment");
            if (resFrag == null) {
                MesChasseFragment mesHunts = new MesChasseFragment();
                localFragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                localFragmentTransaction.addToBackStack("MesChasseFragment");
                localFragmentTransaction.replace(R.id.content_frame, mesHunts, "MesChasseFragment").commit();

                mActivity.getSupportActionBar().show();

                setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always pushes a new hunt list whose arguments carry the hunt id and the push event, for
     * screens opened from notifications.
     */
    public void getSalonView(int pWebId, String pushType) {

        try {

            FragmentTransaction localFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
            MesChasseFragment mesHunts = new MesChasseFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("chasseID", pWebId);
            bundle.putString("PushType", pushType);
            mesHunts.setArguments(bundle);
            localFragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
            localFragmentTransaction.addToBackStack("MesChasseFragment");
            localFragmentTransaction.replace(R.id.content_frame, mesHunts, "MesChasseFragment").commit();

            mActivity.getSupportActionBar().show();

            setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the id variant, but the hunt is named by the string under chasseTag; navigateView
     * uses it for the open.lounge.url event.
     */
    public void getSalonView(String objectIdString, String pushType) {

        try {

            FragmentTransaction localFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
            MesChasseFragment mesHunts = new MesChasseFragment();
            Bundle bundle = new Bundle();
            bundle.putString("chasseTag", objectIdString);
            bundle.putString("PushType", pushType);
            mesHunts.setArguments(bundle);
            localFragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
            localFragmentTransaction.addToBackStack("MesChasseFragment");
            localFragmentTransaction.replace(R.id.content_frame, mesHunts, "MesChasseFragment").commit();

            mActivity.getSupportActionBar().show();

            setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes the group list when none is registered under its tag; when one exists, the activity
     * returns to back-stack level 2 instead. Either way, the toolbar is shown in group_blue.
     */
    public void getGrupesView() {

        FragmentTransaction localFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        MesGroupFragment resFrag = (MesGroupFragment) mActivity.getSupportFragmentManager().findFragmentByTag("MesGroupFragment");
        if (resFrag == null) {
            MesGroupFragment mesGroups = new MesGroupFragment();
            localFragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
            localFragmentTransaction.addToBackStack("MesGroupFragment");
            localFragmentTransaction.replace(R.id.content_frame, mesGroups, "MesGroupFragment").commit();

        } else {
            mActivity.returnToLevel(2);

        }

        mActivity.getSupportActionBar().show();

        setToolbarColorTitle(R.color.group_blue, R.string.group);

    }

    /**
     * Always pushes a new group list with the group id and the push event in its arguments.
     */
    public void getGrupesView(int pWebId, String pushType) {

        FragmentTransaction localFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();

        mActivity.getSupportActionBar().show();

        Bundle bundle = new Bundle();
        bundle.putInt("groupID", pWebId);
        bundle.putString("PushType", pushType);
        MesGroupFragment mesGroup = new MesGroupFragment();
        mesGroup.setArguments(bundle);
        localFragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        localFragmentTransaction.addToBackStack("MesGroupFragment");
        localFragmentTransaction.replace(R.id.content_frame, mesGroup, "MesGroupFragment").commit();

        setToolbarColorTitle(R.color.group_actionbar, R.string.group);
    }

    /**
     * Shows the sync module when there are local pending publications or an unfinished group sync.
     * The group row appears while the synced count differs from the total: 4 of 10 shows 4/10,
     * while 10 of 10, or a total of 0, hides it. Both rows are hidden first and then shown as
     * needed.
     */
    final void displayPendingSynchContent() {

        int totalToSynch = PreferenceUtils.getInt("nb_totalpub_to_sync", 0, mActivity);
        int pending = PreferenceUtils.getInt("nb_pub_to_sync", 0, mActivity);
        int mediaMapCount = mediaMapList.size();

        if (mediaMapCount > 0 || (totalToSynch > 0 && pending != totalToSynch)) {

            moduleSync.setVisibility(View.VISIBLE);
            llgroupSync.setVisibility(View.GONE);
            llpubSync.setVisibility(View.GONE);

            if (mediaMapCount > 0) {
                llpubSync.setVisibility(View.VISIBLE);
                publicationPendingNumber.setText("" + mediaMapList.size());
            }

            if (totalToSynch > 0 && pending != totalToSynch) {
                llgroupSync.setVisibility(View.VISIBLE);
                groupPendingNumber.setText(pending + "/" + totalToSynch);

            }

        } else {

            moduleSync.setVisibility(View.GONE);
        }
    }

    private void displayCarefulContent() {
        // The module is needed when any invitation count or pending publication exists, or when at
        // least one upcoming live is listed, and it shows only while contentShown is true. For
        // example, 0 friends, 2 groups, 0 hunts and no media sum to 2, which shows it.
        if ((countInvitationsFriend + countInvitationsGroup + countInvitationsHunt + mediaMapList.size() > 0) || (nextliveDatas != null && nextliveDatas.size() > 0)) {
            if (contentShown) {

                Log.d("display careful", "visible");
                // Each counter row is hidden at zero and otherwise shows its number.
                if (countInvitationsFriend == 0)
                    number_invitation_friend.setVisibility(View.GONE);
                else {
                    number_invitation_friend.setVisibility(View.VISIBLE);
                    invitation_number_friend.setText("" + countInvitationsFriend);
                }
                if (countInvitationsGroup == 0)
                    number_invitation_group.setVisibility(View.GONE);
                else {
                    number_invitation_group.setVisibility(View.VISIBLE);
                    invitation_number_group.setText("" + countInvitationsGroup);
                }
                if (countInvitationsHunt == 0)
                    number_invitation_hunt.setVisibility(View.GONE);
                else {
                    number_invitation_hunt.setVisibility(View.VISIBLE);
                    invitation_number_hunt.setText("" + countInvitationsHunt);
                }
                // This also drives moduleSync, alongside displayPendingSynchContent, but from the
                // pending-media count alone.
                if (mediaMapList.size() == 0) {
                    moduleSync.setVisibility(View.GONE);
                } else {
                    publicationPendingNumber.setText("" + mediaMapList.size());
                    moduleSync.setVisibility(View.VISIBLE);
                }
                // Redraws the upcoming-lives list after nextliveDatas was refilled.
                nlAdapter.notifyDataSetChanged();
                careful_layout.setVisibility(View.VISIBLE);
            } else {
                careful_layout.setVisibility(View.GONE);
            }
        } else {
            careful_layout.setVisibility(View.GONE);

        }
    }

    /**
     * Rebuilds the running-lives slider from currentliveDatas, where each slide opens that live's
     * map. With one live, cycling stops, the page animation is replaced by a no-op transformer,
     * and the dots and divider are hidden; with several lives they are shown. No lives, or a null
     * list, hides the module.
     */
    private void displayCurrentLives() {
        if (isAdded()) {
            if ((currentliveDatas != null)) {
                int layoutSize = currentliveDatas.size();
                if (layoutSize != 0) {
                    lives_layout.setVisibility(View.VISIBLE);
                    // Old slides are removed first because this method runs for both the cached
                    // and the fresh data.
                    mLivesSlider.removeAllSliders();
                    for (int i = 0; i < layoutSize; i++) {
                        LiveSliderView liveSliderView = new LiveSliderView(getActivity());
                        // Final, so each click listener keeps the live of its own slide and not
                        // the last one of the loop.
                        final MesLounges loungeItem = currentliveDatas.get(i);
                        liveSliderView.setLive(loungeItem);
                        liveSliderView.setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(NPConstants.FROM_MAP_LIVE);
                                FragmentTransaction localFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                                localFragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                                localFragmentTransaction.addToBackStack("HMapFragment");
                                localFragmentTransaction.replace(R.id.content_frame, HMapFragment.getInstance(loungeItem, loungeItem.getLoungeId()), "HMapFragment").commit();
                            }
                        });
                        mLivesSlider.addSlider(liveSliderView);
                    }
                    mLivesSlider.setPresetTransformer(SliderLayout.Transformer.Default);
                    mLivesSlider.setCustomIndicator(lives_indicator);
                    // A single slide gives nothing to page through, so automatic cycling and the
                    // page animation are switched off.
                    if (layoutSize == 1) {
                        mLivesSlider.stopAutoCycle();
                        mLivesSlider.setPagerTransformer(false, new BaseTransformer() {

                            @Override
                            protected void onTransform(View view, float v) {
                            }
                        });

                        liveLines.setVisibility(View.GONE);
                        lives_indicator.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
                        lives_indicator.setVisibility(View.GONE);
                    } else {

                        liveLines.setVisibility(View.VISIBLE);
                        lives_indicator.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Visible);
                        lives_indicator.setVisibility(View.VISIBLE);
                    }
                } else {
                    lives_layout.setVisibility(View.GONE);
                }
            } else {
                lives_layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the news slider from news in a shuffled order, each slide carrying image, text,
     * date and link. A single item stops cycling and disables page animation. Any failure,
     * including an OutOfMemoryError, is logged without crashing.
     */
    private void displayNews() {

        if (isAdded()) {
            try {

                if ((news != null)) {
                    int newsSize = news.size();
                    if (newsSize != 0) {
                        // The module is hidden while the slides are rebuilt and shown again at the
                        // end.
                        news_layout.setVisibility(View.GONE);
                        mNewsSlider.removeAllSliders();
                        // Shuffled in place, so the order changes on each redraw.
                        Collections.shuffle(news);
                        for (int i = 0; i < newsSize; i++) {
                            NewsSliderView textSliderView = new NewsSliderView(getActivity());

                            final NewsData newsItem = news.get(i);

                            textSliderView.image(BaseWebService.getBaseImageUrl() + newsItem.getPhoto());
                            textSliderView.description(newsItem.getContent());
                            // A date that does not parse with sdf_input is shown as the raw string
                            // instead.
                            try {
                                textSliderView.setmTime(DateUtils.formatToFrenchDate(DateUtils.sdf_input.parse(newsItem.getTime())));
                            } catch (Exception e) {
                                e.printStackTrace();
                                textSliderView.setmTime(newsItem.getTime());
                            }

                            textSliderView.setmTitle(newsItem.getTitle());

                            textSliderView.setScaleType(BaseSliderView.ScaleType.Fit);
                            textSliderView.setOnSliderClickListener(this);

                            // add extra bundle
                            textSliderView.bundle(new Bundle());
                            // onSliderClick reads this "extra" key to open the link.
                            textSliderView.getBundle().putString("extra", newsItem.getLink());

                            textSliderView.setLink(newsItem.getLink());

                            mNewsSlider.addSlider(textSliderView);
                        }

                        mNewsSlider.setPresetTransformer(SliderLayout.Transformer.Default);
                        mNewsSlider.setCustomIndicator(news_indicator);
                        news_indicator.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Visible);
                        mNewsSlider.setDuration(5500);
                        // With one news item the slider stops cycling and uses a no-op
                        // transformer, as with a single live.
                        if (newsSize == 1) {
                            mNewsSlider.stopAutoCycle();
                            mNewsSlider.setPagerTransformer(false, new BaseTransformer() {

                                @Override
                                protected void onTransform(View view, float v) {
                                }
                            });
                        }
                        news_layout.setVisibility(View.VISIBLE);
                    } else {
                        news_layout.setVisibility(View.GONE);
                    }
                } else {
                    news_layout.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError v) {
                v.printStackTrace();
            }
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int positionOffset, float positionOffsetPixels, int arg2) {

    }

    /**
     * Fetches up to three news items and publishes them for display; it also holds a
     * friend-recommendation request that sorts its results.
     */
    private class GetNewsRecommendationDoInBackround extends AsyncTask<Void, Void, ArrayList<FriendsList>> {

        private WebResponse response;
        private WebResponse loginResponse;
        private JSONObject jsonObj;
        private ArrayList<FriendsList> tmp;

        @Override
        protected void onPreExecute() {
            tmp = new ArrayList<FriendsList>();
            // A new empty list is assigned on the UI thread before the background fills it, so the
            // previous run's items are dropped.
            news = new ArrayList<NewsData>();
            response = new WebResponse();

        }

        @Override
        protected ArrayList<FriendsList> doInBackground(Void... params) {
            try {
                getNewsInfo();
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }

            return tmp;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            displayNews();
        }

        @Override
        protected void onPostExecute(ArrayList<FriendsList> result) {
            if (isAdded()) {
                try {
                    if (response.code == 200) {
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Requests the news. On 200 it replaces the list contents and publishes progress, so
         * displayNews runs on the UI thread. On 401 it disconnects, or logs in again and, after a
         * successful login, calls itself again.
         */
        private void getNewsInfo() {
            try {
                response = BaseWebService.getInstance().get("v2/user/news?limit=3");
                if (response.code == 200) {


                    // Cleared in place, because the list object was created in onPreExecute.
                    if ((news != null) && (news.size() > 0)) {
                        news.clear();
                    }

                    JSONObject jsonobj = new JSONObject(response.content);
                    JSONArray jsonData = new JSONArray(jsonobj.getString("news"));
                    for (int i = 0; i < jsonData.length(); i++) {
                        NewsData oNews;
                        oNews = DataParseUtils.parseNewsData(jsonData.getJSONObject(i));
                        if (oNews != null)
                            news.add(oNews);

                    }
                    // Published once, after the whole array is parsed, so displayNews draws all
                    // items in one pass.
                    publishProgress();
                } else if (response.code == 401) {

                    if (mActivity != null && !mActivity.isFinishing()) {
                        // Same disconnect or re-login handling as the other tasks; here only a 503
                        // or a successful login is acted on, and other login codes are ignored.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {

                            String url;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            } else {
                                url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&" + "password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&" + "device=" + getString(R.string.android) + "&" + "identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&" + "name=" + PreferenceManager.getDeviceName(mActivity);
                            }

                            loginResponse = BaseWebService.getInstance().getWithoutSession(url);

                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);

                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    getNewsInfo();
                                }
                            }
                        }
                    }

                }

            } catch (Exception e) {

                Logger.e(TAG, "", e);

            }

        }

        /**
         * Fetches up to nine friend recommendations into tmp, sorted by upper-cased first name and
         * last name joined without a separator. For example, Ann Berg gives ANNBERG and Anna Adams
         * gives ANNAADAMS; the latter sorts first because A precedes B at the fourth character.
         */
        public void getWebserviceDetails() {
            try {
                response = BaseWebService.getInstance().get("graph/friends/recommendations?limit=9");
                if (response.code == 200) {

                    JSONObject jsonobj = new JSONObject(response.content);
                    JSONArray jsonData = new JSONArray(jsonobj.getString("recommendations"));
                    for (int i = 0; i < jsonData.length(); i++) {
                        FriendsList oFriendsList;
                        oFriendsList = DataParseUtils.parseFriendsList(jsonData.getJSONObject(i));
                        if (oFriendsList != null)
                            tmp.add(oFriendsList);

                    }

                    if (tmp.size() > 0) {
                        Comparator<FriendsList> oComparator = new Comparator<FriendsList>() {

                            @Override
                            public int compare(FriendsList lhs, FriendsList rhs) {
                                String compareLhs = lhs.getFirstName().toUpperCase(Locale.US) + lhs.getLastName().toUpperCase(Locale.US);
                                String compareRhs = rhs.getFirstName().toUpperCase(Locale.US) + rhs.getLastName().toUpperCase(Locale.US);
                                return compareLhs.compareTo(compareRhs);
                            }
                        };
                        Collections.sort(tmp, oComparator);
                    }

                } else if (response.code == 401) {

                    if (mActivity != null && !mActivity.isFinishing()) {
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {

                            String url;

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            } else {
                                url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&" + "password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&" + "device=" + getString(R.string.android) + "&" + "identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&" + "name=" + PreferenceManager.getDeviceName(mActivity);
                            }

                            loginResponse = BaseWebService.getInstance().getWithoutSession(url);

                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);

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
                            }
                        }
                    }

                }

            } catch (Exception e) {

                Logger.e(TAG, "", e);

            }

        }
    }

    /**
     * Fetches v2/user/dashboard (upcoming and running lives, plus invitation counts). It stores
     * the raw JSON for the next start and a live cache for GetLiveHunts, then redraws.
     */
    private class GetDashboardImportantInfosDoInBackground extends AsyncTask<Void, Void, ArrayList<MesLounges>> {

        private WebResponse response, loginResponse;
        private JSONObject jsonObj;

        @Override
        protected void onPreExecute() {
            // Counters are zeroed on the UI thread before the request and are filled only by a 200
            // response.
            response = new WebResponse();
            countInvitationsFriend = 0;
            countInvitationsGroup = 0;
            countInvitationsHunt = 0;

        }

        @Override
        protected ArrayList<MesLounges> doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }

            // Returns the shared nextliveDatas list; onPostExecute reads the fields directly
            // rather than this result.
            return nextliveDatas;
        }

        private void getWebserviceDetails() {
            try {
                response = BaseWebService.getInstance().get("v2/user/dashboard");

                if (response.code == 200) {

                    JSONObject jsonobj = new JSONObject(response.content);
                    // The shared lists are cleared and refilled on this worker thread, and the UI
                    // draws them afterwards in onPostExecute.
                    if ((currentliveDatas != null) && (currentliveDatas.size() > 0)) {
                        currentliveDatas.clear();
                    }
                    if ((nextliveDatas != null) && (nextliveDatas.size() > 0)) {
                        nextliveDatas.clear();
                    }

                    countInvitationsFriend = 0;
                    countInvitationsGroup = 0;
                    countInvitationsHunt = 0;

                    JSONArray jsonData;
                    // Collects both upcoming and running lives into one array, so the cache file
                    // written below holds all of them.
                    JSONArray jsonDataLIve = new JSONArray();
                    if (jsonobj.has("future48hLives")) {
                        jsonData = new JSONArray(jsonobj.getString("future48hLives"));
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject JSONLives = jsonData.getJSONObject(i);
                            MesLounges oLounges;
                            jsonDataLIve.put(JSONLives);
                            oLounges = DataParseUtils.parseHuntAgenda(JSONLives);
                            if (oLounges != null)
                                nextliveDatas.add(oLounges);
                        }
                    }

                    if (jsonobj.has("activeLives")) {
                        jsonData = new JSONArray(jsonobj.getString("activeLives"));
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject JSONLives = jsonData.getJSONObject(i);
                            MesLounges oLounges;
                            jsonDataLIve.put(JSONLives);
                            oLounges = DataParseUtils.parseHuntAgenda(JSONLives);
                            if (oLounges != null) {
                                currentliveDatas.add(oLounges);
                            }
                        }
                    }
                    // The cache takes the shape {"live": [...]} that GetLiveHunts reads; with no
                    // lives, an empty string is written instead, which GetLiveHunts skips.
                    JSONObject cacheLive = new JSONObject();
                    if (jsonDataLIve.length() > 0) {
                        cacheLive.put("live", jsonDataLIve);
                        writeJsonfile("hunt_live_dashboard", cacheLive.toString());
                    } else {
                        writeJsonfile("hunt_live_dashboard", "");
                    }

                    // The counters were just zeroed, so += acts as an assignment, and a missing
                    // key leaves 0.
                    if (jsonobj.has("nbUserFriendInvitation")) {
                        countInvitationsFriend += jsonobj.getInt("nbUserFriendInvitation");
                    }

                    if (jsonobj.has("nbChasseInvitation")) {
                        countInvitationsHunt += jsonobj.getInt("nbChasseInvitation");
                    }

                    if (jsonobj.has("nbGroupInvitation")) {
                        countInvitationsGroup += jsonobj.getInt("nbGroupInvitation");
                    }

                } else if (response.code == 401) {

                    // Same re-login path as in GetLiveHunts, except that a successful login
                    // repeats the dashboard request.
                    if (mActivity != null && !mActivity.isFinishing()) {
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {

                            String url;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            } else {
                                url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&" + "password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&" + "device=" + getString(R.string.android) + "&" + "identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&" + "name=" + PreferenceManager.getDeviceName(mActivity);
                            }

                            loginResponse = BaseWebService.getInstance().getWithoutSession(url);

                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);

                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    getWebserviceDetails();
                                }
                            }
                        }
                    }

                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }

        }

        /**
         * When attached, it stops the pull-to-refresh spinner whether the request succeeded or
         * not. On 200, the raw JSON replaces dashboard_infos_json, so the next start can draw it
         * before the network answers.
         */
        @Override
        protected void onPostExecute(ArrayList<MesLounges> result) {
            if (isAdded()) {
                scrollView.onRefreshComplete();
                try {
                    if (response.code == 200) {
                        PreferenceUtils.remove("dashboard_infos_json", mActivity);
                        PreferenceUtils.saveString("dashboard_infos_json", response.content, mActivity);
                        // Lives are drawn before the interaction module, and alreadyLoaded records
                        // that fresh data arrived.
                        displayCurrentLives();
                        alreadyLoaded = true;
                        displayCarefulContent();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Offline counterpart of the dashboard request: it parses the JSON saved in
     * dashboard_infos_json the same way, without writing the live cache, and redraws. An empty
     * preference leaves everything as it is, and malformed JSON is only logged.
     */
    private void getDashboardInfoLocal() {
        String rawJson = PreferenceUtils.getString("dashboard_infos_json", "", mActivity);
        if (!TextUtils.isEmpty(rawJson)) {
            try {
                JSONObject jsonobj = new JSONObject(rawJson);
                if ((currentliveDatas != null) && (currentliveDatas.size() > 0)) {
                    currentliveDatas.clear();
                }
                if ((nextliveDatas != null) && (nextliveDatas.size() > 0)) {
                    nextliveDatas.clear();
                }

                countInvitationsFriend = 0;
                countInvitationsGroup = 0;
                countInvitationsHunt = 0;

                JSONArray jsonData;
                if (jsonobj.has("future48hLives")) {
                    jsonData = new JSONArray(jsonobj.getString("future48hLives"));
                    for (int i = 0; i < jsonData.length(); i++) {
                        MesLounges oLounges;
                        oLounges = DataParseUtils.parseHuntAgenda(jsonData.getJSONObject(i));
                        if (oLounges != null) {
                            nextliveDatas.add(oLounges);
                        }
                    }
                }

                if (jsonobj.has("activeLives")) {
                    jsonData = new JSONArray(jsonobj.getString("activeLives"));
                    for (int i = 0; i < jsonData.length(); i++) {
                        MesLounges oLounges;
                        oLounges = DataParseUtils.parseHuntAgenda(jsonData.getJSONObject(i));
                        if (oLounges != null) {
                            currentliveDatas.add(oLounges);
                        }
                    }
                }

                if (jsonobj.has("nbUserFriendInvitation")) {
                    countInvitationsFriend += jsonobj.getInt("nbUserFriendInvitation");
                }

                if (jsonobj.has("nbChasseInvitation")) {
                    countInvitationsHunt += jsonobj.getInt("nbChasseInvitation");
                }

                if (jsonobj.has("nbGroupInvitation")) {
                    countInvitationsGroup += jsonobj.getInt("nbGroupInvitation");
                }

                displayCarefulContent();
                displayCurrentLives();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * List adapter over nextliveDatas. Each row shows the time left before the meeting and opens a
     * dialog offering either the live map or the map at the meeting coordinates.
     */
    public class NextLiveAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        ViewHolder holder;

        public NextLiveAdapter(Context context) {

            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            return nextliveDatas.size();
        }

        @Override
        public Object getItem(int position) {
            // The position serves as both item and id, because rows read nextliveDatas directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            Log.d("getview", Integer.toString(position));

            // Inflates the row and caches its child views in a ViewHolder on first use; recycled
            // rows reuse the holder from the tag.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.live_dashboard_row, null);

                holder = new ViewHolder();
                holder.timeRemaining = (TextView) convertView.findViewById(R.id.time_remaining_next_naturalive);
                holder.row = (RelativeLayout) convertView.findViewById(R.id.rl_row_live);
                holder.tvnext = (TextView) convertView.findViewById(R.id.tv_text);

                holder.timeRemaining.setTypeface(lato_regular);
                holder.tvnext.setTypeface(lato_regular);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Read by position from the shared list, so row content follows the list at each
            // redraw.
            final MesLounges liveDashboardData = nextliveDatas.get(position);

            String meetingDate = liveDashboardData.getMeetingDate();

            // The time is drawn only for a non-empty date that is not the literal string "null";
            // otherwise the row keeps whatever its recycled view showed.
            if ((meetingDate != null) && (meetingDate.length() != 0) && !meetingDate.equals("null")) {

                try {

                    Date startDate = DateUtils.sdf_input.parse(meetingDate);
                    Date now = Calendar.getInstance().getTime();

                    // Time left in whole minutes: diff % 60 keeps the minutes and diff / 60 the
                    // hours. For example, 125 minutes gives 2 and 5, shown as 02H05, and 600
                    // minutes gives 10H00.
                    long diff = startDate.getTime() - now.getTime();
                    diff = diff / (60000);

                    long diffMinutes = diff % 60;
                    long diffHours = diff / (60);

                    String stringHour = "";
                    String stringMinute = "";

                    stringHour += diffHours;
                    stringMinute += diffMinutes;

                    // Single-digit values get a leading zero, so 2 and 5 render as 02 and 05.
                    if (diffHours < 10) {
                        stringHour = "0" + diffHours;
                    }
                    if (diffMinutes < 10) {
                        stringMinute = "0" + diffMinutes;
                    }

                    meetingDate = stringHour + "H" + stringMinute;

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // When parsing fails, the raw meeting date is shown unchanged.
                holder.timeRemaining.setText(meetingDate);
            }

            holder.row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    int loungeId = liveDashboardData.getLoungeId();

                    // The dialog reports the choice: isLive opens the live map, and anything else
                    // opens the map at the meeting coordinates with show_rdv saved as true.
                    new LiveDashBoardDialog(mActivity, new LiveDashBoardDialog.LiveActionListener() {

                        @Override
                        public void onSelected(Boolean isLive) {
                            if (isLive) {
                                ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(NPConstants.FROM_MAP_LIVE);
                                FragmentTransaction localFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                                localFragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                                localFragmentTransaction.addToBackStack("HMapFragment");
                                
                                localFragmentTransaction.replace(R.id.content_frame, HMapFragment.getInstance(liveDashboardData, liveDashboardData.getLoungeId()), "HMapFragment").commit();
                            } else {
                                ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(NPConstants.FROM_MAP_LIVE);
                                FragmentTransaction localFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                                localFragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                                localFragmentTransaction.addToBackStack("HMapFragment");
                                HMapFragment hmapfragment = HMapFragment.getInstance(liveDashboardData, liveDashboardData.getLoungeId(),
                                        liveDashboardData.getMeetingLatDouble(), liveDashboardData.getMeetingLonDouble());
                                PreferenceUtils.saveBoolean("show_rdv", true, mActivity);
                                localFragmentTransaction.replace(R.id.content_frame, hmapfragment, "HMapFragment").commit();

                            }
                        }
                    }, liveDashboardData.getMeetingLatDouble(), liveDashboardData.getMeetingLonDouble()).show();

                }
            });

            return convertView;
        }

        class ViewHolder {

            TextView timeRemaining;
            TextView tvnext;
            RelativeLayout row;
        }
    }

    /**
     * Joins a lounge: a connected lounge is joined with PUT on its user entry, otherwise with POST
     * on the join URL. On success, runPostExecute updates the lounge's access state and, for
     * access 2, opens it.
     */
    public class JoinLoungeAsyncTask extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private MesLounges lounges;

        public JoinLoungeAsyncTask(MesLounges lounges) {
            this.lounges = lounges;
        }

        @Override
        protected void onPreExecute() {
            // Defaults to 400, so runPostExecute treats an exception before any response as a
            // failure.
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... args) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            runPostExecute();
            showProgressDialog(false);
        }

        public void getWebserviceDetails() {
            try {
                // The URL shape depends on the connected flag: lounges_url/{lounge
                // id}/users_url/{user id}/join_url1 for PUT, and lounges_url/{user
                // id}/join_url/{lounge id} for POST.
                if (lounges.isConnected()) {
                    String url = getString(R.string.lounges_url) + "/" + lounges.getLoungeId() + "/" + getString(R.string.users_url) + "/" + PreferenceManager.getUserId(mActivity) + "/"
                            + getString(R.string.join_url1);
                    response = BaseWebService.getInstance().put(url, null);
                } else {
                    String url = getString(R.string.lounges_url) + "/" + PreferenceManager.getUserId(mActivity) + "/" + getString(R.string.join_url) + "/" + lounges.getLoungeId();
                    response = BaseWebService.getInstance().post(url, null);
                }

                // A 200 needs nothing here. A 401 goes through the re-login path and repeats the
                // join, a 503 is ignored, and any other code shows the response text.
                switch (response.code) {
                case 200:

                    break;
                case 401:

                    if (mActivity != null && !mActivity.isFinishing()) {
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {

                            String url;

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            } else {
                                url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&" + "password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&" + "device=" + getString(R.string.android) + "&" + "identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&" + "name=" + PreferenceManager.getDeviceName(mActivity);
                            }

                            WebResponse loginResponse = BaseWebService.getInstance().getWithoutSession(url);

                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);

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
                    }
                    break;
                case 503:
                    break;
                default:
                    showToast(response.content);
                    break;
                }
            } catch (Exception e) {

                e.printStackTrace();
            }

        }

        /**
         * Runs on the UI thread and acts only after a 200. A lounge that was not connected and has
         * access 1 gets subscriber access 1; every other case gets 2, and both become connected.
         */
        public void runPostExecute() {
            try {
                if (response.code == 200) {
                    if (!lounges.isConnected() && lounges.getAccess() == 1) {
                        lounges.setSubscriberAccess(1);
                        lounges.setConnected(true);
                    } else {
                        lounges.setSubscriberAccess(2);
                        lounges.setConnected(true);
                    }

                    // Access 2 also clears need_to_show_game_fair, marks a lounge as created,
                    // opens the participation screen and stores the lounge in HuntDB.
                    if (lounges.getAccess() == 2) {
                        PreferenceUtils.saveBoolean("need_to_show_game_fair", false, mActivity);
                        PreferenceManager.setLoungeCreated(true, mActivity);
                        enterParticipateChasse(lounges);
                        HuntDB.getInstance().add(lounges);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Asks whether one of the user's groups is linked to a receiver, saves the answer to
     * user_has_receiver, and shows or hides the sentinel module. IO and JSON failures leave the
     * previous value.
     */
    private class CheckHasReceiver extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                WebResponse response = BaseWebService.getInstance().get("v2/categories/check/receiver");
                if (response.code == 200) {
                    JSONObject jbleft = new JSONObject(response.content);
                    if (jbleft.has("has_group_linkto_receiver")) {
                        isLinkedReceiver = jbleft.getBoolean("has_group_linkto_receiver");
                        PreferenceUtils.saveBoolean("user_has_receiver", isLinkedReceiver, mActivity);
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (isLinkedReceiver) {
                sentinelle_layout.setVisibility(View.VISIBLE);
            } else {
                sentinelle_layout.setVisibility(View.GONE);
            }
        }

        /**
         * Applies the flag on the UI thread, since doInBackground only wrote the field and the
         * preference.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isLinkedReceiver) {
                sentinelle_layout.setVisibility(View.VISIBLE);
            } else {
                sentinelle_layout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Opens the participation screen for a lounge passed as a parcelable, with "from" set to
     * ChasseAcceptInviteFragment, after resetting the participation-updated flag.
     */
    protected void enterParticipateChasse(MesLounges oLounges) {
        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(NPConstants.FROM_CHASSE);

        Bundle b = new Bundle();
        b.putParcelable("chasseObject", oLounges);
        b.putString("from", "ChasseAcceptInviteFragment");
        PreferenceManager.setSubscriberParticipationUpdated(false, mActivity);

        FragmentTransaction localFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();

        localFragmentTransaction.addToBackStack(null);
        MesParticipateFragment oMesLoungeParticipateFragment = new MesParticipateFragment();
        oMesLoungeParticipateFragment.setArguments(b);
        localFragmentTransaction.replace(R.id.content_frame, oMesLoungeParticipateFragment).commit();

        mActivity.getSupportActionBar().show();

        setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);

    }

    /**
     * Maps a push event to a screen; objectIdStr is parsed into webId, which stays 0 when it is
     * not a number. Publication events open the live map or the post detail, and lounge and group
     * events open their lists with the id. Invitations add the accept screen over the list, chat
     * events open the matching conversation, and anything unmatched opens the notification list.
     */
    public void navigateView(String pPushEvent, String objectIdStr, String liveId, Notifications notification) {
        Log.d("PUSHEVENT", "dashboard navview");
        int webId = 0;
        try {
            webId = Integer.valueOf(objectIdStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.d(TAG, "objectIdStr=" + objectIdStr);
        if (pPushEvent.equalsIgnoreCase("publication.commented") || pPushEvent.equalsIgnoreCase("publication.same_commented") || pPushEvent.equals("publication.liked")
                || pPushEvent.equalsIgnoreCase("naturapass.publishing.action_open") || pPushEvent.equalsIgnoreCase("publication.processed.success")
                || pPushEvent.equalsIgnoreCase("publication.shared") || pPushEvent.equalsIgnoreCase("publication.comment.liked")||pPushEvent.equalsIgnoreCase("group.publication.new")||pPushEvent.equalsIgnoreCase("lounge.publication.new")
                || pPushEvent.equalsIgnoreCase("publication.broadcast")) {
            // A lounge publication that arrives with a live id opens that live's map instead of
            // the post; a non-numeric live id opens id 0.
            if (!TextUtils.isEmpty(liveId) && pPushEvent.equalsIgnoreCase("lounge.publication.new")) {
                int liveWebId = 0;
                try {
                    liveWebId = Integer.valueOf(liveId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                NaturapassApplication app = (NaturapassApplication) mActivity.getApplicationContext();
                FragmentTransaction localFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                localFragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                localFragmentTransaction.addToBackStack("HMapFragment");
                localFragmentTransaction.replace(R.id.content_frame, HMapFragment.getInstance(null, liveWebId), "HMapFragment").commit();
                app.setCurrentScreen(NPConstants.FROM_MAP_LIVE);
                mActivity.getSupportActionBar().hide();
            } else {
                // Kept in notificationPost so the back-stack listener can hand it to the wall
                // later. The detail is added over the current screen rather than replacing it.
                notificationPost = new Publications();
                notificationPost.setPostId(objectIdStr);
                PostDetaiFragment postFragment = PostDetaiFragment.getInstance(notificationPost, null, null, NPConstants.FROM_MUR, false);
                FragmentTransaction tr = mActivity.getSupportFragmentManager().beginTransaction();
                tr.addToBackStack(null);
                tr.add(R.id.content_frame, postFragment, "DetailFragment").commit();
                setToolbarColorTitle(R.color.mur_actionbar_background, R.string.mur);
            }
        } else if (pPushEvent.equalsIgnoreCase("lounge.join.accepted") || pPushEvent.equalsIgnoreCase("lounge.status.changed")) {
            try {
                // Join accepted and status changes both open the hunt list aimed at webId, inside
                // a try so that a failure is only logged.
                getSalonView(webId, pPushEvent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (pPushEvent.equalsIgnoreCase("open.lounge.url")) {
            try {
                getSalonView(objectIdStr, pPushEvent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (pPushEvent.equalsIgnoreCase("lounge.join.valid-asked") || pPushEvent.equalsIgnoreCase("lounge.join.asked")) {
            try {
                getSalonView(webId, pPushEvent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (pPushEvent.equalsIgnoreCase("groups")) {
            try {
                getGrupesView(webId, pPushEvent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (pPushEvent.equalsIgnoreCase("group.join.valid-asked") || pPushEvent.equalsIgnoreCase("group.join.asked")) {

            getGrupesView(webId, pPushEvent);
            // Counts the group join requests received: a stored 2 becomes 3.
            int count = PreferenceUtils.getInt("GROUP_NOTIFY_COUNT", 0, mActivity);
            count++;
            PreferenceUtils.saveInt("GROUP_NOTIFY_COUNT", count, mActivity);

        } else if (pPushEvent.equals("group.join.accepted")) {

            getGrupesView(webId, pPushEvent);

        } else if (pPushEvent.equals("group.join.invited") || pPushEvent.equals("lounge.join.invited")) {

            // The list helper runs first, then this separate transaction adds the accept screen
            // over the content frame and pushes it on the back stack.
            FragmentTransaction localFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();

            if (pPushEvent.equalsIgnoreCase("group.join.invited")) {
                getGrupesView();

                GroupAcceptInviteFragment acceptInv = new GroupAcceptInviteFragment();

                localFragmentTransaction.add(R.id.content_frame, acceptInv, "GroupAcceptInviteFragment");

            } else {
                getSalonView();

                ChasseAcceptInviteFragment acceptInv = new ChasseAcceptInviteFragment();

                localFragmentTransaction.add(R.id.content_frame, acceptInv, "ChasseAcceptInviteFragment");

            }
            localFragmentTransaction.addToBackStack(null);

            localFragmentTransaction.commit();

        } else if (pPushEvent.equals("lounge.live_finish")) {

            FragmentTransaction localFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
            localFragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);

            // The summary dialog gets a lounge holding only the id and an empty name.
            MesLounges lounges = new MesLounges();
            lounges.setLoungeId(webId);
            lounges.setLoungeName("");
            SummaryNaturaLiveDialog.Companion.newInstance(lounges).show(localFragmentTransaction, "dialog");


        } else if (pPushEvent.equals("user.friendship.asked")) {
            // Any previous accept screen is removed first, so only one stays registered under the
            // tag.
            AmisAcceptInvitationFragment resFrag = (AmisAcceptInvitationFragment) mActivity.getSupportFragmentManager().findFragmentByTag("AmisAcceptInvitationFragment");
            if (resFrag != null) {
                mActivity.getSupportFragmentManager().beginTransaction().remove(resFrag).commit();
            }
            FragmentTransaction tr = mActivity.getSupportFragmentManager().beginTransaction();
            tr.addToBackStack(null);

            tr.replace(R.id.content_frame, new AmisAcceptInvitationFragment(), "AmisAcceptInvitationFragment").commit();
            setToolbarColorTitle(R.color.amis_actionbar, R.string.dashboard_amis);

        } else if (pPushEvent.equalsIgnoreCase("user.friendship.confirmed")) {
            FragmentTransaction tr = mActivity.getSupportFragmentManager().beginTransaction();
            // With a sender id, that user's wall opens. The displayed name is the first and last
            // name joined by a space, or the first name alone when the last is empty. Without a
            // sender id, the notification list opens.
            if (!TextUtils.isEmpty(notification.getSenderId())) {
                FriendMurFragment fmf = new FriendMurFragment();
                Bundle nbundle = new Bundle();
                nbundle.putString("userId", notification.getSenderId());
                String senderFirstName = !TextUtils.isEmpty(notification.getSenderFirstName()) ? notification.getSenderFirstName() : "";
                nbundle.putString("userName", !TextUtils.isEmpty(notification.getSendLastName()) ? senderFirstName + " " + notification.getSendLastName()
                        : senderFirstName);
                nbundle.putString("userPhoto", notification.getSenderProfilePicture());
                nbundle.putString("userTag", notification.getSenderUserTag());
                nbundle.putBoolean("isNeedUpdate", true);
                nbundle.putInt("mutualFriend", 0);
                nbundle.putInt("totalFriend", 0);
                nbundle.putString("state", "1");
                fmf.setArguments(nbundle);

                tr.addToBackStack(null);
                tr.replace(R.id.content_frame, fmf, "FriendMurFragment").commit();
            } else {
                NotificationFragment fmf = (NotificationFragment) mActivity.getSupportFragmentManager().findFragmentByTag("NotificationFragment");
                if (fmf != null) {
                    tr.remove(fmf);
                }
                tr.addToBackStack(null);
                tr.replace(R.id.content_frame, new NotificationFragment(), "NotificationFragment").commit();
            }
            setToolbarColorTitle(R.color.mur_actionbar_background, R.string.mur);
        } else if (pPushEvent.equalsIgnoreCase("chat") || pPushEvent.equalsIgnoreCase("lounge.chat.new_message")) {
            // With a live id, the chat belongs to a live and its map opens. Otherwise the hunt
            // list is shown and the hunt discussion is added over it with the hunt id.
            if (!TextUtils.isEmpty(liveId)) {
                try {
                    FragmentTransaction localFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                    if ((HMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("HPMapFragment") == null) {

                        localFragmentTransaction.addToBackStack("HMapFragment");
                        localFragmentTransaction.replace(R.id.content_frame, HMapFragment.getInstance(null, Integer.valueOf(liveId)), "HMapFragment").commit();
                        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(NPConstants.FROM_MAP_LIVE);
                        mActivity.getSupportActionBar().hide();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                getSalonView();
                Bundle bundle = new Bundle();
                try {
                    bundle.putInt("chasseID", webId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bundle.putString("from", "Notification");
                bundle.putBoolean("isAdmin", false);
                FragmentTransaction localFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();

                ChasseDiscussionFragment chasseDiscusFragment = new ChasseDiscussionFragment();
                chasseDiscusFragment.setArguments(bundle);
                localFragmentTransaction.add(R.id.content_frame, chasseDiscusFragment, "ChasseDiscussionFragment");

                localFragmentTransaction.addToBackStack(null);

                localFragmentTransaction.commit();
            }
        } else if (pPushEvent.equalsIgnoreCase("group.chat.new_message")) {
            // Group chat: the group list goes first, then the chat is added on top with the group
            // id.
            getGrupesView();
            Bundle bundle = new Bundle();
            try {
                bundle.putInt("groupID", webId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            bundle.putString("from", "Notification");
            bundle.putBoolean("isAdmin", false);
            FragmentTransaction localFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();

            GroupChatFragment messageFragment = new GroupChatFragment();
            messageFragment.setArguments(bundle);
            localFragmentTransaction.add(R.id.content_frame, messageFragment, "GroupChatFragment");

            localFragmentTransaction.addToBackStack(null);

            localFragmentTransaction.commit();
        } else if (pPushEvent.equalsIgnoreCase("chat.new_message")) {
            // A direct discussion, with its id under discussionID, replaces the current screen.
            Bundle bundle = new Bundle();
            try {
                bundle.putInt("discussionID", webId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            FragmentTransaction localFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
            localFragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);

            NaturapassApplication app = (NaturapassApplication) mActivity.getApplicationContext();
            app.setCurrentScreen(NPConstants.FROM_CHAT);
            localFragmentTransaction.addToBackStack(null);

            DiscussionFragment chatFrag = new DiscussionFragment();
            chatFrag.setArguments(bundle);

            mActivity.getSupportActionBar().show();
            localFragmentTransaction.replace(R.id.content_frame, chatFrag, "DiscussionFragment").commit();

            setToolbarColorTitle(R.color.discussion_actionbar, R.string.discussion);

        } else {
            // Unmatched events open a fresh notification list after removing any one already
            // registered.
            FragmentTransaction tr = mActivity.getSupportFragmentManager().beginTransaction();
            NotificationFragment fmf = (NotificationFragment) mActivity.getSupportFragmentManager().findFragmentByTag("NotificationFragment");
            if (fmf != null) {
                tr.remove(fmf);
            }
            tr.addToBackStack(null);
            tr.replace(R.id.content_frame, new NotificationFragment(), "NotificationFragment").commit();
            setToolbarColorTitle(R.color.mur_actionbar_background, R.string.mur);
        }
    }

    /**
     * Reads enable, link, displaytime and url from the cached ad file, in that order. A missing
     * key throws, so the fields read before it keep their new values and the later ones their old.
     * For example, without displaytime, mEnableAd and mSplashLink are set but mDelayTime and
     * mSplashImageUrl are not.
     */
    private void loadJsonFile() {
        File dir = mActivity.getExternalCacheDir();
        File cached = new File(dir, "cachedAdJson.json");

        // Nothing is read when the file is absent, which leaves the defaults.
        if (cached.exists()) {
            try {
                String json = FileUtils.readFileToString(cached);
                JSONObject mainJson = new JSONObject(json);
                mEnableAd = mainJson.getBoolean("enable");
                mSplashLink = mainJson.getString("link");
                mDelayTime = mainJson.getInt("displaytime");
                mSplashImageUrl = mainJson.getString("url");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a full-screen ad on every third dashboard start, counted in LAST_SHOW_AD_NO starting
     * from 1: starts 1 and 2 skip, 3 shows, 4 and 5 skip, and 6 shows. The counter is saved
     * incremented every time, whether or not an ad was shown.
     */
    private void showAdSplashscreen() {

        int laTimeToCheck = PreferenceUtils.getInt("LAST_SHOW_AD_NO", 1, mActivity);
        Log.d("lastShowAdnumber", "" + laTimeToCheck);

        if ((laTimeToCheck % 3 == 0)) {
            // Only an ad with a non-empty image is shown. Its per-ad view count is incremented,
            // saved under nb_view_for_ad_ followed by the ad id, and reported by
            // SetStatsDoInBackground.
            AdItem itemToView = new AdsLoader(mActivity).getRandomAdForType(0);
            if (!TextUtils.isEmpty(itemToView.getImage())) {
                int nb_view = PreferenceUtils.getInt("nb_view_for_ad_" + itemToView.getId(), 0, mActivity);
                nb_view++;

                PreferenceUtils.saveInt("nb_view_for_ad_" + itemToView.getId(), nb_view, mActivity);

                new SetStatsDoInBackground(mActivity, nb_view, itemToView.getId()).execute();

                Intent oNaturapassRDVService = new Intent(mActivity, AdActivity.class);

                oNaturapassRDVService.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                oNaturapassRDVService.putExtra("LINK", itemToView.getUrl());
                oNaturapassRDVService.putExtra("URLIMAGE", itemToView.getImage());
                oNaturapassRDVService.putExtra("DISPLAYTIME", itemToView.getDuration());
                oNaturapassRDVService.putExtra("TYPE", 0);
                startActivity(oNaturapassRDVService);
            }
        }

        // Pre-increment: the saved value is one more than the value just checked, so checking 3
        // saves 4.
        PreferenceUtils.saveInt("LAST_SHOW_AD_NO", ++laTimeToCheck, mActivity);

    }

    /**
     * Sends a friendship request for one user. A 401 goes through re-login and repeats the
     * request, and a 503 opens the maintenance screen.
     */
    private class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {
        FriendsList user;
        WebResponse response, loginResponse;

        public AddFriendDoInBackground(FriendsList user) {
            this.user = user;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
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
                showDetails();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                // The path is built from the users, friendship and ask URL resources around the
                // user id, and the body is {"type":"1"}.
                String url = getString(R.string.users_url) + "/" + user.getId() + "/" + getString(R.string.friendship_url) + "/" + getString(R.string.ask_url);
                JSONObject mJson = new JSONObject();

                mJson.put("type", "1");

                response = BaseWebService.getInstance().post(url, mJson.toString());

                switch (response.code) {
                case 200:

                    break;
                case 401:

                    if (mActivity != null && !mActivity.isFinishing()) {
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {

                            String loginUrl;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            } else {
                                loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&" + "password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&" + "device=" + getString(R.string.android) + "&" + "identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&" + "name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }

                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);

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
                    }
                    break;
                case 503:
                    mActivity.finish();
                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    break;
                default:
                    showToast(response.content);
                    break;
                }
            } catch (Exception e) {

                Logger.e(TAG, "Exception", e);
            }

        }

        public void showDetails() {
            try {
                switch (response.code) {
                case 200:

                    break;
                case 401:
                    break;
                case 406:
                    break;
                case 503:
                    break;
                default:
                    break;
                }
            }

            catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

    }

    /**
     * Fetches the finished lounges and opens a summary dialog for each one.
     */
    class GetFinishedLive extends AsyncTask<Void, Void, Void> {

        private WebResponse response, loginResponse;
        private ArrayList<MesLounges> unfinishedList = null;
        private Intent intent;

        public GetFinishedLive() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Defaults to 400, so a task that never reaches the server is treated as failed.
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                if (isAdded()) {
                    getWebserviceDetails();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (isAdded()) {
                if (!isCancelled()) {

                }
            }
            // Opens one dialog per finished lounge, each in its own transaction under the tag
            // "dialog"; three lounges give three dialogs.
            if (unfinishedList != null && unfinishedList.size() > 0) {
                for (int i = 0; i < unfinishedList.size(); i++) {
                    FragmentTransaction localFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                    localFragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                    SummaryNaturaLiveDialog.Companion.newInstance(unfinishedList.get(i)).show(localFragmentTransaction, "dialog");
                }
            }

        }

        @Override
        protected void onCancelled() {

        }

        public void getWebserviceDetails() {
            try {
                response = BaseWebService.getInstance().get("v2/lounge/finished");
                switch (response.code) {
                case 200:
                    // The response body is a bare JSON array of lounges; an empty array leaves
                    // unfinishedList null, and no dialog opens.
                    JSONArray jsonData = new JSONArray(response.content);

                    if (jsonData.length() > 0) {
                        unfinishedList = new ArrayList<MesLounges>();

                        for (int i = 0; i < jsonData.length(); i++) {
                            MesLounges oLounges;
                            oLounges = DataParseUtils.parseHuntAgenda(jsonData.getJSONObject(i));
                            unfinishedList.add(oLounges);

                        }
                    }
                    break;
                case 401:
                    // Same re-login handling as the other tasks, repeating the request after a
                    // successful login.
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                    } else {

                        String url;
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                    + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                        } else {
                            url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&" + "password="
                                    + PreferenceManager.getLoginPassword(mActivity) + "&" + "device=" + getString(R.string.android) + "&" + "identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&" + "name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(url);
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

                    break;
                case 503:
                    mActivity.finish();
                    intent = new Intent(mActivity, MaintenanceActivity.class);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    break;
                case 1000:
                    showToast(response.content);
                    break;
                default:
                    showToast(response.content);
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Removes a pending publication from the list and redraws, then deletes its provider row. The
     * entry id is looked up to get the row _id, and the row URI is CONTENT_URI with that id
     * appended, such as CONTENT_URI/42 for _id 42. A missing row leaves the provider unchanged.
     */
    @Override
    public void deleteItem(Publications post) {
        mediaMapList.remove(post);
        displayPendingSynchContent();

        ContentResolver cr = mActivity.getContentResolver();
        Cursor cursor = cr.query(PublishcationEntry.Entry.CONTENT_URI, new String[] { "_id" }, "entry_id = ?",
                new String[] { String.valueOf(post.getPostId()) }, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(0);

            cr.delete(PublishcationEntry.Entry.CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build(), null, null);
            cursor.close();
        }

    }

    /**
     * Opens the go-to dialog only when latitude and longitude are both non-null; otherwise a short
     * toast says the publication is not geolocated.
     */
    @Override
    public void goToMarker(Publications item, int from) {
        if (item.getLati() != null && item.getLongi() != null) {
            new PostAllerDialog(mActivity, item, from).show();
        } else
            Toast.makeText(mActivity, "Cette publication n'est pas g\u00e9olocalis\u00e9e", Toast.LENGTH_SHORT).show();
    }

}
