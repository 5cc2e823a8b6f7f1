/*
 * Hosts every signed-in screen in one content frame. The dashboard is always entry 0 of the back
 * stack, and the side menu rows and the entries below the list first pop back to it before opening
 * their own screen. The receivers registered in onCreate and removed in onDestroy keep two unread
 * counts in preferences and in their badges, and pass pending-queue and network changes to the
 * dashboard. The chat socket lives exactly as long as this activity and is handed to screens
 * through getSocketIO. A few values are parked here for the screen that opens next.
 */
package fr.elnobex.naturapass.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Notifications;
import fr.elnobex.naturapass.common.AdsLoader;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.DashboardFragment;
import fr.elnobex.naturapass.fragments.carte.MapFragment;
import fr.elnobex.naturapass.fragments.mur.MurFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.HMapFragment;
import fr.elnobex.naturapass.fragments.mur.NotificationFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * The main screen after sign-in: the screens follow one another in the content frame, the home
 * dashboard being the first entry of the back stack (level 0) and each side menu entry opening its
 * screen over it (level 1), as the screens' returnToLevel calls count; the socket.io connection to
 * the chat server is shared by the screens.
 */
public class MainActivity extends AppCompatActivity {

    // Side menu entries of the list, in the order of R.array.main_menu
    public static final int MENU_DASHBOARD = 0;
    public static final int MENU_MUR = 1;
    public static final int MENU_CARTE = 2;
    public static final int MENU_LIVE = 3;
    /**
     * This is also the only row whose badge MenuAdapter fills from NOTIFICATION_COUNT; every other
     * row gets 0, so its badge is hidden.
     */
    public static final int MENU_NOTIFICATIONS = 4;
    // Side menu entries below the list, which DashboardFragment.onClick opens
    private static final int[] DASHBOARD_ENTRIES = {R.id.chasse_layout, R.id.create_chasse_layout, R.id.game_fair_layout,
            R.id.group_layout, R.id.amis_layout, R.id.chat_layout, R.id.natura_layout, R.id.setting_layout, R.id.disconnect_layout};

    /**
     * Kept so onBackPressed can close an open drawer before any screen sees the back key.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Stays null when IO.socket throws in onCreate, so onDestroy and every caller of getSocketIO
     * must allow for null.
     */
    private Socket mSocket;
    // the screen last resumed by its own lifecycle (updateFragment)
    private Fragment lastResumed;
    /**
     * Set by one screen and read by the next; nothing here clears it.
     */
    private LatLng targetLocation;
    /**
     * These start as empty strings rather than null, so a screen that reads them before any
     * favourite is chosen gets "" back.
     */
    private String mFavoriteLat = "", mFavoriteLng = "";

    // Pushes (FCMMessagingService, which sends one Intent under both actions): a new notification,
    // and a new message of a discussion
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast adds one to the stored count, which is read fresh from preferences
            // every time. A count written elsewhere through refreshNotificationCount is kept, and
            // two broadcasts add two.
            refreshNotificationCount(PreferenceUtils.getInt(PreferenceUtils.NOTIFICATION_COUNT, 0, MainActivity.this) + 1);
        }
    };
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // String.valueOf turns a missing "type" extra into the text "null", so contains never
            // runs on null, and such a push leaves the discussion count as it was.
            if (String.valueOf(intent.getStringExtra("type")).contains("chat"))
                updateNotificationsConversion(PreferenceUtils.getInt(PreferenceUtils.DISCUSSION_NOTIFY_COUNT, 0, MainActivity.this) + 1);
        }
    };
    // The pending queue (SyncUtils: a run ended) and the network (it came back or went away): the
    // dashboard's count and its pending dialog follow
    private final BroadcastReceiver pendingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dashboard is looked up by the tag showDashboard gives it. A broadcast that
            // arrives while no dashboard is found is dropped.
            DashboardFragment dashboard = (DashboardFragment) getSupportFragmentManager().findFragmentByTag("DashboardFragment");
            if (dashboard == null)
                return;
            // One receiver serves two registrations: the local publishing action refreshes the
            // pending count, and any other action, which here is only the system connectivity
            // change, refreshes the network state.
            if (NPConstants.PUBLISHING_INTENT_FILTER.equals(intent.getAction()))
                dashboard.refreshPub();
            else
                dashboard.refreshConnectivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered before any screen is added, so lastResumed sees every resume. The false flag
        // limits it to screens added directly to this manager, not their child fragments.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                lastResumed = f;
            }
        }, false);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new MenuAdapter());
        // The row position is used as the entry number, so the order of R.array.main_menu must
        // match the MENU_ constants.
        mDrawerList.setOnItemClickListener((parent, view, position, id) -> selectMenuEntry(position));
        // Every id in DASHBOARD_ENTRIES must exist in activity_main, since findViewById is used
        // without a null check.
        for (int entry : DASHBOARD_ENTRIES)
            findViewById(entry).setOnClickListener(this::selectDashboardEntry);
        // Shows the stored discussion count from the start, before any new push arrives.
        showDiscussionCount();

        try {
            // If building the socket throws, the error is only logged and the activity carries on
            // with mSocket still null.
            mSocket = IO.socket(BaseWebService.getBaseChatUrl());
            mSocket.connect();
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
        // The ads shown over the dashboard and the map (AdsLoader keeps them and their pictures)
        new AdsLoader(this).loadDatas();
        // The receivers are registered before the dashboard is committed, so a broadcast in that
        // gap finds no dashboard and is skipped by pendingReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(NPConstants.NOTIFICATION_ACTION));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter(NPConstants.PUSH_INTENT_FILTER));
        LocalBroadcastManager.getInstance(this).registerReceiver(pendingReceiver, new IntentFilter(NPConstants.PUBLISHING_INTENT_FILTER));
        // Connectivity changes come as a system broadcast, so pendingReceiver is registered a
        // second time with the context itself; onDestroy removes both registrations.
        registerReceiver(pendingReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // On recreation the fragment manager restores the back stack with its dashboard. Adding it
        // again would put a second dashboard entry on the stack.
        if (savedInstanceState == null) {
            showDashboard(getIntent());
        }
    }

    /**
     * Whether the app runs in the background, for the route recording's pace (RouteTracingService).
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Set to false on every resume and to true on every pause, so the flag follows whether
        // this screen is in front.
        PreferenceUtils.saveBoolean(PreferenceUtils.RUNNING_INBACKGROUND, false, this);
    }

    @Override
    protected void onPause() {
        // Written before super.onPause, so the flag is already true by the time the pause
        // completes.
        PreferenceUtils.saveBoolean(PreferenceUtils.RUNNING_INBACKGROUND, true, this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pendingReceiver);
        // Matches the context registration made for CONNECTIVITY_ACTION. The local one just above
        // does not cover it.
        unregisterReceiver(pendingReceiver);
        // Null when the socket could not be created in onCreate.
        if (mSocket != null) {
            mSocket.disconnect();
        }
        super.onDestroy();
    }

    /**
     * The drawer closes first; then the screen shown takes the back key (a step back inside it,
     * or leaving it); on the dashboard the app is left.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
            return;
        }
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // With one entry or fewer only the dashboard is left. Popping it would leave the content
        // frame empty, so the activity finishes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else if (current instanceof BaseFragment) {
            ((BaseFragment) current).onBackPress();
        } else {
            // Reached only for a screen that is not a BaseFragment; the default handling pops the
            // top back stack entry.
            super.onBackPressed();
        }
    }

    /**
     * The home dashboard, first entry of the back stack, with the extras of a tapped push
     * (Splash, FCMMessagingService): it opens the screen they name. A tap while the main screen
     * is open starts it again (FLAG_ACTIVITY_CLEAR_TOP).
     */
    private void showDashboard(Intent intent) {
        // With no "type" extra, notification stays null and the dashboard opens as on a normal
        // start. A push without "notificationID" gets the id 0.
        String type = intent.getStringExtra("type");
        Notifications notification = null;
        if (!TextUtils.isEmpty(type)) {
            notification = new Notifications();
            notification.setId(intent.getIntExtra("notificationID", 0));
            notification.setType(type);
            notification.setPostId(intent.getStringExtra("postId"));
            notification.setContent(intent.getStringExtra("content"));
            // the push's "user": the user who confirmed the friendship
            notification.setSenderId(intent.getStringExtra("userInfo"));
        }
        // The back stack name and the tag are both "DashboardFragment". returnToLevel relies on
        // this entry being the first on the stack, and the receivers and backToDashboard find the
        // dashboard by its tag.
        getSupportFragmentManager().beginTransaction().addToBackStack("DashboardFragment").replace(R.id.content_frame,
                DashboardFragment.getInstance(type, intent.getStringExtra("postId"), intent.getStringExtra("liveId"), notification),
                "DashboardFragment").commit();
    }

    /**
     * Opens the screen a notification names (its type, object id and live hunt id) over the
     * dashboard, whose navigateView holds a case for every type.
     */
    public void navigateView(String pushType, String objectId, String liveId, Notifications notification) {
        // The screens over the dashboard are popped before the dashboard opens the notification's
        // screen, so that screen lands at level 1.
        backToDashboard().navigateView(pushType, objectId, liveId, notification);
    }

    /**
     * The dashboard shown again, the screens over it gone.
     */
    private DashboardFragment backToDashboard() {
        returnToDashboard();
        // popBackStack only schedules the pop. Running the pending transactions here puts the
        // dashboard back in the frame before the caller uses it.
        getSupportFragmentManager().executePendingTransactions();
        return (DashboardFragment) getSupportFragmentManager().findFragmentByTag("DashboardFragment");
    }

    /* Side menu */

    public void openDrawer() {
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Opens the screen of a side menu entry of the list over the dashboard (level 1); the bottom bars of the
     * screens (BaseFragment showMur, showMap, showLive) use it too.
     */
    public void selectMenuEntry(int entry) {
        mDrawerLayout.closeDrawers();
        // For every entry but live, the screens over the dashboard are popped first. The new
        // screen therefore lands at level 1, and MENU_DASHBOARD just stops there.
        if (entry != MENU_LIVE)
            returnToDashboard();
        switch (entry) {
            case MENU_DASHBOARD:
                break;
            case MENU_MUR:
                showOverDashboard(new MurFragment(), "MurFragment");
                break;
            case MENU_CARTE:
                showOverDashboard(new MapFragment(), "MapFragment");
                ((NaturapassApplication) getApplicationContext()).setCurrentScreen(NPConstants.FROM_MAP);
                getSupportActionBar().hide();
                break;
            case MENU_LIVE:
                // over the dashboard once a live hunt is chosen
                HMapFragment.showCurrentLive(this);
                break;
            case MENU_NOTIFICATIONS:
                showOverDashboard(new NotificationFragment(), "NotificationFragment");
                break;
            default:
                break;
        }
    }

    /**
     * An entry below the list: the dashboard, shown again, opens its screen (DashboardFragment.onClick).
     */
    private void selectDashboardEntry(View entry) {
        mDrawerLayout.closeDrawers();
        // The tapped View is passed on unchanged, so DashboardFragment.onClick can tell the
        // entries apart by their view ids.
        backToDashboard().onClick(entry);
    }

    /**
     * A menu entry's screen in the content frame, on the back stack under its name.
     */
    private void showOverDashboard(Fragment screen, String name) {
        // The name serves as both the tag and the back stack name, and returnFragmentByName finds
        // the screen by that second one.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, screen, name).addToBackStack(name).commit();
    }

    /**
     * Menu rows; the notifications row shows its unread count.
     */
    private class MenuAdapter extends ArrayAdapter<String> {

        MenuAdapter() {
            // Each row's title goes into R.id.menu_title of main_menu_item, taken from
            // R.array.main_menu.
            super(MainActivity.this, R.layout.main_menu_item, R.id.menu_title, getResources().getStringArray(R.array.main_menu));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            // The count is read from preferences each time a row is drawn, so notifyDataSetChanged
            // is enough to show a new value.
            showCount(row, position == MENU_NOTIFICATIONS ? PreferenceUtils.getInt(PreferenceUtils.NOTIFICATION_COUNT, 0, MainActivity.this) : 0);
            return row;
        }
    }

    private static void showCount(View row, int count) {
        TextView badge = (TextView) row.findViewById(R.id.menu_count);
        badge.setText(String.valueOf(count));
        // A count of 3 shows "3"; a count of 0 or below hides the badge.
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private void showDiscussionCount() {
        // The discussion entry sits below the list rather than in the adapter, so its badge is set
        // directly on chat_layout.
        showCount(findViewById(R.id.chat_layout), PreferenceUtils.getInt(PreferenceUtils.DISCUSSION_NOTIFY_COUNT, 0, this));
    }

    public void refreshNotificationCount(int count) {
        // The count is saved before the list is redrawn, because getView reads it back from
        // preferences.
        PreferenceUtils.saveInt(PreferenceUtils.NOTIFICATION_COUNT, count, this);
        ((ArrayAdapter<?>) mDrawerList.getAdapter()).notifyDataSetChanged();
    }

    public void updateNotificationsConversion(int count) {
        // Saved before showDiscussionCount runs, because that method reads the value back from
        // preferences.
        PreferenceUtils.saveInt(PreferenceUtils.DISCUSSION_NOTIFY_COUNT, count, this);
        showDiscussionCount();
    }

    /* Back stack of the content frame */

    /**
     * Back to the screen added to the back stack under that name; false when there is none.
     */
    public boolean returnFragmentByName(String name) {
        FragmentManager fm = getSupportFragmentManager();
        // The loop only checks that some entry has the name. popBackStack with flag 0 then pops
        // everything above the most recent entry with that name and keeps that entry. The pop is
        // scheduled rather than done at once.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            if (name.equals(fm.getBackStackEntryAt(i).getName())) {
                fm.popBackStack(name, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the first level entries of the back stack and pops the others; the dashboard (entry 0)
     * always stays.
     */
    public void returnToLevel(int level) {
        FragmentManager fm = getSupportFragmentManager();
        // The level is raised to at least 1 so the dashboard at index 0 is never popped. For
        // example, with [dashboard, mur, detail] and level 1, entry 1 and everything above it are
        // popped, leaving the dashboard. Level 0 acts as 1.
        level = Math.max(level, 1);
        // When the stack holds no more than level entries, nothing sits above that level and
        // nothing is popped.
        if (fm.getBackStackEntryCount() > level) {
            fm.popBackStack(fm.getBackStackEntryAt(level).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void returnToDashboard() {
        returnToLevel(1);
    }

    /**
     * A screen shown again once those over it left (the dashboard's back stack listener): it
     * refreshes as when it resumes. One replaced by them has just resumed; one they were added
     * over stayed resumed and resumes again here.
     */
    public void updateFragment(Fragment fragment) {
        // A screen that lifecycle callbacks just resumed already refreshed itself. Calling
        // onResume only for other screens keeps the refresh from running twice.
        if (fragment != lastResumed)
            fragment.onResume();
    }

    /* Tool bar and window */

    public void setToolbarColorTitle(int color, int title) {
        // color and title are resource ids; color is resolved through ContextCompat into a
        // ColorDrawable for the bar.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, color)));
        getSupportActionBar().setTitle(title);
    }

    /**
     * The annotation only tells lint that this call needs API level 11 or above.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void invalidOptionMenuBaseTargetSDK() {
        invalidateOptionsMenu();
    }

    public void setSoftInputMode(int mode) {
        getWindow().setSoftInputMode(mode);
    }

    /* Shared state */

    public Socket getSocketIO() {
        // Null when the socket could not be created in onCreate.
        return mSocket;
    }

    /**
     * A place picked on a map, for the screen that opens next; null once used.
     */
    public LatLng getTargetLocation() {
        return targetLocation;
    }

    public void setTargetLocation(LatLng targetLocation) {
        this.targetLocation = targetLocation;
    }

    /**
     * A favourite address chosen for the next map shown; "" once used.
     */
    public void setFavoriteAddress(String lat, String lng) {
        mFavoriteLat = lat;
        mFavoriteLng = lng;
    }

    public String getmFavoriteLat() {
        return mFavoriteLat;
    }

    public String getmFavoriteLng() {
        return mFavoriteLng;
    }

    /**
     * Signs out: the session is cleared and the sign-in screen replaces this one. Background
     * tasks call it too.
     */
    public void deConnect() {
        // The stored session id is cleared before the sign-in screen starts.
        PreferenceManager.setSessionID(null, this);
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity of the task, so back on the
        // sign-in screen cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
