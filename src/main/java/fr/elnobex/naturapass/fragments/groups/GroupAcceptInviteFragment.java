package fr.elnobex.naturapass.fragments.groups;

import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.GroupValidation;
import fr.elnobex.naturapass.bean.Item;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupAcceptInviteFragment extends BaseFragment {

    private ListView mListView;
    private GroupeAdapter adapter;
    private LinearLayout llContent;
    private RelativeLayout rlNodata;
    private ArrayList<Item> groupList;
    private DisplayImageOptions options;
    private int sectionCount = 0, validationCount = 0, penddingCount = 0;

    public GroupAcceptInviteFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.accept_invite_group_fragment, container, false);
        mListView = (ListView) myView.findViewById(R.id.listView);
        llContent = (LinearLayout) myView.findViewById(R.id.ll_content);
        rlNodata = (RelativeLayout) myView.findViewById(R.id.rl_no_data);
        llContent.setVisibility(View.GONE);
        rlNodata.setVisibility(View.GONE);

        options = new DisplayImageOptions.Builder()//
                .showImageOnLoading(R.drawable.empty_circle_placeholder)//
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder)//
                .showImageOnFail(R.drawable.empty_circle_placeholder)//
                .cacheInMemory(true)//
                .displayer(new RoundedBitmapDisplayer(90))//
                .imageScaleType(ImageScaleType.EXACTLY)//
                .cacheOnDisk(true)//
                .considerExifParams(true)//
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        groupList = new ArrayList<Item>();
        adapter = new GroupeAdapter(mActivity);
        mListView.setAdapter(adapter);
        setupViews(myView, true);
        handleGroupHeaderBar(myView);
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetPenddingGroupsDoInBackground().execute();
        } else {
            showToastNoNetwork();
            llContent.setVisibility(View.GONE);
            rlNodata.setVisibility(View.VISIBLE);
        }

        setActiveGroupBar(3);
        btn_discussion = (RelativeLayout) myView.findViewById(R.id.btn_discussion);
        btn_my_location = (RelativeLayout) myView.findViewById(R.id.btn_my_location);
        btn_carte = (RelativeLayout) myView.findViewById(R.id.btn_carte);
        btn_discussion.setOnClickListener(v -> showMur());
        btn_my_location.setOnClickListener(v -> showLive());
        btn_carte.setOnClickListener(v -> showMap());
        return myView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showGroupRequestCount(PreferenceUtils.getInt("GROUP_NOTIFY_COUNT", 0, mActivity), false);
    }

    @Override
    protected void showMyGroup() {
        onBackPress();
    }

    @Override
    protected void showGroupCommonSettings() {

        onBackPress();
        // show Common Settings
        GroupCommonSettings commonSettingsFragment = new GroupCommonSettings();
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, commonSettingsFragment, "ChasseCommonSettings");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void showAllGroup() {
        onBackPress();
        // Show all Group
        TousLesGroupFragment groupsFragment = new TousLesGroupFragment();
        FragmentManager groupsFragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction groupsFragmentTransaction = groupsFragmentManager.beginTransaction();
        groupsFragmentTransaction.replace(R.id.content_frame, groupsFragment, "TousLesGroupFragment");
        groupsFragmentTransaction.addToBackStack(null);
        groupsFragmentTransaction.commit();
    }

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

    public class GroupeAdapter extends BaseAdapter {
        class HeaderViewHolder {
            TextView tvTitle;
        }

        class ViewHolder {
            TextView tv_group_title, user_name_tv, desc_tv, share_tv, members_tv, tv_valider, tv_refuser;
            ImageView profile_image;
            RelativeLayout rl_valider, rl_refuser;
        }

        private LayoutInflater inflater;
        private Context context;

        public GroupeAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return groupList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Item i = groupList.get(position);
            final ViewHolder holder;
            final HeaderViewHolder headerVH;

            if (i != null) {
                if (i.getItemType() == 0) {
                    SectionItem section = (SectionItem) i;
                    if ((convertView == null) || (convertView.getTag() instanceof ViewHolder)) {
                        headerVH = new HeaderViewHolder();
                        convertView = inflater.inflate(R.layout.discussion_list_header2, null);
                        headerVH.tvTitle = (TextView) convertView.findViewById(R.id.text);
                        convertView.setTag(headerVH);
                    } else
                        headerVH = (HeaderViewHolder) convertView.getTag();

                    convertView.setOnClickListener(null);
                    convertView.setOnLongClickListener(null);
                    convertView.setLongClickable(false);
                    headerVH.tvTitle.setTypeface(helevita_bold);
                    headerVH.tvTitle.setText(section.title);
                } else {
                    if (convertView == null || convertView.getTag() instanceof HeaderViewHolder) {
                        holder = new ViewHolder();
                        convertView = inflater.inflate(R.layout.invite_group_listitem, null);

                        holder.user_name_tv = (TextView) convertView.findViewById(R.id.user_name_tv);
                        holder.tv_group_title = (TextView) convertView.findViewById(R.id.tv_group_title);
                        holder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                        holder.share_tv = (TextView) convertView.findViewById(R.id.share_tv);
                        holder.profile_image = (ImageView) convertView.findViewById(R.id.profile_image);
                        holder.members_tv = (TextView) convertView.findViewById(R.id.members_tv);
                        holder.rl_valider = (RelativeLayout) convertView.findViewById(R.id.rl_valider);
                        holder.rl_refuser = (RelativeLayout) convertView.findViewById(R.id.rl_refuser);
                        holder.tv_refuser = (TextView) convertView.findViewById(R.id.tv_refuser);
                        holder.tv_valider = (TextView) convertView.findViewById(R.id.tv_valider);
                        overrideFonts(convertView);
                        holder.user_name_tv.setTypeface(helevita_bold);
                        holder.tv_refuser.setTypeface(helevita_bold);
                        holder.tv_valider.setTypeface(helevita_bold);
                        holder.share_tv.setTypeface(helevita_regular);
                        holder.desc_tv.setTypeface(helevita_regular);
                        holder.members_tv.setTypeface(helevita_regular);
                        holder.tv_group_title.setTypeface(helevita_bold);
                        convertView.setTag(holder);
                    } else
                        holder = (ViewHolder) convertView.getTag();


                    if (i instanceof MesGroupItem) {
                        MesGroupItem groupItem = (MesGroupItem) i;
                        holder.tv_group_title.setVisibility(View.GONE);
                        String userName = groupItem.getGroupName();
                        String description = groupItem.getDesc();
                        if (!TextUtils.isEmpty(userName) && !userName.equals("null")) {
                            holder.user_name_tv.setText(userName);
                        }
                        if (description != null) {
                            holder.desc_tv.setText(description);
                            holder.desc_tv.setVisibility(View.VISIBLE);
                        }

                        if (groupItem.getAccess() == 0) {
                            holder.share_tv.setText(getString(R.string.mes_private));
                        } else if (groupItem.getAccess() == 1) {
                            holder.share_tv.setText(getString(R.string.mes_semi_private));
                        } else if (groupItem.getAccess() == 2) {
                            holder.share_tv.setText(getString(R.string.mes_public));
                        }
                        if (groupItem.getNbSubscribers() > 1) {
                            holder.members_tv.setVisibility(View.VISIBLE);
                            holder.members_tv.setText(groupItem.getNbSubscribers() + " " + getString(R.string.members_plur));
                        } else if (groupItem.getNbSubscribers() == 1) {
                            holder.members_tv.setVisibility(View.VISIBLE);
                            holder.members_tv.setText(groupItem.getNbSubscribers() + " " + getString(R.string.member_single));
                        } else {
                            holder.members_tv.setVisibility(View.GONE);
                        }

                        imageLoader.displayImage(groupItem.getPhoto(), holder.profile_image, options);

                        if (groupItem.getSubscriberAccess() == MesGroupItem.ASKED_TO_JOIN) {
                            holder.rl_valider.setVisibility(View.INVISIBLE);
                            holder.tv_refuser.setText(mActivity.getString(R.string.annuler_caps));
                        } else {
                            holder.rl_valider.setVisibility(View.VISIBLE);
                            holder.tv_refuser.setText(mActivity.getString(R.string.amis_refuser));
                        }

                        holder.rl_valider.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ConnectivityUtils.isConnected(mActivity)) {
                                    new AccpetPenddingGroupsDoInBackground(groupItem, false, position).execute();
                                } else {
                                    showToastNoNetwork();
                                }
                            }
                        });

                        holder.rl_refuser.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ConnectivityUtils.isConnected(mActivity)) {
                                    new AccpetPenddingGroupsDoInBackground(groupItem, true, position).execute();
                                } else {
                                    showToastNoNetwork();
                                }
                            }
                        });

                    } else if (i instanceof GroupValidation) {
                        holder.desc_tv.setVisibility(View.GONE);
                        holder.tv_group_title.setVisibility(View.VISIBLE);
                        final GroupValidation validation = (GroupValidation) i;
                        if (TextUtils.isEmpty(validation.userFullname) || validation.userFullname.equals("null")) {
                            holder.user_name_tv.setVisibility(View.GONE);
                        } else {
                            holder.user_name_tv.setText(validation.userFullname);
                        }

                        if (TextUtils.isEmpty(validation.groupName) || validation.groupName.equals("null")) {
                            holder.tv_group_title.setVisibility(View.GONE);
                        } else {
                            holder.tv_group_title.setText(validation.groupName);
                        }
                        if (validation.groupAccess == 0) {
                            holder.share_tv.setText(getString(R.string.mes_private));
                        } else if (validation.groupAccess == 1) {
                            holder.share_tv.setText(getString(R.string.mes_semi_private));

                        } else if (validation.groupAccess == 2) {
                            holder.share_tv.setText(getString(R.string.mes_public));

                        }

                        if (validation.groupNbSubscribers > 1) {
                            holder.members_tv.setVisibility(View.VISIBLE);
                            holder.members_tv.setText(validation.groupNbSubscribers + " " + getString(R.string.members_plur));
                        } else if (validation.groupNbSubscribers == 1) {
                            holder.members_tv.setVisibility(View.VISIBLE);
                            holder.members_tv.setText(validation.groupNbSubscribers + " " + getString(R.string.member_single));
                        } else {
                            holder.members_tv.setVisibility(View.GONE);
                        }

                        imageLoader.displayImage(validation.groupPhoto, holder.profile_image, options);
                        holder.rl_valider.setVisibility(View.VISIBLE);
                        holder.rl_refuser.setVisibility(View.VISIBLE);
                        holder.rl_valider.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ConnectivityUtils.isConnected(mActivity)) {
                                    new ValidateRefuserDoInBackground(validation, true, position).execute();
                                } else {
                                    showToastNoNetwork();
                                }

                            }
                        });
                        holder.rl_refuser.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ConnectivityUtils.isConnected(mActivity)) {
                                    new ValidateRefuserDoInBackground(validation, false, position).execute();
                                } else {
                                    showToastNoNetwork();
                                }

                            }
                        });
                    }
                }
            }
            return convertView;
        }
    }

    public class ValidateRefuserDoInBackground extends AsyncTask<Void, Integer, Void> {

        private boolean isValidate;
        private GroupValidation validation;
        private WebResponse response, loginResponse;
        private int position;

        public ValidateRefuserDoInBackground(GroupValidation validation, boolean isValidate, int position) {
            this.validation = validation;
            this.isValidate = isValidate;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;

            showProgressDialog(true);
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

        protected void onPostExecute(Void result) {

            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == 200) {
                    PreferenceUtils.saveBoolean(NPConstants.REFRESH_GROUP_DATA, true, mActivity);
                    groupList.remove(position);
                    validationCount--;
                    if (validationCount <= 0) {
                        if (groupList.size() > 0) {
                            groupList.remove(0);
                            sectionCount--;
                        }
                    }

                    adapter.notifyDataSetChanged();
                    showGroupRequestCount(groupList.size() - sectionCount, true);
                    if (groupList.size() == 0) {
                        rlNodata.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.GONE);
                    }
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                if (isValidate) {
                    String url = getString(R.string.groupes_url) + "/" + validation.groupId + "/" + getString(R.string.users_url) + "/" + validation.userId + "/" + getString(R.string.join_url_1);
                    response = BaseWebService.getInstance().put(url, null);
                } else {
                    String url = getString(R.string.groupes_url) + "/" + validation.userId + "/" + getString(R.string.joins_url_1) + "/" + validation.groupId;
                    response = BaseWebService.getInstance().delete(url);
                }

                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // Log in again with the saved credentials, then retry the request
                            String url;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url);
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
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(loginResponse.content);
                            }
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    private class GetPenddingGroupsDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response, loginResponse;
        private Intent intent;
        private ArrayList<Item> tempGroupsList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            tempGroupsList = new ArrayList<Item>();
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                showDetails();
            }
        }

        public void getWebserviceDetails() {

            try {
                String url = "v2/group/invitation";
                response = BaseWebService.getInstance().get(url);

                switch (response.code) {
                    case 200: {
                        parseData();
                    }
                    break;
                    case 401: {
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);

                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // Log in again with the saved credentials, then retry the request
                            String loginUrl;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            } else {
                                loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }

                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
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
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(loginResponse.content);
                            }
                        }
                    }
                    break;

                    case 503: {
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    break;
                    case 1000: {
                        showToast(response.content);
                    }
                    break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        private void parseData() {
            try {
                sectionCount = 0;
                validationCount = 0;
                penddingCount = 0;
                JSONObject invitationObject = new JSONObject(response.content);
                if (invitationObject.has("validations")) {
                    JSONArray jsonArray = invitationObject.getJSONArray("validations");
                    int length = jsonArray.length();
                    if (length > 0) {
                        sectionCount++;
                        tempGroupsList.add(new SectionItem(mActivity.getString(R.string.group_waiting_validation)));
                        for (int i = 0; i < length; i++) {
                            GroupValidation validation = DataParseUtils.parseGroupValidation(jsonArray.getJSONObject(i));
                            if (validation != null) {
                                validationCount++;
                                tempGroupsList.add(validation);
                            }
                        }
                    }
                }

                if (invitationObject.has("access")) {
                    JSONArray jsonArray = invitationObject.getJSONArray("access");
                    int length = jsonArray.length();
                    if (length > 0) {
                        sectionCount++;
                        tempGroupsList.add(new SectionItem(mActivity.getString(R.string.group_pending_request)));
                        for (int i = 0; i < length; i++) {
                            MesGroupItem group = DataParseUtils.parseGroupItem(jsonArray.getJSONObject(i));
                            if (group != null) {
                                penddingCount++;
                                tempGroupsList.add(group);
                            }
                        }
                    }
                }
            } catch (Exception e) {

            }
        }

        public void showDetails() {
            if (tempGroupsList != null && tempGroupsList.size() > 0) {
                groupList.clear();
                groupList.addAll(tempGroupsList);
                adapter.notifyDataSetChanged();
                llContent.setVisibility(View.VISIBLE);
                rlNodata.setVisibility(View.GONE);
                showGroupRequestCount(groupList.size() - sectionCount, true);
            } else {
                llContent.setVisibility(View.GONE);
                rlNodata.setVisibility(View.VISIBLE);
                showGroupRequestCount(0, true);
            }
        }
    }

    private class AccpetPenddingGroupsDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private Intent intent;
        private MesGroupItem groupItem;
        private boolean isDelete;
        private int position;

        public AccpetPenddingGroupsDoInBackground(MesGroupItem groupItem, boolean isDelete, int position) {
            this.groupItem = groupItem;
            this.isDelete = isDelete;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialog(true);
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);

                if (response.code == 200) {
                    groupList.remove(position);
                    penddingCount--;
                    if (penddingCount <= 0) {
                        if (groupList.size() > 0) {
                            groupList.remove(groupList.size() - 1);
                            sectionCount--;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    showGroupRequestCount(groupList.size() - sectionCount, true);
                    if (groupList.size() == 0) {
                        rlNodata.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.GONE);
                    }

                    if (!isDelete) {
                        PreferenceManager.setUpdateGroupes(true, mActivity);
                        enterGroup(groupItem, groupItem.getGroupID());
                    }
                }
            }
        }

        public void getWebserviceDetails() {

            try {
                if (!isDelete) {
                    String url = getString(R.string.groupes_url) + "/" + groupItem.getGroupID() + "/" + getString(R.string.users_url) + "/" + PreferenceManager.getUserId(mActivity) + "/" + getString(R.string.join_url_1);
                    response = BaseWebService.getInstance().put(url, null);
                } else {
                    String url = "v1/groups/" + PreferenceManager.getUserId(mActivity) + "/joins/" + groupItem.getGroupID();
                    response = BaseWebService.getInstance().delete(url);
                }
                switch (response.code) {
                    case 200:
                        if (!isDelete)
                            GroupDB.getInstance().add(groupItem);
                        break;

                    case 503: {
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    break;
                    default: {
                        showToast(response.content);
                    }
                    break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

}
