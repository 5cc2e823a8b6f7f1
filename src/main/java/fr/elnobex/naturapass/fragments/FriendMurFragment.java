/*
 * Shows one user's profile header and a paged list of that user's publications in the activity's
 * content_frame. From it the user can like, report, delete or block, send or cancel a friend
 * request, open a chat and open a post's detail. onCreateView adds the profile header above the
 * list and starts two GetPostDoInBackground tasks. One fetches the relationship data and pushes it
 * into the header through publishProgress and displayInfo; the other fetches ten posts at a time
 * into temppostList, which showDetails merges into postList on the UI thread. The adapter reads
 * postList and isHideItems directly, and the action tasks change postList or friendState before
 * refreshing the rows or the header buttons. Every task answers a 401 by signing in again and
 * retrying, and a 503 by opening MaintenanceActivity.
 */
package fr.elnobex.naturapass.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.activity.VideoActivity;
import fr.elnobex.naturapass.activity.ViewPhotoActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Receiver;
import fr.elnobex.naturapass.bean.ShareUser;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.AddressLoader;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.AddBlacklistInBackround;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.fragments.chasses.ChasseDiscussionFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMapFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMembersManagement;
import fr.elnobex.naturapass.fragments.chasses.ChasseNonAdminInfoFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseSettings;
import fr.elnobex.naturapass.fragments.discussion.ChatFragment;
import fr.elnobex.naturapass.fragments.groups.GroupAgendaFragment;
import fr.elnobex.naturapass.fragments.groups.GroupChatFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMapFragment;
import fr.elnobex.naturapass.fragments.groups.GroupSettings;
import fr.elnobex.naturapass.fragments.mur.FilterFragment;
import fr.elnobex.naturapass.fragments.mur.LikesAmisFragment2;
import fr.elnobex.naturapass.fragments.mur.MurAmisFragment;
import fr.elnobex.naturapass.fragments.mur.SettingFragment;
import fr.elnobex.naturapass.fragments.pubication.PublicationFragment;
import fr.elnobex.naturapass.fragments.pubication.SignalezDialog;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on state inherited from BaseFragment that is not declared here: mActivity for every
 * context call, imageLoader for pictures, groupObject and loungeObject, the helevita typefaces,
 * showProgressDialog and the counters TotalMyGroup, TotalMyChasse and groupID. Network work runs
 * in the inner AsyncTask classes below. They write this fragment's fields from a worker thread and
 * refresh the list and the header from their UI-thread callbacks.
 */
public class FriendMurFragment extends BaseFragment {

    /**
     * Argument keys shared by getInstance and onCreate. The lounge key is written as the literal
     * "chasseObject" in both places rather than as a constant, so the two spellings have to stay
     * identical.
     */
    private static final String GROUP_ITEM = "groupInfo";
    private static final String FROM_FRAGMENT = "from_fragment";

    /**
     * The pull-to-refresh wrapper. publicationListView is the ListView it wraps, obtained through
     * getRefreshableView, and is where the header and the adapter are attached.
     */
    private PullToRefreshListView pull_to_refresh_publication_lv;
    private ListView publicationListView;
    private PublicationAdapater publicationAdapter;

    private ImageView profile_image, setting_button;
    /**
     * Most of these views live in the list header inflated in onCreateView; profile_title, no_data
     * and hide_mur_tv come from the main layout instead.
     */
    private TextView username_tv, total_friend_tv, mutual_friend_tv, request_tv, message_tv, no_data,
            load_mur_tv, hide_mur_tv, profile_title;
    private DisplayImageOptions options, avatarOptions;

    /**
     * Rows currently shown by the adapter. Only UI-thread code changes it: showDetails fills it,
     * and DeletePublication, LikeDoInBackround and onResume remove or re-insert entries. Its size
     * becomes the offset of the next pull-up request, so removing a row here shifts where the next
     * page starts.
     */
    private ArrayList<Publications> postList = new ArrayList<>();
    /**
     * Staging list for one page. onPreExecute empties it on the UI thread, parseJsonPostContents
     * fills it on the worker thread, and showDetails copies it into postList. Every
     * GetPostDoInBackground instance shares this one list.
     */
    private ArrayList<Publications> temppostList = new ArrayList<>();
    private RelativeLayout rl_ajouter, message_layout, rl_total_friends, members_layout;
    /**
     * display_mur sits in the list header while hide_mur sits in the main layout. The code toggles
     * the two as a pair, showing one and hiding the other.
     */
    private LinearLayout ll_setting_button, display_mur, hide_mur, control_layout;
    private boolean isSearch = false;
    private final String TAG = FriendMurFragment.class.getName();
    /**
     * Created in onCreateView and used by getView to turn coordinates into an address when a post
     * carries none.
     */
    private AddressLoader addressloader = null;
    /**
     * Seeded from the arguments in onCreate. getFriendRelationship later overwrites friendName,
     * friendPhoto and friendState with the server's values, and the friend tasks rewrite
     * friendState. That value decides, at tap time, whether the friend button sends a request or
     * deletes the friendship.
     */
    private String friendId = null, friendName = null, friendFirstName = null, friendState = null, friendPhoto = null, userTag = null;
    /**
     * Stays false until the profile response carries parameters.friend. While it is false the
     * total-friends row is hidden and a tap on it is ignored.
     */
    private boolean friendShow = false;
    /**
     * Counts shown in the header. The profile response replaces the argument values, and a count
     * of zero makes the matching tap do nothing.
     */
    private int mutualFriends = 0, totalFriends = 0;
    /**
     * When isNeedUpdate is false, getFriendRelationship returns before making any request, so the
     * argument values stay on screen. isPulldown records which refresh gesture fired last: true
     * makes the next page request use offset 0 and replace postList, false appends after the rows
     * already shown.
     */
    private boolean isNeedUpdate = true, isPulldown = false;
    /**
     * The screen that opened this one. It picks the toolbar colour, is passed on to the detail and
     * friends-list fragments, and selects the chasse or the group branch in showCarteTab.
     */
    private int from = NPConstants.FROM_MUR;
    /**
     * When true, getCount returns 0, so the header stays but every post row disappears without
     * postList being cleared. display_mur and hide_mur toggle it.
     */
    private boolean isHideItems = false;
    /**
     * Tab buttons found in onCreateView; each only forwards to an inherited show method.
     */
    private RelativeLayout btnMur, btnLive, btnCarte;
    private RelativeLayout rl_back, list_mur_layout;
    private View tab_bar;

    /**
     * Writes the group, the lounge and the origin into the caller's bundle, so the bundle must not
     * be null. It should already hold the profile keys that onCreate reads (userId, userName,
     * userFirstName, userPhoto, mutualFriend, totalFriend, state, isNeedUpdate, userTag), as the
     * adapter's name and avatar taps supply.
     */
    public static FriendMurFragment getInstance(Bundle bundle, MesGroupItem groupItem, MesLounges lounges, int from) {
        bundle.putParcelable(GROUP_ITEM, groupItem);
        bundle.putParcelable("chasseObject", lounges);
        bundle.putInt(FROM_FRAGMENT, from);
        FriendMurFragment amisFragment = new FriendMurFragment();
        amisFragment.setArguments(bundle);
        return amisFragment;
    }

    /**
     * Copies the arguments into fields before any view exists, so displayInfo can show the passed
     * values at once while the profile request is still running. Every read falls back to a
     * default when there are no arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupObject = bundle != null ? getArguments().getParcelable(GROUP_ITEM) : null;
        loungeObject = bundle != null ? getArguments().getParcelable("chasseObject") : null;
        // With no arguments, or no such key, the origin falls back to FROM_MUR, which leads to the
        // non-chasse branches later.
        from = getArguments() != null ? bundle.getInt(FROM_FRAGMENT, NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
        friendId = bundle != null ? bundle.getString("userId") : null;
        friendName = bundle != null ? bundle.getString("userName") : null;
        friendFirstName = bundle != null ? bundle.getString("userFirstName") : null;
        // The base URL is always prefixed, even when the photo is missing. With no bundle or no
        // userPhoto key, Java concatenation gives the base URL followed by the text "null". The
        // profile response replaces this value when it carries a photo.
        friendPhoto = BaseWebService.getBaseImageUrl() + (bundle != null ? bundle.getString("userPhoto") : null);
        mutualFriends = bundle != null ? bundle.getInt("mutualFriend", 0) : 0;
        totalFriends = bundle != null ? bundle.getInt("totalFriend", 0) : 0;
        friendState = bundle != null ? bundle.getString("state") : null;
        userTag = bundle != null ? bundle.getString("userTag") : null;
        // Bundle.getBoolean returns false for a missing key. A bundle without isNeedUpdate
        // therefore skips the profile request, while a call with no arguments at all does fetch
        // it.
        isNeedUpdate = bundle != null ? bundle.getBoolean("isNeedUpdate") : true;
    }

    /**
     * Builds the whole screen in one pass. It finds the views, adds the profile header above the
     * list, wires every click, prepares the image options, shows the argument data and starts the
     * first two loads. Any exception along the way is printed, and the base class's view is
     * returned instead.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.friend_mur_fragment, container, false);
            ViewGroup headerView;
            profile_title = (TextView) view.findViewById(R.id.profile_title);
            btnMur = (RelativeLayout) view.findViewById(R.id.btn_discussion);
            btnLive = (RelativeLayout) view.findViewById(R.id.btn_my_location);
            btnCarte = (RelativeLayout) view.findViewById(R.id.btn_carte);
            rl_back  =  (RelativeLayout)view.findViewById(R.id.rl_back);
            // The back row calls onBackPress, the same exit the blacklist tasks take after a
            // successful change.
            rl_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPress();
                }
            });
            // Only the amis origin recolours the toolbar. Both branches record the current screen
            // on the application object, so every origin other than FROM_AMIS is recorded as
            // FROM_MUR.
            if (from == NPConstants.FROM_AMIS) {
                setToolbarColorTitle(R.color.amis_actionbar, R.string.dashboard_amis);
                ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(NPConstants.FROM_AMIS);
            } else {
                ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(NPConstants.FROM_MUR);
            }
            pull_to_refresh_publication_lv = (PullToRefreshListView) view.findViewById(R.id.listView);
            list_mur_layout = (RelativeLayout) view.findViewById(R.id.list_mur_layout);
            hide_mur = (LinearLayout) view.findViewById(R.id.hide_mur);
            hide_mur_tv = (TextView) view.findViewById(R.id.hide_mur_tv);
            no_data = (TextView) view.findViewById(R.id.no_data);
            // The empty-list message stays hidden until a first load returns no posts.
            no_data.setVisibility(View.GONE);
            publicationAdapter = new PublicationAdapater(mActivity);
            pull_to_refresh_publication_lv.setShowIndicator(false);
            // The mode is PULL_FROM_END. The refresh listener below still handles both directions
            // and lets isPulldown choose the request offset.
            pull_to_refresh_publication_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            publicationListView = pull_to_refresh_publication_lv.getRefreshableView();
            addressloader = new AddressLoader(mActivity);
            // Inflated with the list as parent but not attached to it, so the header gets list
            // layout parameters before addHeaderView adds it.
            headerView = (ViewGroup) inflater.inflate(R.layout.friend_mur_profile_header, publicationListView, false);
            username_tv = (TextView) headerView.findViewById(R.id.username_tv);
            total_friend_tv = (TextView) headerView.findViewById(R.id.total_friend_tv);
            mutual_friend_tv = (TextView) headerView.findViewById(R.id.mutual_friend_tv);
            request_tv = (TextView) headerView.findViewById(R.id.request_tv);

            profile_image = (ImageView) headerView.findViewById(R.id.profile_image);
            rl_ajouter = (RelativeLayout) headerView.findViewById(R.id.rl_ajouter);
            message_layout = (RelativeLayout) headerView.findViewById(R.id.message_layout);
            message_tv = (TextView) headerView.findViewById(R.id.message_tv);
            rl_total_friends = (RelativeLayout) headerView.findViewById(R.id.rl_total_friends);
            control_layout = (LinearLayout) headerView.findViewById(R.id.control_layout);
            members_layout = (RelativeLayout) headerView.findViewById(R.id.members_layout);
            ll_setting_button = (LinearLayout)headerView.findViewById(R.id.ll_setting_button);
            setting_button = (ImageView) headerView.findViewById(R.id.setting_button);

            display_mur = (LinearLayout) headerView.findViewById(R.id.display_mur);
            load_mur_tv = (TextView) headerView.findViewById(R.id.load_mur_tv);
            // Shown by default; displayInfo hides both when the profile belongs to the signed-in
            // user.
            control_layout.setVisibility(View.VISIBLE);
            members_layout.setVisibility(View.VISIBLE);

            // The header is added before setAdapter, because older platform versions reject
            // addHeaderView once an adapter is set. The list wraps the adapter, so the positions
            // the adapter receives leave out the header row.
            publicationListView.addHeaderView(headerView);
            publicationListView.setAdapter(publicationAdapter);

            // The three tab buttons only forward to showMur, showLive and showMap, which are
            // inherited.
            btnMur.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMur();
                }
            });
            btnLive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLive();
                }
            });
            btnCarte.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMap();
                }
            });

            // Opens the block or unblock menu for the profile owner, anchored to the settings
            // button.
            ll_setting_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    displayPopupWindow(ll_setting_button, setting_button);
                }
            });

            // Opens the full-size avatar. friendPhoto already includes the base URL, so
            // ViewPhotoActivity receives a complete address.
            profile_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent mIntent = new Intent(mActivity, ViewPhotoActivity.class);
                    mIntent.putExtra("postImgUrl", friendPhoto);
                    startActivity(mIntent);
                }
            });

            total_friend_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The full friends list opens only when the profile allows it (friendShow) and
                    // holds at least one friend. The true flag and the AllFriends tag set it apart
                    // from the common-friends list below.
                    if (totalFriends == 0 || !friendShow) {
                        return;
                    }
                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.addToBackStack(null);
                    // replace plus addToBackStack tears down this fragment's view; when the user
                    // comes back, onCreateView runs again and both requests reload.
                    ft.replace(R.id.content_frame, MurAmisFragment.getInstance(friendId, friendName, true, from), "AllFriends").commit();
                }
            });
            mutual_friend_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Mutual friends open with the flag false and the CommonFriends tag. With zero
                    // mutual friends the tap is ignored.
                    if (mutualFriends == 0) {
                        return;
                    }
                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.addToBackStack(null);
                    ft.replace(R.id.content_frame, MurAmisFragment.getInstance(friendId, friendName, false, from), "CommonFriends").commit();
                }
            });
            // Shows the posts again. With nothing loaded yet it starts a first-page load, and
            // showDetails swaps the two buttons only if that page holds posts. Otherwise it
            // rebinds the existing rows and swaps the buttons here.
            display_mur.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isHideItems = false;
                    if (postList.size() == 0) {
                        loadData(false);
                    } else {
                        publicationAdapter.notifyDataSetChanged();
                        hide_mur.setVisibility(View.VISIBLE);
                        display_mur.setVisibility(View.GONE);
                    }
                }
            });

            hide_mur.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hiding leaves postList intact, so showing the posts again needs no request.
                    isHideItems = true;
                    publicationAdapter.notifyDataSetChanged();
                    hide_mur.setVisibility(View.GONE);
                    display_mur.setVisibility(View.VISIBLE);
                }
            });

            // Options for post images: a transparent placeholder while loading, for a missing URI
            // and on failure, memory and disk caching, EXACTLY scaling and EXIF orientation.
            // RGB_565 decoding takes two bytes per pixel instead of the four of ARGB_8888.
            options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.transparn).showImageForEmptyUri(R.drawable.transparn)
                    .showImageOnFail(R.drawable.transparn).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                    .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

            // Avatars are rounded with a corner radius of half the avatar dimension, which turns a
            // square image of that size into a circle. For a 96 px dimension the radius is 48 px.
            int choix_image_width_height = (int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height);
            avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle)
                    .showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
                    .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new RoundedBitmapDisplayer(choix_image_width_height / 2)).build();

            // displayInfo first fills the header from the arguments. loadData(true) then fetches
            // the relationship data and loadData(false) the first ten posts. Both tasks run side
            // by side on the thread pool, and each calls showProgressDialog(true) because both are
            // first loads. Offline, each call shows the no-network alert instead.
            displayInfo();
            loadData(true);
            loadData(false);

            pull_to_refresh_publication_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Both gestures run the same task with isFirstLoad false, so no progress
                    // dialog appears. isPulldown alone decides between reloading from offset 0 and
                    // appending the next page.
                    isPulldown = true;
                    refreshData(refreshView);
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    isPulldown = false;
                    refreshData(refreshView);
                }

                private void refreshData(PullToRefreshBase<ListView> refreshView) {
                    // Stamps the refresh header with the current time, in sdf_output_short_time
                    // format, before the request starts.
                    String label = DateUtils.sdf_output_short_time.format(new Date());
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    if (InternetConnection.isConnected(mActivity)) {
                        // A refresh never reloads the profile, because isLoadProfile is false.
                        new GetPostDoInBackground(false, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // Without a connection only the alert is shown and no task starts.
                        CommonMethods.showAlertNoNetwork(mActivity, true);
                    }
                }
            });

            setupViews(view, true);

            username_tv.setTypeface(helevita_bold);
            request_tv.setTypeface(helevita_bold);
            message_tv.setTypeface(helevita_bold);
            load_mur_tv.setTypeface(helevita_bold);
            hide_mur_tv.setTypeface(helevita_bold);
            profile_title.setTypeface(helevita_bold);

            total_friend_tv.setTypeface(helevita_italic);
            mutual_friend_tv.setTypeface(helevita_italic);

            // Starts a timed analytics event named after this class. onDestroyView ends it, so
            // each view lifetime counts as one timed event.
            FlurryAgent.logEvent(FriendMurFragment.class.getName(), true);
            return view;
        } catch (Exception e){
            e.printStackTrace();
        }
        // Reached only after an exception above; the partly wired view is dropped.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Runs when returning from screens that changed a post; those screens signal through
     * preference flags. The else-if chain handles one flag per resume, and each handled flag is
     * reset so it acts only once.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The action bar stays hidden on this screen; the layout provides its own back row and
        // title.
        mActivity.getSupportActionBar().hide();
        if (PreferenceManager.isCommentUpdated(mActivity)) {
            PreferenceManager.setCommentUpdated(false, mActivity);
            // The comment and edit flags only rebind the visible rows; no request is made.
            updateview();
        } else if (PreferenceManager.isPostMessageEdited(mActivity)) {
            PreferenceManager.setPostMessageEdited(false, mActivity);
            updateview();
        } else if (!TextUtils.isEmpty(PreferenceUtils.getString("deleted_publication_id", null, mActivity))) {
            String id = PreferenceUtils.getString("deleted_publication_id", null, mActivity);
            for (Publications pub : postList) {
                if (pub.getPostId().equals(id)) {
                    postList.remove(pub);
                    publicationAdapter.notifyDataSetChanged();
                    // Leaving the for-each loop right after remove avoids the
                    // ConcurrentModificationException the iterator would throw on its next step.
                    break;
                }
            }
            // Cleared even when no row matched, so the same id is not acted on again at a later
            // resume.
            PreferenceUtils.saveString("deleted_publication_id", null, mActivity);
        }
        mActivity.invalidOptionMenuBaseTargetSDK();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FlurryAgent.endTimedEvent(FriendMurFragment.class.getName());
    }

    /**
     * Profile menu with two rows, block and unblock. Only the row that applies gets a click
     * listener; the other is only recoloured with anuller_button_bg and ignores taps. Either
     * action asks for confirmation, runs AddBlacklistInBackround, and leaves the screen on
     * success.
     */
    public void displayPopupWindow(final View anchor, final ImageView anchorImage) {
        final PopupWindow popup = new PopupWindow(mActivity);
        // Inflated without a parent because the PopupWindow hosts the layout.
        View layout = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.friend_mur_popup_window, null);
        RelativeLayout rl_blacklist = (RelativeLayout) layout.findViewById(R.id.rl_blacklist);
        RelativeLayout rl_remove_block = (RelativeLayout) layout.findViewById(R.id.rl_remove_block);
        TextView block_user_tv = (TextView) layout.findViewById(R.id.block_user_tv);
        TextView remove_block_user_tv = (TextView) layout.findViewById(R.id.remove_block_user_tv);

        // Shows the first name when there is one, otherwise the full name, in bold after the
        // resource text.
        block_user_tv.setText(Html.fromHtml(mActivity.getString(R.string.blacklister) + " <b>" + (!TextUtils.isEmpty(friendFirstName) ? friendFirstName : friendName) + "</b>..."));
        remove_block_user_tv.setText(Html.fromHtml(mActivity.getString(R.string.relock_user) + " <b>" + (!TextUtils.isEmpty(friendFirstName) ? friendFirstName : friendName) + "</b>..."));

        View.OnClickListener onPopupWindownClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup is dismissed first, whichever row was tapped.
                popup.dismiss();
                switch (v.getId()) {
                case R.id.rl_blacklist:
                     String addBlacklistMsg = getString(R.string.add_blacklist_msg, friendName);
                    CommonMethods.showConfirmMessageYesNo(mActivity, getString(R.string.add_backlist_title), addBlacklistMsg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On success the blacklist_update flag is saved for other screens to
                            // read, and the profile closes through onBackPress. On failure nothing
                            // changes here.
                            if (ConnectivityUtils.isConnected(mActivity)) {
                                new AddBlacklistInBackround(friendId, mActivity, new AddBlacklistInBackround.AddBlacklistListener() {

                                    @Override
                                    public void finish(boolean isSuccess) {
                                        if (isSuccess) {
                                            PreferenceUtils.saveBoolean("blacklist_update", true, mActivity);
                                            onBackPress();
                                        }
                                    }
                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                showToastNoNetwork();
                            }
                        }
                    });
                    break;
                case R.id.rl_remove_block:
                    // The unblock row uses the constructor that takes an extra true argument, with
                    // the same success handling as blocking.
                    CommonMethods.showConfirmMessage(mActivity, R.string.setting_blacklist_title, R.string.setting_blacklist_delete_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (InternetConnection.isConnected(mActivity)) {
                                new AddBlacklistInBackround(friendId, mActivity, true, new AddBlacklistInBackround.AddBlacklistListener() {

                                    @Override
                                    public void finish(boolean isSuccess) {
                                        if (isSuccess) {
                                            PreferenceUtils.saveBoolean("blacklist_update", true, mActivity);
                                            onBackPress();
                                        }
                                    }
                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                showToastNoNetwork();
                            }
                        }
                    });
                    break;
                }
            }
        };

        overrideFonts(layout, helevita_italic);

        // cache_blacklist_id is matched as a substring with the id wrapped in brackets, so ids
        // must be stored as [id]. For a cache of "[12][345]", friendId "34" looks for "[34]" and
        // finds nothing, so a short id never matches inside a longer one. An empty cache counts as
        // not blocked.
        String blackList = PreferenceUtils.getString("cache_blacklist_id", "", mActivity);
        if (!TextUtils.isEmpty(blackList)) {
            if (blackList.contains("[" + friendId + "]")) {
                block_user_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.anuller_button_bg));
                rl_remove_block.setOnClickListener(onPopupWindownClick);
            } else {
                remove_block_user_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.anuller_button_bg));
                rl_blacklist.setOnClickListener(onPopupWindownClick);
            }
        } else {
            rl_blacklist.setOnClickListener(onPopupWindownClick);
            remove_block_user_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.anuller_button_bg));
        }
        // Resets the anchor icon to the more icon before the popup opens.
        anchorImage.setImageResource(R.drawable.ic_mur_more);
        popup.setContentView(layout);
        // Zero alpha makes the popup's default background drawable invisible, so only the inflated
        // layout shows.
        popup.getBackground().setAlpha(0);
        // height holds geo_margin_top and serves only as an offset in the placement below; the
        // popup's real height is WRAP_CONTENT.
        int width = (int) this.mActivity.getResources().getDimension(R.dimen.legende_edittext_with);

        int height = (int) (this.mActivity.getResources().getDimension(R.dimen.geo_margin_top));
        popup.setWidth(width);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside touches and focus let a tap outside the popup, or the back key, dismiss it.
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        // On dismiss the anchor icon is made visible again.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                anchorImage.setVisibility(View.VISIBLE);
            }
        });
        // Places the popup left of the button and above it. With width 300, an anchor of 60 by 60,
        // an icon width of 40 and height 24, the x offset is -300 - 60 + 40 + 24 = -296 and the y
        // offset is -60 - 24/6 = -64.
        popup.showAsDropDown(anchorImage, -width - anchor.getMeasuredWidth() + anchorImage.getWidth() + height, -anchor.getMeasuredHeight() - (height / 6));
    }

    /**
     * Pushes the current field values into the header. It is called once from onCreateView with
     * the argument values and again from onProgressUpdate after the profile response. Any
     * exception is logged, and the header lines after the failing one keep their previous content.
     */
    private void displayInfo() {
        try {
            // myName holds the signed-in user's id. On one's own profile the friend controls and
            // counters are made INVISIBLE, so they still take up space in the layout.
            String myName = PreferenceManager.getUserId(mActivity);
            if (myName.equals(friendId)) {
                members_layout.setVisibility(View.INVISIBLE);
                control_layout.setVisibility(View.INVISIBLE);
            }
            // Without a name, the name labels keep their earlier text.
            if (!TextUtils.isEmpty(friendName)) {
                username_tv.setText(friendName);
                load_mur_tv.setText(Html.fromHtml(getString(R.string.view_friend_mur, friendName)));
                hide_mur_tv.setText(Html.fromHtml(getString(R.string.hide_friend_mur, friendName)));
            }

            // The total is shown only when the profile allows it; the mutual-friends text is
            // always set.
            if (friendShow) {
                total_friend_tv.setText(totalFriends + " " + getString(R.string.amis));
                rl_total_friends.setVisibility(View.VISIBLE);
            } else {
                rl_total_friends.setVisibility(View.GONE);
            }
            mutual_friend_tv.setText(mutualFriends + " " + getString(R.string.friends_in_common));

            // State "0", which DeleteFriend also writes after removing a friend, selects the
            // add-friend layout of the buttons. Null or any other state selects the swapped
            // layout.
            boolean isAddFriend = (friendState != null && friendState.equalsIgnoreCase("0"));
            updateAddDeleteButton(isAddFriend);
            imageLoader.displayImage(friendPhoto, profile_image, avatarOptions);
            // The empty-list message names the friend; it appears only if the first page comes
            // back empty.
            no_data.setText(mActivity.getString(R.string.friend_mur_empty, friendName));
        } catch (Exception e) {
            Logger.e(TAG, "Exception", e);
        }
    }

    /**
     * Opens the post detail on top of this fragment with add rather than replace, so this list
     * stays in place underneath. The comment count and the comment area pass isComments true;
     * other taps pass false.
     */
    private void startPostDetailScreen(Publications publications, boolean isComments) {
        if (!isSearch) {
            PostDetaiFragment postDetaiFragment = PostDetaiFragment.getInstance(publications, groupObject, loungeObject, from, isComments);
            FragmentManager fm = mActivity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.addToBackStack(null);
            ft.add(R.id.content_frame, postDetaiFragment, "DetailFragment").commit();
        }
    }

    /**
     * isLoadProfile picks the request. Both modes count as first loads, so the post mode always
     * starts again from offset 0 and replaces postList.
     */
    private void loadData(boolean isLoadProfile) {
        if (InternetConnection.isConnected(mActivity)) {
            new GetPostDoInBackground(true, isLoadProfile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            CommonMethods.showAlertNoNetwork(mActivity, true);
        }
    }

    /**
     * Does nothing while the adapter is still null, as it is before onCreateView has run.
     */
    public void updateview() {
        PublicationAdapater publicationAdapter = this.publicationAdapter;
        if (publicationAdapter != null) {
            publicationAdapter.notifyDataSetChanged();
        }
    }

    /***************************************** ADAPTER *****************************************/
     public class PublicationAdapater extends BaseAdapter {

        /**
         * The adapter keeps no data of its own. getCount, getView and the popup all read the
         * fragment's postList and isHideItems, so any change to them has to be followed by
         * notifyDataSetChanged.
         */
        private LayoutInflater inflater;
        private Context context;

        public PublicationAdapater(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Hiding works here alone: with a count of zero, getView is never called for posts.
            if (isHideItems) {
                return 0;
            }
            return postList.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Returns the position itself, not the post; rows take their data straight from
            // postList.
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * Per-post menu whose rows depend on ownership. The signed-in user's own posts offer edit
         * and delete; other posts offer report and block or unblock of the owner. The map row
         * appears only when geolocation is "true". The anchor icon is hidden while the popup is
         * open and restored on dismiss.
         */
        @SuppressWarnings("deprecation")
        public void displayPopupWindow(View anchor, final ImageView anchorImage, final Publications pubs) {
            final PopupWindow popup = new PopupWindow(mActivity);
            View layout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mur_popup_window, null);
            RelativeLayout geolocalisationLayout = (RelativeLayout) layout.findViewById(R.id.rl_geolocalisation);
            RelativeLayout editer = (RelativeLayout) layout.findViewById(R.id.rl_editer);
            RelativeLayout delete = (RelativeLayout) layout.findViewById(R.id.rl_supprimer);
            RelativeLayout signalez = (RelativeLayout) layout.findViewById(R.id.rl_sigaler);
            RelativeLayout rl_blacklist = (RelativeLayout) layout.findViewById(R.id.rl_blacklist);

            TextView block_user_tv = (TextView) layout.findViewById(R.id.block_user_tv);
            // The block label view may be absent from the layout, so every use of it checks for
            // null.
            if (block_user_tv != null) {
                block_user_tv.setText(Html.fromHtml(mActivity.getString(R.string.blacklister) + " <b>" + pubs.getOwnerFirstName() + "</b>..."));
            }
            View.OnClickListener onPopupWindownClick = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    // A transaction is begun for every tap, but only the edit and map branches
                    // commit it.
                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    switch (v.getId()) {
                    case R.id.rl_editer:
                        // Editing replaces this list with PublicationFragment under the back-stack
                        // name PublicationFragment.
                        PublicationFragment fragment = PublicationFragment.getInstance(pubs, NPConstants.FROM_MUR, 0);
                        ft.addToBackStack("PublicationFragment");
                        ft.replace(R.id.content_frame, fragment, "PublicationFragment").commit();
                        break;
                    case R.id.rl_supprimer:
                        // Delete asks first in a dialog that cannot be cancelled. Only Yes starts
                        // DeletePublication, through execute(), which runs on the serial default
                        // executor instead of the thread pool the other tasks use.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(getResources().getString(R.string.app_name));
                        builder.setMessage(getString(R.string.delete_publication));
                        builder.setCancelable(false);
                        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new DeletePublication(pubs).execute();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        break;
                    case R.id.rl_sigaler:
                        // The report dialog hands back the user's text through postData, which
                        // starts SignalPostDoInBackround for this post.
                        SignalezDialog signalezDialog = new SignalezDialog(mActivity, new SignalezDialog.SignalezListener() {

                            @Override
                            public void postData(final String mPostContent) {
                                new SignalPostDoInBackround(pubs, mPostContent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                        }, 100);
                        signalezDialog.show();
                        break;
                    case R.id.rl_blacklist:
                        String blackList = PreferenceUtils.getString("cache_blacklist_id", "", mActivity);
                        // Same bracket matching as the profile menu: the owner counts as blocked
                        // when "[ownerId]" occurs in cache_blacklist_id.
                        boolean isAlreadyInBlackList = !TextUtils.isEmpty(blackList) && blackList.contains("[" + pubs.getOwnerId() + "]");

                        if (!isAlreadyInBlackList) {
                            // The confirmation names the owner in upper case using the device's
                            // default locale, first name then last name.
                            String addBlacklistMsg = getString(R.string.add_blacklist_msg, pubs.getOwnerFirstName().toUpperCase(Locale.getDefault()) + " "
                                    + pubs.getOwnerLastName().toUpperCase(Locale.getDefault()));
                            CommonMethods.showConfirmMessageYesNo(mActivity, getString(R.string.add_backlist_title), addBlacklistMsg,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new AddBlacklistInBackround(pubs.getOwnerId(), mActivity, new AddBlacklistInBackround.AddBlacklistListener() {

                                                @Override
                                                public void finish(boolean isSuccess) {
                                                    if (isSuccess) {
                                                        PreferenceUtils.saveBoolean("blacklist_update", true, mActivity);
                                                        // Success closes this screen with onBackPress, as in
                                                        // the profile menu.
                                                        onBackPress();
                                                    }
                                                }
                                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    });
                        } else {
                            // An owner already in the cache gets the unblock confirmation; the
                            // request runs only with a connection.
                            CommonMethods.showConfirmMessage(mActivity, R.string.setting_blacklist_title, R.string.setting_blacklist_delete_confirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (InternetConnection.isConnected(mActivity)) {
                                                new AddBlacklistInBackround(pubs.getOwnerId(), mActivity, true, new AddBlacklistInBackround.AddBlacklistListener() {

                                                    @Override
                                                    public void finish(boolean isSuccess) {
                                                        if (isSuccess) {
                                                            PreferenceUtils.saveBoolean("blacklist_update", true, mActivity);
                                                            onBackPress();
                                                        }
                                                    }
                                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            } else {
                                                showToastNoNetwork();
                                            }
                                        }
                                    });
                        }
                        break;
                    case R.id.rl_geolocalisation:
                        // The map row replaces this list with ViewMapFragment for the post.
                        ViewMapFragment mFragment = ViewMapFragment.createInstance(pubs, NPConstants.FROM_MUR);
                        ft.addToBackStack(null);
                        ft.replace(R.id.content_frame, mFragment, "ViewMapFragment").commit();
                        break;
                    }
                }
            };
            // Ownership compares the owner id with the signed-in id, ignoring case. Own posts lose
            // report and block; other posts lose edit and delete.
            if (!pubs.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
                editer.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
            } else {
                signalez.setVisibility(View.GONE);
                rl_blacklist.setVisibility(View.GONE);
            }

            // Only the exact string "true" keeps the map row.
            if (!pubs.getGeoLoc().equals("true")) {
                geolocalisationLayout.setVisibility(View.GONE);
            }
            // When the owner is already blocked, the same row is relabelled with relock_user; the
            // click handler reads the cache again to choose unblock.
            String blackList = PreferenceUtils.getString("cache_blacklist_id", "", mActivity);
            if (!TextUtils.isEmpty(blackList) && blackList.contains("[" + pubs.getOwnerId() + "]") && (block_user_tv != null)) {

                block_user_tv.setText(Html.fromHtml(mActivity.getString(R.string.relock_user) + " <b>" + pubs.getOwnerFirstName() + "</b>..."));
            }

            editer.setOnClickListener(onPopupWindownClick);
            delete.setOnClickListener(onPopupWindownClick);
            signalez.setOnClickListener(onPopupWindownClick);
            rl_blacklist.setOnClickListener(onPopupWindownClick);
            geolocalisationLayout.setOnClickListener(onPopupWindownClick);

            overrideFonts(layout, helevita_italic);

            // add element to popupwindow
            popup.setContentView(layout);
            // Zero alpha hides the default popup background, as in the profile menu.
            popup.getBackground().setAlpha(0);

            int width = (int) mActivity.getResources().getDimension(R.dimen.publier_edittext_height);
            int height = (int) (mActivity.getResources().getDimension(R.dimen.geo_margin_button));
            popup.setWidth(width);
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    anchorImage.setVisibility(View.VISIBLE);
                }
            });
            // Same placement formula as the profile menu, with publier_edittext_height as the
            // width and an upward nudge of height/4. With height 20 the extra shift is 5 px.
            popup.showAsDropDown(anchorImage, -width - anchor.getMeasuredWidth() + anchorImage.getWidth() + height, -anchor.getMeasuredHeight() - (height / 4));

            // Hidden only after showAsDropDown has placed the popup against it; onDismiss makes it
            // visible again.
            anchorImage.setVisibility(View.GONE);
        }

        /**
         * Binds one post to a recycled row. Views are looked up once per inflated row and cached
         * in a ViewHolder tag. Because rows are reused for other posts, every visibility, text and
         * listener set below replaces what the previous post left. position counts data rows only,
         * since the list keeps the header outside this adapter.
         */
        @Override
        public View getView(int position, View convertview, ViewGroup parent) {

            View view = convertview;
            final ViewHolder holder;
            if (view == null) {
                // Inflated without a parent, so the row root takes the list's default layout
                // parameters rather than those declared on it in XML.
                view = inflater.inflate(R.layout.new_publication_listitem, null);
                holder = new ViewHolder();
                holder.publication_comment_layout = (LinearLayout) view.findViewById(R.id.publication_comment_layout);
                holder.user_name_tv = (TextView) view.findViewById(R.id.username_tv);
                holder.desc_tv = (TextView) view.findViewById(R.id.desc_tv);
                holder.date_tv = (TextView) view.findViewById(R.id.date_tv);
                holder.address_tv = (TextView) view.findViewById(R.id.geo_address_tv);
                holder.latLon_tv = (TextView) view.findViewById(R.id.latilong_tv);
                holder.geo_layout = (LinearLayout) view.findViewById(R.id.geo_layout);
                holder.geo_layout_lat_lon = (LinearLayout) view.findViewById(R.id.geo_layout_lat_lon);

                holder.total_likes_tv = (TextView) view.findViewById(R.id.total_likes_tv);
                holder.total_comments_tv = (TextView) view.findViewById(R.id.total_comments_tv);
                holder.profile_image = (ImageView) view.findViewById(R.id.profile_image);
                holder.like_image = (ImageView) view.findViewById(R.id.like_image);
                holder.post_image = (ImageView) view.findViewById(R.id.post_image);
                holder.play_btn = (ImageView) view.findViewById(R.id.play_btn);
                holder.progressBar2 = (ProgressBar) view.findViewById(R.id.progressBar2);
                holder.post_layout = (RelativeLayout) view.findViewById(R.id.post_layout);
                holder.rl_setting_button = (LinearLayout) view.findViewById(R.id.ll_setting_button);
                holder.setting_button = (ImageView) view.findViewById(R.id.setting_button);
                holder.llMainContent = (LinearLayout) view.findViewById(R.id.second);
                holder.ll_obs = (LinearLayout) view.findViewById(R.id.ll_obs);
                holder.tv_obs = (TextView) view.findViewById(R.id.tv_aller);
                holder.tv_share = (TextView) view.findViewById(R.id.tv_share);
                holder.ll_share = (LinearLayout) view.findViewById(R.id.ll_share);
                holder.iconShare = (ImageView) view.findViewById(R.id.iconShare);
                holder.txtShareTitle = (TextView) view.findViewById(R.id.txtShareTitle);
                holder.rl_text = (RelativeLayout) view.findViewById(R.id.rl_text);
                // Colours and fonts are set once at inflation because they are the same for every
                // post.
                holder.user_name_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
                holder.tv_obs.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
                holder.btn_aller = (RelativeLayout) view.findViewById(R.id.btn_aller);
                holder.ll_liked_users = (LinearLayout) view.findViewById(R.id.ll_liked_users);
                holder.txt_liked_users = (TextView) view.findViewById(R.id.txt_liked_users);
                overrideFonts(view);
                view.setTag(holder);
            } else
                holder = (ViewHolder) view.getTag();

            // The listeners below capture this post rather than the position, so they act on the
            // right object even after the list changes.
            final Publications post = postList.get(position);
            String firstName = post.getOwnerFirstName();
            String lastName = post.getOwnerLastName();
            // The avatar path is built here and only requested further down when it is usable.
            String profilePicPath = BaseWebService.getBaseImageUrl() + post.getOwnerProfilePicture();

            holder.user_name_tv.setTypeface(helevita_bold);

            holder.date_tv.setTypeface(helevita_regular);
            holder.desc_tv.setTypeface(helevita_regular);

            holder.setting_button.setImageResource(R.drawable.ic_mur_more);
            holder.ll_liked_users.setVisibility(View.VISIBLE);
            // The like sentence depends on the count. More than 4 uses the _4 string with the
            // count minus 3, exactly 4 uses _3, 2 or 3 use _2, and 1 uses _1, each filled with
            // getLikedUsers. For 7 likes the _4 string receives 4 as its remainder.
            if (post.getLikesCount() > 0) {
                Spanned likeText;
                if (post.getLikesCount() > 4) {
                    likeText = Html.fromHtml(getString(R.string.user_liked_publication_4, post.getLikedUsers(), post.getLikesCount() - 3));
                } else if (post.getLikesCount() == 4) {
                    likeText = Html.fromHtml(getString(R.string.user_liked_publication_3, post.getLikedUsers()));
                } else if (post.getLikesCount() > 1) {
                    likeText = Html.fromHtml(getString(R.string.user_liked_publication_2, post.getLikedUsers()));
                } else {
                    likeText = Html.fromHtml(getString(R.string.user_liked_publication_1, post.getLikedUsers()));
                }
                holder.txt_liked_users.setText(likeText);
                // With likes, tapping the sentence opens the list of likers on top of this screen
                // with add.
                holder.ll_liked_users.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (post.getLikesCount() > 0) {
                            FragmentManager fm = mActivity.getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            LikesAmisFragment2 fragment = LikesAmisFragment2.getInstance(post.getPostId(), null, null, NPConstants.FROM_MUR);
                            ft.addToBackStack(null);
                            ft.add(R.id.content_frame, fragment, "LikesAmisFragment").commit();
                        }
                    }
                });
            } else {
                // With no likes, the same row acts as a like button, behind a connectivity check.
                holder.ll_liked_users.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (InternetConnection.isConnected(mActivity)) {
                            new LikeDoInBackround(post).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showToastNoNetwork();
                        }
                    }
                });
                holder.txt_liked_users.setText(R.string.user_liked_publication_0);
            }

            // Tapping the count opens the list of likers only when there is at least one like.
            holder.total_likes_tv.setText(String.valueOf(post.getLikesCount()));
            holder.total_likes_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (post.getLikesCount() > 0) {
                        FragmentManager fm = mActivity.getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        LikesAmisFragment2 fragment = LikesAmisFragment2.getInstance(post.getPostId(), null, null, NPConstants.FROM_MUR);
                        ft.addToBackStack(null);
                        ft.add(R.id.content_frame, fragment, "LikesAmisFragment").commit();
                    }
                }
            });
            holder.total_comments_tv.setText(String.valueOf(post.getTotalcomments()));

            // Builds the display name: a null first name becomes empty, and the last name is
            // appended after a space when present. First "A" with last "B" gives "A B"; first "A"
            // with no last name gives "A".
            firstName = TextUtils.isEmpty(firstName) ? "" : firstName;
            String actualName = TextUtils.isEmpty(lastName) ? firstName : firstName + " " + lastName;
            if (!TextUtils.isEmpty(actualName)) {
                holder.user_name_tv.setText(actualName);
            } else {
                holder.user_name_tv.setText("");
            }
            // Tapping the owner's name opens that owner's profile in a new instance of this
            // fragment, with zero counts and state "0" as starting values. isNeedUpdate true makes
            // the new instance fetch the real ones.
            holder.user_name_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", post.getOwnerId());
                    bundle.putString("userName", post.getOwnerFirstName() + " " + post.getOwnerLastName());
                    bundle.putString("userFirstName", post.getOwnerFirstName());
                    bundle.putString("userPhoto", post.getOwnerProfilePicture());
                    bundle.putInt("mutualFriend", 0);
                    bundle.putInt("totalFriend", 0);
                    bundle.putString("state", "0");
                    bundle.putBoolean("isNeedUpdate", true);
                    bundle.putString("userTag", post.getOwnerUserTag());
                    FriendMurFragment amisFragment = FriendMurFragment.getInstance(bundle, null, null, NPConstants.FROM_MUR);
                    ft.addToBackStack(null);
                    ft.replace(R.id.content_frame, amisFragment, "FriendMurFragment").commit();
                }
            });

            // Set description, shortened to three lines or 110 characters

            if (post.getContent() != null) {
                // Line breaks become <br/> tags before unescaping, so the split below can count
                // lines. pubDes is the HTML-stripped text used when there are three lines or
                // fewer.
                String desc = CommonMethods.unescapeText(post.getContent().replaceAll("\n", "<br/>"));
                String[] descList = desc.split("<br/>");
                String pubDes = Html.fromHtml(desc).toString();

                // With more than three lines, the first three are kept along with their <br/>
                // tags, and the 110 limit counts those tags too. Three 30-character lines give
                // 30+5+30+5+30+4 = 104 characters, under 110, so they are shown whole with the
                // Voir plus link; longer text is cut at character 110.
                if (descList != null && descList.length > 3) {
                    String desLess = descList[0] + "<br/>" + descList[1] + "<br/>" + descList[2] + "... ";
                    if (desLess.length() <= 110) {
                        holder.desc_tv.setText(Html.fromHtml(desLess + "<font color='#8DBB1B'>Voir plus</font>"));
                    } else {
                        desLess = desLess.substring(0, 110);
                        holder.desc_tv.setText(Html.fromHtml(desLess + "... <font color='#8DBB1B'>Voir plus</font>"));
                    }
                } else {
                    // With three lines or fewer, the plain text is cut to 110 characters and given
                    // an ellipsis and the link, or shown whole when it fits.
                    if (pubDes.length() > 110) {
                        pubDes = pubDes.substring(0, 110);
                        holder.desc_tv.setText(Html.fromHtml(pubDes + "... <font color='#8DBB1B'>Voir plus</font>"));
                    } else {
                        holder.desc_tv.setText(Html.fromHtml(pubDes));
                    }
                }

                // LinkMovementMethod makes links inside the description clickable.
                holder.desc_tv.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                holder.desc_tv.setText("");
            }
            holder.desc_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPostDetailScreen(post, false);
                }
            });

            // The avatar is requested only when the built path is non-empty and not the literal
            // "null".
            if (!TextUtils.isEmpty(profilePicPath) && !profilePicPath.equals("null")) {
                imageLoader.displayImage(profilePicPath, holder.profile_image, avatarOptions);
            }

            holder.profile_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", post.getOwnerId());
                    bundle.putString("userName", post.getOwnerFirstName() + " " + post.getOwnerLastName());
                    bundle.putString("userFirstName", post.getOwnerFirstName());
                    bundle.putString("userPhoto", post.getOwnerProfilePicture());
                    bundle.putInt("mutualFriend", 0);
                    bundle.putInt("totalFriend", 0);
                    bundle.putString("state", "0");
                    bundle.putBoolean("isNeedUpdate", true);
                    bundle.putString("userTag", post.getOwnerUserTag());
                    FriendMurFragment amisFragment = FriendMurFragment.getInstance(bundle, null, null, NPConstants.FROM_MUR);
                    ft.addToBackStack(null);
                    ft.replace(R.id.content_frame, amisFragment, "FriendMurFragment").commit();
                }
            });

            // The heart toggles: LikeDoInBackround likes or unlikes according to post.isUserLike
            // at the moment the task runs.
            holder.like_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (InternetConnection.isConnected(mActivity)) {
                        new LikeDoInBackround(post).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showToastNoNetwork();
                    }
                }
            });
            // Anchored to this row's own button, so the menu opens beside the tapped post.
            holder.rl_setting_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    displayPopupWindow(holder.rl_setting_button, holder.setting_button, post);
                }
            });
            // The heart image reflects isUserLike, which runPostExecute flips only after the
            // server confirms the change.
            if (post.isUserLike()) {
                holder.like_image.setImageResource(R.drawable.ic_mur_love);
            } else {
                holder.like_image.setImageResource(R.drawable.ic_mur_un_love);
            }

            // A non-empty media path shows the media area. PHOTO_TYPE loads the image itself; any
            // other type is treated as a video and loads its thumbnail.
            if (post.getMediaPath() != null && post.getMediaPath().length() > 0) {
                if (post.getMediaType().equals(Publications.PHOTO_TYPE)) {
                    final String imagePathUrl = BaseWebService.getBaseImageUrl() + post.getMediaPath();
                    holder.post_layout.setVisibility(View.VISIBLE);
                    // The spinner shows while loading and is hidden on completion, failure or
                    // cancellation.
                    imageLoader.displayImage(imagePathUrl, holder.post_image, options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            holder.progressBar2.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            holder.progressBar2.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            holder.progressBar2.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            holder.progressBar2.setVisibility(View.GONE);
                        }
                    });
                    // Photos never show the play button.
                    holder.play_btn.setVisibility(View.GONE);
                } else {
                    // Video thumbnail: same path with a .jpeg extension
                    String image = post.getMediaPath();
                    // For example "media/clip.mov" becomes "media/clip.jpeg"; a path without a dot
                    // simply gets ".jpeg" appended.
                    int lastIndex = image.lastIndexOf('.');
                    if (lastIndex >= 0)
                        image = image.substring(0, lastIndex);
                    image += ".jpeg";

                    String imagePathUrl = BaseWebService.getBaseImageUrl() + image;
                    holder.post_layout.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(imagePathUrl, holder.post_image, options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            holder.progressBar2.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            holder.progressBar2.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            holder.progressBar2.setVisibility(View.GONE);
                            // The play button appears only once the thumbnail has loaded.
                            holder.play_btn.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            holder.progressBar2.setVisibility(View.GONE);
                        }
                    });
                }
            } else {
                holder.post_layout.setVisibility(View.GONE);
            }

            // Date and location are bound inside one try. A date that sdf_input cannot parse is
            // therefore logged and also skips the location block for this row.
            try {
                String publicationDate = post.getCreated();
                if (publicationDate != null && publicationDate.length() != 0 && !publicationDate.equals("null")) {
                    Date createdDate = DateUtils.sdf_input.parse(publicationDate);
                    String time = DateUtils.sdf_output_publication_time.format(createdDate);
                    // Colons become "h", so a formatted time of 14:05 reads 14h05 inside the
                    // post_at string.
                    time = time.replace(":", "h");
                    holder.date_tv.setText(getString(R.string.post_at, time));
                    holder.desc_tv.setVisibility(View.VISIBLE);
                } else {
                    holder.date_tv.setVisibility(View.INVISIBLE);
                }
                // Both location rows are hidden first and shown again only when the post has
                // usable data, which clears what a recycled row showed.
                holder.geo_layout.setVisibility(View.GONE);
                holder.geo_layout_lat_lon.setVisibility(View.GONE);

                // Location appears only when getGeoLoc is "true" and both coordinates are
                // non-empty strings.
                if (post.getGeoLoc().equals("true")) {
                    if ((post.getLati() != null && post.getLati().length() > 0) && (post.getLongi() != null && post.getLongi().length() > 0)) {
                        View.OnClickListener geoClick = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentManager fm = mActivity.getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ViewMapFragment mFragment = ViewMapFragment.createInstance(post, NPConstants.FROM_MUR);
                                ft.addToBackStack(null);
                                ft.replace(R.id.content_frame, mFragment, "ViewMapFragment").commit();
                            }
                        };
                        String latLon = "";
                        // Coordinates equal to "0.0" are skipped, and longer ones are cut to eight
                        // characters, so "48.8566140" shows as "48.85661". The longitude part
                        // starts with two spaces, so without a latitude the text begins with them.
                        if (!TextUtils.isEmpty(post.getLati()) && !post.getLati().equals("0.0")) {
                            String lat_txt = post.getLati().length() > 8 ? post.getLati().substring(0, 8) : post.getLati();
                            latLon += "Lat. " + lat_txt;
                        }
                        if (!TextUtils.isEmpty(post.getLongi()) && !post.getLongi().equals("0.0")) {
                            String long_txt = post.getLongi().length() > 8 ? post.getLongi().substring(0, 8) : post.getLongi();
                            latLon += "  Lng. " + long_txt;
                        }
                        // The coordinate row is shown and made clickable only when at least one
                        // coordinate is left.
                        if (!TextUtils.isEmpty(latLon)) {
                            holder.latLon_tv.setText(latLon);
                            holder.geo_layout_lat_lon.setVisibility(View.VISIBLE);
                            holder.geo_layout_lat_lon.setOnClickListener(geoClick);
                        } else {
                            holder.geo_layout_lat_lon.setVisibility(View.GONE);
                        }

                        // A stored address is shown directly. Without one, AddressLoader resolves
                        // the coordinates into address_tv: the row is shown on success and stays
                        // hidden on failure. geoClick is attached to it only in the stored-address
                        // branch.
                        String address = post.getAddress();
                        if (!TextUtils.isEmpty(address)) {
                            holder.address_tv.setText(address);
                            holder.geo_layout.setOnClickListener(geoClick);
                            holder.geo_layout.setVisibility(View.VISIBLE);
                        } else {
                            holder.geo_layout.setVisibility(View.GONE);
                            addressloader.DisplayAddress(post.getLati(), post.getLongi(), holder.address_tv, new AddressLoader.AddressLoadingListener() {

                                @Override
                                public void onLoadFailed() {
                                    holder.geo_layout.setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoadCompleted() {
                                    holder.geo_layout.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
            // Get recevier
            int totalReceiver = 0;
            // Only the first observation's receivers are counted. A post with receivers is treated
            // as shared below even when its share code is "0".
            if (post.getObservation() != null && post.getObservation().size() > 0) {
                Observation observation = post.getObservation().get(0);
                totalReceiver = observation.listReceiver.size();
            }
            ArrayList<MesGroupItem> myGroups = post.getGroupes();
            ArrayList<MesLounges> myLounges = post.getHunts();
            ArrayList<ShareUser> users = post.getUsers();
            // A post counts as not shared only when its share code is "0" and it has no groups,
            // hunts, users or receivers.
            if (post.getShare().equals("0") && (myGroups == null || myGroups.size() == 0) && (myLounges == null || myLounges.size() == 0) && (users == null || users.size() == 0) && totalReceiver == 0) {
                holder.iconShare.setImageResource(R.drawable.ic_non_patageee);
                holder.txtShareTitle.setVisibility(View.GONE);
                holder.tv_share.setText(mActivity.getString(R.string.non_partagee));
                holder.tv_share.setVisibility(View.VISIBLE);
            } else {
                holder.iconShare.setImageResource(R.drawable.ic_mur_share);
                holder.txtShareTitle.setVisibility(View.GONE);
                holder.tv_share.setVisibility(View.VISIBLE);
                // Share code "1" takes entry 1 and code "3" takes entry 2 of
                // publication_share_display; other codes set no text here.
                String publication_share_display[] = mActivity.getResources().getStringArray(R.array.publication_share_display);
                if (post.getShare().equals("1")) {
                    holder.tv_share.setText(publication_share_display[1]);
                } else if (post.getShare().equals("3")) {
                    holder.tv_share.setText(publication_share_display[2]);
                }
                // Any named users, groups or hunts replace the label with share_others. Share code
                // "1" with two groups ends as share_others.
                int totalShare = 0;
                if (users != null) {
                    totalShare += users.size();
                }
                if (myGroups != null) {
                    totalShare += myGroups.size();
                }
                if (myLounges != null) {
                    totalShare += myLounges.size();
                }
                if (totalShare > 0) {
                    holder.iconShare.setImageResource(R.drawable.ic_mur_share);
                    holder.tv_share.setText(R.string.share_others);
                }
            }

            // Shows the first observation's trees joined by " / ": trees A, B and C read "A / B /
            // C". An observation with no trees hides the row.
            if ((post.getObservation() != null) && (post.getObservation().size() > 0)) {
                holder.ll_obs.setVisibility(View.VISIBLE);
                Observation observation = post.getObservation().get(0);
                ArrayList<Receiver> listReceiver = observation.listReceiver;
                int c = listReceiver.size();
                String destTxt = "";
                for (int i = 0; i < c; i++) {
                    if (i == (c - 1)) {
                        destTxt += listReceiver.get(i).name;
                    } else {
                        destTxt += listReceiver.get(i).name + ", ";
                    }
                }
                c = observation.trees.size();
                String obsText = "";
                for (int i = 0; i < c; i++) {
                    if (i == (c - 1)) {
                        obsText += observation.trees.get(i);
                    } else {
                        obsText += observation.trees.get(i) + " / ";
                    }
                }
                if (!TextUtils.isEmpty(obsText)) {
                    holder.tv_obs.setText(obsText);
                } else {
                    holder.ll_obs.setVisibility(View.GONE);
                }
            } else {
                holder.ll_obs.setVisibility(View.GONE);
            }

            // The whole row, the main content and the description open the detail normally. The
            // comment count and the comment area open it with isComments true.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    startPostDetailScreen(post, false);
                }
            });
            holder.total_comments_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startPostDetailScreen(post, true);
                }
            });
            holder.llMainContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPostDetailScreen(post, false);
                }
            });
            holder.publication_comment_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPostDetailScreen(post, true);
                }
            });
            // A media tap on a photo opens ViewPhotoActivity with full URLs for the image and the
            // owner's avatar, the display name and the raw creation date. Any other media is
            // played as a video.
            holder.post_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (post.getMediaType().equals(Publications.PHOTO_TYPE)) {
                        String firstName = post.getOwnerFirstName();
                        String lastName = post.getOwnerLastName();
                        firstName = TextUtils.isEmpty(firstName) ? "" : firstName;
                        String actualName = TextUtils.isEmpty(lastName) ? firstName : firstName + " " + lastName;
                        Intent mIntent = new Intent(mActivity, ViewPhotoActivity.class);
                        mIntent.putExtra("postImgUrl", BaseWebService.getBaseImageUrl() + post.getMediaPath());
                        mIntent.putExtra("profileImgUrl", BaseWebService.getBaseImageUrl() + post.getOwnerProfilePicture());
                        mIntent.putExtra("fullName", actualName);
                        mIntent.putExtra("createdDate", post.getCreated());
                        startActivity(mIntent);
                    } else {
                        // The video URL is derived from the media path: every "resize" becomes
                        // "mp4" and the extension becomes .mp4. "up/resize/clip.mov" thus plays
                        // "up/mp4/clip.mp4" under the base URL.
                        String videoUrl = post.getMediaPath().replace("resize", "mp4");
                        int lastIndex = videoUrl.lastIndexOf('.');
                        String path = videoUrl;
                        if (lastIndex >= 0)
                            path = videoUrl.substring(0, lastIndex);
                        videoUrl = path + ".mp4";
                        String videoUrlCompleted = BaseWebService.getBaseImageUrl() + videoUrl;
                        Logger.i("VIDEO_URL", videoUrlCompleted);
                        Intent mIntent = new Intent(mActivity, VideoActivity.class);
                        mIntent.putExtra("url", videoUrlCompleted);
                        startActivity(mIntent);
                    }
                }
            });
            // Reported posts lose the menu button; SignalPostDoInBackround sets the flag after a
            // successful report.
            if (post.isReported()) {
                holder.rl_setting_button.setVisibility(View.GONE);
            } else {
                holder.rl_setting_button.setVisibility(View.VISIBLE);
            }
            // The aller button follows the geolocation flag, compared without case here, and hands
            // the post to the inherited showAllerDialog.
            if (post.getGeoLoc().equalsIgnoreCase("true")) {
                holder.btn_aller.setVisibility(View.VISIBLE);
                holder.btn_aller.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAllerDialog(post, NPConstants.FROM_MUR);
                    }
                });
            } else {
                holder.btn_aller.setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Per-row view cache stored in the row's tag; its fields are filled once, when the row is
         * inflated.
         */
        class ViewHolder {
            TextView latLon_tv, user_name_tv, total_likes_tv, address_tv, desc_tv, total_comments_tv, date_tv;
            ImageView profile_image, like_image, post_image, setting_button, play_btn, iconShare;
            ProgressBar progressBar2;
            RelativeLayout post_layout, rl_text, btn_aller;
            LinearLayout llMainContent, rl_setting_button, geo_layout, geo_layout_lat_lon, publication_comment_layout, ll_obs, ll_share, ll_liked_users;
            TextView tv_share, tv_obs, txt_liked_users;
            TextView txtShareTitle;
        }
    }

     /***************************************** WEBSERVICE *****************************************/

    /**
     * Async task class to get json by making HTTP call
     */
    private class GetPostDoInBackground extends AsyncTask<Void, Void, Void> {

        /**
         * Each task instance serves one request. isFirstLoad asks for offset 0, shows the progress
         * dialog, replaces postList and scrolls to the top. isLoadProfile selects the relationship
         * request instead of a post page.
         */
        private WebResponse response, loginResponse;
        private boolean isFirstLoad = true, isLoadProfile = true;
        private JSONObject jsonObj, jsonobj;

        public GetPostDoInBackground(boolean isFirstLoad, boolean isLoadProfile) {
            this.isFirstLoad = isFirstLoad;
            this.isLoadProfile = isLoadProfile;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the worker starts, so the staging list is empty when
            // this request begins to fill it.
            response = new WebResponse();
            // no_data is hidden at the start of every load, refreshes and profile loads included,
            // and shown again only by an empty first page.
            no_data.setVisibility(View.GONE);
            if (temppostList.size() != 0) {
                temppostList.clear();
            }
            // Refreshes rely on the pull indicator rather than the dialog.
            if (isFirstLoad) {
                showProgressDialog(true);
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // One request per task; the profile mode never touches the post lists.
            if (isLoadProfile) {
                getFriendRelationship();
            } else {
                getWebserviceDetails();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skipped when the fragment is no longer attached, since showDetails works on its
            // views. The profile mode already refreshed the header through publishProgress, so
            // here it only closes the progress dialog.
            if (isAdded()) {
                if (!isLoadProfile) {
                    showDetails();
                }
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                // Pages hold ten posts. First loads and pull-downs ask for offset 0; pull-ups ask
                // from the current row count, so after 20 rows the request ends with
                // limit=10&offset=20.
                String postApiName = "v2/publications/" + friendId + "/user"+"?";
                if (isPulldown || isFirstLoad) {
                    postApiName += "limit=10&offset=0";
                } else {
                    postApiName += "limit=10&offset=" + postList.size();
                }
                response = BaseWebService.getInstance().get(postApiName);
                // Status handling used by every task in this file: 200 parses the reply, 503 opens
                // the maintenance screen, code 1000 shows the response text, and 401 signs in
                // again.
                switch (response.code) {
                case 200:
                    parseJsonPostContents(response.content);
                    break;
                case 503:
                    // The activity is finished before the maintenance screen starts.
                    // FLAG_ACTIVITY_NEW_TASK together with CLEAR_TASK makes MaintenanceActivity
                    // the only activity of a fresh task.
                    mActivity.finish();
                    Intent maintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
                    maintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(maintenanceIntent);
                    break;
                case 1000:
                    showToast(response.content);
                    break;
                case 401:
                    // Without a saved login, the session is cleared and deConnect runs on the UI
                    // thread; break leaves the switch without retrying.
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                        break;
                    }
                    // With a saved login, the FB flag chooses between
                    // getUserFacebookLoginAction_url with the stored FB user id and login_url with
                    // the stored email and password. The email is URL-encoded as UTF-8. Both
                    // requests send the device token and name and go out without a session.
                    if (PreferenceManager.isFBLogin(mActivity)) {
                        String loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
                                + "&name=" + PreferenceManager.getDeviceName(mActivity);
                        loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                    } else {
                        String loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                        loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                    }
                    if (loginResponse.code == 503) {
                        mActivity.finish();
                        Intent reloginMaintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
                        reloginMaintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(reloginMaintenanceIntent);
                    } else if (loginResponse.code == 200) {
                        // A successful login saves the returned profile data and calls this method
                        // again with the new session; an empty body stops there.
                        if (!TextUtils.isEmpty(loginResponse.content)) {
                            DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                            getWebserviceDetails();
                        }
                    } else {
                        // A 401, 403 or 404 on login signs the user out; any other login failure
                        // only shows its text.
                        if (loginResponse.code == 401 || loginResponse.code == 403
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
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        /**
         * Turns the publications array into Publications objects on the worker thread, skipping
         * entries that parsePublication returns as null. A JSONException is logged and rethrown to
         * getWebserviceDetails, which logs it again. Items parsed before the bad entry stay in
         * temppostList and are still merged.
         */
        private void parseJsonPostContents(String response) throws JSONException {
            try {
                jsonobj = new JSONObject(response);
                JSONArray publicationsArray = jsonobj.getJSONArray("publications");
                int c = publicationsArray.length();
                for (int i = 0; i < c; i++) {
                    Publications pub = DataParseUtils.parsePublication(publicationsArray.getJSONObject(i));
                    if (pub != null) {
                        temppostList.add(pub);
                    }
                }
            } catch (JSONException e) {
                Logger.e(TAG, "JSONException", e);
                throw e;
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            displayInfo();
        }

        /**
         * Reads friends, fullname, photo, parameters.friend, relation.mutualFriends and
         * relation.friendship from the user object, setting each field only when its key exists.
         * These writes happen on the worker thread, and displayInfo shows them after
         * publishProgress.
         */
        public void getFriendRelationship() {
            if (!isNeedUpdate) {
                return;
            }
            try {
                String postUrl = "v2/" + getString(R.string.users_url) + "/" + friendId;
                response = BaseWebService.getInstance().get(postUrl);
                switch (response.code) {
                case 200:
                    jsonObj = new JSONObject(response.content);
                    if (jsonObj.has("user")) {
                        JSONObject user = jsonObj.getJSONObject("user");
                        if (user.has("friends")) {
                            totalFriends = user.getInt("friends");
                        }
                        if (user.has("fullname")) {
                            friendName = user.getString("fullname");
                        }
                        if (user.has("photo")) {
                            friendPhoto = BaseWebService.getBaseImageUrl() + user.getString("photo");
                        }
                        if (user.has("parameters")) {
                            JSONObject parameters = user.getJSONObject("parameters");
                            if (parameters.has("friend")) {
                                friendShow = parameters.getBoolean("friend");
                            }
                        }
                        if (user.has("relation")) {
                            JSONObject relation = user.getJSONObject("relation");
                            if (relation.has("mutualFriends")) {
                                mutualFriends = relation.getInt("mutualFriends");
                            }
                            if (relation.has("friendship")) {
                                // friendship arrives either as an object holding a state, copied
                                // as it is, or as a boolean, mapped to "1" for true and "0" for
                                // false.
                                Object obj = relation.get("friendship");
                                if (obj instanceof JSONObject) {
                                    JSONObject friendship = relation.getJSONObject("friendship");
                                    if (friendship.has("state")) {
                                        friendState = friendship.getString("state");
                                    }
                                } else if (obj instanceof Boolean) {
                                    boolean result = relation.getBoolean("friendship");
                                    friendState = result ? "1" : "0";
                                }
                            }
                        }
                    }
                    // The header refreshes only on a 200; other codes leave the argument values on
                    // screen. Unlike the post request, 401 and 503 get no handling here.
                    publishProgress();
                    break;
                case 503:
                    break;
                case 1000:
                    showToast(response.content);
                    break;
                case 401:
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        /**
         * Merges the staged page. New posts replace postList on a first load or a pull-down and
         * are appended on a pull-up, then the posts are made visible. An empty page clears the
         * list and shows no_data only on a first load; an empty pull-up keeps the current rows.
         */
        public void showDetails() {
            if (temppostList != null && temppostList.size() > 0) {
                if ((isPulldown || isFirstLoad) && postList != null) {
                    postList.clear();
                }
                postList.addAll(temppostList);
                publicationAdapter.notifyDataSetChanged();
                if (isFirstLoad) {
                    // Scrolls to the first post, just below the header.
                    publicationListView.setSelectionAfterHeaderView();
                }
                hide_mur.setVisibility(View.VISIBLE);
                display_mur.setVisibility(View.GONE);
            } else {
                if (isFirstLoad) {
                    if (postList != null) {
                        postList.clear();
                    }
                    publicationAdapter.notifyDataSetChanged();
                    no_data.setVisibility(View.VISIBLE);
                }
            }
            Logger.i(TAG, "Show detail: onRefreshcomplete");
            // Always called, so the pull indicator stops whatever the page held.
            pull_to_refresh_publication_lv.onRefreshComplete();
        }

    }

    /**
     * Reports a post by POSTing the fixed body {"publication":{"explanation":"0"}} to
     * getpublications_url/id/signal_url. On a 200 the post is marked reported and its row loses
     * the menu button; other codes show the response text.
     */
    private class SignalPostDoInBackround extends AsyncTask<Void, Void, Void> {
        private WebResponse response, loginResponse;
        private Publications post;
        private String content;
        private JSONObject jsonObj;

        public SignalPostDoInBackround(Publications post, String content) {
            this.post = post;
            this.content = content;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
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
                runPostExecute();
                showProgressDialog(false);
            }
            super.onPostExecute(result);
        }

        public void getWebserviceDetails() {
            try {
                String postUrl = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.signal_url);
                jsonObj = new JSONObject();
                JSONObject newJsonObj = new JSONObject();
                newJsonObj.put("explanation", "0");
                jsonObj.put("publication", newJsonObj);

                response = BaseWebService.getInstance().post(postUrl, jsonObj.toString());
                switch (response.code) {
                case 200:
                    break;
                case 503:
                    mActivity.finish();
                    Intent maintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
                    maintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(maintenanceIntent);
                    break;
                case 401:
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                        break;
                    }
                    if (PreferenceManager.isFBLogin(mActivity)) {
                        String loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
                                + "&name=" + PreferenceManager.getDeviceName(mActivity);
                        loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                    } else {
                        String loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                        loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                    }
                    if (loginResponse.code == 503) {
                        mActivity.finish();
                        Intent reloginMaintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
                        reloginMaintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(reloginMaintenanceIntent);
                    } else if (loginResponse.code == 200) {
                        if (!TextUtils.isEmpty(loginResponse.content)) {
                            DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                            getWebserviceDetails();
                        }
                    } else {
                        if (loginResponse.code == 401 || loginResponse.code == 403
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
                    break;
                default:
                    showToast(response.content);
                    break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }

        }

        public void runPostExecute() {
            // Only a 200 marks the post. The flag lives on the shared Publications object, so
            // getView reads it on the next rebind.
            if (response.code == 200) {
                post.setReported(true);
                publicationAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Deletes the post with DELETE getpublications_url/id. On a 200 the worker copies
     * friendship.state from the reply into friendState, or "0" when it is absent. onPostExecute
     * then removes the post from postList and from the local PublicationDB.
     */
    class DeletePublication extends AsyncTask<Void, Void, Void> {
        private WebResponse response, loginResponse;
        private Publications publications;

        public DeletePublication(Publications publications) {
            this.publications = publications;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();

            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... args0) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {
            try {

                String ApiName = getString(R.string.getpublications_url) + "/" + publications.getPostId();
                // Uses the unversioned publications path, without the v2 prefix.
                response = BaseWebService.getInstance().delete(ApiName);
                switch (response.code) {
                case 200:
                    JSONObject jsonObj = new JSONObject(response.content);
                    if (jsonObj.has("friendship")) {
                        JSONObject friendship = jsonObj.getJSONObject("friendship");
                        friendState = friendship.getString("state");
                    } else {
                        friendState = "0";
                    }
                    break;
                case 503:
                    mActivity.finish();
                    Intent maintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
                    maintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(maintenanceIntent);
                    break;
                case 401:
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                        break;
                    }
                    if (PreferenceManager.isFBLogin(mActivity)) {
                        String loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
                                + "&name=" + PreferenceManager.getDeviceName(mActivity);
                        loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                    } else {
                        String loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                        loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                    }
                    if (loginResponse.code == 503) {
                        mActivity.finish();
                        Intent reloginMaintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
                        reloginMaintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(reloginMaintenanceIntent);
                    } else if (loginResponse.code == 200) {
                        if (!TextUtils.isEmpty(loginResponse.content)) {
                            DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                            getWebserviceDetails();
                        }
                    } else {
                        if (loginResponse.code == 401 || loginResponse.code == 403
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
                    break;
                default:
                    showToast(response.content);
                    break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == 200) {
                    // Removal goes by object identity, so it needs the same Publications instance
                    // the row was built from.
                    postList.remove(publications);
                    publicationAdapter.notifyDataSetChanged();
                    PublicationDB publicationDB = PublicationDB.getInstance();
                    // The local record is keyed by the numeric post id; Integer.parseInt needs the
                    // id string to be a plain integer.
                    publicationDB.delete(Integer.parseInt(publications.getPostId()));
                }
            }
        }
    }

    /**
     * Toggles the like on one post: a POST to the v2 likes URL when the post is not liked, a
     * DELETE to delete_like_url when it is. The local count and heart change only after the count
     * the server returns confirms the change.
     */
    private class LikeDoInBackround extends AsyncTask<Void, Void, Void> {
        private WebResponse response, loginResponse;
        private Publications post;
        private JSONObject jsonobj;

        public LikeDoInBackround(Publications post) {
            this.post = post;

        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
            super.onPostExecute(result);
        }

        public void getWebserviceDetails() {
            try {
                if (!post.isUserLike()) {
                    String postUrl = "v2/" + getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.v2_likes_url);
                    // The like call is a POST with no body.
                    response = BaseWebService.getInstance().post(postUrl, null);
                } else {
                    String ApiName = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.delete_like_url);
                    response = BaseWebService.getInstance().delete(ApiName);
                }
                switch (response.code) {
                case 200:
                    break;
                case 503:
                    mActivity.finish();
                    Intent maintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
                    maintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(maintenanceIntent);
                    break;
                case 401:
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                        break;
                    }
                    if (PreferenceManager.isFBLogin(mActivity)) {
                        String loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
                                + "&name=" + PreferenceManager.getDeviceName(mActivity);
                        loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                    } else {
                        String loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                        loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                    }
                    if (loginResponse.code == 503) {
                        mActivity.finish();
                        Intent reloginMaintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
                        reloginMaintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(reloginMaintenanceIntent);
                    } else if (loginResponse.code == 200) {
                        if (!TextUtils.isEmpty(loginResponse.content)) {
                            DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                            getWebserviceDetails();
                        }
                    } else {
                        if (loginResponse.code == 401 || loginResponse.code == 403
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
                    break;
                default:
                    showToast(response.content);
                    break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }

        }

        public void runPostExecute() {
            if (!isAdded()) {
                return;
            }
            try {
                if (response.code == 200) {
                    jsonobj = new JSONObject(response.content);
                    // isUserLike still holds the state from before the request, so it shows which
                    // call was made. A like is applied only if the returned count exceeds the
                    // local one: from 3 likes, a reply of 4 sets 4 and liked, while a reply of 3
                    // changes nothing. An unlike needs a smaller count.
                    if (!post.isUserLike()) {
                        if (jsonobj.has("likes")) {
                            int likes = jsonobj.getInt("likes");
                            if (post.getLikesCount() < likes) {
                                // Removing the post and re-inserting it at the same index keeps
                                // the row in place; the object itself is updated directly.
                                int i = postList.indexOf(post);
                                postList.remove(post);
                                post.setLikesCount(likes);
                                post.setIsUserlike(true);
                                postList.add(i, post);
                                publicationAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        if (jsonobj.has("likes")) {
                            int likes = jsonobj.getInt("likes");
                            if (post.getLikesCount() > likes) {
                                int i = postList.indexOf(post);
                                postList.remove(post);
                                post.setLikesCount(likes);
                                post.setIsUserlike(false);
                                postList.add(i, post);
                                publicationAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }
    }

    /**
     * Removes the friendship with DELETE v2/users/id/friendship. On a 200 friendState becomes "0",
     * the header switches to the add-friend layout, and the update_amis_value flag is saved for
     * other screens.
     */
    class DeleteFriend extends AsyncTask<Void, Void, Void> {

        private WebResponse response, loginResponse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {
            try {
                // The path is built from literals here, while the add request uses string
                // resources.
                String ApiName = "v2/" + "users" + "/" + friendId + "/" + "friendship";

                response = BaseWebService.getInstance().delete(ApiName);
                switch (response.code) {
                case 200:
                    friendState = "0";
                    break;
                case 503:
                    mActivity.finish();
                    Intent maintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
                    maintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(maintenanceIntent);
                    break;
                case 401:
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                        break;
                    }
                    if (PreferenceManager.isFBLogin(mActivity)) {
                        String loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
                                + "&name=" + PreferenceManager.getDeviceName(mActivity);
                        loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                    } else {
                        String loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                        loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                    }
                    if (loginResponse.code == 503) {
                        mActivity.finish();
                        Intent reloginMaintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
                        reloginMaintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(reloginMaintenanceIntent);
                    } else if (loginResponse.code == 200) {
                        if (!TextUtils.isEmpty(loginResponse.content)) {
                            DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                            getWebserviceDetails();
                        }
                    } else {
                        if (loginResponse.code == 401 || loginResponse.code == 403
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
                    break;
                default:
                    showToast(response.content);
                    break;
                }

            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == 200) {
                    updateAddDeleteButton(true);
                    PreferenceUtils.saveBoolean("update_amis_value", true, mActivity);
                }
            }
        }
    }

    /**
     * Sends a friend request with the body {"type":"1"} to users_url/id/friendship_url/ask_url.
     * friendState becomes the returned friendship.state, or "0". On a 200 the buttons switch to
     * the swapped layout and an alert confirms the request.
     */
    public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {

        WebResponse response, loginResponse;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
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

                String ApiName = getString(R.string.users_url) + "/" + friendId + "/" + getString(R.string.friendship_url) + "/" + getString(R.string.ask_url);

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("type", "1");

                response = BaseWebService.getInstance().post(ApiName, jsonObj.toString());
                switch (response.code) {
                case 200:
                    JSONObject result = new JSONObject(response.content);
                    if (result.has("friendship")) {
                        JSONObject friendship = result.getJSONObject("friendship");
                        friendState = friendship.getString("state");
                    } else {
                        friendState = "0";
                    }
                    break;
                case 503:
                    mActivity.finish();
                    Intent maintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
                    maintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(maintenanceIntent);
                    break;
                case 401:
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                        break;
                    }
                    if (PreferenceManager.isFBLogin(mActivity)) {
                        String loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
                                + "&name=" + PreferenceManager.getDeviceName(mActivity);
                        loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                    } else {
                        String loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                        loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                    }
                    if (loginResponse.code == 503) {
                        mActivity.finish();
                        Intent reloginMaintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
                        reloginMaintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(reloginMaintenanceIntent);
                    } else if (loginResponse.code == 200) {
                        if (!TextUtils.isEmpty(loginResponse.content)) {
                            DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                            getWebserviceDetails();
                        }
                    } else {
                        if (loginResponse.code == 401 || loginResponse.code == 403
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

                if (response.code == 200) {
                    // false selects the swapped layout, where message_layout carries the friend
                    // action under the friend_mur_remove_friend label.
                    updateAddDeleteButton(false);
                    CommonMethods.showAlert(mActivity, getString(R.string.add_friend_alert));
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }
    }

    /**
     * Lays out the two header buttons. With isAddFriend true, rl_ajouter carries the friend action
     * and message_layout opens a chat; with false the labels and actions swap. The friend action
     * reads friendState at tap time: "0" sends a request, anything else asks for confirmation and
     * then deletes the friendship.
     */
    public void updateAddDeleteButton(boolean isAddFriend) {

        if (isAddFriend) {
            request_tv.setText(R.string.ajouter);
            message_tv.setText(R.string.message);
            message_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // The chat receives a one-element JSON array {id, text, usertag}. If id
                        // does not parse as an integer, the exception is logged and no chat opens.
                        JSONArray server_Array = new JSONArray();
                        JSONObject object = new JSONObject();
                        object.put("id", Integer.parseInt(friendId));
                        object.put("text", friendName);
                        object.put("usertag", userTag);
                        server_Array.put(object);
                        FragmentManager fm = mActivity.getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.addToBackStack(null);
                        ft.replace(R.id.content_frame, ChatFragment.getInstance(server_Array.toString(), null), "ChatFragment").commit();
                        // Recolours the toolbar for the chat screen once the transaction is
                        // committed.
                        setToolbarColorTitle(R.color.discussion_actionbar, R.string.discussion);

                    } catch (Exception e) {
                        Logger.d(getClass().getName(), "", e);
                    }
                }
            });
            rl_ajouter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (InternetConnection.isConnected(mActivity)) {
                        // Checked at tap time, so a state changed by a finished task takes effect
                        // without this listener being wired again.
                        if (friendState != null && friendState.equalsIgnoreCase("0")) {
                            new AddFriendDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            CommonMethods.showConfirmMessage(mActivity, getString(R.string.popup_supprimer), getString(R.string.delete_friend_msg, friendName),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new DeleteFriend().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    });
                        }
                    } else {
                        showToastNoNetwork();
                    }
                }
            });
        } else {
            // Swapped layout: request_tv reads message, and rl_ajouter opens the chat.
            request_tv.setText(R.string.message);
            message_tv.setText(R.string.friend_mur_remove_friend);
            rl_ajouter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        JSONArray server_Array = new JSONArray();
                        JSONObject object = new JSONObject();
                        object.put("id", Integer.parseInt(friendId));
                        object.put("text", friendName);
                        object.put("usertag", userTag);
                        server_Array.put(object);
                        FragmentManager fm = mActivity.getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.addToBackStack(null);
                        ft.replace(R.id.content_frame, ChatFragment.getInstance(server_Array.toString(), null), "ChatFragment").commit();
                        setToolbarColorTitle(R.color.discussion_actionbar, R.string.discussion);

                    } catch (Exception e) {
                        Logger.d(getClass().getName(), "", e);
                    }
                }
            });
            message_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (InternetConnection.isConnected(mActivity)) {
                        if (friendState != null && friendState.equalsIgnoreCase("0")) {
                            new AddFriendDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            CommonMethods.showConfirmMessage(mActivity, getString(R.string.popup_supprimer), getString(R.string.delete_friend_msg, friendName),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new DeleteFriend().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    });
                        }
                    } else {
                        showToastNoNetwork();
                    }
                }
            });
        }
    }

    /********************************* OVERRIDE METHOD *********************************/

    @Override
    public void callFilterFragment() {
        // Replaces this screen with a new FilterFragment on the back stack; the settings override
        // below does the same with SettingFragment.
        super.callFilterFragment();
        FilterFragment mFragment = new FilterFragment();
        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_frame, mFragment, "FilterFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void callSettingFragment() {
        super.callSettingFragment();
        SettingFragment mFragment = new SettingFragment();
        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_frame, mFragment, "SettingFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Needs groupObject, whose id is read before any null check. isAdmin compares the signed-in id
     * with the owner id as strings, ignoring case.
     */
    @Override
    protected void showAgendaTab() {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupObject.getGroupID());
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupInfo", groupObject);
        boolean isAdmin = PreferenceManager.getUserId(mActivity).equalsIgnoreCase("" + groupObject.getOwnerId());
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putInt("TotalGroup", TotalMyGroup);
        FragmentManager fm = mActivity.getSupportFragmentManager();
        // With more than two entries on the stack, the top one is popped before the agenda is
        // pushed.
        if (fm.getBackStackEntryCount() > 2) {
            fm.popBackStack();
        }
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupAgendaFragment mFragment = new GroupAgendaFragment();
        mFragment.setArguments(bundle);
        ft.replace(R.id.content_frame, mFragment, "GroupAgendaFragment");
        ft.addToBackStack("GroupAgendaFragment");
        ft.commit();
    }

    @Override
    protected void showCarteTab() {
        // The chasse branch needs loungeObject and the other branch needs groupObject, since both
        // read an id first. A map fragment already tagged GroupMapFragment has its map instance
        // cleared before the new map replaces this screen.
        if (from == NPConstants.FROM_CHASSE) {
            Bundle bundle = new Bundle();
            bundle.putInt("chasseID", loungeObject.getLoungeId());
            bundle.putString("from", "GroupMur");
            bundle.putParcelable("chasseObject", loungeObject);
            boolean isAdmin = loungeObject != null && loungeObject.getIsAdmin() == 1;
            bundle.putBoolean("isAdmin", isAdmin);

            ChasseMapFragment scannedFragment = (ChasseMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
            if (scannedFragment != null) {
                scannedFragment.clearMapInstance();
            }
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            ChasseMapFragment mFragment = new ChasseMapFragment();
            mFragment.setArguments(bundle);
            ft.replace(R.id.content_frame, mFragment, "ChasseMapFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("groupID", groupObject.getGroupID());
            bundle.putString("from", "GroupMur");
            bundle.putParcelable("groupInfo", groupObject);
            boolean isAdmin = groupObject != null && groupObject.getIsAdmin() == 1;
            bundle.putBoolean("isAdmin", isAdmin);
            bundle.putInt("TotalGroup", TotalMyGroup);
            GroupMapFragment scannedFragment = (GroupMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
            if (scannedFragment != null) {
                scannedFragment.clearMapInstance();
            }
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            GroupMapFragment mFragment = new GroupMapFragment();
            mFragment.setArguments(bundle);
            ft.replace(R.id.content_frame, mFragment, "GroupMapFragment");
            ft.addToBackStack(null);
            ft.commit();
        }

    }

    @Override
    protected void showGroupChat() {
        // Passes the inherited groupID, and the group under the key groupObject rather than the
        // groupInfo key the other group screens use.
        super.showGroupChat();

        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", (groupObject != null && groupObject.getIsAdmin() == 1));
        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        GroupChatFragment fragment = new GroupChatFragment();
        fragment.setArguments(bundle);
        ft.replace(R.id.content_frame, fragment, "GroupChatFragment");
        ft.addToBackStack(null);
        ft.commit();

    }

    /**
     * Opens GroupSettings with the same group bundle as the agenda tab.
     */
    @Override
    protected void showInsideGroupSetting() {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupObject.getGroupID());
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupInfo", groupObject);
        bundle.putBoolean("isAdmin", (groupObject != null && groupObject.getIsAdmin() == 1));
        bundle.putInt("TotalGroup", TotalMyGroup);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupSettings mFragment = new GroupSettings();
        mFragment.setArguments(bundle);
        ft.replace(R.id.content_frame, mFragment, "GroupSettings");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showDiscussion() {
        // Chasse discussion: the same back-stack trimming as the agenda tab, with the lounge id,
        // the lounge object and TotalMyChasse.
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeObject.getLoungeId());
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", loungeObject != null && loungeObject.getIsAdmin() == 1);
        bundle.putInt("TotalMyChasse", TotalMyChasse);
        FragmentManager fm = mActivity.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 2) {
            fm.popBackStack();
        }
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseDiscussionFragment mFragment = new ChasseDiscussionFragment();
        mFragment.setArguments(bundle);
        ft.replace(R.id.content_frame, mFragment, "ChasseDiscussionFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showInsideChasseSetting() {
        // Opens ChasseSettings; here isAdmin comes from getIsAdmin, unlike showMembers.
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeObject.getLoungeId());
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", (loungeObject != null && loungeObject.getIsAdmin() == 1));
        bundle.putInt("TotalMyChasse", TotalMyChasse);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseSettings mFragment = new ChasseSettings();
        mFragment.setArguments(bundle);
        ft.replace(R.id.content_frame, mFragment, "ChasseSettings");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * The members screen depends on admin rights: ChasseMembersManagement for admins,
     * ChasseNonAdminInfoFragment otherwise. loungeObject must not be null.
     */
    @Override
    protected void showMembers() {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeObject.getLoungeId());
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        // subscriber access 3 means the user administers the hunt
        boolean isAdmin = loungeObject.getSubscriberAccess() == 3;
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putInt("TotalMyChasse", TotalMyChasse);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        if (isAdmin) {
            ChasseMembersManagement mFragment = new ChasseMembersManagement();
            mFragment.setArguments(bundle);
            ft.replace(R.id.content_frame, mFragment, "ChasseMembersManagement");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            ChasseNonAdminInfoFragment mFragment = new ChasseNonAdminInfoFragment();
            mFragment.setArguments(bundle);
            ft.replace(R.id.content_frame, mFragment, "ChasseNonAdminInfoFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * When this fragment was opened from the amis screen, the amis toolbar colour and title are
     * set again as it detaches.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (from == NPConstants.FROM_AMIS) {
            setToolbarColorTitle(R.color.amis_actionbar, R.string.dashboard_amis);
        }
    }

}
