/*
 * Shows the user's groups in a pull-to-refresh list so members can be picked from them, and
 * returns the picks through a listener. Groups arrive from the web service ten at a time and are
 * appended to groupList, which backs the adapter. Tapping a group row expands it, loading its
 * subscribers once. Subscribers whose ids appear in the SearchResult list start out selected.
 * Member rows are added to the expanded group one by one, and each can be toggled alone or through
 * a group-wide "select all". The bottom button gathers every selected member from all loaded
 * groups, passes them to the listener and closes the dialog.
 */
package fr.elnobex.naturapass.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.SearchResult;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase.Mode;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog that holds the paging state, the expanded-row index and the selection flags that its
 * inner tasks and adapter read and change.
 */
public class GroupMemberDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Receives the members chosen when the bottom button is pressed, just before the dialog
     * dismisses.
     */
    public interface GroupMemberListener {
        void onSelect(ArrayList<TousLesMembers> groupMembers);
    }

    private LinearLayout llRoot;
    private TextView tvTitle, annuler_bottom_tv;
    private RelativeLayout annuler_layout;
    private ProgressBar progressBar;
    private ListView tousGroupes_listView;
    private PullToRefreshListView pull_to_refresh_groupes_lv;
    private MesGroupesAdapter mesGroupeAdapter;
    private DisplayImageOptions options, optionsProfile;
    private Context context;
    /**
     * Every group parsed from the server, hidden ones included; its size is used as the offset of
     * the next page request.
     */
    private ArrayList<MesGroupItem> realGroupList = new ArrayList<MesGroupItem>();
    /**
     * Groups the adapter displays; the group task fills it in showDetails on the UI thread.
     */
    private ArrayList<MesGroupItem> groupList = new ArrayList<MesGroupItem>();
    /**
     * Holds only the most recent page of visible groups, because it is cleared before each load;
     * filter also copies it back into groupList.
     */
    private ArrayList<MesGroupItem> tempGroupsList = new ArrayList<MesGroupItem>();
    /**
     * Collects the selected members when the bottom button is pressed, and is rebuilt from scratch
     * on each press.
     */
    private ArrayList<TousLesMembers> groupMembersList = new ArrayList<TousLesMembers>();

    /**
     * Index in groupList of the single expanded row, or -1 when no row is expanded.
     */
    private int selectedPosition = -1, countHideGroup = 0;

    private GroupMemberListener listener;
    private int from;
    /**
     * Earlier picks; a fetched subscriber whose user id matches a result id starts out selected.
     */
    private ArrayList<SearchResult> results;

    public GroupMemberDialog(Context context, int from, ArrayList<SearchResult> results, GroupMemberListener listener) {
        super(context);
        this.context = context;
        this.from = from;
        this.listener = listener;
        this.results = results;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature is requested before setContentView, because Android throws if a
        // window feature is requested after content has been added.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_member_dialog);

        llRoot = (LinearLayout) findViewById(R.id.root);
        tvTitle = (TextView) findViewById(R.id.title_dialog);
        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
        annuler_bottom_tv = (TextView) findViewById(R.id.annuler_bottom_tv);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        pull_to_refresh_groupes_lv = (PullToRefreshListView) findViewById(R.id.tousListView);

        // The adapter goes on the inner ListView wrapped by the pull-to-refresh view, not on the
        // wrapper itself.
        tousGroupes_listView = pull_to_refresh_groupes_lv.getRefreshableView();
        mesGroupeAdapter = new MesGroupesAdapter(mContext);
        tousGroupes_listView.setAdapter(mesGroupeAdapter);

        annuler_layout.setOnClickListener(this);
        // Pulling from the bottom only loads the next page (isFirstLoad false), so results are
        // appended rather than replacing the list.
        pull_to_refresh_groupes_lv.setMode(Mode.PULL_FROM_END);
        // Set a listener to be invoked when the list should be refreshed.
        pull_to_refresh_groupes_lv.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!InternetConnection.isConnected(mContext))
                    GroupMemberDialog.this.showToastNoNetwork();
                else {
                    // Both preference flags are cleared before each further page is fetched.
                    PreferenceManager.setParticipated(false, mContext);
                    PreferenceManager.setLoungeCreated(false, mContext);

                    new GetTousGroupesAsyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
                }
            }
        });

        // Group pictures are shown as rounded bitmaps with the empty-circle placeholder; RGB_565
        // uses two bytes per pixel instead of four, which halves the memory of each cached bitmap.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_circle_placeholder).showImageForEmptyUri(R.drawable.empty_circle_placeholder).showImageOnFail(R.drawable.empty_circle_placeholder)
                .cacheInMemory(true).displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        // Member avatars use the same loading settings, but show the avatar_circle drawable when
        // loading, missing or failed.
        optionsProfile = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).displayer(new RoundedBitmapDisplayer(90))
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        tvTitle.setTypeface(helevita_bold);
        annuler_bottom_tv.setTypeface(helevita_bold);

        // The first page is loaded at once; without a connection the dialog shows a toast and
        // closes straight away.
        if (InternetConnection.isConnected(mContext))
            new GetTousGroupesAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
        else {
            showToastNoNetwork();
            dismiss();
        }

        setCanceledOnTouchOutside(false);

        setSizeforDialog(95, 80);
    }

    /**
     * Fetches one page of groups in the background and merges it into groupList on the UI thread;
     * isFirstLoad picks between replacing the list and appending to it.
     */
    public class GetTousGroupesAsyncTask extends AsyncTask<Void, Void, Void> {

        public GetTousGroupesAsyncTask(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
        }

        WebResponse response, loginResponse;
        JSONObject jsonObj, jsonobj;
        ProgressDialog mProgressDialog;
        boolean isFirstLoad;

        @Override
        protected void onPreExecute() {
            // A first load resets realGroupList, so the next request is sent with offset 0.
            if (isFirstLoad) {
                progressBar.setVisibility(View.VISIBLE);
                realGroupList = new ArrayList<MesGroupItem>();
            }
            // The previous batch is discarded so showDetails merges only the groups fetched by
            // this run.
            if (tempGroupsList.size() != 0) {
                tempGroupsList.clear();
            }
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                getWebserviceDetails();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            showDetails();
            progressBar.setVisibility(View.GONE);

        }

        public void getWebserviceDetails() {
            try {
                // Paging example: after a first page of 10 groups, 2 of them hidden,
                // realGroupList.size() is 10, so the next request ends with offset=10 even though
                // only 8 groups are displayed.
                String url = mContext.getString(R.string.groupes_url) + "/" + mContext.getString(R.string.owning_url) + "?limit=10&offset=" + realGroupList.size();

                response = BaseWebService.getInstance().get(url);

                // On any status other than 200, or on a JSON error caught below, tempGroupsList
                // stays empty and showDetails changes nothing on a further load.
                if (response.code == 200) {

                    jsonobj = new JSONObject(response.content);

                    JSONArray jsonArray = jsonobj.getJSONArray("groups");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        MesGroupItem item = DataParseUtils.parseGroupItem(jsonArray.getJSONObject(i));
                        if (item != null) {
                            // The item is counted for paging before the hide test, so hidden
                            // groups still move the offset forward.
                            realGroupList.add(item);
                            // Skip groups owned by the user where the user is the only subscriber
                            if (item.getOwnerId() != PreferenceManager.getIntegerUserId(mContext) || item.getNbSubscribers() != 1) {
                                tempGroupsList.add(item);
                            }

                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }

        }

        /**
         * Runs on the UI thread. A non-empty batch replaces the list on a first load and is
         * appended otherwise. An empty first load clears the list, and an empty further load
         * leaves it unchanged.
         */
        public void showDetails() {
            if (tempGroupsList != null && tempGroupsList.size() > 0) {
                if (isFirstLoad) {
                    if (groupList != null)
                        groupList.clear();
                }
                groupList.addAll(tempGroupsList);
                mesGroupeAdapter.notifyDataSetChanged();
                // Only a first load scrolls back to the top; appended pages keep the current
                // scroll position.
                if (isFirstLoad)
                    tousGroupes_listView.setSelectionAfterHeaderView();
            } else if (isFirstLoad) {
                if (groupList != null)
                    groupList.clear();
                mesGroupeAdapter.notifyDataSetChanged();
            }
            // Always called, so the pull-to-refresh indicator stops even when nothing was added.
            pull_to_refresh_groupes_lv.onRefreshComplete();
        }
    }

    /**
     * Loads the subscribers of one group, leaves out the current user and marks earlier picks as
     * selected. On success it stores the list in the group and redraws the adapter so the expanded
     * row can fill in.
     */
    public class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {

        private JSONObject jsonobj;
        private WebResponse response;

        private ArrayList<TousLesMembers> membersList = new ArrayList<TousLesMembers>();

        private int groupeID;
        private MesGroupItem item;

        public GetMembersDoInBackground(MesGroupItem item) {
            this.groupeID = item.getGroupID();
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            GroupMemberDialog.this.showProgressDialog(true);
            // membersList is a field of this task instance, so each expansion builds its own list
            // before handing it to the group item.
            membersList.clear();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {

                getWebserviceDetails();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showDetails();
            GroupMemberDialog.this.showProgressDialog(false);
        }

        public void getWebserviceDetails() {
            try {
                // Example URL shape: groupes_url + "/" + 42 + "/" + subscribers_url for a group
                // whose id is 42.
                String url = mContext.getString(R.string.groupes_url) + "/" + groupeID + "/" + mContext.getString(R.string.subscribers_url);

                response = BaseWebService.getInstance().get(url);

                if (response.code == 200) {

                    jsonobj = new JSONObject(response.content);

                    JSONArray jsonArray = jsonobj.getJSONArray("subscribers");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        TousLesMembers member = DataParseUtils.parseTousLesGroupMember(jsonArray.getJSONObject(i));

                        // The current user is left out by comparing string user ids, so they never
                        // show up among the members to pick.
                        if (member != null && !member.getUserId().equals(PreferenceManager.getUserId(mContext))) {
                            // Linear scan of the earlier results; it stops at the first id match.
                            if (results != null && results.size() > 0) {
                                for (SearchResult result : results) {
                                    if (member.getUserId().equals(result.id)) {
                                        member.setSelected(true);
                                        break;
                                    }
                                }
                            }
                            membersList.add(member);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }

        }

        /**
         * The adapter is redrawn only on status 200. In that case getView starts
         * GenerateMemberItemTask for the expanded row.
         */
        public void showDetails() {
            try {
                if (response.code == 200) {
                    // successfully got subscribers
                    if (membersList != null && membersList.size() > 0) {
                        // The list is attached only when it is non-empty, so a group with no other
                        // subscribers keeps an empty list and is fetched again on its next tap.
                        item.setMembersList(membersList);
                    }

                    mesGroupeAdapter.notifyDataSetChanged();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Adapter over groupList. Each call to getView inflates a fresh row and ignores convertView,
     * so an expanded row is rebuilt on every notifyDataSetChanged.
     */
    public class MesGroupesAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        public MesGroupesAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            return groupList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the group; callers read groupList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View itemView = inflater.inflate(R.layout.create_chasse_invite_group_listitem_new, null);
            final RelativeLayout top_layout = (RelativeLayout) itemView.findViewById(R.id.top_layout);
            TextView tvTitle = (TextView) itemView.findViewById(R.id.textView1);
            TextView tvDesc = (TextView) itemView.findViewById(R.id.textView2);
            TextView noMemberTv = (TextView) itemView.findViewById(R.id.number_member_tv);
            TextView shareTv = (TextView) itemView.findViewById(R.id.share_tv);
            TextView membresTv = (TextView) itemView.findViewById(R.id.membres_tv);
            TextView rejoinTv = (TextView) itemView.findViewById(R.id.rejoin_tv);
            final ImageView profileImg = (ImageView) itemView.findViewById(R.id.profile_image);
            final RelativeLayout view = (RelativeLayout) itemView.findViewById(R.id.view6);
            final RelativeLayout dynamic_layout = (RelativeLayout) itemView.findViewById(R.id.dynamic_layout);
            final LinearLayout members_dynamicview = (LinearLayout) itemView.findViewById(R.id.members_dynamicview);

            final TextView texts = (TextView) itemView.findViewById(R.id.text_checkall);
            final RelativeLayout selectall_layout = (RelativeLayout) itemView.findViewById(R.id.select_all);
            final ImageView check_box_all = (ImageView) itemView.findViewById(R.id.check_box_all);

            tvTitle.setTypeface(helevita_bold);
            noMemberTv.setTypeface(helevita_italic);
            tvDesc.setTypeface(helevita_regular);
            membresTv.setTypeface(helevita_regular);
            rejoinTv.setTypeface(helevita_bold);
            shareTv.setTypeface(helevita_italic);
            texts.setTypeface(helevita_italic);

            final MesGroupItem groupItem = groupList.get(position);

            String name = groupItem.getGroupName();
            String desc = groupItem.getDesc();
            final String photo = groupItem.getPhoto();

            // Access codes 0, 1 and 2 map to the private, semi-private and public labels; any
            // other value leaves the layout's default text.
            if (groupItem.getAccess() == 0) {
                shareTv.setText(mContext.getString(R.string.mes_private));
            } else if (groupItem.getAccess() == 1) {
                shareTv.setText(mContext.getString(R.string.mes_semi_private));
            } else if (groupItem.getAccess() == 2) {
                shareTv.setText(mContext.getString(R.string.mes_public));
            }

            // The plural label is used only above 1, so 0 and 1 both get the singular label, for
            // example "1 member".
            if (groupItem.getNbSubscribers() > 1) {
                noMemberTv.setText(groupItem.getNbSubscribers() + " " + mContext.getString(R.string.members_plur));
            } else {
                noMemberTv.setText(groupItem.getNbSubscribers() + " " + mContext.getString(R.string.member_single));
            }

            // A name equal to the text "null" is treated as missing, and the layout's default
            // title is kept.
            if (name != null && !name.equals("null") && name.length() > 0) {
                tvTitle.setText(name);
            }

            if (desc != null) {
                tvDesc.setText(desc);
            }

            if (!(photo == null || photo.length() == 0 || photo.equals("null")))
                imageLoader.displayImage(photo, profileImg, options);

            // Member rows are cleared before any GenerateMemberItemTask refills them, so rows from
            // an earlier pass are not repeated.
            members_dynamicview.removeAllViews();

            // Only the row at selectedPosition gets the highlight, the select-all control and the
            // member list; every other row is drawn collapsed.
            if (position == selectedPosition) {

                dynamic_layout.setVisibility(View.VISIBLE);
                view.setVisibility(View.VISIBLE);
                top_layout.setBackgroundColor(ContextCompat.getColor(context, R.color.agenda_group_selected));

                // The select-all icon shows the group's stored flag and not the current selection
                // of its members.
                check_box_all.setBackgroundResource(groupItem.isSelectAll() ? R.drawable.agenda_group_check : R.drawable.agenda_group_uncheck);
                // Select-all flips the group flag and sets every member to the new value, then
                // redraws so each member check box reflects it.
                selectall_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isSelectAll = groupItem.isSelectAll();
                        groupItem.setSelectAll(!isSelectAll);
                        ArrayList<TousLesMembers> membersList = groupItem.getMembersList();
                        for (int i = 0; i < membersList.size(); i++) {
                            membersList.get(i).setSelected(!isSelectAll);
                        }
                        notifyDataSetChanged();
                    }
                });

                // A new task is started each time this row is drawn expanded; it appends the
                // member rows to members_dynamicview as they are published.
                new GenerateMemberItemTask(groupItem, inflater, parent, check_box_all, members_dynamicview).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
            } else {
                view.setVisibility(View.GONE);
                top_layout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
            }

            // Tapping the header collapses an expanded row in place, or marks this row as
            // expanded. The redraw then collapses whichever row was open before, because its
            // position no longer matches.
            top_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Collapsing hides the panel directly and needs no redraw, since
                    // selectedPosition is -1 and no row is expanded any more.
                    if (dynamic_layout.isShown()) {
                        dynamic_layout.setVisibility(View.GONE);
                        selectedPosition = -1;

                        top_layout.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                    } else {
                        selectedPosition = position;

                        ArrayList<TousLesMembers> membersList = groupItem.getMembersList();
                        // Subscribers are fetched only once per group; later expansions reuse the
                        // stored list and just trigger a redraw.
                        if (membersList == null || membersList.size() == 0) {
                            new GetMembersDoInBackground(groupItem).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
                        } else
                            mesGroupeAdapter.notifyDataSetChanged();
                    }
                }
            });

            return itemView;
        }

        /**
         * With empty text, groupList is reset to the latest batch in tempGroupsList; non-empty
         * text only triggers a redraw.
         */
        public void filter(String charText) {

            charText = charText.toLowerCase(Locale.getDefault());
            if (charText.length() == 0) {
                groupList.clear();
                groupList.addAll(tempGroupsList);

            }
            notifyDataSetChanged();
        }
    }

    /**
     * The bottom button does not discard the choices: it returns the current selection to the
     * listener before closing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.annuler_layout:

            if(groupMembersList == null)
                groupMembersList = new ArrayList<>();

            groupMembersList.clear();
            // Groups flagged select-all give every member. Otherwise only the members marked
            // selected are added, in group order and then list order.
            for (MesGroupItem item : groupList) {
                if (item.isSelectAll()) {
                    groupMembersList.addAll(item.getMembersList());
                } else {
                    for (TousLesMembers member : item.getMembersList()) {
                        if (member.isSelected()) {
                            groupMembersList.add(member);
                        }
                    }
                }
            }

            // The listener runs before dismiss, so it receives the list while the dialog is still
            // showing.
            listener.onSelect(groupMembersList);
            dismiss();
            break;
        }
    }

    /**
     * Publishes the members of one group one at a time, with an 80 ms pause between them. Each row
     * is built in onProgressUpdate on the UI thread and appended to the group's expanded panel.
     */
    private class GenerateMemberItemTask extends AsyncTask<Void, TousLesMembers, Void> {
        MesGroupItem groupItem;
        LayoutInflater inflater;
        ViewGroup parent;
        ImageView check_box_all;
        LinearLayout members_dynamicview;

        GenerateMemberItemTask(MesGroupItem groupItem, LayoutInflater inflater, ViewGroup parent, ImageView check_box_all, LinearLayout members_dynamicview) {
            this.groupItem = groupItem;
            this.inflater = inflater;
            this.parent = parent;
            this.check_box_all = check_box_all;
            this.members_dynamicview = members_dynamicview;
        }

        @Override
        protected void onProgressUpdate(TousLesMembers... values) {
            super.onProgressUpdate(values);
            // Each publishProgress call passes exactly one member, so only values[0] is read.
            final TousLesMembers member = values[0];

            View itemView = inflater.inflate(R.layout.chasse_members_invite_list_item_new, parent, false);
            ImageView profilePhoto = (ImageView) itemView.findViewById(R.id.user_profile_image);
            TextView user_profile_name = (TextView) itemView.findViewById(R.id.user_profile_name);
            final ImageView check_box = (ImageView) itemView.findViewById(R.id.check_box);

            user_profile_name.setText(member.getUserFullName());
            user_profile_name.setTypeface(helevita_bold);

            String photo = member.getUserPhoto();
            // An empty photo path skips loading and leaves the layout's default image; a non-empty
            // path is relative and is prefixed with the base image URL.
            if (!TextUtils.isEmpty(photo)) {
                String url = BaseWebService.getBaseImageUrl() + photo;
                imageLoader.displayImage(url, profilePhoto, optionsProfile);
            }

            // The check box shows the member's stored flag, which includes the pre-selection from
            // earlier results.
            check_box.setSelected(member.isSelected());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clearing one member also clears the group's select-all flag and icon, so the
                    // next press on select-all selects everyone again.
                    if (member.isSelected()) {
                        check_box.setSelected(false);
                        member.setSelected(false);
                        if (groupItem.isSelectAll()) {
                            groupItem.setSelectAll(false);
                            check_box_all.setBackgroundResource(R.drawable.agenda_group_uncheck);
                        }
                    } else {
                        check_box.setSelected(true);
                        member.setSelected(true);

                        // Selecting a member checks whether the whole group is now selected. For
                        // example, with 3 members, 2 selected and the third tapped, no unselected
                        // member is found, so select-all turns on.
                        ArrayList<TousLesMembers> membersList = groupItem.getMembersList();
                        boolean isCheckAll = true;
                        for (int i = 0; i < membersList.size(); i++) {
                            if (!membersList.get(i).isSelected()) {
                                isCheckAll = false;
                                break;
                            }
                        }

                        if (isCheckAll) {
                            groupItem.setSelectAll(true);
                            check_box_all.setBackgroundResource(R.drawable.agenda_group_check);
                        }
                    }

                }
            });

            members_dynamicview.addView(itemView);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread and only reads the list; all view work happens in
            // onProgressUpdate.
            ArrayList<TousLesMembers> membersList = groupItem.getMembersList();
            for (int i = 0; i < membersList.size(); i++) {
                publishProgress(membersList.get(i));
                try {
                    // The pause spaces out the row insertions; an interrupt only ends the current
                    // pause, and the loop goes on with the next member.
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

}
