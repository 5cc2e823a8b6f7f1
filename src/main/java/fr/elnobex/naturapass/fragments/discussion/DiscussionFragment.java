/*
 * Shows the user's chat inbox as one list with three sections: private discussions, group
 * discussions and hunt discussions. On creation it first loads the list from a cached JSON file in
 * the background, then fetches the live list from the server when a connection is available. Both
 * tasks parse into the shared `data` sections. `buildData` then flattens them into the shared
 * `items` list that the adapter draws. A click dispatches on the row kind to open a chat, a group
 * or hunt screen, or the full list for one section. An optional `discussionID` argument makes one
 * matching conversation open automatically after a load.
 */
package fr.elnobex.naturapass.fragments.discussion;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Conversation;
import fr.elnobex.naturapass.bean.Item;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.PutReadMessageDoInBackground;
import fr.elnobex.naturapass.database.ChatDB;
import fr.elnobex.naturapass.fragments.chasses.ChasseDiscussionFragment;
import fr.elnobex.naturapass.fragments.groups.GroupChatFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionFragment extends BaseDiscussionFragment {
    /**
     * Flat rows in display order: section headers, conversations and "see all" footers. The
     * adapter holds this same list instance, so after `onCreateView` it must only be cleared and
     * refilled, never reassigned, or the adapter would keep drawing the old list.
     */
    private ArrayList<Item> items = new ArrayList<Item>();
    private PullToRefreshListView lsDiscussion;
    /**
     * Avatar loading options built in `onCreateView` and used by every conversation row in
     * `getView`.
     */
    private DisplayImageOptions options;
    private EntryAdapter adapter;
    /**
     * Parsed sections, at most one per conversation kind, in the order messages, groups, hunts.
     * Both loading tasks clear and refill this list before `buildData` flattens it.
     */
    private ArrayList<Parent> data = new ArrayList<DiscussionFragment.Parent>();
    /**
     * Conversation id taken from the `discussionID` argument; 0 means none. It is reset to 0 right
     * after that conversation is opened, so the automatic open happens only once.
     */
    private int conversionID = 0;
    /**
     * The parsed conversation whose id matched `conversionID`, kept so `runPostExecute` can open
     * it once loading is done.
     */
    private Conversation conversation = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.discussion_chat_fragment, container, false);
        btn_discussion = (RelativeLayout) rootView.findViewById(R.id.btn_discussion);
        btn_my_location = (RelativeLayout) rootView.findViewById(R.id.btn_my_location);
        btn_carte = (RelativeLayout) rootView.findViewById(R.id.btn_carte);
        // Each menu-bar button switches to another screen through a method inherited from the base
        // fragment.
        btn_discussion.setOnClickListener(v->showMur());
        btn_my_location.setOnClickListener(v-> showLive());
        btn_carte.setOnClickListener(v-> showMap());
        FloatingActionButton floatingActionButton = (FloatingActionButton) rootView
                .findViewById(R.id.btn_add_new_chat);
        // Starts a new chat by swapping in `AmisChatFragment` and adding the swap to the back
        // stack, so Back returns to this list.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                AmisChatFragment chatFragment = new AmisChatFragment();
                FragmentTransaction transaction = fragmentManager
                        .beginTransaction();
                transaction.replace(R.id.content_frame, chatFragment,
                        "AmisChatFragment");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        //imagebitmap load
        options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2)).showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        lsDiscussion = (PullToRefreshListView) rootView.findViewById(R.id.discussion);
        // Only pulling down from the top triggers a refresh; there is no pull-up paging.
        lsDiscussion.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        lsDiscussion.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.sdf_output_short_time.format(new Date());
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // With no connection the refresh indicator is stopped at once, so the list does
                // not stay stuck in the refreshing state.
                if (InternetConnection.isConnected(mActivity)) {
                    new GetConversationsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    lsDiscussion.onRefreshComplete();
                    showToastNoNetwork();
                }
            }
        });
        lsDiscussion.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parentView, View arg1, int position, long arg3) {
                Logger.d("onItemClick", "onItemClick");
                // The click position is shifted by one before indexing `items`, so the row clicked
                // at position 1 maps to `items.get(0)`. Positions that land outside `items` after
                // the shift are ignored.
                position = position - 1;
                if (position >= 0 && position < items.size()) {
                    FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    Item item = items.get(position);
                    switch (item.getItemType()) {
                        // Type 2 is a `SectionBottomItem` footer. Its stored section type tells
                        // the detail screen which kind of discussions to list in full.
                        case 2:
                            transaction.replace(R.id.content_frame, DiscussionDetailFragment.getInstance(((SectionBottomItem) item).type), "DiscussionDetailFragment");
                            transaction.addToBackStack(null);
                            transaction.commit();
                            break;

                        // Type 1 is a `Conversation`. Its `type` was set from its section by
                        // `buildData`, and that value picks which screen opens.
                        case 1:
                            Conversation con = (Conversation) item;
                            Bundle bunlde = new Bundle();
                            switch (con.type) {
                                // A private discussion opens in `ChatFragment` through
                                // `openConversation`, which also marks it read on the server when
                                // needed.
                                case TYPE_DISCUSSIONS:
                                    openConversation((Conversation) item);
                                    break;

                                // A group discussion passes the group id, the parcelable group and
                                // an admin flag to `GroupChatFragment`. The flag is true only when
                                // the subscriber access equals `MesGroupItem.ADMIN_ACCESS`.
                                case TYPE_DISCUSSIONS_GROUP:
                                    bunlde.putInt("groupID", con.groupItem.getGroupID());
                                    bunlde.putString("from", "DiscussionFragment");
                                    bunlde.putParcelable("groupObject", con.groupItem);

                                    if (con.groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) {
                                        bunlde.putBoolean("isAdmin", true);
                                    } else {
                                        bunlde.putBoolean("isAdmin", false);
                                    }

                                    GroupChatFragment groupChatFragment = new GroupChatFragment();
                                    groupChatFragment.setArguments(bunlde);
                                    transaction.replace(R.id.content_frame, groupChatFragment, "GroupChatFragment");
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                    setToolbarColorTitle(R.color.group_actionbar, R.string.group);
                                    break;

                                // A hunt discussion passes the lounge id, an admin flag and the
                                // inherited `TotalMyChasse` value to `ChasseDiscussionFragment`.
                                case TYPE_DISCUSSIONS_HUNT:

                                    bunlde.putInt("chasseID", con.mesLounges.getLoungeId());
                                    bunlde.putString("from", "DiscussionFragment");

                                    if (con.mesLounges.getSubscriberAccess() == 3) {
                                        bunlde.putBoolean("isAdmin", true);
                                    } else {
                                        bunlde.putBoolean("isAdmin", false);
                                    }
                                    bunlde.putInt("TotalMyChasse", TotalMyChasse);
                                    ChasseDiscussionFragment chasseDiscussionFragment = new ChasseDiscussionFragment();
                                    chasseDiscussionFragment.setArguments(bunlde);
                                    transaction.replace(R.id.content_frame, chasseDiscussionFragment, "ChasseDiscussionFragment");
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                    setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);
                                    break;
                            }
                            break;
                    }
                }
            }
        });

        // The list and adapter are created together so the adapter wraps the same `items` instance
        // that both loading tasks later refill.
        items = new ArrayList<>();
        adapter = new EntryAdapter(mActivity, items);
        lsDiscussion.setAdapter(adapter);
        setupMenuBar(rootView, 1);
        if (getArguments() != null) {
            // A positive `discussionID` argument asks for that conversation to be opened
            // automatically once the list has loaded.
            conversionID = getArguments().getInt("discussionID", 0);
        }
        // The cached list is read first. Its `runPostExecute` then starts the network fetch, so
        // the two tasks run one after the other rather than in parallel.
        new GetConversationsInLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // This timed analytics event stays open until `onDestroyView` ends it.
        FlurryAgent.logEvent(DiscussionFragment.class.getName(), true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The "updated" flag forces a network reload and the "refresh" flag only redraws rows.
        // Each flag is removed before it is acted on, so it fires once. Because of the else-if,
        // when both are set only the reload runs, and the refresh flag waits for the next resume.
        if (PreferenceUtils.getBoolean("conversion_updated", false, mActivity)) {
            PreferenceUtils.remove("conversion_updated", mActivity);
            if (InternetConnection.isConnected(mActivity)) {
                new GetConversationsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (PreferenceUtils.getBoolean("conversion_refresh", false, mActivity)) {
            PreferenceUtils.remove("conversion_refresh", mActivity);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        mActivity.getSupportActionBar().show();
        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(NPConstants.FROM_CHAT);
        setToolbarColorTitle(R.color.discussion_actionbar, R.string.discussion);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FlurryAgent.endTimedEvent(DiscussionFragment.class.getName());
    }

    /**
     * Flattens the sections into rows, wrapping each section's conversations with a header before
     * and a footer after. It also counts unread conversations to sync the notification badge.
     * Example: a discussions section with two conversations (one unread) and a groups section with
     * one read conversation gives header, conv, conv, footer, header, conv, footer, with a count
     * of 1.
     */
    public ArrayList<Item> buildData(ArrayList<Parent> data) {
        ArrayList<Item> result = new ArrayList<>();
        int count = 0;
        for (Parent parent : data) {
            SectionBottomItem bottom = null;
            // Any section id other than the three known ones gets no header and no footer, though
            // its conversations are still added.
            switch (parent.id) {
                case TYPE_DISCUSSIONS:
                    result.add(new SectionItem(mActivity.getString(R.string.chat_title_discussions)));
                    bottom = new SectionBottomItem(TYPE_DISCUSSIONS, mActivity.getString(R.string.chat_all_discussion));
                    break;

                case TYPE_DISCUSSIONS_GROUP:
                    result.add(new SectionItem(mActivity.getString(R.string.chat_title_discussions_groups)));
                    bottom = new SectionBottomItem(TYPE_DISCUSSIONS_GROUP, mActivity.getString(R.string.chat_all_discussion_group));
                    break;
                case TYPE_DISCUSSIONS_HUNT:
                    result.add(new SectionItem(mActivity.getString(R.string.chat_title_discussions_chasses)));
                    bottom = new SectionBottomItem(TYPE_DISCUSSIONS_HUNT, mActivity.getString(R.string.chat_all_discussion_hunt));
                    break;
            }
            for (Conversation model : parent.items) {
                // Stamps each conversation with its section id; the click handler relies on this
                // to choose the screen to open.
                model.type = parent.id;
                if (!model.isRead) count++;
                result.add(model);
            }
            if (bottom != null) {
                result.add(bottom);
            }
        }
        // The badge is pushed only when the unread count differs from the stored
        // `DISCUSSION_NOTIFY_COUNT`. Conversations loaded from the cache are all marked read, so a
        // cached load reports a count of 0.
        if (PreferenceUtils.getInt("DISCUSSION_NOTIFY_COUNT", 0, mActivity) != count) {
            mActivity.updateNotificationsConversion(count);
        }
        return result;
    }

    /**
     * The chat screen opens at once. The read receipt is sent in parallel only for an unread
     * conversation when online. `isRead` and the badge change only after the server reports
     * success, so offline or on failure the row stays unread.
     */
    private void openConversation(final Conversation con) {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (!con.isRead && ConnectivityUtils.isConnected(mActivity)) {
            new PutReadMessageDoInBackground(con, mActivity, new PutReadMessageDoInBackground.PutReadMessageListener() {
                @Override
                public void finish(int badgCount, boolean isSuccess) {
                    if (isSuccess) {
                        mActivity.updateNotificationsConversion(badgCount);
                        con.isRead = true;
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        transaction.replace(R.id.content_frame, ChatFragment.getInstance(null, con), "ChatFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Header row shown above each section; `getItemType` returns 0.
     */
    class SectionItem implements Item {
        public String title;

        public SectionItem(String title) {
            this.title = title;
        }

        @Override
        public int getItemType() {
            return 0;
        }
    }

    /**
     * Footer row at the end of each section. `getItemType` returns 2, and `type` carries the
     * section id to the detail screen.
     */
    class SectionBottomItem implements Item {
        public String title;
        public int type;

        public SectionBottomItem(int type, String title) {
            this.title = title;
            this.type = type;
        }

        @Override
        public int getItemType() {
            return 2;
        }
    }

    /**
     * Draws the three row kinds, each with its own layout and view holder. The `items` list it
     * holds is the fragment's own list, so refilling that list and calling `notifyDataSetChanged`
     * is enough to redraw.
     */
    public class EntryAdapter extends ArrayAdapter<Item> {
        private ArrayList<Item> items;
        private LayoutInflater inflater;

        public EntryAdapter(Context context, ArrayList<Item> items) {
            super(context, 0, items);
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            Item item = items.get(position);

            if (item != null) {
                switch (item.getItemType()) {
                    case 0:
                        SectionItem sectionItem = (SectionItem) item;
                        HeaderViewHolder headerView;
                        // A recycled view is reused only when its tag is a holder of the same row
                        // kind. A view tagged for a conversation or a footer is replaced by a
                        // freshly inflated header.
                        if (v == null || (v.getTag() instanceof ItemViewHolder) || (v.getTag() instanceof BottomViewHolder)) {
                            headerView = new HeaderViewHolder();
                            v = inflater.inflate(R.layout.discussion_list_header2, null);
                            headerView.tvTitle = (TextView) v.findViewById(R.id.text);
                            v.setTag(headerView);
                        } else {
                            headerView = (HeaderViewHolder) v.getTag();
                        }
                        headerView.tvTitle.setText(sectionItem.title);
                        headerView.tvTitle.setTypeface(helevita_bold);
                        break;
                    case 2:
                        SectionBottomItem sectionBottomItem = (SectionBottomItem) item;
                        BottomViewHolder bottomHolder;
                        if (v == null || (v.getTag() instanceof ItemViewHolder) || (v.getTag() instanceof HeaderViewHolder)) {
                            bottomHolder = new BottomViewHolder();
                            v = inflater.inflate(R.layout.discussion_all_button, null);
                            bottomHolder.tvTitle = (TextView) v.findViewById(R.id.title);
                            v.setTag(bottomHolder);
                        } else {
                            bottomHolder = (BottomViewHolder) v.getTag();
                        }
                        bottomHolder.tvTitle.setText(sectionBottomItem.title);
                        break;

                    case 1:
                        final Conversation con = (Conversation) item;
                        ItemViewHolder holder;
                        // Same reuse rule for conversation rows: a view tagged for a header or a
                        // footer is not reused, and a new row is inflated.
                        if (v == null || (v.getTag() instanceof HeaderViewHolder) || (v.getTag() instanceof BottomViewHolder)) {
                            holder = new ItemViewHolder();
                            v = inflater.inflate(R.layout.discussion_list_item, parent, false);
                            holder.title = (TextView) v.findViewById(R.id.title);
                            holder.subtitle = (TextView) v.findViewById(R.id.sub_content);
                            holder.time = (TextView) v.findViewById(R.id.time);
                            holder.avatar = (ImageView) v.findViewById(R.id.icon);
                            v.setTag(holder);
                        } else {
                            holder = (ItemViewHolder) v.getTag();
                        }

                        // Unread conversations get the highlighted background, and read ones a
                        // plain white background. Both branches set the background, so a recycled
                        // view never keeps the previous row's look.
                        if (!con.isRead) {
                            v.setBackgroundResource(R.drawable.discussion_bg_selected);
                        } else {
                            v.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
                        }
                        holder.title.setTypeface(helevita_regular);
                        holder.subtitle.setTypeface(helevita_regular);
                        holder.time.setTypeface(helevita_regular);

                        holder.subtitle.setText(CommonMethods.unescapeText(con.lastMessage));
                        String timeStamp = con.updatedTime;
                        // The literal string "null" is treated like an empty timestamp. The time
                        // text is hidden in that case and when the value fails to parse.
                        if (!TextUtils.isEmpty(timeStamp) && !timeStamp.equals("null")) {
                            Date date = null;
                            try {
                                date = DateUtils.sdf_input.parse(timeStamp);
                                String output = DateUtils.sdf_output.format(date);
                                holder.time.setText(output);
                            } catch (ParseException e) {
                                Logger.e(getClass().getName(), "", e);
                                holder.time.setVisibility(View.GONE);
                            }
                        } else {
                            holder.time.setVisibility(View.GONE);
                        }

                        String userPrictureUrl = con.lastUserImage;

                        // A non-empty conversation name wins. Otherwise the title comes from the
                        // participants and who sent the last message.
                        if (!TextUtils.isEmpty(con.name)) {
                            holder.title.setText(con.name);
                        } else {
                            String name = con.getAllParticipants();
                            // When the current user sent the last message, or there is a single
                            // participant, the avatar becomes the profile picture from
                            // `getUserProfile(-1)` instead of the last sender's picture. Otherwise
                            // the title names the last sender plus the others. Example: three
                            // participants gives l = 2, so `chat_some_members` is filled with the
                            // sender's first name and "2". Two participants gives l = 1 and
                            // `chat_one_member`.
                            if (PreferenceManager.getUserId(mActivity).equals(String.valueOf(con.lastOwnerId)) || con.participants.size() == 1) {
                                // User is last sender
                                // Show Receiver user picture
                                userPrictureUrl = con.getUserProfile(-1);
                            } else {
                                int l = con.participants.size() - 1;
                                if (l > 1) {
                                    name = mActivity.getString(R.string.chat_some_members, con.lastOwnerFirstName, (l) + "");
                                } else {
                                    name = mActivity.getString(R.string.chat_one_member, con.lastOwnerFirstName);
                                }
                            }
                            holder.title.setText(name);
                        }

                        // The stored picture value is a path appended to the web service's base
                        // image URL.
                        imageLoader.displayImage(BaseWebService.getBaseImageUrl() + userPrictureUrl, holder.avatar, options);

                        break;
                }
            }
            return v;
        }

        class ItemViewHolder {
            TextView title, subtitle, time;
            ImageView avatar;
        }

        class HeaderViewHolder {
            TextView tvTitle;
        }

        class BottomViewHolder {
            TextView tvTitle;
        }
    }

    /**
     * One section of the list: `id` is one of the three discussion type constants, and `items`
     * holds its conversations already sorted.
     */
    class Parent {
        public int id;
        public ArrayList<Conversation> items = new ArrayList<Conversation>();
    }

    /**
     * Orders conversations newest first by parsing `updatedTime` with an ISO-like pattern and
     * comparing the second date to the first. A conversation updated later therefore sorts before
     * one updated earlier.
     */
    public static class ConversationComparator implements Comparator<Conversation> {
        @Override
        public int compare(Conversation arg0, Conversation arg1) {
            try {
                final String d0 = arg0.updatedTime;
                final String d1 = arg1.updatedTime;
                // A new formatter is built on every call, so no `SimpleDateFormat` instance is
                // shared between the two loading tasks, which sort on background threads.
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
                final Date date0 = sdf.parse(d0);
                final Date date1 = sdf.parse(d1);
                return date1.compareTo(date0);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * Fetches the live conversation list. On success it replaces `data` and rewrites the cache
     * file. On 401 it re-authenticates and, if that succeeds, repeats the request. On 503 it
     * closes the activity in favour of the maintenance screen. The UI list is rebuilt in
     * `onPostExecute`.
     */
    private class GetConversationsDoInBackround extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private Intent intent;
        private ChatDB db;
        private ArrayList<Conversation> tmp;
        private WebResponse loginResponse;

        @Override
        protected void onPreExecute() {
            tmp = new ArrayList<>();
            response = new WebResponse();
            // The response starts as a 400 placeholder, which no case in the switch handles, so a
            // request that throws before assigning a real response changes nothing.
            response.code = 400;
            db = ChatDB.getInstance();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Views are touched only while the fragment is still attached; a task that finishes
            // after the user has left does nothing visible.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                // Asks for the first five private, five group and five hunt conversations, each
                // with offset 0.
                response = BaseWebService.getInstance().get("v2/user/allconversations?limit=5&offset=0&limit_hunt=5&offset_hunt=0&limit_group=5&offset_group=0");
                switch (response.code) {
                    case 200:
                        // Parsing happens before the cache write, and a parse exception skips the
                        // write. The cache file therefore only ever receives content that parsed.
                        if (!TextUtils.isEmpty(response.content)) {
                            parserData();
                            writeJsonfile("conversation_list_cache_file.json", response.content);
                        }
                        break;
                    case 401:
                        // Without a saved login, the session is cleared and the user is
                        // disconnected on the UI thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();

                                }
                            });
                        } else {

                            String reqUrl;
                            // With a saved login, the request logs in again through either the
                            // Facebook id or the stored email and password. The email and password
                            // are URL-encoded as UTF-8 because they go into the query string.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                reqUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(reqUrl);
                            } else {
                                reqUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(reqUrl);
                            }

                            switch (loginResponse.code) {
                                case 503:

                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);

                                    break;

                                // A successful re-login stores the returned profile and then
                                // repeats the whole fetch in this same background call.
                                case 200:

                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        getWebserviceDetails();
                                    }

                                    break;
                                // A login rejected with 401, 403 or 404 is handled like a missing
                                // saved login: the session is cleared and the user disconnected.
                                case 401:
                                case 403:
                                case 404:

                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            mActivity.deConnect();

                                        }
                                    });

                                    break;
                                default:
                                    showToast(loginResponse.content);
                                    break;
                            }
                        }

                        break;
                    case 503:

                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                        break;
                    case 1000:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        /**
         * Rebuilds `data` from the server JSON. Each of the keys "messages", "messagesGroup" and
         * "messagesHunt" becomes a section only when present with at least one entry. `tmp` is
         * cleared before each key so entries never leak between sections.
         */
        private void parserData() throws JSONException {
            data.clear();
            JSONObject obj = new JSONObject(response.content);
            if (obj.has("messages")) {
                tmp.clear();
                final JSONArray array = obj.getJSONArray("messages");
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject conversations = array.getJSONObject(i);
                    tmp.add(DataParseUtils.parserDiscussion(conversations));
                }
                // Sections are sorted newest first before being wrapped, so each section's rows
                // appear in that order.
                if (tmp.size() > 0) {
                    // Sort Conversation
                    Collections.sort(tmp, new ConversationComparator());

                    Parent parent = new Parent();
                    parent.id = TYPE_DISCUSSIONS;
                    parent.items.addAll(tmp);
                    for (int i = 0; i < parent.items.size(); i++) {
                        Conversation c = parent.items.get(i);
                        // A positive `conversionID` selects that conversation for automatic
                        // opening. After the cached pass has opened it, `conversionID` is 0, so
                        // the else branch matches the fresh copy by id and marks it read. The list
                        // then does not flag a conversation the user has just opened.
                        if (conversionID > 0 && c.id == conversionID) {
                            conversation = c;
                        } else if (conversation != null && conversation.id == c.id) {
                            c.isRead = true;
                        }
                    }
                    for (Conversation con : tmp) {
                        // Each private conversation is recorded in the chat database with the
                        // current user id. A one-to-one chat stores its single participant's id
                        // parsed as an integer, and any other chat stores -1. A non-numeric
                        // participant id throws, and that conversation is skipped.
                        if (con.participants != null && con.participants.size() == 1) {
                            try {
                                db.add(con.id, Integer.parseInt(con.participants.get(0).getId()), PreferenceManager.getIntegerUserId(mActivity), "");

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            db.add(con.id, -1, PreferenceManager.getIntegerUserId(mActivity), "");
                        }
                    }
                    data.add(parent);
                }
            }

            if (obj.has("messagesGroup")) {
                tmp.clear();
                final JSONArray array = obj.getJSONArray("messagesGroup");
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject groups = array.getJSONObject(i);
                    tmp.add(DataParseUtils.parserDiscussion(groups));
                }
                if (tmp.size() > 0) {
                    // Sort Conversation
                    Collections.sort(tmp, new ConversationComparator());
                    Parent parent = new Parent();
                    parent.id = TYPE_DISCUSSIONS_GROUP;
                    parent.items.addAll(tmp);
                    data.add(parent);
                }
            }

            if (obj.has("messagesHunt")) {
                tmp.clear();
                final JSONArray array = obj.getJSONArray("messagesHunt");
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject hunts = array.getJSONObject(i);
                    tmp.add(DataParseUtils.parserDiscussion(hunts));
                }
                if (tmp.size() > 0) {
                    // Sort Conversation
                    Collections.sort(tmp, new ConversationComparator());
                    Parent parent = new Parent();
                    parent.id = TYPE_DISCUSSIONS_HUNT;
                    parent.items.addAll(tmp);
                    data.add(parent);
                }
            }
        }

        /**
         * Always clears and rebuilds `items`, even when `data` is empty. If the request failed,
         * `data` still holds the cached sections and those are redrawn. It then opens the
         * requested conversation if the cached pass had not already done so.
         */
        public void runPostExecute() {
            try {
                lsDiscussion.onRefreshComplete();
                items.clear();
                if (data != null && data.size() > 0) {
                    items.addAll(buildData(data));
                }

                adapter.notifyDataSetChanged();

                if (conversation != null && conversionID > 0) {
                    conversionID = 0;
                    openConversation(conversation);
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    /**
     * Loads the list saved by the network task's last success, so something shows before the
     * server answers. Every cached conversation is marked read. When done it starts the network
     * fetch if online.
     */
    private class GetConversationsInLocal extends AsyncTask<Void, Void, Void> {
        private ArrayList<Conversation> tmp;

        @Override
        protected void onPreExecute() {
            tmp = new ArrayList<>();
            // The progress dialog stays up across both tasks. It is hidden here only when the
            // cache produced rows, or when offline; otherwise the network task hides it when it
            // finishes.
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // A missing or empty cache file leaves `data` unchanged and skips parsing.
                String result = loadJsonFile("conversation_list_cache_file.json");
                if (!TextUtils.isEmpty(result)) {
                    parserData(result);
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
            }
        }

        /**
         * Same section building as the network parser, except that every conversation is forced to
         * read and nothing is written to the chat database. Only the conversation matching
         * `conversionID` is remembered.
         */
        private void parserData(String content) throws JSONException {
            data.clear();
            JSONObject obj = new JSONObject(content);
            if (obj.has("messages")) {
                tmp.clear();
                final JSONArray array = obj.getJSONArray("messages");
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject conversations = array.getJSONObject(i);
                    Conversation con = DataParseUtils.parserDiscussion(conversations);
                    con.isRead = true;
                    tmp.add(con);
                }
                if (tmp.size() > 0) {
                    // Sort Conversation
                    Collections.sort(tmp, new ConversationComparator());

                    Parent parent = new Parent();
                    parent.id = TYPE_DISCUSSIONS;
                    parent.items.addAll(tmp);
                    for (int i = 0; i < parent.items.size(); i++) {
                        Conversation c = parent.items.get(i);
                        if (conversionID > 0 && c.id == conversionID) {
                            conversation = c;
                        }
                    }
                    data.add(parent);
                }
            }

            if (obj.has("messagesGroup")) {
                tmp.clear();
                final JSONArray array = obj.getJSONArray("messagesGroup");
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject groups = array.getJSONObject(i);
                    Conversation con = DataParseUtils.parserDiscussion(groups);
                    con.isRead = true;
                    tmp.add(con);
                }
                if (tmp.size() > 0) {
                    // Sort Conversation
                    Collections.sort(tmp, new ConversationComparator());
                    Parent parent = new Parent();
                    parent.id = TYPE_DISCUSSIONS_GROUP;
                    parent.items.addAll(tmp);
                    data.add(parent);
                }
            }

            if (obj.has("messagesHunt")) {
                tmp.clear();
                final JSONArray array = obj.getJSONArray("messagesHunt");
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject hunts = array.getJSONObject(i);
                    Conversation con = DataParseUtils.parserDiscussion(hunts);
                    con.isRead = true;
                    tmp.add(con);
                }
                if (tmp.size() > 0) {
                    // Sort Conversation
                    Collections.sort(tmp, new ConversationComparator());
                    Parent parent = new Parent();
                    parent.id = TYPE_DISCUSSIONS_HUNT;
                    parent.items.addAll(tmp);
                    data.add(parent);
                }
            }
        }

        public void runPostExecute() {
            try {
                // The list is replaced only when the cache produced sections, so an empty cache
                // never wipes rows already shown.
                if (data != null && data.size() > 0) {
                    items.clear();
                    items.addAll(buildData(data));
                    adapter.notifyDataSetChanged();
                    showProgressDialog(false);
                }

                // Opening here resets `conversionID` to 0, which stops the network pass from
                // opening the same conversation a second time.
                if (conversation != null && conversionID > 0) {
                    conversionID = 0;
                    openConversation(conversation);
                }

                // The network fetch is chained here, after the cached rows are shown, so its
                // result always replaces the cached one.
                if (ConnectivityUtils.isConnected(mActivity)) {
                    new GetConversationsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showProgressDialog(false);
                    showToastNoNetwork();
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }
}
