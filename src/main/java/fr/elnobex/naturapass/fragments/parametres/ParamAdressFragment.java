/*
 * Shows the user's favorite addresses in a list. The list is filled first from the local
 * AddressDB, then again after a background cache loader refreshes that store from the server when
 * the device is online. As a settings tab, the screen shows the settings menu bar, an add button
 * that opens ParamCarteAddressFragment, and a delete button on each row. In selection mode
 * (argument isSelectAddress) it hides all of these, and tapping a row hands that address's
 * coordinates to the activity and goes back. Deleting asks for confirmation, calls the server, and
 * only on HTTP 200 removes the entry from the shared settings list and from the database.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.AddressFavorite;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.AddressDB;
import fr.elnobex.naturapass.fragments.mur.FilterFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Relies on ParamBaseFragment for the tab bar and overrides its navigation hooks. Each hook first
 * brings the activity's back stack to a fixed point, then pushes its own fragment there.
 */
public class ParamAdressFragment extends ParamBaseFragment {

    public static final String TAG = "ParamAdressFragment";
    private RelativeLayout rlNoAddress;
    /**
     * Starts as an empty string, but getArguments().getString("from") yields null when the key is
     * absent, which is why the check below tests for null first.
     */
    private String from = "";
    /**
     * When true, the screen acts as a picker: header, add button and row delete buttons are
     * hidden, and row taps return coordinates instead of doing nothing.
     */
    private boolean isSelectAddress = false;
    private DisplayImageOptions options;
    private ListView lstSetting;
    /**
     * The single list that both loaders and the delete task change on the UI thread. The adapter
     * starts with this same object, but refill stores a copy, so later edits here show only after
     * refill is called again.
     */
    private ArrayList<AddressFavorite> settings;
    private SettingAdressAdapter settingAdapter;
    private TextView tvTitle;
    private FloatingActionButton addAddress;
    /**
     * Singleton fetched in onCreateView, read by GetAddressFromLocal and written by the delete
     * task.
     */
    private AddressDB db;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.param_address_layout, container, false);
        // Arguments are optional; without them the screen is a plain settings tab with from left
        // as an empty string.
        if (getArguments() != null) {
            isSelectAddress = getArguments().getBoolean("isSelectAddress", false);
            from = getArguments().getString("from");

        }
        // When embedded in CarteAdressFavoriteFragment the header is hidden and setupMenuBar is
        // skipped, so no tab bar is wired for this screen.
        if (from != null && from.equalsIgnoreCase("CarteAdressFavoriteFragment")) {
            view.findViewById(R.id.header).setVisibility(View.GONE);
        } else {
            setupMenuBar(view, PARAM_ADDRESS);
        }
        tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
        lstSetting = ((ListView) view.findViewById(R.id.lst_address_favoris));
        addAddress = (FloatingActionButton) view.findViewById(R.id.btn_add_new_address);

        rlNoAddress = (RelativeLayout) view.findViewById(R.id.rl_no_data);
        // Stays hidden until a load result tells whether the list is empty.
        rlNoAddress.setVisibility(View.GONE);

        db = AddressDB.getInstance();
        // Picker mode hides the header even when the menu bar was set up just above.
        if (isSelectAddress) {
            view.findViewById(R.id.header).setVisibility(View.GONE);
            addAddress.setVisibility(View.GONE);
        }
        setupViews(view, true);
        // The rounded displayer's radius is half of choix_image_width_height, so a square image of
        // that size is drawn as a circle.
        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // The list and adapter must exist before any AsyncTask below posts a result into them.
        settings = new ArrayList<>();
        settingAdapter = new SettingAdressAdapter(mActivity, settings);
        lstSetting.setAdapter(settingAdapter);
        tvTitle.setTypeface(helevita_bold);
        // Puts ParamCarteAddressFragment on the back stack in place of this screen. On return,
        // onResume reloads from the database only when the address_refresh preference is set.
        addAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                ParamCarteAddressFragment fragment = new ParamCarteAddressFragment();
                transaction.replace(R.id.content_frame, fragment, "ParamCarteAddressFragment");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        if (isSelectAddress) {
            lstSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItem returns null for out-of-range positions, so a stale position is
                    // ignored instead of crashing.
                    AddressFavorite address = ParamAdressFragment.this.settingAdapter.getItem(position);
                    if (address != null) {
                        // Only latitude and longitude are passed to the activity, then this screen
                        // is popped.
                        mActivity.setFavoriteAddress(address.latitude, address.longitude);
                        onBackPress();
                    }
                }


            });
        }
        // default add all address from DB
        GetAddressFromLocal getAddressFromLocal = new GetAddressFromLocal();
        // THREAD_POOL_EXECUTOR lets this load run in parallel with the cache loader below instead
        // of queuing behind it on the serial executor.
        getAddressFromLocal.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // then add all address from webservice after refreshing DB
        if (ConnectivityUtils.isConnected(mActivity)) {
            // Only runs when online. Completion reloads from the database, so the user sees local
            // data first and refreshed data second. A failure leaves the locally loaded list as it
            // is.
            GetCacheDataInBackground loader = new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.FAVORITEADDRESS,
                    new GetCacheDataInBackground.GetDataListener() {
                        @Override
                        public void onCompleted(int notificationsCount, int responseCode) {
                            // A new task instance is created because an AsyncTask can be executed
                            // only once.
                            GetAddressFromLocal getAddressFromLocal = new GetAddressFromLocal();
                            getAddressFromLocal.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        @Override
                        public void onFailed(String message) {

                        }
                    });
            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is removed before reloading, so one setting of the flag causes exactly one
        // reload. Without the flag, resuming keeps the current list.
        if (PreferenceUtils.getBoolean("address_refresh", false, mActivity)) {
            PreferenceUtils.remove("address_refresh", mActivity);
            GetAddressFromLocal getAddressFromLocal = new GetAddressFromLocal();
            getAddressFromLocal.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void callMurFragment() {
        // Runs the base behaviour first, then asks the activity to return to navigation level 2.
        super.callMurFragment();
        mActivity.returnToLevel(2);
    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        // Returning to level 2 first makes FilterFragment stack on that level rather than on top
        // of this settings screen.
        mActivity.returnToLevel(2);
        FilterFragment filterFragment = new FilterFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, filterFragment, "FilterFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Caches a row's views in the row's tag so that recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView ivIcon;
        TextView tvTitle;
        RelativeLayout rlDelete;

    }

    /**
     * Settings adapter
     */
    public class SettingAdressAdapter extends ArrayAdapter<AddressFavorite> {
        private final Context context;
        /**
         * getCount, getView and getItem all read this reference, not ArrayAdapter's internal list;
         * refill replaces it.
         */
        private ArrayList<AddressFavorite> values;

        public SettingAdressAdapter(Context context, ArrayList<AddressFavorite> values) {
            // The resource id is -1 because getView is overridden and inflates its own row layout.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        public void refill(ArrayList<AddressFavorite> values) {
            // Copies the given list, so later edits to settings do not change what is shown until
            // the next refill.
            this.values = new ArrayList<AddressFavorite>(values);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates only when there is no recycled row; otherwise the holder comes back from
            // the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.address_favoris_row, parent, false);
                holder = new ViewHolder();
                holder.ivIcon = ((ImageView) convertView.findViewById(R.id.icon));
                holder.tvTitle = ((TextView) convertView.findViewById(R.id.title));

                holder.rlDelete = (RelativeLayout) convertView.findViewById(R.id.rl_delete);
                // Hiding delete at inflation time is enough, because isSelectAddress is fixed in
                // onCreateView before the adapter exists.
                if (isSelectAddress)
                    holder.rlDelete.setVisibility(View.GONE);


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final AddressFavorite address = values.get(position);

            // A null entry returns the row with its views untouched.
            if (address == null) {
                return convertView;
            }
            holder.ivIcon.setImageResource(R.drawable.param_ic_st_address);
            // The title is parsed as HTML, so entities and tags are rendered rather than shown
            // literally.
            holder.tvTitle.setText(Html.fromHtml(address.title));
            // The listener is set again on every bind, so a recycled row deletes the address it
            // currently shows, captured as the final local.
            holder.rlDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    CommonMethods.showConfirmMessage(mActivity, R.string.delete_address, R.string.delete_address_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The network is checked only after confirmation; when offline a toast
                            // is shown and nothing changes.
                            if (InternetConnection.isConnected(mActivity)) {
                                DeleteAddressDoInBackground deleteAddressDoInBackground = new DeleteAddressDoInBackground(address);
                                deleteAddressDoInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
        public AddressFavorite getItem(int position) {
            // Out-of-range positions return null instead of throwing; the item-click handler
            // relies on this.
            if (position >= 0 && position < values.size()) {
                return values.get(position);
            } else {
                return null;
            }
        }

    }

    /**
     * Deletes a favorite address on the server and in the local database
     */
    public class DeleteAddressDoInBackground extends AsyncTask<Void, Void, Void> {
        /**
         * Created in onPreExecute so that onPostExecute can read code even if the request threw.
         * getWebserviceDetails replaces it with the server's answer.
         */
        WebResponse response;
        /**
         * Removed from settings with ArrayList.remove, which finds the entry via equals.
         */
        AddressFavorite favorite;

        public DeleteAddressDoInBackground(AddressFavorite favorite) {
            this.favorite = favorite;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is hidden again in onPostExecute, but only while the fragment is
            // attached.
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

        @Override
        protected void onPostExecute(Void result) {
            // Every effect, including the database delete, happens only while the fragment is
            // still attached.
            if (isAdded()) {
                // Local state changes only on HTTP 200; any other code leaves both list and
                // database as they were.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    settings.remove(favorite);
                    settingAdapter.refill(settings);
                    // Removing the last entry swaps the list for the no-data view.
                    if (settings.size() == 0) {
                        rlNoAddress.setVisibility(View.VISIBLE);
                        lstSetting.setVisibility(View.GONE);
                    }
                    // The local row is deleted by id only after the server has confirmed.
                    db.delete(favorite.id);
                }
                showProgressDialog(false);
            }

        }

        /**
         * Runs on the background thread. Sends the DELETE and branches on the status. 503 opens
         * MaintenanceActivity. 401 either logs out or logs in again with stored credentials and
         * retries. Any other non-200 code shows the server's message or a generic error.
         */
        public void getWebserviceDetails() {
            try {
                // The address id goes into the path; for example, id 12 gives v1/users/12/address.
                String path = "v1/users/" + favorite.id + "/address";
                response = BaseWebService.getInstance().delete(path);

                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:

                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        // Finishes the current activity and starts maintenance with NEW_TASK and
                        // CLEAR_TASK, so no earlier screen stays in the task.
                        mActivity.finish();
                        Intent loginIntent = new Intent(mActivity, MaintenanceActivity.class);
                        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(loginIntent);
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // Without a saved login the session id is cleared. deConnect is posted to
                        // the UI thread because this code runs in the background.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // This local shadows the field, so the field still holds the 401
                            // during re-login. A successful retry below assigns the field again
                            // through the recursive call.
                            WebResponse response;

                            // Logs in again without a session, using either the stored Facebook id
                            // or the stored email and password. Only the email and password are
                            // URL-encoded as UTF-8; the other values are appended as stored.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                final String url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response = BaseWebService.getInstance().getWithoutSession(url);

                            } else {
                                final String url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                        + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                                response = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            // A 503 during re-login goes to maintenance in the same way as above.
                            if (response.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                Intent loginIntent1 = new Intent(mActivity, MaintenanceActivity.class);
                                loginIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(loginIntent1);
                            } else if (response.code == HttpURLConnection.HTTP_OK) {
                                // After the returned profile data is saved, the DELETE is sent
                                // again by calling this method recursively. An empty body ends
                                // without a retry.
                                if (!TextUtils.isEmpty(response.content)) {
                                    DataParseUtils.saveUserProfileData(response.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED || response.code == HttpURLConnection.HTTP_FORBIDDEN) {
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
                    // Any other code, including 2xx codes other than 200, shows the server's text
                    // when present, otherwise a generic error.
                    default:
                        if (!TextUtils.isEmpty(response.content)) {
                            showToast(response.content);
                        } else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                }
            } catch (Exception e) {
                // Errors such as an encoding failure are logged. response keeps its last assigned
                // value, which onPostExecute then reads.
                Logger.e(getClass().getName(), "Exception", e);
            }

        }
    }

    /***
     * Loads the favorite addresses from the local database
     */
    private class GetAddressFromLocal extends AsyncTask<Void, Void, ArrayList<AddressFavorite>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown for every load, including the reloads after the cache refresh
            // and from onResume.
            showProgressDialog(true);
        }

        @Override
        protected ArrayList<AddressFavorite> doInBackground(Void... params) {
            // Reads all stored addresses off the UI thread.
            return db.get();

        }

        @Override
        protected void onPostExecute(ArrayList<AddressFavorite> result) {
            super.onPostExecute(result);
            // The result is dropped if the fragment was detached during the query.
            if (isAdded()) {
                showProgressDialog(false);
                // A null or empty result only toggles visibility; settings keeps its previous
                // entries behind the no-data view.
                if (result != null && result.size() > 0) {
                    // clear then addAll keeps the same list object that the adapter's first
                    // reference and the delete task use.
                    settings.clear();
                    settings.addAll(result);
                    settingAdapter.refill(settings);
                    lstSetting.setVisibility(View.VISIBLE);
                    rlNoAddress.setVisibility(View.GONE);
                } else {
                    lstSetting.setVisibility(View.GONE);
                    rlNoAddress.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void callParamProfile() {
        super.callParamProfile();
        // Navigates back to MyProfileListFragment instead of pushing a new fragment.
        mActivity.returnFragmentByName("MyProfileListFragment");
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        // Pops to MyProfileListFragment first, so the publication screen stacks on it rather than
        // on this one.
        mActivity.returnFragmentByName("MyProfileListFragment");

        ParamPublicationFragment publicationFragment = new ParamPublicationFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, publicationFragment, "ParamPublicationFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        mActivity.returnFragmentByName("MyProfileListFragment");

        GeneralEmailFragment fragment = new GeneralEmailFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment, "GeneralEmailFragment");
        // Unlike the publication screen, this pushes a named back-stack entry.
        transaction.addToBackStack("GeneralEmailFragment");
        transaction.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        mActivity.returnFragmentByName("MyProfileListFragment");

        GeneralSmartPhoneFragment fragment = new GeneralSmartPhoneFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment, "GeneralSmartPhoneFragment");
        transaction.addToBackStack("GeneralSmartPhoneFragment");
        transaction.commit();
    }

}
