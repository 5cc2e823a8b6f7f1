package fr.elnobex.naturapass.fragments.chasses;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseBaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChasseAdminBannirManagement extends CreateChasseBaseFragment {
    private DisplayImageOptions avatarOptions;
    private RelativeLayout btn_suivant;
    private TextView etape_title_tv;
    private ListView friendsListView;
    private RelativeLayout list_layout;
    private MembersListAdapter memberListAdapter;
    private TextView no_data_tv;
    private ArrayList<TousLesMembers> searchFriendsList = new ArrayList<>();
    private ArrayList<TousLesMembers> membersList = new ArrayList<>();
    private boolean isAdmin = false;
    private boolean isShowAdmin = false;
    private String adminMembers = "";
    private String from = "";
    private TextView suivant_tv;

    public class MembersListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        class ViewHolder {
            ImageView checkBox;
            ImageView prof_image;
            TextView user_name_tv;

            ViewHolder() {
            }
        }

        public MembersListAdapter() {
            this.inflater = (LayoutInflater) ChasseAdminBannirManagement.this.mActivity.getSystemService("layout_inflater");
        }

        @Override
        public int getCount() {
            return ChasseAdminBannirManagement.this.searchFriendsList.size();
        }

        @Override
        public Object getItem(int pos) {
            return Integer.valueOf(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            if (convertView == null) {
                holder = new ViewHolder();
                view = this.inflater.inflate(R.layout.chasse_members_list_item, (ViewGroup) null);
                holder.user_name_tv = (TextView) view.findViewById(R.id.user_name_tv);
                holder.user_name_tv.setTypeface(ChasseAdminBannirManagement.this.helevita_regular);
                holder.prof_image = (ImageView) view.findViewById(R.id.user_profile_image);
                holder.checkBox = (ImageView) view.findViewById(R.id.check_box);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final TousLesMembers friend = (TousLesMembers) ChasseAdminBannirManagement.this.searchFriendsList.get(pos);
            String userName = friend.getUserFullName();
            String imageUrl = BaseWebService.getBaseImageUrl() + friend.getUserPhoto();
            if (userName != null && !userName.equals("null") && userName.length() > 0) {
                holder.user_name_tv.setText(userName);
            }
            ChasseAdminBannirManagement.this.imageLoader.displayImage(imageUrl, holder.prof_image, ChasseAdminBannirManagement.this.avatarOptions);
            if (ChasseAdminBannirManagement.this.isShowAdmin) {
                if (friend.isFriend()) {
                    holder.checkBox.setSelected(true);
                } else {
                    holder.checkBox.setSelected(false);
                }
            } else {
                holder.checkBox.setSelected(friend.isFriend());
            }
            final ViewHolder viewHolder = holder;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    if (friend.isFriend()) {
                        friend.setFriend(false);
                        viewHolder.checkBox.setSelected(false);
                        return;
                    }
                    friend.setFriend(true);
                    viewHolder.checkBox.setSelected(true);
                }
            });
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (friend.isFriend()) {
                        friend.setFriend(false);
                        viewHolder.checkBox.setSelected(false);
                        return;
                    }
                    friend.setFriend(true);
                    viewHolder.checkBox.setSelected(true);
                }
            });
            return view;
        }

        public void filter(String charText) {
            String charText2 = charText.toLowerCase(Locale.getDefault());
            String charText3 = charText2.toLowerCase(Locale.getDefault());
            ChasseAdminBannirManagement.this.searchFriendsList.clear();
            if (charText3.length() == 0) {
                ChasseAdminBannirManagement.this.searchFriendsList.addAll(ChasseAdminBannirManagement.this.membersList);
            } else {
                for (TousLesMembers wp : ChasseAdminBannirManagement.this.membersList) {
                    if (wp.getUserFullName().toLowerCase(Locale.getDefault()).contains(charText3)) {
                        ChasseAdminBannirManagement.this.searchFriendsList.add(wp);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chasse_manage_admin_bannir_layout, container, false);
        this.no_data_tv = (TextView) view.findViewById(R.id.no_data_tv);
        this.etape_title_tv = (TextView) view.findViewById(R.id.etape_title_tv);
        this.suivant_tv = (TextView) view.findViewById(R.id.continue_tv);
        this.friendsListView = (ListView) view.findViewById(R.id.friends_listview);
        this.list_layout = (RelativeLayout) view.findViewById(R.id.list_layout);
        this.btn_suivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);
        this.avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).displayer(new RoundedBitmapDisplayer(90)).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        this.memberListAdapter = new MembersListAdapter();
        this.friendsListView.setAdapter(this.memberListAdapter);
        View tabBar = view.findViewById(R.id.tab_bar);
        View tabBar1 = view.findViewById(R.id.tab_bar1);
        this.btn_suivant.setSelected(true);
        this.btn_suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!InternetConnection.isConnected(ChasseAdminBannirManagement.this.mActivity)) {
                    CommonMethods.showAlertNoNetwork(ChasseAdminBannirManagement.this.getActivity(), true);
                } else {
                    ExecuteTaskInBackround execuetTask = new ExecuteTaskInBackround();
                    execuetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        });
        if (getArguments() != null) {
            this.isAdmin = getArguments().getBoolean("isAdmin");
            this.from = getArguments().getString("from");
            this.isShowAdmin = getArguments().getBoolean("isShowAdmin", false);
            parseArguments(0, new BaseFragment.GetObjectListener() {
                @Override
                public void onCompleted(String fetchedJson) {
                    if (fetchedJson != null) {
                        ChasseAdminBannirManagement.this.parseObject(0, fetchedJson);
                    }
                    if (ChasseAdminBannirManagement.this.loungeObject != null) {
                        ChasseAdminBannirManagement.this.loungeID = ChasseAdminBannirManagement.this.loungeObject.getLoungeId();
                        ChasseAdminBannirManagement.this.isAdmin = ChasseAdminBannirManagement.this.loungeObject.getSubscriberAccess() == 3;
                        if (!InternetConnection.isConnected(ChasseAdminBannirManagement.this.mActivity)) {
                            CommonMethods.showAlertNoNetwork(ChasseAdminBannirManagement.this.getActivity(), true);
                        } else {
                            GetMembersDoInBackground loadMembers = new GetMembersDoInBackground();
                            loadMembers.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }
                    }
                }

                @Override
                public void onFailed(String err) {
                }
            });
        }
        setupViews(view, true);
        setupHeaderControl(view, this.mActivity.getString(R.string.administrateurs));
        this.etape_title_tv.setTypeface(this.helevita_bold);
        this.suivant_tv.setTypeface(this.helevita_bold);
        if (this.from == null || !this.from.equalsIgnoreCase("EditChasseMainFragment")) {
            tabBar1.setVisibility(8);
            tabBar.setVisibility(0);
        } else {
            tabBar1.setVisibility(0);
            tabBar.setVisibility(4);
            handleHeaderBotton(view, this.loungeID > 0);
        }
        return view;
    }

    @Override
    protected void showMurTab() {
        ChasseMurFragment chasseMurFragment = (ChasseMurFragment) this.mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMurFragment");
        if (chasseMurFragment == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("chasseID", this.loungeObject.getLoungeId());
            bundle.putBoolean("isAdmin", this.isAdmin);
            FragmentTransaction trans = this.mActivity.getSupportFragmentManager().beginTransaction();
            chasseMurFragment = new ChasseMurFragment();
            chasseMurFragment.setArguments(bundle);
            trans.add(R.id.content_frame, chasseMurFragment, "ChasseMurFragment");
            trans.addToBackStack(null);
            trans.commit();
            return;
        }
        returnToParent();
    }

    @Override
    protected void showCarteTab() {
        returnToParent();
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", this.loungeID);
        bundle.putString("from", "GroupInfoFragment");
        bundle.putBoolean("isAdmin", this.isAdmin);
        bundle.putParcelable("chasseObject", this.loungeObject);
        bundle.putInt("TotalMyChasse", this.TotalMyChasse);
        ChasseMapFragment chasseMapFragment = (ChasseMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ChasseMapFragment");
        if (chasseMapFragment != null) {
            chasseMapFragment.clearMapInstance();
        }
        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        ChasseMapFragment tmpMapFragment2 = new ChasseMapFragment();
        tmpMapFragment2.setArguments(bundle);
        trans.replace(R.id.content_frame, tmpMapFragment2, "ChasseMapFragment");
        trans.addToBackStack(null);
        trans.commit();
    }

    @Override
    protected void showMembers() {
        returnToParent();
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", this.loungeID);
        bundle.putString("from", "GroupSettings");
        bundle.putParcelable("chasseObject", this.loungeObject);
        bundle.putBoolean("isAdmin", this.isAdmin);
        bundle.putInt("TotalMyChasse", this.TotalMyChasse);
        FragmentTransaction trans = this.mActivity.getSupportFragmentManager().beginTransaction();
        if (this.isAdmin) {
            ChasseMembersManagement newTmpFragment = new ChasseMembersManagement();
            newTmpFragment.setArguments(bundle);
            trans.replace(R.id.content_frame, newTmpFragment, "ChasseMembersManagement");
            trans.addToBackStack(null);
            trans.commit();
            return;
        }
        ChasseNonAdminInfoFragment tmpFragment = new ChasseNonAdminInfoFragment();
        tmpFragment.setArguments(bundle);
        trans.replace(R.id.content_frame, tmpFragment, "ChasseNonAdminInfoFragment");
        trans.addToBackStack(null);
        trans.commit();
    }

    @Override
    protected void showDiscussion() {
        returnToParent();
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", this.loungeID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", this.loungeObject);
        bundle.putBoolean("isAdmin", this.isAdmin);
        bundle.putInt("TotalMyChasse", this.TotalMyChasse);
        FragmentTransaction trans = this.mActivity.getSupportFragmentManager().beginTransaction();
        ChasseDiscussionFragment newTmpFragment = new ChasseDiscussionFragment();
        newTmpFragment.setArguments(bundle);
        trans.replace(R.id.content_frame, newTmpFragment, "ChasseDiscussionFragment");
        trans.addToBackStack(null);
        trans.commit();
    }

    public void returnToParent() {
        FragmentManager fm = this.mActivity.getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        this.mActivity.returnToLevel(backStackCount - 1);
    }

    private class ExecuteTaskInBackround extends AsyncTask<Void, Void, Void> {
        private final int DELETE_UNIQUE_ADMIN;
        private final int DO_NOTHING;
        private Intent intent;
        private JSONObject jsonObj;
        private WebResponse loginResponse;
        private WebResponse response;

        private ArrayList<TousLesMembers> membersSnapshot;

        private ExecuteTaskInBackround() {
            this.DO_NOTHING = -100;
            this.DELETE_UNIQUE_ADMIN = -101;
        }

        @Override
        protected void onPreExecute() {
            this.response = new WebResponse();
            this.response.code = -100;
            this.membersSnapshot = new ArrayList<>(ChasseAdminBannirManagement.this.searchFriendsList);
            ChasseAdminBannirManagement.this.showProgressDialog(true);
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
            if (!ChasseAdminBannirManagement.this.isAdded()) {
                return;
            }
            runPostExecute();
            ChasseAdminBannirManagement.this.showProgressDialog(false);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (ChasseAdminBannirManagement.this.memberListAdapter != null) {
                ChasseAdminBannirManagement.this.memberListAdapter.notifyDataSetChanged();
            }
        }

        public void getWebserviceDetails() {
            if (!ChasseAdminBannirManagement.this.isAdded()) {
                return;
            }
            try {
                if (ChasseAdminBannirManagement.this.isShowAdmin && getNumberOfAdmins() == 0) {
                    this.response.code = -101;
                    this.response.content = ChasseAdminBannirManagement.this.getString(R.string.cannot_delete_unique_admin);
                    return;
                }
                for (int i = 0; i < this.membersSnapshot.size(); i++) {
                    TousLesMembers addFriend = (TousLesMembers) this.membersSnapshot.get(i);
                    if (addFriend.isFriend()) {
                        if (ChasseAdminBannirManagement.this.isShowAdmin) {
                            if (addFriend.getAccess() != 3) {
                                String url2 = ChasseAdminBannirManagement.this.getString(R.string.lounges_url) + "/" + ChasseAdminBannirManagement.this.loungeID + "/" + ChasseAdminBannirManagement.this.getString(R.string.subscribers_url) + "/" + addFriend.getUserId() + "/" + ChasseAdminBannirManagement.this.getString(R.string.admin_url);
                                this.response = BaseWebService.getInstance().put(url2, null);
                                if (this.response.code == 200) {
                                    ChasseAdminBannirManagement.this.loungeObject.setNbAdmins(ChasseAdminBannirManagement.this.loungeObject.getNbAdmins() + 1);
                                    PreferenceManager.setUpdateLoungeInfo(true, ChasseAdminBannirManagement.this.getActivity());
                                    addFriend.setAccess(3);
                                } else {
                                    break;
                                }
                            }
                        } else {
                            String url3 = ChasseAdminBannirManagement.this.getString(R.string.lounges_url) + "/" + addFriend.getUserId() + "/" + ChasseAdminBannirManagement.this.getString(R.string.join_url) + "/" + ChasseAdminBannirManagement.this.loungeID;
                            this.response = BaseWebService.getInstance().delete(url3);
                            if (this.response.code == 200) {
                                this.membersSnapshot.remove(addFriend);
                                final TousLesMembers bannedFriend = addFriend;
                                ChasseAdminBannirManagement.this.mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ChasseAdminBannirManagement.this.searchFriendsList.remove(bannedFriend);
                                        ChasseAdminBannirManagement.this.memberListAdapter.notifyDataSetChanged();
                                    }
                                });
                                // the next member has moved into this index
                                i--;
                                publishProgress(new Void[0]);
                            } else {
                                break;
                            }
                        }
                    } else if (ChasseAdminBannirManagement.this.isShowAdmin && addFriend.getAccess() == 3) {
                        String url = ChasseAdminBannirManagement.this.getString(R.string.lounges_url) + "/" + ChasseAdminBannirManagement.this.loungeID + "/" + ChasseAdminBannirManagement.this.getString(R.string.subscribers_url) + "/" + addFriend.getUserId() + "/" + ChasseAdminBannirManagement.this.getString(R.string.admin_url);
                        this.response = BaseWebService.getInstance().put(url, null);
                        if (this.response.code != 200) {
                            break;
                        }
                        ChasseAdminBannirManagement.this.loungeObject.setNbAdmins(ChasseAdminBannirManagement.this.loungeObject.getNbAdmins() - 1);
                        PreferenceManager.setUpdateGroupInfo(true, ChasseAdminBannirManagement.this.getActivity());
                        addFriend.setAccess(2);
                    }
                }
                switch (this.response.code) {
                    case 200:
                        return;
                    case 401:
                        if (!PreferenceManager.isSaveLogin(ChasseAdminBannirManagement.this.mActivity)) {
                            PreferenceManager.setSessionID(null, ChasseAdminBannirManagement.this.mActivity);
                            ChasseAdminBannirManagement.this.mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ChasseAdminBannirManagement.this.mActivity.deConnect();
                                }
                            });
                            return;
                        }
                        if (PreferenceManager.isFBLogin(ChasseAdminBannirManagement.this.mActivity)) {
                            String url4 = ChasseAdminBannirManagement.this.getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(ChasseAdminBannirManagement.this.mActivity) + "&device=" + ChasseAdminBannirManagement.this.getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(ChasseAdminBannirManagement.this.mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(ChasseAdminBannirManagement.this.mActivity);
                            this.loginResponse = BaseWebService.getInstance().getWithoutSession(url4);
                        } else {
                            String url5 = ChasseAdminBannirManagement.this.getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(ChasseAdminBannirManagement.this.mActivity), "UTF-8") + "&password=" + PreferenceManager.getLoginPassword(ChasseAdminBannirManagement.this.mActivity) + "&device=" + ChasseAdminBannirManagement.this.getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(ChasseAdminBannirManagement.this.mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(ChasseAdminBannirManagement.this.mActivity);
                            this.loginResponse = BaseWebService.getInstance().getWithoutSession(url5);
                        }
                        if (this.loginResponse.code == 503) {
                            ChasseAdminBannirManagement.this.mActivity.finish();
                            this.intent = new Intent(ChasseAdminBannirManagement.this.mActivity, MaintenanceActivity.class);
                            this.intent.setFlags(268468224);
                            ChasseAdminBannirManagement.this.startActivity(this.intent);
                            return;
                        } else if (this.loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(this.loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(this.loginResponse.content, ChasseAdminBannirManagement.this.mActivity);
                                getWebserviceDetails();
                                return;
                            }
                            return;
                        } else if (this.loginResponse.code == 401 || this.loginResponse.code == 403 || this.loginResponse.code == 404) {
                            PreferenceManager.setSessionID(null, ChasseAdminBannirManagement.this.mActivity);
                            ChasseAdminBannirManagement.this.mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ChasseAdminBannirManagement.this.mActivity.deConnect();
                                }
                            });
                            return;
                        } else {
                            ChasseAdminBannirManagement.this.showToast(this.loginResponse.content);
                            return;
                        }
                    case 503:
                        ChasseAdminBannirManagement.this.mActivity.finish();
                        this.intent = new Intent(ChasseAdminBannirManagement.this.mActivity, MaintenanceActivity.class);
                        this.intent.setFlags(268468224);
                        ChasseAdminBannirManagement.this.startActivity(this.intent);
                        return;
                    default:
                        ChasseAdminBannirManagement.this.showToast(this.response.content);
                        return;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        private int getNumberOfAdmins() {
            int count = 0;
            for (int i = 0; i < ChasseAdminBannirManagement.this.searchFriendsList.size(); i++) {
                if (((TousLesMembers) ChasseAdminBannirManagement.this.searchFriendsList.get(i)).isFriend()) {
                    count++;
                }
            }
            return count;
        }

        public void runPostExecute() {
            try {
                if (this.response.code == 200 || this.response.code == -100) {
                    ChasseAdminBannirManagement.this.mActivity.onBackPressed();
                } else if (this.response.code == -101) {
                    CommonMethods.showAlertMessage(ChasseAdminBannirManagement.this.mActivity, (int) R.string.app_name, (int) R.string.cannot_delete_unique_admin, false);
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    public class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {
        private Intent intent;
        private JSONObject jsonObj;
        private WebResponse loginResponse;
        private WebResponse response;
        private JSONObject subscribersObject;

        public GetMembersDoInBackground() {
        }

        @Override
        protected void onPreExecute() {
            this.response = new WebResponse();
            this.response.code = 400;
            ChasseAdminBannirManagement.this.showProgressDialog(true);
            ChasseAdminBannirManagement.this.membersList.clear();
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
            if (!ChasseAdminBannirManagement.this.isAdded()) {
                return;
            }
            showDetails();
            ChasseAdminBannirManagement.this.showProgressDialog(false);
        }

        public void getWebserviceDetails() {
            if (!ChasseAdminBannirManagement.this.isAdded()) {
                return;
            }
            try {
                String url = ChasseAdminBannirManagement.this.getString(R.string.lounges_url) + "/" + ChasseAdminBannirManagement.this.loungeID + "/" + ChasseAdminBannirManagement.this.getString(R.string.subscribers_url);
                this.response = BaseWebService.getInstance().get(url);
                switch (this.response.code) {
                    case 200:
                        this.subscribersObject = new JSONObject(this.response.content);
                        JSONArray resultJsonArray = this.subscribersObject.getJSONArray("subscribers");
                        for (int i = 0; i < resultJsonArray.length(); i++) {
                            JSONObject curentJsonObject = resultJsonArray.getJSONObject(i);
                            TousLesMembers member = DataParseUtils.parseTousLesMember(curentJsonObject);
                            if (member != null) {
                                member.setFriend(false);
                                if (ChasseAdminBannirManagement.this.isShowAdmin && member.getAccess() == 3) {
                                    member.setFriend(true);
                                }
                                ChasseAdminBannirManagement.this.membersList.add(member);
                            }
                        }
                        for (int i2 = 0; i2 < ChasseAdminBannirManagement.this.membersList.size(); i2++) {
                            TousLesMembers tmpMmembers = (TousLesMembers) ChasseAdminBannirManagement.this.membersList.get(i2);
                            if (tmpMmembers.getAccess() == 3) {
                                ChasseAdminBannirManagement.this.adminMembers = ChasseAdminBannirManagement.this.adminMembers + tmpMmembers.getUserFullName() + "; ";
                            }
                        }
                        if (ChasseAdminBannirManagement.this.adminMembers.length() > 4) {
                            ChasseAdminBannirManagement.this.adminMembers = ChasseAdminBannirManagement.this.adminMembers.substring(0, ChasseAdminBannirManagement.this.adminMembers.length() - 2);
                            PreferenceManager.setAdminMembers(ChasseAdminBannirManagement.this.adminMembers, ChasseAdminBannirManagement.this.getActivity());
                            break;
                        }
                        break;
                    case 401:
                        if (!PreferenceManager.isSaveLogin(ChasseAdminBannirManagement.this.getActivity())) {
                            PreferenceManager.setSessionID(null, ChasseAdminBannirManagement.this.getActivity());
                            ChasseAdminBannirManagement.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ChasseAdminBannirManagement.this.mActivity.deConnect();
                                }
                            });
                            return;
                        }
                        if (PreferenceManager.isFBLogin(ChasseAdminBannirManagement.this.mActivity)) {
                            String url2 = ChasseAdminBannirManagement.this.getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(ChasseAdminBannirManagement.this.mActivity) + "&device=" + ChasseAdminBannirManagement.this.getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(ChasseAdminBannirManagement.this.mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(ChasseAdminBannirManagement.this.mActivity);
                            this.loginResponse = BaseWebService.getInstance().getWithoutSession(url2);
                        } else {
                            String url3 = ChasseAdminBannirManagement.this.getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(ChasseAdminBannirManagement.this.mActivity), "UTF-8") + "&password=" + PreferenceManager.getLoginPassword(ChasseAdminBannirManagement.this.mActivity) + "&device=" + ChasseAdminBannirManagement.this.getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(ChasseAdminBannirManagement.this.mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(ChasseAdminBannirManagement.this.mActivity);
                            this.loginResponse = BaseWebService.getInstance().getWithoutSession(url3);
                        }
                        if (this.loginResponse.code == 503) {
                            ChasseAdminBannirManagement.this.mActivity.finish();
                            this.intent = new Intent(ChasseAdminBannirManagement.this.mActivity, MaintenanceActivity.class);
                            this.intent.setFlags(268468224);
                            ChasseAdminBannirManagement.this.startActivity(this.intent);
                            return;
                        } else if (this.loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(this.loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(this.loginResponse.content, ChasseAdminBannirManagement.this.mActivity);
                                getWebserviceDetails();
                                return;
                            }
                            return;
                        } else if (this.loginResponse.code == 401 || this.loginResponse.code == 403 || this.loginResponse.code == 404) {
                            PreferenceManager.setSessionID(null, ChasseAdminBannirManagement.this.mActivity);
                            ChasseAdminBannirManagement.this.mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ChasseAdminBannirManagement.this.mActivity.deConnect();
                                }
                            });
                            return;
                        } else {
                            return;
                        }
                    case 503:
                        ChasseAdminBannirManagement.this.getActivity().finish();
                        this.intent = new Intent(ChasseAdminBannirManagement.this.getActivity(), MaintenanceActivity.class);
                        this.intent.setFlags(268468224);
                        ChasseAdminBannirManagement.this.startActivity(this.intent);
                        return;
                    case 1000:
                        ChasseAdminBannirManagement.this.showToast(this.response.content);
                        return;
                    default:
                        return;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        public void showDetails() {
            try {
                if (this.response.code == 200) {
                    if (ChasseAdminBannirManagement.this.membersList.size() > 0) {
                        ChasseAdminBannirManagement.this.searchFriendsList.clear();
                        ChasseAdminBannirManagement.this.searchFriendsList.addAll(ChasseAdminBannirManagement.this.membersList);
                        ChasseAdminBannirManagement.this.list_layout.setVisibility(0);
                        ChasseAdminBannirManagement.this.memberListAdapter.notifyDataSetChanged();
                    } else {
                        ChasseAdminBannirManagement.this.no_data_tv.setVisibility(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
