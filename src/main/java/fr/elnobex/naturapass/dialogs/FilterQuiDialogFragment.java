/*
 * Offers a list of filter rows and records choices in shared preferences instead of returning
 * them. The "moi" and "amis" rows each set their own "tmp_*_displayshare" flag and close the
 * dialog. On a later opening, a row whose flag is already true is hidden. The person, agenda and
 * group rows each open a FilterSearchDialogFragment of the matching type on top of this one, and
 * this dialog closes when that search dialog is dismissed.
 */
package fr.elnobex.naturapass.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;

public class FilterQuiDialogFragment extends BaseDialog implements View.OnClickListener {

    private RelativeLayout moi_layout;
    private RelativeLayout amis_layout;
    private RelativeLayout personne_layout;
    private RelativeLayout agenda_layout;
    private RelativeLayout groupe_layout;
    private LinearLayout ll_content;

    private LinearLayout llRoot;
    private TextView title;
    private boolean isFilterQui = false;

    private RelativeLayout rlAnnuler;
    private RelativeLayout rlValider;

    /**
     * Attached to every search dialog opened here. Clearing the three flags lets the rows open a
     * search again, and the trailing dismiss closes this dialog as well, so both go away together.
     */
    private DialogInterface.OnDismissListener myOnDismissListener = new OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            isShowSearchPeople = false;
            isShowSearchAgenda = false;
            isShowSearchGroup = false;
            dismiss();
        }
    };

    /**
     * Each flag blocks a second search dialog of its type while one is already open, for example
     * after a double tap on the row.
     */
    private boolean isShowSearchPeople = false;
    private boolean isShowSearchAgenda = false;
    private boolean isShowSearchGroup = false;
    private int from;

    /**
     * The from value chooses the title and Valider colours in onCreate and is passed unchanged to
     * each search dialog.
     */
    public FilterQuiDialogFragment(Context context, boolean isFilterQui, int theme, int from) {
        super(context, theme);
        this.isFilterQui = isFilterQui;
        this.from = from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filter_qui_dialog_fragment);

        getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        rlAnnuler = (RelativeLayout) findViewById(R.id.btn_annuler);
        rlValider = (RelativeLayout) findViewById(R.id.btn_valider);
        llRoot = (LinearLayout) findViewById(R.id.root);
        title = (TextView) findViewById(R.id.title);

        moi_layout = (RelativeLayout) findViewById(R.id.moi_layout);
        amis_layout = (RelativeLayout) findViewById(R.id.amis_layout);
        personne_layout = (RelativeLayout) findViewById(R.id.personne_layout);
        agenda_layout = (RelativeLayout) findViewById(R.id.agenda_layout);
        groupe_layout = (RelativeLayout) findViewById(R.id.groupe_layout);
        ll_content = (LinearLayout) findViewById(R.id.content);
        moi_layout.setOnClickListener(this);
        amis_layout.setOnClickListener(this);
        personne_layout.setOnClickListener(this);
        agenda_layout.setOnClickListener(this);
        groupe_layout.setOnClickListener(this);
        rlValider.setOnClickListener(this);
        rlAnnuler.setOnClickListener(this);

        // Both flags default to false, which shows the rows. A row whose flag is true is hidden,
        // so it cannot be picked again.
        boolean isMoiDisplayShared = PreferenceUtils.getBoolean("tmp_moi_displayshare", false, mContext);
        moi_layout.setVisibility(isMoiDisplayShared ? View.GONE : View.VISIBLE);
        boolean isAmisDisplayShared = PreferenceUtils.getBoolean("tmp_amis_displayshare", false, mContext);
        amis_layout.setVisibility(isAmisDisplayShared ? View.GONE : View.VISIBLE);

        ll_content.setVisibility(View.VISIBLE);

        // Annuler gets one fixed colour. Valider is recoloured only for the three map sources;
        // otherwise it keeps the layout's colour.
        rlAnnuler.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));

        switch (from) {
            case NPConstants.FROM_MUR:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.mur_actionbar_background));
                break;
            case NPConstants.FROM_MAP_LIVE:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                break;
            case NPConstants.FROM_MAP:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                rlValider.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                break;
            case NPConstants.FROM_CHASSE_MAP:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                rlValider.setBackgroundColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                break;
            case NPConstants.FROM_GROUP_MAP:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                rlValider.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                break;
            default:
                break;
        }

        overrideFonts(llRoot);
        title.setTypeface(helevita_bold);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only ever sets the flag to true. Nothing in this class clears it, so the row stays
            // hidden in later openings.
            case R.id.moi_layout:
                PreferenceUtils.saveBoolean("tmp_moi_displayshare", true, mContext);
                dismiss();
                break;
            case R.id.amis_layout:
                PreferenceUtils.saveBoolean("tmp_amis_displayshare", true, mContext);
                dismiss();
                break;
            // Neither button saves anything, because choices are stored as soon as a row is
            // tapped.
            case R.id.btn_annuler:
            case R.id.btn_valider:
                dismiss();
                break;
            case R.id.personne_layout:
                // Shown on top of this dialog, which stays open underneath until the search
                // dialog's dismissal runs myOnDismissListener.
                if (!isShowSearchPeople) {
                    isShowSearchPeople = true;
                    FilterSearchDialogFragment filterSearchDialogFragment = new FilterSearchDialogFragment(mContext, NPConstants.FILTER_TYPE_PERSONAL, R.style.CustomDialog, from);
                    filterSearchDialogFragment.setOnDismissListener(myOnDismissListener);
                    filterSearchDialogFragment.show();

                }
                break;
            case R.id.agenda_layout:
                if (!isShowSearchAgenda) {
                    isShowSearchAgenda = true;
                    FilterSearchDialogFragment filterSearchDialogFragment2 = new FilterSearchDialogFragment(mContext, NPConstants.FILTER_TYPE_AGENDA, R.style.CustomDialog, from);
                    filterSearchDialogFragment2.setOnDismissListener(myOnDismissListener);
                    filterSearchDialogFragment2.show();
                }
                break;
            case R.id.groupe_layout:
                if (!isShowSearchGroup) {
                    isShowSearchGroup = true;
                    FilterSearchDialogFragment filterSearchDialogFragment3 = new FilterSearchDialogFragment(mContext, NPConstants.FILTER_TYPE_GROUP, R.style.CustomDialog, from);
                    filterSearchDialogFragment3.setOnDismissListener(myOnDismissListener);
                    filterSearchDialogFragment3.show();

                }
                break;
        }
    }
}
