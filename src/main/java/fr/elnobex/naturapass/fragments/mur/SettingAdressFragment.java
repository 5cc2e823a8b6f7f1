/*
 * Lists the user's favorite addresses from the local AddressDB and lets the user delete them or,
 * in selection mode, pick one. The isSelectAddress argument hides the header, the add button and
 * the delete buttons, and makes a row tap hand its coordinates to the activity.
 * GetAddressFromLocal reads the database and refills the adapter. It runs when the view is
 * created, again after GetCacheDataInBackground completes, and in onResume when the
 * "address_refresh" flag is set. DeleteAddressDoInBackground sends a DELETE for one favorite and,
 * on success, removes it from the list and from the database.
 */
package fr.elnobex.naturapass.fragments.mur;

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
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.AddressDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.carte.CarteAddressFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 *
 *         Adresse Fragment
 */
public class SettingAdressFragment extends BaseFragment {

    private RelativeLayout rlNodata, rlContent;
    private TextView tvTitle;
    private ExpandableHeightListView lstSetting;
    private FloatingActionButton addAddress;
    private SettingAdressAdapter settingAdapter;
    /**
     * The fragment's own copy of the displayed favorites. GetAddressFromLocal clears and refills
     * it, DeleteAddressDoInBackground removes from it, and each change is handed to the adapter
     * through refill.
     */
    private ArrayList<AddressFavorite> settings;
    public static final String TAG = "SettingAdressFragment";

    private DisplayImageOptions options;
    private AddressDB db;

    /**
     * Set only from the "isSelectAddress" argument and never changed afterwards, so every row and
     * listener built for this fragment follows the same mode.
     */
    private boolean isSelectAddress = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mur_setting_address_fragment, container, false);

        if (getArguments() != null) {
            isSelectAddress = getArguments().getBoolean("isSelectAddress", false);
        }

        setupMenuBar(view, 3);
        tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
        lstSetting = (ExpandableHeightListView) view.findViewById(R.id.lst_address_favoris);
        addAddress = (FloatingActionButton) view.findViewById(R.id.btn_add_new_address);
        rlContent = (RelativeLayout) view.findViewById(R.id.rl_content);
        rlNodata = (RelativeLayout) view.findViewById(R.id.rl_no_data);
        lstSetting.setExpanded(false);


        // Both panels stay hidden until GetAddressFromLocal decides whether content or the no-data
        // panel is shown.
        rlContent.setVisibility(View.GONE);
        rlNodata.setVisibility(View.GONE);

        if (isSelectAddress) {
            view.findViewById(R.id.header).setVisibility(View.GONE);
            addAddress.setVisibility(View.GONE);
        }

        setupViews(view, true);

        // Icons are drawn as circles: the corner radius is half the icon size, so an 80 px
        // dimension gives a 40 px radius. One placeholder covers loading, empty URI and failure,
        // and RGB_565 uses 2 bytes per pixel instead of 4.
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

        db = AddressDB.getInstance();
        settings = new ArrayList<AddressFavorite>();

        // The adapter first shares the settings list itself; the first refill replaces that with a
        // separate copy.
        settingAdapter = new SettingAdressAdapter(mActivity, settings);
        lstSetting.setAdapter(settingAdapter);

        tvTitle.setTypeface(helevita_bold);

        addAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The add button pushes CarteAddressFragment onto the back stack, so going back
                // returns to this list.
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                CarteAddressFragment carteFragment = new CarteAddressFragment();
                ft.replace(R.id.content_frame, carteFragment, "CarteAddressFragment");
                ft.addToBackStack(null);
                ft.commit();

            }
        });

        if (isSelectAddress) {
            lstSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItem returns null for a position outside the list, which this check
                    // absorbs. Otherwise the chosen coordinates go to the activity and this
                    // fragment is popped.
                    AddressFavorite favorite = settingAdapter.getItem(position);
                    if (favorite != null) {
                        mActivity.setFavoriteAddress(favorite.latitude, favorite.longitude);
                        onBackPress();
                    }
                }
            });
        }

        // Local data is shown at once. When online, the cache task fetches favorite addresses and
        // then the list is read from the database again. A failure leaves the local list as it is.
        new GetAddressFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.FAVORITEADDRESS, new GetCacheDataInBackground.GetDataListener() {
                @Override
                public void onCompleted(int total, int current) {
                    new GetAddressFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void onFailed(String error) {

                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is removed before reloading, so each one set by SettingAddAddressFragment
        // causes a single reload.
        if (PreferenceUtils.getBoolean("address_refresh", false, mActivity)) {
            PreferenceUtils.remove("address_refresh", mActivity);
            new GetAddressFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void callMurFragment() {
        super.callMurFragment();
        // Goes back to the level two below the current back-stack count; with 4 entries that is
        // level 2.
        returnToLevel(mActivity.getSupportFragmentManager().getBackStackEntryCount() - 2);
    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        // Steps back the same way as callMurFragment, then pushes FilterFragment on top.
        returnToLevel(mActivity.getSupportFragmentManager().getBackStackEntryCount() - 2);
        FilterFragment filter = new FilterFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, filter, "FilterFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    public class SettingAdressAdapter extends ArrayAdapter<AddressFavorite> {
        private Context context;
        private ArrayList<AddressFavorite> values;

        public SettingAdressAdapter(Context context, ArrayList<AddressFavorite> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        /**
         * The count comes from values rather than the list given to ArrayAdapter, because refill
         * swaps values without updating the superclass. getItem and getView read values for the
         * same reason.
         */
        @Override
        public int getCount() {
            return values.size();
        }

        public void refill(ArrayList<AddressFavorite> settingsUpadate) {
            // Copying keeps the adapter's data apart from the later clear and addAll on settings.
            // The copy is shallow, so both lists hold the same AddressFavorite objects, which lets
            // settings.remove(favorite) find the row's item.
            values = new ArrayList<AddressFavorite>(settingsUpadate);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Rows are inflated once and then reused through the ViewHolder tag. The delete button
            // is hidden only at inflation, which is enough because the mode never changes.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.address_favoris_row, parent, false);

                holder = new ViewHolder();
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                holder.rlDelete = (RelativeLayout) convertView.findViewById(R.id.rl_delete);

                if (isSelectAddress) {
                    holder.rlDelete.setVisibility(View.GONE);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final AddressFavorite favorite = values.get(position);
            if (favorite == null)
                return convertView;

            imageLoader.displayImage(favorite.imagePath, holder.ivIcon, options);
            // Titles are rendered as HTML, so markup in a title is interpreted rather than shown
            // literally.
            holder.tvTitle.setText(Html.fromHtml(favorite.title));

            // The click listener is set again on every bind, so a recycled row deletes the
            // favorite it shows now, not the one it was first built for.
            holder.rlDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonMethods.showConfirmMessage(mActivity, R.string.delete_address, R.string.delete_address_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The user confirms first; connectivity is checked only after
                            // confirmation, and offline nothing is deleted.
                            if (InternetConnection.isConnected(mActivity)) {
                                new DeleteAddressDoInBackground(favorite).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
            if (position >= 0 && position < values.size()) {
                return values.get(position);
            }
            return null;
        }

        class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;
            RelativeLayout rlDelete;
        }

    }

    private class GetAddressFromLocal extends AsyncTask<Void, Void, ArrayList<AddressFavorite>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
        }

        @Override
        protected ArrayList<AddressFavorite> doInBackground(Void... arg0) {
            return db.get();
        }

        @Override
        protected void onPostExecute(ArrayList<AddressFavorite> feedLocalDos) {
            super.onPostExecute(feedLocalDos);
            if (isAdded()) {
                showProgressDialog(false);

                // A null or empty result shows the no-data panel and leaves settings and the
                // adapter unchanged.
                if (feedLocalDos != null && feedLocalDos.size() > 0) {
                    settings.clear();
                    settings.addAll(feedLocalDos);

                    settingAdapter.refill(settings);

                    rlContent.setVisibility(View.VISIBLE);
                    rlNodata.setVisibility(View.GONE);
                } else {
                    rlContent.setVisibility(View.GONE);
                    rlNodata.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private class DeleteAddressDoInBackground extends AsyncTask<Void, Void, Void> {

        WebResponse response;
        AddressFavorite favorite;

        public DeleteAddressDoInBackground(AddressFavorite favorite) {
            this.favorite = favorite;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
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
            if (isAdded()) {
                // Only a 200 removes the favorite, first from the displayed list and then from
                // AddressDB by its id; an emptied list switches to the no-data panel. For any
                // other code the row stays.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    settings.remove(favorite);
                    settingAdapter.refill(settings);
                    if (settings.size() == 0) {
                        rlNodata.setVisibility(View.VISIBLE);
                        rlContent.setVisibility(View.GONE);
                    }
                    db.delete(favorite.id);
                }
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {

            try {
                // The id goes into the path, so favorite id 12 gives "v1/users/12/address".
                String URL = "v1/users/" + favorite.id + "/address";
                response = BaseWebService.getInstance().delete(URL);

                // Status handling matches the add screen: 503 opens MaintenanceActivity in a
                // cleared task, and other non-200 codes show the server text or a generic error.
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
