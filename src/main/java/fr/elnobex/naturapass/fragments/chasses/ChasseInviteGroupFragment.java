/*
 * Lists the groups the user owns so that a whole group, or single subscribers of one group, can be
 * invited to the hunt lounge whose id arrives in the arguments. The first GetTousGroupesAsyncTask
 * parses the lounge's existing subscribers from membersJSONString into groupMembersList, once. It
 * then loads a page of groups into tempGroupsList, which showDetails merges into groupList for
 * MesGroupesAdapter; pulling up at the end of the list fetches the next page at offset
 * groupList.size(). Tapping a group's members bar sets selectedPosition and runs
 * GetMembersDoInBackground, which fills membersList and flags anyone already in groupMembersList.
 * InviteFriendDoInBackground posts either the group or one member, then marks them as done and
 * adds them to groupMembersList so later fetches keep them flagged; all three tasks share the same
 * 401 re-login, 503 maintenance and toast handling.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseBaseFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends the chasse creation base fragment, which supplies loungeID, mActivity, imageLoader, the
 * typefaces and the dialog, alert and toast helpers used throughout.
 */
public class ChasseInviteGroupFragment extends CreateChasseBaseFragment {

    private View rootView;
    private PullToRefreshListView pull_to_refresh_groupes_lv;
    private ListView tousGroupes_listView;
    /**
     * Rows the adapter shows. It grows one page at a time, and its size is the offset sent with
     * the next page request, so it must only hold fetched groups.
     */
    private ArrayList<MesGroupItem> groupList = new ArrayList<MesGroupItem>();
    /**
     * Buffer for one page of groups. It is cleared in onPreExecute, filled on the background
     * thread and merged into groupList in onPostExecute.
     */
    private ArrayList<MesGroupItem> tempGroupsList = new ArrayList<MesGroupItem>();

    /**
     * Subscribers of the one expanded group. It is cleared before every member fetch, so it never
     * mixes two groups, and it is drawn only under the row at selectedPosition.
     */
    private ArrayList<TousLesMembers> membersList = new ArrayList<TousLesMembers>();
    private MesGroupesAdapter mesGroupeAdapter;
    /**
     * Adapter position of the expanded group; -1 means none. It shares the value -1 with
     * SELECT_ALL, but the two are never compared with each other.
     */
    private int selectedPosition = -1;
    // Index passed to InviteFriendDoInBackground to invite the whole group
    private final int SELECT_ALL = -1;
    private String from = "";

    /**
     * Group photos fall back to an empty circle and member avatars to an avatar circle. Both are
     * drawn with rounded corners of 90 pixels and cached in memory and on disk.
     */
    private DisplayImageOptions options, avatarOptions;

    /**
     * JSON object whose "subscribers" array lists the lounge's current members. getMembers parses
     * it once. When it is empty or missing, no subscriber starts out flagged.
     */
    private String membersJSONString = "";
    /**
     * Users already in the lounge or invited from this screen. checkIfAlreadyMember reads it, and
     * successful invites append to it.
     */
    private ArrayList<TousLesMembers> groupMembersList = new ArrayList<TousLesMembers>();

    /**
     * Compared case-insensitively with each subscriber's id, so the user's own row never gets a
     * send button.
     */
    private String currentUserId = "";
    /**
     * Set after the first getMembers call, so pull-to-refresh pages do not re-parse the arguments.
     * Because of that, invites added to groupMembersList survive later page loads.
     */
    private boolean isLoadedMember = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.create_chasse_invite_group_layout,
                container, false);

        TextView suivant_tv = (TextView) rootView.findViewById(R.id.suivant_tv);
        RelativeLayout layout_continue = (RelativeLayout) rootView
                .findViewById(R.id.layout_continue);


        // A missing chasseID leaves loungeID at 0. With loungeID at 0 the group invite button only
        // shows an alert.
        if (getArguments() != null) {
            loungeID = getArguments().getInt("chasseID", 0);

            from = getArguments().getString("from");
            membersJSONString = getArguments().getString("membersJSONString");
        }

        pull_to_refresh_groupes_lv = (PullToRefreshListView) rootView.findViewById(R.id.tousListView);
        tousGroupes_listView = pull_to_refresh_groupes_lv.getRefreshableView();

        // Inflated against the list only to get layout params, then added as a non-selectable
        // header. The header takes ListView position 0, so list positions run one ahead of adapter
        // positions.
        final ViewGroup header = (ViewGroup) inflater.inflate(R.layout.invite_group_to_chasse_header, tousGroupes_listView, false);
        TextView title_tv = (TextView) header.findViewById(R.id.etape_title_tv);
        TextView desc_tv = (TextView) header.findViewById(R.id.etape_desc_tv);
        tousGroupes_listView.addHeaderView(header, null, false);

        // Read once per view creation and used by every getView call.
        currentUserId = PreferenceManager.getUserId(getActivity());
        mesGroupeAdapter = new MesGroupesAdapter(getActivity());

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder)
                .displayer(new RoundedBitmapDisplayer(90)).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .displayer(new RoundedBitmapDisplayer(90)).showImageOnFail(R.drawable.avatar_circle)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The adapter is attached before the first fetch starts, so the notifyDataSetChanged in
        // showDetails reaches a list that is already bound to it.
        tousGroupes_listView.setAdapter(mesGroupeAdapter);

        // The initial load passes true, so it shows the progress dialog and replaces groupList
        // instead of appending to it.
        if (InternetConnection.isConnected(mActivity)) {
            new GetTousGroupesAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showAlert(R.string.network_error, true);
        }

        // The continue button is drawn in its selected state and only returns through onBackPress;
        // invites are sent from the rows, not from here.
        layout_continue.setSelected(true);
        layout_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPress();
            }
        });

        // Only a pull at the bottom triggers a refresh, and that refresh works as load-more. The
        // task passes false, so the next page at offset groupList.size() is appended.
        pull_to_refresh_groupes_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pull_to_refresh_groupes_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                if (InternetConnection.isConnected(mActivity)) {
                    // Both preferences are reset to false on every pull, before the next page is
                    // requested.
                    PreferenceManager.setParticipated(false, mActivity);
                    PreferenceManager.setLoungeCreated(false, mActivity);
                    new GetTousGroupesAsyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showAlert(R.string.network_error, false);
                }
            }
        });

        // Runs after the header and adapter are set up. handleHeaderBotton receives whether a
        // lounge id was supplied.
        super.setupViews(rootView, true);
        super.handleHeaderBotton(rootView, loungeID > 0);

        title_tv.setTypeface(helevita_bold);
        desc_tv.setTypeface(helevita_regular);
        suivant_tv.setTypeface(helevita_bold);

        return rootView;
    }

    /**
     * Scales by screen density and rounds to the nearest pixel. For example, 8 at density 2.0
     * gives 16, and 3 at density 1.5 gives 4.5, which Math.round turns into 5.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.density));
    }


    /**
     * Builds every group row from scratch on each call. The expanded group's subscriber rows are
     * rebuilt from membersList on every redraw.
     */
    public class MesGroupesAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public MesGroupesAdapter(Context ctx) {
            context = ctx;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Counts only groups; the ListView adds the header on its own.
            return groupList.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Returns the boxed position, not the group, so callers must index groupList
            // themselves.
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * Lowercases the query, but only an empty query changes the data: groupList is replaced
         * with tempGroupsList, which holds just the most recently fetched page. A non-empty query
         * only triggers a redraw.
         */
        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());

            if (charText.length() == 0) {
                groupList.clear();
                groupList.addAll(tempGroupsList);
            }
            notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // A fresh view is inflated on every call and convertView is ignored. Because of that,
            // members_dynamicLayout always starts empty and the addView loop below never stacks
            // rows from an earlier bind.
            View view = inflater.inflate(R.layout.create_chasse_invite_group_listitem, null);
            TextView groupNameTv = (TextView) view.findViewById(R.id.grpName_tv);
            TextView desc_tv = (TextView) view.findViewById(R.id.desc_tv);
            TextView nb_members_tv = (TextView) view.findViewById(R.id.number_member_tv);
            TextView shareTv = (TextView) view.findViewById(R.id.share_tv);
            TextView membres_tv = (TextView) view.findViewById(R.id.membres_tv);
            TextView rejoin_tv = (TextView) view.findViewById(R.id.rejoin_tv);
            ImageView imgGroupe = (ImageView) view.findViewById(R.id.profile_image);
            RelativeLayout sendInviteLayout = (RelativeLayout) view.findViewById(R.id.send_invite_layout);

            RelativeLayout membersLayout = (RelativeLayout) view.findViewById(R.id.members_layout);

            RelativeLayout membersContainerLayout = (RelativeLayout) view.findViewById(R.id.view6);
            final RelativeLayout dynamic_layout = (RelativeLayout) view.findViewById(R.id.dynamic_layout);
            LinearLayout members_dynamicLayout = (LinearLayout) view.findViewById(R.id.members_dynamicview);

            // position is an adapter index with the header already excluded, so it indexes
            // groupList directly.
            final MesGroupItem mesGroupeItem = groupList.get(position);
            final String name = mesGroupeItem.getGroupName();
            String desc = mesGroupeItem.getDesc();
            String photo = mesGroupeItem.getPhoto();

            groupNameTv.setTypeface(helevita_bold);
            nb_members_tv.setTypeface(helevita_regular);
            desc_tv.setTypeface(helevita_regular);
            membres_tv.setTypeface(helevita_bold);
            rejoin_tv.setTypeface(helevita_bold);
            shareTv.setTypeface(helevita_regular);


            // Access codes 0, 1 and 2 pick the private, semi-private and public labels. Any other
            // value keeps the layout's default text.
            if (mesGroupeItem.getAccess() == 0) {
                shareTv.setText(getString(R.string.mes_private));
            } else if (mesGroupeItem.getAccess() == 1) {
                shareTv.setText(getString(R.string.mes_semi_private));
            } else if (mesGroupeItem.getAccess() == 2) {
                shareTv.setText(getString(R.string.mes_public));
            }

            // Only counts above one use the plural: 2 gives the plural label, while 1 and 0 both
            // use the singular label.
            if (mesGroupeItem.getNbSubscribers() > 1) {
                nb_members_tv.setText(mesGroupeItem.getNbSubscribers() + " " + getString(R.string.members_plur));
            } else {
                nb_members_tv.setText(mesGroupeItem.getNbSubscribers() + " " + getString(R.string.member_single));
            }

            // Names that are null, the literal text "null" or empty are skipped, so the layout's
            // text stays in place.
            if (name != null && !name.equals("null") && name.length() > 0) {
                groupNameTv.setText(name);
            }
            if (desc != null) {
                desc_tv.setText(desc);
            }

            // The photo is only requested when it is present and not "null". Otherwise
            // displayImage is never called, so the layout's own image stays and the options
            // placeholder is not used.
            if (photo != null && photo.length() != 0
                    && !photo.equals("null")) {
                imageLoader.displayImage(photo, imgGroupe, options);
            }

            // The dimension is already in pixels and is scaled by density again. For example, 10
            // pixels at density 2.0 gives 20 pixels of bottom padding.
            view.setPadding(0, 0, 0, dpToPx(getResources().getDimensionPixelSize(R.dimen.margin)));

            // Only the row matching selectedPosition lists membersList. Every other row hides its
            // member container, even after membersList is refilled for another group.
            if (position == selectedPosition) {
                dynamic_layout.setVisibility(View.VISIBLE);
                dynamic_layout.setTag("visible");

                membersContainerLayout.setVisibility(View.VISIBLE);

                for (int i = 0; i < membersList.size(); i++) {

                    final TousLesMembers tousLesMember = membersList.get(i);

                    // Each member row is inflated with the parent's layout params, then added by
                    // hand to members_dynamicLayout at the end of the loop.
                    View view1 = inflater.inflate(R.layout.chasse_members_invite_list_item, parent, false);

                    ImageView avatar_tv = (ImageView) view1.findViewById(R.id.user_profile_image);
                    TextView name_tv = (TextView) view1.findViewById(R.id.name_tv);
                    RelativeLayout sendLayout = (RelativeLayout) view1.findViewById(R.id.send_layout);
                    RelativeLayout demandLayout = (RelativeLayout) view1.findViewById(R.id.demand_layout);

                    overrideBoldFonts(view1);

                    name_tv.setText(tousLesMember.getUserFullName());

                    // The member photo field is a relative path, so the base image URL is put in
                    // front of it before loading.
                    String memberPhoto = BaseWebService.getBaseImageUrl() + tousLesMember.getUserPhoto();

                    if (memberPhoto.length() != 0 && memberPhoto != null
                            && !memberPhoto.equals("null")) {
                        imageLoader.displayImage(memberPhoto, avatar_tv, avatarOptions);
                    }

                    // There are three cases. The current user's row and members whose friend flag
                    // is set show the demand layout; everyone else gets a send button. The flag
                    // comes from checkIfAlreadyMember or from an earlier successful invite.
                    if (!tousLesMember.getUserId().equalsIgnoreCase(currentUserId)) {
                        if (!tousLesMember.isFriend()) {
                            sendLayout.setVisibility(View.VISIBLE);
                            demandLayout.setVisibility(View.GONE);
                            // A final copy of the loop index, because the click listener needs a
                            // fixed index into membersList.
                            final int memberIndex = i;
                            sendLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (InternetConnection.isConnected(mActivity)) {
                                        // Invites one member: the task receives the shared
                                        // membersList and this member's index instead of
                                        // SELECT_ALL.
                                        new InviteFriendDoInBackground(membersList, memberIndex, mesGroupeItem).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        showAlert(R.string.network_error, false);
                                    }
                                }
                            });

                        } else {
                            sendLayout.setVisibility(View.GONE);
                            demandLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        sendLayout.setVisibility(View.GONE);
                        demandLayout.setVisibility(View.VISIBLE);
                    }

                    members_dynamicLayout.addView(view1);
                }

            } else {
                membersContainerLayout.setVisibility(View.GONE);
            }

            // If dynamic_layout is visible, the tap hides only this view and leaves
            // selectedPosition as it is. Otherwise the tap records this row and fetches its
            // subscribers, and the row expands when the task's showDetails redraws the list.
            membersLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dynamic_layout.isShown()) {
                        dynamic_layout.setVisibility(View.GONE);
                    } else {
                        selectedPosition = position;
                        new GetMembersDoInBackground(mesGroupeItem.getGroupID()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                }
            });


            // A group that was already invited gets the grey background and no click listener, so
            // it cannot be invited twice while the item keeps its selected flag.
            if (mesGroupeItem.isSelected()) {
                sendInviteLayout.setBackgroundResource(R.drawable.btn_big_grey_bg);
            } else {
                sendInviteLayout.setBackgroundResource(R.drawable.btn_chasse_bg);

                sendInviteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A loungeID of 0 means no lounge id was supplied, so there is no lounge
                        // to invite into. The alert replaces the request.
                        if (loungeID == 0) {
                            showAlert(R.string.invite_friend_error_text, false);
                            return;
                        }

                        if (InternetConnection.isConnected(getActivity())) {
                            // membersList is passed only when this group is the expanded one, so
                            // that a success marks the visible subscribers as invited. For a
                            // collapsed group it passes null, and only the group's own flag
                            // changes.
                            new InviteFriendDoInBackground(position == selectedPosition ? membersList : null, SELECT_ALL, mesGroupeItem).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showToast(R.string.no_internet);
                        }
                    }
                });
            }
            return view;
        }

    }

    /**
     * One invite request. members may be null for a group invite, and selectedIndex is either
     * SELECT_ALL or an index into members.
     */
    public class InviteFriendDoInBackground extends AsyncTask<Void, Void, Void> {
        JSONObject jsonObj, jsonobj;
        WebResponse response, loginResponse;
        ProgressDialog mProgressDialog;
        ArrayList<TousLesMembers> members;
        int selectedIndex = -1;
        MesGroupItem item;

        public InviteFriendDoInBackground(ArrayList<TousLesMembers> member, int position, MesGroupItem groupItem) {
            members = member;
            selectedIndex = position;
            item = groupItem;
        }

        @Override
        protected void onPreExecute() {
            // Starts with a fresh response, so showDetails always has an object to read even when
            // the background method returns early.
            response = new WebResponse();
            showProgressDialog(true);
        }

        protected Void doInBackground(Void... param) {

            try {
                getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // When the fragment is detached, the task skips showDetails and the progress dialog
            // call, because both touch the fragment's views and resources.
            if (isAdded() == false) {
                return;
            }
            showDetails();
            showProgressDialog(false);
        }

        /**
         * Runs on the worker thread. It chooses the endpoint from selectedIndex and posts with no
         * body. It leaves the response in the field for showDetails, except for the auth and
         * maintenance branches, which act here.
         */
        public void getWebserviceDetails() {

            // getString below needs an attached fragment, so the request is skipped when the
            // fragment is detached.
            if (isAdded() == false) {
                return;
            }
            try {

                if (selectedIndex == SELECT_ALL) {

                    // The group invite path is built from the string resources. With loungeID 12
                    // and group 7 it reads lounges/12/invites/7/groupes, each segment being the
                    // resource text.
                    String getGroupURL = getString(R.string.lounges_url)
                            + "/" + loungeID
                            + "/" + getString(R.string.invites_url)
                            + "/" + item.getGroupID()
                            + "/" + getString(R.string.groupes_url);

                    response = BaseWebService.getInstance().post(getGroupURL, null);

                } else {

                    // The single invite path puts the member's user id before the lounge id. With
                    // user 5 and lounge 12 it reads lounges/5/join/12.
                    String giveFeedBackURL = getString(R.string.lounges_url)
                            + "/" + members.get(selectedIndex).getUserId()
                            + "/" + getString(R.string.join_url)
                            + "/" + loungeID;

                    response = BaseWebService.getInstance().post(giveFeedBackURL, null);
                }

                // A 200 needs no work here; the change to the model is made in showDetails on the
                // UI thread.
                switch (response.code) {
                    case 200:

                        break;
                    // An expired session. With saved credentials the task logs in again without a
                    // session, saves the returned profile and calls getWebserviceDetails again to
                    // repeat the whole post. Without saved credentials the user is disconnected.
                    case 401:

                        if (PreferenceManager.isSaveLogin(getActivity())) {
                            String loginUrl = "";
                            if (PreferenceManager.isFBLogin(mActivity)) {

                                // The Facebook login sends the stored Facebook id, the device
                                // token and the device name as query parameters.
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                            } else {
                                // Only the email is URL-encoded, as UTF-8, before it is appended
                                // to the login query.
                                loginUrl = getString(R.string.login_url)
                                        + "email="
                                        + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                        + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            }
                            loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            // A 503 from the login call also ends the activity and opens the
                            // maintenance screen in a cleared task, so Back cannot return here.
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                Intent maintenanceAct = new Intent(mActivity, MaintenanceActivity.class);
                                maintenanceAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(maintenanceAct);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (loginResponse.code == 401
                                    || loginResponse.code == 403
                                    || loginResponse.code == 404) {

                                // The login was refused, so the stored session id is cleared.
                                // deConnect runs through runOnUiThread because this code is on the
                                // worker thread.
                                PreferenceManager.setSessionID(null, mActivity);

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                // Any other login status shows the server's content as a toast.
                                showToast(loginResponse.content);
                            }
                        } else {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }

                        break;
                    // The service is in maintenance. The current activity is finished and
                    // MaintenanceActivity starts as the root of a new task.
                    case 503:
                        mActivity.finish();
                        Intent maintenanceAct = new Intent(getActivity(), MaintenanceActivity.class);
                        maintenanceAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(maintenanceAct);
                        break;
                    // Any other status shows the server's response text as a toast. showDetails
                    // then does nothing, because the code is not 200.
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the UI thread and acts only on a 200. A group invite greys the group and marks
         * every passed member. A single invite marks that one member. Each marked member is
         * appended to groupMembersList, so that later member fetches flag them too.
         */
        public void showDetails() {

            try {
                if (response.code == 200) {
                    if (selectedIndex == SELECT_ALL) {
                        item.setSelected(true);

                        if (members != null) {
                            for (int i = 0; i < members.size(); i++) {
                                members.get(i).setFriend(true);
                            }
                            groupMembersList.addAll(members);
                        }
                        // Only group invites show a success alert. For a single invite the row
                        // simply swaps its send button for the demand layout on redraw.
                        showAlert(R.string.send_invite_group_success, false);
                    } else {
                        members.get(selectedIndex).setFriend(true);
                        groupMembersList.add(members.get(selectedIndex));
                    }
                    mesGroupeAdapter.notifyDataSetChanged();
                    // Set after every successful invite, whether it was for a group or for a
                    // single member.
                    PreferenceUtils.saveBoolean("member_chasse_refresh", true, mActivity);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Loads the subscribers of one group into the shared membersList, which the row at
     * selectedPosition then draws.
     */
    public class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {

        JSONObject jsonObj, jsonobj;
        WebResponse response, loginResponse;
        int groupeID = 0;

        public GetMembersDoInBackground(int id) {
            groupeID = id;
        }


        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
            // Cleared on the UI thread before the request, so the list only ever holds this
            // group's subscribers. Rows already drawn keep their views until the next redraw.
            membersList.clear();
        }

        protected Void doInBackground(Void... param) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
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

                // Builds the path groupes/{id}/subscribers from the string resources; for group 7
                // that is groupes/7/subscribers.
                String getGroupeURL = getString(R.string.groupes_url)
                        + "/" + groupeID + "/" + getString(R.string.subscribers_url);

                response = BaseWebService.getInstance().get(getGroupeURL);


                switch (response.code) {
                    case 200:
                        // The body must hold a "subscribers" array. If it does not, the exception
                        // is logged below and membersList keeps whatever it had parsed so far.
                        jsonobj = new JSONObject(response.content);
                        JSONArray membersArray = jsonobj.getJSONArray("subscribers");

                        for (int i = 0; i < membersArray.length(); i++) {
                            TousLesMembers item = DataParseUtils.parseTousLesGroupMember(membersArray.getJSONObject(i));
                            if (item != null) {
                                // The boolean result is ignored. What matters is the side effect:
                                // a matching member gets its friend flag set before the member is
                                // added.
                                checkIfAlreadyMember(item);
                                membersList.add(item);
                            }
                        }
                        break;
                    case 401:

                        if (PreferenceManager.isSaveLogin(getActivity())) {
                            String loginUrl = "";
                            if (PreferenceManager.isFBLogin(mActivity)) {

                                loginUrl = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                            } else {
                                loginUrl = getString(R.string.login_url)
                                        + "email="
                                        + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                        + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            }
                            loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                Intent maintenanceAct = new Intent(mActivity, MaintenanceActivity.class);
                                maintenanceAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(maintenanceAct);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // After a successful re-login the member fetch is repeated
                                    // with the new session.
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
                            }
                        } else {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }

                        break;
                    case 503:
                        mActivity.finish();
                        Intent maintenanceAct = new Intent(mActivity, MaintenanceActivity.class);
                        maintenanceAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(maintenanceAct);
                        break;
                    case 1000:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                // Failures are logged rather than rethrown, and membersList keeps the items parsed
                // before the error.
                Logger.e(getClass().getName(), "", e);

            }
        }

        public void showDetails() {
            try {
                // Redraws only on a 200. On any other code, selectedPosition stays set but the
                // rows are not redrawn.
                if (response.code == 200) {
                    mesGroupeAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches one page of the user's owned groups and merges it into groupList.
     */
    public class GetTousGroupesAsyncTask extends AsyncTask<Void, Void, Void> {

        JSONObject jsonObj, jsonobj;
        WebResponse response, loginResponse;
        ProgressDialog mProgressDialog;
        /**
         * True for the initial load: it shows a dialog, replaces groupList and scrolls to the
         * first group. False for a pull at the bottom: it appends the page.
         */
        boolean isFirstLoad = false;

        public GetTousGroupesAsyncTask(boolean first) {
            isFirstLoad = first;
        }


        @Override
        protected void onPreExecute() {
            if (isFirstLoad) {
                showProgressDialog(true);
            }
            // Cleared before each request, so that showDetails merges only the page it just
            // fetched.
            if (tempGroupsList.size() != 0) {
                tempGroupsList.clear();
            }
            response = new WebResponse();
        }

        protected Void doInBackground(Void... param) {

            try {

                // Runs before the first page request on the same worker thread, so
                // groupMembersList is filled before any member fetch compares against it.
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

        protected void onPostExecute(Void result) {
            if (isAdded() == false) {
                return;
            }
            showDetails();
            showProgressDialog(false);
        }

        public void getWebserviceDetails() {

            try {

                // The offset is the number of groups already shown. The first load asks from 0,
                // and after two pages of ten the next pull asks from offset 20.
                String getGroupeURL = getString(R.string.groupes_url) + "/"
                        + getString(R.string.owning_url) + "?limit= 10&offset=" + groupList.size();

                response = BaseWebService.getInstance().get(getGroupeURL);


                switch (response.code) {
                    case 200:
                        // The response must contain a "groups" array. Items the parser returns as
                        // null are dropped, so a page can add fewer groups than it received.
                        jsonobj = new JSONObject(response.content);
                        JSONArray mesGroupesArray = jsonobj.getJSONArray("groups");

                        for (int i = 0; i < mesGroupesArray.length(); i++) {
                            MesGroupItem item = DataParseUtils.parseGroupItem(mesGroupesArray.getJSONObject(i));
                            if (item != null) {
                                tempGroupsList.add(item);
                            }
                        }

                        break;
                    case 401:

                        if (PreferenceManager.isSaveLogin(getActivity())) {
                            String loginUrl = "";
                            if (PreferenceManager.isFBLogin(mActivity)) {

                                loginUrl = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                            } else {
                                loginUrl = getString(R.string.login_url)
                                        + "email="
                                        + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                        + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            }
                            loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                Intent maintenanceAct = new Intent(mActivity, MaintenanceActivity.class);
                                maintenanceAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(maintenanceAct);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // After a successful re-login the page request is repeated
                                    // with the new session. It uses the same offset, because
                                    // groupList has not changed yet.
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
                            }
                        } else {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        Intent maintenanceAct = new Intent(mActivity, MaintenanceActivity.class);
                        maintenanceAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(maintenanceAct);
                        break;
                    case 1000:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        /**
         * A non-empty page replaces groupList on the first load and is appended on a pull. An
         * empty page clears the list only on the first load, so a pull that returns nothing keeps
         * the groups already shown.
         */
        public void showDetails() {
            if (tempGroupsList != null && tempGroupsList.size() > 0) {
                if (isFirstLoad) {
                    if (groupList != null)
                        groupList.clear();
                }
                groupList.addAll(tempGroupsList);
                mesGroupeAdapter.notifyDataSetChanged();
                if (isFirstLoad) {
                    // Scrolls to the first group below the header after the initial load, so the
                    // list opens at its start.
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
            // Called on every path, including the first load, so the pull indicator always stops.
            pull_to_refresh_groupes_lv.onRefreshComplete();
        }
    }

    /**
     * Rebuilds groupMembersList from the argument JSON. An empty string leaves the list empty, and
     * a parse error keeps only the subscribers read before the failure.
     */
    private void getMembers() {
        groupMembersList.clear();
        try {
            if (!TextUtils.isEmpty(membersJSONString)) {
                JSONObject jsonObject = new JSONObject(membersJSONString);
                JSONArray membersArray = jsonObject.getJSONArray("subscribers");

                for (int i = 0; i < membersArray.length(); i++) {
                    TousLesMembers item = DataParseUtils.parseTousLesGroupMember(membersArray.getJSONObject(i));
                    if (item != null) {
                        groupMembersList.add(item);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches groupMembersList for a case-insensitive user id match, so "AB12" matches "ab12". On
     * the first match the item's friend flag is set and the method returns true; otherwise the
     * flag is left alone and it returns false. Each call walks the whole list, so checking m
     * subscribers costs up to m times n comparisons.
     */
    private boolean checkIfAlreadyMember(TousLesMembers item) {
        boolean isMember = false;
        for (int i = 0; i < groupMembersList.size(); i++) {
            if (groupMembersList.get(i).getUserId().equalsIgnoreCase(item.getUserId())) {
                item.setFriend(true);
                return true;
            }
        }
        return isMember;
    }
}
