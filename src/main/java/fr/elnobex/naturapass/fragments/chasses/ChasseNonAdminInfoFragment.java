/*
 * Shows a hunt's details and participant list for a member. onCreateView builds the list and its
 * adapter, then takes the hunt from the arguments, parsing the JSON when the listener receives
 * some. Once loungeObject is set, showInfo fills the header and GetMembersDoInBackground loads the
 * subscribers and the people outside the app into membersList. Subclasses hook in through showInfo
 * and onMemberClick. onResume reloads both when the shared refresh flag is set. Every tab of the
 * hunt bar opens its screen through replaceWith with chasseArguments.
 */
package fr.elnobex.naturapass.fragments.chasses;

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
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import java.io.IOException;

/**
 * The info tab of a hunt for a member who does not administer it: what the hunt is, when and where
 * it meets, and who takes part (its members, then the people outside the app), each with their
 * answer and public comment. ChasseMembersManagement shows the same to the admins, with what they
 * act on.
 */
public class ChasseNonAdminInfoFragment extends BaseFragment {

    /**
     * Kept so that showInfo, which can run after onCreateView has returned, can find its views.
     */
    protected View rootView;
    /**
     * Starts from the arguments, then takes the hunt's own access level once the hunt is known.
     */
    protected boolean isAdmin = false;
    /**
     * The backing list of MembersAdapter; only onPostExecute changes it.
     */
    protected final ArrayList<TousLesMembers> membersList = new ArrayList<TousLesMembers>();
    private MembersAdapter membersAdapter;
    private TextView no_data_tv;
    private DisplayImageOptions avatarOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chasse_members_layout, container, false);
        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);
        ListView membersListView = (ListView) rootView.findViewById(R.id.members_listview);
        membersAdapter = new MembersAdapter();
        membersListView.setAdapter(membersAdapter);
        // The position is used straight as an index into membersList, the list that backs the
        // adapter.
        membersListView.setOnItemClickListener((parent, view, position, id) -> onMemberClick(membersList.get(position)));

        // The same round avatar shows while loading, for an empty URL and on failure. RGB_565 uses
        // two bytes per pixel instead of four for ARGB_8888.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle)
                .displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        setupViews(rootView, true);
        // Without arguments, no hunt is loaded and the list stays empty.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            parseArguments(0, new GetObjectListener() {
                @Override
                public void onCompleted(String json) {
                    if (json != null)
                        parseObject(0, json);
                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                        // Access 3 is the admin level, the same value the adapter uses for the
                        // crown icon.
                        isAdmin = loungeObject.getSubscriberAccess() == 3;
                        showInfo();
                        new GetMembersDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }

                @Override
                public void onFailed(String message) {
                    showToast(message);
                }
            });
        }

        // Uses isAdmin as it stands when this line runs; a later change made in the listener does
        // not rebuild the header bar.
        handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);
        tv_chasse_member.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        tv_chasse_info.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        return rootView;
    }

    /**
     * A participant changed elsewhere (ModificationParticipateStep1 and 2, the invitations) is
     * seen when the screen comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before reloading, so one change causes one reload.
        if (loungeObject != null && PreferenceUtils.getBoolean(PreferenceUtils.MEMBER_CHASSE_REFRESH, false, mActivity)) {
            PreferenceUtils.saveBoolean(PreferenceUtils.MEMBER_CHASSE_REFRESH, false, mActivity);
            showInfo();
            new GetMembersDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    protected void showInfo() {
        showLounge(rootView, loungeObject);
        // An empty meeting address leaves map_tv showing what it already held.
        if (!TextUtils.isEmpty(loungeObject.getMeetingAddress()))
            ((TextView) rootView.findViewById(R.id.map_tv)).setText(loungeObject.getMeetingAddress());
    }

    /**
     * The hunt's name, access, description and meeting date in the view's chassename_tv, share_tv,
     * desc_tv and meet_date_tv (this screen, or a row of ChasseAcceptInviteFragment).
     */
    static void showLounge(View view, MesLounges lounge) {
        ((TextView) view.findViewById(R.id.chassename_tv)).setText(lounge.getLoungeName());
        ((TextView) view.findViewById(R.id.desc_tv)).setText(lounge.getDescription());
        // Access 0, 1 and 2 index private, semi-private and public; any other value leaves
        // share_tv unchanged.
        int[] access = {R.string.mes_private, R.string.mes_semi_private, R.string.mes_public};
        if (lounge.getAccess() >= 0 && lounge.getAccess() < access.length)
            ((TextView) view.findViewById(R.id.share_tv)).setText(access[lounge.getAccess()]);
        if (!TextUtils.isEmpty(lounge.getMeetingDate()))
            ((TextView) view.findViewById(R.id.meet_date_tv)).setText(DateUtils.convertFranceToLocalTime(lounge.getMeetingDate()));
    }

    /**
     * Only the admins act on a participant (ChasseMembersManagement).
     */
    protected void onMemberClick(TousLesMembers member) {
    }

    private class GetMembersDoInBackground extends AsyncTask<Void, Void, WebResponse> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected WebResponse doInBackground(Void... params) {
            try {
                // An IOException becomes a new WebResponse instead of being thrown, so
                // onPostExecute always receives a response.
                return BaseWebService.getInstance().get("v2/hunts/" + loungeID + "/subscribers");
            } catch (IOException e) {
                return new WebResponse();
            }
        }

        @Override
        protected void onPostExecute(WebResponse response) {
            // Drops the result if the fragment was detached in the meantime, before the dialog or
            // views are touched.
            if (!isAdded())
                return;
            showProgressDialog(false);
            if (response.code != 200) {
                showToast(response.content);
                return;
            }
            // Cleared before parsing, so a malformed answer leaves an empty or partial list rather
            // than the old one.
            membersList.clear();
            try {
                JSONObject object = new JSONObject(response.content);
                JSONArray subscribers = object.optJSONArray("subscribers");
                // optJSONArray gives null for a missing key, which the loop condition treats as an
                // empty array.
                for (int i = 0; subscribers != null && i < subscribers.length(); i++) {
                    TousLesMembers member = DataParseUtils.parseTousLesMemberV2(subscribers.getJSONObject(i));
                    if (member != null)
                        membersList.add(member);
                }
                // People outside the app have no access level (-1 for ModificationParticipateStep1)
                JSONArray notMembers = object.optJSONArray("notmembers");
                for (int i = 0; notMembers != null && i < notMembers.length(); i++) {
                    TousLesMembers member = DataParseUtils.parseNonMember(notMembers.getJSONObject(i));
                    if (member != null) {
                        member.setAccess(-1);
                        membersList.add(member);
                    }
                }
            } catch (Exception e) {
                // Parse errors are only logged; the list shows whatever was read before the
                // failure.
                Logger.e(getClass().getName(), "", e);
            }
            membersAdapter.notifyDataSetChanged();
            no_data_tv.setVisibility(membersList.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private class MembersAdapter extends ArrayAdapter<TousLesMembers> {

        MembersAdapter() {
            super(mActivity, R.layout.chasse_participant_list_item, membersList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Fonts are applied once, when a row is inflated; recycled rows keep them.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.chasse_participant_list_item, parent, false);
                overrideFonts(convertView);
            }
            TousLesMembers member = membersList.get(position);
            ((TextView) convertView.findViewById(R.id.user_name_tv)).setText(member.getUserFullName());
            ((TextView) convertView.findViewById(R.id.comment_tv)).setText(member.getPublicComment());
            // 1 shows participate, 2 maybe, 0 not participating; any other value, such as -1,
            // shows no answer.
            int participation = member.getParticipation() == 1 ? R.string.hunts_participate
                    : member.getParticipation() == 2 ? R.string.hunts_maybe
                    : member.getParticipation() == 0 ? R.string.hunts_not_participate : R.string.hunts_no_answer;
            ((TextView) convertView.findViewById(R.id.participation_tv)).setText(participation);
            convertView.findViewById(R.id.img_crow).setVisibility(member.getAccess() == 3 ? View.VISIBLE : View.GONE);
            ImageView avatar = (ImageView) convertView.findViewById(R.id.user_profile_image);
            // An empty photo path shows the placeholder instead of loading the base URL on its
            // own.
            if (!TextUtils.isEmpty(member.getUserPhoto()))
                imageLoader.displayImage(BaseWebService.getBaseImageUrl() + member.getUserPhoto(), avatar, avatarOptions);
            else
                avatar.setImageResource(R.drawable.avatar_circle);
            return convertView;
        }
    }

    /* The tabs of the hunt bar */

    protected Bundle chasseArguments() {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        // "from" defaults to "GroupMur"; callers may overwrite it, as ChasseMembersManagement
        // does.
        args.putString("from", "GroupMur");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        return args;
    }

    /**
     * Replaces the content frame and adds to the back stack, so Back returns to this tab.
     */
    protected void replaceWith(BaseFragment fragment, Bundle args, String tag) {
        fragment.setArguments(args);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment, tag);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void showMurTab() {
        // If the hunt wall is already in the fragment manager, going back reaches it instead of
        // stacking another copy.
        if (mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMurFragment") != null)
            onBackPress();
        else
            replaceWith(new ChasseMurFragment(), chasseArguments(), "ChasseMurFragment");
    }

    @Override
    protected void showCarteTab() {
        replaceWith(new ChasseMapFragment(), chasseArguments(), "ChasseMapFragment");
    }

    @Override
    protected void showDiscussion() {
        replaceWith(new ChasseDiscussionFragment(), chasseArguments(), "ChasseDiscussionFragment");
    }

    @Override
    protected void showInsideChasseSetting() {
        replaceWith(new ChasseSettings(), chasseArguments(), "ChasseSettings");
    }
}
