/*
 * Shows the user's favorite publications and lets them remove one. onCreateView starts
 * GetFavoriteFromLocal at once to show what FavoriteDB already holds. When the device is online,
 * it also starts a FAVORITE cache sync whose completion reloads the list from the database. A
 * row's delete button opens a confirmation dialog, then DeleteFavoriteDoInBackground sends a
 * DELETE request. After a 200 response, that task removes the item from the shared values list,
 * pushes a copy to the adapter and deletes the row from the same database.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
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
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

public class SettingFavoritePubFragment extends BaseFragment {

    /**
     * SettingFragment uses this value as both the transaction tag and the back-stack name when it
     * opens this screen, so both sides depend on it.
     */
    public static final String TAG = "ParamFavoritePubFragment";

    @SuppressWarnings("unused")
    private String from = "";
    private TextView tvTitle;
    private ExpandableHeightListView lstSetting;
    private PublicationFavoriteAdapter adapter;
    /**
     * The same list is shared by the loader, the delete task and the adapter's constructor; refill
     * later hands the adapter a copy of it.
     */
    private ArrayList<PublicationFavorite> values;
    /**
     * A single FavoriteDB instance is used both for reading the list and for deleting a row after
     * the server accepts the deletion.
     */
    private FavoriteDB db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mur_favorite_pub_layout, container, false);

        db = FavoriteDB.getInstance();

        if (getArguments() != null) {
            from = getArguments().getString("from");
        }

        setupMenuBar(rootView, 3);

        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        lstSetting = (ExpandableHeightListView) rootView.findViewById(R.id.lst_pub_favoris);

        setupViews(rootView, true);

        values = new ArrayList<>();
        adapter = new PublicationFavoriteAdapter(mActivity, values);
        lstSetting.setAdapter(adapter);
        tvTitle.setTypeface(helevita_bold);

        // The first load shows stored favorites without waiting for the network; a second load
        // runs after the sync below, and each load shows and hides the progress dialog.
        new GetFavoriteFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Get publication favorite from server
        if (ConnectivityUtils.isConnected(mActivity)) {
            // onCompleted ignores its code and size and always reloads from the database, while
            // onFailed does nothing, so the list shown by the first load stays in place.
            new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.FAVORITE, new GetCacheDataInBackground.GetDataListener() {
                @Override
                public void onCompleted(int code, int size) {
                    new GetFavoriteFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void onFailed(String erreur) {

                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void callMurFragment() {
        super.callMurFragment();

        int pos = mActivity.getSupportFragmentManager().getBackStackEntryCount();
        // The value passed is two below the current back-stack depth, so with 3 entries
        // returnToLevel receives 1.
        returnToLevel(pos - 2);
    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();

        int pos = mActivity.getSupportFragmentManager().getBackStackEntryCount();
        // Unwinds the back stack the same way as callMurFragment, then pushes FilterFragment on
        // top.
        returnToLevel(pos - 2);

        FilterFragment fragment = new FilterFragment();

        // update the main content by replacing fragments
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment, "FilterFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Deletes one favorite on the server and, only after a 200 response, from the list, the
     * adapter and the local database.
     */
    private class DeleteFavoriteDoInBackground extends AsyncTask<Void, Void, Void> {

        WebResponse response;
        PublicationFavorite favorite;

        public DeleteFavoriteDoInBackground(PublicationFavorite publicationFavorite) {
            this.favorite = publicationFavorite;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            // A fresh WebResponse is created so that onPostExecute reads this object rather than
            // null if the request throws before response is reassigned.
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
            if (isAdded()) {
                if (response.code == 200) {
                    // The shared list changes first, and refill then copies it into the adapter so
                    // that the adapter shows the removal.
                    values.remove(favorite);
                    adapter.refill(values);

                    // An empty list hides the list view, matching how GetFavoriteFromLocal handles
                    // an empty result.
                    if (values.size() == 0) {
                        lstSetting.setVisibility(View.GONE);
                    }

                    // The local row is removed only after the server has confirmed, so a failed
                    // request leaves both the list and the database unchanged.
                    db.delete(favorite.id);
                }
                showProgressDialog(false);
            }
        }

        /**
         * Runs on the background thread. A 503 finishes the activity and starts
         * MaintenanceActivity in a cleared task, while other non-200 codes show the server's
         * message, or a generic error when the content is empty.
         */
        public void getWebserviceDetails() {

            try {

                // For a favorite with id 42 this builds "v2/publications/42/favorite".
                String wsUrl = "v2/publications/" + favorite.id + "/favorite";
                response = BaseWebService.getInstance().delete(wsUrl);

                switch (response.code) {

                    case 503:
                            /* Maintenance */
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    case 200:
                        break;

                    default:
                        if (!TextUtils.isEmpty(response.content)) {
                            showToast(response.content);
                        } else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                        break;
                }
            } catch (Exception exception) {
                Logger.e(getClass().getName(), "Exception", exception);
            }
        }
    }

    private class GetFavoriteFromLocal extends AsyncTask<Void, Void, ArrayList<PublicationFavorite>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
        }

        @Override
        protected ArrayList<PublicationFavorite> doInBackground(Void... voids) {
            return db.get();
        }

        @Override
        protected void onPostExecute(ArrayList<PublicationFavorite> publicationFavorites) {
            super.onPostExecute(publicationFavorites);
            if (isAdded()) {
                showProgressDialog(false);
                // A null or empty result hides the list; otherwise values is replaced wholesale,
                // which drops any earlier contents.
                if (publicationFavorites != null && publicationFavorites.size() > 0) {
                    values.clear();
                    values.addAll(publicationFavorites);
                    adapter.refill(values);

                    lstSetting.setVisibility(View.VISIBLE);
                } else {
                    lstSetting.setVisibility(View.GONE);
                }
            }
        }
    }

    public class PublicationFavoriteAdapter extends ArrayAdapter<PublicationFavorite> {

        private Context context;
        private ArrayList<PublicationFavorite> values;

        public PublicationFavoriteAdapter(Context context, ArrayList<PublicationFavorite> values) {
            // The resource id of -1 is never used, because getView inflates its own row layout.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        public void refill(ArrayList<PublicationFavorite> values) {
            // The list is copied, so later changes to the fragment's values list show here only
            // after another refill call.
            this.values = new ArrayList<>(values);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.mur_pub_favoris_row, parent, false);

                holder = new ViewHolder();
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                holder.rlDelete = (RelativeLayout) convertView.findViewById(R.id.rl_delete);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final PublicationFavorite favorite = values.get(position);

            if (favorite == null) {
                // A null entry returns the recycled or new view without binding it, so it may
                // still show an earlier row's title.
                return convertView;
            }

            // The name is parsed as HTML, so markup or entities in it render as formatted text.
            holder.tvTitle.setText(Html.fromHtml(favorite.name));

            // The listener is set on every bind because row views are recycled, and each new
            // listener captures this position's favorite.
            holder.rlDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    CommonMethods.showConfirmMessage(mActivity, R.string.delete_publication_favoris, R.string.delete_publication_favoris_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            // Connectivity is checked when the user confirms, not when the delete
                            // button is tapped.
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

        class ViewHolder {
            RelativeLayout rlDelete;
            ImageView ivIcon;
            TextView tvTitle;
        }

        @Override
        public PublicationFavorite getItem(int position) {
            // Positions outside 0 to size minus 1 return null instead of throwing.
            if (position >= 0 && position < values.size()) {
                return values.get(position);
            }
            return null;
        }
    }
}
