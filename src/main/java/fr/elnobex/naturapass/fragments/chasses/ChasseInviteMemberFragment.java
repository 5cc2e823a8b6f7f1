/*
 * Lets the user search other users by keyword, tick some of them in a list, and add them all to
 * the hunt identified by loungeID in one request, or invite people by e-mail with a message. The
 * search, the multi-invite and the e-mail invite each run as an AsyncTask. Each one calls
 * BaseWebService off the UI thread, handles a 401 by logging in again and retrying, and on a 503
 * closes the activity in favour of MaintenanceActivity. Search results are built in friendsList on
 * the background thread and copied into searchFriendsList in onPostExecute. The adapter shows
 * searchFriendsList, and the invite task sends from it. Whether layout_publier is selected decides
 * whether tapping it sends the invites.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseBaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A step of the hunt-creation flow. It uses loungeID, mActivity, imageLoader, helevita_bold,
 * showProgressDialog, showToast, handleHeaderBotton and setupViews, none of which are declared in
 * this class, so they come from CreateChasseBaseFragment.
 */
public class ChasseInviteMemberFragment extends CreateChasseBaseFragment {

    private ListView friendsListView;

    private ImageView close_icon;

    private FriendsListAdapter listAdapter;

    /**
     * Filled and sorted by GetMembersDoInBackround on its background thread and cleared by
     * doSearchAction; onProgressUpdate also indexes into it, so its order must match the rows the
     * index refers to.
     */
    private ArrayList<FriendsList> friendsList = new ArrayList<FriendsList>();

    /**
     * Backing list of FriendsListAdapter, touched only on the UI thread; the selected flags of its
     * entries are what InviteFriendDoInBackground reads when building the request.
     */
    private ArrayList<FriendsList> searchFriendsList = new ArrayList<FriendsList>();

    private EditText search_editext;

    private InputMethodManager imm;

    private EditText emails_edt, message_edt;

    private DisplayImageOptions avatarOptions;

    private RelativeLayout list_layout;

    private LinearLayout no_data_layout, layout_send;

    private TextView no_data_tv, suivant_tv, nodata_desc_tv, envoyer_tv;

    private RelativeLayout layout_publier;

    /**
     * Written by the global layout listener whenever the layout changes; the close icon reads it
     * so that it only toggles the keyboard when the keyboard is actually open.
     */
    private boolean keyBoard = false;

    private final int SELECT_ALL = -1;

    /**
     * Sent as the search "limit" with offset always 0, so loading more re-fetches the whole list
     * from the top; starts at 10 and grows by 10 per bottom-of-list scroll, e.g. 30 after two such
     * scrolls, and doSearchAction does not reset it.
     */
    private int postLimit = 10;

    private String from = "";

    /**
     * Expected to be a JSON object with a "subscribers" array; parsed into membersList by
     * getMembers on the first search only.
     */
    private String membersJSONString = "";

    /**
     * Current subscribers of the hunt, parsed from the arguments; onProgressUpdate appends newly
     * invited users to it with access 0.
     */
    private ArrayList<TousLesMembers> membersList = new ArrayList<TousLesMembers>();

    /**
     * Ensures the arguments JSON is parsed once, by the first search task, instead of on every
     * search.
     */
    private boolean isLoadedMember = false;

    public ChasseInviteMemberFragment() {

    }

    /**
     * Inflates the layout, builds the avatar image options, reads the arguments and wires every
     * listener; no search runs until the user submits a keyword.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_chasse_invite_member_layout, container, false);
        TextView etapeTitleTv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        TextView etapeDescTv = (TextView) rootView.findViewById(R.id.etape_desc_tv);
        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);
        suivant_tv = (TextView) rootView.findViewById(R.id.suivant_tv);
        nodata_desc_tv = (TextView) rootView.findViewById(R.id.nodata_desc_tv);
        envoyer_tv = (TextView) rootView.findViewById(R.id.envoyer_tv);
        friendsListView = (ListView) rootView.findViewById(R.id.friends_listview);
        search_editext = (EditText) rootView.findViewById(R.id.search_editext);
        emails_edt = (EditText) rootView.findViewById(R.id.emails_edt);
        message_edt = (EditText) rootView.findViewById(R.id.message_edt);

        close_icon = (ImageView) rootView.findViewById(R.id.close_icon);
        ImageView btnSearch = (ImageView) rootView.findViewById(R.id.btn_search);
        list_layout = (RelativeLayout) rootView.findViewById(R.id.listlayout);
        no_data_layout = (LinearLayout) rootView.findViewById(R.id.no_data_layout);
        layout_publier = (RelativeLayout) rootView.findViewById(R.id.layout_continue);
        layout_send = (LinearLayout) rootView.findViewById(R.id.layout_send);

        // Every avatar shows the avatar_circle drawable while loading, for an empty URI and on
        // failure; images are cached in memory and on disk, and RGB_565 uses 2 bytes per pixel
        // instead of the 4 of ARGB_8888.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
                .displayer(new RoundedBitmapDisplayer(90))
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Without arguments loungeID keeps its inherited value and membersJSONString stays "". A
        // missing key yields null, which getMembers treats like empty through TextUtils.isEmpty.
        if (getArguments() != null) {
            // Defaults to 0 when "chasseID" is absent, and then handleHeaderBotton below receives
            // false.
            loungeID = getArguments().getInt("chasseID", 0);
            from = getArguments().getString("from");
            membersJSONString = getArguments().getString("membersJSONString");
        }

        listAdapter = new FriendsListAdapter();
        friendsListView.setAdapter(listAdapter);

        imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);

        // Loading more: reaching the end of the list re-runs the search with a larger limit.
        friendsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Acts only once scrolling stops, when at least 10 results are held and the last
                // row is visible. Only the 10 minimum is checked, not whether the last page was
                // full, so 15 results at limit 20 still trigger a request with limit 30.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (friendsList.size() >= 10) {
                        if (view.getLastVisiblePosition() >= view.getCount() - 1) {
                            if (InternetConnection.isConnected(getActivity())) {
                                postLimit += 10;
                                // Reads the search box as it is now, not the keyword of the
                                // previous search, so text edited without submitting is used for
                                // the next page.
                                String keyword = search_editext.getText().toString().trim();
                                GetMembersDoInBackround getMembersDoInBack = new GetMembersDoInBackround(keyword);
                                getMembersDoInBack.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                CommonMethods.showAlertNoNetwork(getActivity(), false);
                            }
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });
        search_editext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                search_editext.setCursorVisible(true);
                imm.showSoftInput(search_editext, 0);
            }
        });
        // Returns false so the EditText still receives and handles the touch itself after the
        // cursor and keyboard are shown.
        search_editext.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                search_editext.setCursorVisible(true);
                imm.showSoftInput(search_editext, 0);
                return false;
            }
        });

        // Handles the keyboard's search key. Fewer than 4 characters after trimming shows a toast
        // and returns false, so the event is not consumed. For example, " abc " trims to "abc",
        // which has length 3 and is rejected.
        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (search_editext.getText().toString().trim().length() < 4) {
                        Toast.makeText(
                                mActivity,
                                R.string.search_input_min_letter,
                                Toast.LENGTH_SHORT).show();
                        return false;
                    } else {
                        // The keyboard is open while typing, so toggling it here closes it before
                        // the search starts.
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        doSearchAction();
                    }
                    return true;
                }
                return false;
            }
        });
        // Same 4-character minimum as the keyboard search action, for the search button.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (search_editext.getText().toString().trim().length() < 4) {
                    Toast.makeText(
                            mActivity,
                            R.string.search_input_min_letter,
                            Toast.LENGTH_SHORT).show();
                } else {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    doSearchAction();
                }

            }
        });

        // Resets the search box only; the results already shown stay in the list until the next
        // search.
        close_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search_editext.getText().clear();
                close_icon.setVisibility(View.GONE);
                // The layout listener's flag keeps this toggle from opening a keyboard that is
                // already closed.
                if (keyBoard) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                search_editext.setCursorVisible(false);
            }
        });

        final RelativeLayout myLayout = (RelativeLayout) rootView.findViewById(R.id.myLayout);
        myLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // the keyboard is taken as shown when it covers more than a third of the screen
                        int heightDiff = myLayout.getRootView().getHeight() - myLayout.getHeight();
                        // With a root height of 1920 and a layout height of 1100, the difference
                        // of 820 exceeds 640, so the keyboard counts as shown.
                        if (heightDiff > myLayout.getRootView().getHeight() / 3) {
                            keyBoard = true;
                        } else {
                            keyBoard = false;
                        }
                    }
                });

        // Starts inactive, so tapping continue does nothing until a search returns rows or a row
        // is toggled.
        layout_publier.setSelected(false);

        layout_publier.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the whole displayed list; the task itself keeps only the ticked rows, and
                // it goes back without a request when none is ticked.
                if (layout_publier.isSelected()) {
                    if (InternetConnection.isConnected(getActivity())) {
                        InviteFriendDoInBackground inviteFriendDoInBackground = new InviteFriendDoInBackground(
                                searchFriendsList);
                        inviteFriendDoInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CommonMethods.showToastNoNetwork(mActivity);
                    }
                }
            }
        });

        layout_send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                executeInviteByEmail();
            }
        });

        // Header buttons depend on whether a hunt id above 0 was supplied.
        handleHeaderBotton(rootView, loungeID > 0);
        setupViews(rootView, true);

        etapeTitleTv.setTypeface(helevita_bold);
        suivant_tv.setTypeface(helevita_bold);
        envoyer_tv.setTypeface(helevita_bold);

        return rootView;
    }

    /**
     * Runs on the search task's background thread. It clears the list first, so a parse error
     * partway leaves only the members read before the failure; the exception is printed and not
     * rethrown.
     */
    private void getMembers() {
        membersList.clear();
        if (!TextUtils.isEmpty(membersJSONString)) {
            try {
                JSONObject jsonobj = new JSONObject(membersJSONString);
                JSONArray jsonsmembers = jsonobj.getJSONArray("subscribers");
                for (int i = 0; i < jsonsmembers.length(); i++) {
                    // Entries that DataParseUtils returns as null are skipped rather than added.
                    TousLesMembers member = DataParseUtils.parseTousLesGroupMember(jsonsmembers.getJSONObject(i));
                    if (member != null) {
                        membersList.add(member);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true on the first subscriber whose user id equals the friend's id ignoring case, and
     * as a side effect marks that friend selected; otherwise returns false and leaves the friend
     * untouched.
     */
    private boolean checkIfAlreadyMember(FriendsList friend) {
        for (int i = 0; i < membersList.size(); i++) {
            if (membersList.get(i).getUserId().equalsIgnoreCase(friend.getId())) {
                friend.setSelected(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Clears both lists and refreshes the adapter before the request, so old rows vanish while the
     * new search is in flight. An empty keyword resets the search box to its idle state instead of
     * calling the service.
     */
    private void doSearchAction() {
        String keyword = search_editext.getText().toString().trim();
        searchFriendsList.clear();
        friendsList.clear();
        listAdapter.notifyDataSetChanged();
        if (keyword.length() >= 1) {
            close_icon.setVisibility(View.VISIBLE);
            if (InternetConnection.isConnected(getActivity())) {
                GetMembersDoInBackround getMembersDoInBack = new GetMembersDoInBackround(keyword);
                getMembersDoInBack.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                CommonMethods.showAlertNoNetwork(getActivity(), false);
            }
        } else {
            search_editext.getText().clear();
            close_icon.setVisibility(View.GONE);
            search_editext.setCursorVisible(false);
        }
    }

    /**
     * Both the e-mail field and the message must hold non-blank text; the e-mail field's trimmed
     * text is sent as the "to" value.
     */
    private void executeInviteByEmail() {
        if (emails_edt.getText().toString().trim().length() == 0
                || message_edt.getText().toString().trim().length() == 0) {
            CommonMethods.showAlertMessage(getActivity(), R.string.app_name, R.string.enter_all_fields, false);
            return;
        }
        if (InternetConnection.isConnected(getActivity())) {
            InviteToGroupByMailDoInBackround asycInviteToGroupByMailDoInBackround = new InviteToGroupByMailDoInBackround();
            asycInviteToGroupByMailDoInBackround.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            CommonMethods.showAlertNoNetwork(getActivity(), false);
        }
    }

    /**
     * Posts the e-mail invitation for this hunt; the background step sends it and handles errors,
     * and the post step only reports success.
     */
    private class InviteToGroupByMailDoInBackround extends AsyncTask<Void, Void, Void> {
        WebResponse response = new WebResponse();
        WebResponse loginResponse;
        JSONObject jsonObj;

        @Override
        protected void onPreExecute() {
            // A fresh response per run; runPostExecute switches on its code.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                getWebserviceDetails();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment is no longer attached, both the result handling and the hiding of
            // the progress dialog are skipped.
            if (!isAdded()) {
                return;
            }
            runPostExecute();
            showProgressDialog(false);
        }

        public void getWebserviceDetails() {
            // getString needs the fragment attached, and this runs on a background thread where
            // the fragment may have been detached meanwhile.
            if (!isAdded()) {
                return;
            }
            try {
                // For loungeID 42 this is lounges_url + "/42/" + invites_url + "/" +
                // lounge_invite_mail_url.
                String invite_url = getString(R.string.lounges_url)
                        + "/"
                        + loungeID
                        + "/"
                        + getString(R.string.invites_url)
                        + "/"
                        + getString(R.string.lounge_invite_mail_url);
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("to", emails_edt.getText().toString().trim());
                jsonBody.put("body", message_edt.getText().toString().trim());

                try {
                    response = BaseWebService.getInstance().post(invite_url, jsonBody.toString());
                    // 200 is left to runPostExecute; 503 finishes the activity and starts
                    // MaintenanceActivity in a cleared task; 401 tries to restore the session; any
                    // other code shows the server content as a toast.
                    switch (response.code) {
                        case 200:
                            break;
                        case 503:
                            mActivity.finish();
                            Intent i = new Intent(mActivity, MaintenanceActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            break;
                        // Without a saved login the session id is dropped and deConnect runs on
                        // the UI thread, since this code runs in the background.
                        case 401:
                            /* refresh the session */
                            if (!PreferenceManager.isSaveLogin(getActivity())) {
                                PreferenceManager.setSessionID(null, getActivity());
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mActivity.deConnect();

                                    }
                                });
                            } else {
                                // Logs in again with the same method used originally, Facebook or
                                // e-mail and password, with no session attached to the request.
                                if (PreferenceManager.isFBLogin(mActivity)) {
                                    String session_url = getString(R.string.getUserFacebookLoginAction_url)
                                            + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                            + getString(R.string.android) + "&identifier="
                                            + PreferenceManager.getDeviceToken(mActivity)
                                            + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                    loginResponse = BaseWebService.getInstance().getWithoutSession(session_url);
                                } else {
                                    // Only the e-mail is URL-encoded; the other values are
                                    // appended to the query as they are stored.
                                    String session_url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                            + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                            + getString(R.string.android) + "&identifier="
                                            + PreferenceManager.getDeviceToken(mActivity)
                                            + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                    loginResponse = BaseWebService.getInstance().getWithoutSession(session_url);
                                }

                                // A successful re-login stores the new profile and calls this
                                // method again, which overwrites response with the retried
                                // request's result. 401, 403 and 404 end the session, and 503 goes
                                // to maintenance.
                                switch (loginResponse.code) {
                                    case 200:
                                        if (!TextUtils.isEmpty(loginResponse.content)) {
                                            DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                            getWebserviceDetails(); // retry with the refreshed session
                                        }
                                        break;
                                    case 401:
                                    case 404:
                                    case 403:
                                        PreferenceManager.setSessionID(null, mActivity);
                                        mActivity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                mActivity.deConnect();
                                            }
                                        });
                                        break;
                                    case 503:
                                        mActivity.finish();
                                        Intent i1 = new Intent(mActivity, MaintenanceActivity.class);
                                        i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(i1);
                                        break;
                                    default:
                                        showToast(loginResponse.content);
                                }
                            }
                            break;
                        default:
                            showToast(response.content);
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Only a 200 whose JSON has "success": true shows the confirmation; other codes were
         * already reported in the background step.
         */
        public void runPostExecute() {
            try {
                switch (response.code) {
                    case 200:
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("success")) {
                            boolean value = jsonObj.getBoolean("success");
                            if (value)
                                CommonMethods.showAlertMessage(getActivity(), R.string.app_name, R.string.invitation_bravo, true);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Inviting Friend in async task class */
    public class InviteFriendDoInBackground extends AsyncTask<Void, Integer, Void> {

        /**
         * Starts with code DO_NOTHING so showDetails can tell that no request was made.
         */
        WebResponse response = new WebResponse();

        WebResponse loginResponse;

        JSONObject jsonobj;

        /**
         * -100 is a sentinel outside the HTTP code range, left in response.code when no row was
         * ticked or building the request failed.
         */
        private final int DO_NOTHING = -100;

        /**
         * Number of ticked rows, used to choose the singular or plural confirmation text.
         */
        int sentNum = 0;

        JSONObject jsonObj;

        /**
         * Holds the list passed in, which for the continue button is the fragment's
         * searchFriendsList itself, so it reads the live selected flags.
         */
        ArrayList<FriendsList> friends = new ArrayList<FriendsList>();

        public InviteFriendDoInBackground(ArrayList<FriendsList> friendsList2) {
            this.friends = friendsList2;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            // Preset here so a return before the request leaves DO_NOTHING in place.
            response.code = DO_NOTHING;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                getWebserviceDetails();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            showDetails();
            showProgressDialog(false);
        }

        /**
         * Expects values[0] to be an index into friendsList. It marks that friend selected,
         * records them as a member with access 0 and refreshes the list; a bad index is caught and
         * printed.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            try {
                friendsList.get(values[0]).setSelected(true);
                TousLesMembers member = new TousLesMembers();
                member.setUserId(friendsList.get(values[0]).getId());
                member.setAccess(0);
                membersList.add(member);
                listAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds {"lounge":{"subscribers":[ids]}} from ticked rows. For example, ticked ids "12"
         * and "57" give [12,57] and sentNum 2. Ids are sent as integers, so a non-numeric id
         * throws, the outer catch prints it and the code stays DO_NOTHING.
         */
        public void getWebserviceDetails() {
            try {
                JSONObject jsonobj = new JSONObject();
                JSONObject lounge = new JSONObject();
                JSONArray usersarray = new JSONArray();
                for (int i = 0; i < friends.size(); i++) {
                    if (friends.get(i).isSelected() == true) {
                        usersarray.put(Integer.valueOf(friends.get(i).getId()));
                        sentNum += 1;
                    }
                }
                // Nothing ticked: no request is sent and response keeps DO_NOTHING.
                if (usersarray.length() <= 0)
                    return;

                lounge.put("subscribers", usersarray);
                jsonobj.put("lounge", lounge);

                try {
                    // lounges_url/loungeID/join_url/multiples, e.g. with loungeID 42: lounges_url
                    // + "/42/" + join_url + "/multiples".
                    String invite_url = getString(R.string.lounges_url)
                            + "/"
                            + loungeID
                            + "/"
                            + getString(R.string.join_url)
                            + "/multiples";
                    response = BaseWebService.getInstance().post(invite_url, jsonobj.toString());
                    // Same status handling as the e-mail task: 503 goes to maintenance, 401
                    // re-logs in and retries, any other non-200 code shows a toast.
                    switch (response.code) {
                        case 200:
                            break;
                        case 503:
                            mActivity.finish();
                            Intent i = new Intent(mActivity, MaintenanceActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            break;
                        case 401:
                            /* refresh the session */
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
                                    String session_url = getString(R.string.getUserFacebookLoginAction_url)
                                            + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                            + getString(R.string.android) + "&identifier="
                                            + PreferenceManager.getDeviceToken(mActivity)
                                            + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                    loginResponse = BaseWebService.getInstance().getWithoutSession(session_url);
                                } else {
                                    String session_url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                            + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                            + getString(R.string.android) + "&identifier="
                                            + PreferenceManager.getDeviceToken(mActivity)
                                            + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                    loginResponse = BaseWebService.getInstance().getWithoutSession(session_url);
                                }

                                switch (loginResponse.code) {
                                    case 200:
                                        if (!TextUtils.isEmpty(loginResponse.content)) {
                                            DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                            getWebserviceDetails(); // retry with the refreshed session
                                        }
                                        break;
                                    case 401:
                                    case 404:
                                    case 403:
                                        PreferenceManager.setSessionID(null, mActivity);
                                        mActivity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                mActivity.deConnect();
                                            }
                                        });
                                        break;
                                    case 503:
                                        mActivity.finish();
                                        Intent i1 = new Intent(mActivity, MaintenanceActivity.class);
                                        i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(i1);
                                        break;
                                    default:
                                        showToast(loginResponse.content);
                                }
                            }
                            break;
                        default:
                            showToast(response.content);
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * On 200 it confirms with a count-aware message and stores the "member_chasse_refresh"
         * preference as true. DO_NOTHING goes back a screen. Other codes show nothing here because
         * the background step already reported them.
         */
        public void showDetails() {
            try {
                switch (response.code) {
                    case 200:
                        String invited_ = getString(R.string.sent_invite, sentNum);
                        // sentNum 1 uses the singular string; any other count is formatted into
                        // sent_invite, e.g. 3 gives that string with 3 filled in.
                        String invitation_done = (sentNum == 1) ? getString(R.string.sent_invite_1_person) : invited_;
                        CommonMethods.showAlertMessage(mActivity, getString(R.string.app_name), invitation_done, true);
                        PreferenceUtils.saveBoolean("member_chasse_refresh", true, mActivity);
                        break;
                    case DO_NOTHING:
                        // nobody was selected, so no request was sent
                        mActivity.onBackPressed();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Caches a row's views in its tag so findViewById runs only when a row is first inflated, not
     * on every bind.
     */
    class ViewHolder {
        ImageView userImage, check_box;

        TextView username_tv;
    }

    /**
     * Shows searchFriendsList; getItem returns the position itself rather than the entry, so
     * callers must index searchFriendsList directly.
     */
    public class FriendsListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public FriendsListAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return searchFriendsList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows. Click listeners are set again on every bind so a recycled row
         * always toggles the friend it currently shows.
         */
        @Override
        public View getView(int postion, View convertView, ViewGroup parent) {
            ViewHolder viewholder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chasse_members_list_item, parent, false);
                viewholder = new ViewHolder();
                viewholder.userImage = (ImageView) convertView.findViewById(R.id.user_profile_image);
                viewholder.username_tv = (TextView) convertView.findViewById(R.id.username_tv);
                viewholder.check_box = (ImageView) convertView.findViewById(R.id.check_box);

                viewholder.username_tv.setTypeface(helevita_bold);

                convertView.setTag(viewholder);
            } else {
                viewholder = (ViewHolder) convertView.getTag();
            }

            final FriendsList friend = searchFriendsList.get(postion);

            viewholder.username_tv.setText(friend.getFullname());

            // Prefixes the service's image base URL to the profile picture path; failures and
            // missing images fall back to the avatar placeholder through avatarOptions.
            final String image_url = BaseWebService.getBaseImageUrl() + friend.getProfilepicture();
            if (image_url.length() != 0 && image_url != null && !image_url.equals("null")) {
                imageLoader.displayImage(image_url, viewholder.userImage, avatarOptions);
            }
            // The tick mark mirrors the friend's selected flag, so after notifyDataSetChanged it
            // follows the model rather than stale view state.
            viewholder.check_box.setSelected(friend.isSelected());

            viewholder.check_box.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    friend.setSelected(!friend.isSelected());
                    // Any toggle activates continue, even unticking the last row; the invite task
                    // then sends only ticked rows, or goes back when none is left.
                    layout_publier.setSelected(true);
                    listAdapter.notifyDataSetChanged();
                }
            });

            // The whole row toggles the same flag as the check box, so both behave identically.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    friend.setSelected(!friend.isSelected());
                    layout_publier.setSelected(true);
                    listAdapter.notifyDataSetChanged();
                }
            });

            return convertView;
        }
    }

    /**
     * Searches users by keyword with the current postLimit, parses and sorts them in the
     * background, then shows them.
     */
    private class GetMembersDoInBackround extends AsyncTask<Void, Void, Void> {

        WebResponse response = new WebResponse();
        WebResponse loginResponse;
        JSONObject jsonObj;
        String keyword = "";

        public GetMembersDoInBackround(String keyword) {
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(final Void... arg0) {
            try {
                // The first search also parses the hunt's current members from the arguments, here
                // on the background thread, before the web request.
                if (isLoadedMember == false) {
                    getMembers();
                    isLoadedMember = true;
                }
                getWebserviceDetails();

            } catch (final Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            runPostExecute();
            showProgressDialog(false);
        }

        public void getWebserviceDetails() {
            if (!isAdded()) {
                return;
            }
            try {
                // With keyword "jean dup" and postLimit 20 the query is
                // ?q=jean+dup&limit=20&offset=0, because URLEncoder encodes a space as "+".
                String url = getString(R.string.users_url)
                        + "/search"
                        + "?q="
                        + URLEncoder.encode(keyword, "UTF-8")
                        + "&limit="
                        + postLimit
                        + "&offset=0";

                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        JSONObject jsonobj = new JSONObject(response.content);
                        // The "users" value is read as a string and parsed again into a JSONArray.
                        JSONArray jsonsfriend = new JSONArray(jsonobj.getString("users"));
                        // Refilled here in the background while the adapter keeps showing
                        // searchFriendsList, which only runPostExecute changes on the UI thread.
                        friendsList.clear();
                        for (int i = 0; i < jsonsfriend.length(); i++) {
                            FriendsList friend = DataParseUtils.parseFriendsList(jsonsfriend.getJSONObject(i));
                            if (friend != null) {
                                friendsList.add(friend);
                            }
                        }
                        if (friendsList.size() > 0) {
                            // Orders by first name then last name, upper-cased in the US locale
                            // and joined without a separator. For example, "Anne Martin" gives
                            // "ANNEMARTIN" and sorts before "anne Roux", which gives "ANNEROUX".
                            Comparator<FriendsList> comparator = new Comparator<FriendsList>() {
                                public int compare(FriendsList left,
                                        FriendsList right) {
                                    return (left.getFirstName().toUpperCase(
                                            Locale.US)
                                            + left.getLastName().toUpperCase(Locale.US)).compareTo(right.getFirstName()
                                            .toUpperCase(Locale.US)
                                            + right.getLastName().toUpperCase(Locale.US));
                                }
                            };
                            Collections.sort(friendsList, comparator);
                        }
                        break;
                    // 1000 is not an HTTP status; it is a code returned by BaseWebService, and its
                    // content is shown as a toast.
                    case 1000:
                        showToast(response.content);
                        break;
                    case 401:
                        /* refresh the session */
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
                                String session_url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(session_url);
                            } else {
                                String session_url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                        + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(session_url);
                            }
                            // Same recovery as the invite tasks: a re-login with content stores
                            // the profile and repeats the search, 401/403/404 end the session, 503
                            // goes to maintenance.
                            switch (loginResponse.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        getWebserviceDetails(); // retry with the refreshed session
                                    }
                                    break;
                                case 401:
                                case 404:
                                case 403:
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                case 503:
                                    mActivity.finish();
                                    Intent i1 = new Intent(mActivity, MaintenanceActivity.class);
                                    i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i1);
                                    break;
                                default:
                                    showToast(loginResponse.content);
                            }
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        Intent i = new Intent(mActivity, MaintenanceActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        break;
                }

            } catch (final Exception e) {
                // Failures are logged; response keeps whatever code it reached, and runPostExecute
                // acts only on 200.
                Logger.e(getClass().getName(), "", e);
            }
        }

        /**
         * Only a 200 updates the screen. Zero results show the no-data layout and deactivate
         * continue. Otherwise the sorted results replace the displayed list and continue becomes
         * active, so the preselected rows can be sent at once.
         */
        public void runPostExecute() {
            try {
                switch (response.code) {
                    case 200:

                        searchFriendsList.clear();
                        searchFriendsList.addAll(friendsList);
                        if (friendsList.size() == 0) {
                            no_data_layout.setVisibility(View.VISIBLE);
                            list_layout.setVisibility(View.GONE);
                            layout_publier.setSelected(false);
                        } else {
                            no_data_layout.setVisibility(View.GONE);
                            list_layout.setVisibility(View.VISIBLE);
                            listAdapter.notifyDataSetChanged();
                            layout_publier.setSelected(true);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
