/*
 * Shows the settings/info tab of a hunt group and runs the actions it offers. onCreateView reads
 * the admin flag from the arguments and asks the base class to load the group object. When that
 * object arrives, showGroupInfo fills in the name, description, access label, photo, member, admin
 * and pending counts, and the admin-only sections. onResume redraws the view when a stored
 * preference flag says the group info changed. The tab overrides replace content_frame with the
 * wall, map, members or discussion fragment, passing the group id, admin flag and object in a
 * Bundle. Two AsyncTasks send a DELETE for the group and a PUT that flips the subscriber's e-mail
 * flag, and both re-login with saved credentials on a 401.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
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
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;
import java.net.URLEncoder;

/**
 * Uses state inherited from BaseFragment (loungeObject, loungeID, mActivity, imageLoader, the
 * typefaces and the tab header views). All view fields below are bound once in onCreateView and
 * must exist before showGroupInfo runs.
 */
public class ChassseInfoFragment extends BaseFragment {
    /* GROUP INFO */
    private TextView user_name_tv;/* Group name */
    private TextView desc_tv;/* Group detail */
    private TextView share_tv;/* Access level */

    /* ADMIN */
    private RelativeLayout admin_top_layout;/* parent layout for show / hide top admin layout */
    /**
     * Filled with HTML built from the owner's first and last name, with the name in bold.
     */
    private TextView admin_title_tv;/* Administrer par "User name"  */
    private ImageView profile_image;
    private RelativeLayout access_admin_layout;

    private LinearLayout admin_group_layout;/* administrer le groupe */
    private LinearLayout close_group_layout;/* Fermer le groupe */
    private LinearLayout invite_friend_layout;/* Inviter des amis */
    private LinearLayout admin_number_layout;/* admin's number layout */
    private LinearLayout bannir_layout;/* banir list layout */
    private TextView admin_number_tv;/* 2 Administrateurs */
    private TextView bannir_tv;/* Bannir Liste */
    private LinearLayout waiting_layout;/* waiting list layout */
    private TextView waiting_tv;/* 2 En attente */

    /* MEMBERS */
    private LinearLayout members_layout;
    private TextView members_tv;

    /* CHATTING */
    private ImageView chkBoxGetEmail;

    /**
     * Built once in onCreateView and used by showGroupInfo for every group photo load.
     */
    private DisplayImageOptions options;
    /**
     * Read from the "from" argument; nothing else in this class reads it.
     */
    private String from = "";
    /**
     * Starts from the "isAdmin" argument but is overwritten once the group object is parsed. It
     * decides the member count display, the admin panels and which members fragment showMembers
     * opens.
     */
    private boolean isAdmin = false;
    /**
     * Set from the loaded group's name and used only in the close-group confirmation text; it
     * stays "" if the object never loads.
     */
    private String groupName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootview = inflater.inflate(R.layout.chasse_info_fragment, container, false);

        admin_top_layout = (RelativeLayout) rootview.findViewById(R.id.admin_top_layout);
        /* GROUP INFO */
        user_name_tv = (TextView) rootview.findViewById(R.id.user_name_tv);
        desc_tv = (TextView) rootview.findViewById(R.id.desc_tv);
        share_tv = (TextView) rootview.findViewById(R.id.share_tv);
        admin_title_tv = (TextView) rootview.findViewById(R.id.admin_title_tv);
        profile_image = (ImageView) rootview.findViewById(R.id.profile_image);
        access_admin_layout = (RelativeLayout) rootview.findViewById(R.id.access_admin_layout);
        admin_group_layout = (LinearLayout) rootview.findViewById(R.id.admin_group_layout);
        close_group_layout = (LinearLayout) rootview.findViewById(R.id.close_group_layout);
        invite_friend_layout = (LinearLayout) rootview.findViewById(R.id.invite_friend_layout);
        admin_number_layout = (LinearLayout) rootview.findViewById(R.id.admin_number_layout);
        bannir_layout = (LinearLayout) rootview.findViewById(R.id.bannir_layout);
        admin_number_tv = (TextView) rootview.findViewById(R.id.admin_number_tv);
        bannir_tv = (TextView) rootview.findViewById(R.id.bannir_tv);
        waiting_layout = (LinearLayout) rootview.findViewById(R.id.waiting_layout);
        waiting_tv = (TextView) rootview.findViewById(R.id.waiting_tv);

        /* MEMBERS */
        members_tv = (TextView) rootview.findViewById(R.id.members_tv);

        /* CHATTING */
        chkBoxGetEmail = (ImageView) rootview.findViewById(R.id.chbox_get_email);
        members_layout = (LinearLayout) rootview.findViewById(R.id.members_layout);

        // Loading, empty-URI and failure all show the same placeholder. RGB_565 stores 2 bytes per
        // pixel instead of 4 for ARGB_8888, halving memory for cached photos.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty_photo)
                .showImageForEmptyUri(R.drawable.empty_photo)
                .showImageOnFail(R.drawable.empty_photo)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Without arguments no load is requested, so the header below falls back to whatever
        // loungeObject or loungeID the base class already holds.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            from = getArguments().getString("from");

            // Index 0 tells the base class which argument slot to read. The callback hands back
            // raw data, which parseObject turns into loungeObject.
            parseArguments(0, new GetObjectListener() {
                @Override
                public void onCompleted(String servicesData) {
                    // Null data skips parsing, but any loungeObject already present is still used
                    // to redraw.
                    if (servicesData != null)
                        parseObject(0, servicesData);

                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                        groupName = loungeObject.getLoungeName();
                        // Access level 3 is treated as admin. Any other value, for example 2,
                        // clears isAdmin even if the argument said true.
                        isAdmin = loungeObject.getSubscriberAccess() == 3 ? true : false;

                        showGroupInfo();
                    }
                }

                // A failed load changes nothing, so the views keep their layout defaults.
                @Override
                public void onFailed(String message) {
                }
            });
        }

        // Both base-class setup calls run before the tab icon and label fields below are used.
        setupViews(rootview, false);

        // Prefers the id from the loaded object and otherwise uses the inherited loungeID.
        if (loungeObject != null) {
            handleInsideChasseHeaderBar(rootview, isAdmin, loungeObject.getLoungeId());
        } else {
            handleInsideChasseHeaderBar(rootview, isAdmin, loungeID);
        }

        // Only the settings icon gets its active drawable, which marks settings as the current
        // tab.
        ic_chasse_mur.setImageResource(R.drawable.ic_chasse_mur_inactive);
        ic_chasse_map.setImageResource(R.drawable.ic_chasse_map_inactive);
        ic_chasse_chat.setImageResource(R.drawable.ic_chasse_chat_inactive);
        ic_chasse_member.setImageResource(R.drawable.ic_chasse_member_inactive);
        ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_active);

        // Every tab label is greyed, including the info label, and only the settings label gets
        // the action-bar colour.
        tv_chasse_mur.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_map.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_chat.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_member.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_info.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_setting.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));

        return rootview;
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.d(getClass().getName(), "call onResume");
        // The flag is cleared before the redraw, so it triggers a single refresh per update.
        // showGroupInfo expects loungeObject to be loaded by this point.
        if (PreferenceManager.isUpdateGroupInfo(mActivity)) {
            PreferenceManager.setUpdateGroupInfo(false, mActivity);
            showGroupInfo();
        }
    }

    /**
     * Called from the load callback and from onResume. It reads everything from loungeObject, and
     * each call re-attaches the click listeners, replacing the previous ones.
     */
    public void showGroupInfo() {

        String group_name = loungeObject.getLoungeName();
        String group_description = loungeObject.getDescription();
        String group_photo = loungeObject.getPhoto();

        user_name_tv.setTypeface(helevita_bold);
        share_tv.setTypeface(helevita_regular);
        desc_tv.setTypeface(helevita_regular);
        waiting_tv.setTypeface(helevita_regular);
        admin_title_tv.setTypeface(helevita_regular);
        members_tv.setTypeface(helevita_regular);
        bannir_tv.setTypeface(helevita_regular);
        admin_number_tv.setTypeface(helevita_regular);

        // The literal string "null" is treated like a missing name, and in that case the title
        // keeps its previous text.
        if (group_name != null && !group_name.equals("null") && group_name.length() > 0) {
            user_name_tv.setText(group_name);
        }
        // Unlike the name, the description is shown even when it is empty or the string "null".
        if (group_description != null) {
            desc_tv.setText(group_description);
        }

        // Access codes 0, 1 and 2 map to private, semi-private and public. Any other value leaves
        // the previous label text in place.
        if (loungeObject.getAccess() == 0) {
            share_tv.setText(getString(R.string.mes_private));
        } else if (loungeObject.getAccess() == 1) {
            share_tv.setText(getString(R.string.mes_semi_private));
        } else if (loungeObject.getAccess() == 2) {
            share_tv.setText(getString(R.string.mes_public));
        }

        // Only a non-empty photo URL that is not "null" is loaded, and otherwise profile_image
        // keeps its layout image. The placeholder from options shows while loading or on failure.
        if (group_photo != null && group_photo.length() != 0 && !group_photo.equals("null")) {
            imageLoader.displayImage(group_photo, profile_image, options);
        }

        // For example, 3 participants shows "3 " plus the plural string, while 1 or 0 uses the
        // singular string.
        if (isAdmin) {
            if (loungeObject.getNbParticipants() > 1) {
                members_tv.setText(loungeObject.getNbParticipants() + " " + getString(R.string.participants_plur));
            } else {
                members_tv.setText(loungeObject.getNbParticipants() + " " + getString(R.string.participants_single));
            }
            members_layout.setVisibility(View.VISIBLE);
        } else {
            members_layout.setVisibility(View.GONE);
        }

        // The text is set for every role, but the non-admin branch below hides its layout.
        if (loungeObject.getNbAdmins() > 1) {
            admin_number_tv.setText(loungeObject.getNbAdmins() + " " + getString(R.string.admin_plur));
        } else {
            admin_number_tv.setText(loungeObject.getNbAdmins() + " " + getString(R.string.admin_single));
        }

        if (isAdmin) {
            access_admin_layout.setVisibility(View.VISIBLE);
            admin_top_layout.setVisibility(View.VISIBLE);
            admin_title_tv.setText(Html.fromHtml(getString(R.string.admin_by) + " <b>" + loungeObject.getOwnerFirstName() + " " + loungeObject.getOwnerLastName() + "</b>"));

            // This listener is attached only in the admin branch and opens admin management with
            // true.
            admin_number_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBannirAdminManage(true);
                }
            });
            // For example, 2 pending gives the plural text and a visible row, 1 gives the singular
            // text and a visible row, and 0 sets "0 …" but hides the row.
            if (loungeObject.getNbPending() > 1) {
                waiting_tv.setText(loungeObject.getNbPending() + " " + getString(R.string.person_en_attente));
                waiting_layout.setVisibility(View.VISIBLE);
            } else {
                waiting_tv.setText(loungeObject.getNbPending() + " " + getString(R.string.person_en_attente_single));
                waiting_layout.setVisibility(loungeObject.getNbPending() > 0 ? View.VISIBLE : View.GONE);
            }
        } else {
            // Non-admins lose all five admin sections, including the pending and banned rows.
            access_admin_layout.setVisibility(View.GONE);
            waiting_layout.setVisibility(View.GONE);
            admin_number_layout.setVisibility(View.GONE);
            bannir_layout.setVisibility(View.GONE);
            admin_top_layout.setVisibility(View.GONE);
        }

        // These listeners are attached for every role, and the waiting row is tappable only where
        // it is visible.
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
     * The confirmation text embeds groupName. Only the dialog's positive action starts the delete.
     */
    private void closeGroup() {

        String msg = getString(R.string.delete_group_content, groupName);
        CommonMethods.showConfirmMessage(getActivity(), getString(R.string.delete_group_title), msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Running on THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks
                // instead of queuing on the default serial executor.
                new DeleteGroupDoInBackround(loungeID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    private void showValidatePendingRequest() {
    }

    private void showAdminGroup() {
    }

    private void showInviteMembers() {
    }

    private void showBannirAdminManage(boolean isAdmin) {
    }

    /**
     * Looks up the wall fragment by tag so a second copy is never added. If one exists, the back
     * stack is unwound toward it instead.
     */
    @Override
    protected void showMurTab() {

        ChasseMurFragment chMurFragment = null;
        chMurFragment = (ChasseMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMurFragment");

        if (chMurFragment == null) {
            Bundle args = new Bundle();
            // Reads the id straight from loungeObject, so this tab needs the object loaded, unlike
            // the other tabs that use loungeID.
            args.putInt("chasseID", loungeObject.getLoungeId());
            args.putBoolean("isAdmin", isAdmin);

            FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
            chMurFragment = new ChasseMurFragment();
            chMurFragment.setArguments(args);
            // add rather than replace keeps this fragment's view underneath, and addToBackStack
            // lets back return here.
            mFragmentTransaction.add(R.id.content_frame, chMurFragment, "ChasseMurFragment");
            mFragmentTransaction.addToBackStack(null);
            // Commit the transaction
            mFragmentTransaction.commit();
        } else {
            returnToParent();
        }
    }

    @Override
    protected void showCarteTab() {
        // Unwinds the back stack first so the map is pushed relative to the parent level.
        returnToParent();

        Bundle args = new Bundle();

        args.putInt("chasseID", loungeID);
        args.putString("from", "GroupInfoFragment");
        args.putBoolean("isAdmin", isAdmin);
        args.putParcelable("chasseObject", loungeObject);

        FragmentTransaction mFragmentTransaction;
        // Any map fragment already registered under the tag gets clearMapInstance before a new
        // instance replaces the content frame.
        ChasseMapFragment chasseMapFragment = (ChasseMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ChasseMapFragment");
        if (chasseMapFragment != null) {
            chasseMapFragment.clearMapInstance();
        }
        mFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        chasseMapFragment = new ChasseMapFragment();
        chasseMapFragment.setArguments(args);
        mFragmentTransaction.replace(R.id.content_frame, chasseMapFragment, "ChasseMapFragment");
        mFragmentTransaction.addToBackStack(null);
        // Commit the transaction
        mFragmentTransaction.commit();
    }

    @Override
    protected void showMembers() {
        // Unwinds first, then admins get the management fragment and everyone else gets the
        // non-admin info fragment. Both receive the same Bundle and a back-stack entry.
        returnToParent();

        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from", "GroupSettings");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);

        FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        if (isAdmin) {
            ChasseMembersManagement chasseMembersManagement = new ChasseMembersManagement();
            chasseMembersManagement.setArguments(args);
            mFragmentTransaction.replace(R.id.content_frame, chasseMembersManagement, "ChasseMembersManagement");
            mFragmentTransaction.addToBackStack(null);
            // Commit the transaction
            mFragmentTransaction.commit();
        } else {
            ChasseNonAdminInfoFragment chasseNonAdminInfoFragment = new ChasseNonAdminInfoFragment();
            chasseNonAdminInfoFragment.setArguments(args);
            mFragmentTransaction.replace(R.id.content_frame, chasseNonAdminInfoFragment, "ChasseNonAdminInfoFragment");
            mFragmentTransaction.addToBackStack(null);
            // Commit the transaction
            mFragmentTransaction.commit();
        }

    }

    @Override
    protected void showDiscussion() {
        // Same unwind-then-replace sequence as the other tabs, with "GroupMur" as the from value.
        returnToParent();

        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from", "GroupMur");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);

        FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseDiscussionFragment chasseDiscussionFragment = new ChasseDiscussionFragment();
        chasseDiscussionFragment.setArguments(args);
        mFragmentTransaction.replace(R.id.content_frame, chasseDiscussionFragment, "ChasseDiscussionFragment");
        mFragmentTransaction.addToBackStack(null);
        // Commit the transaction
        mFragmentTransaction.commit();

    }

    /**
     * Passes one less than the current back-stack size, for example 3 entries gives level 2. With
     * an empty stack it passes -1.
     */
    public void returnToParent() {
        int stackCount = mActivity.getSupportFragmentManager().getBackStackEntryCount();
        mActivity.returnToLevel(stackCount - 1);
    }

    /**
     * Deletes the group on the server. All branching happens on the background thread, and UI
     * navigation is posted with runOnUiThread.
     */
    private class DeleteGroupDoInBackround extends AsyncTask<Void, Void, Void> {
        private WebResponse response, loginResponse;
        private JSONObject jsonObj;
        private int groupID;
        private Intent intent;

        /**
         * The id is captured when the dialog is confirmed, so later changes to loungeID do not
         * affect this request.
         */
        public DeleteGroupDoInBackround(int groupID) {
            this.groupID = groupID;
        }

        @Override
        protected void onPreExecute() {
            // The response starts at 400 so that a throw before the request completes leaves a
            // non-success code.
            response = new WebResponse();
            response.code = 400;

            // The progress dialog opens on the UI thread before the background work and closes in
            // onPostExecute.
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is only dismissed while the fragment is still attached. Navigation on
            // success has already been posted from the background thread.
            if (isAdded()) {
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                // For example, id 42 gives lounges_url + "/42".
                String url = getString(R.string.lounges_url) + "/" + groupID;

                response = BaseWebService.getInstance().delete(url);

                switch (response.code) {
                    case 200:
                        // The local database row is removed before leaving, so the group no longer
                        // appears locally after a successful delete.
                        HuntDB.getInstance().delete(groupID);

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.onBackPressed();
                            }
                        });

                        break;

                    // Closes the current activity and starts the maintenance screen with
                    // NEW_TASK|CLEAR_TASK, which replaces the whole task.
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    // When credentials were saved, this logs in again through the Facebook or
                    // e-mail route. On success it stores the profile and calls this method again
                    // to retry the DELETE. Each further 401 with a successful login repeats the
                    // cycle.
                    case 401:
                        if (PreferenceManager.isSaveLogin(getActivity())) {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                // Only the e-mail in the other branch is URL-encoded with UTF-8,
                                // and these values are appended as stored.
                                String loginurl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginurl);
                            } else {
                                String loginurl = getString(R.string.login_url) + "email="
                                        + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginurl);
                            }
                            switch (loginResponse.code) {
                                case 200:// login Successfully
                                    // A 200 with empty content stores nothing and does not retry,
                                    // so the task simply ends.
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;

                                case 503:// maintenance
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;

                                // A wrong Facebook id, wrong password or repeated 401 all clear
                                // the session and disconnect the user on the UI thread.
                                case 404:// facebook incorrect
                                case 403:// login and password incorrect
                                case 401:// Unauthorized, deconnect user
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;

                                // Any other login code shows the server's response body as a
                                // toast.
                                default:
                                    showToast(loginResponse.content);
                                    break;
                            }
                        } else {
                            // Without saved credentials there is no re-login attempt; the session
                            // is cleared and the user is disconnected.
                            PreferenceManager.setSessionID(null, getActivity());

                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                        break;

                    // Other codes, including the preset 400, show the server's content as a toast.
                    default:
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                // Exceptions such as a failed URL encoding are logged and end the attempt.
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    /**
     * Flips the current user's e-mail subscription for a group item. The new value is computed and
     * sent in the background, and only a 200 updates the item and the checkbox icon on the UI
     * thread.
     */
    private class ToggleMailableDoInBackround extends AsyncTask<Void, Void, Void> {
        private WebResponse response, loginResponse;
        /**
         * Defaults to 1 and becomes 0 only when the current flag is 1, so any other current value
         * requests 1.
         */
        private int mailable = 1;
        private JSONObject jsonObj;
        private MesGroupItem group;
        private Intent intent;

        public ToggleMailableDoInBackround(MesGroupItem group) {
            this.group = group;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;

            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Returns early when detached so no dialog or view is touched.
            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);

            runPostExecute();
        }

        public void getWebserviceDetails() {
            // Checked again on the background thread because getString needs an attached fragment.
            if (!isAdded()) {
                return;
            }
            try {
                // For example, a current flag of 1 gives mailable 0 and the URL
                // groupes_url/<groupID>/subscribers_url/0/mailable. A retry after re-login
                // recomputes the same value because the item is not changed until success.
                if (group.getSubscriberMailable() == 1) {
                    mailable = 0;
                }

                String url = getString(R.string.groupes_url) + "/" + group.getGroupID() + "/"
                        + getString(R.string.subscribers_url) + "/" + mailable + "/mailable";

                // The PUT carries a null body because the new value travels in the path.
                response = BaseWebService.getInstance().put(url, null);

                switch (response.code) {
                    // Nothing to do here; runPostExecute applies the change on the UI thread.
                    case 200:
                        break;

                    case 503:// maintenance
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    case 401:// Unauthorized
                        // Same re-login and retry flow as the delete task.
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String loginurl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginurl);
                            } else {
                                String loginurl = getString(R.string.login_url) + "email="
                                        + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginurl);
                            }
                            switch (loginResponse.code) {
                                case 200:// login Successfully
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        // The retry reassigns response, so runPostExecute sees the
                                        // retried result.
                                        getWebserviceDetails();
                                    }
                                    break;

                                case 503:// maintenance
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;

                                case 404:// facebook incorrect
                                case 403:// login and password incorrect
                                case 401:// Unauthorized, deconnect user
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;

                                default:
                                    showToast(loginResponse.content);
                                    break;
                            }
                        } else {
                            PreferenceManager.setSessionID(null, mActivity);

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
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

        private void runPostExecute() {
            // Reads the last response code. A failed or thrown request leaves the item and icon
            // unchanged.
            switch (response.code) {
                case 200:
                    // The item is updated first, so the next toggle computes the opposite value
                    // from it.
                    group.setSubscriberMailable(mailable);
                    if (mailable == 1) {
                        chkBoxGetEmail.setImageResource(R.drawable.check_active);
                    } else {
                        chkBoxGetEmail.setImageResource(R.drawable.check_inactive);
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
