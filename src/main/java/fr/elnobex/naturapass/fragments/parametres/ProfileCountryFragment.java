/*
 * Shows the user's saved hunting countries as a list, loads them from the profile web service, and
 * lets each one be deleted after a confirmation. onCreateView builds the screen, creates the
 * adapter over the shared values list and starts GetCountryInBackground; onResume starts that task
 * again only when the "hunt_country_change" preference flag is true. Fetched countries are copied
 * into values and then into the adapter. DeleteCountryDoInBackground removes a country from values
 * only after the server answers 200. Both tasks run on the thread pool and check isAdded before
 * touching views, because the fragment may be detached by the time they finish.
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
import fr.elnobex.naturapass.bean.ProfileCountry;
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

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileCountryFragment extends ParamBaseFragment {

    public final static String TAG = "ProfileCountryFragment";
    private ProfileCountryAdapter adapter;
    private ExpandableHeightListView lstSetting;
    /**
     * Backing list shared with the adapter at construction; both tasks rebuild or shrink it and
     * then call adapter.refill, which gives the adapter its own copy.
     */
    private ArrayList<ProfileCountry> values;
    private TextView tvTitle;
    private FloatingActionButton add_city;
	private String from = "";
	/**
	 * Guide layout shown only when the fetch returned HTTP 200 with no countries; it is hidden on
	 * any other empty result and whenever the list has items.
	 */
	private LinearLayout add_guide;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_hunt_city_layout, container, false);

		// Arguments are optional; without them from keeps its initial value, and getString may
		// still return null if the key is absent.
		if (getArguments() != null) {
			from = getArguments().getString("from");
		}

        setupMenuBar(rootView, PARAM_PROFILE);
        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        lstSetting = (ExpandableHeightListView) rootView.findViewById(R.id.lst_pub_favoris);
		add_city = (FloatingActionButton) rootView.findViewById(R.id.add_city);
		add_guide = (LinearLayout) rootView.findViewById(R.id.add_guide);

        tvTitle.setText(R.string.hunt_country_title);
		((TextView) rootView.findViewById(R.id.textView1)).setVisibility(View.GONE);

		// Clears the change flag before the first load, so the onResume that follows creation does
		// not start a second fetch alongside the one started below.
		PreferenceUtils.saveBoolean("hunt_country_change", false, mActivity);

        setupViews(rootView, true);
        // The list and adapter must exist before the fetch starts, because its onPostExecute fills
        // values and calls adapter.refill.
        values = new ArrayList<ProfileCountry>();
        adapter = new ProfileCountryAdapter(mActivity, values);
        lstSetting.setAdapter(adapter);

        tvTitle.setTypeface(helevita_bold);
        // Runs on the thread pool rather than the default serial executor, so this fetch is not
        // queued behind other AsyncTasks.
        new GetCountryInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// Opens the add screen on top of this one; the back-stack entry lets the user return here,
		// and the flag check in onResume then decides whether the list is reloaded.
		add_city.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProfileAddCountryFragment addCountryFragment = new ProfileAddCountryFragment();
				FragmentTransaction Transaction = mActivity.getSupportFragmentManager().beginTransaction();
				Transaction.replace(R.id.content_frame, addCountryFragment, "ProfileAddCountryFragment");
				Transaction.addToBackStack(null);
				Transaction.commit();
			}
		});

		return rootView;
    }

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when the flag is set, and clears it first so that one change triggers
		// exactly one reload.
		if(PreferenceUtils.getBoolean("hunt_country_change", false, mActivity)){
			PreferenceUtils.saveBoolean("hunt_country_change", false, mActivity);
			new GetCountryInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
    public void callMurFragment() {
        super.callMurFragment();
        mActivity.returnToLevel(2);
    }

    @Override
    public void callFilterFragment() {
        // Order matters: returnToLevel(2) runs before the new transaction, so FilterFragment is
        // added onto whatever back stack that call leaves.
        super.callFilterFragment();
        mActivity.returnToLevel(2);
        FilterFragment Fragment = new FilterFragment();
        FragmentTransaction Transaction = mActivity.getSupportFragmentManager().beginTransaction();
        Transaction.replace(R.id.content_frame, Fragment, "FilterFragment");
        Transaction.addToBackStack(null);
        Transaction.commit();
    }

    @Override
    protected void callParamEmail() {
        // Each settings shortcut first calls returnFragmentByName with "MyProfileListFragment",
        // then pushes its target using a back-stack name equal to its tag; the publication
        // shortcut below uses a null entry name instead.
        super.callParamEmail();
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralEmailFragment generalEmailFragment = new GeneralEmailFragment();
        FragmentTransaction Transaction = mActivity.getSupportFragmentManager().beginTransaction();
        Transaction.replace(R.id.content_frame, generalEmailFragment, "GeneralEmailFragment");
        Transaction.addToBackStack("GeneralEmailFragment");
        Transaction.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralSmartPhoneFragment generalSmartPhoneFragment = new GeneralSmartPhoneFragment();
        FragmentTransaction Transaction = mActivity.getSupportFragmentManager().beginTransaction();
        Transaction.replace(R.id.content_frame, generalSmartPhoneFragment,
                "GeneralSmartPhoneFragment");
        Transaction.addToBackStack("GeneralSmartPhoneFragment");
        Transaction.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        mActivity.returnFragmentByName("MyProfileListFragment");
        ParamFavoriteFragment favoriteFragment = new ParamFavoriteFragment();
        FragmentTransaction Transaction = mActivity.getSupportFragmentManager().beginTransaction();
        Transaction.replace(R.id.content_frame, favoriteFragment, "ParamFavoriteFragment");
        Transaction.addToBackStack("ParamFavoriteFragment");
        Transaction.commit();
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        mActivity.returnFragmentByName("MyProfileListFragment");
        ParamPublicationFragment publicationFragment = new ParamPublicationFragment();
        FragmentTransaction Transaction = mActivity.getSupportFragmentManager().beginTransaction();
        Transaction.replace(R.id.content_frame, publicationFragment, "ParamPublicationFragment");
        Transaction.addToBackStack(null);
        Transaction.commit();
    }

    /**
     * Renders each country as a title row with a delete control. It keeps its own values
     * reference, which getCount, getItem and getView read instead of the superclass's list.
     */
    public class ProfileCountryAdapter extends ArrayAdapter<ProfileCountry> {
        private Context context;
        private ArrayList<ProfileCountry> values;

        public ProfileCountryAdapter(Context context, ArrayList<ProfileCountry> values) {
            // Passes -1 as the resource id because getView inflates its own row layout and never
            // relies on the superclass's default view creation.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        /**
         * Copies the given list, so later edits to the fragment's values do not change what is
         * shown until refill runs again; the copy still holds the same ProfileCountry objects.
         */
        public void refill(ArrayList<ProfileCountry> values) {
            this.values = new ArrayList<ProfileCountry>(values);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and caches child views only for a new row; recycled rows reuse the
            // ViewHolder stored in the tag, so the icon hiding done here carries over to them.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.param_pub_favoris_row, parent, false);
                holder = new ViewHolder();
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                holder.ivIcon.setVisibility(View.GONE);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                holder.rlDelete = (RelativeLayout) convertView.findViewById(R.id.rl_delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ProfileCountry obs = values.get(position);
            // A null entry leaves the recycled row's previous title and delete listener in place.
            if (obs == null)
                return convertView;
            holder.tvTitle.setText(obs.name);

            // The listener is reset on every bind, so a recycled row deletes the country it
            // currently shows, captured as obs.
            holder.rlDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CommonMethods.showConfirmMessage(mActivity, R.string.delete_hunt_country, R.string.delete_hunt_country_confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Connectivity is checked only after the user confirms; when offline
                            // nothing is sent and a no-network toast is shown.
                            if (InternetConnection.isConnected(mActivity)) {
                                // obs is the same object held in the fragment's values, because
                                // refill copies references, so the delete task can find it there
                                // afterwards.
                                new DeleteCountryDoInBackground(obs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                showToastNoNetwork();
                            }
                        }
                    });
                }
            });

            return convertView;
        }

        @Override
        public ProfileCountry getItem(int position) {
            // Out-of-range positions return null instead of throwing; for example, position 3 on a
            // three-item list gives null.
            if (position >= 0 && position < values.size())
                return values.get(position);
            else
                return null;
        }

        class ViewHolder {
            RelativeLayout rlDelete;
            TextView tvTitle;
            ImageView ivIcon;
        }
    }

    /**
     * Fetches the user's hunting countries. Errors return an empty list, so onPostExecute reads
     * response.code to tell an empty success from a failure.
     */
    private class GetCountryInBackground extends AsyncTask<Void, Void, ArrayList<ProfileCountry>> {
        WebResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh response object per run lets onPostExecute read response.code even if the
            // request throws before response is reassigned.
            this.response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected ArrayList<ProfileCountry> doInBackground(Void... params) {
            return getWebservice();
        }

        /**
         * Returns the parsed countries for a 200. On a 401 it may log in again and call itself to
         * retry, returning the retried result; every other code leaves the list empty.
         */
        private ArrayList<ProfileCountry> getWebservice() {
            ArrayList<ProfileCountry> profileCountries = new ArrayList<ProfileCountry>();
            try {
                response = BaseWebService.getInstance().get("v2/user/profile/huntlocation/country");
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK: {
                        // Example:
                        // {"countries":[{"id":3,"name":"France"},{"id":8,"name":"Spain"}]} yields
                        // two ProfileCountry objects in that order, while a missing or empty array
                        // yields none. An entry lacking id or name throws, and the catch below
                        // returns only the entries parsed before it.
                        JSONObject jsonObject = new JSONObject(response.content);
                        if (jsonObject.has("countries")) {
                            JSONArray countriesArray = jsonObject.getJSONArray("countries");
                            if (countriesArray != null && countriesArray.length() > 0) {
                                for (int i = 0; i < countriesArray.length(); i++) {
                                    JSONObject murJSON = countriesArray.getJSONObject(i);
                                    ProfileCountry model = new ProfileCountry();
                                    model.id = murJSON.getInt("id");
                                    model.name = murJSON.getString("name");
                                    profileCountries.add(model);
                                }
                            }
                        }
                        break;
                    }
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // With no usable activity there are no preferences to read and no screen
                        // to change, so the empty list is returned at once.
                        if (mActivity == null || mActivity.isFinishing()) {
                            return profileCountries;
                        }
                        // Without a saved login the session id is cleared and deConnect is posted
                        // to the UI thread, since this code runs on a worker thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // Log in again with the saved credentials, then retry the request
                            WebResponse withoutSession;
                            // Facebook logins authenticate again with the stored Facebook id, and
                            // all others send the stored email and password; both variants append
                            // the device token and the URL-encoded device name.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String sb = getString(R.string.getUserFacebookLoginAction_url) +
                                        "facebookid=" +
                                        PreferenceManager.getFBUserId(mActivity) +
                                        "&device=" +
                                        getString(R.string.android) +
                                        "&identifier=" +
                                        PreferenceManager.getDeviceToken(mActivity) +
                                        "&authorized=1" +
                                        "&name=" +
                                        URLEncoder.encode(PreferenceManager.getDeviceName(mActivity), "UTF-8");
                                withoutSession = BaseWebService.getInstance().getWithoutSession(sb);
                            } else {
                                String sb = getString(R.string.login_url) +
                                        "email=" +
                                        URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") +
                                        "&password=" +
                                        URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") +
                                        "&device=" +
                                        getString(R.string.android) +
                                        "&identifier=" +
                                        PreferenceManager.getDeviceToken(mActivity) +
                                        "&authorized=1" +
                                        "&name=" +
                                        URLEncoder.encode(PreferenceManager.getDeviceName(mActivity), "UTF-8");
                                withoutSession = BaseWebService.getInstance().getWithoutSession(sb);
                            }
                            // A 503 from the login call sends the user to the maintenance screen,
                            // exactly as a 503 from the main request does.
                            if (withoutSession.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (withoutSession.code == HttpURLConnection.HTTP_OK) {
                                // Only a non-empty 200 body is saved as the new profile data
                                // before the fetch is retried; an empty body falls through, and
                                // the empty list is returned.
                                if (!TextUtils.isEmpty(withoutSession.content)) {
                                    DataParseUtils.saveUserProfileData(withoutSession.content, mActivity);
                                    return getWebservice();
                                }
                            } else if (withoutSession.code == HttpURLConnection.HTTP_UNAUTHORIZED || withoutSession.code == HttpURLConnection.HTTP_FORBIDDEN) {
                                // A rejected login (401 or 403) ends the session as in the
                                // no-saved-login case; any other login code simply returns the
                                // empty list.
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
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        // A 503 finishes the activity and starts MaintenanceActivity in a new,
                        // cleared task, so no earlier screen remains behind it.
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Any other code shows the server's body as the message when there is one,
                        // and otherwise the generic request error.
                        if (!TextUtils.isEmpty(response.content))
                            showToast(response.content);
                        else
                            showToast(mActivity.getString(R.string.common_request_error));
                        break;
                }
            } catch (Exception e) {
				e.printStackTrace();
            }
            return profileCountries;
        }

        @Override
        protected void onPostExecute(ArrayList<ProfileCountry> result) {
            super.onPostExecute(result);
            // Returns before hiding the progress dialog or touching any views when the fragment
            // has been detached.
            if (!isAdded()) return; // Fragment no longer attached

            showProgressDialog(false);
            // Example: two fetched countries make the list visible and hide the guide; zero
            // countries with code 200 show the guide; zero countries after a 500 hide both.
            if (result != null && result.size() > 0) {
                values.clear();
                values.addAll(result);
                adapter.refill(values);
                lstSetting.setVisibility(View.VISIBLE);
                add_guide.setVisibility(View.GONE);

            } else {
                lstSetting.setVisibility(View.GONE);
                if(response.code == HttpURLConnection.HTTP_OK){
					add_guide.setVisibility(View.VISIBLE);
				}else{
					add_guide.setVisibility(View.GONE);
				}
            }
        }
    }

    /**
     * Deletes one country on the server and removes it from the local list only after a 200.
     */
    private class DeleteCountryDoInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        ProfileCountry country;

        public DeleteCountryDoInBackground(ProfileCountry country) {
            this.country = country;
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
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (!isAdded()) return; // Fragment no longer attached

            showProgressDialog(false);

            // A non-200 leaves the row in place; the toast or maintenance redirect for that case
            // was already handled in getWebserviceDetails.
            if (response.code == HttpURLConnection.HTTP_OK) {
                values.remove(country);
                adapter.refill(values);
                // When the last country is removed the list is hidden, but the guide layout's
                // visibility is not changed here.
                if (values.size() == 0) {
                    lstSetting.setVisibility(View.GONE);
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                // The country's id goes into the path; for example, id 7 gives
                // "v2/users/7/profile/huntlocation/country".
                String urlString = "v2/users/" + country.id + "/profile/huntlocation/country";
                response = BaseWebService.getInstance().delete(urlString);

                // Unlike the fetch, a 401 here is not retried; it falls to the default branch,
                // which shows the server message or the generic error.
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        if (!TextUtils.isEmpty(response.content))
                            showToast(response.content);
                        else
                            showToast(mActivity.getString(R.string.common_request_error));
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
        }
    }
}
