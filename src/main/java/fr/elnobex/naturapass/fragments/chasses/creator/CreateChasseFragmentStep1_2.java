/*
 * Second step of the hunt setup flow, where the user picks who may post in the hunt's discussion
 * and who may read it; each choice is members or admins. Values from earlier steps arrive in the
 * fragment arguments and are carried forward unchanged. With no hunt object in the arguments, the
 * chosen flags go into a new bundle and the flow moves on to CreateChasseFragmentStep2. With an
 * existing hunt, a background task sends only the two flags to the server, refreshes the shared
 * hunt object and local cache, and then goes back. The four boolean flags are the single source of
 * state, shared by the click handlers, display, the button colour and both outgoing paths.
 */
package fr.elnobex.naturapass.fragments.chasses.creator;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class CreateChasseFragmentStep1_2 extends CreateChasseBaseFragment implements View.OnClickListener {

    private RelativeLayout                 btn_suivant;
    private TextView                       etape_title_tv, qui_peut_title_tv, qui_peut_consulter_title_tv, public_tv, publier_admin_layout_tv,
            public_consulter_tv, publier_consulter_admin_layout_tv, txt_btn_suivant;
    private RelativeLayout                 public_layout, publier_admin_layout, public_consulter_layout, publier_consulter_admin_layout;
    private ImageView                      pubier_membres_check, pubier_admin_check, consulter_membres_check, consulter_admin_check;

    /**
     * Text values from the previous step, kept only so they can be forwarded to the next fragment;
     * this class never edits them.
     */
    private String                         name = "", description = "", photo = "", meetDate = "", endDate = "";
    /**
     * Passed through untouched to the next step; Bundle.getInt gives 0 when a key is missing, so
     * these can become 0 rather than keep their default of 1.
     */
    private int                            pub_allow_add = 1, pub_allow_show = 1;
    /**
     * Each pair holds at most one true value: the click handlers clear the other flag whenever one
     * is turned on, and display sets exactly one. Both false means no choice yet in that group.
     */
    private boolean                        isMembersCanAdd = false, isAdminCanAdd = false;
    private boolean                        isMembersCanShow = false, isAdminCanShow = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_chasse_limit_discussion, container, false);
        // Bundle.getString returns null for a missing key, so any of these text fields can end up
        // null rather than empty.
        if (getArguments() != null) {
            name = getArguments().getString("name");
            description = getArguments().getString("description");
            photo = getArguments().getString("photo");
            meetDate = getArguments().getString("meetingDate");
            endDate = getArguments().getString("endDate");
            pub_allow_add = getArguments().getInt("allow_add_pub");
            pub_allow_show = getArguments().getInt("allow_show_pub");
            // A non-null hunt object switches the screen into edit mode; loungeID, inherited from
            // the base class, then holds that hunt's id for the update request.
            loungeObject = getArguments().getParcelable("chasseObject");
            if (loungeObject != null) {
                loungeID = loungeObject.getLoungeId();
            }

        }

        txt_btn_suivant = (TextView) rootView.findViewById(R.id.txt_btn_suivant);
        pubier_membres_check = (ImageView) rootView.findViewById(R.id.pubier_membres_check);
        pubier_admin_check = (ImageView) rootView.findViewById(R.id.pubier_admin_check);
        consulter_membres_check = (ImageView) rootView.findViewById(R.id.consulter_membres_check);
        consulter_admin_check = (ImageView) rootView.findViewById(R.id.consulter_admin_check);
        etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        qui_peut_title_tv = (TextView) rootView.findViewById(R.id.qui_peut_title_tv);
        qui_peut_consulter_title_tv = (TextView) rootView.findViewById(R.id.qui_peut_consulter_title_tv);
        public_tv = (TextView) rootView.findViewById(R.id.public_tv);
        publier_admin_layout_tv = (TextView) rootView.findViewById(R.id.publier_admin_layout_tv);
        public_consulter_tv = (TextView) rootView.findViewById(R.id.public_consulter_tv);
        publier_consulter_admin_layout_tv = (TextView) rootView.findViewById(R.id.publier_consulter_admin_layout_tv);

        btn_suivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        public_layout = (RelativeLayout) rootView.findViewById(R.id.public_layout);
        publier_admin_layout = (RelativeLayout) rootView.findViewById(R.id.publier_admin_layout);
        public_consulter_layout = (RelativeLayout) rootView.findViewById(R.id.public_consulter_layout);
        publier_consulter_admin_layout = (RelativeLayout) rootView.findViewById(R.id.publier_consulter_admin_layout);

        // Setup Views
        setupViews(rootView, true);

        // Typeface
        etape_title_tv.setTypeface(helevita_bold);
        qui_peut_title_tv.setTypeface(helevita_bold);
        qui_peut_consulter_title_tv.setTypeface(helevita_bold);
        public_tv.setTypeface(helevita_bold);
        publier_admin_layout_tv.setTypeface(helevita_bold);
        public_consulter_tv.setTypeface(helevita_bold);
        publier_consulter_admin_layout_tv.setTypeface(helevita_bold);
        txt_btn_suivant.setTypeface(helevita_bold);

        // The header is passed whether this is an edit, judged only by a positive hunt id.
        handleHeaderBotton(rootView, (loungeID > 0));

        // Must run after every view lookup, because it writes to the check icons and the button
        // label.
        display();

        // Add Listener
        btn_suivant.setOnClickListener(this);
        public_layout.setOnClickListener(this);
        publier_admin_layout.setOnClickListener(this);
        public_consulter_layout.setOnClickListener(this);
        publier_consulter_admin_layout.setOnClickListener(this);

        // In creation mode all four flags are still false here, so the button starts in the
        // inactive colour. In edit mode display has already set the same colour.
        btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, (isNextScreen()) ? R.color.chasse_actionbar : R.color.message_filter_no_selected_mur));
        return rootView;
    }

    /**
     * Pre-fills both groups from the hunt being edited and renames the button to the validate
     * label. A stored value of 1 selects members; any other value, including 0, selects admins.
     * Without a hunt object nothing changes and every option stays unchecked.
     */
    public void display() {
        if (loungeObject != null) {
            txt_btn_suivant.setText(mActivity.getString(R.string.valider_caps));
            if (loungeObject.getAllowAddChat() == 1) {
                isMembersCanAdd = true;
                isAdminCanAdd = false;
                pubier_membres_check.setVisibility(View.VISIBLE);
                pubier_admin_check.setVisibility(View.GONE);
            } else {
                isMembersCanAdd = false;
                isAdminCanAdd = true;
                pubier_membres_check.setVisibility(View.GONE);
                pubier_admin_check.setVisibility(View.VISIBLE);
            }
            if(loungeObject.getAllowshowChat() == 1) {
                isMembersCanShow = true;
                isAdminCanShow = false;
                consulter_membres_check.setVisibility(View.VISIBLE);
                consulter_admin_check.setVisibility(View.GONE);

            } else {
                isMembersCanShow = false;
                isAdminCanShow = true;
                consulter_membres_check.setVisibility(View.GONE);
                consulter_admin_check.setVisibility(View.VISIBLE);
            }
            btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, (isNextScreen()) ? R.color.chasse_actionbar : R.color.message_filter_no_selected_mur));
        }
    }

    @Override
    public void onClick(View view) {

        // The two option rows in each group act like radio buttons that can also be cleared:
        // tapping the selected row unchecks it and leaves the group empty, while tapping the other
        // row selects it and clears its sibling. After every tap the button colour is recomputed.
        switch (view.getId()) {
            case R.id.btn_suivant:
                // The button stays clickable; when a group has no choice the tap is just ignored,
                // and the grey colour is the only hint.
                if(isNextScreen()) {
                    if(loungeObject == null) {
                        showStep1_2();
                    } else {
                        // Edit mode sends the change to the server instead of moving on. The task
                        // goes back only when the server answers 200.
                        new PutLoungeDoInBackround().execute();
                    }
                }
                break;

            case R.id.public_layout:
                // Example: members checked and tapped again gives isMembersCanAdd false and
                // isAdminCanAdd false, so isNextScreen becomes false and the button turns grey.
                if (isMembersCanAdd) {
                    isMembersCanAdd = false;
                    pubier_membres_check.setVisibility(View.GONE);
                } else {
                    isMembersCanAdd = true;
                    isAdminCanAdd = false;
                    pubier_membres_check.setVisibility(View.VISIBLE);
                    pubier_admin_check.setVisibility(View.GONE);
                }
                btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, (!isNextScreen()) ? R.color.message_filter_no_selected_mur : R.color.chasse_actionbar));

                break;

            case R.id.publier_admin_layout:
                if (isAdminCanAdd) {
                    isAdminCanAdd = false;
                    pubier_admin_check.setVisibility(View.GONE);
                } else {
                    isAdminCanAdd = true;
                    isMembersCanAdd = false;
                    pubier_admin_check.setVisibility(View.VISIBLE);
                    pubier_membres_check.setVisibility(View.GONE);
                }
                btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, (!isNextScreen()) ? R.color.message_filter_no_selected_mur : R.color.chasse_actionbar));

                break;

            case R.id.public_consulter_layout:
                if (isMembersCanShow) {
                    isMembersCanShow = false;
                    consulter_membres_check.setVisibility(View.GONE);
                } else {
                    isMembersCanShow = true;
                    isAdminCanShow = false;
                    consulter_membres_check.setVisibility(View.VISIBLE);
                    consulter_admin_check.setVisibility(View.GONE);
                }
                btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, (!isNextScreen()) ? R.color.message_filter_no_selected_mur : R.color.chasse_actionbar));

                break;

            case R.id.publier_consulter_admin_layout:
                if (isAdminCanShow) {
                    isAdminCanShow = false;
                    consulter_admin_check.setVisibility(View.GONE);
                } else {
                    isMembersCanShow = false;
                    isAdminCanShow = true;
                    consulter_admin_check.setVisibility(View.VISIBLE);
                    consulter_membres_check.setVisibility(View.GONE);
                }
                btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, (!isNextScreen()) ? R.color.message_filter_no_selected_mur : R.color.chasse_actionbar));

                break;

            default:
                break;
        }
    }

    /**
     * Despite the method name, this opens CreateChasseFragmentStep2 and adds it to the back stack,
     * so Back returns here. It rebuilds the bundle from the stored fields plus the two new
     * discussion flags, and passes a null hunt object so the next step also runs in creation mode.
     */
    private void showStep1_2(){
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("description", description);
        bundle.putString("photo", photo);
        bundle.putString("meetingDate", meetDate);
        bundle.putString("endDate", endDate);
        bundle.putParcelable("chasseObject", null);
        bundle.putString("from", "CreateChasseFragmentStep1_1");
        bundle.putInt("allow_add_pub", pub_allow_add);
        bundle.putInt("allow_show_pub", pub_allow_show);
        // Encoding used by both outgoing paths: 0 when admins are chosen, otherwise 1. This method
        // is reached only after isNextScreen passed, so "otherwise" here always means members were
        // chosen.
        bundle.putInt("allow_add_discussion", (isAdminCanAdd) ? 0 : 1);
        bundle.putInt("allow_show_discussion", (isAdminCanShow) ? 0 : 1);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        CreateChasseFragmentStep2 frag = new CreateChasseFragmentStep2();
        frag.setArguments(bundle);
        transaction.replace(R.id.content_frame, frag, "CreateChasseFragmentStep2");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * True only when each group has a choice. This one test both colours the button and guards the
     * button tap.
     */
    private boolean isNextScreen()  {
        return  (isAdminCanAdd || isMembersCanAdd) && (isAdminCanShow || isMembersCanShow);
    }

    /**
     * Runs the hunt update off the UI thread. getWebserviceDetails does the network and cache work
     * in the background, and runPostExecute then reacts on the UI thread to whatever response it
     * left behind.
     */
    private class PutLoungeDoInBackround extends AsyncTask<Void, String, Void> {
        WebResponse response;
        WebResponse sessionResponse;
        JSONObject jsonObj;

        public PutLoungeDoInBackround() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh empty response is created here so that runPostExecute always has an object
            // to read, even when no request is sent because loungeID is not positive.
            response = new WebResponse();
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
            super.onPostExecute(result);
            // Skips the UI work, and hiding the progress dialog, if the fragment has been detached
            // while the request was running.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (values != null && values.length > 0) {
                showToast(values[0]);
            }
        }

        /**
         * Sends a PUT carrying only the two chat flags for this hunt, then handles the status
         * code. It runs on the background thread, so any UI call is wrapped in runOnUiThread.
         * Every exception is caught and printed, leaving response as it was at that point.
         */
        public void getWebserviceDetails() {
            try {
                if (loungeID > 0) {
                    // Inherited flag, set before the request is sent.
                    isUpdateChasse = true;
                    String URL = "v2/hunts/" + loungeID + "/allowaddshowchat";

                    JSONObject object = new JSONObject();
                    // Same 0/1 encoding as showStep1_2. Example: admins may post and members may
                    // read gives allow_add_chat 0 and allow_show_chat 1.
                    object.put("allow_add_chat", (isAdminCanAdd) ? 0 : 1);
                    object.put("allow_show_chat", (isAdminCanShow) ? 0 : 1);

                    response = BaseWebService.getInstance().put(URL, object.toString());
                }

                if (response.code == HttpURLConnection.HTTP_OK) {
                    jsonObj = new JSONObject(response.content);
                    if (jsonObj.has("hunt")) {
                        // The parsed hunt is copied into the existing loungeObject rather than
                        // replacing the reference, so other code holding that same object sees the
                        // new values. The preference flag records that a hunt changed.
                        MesLounges lounge = DataParseUtils.parseLounges(jsonObj.getJSONObject("hunt"));
                        loungeObject.copy(lounge);
                        PreferenceManager.setLoungeUpdated(true, mActivity);
                    }
                    CommonCacheDB commonCacheDb = CommonCacheDB.getInstance();
                    // Rows for the local hunt cache; an empty or missing array leaves the cache
                    // untouched.
                    if (jsonObj.has("sqlite")) {
                        JSONArray jsonArrayLounge = jsonObj.getJSONArray("sqlite");
                        if (jsonArrayLounge != null && jsonArrayLounge.length() > 0) {
                            commonCacheDb.updateAllHunt(jsonArrayLounge);
                        }
                    }
                    // Agenda rows are also written through updateAllHunt, the same method used for
                    // the hunt rows.
                    if (jsonObj.has("sqlite_agenda")) {
                        if (jsonObj.has("sqlite_agenda")) {
                            JSONArray jsonArrayEvents = jsonObj
                                    .getJSONArray("sqlite_agenda");
                            if (jsonArrayEvents != null && jsonArrayEvents.length() > 0) {
                                commonCacheDb.updateAllHunt(jsonArrayEvents);
                            }
                        }
                    }
                } else if (response.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                    mActivity.finish();
                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // 401 with no saved login drops the session id and disconnects the user on the
                    // UI thread. With a saved login it first tries to log in again in the
                    // background.
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                    } else {
                        String URL;
                        // Builds the re-login request from stored credentials, via the Facebook id
                        // or via email and password depending on how the user signed in.
                        // getWithoutSession is used because the current session is no longer
                        // valid.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            URL = getString(R.string.getUserFacebookLoginAction_url)
                                    + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity)
                                    + "&device="
                                    + getString(R.string.android)
                                    + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity)
                                    + "&authorized=1" + "&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                            sessionResponse = BaseWebService.getInstance().getWithoutSession(URL);
                        } else {
                            URL = getString(R.string.login_url) + "email="
                                    + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                    + "&password="
                                    + PreferenceManager.getLoginPassword(mActivity)
                                    + "&device=" + getString(R.string.android)
                                    + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity)
                                    + "&authorized=1" + "&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                            sessionResponse = BaseWebService.getInstance().getWithoutSession(URL);
                        }

                        // The re-login result is handled like the main request: 503 goes to
                        // maintenance, 200 retries, and 401, 403 or 404 disconnects. Any other
                        // code does nothing more.
                        if (sessionResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else if (sessionResponse.code == HttpURLConnection.HTTP_OK) {
                            if (!TextUtils.isEmpty(sessionResponse.content)) {
                                DataParseUtils.saveUserProfileData(sessionResponse.content,
                                        mActivity);
                                // Saves the new profile data, then repeats the whole PUT. The
                                // retry overwrites response, so runPostExecute sees the result of
                                // the second attempt. An empty 200 body skips the retry, and
                                // response keeps the 401.
                                getWebserviceDetails();
                            }
                        } else if (sessionResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || sessionResponse.code == HttpURLConnection.HTTP_FORBIDDEN || sessionResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * On the UI thread: 200 leaves the screen through the inherited onBackPress, and 400 shows
         * the raw response body as a toast. Any other status, including a 401 that could not be
         * recovered, leaves the user on this screen without a message.
         */
        public void runPostExecute() {
            try {
                if (response.code == HttpURLConnection.HTTP_OK) {
                    onBackPress();
                } else if(response.code == HttpURLConnection.HTTP_BAD_REQUEST) {
                    showToast(response.content);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
