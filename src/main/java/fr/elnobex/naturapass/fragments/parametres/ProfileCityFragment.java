/*
 * Shows and edits the list of hunting cities on the user's profile. onCreateView builds the list
 * and starts GetCityInBackground, which loads the cities from the server and fills both the
 * fragment's values list and the adapter. A row's delete button asks for confirmation and runs
 * DeleteCityDoInBackground; on a 200 reply it drops that city from values and refills the adapter.
 * The "hunt_city_change" preference is cleared on creation and checked in onResume, so the list is
 * reloaded only when something has set that flag in the meantime. The remaining overrides navigate
 * to other settings screens.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.ProfileCity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.mur.FilterFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings screen that lists the profile's hunting cities, deletes them one at a time and opens
 * ProfileAddCityFragment to add new ones.
 */
public class ProfileCityFragment extends ParamBaseFragment {

    /**
     * List view that holds one row per city; it is hidden when there are no cities to show.
     */
    private ExpandableHeightListView lstSetting;

    private ProfileCityAdapter adapter;

    /**
     * Fragment-side list of loaded cities; the adapter refills from it after a load or a delete.
     */
    private ArrayList<ProfileCity> values;

    /**
     * Empty-state guide, shown only when a load returned 200 with no cities.
     */
    private LinearLayout add_guide;

    private FloatingActionButton add_city;

    public static final String TAG = "ProfileCityFragment";

    private TextView tvTitle;

    /**
     * Value of the optional "from" argument; stays empty when the fragment has no arguments.
     */
    private String from = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_hunt_city_layout, container, false);
        // Arguments are optional, so "from" is read only when a Bundle was supplied.
        if (getArguments() != null) {
            this.from = getArguments().getString("from");
        }
        setupMenuBar(rootView, PARAM_PROFILE);
        // Clears the reload flag at creation, so onResume reloads only if the flag is set again
        // later.
        PreferenceUtils.saveBoolean("hunt_city_change", false,mActivity);
        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);

        lstSetting = (ExpandableHeightListView) rootView.findViewById(R.id.lst_pub_favoris);
        add_city = (FloatingActionButton) rootView.findViewById(R.id.add_city);

        add_guide = (LinearLayout) rootView.findViewById(R.id.add_guide);

        setupViews(rootView, true);

        // The adapter first shares this same list, but refill later gives it its own copy, so
        // changes to values show up only after another refill.
        values = new ArrayList<>();
        adapter = new ProfileCityAdapter(mActivity, values);
        lstSetting.setAdapter(adapter);

        tvTitle.setTypeface(helevita_bold);

        // Call GetCityInBackground Webservice
        GetCityInBackground async = new GetCityInBackground();
        // The load runs on the thread pool, so it does not queue behind other AsyncTasks; the
        // progress dialog it shows blocks the screen until the result arrives.
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        add_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FragmentTransaction for ProfileAddCityFragment

                ProfileAddCityFragment mAddCityFragment = new ProfileAddCityFragment();
                FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                // Replaces the whole content frame and adds the change to the back stack, so Back
                // returns to this list; onResume then reloads only if the flag was set.
                mFragmentTransaction.replace(R.id.content_frame, mAddCityFragment, "ProfileAddCityFragment");
                mFragmentTransaction.addToBackStack(null);
                mFragmentTransaction.commit();
            }
        });
        return rootView;
    }

    /**
     * Binds each ProfileCity to a title row with a delete button; count and item lookups use its
     * own values field rather than the list passed to the superclass.
     */
    public class ProfileCityAdapter extends ArrayAdapter<ProfileCity> {
        private final Context context;
        private ArrayList<ProfileCity> values;

        public ProfileCityAdapter(Context context, ArrayList<ProfileCity> values) {
            // The -1 layout id is never used, because getView inflates param_pub_favoris_row
            // itself.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            // Overridden to report the size of the adapter's current list, which refill replaces.
            return values.size();
        }

        /**
         * Copies the given list so that later edits to the caller's list do not change the rows
         * until the next refill.
         */
        public void refill(ArrayList<ProfileCity> list) {
            this.values = new ArrayList<>(list);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // Reuses a recycled row and its ViewHolder when there is one, and inflates a new row
            // only on first use.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.param_pub_favoris_row, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                // This screen never shows the row icon, so it is hidden once when the row is
                // created.
                viewHolder.ivIcon.setVisibility(View.GONE);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                viewHolder.rlDelete = (RelativeLayout) convertView.findViewById(R.id.rl_delete);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final ProfileCity obs = values.get(position);
            // A null entry leaves the recycled row as it was, with its old title and listener
            // still attached.
            if (obs == null) {
                return convertView;
            }
            viewHolder.tvTitle.setText(obs.name);
            viewHolder.rlDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Deletion runs only after the user confirms; the listener captures this row's
                    // city object, which is later passed to the delete task.
                    CommonMethods.showConfirmMessage(mActivity, R.string.delete_hunt_city, R.string.delete_hunt_city_confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Network is checked before the task starts; without a connection only
                            // a toast is shown and the list stays as it is.
                            if (InternetConnection.isConnected(mActivity)) {
                                // Delete the city in background
                                DeleteCityDoInBackground cityinBackground = new DeleteCityDoInBackground(obs);
                                cityinBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                showToastNoNetwork();
                            }
                        }
                    });
                }
            });

            return convertView;
        }

        class ViewHolder {
            ImageView ivIcon;
            RelativeLayout rlDelete;
            TextView tvTitle;
        }

        @Override
        public ProfileCity getItem(int position) {
            // Out-of-range positions give null instead of throwing, so callers must check the
            // result.
            if (position >= 0 && position < values.size()) {
                return values.get(position);
            }
            else {
                return null;
            }
        }
    }

    /**
     * Loads the profile's hunting cities, retries once per re-login after a 401, and updates the
     * list and empty-state views.
     */
    private class GetCityInBackground extends AsyncTask<Void, Void, ArrayList<ProfileCity>> {
        WebResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A fresh response object per run, so onPostExecute reads this run's status code.
            response = new WebResponse();
            showProgressDialog(true);

        }

        @Override
        protected ArrayList<ProfileCity> doInBackground(Void... params) {
            ArrayList<ProfileCity> mProfileCityArrayList = getWebservice();

            return mProfileCityArrayList;
        }

        /**
         * Returns an empty list on any failure, so the caller tells an empty account from an error
         * only through response.code.
         */
        private ArrayList<ProfileCity> getWebservice() {
            ArrayList<ProfileCity> mProfileCityArrayList = new ArrayList<>();
            try {

                String strURL = "v2/user/profile/huntlocation/city";
                response = BaseWebService.getInstance().get(strURL);
                // 503 opens the maintenance screen; 200 parses; 401 tries a silent re-login; any
                // other code shows the server text or a generic error.
                switch (response.code) {
                    // Finishes the current activity and starts MaintenanceActivity as the root of
                    // a new task, and the empty list is returned.
                    case 503:
                        (mActivity).finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 200:
                        JSONObject jobj = new JSONObject(response.content);
                        // A 200 body without a "cities" array, or with an empty one, leaves the
                        // list empty, and the empty-state guide is shown.
                        if (jobj.has("cities")) {
                            JSONArray cityObj = jobj.getJSONArray("cities");
                            if (cityObj != null && cityObj.length() > 0) {
                                for (int i = 0; i < cityObj.length(); i++) {
                                    JSONObject currentObj = cityObj.getJSONObject(i);

                                    ProfileCity mProfileCity = new ProfileCity();

                                    // Each entry must have "id" and "name"; if one is missing, the
                                    // JSON exception skips the rest of the loop and the list keeps
                                    // only the cities parsed so far.
                                    mProfileCity.id = currentObj.getInt("id");
                                    mProfileCity.name = currentObj.getString("name");

                                    mProfileCityArrayList.add(mProfileCity);
                                }
                            }
                        }
                        break;
                    case 401:
                        // If the activity is gone or finishing, the session is left alone and an
                        // empty list is returned.
                        if (mActivity == null || mActivity.isFinishing()) {
                            return mProfileCityArrayList;
                        }
                        // Without saved credentials the session id is cleared and the user is
                        // logged out on the UI thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                        else {
                            WebResponse response;
                            // Logs in again with the saved Facebook id or saved email and
                            // password, whichever method the saved login used; this local response
                            // hides the task's field.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String facebookLoginURL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&"
                                        + "device=" + getString(R.string.android) + "&" + "identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&"
                                        + "authorized=1" + "&" + "name=" + PreferenceManager.getDeviceName(mActivity);

                                response = BaseWebService.getInstance().getWithoutSession(facebookLoginURL);
                            }
                            else {
                                String emailLoginURL = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&"
                                        + "password=" + PreferenceManager.getLoginPassword(mActivity) + "&" + "device="
                                        + getString(R.string.android) + "&" + "identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&"
                                        + "authorized=1" + "&" + "name=" + PreferenceManager.getDeviceName(mActivity);

                                response = BaseWebService.getInstance().getWithoutSession(emailLoginURL);
                            }
                            // A 503 during re-login leads to the maintenance screen, the same as a
                            // 503 on the first request.
                            if (response.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            else if (response.code == 200) {
                                // On a successful re-login the returned profile is saved, then the
                                // whole request runs again and its list is returned directly.
                                if (!TextUtils.isEmpty(response.content)) {
                                    DataParseUtils.saveUserProfileData(response.content, mActivity);
                                    return getWebservice();
                                }
                            }
                            else if (response.code == 401 || response.code == 403) {
                                // The saved credentials were refused, so the session is cleared
                                // and the user is logged out.
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            }
                        }
                        break;

                    // For any other status the server's body is shown as the toast text when there
                    // is one.
                    default:
                        if (!TextUtils.isEmpty(response.content)) {
                            showToast(response.content);
                        }
                        else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                        break;
                }

            } catch (Exception e) {
                // Parse and network errors are only printed; the method still returns the cities
                // collected up to that point.
                e.printStackTrace();
            }
            // The task's response field still holds the first request's code; after a successful
            // re-login the retry overwrites it.
            return mProfileCityArrayList;
        }

        @Override
        protected void onPostExecute(ArrayList<ProfileCity> mProfileCities) {
            super.onPostExecute(mProfileCities);
            // Views are updated only while the fragment is attached, since the task can finish
            // after the user has left.
            if (isAdded()) {
                showProgressDialog(false);
                // Null or empty results keep the old values list and only change which views are
                // visible.
                if (mProfileCities != null && mProfileCities.size() > 0) {
                    values.clear();
                    values.addAll(mProfileCities);
                    // Copies values into the adapter, so later deletes edit values and refill
                    // again.
                    adapter.refill(values);
                    lstSetting.setVisibility(View.VISIBLE);
                    add_guide.setVisibility(View.GONE);
                } else {
                    lstSetting.setVisibility(View.GONE);
                    // Example: a 200 with "cities": [] shows the add guide, while a 500 with no
                    // cities hides both the list and the guide.
                    if (response.code == 200) {
                        add_guide.setVisibility(View.VISIBLE);
                    } else {
                        add_guide.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Deletes one hunting city on the server and, on success, removes it from the list.
     */
    private class DeleteCityDoInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        ProfileCity city;

        public DeleteCityDoInBackground(ProfileCity city) {
            this.city = city;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Any exception is logged here and the task still goes on to onPostExecute.
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The progress dialog is closed and the list changed only if the fragment is still
            // attached.
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == 200) {
                    // The city is the same object the row read from the adapter's copy, which
                    // holds the same references as values, so remove finds it there.
                    values.remove(city);
                    adapter.refill(values);
                    // Once the last city is gone the list is hidden; the add guide is not shown
                    // here.
                    if (values.size() == 0) {
                        lstSetting.setVisibility(View.GONE);
                    }
                }
            }
        }

        public void getWebserviceDetails() {
            Intent intent;
            try {

                // The city's id goes into the path segment after "v2/users/".
                String strURL = "v2/users/" + city.id + "/profile/huntlocation/city";
                response = BaseWebService.getInstance().delete(strURL);
                switch (response.code) {
                    case 503:
                        (mActivity).finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // Nothing more to do on success; onPostExecute updates the list.
                    case 200:

                        break;
                    default:
                        if (!TextUtils.isEmpty(response.content)) {
                            showToast(response.content);
                        }
                        else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                        break;
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads only when the flag was set after creation, and clears it first so the next
        // resume does not load again.
        if (PreferenceUtils.getBoolean("hunt_city_change", false, mActivity)) {
            PreferenceUtils.saveBoolean("hunt_city_change", false,mActivity);
            GetCityInBackground async = new GetCityInBackground();
            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void callMurFragment() {
        super.callMurFragment();
        mActivity.returnToLevel(2);
    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        // Returns to level 2 first, then puts the filter screen on top with a back-stack entry.
        mActivity.returnToLevel(2);
        FilterFragment fragment = new FilterFragment();
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment, "FilterFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        // Goes back to MyProfileListFragment before opening the email settings, so Back returns to
        // the profile list and not to this screen.
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralEmailFragment fragment = new GeneralEmailFragment();
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment, "GeneralEmailFragment");
        fragmentTransaction.addToBackStack("GeneralEmailFragment");
        fragmentTransaction.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralSmartPhoneFragment fragment = new GeneralSmartPhoneFragment();
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment, "GeneralSmartPhoneFragment");
        fragmentTransaction.addToBackStack("GeneralSmartPhoneFragment");
        fragmentTransaction.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        mActivity.returnFragmentByName("MyProfileListFragment");
        ParamFavoriteFragment fragment = new ParamFavoriteFragment();
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment, "ParamFavoriteFragment");
        fragmentTransaction.addToBackStack("ParamFavoriteFragment");
        fragmentTransaction.commit();
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        mActivity.returnFragmentByName("MyProfileListFragment");
        ParamPublicationFragment fragment = new ParamPublicationFragment();
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment, "ParamPublicationFragment");
        // Unlike the other settings screens, this back-stack entry has no name.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }


}
