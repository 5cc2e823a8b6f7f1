/*
 * Lists a group's subscribers with their access label and avatar, and lets an admin answer join
 * requests in place. onCreateView resolves the group from its arguments, then
 * GetMembersDoInBackground fills membersList, the one list MembersAdapter draws. A tap on a row's
 * valider or refuser button runs AnswerRequestDoInBackground. That task changes the member in the
 * list and the group's counts, then redraws.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import java.io.IOException;

/**
 * The members of a group ("groupID", "groupObject", "isAdmin") with their access; an admin
 * accepts or refuses those who asked to join (access 1), as the group's pending requests.
 */
public class GroupMembersManagement extends BaseFragment {
    private final String TAG = GroupMembersManagement.class.getName();

    /**
     * Shared by the adapter and both tasks, and only changed on the main thread, in onPostExecute.
     */
    private final ArrayList<TousLesMembers> membersList = new ArrayList<>();
    private MembersAdapter adapter;
    private TextView no_data_tv;
    private boolean isAdmin = false;
    private DisplayImageOptions avatarOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.group_members_management_layout, container, false);
        TextView title = (TextView) rootView.findViewById(R.id.etape_title_tv);
        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);
        ListView listView = (ListView) rootView.findViewById(R.id.friends_listview);
        adapter = new MembersAdapter();
        listView.setAdapter(adapter);
        // The bottom button only leaves the screen, since each answer is already sent on its own.
        rootView.findViewById(R.id.btn_suivant).setOnClickListener(v -> onBackPress());
        // Round avatars, with the circle shown while loading, for empty URIs and on failure;
        // RGB_565 takes two bytes per pixel instead of four, and images are cached in memory and
        // on disk.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).displayer(new RoundedBitmapDisplayer(90)).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Without arguments, nothing is loaded.
        if (getArguments() != null) {
            // This is only a first value: a groupObject, once read, overrides it with the user's
            // subscriber access.
            isAdmin = getArguments().getBoolean("isAdmin");
            parseArguments(1, new GetObjectListener() {
                @Override
                public void onCompleted(String json) {
                    // The members are asked for only after this point, because groupID comes from
                    // the group read here.
                    if (json != null)
                        parseObject(1, json);
                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();
                        isAdmin = groupObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS;
                    }
                    if (InternetConnection.isConnected(mActivity))
                        new GetMembersDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        showToastNoNetwork();
                }

                @Override
                public void onFailed(String error) {
                    showToast(error);
                }
            });
        }
        setupViews(rootView, true);
        title.setTypeface(helevita_bold);
        return rootView;
    }

    private class GetMembersDoInBackground extends AsyncTask<Void, Void, WebResponse> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected WebResponse doInBackground(Void... params) {
            try {
                // GET groupes_url/{groupID}/subscribers_url; an IOException yields an empty
                // response.
                return BaseWebService.getInstance().get(getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.subscribers_url));
            } catch (IOException e) {
                return new WebResponse();
            }
        }

        @Override
        protected void onPostExecute(WebResponse response) {
            if (!isAdded())
                return;
            showProgressDialog(false);
            // Cleared before parsing, so an error leaves an empty list and no_data_tv rather than
            // stale rows.
            membersList.clear();
            try {
                if (response.code == HttpURLConnection.HTTP_OK) {
                    JSONArray subscribers = new JSONObject(response.content).getJSONArray("subscribers");
                    for (int i = 0; i < subscribers.length(); i++) {
                        TousLesMembers member = DataParseUtils.parseTousLesGroupMember(subscribers.getJSONObject(i));
                        // Subscribers the parser rejects are skipped, and members parsed before an
                        // exception stay in the list.
                        if (member != null)
                            membersList.add(member);
                    }
                } else {
                    showToast(response.content);
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
            // Runs whatever the outcome, so the empty label always matches the list.
            no_data_tv.setVisibility(membersList.isEmpty() ? View.VISIBLE : View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Accepts (PUT .../users/{user}/join) or refuses (DELETE groups/{user}/joins/{group}) a
     * request; the group's pending count follows.
     */
    private class AnswerRequestDoInBackground extends AsyncTask<Void, Void, WebResponse> {
        private final TousLesMembers member;
        private final boolean accept;

        /**
         * member is the list's own object, so the changes made in onPostExecute show in its row.
         */
        AnswerRequestDoInBackground(TousLesMembers member, boolean accept) {
            this.member = member;
            this.accept = accept;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected WebResponse doInBackground(Void... params) {
            if (accept)
                return BaseWebService.getInstance().put(getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.users_url)
                        + "/" + member.getUserId() + "/" + getString(R.string.join_url_1), null);
            return BaseWebService.getInstance().delete(getString(R.string.groupes_url) + "/" + member.getUserId() + "/"
                    + getString(R.string.joins_url_1) + "/" + groupID);
        }

        @Override
        protected void onPostExecute(WebResponse response) {
            if (!isAdded())
                return;
            showProgressDialog(false);
            // On failure, the server's content is shown and nothing changes locally.
            if (response.code != HttpURLConnection.HTTP_OK) {
                showToast(response.content);
                return;
            }
            // An accepted member turns to access 2, which hides the row's buttons on redraw; a
            // refused member leaves the list.
            if (accept)
                member.setAccess(2);
            else
                membersList.remove(member);
            if (groupObject != null) {
                // Example: nbPending 3 becomes 2, and on accept 10 subscribers become 11; a
                // pending count already at 0 stays at 0.
                groupObject.setNbPending(Math.max(0, groupObject.getNbPending() - 1));
                if (accept)
                    groupObject.setNbSubscribers(groupObject.getNbSubscribers() + 1);
            }
            // Raises the update-group-info flag, as the edit steps do after changing a group.
            PreferenceManager.setUpdateGroupInfo(true, mActivity);
            adapter.notifyDataSetChanged();
        }
    }

    private class MembersAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return membersList.size();
        }

        @Override
        public Object getItem(int position) {
            return membersList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, so the three unused views are hidden and fonts are set only when a
            // row is first inflated; a reused row keeps them.
            if (convertView == null) {
                convertView = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.invite_group_listitem, parent, false);
                convertView.findViewById(R.id.tv_group_title).setVisibility(View.GONE);
                convertView.findViewById(R.id.share_tv).setVisibility(View.GONE);
                convertView.findViewById(R.id.members_tv).setVisibility(View.GONE);
                overrideFonts(convertView);
            }
            final TousLesMembers member = membersList.get(position);
            TextView name = (TextView) convertView.findViewById(R.id.user_name_tv);
            TextView status = (TextView) convertView.findViewById(R.id.desc_tv);
            name.setTypeface(helevita_bold);
            name.setText(member.getUserFullName());
            String[] access = getResources().getStringArray(R.array.group_member_access);
            // The label is group_member_access[access]. For example, access 1 shows the array's
            // second entry, and an access outside the array shows nothing.
            status.setText(member.getAccess() >= 0 && member.getAccess() < access.length ? access[member.getAccess()] : "");
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + member.getUserPhoto(), (ImageView) convertView.findViewById(R.id.profile_image), avatarOptions);

            // Only an admin sees the buttons, and only on members whose access is 1.
            boolean pending = isAdmin && member.getAccess() == 1;
            View valider = convertView.findViewById(R.id.rl_valider);
            View refuser = convertView.findViewById(R.id.rl_refuser);
            valider.setVisibility(pending ? View.VISIBLE : View.GONE);
            refuser.setVisibility(pending ? View.VISIBLE : View.GONE);
            // Listeners are set on every call, since a reused row may have shown another member.
            valider.setOnClickListener(v -> answer(member, true));
            refuser.setOnClickListener(v -> answer(member, false));
            return convertView;
        }
    }

    private void answer(TousLesMembers member, boolean accept) {
        // With no connection there is a toast, and the request stays pending.
        if (InternetConnection.isConnected(mActivity))
            new AnswerRequestDoInBackground(member, accept).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            showToastNoNetwork();
    }
}
