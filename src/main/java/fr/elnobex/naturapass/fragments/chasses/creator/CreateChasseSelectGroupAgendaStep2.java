/*
 * Lets the user attach a hunt to the agendas of groups they administer, as one step of creating or
 * editing a hunt. On creation, when the device is online, a background task fetches the admin
 * groups (or reads the cached copy when offline), keeps only admin-access entries, preselects the
 * group stored in preferences and sorts them by name. Back on the UI thread it copies them into
 * searchGroupList, which the adapter draws. Row taps flip each item's selected flag. btn_suivant's
 * selected state, kept in step with those flags, gates a second task that posts the chosen group
 * IDs. A 200 reply then moves on to the import-group step, or back to the edit screen. Both tasks
 * answer 401 by logging in again and retrying, and 503 by opening the maintenance screen.
 */
package fr.elnobex.naturapass.fragments.chasses.creator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateChasseSelectGroupAgendaStep2 extends CreateChasseBaseFragment  {
    private RelativeLayout list_layout;
    private RelativeLayout btn_suivant;
    private GroupListAdapter listAdapter;
    /**
     * Filled on the background thread with admin groups sorted by name; cleared in onPreExecute
     * before each load so a reload never appends to an earlier result.
     */
    private ArrayList<MesGroupItem> groupList = new ArrayList<MesGroupItem>();
    /**
     * Backing list of the adapter and the source of the IDs that are posted; it only receives a
     * copy of groupList after a load that found at least one group.
     */
    private ArrayList<MesGroupItem> searchGroupList = new ArrayList<MesGroupItem>();
    private TextView etape_title_tv;
    private RelativeLayout rl_no_data_tv;

    private ListView friendsListView;

    private DisplayImageOptions avatarOptions;
    /**
     * Caller tag from the arguments; "EditChasseMainFragment" (any case) relabels the button and
     * makes a successful post return to that fragment instead of opening the import step.
     */
    private String from = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the views, reads the hunt ID and caller tag, and starts the group load only when
        // a connection is present.
        View rootView = inflater.inflate(R.layout.create_chasse_select_group_agenda_step2, container, false);

        etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        rl_no_data_tv  = (RelativeLayout) rootView.findViewById(R.id.rl_no_data_tv);
        friendsListView = (ListView) rootView.findViewById(R.id.friends_listview);
        list_layout = (RelativeLayout) rootView.findViewById(R.id.list_layout);
        btn_suivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        TextView continue_tv = (TextView) rootView.findViewById(R.id.continue_tv);

        // Every avatar state (loading, empty URI, failure) shows the same circular placeholder;
        // RGB_565 stores two bytes per pixel instead of ARGB_8888's four, and images are cached in
        // memory and on disk.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder).
                        displayer(new RoundedBitmapDisplayer(90))
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        listAdapter  = new GroupListAdapter();
        friendsListView.setAdapter(listAdapter);

        // Starts disabled; it only becomes selected when the adapter binds a selected row or a tap
        // leaves at least one group selected.
        btn_suivant.setSelected(false);

        btn_suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state doubles as the enabled flag, so taps before any group is
                // selected are ignored.
                if(btn_suivant.isSelected())
                    new AddHuntToGroupAgendaDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    return;
            }
        });
        if (getArguments() != null) {
            // The hunt ID defaults to 0 when absent, which also makes the header flag below false.
            loungeID = getArguments().getInt("chasseID", 0);
            from = getArguments().getString("from") ;
            if(from != null && from.equalsIgnoreCase("EditChasseMainFragment"))
                continue_tv.setText(R.string.valider);
        }
        // Without a connection no load is started at all, so the cache branch in the loader is
        // reached only if connectivity drops between this check and onPreExecute.
        if(InternetConnection.isConnected(mActivity)) {
            new GetMyGroupsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            CommonMethods.showAlertNoNetwork(getActivity(), true);
        }
        setupViews(rootView, true);
        handleHeaderBotton(rootView, loungeID>0);
        etape_title_tv.setTypeface(helevita_bold);

        return rootView;
    }
    /**
     * Linear scan that stops at the first selected item; an empty list yields false.
     */
    private boolean isSelectedOneGroup() {
        for (int i = 0; i < searchGroupList.size(); i++) {
            if(searchGroupList.get(i).isSelected())
                return true;
        }
        return false;
    }

    /**
     * Loads the admin groups into groupList off the UI thread, then publishes them to the list in
     * runPostExecute.
     */
    private class GetMyGroupsDoInBackround extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        WebResponse loginResponse;
        JSONObject jsonObj;
        boolean isLoadFromServer = true;
        public GetMyGroupsDoInBackround() {}

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);

            // Decided on the UI thread before the background work, so the whole run uses one
            // source: server or cache file.
            if(InternetConnection.isConnected(mActivity))
                isLoadFromServer = true;
            else
                isLoadFromServer = false;

            groupList.clear();
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            }catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips all view updates when the fragment was detached while the request ran.
            if(isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }
        /**
         * Runs on the background thread and may call itself once more after a successful re-login;
         * exceptions are printed and leave groupList as filled so far.
         */
        public void getWebserviceDetails() {
            try {

                if(isLoadFromServer)
                    response = BaseWebService.getInstance().get("v2/users/groups/admin");
                else {
                    // offline: fall back to the cached group list
                    response.content = loadJsonFile("mes_admin_group_cache_file.json");
                    // Only a non-empty cache is promoted to code 200, so cached and server data
                    // share the parsing path below.
                    if (!TextUtils.isEmpty(response.content))
                        response.code = 200;
                }
                switch (response.code) {
                    case 200:
                        if(!TextUtils.isEmpty(response.content)) {
                            JSONArray jsonarray = new JSONObject(response.content).getJSONArray("groups");
                            // Preference group ID, -1 when unset; the matching group is
                            // preselected and, in the adapter, cannot be toggled off.
                            int group_id = PreferenceUtils.getInt("group_id", -1, mActivity);

                            for (int j = 0; j < jsonarray.length(); j++) {
                                MesGroupItem item = DataParseUtils.parseGroupItem(jsonarray.getJSONObject(j));
                                // Null parses and groups without admin access are dropped.
                                if(item != null && item.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) {
                                    if(item.getGroupID() == group_id)
                                        item.setSelected(true);
                                    groupList.add(item);
                                }
                            }
                            // Only server data is written back, so the cache holds the last
                            // successful server reply and is never rewritten from itself.
                            if(isLoadFromServer)
                                writeJsonfile("mes_admin_group_cache_file.json", response.content);
                        }
                        break;
                    // Re-login uses the Facebook ID when the stored login is a Facebook one,
                    // otherwise the stored email and password URL-encoded as UTF-8.
                    case 401:
                        // session expired: log in again and retry
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            String url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
                                    + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(url);

                        } else {
                            String url = getString(R.string.login_url) + "email="
                                    + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                    + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android)
                                    + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(url);

                        }
                        // A 503 on login leads to the maintenance screen. A 200 with a body stores
                        // the profile and repeats the request with the new session. A 401, 403 or
                        // 404 clears the session and disconnects on the UI thread.
                        if (loginResponse.code == 503) {
                            mActivity.finish();
                            Intent new_intent = new Intent(mActivity, MaintenanceActivity.class);
                            new_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |  Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(new_intent);
                        } else if (loginResponse.code == 200) {

                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                // Repeats the server call, since isLoadFromServer is still true;
                                // the first attempt returned 401, so groupList is still empty
                                // here.
                                getWebserviceDetails();
                            }
                        } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                        break;

                    case 1000:
                        // Code 1000 carries its message in the content, which is shown as a toast.
                        showToast(response.content);
                        break;

                    case 503:
                        // Finishes the host activity and opens MaintenanceActivity as a new task,
                        // clearing activities above it.
                        getActivity().finish();
                        Intent new_intent = new Intent(getActivity(), MaintenanceActivity.class);
                        new_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |  Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(new_intent);
                        break;
                    default:


                        break;
                }

                // Case-insensitive order by upper-casing with Locale.US, so the result does not
                // depend on the device locale; e.g. "alpes" and "ALSACE" compare as "ALPES" <
                // "ALSACE".
                if(groupList.size() > 0) {
                    Comparator<MesGroupItem> nameComparator  = new Comparator<MesGroupItem>() {
                        public int compare(MesGroupItem f1, MesGroupItem f2) {
                                return  f1.getGroupName().toUpperCase(Locale.US).compareTo(f2.getGroupName().toUpperCase(Locale.US));
                        }
                    };
                    Collections.sort(groupList, nameComparator);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * UI-thread half of the load: a non-empty result replaces searchGroupList and shows the
         * list; an empty one shows the no-data view and leaves searchGroupList as it was.
         */
        public void runPostExecute() {
            try{
                if (groupList.size() > 0) {
                    searchGroupList.clear();
                    searchGroupList.addAll(groupList);
                    list_layout.setVisibility(View.VISIBLE);
                    listAdapter.notifyDataSetChanged();
                    rl_no_data_tv.setVisibility(View.GONE);
                } else {
                    rl_no_data_tv.setVisibility(View.VISIBLE);
                    list_layout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the content frame with the import-group step, passing the same hunt ID under
     * "chasseID"; the back stack entry lets Back return to this screen.
     */
    private void showImportGroupStep1() {

        FragmentManager ftManager = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = ftManager.beginTransaction();
        CreateChasseImportGroup strtfragment = new CreateChasseImportGroup();

        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        strtfragment.setArguments(bundle);
        ft.replace(R.id.content_frame, strtfragment, "CreateChasseImportGroup");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Draws searchGroupList with name, subscriber count, avatar and a check mark per group.
     */
    public class GroupListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public GroupListAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return  searchGroupList.size();
        }

        /**
         * Returns the position itself, not the group, so callers must index searchGroupList
         * themselves.
         */
        public Object getItem(int i) {
            return i;
        }
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses recycled rows through the ViewHolder stored in the view's tag, inflating and
         * binding subviews only for new rows.
         */
        public View getView(final int i, View view, ViewGroup _group) {
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.chasse_group_list_item3, _group, false);
                holder = new ViewHolder();
                holder.userImage = (ImageView) view.findViewById(R.id.user_profile_image);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                holder.username_tv = (TextView) view.findViewById(R.id.group_name_tv);
                holder.group_member_tv = (TextView) view.findViewById(R.id.group_member_tv);
                holder.check_box = (ImageView) view.findViewById(R.id.check_box);

                holder.username_tv.setTypeface(helevita_bold);
                view.setTag(holder);
            } else {
                holder = (CreateChasseSelectGroupAgendaStep2.GroupListAdapter.ViewHolder) view.getTag();
            }
            final MesGroupItem groupItem = searchGroupList.get(i);
            holder.username_tv.setText(groupItem.getGroupName());
            holder.group_member_tv.setText(groupItem.getNbSubscribers() + " " + getString(R.string.members_plur));
            holder.progressBar.setVisibility(View.GONE);
            // The check mark's selected state mirrors the item's flag on every bind.
            holder.check_box.setSelected(groupItem.isSelected());
            // Binding only ever turns the button on; turning it off happens solely in the row
            // click handler after a full scan.
            if(groupItem.isSelected()) btn_suivant.setSelected(true);

            // The avatar URL is the base image URL followed by the group's photo path, loaded only
            // when that path is non-empty.
            if (!TextUtils.isEmpty(groupItem.getPhoto())) {
                final String memberProfileImageURL = BaseWebService.getBaseImageUrl() + groupItem.getPhoto();
                imageLoader.displayImage(memberProfileImageURL, holder.userImage, avatarOptions);
            }
          view.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  // the current group stays selected
                  if(PreferenceUtils.getInt("group_id", -1, mActivity) != groupItem.getGroupID()) {
                      // Flipping the flag on the shared item changes both lists, which hold the
                      // same objects; the redraw updates the check marks and the scan below
                      // recomputes the button.
                      groupItem.setSelected(!groupItem.isSelected());
                      listAdapter.notifyDataSetChanged();
                      if(isSelectedOneGroup())
                          btn_suivant.setSelected(true);
                      else
                          btn_suivant.setSelected(false);
                  }
              }
          });
            return view;
        }
        class ViewHolder {
            ImageView userImage;
            TextView username_tv;
            TextView group_member_tv;
            ProgressBar progressBar;
            ImageView check_box;

        }
    }
    /**
     * Posts the selected group IDs to the hunt off the UI thread, then navigates in showDetails on
     * a 200.
     */
    public class AddHuntToGroupAgendaDoInBackground extends AsyncTask<Void, Integer, Void> {

        WebResponse response, loginResponse;
        JSONObject jsonObj, jsonobj;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            // Needs an attached fragment for getString and the host activity, so it does nothing
            // once detached.
            if (!isAdded()) return;
            try {
                // Collects the IDs of selected items in list order; with groups 12 and 40 selected
                // the body is {"groups":[12,40]} posted to v2/hunts/<hunt ID>/groups.
                String  url  = "v2/hunts/" + loungeID + "/groups";
                JSONObject data_ = new JSONObject();
                JSONArray jArray = new JSONArray();
                for (int i = 0; i < searchGroupList.size(); i++) {
                    MesGroupItem item = searchGroupList.get(i);
                    if(item.isSelected())
                        jArray.put(item.getGroupID());
                }
                data_.put("groups", jArray);

                Logger.i("AddHuntToGroupAgendaDoInBackground", "data = " + data_.toString());

                response = BaseWebService.getInstance().post(url, data_.toString());
                switch (response.code) {
                    // Nothing to do here on success; onPostExecute reads response.code and
                    // navigates.
                    case 200:

                        break;
                    case 1000:
                        showToast(response.content);
                        break;

                    case 503:
                        mActivity.finish();
                        Intent myIntent = new Intent(mActivity, MaintenanceActivity.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(myIntent);
                        break;

                    case 401:
                        // When the login is not saved, the session is cleared and the user
                        // disconnected instead of logging in again.
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // session expired: log in again and retry
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String url_ = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url_);

                            } else {
                                String url_ = getString(R.string.login_url) + "email="
                                        + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                        + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url_);
                            }
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                Intent myIntent_ = new Intent(mActivity, MaintenanceActivity.class);
                                myIntent_.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(myIntent_);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // Re-posts the same selection with the new session.
                                    getWebserviceDetails();
                                }
                            } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                // Any other login reply shows its content as a toast.
                                showToast(loginResponse.content);
                            }
                        }
                        break;

                    default:

                        // Any unhandled status shows the response content as a toast.
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Acts only on a 200. The edit flow returns to EditChasseMainFragment and the creation
         * flow moves on to the import-group step; other codes keep the user on this screen.
         */
        public void showDetails() {
            try {

                if (response.code == 200) {
                    if(from != null && from.equalsIgnoreCase("EditChasseMainFragment")) {
                        mActivity.returnFragmentByName("EditChasseMainFragment");
                    } else
                        showImportGroupStep1();
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
