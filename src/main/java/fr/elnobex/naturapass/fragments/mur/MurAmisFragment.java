/*
 * Shows a list of a member's friends, or only the friends they share with the current user, and
 * lets the user send a friend request from each row. getInstance packs the arguments, onCreate
 * unpacks them into fields, and onCreateView builds the screen and starts GetAmisDoInBackround.
 * That task fetches the list off the main thread and copies it into the values list that
 * MemberAdapter also reads. Each row's add button starts AddFriendDoInBackground, whose
 * confirmation dialog marks that friend so the adapter hides the button. Both tasks handle a 401
 * the same way: log in again with the stored credentials and repeat the request, or sign the user
 * out.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MurAmisFragment extends BaseFragment {

    /**
     * Argument keys for the member id and display name. The other two arguments use the literal
     * keys "from" and "expect_amis", and onCreate must read them back with the same spelling.
     */
    public static final String ID = "member_id";
    public static final String NAME = "member_name";
    private String id, name;
    /**
     * Caller context code that picks the back-button color and the add-friend icon. It is -1 when
     * no arguments were given, which falls to the default branch in both switches.
     */
    private int from;
    private ExpandableHeightListView lstMurAmis;
    /**
     * The same list object is handed to MemberAdapter, so clearing and refilling it in
     * runPostExecute changes what the adapter shows. Change it only through that path, followed by
     * notifyDataSetChanged.
     */
    private ArrayList<FriendsList> values;
    private DisplayImageOptions options;
    private MemberAdapter adapter;
    private TextView tvTitle;
    private RelativeLayout btnBack, rl_content;
    /**
     * True requests every friend of the member. False adds the mutual filter to the request and
     * switches the title text.
     */
    private boolean isAllAmis;

    /**
     * Stores all inputs in the argument bundle so they survive the fragment being recreated. name
     * must not be null, because onCreateView upper-cases it without a check.
     */
    public static MurAmisFragment getInstance(String id, String name, boolean isAllAmis, int from) {
        MurAmisFragment f = new MurAmisFragment();
        Bundle args = new Bundle();
        args.putString(MurAmisFragment.ID, id);
        args.putString(MurAmisFragment.NAME, name);
        args.putInt("from", from);
        args.putBoolean("expect_amis", isAllAmis);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each read falls back when there are no arguments: null id and name, from -1, and
        // isAllAmis true.
        id = getArguments() != null ? getArguments().getString(ID) : null;
        name = getArguments() != null ? getArguments().getString(NAME) : null;
        from = getArguments() != null ? getArguments().getInt("from", -1) : -1;
        isAllAmis = getArguments() != null ? getArguments().getBoolean("expect_amis", true) : true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mur_amis, container, false);
        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        rl_content = (RelativeLayout) view.findViewById(R.id.rl_content);
        lstMurAmis = (ExpandableHeightListView) view.findViewById(R.id.lst_amis);
        tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
        lstMurAmis.setExpanded(false);
        // The content area stays hidden until the first fetch returns at least one friend. An
        // empty or failed result leaves it hidden.
        rl_content.setVisibility(View.GONE);
        // The title embeds the member name in capitals using the device locale, so "jean" becomes
        // "JEAN".
        String tmp = name.toUpperCase(Locale.getDefault());
        tvTitle.setText(isAllAmis ? mActivity.getResources().getString(R.string.pub_amis_title, tmp) : mActivity.getResources().getString(R.string.pub_amis_common_title, tmp));
        switch (from) {
            case NPConstants.FROM_GROUP:
                btnBack.setBackgroundColor(mActivity.getResources().getColor(R.color.group_blue));
                break;

            case NPConstants.FROM_CHASSE:
                btnBack.setBackgroundColor(mActivity.getResources().getColor(R.color.chasse_actionbar));
                break;

            default:
                btnBack.setBackgroundColor(mActivity.getResources().getColor(R.color.mur_green));
                break;
        }
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });
        // The rounding radius is half the avatar dimension, so a square avatar is drawn as a
        // circle: a 96 px dimension gives a radius of 48. The avatar_circle drawable is shown
        // while loading, for an empty URL, and on failure.
        options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) (mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))).showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        // values must exist before the adapter is built, since the adapter keeps this reference.
        values = new ArrayList<FriendsList>();
        adapter = new MemberAdapter(mActivity, values);
        lstMurAmis.setAdapter(adapter);
        setupViews(view, true);
        tvTitle.setTypeface(helevita_bold);
        // Without a connection no task runs, so the list stays empty and hidden and only a toast
        // is shown.
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetAmisDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
        }
        return view;
    }

    /**
     * Loads the friend list in three steps. onPreExecute shows the progress dialog and resets
     * state on the main thread, doInBackground calls the web service, and onPostExecute publishes
     * the result only if the fragment is still attached.
     */
    private class GetAmisDoInBackround extends AsyncTask<Void, Void, Void> {

        private ArrayList<FriendsList> tmpFriends;
        private JSONObject jsonObj;
        private WebResponse response, loginResponse;
        private boolean showLoading;
        private Intent intent;

        public GetAmisDoInBackround(boolean showLoading) {
            this.showLoading = showLoading;
        }

        @Override
        protected void onPreExecute() {
            if (showLoading) MurAmisFragment.this.showProgressDialog(true);
            tmpFriends = new ArrayList<FriendsList>();
            response = new WebResponse();
            // Starting at 400 means that if the request throws before response is assigned,
            // runPostExecute sees a non-200 code and leaves the list unchanged.
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // A task that finishes after the fragment was detached must not touch its views or
            // resources, so the whole post step is skipped.
            if (MurAmisFragment.this.isAdded()) {
                runPostExecute();
                MurAmisFragment.this.showProgressDialog(false);
            }
        }

        /**
         * Runs on the worker thread. Builds the path from the member id, so id "42" with isAllAmis
         * false gives "v2/users/42/friends?mutual=1", then branches on the status code. Friends
         * are parsed into tmpFriends, never into values directly, so the shown list is only
         * touched on the main thread.
         */
        public void getWebserviceDetails() {
            try {
                String urlWs = "v2/users/" + id + "/friends" + (isAllAmis ? "" : "?mutual=1");
                response = BaseWebService.getInstance().get(urlWs);
                switch (response.code) {
                    // Code 1000 carries a message in content, which is shown as a toast.
                    case 1000:
                        MurAmisFragment.this.showToast(response.content);
                        break;

                    case 200:
                        // An empty 200 body adds nothing, so tmpFriends stays empty and the list
                        // is hidden later. Entries for which parseFriendsList returns null are
                        // dropped.
                        if (!TextUtils.isEmpty(response.content)) {
                            JSONObject json = new JSONObject(response.content);
                            JSONArray jsonAmis = json.getJSONArray("friends");
                            for (int i = 0; i < jsonAmis.length(); i++) {
                                FriendsList reponseObj = DataParseUtils.parseFriendsList(jsonAmis
                                        .getJSONObject(i));
                                if (reponseObj != null) tmpFriends.add(reponseObj);
                            }
                        }
                        break;

                    case 401:
                        // Session expired: log in again with the saved credentials, then retry
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            // When the user did not choose to stay logged in, the session is
                            // cleared and sign-out runs on the UI thread. The early return leaves
                            // response at 401, so runPostExecute does nothing.
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            return;
                        }
                        // There are two login routes. Facebook login uses the stored Facebook id;
                        // the other route uses e-mail and password. Both send the device token and
                        // name, and both use the call that does not attach the session.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            String loginUrl = getString(R.string.getUserFacebookLoginAction_url) +
                                    "facebookid=" + PreferenceManager.getFBUserId(mActivity) +
                                    "&device=" + getString(R.string.android) +
                                    "&identifier=" + PreferenceManager.getDeviceToken(mActivity) +
                                    "&authorized=1" +
                                    "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                        } else {
                            String loginUrl = getString(R.string.login_url) +
                                    "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") +
                                    "&password=" + PreferenceManager.getLoginPassword(mActivity) +
                                    "&device=" + getString(R.string.android) +
                                    "&identifier=" + PreferenceManager.getDeviceToken(mActivity) +
                                    "&authorized=1" +
                                    "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                        }

                        // Maintenance during re-login ends the current activity and opens
                        // MaintenanceActivity as a fresh task, clearing the back stack.
                        if (loginResponse.code == 503) {
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        }
                        if (loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                // Saving the profile data stores the new login state before the
                                // recursive call repeats the same request. That call overwrites
                                // response, so runPostExecute reports the retried result rather
                                // than the 401.
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                getWebserviceDetails();
                            }
                        } else if ((loginResponse.code == 401)
                                || loginResponse.code == 403
                                || loginResponse.code == 404) {
                            // A 401, 403 or 404 from login means the stored credentials are
                            // refused, so the session is cleared and the user is signed out. Any
                            // other code shows the server's content as a toast.
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            MurAmisFragment.this.showToast(loginResponse.content);
                        }
                        break;

                    // Maintenance on the friends request itself is handled the same way as during
                    // re-login.
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        /**
         * Runs on the main thread. Only a 200 with at least one friend replaces the shown list. A
         * 200 with none hides the content, and other codes leave the screen unchanged.
         */
        public void runPostExecute() {
            if (response.code == 200) {
                if (tmpFriends != null && tmpFriends.size() > 0) {
                    values.clear();
                    values.addAll(tmpFriends);
                    adapter.notifyDataSetChanged();
                    rl_content.setVisibility(View.VISIBLE);
                } else {
                    rl_content.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * Binds each FriendsList to a row with an avatar, the full name and an add-friend area. It
     * reads the fragment's from, options and imageLoader.
     */
    public class MemberAdapter extends ArrayAdapter<FriendsList> {
        private final Context context;
        private final ArrayList<FriendsList> values;

        public MemberAdapter(Context context, ArrayList<FriendsList> values) {

            // -1 is passed as the resource id because getView inflates the row layout itself and
            // never uses the default.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final ViewHolder holder;
            // Rows are recycled. A new row looks its views up once and keeps them in a ViewHolder
            // tag; a reused row reads them back from the tag.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.mur_amis_row, parent, false);
                holder = new ViewHolder();
                holder.ivIcon = (ImageView) rowView.findViewById(R.id.icon);
                holder.tvTitle = (TextView) rowView.findViewById(R.id.title);
                holder.rlAmis = (RelativeLayout) rowView.findViewById(R.id.rl_amis);
                holder.ivAdd = (ImageView) rowView.findViewById(R.id.add_icon);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            final FriendsList obs = values.get(position);
            // The image URL is the base image URL followed by the profile picture path.
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + obs.getProfilepicture(), holder.ivIcon, options);
            holder.tvTitle.setText(obs.getFullname());
            // The add area is hidden for existing friends and for the current user's own entry.
            // The second check runs after the first, so it wins even when isfriendship is false.
            holder.rlAmis.setVisibility(obs.isfriendship() ? View.GONE : View.VISIBLE);
            if (obs.getId().equals(PreferenceManager.getUserId(context))) holder.rlAmis.setVisibility(View.GONE);

            // The add icon follows the caller context, the same choice that sets the back-button
            // color.
            switch (from) {
                case NPConstants.FROM_GROUP:
                    holder.ivAdd.setImageResource(R.drawable.group_ic_add_friend);
                    break;

                case NPConstants.FROM_CHASSE:
                    holder.ivAdd.setImageResource(R.drawable.chasse_ic_add_friend);
                    break;

                default:
                    holder.ivAdd.setImageResource(R.drawable.mur_ic_amis_add_friend);
                    break;
            }

            // The listener is set on every bind so it captures the friend now shown in this row,
            // not the one a recycled row held before. Without a connection the tap is ignored
            // silently.
            holder.ivAdd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (ConnectivityUtils.isConnected(mActivity)) {
                        new AddFriendDoInBackground(obs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
            return rowView;
        }

        class ViewHolder {

            ImageView ivIcon, ivAdd;
            TextView tvTitle;
            RelativeLayout rlAmis;
        }
    }

    /**
     * Sends a friend request for one member, showing the progress dialog while it runs and a
     * confirmation dialog when it succeeds.
     */
    public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {

        WebResponse response, loginResponse;
        FriendsList friend;
        JSONObject jsonObj, jsonobj;

        public AddFriendDoInBackground(FriendsList friend) {
            this.friend = friend;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            MurAmisFragment.this.showProgressDialog(true);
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
            if (MurAmisFragment.this.isAdded()) {
                showDetails();
                MurAmisFragment.this.showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                // The path is built from string resources joined with "/" around the member id.
                // The body is a JSON object with type "1".
                String urlWs = getString(R.string.users_url) + "/" + friend.getId() + "/" + getString(R.string.friendship_url) + "/" + getString(R.string.ask_url);
                JSONObject json = new JSONObject();
                json.put("type", "1");
                response = BaseWebService.getInstance().post(urlWs, json.toString());

                // Unlike the list task, any unhandled code shows the server's content as a toast.
                // A 200 needs no work here because showDetails handles it on the main thread.
                switch (response.code) {
                    case 200:
                        break;

                    case 401:
                        // Session expired: log in again with the saved credentials, then retry
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            return;
                        }
                        // Same re-login and retry sequence as in the list task. On success the
                        // recursive call resends the request, and its result replaces response.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            String loginUrl = getString(R.string.getUserFacebookLoginAction_url) +
                                    "facebookid=" + PreferenceManager.getFBUserId(mActivity) +
                                    "&device=" + getString(R.string.android) +
                                    "&identifier=" + PreferenceManager.getDeviceToken(mActivity) +
                                    "&authorized=1" +
                                    "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                        } else {
                            String loginUrl = getString(R.string.login_url) +
                                    "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") +
                                    "&password=" + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") +
                                    "&device=" + getString(R.string.android) +
                                    "&identifier=" + PreferenceManager.getDeviceToken(mActivity) +
                                    "&authorized=1" +
                                    "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                        }
                        if (loginResponse.code == 503) {
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        }
                        if (loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                getWebserviceDetails();
                            }
                        } else if ((loginResponse.code == 401)
                                || loginResponse.code == 403
                                || loginResponse.code == 404) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            MurAmisFragment.this.showToast(loginResponse.content);
                        }
                        break;

                    // Maintenance on the request itself ends the activity and opens
                    // MaintenanceActivity as a fresh task.
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    default:
                        MurAmisFragment.this.showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
        }

        /**
         * Only a 200 leads to the dialog. The row's add button is hidden only when the user
         * presses OK, which marks the friend as a friend and redraws the adapter. Cancelling the
         * dialog leaves the row unchanged.
         */
        public void showDetails() {
            if (response.code == 200) {
                if (response.code == 200) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                    alertDialogBuilder.setTitle(MurAmisFragment.this.getResources().getString(R.string.app_name));
                    alertDialogBuilder.setMessage(MurAmisFragment.this.getResources().getString(R.string.add_friend_alert));
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setPositiveButton(MurAmisFragment.this.getResources().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            friend.setIsfriendship(true);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    AlertDialog dialog = alertDialogBuilder.create();
                    dialog.show();
                }
            }
        }
    }

}
