/*
 * Shows the subscribers of one lounge as a checkable list and applies the checked state to the
 * server in one of two modes, chosen by the "isShowAdmin" argument. In admin mode checked rows
 * mark administrators, so the save task promotes newly checked members and demotes unchecked ones;
 * otherwise checked rows mark members to remove, and the save task deletes each one.
 * GetMembersDoInBackground fills membersList, and showDetails copies it into searchFriendsList,
 * which the adapter draws and filters. ExecuteTaskInBackround works on a snapshot of
 * searchFriendsList and goes back when it succeeds. Both tasks share the same re-login and
 * maintenance handling for 401 and 503 replies.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseBaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChasseAdminBannirManagement extends CreateChasseBaseFragment {
    private DisplayImageOptions avatarOptions;
    private RelativeLayout btn_suivant;
    private TextView etape_title_tv;
    private ListView friendsListView;
    private RelativeLayout list_layout;
    private MembersListAdapter memberListAdapter;
    private TextView no_data_tv;
    /**
     * The list the adapter draws: a filtered subset of membersList holding the same member
     * objects, so a checkbox toggle made while filtered stays on the member. The save task copies
     * this list, so members hidden by the current filter are not sent.
     */
    private ArrayList<TousLesMembers> searchFriendsList = new ArrayList<>();
    /**
     * Full subscriber list for the lounge. The load task clears it on the UI thread and then fills
     * it on its background thread.
     */
    private ArrayList<TousLesMembers> membersList = new ArrayList<>();
    private boolean isAdmin = false;
    /**
     * Mode switch read from the arguments. When true, the member's isFriend flag means "is or
     * should be an administrator"; when false, it means "selected for removal".
     */
    private boolean isShowAdmin = false;
    /**
     * Starts empty; the load task appends each administrator's name followed by "; " and then
     * saves the trimmed result to preferences.
     */
    private String adminMembers = "";
    /**
     * Caller tag from the arguments; only "EditChasseMainFragment" (case-insensitive) selects the
     * second tab bar in onCreateView.
     */
    private String from = "";
    private TextView suivant_tv;

    /**
     * Draws rows from the outer searchFriendsList. Each row's selection lives on the
     * TousLesMembers object's isFriend flag rather than in the view, so recycled rows and
     * filtering show the right state.
     */
    public class MembersListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        class ViewHolder {
            ImageView checkBox;
            ImageView prof_image;
            TextView user_name_tv;
        }

        public MembersListAdapter() {
            this.inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return searchFriendsList.size();
        }

        @Override
        public Object getItem(int pos) {
            // Returns the boxed position, not the member; callers that need the member must index
            // searchFriendsList.
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            // Inflates and caches child views only for a new row; a recycled row reuses the holder
            // stored in its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                view = this.inflater.inflate(R.layout.chasse_members_list_item, null);
                holder.user_name_tv = (TextView) view.findViewById(R.id.user_name_tv);
                holder.user_name_tv.setTypeface(helevita_regular);
                holder.prof_image = (ImageView) view.findViewById(R.id.user_profile_image);
                holder.checkBox = (ImageView) view.findViewById(R.id.check_box);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final TousLesMembers friend = searchFriendsList.get(pos);
            String userName = friend.getUserFullName();
            // The photo path from the member is appended directly to the base image URL.
            String imageUrl = BaseWebService.getBaseImageUrl() + friend.getUserPhoto();
            // The name is set only when it is non-null, not the literal text "null", and not
            // empty; otherwise the text view keeps whatever it already shows.
            if (userName != null && !userName.equals("null") && userName.length() > 0) {
                holder.user_name_tv.setText(userName);
            }
            imageLoader.displayImage(imageUrl, holder.prof_image, avatarOptions);
            // Both branches make the checkbox's selected state match isFriend, so the drawn state
            // is the same in both modes.
            if (isShowAdmin) {
                if (friend.isFriend()) {
                    holder.checkBox.setSelected(true);
                } else {
                    holder.checkBox.setSelected(false);
                }
            } else {
                holder.checkBox.setSelected(friend.isFriend());
            }
            final ViewHolder viewHolder = holder;
            // The row and the checkbox each toggle the same flag and redraw the checkbox.
            // Listeners are set again on every getView call, so the closure always captures the
            // member now at this position, even on a recycled view.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (friend.isFriend()) {
                        friend.setFriend(false);
                        viewHolder.checkBox.setSelected(false);
                        return;
                    }
                    friend.setFriend(true);
                    viewHolder.checkBox.setSelected(true);
                }
            });
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (friend.isFriend()) {
                        friend.setFriend(false);
                        viewHolder.checkBox.setSelected(false);
                        return;
                    }
                    friend.setFriend(true);
                    viewHolder.checkBox.setSelected(true);
                }
            });
            return view;
        }

        /**
         * Case-insensitive substring match on the full name, using the default locale. For
         * example, "an" keeps "Jean" and "Anne". An empty query restores every member.
         */
        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            charText = charText.toLowerCase(Locale.getDefault());
            // The displayed list is rebuilt from membersList each time, so the filter always
            // starts from the full set rather than from the previous result.
            searchFriendsList.clear();
            if (charText.length() == 0) {
                searchFriendsList.addAll(membersList);
            } else {
                for (TousLesMembers wp : membersList) {
                    if (wp.getUserFullName().toLowerCase(Locale.getDefault()).contains(charText)) {
                        searchFriendsList.add(wp);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chasse_manage_admin_bannir_layout, container, false);
        this.no_data_tv = (TextView) view.findViewById(R.id.no_data_tv);
        this.etape_title_tv = (TextView) view.findViewById(R.id.etape_title_tv);
        this.suivant_tv = (TextView) view.findViewById(R.id.continue_tv);
        this.friendsListView = (ListView) view.findViewById(R.id.friends_listview);
        this.list_layout = (RelativeLayout) view.findViewById(R.id.list_layout);
        this.btn_suivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);
        // Avatars are drawn with rounded corners of radius 90 and show the circle placeholder
        // while loading, for an empty URI, and on failure. They are cached in memory and on disk
        // and decoded as RGB_565.
        this.avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).displayer(new RoundedBitmapDisplayer(90)).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        this.memberListAdapter = new MembersListAdapter();
        this.friendsListView.setAdapter(this.memberListAdapter);
        View tabBar = view.findViewById(R.id.tab_bar);
        View tabBar1 = view.findViewById(R.id.tab_bar1);
        this.btn_suivant.setSelected(true);
        this.btn_suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save task starts only when a network connection is reported; otherwise an
                // alert is shown and nothing is sent.
                if (!InternetConnection.isConnected(mActivity)) {
                    CommonMethods.showAlertNoNetwork(getActivity(), true);
                } else {
                    ExecuteTaskInBackround execuetTask = new ExecuteTaskInBackround();
                    execuetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        if (getArguments() != null) {
            // isAdmin from the arguments is provisional: the callback below overwrites it from the
            // lounge object's subscriber access.
            this.isAdmin = getArguments().getBoolean("isAdmin");
            this.from = getArguments().getString("from");
            this.isShowAdmin = getArguments().getBoolean("isShowAdmin", false);
            // The first argument is parsed into loungeObject. The member load starts only when
            // arguments exist, loungeObject ends up non-null, and the device is connected, so
            // loungeID is set before the subscribers URL is built.
            parseArguments(0, new BaseFragment.GetObjectListener() {
                @Override
                public void onCompleted(String fetchedJson) {
                    if (fetchedJson != null) {
                        parseObject(0, fetchedJson);
                    }
                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                        // Subscriber access 3 is the level the promote call assigns below, so it
                        // is read here as being an administrator.
                        isAdmin = loungeObject.getSubscriberAccess() == 3;
                        if (!InternetConnection.isConnected(mActivity)) {
                            CommonMethods.showAlertNoNetwork(getActivity(), true);
                        } else {
                            GetMembersDoInBackground loadMembers = new GetMembersDoInBackground();
                            loadMembers.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }

                @Override
                public void onFailed(String err) {
                }
            });
        }
        setupViews(view, true);
        setupHeaderControl(view, this.mActivity.getString(R.string.administrateurs));
        this.etape_title_tv.setTypeface(this.helevita_bold);
        this.suivant_tv.setTypeface(this.helevita_bold);
        // A null tag or any tag other than "EditChasseMainFragment" shows the first tab bar. The
        // edit flow shows the second bar and enables its header buttons only when loungeID is
        // already positive at this point.
        if (this.from == null || !this.from.equalsIgnoreCase("EditChasseMainFragment")) {
            tabBar1.setVisibility(View.GONE);
            tabBar.setVisibility(View.VISIBLE);
        } else {
            tabBar1.setVisibility(View.VISIBLE);
            tabBar.setVisibility(View.INVISIBLE);
            handleHeaderBotton(view, this.loungeID > 0);
        }
        return view;
    }

    @Override
    protected void showMurTab() {
        // If a ChasseMurFragment already exists under its tag, this only steps back one level.
        // Otherwise a new one is added on top rather than replacing the current one. This path
        // reads loungeObject directly, so it needs the lounge to have been parsed.
        ChasseMurFragment chasseMurFragment = (ChasseMurFragment) this.mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMurFragment");
        if (chasseMurFragment == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("chasseID", this.loungeObject.getLoungeId());
            bundle.putBoolean("isAdmin", this.isAdmin);
            FragmentTransaction trans = this.mActivity.getSupportFragmentManager().beginTransaction();
            chasseMurFragment = new ChasseMurFragment();
            chasseMurFragment.setArguments(bundle);
            trans.add(R.id.content_frame, chasseMurFragment, "ChasseMurFragment");
            trans.addToBackStack(null);
            trans.commit();
            return;
        }
        returnToParent();
    }

    @Override
    protected void showCarteTab() {
        // Steps back one level first, then clears the map held by any existing ChasseMapFragment
        // before replacing the content with a fresh map fragment built from the same lounge data.
        returnToParent();
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", this.loungeID);
        bundle.putString("from", "GroupInfoFragment");
        bundle.putBoolean("isAdmin", this.isAdmin);
        bundle.putParcelable("chasseObject", this.loungeObject);
        bundle.putInt("TotalMyChasse", this.TotalMyChasse);
        ChasseMapFragment chasseMapFragment = (ChasseMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ChasseMapFragment");
        if (chasseMapFragment != null) {
            chasseMapFragment.clearMapInstance();
        }
        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        ChasseMapFragment tmpMapFragment = new ChasseMapFragment();
        tmpMapFragment.setArguments(bundle);
        trans.replace(R.id.content_frame, tmpMapFragment, "ChasseMapFragment");
        trans.addToBackStack(null);
        trans.commit();
    }

    @Override
    protected void showMembers() {
        returnToParent();
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", this.loungeID);
        bundle.putString("from", "GroupSettings");
        bundle.putParcelable("chasseObject", this.loungeObject);
        bundle.putBoolean("isAdmin", this.isAdmin);
        bundle.putInt("TotalMyChasse", this.TotalMyChasse);
        FragmentTransaction trans = this.mActivity.getSupportFragmentManager().beginTransaction();
        // Administrators get the management screen; everyone else gets the read-only info screen.
        // Both receive the same bundle.
        if (this.isAdmin) {
            ChasseMembersManagement newTmpFragment = new ChasseMembersManagement();
            newTmpFragment.setArguments(bundle);
            trans.replace(R.id.content_frame, newTmpFragment, "ChasseMembersManagement");
            trans.addToBackStack(null);
            trans.commit();
            return;
        }
        ChasseNonAdminInfoFragment tmpFragment = new ChasseNonAdminInfoFragment();
        tmpFragment.setArguments(bundle);
        trans.replace(R.id.content_frame, tmpFragment, "ChasseNonAdminInfoFragment");
        trans.addToBackStack(null);
        trans.commit();
    }

    @Override
    protected void showDiscussion() {
        returnToParent();
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", this.loungeID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", this.loungeObject);
        bundle.putBoolean("isAdmin", this.isAdmin);
        bundle.putInt("TotalMyChasse", this.TotalMyChasse);
        FragmentTransaction trans = this.mActivity.getSupportFragmentManager().beginTransaction();
        ChasseDiscussionFragment newTmpFragment = new ChasseDiscussionFragment();
        newTmpFragment.setArguments(bundle);
        trans.replace(R.id.content_frame, newTmpFragment, "ChasseDiscussionFragment");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * Asks the activity to return to one level below the current back-stack depth; for example, 4
     * entries gives level 3.
     */
    public void returnToParent() {
        FragmentManager fm = this.mActivity.getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        this.mActivity.returnToLevel(backStackCount - 1);
    }

    /**
     * Applies the checked state to the server. onPreExecute snapshots the list, doInBackground
     * sends one request per affected member, and runPostExecute decides on the UI thread whether
     * to leave the screen or show an alert.
     */
    private class ExecuteTaskInBackround extends AsyncTask<Void, Void, Void> {
        private final int DELETE_UNIQUE_ADMIN;
        private final int DO_NOTHING;
        private Intent intent;
        private JSONObject jsonObj;
        private WebResponse loginResponse;
        private WebResponse response;

        private ArrayList<TousLesMembers> membersSnapshot;

        private ExecuteTaskInBackround() {
            // Both codes are negative, so they cannot collide with an HTTP status. DO_NOTHING
            // remains when no request was needed, and DELETE_UNIQUE_ADMIN marks a refused save
            // that sent no request.
            this.DO_NOTHING = -100;
            this.DELETE_UNIQUE_ADMIN = -101;
        }

        @Override
        protected void onPreExecute() {
            this.response = new WebResponse();
            this.response.code = DO_NOTHING;
            // The copy is made on the UI thread, so the background loop walks its own list while
            // removals from searchFriendsList happen separately on the UI thread.
            this.membersSnapshot = new ArrayList<>(searchFriendsList);
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A fragment that is no longer attached has no activity to navigate or show dialogs
            // in, so the result is dropped.
            if (!isAdded()) {
                return;
            }
            runPostExecute();
            showProgressDialog(false);
        }

        /**
         * Called through publishProgress after each removal, so the list redraws as rows
         * disappear.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (memberListAdapter != null) {
                memberListAdapter.notifyDataSetChanged();
            }
        }

        public void getWebserviceDetails() {
            if (!isAdded()) {
                return;
            }
            try {
                // In admin mode at least one row must stay checked. The count comes from checked
                // rows, so if every row is unchecked the count is 0: no request is sent, and
                // runPostExecute shows the alert.
                if (isShowAdmin && getNumberOfAdmins() == 0) {
                    this.response.code = DELETE_UNIQUE_ADMIN;
                    this.response.content = getString(R.string.cannot_delete_unique_admin);
                    return;
                }
                // Requests run in list order and stop at the first non-200 reply, leaving that
                // reply in response for the switch below. Changes made before the failure stay
                // applied on the server.
                for (int i = 0; i < this.membersSnapshot.size(); i++) {
                    TousLesMembers addFriend = this.membersSnapshot.get(i);
                    if (addFriend.isFriend()) {
                        if (isShowAdmin) {
                            // Members already at access 3 are skipped, so re-saving without
                            // changes sends nothing for them.
                            if (addFriend.getAccess() != 3) {
                                String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.subscribers_url) + "/" + addFriend.getUserId() + "/" + getString(R.string.admin_url);
                                this.response = BaseWebService.getInstance().put(url, null);
                                if (this.response.code == 200) {
                                    // The local lounge copy and its update flag are adjusted only
                                    // after the server accepts the promotion, and access is set to
                                    // 3 so a retry after re-login skips this member.
                                    loungeObject.setNbAdmins(loungeObject.getNbAdmins() + 1);
                                    PreferenceManager.setUpdateLoungeInfo(true, getActivity());
                                    addFriend.setAccess(3);
                                } else {
                                    break;
                                }
                            }
                        } else {
                            // The removal URL puts the member's user id before the join segment
                            // and the lounge id after it, unlike the admin URL.
                            String url = getString(R.string.lounges_url) + "/" + addFriend.getUserId() + "/" + getString(R.string.join_url) + "/" + loungeID;
                            this.response = BaseWebService.getInstance().delete(url);
                            if (this.response.code == 200) {
                                // The banned member leaves the snapshot here and leaves the
                                // displayed list on the UI thread; membersList still holds it.
                                this.membersSnapshot.remove(addFriend);
                                final TousLesMembers bannedFriend = addFriend;
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        searchFriendsList.remove(bannedFriend);
                                        memberListAdapter.notifyDataSetChanged();
                                    }
                                });
                                // the next member has moved into this index
                                i--;
                                publishProgress();
                            } else {
                                break;
                            }
                        }
                    } else if (isShowAdmin && addFriend.getAccess() == 3) {
                        String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.subscribers_url) + "/" + addFriend.getUserId() + "/" + getString(R.string.admin_url);
                        this.response = BaseWebService.getInstance().put(url, null);
                        if (this.response.code != 200) {
                            break;
                        }
                        loungeObject.setNbAdmins(loungeObject.getNbAdmins() - 1);
                        PreferenceManager.setUpdateGroupInfo(true, getActivity());
                        addFriend.setAccess(2);
                    }
                }
                // Only the last response is examined. A 200 ends quietly, and codes with no case
                // of their own reach the default branch, which toasts the reply content.
                switch (this.response.code) {
                    case 200:
                        return;
                    case 401:
                        // When the login is not saved, the session is cleared and the activity
                        // disconnects on the UI thread, because deConnect touches the UI.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            return;
                        }
                        // The login is replayed with the stored credentials, through either the
                        // Facebook login or the email login; only the email is URL-encoded.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            String loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            this.loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                        } else {
                            String loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            this.loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                        }
                        // A 503 on re-login closes the activity and opens the maintenance screen
                        // in a new, cleared task.
                        if (this.loginResponse.code == 503) {
                            mActivity.finish();
                            this.intent = new Intent(mActivity, MaintenanceActivity.class);
                            this.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(this.intent);
                            return;
                        } else if (this.loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(this.loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(this.loginResponse.content, mActivity);
                                getWebserviceDetails();
                                return;
                            }
                            return;
                        } else if (this.loginResponse.code == 401 || this.loginResponse.code == 403 || this.loginResponse.code == 404) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            return;
                        } else {
                            showToast(this.loginResponse.content);
                            return;
                        }
                    case 503:
                        mActivity.finish();
                        this.intent = new Intent(mActivity, MaintenanceActivity.class);
                        this.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(this.intent);
                        return;
                    default:
                        showToast(this.response.content);
                        return;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        /**
         * Counts checked rows in the displayed list, not members whose access is 3, so it reflects
         * the state about to be saved.
         */
        private int getNumberOfAdmins() {
            int count = 0;
            for (int i = 0; i < searchFriendsList.size(); i++) {
                if (searchFriendsList.get(i).isFriend()) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Leaves the screen on success or when nothing needed sending, and shows an alert for the
         * refused unique-admin case. Other codes were already toasted or handled in the
         * background, so nothing more happens here.
         */
        public void runPostExecute() {
            try {
                if (this.response.code == 200 || this.response.code == DO_NOTHING) {
                    mActivity.onBackPressed();
                } else if (this.response.code == DELETE_UNIQUE_ADMIN) {
                    CommonMethods.showAlertMessage(mActivity, R.string.app_name, R.string.cannot_delete_unique_admin, false);
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    /**
     * Loads the lounge's subscribers into membersList in the background, then shows them on the UI
     * thread through showDetails.
     */
    public class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {
        private Intent intent;
        private JSONObject jsonObj;
        private WebResponse loginResponse;
        private WebResponse response;
        private JSONObject subscribersObject;

        @Override
        protected void onPreExecute() {
            this.response = new WebResponse();
            // Any non-200 starting value works here: showDetails only acts on 200, so the list
            // stays hidden unless the fetch succeeds.
            this.response.code = 400;
            showProgressDialog(true);
            // Clearing on the UI thread before the background fill keeps a reload from duplicating
            // members.
            membersList.clear();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            showDetails();
            showProgressDialog(false);
        }

        public void getWebserviceDetails() {
            if (!isAdded()) {
                return;
            }
            try {
                String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.subscribers_url);
                this.response = BaseWebService.getInstance().get(url);
                switch (this.response.code) {
                    case 200:
                        this.subscribersObject = new JSONObject(this.response.content);
                        // Entries the parser returns as null are skipped, so the list can be
                        // shorter than the JSON array.
                        JSONArray resultJsonArray = this.subscribersObject.getJSONArray("subscribers");
                        for (int i = 0; i < resultJsonArray.length(); i++) {
                            JSONObject curentJsonObject = resultJsonArray.getJSONObject(i);
                            TousLesMembers member = DataParseUtils.parseTousLesMember(curentJsonObject);
                            if (member != null) {
                                // Every member starts unchecked. In admin mode, current
                                // administrators start checked so that saving without changes
                                // keeps them.
                                member.setFriend(false);
                                if (isShowAdmin && member.getAccess() == 3) {
                                    member.setFriend(true);
                                }
                                membersList.add(member);
                            }
                        }
                        // Collects administrator names whatever the mode, for storage in
                        // preferences.
                        for (int j = 0; j < membersList.size(); j++) {
                            TousLesMembers tmpMmembers = membersList.get(j);
                            if (tmpMmembers.getAccess() == 3) {
                                adminMembers = adminMembers + tmpMmembers.getUserFullName() + "; ";
                            }
                        }
                        // Removes the trailing "; ". For example, "Ann; Bob; " (10 characters)
                        // becomes "Ann; Bob" and is then saved.
                        if (adminMembers.length() > 4) {
                            adminMembers = adminMembers.substring(0, adminMembers.length() - 2);
                            PreferenceManager.setAdminMembers(adminMembers, getActivity());
                            break;
                        }
                        break;
                    case 401:
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            return;
                        }
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            String loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            this.loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                        } else {
                            String loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            this.loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                        }
                        if (this.loginResponse.code == 503) {
                            mActivity.finish();
                            this.intent = new Intent(mActivity, MaintenanceActivity.class);
                            this.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(this.intent);
                            return;
                        } else if (this.loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(this.loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(this.loginResponse.content, mActivity);
                                // Re-runs the fetch with the new session. membersList is not
                                // cleared first, so members added before the 401 stay in it.
                                getWebserviceDetails();
                                return;
                            }
                            return;
                        } else if (this.loginResponse.code == 401 || this.loginResponse.code == 403 || this.loginResponse.code == 404) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            return;
                        } else {
                            // Unlike the save task, other login failures end here without a toast.
                            return;
                        }
                    case 503:
                        getActivity().finish();
                        this.intent = new Intent(getActivity(), MaintenanceActivity.class);
                        this.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(this.intent);
                        return;
                    // Code 1000 shows the reply content as a toast; any other code ends silently.
                    case 1000:
                        showToast(this.response.content);
                        return;
                    default:
                        return;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        public void showDetails() {
            try {
                // Only a 200 fills the displayed list, and it uses the full membersList, so a
                // filter typed earlier is not reapplied. An empty result shows the no-data text
                // and leaves the list layout as it was.
                if (this.response.code == 200) {
                    if (membersList.size() > 0) {
                        searchFriendsList.clear();
                        searchFriendsList.addAll(membersList);
                        list_layout.setVisibility(View.VISIBLE);
                        memberListAdapter.notifyDataSetChanged();
                    } else {
                        no_data_tv.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
