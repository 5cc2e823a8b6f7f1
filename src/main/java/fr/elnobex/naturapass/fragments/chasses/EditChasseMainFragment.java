/*
 * Shows the edit menu for an existing hunt lounge and opens a separate screen for each editable
 * part. onCreateView sets the application-wide alert mode to FROM_CHASSE and reads loungeID and
 * loungeObject, which are base-class fields, from the arguments. It then wires each row to replace
 * content_frame with a step fragment. Each of those fragments gets the same bundle of chasseID,
 * chasseObject and from, and each transaction goes on the back stack, so Back returns to this
 * menu. The publish button only goes back, and onBackPress resets the alert mode to -1.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseBaseFragment;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseChoiceGroupStep1;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseFragment;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseFragmentStep1_1;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseFragmentStep1_2;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseFragmentStep2;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseFragmentStep3;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseSelectGroupAgendaStep2;

public class EditChasseMainFragment extends CreateChasseBaseFragment {
    /**
     * Every bundle built here carries this value under "from", so each opened fragment can tell
     * that this screen called it.
     */
    private final String from = "EditChasseMainFragment";
    private TextView etape_title_tv, publier_tv;
    private RelativeLayout info_layout, access_layout, geo_layout,
            invite_layout, import_layout, add_agenda_layout,
            manage_admin_layout, limit_pub_layout, limit_discussion_layout,
            layout_publier;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This alert mode stays set while this menu and its sub-screens are in use, and
        // onBackPress clears it.
        NaturapassApplication elnoBex = (NaturapassApplication) mActivity.getApplicationContext();
        elnoBex.setShowAlertExist(NPConstants.FROM_CHASSE);

        rootView = inflater.inflate(R.layout.edit_chasse_main_layout, container, false);

        etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        info_layout = (RelativeLayout) rootView.findViewById(R.id.info_layout);
        access_layout = (RelativeLayout) rootView.findViewById(R.id.access_layout);
        geo_layout = (RelativeLayout) rootView.findViewById(R.id.geo_layout);
        invite_layout = (RelativeLayout) rootView.findViewById(R.id.invite_layout);
        import_layout = (RelativeLayout) rootView.findViewById(R.id.import_layout);
        add_agenda_layout = (RelativeLayout) rootView.findViewById(R.id.add_agenda_layout);
        manage_admin_layout = (RelativeLayout) rootView.findViewById(R.id.manage_admin_layout);
        limit_pub_layout = (RelativeLayout) rootView.findViewById(R.id.limit_pub_layout);
        limit_discussion_layout = (RelativeLayout) rootView.findViewById(R.id.limit_discussion_layout);
        // The publish label is bound to the continue_tv view of the layout.
        publier_tv = (TextView) rootView.findViewById(R.id.continue_tv);

        layout_publier = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

        // Without arguments, loungeID and loungeObject keep whatever the base fragment already
        // holds. showEditAdmin calls a method on loungeObject, so loungeObject must be set before
        // the admin row is tapped.
        if (getArguments() != null) {
            loungeID = getArguments().getInt("chasseID");
            loungeObject = (MesLounges) getArguments().getParcelable("chasseObject");
        }

        // These two limit rows build their bundle and transaction inline. Each does the same steps
        // as the show helpers below, with Step1_1 and Step1_2 as targets.
        limit_pub_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putInt("chasseID", loungeID);
                args.putParcelable("chasseObject", loungeObject);
                args.putString("from", from);

                // replace removes this menu from content_frame. addToBackStack(null) lets Back
                // undo the replace and show the menu again.
                FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                Fragment fragment = new CreateChasseFragmentStep1_1();
                fragment.setArguments(args);
                mFragmentTransaction.replace(R.id.content_frame, fragment, "CreateChasseFragmentStep1_1");
                mFragmentTransaction.addToBackStack(null);
                mFragmentTransaction.commit();
            }
        });

        limit_discussion_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putInt("chasseID", loungeID);
                args.putParcelable("chasseObject", loungeObject);
                args.putString("from", from);

                FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                Fragment fragment = new CreateChasseFragmentStep1_2();
                fragment.setArguments(args);
                mFragmentTransaction.replace(R.id.content_frame, fragment, "CreateChasseFragmentStep1_2");
                mFragmentTransaction.addToBackStack(null);
                mFragmentTransaction.commit();
            }
        });

        // Each remaining row hands off to a private helper that opens one editing screen.
        info_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditInfo();
            }
        });

        access_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditType();
            }
        });

        geo_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditGeo();
            }
        });

        invite_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditInvitation();
            }
        });

        import_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditImportGeoGroup();
            }
        });

        add_agenda_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectGroupAgenda();
            }
        });

        manage_admin_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditAdmin();
            }
        });

        // The button is put in the selected state, so a state-list background can draw it
        // differently.
        layout_publier.setSelected(true);

        layout_publier.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Publishing sends no data from here; it only pops back, since the changes are
                // made in the sub-screens.
                mActivity.onBackPressed();
            }
        });

        // The header and the shared views come from base-class setup run on this root view. Both
        // are called with true, and the typefaces below are set after this setup.
        handleHeaderBotton(rootView, true);
        setupViews(rootView, true);

        etape_title_tv.setTypeface(helevita_bold);
        publier_tv.setTypeface(helevita_bold);

        // Clear Temp Data
        Utils.deleteFile(mActivity, "new_tree");
        return rootView;
    }

    /**
     * Opens CreateChasseFragment, the lounge information step, tagged "CreateChasseFragmentStep1".
     * The tag therefore differs from the class name, so any lookup by tag must use this string.
     */
    private void showEditInfo() {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putParcelable("chasseObject", loungeObject);
        args.putString("from", from);

        FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new CreateChasseFragment();
        fragment.setArguments(args);
        mFragmentTransaction.replace(R.id.content_frame, fragment, "CreateChasseFragmentStep1");
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commit();
    }

    /**
     * Opens Step2, the screen for the lounge's access type, tagged with its class name.
     */
    private void showEditType() {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putParcelable("chasseObject", loungeObject);
        args.putString("from", from);

        FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new CreateChasseFragmentStep2();
        fragment.setArguments(args);
        mFragmentTransaction.replace(R.id.content_frame, fragment, "CreateChasseFragmentStep2");
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commit();
    }

    /**
     * Opens Step3, the location screen. The fragment is built before the transaction starts; the
     * transaction only uses the finished fragment, so this order has no effect.
     */
    private void showEditGeo() {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putParcelable("chasseObject", loungeObject);
        args.putString("from", from);

        Fragment fragment = new CreateChasseFragmentStep3();
        fragment.setArguments(args);

        FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.content_frame, fragment, "CreateChasseFragmentStep3");
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commit();
    }

    /**
     * Opens the invitation screen with the same three arguments as the other rows.
     */
    private void showEditInvitation() {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putParcelable("chasseObject", loungeObject);
        args.putString("from", from);

        Fragment fragment = new ChasseInvitationFragment();
        fragment.setArguments(args);
        FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.content_frame, fragment, "ChasseInvitationFragment");
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commit();
    }

    /**
     * Opens the group-choice screen used to import from a group, tagged with its class name.
     */
    private void showEditImportGeoGroup() {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putParcelable("chasseObject", loungeObject);
        args.putString("from", from);

        FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new CreateChasseChoiceGroupStep1();
        fragment.setArguments(args);
        mFragmentTransaction.replace(R.id.content_frame, fragment, "CreateChasseChoiceGroupStep1");
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commit();
    }

    /**
     * Opens the screen that picks a group agenda to add the lounge to.
     */
    private void showSelectGroupAgenda() {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putParcelable("chasseObject", loungeObject);
        args.putString("from", from);

        FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new CreateChasseSelectGroupAgendaStep2();
        fragment.setArguments(args);
        mFragmentTransaction.replace(R.id.content_frame, fragment, "CreateChasseSelectGroupAgendaStep2");
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commit();
    }

    /**
     * Opens the admin and ban management screen. It adds two flags to the common arguments.
     */
    private void showEditAdmin() {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putParcelable("chasseObject", loungeObject);
        args.putString("from", from);
        // isShowAdmin is set to true only on this path.
        args.putBoolean("isShowAdmin", true);
        // isAdmin is true only when the subscriber access equals 3; access 3 gives true, and 1 or
        // 2 give false.
        args.putBoolean("isAdmin", loungeObject.getSubscriberAccess() == 3);

        FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new ChasseAdminBannirManagement();
        fragment.setArguments(args);
        mFragmentTransaction.replace(R.id.content_frame, fragment, "ChasseAdminBannirManagement");
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commit();
    }


    @Override
    public void onBackPress() {
        // The base handling runs first, and only then is the alert mode set to -1, the mode
        // onCreateView replaced with FROM_CHASSE.
        super.onBackPress();
        NaturapassApplication elnoBex = (NaturapassApplication) mActivity.getApplicationContext();
        elnoBex.setShowAlertExist(-1);
    }
}
