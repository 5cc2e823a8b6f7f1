/*
 * Extends the member info screen with admin actions: it shows the admin actions layout and wires
 * its four entries. The pending requests, the admin and banned lists, and the invitations each
 * open a new screen on the back stack. They carry the hunt arguments from chasseArguments, or, for
 * the pending requests, the lounge id and object. showInfo adds the pending count to what the
 * parent shows, and a tap on a participant opens ModificationParticipateStep1 with that member's
 * data.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.TousLesMembers;

/**
 * The members tab of a hunt for its admins: the hunt and its participants as
 * ChasseNonAdminInfoFragment shows them, and what an admin does with them: the requests to join
 * waiting for validation (LoungeRequestFragment), the admins and the banned
 * (ChasseAdminBannirManagement), new invitations (ChasseInvitationFragment), and one participant's
 * answer, validation or removal (ModificationParticipateStep1).
 */
public class ChasseMembersManagement extends ChasseNonAdminInfoFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Made visible here; ChasseNonAdminInfoFragment itself never sets this layout visible.
        view.findViewById(R.id.admin_actions_layout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.waiting_layout).setOnClickListener(v -> showPendingRequests());
        view.findViewById(R.id.admin_layout).setOnClickListener(v -> showAdminBannirManage(true));
        view.findViewById(R.id.bannir_layout).setOnClickListener(v -> showAdminBannirManage(false));
        view.findViewById(R.id.invite_layout).setOnClickListener(v -> {
            Bundle args = chasseArguments();
            // Replaces the "GroupMur" value that chasseArguments puts, so the invitation screen
            // receives this screen's name.
            args.putString("from", "ChasseMembersManagement");
            replaceWith(new ChasseInvitationFragment(), args, "ChasseInvitationFragment");
        });
        return view;
    }

    @Override
    protected void showInfo() {
        super.showInfo();
        // The singular text is used for 0 or 1 and the plural from 2 up, so 1 gives the single
        // form and 2 the plural.
        int pending = loungeObject.getNbPending();
        ((TextView) rootView.findViewById(R.id.waiting_tv)).setText(pending + " "
                + getString(pending > 1 ? R.string.person_en_attente : R.string.person_en_attente_single));
    }

    @Override
    public void onResume() {
        super.onResume();
        // loungeObject stays null until the parent has the hunt, and showInfo reads it, hence the
        // check.
        if (loungeObject != null)
            showInfo();
    }

    private void showPendingRequests() {
        Bundle args = new Bundle();
        // The id is passed as a string here, unlike chasseID, which chasseArguments puts as an
        // int.
        args.putString("loungeId", String.valueOf(loungeID));
        args.putParcelable("meslounges", loungeObject);
        replaceWith(new LoungeRequestFragment(), args, "LoungeRequestFragment");
    }

    private void showAdminBannirManage(boolean isShowAdmin) {
        Bundle args = chasseArguments();
        args.putBoolean("isShowAdmin", isShowAdmin);
        replaceWith(new ChasseAdminBannirManagement(), args, "ChasseAdminBannirManagement");
    }

    @Override
    protected void onMemberClick(TousLesMembers member) {
        Bundle args = new Bundle();
        args.putParcelable("chasseObject", loungeObject);
        args.putString("MemberID", member.getUserId());
        args.putString("MemberName", member.getUserFullName());
        args.putString("MemberPhoto", member.getUserPhoto());
        args.putString("Comment", member.getPublicComment());
        // Access 3 marks an admin, as for the parent's crown icon; people outside the app have -1
        // and so are never admins.
        args.putBoolean("MemberAdmin", member.getAccess() == 3);
        args.putInt("MemberAccess", member.getAccess());
        args.putInt("MemberParticipate", member.getParticipation());
        args.putString("UserTag", member.getUserTag());
        replaceWith(new ModificationParticipateStep1(), args, "ModificationParticipateStep1");
    }
}
