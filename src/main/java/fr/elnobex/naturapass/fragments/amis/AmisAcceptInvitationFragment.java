/*
 * Lists the friend requests waiting for the user and lets the user accept or refuse each one. One
 * AsyncTask, RequestsInBackground, makes all three server calls: with no request it loads the
 * waiting list, and with a request it confirms or deletes that friendship. On success,
 * onPostExecute changes the shared requests list. showRequests then saves the list's size as the
 * badge count, refreshes the list view and shows or hides the empty message. The other tabs of the
 * friends bar replace this screen and add it to the back stack.
 */
package fr.elnobex.naturapass.fragments.amis;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.FriendRequest;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import java.io.IOException;

/**
 * The friend requests waiting for the user (tab 2 of the friends bar): each one is accepted or
 * refused; the count left is kept for the bar's badge.
 */
public class AmisAcceptInvitationFragment extends AmisBaseFragment {

    /**
     * Backs the adapter. Only onPostExecute changes it, on the main thread, so the list view and
     * the saved badge count always read the same items.
     */
    private final ArrayList<FriendRequest> requests = new ArrayList<>();
    private ArrayAdapter<FriendRequest> adapter;
    private TextView noDataTv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.amis_accept_invitation_fragment, container, false);
        setupMenuBar(view, 2);
        noDataTv = (TextView) view.findViewById(R.id.no_data_tv);
        // Resource id 0 is never inflated by the base adapter, because getView is overridden and
        // inflates amis_request_row itself.
        adapter = new ArrayAdapter<FriendRequest>(mActivity, 0, requests) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null)
                    row = LayoutInflater.from(mActivity).inflate(R.layout.amis_request_row, parent, false);
                final FriendRequest request = getItem(position);
                ((TextView) row.findViewById(R.id.user_name_tv)).setText(request.getUserFullName());
                imageLoader.displayImage(BaseWebService.getBaseImageUrl() + request.getUserProfilePicture(),
                        (ImageView) row.findViewById(R.id.profile_image));
                // Each bind sets new listeners, so a recycled row answers for the request now at
                // its position, not the one it showed before.
                row.findViewById(R.id.accepter_tv).setOnClickListener(v -> answer(request, true));
                row.findViewById(R.id.refuser_tv).setOnClickListener(v -> answer(request, false));
                return row;
            }
        };
        ((ListView) view.findViewById(R.id.friends_listview)).setAdapter(adapter);
        view.findViewById(R.id.btn_discussion).setOnClickListener(v -> showMur());
        view.findViewById(R.id.btn_my_location).setOnClickListener(v -> showLive());
        view.findViewById(R.id.btn_carte).setOnClickListener(v -> showMap());
        setupViews(view, true);
        // Shows the count saved by the last load straight away, before the server answers.
        showRequestCount();
        if (InternetConnection.isConnected(mActivity)) {
            // A null request with false means load the waiting list rather than answer a request.
            new RequestsInBackground(null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setToolbarColorTitle(R.color.amis_actionbar, R.string.dashboard_amis);
    }

    private void answer(FriendRequest request, boolean accept) {
        if (InternetConnection.isConnected(mActivity)) {
            new RequestsInBackground(request, accept).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
        }
    }

    private void showRequests() {
        // Saved before showRequestCount reads it back, so the badge matches the list that is about
        // to be shown.
        PreferenceUtils.saveInt(PreferenceUtils.FRIEND_REQUEST_COUNT, requests.size(), mActivity);
        showRequestCount();
        adapter.notifyDataSetChanged();
        noDataTv.setVisibility(requests.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void open(Fragment fragment, String tag) {
        mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, tag)
                .addToBackStack(null).commit();
    }

    @Override
    protected void callAmisAddFragment() {
        open(new AmisInvitePrepareEmailFragment(), "AmisInvitePrepareEmailFragment");
    }

    @Override
    protected void callSearchAmisFragment() {
        open(new AmisSearchFragment(), "AmisSearchFragment");
    }

    @Override
    protected void callAmisFragment() {
        open(new AmisTagFragment(), "AmisTagFragment");
    }

    /**
     * Without a request: loads the requests waiting; with one: accepts it (the friendship is
     * confirmed) or refuses it (the friendship asked is deleted).
     */
    private class RequestsInBackground extends AsyncTask<Void, Void, WebResponse> {
        private final FriendRequest request;
        private final boolean accept;

        RequestsInBackground(FriendRequest request, boolean accept) {
            this.request = request;
            this.accept = accept;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected WebResponse doInBackground(Void... params) {
            BaseWebService service = BaseWebService.getInstance();
            if (request == null) {
                try {
                    return service.get(getString(R.string.users_url) + "/" + getString(R.string.waiting_url));
                } catch (IOException e) {
                    return new WebResponse();
                }
            }
            // Accepting sends a PUT with no body to the confirm action; refusing sends a DELETE to
            // that user's friendship path under "v2/".
            if (accept)
                return service.put(getString(R.string.users_url) + "/" + request.getUserId() + "/"
                        + getString(R.string.putUserFriendshipConfirmAction_url), null);
            return service.delete("v2/" + getString(R.string.users_url) + "/" + request.getUserId() + "/friendship");
        }

        @Override
        protected void onPostExecute(WebResponse response) {
            // Drops the result when the fragment is no longer attached, before any dialog, view or
            // preference is touched.
            if (!isAdded())
                return;
            showProgressDialog(false);
            if (response.code != 200) {
                showToast(response.content);
                return;
            }
            // An answered request leaves the list whether it was accepted or refused; only an
            // accept also saves update_amis_value as true.
            if (request != null) {
                requests.remove(request);
                if (accept)
                    PreferenceUtils.saveBoolean("update_amis_value", true, mActivity);
            } else {
                try {
                    // The list is cleared only after the JSON object and its users array have
                    // parsed, so a malformed answer keeps the old items. An item that fails
                    // partway through the loop keeps the items added before it.
                    JSONArray users = new JSONObject(response.content).getJSONArray("users");
                    requests.clear();
                    for (int i = 0; i < users.length(); i++) {
                        FriendRequest waiting = DataParseUtils.parseFriendRequest(users.getJSONObject(i));
                        if (waiting != null)
                            requests.add(waiting);
                    }
                } catch (Exception e) {
                    showToast(R.string.common_request_error);
                }
            }
            // Runs in both branches, and also after a parse error, so the badge count is always
            // saved from whatever the list now holds.
            showRequests();
        }
    }
}
