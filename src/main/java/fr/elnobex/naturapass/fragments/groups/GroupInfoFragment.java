/*
 * Shows a group's information screen: its name, description, access level, photo, member, admin
 * and banned counts, and an email-notification toggle. onCreateView binds the views and registers
 * a callback that, once the arguments yield a groupObject, takes the group's id, name and admin
 * status and fills the screen through showGroupInfo. onResume fills it again when a preference
 * flag marks the info as edited. Click handlers and the overridden tab methods open other group
 * fragments in content_frame, each with a Bundle of groupID, groupObject and isAdmin, and each
 * added to the back stack. Two AsyncTasks delete the group or flip its mailable setting; on a 401
 * reply both clear the session, or log in again with saved credentials and repeat the request.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class GroupInfoFragment extends BaseFragment {

    /**
     * Containers whose visibility depends on isAdmin; the waiting, admin, invite and close layouts
     * also get their click handlers in showGroupInfo.
     */
    private LinearLayout waiting_layout, admin_group_layout, invite_friend_layout, close_group_layout;
    private LinearLayout admin_number_layout, bannir_layout;
    private TextView user_name_tv, share_tv, desc_tv, waiting_tv, admin_title_tv, bannir_tv;
    /**
     * chkBoxGetEmail is an ImageView used as a checkbox through its selected state, which mirrors
     * the group's subscriber mailable flag (1 means selected).
     */
    private ImageView profile_image, chkBoxGetEmail;
    private TextView members_tv, admin_number_tv;
    private RelativeLayout admin_top_layout;
    private RelativeLayout access_admin_layout;

    private String from = "";
    /**
     * Starts from the "isAdmin" argument and is then overwritten from the parsed group's
     * subscriber access; every fragment this screen opens receives it.
     */
    private boolean isAdmin = false;
    /**
     * Built once in onCreateView and reused for each photo load in showGroupInfo.
     */
    private DisplayImageOptions options;
    /**
     * Set from the parsed group in onCreateView and read by closeGroup for the confirmation text.
     */
    private String groupName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.group_info_fragment, container, false);
        admin_top_layout = (RelativeLayout) v.findViewById(R.id.admin_top_layout);
        user_name_tv = (TextView) v.findViewById(R.id.user_name_tv);
        desc_tv = (TextView) v.findViewById(R.id.desc_tv);
        share_tv = (TextView) v.findViewById(R.id.share_tv);
        admin_title_tv = (TextView) v.findViewById(R.id.admin_title_tv);
        profile_image = (ImageView) v.findViewById(R.id.profile_image);
        access_admin_layout = ((RelativeLayout) v.findViewById(R.id.access_admin_layout));
        admin_group_layout = ((LinearLayout) v.findViewById(R.id.admin_group_layout));
        close_group_layout = ((LinearLayout) v.findViewById(R.id.close_group_layout));
        invite_friend_layout = ((LinearLayout) v.findViewById(R.id.invite_friend_layout));
        admin_number_layout = ((LinearLayout) v.findViewById(R.id.admin_number_layout));
        bannir_layout = ((LinearLayout) v.findViewById(R.id.bannir_layout));
        admin_number_tv = ((TextView) v.findViewById(R.id.admin_number_tv));
        bannir_tv = ((TextView) v.findViewById(R.id.bannir_tv));
        waiting_layout = ((LinearLayout) v.findViewById(R.id.waiting_layout));
        waiting_tv = (TextView) v.findViewById(R.id.waiting_tv);
        members_tv = (TextView) v.findViewById(R.id.members_tv);
        chkBoxGetEmail = (ImageView) v.findViewById(R.id.chbox_get_email);
        // empty_photo is shown while loading, for an empty URI and on failure. Images are cached
        // in memory and on disk, scaled exactly to the view and rotated per EXIF data. RGB_565
        // decodes at 2 bytes per pixel instead of the 4 used by ARGB_8888.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_photo)
                .showImageForEmptyUri(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // Without arguments no callback is registered, so showGroupInfo is not called from here
        // and the views keep their layout defaults.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            from = getArguments().getString("from");
            parseArguments(1, new GetObjectListener() {

                @Override
                public void onCompleted(String json) {
                    // A null json skips parsing, but groupObject is still checked, so a group that
                    // is already present is shown anyway.
                    if (json != null) {
                        parseObject(1, json);
                    }

                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();
                        groupName = groupObject.getGroupName();
                        // The server-side subscriber access replaces the argument value; only
                        // MesGroupItem.ADMIN_ACCESS counts as admin.
                        isAdmin = groupObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS ? true : false;
                        showGroupInfo();
                    }
                }

                // Failure is ignored, so the views stay unfilled and no message is shown.
                @Override
                public void onFailed(String error) {

                }
            });

        }

        setupViews(v, false);
        handleInsideGroupHeaderBar(v);
        setActiveInsideGroupBar(5);

        return v;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Call if comming back from edit group info
        Logger.d(getClass().getName(), "call onResume");
        // The flag is cleared before refreshing so a later resume does not redraw again.
        // showGroupInfo dereferences groupObject, so it must already be set whenever the flag is
        // true.
        if (PreferenceManager.isUpdateGroupInfo(mActivity)) {
            PreferenceManager.setUpdateGroupInfo(false, mActivity);
            showGroupInfo();
        }
    }

    public void showGroupInfo() {

        // This local shadows the field of the same name; the field itself is only set in
        // onCreateView.
        String groupName = groupObject.getGroupName();
        String desc = groupObject.getDesc();
        String imgUrl = groupObject.getPhoto();
        user_name_tv.setTypeface(helevita_bold);
        share_tv.setTypeface(helevita_regular);
        desc_tv.setTypeface(helevita_regular);
        waiting_tv.setTypeface(helevita_regular);
        admin_title_tv.setTypeface(helevita_regular);
        members_tv.setTypeface(helevita_regular);
        bannir_tv.setTypeface(helevita_regular);
        admin_number_tv.setTypeface(helevita_regular);

        // The literal text "null" counts as missing, just as for the photo URL below; when the
        // name is missing the view keeps whatever it already showed.
        if (groupName != null && !groupName.equals("null") && groupName.length() > 0) {
            user_name_tv.setText(groupName);
        }
        if (desc != null) {
            desc_tv.setText(desc);
        }

        // Access codes map 0 to private, 1 to semi-private and 2 to public; any other value leaves
        // share_tv's previous text in place.
        if (groupObject.getAccess() == 0) {
            share_tv.setText(getString(R.string.mes_private));
        } else if (groupObject.getAccess() == 1) {
            share_tv.setText(getString(R.string.mes_semi_private));
        } else if (groupObject.getAccess() == 2) {
            share_tv.setText(getString(R.string.mes_public));
        }
        // A null, empty or "null" URL skips loading, so the view keeps its current drawable.
        if (imgUrl != null && !(imgUrl.length() == 0) && !imgUrl.equals("null")) {
            imageLoader.displayImage(imgUrl, profile_image, options);
        }

        // Only the value 1 selects the box; 0 or any other value clears it.
        if (groupObject.getSubscriberMailable() == 1) {
            chkBoxGetEmail.setSelected(true);
        } else {
            chkBoxGetEmail.setSelected(false);
        }
        // Each click starts a task that sends the opposite of groupObject's current flag; the box
        // changes only after the server answers 200, in runPostExecute.
        chkBoxGetEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ToggleMailableDoInBackround(groupObject).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // The plural form is used only above 1, so both 0 and 1 take the singular: 1 subscriber
        // gives "1 " followed by member_single, 3 give "3 " followed by members_plur. Admins and
        // banned counts below follow the same rule.
        if (groupObject.getNbSubscribers() > 1) {
            members_tv.setText(groupObject.getNbSubscribers()+" "+getString(R.string.members_plur));
        } else {
            members_tv.setText(groupObject.getNbSubscribers()+" "+getString(R.string.member_single));
        }

        if (groupObject.getNbAdmins() > 1) {
            admin_number_tv.setText(groupObject.getNbAdmins()+ " " + getString(R.string.admin_plur));
        } else {
            admin_number_tv.setText(groupObject.getNbAdmins()+ " " + getString(R.string.admin_single));
        }

        if (groupObject.getNbBannir() > 1) {
            bannir_tv.setText(groupObject.getNbBannir()+ " " + getString(R.string.bannir_plur));
        } else {
            bannir_tv.setText(groupObject.getNbBannir()+ " " + getString(R.string.bannir_single));
        }
        // For admins only these two layouts are made visible; the other admin panels keep the
        // visibility from the layout or from an earlier call. The title joins admin_by with the
        // owner's first and last names, bolded through Html.fromHtml.
        if (isAdmin) {
            waiting_layout.setVisibility(View.VISIBLE);
            admin_top_layout.setVisibility(View.VISIBLE);
            admin_title_tv.setText(Html.fromHtml(getString(R.string.admin_by) + " <b>" + groupObject.getOwnerFirstName() + " "
                    + groupObject.getOwnerLastName() + "</b>"));
        } else {
            // Five admin-related panels are hidden for non-admins.
            access_admin_layout.setVisibility(View.GONE);
            waiting_layout.setVisibility(View.GONE);
            admin_number_layout.setVisibility(View.GONE);
            bannir_layout.setVisibility(View.GONE);
            admin_top_layout.setVisibility(View.GONE);
        }

        // Listeners are attached whatever isAdmin is; for non-admins the waiting layout is GONE
        // and cannot be clicked. Each call to showGroupInfo replaces the previous listeners.
        waiting_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showValidatePendingRequest();

            }
        });
        admin_group_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showAdminGroup();
            }
        });
        invite_friend_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteMembers();
            }
        });
        close_group_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeGroup();
            }
        });

    }

    /**
     * Opens GroupMembersManagement in place of this fragment. It also passes TotalMyGroup under
     * the key "TotalGroup", and the back-stack entry lets the back key return here.
     */
    private void showValidatePendingRequest() {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putInt("TotalGroup", TotalMyGroup);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        GroupMembersManagement groupmembers = new GroupMembersManagement();
        groupmembers.setArguments(bundle);
        ft.replace(R.id.content_frame, groupmembers, "GroupMembersManagement");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Unlike the other screens, the invite screen receives the id under "objectID", and "from"
     * names this fragment.
     */
    private void showInviteMembers() {
        Bundle bundle = new Bundle();
        bundle.putInt("objectID", groupID);
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putInt("TotalGroup", TotalMyGroup);
        bundle.putString("from", "GroupInfoFragment");
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        InviteToGroupFragment fr = new InviteToGroupFragment();
        fr.setArguments(bundle);
        ft.replace(R.id.content_frame, fr, "InviteToGroupFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    private int dpToPx(int dp) {
        float density = getActivity().getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    /**
     * The message formats delete_group_content with the groupName field. The delete task starts
     * only from the dialog's listener, and it runs with the groupID in effect at that moment.
     */
    private void closeGroup() {

        String msg = getString(R.string.delete_group_content, groupName);
        CommonMethods.showConfirmMessage(getActivity(), getString(R.string.delete_group_title), msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteGroupDoInBackround(groupID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });

    }

    /**
     * Opens AdminGroupFragment with the same group data, tagged so it can be found by tag later.
     */
    private void showAdminGroup() {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupInfoFragment");
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putParcelable("groupObject", groupObject);
        bundle.putInt("TotalGroup", TotalMyGroup);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        AdminGroupFragment fr = new AdminGroupFragment();
        fr.setArguments(bundle);
        ft.replace(R.id.content_frame, fr, "AdminGroupFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * If a GroupMurFragment is still held by the fragment manager, the screen goes back through
     * returnToParent instead of stacking another instance; otherwise a new one is built.
     */
    @Override
    protected void showMurTab() {
        GroupMurFragment fr = (GroupMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMurFragment");
        if (fr != null) {
            returnToParent();
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("groupID", groupID);
            bundle.putString("from", "GroupChatFragment");
            bundle.putBoolean("isAdmin", isAdmin);
            bundle.putParcelable("groupObject", groupObject);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            GroupMurFragment fragment = new GroupMurFragment();
            fragment.setArguments(bundle);
            ft.replace(R.id.content_frame, fragment, "GroupMurFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Passes one less than the back-stack size: with three entries, mActivity.returnToLevel
     * receives 2.
     */
    public void returnToParent() {
        int count = mActivity.getSupportFragmentManager().getBackStackEntryCount();
        mActivity.returnToLevel(count - 1);
    }

    /**
     * Any GroupMapFragment still held under the same tag has its map instance cleared before a new
     * GroupMapFragment replaces the content.
     */
    @Override
    protected void showCarteTab() {

        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupInfoFragment");
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putParcelable("groupObject", groupObject);
        GroupMapFragment f = (GroupMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
        if (f != null)
            f.clearMapInstance();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        GroupMapFragment carteFregment = new GroupMapFragment();
        carteFregment.setArguments(bundle);
        ft.replace(R.id.content_frame, carteFregment, "GroupMapFragment");
        ft.addToBackStack(null);
        ft.commit();

    }

    /**
     * The base method runs first. This transaction's back-stack entry is named
     * "GroupAgendaFragment", while the other transactions here use unnamed entries.
     */
    @Override
    protected void showAgendaTab() {
        super.showAgendaTab();

        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupAgendaFragment fragment = new GroupAgendaFragment();
        fragment.setArguments(bundle);
        ft.replace(R.id.content_frame, fragment, "GroupAgendaFragment");
        ft.addToBackStack("GroupAgendaFragment");
        ft.commit();
    }

    /**
     * The base method runs first, then GroupChatFragment replaces the content with the same group
     * data.
     */
    @Override
    protected void showGroupChat() {
        super.showGroupChat();

        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupChatFragment fragment = new GroupChatFragment();
        fragment.setArguments(bundle);
        ft.replace(R.id.content_frame, fragment, "GroupChatFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Sends a DELETE for the group. On 200 it removes the local row and goes back on the UI
     * thread; on other replies it shows the server's message or switches to maintenance.
     */
    private class DeleteGroupDoInBackround extends AsyncTask<Void, Void, Void> {
        /**
         * This field shadows the fragment's groupID and holds the id passed at construction.
         */
        private int groupID;
        private JSONObject jsonObj;
        private WebResponse response;
        private WebResponse loginResponse;
        private Intent intent;

        public DeleteGroupDoInBackround(int groupID) {
            this.groupID = groupID;
        }

        @Override
        protected void onPreExecute() {
            // Preset to a 400 code before the request so response is never null, even when the
            // call throws.
            response = new WebResponse();
            response.code = HttpURLConnection.HTTP_BAD_REQUEST;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Exceptions are logged and swallowed, so onPostExecute still runs and dismisses the
            // progress dialog.
            try {
                getWebserviceDetails();
            } catch (Exception ex) {
                Logger.e(getClass().getName(), "", ex);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed only while the fragment is attached.
            if (isAdded()) {
                showProgressDialog(false);
            }
        }

        /**
         * Runs on the background thread; UI updates such as onBackPressed and deConnect are posted
         * through runOnUiThread.
         */
        public void getWebserviceDetails() {
            try {

                // With groupes_url X and groupID 42, the request goes to "X/42".
                String url = getString(R.string.groupes_url) + "/" + groupID;

                response = BaseWebService.getInstance().delete(url);

                switch (response.code) {

                    case HttpURLConnection.HTTP_OK:
                        // The local database row is removed only after the server confirms the
                        // deletion.
                        GroupDB.getInstance().delete(groupID);
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mActivity.onBackPressed();
                            }
                        });
                        break;

                    // On 401: without a saved login, the session is cleared and the user is
                    // disconnected. Otherwise the app logs in again, by Facebook id or by email
                    // and password. A 200 reply with a body saves the profile and calls this
                    // method again, repeating the delete.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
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
                                String url_fb = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized="
                                        + 1 + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url_fb);
                            } else {
                                // Only the email is URL-encoded as UTF-8; the other values are
                                // appended as stored.
                                String urL = getString(R.string.login_url) + "email="
                                        + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized="
                                        + 1 + "&name=" + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(urL);
                            }

                            switch (loginResponse.code) {

                                case HttpURLConnection.HTTP_OK:

                                    // A 200 reply with an empty body neither retries nor shows
                                    // anything.
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;

                                // A failed re-login clears the session and disconnects, the same
                                // outcome as having no saved login.
                                case HttpURLConnection.HTTP_NOT_FOUND:
                                case HttpURLConnection.HTTP_FORBIDDEN:
                                case HttpURLConnection.HTTP_UNAUTHORIZED:
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;

                                // Maintenance: the current activity finishes and
                                // MaintenanceActivity starts as the root of a new, cleared task.
                                case HttpURLConnection.HTTP_UNAVAILABLE:
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;

                                // Any other login reply shows its body as a toast.
                                default:
                                    showToast(loginResponse.content);
                                    break;
                            }
                        }
                        break;

                    // A 503 on the delete itself leads to the same maintenance screen.
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    // Any other code, including the preset 400 if the request did not complete,
                    // shows the server body as a toast.
                    default:
                        showToast(response.content);
                        break;
                }

            } catch (Exception ex) {
                Logger.e(getClass().getName(), "", ex);
            }

        }
    }

    /**
     * Flips the subscriber's mailable setting on the server. After a 200 it updates the group
     * object and the checkbox on the UI thread.
     */
    private class ToggleMailableDoInBackround extends AsyncTask<Void, Void, Void> {
        private MesGroupItem group;
        /**
         * Starts at 1 and becomes 0 only when the group is currently mailable, so the value sent
         * is the opposite of the current flag: 1 sends 0, and any other value sends 1.
         */
        private int mailable = 1;
        private JSONObject jsonObj;
        private WebResponse response;
        private WebResponse loginResponse;
        private Intent intent;

        public ToggleMailableDoInBackround(MesGroupItem group) {
            this.group = group;
        }

        @Override
        protected void onPreExecute() {
            // Preset to 400 so runPostExecute finds a non-OK code and changes nothing if the
            // request never completes.
            response = new WebResponse();
            response.code = HttpURLConnection.HTTP_BAD_REQUEST;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception ex) {
                Logger.e(getClass().getName(), "", ex);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // When detached, neither the dialog nor the checkbox is touched, and the group's flag
            // stays as it was.
            if (!isAdded())
                return;
            showProgressDialog(false);
            runPostExecute();
        }

        public void getWebserviceDetails() {
            // Returns early when detached, because getString and the preferences below need the
            // fragment's context.
            if (!isAdded())
                return;
            try {

                // Evaluated again when the method re-enters after a re-login. The group's flag has
                // not changed by then, so the same value is sent.
                if (group.getSubscriberMailable() == 1) {
                    mailable = 0;
                }

                // With groupes_url X, group id 7 and a current flag of 1, the URL is "X/7/"
                // followed by subscribers_url and "/0/mailable".
                String userUrl = getString(R.string.groupes_url) + "/"
                        + group.getGroupID()
                        + "/" + getString(R.string.subscribers_url) + "/" + mailable + "/mailable";
                // PUT with no body; the new value travels in the URL.
                response = BaseWebService.getInstance().put(userUrl, null);
                switch (response.code) {

                    // Nothing is done here; runPostExecute applies the change on the UI thread
                    // once it sees this 200.
                    case HttpURLConnection.HTTP_OK:

                        break;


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
                                String url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized="
                                        + 1 + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                String urL = getString(R.string.login_url) + "email="
                                        + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized="
                                        + 1 + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(urL);
                            }

                            // The login reply is handled with an if-chain, with the same outcomes
                            // as the switch in the delete task.
                            if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                intent = new Intent(mActivity,
                                        MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == HttpURLConnection.HTTP_OK) {

                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // The retry overwrites response, so runPostExecute sees the
                                    // code of the repeated request.
                                    getWebserviceDetails();
                                }
                            } else if (loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND
                                    || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN
                                    || loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED) {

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

                    default:
                        showToast(response.content);
                        break;
                }

            } catch (Exception ex) {
                Logger.e(getClass().getName(), "", ex);
            }
        }

        /**
         * Called only from onPostExecute, so it runs on the UI thread. On 200 it stores the sent
         * value in group, the same object the click passed from groupObject, and selects the box
         * only for 1. Any other code leaves both unchanged.
         */
        private void runPostExecute() {
            if (response.code == HttpURLConnection.HTTP_OK) {
                group.setSubscriberMailable(mailable);
                if (mailable == 1) {
                    chkBoxGetEmail.setSelected(true);
                } else {
                    chkBoxGetEmail.setSelected(false);
                }
            }
        }
    }

}
