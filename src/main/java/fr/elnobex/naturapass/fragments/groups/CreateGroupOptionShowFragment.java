/*
 * Second screen of the group wizard, where the user picks who may post in the group's discussion
 * and who may read it: members or admins. Each question is a pair of mutually exclusive flags, and
 * the next button is coloured as active only when both pairs have a choice. When a new group is
 * being created, the choices are packed with the earlier steps' values into a Bundle for the next
 * fragment. When an existing group is passed in, an AsyncTask sends the two settings to the
 * server, refreshes the local group cache and goes back on success. That task also logs in again
 * and retries when the server answers 401.
 */
package fr.elnobex.naturapass.fragments.groups;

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
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class CreateGroupOptionShowFragment extends CreateGroupBaseFragment implements View.OnClickListener {
    private final String TAG = CreateGroupOptionShowFragment.class.getName();

    /**
     * Values collected by earlier wizard steps, passed on unchanged to the next step. The defaults
     * apply only when there are no arguments; with arguments, missing int keys read as 0 because
     * of Bundle.getInt's default.
     */
    private String name = "";
    private String description = "";
    private String photo = "";
    private int pub_allow_add = 1;
    private int pub_allow_show = 1;

    private TextView etape_title_tv, qui_peut_title_tv;
    private TextView public_tv, publier_admin_layout_tv, public_consulter_tv, publier_consulter_admin_layout_tv, txt_btn_suivant, qui_peut_consulter_title_tv;
    private RelativeLayout btn_suivant, public_layout, publier_admin_layout, public_consulter_layout, publier_consulter_admin_layout;

    /**
     * Two pairs: post permission (MembersCanAdd/AdminCanAdd) and read permission
     * (MembersCanShow/AdminCanShow). The click handling keeps at most one flag per pair true, but
     * both may be false after the user unticks a row.
     */
    private boolean isMembersCanAdd = false, isAdminCanAdd = false, isMembersCanShow = false, isAdminCanShow = false;

    private ImageView pubier_membres_check, pubier_admin_check, consulter_membres_check, consulter_admin_check;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_group_limit_discussion, container, false);

        // In edit mode the name and description from the arguments are replaced by the ones stored
        // in the group object.
        if (getArguments() != null) {
            name = getArguments().getString("name");
            description = getArguments().getString("description");
            photo = getArguments().getString("photo");
            pub_allow_add = getArguments().getInt("allow_add_pub");
            pub_allow_show = getArguments().getInt("allow_show_pub");

            // A non-null groupObject switches the screen into edit mode: groupID and isUpdateGroup
            // are set here and used later for the server call.
            groupObject = (MesGroupItem) getArguments().getParcelable("groupObject");
            if (groupObject != null) {
                groupID = groupObject.getGroupID();
                isUpdateGroup = true;
                name = groupObject.getGroupName();
                description = groupObject.getDesc();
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

        setupViews(rootView, true);

        etape_title_tv.setTypeface(helevita_bold);
        qui_peut_title_tv.setTypeface(helevita_bold);
        qui_peut_consulter_title_tv.setTypeface(helevita_bold);

        public_tv.setTypeface(helevita_bold);
        publier_admin_layout_tv.setTypeface(helevita_bold);
        public_consulter_tv.setTypeface(helevita_bold);
        publier_consulter_admin_layout_tv.setTypeface(helevita_bold);
        txt_btn_suivant.setTypeface(helevita_bold);

        // The flag passed here is true only when an existing group's id was loaded above.
        handleHeaderBotton(rootView, groupID > 0, false);

        // Runs before the listeners are attached. In create mode it does nothing, so all four
        // flags stay false and the button keeps the unselected colour set below.
        display();

        btn_suivant.setOnClickListener(this);
        public_layout.setOnClickListener(this);
        publier_admin_layout.setOnClickListener(this);
        public_consulter_layout.setOnClickListener(this);
        publier_consulter_admin_layout.setOnClickListener(this);

        // Same colour rule repeated after every toggle: active colour when isNextScreen() holds,
        // otherwise the unselected colour.
        btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, isNextScreen() ? R.color.group_actionbar : R.color.message_filter_no_selected_mur));

        return rootView;
    }

    /**
     * Fills the ticks from an existing group. A server value of 1 selects members, and any other
     * value selects admins. Each pair therefore always gets exactly one choice, and the button is
     * active straight away.
     */
    public void display() {
        if (groupObject != null) {
            // In edit mode the button label becomes the validate text, since this screen saves
            // instead of moving on.
            txt_btn_suivant.setText(mActivity.getString(R.string.valider_caps));
            if (groupObject.getAllowAddChat() == 1) {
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
            if (groupObject.getAllowshowChat() == 1) {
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
            btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, isNextScreen() ? R.color.group_actionbar : R.color.message_filter_no_selected_mur));
        }
    }

    /**
     * True only when each pair has a choice. For example, members-can-add with nothing ticked for
     * reading gives true && false = false, so the button stays inactive.
     */
    private boolean isNextScreen() {
        return (isAdminCanAdd || isMembersCanAdd) && (isAdminCanShow || isMembersCanShow);
    }

    /**
     * Builds the arguments for the next step. With no group object it replaces the content frame
     * with the type-selection fragment; otherwise it starts the update task, but only when a
     * connection is available.
     */
    private void showNextStep() {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("description", description);
        bundle.putString("photo", photo);
        bundle.putInt("allow_add_pub", pub_allow_add);
        bundle.putInt("allow_show_pub", pub_allow_show);
        // Encoding shared with the server call: an admin choice is stored as 0 and a members
        // choice as 1. Because isNextScreen() has passed, the flag that is false here always
        // belongs to a selected members row.
        bundle.putInt("allow_add_discussion", isAdminCanAdd ? 0 : 1);
        bundle.putInt("allow_show_discussion", isAdminCanShow ? 0 : 1);
        // Tells the next fragment which screen sent it.
        bundle.putString("from", "CreateGroupOptionShowFragment");

        if (groupObject == null) {
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            CreateGroupOptionTypeFragment fragment = new CreateGroupOptionTypeFragment();
            fragment.setArguments(bundle);
            ft.replace(R.id.content_frame, fragment, "CreateGroupOptionTypeFragment");
            // Back-stack entry, so pressing back on the next step returns here with the current
            // choices.
            ft.addToBackStack(null);
            ft.commit();
        } else {
            if (ConnectivityUtils.isConnected(mActivity)) {
                new UpdateLoungeDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                showToast(R.string.no_internet);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_suivant:
                // The button is inert until both pairs are chosen. Create mode moves to the next
                // step, and edit mode starts the update task directly.
                if (isNextScreen()) {
                    if (groupObject == null) {
                        showNextStep();
                    } else {
                        new UpdateLoungeDoInBackround().execute();
                    }
                }
                break;
            case R.id.public_layout:
                // Tapping a ticked row unticks it without selecting the other one. Tapping an
                // unticked row selects it and clears its partner, which keeps the pair exclusive.
                // The three cases below follow the same pattern for their rows.
                if (isMembersCanAdd) {
                    isMembersCanAdd = false;
                    pubier_membres_check.setVisibility(View.GONE);
                } else {
                    isMembersCanAdd = true;
                    isAdminCanAdd = false;
                    pubier_membres_check.setVisibility(View.VISIBLE);
                    pubier_admin_check.setVisibility(View.GONE);
                }

                btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, isNextScreen() ? R.color.group_actionbar : R.color.message_filter_no_selected_mur));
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
                btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, isNextScreen() ? R.color.group_actionbar : R.color.message_filter_no_selected_mur));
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
                btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, isNextScreen() ? R.color.group_actionbar : R.color.message_filter_no_selected_mur));
                break;
            case R.id.publier_consulter_admin_layout:
                if (isAdminCanShow) {
                    isAdminCanShow = false;
                    consulter_admin_check.setVisibility(View.GONE);
                } else {
                    // Clears the members flag before setting the admin flag, so the read pair
                    // never has both flags true.
                    isMembersCanShow = false;
                    isAdminCanShow = true;
                    consulter_admin_check.setVisibility(View.VISIBLE);
                    consulter_membres_check.setVisibility(View.GONE);
                }
                btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, isNextScreen() ? R.color.group_actionbar : R.color.message_filter_no_selected_mur));
                break;
            default:
                break;
        }
    }

    /**
     * Sends the chosen post and read permissions of an existing group to the server, then updates
     * the cached group data on the worker thread. The UI result is applied in onPostExecute.
     */
    private class UpdateLoungeDoInBackround extends AsyncTask<Void, String, Void> {
        WebResponse response, loginResponse;
        JSONObject jsonObj;

        public UpdateLoungeDoInBackround() {
        }

        @Override
        protected void onPreExecute() {
            // A fresh response object, so runPostExecute always has a non-null response even if
            // the network call throws before assigning one.
            response = new WebResponse();

            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Exceptions are logged and swallowed, so onPostExecute still runs and decides
                // from whatever response holds.
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Shows the first published string as a toast, if any.
            if (values != null && values.length > 0) {
                showToast(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been detached while the request ran. In that case both the
            // result handling and dismissing the progress dialog are skipped.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        /**
         * Sends a PUT to the group's chat-permission endpoint. On 200 with success=true it updates
         * the cache. On 401 it either disconnects or logs in again with stored details and calls
         * itself once more. On 503 it opens the maintenance screen.
         */
        public void getWebserviceDetails() {
            try {
                String url = "v2/groups/" + groupID + "/allowaddshowchat";
                JSONObject jsonObject = new JSONObject();
                // Same 0 = admins, 1 = members encoding as the Bundle. For example, admins-post
                // plus members-read sends allow_add_chat 0 and allow_show_chat 1.
                jsonObject.put("allow_add_chat", isAdminCanAdd ? 0 : 1);
                jsonObject.put("allow_show_chat", isAdminCanShow ? 0 : 1);

                response = BaseWebService.getInstance().put(url, jsonObject.toString());
                if (response.code == HttpURLConnection.HTTP_OK) {
                    jsonObj = new JSONObject(response.content);
                    // A 200 whose body lacks success=true changes no local data, yet
                    // runPostExecute still treats the status as success.
                    if (jsonObj.has("success") && jsonObj.getBoolean("success")) {
                        PreferenceManager.setUpdateGroupInfo(true, mActivity);
                        // The in-memory group is updated so the single-record database update
                        // below stores the new permissions.
                        groupObject.setAllowAddChat(isAdminCanAdd ? 0 : 1);
                        groupObject.setAllowshowChat(isAdminCanShow ? 0 : 1);

                        // When the server returns a sqlite array, the whole group cache is
                        // refreshed from it, and an empty array leaves the cache as it is. Without
                        // that key, only this group's row is rewritten from groupObject.
                        if (jsonObj.has("sqlite")) {
                            JSONArray jsonArray = jsonObj.getJSONArray("sqlite");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                CommonCacheDB.getInstance().updateAllGroup(jsonArray);
                            }
                        } else {
                            GroupDB.getInstance().update(groupObject);
                        }
                    }
                } else if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Without a saved login, the session is cleared and the user is disconnected.
                    // deConnect is posted to the UI thread because this code runs on the AsyncTask
                    // worker thread.
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                    } else {
                        // With a saved login, the request is repeated through the login route,
                        // using the stored Facebook id or the stored email and password. The email
                        // and password are URL-encoded as UTF-8 so special characters survive the
                        // query string.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                    + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                            loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                        } else {
                            url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                    + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                    + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                            loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                        }

                        // A 503 from the login means maintenance: this activity finishes and the
                        // maintenance activity starts in a cleared task.
                        if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (loginResponse.code == HttpURLConnection.HTTP_OK) {
                            // After a successful login with a non-empty body, the profile data is
                            // saved first so that the retried PUT uses the new session. The retry
                            // overwrites response, so runPostExecute reacts to the retry's status
                            // rather than the original 401. A 200 with an empty body leaves
                            // response at 401.
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);

                                getWebserviceDetails();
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
                            // Any other login status shows the server's body as a toast.
                            showToast(loginResponse.content);
                        }
                    }
                } else if (response.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                    // A 503 on the PUT itself opens the maintenance screen in the same way as
                    // during login.
                    mActivity.finish();
                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            } catch (Exception e) {
                // Errors such as bad JSON or encoding failures end up here. Whatever response held
                // at that moment is what onPostExecute inspects.
                Logger.e(TAG, "", e);
            }
        }

        public void runPostExecute() {
            try {
                // A 200 status returns to the previous screen, whatever the success field said.
                // Any other status shows the response body to the user.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    onBackPress();
                } else {
                    showToast(response.content);
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }
}
