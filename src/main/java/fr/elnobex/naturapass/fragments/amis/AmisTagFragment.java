/*
 * Shows the signed-in user's friend list with round avatars and a live name search, filled first
 * from a cached JSON file and then from the server. GetFriendsDoInBackround reads the cache,
 * parses and publishes it, then fetches the friends endpoint, parses again, rewrites the cache and
 * hands each parsed batch to showData. showData copies that batch into friendsList and refills
 * MemberAdapter. An unauthorized reply leads to a re-login with stored credentials and a retry, or
 * to disconnection. The search field drives MemberAdapter's filter. The bottom buttons and menu
 * callbacks swap the content frame for other friend screens.
 */
package fr.elnobex.naturapass.fragments.amis;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmisTagFragment extends AmisBaseFragment
{

    /**
     * Log tag taken from the runtime class name, used by every Logger.e call below.
     */
    private final String TAG = getClass().getName();

    /**
     * Built once in onCreateView around friendsList and updated later through refill and its
     * filter, never replaced.
     */
    private MemberAdapter adapter;
    private LinearLayout llContent;
    private TextView tvTitle;
    private RelativeLayout rlNodata;
    private ExpandableHeightListView lstMurAmis;
    /**
     * Shared between the fragment, the task and the adapter: showData clears and refills it in
     * place, the adapter's own row list is this same object, and the list item click indexes into
     * it.
     */
    private ArrayList<FriendsList> friendsList = new ArrayList<FriendsList>();
    private DisplayImageOptions options;
    private EditText mEditText;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.amis_fragment, container, false);

        // Setup menu bar
        setupMenuBar(view, 4);

        lstMurAmis = (ExpandableHeightListView) view.findViewById(R.id.lst_amis);
        tvTitle = (TextView) view.findViewById(R.id.amis_count);
        llContent = (LinearLayout) view.findViewById(R.id.ll_content);
        rlNodata = (RelativeLayout) view.findViewById(R.id.rl_no_data);
        mEditText = (EditText) view.findViewById(R.id.search_editext);
        btn_discussion = (RelativeLayout) view.findViewById(R.id.btn_discussion);
        btn_my_location = (RelativeLayout) view.findViewById(R.id.btn_my_location);
        btn_carte = (RelativeLayout) view.findViewById(R.id.btn_carte);
        btn_discussion.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                showMur();
            }
        });
        btn_my_location.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                showLive();
            }
        });
        btn_carte.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                showMap();
            }
        });

        // Both the list panel and the no-data panel stay hidden until the first showData call
        // decides which one to show.
        llContent.setVisibility(View.GONE);
        rlNodata.setVisibility(View.GONE);
        lstMurAmis.setExpanded(false);

        // Avatars are drawn round by using half the image dimension as the corner radius. The
        // avatar_circle drawable covers loading, empty URL and failure, and images are cached in
        // memory and on disk with RGB_565 to halve bitmap memory.
        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) (mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2)))
                .showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // The adapter copies friendsList, which is still empty here, so rows only appear after the
        // task calls refill.
        adapter = new MemberAdapter(mActivity, friendsList);
        lstMurAmis.setAdapter(adapter);
        lstMurAmis.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                enterFriendMur(friendsList.get(position));
            }
        });

        setupViews(view, true);
        tvTitle.setTypeface(helevita_bold);
        // The load only starts when connected; offline, the cached file is not read here and only
        // a toast is shown.
        if (InternetConnection.isConnected(mActivity))
        {
            new GetFriendsDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            showToastNoNetwork();
        }

        // Starts a timed analytics event that onDestroyView ends, so the two calls must stay
        // paired.
        FlurryAgent.logEvent(AmisTagFragment.class.getName(), true);
        mEditText.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (adapter != null)
                {
                    // Every keystroke filters against the adapter's full list, so deleting
                    // characters widens the results again.
                    adapter.getFilter().filter(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mActivity.getSupportActionBar().show();
        // Set current screen
        ((NaturapassApplication) mActivity.getApplicationContext())
                .setCurrentScreen(NPConstants.FROM_AMIS);

        setToolbarColorTitle(R.color.amis_actionbar, R.string.dashboard_amis);
        // When the update_amis_value preference is true, the list is reloaded once. The flag is
        // reset to false even when offline, so the next resume does not retry.
        boolean isLoadFromWeb = PreferenceUtils.getBoolean("update_amis_value", false,
                mActivity);
        if (isLoadFromWeb)
        {
            if (InternetConnection.isConnected(mActivity))
            {
                new GetFriendsDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                showToastNoNetwork();
            }
            PreferenceUtils.saveBoolean("update_amis_value", false, mActivity);
        }
        showRequestCount();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Closes the timed event opened in onCreateView.
        FlurryAgent.endTimedEvent(AmisTagFragment.class.getName());
    }

    @Override
    protected void callAmisAcceptFragment()
    {
        // Each of these callbacks replaces content_frame with a tagged fragment and adds the
        // transaction to the back stack, so Back returns to this list.
        super.callAmisAcceptFragment();
        AmisAcceptInvitationFragment newFragment = new AmisAcceptInvitationFragment();
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, newFragment, "AmisAcceptInvitationFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void callAmisAddFragment()
    {
        super.callAmisAddFragment();
        AmisInvitePrepareEmailFragment newFragment = new AmisInvitePrepareEmailFragment();
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, newFragment, "AmisInvitePrepareEmailFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void callSearchAmisFragment()
    {
        super.callSearchAmisFragment();
        AmisSearchFragment newFragment = new AmisSearchFragment();
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, newFragment, "AmisSearchFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Loads friends from the cache and then the server off the UI thread. Parsed entries go to tmp
     * and reach the screen through publishProgress for the cached data and through onPostExecute
     * for the server data.
     */
    private class GetFriendsDoInBackround extends AsyncTask<Void, Void, Void>
    {
        /**
         * Holds the cached content first; the server reply then replaces it, and onPostExecute
         * checks its code.
         */
        private WebResponse response;
        private WebResponse loginResponse;
        /**
         * Cleared in onPreExecute when there is no connection, which makes getWebserviceDetails
         * stop after the cache step.
         */
        private boolean isLoadFromServer = true;
        private boolean isShowLoading = true;
        /**
         * Batch parsed by parseData and emptied after each progress display, so the cached and
         * server batches are shown separately.
         */
        private ArrayList<FriendsList> tmp;

        public GetFriendsDoInBackround(boolean isShowLoading)
        {
            this.isShowLoading = isShowLoading;
        }

        @Override
        protected void onPreExecute()
        {
            // Connectivity is checked again on the UI thread because it may have changed since the
            // task was created.
            if (!InternetConnection.isConnected(mActivity))
            {
                isLoadFromServer = false;
            }
            tmp = new ArrayList<FriendsList>();
            response = new WebResponse();
            if (isShowLoading)
            {
                showProgressDialog(true);
            }
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            try
            {
                getWebserviceDetails();
            }
            catch (Exception e)
            {
                Logger.e(TAG, "", e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            super.onProgressUpdate(values);
            // The fragment may be detached by the time this runs, and showData touches its views
            // and getString.
            if (isAdded())
            {
                showData();
                // The progress dialog is closed early only when the cache produced entries;
                // otherwise it stays up until onPostExecute.
                if (friendsList.size() > 0)
                {
                    showProgressDialog(false);
                }
                // Emptying tmp keeps the server parse from appending to the cached entries. For
                // example, 3 cached plus 3 server friends yield a list of 3, not 6.
                tmp.clear();
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            showProgressDialog(false);
            // Redraws when the server gave new entries, when nothing is shown yet (so the no-data
            // panel appears) or when the server answered 200. When offline with a cache already
            // shown, tmp is empty, friendsList is not and isLoadFromServer is false, so the cached
            // list stays on screen.
            if (isAdded() && (tmp.size() > 0 || friendsList.isEmpty()
                    || isLoadFromServer && response.code == HttpURLConnection.HTTP_OK))
            {
                showData();
            }
        }

        /**
         * With a non-empty batch it replaces friendsList's contents, refills the adapter and sets
         * the title to the dashboard_amis string plus the count, e.g. " (12)"; with an empty batch
         * it shows the no-data panel instead.
         */
        private void showData()
        {
            try
            {
                if (tmp != null && tmp.size() > 0)
                {
                    llContent.setVisibility(View.VISIBLE);
                    rlNodata.setVisibility(View.GONE);
                    if (friendsList != null)
                    {
                        friendsList.clear();
                    }
                    else
                    {
                        friendsList = new ArrayList<FriendsList>();
                    }
                    friendsList.addAll(tmp);
                    adapter.refill(friendsList);
                    tvTitle.setText(mActivity.getString(R.string.dashboard_amis) + " (" + friendsList.size() + ")");
                }
                else
                {
                    llContent.setVisibility(View.GONE);
                    rlNodata.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e)
            {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * Runs on the background thread: cache first, then the network, then a branch on the HTTP
         * code. UI work such as deConnect is posted with runOnUiThread.
         */
        public void getWebserviceDetails()
        {
            try
            {
                // A non-empty cache is treated as a 200 response so parseData and the display path
                // handle it like server data.
                response.content = loadJsonFile("user_friend_value");
                if (!TextUtils.isEmpty(response.content))
                {
                    response.code = HttpURLConnection.HTTP_OK;
                    parseData();
                    publishProgress();
                }

                if (isLoadFromServer)
                {
                    // Builds the relative path "v2/<users_url>/<user id>/<friends_url>" for
                    // BaseWebService.
                    String mUrl = "v2/" + getString(R.string.users_url) + "/" + PreferenceManager.getUserId(mActivity) + "/"
                            + getString(R.string.friends_url);
                    response = BaseWebService.getInstance().get(mUrl);
                }
                else
                {
                    return;
                }

                switch (response.code)
                {
                    case HttpURLConnection.HTTP_OK:
                        parseData();
                        // This branch is reached only after a server call, so the check always
                        // passes here. The cache is rewritten only when the reply parsed to at
                        // least one friend, so an empty reply keeps the old file.
                        if (isLoadFromServer)
                        {
                            if (tmp.size() > 0)
                            {

                                writeJsonfile("user_friend_value", response.content);
                            }
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // Without a saved login there is nothing to re-authenticate with, so the
                        // session is cleared and the activity disconnects on the UI thread.
                        if (!PreferenceManager.isSaveLogin(mActivity))
                        {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    mActivity.deConnect();
                                }
                            });
                        }
                        else
                        {
                            String loginUrl = "";
                            // Re-logs in with the stored Facebook id or the stored email; only the
                            // email is URL-encoded before being added to the query.
                            if (PreferenceManager.isFBLogin(mActivity))
                            {
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }
                            else
                            {
                                loginUrl = getString(R.string.login_url) + "email="
                                        + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }
                            // 503 from login closes this activity and opens MaintenanceActivity as
                            // the only task, because of NEW_TASK combined with CLEAR_TASK.
                            if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE)
                            {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            else if (loginResponse.code == HttpURLConnection.HTTP_OK)
                            {
                                // A successful login saves the new profile data and reruns this
                                // whole method, which reads the cache again and repeats the server
                                // request with the new session.
                                if (!TextUtils.isEmpty(loginResponse.content))
                                {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    getWebserviceDetails();
                                }
                            }
                            else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED
                                    || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN
                                    || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND)
                            {
                                // The login itself was refused, so the session is cleared and the
                                // user is disconnected.
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        mActivity.deConnect();
                                    }
                                });
                            }
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        // Same maintenance redirect as for a 503 from the login call.
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // A response code of 1000 shows the response content as a toast.
                    case 1000:
                        showToast(response.content);
                        break;
                }

            }
            catch (Exception e)
            {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * The reply must be an object whose "friends" value parses as a JSON array; otherwise a
         * JSONException reaches the caller's catch. Entries that DataParseUtils returns as null
         * are skipped.
         */
        private void parseData() throws JSONException
        {
            FriendsList friendsBean;
            JSONObject jsonObject = new JSONObject(response.content);

            String tmpfriendList = jsonObject.getString("friends");
            JSONArray jarray = new JSONArray(tmpfriendList);

            for (int index = 0; index < jarray.length(); index++)
            {
                friendsBean = DataParseUtils.parseFriendsList(jarray.getJSONObject(index));
                if (friendsBean != null)
                {
                    tmp.add(friendsBean);
                }
            }
            if (tmp.size() > 0)
            {
                // Sorts by first name plus last name, uppercased in the US locale and joined with
                // no separator. "Anne Marie" gives ANNEMARIE and "Anna Zoe" gives ANNAZOE; they
                // differ at index 3, E against A, so Anna Zoe comes first.
                Comparator<FriendsList> comparator = new Comparator<FriendsList>()
                {
                    @Override
                    public int compare(FriendsList friends1, FriendsList friends2)
                    {
                        return (friends1.getFirstName().toUpperCase(java.util.Locale.US) + friends1.getLastName()
                                .toUpperCase(java.util.Locale.US)).compareTo(friends2.getFirstName()
                                .toUpperCase(java.util.Locale.US)
                                + friends2.getLastName().toUpperCase(java.util.Locale.US));
                    }
                };
                Collections.sort(tmp, comparator);
            }
        }
    }

    /**
     * Keeps values, the rows drawn by getView, and originalValues, the full list that the filter
     * searches. The row count comes from ArrayAdapter's own list, which is friendsList itself.
     */
    public class MemberAdapter extends ArrayAdapter<FriendsList>
    {
        private Context context;
        private ArrayList<FriendsList> values;
        private ArrayList<FriendsList> originalValues;

        public MemberAdapter(Context context, ArrayList<FriendsList> values)
        {
            // The -1 resource is never used because getView inflates amis_tag_row itself.
            // ArrayAdapter keeps the passed list as its backing list.
            super(context, -1, values);
            this.context = context;
            // Both lists are copies, so later changes to the caller's list do not alter values or
            // originalValues.
            this.values = new ArrayList<FriendsList>();
            this.values.addAll(values);
            originalValues = new ArrayList<FriendsList>();
            originalValues.addAll(values);
        }

        public void refill(ArrayList<FriendsList> values)
        {
            // Replaces values and the filter source with copies of the new list, so a search typed
            // later sees the latest friends.
            this.values = new ArrayList<FriendsList>(values);
            originalValues.clear();
            originalValues.addAll(this.values);
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated only when convertView is null, and its
            // views are stored in a ViewHolder tag to avoid repeated findViewById.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.amis_tag_row, parent, false);
                holder = new ViewHolder();
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            final FriendsList friend = values.get(position);
            // A null entry returns the row without rebinding it.
            if (friend == null)
            {
                return convertView;
            }

            // The profile picture path is appended to the base image URL and loaded with the
            // round-avatar options.
            String imageUrl = BaseWebService.getBaseImageUrl() + friend.getProfilepicture();
            imageLoader.displayImage(imageUrl, holder.ivIcon, options);

            holder.tvTitle.setText(friend.getFullname());

            // The avatar and the name each open the friend's wall, in addition to the list item
            // click set in onCreateView.
            holder.ivIcon.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    enterFriendMur(friend);
                }
            });

            holder.tvTitle.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    enterFriendMur(friend);
                }
            });

            return convertView;

        }

        @Override
        public Filter getFilter()
        {
            // A new Filter is created on every call; it reads originalValues and writes values and
            // the ArrayAdapter list.
            return new Filter()
            {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results)
                {
                    // values takes the filtered rows. clear() and add() then rebuild
                    // ArrayAdapter's backing list, which is friendsList, so the row count and item
                    // clicks follow the filtered rows.
                    values = (ArrayList<FriendsList>) results.values;
                    notifyDataSetChanged();
                    clear();
                    int count = values.size();
                    for (int i = 0; i < count; i++)
                    {

                        add(values.get(i));

                    }
                    notifyDataSetInvalidated();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint)
                {
                    // Matching is a case-insensitive substring test on the full name. For example,
                    // "ma" keeps "Marie Dupont" and "Thomas Petit" but drops "Anna Roux".
                    constraint = constraint.toString().toLowerCase();
                    FilterResults result = new FilterResults();
                    if (constraint != null && constraint.toString().length() > 0)
                    {
                        ArrayList<FriendsList> filteredItems = new ArrayList<FriendsList>();

                        for (int i = 0, l = originalValues.size(); i < l; i++)
                        {
                            FriendsList friend = originalValues.get(i);
                            if (friend.getFullname().toLowerCase().contains(constraint))
                            {
                                filteredItems.add(friend);
                            }

                        }
                        result.count = filteredItems.size();
                        result.values = filteredItems;
                    }
                    else
                    {
                        // An empty query returns the whole originalValues list, restoring every
                        // friend.
                        synchronized (this)
                        {
                            result.values = originalValues;
                            result.count = originalValues.size();
                        }
                    }
                    return result;
                }
            };
        }

        /**
         * Caches a row's avatar and name views between getView calls.
         */
        class ViewHolder
        {
            ImageView ivIcon;
            TextView tvTitle;
        }
    }
}
