/*
 * Lists the user's favorite addresses read from the local AddressDB and lets the user delete one,
 * pick one, or open other screens to add or manage them. onCreateView wires the views and binds
 * SettingAdressAdapter to the shared settings list. Each onResume reloads that list on a
 * background thread through GetAddressFromLocal. DeleteAddressDoInBackground asks the server to
 * delete an entry and, only on HTTP 200, removes it from the database and the list. The "from"
 * argument picks the header color and the row icon, and "isSelectAddress" decides whether tapping
 * a row sends its coordinates to the activity.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.AddressFavorite;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.AddressDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.mur.FilterFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamAdressFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ClickableTextView;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CarteAdressFavoriteFragment extends BaseFragment {
    public static final String TAG = "CarteAdressFavoriteFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.carte_address_favorite_fragment, container, false);

        // Without a bundle, both fields keep their defaults of true and 0, so row picking stays on
        // and the default colors are used. With a bundle that lacks "isSelectAddress", the value
        // becomes false.
        if (getArguments() != null) {
            isSelectAddress = getArguments().getBoolean("isSelectAddress", false);
            from = getArguments().getInt("from");
        }

        db = AddressDB.getInstance();

        tvTitle = (TextView) v.findViewById(R.id.pub_un_msg);
        lstSetting = (ExpandableHeightListView) v.findViewById(R.id.lst_address_favoris);
        rlContent = (RelativeLayout) v.findViewById(R.id.rl_content);
        rlNodata = (RelativeLayout) v.findViewById(R.id.rl_no_data);
        manage_address_guide = (ClickableTextView) v.findViewById(R.id.manage_address_guide);
        btnBack = (RelativeLayout) v.findViewById(R.id.rl_left);
        headerTitle = (TextView) v.findViewById(R.id.title);
        subTitle = (TextView) v.findViewById(R.id.sub_title);
        background = (RelativeLayout) v.findViewById(R.id.background);
        ic_right = (ImageView) v.findViewById(R.id.iv_rl_right);
        descButtonFavorite = (TextView) v.findViewById(R.id.desc_add_new_favorite);
        addNewFavoritePlace = (RelativeLayout) v.findViewById(R.id.button_add_favorite);
        tv_envoyer = (TextView) v.findViewById(R.id.tv_envoyer);
        // The application object holds the current-screen marker, and every navigation path in
        // this fragment sets it before leaving.
        na = (NaturapassApplication) mActivity.getApplicationContext();

        // Puts a new MapFragment in the content frame and adds this step to the back stack, so
        // Back returns here. The action bar is hidden because the map screen runs without it.
        addNewFavoritePlace.setOnClickListener(view -> {
            FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
            fragmentTransaction.addToBackStack("MapFragment");
            fragmentTransaction.replace(R.id.content_frame, new MapFragment(), "MapFragment").commit();
            na.setCurrentScreen(NPConstants.FROM_MAP_FAVORITE);
            setToolbarColorTitle(R.color.mur_actionbar_background, R.string.carte);
            mActivity.getSupportActionBar().hide();
        });

        btnBack.setOnClickListener(view -> {
            na.setCurrentScreen(NPConstants.FROM_MAP);
            onBackPress();
        });

        int colorHeader;

        // Chooses the header color from the calling screen. The same color is also used on the
        // back button and on the clickable span below, and the adapter switches on "from" again to
        // pick the row icon. Any value not listed, including the default 0, gets the map_actionbar
        // color.
        switch (from) {
            case NPConstants.FROM_MUR:
                colorHeader = ContextCompat.getColor(mActivity, R.color.mur_actionbar_background);
                break;
            case NPConstants.FROM_GROUP_MAP:
                colorHeader = ContextCompat.getColor(mActivity, R.color.group_actionbar);
                break;
            case NPConstants.FROM_MAP_LIVE:
                colorHeader = ContextCompat.getColor(mActivity, R.color.map_live_actionbar);
                break;
            case NPConstants.FROM_CHASSE_MAP:
                colorHeader =  ContextCompat.getColor(mActivity, R.color.chasse_actionbar);
                break;
            default:
                colorHeader =  ContextCompat.getColor(mActivity, R.color.map_actionbar);
                break;
        }

        btnBack.setBackgroundColor(colorHeader);

        lstSetting.setExpanded(false);

        // Both panels start hidden. GetAddressFromLocal shows one of them once the database read
        // ends, so neither appears before the data is known.
        rlContent.setVisibility(View.GONE);
        rlNodata.setVisibility(View.GONE);

        setupViews(v, true);

        // Must run after the header views are looked up above, because setupHeaderControl writes
        // to them directly.
        setupHeaderControl(getString(R.string.favorite_pub_header_title), getString(R.string.favorite_pub_sub_title));

        // The list has to exist before the adapter is built, because the adapter's constructor
        // passes this same list to ArrayAdapter. Later loads change it in place and never replace
        // it.
        settings = new ArrayList<>();
        settingAdapter = new SettingAdressAdapter(mActivity);
        lstSetting.setAdapter(settingAdapter);

        tvTitle.setTypeface(helevita_bold);
        /* Picking an address sends its coordinates to the activity and goes back */
        if (isSelectAddress) {
            // Rows are clickable only in select mode. getItem returns null for a position out of
            // range, and the null check skips that case.
            lstSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    AddressFavorite addressFavorite = settingAdapter.getItem(i);
                    if (addressFavorite != null) {
                        na.setCurrentScreen(NPConstants.FROM_MAP);
                        mActivity.setFavoriteAddress(addressFavorite.latitude, addressFavorite.longitude);
                        onBackPress();
                    }
                }
            });
        }
        List<ClickableTextView.ClickableWord> listClickableWords = new ArrayList<>();
        // Opens ParamAdressFragment with a "from" argument naming this fragment and puts it on the
        // back stack, so Back returns to this list.
        ClickableTextView.NoUnderlineClickableSpan noUnderlineClickableSpan = new ClickableTextView.NoUnderlineClickableSpan() {
            @Override
            public void onClick(View widget) {
                FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                ParamAdressFragment paramAdressFragment = new ParamAdressFragment();
                Bundle args = new Bundle();
                args.putString("from", "CarteAdressFavoriteFragment");
                paramAdressFragment.setArguments(args);
                fragmentTransaction.addToBackStack("ParamAdressFragment");
                fragmentTransaction.replace(R.id.content_frame, paramAdressFragment, "ParamAdressFragment").commit();
            }
        };

        noUnderlineClickableSpan.setColor(colorHeader);
        // Only the CLICKABLE_TEXT phrase inside the guide string becomes tappable, and it takes
        // the header color chosen above.
        listClickableWords.add(new ClickableTextView.ClickableWord(CLICKABLE_TEXT, noUnderlineClickableSpan));
        manage_address_guide.setTextWithClickableWords(getString(R.string.manage_address_guide), listClickableWords);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so addresses added on the map or changed in ParamAdressFragment
        // show up on return. THREAD_POOL_EXECUTOR lets the read run alongside other AsyncTasks
        // instead of waiting in the default serial queue.
        new GetAddressFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads every saved favorite in doInBackground and applies the result to the views on the UI
     * thread.
     */
    private class GetAddressFromLocal extends AsyncTask<Void, Void, ArrayList<AddressFavorite>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
        }

        @Override
        protected ArrayList<AddressFavorite> doInBackground(Void... voids) {
            return db.get();
        }

        @Override
        protected void onPostExecute(ArrayList<AddressFavorite> addressFavorites) {
            super.onPostExecute(addressFavorites);
            // The fragment may have been detached while the read was running. Touching its views
            // or resources then would fail, so nothing is updated in that case.
            if (isAdded()) {
                if (addressFavorites != null && addressFavorites.size() > 0) {
                    // Cleared and refilled in place, because the adapter holds a reference to this
                    // exact list object.
                    settings.clear();
                    settings.addAll(addressFavorites);
                    settingAdapter.refresh();
                    rlContent.setVisibility(View.VISIBLE);
                    rlNodata.setVisibility(View.GONE);
                } else {
                    rlContent.setVisibility(View.GONE);
                    rlNodata.setVisibility(View.VISIBLE);
                }
                showProgressDialog(false);
            }
        }
    }

    /**
     * Sets the header texts and fonts. The background is always map_actionbar and the right icon
     * is always the close icon, whatever the value of "from".
     */
    private void setupHeaderControl(String title, String sTitle) {

        headerTitle.setText(title);
        subTitle.setText(sTitle);

        headerTitle.setTypeface(helevita_bold);
        tv_envoyer.setTypeface(helevita_bold);
        subTitle.setTypeface(helevita_italic);
        descButtonFavorite.setTypeface(helevita_italic);

        background.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.map_actionbar));
        ic_right.setImageResource(R.drawable.newmap_ic_close);
    }

    /**
     * Reads the back stack count after the base call, so any change the base call made is counted.
     * With 4 entries it passes 2 to returnToLevel.
     */
    public void callMurFragment() {
        super.callMurFragment();
        int backStackCount = mActivity.getSupportFragmentManager().getBackStackEntryCount();
        this.returnToLevel(backStackCount - 2);
    }

    /**
     * Goes back the same way as callMurFragment, then pushes a new FilterFragment under an unnamed
     * back stack entry.
     */
    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        int backStackCount = mActivity.getSupportFragmentManager().getBackStackEntryCount();
        this.returnToLevel(backStackCount - 2);
        FilterFragment filterFragment = new FilterFragment();

        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, filterFragment, "FilterFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Each instance deletes one favorite. "position" is the row index captured when the row was
     * bound, and it is used to remove the entry from settings after success.
     */
    public class DeleteAddressDoInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        AddressFavorite favorite;
        int position;

        public DeleteAddressDoInBackground(AddressFavorite favorite, int position) {
            this.favorite = favorite;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            // A fresh WebResponse is set here, so that if the request throws before response is
            // reassigned, onPostExecute reads this object and not null.
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The local database and the list change only on HTTP 200. Any other outcome leaves
            // both untouched and only closes the progress dialog.
            if (response.code == 200) {
                db.delete(favorite.id);
                settings.remove(position);
                settingAdapter.refresh();

                // When the last entry is removed, the empty panel is shown and the list view is
                // hidden.
                if (settings.size() == 0) {
                    rlNodata.setVisibility(View.VISIBLE);
                    lstSetting.setVisibility(View.GONE);
                }
            }
            showProgressDialog(false);
        }

        /**
         * Sends a DELETE for the favorite's id; id 42 gives "v1/users/42/address". The result is
         * stored in response for onPostExecute. 503 opens maintenance, 401 tries a new login, and
         * any other code other than 200 shows a toast.
         */
        public void getWebserviceDetails() {
            try {
                String op = "v1/users/" + favorite.id + "/address";
                response = BaseWebService.getInstance().delete(op);
                switch (response.code) {
                    case 503:
                        // Closes the current activity and starts MaintenanceActivity as the only
                        // activity of a new, cleared task.
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 200:
                        break;
                    case 401:
                        // With a saved login, a new session is requested with either the Facebook
                        // or the email credentials. Otherwise the session is cleared and the user
                        // is signed out.
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            /* session expired: log in again with the saved credentials */
                            WebResponse loginResponse;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                // Builds the Facebook login request by appending the facebookid,
                                // device, identifier, authorized and name query parameters to the
                                // base URL resource.
                                StringBuilder urlString = new StringBuilder();
                                urlString.append(getString(R.string.getUserFacebookLoginAction_url));
                                urlString.append("facebookid=").append(PreferenceManager.getFBUserId(mActivity));
                                urlString.append("&device=");
                                urlString.append(getString(R.string.android));
                                urlString.append("&identifier=").append(PreferenceManager.getDeviceToken(mActivity));
                                urlString.append("&authorized=1");
                                urlString.append("&name=").append(PreferenceManager.getDeviceName(mActivity));

                                loginResponse = BaseWebService.getInstance().getWithoutSession(urlString.toString());
                            } else {
                                StringBuilder urlString = new StringBuilder();
                                urlString.append(getString(R.string.login_url));
                                // The email is URL-encoded as UTF-8. Any exception from building
                                // or sending the request is caught by the outer catch and logged.
                                urlString.append("email=").append(URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8"));
                                urlString.append("&password=").append(PreferenceManager.getLoginPassword(mActivity));
                                urlString.append("&device=");
                                urlString.append(getString(R.string.android));
                                urlString.append("&identifier=").append(PreferenceManager.getDeviceToken(mActivity));
                                urlString.append("&authorized=1");
                                urlString.append("&name=").append(PreferenceManager.getDeviceName(mActivity));

                                loginResponse = BaseWebService.getInstance().getWithoutSession(urlString.toString());
                            }

                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                Intent i = new Intent(mActivity, MaintenanceActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else if (loginResponse.code == 200) {
                                // After a successful login, the profile is saved and the whole
                                // delete is run again. That call reassigns response, so
                                // onPostExecute sees the retry's code. With an empty body there is
                                // no retry and response keeps its 401.
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (loginResponse.code == 401 || loginResponse.code == 403) {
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
                        // Shows the server's body as the message when there is one, and the
                        // generic request error otherwise.
                        if (!TextUtils.isEmpty(response.content)) {
                            showToast(response.content);
                        } else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
        }
    }

    /**
     * Reads straight from the fragment's settings list for both the count and the rows. The
     * resource id -1 is passed because getView inflates its own row layout.
     */
    public class SettingAdressAdapter extends ArrayAdapter<AddressFavorite> {
        private Context context;

        SettingAdressAdapter(Context context) {
            super(context, -1, settings);
            this.context = context;
        }

        public int getCount() {
            return settings.size();
        }

        /**
         * Only notifies observers, so callers must change settings before calling it.
         */
        public void refresh() {
            notifyDataSetChanged();
        }

        @NonNull
        public View getView(final int i, View row, @NonNull ViewGroup viewGroup) {

            final AddressFavorite addressFavorite = settings.get(i);

            ViewHolder holder;

            // A new row inflates the layout and caches its child views in a ViewHolder stored as
            // the tag. A recycled row reads that holder back.
            if (row == null) {
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = mInflater.inflate(R.layout.carte_address_favorite_row, viewGroup, false);
                holder = new ViewHolder();
                holder.ivIcon = (ImageView) row.findViewById(R.id.icon);
                holder.tvTitle = (TextView) row.findViewById(R.id.title);
                holder.rlDelete = (RelativeLayout) row.findViewById(R.id.ic_delete_fav);

                if (addressFavorite == null) {
                    return row;
                }

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // Bound again on every getView, so a recycled row deletes its current item and index.
            // The order is confirmation dialog, then network check, then the delete task.
            holder.rlDelete.setOnClickListener(view -> CommonMethods.showConfirmMessage(mActivity, R.string.delete_address, R.string.delete_address_confirm, (dialog, id) -> {
                if (InternetConnection.isConnected(mActivity)) {
                    new DeleteAddressDoInBackground(addressFavorite, i).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToastNoNetwork();
                }
            }));

            /* row icon depends on the calling screen */
            int imageSource;
            // Uses the same mapping from "from" as the header color in onCreateView, with a
            // separate icon set per calling screen.
            switch (from) {
                case NPConstants.FROM_MUR:
                    imageSource = R.drawable.mur_st_ic_adresses;
                    break;
                case NPConstants.FROM_GROUP_MAP:
                    imageSource = R.drawable.group_ic_map_home_address;
                    break;
                case NPConstants.FROM_MAP_LIVE:
                    imageSource = R.drawable.live_ic_map_home_address;
                    break;
                case NPConstants.FROM_CHASSE_MAP:
                    imageSource = R.drawable.chasses_ic_map_home_address;
                    break;
                default:
                    imageSource = R.drawable.ic_map_home_address;
                    break;
            }

            holder.ivIcon.setImageResource(imageSource);
            holder.tvTitle.setText(addressFavorite.title);
            return row;
        }

        @Override
        public AddressFavorite getItem(int position) {
            // Positions outside 0 to size-1 give null; with 3 items, position 3 returns null. The
            // row click handler relies on this.
            if (position < 0 || position >= settings.size())
                return null;

            return settings.get(position);
        }

        class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;
            RelativeLayout rlDelete;
        }
    }


    /**
     * The phrase inside the manage_address_guide string that is turned into a link.
     */
    private final String CLICKABLE_TEXT = "cliquant ici";
    private TextView headerTitle;
    private TextView subTitle;
    private RelativeLayout background;
    private ImageView ic_right;
    private TextView descButtonFavorite, tv_envoyer;
    private RelativeLayout addNewFavoritePlace;
    NaturapassApplication na;
    private ClickableTextView manage_address_guide;
    private TextView tvTitle;
    private ExpandableHeightListView lstSetting;
    private ArrayList<AddressFavorite> settings;
    private SettingAdressAdapter settingAdapter;
    private AddressDB db;
    private RelativeLayout rlContent, rlNodata;
    /**
     * Defaults used when no arguments bundle is given.
     */
    private boolean isSelectAddress = true;
    private int from = 0;
}
