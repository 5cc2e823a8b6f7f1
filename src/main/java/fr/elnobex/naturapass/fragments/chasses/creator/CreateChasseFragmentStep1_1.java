/*
 * Lets the user choose who may publish (members or admins) and who may view (members or admins)
 * for a hunt, either while creating one or while editing an existing one. The four option rows act
 * as two pairs, each holding at most one choice, and the Next button turns to its active colour
 * only when both questions have an answer. In create mode, the earlier step's fields and the two
 * choices, encoded as 0 for admin and 1 otherwise, go to CreateChasseFragmentStep1_2. In edit
 * mode, a background task PUTs the two flags, copies the returned hunt into loungeObject,
 * refreshes the hunt cache, and handles maintenance or expired-session replies. The fields
 * loungeObject, loungeID, isUpdateChasse and mActivity are inherited from
 * CreateChasseBaseFragment.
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

import java.net.URLEncoder;

/**
 * First step to create chasses
 * <p/>
 */
public class CreateChasseFragmentStep1_1 extends CreateChasseBaseFragment implements View.OnClickListener {
    /**
     * Titles, option labels and the button caption; onCreateView gives them all the bold typeface.
     */
    private TextView etape_title_tv, qui_peut_title_tv, qui_peut_consulter_title_tv,
            public_tv, publier_admin_layout_tv, public_consulter_tv, publier_consulter_admin_layout_tv,
            txt_btn_suivant;
    /**
     * btn_suivant is the Next/Validate button; the four layouts are the tap targets for the
     * publish and view options, and all five report to onClick.
     */
    private RelativeLayout btn_suivant, public_layout, publier_admin_layout, public_consulter_layout, publier_consulter_admin_layout;

    /**
     * Check marks whose visibility always tracks the matching boolean below: VISIBLE when it is
     * true, GONE when false.
     */
    private ImageView pubier_membres_check, pubier_admin_check, consulter_membres_check, consulter_admin_check;
    /**
     * Values from the earlier step, read from the arguments and passed on unchanged to step 1_2;
     * each "" default is replaced by whatever the arguments hold for that key once arguments
     * exist.
     */
    private String name = "", description = "", photo = "", meetDate = "", endDate = "";
    /**
     * Two pairs of selection flags, one for publishing and one for viewing. The click handlers
     * never leave both members of a pair true, but both can be false, which keeps isNextScreen
     * false.
     */
    private boolean isMembersCanAdd = false, isAdminCanAdd = false, isMembersCanShow = false, isAdminCanShow = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_chasse_limit_pub, container, false);
        if (getArguments() != null) {
            name = getArguments().getString("name");
            description = getArguments().getString("description");
            photo = getArguments().getString("photo");
            meetDate = getArguments().getString("meetingDate");
            endDate = getArguments().getString("endDate");
            // A non-null parcelled hunt means edit mode; its id then picks the header variant and
            // builds the PUT URL.
            loungeObject = getArguments().getParcelable("chasseObject");
            if (loungeObject != null) {
                loungeID = loungeObject.getLoungeId();
            }
        }

        // region Find view
        txt_btn_suivant = (TextView) view.findViewById(R.id.txt_btn_suivant);
        pubier_membres_check = (ImageView) view.findViewById(R.id.pubier_membres_check);
        pubier_admin_check = (ImageView) view.findViewById(R.id.pubier_admin_check);
        consulter_membres_check = (ImageView) view.findViewById(R.id.consulter_membres_check);
        consulter_admin_check = (ImageView) view.findViewById(R.id.consulter_admin_check);

        etape_title_tv = (TextView) view.findViewById(R.id.etape_title_tv);
        qui_peut_title_tv = (TextView) view.findViewById(R.id.qui_peut_title_tv);
        qui_peut_consulter_title_tv = (TextView) view.findViewById(R.id.qui_peut_consulter_title_tv);
        public_tv = (TextView) view.findViewById(R.id.public_tv);
        publier_admin_layout_tv = (TextView) view.findViewById(R.id.publier_admin_layout_tv);
        public_consulter_tv = (TextView) view.findViewById(R.id.public_consulter_tv);
        publier_consulter_admin_layout_tv = (TextView) view.findViewById(R.id.publier_consulter_admin_layout_tv);
        btn_suivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);

        public_layout = (RelativeLayout) view.findViewById(R.id.public_layout);
        publier_admin_layout = (RelativeLayout) view.findViewById(R.id.publier_admin_layout);
        public_consulter_layout = (RelativeLayout) view.findViewById(R.id.public_consulter_layout);
        publier_consulter_admin_layout = (RelativeLayout) view.findViewById(R.id.publier_consulter_admin_layout);

        // endregion Find view

        setupViews(view, true);
        etape_title_tv.setTypeface(helevita_bold);
        qui_peut_title_tv.setTypeface(helevita_bold);
        qui_peut_consulter_title_tv.setTypeface(helevita_bold);

        public_tv.setTypeface(helevita_bold);
        publier_admin_layout_tv.setTypeface(helevita_bold);
        public_consulter_tv.setTypeface(helevita_bold);
        publier_consulter_admin_layout_tv.setTypeface(helevita_bold);

        txt_btn_suivant.setTypeface(helevita_bold);
        // The header variant depends on whether an existing hunt id is known, which in practice
        // means edit mode.
        handleHeaderBotton(view, (loungeID > 0));

        //set initial check values
        display();

        btn_suivant.setOnClickListener(this);

        public_layout.setOnClickListener(this);
        publier_admin_layout.setOnClickListener(this);
        public_consulter_layout.setOnClickListener(this);
        publier_consulter_admin_layout.setOnClickListener(this);

        // In create mode all four flags start false, so the button starts in the inactive colour.
        // In edit mode display() has already set it, and this line sets the same colour again.
        btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, isNextScreen() ? R.color.chasse_actionbar :R.color.message_filter_no_selected_mur));
        return view;
    }

    /**
     * Does something only in edit mode: it turns the hunt's stored settings into selections and
     * changes the caption to the validate text. allowAdd equal to 1 selects members and any other
     * value selects admin. For example, allowAdd=0 and allowshow=1 show the admin check for
     * publishing and the members check for viewing. Because one option of each pair is always
     * chosen here, the button ends up active.
     */
    public void display() {
        if (loungeObject != null) {
            txt_btn_suivant.setText(mActivity.getString(R.string.valider_caps));
            if (loungeObject.getAllowAdd() == 1) {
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
            if (loungeObject.getAllowshow() == 1) {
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
            btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, isNextScreen() ? R.color.chasse_actionbar :R.color.message_filter_no_selected_mur));
        }
    }

    /**
     * Each option row works as a toggle. Selecting it clears its partner in the same pair; tapping
     * it again when already selected clears it, leaving that question unanswered. After every tap
     * the button colour is worked out again from isNextScreen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_suivant:
                // Does nothing until both questions are answered. Create mode goes on to the next
                // step, and edit mode sends the update to the server.
                if (isNextScreen()) {
                    if (loungeObject == null) {
                        showStep1_2();
                    } else {
                        new PutLoungeDoInBackround().execute();
                    }
                }
                break;
            // Example: members-view is off and admin-view is on; tapping here sets members on and
            // admin off and swaps the two check marks.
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
                btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, isNextScreen() ? R.color.chasse_actionbar :R.color.message_filter_no_selected_mur));
                break;
            case R.id.public_layout:
                if (isMembersCanAdd) {
                    isMembersCanAdd = false;
                    pubier_membres_check.setVisibility(View.GONE);
                } else {
                    isMembersCanAdd = true;
                    isAdminCanAdd = false;
                    pubier_membres_check.setVisibility(View.VISIBLE);
                    pubier_admin_check.setVisibility(View.GONE);
                }
                btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, isNextScreen() ? R.color.chasse_actionbar :R.color.message_filter_no_selected_mur));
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
                btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, isNextScreen() ? R.color.chasse_actionbar :R.color.message_filter_no_selected_mur));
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
                btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, isNextScreen() ? R.color.chasse_actionbar :R.color.message_filter_no_selected_mur));
                break;
            default:
                break;
        }
    }

    /**
     * Builds the arguments for the next create step. chasseObject is put as null so step 1_2 also
     * runs in create mode, and "from" names this step as the sender.
     */
    private void showStep1_2() {
        Bundle bData = new Bundle();
        bData.putString("name", name);
        bData.putString("description", description);
        bData.putString("photo", photo);
        bData.putString("meetingDate", meetDate);
        bData.putString("endDate", endDate);
        bData.putParcelable("chasseObject", null);
        bData.putString("from", "CreateChasseFragmentStep1_1");

        // Encodes the choices as admin → 0, anything else → 1. Since isNextScreen must already be
        // true, "anything else" always means members were chosen.
        int checkAddPub = (isAdminCanAdd) ? 0 : 1;
        bData.putInt("allow_add_pub", checkAddPub);
        int checkShowPub = (isAdminCanShow) ? 0 : 1;
        bData.putInt("allow_show_pub", checkShowPub);

        String tag = "CreateChasseFragmentStep1_2";

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        CreateChasseFragmentStep1_2 frag = new CreateChasseFragmentStep1_2();
        frag.setArguments(bData);
        // Replaces this screen in content_frame and adds the transaction to the back stack, so
        // pressing back returns to this step.
        ft.replace(R.id.content_frame, frag, tag);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * True only when each pair has a selection, for example admin publishes and members view;
     * false if either pair is empty.
     */
    private boolean isNextScreen() {
        return (isAdminCanAdd || isMembersCanAdd) && (isAdminCanShow || isMembersCanShow);
    }

    /**
     * Sends the edit off the UI thread. response is written in getWebserviceDetails on the
     * background thread and read in runPostExecute on the UI thread.
     */
    private class PutLoungeDoInBackround extends AsyncTask<Void, String, Void> {
        WebResponse response, fallbacktmp;
        JSONObject jsonObj;

        public PutLoungeDoInBackround() {
        }

        @Override
        protected void onPreExecute() {

            // Starts with an empty WebResponse so runPostExecute has an object to read even when
            // no PUT is sent or the request throws before assigning it.
            response = new WebResponse();

            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any exception is logged and the task still finishes normally, so onPostExecute
                // runs and the progress dialog gets dismissed.
                getWebserviceDetails();

            } catch (Exception e) {

                Logger.e(getClass().getName(), "", e);

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment is no longer attached, the result is dropped and the progress dialog
            // is not dismissed here.
            if (isAdded()) {
                runPostExecute();

                showProgressDialog(false);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            // Shows the first string passed to publishProgress as a toast.
            if (values != null && values.length > 0) {
                showToast(values[0]);
            }

        }

        public void getWebserviceDetails() {
            String url;
            try {
                // The PUT is only sent for an existing hunt id. Example body when admins publish
                // and members view: {"allow_add":0,"allow_show":1}. isUpdateChasse is set so the
                // base fragment knows an update took place.
                if (loungeID > 0) {
                    isUpdateChasse = true;
                    url = "v2/hunts/" + loungeID + "/allowaddshow";
                    JSONObject json = new JSONObject();
                    int checkAddPub = (isAdminCanAdd) ? 0 : 1;
                    json.put("allow_add", checkAddPub);
                    int checkShowPub = (isAdminCanShow) ? 0 : 1;
                    json.put("allow_show", checkShowPub);
                    response = BaseWebService.getInstance().put(
                            url,
                            json.toString());
                }

                // On success, the hunt in the reply replaces the fields of the shared loungeObject
                // in place, so other screens holding the same object see the new settings, and a
                // preference flag records that a lounge changed.
                if (response.code == 200) {
                    jsonObj = new JSONObject(response.content);
                    if(jsonObj.has("hunt")){
                        MesLounges tmp = DataParseUtils.parseLounges(jsonObj.getJSONObject("hunt"));
                        loungeObject.copy(tmp);
                        PreferenceManager.setLoungeUpdated(true, mActivity);
                    }
                    //update cache tables
                    CommonCacheDB mDB = CommonCacheDB.getInstance();
                    // Both the "sqlite" and the "sqlite_agenda" arrays go to updateAllHunt; a
                    // missing or empty array is skipped.
                    JSONArray mData;
                    if(jsonObj.has("sqlite") ){
                        mData = jsonObj.getJSONArray("sqlite");
                        if (mData != null && mData.length() > 0) {
                            mDB.updateAllHunt(mData);
                        }
                    }
                    if(jsonObj.has("sqlite_agenda")) {
                        if (jsonObj.has("sqlite_agenda")) {
                            mData = jsonObj.getJSONArray("sqlite_agenda");
                            if (mData != null && mData.length() > 0) {
                                mDB.updateAllHunt(mData);
                            }
                        }
                    }
                } else if (response.code == 503) {
                    // Server maintenance: closes this activity and opens MaintenanceActivity with
                    // NEW_TASK|CLEAR_TASK, which clears the existing task so back cannot return
                    // here.
                    mActivity.finish();
                    Intent MaintenanceScreen = new Intent(mActivity, MaintenanceActivity.class);
                    MaintenanceScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(MaintenanceScreen);
                } else if (response.code == 401) {
                    // Session expired and no saved login: the session id is cleared and deConnect
                    // runs through runOnUiThread, because this code runs on the background thread.
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                    } else {
                        // With a saved login, the app tries to sign in again without a session,
                        // using either the stored Facebook id or the stored email and password,
                        // both URL-encoded as UTF-8.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity) + "&device="
                                    + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized="
                                    + 1 + "&name=" + PreferenceManager.getDeviceName(mActivity);

                            fallbacktmp = BaseWebService.getInstance()
                                    .getWithoutSession(url);
                        } else {
                            url = getString(R.string.login_url) + "email="
                                    + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                    + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device="
                                    + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized="
                                    + 1 + "&name=" + PreferenceManager.getDeviceName(mActivity);

                            fallbacktmp = BaseWebService.getInstance()
                                    .getWithoutSession(url);
                        }

                        // Outcome of signing in again. 503 opens the maintenance screen. 200 with
                        // a body saves the new profile and calls getWebserviceDetails again, so
                        // the PUT is retried and response is overwritten. 401, 403 or 404 clear
                        // the session and disconnect. Any other code leaves response holding the
                        // original 401.
                        if (fallbacktmp.code == 503) {
                            mActivity.finish();
                            Intent MaintenanceScreen = new Intent(mActivity, MaintenanceActivity.class);
                            MaintenanceScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(MaintenanceScreen);
                        } else if (fallbacktmp.code == 200) {
                            if (!TextUtils.isEmpty(fallbacktmp.content)) {
                                DataParseUtils.saveUserProfileData(fallbacktmp.content, mActivity);

                                getWebserviceDetails();
                            }
                        } else if (fallbacktmp.code == 401 || fallbacktmp.code == 403
                                || fallbacktmp.code == 404) {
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
         * Runs on the UI thread. A 200 reply leaves the screen through onBackPress, a 400 reply
         * shows the server's body as a toast, and any other code does nothing more here.
         */
        public void runPostExecute() {
            try {
                if (response.code == 200) {
                    onBackPress();
                } else if (response.code == 400) {
                    showToast(response.content);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
