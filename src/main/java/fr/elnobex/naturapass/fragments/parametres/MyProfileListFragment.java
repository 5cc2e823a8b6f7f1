/*
 * Shows the profile settings menu. Each row opens a settings screen by replacing the activity's
 * content_frame and adding the change to the back stack, so Back returns to this list. When the
 * device is online at view creation, two background tasks start in parallel: one fetches the
 * connected user and stores the profile through DataParseUtils, and the other copies the
 * friend-visibility setting into preferences. The user fetch runs again on resume only when the
 * "profile_refresh" preference flag is set. A Flurry timed event spans from onCreateView to
 * onDestroyView.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class MyProfileListFragment extends ParamBaseFragment implements View.OnClickListener {
    /**
     * Holds the runtime class name, which the user-info task uses as its log tag.
     */
    private final String TAG=getClass().getName();
    private View rootView;
    private TextView etape_title_tv;
    private RelativeLayout my_info_layout;
    private RelativeLayout my_photo_layout;
    private RelativeLayout my_password_layout;
    private RelativeLayout my_weapon_layout;
    private RelativeLayout my_vos_chiens_layout;
    private RelativeLayout my_papiers_layout;
    private RelativeLayout my_hunt_city_layout;
    private RelativeLayout my_hunt_country_layout;
    private RelativeLayout my_hunt_type_layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.my_profile_list, container, false);
        // PARAM_PROFILE and setupMenuBar come from the base class. The rows below are looked up in
        // the layout just inflated, so these fields stay null until onCreateView has run.
        setupMenuBar(rootView, PARAM_PROFILE);
        etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        my_info_layout = (RelativeLayout) rootView.findViewById(R.id.my_info_layout);
        my_photo_layout = (RelativeLayout) rootView.findViewById(R.id.my_photo_layout);
        my_password_layout = (RelativeLayout) rootView.findViewById(R.id.my_password_layout);
        my_weapon_layout = (RelativeLayout) rootView.findViewById(R.id.my_weapon_layout);
        my_vos_chiens_layout = (RelativeLayout) rootView.findViewById(R.id.my_vos_chiens_layout);
        my_papiers_layout = (RelativeLayout) rootView.findViewById(R.id.my_papiers_layout);

        // Registers the fragment-wide listener. A View keeps only one click listener, so the
        // anonymous listeners set below replace this one for the info, photo and password rows.
        // The switch in onClick is therefore reached only for the weapon, dogs and papers rows.
        my_info_layout.setOnClickListener(this);
        my_photo_layout.setOnClickListener(this);
        my_password_layout.setOnClickListener(this);
        my_weapon_layout.setOnClickListener(this);
        my_vos_chiens_layout.setOnClickListener(this);
        my_papiers_layout.setOnClickListener(this);

        // The three hunt rows get only anonymous listeners, which is why onClick has no case for
        // them.
        my_hunt_city_layout = (RelativeLayout) rootView.findViewById(R.id.my_hunt_city_layout);
        my_hunt_country_layout = (RelativeLayout) rootView.findViewById(R.id.my_hunt_country_layout);
        my_hunt_type_layout = (RelativeLayout) rootView.findViewById(R.id.my_hunt_type_layout);


        my_info_layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                showMyInfo();
            }
        });

        my_photo_layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                showMyUpdatePhoto();
            }
        });

        my_password_layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                showMyUpdatePassword();
            }
        });

        my_hunt_city_layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                showMyHuntCity();
            }
        });

        my_hunt_country_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                showMyHuntCountry();
            }
        });

        my_hunt_type_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showMyHuntType();
            }
        });

        setupViews(rootView, true);
        etape_title_tv.setTypeface(helevita_bold);
        // Both tasks run on THREAD_POOL_EXECUTOR instead of the default serial executor, so the
        // profile request and the friend-settings request can be in flight at once. When the
        // device is offline, neither runs and nothing here retries them.
        if(ConnectivityUtils.isConnected(mActivity)){
            new GetUserInfoDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new GetSettingsFronServerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Passing true starts a timed event. It is closed by endTimedEvent under the same name in
        // onDestroyView, so the measured span is the life of this view.
        FlurryAgent.logEvent(MyProfileListFragment.class.getName(),true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is removed before the fetch, so each setting of the flag triggers exactly one
        // reload. For example, a flag set to true reloads on this resume and is gone on the next
        // one. When the device is offline the flag is still consumed and no reload happens.
        if(PreferenceUtils.getBoolean("profile_refresh", false, mActivity)){
            PreferenceUtils.remove("profile_refresh", mActivity);
            if(ConnectivityUtils.isConnected(mActivity)) {
                new GetUserInfoDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FlurryAgent.endTimedEvent(MyProfileListFragment.class.getName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_info_layout:
                showMyInfo();
                break;
            case R.id.my_photo_layout:
                showMyUpdatePhoto();
                break;
            case R.id.my_password_layout:
                showMyUpdatePassword();
                break;
            case R.id.my_weapon_layout:
                showUserWeapon();
                break;
            case R.id.my_vos_chiens_layout:
                showUserDogs();
                break;
            case R.id.my_papiers_layout:
                showUserPapers();
                break;
            default:
                break;
        }
    }

    /**
     * Each show method builds a new screen and replaces content_frame with it.
     * addToBackStack(null) records an unnamed entry so that Back restores this list.
     */
    protected void showMyInfo() {
        ParamProfileFragment mParamProfileFragment = new ParamProfileFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame,mParamProfileFragment,"ParamProfileFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    protected void showMyUpdatePhoto() {
        ParamUpdateMyPhotoFragment mParamUpdateMyPhotoFragment=new ParamUpdateMyPhotoFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame,mParamUpdateMyPhotoFragment,"ParamUpdateMyPhotoFragment");
        ft.addToBackStack(null);
        ft.commit();
    }


    protected void showMyUpdatePassword() {
        ParamUpdateMyPasswordFragment mParamUpdateMyPasswordFragment=new ParamUpdateMyPasswordFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame,mParamUpdateMyPasswordFragment,"ParamUpdateMyPasswordFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    protected void showUserWeapon() {
        ParamWeaponFragment mParamWeaponFragment=new ParamWeaponFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame,mParamWeaponFragment,"ParamWeaponFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    protected void showUserDogs() {
        ParamDogsFragment mParamDogsFragment=new ParamDogsFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame,mParamDogsFragment,"ParamDogsFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    protected void showUserPapers() {
        ParamPaperFragment mParamPaperFragment=new ParamPaperFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        // The tag is "ParamPagerFragment", not the class name, so any lookup by tag must use that
        // string.
        ft.replace(R.id.content_frame, mParamPaperFragment, "ParamPagerFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * super.callParamEmail() runs the base class version, not the override in this class, so no
     * GeneralEmailFragment is pushed before the city screen.
     */
    protected void showMyHuntCity() {
        super.callParamEmail();
        ProfileCityFragment mProfileCityFragment=new ProfileCityFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame,mProfileCityFragment,"ProfileCityFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    protected void showMyHuntCountry() {
        super.callParamEmail();
        ProfileCountryFragment mProfileCountryFragment=new ProfileCountryFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, mProfileCountryFragment, "ProfileCountryFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    protected void showMyHuntType() {
        super.callParamEmail();
        ProfileHuntTypeListFragment mProfileHuntTypeFragment=new ProfileHuntTypeListFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, mProfileHuntTypeFragment, "ProfileHuntTypeListFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Unlike the row handlers, these menu overrides name their back stack entry after the tag,
     * which lets the entry be popped by name. The publication screen is the exception and uses an
     * unnamed entry.
     */
    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        GeneralEmailFragment mGeneralEmailFragment = new GeneralEmailFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, mGeneralEmailFragment,"GeneralEmailFragment");
        ft.addToBackStack("GeneralEmailFragment");
        ft.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        GeneralSmartPhoneFragment mGeneralSmartPhoneFragment = new GeneralSmartPhoneFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, mGeneralSmartPhoneFragment,"GeneralSmartPhoneFragment");
        ft.addToBackStack("GeneralSmartPhoneFragment");
        ft.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        ParamFavoriteFragment favoriteFolder = new ParamFavoriteFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, favoriteFolder,"ParamFavoriteFragment");
        ft.addToBackStack("ParamFavoriteFragment");
        ft.commit();
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        ParamPublicationFragment mParamPublicationFragment = new ParamPublicationFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, mParamPublicationFragment,"ParamPublicationFragment");
        ft.addToBackStack(null);
        ft.commit();
    }


    /**
     * Reads the friend-visibility setting on a worker thread and stores it in preferences. Nothing
     * is shown on screen from its result.
     */
    private class GetSettingsFronServerTask extends AsyncTask<Void, Integer, Void> {
        WebResponse response = new WebResponse();

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getVisibleFriendSettings();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips the post step once the fragment is no longer attached to its activity.
            if (!isAdded())
                return;
            runPostExecute();
        }

        private void getVisibleFriendSettings() {
            try {
                // Only a 200 response is parsed, and its body must be a JSON object with a boolean
                // "friend". For example, {"friend":true} stores true under
                // "st_pub_visible_friend". Any other code leaves the stored value unchanged, and a
                // missing key or bad JSON throws and is caught below.
                response = BaseWebService.getInstance().get("v2/user/parameters/friends");
                if (response.code == HttpURLConnection.HTTP_OK) {
                    PreferenceUtils.saveBoolean("st_pub_visible_friend", new JSONObject(response.content).getBoolean("friend"), mActivity);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void runPostExecute() {
            try {
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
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
     * Fetches the connected user from v2/user/connected in the background. On a 401 with a saved
     * login it logs in again with the stored credentials and retries. onPostExecute then saves
     * whatever profile the final response holds.
     */
    private class GetUserInfoDoInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        WebResponse loginResponse;

        @Override
        protected void onPreExecute() {
            // A fresh WebResponse is created on the UI thread before the request, so
            // runPostExecute always has an object to read, even if the request throws before
            // assigning one.
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(TAG,"",e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            runPostExecute();

        }

        public void getWebserviceDetails() {
            try {
                // runPostExecute later reads this assignment. When the retry below calls this
                // method again, the value is overwritten with the retried result.
                response = BaseWebService.getInstance().get("v2/user/connected");
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    // A 503 closes the current activity and starts MaintenanceActivity in a new
                    // task with the old task cleared, so Back cannot return to this screen.
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        Intent maintance_intent = new Intent(mActivity,
                                MaintenanceActivity.class);
                        maintance_intent
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(maintance_intent);
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // Without a saved login there is nothing to log in again with. The session
                        // id is cleared and deConnect is posted to the UI thread, because this
                        // code runs on the worker thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // Session expired: log in again with the saved credentials, then retry
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String facebookRequest = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(facebookRequest);
                            } else {
                                // Only the e-mail goes through URLEncoder with UTF-8; the other
                                // values are appended as stored. Both login variants are sent
                                // through getWithoutSession.
                                String loginRequest = getString(R.string.login_url)
                                        + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                        + "&password=" + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginRequest);
                            }
                            // The login outcome decides the next step. A 503 goes to maintenance
                            // as above. A 200 with a body saves the new profile data and repeats
                            // the original request. A 401, 403 or 404 clears the session and
                            // disconnects. Any other code, or a 200 with an empty body, does
                            // nothing more, so response keeps the 401 and no profile is saved.
                            if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity,
                                        MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == HttpURLConnection.HTTP_OK) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // The repeat runs the whole switch again on the new response.
                                    // For example, a 401, then a successful re-login, then a 200
                                    // on the retry leaves response at 200 for runPostExecute.
                                    getWebserviceDetails();
                                }
                            } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED
                                    || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN
                                    || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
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
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG,"",e);
            }
        }

        /**
         * Runs on the UI thread after doInBackground. Only a 200 with a non-empty body is handed
         * to saveUserProfileData, and a failure there is logged rather than thrown.
         */
        public void runPostExecute() {
            try {
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        if (!TextUtils.isEmpty(response.content)) {
                            DataParseUtils.saveUserProfileData(response.content, mActivity);
                        }
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                Logger.e(TAG,"",e);
            }

        }
    }
}
