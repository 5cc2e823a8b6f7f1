/*
 * Lets the user name the map's current target location and saves it as a favorite address on the
 * server. onCreateView snapshots the target's latitude, longitude and a resolved address string
 * once. Tapping validate wraps them with the trimmed name in JSON and, only when the device is
 * online, hands the JSON to PostAddressDoInBackground. That task posts it on a worker thread. Back
 * on the UI thread it stores the returned address in AddressDB, raises the "address_refresh"
 * preference flag and navigates away according to the "from" argument.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.AddressFavorite;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.AddressDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateFavoritePlaceFragment extends BaseFragment implements View.OnClickListener {

    private EditText nameNewFavorite;
    private RelativeLayout validateNewFavorite;

    /**
     * Origin code of the screen that opened this fragment; onPostExecute compares it with
     * NPConstants.FROM_FLOAT_MENU to pick the exit route.
     */
    private int from = 0;

    private TextView headerTitle, subTitle;
    private RelativeLayout background;
    private ImageView ic_right;

    /**
     * Coordinates are kept as strings, so they go into the request JSON as string values. They are
     * captured once in onCreateView, so later moves of the target location do not change what is
     * sent.
     */
    private String lat;
    private String lon;
    private String address;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.add_favorite_name_fragment, container, false);

        if (getArguments() != null) {
            // Bundle.getInt returns 0 when the key is absent, which matches the field's default.
            from = getArguments().getInt("from");
        }

        nameNewFavorite = (EditText) root.findViewById(R.id.input_name_favorite);
        validateNewFavorite = (RelativeLayout) root.findViewById(R.id.validate_new_favorite);

        headerTitle = (TextView) root.findViewById(R.id.title);
        subTitle = (TextView) root.findViewById(R.id.sub_title);
        background = (RelativeLayout) root.findViewById(R.id.background);
        ic_right = (ImageView) root.findViewById(R.id.iv_rl_right);
        btnBack = (RelativeLayout) root.findViewById(R.id.rl_left);

        validateNewFavorite.setOnClickListener(this);

        setupHeaderControl(getString(R.string.favorite_pub_header_title), getString(R.string.favorite_pub_sub_title));

        lat = String.valueOf(mActivity.getTargetLocation().latitude);
        lon = String.valueOf(mActivity.getTargetLocation().longitude);

        // Resolved synchronously on the UI thread while the view is created; the result is reused
        // unchanged for every submit.
        address = CommonMethods.getCompleteAddressString(mActivity, mActivity.getTargetLocation().latitude, mActivity.getTargetLocation().longitude);

        // ADJUST_PAN pans the window instead of resizing it, so the soft keyboard does not squeeze
        // the layout around the name field.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return root;
    }

    private void setupHeaderControl(String headerStr, String subTitleStr) {
        headerTitle.setText(headerStr);
        subTitle.setText(subTitleStr);
        headerTitle.setTypeface(helevita_bold);
        subTitle.setTypeface(helevita_italic);
        background.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.map_actionbar));

        ic_right.setImageResource(R.drawable.newmap_ic_close);
    }


    @Override
    public void onClick(View v) {

        // Stays empty if building the JSON throws, and in that case the empty string is what gets
        // posted.
        String stringJSon = "";
        switch (v.getId()) {

            case R.id.rl_left:

                onBackPress();

                break;

            case R.id.validate_new_favorite:
                // Whitespace-only names count as empty because of trim; "  Home " is accepted and
                // sent as "Home".
                if (!TextUtils.isEmpty(nameNewFavorite.getText().toString().trim())) {
                    try {
                        JSONObject addressParent = new JSONObject();
                        JSONObject addressJSON = new JSONObject();
                        // Resulting body: {"address":{"address":..., "latitude":"48.85",
                        // "longitude":"2.35", "title":"Home"}}.
                        addressJSON.put("address", address);
                        addressJSON.put("latitude", lat);
                        addressJSON.put("longitude", lon);
                        addressJSON.put("title", nameNewFavorite.getText().toString().trim());
                        addressParent.put("address", addressJSON);

                        stringJSon = addressParent.toString();

                    } catch (JSONException e) {
                        Logger.d(getClass().getName(), "", e);
                    }
                    // Without a connection no task is created at all, so no progress dialog
                    // appears.
                    if (ConnectivityUtils.isConnected(mActivity)) {
                        PostAddressDoInBackground mAsyncTask = new PostAddressDoInBackground(stringJSon);
                        // THREAD_POOL_EXECUTOR lets this task run in parallel with other
                        // AsyncTasks instead of waiting in the default serial queue.
                        mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else
                        showToastNoNetwork();

                } else {
                    showToast(mActivity.getString(R.string.carte_address_not_empty));
                    // Dismisses any progress dialog that may still be showing.
                    showProgressDialog(false);
                }

                break;


        }

    }


    /**
     * Non-static inner class, so it reads the fragment's mActivity and from fields and calls the
     * fragment's dialog and toast helpers directly.
     */
    public class PostAddressDoInBackground extends AsyncTask<Void, Void, Void> {

        String jSonStoreSend;
        WebResponse response;

        public PostAddressDoInBackground(String jSonStoreSend) {
            this.jSonStoreSend = jSonStoreSend;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            // A fresh WebResponse is set before the background work, so onPostExecute never
            // dereferences null when the post throws before assigning response.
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

        @Override
        protected void onPostExecute(Void result) {
            // Skips all UI work and navigation if the fragment was detached while the request was
            // running.
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == 200) {
                    try {
                        JSONObject jSonStore = new JSONObject(response.content);
                        if (jSonStore.has("address")) {
                            JSONObject addressJson = jSonStore.getJSONObject("address");
                            AddressFavorite address = DataParseUtils.parseJsonAddressFavorite(addressJson, mActivity);
                            AddressDB.getInstance().add(address);
                        }
                        // Set on every 200 response whose body parses, even without an "address"
                        // key; a parsing exception above skips it.
                        PreferenceUtils.saveBoolean("address_refresh", true, mActivity);
                    } catch (Exception e) {
                        Logger.e(this.getClass().getName(), "", e);
                    }

                }

                // A "from" of FROM_FLOAT_MENU (113) leaves by popping twice; any other origin
                // jumps straight back to the fragment named "ParamAdressFragment". Navigation
                // happens whether or not the post succeeded.
                if (from == NPConstants.FROM_FLOAT_MENU) {
                    onBackPress();
                    onBackPress();
                } else mActivity.returnFragmentByName("ParamAdressFragment");
            }
        }

        /**
         * Runs on the worker thread via doInBackground and replaces the response field that
         * onPostExecute later reads.
         */
        public void getWebserviceDetails() {
            try {

                response = BaseWebService.getInstance().post("v1/users/addresses", jSonStoreSend);

                // A 200 response needs no work here; storing the address is left to onPostExecute
                // on the UI thread.
                switch (response.code) {
                    case 200:

                        break;

                    case 503:
                        // Maintenance in progress
                        mActivity.finish();
                        Intent i = new Intent(mActivity, MaintenanceActivity.class);
                        // Starting a new task and clearing the old one leaves the maintenance
                        // screen as the only activity, so Back cannot return to the finished
                        // activity.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        break;


                    default:
                        // A non-empty error body from the server is shown to the user verbatim;
                        // otherwise a generic request-error message is used.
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
