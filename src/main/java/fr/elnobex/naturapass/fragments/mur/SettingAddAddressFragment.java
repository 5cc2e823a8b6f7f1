/*
 * Lets the user give a title to a location whose address text and coordinates were passed in, then
 * sends it to the server as a new favorite address. getInstance stores the address and coordinates
 * in the arguments, onCreate reads them back (from saved state first), and onSaveInstanceState
 * keeps them across recreation. A tap on the next button builds the JSON body and starts
 * PostAddressDoInBackground. That task posts the body and reacts to the status code, then on
 * success stores the returned favorite in AddressDB and sets the "address_refresh" flag. In every
 * case it then returns to SettingAdressFragment by its tag.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.AddressFavorite;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.AddressDB;
import fr.elnobex.naturapass.fragments.parametres.ParamBaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 *
 *         Ajout d'une address
 */

public class SettingAddAddressFragment extends ParamBaseFragment implements View.OnClickListener {

    private RelativeLayout btnSuivant, btnBack;

    private TextView tvLine1;
    private EditText etAddress;
    /**
     * The address and coordinates are sent exactly as received, as JSON strings rather than
     * numbers; only the title comes from what the user types.
     */
    private String address, lat, lon;

    /**
     * The three values go into the arguments bundle under "lat", "lon" and "address", the same
     * keys onCreate and onSaveInstanceState use, so the framework can rebuild the fragment with
     * them.
     */
    public static SettingAddAddressFragment getInstance(String lat, String lon, String address) {
        Bundle bundle = new Bundle();
        bundle.putString("lat", lat);
        bundle.putString("lon", lon);
        bundle.putString("address", address);
        SettingAddAddressFragment fragment = new SettingAddAddressFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments so values kept by onSaveInstanceState win
        // after recreation. With neither present, all three stay null, and JSONObject.put with a
        // null value leaves that key out of the posted body.
        if (savedInstanceState != null) {
            lat = savedInstanceState.getString("lat");
            lon = savedInstanceState.getString("lon");
            address = savedInstanceState.getString("address");
        } else {
            lat = getArguments() != null ? getArguments().getString("lat") : null;
            lon = getArguments() != null ? getArguments().getString("lon") : null;
            address = getArguments() != null ? getArguments().getString("address") : null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("lat", lat);
        outState.putString("lon", lon);
        outState.putString("address", address);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_new_address, container, false);

        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        tvLine1 = (TextView) view.findViewById(R.id.tv_line_1);
        etAddress = (EditText) view.findViewById(R.id.edit_address);
        btnSuivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);

        btnBack.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);

        setupViews(view, true);
        tvLine1.setTypeface(helevita_bold);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPress();
                break;
            case R.id.btn_suivant:
                // A title that is empty or only whitespace shows a message instead of posting; a
                // title such as "  Home " is trimmed and sent as "Home".
                if (!TextUtils.isEmpty(etAddress.getText().toString().trim())) {
                    String jsonPost = "";
                    try {
                        // The body nests every field under one key:
                        // {"address":{"address":…,"latitude":…,"longitude":…,"title":…}}.
                        JSONObject object = new JSONObject();
                        JSONObject addObject = new JSONObject();
                        addObject.put("address", address);
                        addObject.put("latitude", lat);
                        addObject.put("longitude", lon);
                        addObject.put("title", etAddress.getText().toString().trim());
                        object.put("address", addObject);
                        jsonPost = object.toString();
                    } catch (JSONException e) {
                        Logger.d(getClass().getName(), "", e);
                    }
                    // Connectivity is checked only here, before the task starts; offline, no
                    // request is made and only a toast is shown.
                    if (ConnectivityUtils.isConnected(mActivity)) {
                        new PostAddressDoInBackground(jsonPost).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showToastNoNetwork();
                    }
                } else {
                    showToast(mActivity.getString(R.string.carte_address_not_empty));
                    showProgressDialog(false);
                }
                break;
        }
    }

    /**
     * The work is split across threads: onPreExecute resets the response and shows progress on the
     * UI thread, doInBackground runs the POST, and onPostExecute handles the result back on the UI
     * thread.
     */
    private class PostAddressDoInBackground extends AsyncTask<Void, Void, Void> {

        WebResponse response;
        String jsonPost;

        public PostAddressDoInBackground(String jsonPost) {
            this.jsonPost = jsonPost;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Creating the response here means onPostExecute always has a non-null object to read,
            // even when the POST throws before assigning one.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @SuppressWarnings("static-access")
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog, database write and navigation run only while the fragment is still
            // attached to its activity.
            if (isAdded()) {
                showProgressDialog(false);

                // Saving needs both a 200 status and an "address" object in the reply. The parsed
                // favorite is added to AddressDB, and the "address_refresh" flag makes
                // SettingAdressFragment reload its list in onResume.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject object = new JSONObject(response.content);
                        if (object.has("address")) {
                            AddressFavorite favorite = DataParseUtils.parseJsonAddressFavorite(object.getJSONObject("address"), mActivity);
                            AddressDB.getInstance().add(favorite);
                            PreferenceUtils.saveBoolean("address_refresh", true, mActivity);
                        }
                    } catch (Exception e) {
                        Logger.e(getClass().getName(), "", e);
                    }
                }

                // Navigation back to the list happens after any status, not only on success.
                mActivity.returnFragmentByName(SettingAdressFragment.TAG);
            }
        }

        public void getWebserviceDetails() {

            try {
                String URL = "v1/users/addresses";
                response = BaseWebService.getInstance().post(URL, jsonPost);

                // A 503 finishes the activity and opens MaintenanceActivity in a new, cleared
                // task. A 401 or any other code shows the body text from the server, or a generic
                // error when the body is empty.
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        Intent ii = new Intent(mActivity, MaintenanceActivity.class);
                        ii.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(ii);
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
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
