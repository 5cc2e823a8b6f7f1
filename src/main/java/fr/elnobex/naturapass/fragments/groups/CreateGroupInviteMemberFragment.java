/*
 * Invites people into the group or lounge whose id arrives as "objectID", in two ways: searching
 * users and ticking rows in a list, or typing email tokens picked from the device's contacts. A
 * search runs GetMembersDoInBackround, which fills friendsList on a worker thread and sorts it;
 * its post-execute step copies the results into searchFriendsList, which FriendsListAdapter shows
 * and whose selection flags InviteFriendDoInBackground later reads to post user ids. Email tokens
 * live in completionView, and the token callbacks keep each Person's selected flag and layout_send
 * in step. Every network task handles a 401 the same way: if a login is saved it logs in again,
 * stores the profile and reruns its own request method.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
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
import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.Person;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ContactsCompletionView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateGroupInviteMemberFragment extends CreateGroupBaseFragment implements TokenCompleteTextView.TokenListener {
    /**
     * The search text. Both the keyboard search action and the search button require at least four
     * characters after trimming before any request is made.
     */
    private EditText search_editext;
    private EditText message_edt;
    private ImageView close_icon;
    /**
     * layout_publier's selected state is the enable flag for the invite button: its click handler
     * does nothing unless it is selected.
     */
    private RelativeLayout list_layout, layout_publier;
    /**
     * Selected only while completionView holds at least one email token; updateTokenConfirmation
     * keeps it in step.
     */
    private LinearLayout no_data_layout, layout_send;
    private ListView friendsListView;
    /**
     * Raw results of the last search, filled and sorted on the worker thread. Only runPostExecute
     * copies them into searchFriendsList, so the adapter never sees a half-built list.
     */
    private ArrayList<FriendsList> friendsList = new ArrayList<>();
    /**
     * Rows the adapter displays, and also the list whose selected flags decide which ids
     * InviteFriendDoInBackground posts. doSearchAction empties it before each new search.
     */
    private ArrayList<FriendsList> searchFriendsList = new ArrayList<>();
    private FriendsListAdapter listAdapter;
    private InputMethodManager imm;
    /**
     * Written by the global layout listener on every layout pass; the close icon reads it so that
     * it only toggles the keyboard when the keyboard is judged to be open.
     */
    private boolean keyBoard = false;
    /**
     * Sent as the limit query parameter with offset 0, so a search only ever asks for the first 10
     * matches.
     */
    private int postLimit = 10;
    /**
     * Compared ignoring case with "SalonDiscussionFragment"; a match changes the step description
     * and sends mail invites to the lounges endpoint instead of the groups one. It can be null if
     * the argument is absent, hence the null checks.
     */
    private String from = "";
    private TextView envoyer_tv;

    /**
     * JSON passed in the arguments, expected to hold a "subscribers" array that getMembers parses
     * into membersList.
     */
    private String membersJSONString = "";
    private ArrayList<TousLesMembers> membersList = new ArrayList<>();
    /**
     * Makes the first search parse membersJSONString once; later searches reuse membersList.
     */
    private boolean isLoadedMember = false;

    private ContactsCompletionView completionView;
    /**
     * Contacts loaded by getNameEmailDetails; the suggestion adapter wraps this list.
     */
    private ArrayList<Person> emaiList = new ArrayList<>();
    private ArrayAdapter<Person> adapter;
    /**
     * Set to this fragment in onCreateView and handed to completionView when the contacts adapter
     * is installed.
     */
    private TokenCompleteTextView.TokenListener listener;

    private DisplayImageOptions avatarOptions;

    /**
     * Inflates the step layout, reads the arguments, builds the avatar options and wires every
     * listener. The result adapter is created here, before any search can call
     * notifyDataSetChanged on it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_group_invite_member_layout, container, false);

        TextView title = (TextView) view.findViewById(R.id.etape_title_tv);
        TextView desc = (TextView) view.findViewById(R.id.etape_desc_tv);
        envoyer_tv = (TextView) view.findViewById(R.id.envoyer_tv);
        friendsListView = (ListView) view.findViewById(R.id.friends_listview);
        search_editext = (EditText) view.findViewById(R.id.search_editext);
        message_edt = (EditText) view.findViewById(R.id.message_edt);
        completionView = (ContactsCompletionView) view.findViewById(R.id.emails_edt);
        listener = this;

        close_icon = (ImageView) view.findViewById(R.id.close_icon);
        ImageView btnSearch = (ImageView) view.findViewById(R.id.btn_search);
        list_layout = (RelativeLayout) view.findViewById(R.id.listlayout);
        no_data_layout = (LinearLayout) view.findViewById(R.id.no_data_layout);
        layout_publier = (RelativeLayout) view.findViewById(R.id.layout_continue);
        layout_send = (LinearLayout) view.findViewById(R.id.layout_send);

        // Avatar images show the circular placeholder while loading, for empty URLs and on
        // failure, are cached in memory and on disk, drawn with rounded corners of radius 90, and
        // decoded as RGB_565, which uses two bytes per pixel instead of four.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
                .displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // A missing "objectID" leaves groupID at 0, which later makes handleHeaderBotton receive
        // false and builds request URLs with 0 as the id.
        if (getArguments() != null) {
            groupID = getArguments().getInt("objectID", 0);
            from = getArguments().getString("from");
            membersJSONString = getArguments().getString("membersJSONString");
        }

        if (from != null && from.equalsIgnoreCase("SalonDiscussionFragment")) {
            desc.setText(R.string.salon_invite_member_etape2_desc);
        }

        listAdapter = new FriendsListAdapter();
        friendsListView.setAdapter(listAdapter);

        // Shared by the search box listeners and the close icon to show or toggle the soft
        // keyboard.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        search_editext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                search_editext.setCursorVisible(true);
                imm.showSoftInput(search_editext, 0);
            }
        });
        // Returning false leaves the touch unconsumed, so the EditText still places the cursor and
        // takes focus itself.
        search_editext.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                search_editext.setCursorVisible(true);
                imm.showSoftInput(search_editext, 0);
                return false;
            }
        });

        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // With a three-letter query such as "abc" a toast is shown and false is returned,
                // so the action is not consumed and no search starts.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(search_editext.getText().toString().trim().length()<4){
                        Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    // toggleSoftInput flips the keyboard's visibility, so this closes the keyboard
                    // only because it is expected to be open while the user is typing the query.
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    doSearchAction();
                    return true;
                }
                return false;
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same four-character rule as the keyboard action, so both entry points reach
                // doSearchAction with at least four characters.
                if(search_editext.getText().toString().trim().length()<4){
                    Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
                    return;
                }
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                doSearchAction();
            }
        });

        close_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the query and hides the icon; the keyboard is toggled only when keyBoard
                // says it is open, so a closed keyboard is not opened by this tap.
                search_editext.getText().clear();
                close_icon.setVisibility(View.GONE);
                if (keyBoard) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                }
                search_editext.setCursorVisible(false);
            }
        });

        final RelativeLayout myLayout = (RelativeLayout) view.findViewById(R.id.myLayout);
        myLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The soft keyboard is taken as shown when it covers more than a third of the screen
                int heightDiff = myLayout.getRootView().getHeight() - myLayout.getHeight();
                // Example: a root view 1920 pixels high with the layout at 1100 gives a difference
                // of 820, above 1920 / 3 = 640, so keyBoard becomes true; a layout of 1800 gives
                // 120 and false.
                if (heightDiff > myLayout.getRootView().getHeight() / 3) {
                    keyBoard = true;
                } else {
                    keyBoard = false;
                }
            }
        });
        // Starts unselected so tapping invite does nothing until a search returns results or a row
        // is toggled.
        layout_publier.setSelected(false);
        layout_publier.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (layout_publier.isSelected()) {
                    if (InternetConnection.isConnected(getActivity())) {
                        // The task receives searchFriendsList itself, not a copy, and reads each
                        // row's selected flag on the worker thread.
                        InviteFriendDoInBackground inviteTask = new InviteFriendDoInBackground(searchFriendsList);
                        inviteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CommonMethods.showToastNoNetwork(mActivity);
                    }
                }
            }
        });

        // The selected state of layout_send is not checked here; executeInviteByEmail does its own
        // check for at least one token.
        layout_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeInviteByEmail();
            }
        });

        // The second argument is true only when a positive group id was passed in.
        handleHeaderBotton(view, (groupID > 0), false);
        setupViews(view, true);
        title.setTypeface(helevita_bold);
        envoyer_tv.setTypeface(helevita_bold);
        return view;
    }

    /**
     * Rebuilds membersList from the "subscribers" array in membersJSONString. An empty or null
     * string leaves the list empty, entries the parser returns as null are skipped, and a parse
     * error stops the loop but keeps the members added before it.
     */
    private void getMembers() {
        membersList.clear();
        if (!TextUtils.isEmpty(membersJSONString)) {
            try {
                JSONObject object = new JSONObject(membersJSONString);
                JSONArray membersArray = object.getJSONArray("subscribers");
                for (int i = 0; i < membersArray.length(); i++) {
                    TousLesMembers member = DataParseUtils.parseTousLesGroupMember(membersArray.getJSONObject(i));
                    if (member != null) {
                        membersList.add(member);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Marking the person selected makes keepObject hide them from further suggestions, so the same
     * contact cannot be offered twice while tokenised.
     */
    @Override
    public void onTokenAdded(Object token) {
        final Person person = (Person) token;
        if (person != null && !person.isSelected()) {
            person.setSelected(true);
        }
        updateTokenConfirmation();
    }

    /**
     * Clearing the flag puts the person back into the suggestion list.
     */
    @Override
    public void onTokenRemoved(Object token) {
        final Person person = (Person) token;
        if (person != null && person.isSelected()) {
            person.setSelected(false);
        }
        updateTokenConfirmation();
    }

    /**
     * layout_send is selected exactly when the completion view holds at least one token; a null
     * list counts as zero.
     */
    private void updateTokenConfirmation() {
        List emailAddresses = completionView.getObjects();
        int emailLength = emailAddresses != null && emailAddresses.size() > 0 ? emailAddresses.size() : 0;
        if (emailLength == 0) {
            layout_send.setSelected(false);
        } else {
            layout_send.setSelected(true);
        }
    }

    /**
     * Both lists are cleared and the adapter refreshed before the request, so old rows vanish at
     * once and friendsList starts empty for the worker to append to. The else branch handles an
     * empty keyword by resetting the search box.
     */
    private void doSearchAction() {
        String keyword = search_editext.getText().toString().trim();
        searchFriendsList.clear();
        friendsList.clear();
        listAdapter.notifyDataSetChanged();

        if (keyword.length() >= 1) {
            close_icon.setVisibility(View.VISIBLE);
            if (InternetConnection.isConnected(getActivity())) {
                GetMembersDoInBackround searchTask = new GetMembersDoInBackround(keyword);
                searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
     * Requires at least one token and a network connection; with no tokens it shows the
     * fill-all-fields alert, and offline it shows the no-network alert.
     */
    private void executeInviteByEmail() {
        List emailAddresses = completionView.getObjects();
        if (emailAddresses != null && emailAddresses.size() > 0) {
            if (InternetConnection.isConnected(getActivity())) {
                InviteToGroupByMailDoInBackround invitetoGroupByMailDoInBackround = new InviteToGroupByMailDoInBackround();
                invitetoGroupByMailDoInBackround.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                CommonMethods.showAlertNoNetwork(getActivity(), false);
            }
        } else {
            CommonMethods.showAlertMessage(getActivity(), R.string.app_name, R.string.enter_all_fields, false);
        }
    }

    /**
     * Posts the token email addresses and the typed message as an invitation, then shows a
     * confirmation when the server answers 200 with "success" set to true.
     */
    private class InviteToGroupByMailDoInBackround extends AsyncTask<Void, Void, Void> {
        JSONObject jsonObj;
        WebResponse response, loginResponse;

        @Override
        protected void onPreExecute() {
            // An empty response is created up front so runPostExecute never reads a null response
            // even when the background step returns early or throws.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * After the fragment is detached, getActivity and the views can no longer be used, so both
         * the result handling and closing the progress dialog are skipped.
         */
        @Override
        protected void onPostExecute(Void result) {
            // if fragment is unable to attached return
            if (!isAdded()) {
                return;
            }

            runPostExecute();
            showProgressDialog(false);
        }

        /**
         * Runs on the worker thread but reads completionView and message_edt directly. On 401 it
         * may call itself again after a successful login, so the whole request, including the
         * email string, is rebuilt each time.
         */
        public void getWebserviceDetails() {
            if (!isAdded()) {
                return;
            }
            try {

                List emailAddresses = completionView.getObjects();
                String strMails = "";
                for (int i = 0; i < emailAddresses.size(); i++) {
                    Person person = (Person) emailAddresses.get(i);
                    if (i < (emailAddresses.size() - 1)) {
                        strMails += person.getEmail().toString() + ";";
                    } else {
                        strMails += person.getEmail().toString();
                    }
                }

                // The lounge request body is the flat object {"to", "body"}; the group request
                // nests "to", a fixed "subject" of "Invitation" and "body" inside an "email"
                // object.
                if (from != null && from.equalsIgnoreCase("SalonDiscussionFragment")) {
                    String url = getString(R.string.lounges_url) + "/" + groupID + "/" + getString(R.string.invites_url) + "/"
                            + getString(R.string.lounge_invite_mail_url);

                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("to", strMails);
                    jsonObj.put("body", message_edt.getText().toString().trim());
                    response = BaseWebService.getInstance().post(url, jsonObj.toString());

                } else {
                    String url = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.invites_url) + "/"
                            + getString(R.string.lounge_invite_mail_url);

                    JSONObject jsonObj = new JSONObject();
                    JSONObject email = new JSONObject();
                    email.put("to", strMails);
                    email.put("subject", "Invitation");
                    email.put("body", message_edt.getText().toString().trim());
                    jsonObj.put("email", email);

                    response = BaseWebService.getInstance().post(url, jsonObj.toString());
                }

                // A 200 needs nothing here; runPostExecute reads the body on the UI thread.
                switch (response.code) {
                    case 200:
                        break;

                    case 401:

                        // Without a saved login the session id is cleared and deConnect runs on
                        // the UI thread, with no retry.
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();

                                }
                            });
                            return;
                        }

                        // Logs in again either with the stored FB user id or with the stored email
                        // and password, both encoded with Uri.encode, plus device name and token.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            final String facebookLoginURL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity) + "&" + "device=" + getString(R.string.android) + "&"
                                    + "identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&" + "authorized=1" + "&"
                                    + "name=" + PreferenceManager.getDeviceName(mActivity);

                            loginResponse = BaseWebService.getInstance().getWithoutSession(facebookLoginURL);
                        } else {

                            final String url = getString(R.string.login_url) + "email="
                                    + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&" + "password="
                                    + Uri.encode(PreferenceManager.getLoginPassword(mActivity)) + "&" + "device="
                                    + getString(R.string.android) + "&" + "identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&" + "authorized=1" + "&" + "name="
                                    + PreferenceManager.getDeviceName(mActivity);

                            loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                        }

                        // A 503 from the login request ends this activity and starts
                        // MaintenanceActivity as a fresh task, clearing the back stack.
                        if (loginResponse.code == 503) {
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            return;
                        }
                        // A successful login with a non-empty body saves the profile and reruns
                        // this method, which replaces response. A 200 with an empty body falls
                        // through to break, leaving response at 401, so runPostExecute shows
                        // nothing.
                        if (loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                // Session renewed, retry the request
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                getWebserviceDetails();
                                return;
                            }

                        } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                            // A 401, 403 or 404 from the login means the stored credentials no
                            // longer work: the session is cleared and the user is disconnected on
                            // the UI thread.
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();

                                }
                            });
                        } else {

                            // Any other login status shows the login response body as a toast.
                            showToast(loginResponse.content);
                        }

                        break;

                    case 503:
                        // A 503 on the invite request itself also replaces the task with
                        // MaintenanceActivity.
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    default:
                        // Any other status shows the server's body as a toast; runPostExecute then
                        // ignores it.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Only a 200 whose JSON has "success" true shows the bravo alert. A 200 without that flag,
         * or a body that is not valid JSON, ends silently in the catch.
         */
        public void runPostExecute() {
            try {
                switch (response.code) {
                    case 200:
                        JSONObject object = new JSONObject(response.content);
                        if (object.has("success") && object.getBoolean("success")) {
                            CommonMethods.showAlertMessage(getActivity(), R.string.app_name, R.string.invitation_bravo, true);
                        }
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Posts the ids of every selected row in the given list to the group's join/multiples
     * endpoint, then reports how many were invited or, when nothing was selected, leaves the
     * screen.
     */
    public class InviteFriendDoInBackground extends AsyncTask<Void, Integer, Void> {
        ArrayList<FriendsList> friends;

        JSONObject jsonObj, jsonobj;
        WebResponse response, loginResponse;
        /**
         * Sentinel status put in response.code before the work starts. If no row is selected no
         * request is made, response keeps -100, and showDetails takes the back-navigation branch.
         */
        private final int DO_NOTHING = -100;
        /**
         * Incremented once per selected row while the id array is built; showDetails uses it to
         * choose the message.
         */
        int sentNum = 0;

        public InviteFriendDoInBackground(ArrayList<FriendsList> friends) {
            this.friends = friends;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            response.code = DO_NOTHING;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }
        }

        /**
         * Given an index into friendsList, marks that friend selected, appends a TousLesMembers
         * with that user id and access 0 to membersList, and refreshes the list. A bad index is
         * caught and printed.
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
         * Builds {"group": {"subscribers": [ids]}}. Example: three rows with rows 0 and 2 ticked
         * gives an array of their two ids and sentNum 2.
         */
        public void getWebserviceDetails() {
            try {
                JSONObject jsonobj = new JSONObject();
                JSONObject jsonobjuser = new JSONObject();

                JSONArray array = new JSONArray();

                for (int i = 0; i < friends.size(); i++) {
                    if (friends.get(i).isSelected()) {
                        sentNum++;
                        array.put(friends.get(i).getId());
                    }
                }
                // With nothing selected it returns before any request, leaving response at
                // DO_NOTHING.
                if (array.length() <= 0)
                    return;

                jsonobjuser.put("subscribers", array);
                jsonobj.put("group", jsonobjuser);

                // The group id goes into the path, giving groups-url/id/join-url/multiples.
                String url = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.join_url) + "/multiples";

                response = BaseWebService.getInstance().post(url, jsonobj.toString());
                switch (response.code) {
                    case 200:

                        break;

                    case 401:

                        // Same 401 handling as the mail task: without a saved login the session is
                        // cleared and the user disconnected, with no retry.
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();

                                }
                            });
                            return;
                        }

                        // Here the email is URL-encoded as UTF-8 with URLEncoder, while the mail
                        // task uses Uri.encode.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            final String facebookLoginURL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity) + "&" + "device=" + getString(R.string.android) + "&"
                                    + "identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&" + "authorized=1" + "&"
                                    + "name=" + PreferenceManager.getDeviceName(mActivity);

                            loginResponse = BaseWebService.getInstance().getWithoutSession(facebookLoginURL);
                        } else {

                            final String loginURL = getString(R.string.login_url) + "email="
                                    + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&" + "password="
                                    + PreferenceManager.getLoginPassword(mActivity) + "&" + "device="
                                    + getString(R.string.android) + "&" + "identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&" + "authorized=1" + "&" + "name="
                                    + PreferenceManager.getDeviceName(mActivity);

                            loginResponse = BaseWebService.getInstance().getWithoutSession(loginURL);
                        }

                        // A 503 during re-login replaces the task with MaintenanceActivity.
                        if (loginResponse.code == 503) {
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            return;
                        }
                        // A successful login with a body saves the profile and reruns this method,
                        // so the id array is rebuilt from the current selection.
                        if (loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                // Session renewed, retry the request
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                getWebserviceDetails();
                                return;
                            }

                        } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                            // A 401, 403 or 404 from the login clears the session and disconnects
                            // on the UI thread.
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

                        break;

                    case 503:
                        // A 503 on the join request also opens MaintenanceActivity as a new
                        // cleared task.
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    default:
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * On 200 the message uses the plural string with sentNum, or the single-person string when
         * exactly one was invited. DO_NOTHING triggers onBackPressed, so pressing invite with no
         * row ticked just leaves the step. Error statuses show nothing here because the background
         * step already raised a toast.
         */
        public void showDetails() {
            try {
                switch (response.code) {
                    case 200:
                        String message = getString(R.string.sent_invite, sentNum);
                        if (sentNum == 1) {
                            message = getString(R.string.sent_invite_1_person);
                        }

                        CommonMethods.showAlertMessage(mActivity, getString(R.string.app_name), message, true);

                        break;

                    case DO_NOTHING:
                        mActivity.onBackPressed();
                        break;

                    default:
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows searchFriendsList. getItem returns the position itself rather than the row object, so
     * callers must index searchFriendsList themselves.
     */
    public class FriendsListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public FriendsListAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewHolder;
            // Rows are recycled through the ViewHolder tag, so the find calls and the typeface
            // setup run only when a new row is inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.group_members_list_item, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.userImage = (ImageView) view.findViewById(R.id.user_profile_image);
                viewHolder.username_tv = (TextView) view.findViewById(R.id.username_tv);
                viewHolder.check_box = (ImageView) view.findViewById(R.id.check_box);
                viewHolder.username_tv.setTypeface(helevita_bold);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            final FriendsList friend = searchFriendsList.get(position);

            viewHolder.username_tv.setText(friend.getFullname());
            String imageURL = BaseWebService.getBaseImageUrl() + friend.getProfilepicture();

            if (imageURL.length() != 0 && imageURL != null && !imageURL.equals("null")) {
                imageLoader.displayImage(imageURL, viewHolder.userImage, avatarOptions);
            }
            // The check box shows the row's selected flag. Both listeners are rebound on every
            // call because a recycled row may now show a different friend.
            viewHolder.check_box.setSelected(friend.isSelected());
            viewHolder.check_box.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggling a row flips its flag and always selects layout_publier, even when
                    // deselecting, so the invite button stays enabled; an invite with nothing
                    // ticked then ends in the DO_NOTHING branch.
                    friend.setSelected(!friend.isSelected());
                    layout_publier.setSelected(true);
                    listAdapter.notifyDataSetChanged();
                }
            });

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    friend.setSelected(!friend.isSelected());
                    layout_publier.setSelected(true);
                    listAdapter.notifyDataSetChanged();
                }
            });

            return view;
        }

        class ViewHolder {
            ImageView userImage;
            TextView username_tv;
            ImageView check_box;
        }
    }

    /**
     * Loads the member list once, runs the user search for the keyword and, on success, hands the
     * sorted results to the adapter on the UI thread.
     */
    private class GetMembersDoInBackround extends AsyncTask<Void, Void, Void> {
        JSONObject jsonObj;
        WebResponse response, loginResponse;
        String keyword;

        public GetMembersDoInBackround(String keyword) {
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // membersList is parsed only on the first search; isLoadedMember is set even if
                // parsing failed partway, so later searches do not retry.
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

        @Override
        protected void onPostExecute(Void result) {
            // if fragment is unable to attached return
            if (!isAdded()) {
                return;
            }

            runPostExecute();
            showProgressDialog(false);

        }

        /**
         * Runs on the worker thread and appends to friendsList, which doSearchAction emptied
         * before starting the task. On 401 it may call itself again after a successful login.
         */
        public void getWebserviceDetails() {
            if (!isAdded()) {
                return;
            }
            try {
                // Uri.encode escapes the keyword, so "abcd e" becomes q=abcd%20e, followed by
                // &limit=10&offset=0.
                String url = getString(R.string.users_url) + "/search?q=" + Uri.encode(keyword) + "&limit=" + postLimit + "&offset=0";
                response = BaseWebService.getInstance().get(url);
                JSONArray jsonarray;

                switch (response.code) {

                    case 1000:
                        showToast(response.content);
                        break;

                    case 200:
                        JSONObject object = new JSONObject(response.content);
                        // "users" is read as a string and parsed again as an array; rows the
                        // parser returns as null are skipped.
                        jsonarray = new JSONArray(object.getString("users"));

                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject userObject = jsonarray.getJSONObject(i);
                            FriendsList friend = DataParseUtils.parseFriendsList(userObject);
                            if (friend != null) {
                                friendsList.add(friend);
                            }
                        }

                        if (friendsList.size() > 0) {
                            // Sorts by first name followed by last name, upper-cased with
                            // Locale.US and joined without a separator. Example: "bo" + "ax" gives
                            // "BOAX" and "Bob" + "" gives "BOB"; "BOAX" sorts first because 'A'
                            // comes before 'B'.
                            Comparator<FriendsList> comparator = new Comparator<FriendsList>() {
                                @Override
                                public int compare(FriendsList lhs, FriendsList rhs) {
                                    String t1 = lhs.getFirstName().toUpperCase(Locale.US) + lhs.getLastName().toUpperCase(Locale.US);
                                    String t2 = rhs.getFirstName().toUpperCase(Locale.US) + rhs.getLastName().toUpperCase(Locale.US);
                                    return t1.compareTo(t2);
                                }
                            };
                            Collections.sort(friendsList, comparator);
                        }

                        break;

                    case 401:
                        // Without a saved login the session is cleared and the user disconnected,
                        // with no retry.
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();

                                }
                            });
                            return;
                        }

                        // Re-login uses the FB user id when that login type is stored, otherwise
                        // the stored email and password.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            final String facebookLoginURL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity) + "&" + "device=" + getString(R.string.android) + "&"
                                    + "identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&" + "authorized=1" + "&"
                                    + "name=" + PreferenceManager.getDeviceName(mActivity);

                            loginResponse = BaseWebService.getInstance().getWithoutSession(facebookLoginURL);
                        } else {

                            final String loginURL = getString(R.string.login_url) + "email="
                                    + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&" + "password="
                                    + PreferenceManager.getLoginPassword(mActivity) + "&" + "device="
                                    + getString(R.string.android) + "&" + "identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&" + "authorized=1" + "&" + "name="
                                    + PreferenceManager.getDeviceName(mActivity);

                            loginResponse = BaseWebService.getInstance().getWithoutSession(loginURL);
                        }

                        // A 503 on re-login replaces the task with MaintenanceActivity.
                        if (loginResponse.code == 503) {
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            return;
                        }
                        // A successful login with a body saves the profile and reruns the search,
                        // appending results to friendsList.
                        if (loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                // Session renewed, retry the request
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                getWebserviceDetails();
                                return;
                            }

                        } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                            // Rejected credentials on re-login clear the session and disconnect on
                            // the UI thread.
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

                        break;

                    case 503:
                        // A 503 on the search itself opens MaintenanceActivity as a new cleared
                        // task.
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                // Errors here are logged through Logger rather than printed, and response keeps
                // whatever code was last assigned.
                Logger.e(getClass().getName(), "", e);
            }
        }

        /**
         * Runs on the UI thread. On 200 it copies friendsList into searchFriendsList; an empty
         * result shows the no-data layout and disables invite, otherwise the list is shown and
         * invite is enabled. Other statuses leave the empty list from doSearchAction.
         */
        public void runPostExecute() {
            try {
                switch (response.code) {
                    case 200:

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

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads the device contacts' email addresses in the background, then installs a filtering
     * suggestion adapter and the token listener on completionView.
     */
    private class GetContactsInBackround extends AsyncTask<Void, Void, Void> {
        private boolean isShowLoading = false;

        public GetContactsInBackround(boolean isShowLoading) {
            this.isShowLoading = isShowLoading;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown only on request, but onPostExecute always asks to hide
            // it.
            if (isShowLoading) {
                showProgressDialog(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // if fragment is unable to attached return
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
                emaiList = getNameEmailDetails();
            } catch (SecurityException secEx) {
                secEx.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void runPostExecute() {
            // If the background step never assigned a list there is nothing to filter, so no
            // adapter is installed.
            if (emaiList == null) {
                return;
            }

            // Each suggestion row shows the contact name and email from person_layout, reusing
            // convertView when the list recycles a row.
            adapter = new FilteredArrayAdapter<Person>(getActivity(), R.layout.person_layout, emaiList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        LayoutInflater l = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = l.inflate(R.layout.person_layout, parent, false);
                    }

                    Person p = getItem(position);
                    ((TextView) convertView.findViewById(R.id.name)).setText(p.getName());
                    ((TextView) convertView.findViewById(R.id.email)).setText(p.getEmail());

                    return convertView;
                }

                @Override
                protected boolean keepObject(Person obj, String mask) {
                    mask = mask.toLowerCase(Locale.US);
                    return !obj.isSelected() && (obj.getName().toLowerCase(Locale.US).contains(mask) || obj.getEmail().toLowerCase(Locale.US).contains(mask));
                }
            };

            completionView.setAdapter(adapter);
            completionView.setTokenListener(listener);
        }
    }

    /**
     * Returns one Person per email data row, so a contact with two addresses appears twice, each
     * with its display name and optional thumbnail URI. It must not run when the cursor would be
     * null, since moveToFirst is called on it directly.
     */
    public ArrayList<Person> getNameEmailDetails() throws SecurityException {
        ArrayList<Person> emlRecs = new ArrayList<>();

        ContentResolver cr = getActivity().getContentResolver();
        String[] PROJECTION = new String[]{ContactsContract.RawContacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,};

        // Display names without an '@' sort first, then all rows by display name, then by email
        // ignoring case; a contact whose display name is itself an address lands after every named
        // contact.
        String ORDER = "CASE WHEN " + ContactsContract.Contacts.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                + ContactsContract.Contacts.DISPLAY_NAME + ", " + ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE";

        // Rows with an empty email string are excluded by the query itself.
        String FILTER = ContactsContract.CommonDataKinds.Email.DATA + " <> ''";
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, FILTER, null, ORDER);
        if (cur.moveToFirst()) {
            // photo is declared outside the loop, so each row sets it either to the parsed
            // thumbnail URI or to null.
            Uri photo = null;
            do {
                String name = cur.getString(1);
                String emlAddr = cur.getString(3);
                String photo_txt = cur.getString(2);

                if (!TextUtils.isEmpty(photo_txt)) {
                    try {
                        photo = Uri.parse(photo_txt);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    photo = null;
                }

                Logger.i(getClass().getName(), "photo =" + photo);

                // Addresses shorter than five characters are skipped: "a@b." has four and is
                // dropped. continue in a do-while still evaluates moveToNext, so the loop
                // advances.
                if (emlAddr == null || emlAddr.length() < 5) {
                    continue;
                }

                emlRecs.add(new Person(name, emlAddr, photo));

            } while (cur.moveToNext());
        }

        // The cursor is closed once all rows are read, before the list is returned.
        cur.close();
        return emlRecs;
    }
}
