/*
 * Shows the user's notifications in a pull-to-refresh list. The list is filled first from the
 * local NotificationDB cache and then from the paged "v2/notification/all/status" endpoint.
 * onResume starts a cache read; when that read finishes and the device is online, it starts the
 * network fetch. A pull from the top reloads from offset 0, and a pull from the bottom appends,
 * using the current list size as the offset. Tapping a row, a row's close control or the mark-all
 * button sends PUT requests and then updates the shared unread counter notificationCount, the
 * in-memory list, the cache and the activity's badge.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Notifications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.NotificationDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase.Mode;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class NotificationFragment extends BaseFragment {

    private RelativeLayout rl_menu, btn_discussion, btn_my_location, btn_carte;
    private TextView title_tv, top_tilte;
    /**
     * Backing list for NotificationListAdapter. It is replaced or extended only in the tasks'
     * onPostExecute, and its size is the paging offset for bottom pulls.
     */
    private ArrayList<Notifications> notificationList = new ArrayList<>();
    /**
     * Unread count reported by the server on the last successful fetch. A single successful read
     * lowers it by one, a successful read-all sets it to zero, and it decides whether
     * mark_all_read is visible.
     */
    private int notificationCount = 0;
    /**
     * Total count taken from "nbTotalNotifications" in the fetch response.
     */
    private int allNotificationCount = 0;
    private SimpleDateFormat sdf_input, sdf_output;
    private PullToRefreshListView notificationListView;
    private Button mark_all_read;
    /**
     * Set to true on the background thread when the read-all PUT returns 200.
     * PutAllNotificationReadedDoInBackround.onPostExecute needs it before it changes local state,
     * and resets it there.
     */
    private boolean isNotified = false;
    private NotificationListAdapter notificationListAdapter;
    private DisplayImageOptions avatarOptions;
    private NotificationDB db;
    /**
     * Direction of the last pull. When true, both the cache and network tasks load from offset 0
     * and replace notificationList; when false, they use notificationList.size() as the offset and
     * append.
     */
    private boolean isFromTop = true;
    /**
     * The type and target id of the last tapped row. They are kept in fields because the online
     * path navigates later, in PutUserNotificationDoInBackround.onPostExecute.
     */
    private String type;
    private String postId;
    private LinearLayout list_layout;
    /**
     * Holds the most recently started network fetch so that onDestroyView can cancel it.
     */
    private GetNotificationCountDoInBackround getNotificationCountDoInBackround = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.notification_layout, null);

        rl_menu = (RelativeLayout) view.findViewById(R.id.rl_menu);
        top_tilte = (TextView) view.findViewById(R.id.top_tilte);
        btn_discussion = (RelativeLayout) view.findViewById(R.id.btn_discussion);
        btn_my_location = (RelativeLayout) view.findViewById(R.id.btn_my_location);
        btn_carte = (RelativeLayout) view.findViewById(R.id.btn_carte);
        title_tv = (TextView) view.findViewById(R.id.title_tv);
        notificationListView = (PullToRefreshListView) view.findViewById(R.id.notification_listview);
        list_layout = (LinearLayout) view.findViewById(R.id.list_layout);
        // The list stays hidden until a cache or network load returns at least one row.
        list_layout.setVisibility(View.GONE);
        // The ZZZZ suffix lets the parser read the zone offset that follows the seconds in the
        // server's "updated" timestamps.
        sdf_input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
        sdf_output = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        mark_all_read = (Button) view.findViewById(R.id.mark_all_read);
        // Hidden until a successful fetch reports a nonzero unread count.
        mark_all_read.setVisibility(View.GONE);
        db = NotificationDB.getInstance();
        // The corner radius is half the avatar dimension, so square images are drawn as circles.
        // The same circle drawable is shown while loading, for a null or empty URL and on failure,
        // so every row always shows an avatar. RGB_565 uses two bytes per pixel instead of four.
        avatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        notificationListAdapter = new NotificationListAdapter();
        notificationListView.setAdapter(notificationListAdapter);
        // BOTH turns on pull-down, which reloads the first page, and pull-up, which loads the next
        // page. Each direction fires its own callback below.
        notificationListView.setMode(Mode.BOTH);
        notificationListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                isFromTop = true;
                refreshData(refreshView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                isFromTop = false;
                refreshData(refreshView);
            }

            // Shared by both pull directions, which differ only in the isFromTop value they set
            // before calling it. When online, it fetches from the network without the blocking
            // progress dialog; when offline, it reads the same page from the cache.
            public void refreshData(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.sdf_output_short_time.format(new Date());
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                if (InternetConnection.isConnected(mActivity)) {
                    // Stored in the field, replacing any earlier reference, so that only the
                    // newest fetch is cancelled in onDestroyView.
                    getNotificationCountDoInBackround = new GetNotificationCountDoInBackround(false);
                    getNotificationCountDoInBackround.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new GetNotificationInDbDoInBackround(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

        });
        notificationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is one higher than the index in notificationList, so position
                // 1 maps to notificationList.get(0).
                Notifications notification = notificationList.get(position - 1);
                postId = notification.getPostId();
                type = notification.getType();

                // When online, the row is marked read first, and navigation happens in the task's
                // onPostExecute after the PUT request. When offline, the row is not marked read
                // and navigation happens at once.
                if (InternetConnection.isConnected(mActivity)) {
                    PutUserNotificationDoInBackround putUserNotification = new PutUserNotificationDoInBackround(notification, true);
                    putUserNotification.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {
                    NotificationManager mNotificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Removes the matching system-tray notification, using the notification id as
                    // the NotificationManager id.
                    mNotificationManager.cancel(Integer.valueOf(notification.getId()));

                    // For the two friendship types, the navigation target is the sender's id
                    // instead of the post id.
                    if (notification.getType().equalsIgnoreCase("user.friendship.confirmed"))
                        postId = notification.getSenderId();
                    else if (notification.getType().equalsIgnoreCase("user.friendship.asked"))
                        postId = notification.getSenderId();

                    mActivity.navigateView(type, postId, null, notification);

                    showToastNoNetwork();
                }
            }
        });

        mark_all_read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reading all needs the server, so when offline the button only shows the
                // no-network toast and changes nothing locally.
                if (ConnectivityUtils.isConnected(mActivity)) {
                    PutAllNotificationReadedDoInBackround putAllNotificationReadedDoInBackround = new PutAllNotificationReadedDoInBackround();
                    putAllNotificationReadedDoInBackround.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToastNoNetwork();
                }
            }
        });
        rl_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.returnToDashboard();
            }
        });

        btn_carte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMap();
            }
        });

        btn_my_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLive();
            }
        });

        btn_discussion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMur();
            }
        });

        // setupMenuBar is given -1 as the menu index.
        setupViews(view, true);
        setupMenuBar(view, -1);

        title_tv.setTypeface(helevita_bold);
        top_tilte.setTypeface(helevita_bold);
        // Starts a timed analytics event keyed by this class name; onDestroyView ends it.
        FlurryAgent.logEvent(NotificationFragment.class.getName(), true);
        return view;
    }

    /**
     * Renders notificationList rows. getItem returns the position itself, not the Notifications
     * object.
     */
    public class NotificationListAdapter extends BaseAdapter {

        private LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return notificationList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A recycled row reuses its ViewHolder from the tag, so findViewById and the typeface
            // setup run only once per inflated row.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.notification_list_item, parent, false);
                holder = new ViewHolder();
                holder.content_tv = (TextView) convertView.findViewById(R.id.content_tv);
                holder.prof_image = (ImageView) convertView.findViewById(R.id.profile_image);
                holder.date_tv = (TextView) convertView.findViewById(R.id.date_tv);
                holder.rl_close = (RelativeLayout) convertView.findViewById(R.id.close);
                holder.icon_unread = (ImageView) convertView.findViewById(R.id.icon_unread);
                holder.date_tv.setTypeface(helevita_italic);
                holder.content_tv.setTypeface(helevita_regular);
                convertView.setTag(holder);

            }
            final Notifications notification = notificationList.get(position);

            // Read rows have a hidden unread dot and a transparent background. Unread rows show
            // the dot on the noti_list_bg tint. Both branches set every visual state, so a
            // recycled row never keeps the previous row's look.
            if (notification.getReaded()) {
                holder.icon_unread.setVisibility(View.INVISIBLE);
                holder.rl_close.setVisibility(View.GONE);
                convertView.setBackgroundColor(ContextCompat.getColor(mActivity,
                        android.R.color.transparent));
            } else {
                // The close control is set to GONE in this branch too. Its listener marks only
                // this row read, with redirect false, so nothing is navigated to.
                holder.rl_close.setVisibility(View.GONE);
                holder.icon_unread.setVisibility(View.VISIBLE);
                convertView.setBackgroundColor(ContextCompat.getColor(mActivity,
                        R.color.noti_list_bg));

                holder.rl_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ConnectivityUtils.isConnected(mActivity)) {
                            PutUserNotificationDoInBackround putUserNotification = new PutUserNotificationDoInBackround(notification, false);
                            putUserNotification.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showToastNoNetwork();
                        }
                    }
                });
            }
            // Cleared first so that a recycled row shows blank text, not the previous row's
            // content, when this row's fields are missing or parsing throws.
            holder.content_tv.setText("");
            holder.date_tv.setText("");
            try {
                final String content_text = notification.getContent();
                // The literal string "null" is treated like a missing value. Content is unescaped,
                // then rendered as HTML so markup in the message shows as styled text.
                if ((content_text != null) && (!content_text.equals("null")) && (content_text.length() > 0))
                    holder.content_tv.setText(Html.fromHtml(CommonMethods.unescapeText(content_text)));

                String date_text = notification.getUpdated();
                // The timestamp is parsed with sdf_input and turned into a relative phrase by
                // DateUtils.prettyDate, with a period added. A parse failure is caught below and
                // leaves the date blank, but the content already set is kept.
                if ((date_text != null) && (date_text.length() != 0) && (!date_text.equals("null"))) {
                    Date date = sdf_input.parse(date_text);
                    String dateTime = DateUtils.prettyDate(date, mActivity);
                    holder.date_tv.setText(dateTime + ".");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String image_url = notification.getSenderProfilePicture();
            // Picture paths are relative and get the base image URL as a prefix. Passing a null
            // URL makes the loader show the empty-URI placeholder and also replaces any image left
            // on a recycled view.
            if (!TextUtils.isEmpty(image_url) && (!image_url.equals("null"))) {
                image_url = BaseWebService.getBaseImageUrl() + image_url;
                imageLoader.displayImage(image_url, holder.prof_image, avatarOptions);
            } else {
                imageLoader.displayImage(null, holder.prof_image, avatarOptions);
            }

            return convertView;

        }

        class ViewHolder {

            TextView content_tv, date_tv;
            ImageView prof_image, icon_unread;
            RelativeLayout rl_close;
        }
    }

    /**
     * Loads one page of notifications from the local cache. When isFirstLoad is true, as it is
     * from onResume, it then starts the network fetch once the cache rows are on screen.
     */
    private class GetNotificationInDbDoInBackround extends AsyncTask<Void, Void, ArrayList<Notifications>> {
        boolean isFirstLoad = false;

        public GetNotificationInDbDoInBackround(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown only when online, because only then will the network
            // fetch follow and eventually close it.
            if (InternetConnection.isConnected(mActivity))
                showProgressDialog(true, true);
        }

        @Override
        protected ArrayList<Notifications> doInBackground(Void... params) {
            // Offset example: with 20 rows shown and a pull from the bottom, the cache is read
            // from offset 20; a pull from the top always reads from offset 0.
            int offset = isFromTop ? 0 : notificationList.size();
            return db.getByOffset(offset);
        }

        @Override
        protected void onPostExecute(ArrayList<Notifications> result) {
            // Skips all view work when the fragment is no longer attached, because the views and
            // mActivity may no longer be usable.
            if (!isAdded())
                return;
            try {
                // Ends the pull animation whether or not any rows came back.
                notificationListView.onRefreshComplete();
                if (result != null && result.size() > 0) {
                    // A top load replaces the whole list, while a bottom load appends to it.
                    if (isFromTop)
                        notificationList.clear();
                    notificationList.addAll(result);
                    notificationListAdapter.notifyDataSetChanged();
                    list_layout.setVisibility(View.VISIBLE);
                    // Once cached rows are visible, the dialog is dismissed, and any network fetch
                    // that follows runs without it.
                    showProgressDialog(false);
                } else if (isFromTop) {
                    list_layout.setVisibility(View.GONE);
                }
                if (isFirstLoad) {
                    if (InternetConnection.isConnected(mActivity)) {
                        getNotificationCountDoInBackround = new GetNotificationCountDoInBackround(false);
                        getNotificationCountDoInBackround.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showProgressDialog(false);
                        // When offline, a toast is enough if cached rows are on screen; with
                        // nothing to show, the stronger no-network alert is used.
                        if (notificationList.size() > 0) {
                            showToastNoNetwork();
                        } else {
                            CommonMethods.showAlertNoNetwork(mActivity, true);
                        }
                    }
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }

        }
    }

    /**
     * Fetches one page of 20 notifications and the unread and total counts from the server. It
     * merges the page into the list, syncs read flags and the badge, and writes the page to the
     * cache.
     */
    private class GetNotificationCountDoInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response, loginResponse;
        private ArrayList<Notifications> tmp;
        private Intent intent;
        private boolean isShowLoading = false;

        public GetNotificationCountDoInBackround(boolean isShowLoading) {
            this.isShowLoading = isShowLoading;
        }

        @Override
        protected void onPreExecute() {
            // A starting code of 400 means that if the request throws before a response is
            // assigned, onPostExecute treats the fetch as failed and skips the count and cache
            // steps.
            response = new WebResponse();
            response.code = 400;
            tmp = new ArrayList<>();
            if (isShowLoading)
                showProgressDialog(true, true);
        }

        @Override
        protected Void doInBackground(Void... param) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded())
                return;

            // Closes the dialog that the cache task opened on first load, even though this task is
            // created with isShowLoading false.
            showProgressDialog(false);
            try {
                notificationListView.onRefreshComplete();
                // tmp holds only rows parsed from a 200 response, so an error response changes the
                // list only by hiding it on a top pull.
                if (tmp != null && tmp.size() > 0) {
                    if (isFromTop)
                        notificationList.clear();
                    notificationList.addAll(tmp);
                    notificationListAdapter.notifyDataSetChanged();
                    list_layout.setVisibility(View.VISIBLE);
                } else {
                    if (isFromTop)
                        list_layout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }

            // Count handling and caching run only when the final response was 200, including a
            // response from a retry after re-login.
            if (response.code != HttpURLConnection.HTTP_OK)
                return;
            // When the server reports zero unread, every cached row still marked unread is set to
            // read, so later offline loads match the server.
            if (notificationCount != 0) {
                mark_all_read.setVisibility(View.VISIBLE);
            } else {
                ArrayList<Notifications> notReadedNotifications = db.getNotReadedNotification();
                if (notReadedNotifications != null && notReadedNotifications.size() > 0) {
                    for (Notifications notification : notReadedNotifications) {
                        notification.setReaded(1);
                        db.update(notification);
                    }
                }
            }

            // The activity badge is refreshed only when the stored "notification_count" preference
            // differs from the new unread count.
            int currentNotificationCount = PreferenceUtils.getInt("notification_count", 0, mActivity);
            if (currentNotificationCount != notificationCount) {
                mActivity.refreshNotificationCount(notificationCount);
            }
            // Every row of the fetched page is written to the cache, so pulls made later while
            // offline can page through it.
            for (Notifications notification : tmp)
                db.add(notification);
        }

        /**
         * Runs on the background thread. It builds the paged URL, sends the GET request and
         * handles the response code: 401 leads to a re-login and retry, 503 opens the maintenance
         * screen, 200 is parsed into tmp and the count fields, and other codes show the response
         * content as a toast.
         */
        public void getWebserviceDetails() {
            try {
                // Offset example: with 40 rows shown and a pull from the bottom, the URL ends in
                // "limit=20&offset=40"; a pull from the top always ends in "limit=20&offset=0".
                String getNotificationsUrl = isFromTop ? "v2/notification/all/status?" + "limit=20&offset=0" : "v2/notification/all/status?limit=20&offset=" + notificationList.size();
                response = BaseWebService.getInstance().get(getNotificationsUrl);
                switch (response.code) {
                    // On 401, if the user chose not to save the login, the session id is cleared
                    // and deConnect runs on the UI thread. Otherwise the stored credentials are
                    // used to log in again.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {

                            // The FB login branch sends the stored FB user id. The other branch
                            // sends the stored email, URL-encoded as UTF-8, and the stored
                            // password. Both send the device token and name, and both use
                            // getWithoutSession.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String login_facebook_url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(login_facebook_url);
                            } else {
                                String login_url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                        + "&" + "password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(login_url);
                            }

                            // If the login attempt returns 503, the activity is finished and
                            // MaintenanceActivity opens as the only task.
                            if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == HttpURLConnection.HTTP_OK) {

                                // After a successful re-login, the response is stored through
                                // saveUserProfileData, and this method calls itself to repeat the
                                // original request. The repeated call runs the whole switch again
                                // and may fill tmp.
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    getWebserviceDetails();
                                }

                            } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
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
                    // On 503, the activity is finished and MaintenanceActivity starts with
                    // NEW_TASK and CLEAR_TASK, so it becomes the only activity in a new task.
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // For code 1000, the response content is shown as a toast, and nothing is
                    // parsed.
                    case 1000:
                        showToast(response.content);
                        break;
                    case HttpURLConnection.HTTP_OK:
                        // Each of the three keys is optional, and a missing key leaves that value
                        // as it was. Count fields are written here on the background thread and
                        // read in onPostExecute.
                        JSONObject object = new JSONObject(response.content);
                        if (object.has("notifications")) {
                            tmp.addAll(DataParseUtils.parserNotification(object));
                        }
                        if (object.has("nbUnreadNotifications")) {
                            notificationCount = object.getInt("nbUnreadNotifications");
                        }
                        if (object.has("nbTotalNotifications")) {
                            allNotificationCount = object.getInt("nbTotalNotifications");
                        }
                        break;
                    default:
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    /**
     * Fetches the first limit notifications from offset 0 and writes each one to the cache. It
     * does no UI work and ignores every response code except 200.
     */
    private class GetNotificationCountToDbDoInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private ArrayList<Notifications> tmp;
        private int limit;

        public GetNotificationCountToDbDoInBackround(int limit) {
            this.limit = limit;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            tmp = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... param) {

            try {
                // Example: a limit of 50 gives "v2/notification/all/status?limit=50&offset=0".
                String getNotificationsUrl = "v2/notification/all/status?" + "limit=" + limit + "&offset=" + 0;
                response = BaseWebService.getInstance().get(getNotificationsUrl);
                if (response.code == HttpURLConnection.HTTP_OK) {
                    JSONObject object = new JSONObject(response.content);

                    if (object.has("notifications")) {
                        tmp.addAll(DataParseUtils.parserNotification(object));
                        if (tmp != null && tmp.size() > 0) {
                            for (Notifications notification : tmp) {
                                db.add(notification);
                            }
                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Marks every notification read on the server, then updates the local rows, the button, the
     * badge and the cache. The local changes happen only after the server confirms.
     */
    private class PutAllNotificationReadedDoInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response, loginResponse;
        private Intent intent;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            // The dialog is shown before the request and closed in onPostExecute whatever the
            // result.
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... param) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded())
                return;

            showProgressDialog(false);
            // Both conditions must hold. isNotified is set only by the 200 branch, including a 200
            // from a retry after re-login, and it is reset here so that a later call has to earn
            // it again.
            if (response.code == HttpURLConnection.HTTP_OK && isNotified) {
                isNotified = false;
                mark_all_read.setVisibility(View.GONE);
                for (Notifications notification : notificationList) {
                    if (!notification.getReaded())
                        notification.setReaded(1);
                }
                notificationListAdapter.notifyDataSetChanged();
                // notificationCount was set to zero on success, so the badge is refreshed to zero.
                mActivity.refreshNotificationCount(notificationCount);
                // Cached unread rows are flipped too, so later offline loads also show them as
                // read.
                ArrayList<Notifications> notReadedNotifications = db.getNotReadedNotification();
                if (notReadedNotifications != null && notReadedNotifications.size() > 0) {
                    for (Notifications notification : notReadedNotifications) {
                        notification.setReaded(1);
                        db.update(notification);
                    }
                }
            }
        }

        /**
         * Sends a PUT with a null body to the read-all endpoint. It handles 401, 503 and code 1000
         * as the fetch task does; other non-200 codes are silent.
         */
        public void getWebserviceDetails() {
            try {
                String readAllUrl = "v2/notifications/readall";
                response = BaseWebService.getInstance().put(readAllUrl, null);
                switch (response.code) {
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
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
                                String login_facebook_url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(login_facebook_url);
                            } else {
                                String login_url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                        + "&" + "password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(login_url);
                            }

                            if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == HttpURLConnection.HTTP_OK) {

                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    getWebserviceDetails();
                                }

                            } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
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
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 1000:
                        showToast(response.content);
                        break;
                    case HttpURLConnection.HTTP_OK:
                        // The badge and the list are not touched here because this runs off the UI
                        // thread; onPostExecute applies the change once it sees isNotified.
                        isNotified = true;
                        notificationCount = 0;
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    /**
     * Marks one notification read on the server. When redirect is true, it then clears the
     * matching system notification and opens the notification's target screen, whether or not the
     * PUT succeeded.
     */
    private class PutUserNotificationDoInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response, loginResponse;
        private Intent intent;
        private Notifications notification;
        private boolean redirect;
        private int notificationID;

        public PutUserNotificationDoInBackround(Notifications notification, boolean redirect) {
            this.notification = notification;
            // The id is copied at construction, so the request URL uses the notification's id as
            // it was when the task was created.
            this.notificationID = notification.getId();
            this.redirect = redirect;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... param) {
            try {
                // An already read notification sends no request. The response then keeps its
                // starting code of 400, so onPostExecute skips the read update and only runs the
                // redirect.
                if (!notification.getReaded())
                    getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded())
                return;
            showProgressDialog(false);
            // The read flag is checked again here, so only a notification that was unread and got
            // a 200 changes the badge, the row and the cache.
            if (response.code == HttpURLConnection.HTTP_OK && !notification.getReaded()) {
                mActivity.refreshNotificationCount(notificationCount);
                // Once the decremented unread count reaches zero, there is nothing left to mark,
                // so the mark-all button is hidden.
                if (notificationCount <= 0)
                    mark_all_read.setVisibility(View.GONE);
                notification.setReaded(1);
                notificationListAdapter.notifyDataSetChanged();

                // The cache row is updated with the new read flag so that later offline loads show
                // it as read.
                db.update(notification);
            }

            // The navigation type comes from the type field set by the row click, and postId
            // becomes the sender's id for the two friendship types.
            if (redirect) {
                NotificationManager mNotificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(Integer.valueOf(notification.getId()));

                if (notification.getType().equalsIgnoreCase("user.friendship.confirmed"))
                    postId = notification.getSenderId();
                else if (notification.getType().equalsIgnoreCase("user.friendship.asked"))
                    postId = notification.getSenderId();

                mActivity.navigateView(type, postId, null, notification);

            }

        }

        /**
         * Sends the single-read PUT on the background thread and handles its response code, using
         * the same re-login and maintenance handling as the fetch task.
         */
        public void getWebserviceDetails() {
            try {
                // Example: for notification id 57, the URL is the users_url string, then "/57/",
                // then the read_notification_url string.
                String readNotifications = getString(R.string.users_url) + "/" + notificationID + "/" + getString(R.string.read_notification_url);
                response = BaseWebService.getInstance().put(readNotifications, null);
                switch (response.code) {
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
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
                                String login_facebook_url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(login_facebook_url);
                            } else {
                                String login_url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                        + "&" + "password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(login_url);
                            }

                            if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == HttpURLConnection.HTTP_OK) {

                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    getWebserviceDetails();
                                }

                            } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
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
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 1000:
                        showToast(response.content);
                        break;
                    case HttpURLConnection.HTTP_OK:
                        // The counter is lowered without going below zero. For example, 3 becomes
                        // 2, while 0 stays 0 if the server count was already zero.
                        if (notificationCount > 0)
                            notificationCount = notificationCount - 1;
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    /**
     * Every resume reloads from the cache with isFirstLoad true, so coming back to the screen
     * always ends with a network fetch when the device is online.
     */
    @Override
    public void onResume() {
        super.onResume();
        new GetNotificationInDbDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancelling with interruption stops the stored fetch. By AsyncTask rules, a cancelled task's
     * onPostExecute does not run, so it will not touch views that are gone. The analytics event
     * started in onCreateView ends here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getNotificationCountDoInBackround != null) {
            getNotificationCountDoInBackround.cancel(true);
        }
        FlurryAgent.endTimedEvent(NotificationFragment.class.getName());
    }

    /**
     * onBackPress runs first and the action bar is shown with the wall title. SettingFragment then
     * replaces the content frame in a back-stack entry with no name.
     */
    @Override
    public void callSettingFragment() {
        super.callSettingFragment();

        onBackPress();

        mActivity.getSupportActionBar().show();
        setToolbarColorTitle(R.color.actionbar_background, R.string.mur);

        Fragment fragment = new SettingFragment();
        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.content_frame, fragment, "SettingFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Works the same way as callSettingFragment, but leaves the action bar and toolbar unchanged.
     */
    @Override
    public void callFilterFragment() {
        super.callFilterFragment();

        onBackPress();

        Fragment fragment = new FilterFragment();
        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.content_frame, fragment, "FilterFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Unlike the other two, the back-stack entry is named "MurFragment", so it can be found and
     * popped by that name.
     */
    @Override
    public void callMurFragment() {
        super.callMurFragment();

        onBackPress();

        Fragment fragment = new MurFragment();
        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.content_frame, fragment, "MurFragment");
        transaction.addToBackStack("MurFragment");
        transaction.commit();
    }
}
