/*
 * Shows one live hunt on a map. onViewCreated first resolves the hunt through parseArguments and
 * parseObject, then requests the map, joins the socket discussion and checks for a stopped
 * recording. Each time onMapReady or onResume calls loadLive, the map is cleared and the meeting
 * marker redrawn, then two background tasks add report markers and message lines (onCompleted) and
 * member markers. The map, the adapter and mSocket are shared between UI callbacks and these
 * results, so every result handler returns early once the fragment is detached or its map is gone.
 * onPause unhooks the message listener and onResume joins again.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.Discussion;
import fr.elnobex.naturapass.bean.LiveRecording;
import fr.elnobex.naturapass.bean.MapItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.GetLiveFil;
import fr.elnobex.naturapass.common.task.LiveGetObject;
import fr.elnobex.naturapass.database.RecordingDB;
import fr.elnobex.naturapass.dialogs.ListLiveAgendaDialog;
import fr.elnobex.naturapass.dialogs.SelectRecordDialog;
import fr.elnobex.naturapass.dialogs.SettingsDialogFragment;
import fr.elnobex.naturapass.dialogs.StatisticDialog;
import fr.elnobex.naturapass.dialogs.SummaryNaturaLiveDialog;
import fr.elnobex.naturapass.fragments.chasses.AgendaNotificationFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMembersManagement;
import fr.elnobex.naturapass.fragments.chasses.ChasseNonAdminInfoFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseSettings;
import fr.elnobex.naturapass.fragments.chasses.ChassseInfoFragment;
import fr.elnobex.naturapass.fragments.chasses.DeleteLoungeMapActionAsyncTask;
import fr.elnobex.naturapass.fragments.chasses.EditChasseMainFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.elnobex.naturapass.services.RouteTracingService;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The map of a live hunt: the members' positions and the live's reports as markers, the latest
 * messages of its discussion under the map, and the ways to report, to the route recording and to
 * the live's options. Its tabs lead to the live's wall and discussion.
 */
public class HMapFragment extends HMapBaseFragment implements OnMapReadyCallback, LiveGetObject {

    /**
     * One row per message, as "name : content", filled both by onCompleted and by the socket
     * listener.
     */
    ListView listView;
    ArrayAdapter<String> adapter;

    private View rootView;
    /**
     * Null until onMapReady and again after onDestroyView; every drawing path tests it.
     */
    private GoogleMap map;
    /**
     * Set once the hunt is known. It picks the members screen and is passed to the settings dialog
     * and to the live screens; before the hunt loads it is false.
     */
    private boolean isAdmin = false;
    /**
     * Non-null only while onNewMessage is registered; joinLiveDiscussion uses it as a guard, so
     * the listener is never added twice.
     */
    private Socket mSocket;

    /**
     * The live hunt, or only its id when the hunt is to be fetched.
     */
    public static HMapFragment getInstance(MesLounges lounge, int loungeId) {
        Bundle args = new Bundle();
        args.putParcelable("chasseObject", lounge);
        args.putInt("chasseID", loungeId);
        HMapFragment fragment = new HMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The map opens on the meeting place.
     */
    public static HMapFragment getInstance(MesLounges lounge, int loungeId, double meetingLat, double meetingLon) {
        HMapFragment fragment = getInstance(lounge, loungeId);
        // The presence of "meetingLat" is what onMapReady and loadLive test. Without this
        // overload, no meeting marker is drawn and the camera never jumps to the meeting place.
        fragment.getArguments().putDouble("meetingLat", meetingLat);
        fragment.getArguments().putDouble("meetingLon", meetingLon);
        return fragment;
    }

    /**
     * The side menu's live entry: the live hunts under way; one opens its map, several are listed
     * to choose from.
     */
    public static void showCurrentLive(final MainActivity activity) {
        new AsyncTask<Void, Void, ArrayList<MesLounges>>() {
            @Override
            protected ArrayList<MesLounges> doInBackground(Void... params) {
                try {
                    // Any status other than 200, or any exception, yields an empty list, so the
                    // user sees the "no live" alert rather than an error.
                    WebResponse response = BaseWebService.getInstance().get("v2/hunt/live");
                    if (response.code == 200)
                        return DataParseUtils.getLiveAgendas(response.content);
                } catch (Exception e) {
                    Logger.e(HMapFragment.class.getName(), "", e);
                }
                return new ArrayList<MesLounges>();
            }

            @Override
            protected void onPostExecute(ArrayList<MesLounges> lives) {
                // With one live, its map opens directly. With several, the dialog's choice calls
                // open. With none, including a failed request, the alert shows.
                if (lives.size() == 1) {
                    open(activity, lives.get(0));
                } else if (lives.size() > 1) {
                    new ListLiveAgendaDialog(activity, lives, lounge -> open(activity, lounge)).show();
                } else {
                    CommonMethods.showAlert(activity, activity.getString(R.string.live_no_live));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void open(MainActivity activity, MesLounges lounge) {
        activity.returnToDashboard();
        ((NaturapassApplication) activity.getApplicationContext()).setCurrentScreen(NPConstants.FROM_MAP_LIVE);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        // On the back stack, so back leaves the map for the screen that was there before.
        ft.addToBackStack("HMapFragment");
        ft.replace(R.id.content_frame, getInstance(lounge, lounge.getLoungeId()), "HMapFragment").commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.live_map_fragment, container, false);
        listView = (ListView) rootView.findViewById(R.id.lst_live_messages);
        // A fresh ArrayList backs the adapter so that clear and add work later; a fixed-size list
        // would make them throw.
        adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        // A tap on any row opens the full discussion, whichever message it is.
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> callLiveDiscussionFragment());

        rootView.findViewById(R.id.btn_live_report).setOnClickListener(v -> {
            // Taps before the map is ready are ignored.
            if (map == null) {
                return;
            }
            // The report is placed at the map's centre, not at the user's position.
            LatLng target = map.getCameraPosition().target;
            addNewPublicationOnMap(target.latitude, target.longitude, NPConstants.FROM_MAP_LIVE);
            PreferenceUtils.saveString("publication_hunt_ids", String.valueOf(loungeID), mActivity);
        });
        rootView.findViewById(R.id.btn_live_statistic).setOnClickListener(v -> showStatistic());
        rootView.findViewById(R.id.btn_live_settings).setOnClickListener(v ->
                new SettingsDialogFragment(mActivity, R.style.CustomDialog, this, 109, isAdmin).show());

        setupMenuBarHMap(rootView, LIVE_MAP);
        mActivity.getSupportActionBar().hide();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        parseArguments(0, new GetObjectListener() {
            @Override
            public void onCompleted(String json) {
                // A non-null json means the hunt came as text and is parsed into loungeObject
                // here.
                if (json != null) {
                    parseObject(0, json);
                }
                // If the hunt is still unknown, the map, the discussion and the recording prompt
                // all stay off.
                if (loungeObject == null) {
                    return;
                }
                // The id is taken from the object itself, so later requests and the recording use
                // the hunt's own id.
                loungeID = loungeObject.getLoungeId();
                // A subscriber access of 3 counts as admin here.
                isAdmin = loungeObject.getSubscriberAccess() == 3;
                setupHeaderView(rootView, loungeObject);
                ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.liveMapFragment)).getMapAsync(HMapFragment.this);
                joinLiveDiscussion();
                askForStoppedRecording();
            }

            @Override
            public void onFailed(String message) {
                showToast(message);
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // show_rdv works as a one-shot flag: it is cleared at once, so the camera jumps to the
        // meeting place at zoom 15 only for the first map after the flag was set.
        if (getArguments().containsKey("meetingLat") && PreferenceUtils.getBoolean("show_rdv", false, mActivity)) {
            PreferenceUtils.saveBoolean("show_rdv", false, mActivity);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(meetingPlace(), 15));
        }
        loadLive();
    }

    private LatLng meetingPlace() {
        return new LatLng(getArguments().getDouble("meetingLat"), getArguments().getDouble("meetingLon"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the view has just been created and map is still null, so onMapReady
        // does the first load instead.
        if (map != null) {
            loadLive();
        }
        // On the first resume loungeObject may not be known yet, so this returns early and the
        // join from onViewCreated's callback takes over.
        joinLiveDiscussion();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSocket != null) {
            // The same listener instance must be passed to off. The socket belongs to the activity
            // and is not closed here; clearing mSocket lets the next onResume register again.
            mSocket.off("npevent-lounge:message", onNewMessage);
            mSocket = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With map null, tasks finishing after the view is gone stop drawing.
        map = null;
    }

    /**
     * The meeting place, the reports and messages of the live (GetLiveFil, then onCompleted), and
     * its members.
     */
    private void loadLive() {
        // clear removes every marker, including members' ones, so each reload redraws from an
        // empty map and markers are not duplicated.
        map.clear();
        if (getArguments().containsKey("meetingLat")) {
            map.addMarker(new MarkerOptions().position(meetingPlace()).title(loungeObject.getMeetingAddress()));
        }
        // GetLiveFil reports back through onCompleted, since this fragment is its LiveGetObject.
        new GetLiveFil(true, this, mActivity, 0, String.valueOf(loungeID)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Both tasks run in parallel on the thread pool, so report and member markers appear in
        // whichever order the tasks finish.
        new GetMembersInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCompleted(List<MapItem> items) {
        if (!isAdded() || map == null) {
            return;
        }
        // The list is rebuilt from the fetched items, so socket messages added since the last load
        // are replaced.
        adapter.clear();
        for (MapItem item : items) {
            // Discussion items only feed the list and never get a marker.
            if (item.type == MapItem.TYPE_DISCUSSION) {
                adapter.add(item.userName + " : " + item.content);
                continue;
            }
            Publications pub = item.getPublications();
            // Coordinates arrive as text; an empty value or the literal "null" is skipped, e.g. a
            // lati of "null" gives no marker.
            if (!TextUtils.isEmpty(pub.getLati()) && !pub.getLati().equals("null") && !TextUtils.isEmpty(pub.getLongi()) && !pub.getLongi().equals("null")) {
                map.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(pub.getLati()), Double.parseDouble(pub.getLongi())))
                        .title(item.userName).snippet(pub.getContent()));
            }
        }
        // Posted rather than run now, so it runs on a later pass of the UI thread, after the list
        // has taken in the adapter's changes.
        listView.post(new ScrollToLastItem(this));
    }

    /**
     * The positions members share come with the live's subscribers: {"latitude", "longitude"}.
     */
    private class GetMembersInBackground extends AsyncTask<Void, Void, List<TousLesMembers>> {
        @Override
        protected List<TousLesMembers> doInBackground(Void... params) {
            // Returned empty on any failure, so onPostExecute then draws nothing.
            List<TousLesMembers> members = new ArrayList<TousLesMembers>();
            try {
                WebResponse response = BaseWebService.getInstance().get(getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.subscribers_url));
                if (response.code == 200) {
                    JSONArray subscribers = new JSONObject(response.content).getJSONArray("subscribers");
                    for (int i = 0; i < subscribers.length(); i++) {
                        TousLesMembers member = DataParseUtils.parseTousLesMember(subscribers.getJSONObject(i));
                        // Members with no geolocation text are dropped before reaching the UI
                        // thread.
                        if (member != null && !TextUtils.isEmpty(member.getGeolocation())) {
                            members.add(member);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(HMapFragment.class.getName(), "", e);
            }
            return members;
        }

        @Override
        protected void onPostExecute(List<TousLesMembers> members) {
            // The task may finish after the view was destroyed, so nothing is drawn then.
            if (!isAdded() || map == null) {
                return;
            }
            for (TousLesMembers member : members) {
                try {
                    // The geolocation text is parsed as JSON; missing keys or bad text throw and
                    // skip only that member.
                    JSONObject position = new JSONObject(member.getGeolocation());
                    map.addMarker(new MarkerOptions().position(new LatLng(position.getDouble("latitude"), position.getDouble("longitude")))
                            .title(member.getUserFullName()));
                } catch (Exception e) {
                    // a member who shares no position
                }
            }
        }
    }

    /* The live discussion's new messages, through the chat server */

    private final Emitter.Listener onNewMessage = args -> mActivity.runOnUiThread(() -> {
        // Socket events arrive off the UI thread, so the work is moved onto it. args[0] is taken
        // to be the message's JSON object.
        Discussion discussion = DataParseUtils.parseLoungeMessage((JSONObject) args[0]);
        // A message can still arrive after the fragment is detached and before onPause unhooks the
        // listener.
        if (discussion != null && isAdded()) {
            adapter.add(discussion.getOwnerFullName() + " : " + discussion.getContent());
            listView.post(new ScrollToLastItem(this));
        }
    });

    private void joinLiveDiscussion() {
        // Nothing is done if already joined, if the hunt is unknown, or if it has no tag.
        if (mSocket != null || loungeObject == null || TextUtils.isEmpty(loungeObject.getLoungeTag())) {
            return;
        }
        mSocket = mActivity.getSocketIO();
        if (mSocket != null) {
            // The listener is registered before the join is emitted, so messages sent right after
            // joining are not missed.
            mSocket.on("npevent-lounge:message", onNewMessage);
            mSocket.emit("npevent-lounge:join", loungeObject.getLoungeTag());
        }
    }

    /* Route recording */

    private LiveRecording getRecording() {
        // A recording is looked up by both the current user's id and the live's id.
        return RecordingDB.getInstance().getRecordingById(PreferenceManager.getIntegerUserId(mActivity), loungeID);
    }

    /**
     * A stopped recording of this live can be taken up again (or dropped) when its map opens.
     */
    private void askForStoppedRecording() {
        LiveRecording recording = getRecording();
        // Only a stopped recording prompts; a recording under way or no recording at all shows
        // nothing.
        if (recording != null && recording.status == RecordingDB.STOPED) {
            new SelectRecordDialog(mActivity, recording.status, recording.id, (status, newStatus) -> {
                // Only a choice of RECORDING starts the service; any other choice does nothing
                // here.
                if (newStatus == RecordingDB.RECORDING) {
                    startRouteTracing();
                }
            }).show();
        }
    }

    private void showStatistic() {
        LiveRecording recording = getRecording();
        // With no recording, STOPED is passed, so the dialog treats the live as not being
        // recorded.
        new StatisticDialog(mActivity, recording != null ? recording.status : RecordingDB.STOPED, loungeID, (status, newStatus) -> {
            // The service starts only on the change from STOPED to RECORDING.
            if (status == RecordingDB.STOPED && newStatus == RecordingDB.RECORDING) {
                startRouteTracing();
            }
        }).show();
    }

    /**
     * The service records the route from now to the end of the live.
     */
    private void startRouteTracing() {
        Intent intent = new Intent(mActivity, RouteTracingService.class);
        intent.putExtra(RouteTracingService.AGENDA_ID_KEY, loungeID);
        intent.putExtra(RouteTracingService.USER_ID_KEY, PreferenceManager.getIntegerUserId(mActivity));
        // Start and end times are in milliseconds.
        intent.putExtra(RouteTracingService.START_TIME_KEY, System.currentTimeMillis());
        // The end is the live's end date, parsed with this pattern including its time-zone offset.
        intent.putExtra(RouteTracingService.END_TIME_KEY, DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", loungeObject.getEndDate()));
        mActivity.startService(intent);
    }

    /* Tabs */

    @Override
    protected void callLiveMurFragment() {
        showLiveScreen(new LiveMurFragment(), "LiveMurFragment");
    }

    @Override
    protected void callLiveDiscussionFragment() {
        showLiveScreen(new HMapDiscussionFragment(), "HMapDiscussionFragment");
    }

    /**
     * A screen of the live over its map, with the live as the hunt screens take it.
     */
    private void showLiveScreen(Fragment fragment, String tag) {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putParcelable("chasseObject", loungeObject);
        // isAdmin is copied as it stands now; the screen does not see later changes.
        args.putBoolean("isAdmin", isAdmin);
        args.putString("from", "HMapFragment");
        fragment.setArguments(args);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment, tag);
        // Replacing the content destroys the map's view (onDestroyView clears map); back recreates
        // it, and onViewCreated runs the whole setup again.
        ft.addToBackStack(tag);
        ft.commit();
    }

    /* Options of the live (SettingsDialogFragment) */

    public void showSettings() {
        showLiveScreen(new EditChasseMainFragment(), "EditChasseMainFragment");
    }

    /**
     * The live ends for this user: its route recording stops and its summary shows.
     */
    public void finishLive() {
        // The status is changed by the live's id alone, with no user id.
        RecordingDB.getInstance().updateStatus(loungeID, RecordingDB.STOPED);
        SummaryNaturaLiveDialog.Companion.newInstance(loungeObject).show(mActivity.getSupportFragmentManager().beginTransaction(), "dialog");
    }

    public void viewMembers() {
        // Admins get the members' management screen, and the others get the read-only info screen.
        if (isAdmin) {
            showLiveScreen(new ChasseMembersManagement(), "ChasseMembersManagement");
        } else {
            showLiveScreen(new ChasseNonAdminInfoFragment(), "ChasseNonAdminInfoFragment");
        }
    }

    public void showInfos() {
        showLiveScreen(new ChassseInfoFragment(), "ChassseInfoFragment");
    }

    public void settingsLive() {
        showLiveScreen(new ChasseSettings(), "ChasseSettings");
    }

    public void notifLive() {
        showLiveScreen(new AgendaNotificationFragment(), "AgendaNotificationFragment");
    }

    /**
     * This device no longer follows the live's map.
     */
    public void deleteLive() {
        new DeleteLoungeMapActionAsyncTask(mActivity, String.valueOf(loungeID)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The screen is left at once, without waiting for the background task's result.
        onBackPress();
    }
}
