/*
 * Lets the user pick device contacts with email addresses as tokens and send them an email
 * invitation to a group. On creation the group id is read from the arguments, and a background
 * task loads email rows from the contacts provider into a Person list. That list backs a filtering
 * adapter on the token field. Token add and remove callbacks flag each Person as selected, which
 * hides it from suggestions, and set the send layout's selected state, which gates the send click.
 * Sending joins the chosen addresses with semicolons and posts them with the typed message; on a
 * 401 it may log in again and repeat the post, and on a 503 it opens the maintenance screen.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Person;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ContactsCompletionView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Acts as its own token listener so the selected flag on each Person stays in step with the tokens
 * shown in the completion view.
 */
public class CreateGroupInviteNonMemberFragment extends CreateGroupBaseFragment implements TokenCompleteTextView.TokenListener {

    private ArrayAdapter<Person> adapter;
    /**
     * Replaced by the result of the background load; the adapter is built over this same list, so
     * flags set by the token callbacks are what keepObject later reads.
     */
    private ArrayList<Person> emaiList = new ArrayList<>();

    private ContactsCompletionView completionView;
    /**
     * Set to this fragment in onCreateView so the inner task can register it once the adapter
     * exists.
     */
    private TokenCompleteTextView.TokenListener listener;
    private TextView envoyer_tv;
    private EditText message_edt;
    /**
     * Its selected state also records whether at least one recipient token is present, as
     * maintained by updateTokenConfirmation.
     */
    private RelativeLayout layout_send;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View createGroupInviteNonMemberView = inflater.inflate(R.layout.create_group_invite_non_member_layout, container, false);
        final TextView etape_title_tv = createGroupInviteNonMemberView.findViewById(R.id.etape_title_tv);
        listener = this;
        envoyer_tv = createGroupInviteNonMemberView.findViewById(R.id.envoyer_tv);
        message_edt = createGroupInviteNonMemberView.findViewById(R.id.message_edt);
        layout_send = createGroupInviteNonMemberView.findViewById(R.id.layout_continue);

        completionView = createGroupInviteNonMemberView.findViewById(R.id.receiver_ediitext);

        if (getArguments() != null) {
            // When the argument is absent, groupID stays 0, which is passed below as false for
            // groupID > 0.
            groupID = getArguments().getInt("objectID", 0);
        }

        layout_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks while no token is present do nothing; executeInviteByEmail still checks
                // the token list itself.
                if (layout_send.isSelected()) executeInviteByEmail();
            }
        });

        handleHeaderBotton(createGroupInviteNonMemberView, groupID > 0, false);

        setupViews(createGroupInviteNonMemberView, true);

        envoyer_tv.setTypeface(helevita_bold);
        etape_title_tv.setTypeface(helevita_bold);
        // Starts the contact load; the adapter and token listener are attached only when it
        // finishes, so no suggestions appear before then.
        getContact();

        return createGroupInviteNonMemberView;
    }

    @Override
    public void getContact() {
        super.getContact();
        // The contacts come from the local provider, but without a connection the load is skipped
        // and the field never gets an adapter.
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetContactsInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
        }
    }

    private class GetContactsInBackround extends AsyncTask<Void, Void, Void> {

        /**
         * When false, onPreExecute shows no progress dialog, although onPostExecute still calls
         * showProgressDialog(false).
         */
        private boolean isShowLoading;

        public GetContactsInBackround(boolean isShowLoading) {
            super();
            this.isShowLoading = isShowLoading;
        }

        @Override
        protected void onPreExecute() {
            if (isShowLoading) showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs on a worker thread; the isAdded check stops the contact query once the fragment
            // is detached and getActivity may be null.
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) return;
            runPostExecute();
            showProgressDialog(false);
        }

        public void getWebserviceDetails() {
            if (!isAdded()) return;
            try {
                // Any exception here, such as a SecurityException when contact access is denied,
                // is caught below and leaves the previous list in place.
                emaiList = getNameEmailDetails();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public void runPostExecute() {
            if (emaiList == null) return;
            // The adapter filters emaiList through keepObject as the user types, and getView shows
            // each person's name and address.
            adapter = new FilteredArrayAdapter<Person>(getActivity(), R.layout.person_layout, emaiList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    if (convertView == null) {
                        LayoutInflater l = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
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

    private void executeInviteByEmail() {
        List<Person> emailObjectList = completionView.getObjects();

        // Sending is refused with an alert when no token has been entered, and with a no-network
        // alert when offline.
        if (emailObjectList != null && emailObjectList.size() > 0) {
            if (InternetConnection.isConnected(getActivity())) {
                new InviteToGroupByMailDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                CommonMethods.showAlertNoNetwork(getActivity(), false);
            }
        } else {
            CommonMethods.showAlertMessage(getActivity(), R.string.app_name, R.string.enter_all_fields, false);
        }
    }

    private class InviteToGroupByMailDoInBackround extends AsyncTask<Void, Void, Void> {

        WebResponse response;
        WebResponse loginResponse;
        JSONObject jsonObj;

        public InviteToGroupByMailDoInBackround() {
            super();
        }

        @Override
        protected void onPreExecute() {
            // A fresh response is created before the work starts so runPostExecute always has an
            // object to read, even if doInBackground throws before the post.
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
            if (!isAdded()) return;
            runPostExecute();
            showProgressDialog(false);
        }

        public void getWebserviceDetails() {
            if (!isAdded()) return;
            try {
                // The path is built from string resources as
                // groupes_url/<groupID>/invites_url/lounge_invite_mail_url.
                String url = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.invites_url) + "/"
                        + getString(R.string.lounge_invite_mail_url);
                // The token list is read from the view on the worker thread at send time.
                List<Person> emailObjectList = completionView.getObjects();
                String emailID = "";
                // The addresses are joined with semicolons and no trailing separator: three people
                // a, b and c give "a;b;c", and a single person gives just "a".
                for (int i = 0; i < emailObjectList.size(); i++) {
                    Person pobj = emailObjectList.get(i);
                    if (i < emailObjectList.size() - 1) {
                        emailID += pobj.getEmail().toString() + ";";
                    } else {
                        emailID += pobj.getEmail().toString();
                    }
                }

                JSONObject groupJsonObj = new JSONObject();
                JSONObject emailInneJsonObj = new JSONObject();
                emailInneJsonObj.put("to", emailID);
                emailInneJsonObj.put("subject", "Invitation");
                emailInneJsonObj.put("body", message_edt.getText().toString().trim());
                // Request body shape: {"email":{"to":"a;b","subject":"Invitation","body":<trimmed
                // message>}}.
                groupJsonObj.put("email", emailInneJsonObj);

                response = BaseWebService.getInstance().post(url, groupJsonObj.toString());

                switch (response.code) {
                    // Success is reported later on the UI thread by runPostExecute.
                    case 200: {
                        break;
                    }

                    case 401: {
                        // Without saved credentials, the session id is cleared and the activity's
                        // deConnect runs on the UI thread.
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();

                                }
                            });
                        } else {
                            // make login here
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                // With saved credentials, the app logs in again, either by
                                // Facebook id or by email and password from preferences, and the
                                // request carries no session.
                                String urlToConnect = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(urlToConnect);
                            } else {
                                String urlToConnect = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(urlToConnect);
                            }

                            // Maintenance during re-login finishes the current activity and starts
                            // MaintenanceActivity in a new, cleared task.
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // After the login content is stored, the whole invite is sent
                                    // again by calling this method recursively. Its result
                                    // overwrites response, so runPostExecute reports the outcome
                                    // of the retry.
                                    getWebserviceDetails();
                                }
                            } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();

                                    }
                                });
                            } else {
                                // Any other login status shows the server's content as a toast.
                                showToast(loginResponse.content);
                            }
                        }

                        break;
                    }


                    // check IF MAINTENANCE
                    case 503: {
                        // Same maintenance handling as during re-login, triggered here by the
                        // invite request itself.
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    }

                    default: {
                        // Any other invite status shows the server's content as a toast.
                        showToast(response.content);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public void runPostExecute() {
            try {
                // Only a 200 brings the success alert; other outcomes were already handled inside
                // getWebserviceDetails.
                if (response.code == 200) {

                    CommonMethods.showAlertMessage(getActivity(), R.string.app_name, R.string.invitation_bravo, true);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On token Added
     */
    @Override
    public void onTokenAdded(Object token) {
        Person p = (Person) token;
        // Marking the person selected removes it from suggestions through keepObject, so it cannot
        // be added twice; the guard skips setting a flag that is already set.
        if (p != null && !p.isSelected()) {
            p.setSelected(true);
        }
        updateTokenConfirmation();
    }

    /**
     * On token Removed
     */
    @Override
    public void onTokenRemoved(Object token) {
        Person p = (Person) token;
        // Clearing the flag lets the removed person appear in suggestions again.
        if (p != null && p.isSelected()) {
            p.setSelected(false);
        }
        updateTokenConfirmation();
    }

    /**
     * Called after every token change so the send button's enabled look matches whether any
     * recipient remains.
     */
    private void updateTokenConfirmation() {
        List<Person> pl = completionView.getObjects();
        if (pl == null || pl.size() == 0) {
            layout_send.setSelected(false);
        } else {
            layout_send.setSelected(true);
        }
    }

    public ArrayList<Person> getNameEmailDetails() throws SecurityException {
        ArrayList<Person> names = new ArrayList<>();

        ContentResolver cr = getActivity().getContentResolver();

        Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI, ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,};

        // Rows whose address is an empty string are excluded in the query itself.
        String selection = ContactsContract.CommonDataKinds.Email.DATA + " <> ''";

        // Entries whose display name has no '@' come first and entries named like an address come
        // after. Within each group, rows are ordered by display name and then by address, compared
        // without case.
        String sortBy = "CASE WHEN " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + ", "
                + ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE";

        Cursor cursor = cr.query(uri, projection, selection, null, sortBy);

        if (cursor.moveToFirst()) {
            do {
                // The column indices follow the projection order: 1 is the display name, 2 the
                // thumbnail URI and 3 the address.
                String name = cursor.getString(1);
                String email = cursor.getString(3);
                String img_url = cursor.getString(2);

                Uri photo = null;
                // A missing thumbnail leaves photo null, and a parse failure is logged and also
                // leaves it null.
                if (!TextUtils.isEmpty(img_url)) {
                    try {
                        photo = Uri.parse(img_url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Logger.i(getClass().getName(), "photo =" + photo);
                if (email != null && email.length() >= 5) {
                    names.add(new Person(name, email, photo));
                }
            } while (cursor.moveToNext());
        }

        // The cursor is closed only after every row has been copied into Person objects, so the
        // returned list does not depend on it.
        cursor.close();

        return names;
    }

}
