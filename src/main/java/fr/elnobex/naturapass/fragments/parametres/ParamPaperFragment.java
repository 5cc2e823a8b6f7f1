/*
 * Shows the signed-in user's list of papers on a settings screen. It loads the list first from a
 * local JSON cache, then from the server. onCreateView binds an adapter to the shared `pagers`
 * list and starts GetMyDogOffline, which parses FILE_CACHE and, when asked, chains
 * GetMyPaperDoInBackround to fetch "v2/user/profile/papers" and rewrite the cache. Tapping a row
 * opens a dialog with view, edit and, for deletable papers, delete; DeletePaperDoInBackground
 * calls the delete endpoint, then drops the entry from both the list and the cached JSON. The
 * callParam* overrides switch to sibling settings screens.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Paper;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParamPaperFragment extends ParamBaseFragment {

    private TextView title;
    private ExpandableHeightListView lstWeapon;
    private FloatingActionButton btn_add_new_weapon;
    private PaperAdapter adapter;
    /**
     * The fragment's copy of the displayed papers; each task clears and refills it in
     * onPostExecute on the UI thread, then passes it to adapter.refill, which copies it, so later
     * changes here do not show until refill runs again.
     */
    private ArrayList<Paper> pagers;

    /**
     * Name of the cache file holding the JSON array of papers as stored from the server's "papers"
     * field; read by GetMyDogOffline and rewritten by the fetch and delete tasks.
     */
    public final static String FILE_CACHE = "paper_cache";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates param_weapon_fragment; the list view and add button looked up below come from
        // this layout.
        View mFragMainView = inflater.inflate(R.layout.param_weapon_fragment, container, false);

        setupMenuBar(mFragMainView, PARAM_PROFILE);
        title = (TextView) mFragMainView.findViewById(R.id.edit_title_tv);

        lstWeapon = (ExpandableHeightListView) mFragMainView.findViewById(R.id.lst_vos_armes);
        btn_add_new_weapon = (FloatingActionButton) mFragMainView.findViewById(R.id.btn_add_new_weapon);

        pagers = new ArrayList<Paper>();
        // The adapter starts over the empty list and is filled only when a load task finishes.
        adapter = new PaperAdapter(mActivity, pagers);
        lstWeapon.setAdapter(adapter);
        lstWeapon.setExpanded(true);

        // Passing true makes the cache load go on to a network fetch after the cached rows are
        // shown, so opening the screen refreshes from the server whenever a connection is present.
        new GetMyDogOffline(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        btn_add_new_weapon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getInstance(null) opens the add screen with no paper; the row dialog opens the
                // same fragment with an existing paper for editing, under the same tag.
                ParamAddPaperFragment paramPaperDetailsFragment = ParamAddPaperFragment.getInstance(null);
                FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, paramPaperDetailsFragment, "ParamAddPagerFragment");
                fragmentTransaction.addToBackStack("ParamAddPagerFragment");

                fragmentTransaction.commit();
            }
        });

        setupViews(mFragMainView, true);

        title.setText(mActivity.getString(R.string.param_vos_papiers));
        title.setTypeface(helevita_bold);

        return mFragMainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is removed as soon as it is read, so one addition triggers one reload; the
        // reload passes false, so it rereads FILE_CACHE only and does not contact the server.
        if (PreferenceUtils.getBoolean("param_paper_added", false, mActivity)) {
            PreferenceUtils.remove("param_paper_added", mActivity);
            new GetMyDogOffline(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void callParamEmail() {
        super.callParamEmail();

        // Called before the transaction, so the new screen is pushed only after the activity has
        // handled returning to MyProfileListFragment; the other callParam overrides follow the
        // same order.
        this.mActivity.returnFragmentByName("MyProfileListFragment");

        GeneralEmailFragment frag = new GeneralEmailFragment();
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, frag, "GeneralEmailFragment");
        fragmentTransaction.addToBackStack("GeneralEmailFragment");
        fragmentTransaction.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();

        this.mActivity.returnFragmentByName("MyProfileListFragment");

        GeneralSmartPhoneFragment paramSmartPhoneFragment = new GeneralSmartPhoneFragment();
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, paramSmartPhoneFragment, "GeneralSmartPhoneFragment");
        fragmentTransaction.addToBackStack("GeneralSmartPhoneFragment");
        fragmentTransaction.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();

        this.mActivity.returnFragmentByName("MyProfileListFragment");

        ParamFavoriteFragment paramFavoriteFragment = new ParamFavoriteFragment();
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, paramFavoriteFragment, "ParamFavoriteFragment");
        fragmentTransaction.addToBackStack("ParamFavoriteFragment");
        fragmentTransaction.commit();
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();

        this.mActivity.returnFragmentByName("MyProfileListFragment");

        ParamPublicationFragment frag = new ParamPublicationFragment();
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, frag, "ParamPublicationFragment");
        // Unlike the sibling callbacks, this entry goes on the back stack without a name, so it
        // cannot be popped by name later.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Renders each paper as a title row and opens an action dialog when a row is tapped. getCount
     * and getView read `values`, the list most recently handed to refill, rather than the list
     * given to the superclass.
     */
    public class PaperAdapter extends ArrayAdapter<Paper> {

        private final Context context;
        private ArrayList<Paper> values;
        /**
         * The most recently created action dialog; one reference is shared by all rows, and the
         * option listeners dismiss it before acting.
         */
        private Dialog dialog;

        public PaperAdapter(Context context, ArrayList<Paper> values) {
            // The -1 resource id is never used for inflation, because getView inflates weapon_row
            // itself.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        /**
         * Copies newData into a fresh list, so later clear or addAll calls on the fragment's list
         * do not change what the adapter shows.
         */
        public void refill(ArrayList<Paper> newData) {
            values = new ArrayList<Paper>(newData);
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;
            // A new row is inflated only when there is no recycled view; its looked-up children
            // are cached in a ViewHolder stored as the tag, so recycled rows skip findViewById.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.weapon_row, parent, false);
                mViewHolder = new ViewHolder();
                mViewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                mViewHolder.rlMenu = (RelativeLayout) convertView.findViewById(R.id.rl_menu);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            final Paper pager = values.get(position);
            // A null entry returns the row as inflated or recycled, without setting a title or a
            // click listener.
            if (pager == null) {
                return convertView;
            }

            mViewHolder.tvTitle.setText(pager.name);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A new dialog is built on every tap, and each option listener captures this
                    // row's `pager`.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                    LayoutInflater inflater = mActivity.getLayoutInflater();
                    final View dialogLayout = inflater.inflate(R.layout.custom_alert_weapon, null);

                    RelativeLayout rlSupprimer = (RelativeLayout) dialogLayout.findViewById(R.id.rl_supprimer);
                    // Delete is shown only when the paper's deletable field equals 1; any other
                    // value, such as 0, hides the option.
                    if (pager.deletable == 1) {
                        rlSupprimer.setVisibility(View.VISIBLE);
                        rlSupprimer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The action dialog is closed before the confirmation dialog is
                                // shown, so the two never stack.
                                dialog.dismiss();

                                CommonMethods.showConfirmMessage(mActivity, 0, mActivity.getString(R.string.param_delete_paper_confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Connectivity is checked when the user confirms, not when
                                        // the dialog opened; offline, only a toast is shown and
                                        // nothing is deleted.
                                        if (ConnectivityUtils.isConnected(mActivity)) {
                                            new DeletePaperDoInBackground(pager).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        } else {
                                            showToastNoNetwork();
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        rlSupprimer.setVisibility(View.GONE);
                    }

                    RelativeLayout rlModifier = (RelativeLayout) dialogLayout.findViewById(R.id.rl_modifier);
                    rlModifier.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                            // Opens the add screen with this paper passed in, for editing, and
                            // pushes it under the same back-stack name as the add button.
                            ParamAddPaperFragment paramPaperDetailsFragment = ParamAddPaperFragment.getInstance(pager);
                            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.content_frame, paramPaperDetailsFragment, "ParamAddPagerFragment");
                            fragmentTransaction.addToBackStack("ParamAddPagerFragment");
                            fragmentTransaction.commit();
                        }
                    });

                    RelativeLayout rlVoir = (RelativeLayout) dialogLayout.findViewById(R.id.rl_voir);
                    rlVoir.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            ParamViewPaperFragment paramViewPaperFragment = ParamViewPaperFragment.getInstance(pager);
                            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.content_frame, paramViewPaperFragment, "ParamViewPaperFragment");
                            fragmentTransaction.addToBackStack("ParamViewPaperFragment");
                            fragmentTransaction.commit();
                        }
                    });

                    builder.setView(dialogLayout);
                    // The positive button is labelled as cancel and only dismisses the dialog.
                    builder.setPositiveButton(mActivity.getString(R.string.annuler_caps), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    // Assigned before show, so the option listeners above, which run later on a
                    // tap, dismiss this dialog through the shared field.
                    dialog = builder.create();
                    dialog.show();
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView tvTitle;
            RelativeLayout rlMenu;
        }
    }

    /**
     * Reads FILE_CACHE off the UI thread and parses it into papers. With isLoadFromInternet true
     * it then starts the server fetch, or shows a no-network toast; with false it only hides the
     * progress dialog.
     */
    private class GetMyDogOffline extends AsyncTask<Void, Void, ArrayList<Paper>> {

        private boolean isLoadFromInternet;

        public GetMyDogOffline(boolean isLoadFromInternet) {
            this.isLoadFromInternet = isLoadFromInternet;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
        }

        @Override
        protected ArrayList<Paper> doInBackground(Void... params) {
            // Any failure while reading or parsing is logged, and the entries parsed before it are
            // returned, possibly none; null is never returned.
            ArrayList<Paper> pagersTemp = new ArrayList<Paper>();

            try {
                String strResponseUser = loadJsonFile(FILE_CACHE);

                if (!TextUtils.isEmpty(strResponseUser)) {

                    JSONArray arrResponseJson = new JSONArray(strResponseUser);

                    if (arrResponseJson.length() > 0) {
                        for (int i = 0; i < arrResponseJson.length(); i++) {
                            pagersTemp.add(DataParseUtils.parsePaperData(arrResponseJson.getJSONObject(i)));
                        }
                    }
                }

            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "Exception", e);
            }

            return pagersTemp;
        }

        @Override
        protected void onPostExecute(ArrayList<Paper> result) {
            super.onPostExecute(result);

            if (isAdded()) {
                // The list is replaced only when the cache held entries. With an empty cache the
                // current rows stay, and when a fetch follows, the progress dialog stays visible
                // until that fetch finishes.
                if (result != null && result.size() > 0) {
                    showProgressDialog(false);
                    pagers.clear();
                    pagers.addAll(result);
                    adapter.refill(pagers);
                }

                if (isLoadFromInternet) {
                    if (ConnectivityUtils.isConnected(mActivity)) {
                        // The fetch runs only after the cached rows are on screen, so the user
                        // sees cached data while the server request is in flight.
                        new GetMyPaperDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showProgressDialog(false);
                        showToastNoNetwork();
                    }
                } else {
                    showProgressDialog(false);
                }
            }
        }
    }

    /**
     * Fetches the papers from the server and rewrites FILE_CACHE from the response. On 503 it
     * switches to MaintenanceActivity. On 401 it either logs in again and retries, or clears the
     * session and disconnects.
     */
    private class GetMyPaperDoInBackround extends AsyncTask<Void, Void, ArrayList<Paper>> {
        /**
         * Holds the last response received; onPostExecute reads its code to decide whether to
         * replace the list.
         */
        WebResponse response;
        JSONObject jsonObj;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Paper> doInBackground(Void... params) {
            return getWebservice();
        }

        private ArrayList<Paper> getWebservice() {
            ArrayList<Paper> pagerListA = new ArrayList<Paper>();

            try {
                // limit=1000&offset=0 asks for a single page of up to 1000 papers; no further
                // pages are requested.
                response = BaseWebService.getInstance().get("v2/user/profile/papers?limit=1000&offset=0");
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:

                        jsonObj = new JSONObject(response.content);
                        // If the body has no "papers" field, nothing is parsed or cached and an
                        // empty list is returned; because the code is still 200, onPostExecute
                        // then clears the displayed list.
                        if (jsonObj.has("papers")) {
                            JSONArray arrPagers = jsonObj.getJSONArray("papers");
                            if (arrPagers != null && arrPagers.length() > 0) {
                                for (int i = 0; i < arrPagers.length(); i++) {
                                    Paper pager = DataParseUtils.parsePaperData(arrPagers.getJSONObject(i));
                                    pagerListA.add(pager);
                                }
                            }
                            // The cache is rewritten even when the array is empty, so an empty
                            // server list also empties the cache.
                            writeJsonfile(FILE_CACHE, arrPagers.toString());
                        }

                        break;
                    // Finishes this activity and starts MaintenanceActivity as a new task with the
                    // old task cleared; the method then returns the empty list.
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        Intent i = new Intent(mActivity, MaintenanceActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        break;

                    case HttpURLConnection.HTTP_UNAUTHORIZED: // 401
                        // With a saved login, a silent re-login is attempted, by Facebook id or by
                        // email and password, sending the device token and name. Without one, the
                        // session id is cleared and deConnect runs on the UI thread.
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            WebResponse responseLogin;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String urlString = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                responseLogin = BaseWebService.getInstance().getWithoutSession(urlString);
                            } else {
                                // Only the email is URL-encoded with UTF-8; the other values are
                                // joined into the query string as stored.
                                String urlString = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                responseLogin = BaseWebService.getInstance().getWithoutSession(urlString);
                            }


                            if (responseLogin.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (responseLogin.code == HttpURLConnection.HTTP_OK) {
                                if (!TextUtils.isEmpty(responseLogin.content)) {
                                    // After a successful re-login, the profile data from the
                                    // response is saved and the whole request is repeated. The
                                    // retry's list becomes this call's result, and `response` now
                                    // holds the retry's response, which onPostExecute checks.
                                    DataParseUtils.saveUserProfileData(responseLogin.content, mActivity);
                                    // Retry with the renewed session
                                    return getWebservice();
                                }
                            } else if (responseLogin.code == HttpURLConnection.HTTP_UNAUTHORIZED || responseLogin.code == HttpURLConnection.HTTP_FORBIDDEN) {
                                // A 401 or 403 on re-login clears the session and disconnects; any
                                // other re-login code leaves the session as it is and returns the
                                // empty list.
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mActivity.deConnect();

                                    }
                                });
                            }
                        } else {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();

                                }
                            });
                        }
                        break;

                    default:
                        // For any other status the raw response body is shown as a toast, and the
                        // list is left unchanged.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "Exception", e);
            }

            return pagerListA;
        }

        @Override
        protected void onPostExecute(ArrayList<Paper> result) {
            super.onPostExecute(result);

            if (isAdded()) {
                showProgressDialog(false);
                // Only a final 200 replaces the list; on any other code the rows loaded from the
                // cache stay on screen.
                if (result != null && response.code == HttpURLConnection.HTTP_OK) {
                    pagers.clear();
                    pagers.addAll(result);
                    adapter.refill(pagers);
                }
            }
        }
    }

    /**
     * Sends the delete request for one paper off the UI thread. On a 200 response it removes that
     * paper from the displayed list and from the cached JSON.
     */
    private class DeletePaperDoInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        Paper paper;

        public DeletePaperDoInBackground(Paper paper) {
            this.paper = paper;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                // Exceptions from the request are logged and swallowed here, so onPostExecute
                // still runs and decides from `response`.
                Logger.e(this.getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            if (isAdded()) {
                showProgressDialog(false);
                // `response` stays null if the request threw before returning, so the null check
                // leaves both the list and the cache unchanged.
                if (response != null && response.code == HttpURLConnection.HTTP_OK) {
                    // Removes the entry with List.remove(Object), which matches entries using
                    // Paper.equals.
                    pagers.remove(paper);
                    adapter.refill(pagers);
                    try {
                        String strResponseUser = loadJsonFile(FILE_CACHE);
                        if (!TextUtils.isEmpty(strResponseUser)) {
                            // The cache is filtered by id rather than rebuilt from the list, so
                            // every other stored object keeps its raw JSON; for example, cached
                            // ids [3, 7, 9] with paper.id 7 leave [3, 9].
                            JSONArray arrResponseJsonTemp = new JSONArray(strResponseUser);
                            JSONArray arrResponseJson = new JSONArray();

                            if (arrResponseJsonTemp.length() > 0) {
                                for (int i = 0; i < arrResponseJsonTemp.length(); i++) {
                                    JSONObject obj = arrResponseJsonTemp.getJSONObject(i);
                                    // getInt throws if an object has no numeric "id"; the catch
                                    // then logs the error and leaves the cache file as it was.
                                    if (obj.getInt("id") != paper.id) {
                                        arrResponseJson.put(obj);
                                    }
                                }
                                // Written only when the cached array had entries; an empty cache
                                // is not rewritten.
                                writeJsonfile(FILE_CACHE, arrResponseJson.toString());
                            }
                        }
                    } catch (Exception e) {
                        Logger.e(this.getClass().getName(), "Exception", e);
                    }
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                // The paper's id goes in the users segment of the path; for example, id 42 gives
                // "v2/users/42/profile/paper".
                String urlString = "v2/users/" + paper.id + "/profile/paper";
                response = BaseWebService.getInstance().delete(urlString);
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:

                        // Nothing is done here on success; the list and cache are updated in
                        // onPostExecute on the UI thread.
                        break;

                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        Intent i = new Intent(mActivity, MaintenanceActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        break;

                    default:
                        // The server's message is shown when the body is non-empty; otherwise the
                        // generic request-error string is shown.
                        if (!TextUtils.isEmpty(response.content)) {
                            showToast(response.content);
                        } else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "Exception", e);
            }
        }
    }
}
