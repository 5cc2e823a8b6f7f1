/*
 * Shows the user's favorite publications in a list, filled first from the local favorites store
 * and, when the device is online, filled again after a background favorites cache sync completes.
 * Each row has a delete control that asks for confirmation, sends a DELETE request to the server
 * and, only on HTTP 200, removes the item from the shown list and from the local store. The
 * fragment's `values` list is written by both background tasks, and the adapter copies it on each
 * refill. Menu bar callbacks unwind the activity's fragment stack and then push the chosen
 * settings screen.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.FavoriteDB;
import fr.elnobex.naturapass.fragments.mur.FilterFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class ParamFavoritePubFragment extends ParamBaseFragment {

    public static final String TAG               = "ParamFavoritePubFragment";
    /**
     * Starts as an empty string, but `getString` can set it to null when the key is missing, which
     * is why the check below tests for null.
     */
    private String             from              = "";
    private TextView           tvTitle;

    private PublicationFavoriteAdapter adapter;
    /**
     * Fragment-side list that the load and delete tasks edit; the adapter keeps its own copy, made
     * on each refill.
     */
    private ArrayList<PublicationFavorite> values;

    private ListView    lstSetting;
    private FavoriteDB  db;

    public ParamFavoritePubFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.param_favorite_pub_layout, container, false);
        // Fetched before any task starts, because both background tasks read `db`.
        db = FavoriteDB.getInstance();


        if (getArguments() != null)
            from = getArguments().getString("from");

        // When opened from the "CarteAdressFavoriteFragment" screen, the header is hidden and the
        // menu bar is never set up.
        if(from != null && from.equalsIgnoreCase("CarteAdressFavoriteFragment")){

            view.findViewById(R.id.header).setVisibility(View.GONE);

        }else{
            setupMenuBar(view, PARAM_ADDRESS);
        }

        tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
        lstSetting = (ListView) view.findViewById(R.id.lst_pub_favoris);

        setupViews(view, true);

        // The adapter is attached to an empty list first, so the list view has an adapter before
        // any data arrives.
        values = new ArrayList<>();
        adapter = new PublicationFavoriteAdapter(mActivity, values);
        lstSetting.setAdapter(adapter);

        tvTitle.setTypeface(helevita_bold);
        // get data from local bd
        new  GetFavoriteFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The local load above runs first, so stored favorites show without waiting for the
        // network; when connected, the favorites cache is refreshed and the local load runs a
        // second time on completion to show the updated rows.
        if(ConnectivityUtils.isConnected(mActivity)){
            new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.FAVORITE, new GetCacheDataInBackground.GetDataListener() {
                @Override
                public void onCompleted(int type, int total) {
                    new  GetFavoriteFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                // A failed sync leaves the list as it was loaded from the local store.
                @Override
                public void onFailed(String message) {

                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void callMurFragment() {
        super.callMurFragment();

        // Unwinds the activity to level 2 after the base handling; nothing new is pushed.
        mActivity.returnToLevel(2);
    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        // Unwinds first and then pushes the filter screen on the back stack, so Back returns to
        // the unwound state.
        mActivity.returnToLevel(2);

        FilterFragment fragment = new FilterFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment, "FilterFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void callParamProfile() {
        super.callParamProfile();
        // Returning to the profile list is the whole action; no new fragment is pushed.
        mActivity.returnFragmentByName("MyProfileListFragment");
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        // Goes back to the profile list first, so the publication settings screen is pushed
        // directly above it.
        mActivity.returnFragmentByName("MyProfileListFragment");

        ParamPublicationFragment fragment = new ParamPublicationFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment, "ParamPublicationFragment");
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
        // Unlike the publication screen, this back stack entry is named after the fragment.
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

    public class PublicationFavoriteAdapter extends ArrayAdapter<PublicationFavorite> {

        /**
         * Replaced on each refill; `getCount`, `getView` and `getItem` read this field, not the
         * list held by `ArrayAdapter`.
         */
        private ArrayList<PublicationFavorite> values;
        private Context                        context;

        public PublicationFavoriteAdapter(Context context, ArrayList<PublicationFavorite> values) {
            // The resource id is -1 because `getView` inflates its own row layout.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        public void refill(ArrayList<PublicationFavorite> p) {
            // Copies the list, so later edits to the fragment's list change nothing on screen
            // until the next refill.
            this.values = new ArrayList<>(p);
            notifyDataSetChanged();
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Rows are inflated only when no recycled view is given; the holder is stored as the
            // tag to skip repeated view lookups.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.param_pub_favoris_row, parent, false);

                holder = new ViewHolder();
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                holder.rlDelete = (RelativeLayout) convertView.findViewById(R.id.rl_delete);
                convertView.setTag(holder);

            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            final PublicationFavorite favorite = values.get(position);
            // A null entry returns the row without setting a title or a delete listener.
            if (favorite != null) {
                // Names are rendered as HTML, so markup in the stored name is interpreted.
                holder.tvTitle.setText(Html.fromHtml(favorite.name));
            }else{
                return convertView;
            }
            // The listener is set again on every bind, so it captures the favorite of the current
            // position even on recycled rows.
            holder.rlDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //delete this favorite 
                    CommonMethods.showConfirmMessage(mActivity, R.string.delete_publication_favoris, R.string.delete_publication_favoris_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Connectivity is checked only after the user confirms; when offline,
                            // a toast is shown and nothing is deleted.
                            if (InternetConnection.isConnected(mActivity)) {
                                new DeleteFavoriteDoInBackground(favorite).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
        public PublicationFavorite getItem(int position) {
            // Out-of-range positions return null instead of throwing.
            if(position>= 0 && position < values.size())
                return values.get(position);
            return null;
        }

        class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;
            RelativeLayout rlDelete;
        }
    }


    // get  data from local bd
    private class GetFavoriteFromLocal extends AsyncTask<Void, Void, ArrayList<PublicationFavorite>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog shown here is hidden in `onPostExecute` only if the fragment is
            // still added.
            showProgressDialog(true);
        }

        @Override
        protected ArrayList<PublicationFavorite> doInBackground(Void... params) {
            // The local store is read on a pool thread, off the main thread.
            return db.get();
        }

        @Override
        protected void onPostExecute(ArrayList<PublicationFavorite> list) {
            super.onPostExecute(list);

            // The fragment may have been detached before the read finished, so the views are
            // touched only while it is added.
            if (isAdded()) {
                showProgressDialog(false);
                // A null or empty result hides the list but leaves `values` and the adapter
                // unchanged.
                if (list != null && list.size() > 0) {
                    values.clear();
                    values.addAll(list);
                    adapter.refill(values);
                    lstSetting.setVisibility(View.VISIBLE);
                }else{
                    lstSetting.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * Deletes one favorite on the server and, on success, from the screen and the local store.
     */
    private class DeleteFavoriteDoInBackground extends AsyncTask<Void, Void, Void> {

        WebResponse response;
        PublicationFavorite favorite;

        public DeleteFavoriteDoInBackground(PublicationFavorite favorite) {
            super();
            this.favorite = favorite;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);

            // Gives `onPostExecute` a non-null response to read even when the request throws
            // before assigning one.
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (isAdded()) {
                // Only HTTP 200 removes the row; it removes the same object the row was bound to,
                // since the adapter's copy holds the same references.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    values.remove(favorite);
                    adapter.refill(values);
                    if(values.size() == 0)
                        lstSetting.setVisibility(View.GONE);

                    // The local record is deleted only after the server succeeds, so a failed
                    // request leaves both the list and the store intact.
                    db.delete(favorite.id);
                }
                // Runs for every response code, but only while the fragment is added.
                showProgressDialog(false);
            }
        }

        /**
         * http method: DELETE
         * url: v2/publications/{publicationId}/favorite
         */
        public void getWebserviceDetails() {
            try {
                // For a favorite with id 42, the request path is "v2/publications/42/favorite".
                String url = "v2/publications/"+favorite.id+"/favorite";
                response = BaseWebService.getInstance().delete(url);
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    // A 503 closes the current activity and starts the maintenance screen as the
                    // root of a new, cleared task.
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    default:
                        // Any other code shows the server's message when it has one, otherwise the
                        // generic request error.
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

}
