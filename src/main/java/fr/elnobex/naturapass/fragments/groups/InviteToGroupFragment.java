/*
 * Screen in the group creation and editing flow that offers four ways to invite people: from the
 * user's groups, from friends, from app members and from non-members. Each option opens a
 * sub-screen with objectID, from and membersJSONString, the raw body of the subscribers/friends
 * request. On creation a background task counts the locally stored groups and fetches that
 * response, then updates the groups label. The "from" argument decides the bottom button's label
 * and action, whether the back button shows, and what cancel does.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteToGroupFragment extends CreateGroupBaseFragment {

    private View rootView;

    private TextView etape_title_tv;

    private TextView etape_desc_tv;

    private TextView amis_tv;

    private TextView invite_mes_group_tv;

    private RelativeLayout amis_layout;

    private RelativeLayout mes_group_layout;

    private RelativeLayout invite_non_member_layout;

    private RelativeLayout invite_member_layout;

    private RelativeLayout layout_publier;

    private TextView publier_tv;

    /**
     * Read from the "groupID" argument and stays 0 when there are no arguments; it is used in the
     * request URL and passed to each sub-screen as "objectID".
     */
    private int objectID = 0;

    /**
     * Set to the number of entries in the response's "myfriends" array after a successful request.
     */
    private int TotalFriend = 0;

    /**
     * Compared case-insensitively against "CreateGroupOptionTypeFragment" (creation flow) and
     * "EditGroupListFragment" (editing flow), then forwarded to each sub-screen.
     */
    private String from = "";

    /**
     * Stays empty until the request returns 200, so a sub-screen opened before that, or while
     * offline, receives an empty string.
     */
    private String membersJSONString = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.create_group_step_invite,
                container, false);
        etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        etape_desc_tv = (TextView) rootView.findViewById(R.id.etape_desc_tv);

        amis_tv = (TextView) rootView.findViewById(R.id.invite_mes_amis);
        invite_mes_group_tv = (TextView) rootView
                .findViewById(R.id.invite_mes_group);
        amis_layout = (RelativeLayout) rootView.findViewById(R.id.amis_layout);
        mes_group_layout = (RelativeLayout) rootView
                .findViewById(R.id.mes_group_layout);

        invite_non_member_layout = (RelativeLayout) rootView
                .findViewById(R.id.invite_non_member_layout);
        invite_member_layout = (RelativeLayout) rootView
                .findViewById(R.id.invite_member_layout);

        TextView invite_non_member_tv = (TextView) rootView
                .findViewById(R.id.invite_non_member_tv);
        TextView invite_member_tv = (TextView) rootView
                .findViewById(R.id.invite_member_tv);

        publier_tv = (TextView) rootView.findViewById(R.id.continue_tv);
        layout_publier = (RelativeLayout) rootView
                .findViewById(R.id.btn_suivant);

        // TotalMyGroup comes from the base class. When positive the label gains the count, e.g. 3
        // gives "<mes_group_natura> (3)"; runPostExecute repeats this once the database count is
        // known.
        if (TotalMyGroup > 0) {
            invite_mes_group_tv.setText(getString(R.string.mes_group_natura)
                    + " (" + TotalMyGroup + ")");
        }
        publier_tv.setTypeface(helevita_bold);

        mes_group_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showInviteGroup();
            }
        });
        amis_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showInviteAmisToGroup();
            }
        });

        invite_member_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showInviteMemberNaturapass();

            }
        });
        invite_non_member_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showInviteNonMemberNaturapass();

            }
        });

        layout_publier.setSelected(true);

        layout_publier.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In the creation flow the button finishes by showing the success screen; from
                // anywhere else it just goes back.
                if (!TextUtils.isEmpty(from)
                        && from.equalsIgnoreCase("CreateGroupOptionTypeFragment")) {
                    showCreateSuccess();
                } else {
                    onBackPress();
                }
            }
        });
        // Arguments are read after the listeners are set; this works because the listeners read
        // objectID and from only when clicked.
        if (getArguments() != null) {
            objectID = getArguments().getInt("groupID");
            from = getArguments().getString("from");

            // In the editing flow the button text becomes the "termine" string upper-cased with
            // the device locale.
            if (!TextUtils.isEmpty(from)
                    && from.equalsIgnoreCase("EditGroupListFragment")) {
                publier_tv.setText(mActivity.getString(R.string.termine)
                        .toUpperCase(Locale.getDefault()));
            }
        }
        // The task runs only when online; offline, the groups count and membersJSONString keep
        // their current values.
        if (InternetConnection.isConnected(mActivity))
            new GetMyFriendsDoInBackround()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // In the creation flow the back button is hidden; the cancel button is hidden in every
        // case.
        boolean showActiveBar = !from
                .equalsIgnoreCase("CreateGroupOptionTypeFragment");

        handleHeaderBotton(rootView, showActiveBar, false);
        btn_cancel.setVisibility(View.GONE);
        btn_back.setVisibility(showActiveBar ? View.VISIBLE : View.GONE);
        setupViews(rootView, true);
        etape_title_tv.setTypeface(helevita_bold);

        // isUpdateGroup comes from the base class; outside an update, the application's alert flag
        // is reset to -1.
        if (!isUpdateGroup) {
            ((NaturapassApplication) mActivity.getApplicationContext())
                    .setShowAlertExist(-1);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The four invite sub-screens receive the same three keys: objectID, from and
     * membersJSONString.
     */
    private void showInviteGroup() {
        Bundle bundle = new Bundle();

        bundle.putInt("objectID", objectID);
        bundle.putString("from", from);
        bundle.putString("membersJSONString", membersJSONString);

        FragmentTransaction transaction = mActivity
                .getSupportFragmentManager().beginTransaction();

        final CreateGroupInviteGroupFragment createGroupInviteGroupFragment = new CreateGroupInviteGroupFragment();
        createGroupInviteGroupFragment.setArguments(bundle);
        transaction.replace(R.id.content_frame,
                createGroupInviteGroupFragment, "CreateGroupInviteGroupFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showInviteAmisToGroup() {
        Bundle bundle = new Bundle();

        bundle.putInt("objectID", objectID);
        bundle.putString("from", from);
        bundle.putString("membersJSONString", membersJSONString);

        FragmentTransaction transaction = mActivity
                .getSupportFragmentManager().beginTransaction();

        final CreateGroupInviteAmisFragment createGroupInviteAmiFragment = new CreateGroupInviteAmisFragment();
        createGroupInviteAmiFragment.setArguments(bundle);
        transaction.replace(R.id.content_frame,
                createGroupInviteAmiFragment, "CreateGroupInviteAmisFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showInviteMemberNaturapass() {
        mActivity.getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putInt("objectID", objectID);
        bundle.putString("from", from);
        bundle.putString("membersJSONString", membersJSONString);
        CreateGroupInviteMemberFragment _NPItemListFragment = new CreateGroupInviteMemberFragment();
        _NPItemListFragment.setArguments(bundle);
        FragmentTransaction transaction = mActivity
                .getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, _NPItemListFragment,
                "CreateGroupInviteMemberFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showInviteNonMemberNaturapass() {
        mActivity.getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putInt("objectID", objectID);
        bundle.putString("from", from);
        bundle.putString("membersJSONString", membersJSONString);
        CreateGroupInviteNonMemberFragment createGroupInviteNonMemberFragment = new CreateGroupInviteNonMemberFragment();
        createGroupInviteNonMemberFragment.setArguments(bundle);
        FragmentTransaction transaction = mActivity
                .getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame,
                createGroupInviteNonMemberFragment,
                "CreateGroupInviteNonMemberFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * The success screen gets no arguments and is pushed onto the back stack like the others.
     */
    private void showCreateSuccess() {
        CreateGroupSuccess _NPItemListFragment = new CreateGroupSuccess();
        FragmentTransaction transaction = mActivity
                .getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, _NPItemListFragment,
                "CreateGroupSuccess");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void onCancelClick() {
        // The creation flow uses the base cancel handling; any other flow returns the activity to
        // level 4.
        if (from != null && from.equalsIgnoreCase("CreateGroupOptionTypeFragment")) {
            super.onCancelClick();
        } else {
            mActivity.returnToLevel(4);
        }
    }

    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground does the database
     * count and then the network request, and onPostExecute touches views only if the fragment is
     * still added.
     */
    private class GetMyFriendsDoInBackround extends AsyncTask<Void, Void, Void> {

        WebResponse response;

        public GetMyFriendsDoInBackround() {
            super();
        }

        @Override
        protected void onPreExecute() {

            // Reset before each run so an earlier response is never read.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Each helper catches its own exceptions, so a failed database count does not stop
                // the member request.
                getWebserviceDetails();
                getMembersAndMyFriends();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        private void getMembersAndMyFriends() {
            // getString needs an attached fragment, so the request is skipped once the fragment is
            // detached.
            if (!isAdded())
                return;

            try {
                // Example: with objectID 7 the path is groupes_url + "/7/" + subscribers_url +
                // "/friend?all=1", with both parts taken from string resources.
                String url = getString(R.string.groupes_url) + "/" + objectID
                        + "/" + getString(R.string.subscribers_url)
                        + "/friend?all=1";

                response = BaseWebService.getInstance().get(url);
                // The whole body is stored before "myfriends" is parsed, so it is kept even if
                // that key is missing. Code 1000 shows the content as a toast; other codes are
                // ignored.
                if (response.code == 200) {
                    membersJSONString = response.content;
                    JSONObject jsonObject = new JSONObject(response.content);
                    JSONArray jsonData = new JSONArray(
                            jsonObject.getString("myfriends"));
                    TotalFriend = jsonData.length();

                } else if (response.code == 1000) {
                    showToast(response.content);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void getWebserviceDetails() {
            try {
                // -1 means the groups are not yet counted; only then is the GroupDB row count
                // read, so an existing count is not queried again.
                if (TotalMyGroup == -1) {
                    TotalMyGroup = GroupDB.getInstance().getTotalRowsinTable();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void runPostExecute() {

            try {

                // A count of 0 leaves the label text as set in the layout.
                if (TotalMyGroup > 0) {
                    invite_mes_group_tv.setText(getString(R.string.mes_group_natura)
                            + " (" + TotalMyGroup + ")");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
