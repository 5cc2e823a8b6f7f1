/*
 * Shows a group's settings menu and opens the chosen sub-screen on top of it. Tapping a row opens
 * the notification, info, member, admin or banned-member screen by replacing R.id.content_frame
 * and pushing onto the back stack, passing groupID, groupObject and isAdmin in a Bundle. Those
 * values come from the fragment arguments parsed in onCreateView, and the admin and ban rows are
 * hidden when the subscriber's access is not ADMIN_ACCESS. Between onViewCreated and onDestroyView
 * the fragment listens for "npevent-group:change-allow" on a Socket.IO socket, either the
 * activity's shared one or its own. For a non-admin, each event for this group copies the new
 * allow flags into groupObject and redraws the in-group header bar.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class GroupSettings extends BaseFragment {

    /**
     * Kept as a field so the socket listener can redraw the header bar long after onCreateView has
     * returned.
     */
    private View rootView;

    /**
     * Either the activity's shared socket or one created in initSocketIO; isNeedToReleaseSocket
     * records which.
     */
    private Socket mSocket;

    /**
     * Starts from the "isAdmin" argument, is replaced by the group object's subscriber access when
     * one is parsed, is forwarded to every screen opened here, and stops socket events from
     * changing groupObject when true.
     */
    private boolean isAdmin = false;

    /**
     * True only when initSocketIO had to create its own socket; only then does this fragment
     * connect and disconnect it, while a shared socket only gains and loses the listener.
     */
    private boolean isNeedToReleaseSocket = false;

    /*
        Life Cycle
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.group_settings_layout, container, false);
        TextView etapeTitleTv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        RelativeLayout infoLayout = (RelativeLayout) rootView.findViewById(R.id.info_layout);
        RelativeLayout memberLayout = (RelativeLayout) rootView.findViewById(R.id.member_layout);
        RelativeLayout admin_layout = (RelativeLayout) rootView.findViewById(R.id.admin_layout);
        RelativeLayout bannir_layout = (RelativeLayout) rootView.findViewById(R.id.bannir_layout);
        RelativeLayout notificationLayout = (RelativeLayout) rootView.findViewById(R.id.notification_layout);

        setupViews(rootView, true);
        etapeTitleTv.setTypeface(helevita_bold);
        notificationLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showNotification();
            }
        });
        infoLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showGroupInfo();
            }
        });

        memberLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMemberSettings();
            }
        });
        admin_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAdminBannirManage(true);
            }
        });
        bannir_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAdminBannirManage(false);
            }
        });

        // isAdmin is set twice: first from the argument flag, then from the parsed group object.
        // Example: argument isAdmin=true but subscriber access other than ADMIN_ACCESS gives
        // false, and the admin and ban rows are hidden.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            parseArguments(1, new GetObjectListener() {

                @Override
                public void onFailed(String error) {

                }

                @Override
                public void onCompleted(String content) {

                    // groupObject is checked separately from content, so a null content with no
                    // existing group object leaves groupID, isAdmin and the rows untouched.
                    if (content != null)
                        parseObject(1, content);
                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();
                        isAdmin = groupObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS;
                        // The two management rows are only ever hidden here; nothing in this class
                        // makes them visible again.
                        if (!isAdmin) {
                            admin_layout.setVisibility(View.GONE);
                            bannir_layout.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }

        // The header bar is built from rootView and groupObject state; the socket listener calls
        // the same method again to refresh it.
        handleInsideGroupHeaderBar(rootView);
        setActiveInsideGroupBar(5);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Attaching the socket here, paired with destroySocketIO in onDestroyView, keeps the
        // listener's life equal to the view's, so rootView exists whenever an event arrives.
        initSocketIO();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removing the listener here stops later events from redrawing a destroyed view.
        destroySocketIO();
    }

    /*
        Custom Header Bar
     */

    @Override
    protected void showMurTab() {

        // An existing GroupMurFragment is taken as lying beneath on the back stack, so it is
        // reached by popping; only when none exists is a new one pushed.
        GroupMurFragment detail = (GroupMurFragment) mActivity
                .getSupportFragmentManager().findFragmentByTag("GroupMurFragment");

        if (detail == null) {
            Bundle bundle = new Bundle();

            bundle.putInt("groupID", groupID);
            bundle.putString("from", "GroupChatFragment");
            bundle.putBoolean("isAdmin", isAdmin);
            bundle.putParcelable("groupObject", groupObject);

            FragmentTransaction transaction = getActivity()
                    .getSupportFragmentManager().beginTransaction();
            GroupMurFragment detailGroupFragment = new GroupMurFragment();
            detailGroupFragment.setArguments(bundle);
            transaction.replace(R.id.content_frame, detailGroupFragment,
                    "GroupMurFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        }else
            onBackPress();
    }

    @Override
    protected void showCarteTab() {
        // Pops this screen first, then clears the map instance of any existing map fragment before
        // a fresh GroupMapFragment replaces the content.
        onBackPress();
        Bundle b = new Bundle();
        b.putInt("groupID", groupID);
        b.putString("from", "GroupSettings");
        b.putParcelable("groupObject", groupObject);
        b.putBoolean("isAdmin", isAdmin);

        GroupMapFragment groupMap = (GroupMapFragment) mActivity
                .getSupportFragmentManager().findFragmentByTag(
                        "GroupMapFragment");
        if (groupMap != null) {
            groupMap.clearMapInstance();
        }

        FragmentTransaction transaction = mActivity.getSupportFragmentManager()
                .beginTransaction();
        GroupMapFragment fragment = new GroupMapFragment();
        fragment.setArguments(b);
        transaction.replace(R.id.content_frame, fragment, "GroupMapFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void showAgendaTab() {
        // Pops this screen first; unlike the other transactions here, the agenda entry is pushed
        // under the back-stack name "GroupAgendaFragment" rather than null.
        onBackPress();

        Bundle b = new Bundle();
        b.putInt("groupID", groupID);
        b.putString("from", "GroupMur");
        b.putParcelable("groupObject", groupObject);
        b.putBoolean("isAdmin", isAdmin);

        FragmentTransaction transaction = mActivity.getSupportFragmentManager()
                .beginTransaction();
        GroupAgendaFragment fragment = new GroupAgendaFragment();
        fragment.setArguments(b);
        transaction.replace(R.id.content_frame, fragment, "GroupAgendaFragment");
        transaction.addToBackStack("GroupAgendaFragment");
        transaction.commit();
    }

    /*
        Private methods
     */

    private void showNotification() {
        // The notification, info and member screens all receive the same four keys: groupID,
        // from="GroupSettings", groupObject and isAdmin. Each uses replace plus
        // addToBackStack(null), so Back returns to this settings menu.
        Bundle bundle = new Bundle();

        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupSettings");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);

        final GroupNotificationFragment groupNotificationFragment = new GroupNotificationFragment();
        groupNotificationFragment.setArguments(bundle);

        FragmentTransaction transaction = mActivity
                .getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, groupNotificationFragment,
                "GroupNotificationFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showGroupInfo() {
        Bundle bundle = new Bundle();

        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupSettings");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);

        final GroupInfoFragment groupInfoFragment = new GroupInfoFragment();
        groupInfoFragment.setArguments(bundle);

        FragmentTransaction transaction = mActivity
                .getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, groupInfoFragment,
                "GroupInfoFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showMemberSettings() {
        Bundle bundle = new Bundle();

        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupSettings");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);

        final GroupMembersManagement groupMembersManagement = new GroupMembersManagement();
        groupMembersManagement.setArguments(bundle);

        FragmentTransaction transaction = mActivity
                .getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, groupMembersManagement,
                "GroupMembersManagement");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * One screen serves both lists: the admin row passes isShowAdmin=true and the ban row passes
     * false. No "from" key is put here, unlike the other screens.
     */
    protected void showAdminBannirManage(boolean isShowAdmin) {
        Bundle bundle = new Bundle();

        bundle.putInt("groupID", groupID);
        bundle.putBoolean("isShowAdmin", isShowAdmin);
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);

        FragmentTransaction transaction = mActivity
                .getSupportFragmentManager().beginTransaction();

        final GroupAdminBannirManagement groupAdminBannirManagementFragment = new GroupAdminBannirManagement();
        groupAdminBannirManagementFragment.setArguments(bundle);
        transaction.replace(R.id.content_frame,
                groupAdminBannirManagementFragment,
                "GroupAdminBannirManagement");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void showGroupChat() {
        // The base class handling runs before the chat fragment is pushed over the content frame.
        super.showGroupChat();

        Bundle bundle = new Bundle();

        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);

        FragmentTransaction transaction = mActivity
                .getSupportFragmentManager().beginTransaction();
        GroupChatFragment groupChatFragment = new GroupChatFragment();
        groupChatFragment.setArguments(bundle);
        transaction.replace(R.id.content_frame, groupChatFragment,
                "GroupChatFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /*
        SocketIO Implements
     */

    private void initSocketIO() {
        // The activity's socket is preferred; a new one is built from the base chat URL only when
        // the activity has none, and is then marked as owned.
        mSocket = mActivity.getSocketIO();
        if (mSocket == null) {
            try {
                // A malformed URL throws URISyntaxException, leaving mSocket null so the guard
                // below returns without listening.
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
                isNeedToReleaseSocket = true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        if (mSocket == null) return;

        // The listener is registered on either socket, but only an owned socket is connected; a
        // shared socket's connection state is left as it is.
        mSocket.on("npevent-group:change-allow", onGroupChangedEvent);
        if (isNeedToReleaseSocket)
            mSocket.connect();
    }

    private void destroySocketIO() {
        if (mSocket == null) return;

        // Only an owned socket is disconnected. The listener is removed from any non-null socket,
        // so a shared socket stops calling into this fragment.
        if (isNeedToReleaseSocket)
            mSocket.disconnect();

        mSocket.off("npevent-group:change-allow", onGroupChangedEvent);
    }

    /**
     * Runs on the socket's event thread, not the UI thread. All five ints are read before anything
     * changes, so a payload missing any key throws JSONException into the catch below and
     * groupObject stays unchanged.
     */
    private Emitter.Listener onGroupChangedEvent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                Object object = args[0];
                Log.i("npevent-group:change ", object.toString());
                if (object instanceof JSONObject) {
                    JSONObject json = (JSONObject) object;
                    int id = json.getInt("id");
                    int allow_add = json.getInt("allow_add");
                    int allow_show_chat = json.getInt("allow_show_chat");
                    int allow_show = json.getInt("allow_show");
                    int allow_add_chat = json.getInt("allow_add_chat");

                    // Only events for this group change anything, and only for non-admins.
                    // Example: event id 42 with groupID 42 and isAdmin false copies all four flags
                    // and refreshes the header; any other id, or an admin, leaves groupObject as
                    // it was.
                    if (id == groupID) {
                        if (!isAdmin) {
                            groupObject.setAllowAdd(allow_add);
                            groupObject.setAllowAddChat(allow_add_chat);
                            groupObject.setAllowshow(allow_show);
                            groupObject.setAllowshowChat(allow_show_chat);

                            // View changes must happen on the main thread, so the header redraw is
                            // posted there from the socket thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleInsideGroupHeaderBar(rootView);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
