/*
 * Builds the invitation step for the lounge identified by the "chasseID" argument, with four rows
 * that open group, friend, member and non-member invitation screens and a continue button. When
 * online, a background task reads the local group count and fetches the lounge's friend
 * subscribers, keeping the raw response in membersJSONString and refreshing the group label. Each
 * invite row passes loungeID, the caller name "from" and that JSON to its screen. The "from" value
 * also decides what continue does and whether the back button shows.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseBaseFragment;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseSelectGroupAgendaStep1;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses loungeID, TotalMyGroup, mActivity and the header buttons inherited from
 * CreateChasseBaseFragment, so values set by earlier steps carry into this screen.
 */
public class ChasseInvitationFragment extends CreateChasseBaseFragment {
    private TextView etape_title_tv,amis_tv,invite_mes_group_tv,publier_tv;

    private int TotalFriend = 0;
    private View rootView;
    private RelativeLayout amis_layout,mes_group_layout;
    private RelativeLayout invite_member_layout,invite_non_member_layout;
    private RelativeLayout 	 layout_publier;

    /**
     * from starts empty rather than null, but becomes null if the arguments lack "from", which is
     * why every comparison checks for null. membersJSONString stays empty until the friends
     * request returns 200, so a row tapped before then passes an empty string.
     */
    private String from = "", membersJSONString = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.create_chasse_step_invite, container, false);

        etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        amis_tv = (TextView) rootView.findViewById(R.id.invite_mes_amis);
        invite_mes_group_tv = (TextView) rootView.findViewById(R.id.invite_mes_group);
        amis_layout = (RelativeLayout) rootView.findViewById(R.id.amis_layout);
        mes_group_layout = (RelativeLayout) rootView.findViewById(R.id.mes_group_layout);
        invite_non_member_layout = (RelativeLayout) rootView.findViewById(R.id.invite_non_member_layout);
        invite_member_layout     = (RelativeLayout) rootView.findViewById(R.id.invite_member_layout);
        publier_tv               = (TextView) rootView.findViewById(R.id.continue_tv);
        layout_publier           = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);



        // Without arguments no fetch runs, loungeID keeps its inherited value and from stays
        // empty, so continue falls through to onBackPress.
        if(getArguments()!=null){
            loungeID = getArguments().getInt("chasseID");
            from = getArguments().getString("from");

            // Offline, nothing is fetched: membersJSONString stays empty and the label depends
            // only on a TotalMyGroup set earlier.
            if(InternetConnection.isConnected(mActivity)){
                new GetMyFriendsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            if(from!= null && from.equalsIgnoreCase("EditChasseMainFragment")){
                publier_tv.setText(R.string.termine);
            }

        }

        // Shows a count already known from an earlier screen straight away, e.g. "(3)" appended to
        // the mes_group string; a count of zero leaves the plain layout text until the task
        // updates it.
        if(TotalMyGroup>0){
            invite_mes_group_tv.setText(getString(R.string.mes_group)+" ("+TotalMyGroup+")");
        }

        mes_group_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteGroup();
            }
        });

        amis_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteAmisToGroup();
            }
        });

        invite_member_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteMemberNaturapass();
            }
        });

        invite_non_member_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteNonMemberNaturapass();
            }
        });



        layout_publier.setSelected(true);
        layout_publier.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Three outcomes. The creation flow moves on to agenda selection, the edit flow
                // returns to the named edit fragment, and any other caller pops back.
                if (from != null && from.equalsIgnoreCase("CreateChasseFragmentStep4")){
                    showSelectGroupAgenda();
                }else if(from != null && from.equalsIgnoreCase("EditChasseMainFragment")){
                    mActivity.returnFragmentByName("EditChasseMainFragment");
                }else
                    ChasseInvitationFragment.this.onBackPress();
            }
        });

        // show is false only when reached from creation step 4: the header back button is then
        // hidden, while cancel is hidden in every case.
        boolean show = from == null || !from.equalsIgnoreCase("CreateChasseFragmentStep4");
        handleHeaderBotton(rootView,show);

        btn_cancel.setVisibility(View.GONE);
        btn_back.setVisibility(show? View.VISIBLE : View.GONE);

        setupViews(rootView,true);
        etape_title_tv.setTypeface(helevita_bold);
        // Only in the creation flow is the application-wide alert value set to -1.
        if(!show)
            ((NaturapassApplication)mActivity.getApplicationContext()).setShowAlertExist(-1);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    // Loads the group count and the friend list in the background

    private  class GetMyFriendsDoInBackround extends AsyncTask<Void, Void, Void>{
        /**
         * Starts as an empty response and is replaced by the result of the friends request.
         */
        WebResponse wr;

        public GetMyFriendsDoInBackround() {}

        @Override
        protected void onPreExecute() {
            wr = new WebResponse();
            // onPreExecute runs on the UI thread, so the progress dialog appears before the
            // network call begins.
            showProgressDialog(true);

        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                // The group count is read first; it catches its own exceptions, so a database
                // failure does not stop the friends request.
                getWebserviceDetails();
                getMembersAndMyFriends();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }



        protected void onPostExecute(Void unused) {
            // getString and the views need an attached fragment, so the label update and dialog
            // dismissal happen only while it is still added.
            if(isAdded()){
                runPostExecute();
                showProgressDialog(false);
            }
        }

        private void getMembersAndMyFriends() {
            // Checked from the background thread because getString below needs the fragment
            // attached to resolve resources.
            if(!isAdded())
                return;
            try{

                //1. friends webservice
                String urlFriends = getString(R.string.lounges_url) +    "/" + loungeID + "/" +
                        getString(R.string.subscribers_url) + "/friend" + "?all=1";

                wr = BaseWebService.getInstance().get(urlFriends);
                if (wr.code == 200){

                    // The body is stored before parsing, so sub-screens still receive it even if
                    // the "myfriends" parse below throws.
                    membersJSONString =  wr.content;

                    JSONObject object = new JSONObject(wr.content);

                    // "myfriends" is read as a string and reparsed as an array; its length becomes
                    // TotalFriend.
                    JSONArray arr = new JSONArray(object.getString("myfriends"));
                    TotalFriend = arr.length();

                } else if (wr.code == 1000) {
                    showToast(wr.content);
                }

            }catch(Exception e){
                e.printStackTrace();
            }

        }
        public void getWebserviceDetails(){

            try {
                // Queries the group table only when no positive count is known, so a count from an
                // earlier step is kept; an empty table gives 0 and leaves the label unchanged.
                TotalMyGroup = (TotalMyGroup>0)?TotalMyGroup : GroupDB.getInstance().getTotalRowsinTable();
            }catch(Exception e){
                e.printStackTrace();
            }

        }

        public void runPostExecute(){

            try {
                if(TotalMyGroup>0){
                    // Repeats the label format used in onCreateView, now with the count read in
                    // the background.
                    invite_mes_group_tv.setText(getString(R.string.mes_group)+" ("+TotalMyGroup+")");
                }

            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Each invite screen replaces content_frame and is added to the back stack, so Back returns to
     * this step with its views rebuilt by onCreateView.
     */
    private void showInviteGroup(){
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from",from);
        args.putString("membersJSONString",membersJSONString);


        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ChasseInviteGroupFragment profile = new ChasseInviteGroupFragment();
        profile.setArguments(args);
        // The tag names the creation flow even when reached from editing; fragments looked up by
        // tag depend on this exact string.
        ft.replace(R.id.content_frame, profile, "CreateChasseInviteGroupFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void showInviteAmisToGroup(){

        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from",from);
        args.putString("membersJSONString",membersJSONString);


        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ChasseInviteAmisFragment profile = new ChasseInviteAmisFragment();
        profile.setArguments(args);
        ft.replace(R.id.content_frame, profile, "CreateChasseInviteAmisFragment");
        ft.addToBackStack(null);
        ft.commit();

    }

    private void showInviteMemberNaturapass(){

        FragmentManager fm = mActivity.getSupportFragmentManager();
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from",from);
        args.putString("membersJSONString",membersJSONString);

        ChasseInviteMemberFragment fragment = new ChasseInviteMemberFragment();
        fragment.setArguments(args);
        // Takes a new fragment manager reference although fm is already held; both refer to the
        // activity's support manager.
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment, "CreateChasseInviteMemberFragment");
        ft.addToBackStack(null);
        ft.commit();

    }

    private void showInviteNonMemberNaturapass(){
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from",from);
        args.putString("membersJSONString",membersJSONString);

        ChasseInviteNonNatiz fragment = new ChasseInviteNonNatiz();
        fragment.setArguments(args);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment, "ChasseInviteNonNatiz");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Passes "InviteToChasseFragment" as the caller instead of the received from value, and no
     * members JSON, so the agenda step sees this screen as its origin.
     */
    private void showSelectGroupAgenda(){

        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from","InviteToChasseFragment");


        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        CreateChasseSelectGroupAgendaStep1 profile = new CreateChasseSelectGroupAgendaStep1();
        profile.setArguments(args);
        ft.replace(R.id.content_frame, profile, "CreateChasseSelectGroupAgendaStep1");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Cancel uses the base behaviour only in the creation flow from step 4; from any other caller
     * the activity returns to level 4.
     */
    @Override
    protected void onCancelClick() {
        if (from != null && from.equalsIgnoreCase("CreateChasseFragmentStep4"))
            super.onCancelClick();
        else mActivity.returnToLevel(4);
    }
}
