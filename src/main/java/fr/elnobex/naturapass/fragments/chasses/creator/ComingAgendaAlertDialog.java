/*
 * Dialog offered after a hunt step, with two choices. The dashboard button closes it and returns
 * to the dashboard. The agenda button reuses a MesChasseFragment already registered under its tag,
 * or else returns to the dashboard and pushes a new one with the hunt toolbar colours. Touching
 * outside does not dismiss it.
 */
package fr.elnobex.naturapass.fragments.chasses.creator;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.dialogs.BaseDialog;
import fr.elnobex.naturapass.fragments.chasses.MesChasseFragment;

public class ComingAgendaAlertDialog extends BaseDialog implements View.OnClickListener{

    private LinearLayout llRoot;
    private TextView tvContent;
    private RelativeLayout btn_dashboard,btn_monagenda;
    private MainActivity mainActivity;

    public ComingAgendaAlertDialog(MainActivity activity) {
        super(activity);
        mainActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must come before setContentView; Android rejects feature requests after content has
        // been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coming_agenda_alert_dialog);
        // Colour 0 is fully transparent, so only the layout's own background is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        llRoot = (LinearLayout) findViewById(R.id.root);
        tvContent = (TextView) findViewById(R.id.content);

        btn_dashboard = (RelativeLayout) findViewById(R.id.btn_dashboard);
        btn_monagenda = (RelativeLayout) findViewById(R.id.btn_monagenda);

        btn_monagenda.setOnClickListener(this);
        btn_dashboard.setOnClickListener(this);

        overrideFonts(llRoot);
        tvContent.setTypeface(helevita_bold);

        setCanceledOnTouchOutside(false);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_dashboard:
                // The dialog is dismissed before navigating in both branches.
                dismiss();
                mainActivity.returnToDashboard();
                break;
            case R.id.btn_monagenda:
                dismiss();
                FragmentManager fm = mainActivity.getSupportFragmentManager();
                // The transaction is created for both branches but committed only in the branch
                // that creates a new fragment.
                FragmentTransaction ft = fm.beginTransaction();

                // The tag looked up here is the same one used below as both the fragment tag and
                // the back-stack name.
                MesChasseFragment mesChasseFragment = (MesChasseFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("MesChasseFragment");
                if (mesChasseFragment == null) {
                    // Returning to the dashboard first makes the new fragment replace
                    // content_frame on top of the dashboard state.
                    mainActivity.returnToDashboard();
                    mesChasseFragment = new MesChasseFragment();

                    ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                    ft.addToBackStack("MesChasseFragment");
                    ft.replace(R.id.content_frame, mesChasseFragment, "MesChasseFragment").commit();
                    mainActivity.getSupportActionBar().show();
                    mainActivity.setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);
                }
                else{
                    // An existing instance is brought back through the activity by name instead of
                    // adding a duplicate.
                    mainActivity.returnFragmentByName("MesChasseFragment");
                }

                break;
        }
    }
}
