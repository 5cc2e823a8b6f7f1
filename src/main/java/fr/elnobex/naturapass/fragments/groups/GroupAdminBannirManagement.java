/*
 * Shows a group's subscribers as a checkable list and, on confirm, either changes who is admin or
 * removes the checked members from the group, depending on the isShowAdmin argument. onCreateView
 * reads the arguments and resolves the group through parseArguments. Its callback starts
 * GetMembersDoInBackground, which fills membersList; showDetails then copies it into
 * searchFriendsList, which is what the adapter displays. Each row's checked state is kept on the
 * member object itself through setFriend. The confirm button runs ExecuteTaskInBackround, which
 * walks the displayed list, sends one request per change, stops at the first failure, logs in
 * again and retries on 401, and finally navigates back. The tab methods replace content_frame with
 * the other group screens.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields such as groupID, groupObject, mActivity, imageLoader and the typefaces are used here but
 * not declared, so they come from the superclass chain, as do the header helpers and the tab
 * callbacks overridden below.
 */
public class GroupAdminBannirManagement extends CreateGroupBaseFragment {

    private TextView no_data_tv, etape_title_tv;
    private ListView friendsListView;
    private MembersListAdapter memberListAdapter;
    private EditText search_editext;
    /**
     * The list the adapter renders and the confirm task iterates. It holds either all of
     * membersList or the subset that matches filter.
     */
    private ArrayList<TousLesMembers> searchFriendsList = new ArrayList<TousLesMembers>();
    private InputMethodManager imm;
    /**
     * Full subscriber list as returned by the server. The fetch task clears it before each load,
     * and filter uses it as its source.
     */
    private ArrayList<TousLesMembers> membersList = new ArrayList<TousLesMembers>();
    private RelativeLayout btn_suivant, list_layout;
    private ImageView close_icon;
    private String from;
    private DisplayImageOptions avatarOptions;
    /**
     * isAdmin is only forwarded to the fragments opened by the tab methods. isShowAdmin chooses
     * between admin-management mode and removal mode for both the title and the confirm logic.
     */
    private boolean isAdmin = false, isShowAdmin = false;
    private final int SELECT_ALL = -1;
    private RelativeLayout group_mur_header;
    private LinearLayout group_header_button;
    /**
     * Built by the fetch task as a "Name; " sequence of the members with access 3, then trimmed
     * and saved to preferences.
     */
    private String adminMembers = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.group_manage_admin_bannir_layout, container, false);
        no_data_tv = (TextView) v.findViewById(R.id.no_data_tv);
        etape_title_tv = (TextView) v.findViewById(R.id.etape_title_tv);
        friendsListView = (ListView) v.findViewById(R.id.friends_listview);
        search_editext = (EditText) v.findViewById(R.id.search_editext);
        close_icon = (ImageView) v.findViewById(R.id.close_icon);
        list_layout = (RelativeLayout) v.findViewById(R.id.list_layout);
        btn_suivant = (RelativeLayout) v.findViewById(R.id.btn_suivant);
        group_mur_header = (RelativeLayout) v.findViewById(R.id.group_mur_header);
        group_header_button = (LinearLayout) v.findViewById(R.id.group_header_button);

        group_header_button.setVisibility(View.GONE);
        group_mur_header.setVisibility(View.VISIBLE);

        // Avatars load with a circular placeholder while loading, on an empty URI and on failure,
        // are rounded with radius 90 and are cached in memory and on disk. RGB_565 drops the alpha
        // channel and uses half the memory of ARGB_8888 per pixel.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
                .displayer(new RoundedBitmapDisplayer(90)).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // The adapter is attached before any data arrives. getCount reads searchFriendsList, so
        // the list is simply empty until showDetails fills it.
        memberListAdapter = new MembersListAdapter();
        friendsListView.setAdapter(memberListAdapter);

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        btn_suivant.setSelected(true);
        btn_suivant.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The network check runs before the task starts; without a connection an alert is
                // shown and nothing is sent.
                if (InternetConnection.isConnected(mActivity)) {
                    new ExecuteTaskInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    CommonMethods.showAlertNoNetwork(getActivity(), true);
                }
            }
        });

        // Without arguments no member fetch is started, the title keeps its layout default and
        // from stays null, so the inside-group header branch below is taken.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            isShowAdmin = getArguments().getBoolean("isShowAdmin", false);
            from = getArguments().getString("from");
            // The member fetch starts only inside onCompleted, after groupID has been taken from
            // groupObject, so the subscribers URL is built with the resolved id. onFailed does
            // nothing, which leaves the list empty.
            parseArguments(1, new BaseFragment.GetObjectListener() {

                @Override
                public void onCompleted(String content) {

                    if (content != null) {
                        parseObject(1, content);
                    }

                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();
                    }

                    if (InternetConnection.isConnected(mActivity)) {
                        new GetMembersDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CommonMethods.showAlertNoNetwork(getActivity(), true);
                    }
                }

                @Override
                public void onFailed(String message) {

                }
            });

            // The title follows the mode: admin management when isShowAdmin is true, removal
            // otherwise.
            if (isShowAdmin) {
                etape_title_tv.setText(R.string.admin_de_group);
            } else {
                etape_title_tv.setText(R.string.bannir_de_group);
            }

        }

        setupViews(v, true);

        etape_title_tv.setTypeface(helevita_bold);

        // When opened from the edit-group list, the plain button header replaces the group tab
        // bar. The second argument to handleHeaderBotton is true only when groupID is positive.
        if (!TextUtils.isEmpty(from) && from.equalsIgnoreCase("EditGroupListFragment")) {
            handleHeaderBotton(v, groupID > 0 ? true : false, false);
            group_mur_header.setVisibility(View.GONE);
            group_header_button.setVisibility(View.VISIBLE);
        } else {
            // In any other case the in-group tab bar is shown with tab index 5 marked active.
            handleInsideGroupHeaderBar(v);
            setActiveInsideGroupBar(5);
        }

        return v;
    }

    @Override
    protected void showMurTab() {

        // When a GroupMurFragment is already registered, the code only steps back one level
        // instead of stacking a second copy. Otherwise a new one is pushed with the group id,
        // object and admin flag.
        GroupMurFragment groupMurFragment = (GroupMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMurFragment");
        if (groupMurFragment != null) {

            returnToParent();
        } else {

            Bundle args = new Bundle();
            args.putInt("groupID", groupID);
            args.putString("from", "GroupChatFragment");
            args.putBoolean("isAdmin", isAdmin);
            args.putParcelable("groupObject", groupObject);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            GroupMurFragment fragment = new GroupMurFragment();
            fragment.setArguments(args);
            ft.replace(R.id.content_frame, fragment, "GroupMurFragment");
            ft.addToBackStack(null);
            ft.commit();

        }

    }

    @Override
    protected void showCarteTab() {

        // Steps back one level first so the map screen replaces the parent level rather than
        // stacking on top of this one.
        returnToParent();

        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupInfoFragment");
        args.putBoolean("isAdmin", isAdmin);
        args.putParcelable("groupObject", groupObject);

        // Any existing map fragment has clearMapInstance called on it before a new
        // GroupMapFragment takes its tag.
        GroupMapFragment groupMapFragment = (GroupMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
        if (groupMapFragment != null) {
            groupMapFragment.clearMapInstance();
        }
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        GroupMapFragment fragment = new GroupMapFragment();
        fragment.setArguments(args);
        ft.replace(R.id.content_frame, fragment, "GroupMapFragment");
        ft.addToBackStack(null);
        ft.commit();

    }

    @Override
    protected void showAgendaTab() {

        // The superclass hook runs first, then the code steps back one level before pushing the
        // agenda screen.
        super.showAgendaTab();

        returnToParent();

        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

        GroupAgendaFragment fragment = new GroupAgendaFragment();
        fragment.setArguments(args);
        ft.replace(R.id.content_frame, fragment, "GroupAgendaFragment");
        // The back-stack entry is named, unlike the other tabs, so it can be popped by the name
        // "GroupAgendaFragment".
        ft.addToBackStack("GroupAgendaFragment");
        ft.commit();

    }

    @Override
    protected void showGroupChat() {
        // Unlike the other tabs, returnToParent is not called here, so this screen stays beneath
        // the chat on the back stack.
        super.showGroupChat();

        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

        GroupChatFragment fragment = new GroupChatFragment();
        fragment.setArguments(args);
        ft.replace(R.id.content_frame, fragment, "GroupChatFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Passes one less than the current back-stack depth to the activity; with 3 entries on the
     * stack it calls returnToLevel(2).
     */
    public void returnToParent() {
        int fragmentCount = mActivity.getSupportFragmentManager().getBackStackEntryCount();
        mActivity.returnToLevel(fragmentCount - 1);
    }

    /**
     * Renders searchFriendsList. Checked state is read from and written to each member's friend
     * flag, so it survives view recycling and filtering because the same member objects are shared
     * with membersList.
     */
    public class MembersListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public MembersListAdapter() {
            super();
            inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        class ViewHolder {

            TextView user_name_tv;
            ImageView prof_image, checkBox;

        }

        @Override
        public int getCount() {

            return searchFriendsList.size();
        }

        @Override
        public Object getItem(int position) {

            // Returns the position rather than the member, so callers must index searchFriendsList
            // themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            // Holder pattern: child views are looked up once per inflated row and reused through
            // the view tag when the row is recycled.
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflating with a null parent means the item root's layout params are not applied
                // from the list.
                convertView = inflater.inflate(R.layout.group_members_list_item, null);

                holder.user_name_tv = (TextView) convertView.findViewById(R.id.user_name_tv);
                holder.user_name_tv.setTypeface(helevita_regular);

                holder.prof_image = (ImageView) convertView.findViewById(R.id.user_profile_image);
                holder.checkBox = (ImageView) convertView.findViewById(R.id.check_box);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final TousLesMembers friend = searchFriendsList.get(position);

            final String userFullName = friend.getUserFullName();
            final String userPhoto = BaseWebService.getBaseImageUrl() + friend.getUserPhoto();

            // Names that are null, empty or the literal text "null" are not written to the row.
            if (userFullName != null && !userFullName.equals("null") && userFullName.length() > 0) {
                holder.user_name_tv.setText(userFullName);
            }

            imageLoader.displayImage(userPhoto, holder.prof_image, avatarOptions);
            final ViewHolder viewHolder = holder;

            // Both branches set the checkbox from the member's flag. In admin mode the fetch task
            // pre-checks members with access 3, so a checked box there means the member should be
            // admin.
            if (isShowAdmin) {

                if (friend.isFriend()) {
                    holder.checkBox.setSelected(true);
                } else {
                    holder.checkBox.setSelected(false);
                }

            } else {
                holder.checkBox.setSelected(friend.isFriend());
            }

            // Tapping the row or the box toggles the member's flag and the box together. The
            // toggle only changes local state; nothing is sent until the confirm button is
            // pressed.
            convertView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (friend.isFriend()) {
                        friend.setFriend(false);
                        viewHolder.checkBox.setSelected(false);
                    } else {
                        friend.setFriend(true);
                        viewHolder.checkBox.setSelected(true);
                    }

                }
            });

            holder.checkBox.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (friend.isFriend()) {
                        friend.setFriend(false);
                        viewHolder.checkBox.setSelected(false);
                    } else {
                        friend.setFriend(true);
                        viewHolder.checkBox.setSelected(true);
                    }

                }
            });

            return convertView;

        }

        /**
         * Rebuilds searchFriendsList from membersList using a lower-cased substring match on the
         * full name in the default locale. For example, "du" keeps "Dupont" and "Durand". An empty
         * query restores every member, and notifyDataSetChanged then redraws the list.
         */
        public void filter(String charText) {

            charText = charText.toLowerCase(Locale.getDefault());
            charText = charText.toLowerCase(Locale.getDefault());
            searchFriendsList.clear();

            if (charText.length() == 0) {
                searchFriendsList.addAll(membersList);
            } else {
                for (TousLesMembers friend : membersList) {
                    if (friend.getUserFullName().toLowerCase(Locale.getDefault()).contains(charText)) {
                        searchFriendsList.add(friend);
                    }
                }
            }
            notifyDataSetChanged();
        }

    }

    /**
     * Applies the checked state to the server. The code field of response drives both the status
     * switch at the end of getWebserviceDetails and runPostExecute.
     */
    private class ExecuteTaskInBackround extends AsyncTask<Void, Void, Void> {

        private Intent intent;
        private JSONObject jsonObj;

        private WebResponse response, loginResponse;
        /**
         * Sentinel code kept when no request is sent, for example when nothing changed;
         * runPostExecute then navigates back.
         */
        private final int DO_NOTHING = -100;
        /**
         * Set when admin mode has no member checked, so that runPostExecute shows the alert
         * instead of going back.
         */
        private final int DELETE_UNIQUE_ADMIN = -101;

        @SuppressWarnings("unused")
        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = DO_NOTHING;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... param) {
            try {
                getWebserviceDetails();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void paramT) {
            // If the fragment was detached while the task ran, the UI steps are skipped, which
            // also leaves the progress dialog state alone.
            if (isAdded() == false) {
                return;
            }

            runPostExecute();
            showProgressDialog(false);

        }

        /**
         * Triggered by publishProgress after each successful removal so the list redraws while the
         * loop is still running.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (memberListAdapter != null) {
                memberListAdapter.notifyDataSetChanged();
            }
        }

        public void getWebserviceDetails() {
            if (isAdded() == false) {
                return;

            }
            try {
                // In admin mode at least one row must stay checked; with none checked no request
                // is sent and the unique-admin message is set. The count covers only the rows
                // currently displayed.
                if (isShowAdmin && getNumberOfAdmins() == 0) {
                    response.code = DELETE_UNIQUE_ADMIN;
                    response.content = getString(R.string.cannot_delete_unique_admin);
                }

                else {
                    // The loop runs over a copy because successful removals are posted to the UI
                    // thread to delete entries from searchFriendsList itself.
                    final ArrayList<TousLesMembers> selectedList = new ArrayList<TousLesMembers>(searchFriendsList);
                    for (int i = 0; i < selectedList.size(); i++) {
                        final TousLesMembers friend = selectedList.get(i);

                        if (friend.isFriend()) {
                            // Admin mode sends requests only for actual changes: a checked member
                            // whose access is not 3 gets a PUT on
                            // groupes/{groupID}/subscribers/{userId}/admin. On 200 the group's
                            // admin count is incremented, group info is flagged for refresh, and
                            // access is set to 3 so a retry skips that member.
                            if (isShowAdmin) {
                                if (friend.getAccess() != 3) {
                                    String url = getString(R.string.groupes_url) + "/" + groupID + "/"
                                            + getString(R.string.subscribers_url) + "/"
                                            + friend.getUserId() + "/"
                                            + getString(R.string.admin_url);
                                    response = BaseWebService.getInstance().put(url, null);
                                    if (response.code == 200) {
                                        groupObject.setNbAdmins(groupObject.getNbAdmins() + 1);
                                        PreferenceManager.setUpdateGroupInfo(true, getActivity());
                                        friend.setAccess(3);
                                    } else {
                                        // The first failure stops the loop, so response keeps the
                                        // failing reply for the switch below, and later members
                                        // are left untouched.
                                        break;
                                    }
                                }
                            } else {
                                // Removal mode sends a DELETE on groupes/{userId}/join/{groupID}
                                // for each checked member. Its URL order differs from the admin
                                // URL, with the user id first and the group id last.
                                String url = getString(R.string.groupes_url) + "/" + friend.getUserId() + "/"
                                        + getString(R.string.join_url) + "/" + groupID;
                                response = BaseWebService.getInstance().delete(url);
                                if (response.code == 200) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            searchFriendsList.remove(friend);
                                            memberListAdapter.notifyDataSetChanged();
                                        }
                                    });
                                    publishProgress();
                                } else {
                                    break;
                                }
                            }

                        } else {
                            if (isShowAdmin) {
                                // An unchecked member who currently has access 3 is demoted
                                // through the same PUT URL used for promotion. On success the
                                // admin count is decremented and access is set to 2.
                                if (friend.getAccess() == 3) {
                                    String url = getString(R.string.groupes_url) + "/" + groupID + "/"
                                            + getString(R.string.subscribers_url) + "/"
                                            + friend.getUserId() + "/"
                                            + getString(R.string.admin_url);
                                    response = BaseWebService.getInstance().put(url, null);
                                    if (response.code == 200) {
                                        groupObject.setNbAdmins(groupObject.getNbAdmins() - 1);
                                        PreferenceManager.setUpdateGroupInfo(true, getActivity());
                                        friend.setAccess(2);
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Only the last response is examined here, which is either the final success
                    // or the first failure.
                    switch (response.code) {
                    case 200:

                        break;

                    // 401 means the session was rejected. Without a saved login the session id is
                    // cleared and the activity disconnects on the UI thread. With a saved login
                    // the code signs in again, by Facebook id or by email and password.
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });

                        } else {
                            String url;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url);

                            } else {
                                // The email is URL-encoded as UTF-8; the checked encoding
                                // exception from URLEncoder is caught by the outer catch.
                                url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            // If the server reports 503 during login, the activity finishes and
                            // MaintenanceActivity starts as the root of a new task.
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else if (loginResponse.code == 200) {

                                // After a successful login the new profile data is saved and the
                                // whole method runs again. Admin changes already applied are
                                // skipped because their access values were updated.
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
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

                            } else {
                                showToast(loginResponse.content);
                            }
                        }

                        break;

                    // On 503 the activity finishes and the maintenance screen replaces the task.
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                        break;

                    default:
                        showToast(response.content);
                        break;
                    }

                }

            } catch (Exception ex) {
                Logger.e(getClass().getName(), "", ex);
            }
        }

        /**
         * Goes back on full success or when nothing was sent. It shows the unique-admin alert for
         * that case and otherwise leaves the screen open so the user can retry.
         */
        public void runPostExecute() {

            try {

                if (response.code == 200 || response.code == DO_NOTHING) {
                    mActivity.onBackPressed();

                } else if (response.code == DELETE_UNIQUE_ADMIN) {
                    CommonMethods.showAlertMessage(mActivity, R.string.app_name, R.string.cannot_delete_unique_admin, false);
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }

        }

        /**
         * Counts checked rows in the displayed list; with three rows of which one is checked, it
         * returns 1.
         */
        private int getNumberOfAdmins() {
            int count = 0;
            for (int i = 0; i < searchFriendsList.size(); i++) {
                TousLesMembers friend = searchFriendsList.get(i);
                if (friend.isFriend()) {
                    count++;
                }
            }
            return count;
        }

    }

    /**
     * Loads the group's subscribers into membersList on a worker thread, then publishes them to
     * the displayed list on the UI thread.
     */
    public class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {

        private Intent intent;
        private JSONObject jsonObj;

        private WebResponse response, loginResponse;
        private JSONObject jsonObject;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Preset to 400 so that showDetails displays nothing if the request never runs or
            // throws before assigning response.
            response.code = 400;
            showProgressDialog(true);

            // Cleared on the UI thread before doInBackground starts, so a reload does not append
            // to the old list.
            membersList.clear();
        }

        @Override
        protected Void doInBackground(Void... paramVoid) {

            try {
                getWebserviceDetails();

            } catch (Exception ex) {
                Logger.e(getClass().getName(), "", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void paramT) {
            if (isAdded() == false) {
                return;
            }

            showDetails();
            showProgressDialog(false);

        }

        public void getWebserviceDetails() {
            if (isAdded() == false) {
                return;
            }

            try {
                // Requests groupes/{groupID}/subscribers, relying on groupID having been set in
                // the parseArguments callback.
                String getGroupsSubscriberUrl = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.subscribers_url);

                response = BaseWebService.getInstance().get(getGroupsSubscriberUrl);

                switch (response.code) {
                case 200:
                    jsonObject = new JSONObject(response.content);
                    JSONArray subscribers = jsonObject.getJSONArray("subscribers");
                    // Each parsed member starts unchecked and, in admin mode only, is pre-checked
                    // when its access is 3. Entries that parse to null are skipped.
                    for (int i = 0; i < subscribers.length(); i++) {
                        TousLesMembers friend = DataParseUtils.parseTousLesGroupMember(subscribers.getJSONObject(i));

                        if (friend != null) {
                            friend.setFriend(false);
                            if (isShowAdmin && friend.getAccess() == 3) {
                                friend.setFriend(true);
                            }
                            membersList.add(friend);

                        }
                    }

                    // Collects the names of members with access 3, each followed by "; ".
                    for (int j = 0; j < membersList.size(); j++) {
                        TousLesMembers members = membersList.get(j);
                        if (members.getAccess() == 3) {
                            adminMembers = adminMembers + members.getUserFullName() + "; ";

                        }
                    }

                    // Strips the trailing "; " before saving: "Ann; Bob; " of length 10 becomes
                    // "Ann; Bob".
                    if (adminMembers.length() > 4) {
                        adminMembers = adminMembers.substring(0, adminMembers.length() - 2);
                        PreferenceManager.setAdminMembers(adminMembers, getActivity());

                    }

                    break;

                case 503:

                    // Service maintenance: the activity finishes and MaintenanceActivity starts as
                    // the root of a new task.
                    getActivity().finish();
                    intent = new Intent(getActivity(), MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    break;

                // Same re-login flow as the confirm task. On a successful login the request is
                // repeated by calling this method again.
                case 401:
                    if (!PreferenceManager.isSaveLogin(getActivity())) {
                        PreferenceManager.setSessionID(null, getActivity());
                        getActivity().runOnUiThread(new Runnable() {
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
                            url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                    + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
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

                        } else if (loginResponse.code == 401 || loginResponse.code == 403
                                || loginResponse.code == 404) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });

                        } else {
                            showToast(loginResponse.content);
                        }
                    }
                    break;

                // This code only shows the response content as a toast; membersList stays empty.
                case 1000:
                    showToast(response.content);
                    break;

                default:
                    break;
                }

            } catch (Exception ex) {
                Logger.e(getClass().getName(), "", ex);
            }
        }

        public void showDetails() {
            try {
                // Only a 200 reply changes the view: members are copied into the displayed list
                // and the list layout is revealed, or the no-data text is shown when the group has
                // none.
                if (response.code == 200) {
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
