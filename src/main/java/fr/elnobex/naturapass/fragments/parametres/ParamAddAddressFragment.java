/*
 * Lets the user give a title to an address whose text and coordinates arrive as fragment
 * arguments, and saves it as a favorite. Pressing the next button builds a JSON body and posts it
 * on a worker thread to v1/users/addresses. On a 200 the returned address is parsed, added to
 * AddressDB, and the "address_refresh" preference is set true. Afterwards the fragment navigates
 * away whatever the response code: two back steps when opened from the floating menu, otherwise
 * through the activity's returnFragmentByName. lat, lon, address and from survive recreation
 * through onSaveInstanceState.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.AddressDB;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class ParamAddAddressFragment extends ParamBaseFragment implements View.OnClickListener {
    private RelativeLayout btnBack;
    private TextView tvLine1;
    private EditText etAddress;
    private RelativeLayout btnSuivant;

    private String lat;
    private String lon;
    private String address;

    /**
     * Records which screen opened this one. It is 0 unless the four-argument factory set it, and
     * it is compared with NPConstants.FROM_FLOAT_MENU after posting.
     */
    private int from = 0;

    /**
     * This three-argument factory stores no "from" key, so onCreate falls back to 0 through
     * getInt's default.
     */
    public static ParamAddAddressFragment getInstance(String latitude, String longitude, String newAddress) {
        Bundle bundle = new Bundle();
        bundle.putString("lat", latitude);
        bundle.putString("lon", longitude);
        bundle.putString("address", newAddress);

        ParamAddAddressFragment newAddressFragment = new ParamAddAddressFragment();
        newAddressFragment.setArguments(bundle);
        return newAddressFragment;
    }

    public static ParamAddAddressFragment getInstance(String lat, String lon, String address, int from) {
        Bundle bundle = new Bundle();
        bundle.putString("lat", lat);
        bundle.putString("lon", lon);
        bundle.putString("address", address);
        bundle.putInt("from", from);

        ParamAddAddressFragment newAddressFragment = new ParamAddAddressFragment();
        newAddressFragment.setArguments(bundle);
        return newAddressFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over arguments, so the values kept in onSaveInstanceState
        // are used after recreation. With no arguments at all, the three strings stay null and
        // from is 0.
        if (savedInstanceState != null) {
            lat = savedInstanceState.getString("lat");
            lon = savedInstanceState.getString("lon");
            address = savedInstanceState.getString("address");
            from = savedInstanceState.getInt("from");
        } else {
            lat = getArguments() != null ? getArguments().getString(
                    "lat") : null;
            lon = getArguments() != null ? getArguments().getString(
                    "lon") : null;
            address = getArguments() != null ? getArguments().getString(
                    "address") : null;
            from = getArguments() != null ? getArguments().getInt("from", 0) : 0;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("lat", lat);
        outState.putString("lon", lon);
        outState.putString("address", address);
        outState.putInt("from", from);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_new_address, container, false);

        btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
        tvLine1 = (TextView) rootView.findViewById(R.id.tv_line_1);
        etAddress = (EditText) rootView.findViewById(R.id.edit_address);
        btnSuivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

        btnBack.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);

        setupViews(rootView, true);
        tvLine1.setTypeface(helevita_bold);

        return rootView;

    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_back) {
            onBackPress();

        } else if (i == R.id.btn_suivant) {
            // The typed text becomes only the title; the address text and coordinates sent are the
            // ones passed in. For example, typing "  Maison " with lat "45.1" gives
            // {"address":{"address":...,"latitude":"45.1",...,"title":"Maison"}}.
            String strPostBody = "";

            if (!TextUtils.isEmpty(etAddress.getText().toString().trim())) {
                try {
                    JSONObject postBody = new JSONObject();
                    JSONObject postData = new JSONObject();

                    postData.put("address", address);
                    postData.put("latitude", lat);
                    postData.put("longitude", lon);
                    postData.put("title", etAddress.getText()
                            .toString().trim());

                    postBody.put("address", postData);
                    strPostBody = postBody.toString();
                } catch (JSONException e) {
                    Logger.d(getClass().getName(), "", e);
                }
                if (ConnectivityUtils.isConnected(mActivity)) {
                    new PostAddressDoInBackground(strPostBody).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToastNoNetwork();
                }
            } else {
                // An empty or whitespace-only title sends no request and shows a message instead.
                showToast(mActivity.getString(R.string.carte_address_not_empty));
                showProgressDialog(false);
            }
        }
    }

    @SuppressWarnings("static-access")
    public void dispatchTouchEvent(MotionEvent ev) {
        if ((Utils.outSite(ev, etAddress))) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
            if (etAddress != null) {
                imm.hideSoftInputFromWindow(etAddress.getWindowToken(), 0);
                etAddress.clearFocus();
            }

        }
    }

    private class PostAddressDoInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        String jsonPost;

        public PostAddressDoInBackground(String jsonPost) {
            this.jsonPost = jsonPost;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog opens on the UI thread before the request and is closed in onPostExecute.
            showProgressDialog(true);
            response = new WebResponse();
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

        public void getWebserviceDetails() {
            try {
                response = BaseWebService.getInstance().post("v1/users/addresses", jsonPost);
                // This switch runs on the worker thread. A 503 closes the activity and opens
                // MaintenanceActivity in a cleared new task. Any code other than 200 shows the
                // server's body as the message, or a generic error text when the body is empty.
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        Intent maintance_intent = new Intent(mActivity,
                                MaintenanceActivity.class);
                        maintance_intent
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(maintance_intent);
                        break;
                    default:
                        if (!TextUtils.isEmpty(response.content)) {
                            ParamAddAddressFragment.this.showToast(response.content);
                        } else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Once the fragment is detached, nothing further runs: the dialog is not closed here
            // and no navigation happens.
            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);

            switch (response.code) {
                case HttpURLConnection.HTTP_OK:
                    try {
                        // A 200 body may lack "address"; in that case nothing is added to
                        // AddressDB, but "address_refresh" is still set true. A body that is not
                        // JSON throws before the flag is set and is only logged.
                        JSONObject object = new JSONObject(response.content);
                        if (object.has("address")) {
                            AddressFavorite addressFavorite = DataParseUtils.parseJsonAddressFavorite(object.getJSONObject("address"), mActivity);
                            AddressDB.getInstance().add(addressFavorite);
                        }
                        PreferenceUtils.saveBoolean("address_refresh", true, mActivity);
                    } catch (Exception e) {
                        Logger.e(getClass().getName(), "", e);
                    }
                    break;
                default:
                    break;
            }
            // Navigation follows every response, success or not. When opened from the floating
            // menu, onBackPress is called twice to go back two steps. Otherwise the activity is
            // asked to return to the screen named "ParamAdressFragment".
            if (from == NPConstants.FROM_FLOAT_MENU) {
                onBackPress();
                onBackPress();
            } else {
                mActivity.returnFragmentByName("ParamAdressFragment");
            }

        }

    }
}
