/*
 * Builds the wall from pages of publications that GetPostDoInBackground fetches into postList;
 * PublicationAdapter draws that list and every action edits it in place. loadPage records the
 * sharing filter in filter before each request, and onResume reloads from the start when the
 * stored filter has moved, as it does after FilterFragment. onResume also folds in what other
 * screens left in preferences: a publication the queue sent, or the id of one deleted elsewhere.
 * Row taps like a publication, open its detail or likers over the wall, or offer edit and delete
 * on the user's own posts. The bar's buttons open the publishing screens after clearing
 * PublierHelper's cache.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.Manifest;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.GPSUtility;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.dialogs.BaseDialog;
import fr.elnobex.naturapass.dialogs.SettingsDialogFragment;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.amis.AmisSearchFragment;
import fr.elnobex.naturapass.fragments.pubication.PublicationFragment;
import fr.elnobex.naturapass.fragments.pubication.PublierFragment;
import fr.elnobex.naturapass.fragments.pubication.PublierHelper;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The wall: the publications the server lists for the user, ten at a time, as the filter
 * (FilterFragment) asks; pulling down reloads them, pulling up asks for the next ten. A publication
 * opens in PostDetaiFragment and its likers in LikesAmisFragment2; it can be liked, a located one
 * shows the way to its place (PostAllerDialog), and one's own is edited or deleted. The bar above the list starts a publication (text, photo, video, or at the
 * phone's place); one the pending queue has sent meanwhile joins the top when the wall shows again.
 * The wall's own tab in its menu bar opens the wall's menu (SettingsDialogFragment), as the map's
 * settings button opens the map's.
 */
public class MurFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The rows in the order shown; the list's size is the offset asked for the next page.
     */
    private final ArrayList<Publications> postList = new ArrayList<>();
    private PullToRefreshListView pullToRefresh;
    private PublicationAdapter adapter;
    private TextView tvNoData;
    // the sharing filter the list was asked with
    private int filter = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mur_fragment, container, false);
        setupMenuBar(view, 1);
        tvNoData = (TextView) view.findViewById(R.id.no_data);
        pullToRefresh = (PullToRefreshListView) view.findViewById(R.id.listView);
        // BOTH lets the list be pulled from the top and from the bottom.
        pullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);
        adapter = new PublicationAdapter();
        pullToRefresh.getRefreshableView().setAdapter(adapter);
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Reloads from offset 0 with no progress dialog, since the pull shows its own
                // indicator.
                loadPage(true, false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The next ten are appended after those already shown.
                loadPage(false, false);
            }
        });
        // All these buttons go to onClick, which tells them apart by id.
        for (int id : new int[]{R.id.add_pub, R.id.btn_add_photo, R.id.btn_add_video, R.id.btn_add_geo, R.id.btn_carte, R.id.btn_my_location, R.id.btn_mur})
            view.findViewById(id).setOnClickListener(this);
        setupViews(view, true);
        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(NPConstants.FROM_MUR);
        // The list lives in the fragment, so a view made again over an already filled list, as
        // when coming back to the wall, does not reload it.
        if (postList.isEmpty())
            loadPage(true, true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden on every resume, not only on creation.
        mActivity.getSupportActionBar().hide();
        // The flag is cleared first, then the kept answer is read and added at the top.
        if (PreferenceManager.isPostMessageAdded(mActivity)) {
            PreferenceManager.setPostMessageAdded(false, mActivity);
            updatePublicationLocally();
        }
        // An id left under deleted_publication_id is dropped from the list, then the key is
        // cleared so this happens only once.
        String deletedId = PreferenceUtils.getString("deleted_publication_id", null, mActivity);
        if (!TextUtils.isEmpty(deletedId)) {
            removePublication(deletedId);
            PreferenceUtils.saveString("deleted_publication_id", null, mActivity);
        }
        PreferenceManager.setCommentUpdated(false, mActivity);
        PreferenceManager.setPostMessageEdited(false, mActivity);
        // Redraws all rows, including any changed above.
        adapter.notifyDataSetChanged();
        // Example: the list was loaded with -1 and FilterFragment then stored 3; the values
        // differ, so the wall reloads from the start with &sharing=3 and the dialog.
        if (filter != sharingFilter())
            loadPage(true, true);
    }

    private int sharingFilter() {
        return PreferenceUtils.getInt(PreferenceUtils.SHARE_FILTER, -1, mActivity);
    }

    private void loadPage(boolean fromStart, boolean showProgress) {
        // Set before the task is built, because the task's sharing field copies filter at
        // construction and onResume compares against it.
        filter = sharingFilter();
        if (InternetConnection.isConnected(mActivity)) {
            new GetPostDoInBackground(fromStart, showProgress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Without this, the pull indicator would keep turning.
            pullToRefresh.onRefreshComplete();
            CommonMethods.showAlertNoNetwork(mActivity, false);
        }
    }

    /**
     * A publication the pending queue has sent (the server's answer, kept in "added_publications").
     */
    private void updatePublicationLocally() {
        // Expected as a JSON object holding a "publication" object, which parsePublication turns
        // into a row.
        String added = PreferenceUtils.getString("added_publications", null, mActivity);
        if (added == null)
            return;
        try {
            Publications pub = DataParseUtils.parsePublication(new JSONObject(added).getJSONObject("publication"));
            if (pub != null) {
                // Put at the top of the list.
                postList.add(0, pub);
                tvNoData.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
        // Cleared even when parsing failed, so a bad answer is not tried again on every resume.
        PreferenceUtils.saveString("added_publications", null, mActivity);
    }

    /**
     * The publication a notification is about, as read from the server, takes its row.
     */
    public void updateviewFromNotification(Publications publication) {
        // Every row with that id takes the new object, not only the first.
        for (int i = 0; i < postList.size(); i++) {
            if (postList.get(i).getPostId().equals(publication.getPostId()))
                postList.set(i, publication);
        }
        adapter.notifyDataSetChanged();
    }

    private void removePublication(String postId) {
        for (Publications pub : postList) {
            // Only the first match is removed: the break right after remove ends the for-each
            // before it would continue over the changed list and throw
            // ConcurrentModificationException.
            if (pub.getPostId().equals(postId)) {
                postList.remove(pub);
                break;
            }
        }
        adapter.notifyDataSetChanged();
        // Shows the empty label when the last row is gone.
        tvNoData.setVisibility(postList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The map, the live view and the wall's menu leave the publishing cache as it is.
        if (v.getId() == R.id.btn_carte) {
            showMap();
            return;
        }
        if (v.getId() == R.id.btn_my_location) {
            showLive();
            return;
        }
        if (v.getId() == R.id.btn_mur) {
            new SettingsDialogFragment(mActivity, R.style.CustomDialog, this, NPConstants.FROM_MUR).show();
            return;
        }
        // a publication from the wall is shared as its own steps choose, from nothing kept before
        PublierHelper.clearCache(mActivity);
        // Begun for all the publishing buttons, but committed only by add_pub, photo and video.
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        switch (v.getId()) {
            case R.id.add_pub:
                // The text publication's back-stack entry is named, unlike the one for photo and
                // video.
                transaction.replace(R.id.content_frame, PublicationFragment.getInstance(null, NPConstants.FROM_MUR, 0), "PublicationFragment");
                transaction.addToBackStack("PublicationFragment").commit();
                break;
            case R.id.btn_add_photo:
            case R.id.btn_add_video:
                // The type constants are strings, parsed to the int that PublierFragment takes.
                int imageType = Integer.parseInt(v.getId() == R.id.btn_add_photo ? Publications.PHOTO_TYPE : Publications.VIDEO_TYPE);
                transaction.replace(R.id.content_frame, PublierFragment.getInstance(null, NPConstants.FROM_MUR, imageType), "PublierFragment");
                transaction.addToBackStack(null).commit();
                break;
            case R.id.btn_add_geo:
                // GPS must be on and both location permissions held before addLocation runs;
                // missing permissions are requested with PERMISSION_LOCATION_REQUEST_CODE.
                if (!GPSUtility.isGPSOn(mActivity)) {
                    CommonMethods.showAlert(mActivity, getString(R.string.error_gps_off));
                } else if (checkPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        && checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    addLocation();
                } else {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, BaseDialog.PERMISSION_LOCATION_REQUEST_CODE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        // FilterFragment replaces the wall on the back stack, and its callMurFragment returns to
        // the wall.
        transaction.replace(R.id.content_frame, new FilterFragment(), "FilterFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void callSettingFragment() {
        super.callSettingFragment();
        // SettingFragment replaces the wall in the same way.
        mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingFragment(), "SettingFragment")
                .addToBackStack(null).commit();
    }

    /**
     * The wall's menu (SettingsDialogFragment): the wall's filter.
     */
    public void showFilterDialogFragment() {
        callFilterFragment();
    }

    /**
     * The wall's menu (SettingsDialogFragment): the notifications, in the transaction it began.
     */
    public void goToNotifications(FragmentTransaction transaction) {
        // The transaction comes from the caller, which began it; this method only fills and
        // commits it.
        transaction.replace(R.id.content_frame, new NotificationFragment(), "NotificationFragment");
        transaction.addToBackStack(null).commit();
    }

    /**
     * The wall's menu (SettingsDialogFragment): the search of people, in the transaction it began.
     */
    public void searchPeople(FragmentTransaction transaction) {
        transaction.replace(R.id.content_frame, new AmisSearchFragment(), "AmisSearchFragment");
        transaction.addToBackStack(null).commit();
    }

    private void openPublication(Publications post, boolean isComments) {
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        // Added over the wall rather than replacing it, so the wall's view and scroll position
        // stay beneath and back shows the wall as it was.
        transaction.addToBackStack(null);
        transaction.add(R.id.content_frame, PostDetaiFragment.getInstance(post, null, null, NPConstants.FROM_MUR, isComments), "DetailFragment").commit();
    }

    private void showLikers(Publications post) {
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        // Tagged "LikesAmisFragment" even though the class is LikesAmisFragment2.
        transaction.add(R.id.content_frame, LikesAmisFragment2.getInstance(post.getPostId(), null, null, NPConstants.FROM_MUR), "LikesAmisFragment").commit();
    }

    private void like(Publications post) {
        if (InternetConnection.isConnected(mActivity))
            new PostDetaiFragment.LikeDoInBackround(this, post, new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            showToastNoNetwork();
    }

    /**
     * One's own publication: edit it (the edit menu), or delete it.
     */
    private void showOptions(View anchor, final Publications post) {
        View layout = LayoutInflater.from(mActivity).inflate(R.layout.mur_popup_window, null);
        final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Report, blacklist and location options do not apply to one's own publication.
        for (int id : new int[]{R.id.rl_geolocalisation, R.id.rl_sigaler, R.id.rl_blacklist})
            layout.findViewById(id).setVisibility(View.GONE);
        layout.findViewById(R.id.rl_editer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                // Editing replaces the wall, and back returns to it.
                transaction.addToBackStack("EditListFragment");
                transaction.replace(R.id.content_frame, EditListFragment.getInstance(post, null, null, NPConstants.FROM_MUR), "EditListFragment").commit();
            }
        });
        layout.findViewById(R.id.rl_supprimer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                CommonMethods.showConfirmMessageYesNo(mActivity, getString(R.string.app_name), getString(R.string.delete_publication), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sent only after the user answers yes; the row leaves the list when the
                        // server answers 200.
                        new DeletePublication(post).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }
        });
        overrideFonts(layout, helevita_italic);
        // Closed by a touch outside, and shown under the settings button.
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor);
    }

    private class PublicationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return postList.size();
        }

        @Override
        public Object getItem(int position) {
            return postList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, so every view and listener is set again for the post at this
            // position.
            final View row = convertView != null ? convertView : LayoutInflater.from(mActivity).inflate(R.layout.new_publication_listitem, parent, false);
            final Publications post = postList.get(position);
            PostDetaiFragment.showPublication(MurFragment.this, row, post);
            // The owner is compared with the signed-in user's id; a reported post shows no
            // options, even to its owner.
            boolean mine = post.getOwnerId() != null && post.getOwnerId().equals(PreferenceManager.getUserId(mActivity));
            row.findViewById(R.id.ll_setting_button).setVisibility(mine && !post.isReported() ? View.VISIBLE : View.GONE);
            // geoLoc is a string, and only "true" (in any case) shows the directions button.
            row.findViewById(R.id.btn_aller).setVisibility("true".equalsIgnoreCase(post.getGeoLoc()) ? View.VISIBLE : View.GONE);
            View.OnClickListener clicks = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.like_image:
                            like(post);
                            break;
                        case R.id.ll_liked_users:
                        case R.id.total_likes_tv:
                            // Example: with 3 likes, either view lists the likers; with 0, the
                            // liked-users area likes the post and the total does nothing.
                            if (post.getLikesCount() > 0)
                                showLikers(post);
                            else if (v.getId() == R.id.ll_liked_users)
                                like(post);
                            break;
                        case R.id.total_comments_tv:
                        case R.id.publication_comment_layout:
                            openPublication(post, true);
                            break;
                        case R.id.ll_setting_button:
                            showOptions(v, post);
                            break;
                        case R.id.btn_aller:
                            showAllerDialog(post, NPConstants.FROM_MUR);
                            break;
                        // The row itself and desc_tv open the publication without jumping to its
                        // comments.
                        default:
                            openPublication(post, false);
                            break;
                    }
                }
            };
            row.setOnClickListener(clicks);
            for (int id : new int[]{R.id.desc_tv, R.id.like_image, R.id.ll_liked_users, R.id.total_likes_tv, R.id.total_comments_tv,
                    R.id.publication_comment_layout, R.id.ll_setting_button, R.id.btn_aller})
                row.findViewById(id).setOnClickListener(clicks);
            overrideFonts(row);
            return row;
        }
    }

    /**
     * Ten publications from the start of the wall, or the ten after those it shows.
     */
    private class GetPostDoInBackground extends AsyncTask<Void, Void, WebResponse> {

        private final boolean fromStart, showProgress;
        private final String url;
        /**
         * Field initializers run before the constructor body, so the url below can use sharing,
         * which is the filter loadPage has just set.
         */
        private final int sharing = filter;
        private final ArrayList<Publications> page = new ArrayList<>();

        GetPostDoInBackground(boolean fromStart, boolean showProgress) {
            this.fromStart = fromStart;
            this.showProgress = showProgress;
            // Example: a pull-up with 20 rows and filter 1 asks for
            // v2/{getpublications_url}?limit=10&offset=20&sharing=1; a load from the start with no
            // filter uses offset=0 and no sharing.
            url = "v2/" + getString(R.string.getpublications_url) + "?limit=10&offset=" + (fromStart ? 0 : postList.size())
                    + (sharing >= 0 ? "&sharing=" + sharing : "");
        }

        @Override
        protected void onPreExecute() {
            // The dialog shows only for loads not started by a pull.
            if (showProgress)
                showProgressDialog(true);
        }

        @Override
        protected WebResponse doInBackground(Void... params) {
            WebResponse response = new WebResponse();
            try {
                response = BaseWebService.getInstance().get(url);
                // Parsed on the pool thread into page, so the main thread only copies it into
                // postList.
                if (response.code == 200) {
                    JSONArray publications = new JSONObject(response.content).getJSONArray("publications");
                    for (int i = 0; i < publications.length(); i++) {
                        Publications pub = DataParseUtils.parsePublication(publications.getJSONObject(i));
                        if (pub != null)
                            page.add(pub);
                    }
                }
            } catch (Exception e) {
                // An exception after the GET keeps its response and the rows parsed so far.
                Logger.e(getClass().getName(), "", e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(WebResponse response) {
            // A page that comes back after the wall has left its activity is dropped.
            if (!isAdded())
                return;
            showProgressDialog(false);
            // Stopped in every case, so a pull never stays open.
            pullToRefresh.onRefreshComplete();
            // A 401 (unauthorized) hands over to the activity's deConnect.
            if (response.code == 401) {
                mActivity.deConnect();
            } else if (response.code != 200) {
                showToast(response.content);
            } else {
                // isFilterOn follows the sharing this page was asked with.
                isFilterOn = sharing >= 0;
                // Cleared only when loading from the start, and only once the answer has come
                // back, so a failed reload keeps the old rows.
                if (fromStart)
                    postList.clear();
                postList.addAll(page);
                adapter.notifyDataSetChanged();
                tvNoData.setVisibility(postList.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }

    private class DeletePublication extends AsyncTask<Void, Void, WebResponse> {

        private final Publications post;

        DeletePublication(Publications post) {
            this.post = post;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected WebResponse doInBackground(Void... params) {
            // The delete URL has no v2 prefix, unlike the page request.
            return BaseWebService.getInstance().delete(getString(R.string.getpublications_url) + "/" + post.getPostId());
        }

        @Override
        protected void onPostExecute(WebResponse response) {
            // Nothing is shown if the wall has left its activity meanwhile.
            if (!isAdded())
                return;
            showProgressDialog(false);
            if (response.code == 200)
                removePublication(post.getPostId());
            else
                showToast(response.content);
        }
    }
}
