/*
 * Shows the groups the signed-in user owns in a pull-to-refresh list, ten per page, so the group
 * being created or edited (groupID) can invite a whole group or single members of one. Tapping a
 * row's members area stores its position in selectedPosition and loads that group's subscribers
 * into membersList. The adapter redraw then inflates one row per member under the expanded group.
 * Members already in the edited group are parsed once from the membersJSONString argument into
 * groupMembersList and are marked as friends, so they get no send button. Each AsyncTask calls its
 * web service off the UI thread, may log in again with stored credentials after a 401 and repeat
 * the request, then updates the shared lists and notifies the adapter in onPostExecute.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateGroupInviteGroupFragment extends CreateGroupBaseFragment{

    private View rootView;
    private PullToRefreshListView pull_to_refresh_groupes_lv;
    private ListView tousGroupes_listView;
    /**
     * Rows the adapter shows. A first load replaces its contents and each later page is appended
     * to it.
     */
    private ArrayList<MesGroupItem> groupList = new ArrayList<MesGroupItem>();
    /**
     * Groups parsed by the latest GetTousGroupesAsyncTask call only. onPreExecute empties it,
     * doInBackground fills it, and showDetails merges it into groupList.
     */
    private ArrayList<MesGroupItem> tempGroupsList = new ArrayList<MesGroupItem>();
    private MesGroupesAdapter mesGroupeAdapter;
    private DisplayImageOptions options, avatarOptions;
    /**
     * Subscribers of the expanded group. GetMembersDoInBackground refills it, getView draws it
     * under the row at selectedPosition, and InviteFriendDoInBackground receives the same list
     * object.
     */
    private ArrayList<TousLesMembers> membersList = new ArrayList<TousLesMembers>();
    /**
     * Adapter position of the row whose members panel is open. The starting value -1 matches no
     * row, so nothing is expanded until a members area is tapped.
     */
    private int selectedPosition = -1;
    /**
     * Passed as the index to InviteFriendDoInBackground to mean "invite the whole group" rather
     * than the member at that index in the list.
     */
    private final int SELECT_ALL = -1;
    private String from = "", membersJSONString = "";
    /**
     * Users already in the edited group. checkIfAlreadyMember uses it to mark loaded subscribers
     * as friends, and it grows as invites succeed, so later loads of another group also hide their
     * send buttons.
     */
    private ArrayList<TousLesMembers> groupMembersList = new ArrayList<TousLesMembers>();
    private String currentUserId = "";
    /**
     * Makes the first GetTousGroupesAsyncTask parse membersJSONString. Pagination calls then skip
     * the parse and keep the invites added since.
     */
    private boolean isLoadedMember = false;
    // every group groups/owning sent so far, the group being edited included: the offset of the next page
    private int receivedGroups = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.create_group_invite_group_layout, container, false);
        RelativeLayout layoutContinue = (RelativeLayout) rootView.findViewById(R.id.layout_continue);

        // Without arguments, groupID keeps the base class value and from and membersJSONString
        // stay empty. An objectID of 0 later makes the group invite button show
        // invite_friend_error_text instead of posting.
        if (getArguments() != null) {
            groupID = getArguments().getInt("objectID", 0);
            from = getArguments().getString("from");
            membersJSONString = getArguments().getString("membersJSONString");
        }

        pull_to_refresh_groupes_lv = (PullToRefreshListView) rootView.findViewById(R.id.tousListView);
        tousGroupes_listView = pull_to_refresh_groupes_lv.getRefreshableView();
        // The header is inflated with the list as parent for its layout params but not attached.
        // addHeaderView with isSelectable false keeps it from reacting to taps as a list item.
        ViewGroup headerView =  (ViewGroup) inflater.inflate(R.layout.invite_group_to_group_header, tousGroupes_listView, false);
        TextView etapeTitleTv =  (TextView)headerView.findViewById(R.id.etape_title_tv);
        TextView etapeDescTv = (TextView)headerView.findViewById(R.id.etape_desc_tv);
        tousGroupes_listView.addHeaderView(headerView, null, false);
        currentUserId = PreferenceManager.getUserId(getActivity());
        mesGroupeAdapter = new MesGroupesAdapter(getActivity());
        // Used for group photos. loading, empty-URI and failure states all show the empty circle,
        // and RoundedBitmapDisplayer(90) rounds corners with a 90-pixel radius.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder)
                .displayer(new RoundedBitmapDisplayer(90))
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        options = defaultOptions;

        // Same settings as options but with the avatar circle placeholder. It is used for member
        // photos in the expanded panel.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .displayer(new RoundedBitmapDisplayer(90))
                .showImageOnFail(R.drawable.avatar_circle)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        tousGroupes_listView.setAdapter(mesGroupeAdapter);

        // The first load passes true, so it shows the progress dialog and replaces groupList
        // rather than appending to it.
        if (InternetConnection.isConnected(mActivity)) {
            new GetTousGroupesAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showAlert(R.string.network_error, true);
        }

        layoutContinue.setSelected(true);
        // The continue button does not submit anything here. It only calls onBackPress.
        layoutContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPress();
            }
        });

        // Pull to refresh implementation
        pull_to_refresh_groupes_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // With PULL_FROM_END, pulling at the bottom fetches the next page at offset
        // receivedGroups. The task is built with isFirstLoad false, so its groups are appended and
        // no progress dialog is shown.
        pull_to_refresh_groupes_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (InternetConnection.isConnected(mActivity)) {
                    // Both preference flags are cleared before each page load while a connection
                    // exists.
                    PreferenceManager.setParticipated(false, mActivity);
                    PreferenceManager.setLoungeCreated(false, mActivity);
                    new GetTousGroupesAsyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showAlert(R.string.network_error, false);
                }
            }
        });

        setupViews(rootView, true);
        // The second argument is true only when a positive objectID was supplied in the arguments.
        handleHeaderBotton(rootView, groupID > 0, false);

        etapeTitleTv.setTypeface(helevita_bold);
        etapeDescTv.setTypeface(helevita_regular);

        return rootView;
    }

    /**
     * Multiplies by the screen density and rounds. For example, 8 at density 2.0 gives 16, and 8
     * at density 1.5 gives 12.
     */
    private int dpToPx(int dp) {
        float density = getActivity().getResources().getDisplayMetrics().density;
        int padding = Math.round(dp * density);
        return padding;
    }

    /**
     * Rebuilds groupMembersList from the subscribers array in membersJSONString. If the string is
     * empty, the list stays empty. A parse error is printed, and members read before the error
     * stay in the list.
     */
    private void getMembers() {

        groupMembersList.clear();

        if (!TextUtils.isEmpty(membersJSONString)) {
            try {
                JSONObject jsonObject = new JSONObject(membersJSONString);

                JSONArray subscribers = jsonObject.getJSONArray("subscribers");
                for (int i = 0; i < subscribers.length(); i++) {
                    // Entries that parse to null are skipped, so the list holds only parsed
                    // members.
                    TousLesMembers member = DataParseUtils.parseTousLesGroupMember(subscribers.getJSONObject(i));
                    if (member != null) {
                        groupMembersList.add(member);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Loads the groups owned by the user
    public class GetTousGroupesAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * jsonObj and mProgressDialog are not used in this task. The dialog is shown through
         * showProgressDialog instead.
         */
        WebResponse response, loginResponse;
        JSONObject jsonObj, jsonobj;
        ProgressDialog mProgressDialog;
        boolean isFirstLoad;

        public GetTousGroupesAsyncTask(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
        }

        @Override
        protected void onPreExecute() {
            // Gives response a fresh value before the background call, which replaces it with the
            // server result.
            response = new WebResponse();
            if (isFirstLoad) {
                showProgressDialog(true);
            }
            // Emptied before every call, so showDetails merges only this page and never a previous
            // one.
            if (tempGroupsList.size() != 0) {
                tempGroupsList.clear();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs on the worker thread before the first group request, so groupMembersList is
                // ready when members are later loaded and checked.
                if (!isLoadedMember) {
                    getMembers();
                    isLoadedMember = true;
                }

                getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }
        }

        /**
         * Fetches one page of owned groups and handles the status code. On 200 the groups are
         * parsed into tempGroupsList. On 503 the activity closes and MaintenanceActivity starts on
         * a cleared task. On 401 the session is cleared or a new login is tried. On 1000 the
         * response content is shown as a toast. Exceptions are logged, so the page just comes back
         * empty.
         */
        public void getWebserviceDetails() {

            try {
                // For example, with receivedGroups at 20, this asks for limit=10&offset=20, which
                // are the groups after the first twenty already received.
                String webServiceURL = getString(R.string.groupes_url) + "/" + getString(R.string.owning_url) + "?limit=10&offset=" + receivedGroups;
                response = BaseWebService.getInstance().get(webServiceURL);

                switch (response.code) {
                    case 1000:
                        showToast(response.content);
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 200:
                        jsonobj = new JSONObject(response.content);
                        JSONArray jsonArray = jsonobj.getJSONArray("groups");
                        // The count includes the edited group even though it is dropped below.
                        // This keeps the offset in step with the server's ordering.
                        receivedGroups += jsonArray.length();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            MesGroupItem groupItemObj = DataParseUtils.parseGroupItem(jsonArray.getJSONObject(i));
                            // Removes the group being edited, so it cannot be invited into itself.
                            // Items that parse to null are also skipped.
                            if (groupItemObj != null && groupItemObj.getGroupID() != groupID) {
                                tempGroupsList.add(groupItemObj);
                            }
                        }
                        break;
                    // If the login is not saved, the session ID is cleared and deConnect runs on
                    // the UI thread. Otherwise the user is logged in again with the stored
                    // Facebook ID or the stored email and password. The email is URL-encoded with
                    // UTF-8.
                    case 401:
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String webserviceDetailsURL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) +
                                        "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" +
                                        PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(webserviceDetailsURL);
                            } else {
                                String webserviceDetailsURL = getString(R.string.login_url)+ "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") +
                                        "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" +
                                        PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(webserviceDetailsURL);
                            }
                            // A 503 on the login call leads to the same maintenance screen as a
                            // 503 on the group call.
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // After the new profile data is saved, the same page request
                                    // is made again with the same offset. A successful retry
                                    // therefore fills tempGroupsList as if the first call had
                                    // worked.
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
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        /**
         * Runs on the UI thread. A non-empty page replaces groupList on a first load, or is
         * appended on a pull. An empty first load clears the list, while an empty pull leaves the
         * rows as they were.
         */
        public void showDetails() {
            if (tempGroupsList != null && tempGroupsList.size() > 0) {
                if (isFirstLoad && groupList != null) {
                    groupList.clear();
                }
                groupList.addAll(tempGroupsList);
                mesGroupeAdapter.notifyDataSetChanged();
                if (isFirstLoad) {
                    // Scrolls to the first group row just below the header after the list is
                    // replaced.
                    tousGroupes_listView.setSelectionAfterHeaderView();
                }
            } else {
                if (isFirstLoad) {
                    if (groupList != null) {
                        groupList.clear();
                    }
                    mesGroupeAdapter.notifyDataSetChanged();
                }
            }
            // Called in every case, so the pull indicator stops even when the page is empty or the
            // request failed.
            pull_to_refresh_groupes_lv.onRefreshComplete();
        }
    }
    
    // Adapter for the group list
    public class MesGroupesAdapter extends BaseAdapter {

        /**
         * Rows are built from the fragment's groupList, membersList and selectedPosition. The
         * adapter holds no data of its own, so any change to those fields needs
         * notifyDataSetChanged to show.
         */
        private LayoutInflater inflater;
        private Context context;

        public MesGroupesAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return groupList.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {

            // A new row is inflated on every call and the convertView argument is ignored. Member
            // rows added below therefore start from an empty container each time.
            View vi = inflater.inflate(R.layout.create_group_invite_group_listitem, null);

            TextView groupNameTv = (TextView) vi.findViewById(R.id.observation_dateTv);
            TextView descTv = (TextView)vi.findViewById(R.id.observation_observationTxt);
            TextView memberCountTv = (TextView)vi.findViewById(R.id.number_member_tv);
            TextView accessTv = (TextView) vi.findViewById(R.id.share_tv);
            TextView membresTv = (TextView) vi.findViewById(R.id.membres_tv);
            TextView rejoinTv = (TextView) vi.findViewById(R.id.rejoin_tv);
            ImageView profileImage = (ImageView)vi.findViewById(R.id.profile_image);
            final RelativeLayout sendInviteLayout = (RelativeLayout)vi.findViewById(R.id.send_invite_layout);
            RelativeLayout membersLayout = (RelativeLayout)vi.findViewById(R.id.members_layout);
            final RelativeLayout detailLayout = (RelativeLayout)vi.findViewById(R.id.view6);
            final RelativeLayout dynamicLayout = (RelativeLayout) vi.findViewById(R.id.dynamic_layout);
            final LinearLayout membersDynamicView = (LinearLayout) vi.findViewById(R.id.members_dynamicview);

            final MesGroupItem groupItem = groupList.get(position);

            String groupName = groupItem.getGroupName();
            String desc = groupItem.getDesc();
            String photo = groupItem.getPhoto();

            groupNameTv.setTypeface(helevita_bold);
            memberCountTv.setTypeface(helevita_regular);
            descTv.setTypeface(helevita_regular);
            membresTv.setTypeface(helevita_bold);
            rejoinTv.setTypeface(helevita_bold);
            accessTv.setTypeface(helevita_regular);

            // Access 0, 1 and 2 map to private, semi-private and public. Any other value leaves
            // the text set in the layout.
            if(groupItem.getAccess() == 0){
                accessTv.setText(getString(R.string.mes_private));
            } else if (groupItem.getAccess() == 1) {
                accessTv.setText(getString(R.string.mes_semi_private));
            } else if (groupItem.getAccess() == 2) {
                accessTv.setText(getString(R.string.mes_public));
            }

            // The plural label is used only above one subscriber. For example, 3 gives "3 " plus
            // members_plur, while 1 or 0 gives the member_single label.
            if(groupItem.getNbSubscribers() > 1){
                memberCountTv.setText(groupItem.getNbSubscribers()+" "+getString(R.string.members_plur));
            }else{
                memberCountTv.setText(groupItem.getNbSubscribers()+" "+getString(R.string.member_single));
            }

            // The literal string "null" is treated like a missing name, so the layout's default
            // text stays.
            if (groupName != null && !groupName.equals("null") && groupName.length() > 0){
                groupNameTv.setText(groupName);
            }

            if(desc != null){
                descTv.setText(desc);
            }
            // Missing, empty or "null" photos are not loaded, and the ImageView keeps its layout
            // image.
            if (photo != null && photo.length() != 0 && !photo.equals("null")) {
                imageLoader.displayImage(photo, profileImage, options);
            }

            // Sets only the bottom padding, using the margin dimension converted through dpToPx.
            vi.setPadding(0,0,0,dpToPx(getResources().getDimensionPixelSize(R.dimen.margin)));
            // Only the row at selectedPosition shows its detail and members panels, and it is the
            // only row that draws membersList. The "visible" tag marks the open panel.
            if (position == selectedPosition) {
                detailLayout.setVisibility(View.VISIBLE);
                dynamicLayout.setVisibility(View.VISIBLE);
                dynamicLayout.setTag("visible");

                // displays group members
                for (int i = 0; i < membersList.size(); i++) {
                    final TousLesMembers member = membersList.get(i);

                    View membersView = inflater.inflate(R.layout.group_members_invite_list_item, parent, false);

                    ImageView user_profile_image = (ImageView) membersView.findViewById(R.id.user_profile_image);
                    TextView user_name_textview = (TextView) membersView.findViewById(R.id.user_name_textview);
                    final RelativeLayout sendLayout = (RelativeLayout) membersView.findViewById(R.id.send_layout);
                    RelativeLayout demandLayout = (RelativeLayout) membersView.findViewById(R.id.demand_layout);

                    overrideBoldFonts(membersView);

                    user_name_textview.setText(member.getUserFullName());
                    // The member's photo path is appended to the base image URL.
                    String photoURl = BaseWebService.getBaseImageUrl() + member.getUserPhoto();

                    if (photoURl.length() != 0 && photoURl != null && !photoURl.equals("null")) {
                        imageLoader.displayImage(photoURl, user_profile_image, avatarOptions);
                    }

                    // The signed-in user is matched by ID ignoring case. That user's row shows
                    // demandLayout and never a send button.
                    if (member.getUserId().equalsIgnoreCase(currentUserId)) {
                        sendLayout.setVisibility(View.GONE);
                        demandLayout.setVisibility(View.VISIBLE);
                    } else {
                        // Non-friends get a send button that invites that single member by index
                        // into membersList. Friends, meaning already in the edited group or
                        // already invited, show demandLayout instead.
                        if (!member.isFriend()) {
                            sendLayout.setVisibility(View.VISIBLE);
                            demandLayout.setVisibility(View.GONE);

                            // The loop index is copied to a final local so the click listener can
                            // pass it to InviteFriendDoInBackground.
                            final int pos = i;
                            sendLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    if (InternetConnection.isConnected(mActivity)) {
                                        new InviteFriendDoInBackground(membersList, pos, groupItem).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        showAlert(R.string.network_error, false);
                                    }
                                }
                            });
                        } else {
                            sendLayout.setVisibility(View.GONE);
                            demandLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    membersDynamicView.addView(membersView);
                }
            }else{
                detailLayout.setVisibility(View.GONE);
            }
            final RelativeLayout dynamic_layout = dynamicLayout;
            // toggles the members panel, loading the group's members when opening it
            membersLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                    // Hiding changes only this view's visibility and leaves selectedPosition as it
                    // is. Opening stores this row's position and reloads its members, and the
                    // adapter refresh then draws the panel.
                    if(dynamic_layout.isShown())
                    {
                        dynamic_layout.setVisibility(View.GONE);
                    }else{
                        selectedPosition = position;
                        new GetMembersDoInBackground(groupItem.getGroupID()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });

            // A group already invited in full has the grey background and gets no click listener,
            // since the row is freshly inflated and never had one.
            if(groupItem.isSelected()){
                sendInviteLayout.setBackgroundResource(R.drawable.btn_big_grey_bg);
            } else {
                sendInviteLayout.setBackgroundResource(R.drawable.btn_blue_bg);

                // invite group to group
                sendInviteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Inviting needs an existing edited group to post to. With no objectID
                        // (0), an alert is shown instead.
                        if (groupID == 0) {
                            showAlert(R.string.invite_friend_error_text, false);
                            return;
                        }

                        if (InternetConnection.isConnected(getActivity())) {
                            // membersList is passed only when this row is the expanded one, so a
                            // successful invite can mark those loaded members as friends.
                            // Otherwise null is passed and only the group is marked as invited.
                            new InviteFriendDoInBackground(position == selectedPosition ? membersList : null, SELECT_ALL, groupItem).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showToast(R.string.no_internet);
                        }
                    }
                });
            }
            return vi;
        }

        // restores the full group list when the filter text is empty
        public void filter(String charText) {

            // Acts only on empty text, refilling groupList from tempGroupsList, which holds just
            // the latest fetched page. Any other text leaves groupList unchanged before the
            // refresh.
            if (charText.toLowerCase(Locale.getDefault()).length() == 0) {
                groupList.clear();
                groupList.addAll(tempGroupsList);
            }
            notifyDataSetChanged();
        }
    }

    // Loads the subscribers of a group
    public class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {
        /**
         * jsonObj and loginResponse before a 401 are unused in most paths. groupeID is the group
         * whose subscribers are fetched, not the edited group.
         */
        WebResponse response, loginResponse;
        JSONObject jsonObj, jsonobj;
        int groupeID;

        public GetMembersDoInBackground(int groupeID) {
            this.groupeID = groupeID;
        }

        @Override
        protected void onPreExecute() {
            // membersList is cleared before the request, so the expanded row never mixes
            // subscribers of two groups. It stays empty if the call fails.
            showProgressDialog(true);
            membersList.clear();
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Once the fragment is detached, the list is not refreshed and the dialog is not
            // hidden.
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
                // The URL is built from the groupes_url resource, the chosen group's ID, and the
                // subscribers_url resource.
                String webServiceURL = getString(R.string.groupes_url) + "/" + groupeID + "/" + getString(R.string.subscribers_url);
                response = BaseWebService.getInstance().get(webServiceURL);

                switch (response.code) {
                    case 1000:
                        showToast(response.content);
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 200:
                        jsonobj = new JSONObject(response.content);
                        JSONArray jsonArray = jsonobj.getJSONArray("subscribers");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            TousLesMembers groupMember = DataParseUtils.parseTousLesGroupMember(jsonArray.getJSONObject(i));
                            if (groupMember != null) {
                                // Each subscriber is checked against groupMembersList before being
                                // added. Users already in the edited group then show demandLayout
                                // instead of a send button.
                                checkIfAlreadyMember(groupMember);
                                membersList.add(groupMember);
                            }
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
                        } else {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String webserviceDetailsURL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) +
                                        "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" +
                                        PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(webserviceDetailsURL);
                            } else {
                                String webserviceDetailsURL = getString(R.string.login_url)+ "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") +
                                        "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" +
                                        PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(webserviceDetailsURL);
                            }
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // After a successful login, the subscriber request is made
                                    // again. Subscribers from the retry are added to membersList,
                                    // which was cleared in onPreExecute.
                                    getWebserviceDetails();
                                }
                            } else if (loginResponse.code == 401 || loginResponse.code == 403|| loginResponse.code==404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                // Login codes not handled above show the login response content as
                                // a toast.
                                showToast(loginResponse.content);
                            }
                        }
                        break;
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }

        }

        /**
         * The adapter is refreshed only after a 200, which redraws the expanded row with the
         * loaded members. Other codes leave the rows unchanged.
         */
        public void showDetails() {
            try {
                if (response.code == 200) {

                    mesGroupeAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Matches user IDs ignoring case. It sets the friend flag on the passed member and returns
     * true at the first match, or returns false when groupMembersList is empty or has no match.
     */
    private boolean checkIfAlreadyMember(TousLesMembers member) {
        // Marks the member as a friend if he already belongs to the group
        for (int i = 0; i < groupMembersList.size(); i++) {
            if (groupMembersList.get(i).getUserId().equalsIgnoreCase(member.getUserId())) {
                member.setFriend(true);
                return true;
            }
        }
        return false;
    }

    // invite friend class
    public class InviteFriendDoInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response, loginResponse;
        JSONObject jsonObj, jsonobj;
        ProgressDialog mProgressDialog;
        ArrayList<TousLesMembers> members;
        /**
         * Either an index into members for a single-user invite, or SELECT_ALL to invite the whole
         * group in item.
         */
        int selectedIndex = -1;
        MesGroupItem item;

        public InviteFriendDoInBackground(ArrayList<TousLesMembers> members, int selectedIndex, MesGroupItem item) {
            this.members = members;
            this.selectedIndex = selectedIndex;
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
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
            // When the fragment is detached, nothing is posted and response keeps the empty value
            // set in onPreExecute.
            if (!isAdded()) return;

            try {
                // The whole-group invite posts with no body to a URL built from groupes_url, the
                // edited groupID, invites_url, the target group's ID and groupes_url again.
                if (selectedIndex == SELECT_ALL) {
                    String webserviceDetailsURL = getString(R.string.groupes_url)
                            + "/" + groupID + "/" + getString(R.string.invites_url)
                            + "/" + item.getGroupID() + "/" + getString(R.string.groupes_url);
                    response = BaseWebService.getInstance().post(webserviceDetailsURL, null);
                } else {
                    // The single-member invite posts to groupes_url, then the member's user ID,
                    // then join_url, then the edited groupID.
                    String webserviceDetailsURL = getString(R.string.groupes_url) + "/" + members.get(selectedIndex).getUserId()
                            + "/" + getString(R.string.join_url) + "/" + groupID;
                    response = BaseWebService.getInstance().post(webserviceDetailsURL, null);
                }

                // A 200 needs no work here, since showDetails applies it on the UI thread. Codes
                // with no case of their own show the response content as a toast.
                switch (response.code) {
                    case 200:
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(getActivity(), MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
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
                        } else {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String webserviceDetailsURL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) +
                                        "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" +
                                        PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(webserviceDetailsURL);
                            } else {
                                String webserviceDetailsURL = getString(R.string.login_url)+ "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") +
                                        "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" +
                                        PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(webserviceDetailsURL);
                            }
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // After the new profile is saved, the same invite is posted
                                    // again using the unchanged selectedIndex and item.
                                    getWebserviceDetails();
                                }
                            } else if (loginResponse.code == 401 || loginResponse.code == 403|| loginResponse.code==404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            }
                        }
                        break;
                    default:
                        showToast(response.content);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs only after a 200. A single invite marks that member as a friend and records them in
         * groupMembersList. A whole-group invite does the same for every loaded member when
         * members is not null.
         */
        public void showDetails() {
            try {
                if (response.code == 200) {
                    if (selectedIndex != SELECT_ALL) {
                        members.get(selectedIndex).setFriend(true);
                        groupMembersList.add(members.get(selectedIndex));
                    } else {
                        // members is null when the invited group's row was not expanded. In that
                        // case only the group itself is flagged.
                        if (members != null) {
                            for (int i = 0; i < members.size(); i++) {
                                members.get(i).setFriend(true);
                            }

                            groupMembersList.addAll(members);
                        }

                        // After this flag is set, the group's button is redrawn grey with no click
                        // listener, so the group cannot be invited twice from this list.
                        item.setSelected(true);

                        showAlert(R.string.send_invite_group_success, false);
                    }

                    // Redraws the rows, so newly flagged members switch from the send button to
                    // demandLayout.
                    mesGroupeAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
