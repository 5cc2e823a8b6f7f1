/*
 * Settings hub for one lounge, with entries for info, notifications and admin or ban management.
 * The admin entry shows only when the subscriber access level is 3. The lounge object, its ID and
 * the admin flag come from the arguments through parseArguments and parseObject. While the view
 * exists, the fragment listens for "npevent-lounge:change-allow". For a non-admin on the same
 * lounge, that event copies the four permission flags into loungeObject and redraws the header bar
 * on the UI thread. The socket is borrowed from the activity, or created here when the activity
 * has none. Every navigation method replaces the content frame and passes on the ID, the lounge
 * object and isAdmin.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class ChasseSettings extends BaseFragment {
    private View rootView;
    /**
     * Starts from the "isAdmin" argument. Once the lounge object is parsed it is replaced by the
     * access-level check.
     */
    private boolean isAdmin = false;
    private Socket mSocket;
    /**
     * True only when this fragment opened its own socket. Connect and disconnect depend on it, so
     * a socket borrowed from the activity is never connected or disconnected here.
     */
    private boolean isNeedToReleaseSocket = false;
    /**
     * The socket client calls this off the main thread, which is why the header refresh is posted
     * with runOnUiThread.
     */
    private Emitter.Listener onHuntChangedEvent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                Object obj = args[0];
                Log.i("npevent-lounge:change ", obj.toString());

                if (obj instanceof JSONObject) {
                    JSONObject data = (JSONObject) obj;
                    // getInt throws JSONException if a key is missing or not numeric. The catch
                    // below then drops the whole event, and no flag changes.
                    int loungeId = data.getInt("id");
                    // changed data
                    int allowAdd = data.getInt("allow_add");
                    int allowShowChat = data.getInt("allow_show_chat");
                    int allowShow = data.getInt("allow_show");
                    int allowAddChat = data.getInt("allow_add_chat");

                    // Updates apply only to the lounge shown here and only for non-admins. Events
                    // for other lounge IDs are ignored.
                    if (loungeId == loungeID && !isAdmin) {
                        loungeObject.setAllowAdd(allowAdd);
                        loungeObject.setAllowAddChat(allowAddChat);
                        loungeObject.setAllowshow(allowShow);
                        loungeObject.setAllowshowChat(allowShowChat);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chasse_settings_layout, container, false);
        TextView title = (TextView) rootView.findViewById(R.id.etape_title_tv);
        RelativeLayout info_layout = (RelativeLayout) rootView.findViewById(R.id.info_layout);
        final RelativeLayout admin_layout = (RelativeLayout) rootView.findViewById(R.id.admin_layout);
        RelativeLayout notification_layout = (RelativeLayout) rootView.findViewById(R.id.notification_layout);
        setupViews(rootView, true);
        setupHeaderControl(rootView, mActivity.getString(R.string.settings_live));
        title.setTypeface(helevita_bold);
        notification_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotification();
            }
        });


        info_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupInfo();
            }
        });
        admin_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdminBannirManage(true);
            }
        });
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");

            // The callback fills loungeObject and loungeID. It runs the admin check only when a
            // lounge object is available.
            parseArguments(0, new GetObjectListener() {
                @Override
                public void onCompleted(String object) {
                    if (object != null) {
                        parseObject(0, object);
                    }
                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                        // access level 3 is the lounge admin
                        isAdmin = loungeObject.getSubscriberAccess() == 3;
                        if (isAdmin)
                            admin_layout.setVisibility(View.VISIBLE);
                        else
                            admin_layout.setVisibility(View.GONE);
                    }
                }

                // On failure, isAdmin keeps the argument value and the admin entry keeps its
                // inflated visibility.
                @Override
                public void onFailed(String message) {

                }
            });
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The socket is set up once the view exists and released in onDestroyView. The listener
        // can call handleInsideChasseHeaderBar with rootView only during that span.
        initSocketIO();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroySocketIO();
    }

    @Override
    protected void showMurTab() {
        // If a ChasseMurFragment is already registered under its tag, one Back press is used
        // instead of stacking a second copy.
        ChasseMurFragment fragment = (ChasseMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMurFragment");
        if (fragment == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("chasseID", loungeObject.getLoungeId());
            bundle.putBoolean("isAdmin", isAdmin);
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

            ChasseMurFragment nextFrag = new ChasseMurFragment();
            nextFrag.setArguments(bundle);
            // Uses add rather than replace, so this settings fragment stays in the container under
            // the wall screen.
            ft.add(R.id.content_frame, nextFrag, "ChasseMurFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            onBackPress();
        }
    }

    @Override
    protected void showCarteTab() {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putString("from", "GroupSettings");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);

        // Any existing map fragment has its map instance cleared before a new ChasseMapFragment
        // replaces the content frame.
        ChasseMapFragment global_mapFragment = (ChasseMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMapFragment");
        if (global_mapFragment != null)
            global_mapFragment.clearMapInstance();

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseMapFragment nextFrag = new ChasseMapFragment();
        nextFrag.setArguments(bundle);
        ft.replace(R.id.content_frame, nextFrag, "ChasseMapFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showDiscussion() {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseDiscussionFragment nextFrag = new ChasseDiscussionFragment();
        nextFrag.setArguments(bundle);
        ft.replace(R.id.content_frame, nextFrag, "ChasseDiscussionFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void showNotification() {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putString("from", "GroupSettings");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);

        AgendaNotificationFragment nextFrag = new AgendaNotificationFragment();
        nextFrag.setArguments(bundle);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, nextFrag, "AgendaNotificationFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void showGroupInfo() {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putString("from", "GroupSettings");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);
        ChassseInfoFragment nextFrag = new ChassseInfoFragment();
        nextFrag.setArguments(bundle);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, nextFrag, "ChassseInfoFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showMembers() {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putString("from", "GroupSettings");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        // Both branches get the same bundle. Admins reach ChasseMembersManagement, and everyone
        // else reaches ChasseNonAdminInfoFragment.
        if (isAdmin) {
            ChasseMembersManagement nextFrag = new ChasseMembersManagement();
            nextFrag.setArguments(bundle);
            ft.replace(R.id.content_frame, nextFrag, "ChasseMembersManagement");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            ChasseNonAdminInfoFragment nextFrag = new ChasseNonAdminInfoFragment();
            nextFrag.setArguments(bundle);
            ft.replace(R.id.content_frame, nextFrag, "ChasseNonAdminInfoFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * isShowAdmin is forwarded to the next screen as "isShowAdmin". The admin entry's click
     * handler passes true.
     */
    protected void showAdminBannirManage(boolean isShowAdmin) {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putBoolean("isShowAdmin", isShowAdmin);
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseAdminBannirManagement nextFrag = new ChasseAdminBannirManagement();
        nextFrag.setArguments(bundle);
        ft.replace(R.id.content_frame, nextFrag, "ChasseAdminBannirManagement");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void initSocketIO() {

        // The activity's socket is preferred, so this screen shares its connection when one
        // exists.
        mSocket = mActivity.getSocketIO();

        if (mSocket == null) {
            try {
                // If the chat URL cannot be parsed, URISyntaxException leaves mSocket null and the
                // early return below skips all listening.
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());

                isNeedToReleaseSocket = true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        if (mSocket == null)
            return;

        // The listener is registered on the borrowed socket and on an owned one alike.
        mSocket.on("npevent-lounge:change-allow", onHuntChangedEvent);
        // Only a socket created here is connected here. A borrowed one is used in whatever state
        // the activity keeps it.
        if (isNeedToReleaseSocket)
            mSocket.connect();
    }

    private void destroySocketIO() {
        if (mSocket == null)
            return;

        // Disconnecting only an owned socket keeps the activity's shared connection alive after
        // this screen closes.
        if (isNeedToReleaseSocket)
            mSocket.disconnect();

        // off with this exact listener instance removes only this fragment's handler and leaves
        // other listeners for the same event in place.
        mSocket.off("npevent-lounge:change-allow", onHuntChangedEvent);
    }
}
