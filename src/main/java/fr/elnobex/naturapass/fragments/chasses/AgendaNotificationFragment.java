/*
 * Shows and edits one lounge's agenda notification settings as two single-choice rows: an email
 * option and a mobile option. onCreateView builds the email labels from a cached option list, or
 * from a resource array if there is no usable cache, then starts GetSettingDoInBackround. That
 * task first shows the cached setting object, then refreshes it from the server and rewrites both
 * cache files when the reply parses. Picking a dialog entry starts PutSettingEmailDoInBackround or
 * PutSettingDoInBackround, which send a PUT and, only when the server's success flag is true,
 * update the shared emailValue or mobileValue index, the row label and the cached setting JSON.
 * All three tasks handle a 401 the same way: log in again with stored credentials and retry once,
 * or clear the session and disconnect. The show* overrides swap the content frame to other lounge
 * screens, passing the lounge id, lounge object and admin flag.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.EmailItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mActivity, loungeObject, loungeID, the JSON file cache helpers and the progress and toast
 * helpers are not declared here and come from BaseFragment. The class listens for clicks itself,
 * so both selection rows share one onClick.
 */
public class AgendaNotificationFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout select_email_value;
    private RelativeLayout select_mobile_value;

    private TextView email_value;
    private TextView mobile_value;

    /**
     * Labels shown in the email dialog. Position i here matches listEmailValue entry i, and
     * emailValue is a position into both lists, not a server value.
     */
    private CharSequence[] arrayEmailValue;
    /**
     * Labels shown in the mobile dialog, loaded from resources. The same index is also used as the
     * server's "wanted" value, so a server value outside the array's range fails when the label is
     * looked up.
     */
    private CharSequence[] arrayMobileValue;
    /**
     * Email options with their server val. The selected item's val, not its position, is what goes
     * into the PUT URL.
     */
    private ArrayList<EmailItem> listEmailValue;

    /**
     * Position of the active email option. It stays 0 when no entry is marked active.
     */
    private int emailValue = 0;
    /**
     * Position of the mobile option. It is read from and written back as the "wanted" number, so
     * it must stay a valid index into arrayMobileValue.
     */
    private int mobileValue = 0;

    /**
     * Notification id placed in the mobile PUT URL path by PutSettingDoInBackround.
     */
    private final String AGENDA_MOBILE_NOTIFICATION_ID="lounge.publication.new";
    private final String AGENDA_EMAIL_NOTIFICATION_ID="";
    /**
     * Cache key for the raw email option array taken from the last successful fetch.
     */
    public final String AGENDA_EMAIL_VALUE = "agenda_email_value";
    /**
     * Cache key for the whole setting object (mobile and email). The put tasks patch it in place
     * after a successful change.
     */
    public final String AGENDA_SETTING_CACHE = "agenda_setting_cache";

    /**
     * Set from the arguments first, then replaced by the lounge object's access level once the
     * arguments are parsed.
     */
    private boolean isAdmin = false;
    private TextView tv_notification_email;
    private TextView tv_notification_mobile;
    private TextView tv_notification_email_detail;
    private TextView tv_notification_mobile_detail;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.group_notification_fragment, container, false);

        this.select_email_value = (RelativeLayout) view.findViewById(R.id.select_email_value);
        this.select_mobile_value = (RelativeLayout) view.findViewById(R.id.select_mobile_value);

        this.email_value = (TextView) view.findViewById(R.id.email_value);
        this.mobile_value = (TextView) view.findViewById(R.id.mobile_value);

        tv_notification_email_detail = ((TextView) view.findViewById(R.id.tv_notification_email_detail));
        tv_notification_mobile_detail = ((TextView) view.findViewById(R.id.tv_notification_mobile_detail));

        tv_notification_email = ((TextView) view.findViewById(R.id.tv_notification_email));
        tv_notification_mobile = ((TextView) view.findViewById(R.id.tv_notification_mobile));

        // Detaches the group_header view from its parent, so it is not displayed on this screen.
        // This is done before setupViews runs on the view.
        final View callBackMessage = view.findViewById(R.id.group_header);
        final ViewGroup parent = (ViewGroup) callBackMessage.getParent();
        parent.removeView(callBackMessage);
        setupViews(view,true);
        setupHeaderControl(view, mActivity.getString(R.string.settings_live));
        // Without arguments, isAdmin stays false and loungeID keeps its inherited value. With
        // arguments, the callback can overwrite both: subscriber access 3 counts as admin.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            parseArguments(0, new GetObjectListener() {
                @Override
                public void onCompleted(String result) {
                    if (result != null) parseObject(0, result);
                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                        isAdmin = loungeObject.getSubscriberAccess() == 3;
                    }
                }

                @Override
                public void onFailed(String error) {
                }
            });
        }

        // Passed to GetSettingDoInBackround as showLoading. It becomes false only when a cached
        // email list parses fully, so the screen already has labels and no progress dialog is
        // shown.
        boolean isCallWS = true;
        // parse email data
        final String jsonString = loadJsonFile(AGENDA_EMAIL_VALUE);
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                final JSONArray jsonArrayEmail = new JSONArray(jsonString);
                if (jsonArrayEmail != null) {
                    listEmailValue = new ArrayList<EmailItem>();
                    // The array is sized to the JSON length. A null entry leaves its slot null,
                    // and listEmailValue then holds fewer items than the array.
                    arrayEmailValue = new CharSequence[jsonArrayEmail.length()];
                    for (int idx = 0; idx < jsonArrayEmail.length(); idx++) {
                        final JSONObject jsonEmail = jsonArrayEmail.getJSONObject(idx);
                        if (jsonEmail != null) {
                            final EmailItem emailItem = new EmailItem();
                            emailItem.val = jsonEmail.getInt("val");
                            emailItem.label = jsonEmail.getString("label");
                            arrayEmailValue[idx] = emailItem.label;
                            // Only entries with an explicit active flag can move the selection. If
                            // several are active, the last one wins; if none are, emailValue keeps
                            // its default 0.
                            if (jsonEmail.has("active")) {
                                emailItem.active = jsonEmail.getBoolean("active");
                                if (emailItem.active) {
                                    email_value.setText(emailItem.label);
                                    emailValue = idx;
                                }
                            }
                            listEmailValue.add(emailItem);
                        }
                    }
                    // Reached only when every entry parsed. A missing "val" or "label" throws and
                    // jumps to the catch, which replaces everything with the resource defaults.
                    isCallWS = false;
                }

            } catch (Exception e) {
                // The fallback leaves isCallWS true, so the fetch shows a loading dialog.
                initEmailValue();
                e.printStackTrace();
            }
        } else {
            initEmailValue();
        }

        // Mobile labels always come from resources; the server only supplies the chosen index.
        arrayMobileValue = mActivity.getResources().getStringArray(R.array.group_mobile_value);

        final String value = mActivity.getResources().getString(R.string.txt_noti_agenda);
        // Both detail lines use the same agenda label as their format argument.
        tv_notification_email_detail.setText(mActivity.getResources().getString(R.string.group_setting_email_detail, value));
        tv_notification_mobile_detail.setText(mActivity.getResources().getString(R.string.group_setting_mobile_detail, value));

        email_value.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        mobile_value.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        select_mobile_value.setOnClickListener(this);
        select_email_value.setOnClickListener(this);

        tv_notification_email.setTypeface(helevita_bold);
        tv_notification_mobile.setTypeface(helevita_bold);
        // Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the
        // default serial executor.
        new GetSettingDoInBackround(isCallWS).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    /**
     * Builds the default email options from the resource array. The first option is active and
     * each val is its position plus one, so three labels give vals 1, 2 and 3 with the first
     * active. emailValue is left unchanged here.
     */
    public void initEmailValue() {
        arrayEmailValue = mActivity.getResources().getStringArray(R.array.group_email_value);
        listEmailValue = new ArrayList<EmailItem>();
        for (int idx = 0; idx < arrayEmailValue.length; idx++) {
            final EmailItem item = new EmailItem();
            item.label = arrayEmailValue[idx].toString();
            item.active = (idx == 0) ? true : false;
            item.val = (idx == arrayEmailValue.length) ? 0 : idx + 1;
            listEmailValue.add(item);
        }
    }

    /**
     * Both rows open a dialog preselected with the current index. The chosen position is not
     * applied locally here; the label changes only in the task's onPostExecute when the server
     * reports success, so a failed call leaves the old choice shown.
     */
    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        switch (v.getId()){
            case R.id.select_email_value:
                builder.setTitle(mActivity.getString(R.string.group_setting_value_title)).setSingleChoiceItems(
                        arrayEmailValue,
                        emailValue,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int pos)
                            {
                                // pos is a position in listEmailValue. The task's constructor
                                // reads that item on the UI thread, before any background work
                                // starts.
                                new PutSettingEmailDoInBackround(pos).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                                dialog.dismiss();
                            }
                        }
                );
                builder.create().show();
                break;

            case R.id.select_mobile_value:
                builder.setTitle(mActivity.getString(R.string.group_setting_value_title)).setSingleChoiceItems(
                        arrayMobileValue,
                        mobileValue,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int pos)
                            {
                                // The dialog position itself is sent as the new setting value; no
                                // separate value table is consulted.
                                new PutSettingDoInBackround(AGENDA_MOBILE_NOTIFICATION_ID,pos).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                                dialog.dismiss();
                            }
                        }
                );
                builder.create().show();
                break;
        }
    }
    /*
    *   Method override from super classe
    * */

    @Override
    protected void showMurTab() {
        ChasseMurFragment fragment = (ChasseMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMurFragment");
        if(fragment == null){
            Bundle b = new Bundle();
            b.putInt("chasseID",loungeObject.getLoungeId());
            b.putBoolean("isAdmin", isAdmin);

            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            ChasseMurFragment _fragment = new ChasseMurFragment();
            _fragment.setArguments(b);
            ft.add(R.id.content_frame, _fragment, "ChasseMurFragment");
            ft.addToBackStack(null);
            ft.commit();
        }else{
            returnToParent();
        }
    }

    @Override
    protected void showCarteTab() {
        returnToParent();
        final Bundle b = new Bundle();
        b.putInt("chasseID", loungeID);
        b.putString("from", "GroupInfoFragment");
        b.putBoolean("isAdmin", isAdmin);

        b.putParcelable("chasseObject", loungeObject);
        final ChasseMapFragment fragment = (ChasseMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag(
                "ChasseMapFragment");
        if (fragment != null) {
            fragment.clearMapInstance();
        }
        final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        final ChasseMapFragment mapFragment = new ChasseMapFragment();
        mapFragment.setArguments(b);
        ft.replace(R.id.content_frame, mapFragment, "ChasseMapFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showMembers() {
        returnToParent();
        Bundle b = new Bundle();
        b.putInt("chasseID",loungeID);
        b.putString("from", "GroupSettings");
        b.putParcelable("chasseObject",loungeObject);
        b.putBoolean("isAdmin", isAdmin);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        if(isAdmin){
            ChasseMembersManagement _fragment = new ChasseMembersManagement();
            _fragment.setArguments(b);
            ft.replace(R.id.content_frame, _fragment, "ChasseMembersManagement");
            ft.addToBackStack(null);
            ft.commit();
        }else{
            ChasseNonAdminInfoFragment _fragment = new ChasseNonAdminInfoFragment();
            _fragment.setArguments(b);
            ft.replace(R.id.content_frame, _fragment, "ChasseNonAdminInfoFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    protected void showDiscussion() {
        returnToParent();
        Bundle b = new Bundle();
        b.putInt("chasseID",loungeID);
        b.putString("from", "GroupMur");
        b.putParcelable("chasseObject",loungeObject);
        b.putBoolean("isAdmin", isAdmin);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseDiscussionFragment _fragment = new ChasseDiscussionFragment();
        _fragment.setArguments(b);
        ft.replace(R.id.content_frame, _fragment, "ChasseDiscussionFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Passes the back stack size minus one to returnToLevel; with three entries on the stack,
     * level 2 is requested.
     */
    public void returnToParent() {
        final int count = mActivity.getSupportFragmentManager().getBackStackEntryCount();
        mActivity.returnToLevel(count - 1);
    }
    /**
     * Loads the user's setting for this lounge: cached copy first, then the server. It writes
     * emailValue, mobileValue and both label lists from the worker thread, and the UI reads them
     * in onProgressUpdate and onPostExecute.
     */
    private class GetSettingDoInBackround extends AsyncTask<Void, Void, Void> {

        WebResponse response;
        WebResponse loginResponse;
        JSONObject jsonObj;
        /**
         * Set from the constructor. When false, no progress dialog is opened; the later
         * showProgressDialog(false) call is still made.
         */
        boolean showLoading ;

        public GetSettingDoInBackround(boolean showLoading) {
            this.showLoading = showLoading;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showLoading) {
                showProgressDialog(true, true);
            }
            response = new WebResponse();
        }

        /**
         * The isAdded guard stops view and resource access after the fragment has been detached
         * while the request ran. The try block absorbs an out-of-range index or null label coming
         * from server data.
         */
        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            try {
                showProgressDialog(false);
                email_value.setText(arrayEmailValue[emailValue]) ;
                mobile_value.setText(arrayMobileValue[mobileValue]) ;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (final Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        /**
         * Called through publishProgress after the cached setting is parsed, so cached choices
         * appear before the network reply arrives.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            email_value.setText(arrayEmailValue[emailValue]) ;
            mobile_value.setText(arrayMobileValue[mobileValue]);
        }

        /*
        * get webservice for get group setting
        * */
        public void getWebserviceDetails() {

            try {
                String sContent = loadJsonFile(AGENDA_SETTING_CACHE);
                if (!TextUtils.isEmpty(sContent)) {
                    jsonObj = new JSONObject(sContent);
                    parseSetting();
                    publishProgress();
                }
                if (ConnectivityUtils.isConnected(mActivity)) {
                    final String url = "v2/lounges/" + loungeID + "/parameters/user";
                    // The path is relative. getInstance is passed 10 here, while the other calls
                    // use the no-argument form.
                    response = BaseWebService.getInstance(10).get(url);
                    switch (response.code) {
                        case 200:
                            jsonObj = new JSONObject(response.content);
                            if (jsonObj.has("email")) {
                                final JSONArray jsonArrayEmail = jsonObj.getJSONArray("email");
                                if (jsonArrayEmail != null && jsonArrayEmail.length() > 0) {
                                    // The email array is cached on its own so the next
                                    // onCreateView can build dialog labels before any network
                                    // call. An empty array is not written, so an older list is
                                    // kept.
                                    writeJsonfile(AGENDA_EMAIL_VALUE, jsonArrayEmail.toString());
                                }
                            }
                            // The setting cache is rewritten only when parseSetting found a mobile
                            // "wanted" value or an active email entry; otherwise the previous
                            // cache stays.
                            if (parseSetting()) {
                                writeJsonfile(AGENDA_SETTING_CACHE, jsonObj.toString());
                            }
                            break;
                        case 401:
                            // Stops if the activity is gone, because the steps below need it for
                            // preferences and navigation.
                            if (mActivity == null || mActivity.isFinishing()) {
                                return;
                            }

                            // Without a saved login, the session is cleared and deConnect is
                            // posted to the UI thread, since this code runs on the background
                            // thread.
                            if (!PreferenceManager.isSaveLogin(mActivity)) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                // The login URL is rebuilt from stored preferences, using the
                                // Facebook form or the email/password form. In the email form,
                                // only the email is URL-encoded.
                                String loginUrl;
                                if (PreferenceManager.isFBLogin(mActivity)) {
                                    loginUrl = getString(R.string.getUserFacebookLoginAction_url)
                                            + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                            + "&device=" + getString(R.string.android)
                                            + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                            + "&authorized=1"
                                            + "&name=" + PreferenceManager.getDeviceName(mActivity);

                                    loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                                } else {
                                    loginUrl = getString(R.string.login_url)
                                            + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                            + "&password=" + PreferenceManager.getLoginPassword(mActivity)
                                            + "&device=" + getString(R.string.android)
                                            + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                            + "&authorized=1"
                                            + "&name=" + PreferenceManager.getDeviceName(mActivity);

                                    loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                                }
                                switch (loginResponse.code) {
                                    case HttpURLConnection.HTTP_UNAVAILABLE:
                                        mActivity.finish();
                                        final Intent i = new Intent(mActivity, MaintenanceActivity.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                        break;
                                    case HttpURLConnection.HTTP_OK:
                                        if (!TextUtils.isEmpty(loginResponse.content)) {
                                            DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                            // After the new profile data is saved, the whole
                                            // method runs again, including the cache step and a
                                            // second publishProgress.
                                            getWebserviceDetails();
                                        }
                                        break;
                                    default:
                                        PreferenceManager.setSessionID(null, mActivity);
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mActivity.deConnect();
                                            }
                                        });
                                        break;
                                }
                            }
                            break;

                        // A 503 finishes the current activity and starts MaintenanceActivity as a
                        // new task, clearing the old task.
                        case HttpURLConnection.HTTP_UNAVAILABLE:
                            mActivity.finish();
                            final Intent maintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
                            maintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(maintenanceIntent);
                            break;

                        default:
                            showToast(response.content);
                    }
                } else if (TextUtils.isEmpty(sContent)) {
                    emailValue = 0;
                    mobileValue = 1;
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
                e.printStackTrace();
            }
        }

        /**
         * Copies the setting in jsonObj into the shared fields. It returns true if a mobile
         * "wanted" value or an active email was found. Example:
         * {"mobile":[{"wanted":1}],"email":[{"val":1,"label":"A"},{"val":2,"label":"B","active":true}]}
         * sets mobileValue 1 and emailValue 1, and returns true.
         */
        private boolean parseSetting() throws JSONException {
            boolean isCallWS = false;
            // parse mobile data
            if (jsonObj.has("mobile")) {
                final JSONArray jsonArray = jsonObj.getJSONArray("mobile");
                if (jsonArray != null && jsonArray.length() > 0) {
                    // Only the first mobile entry is read; any later entries are ignored.
                    final JSONObject jsonMobileNoti = jsonArray.getJSONObject(0);
                    if (jsonMobileNoti != null) {
                        mobileValue = jsonMobileNoti.getInt("wanted");
                        isCallWS = true;
                    }
                }
            }

            // parse email data
            if (jsonObj.has("email")) {
                final JSONArray jsonArrayEmail = jsonObj.getJSONArray("email");
                // The list is cleared before rebuilding so its positions stay aligned with the new
                // arrayEmailValue.
                listEmailValue.clear();
                if (jsonArrayEmail != null && jsonObj.length() > 0) {
                    arrayEmailValue = new CharSequence[jsonArrayEmail.length()];
                    for (int idx = 0; idx < jsonArrayEmail.length(); idx++) {
                        final JSONObject jsonEmail = jsonArrayEmail.getJSONObject(idx);
                        if (jsonEmail != null) {
                            final EmailItem emailItem = new EmailItem();
                            emailItem.val = jsonEmail.getInt("val");
                            emailItem.label = jsonEmail.getString("label");
                            arrayEmailValue[idx] = emailItem.label;
                            if (jsonEmail.has("active")) {
                                emailItem.active = jsonEmail.getBoolean("active");
                                if (emailItem.active) {
                                    emailValue = idx;
                                    isCallWS = true;
                                }
                            }
                            listEmailValue.add(emailItem);
                        }
                    }
                }
            }
            return isCallWS;
        }
    }

    /**
     * Changes which email option is active. The constructor fixes itemSelected from the dialog
     * position, and its val is placed in the PUT URL. A position outside listEmailValue throws in
     * the constructor, on the UI thread.
     */
    private class PutSettingEmailDoInBackround extends AsyncTask<Void, Void, Boolean> {

        WebResponse response;
        WebResponse loginResponse;
        private int selected = 0;
        private EmailItem itemSelected;
        JSONObject jsonObj;

        public PutSettingEmailDoInBackround(int selected) {
            this.selected = selected;
            itemSelected = listEmailValue.get(selected);
        }

        @Override
        protected void onPreExecute() {
            // The code is preset to 400, so the response never holds the default code before the
            // real reply replaces it.
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return getWebserviceDetails();
            } catch (final Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);

            // result is true only when the server replied 200 with success true, or when a retry
            // after re-login did so.
            if (result) {
                emailValue = selected;
                email_value.setText(itemSelected.label);
                // update to cache
               String sContent = loadJsonFile(AGENDA_SETTING_CACHE);
               // If there is no cached setting, nothing is patched; the next fetch fills the
               // cache.
               if (!TextUtils.isEmpty(sContent)) {
                   JSONObject jsonObjNoti = null;
                   try {
                       jsonObjNoti = new JSONObject(sContent);
                       if (jsonObjNoti.has("email")) {
                           JSONArray jsonArrayEmail = jsonObjNoti.getJSONArray("email");
                           if (jsonArrayEmail != null && jsonArrayEmail.length() > 0) {
                               for (int idx = 0; idx < jsonArrayEmail.length(); idx++) {
                                   JSONObject jsonEmail = jsonArrayEmail.getJSONObject(idx);
                                   if (jsonEmail != null) {
                                       // Each cached entry becomes active exactly when its val
                                       // equals the chosen val, so the next cache parse selects
                                       // the same position.
                                       jsonEmail.put("active", jsonEmail.getInt("val") == itemSelected.val);
                                       writeJsonfile(AGENDA_SETTING_CACHE, jsonObjNoti.toString());
                                   }
                               }
                           }
                       }


                   } catch (Exception e) {
                       e.printStackTrace();
                   }
               }
            }
        }

        /**
         * Checks isAdded first because getString below needs the fragment attached. The result
         * stays false on any error, non-200 code or missing success key.
         */
        public boolean getWebserviceDetails() {
            if (!isAdded()) {
                return false;
            }
            boolean result = false;
            try {
                // The path is built as lounges/{loungeID}/subscribers/{val}/mailable, with the
                // lounges and subscribers segments taken from string resources.
                String url = getString(R.string.lounges_url) + "/" + loungeID + "/" +
                        getString(R.string.subscribers_url) + "/" + itemSelected.val + "/mailable";
                response = BaseWebService.getInstance().put(url, null);
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("success")) {
                            result = jsonObj.getBoolean("success");
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        final Intent i = new Intent(mActivity, MaintenanceActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            String loginUrl;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            } else {
                                loginUrl = getString(R.string.login_url)
                                        + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                        + "&password=" + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }
                            // Unlike the fetch task, only 401, 403 and 404 from the login call
                            // clear the session; any other login failure shows its content as a
                            // toast.
                            if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                final Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == HttpURLConnection.HTTP_OK){
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // The retry's result becomes this call's result, so a
                                    // successful second PUT still updates the UI.
                                    result = getWebserviceDetails();
                                }
                            } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN
                                    || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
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
                        }
                        break;

                    // Any other status shows the response body as a toast, and result stays false.
                    default:
                        showToast(response.content);
                }
            } catch (final Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return result;
        }
    }

    /**
     * Changes the mobile notification setting. id is the notification id placed in the URL, and
     * mSetting is the dialog position sent as the new value.
     */
    private class PutSettingDoInBackround extends AsyncTask<Void, Void, Boolean> {

        WebResponse response;
        WebResponse loginResponse;
        String id;
        int mSetting;
        JSONObject jsonObj;

        public PutSettingDoInBackround(String id,int mSetting) {
            this.id = id;
            this.mSetting = mSetting;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Always shows a progress dialog, unlike the fetch task, which can skip it.
            showProgressDialog(true, true);
            response = new WebResponse();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return getWebserviceDetails();
            } catch (final Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);
            if (result) {
                // The position becomes mobileValue and is written into the cache as "wanted", so
                // the cache, the server and the label index stay in step.
                mobileValue = mSetting;
                mobile_value.setText(arrayMobileValue[mobileValue]);
                // update to cache
                String sContent = loadJsonFile(AGENDA_SETTING_CACHE);
                if (!TextUtils.isEmpty(sContent)) {
                    JSONObject jsonObjNoti = null;
                    try {
                        jsonObjNoti = new JSONObject(sContent);
                        if (jsonObjNoti.has("mobile")) {
                            final JSONArray jsonArray = jsonObjNoti.getJSONArray("mobile");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                // Only the first mobile entry in the cache is patched, matching
                                // how parseSetting reads it.
                                final JSONObject jsonMobileNoti = jsonArray.getJSONObject(0);
                                if (jsonMobileNoti != null) {
                                    jsonMobileNoti.put("wanted", mobileValue);
                                    writeJsonfile(AGENDA_SETTING_CACHE, jsonObjNoti.toString());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public boolean getWebserviceDetails() {
            boolean result = false;
            try {
                // Example: mSetting 1 and loungeID 42 give "v1/users/" + id +
                // "/notifications/1/wanteds/42/object".
                final String url = "v1/users/" + id + "/notifications" + "/"
                        + mSetting + "/wanteds/" + loungeID + "/object";
                response = BaseWebService.getInstance().put(url, null);

                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("success")) {
                            result = jsonObj.getBoolean("success");
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        final Intent i = new Intent(mActivity, MaintenanceActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            String loginUrl;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            } else {
                                loginUrl = getString(R.string.login_url)
                                        + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                        + "&password=" + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }
                            if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                final Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == HttpURLConnection.HTTP_OK) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // After the profile is saved, the same PUT is retried and its
                                    // outcome is returned.
                                    result = getWebserviceDetails();
                                }
                            } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN
                                    || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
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
                        }
                        break;

                    default:
                        // Other statuses show the response body as a toast and return false, so
                        // the label and cache are not changed.
                        showToast(response.content);
                }
            } catch (final Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return result;
        }
    }

}
