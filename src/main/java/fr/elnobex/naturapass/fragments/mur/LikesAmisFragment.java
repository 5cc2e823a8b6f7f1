/*
 * Shows the members who liked one publication and lets the viewer send any of them a friend
 * request or open their wall. onCreateView builds the list over an empty backing list and starts
 * GetAmisDoInBackround. That task fills a private buffer off the UI thread, then copies it into
 * the values list that MemberAdapter renders. Tapping a row's photo or name opens
 * FriendMurFragment in the same content frame, and the add icon starts AddFriendDoInBackground.
 * The from argument picks the colours and which context object is passed on, and both tasks handle
 * an expired session by logging in again with stored credentials and retrying.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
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
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.FriendMurFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LikesAmisFragment extends BaseFragment {

    /**
     * Backing list for the adapter, which receives this same list object. It is only rewritten in
     * runPostExecute on the UI thread, never from a background thread.
     */
    private ArrayList<FriendsList> values;
    private MemberAdapter adapter;
    private TextView tvTitle;
    /**
     * Publication id whose likes are listed. It is put straight into the request path.
     */
    private String id;
    private RelativeLayout btnBack, rl_content;
    private ExpandableHeightListView lstMurAmis;
    public static final String ID = "member_id";
    /**
     * Origin screen, compared against NPConstants.FROM_GROUP and FROM_CHASSE. It is -1 when the
     * arguments lack it, which selects the default wall styling.
     */
    private int from;
    /**
     * Built once in onCreateView and read by the adapter on every row bind, so it must exist
     * before the adapter is attached.
     */
    private DisplayImageOptions options;

    /**
     * The arguments bundle is the only way these values reach the fragment, so they survive
     * recreation by the framework. The group and lounge objects may be null and are only used when
     * from matches their kind.
     */
    public static LikesAmisFragment getInstance(String userId, MesGroupItem mesGroupItem, MesLounges mesLounges, int from) {
        Bundle bundle = new Bundle();
        bundle.putString(ID, userId);
        bundle.putInt("from", from);
        bundle.putParcelable("groupObject", mesGroupItem);
        bundle.putParcelable("chasseObject",  mesLounges);

        LikesAmisFragment instance = new LikesAmisFragment();
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each read guards against a missing bundle. A fragment created without getInstance gets a
        // null id and null objects, and from = -1.
        id = getArguments() != null ? getArguments().getString(ID) : null;
        from = getArguments() != null ? getArguments().getInt("from", -1) : -1;
        groupObject = getArguments() != null ? (MesGroupItem) getArguments().getParcelable("groupObject") : null;
        loungeObject = getArguments() != null ? (MesLounges) getArguments().getParcelable("chasseObject") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mur_amis, container, false);
        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        rl_content = (RelativeLayout) view.findViewById(R.id.rl_content);
        lstMurAmis = (ExpandableHeightListView) view.findViewById(R.id.lst_amis);
        tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);

        lstMurAmis.setExpanded(false);
        // Content stays hidden until a non-empty likes list arrives, so a failed or empty fetch
        // shows nothing.
        rl_content.setVisibility(View.GONE);

        tvTitle.setText(mActivity.getString(R.string.like_friends));

        // Back button colour follows the origin screen. For example, from = -1 matches neither
        // case and falls to mur_green.
        switch (from) {
            case NPConstants.FROM_GROUP:
                btnBack.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.group_blue));
                break;
            case NPConstants.FROM_CHASSE:
                btnBack.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
                break;
            default:
                btnBack.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.mur_green));
                break;
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        // Corner radius is half the avatar dimension, so square images render as circles. The
        // avatar placeholder covers the loading, empty-URI and failed cases. RGB_565 uses half the
        // memory of ARGB_8888 per pixel.
        options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height)) / 2)).showImageOnLoading(R.drawable.avatar_circle).
                showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).
                cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // The adapter wraps this exact list, so a later clear/addAll on values followed by
        // notifyDataSetChanged is what refreshes the rows.
        values = new ArrayList<FriendsList>();
        adapter = new MemberAdapter(mActivity, values);
        lstMurAmis.setAdapter(adapter);
        setupViews(view, true);

        tvTitle.setTypeface(helevita_bold);
        // Fetches only when connected. Otherwise the no-network alert is shown and the list
        // remains empty and hidden.
        if (ConnectivityUtils.isConnected(mActivity))
            new GetAmisDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            CommonMethods.showAlertNoNetwork(mActivity, true);
        return view;
    }

    /**
     * Loads the likers off the UI thread into tmpFriends, then publishes them to values in
     * onPostExecute. The split keeps list mutation on the UI thread.
     */
    private class GetAmisDoInBackround extends AsyncTask<Void, Void, Void> {

        private boolean showLoading;
        private ArrayList<FriendsList> tmpFriends;
        private WebResponse response, loginResponse;
        private Intent intent;
        private JSONObject jsonObj;

        public GetAmisDoInBackround(boolean showLoading) {
            this.showLoading = showLoading;
        }

        @Override
        protected void onPreExecute() {
            if (showLoading) {
                showProgressDialog(true);
            }
            // A fresh buffer each run keeps partial results away from the displayed list. The code
            // is preset to 400 so that if the request throws before response is assigned,
            // runPostExecute sees a non-200 code and leaves the list untouched.
            tmpFriends = new ArrayList<FriendsList>();
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... param) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A detached fragment cannot use getString or getResources. Because of that, nothing
            // runs once the fragment has left its activity.
            if (!isAdded()) {
                return;
            }
            runPostExecute();
            showProgressDialog(false);
        }

        public void getWebserviceDetails() {
            try {
                // For example, id "42" gives "v2/publications/42/likes".
                String url = "v2/publications/" + id + "/likes";

                response = BaseWebService.getInstance().get(url);

                // Only 200, 503, 401 and 1000 are handled. Any other code does nothing here, and
                // runPostExecute ignores it because it is not 200.
                switch (response.code) {

                case 200:
                    // A 200 with an empty body leaves tmpFriends empty, which later hides the
                    // content.
                    if (!TextUtils.isEmpty(response.content)) {
                        JSONObject jsonObj = new JSONObject(response.content);
                        JSONArray arr = jsonObj.getJSONArray("likes");

                        for (int i = 0; i < arr.length(); i++) {
                            // Entries the parser returns as null are skipped rather than added as
                            // holes.
                            FriendsList obs = DataParseUtils.parseFriendsList(arr.getJSONObject(i));
                            if (obs != null) {
                                tmpFriends.add(obs);
                            }
                        }
                    }
                    break;
                case 503:
                    // On 503 the current activity is closed and the maintenance screen starts in a
                    // new task. The clear-task flag removes the rest of the back stack.
                    mActivity.finish();
                    intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    break;
                case 401:
                    // Session expired: log in again with the saved credentials, then retry
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        // Without saved credentials there is nothing to log in with, so the
                        // session id is cleared and the user is disconnected. deConnect is posted
                        // to the UI thread because this code runs in the background.
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                    } else {
                        // Logs in again the same way the user originally signed in: by Facebook
                        // id, or by the stored email and password. Either way the request also
                        // carries the device token and name.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            String result = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(result);
                        } else {
                            String result = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(result);
                        }

                        // Login outcome decides the next step: 503 opens maintenance, 200 saves
                        // the profile and retries, 401/403/404 disconnect, and anything else shows
                        // the server message.
                        if (loginResponse.code == 503) {
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                // Saving the profile data must precede the retry so that the
                                // repeated request carries the new session. The retry overwrites
                                // response, so runPostExecute judges the second attempt's code.
                                getWebserviceDetails();
                            }
                        } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                            // The stored credentials were refused, so the session is dropped and
                            // the user is logged out as in the unsaved-login case.
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else
                            showToast(loginResponse.content);
                    }
                    break;
                case 1000:
                    // The server's response content is shown to the user as the message for this
                    // code.
                    showToast(response.content);
                    break;
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        public void runPostExecute() {

            // Replaces the shown list only on 200 with at least one like. A 200 with no likes
            // hides the content, and any other code leaves the previous state as it was.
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
     * Renders one liker per row with avatar, name and an add-friend area. Click handlers on each
     * row open the member's wall or send a friend request.
     */
    public class MemberAdapter extends ArrayAdapter<FriendsList> {
        private final Context context;
        private final ArrayList<FriendsList> values;

        public MemberAdapter(Context context, ArrayList<FriendsList> values) {
            // The resource id is -1 because getView inflates every row itself and never uses the
            // default view.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // New rows get their child views looked up once and cached in a ViewHolder tag.
            // Recycled rows reuse the cached views.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.mur_amis_row, parent, false);

                holder = new ViewHolder();
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                holder.rlAmis = (RelativeLayout) convertView.findViewById(R.id.rl_amis);
                holder.ivAdd = (ImageView) convertView.findViewById(R.id.add_icon);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            final FriendsList obs = values.get(position);
            // The image path is appended to the base image URL. A load failure shows the circular
            // avatar placeholder from options.
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + obs.getProfilepicture(), holder.ivIcon, options);
            holder.tvTitle.setText(obs.getFullname());
            // The add-friend area is hidden for existing friends, and the next check also hides it
            // on the viewer's own row.
            holder.rlAmis.setVisibility(obs.isfriendship() ? View.GONE : View.VISIBLE);

            if (obs.getId().equals(PreferenceManager.getUserId(context))) {
                holder.rlAmis.setVisibility(View.GONE);
            }

            // The add icon is themed by origin screen, in the same way as the back button.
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

            // Listeners are reassigned on every bind, so a recycled row acts on its current item
            // rather than the one it was first inflated for. When offline a tap does nothing.
            holder.ivAdd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (ConnectivityUtils.isConnected(mActivity))
                        new AddFriendDoInBackground(obs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });

            holder.ivIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The item is read by position at click time, from the same list the adapter
                    // displays.
                    FriendsList mesAmisItem = values.get(position);
                    FragmentTransaction trans = mActivity.getSupportFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", mesAmisItem.getId());
                    bundle.putString("userName", mesAmisItem.getFullname());
                    bundle.putString("userFirstName", mesAmisItem.getFirstName());
                    bundle.putString("userPhoto", mesAmisItem.getProfilepicture());
                    bundle.putInt("mutualFriend", 0);
                    bundle.putInt("totalFriend", 0);
                    bundle.putString("state", "0");
                    bundle.putBoolean("isNeedUpdate", true);
                    bundle.putString("userTag", mesAmisItem.getUserTag());
                    // The target defaults to the wall context. It switches to group or lounge only
                    // when the origin matches and the matching object exists. For example, from
                    // FROM_GROUP with a null groupObject still opens with FROM_MUR.
                    FriendMurFragment murfragment = FriendMurFragment.getInstance(bundle, null, null, NPConstants.FROM_MUR);
                    if (from == NPConstants.FROM_GROUP && groupObject != null) {
                        murfragment = FriendMurFragment.getInstance(bundle, groupObject, null, NPConstants.FROM_GROUP);
                    } else if (from == NPConstants.FROM_CHASSE && loungeObject != null) {
                        murfragment = FriendMurFragment.getInstance(bundle, null, loungeObject, NPConstants.FROM_CHASSE);
                    }
                    // Adding to the back stack lets Back return to this likes list instead of
                    // leaving the content frame.
                    trans.addToBackStack(null);
                    trans.replace(R.id.content_frame, murfragment, "FriendMurFragment").commit();

                }
            });

            // The name opens the same wall as the avatar, built with identical arguments.
            holder.tvTitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    FriendsList mesAmisItem = values.get(position);
                    FragmentTransaction trans = mActivity.getSupportFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", mesAmisItem.getId());
                    bundle.putString("userName", mesAmisItem.getFullname());
                    bundle.putString("userFirstName", mesAmisItem.getFirstName());
                    bundle.putString("userPhoto", mesAmisItem.getProfilepicture());
                    bundle.putInt("mutualFriend", 0);
                    bundle.putInt("totalFriend", 0);
                    bundle.putString("state", "0");
                    bundle.putBoolean("isNeedUpdate", true);
                    bundle.putString("userTag", mesAmisItem.getUserTag());

                    FriendMurFragment murfragment = FriendMurFragment.getInstance(bundle, null, null, NPConstants.FROM_MUR);
                    if (from == NPConstants.FROM_GROUP && groupObject != null) {
                        murfragment = FriendMurFragment.getInstance(bundle, groupObject, null, NPConstants.FROM_GROUP);
                    } else if (from == NPConstants.FROM_CHASSE && loungeObject != null) {
                        murfragment = FriendMurFragment.getInstance(bundle, null, loungeObject, NPConstants.FROM_CHASSE);
                    }
                    trans.addToBackStack(null);
                    trans.replace(R.id.content_frame, murfragment, "FriendMurFragment").commit();
                }
            });

            return convertView;
        }

        /**
         * Caches a row's child views so getView avoids repeated findViewById calls on recycled
         * rows.
         */
        class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;
            ImageView ivAdd;
            RelativeLayout rlAmis;
        }
    }

    /**
     * Sends a friend request for one liker. On success it confirms with a dialog before marking
     * that row as a friend.
     */
    public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        WebResponse loginResponse;
        JSONObject jsonObj;
        JSONObject jsonobj;
        FriendsList friend;

        public AddFriendDoInBackground(FriendsList friend) {
            this.friend = friend;
        }

        @Override
        protected void onPreExecute() {
            // Unlike the likes fetch, the progress dialog is always shown for this request.
            showProgressDialog(true);

            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... param) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (!isAdded()) {
                return;
            }

            showDetails();
            showProgressDialog(false);

        }

        public void getWebserviceDetails() {
            try {

                // Path is assembled from string resources around the liker's id: users, id,
                // friendship, ask.
                String url = getString(R.string.users_url) + "/" + friend.getId() + "/" + getString(R.string.friendship_url) + "/" + getString(R.string.ask_url);

                JSONObject jsonObj = new JSONObject();
                // The body is the single field type set to "1".
                jsonObj.put("type", "1");

                response = BaseWebService.getInstance().post(url, jsonObj.toString());

                switch (response.code) {

                // Same expired-session handling as the likes fetch. A successful re-login resends
                // the friend request through recursion.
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
                    } else {
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            String result = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(result);
                        } else {
                            String result = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(result);
                        }

                        if (loginResponse.code == 503) {
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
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
                        } else
                            showToast(loginResponse.content);
                    }
                    break;
                case 503:
                    mActivity.finish();
                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    break;
                // Success needs nothing here. The dialog is built in showDetails on the UI thread.
                case 200:
                    break;
                default:
                    // Unlike the likes fetch, every unhandled code shows the server's content as a
                    // toast.
                    showToast(response.content);
                    break;
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
        }

        public void showDetails() {

            // Only a successful request shows the confirmation. Any failure was already reported
            // by a toast or a redirect.
            if (response.code == 200 && response.code == 200) {

                AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                alert.setTitle(getResources().getString(R.string.app_name));
                alert.setMessage(getResources().getString(R.string.add_friend_alert));
                alert.setCancelable(true);
                alert.setPositiveButton(getResources().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Marks the friendship locally and rebinds the rows, so the add area for
                        // this liker is hidden. Because the dialog is cancelable, dismissing it
                        // with Back leaves the flag unset.
                        friend.setIsfriendship(true);
                        adapter.notifyDataSetChanged();
                    }
                });

                AlertDialog alertDialog = alert.create();

                alertDialog.show();
            }

        }
    }
}
