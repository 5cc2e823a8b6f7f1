/*
 * Offers two ways to add people who are not members to a lounge: invite them by email or register
 * them by hand. Each choice passes the same "chasseID" and "from" arguments to the next fragment.
 * It replaces the content frame and goes on the back stack, so Back returns to this chooser.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseBaseFragment;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateParticipantFictifStep1;

public class ChasseInviteNonNatiz extends CreateChasseBaseFragment {
    private View rootView;
    private TextView etape_title_tv, etape_desc_tv, amis_tv, invite_mes_group_tv, publier_tv, number_amis_tv;
    private RelativeLayout email_layout, inscription_layout, layout_publier;
    /**
     * objectID holds the "chasseID" argument and is only forwarded to the next screens.
     */
    private int objectID = 0, TotalFriend = 0;
    private String from = "", membersJSONString = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chasse_invite_non_natiz, container, false);
        etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        etape_desc_tv = (TextView) rootView.findViewById(R.id.etape_desc_tv);
        amis_tv = (TextView) rootView.findViewById(R.id.invite_mes_amis);
        invite_mes_group_tv = (TextView) rootView.findViewById(R.id.invite_mes_group);

        email_layout = (RelativeLayout) rootView.findViewById(R.id.amis_layout);
        inscription_layout = (RelativeLayout) rootView.findViewById(R.id.mes_group_layout);

        publier_tv = (TextView) rootView.findViewById(R.id.continue_tv);
        layout_publier = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

        if (getArguments() != null) {
            // getInt without a default gives 0 when the key is missing, and that 0 is then
            // forwarded as is.
            objectID = getArguments().getInt("chasseID");
            from = getArguments().getString("from");
        }
        publier_tv.setTypeface(helevita_bold);

        // The layout with id mes_group_layout opens the manual registration flow. The one with id
        // amis_layout, below, opens the email invite.
        inscription_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateInscriptionManuelle();
            }
        });
        email_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteEmail();
            }
        });

        handleHeaderBotton(rootView, loungeID > 0);
        setupViews(rootView, true);

        etape_title_tv.setTypeface(helevita_bold);

        amis_tv.setTypeface(helevita_bold);
        invite_mes_group_tv.setTypeface(helevita_bold);
        return rootView;
    }

    /**
     * The fragment is registered under the tag "CreateChasseInviteNonMemberFragment", not its
     * class name. Any findFragmentByTag lookup must use that exact string.
     */
    private void showInviteEmail() {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", objectID);
        bundle.putString("from", from);

        ChasseInviteNonMemberFragment nextFrag = new ChasseInviteNonMemberFragment();
        nextFrag.setArguments(bundle);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, nextFrag, "CreateChasseInviteNonMemberFragment");
        // A null back-stack name still records the transaction, so one Back press pops it and
        // shows this screen again.
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Builds the same bundle as the email path, so CreateParticipantFictifStep1 receives the
     * lounge ID under "chasseID" and the unchanged "from" value.
     */
    private void showCreateInscriptionManuelle() {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", objectID);
        bundle.putString("from", from);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        CreateParticipantFictifStep1 nextFrag = new CreateParticipantFictifStep1();
        nextFrag.setArguments(bundle);
        ft.replace(R.id.content_frame, nextFrag, "CreateParticipantFictifStep1");
        ft.addToBackStack(null);
        ft.commit();
    }


    /**
     * Cancel acts the same as the back button on this screen.
     */
    @Override
    protected void onCancelClick() {
        onBackPress();
    }
}
