/*
 * Base for the settings screens that share a five-tab bar. setupMenuBar finds the tab views in a
 * given layout, highlights the current tab, and sends every tab click through one listener to an
 * overridable callParam hook. currentTabs, set by setVisibleMenuBar, makes a click on the already
 * active tab do nothing. Subclasses override only the hooks they navigate from; the others stay
 * empty. showPdf hands a local file to an app that views PDFs.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.BaseFragment;

import java.io.File;

public class ParamBaseFragment extends BaseFragment {
    /**
     * Tab ids compared with currentTabs. The values are plain identifiers; for example, the
     * address screen passes PARAM_ADDRESS, 4.
     */
    protected static final int PARAM_PUB = 1;
    protected static final int PARAM_PROFILE = 5;
    protected static final int PARAM_EMAIL = 2;
    protected static final int PARAM_ADDRESS = 4;
    protected static final int PARAM_SMARTPHONE = 3;
    /**
     * 0 matches no tab, so until setVisibleMenuBar runs no tab click is suppressed.
     */
    protected int currentTabs = 0;

    protected RelativeLayout btnPublication,btnProfile, btnEmail, btnAddress, btnSmartPhone, btnBack;
    protected ImageView icPublication, icProfile,icEmail, icAddress, icSmartPhone;
    protected TextView tvPublication, tvProfile, tvEmail, tvAddress, tvSmartPhone;


    /**
     * Empty default hooks; any tab whose hook a subclass leaves as is does nothing when clicked.
     */
    protected void callParamEmail() {};

    protected void callParamSmartphone() {};

    protected void callParamPublication() {};


    protected void callParamProfile() {};

    protected void callParamAddress() {};



    @Override
    public void setVisibleMenuBar(int current) {
        // Stored first so the click listener knows which tab is active.
        currentTabs = current;
        // A tab whose id equals current gets its active icon and dark text; every other tab gets
        // the inactive icon and light text. A value matching no id leaves all tabs inactive.
        icPublication.setImageResource(current == PARAM_PUB ? R.drawable.param_ic_general_active : R.drawable.param_ic_general_inactive);
        tvPublication.setTextColor(ContextCompat.getColor(mActivity, current == PARAM_PUB ? R.color.mur_gray_black : R.color.mur_gray_white));
        icEmail.setImageResource(current == PARAM_EMAIL ? R.drawable.param_ic_email : R.drawable.param_ic_email_unactive);
        tvEmail.setTextColor(ContextCompat.getColor(mActivity, current == PARAM_EMAIL ? R.color.mur_gray_black : R.color.mur_gray_white));
        icSmartPhone.setImageResource(current == PARAM_SMARTPHONE ? R.drawable.param_ic_smartphones_active : R.drawable.param_ic_smartphones_unactive);
        tvSmartPhone.setTextColor(ContextCompat.getColor(mActivity, current == PARAM_SMARTPHONE ? R.color.mur_gray_black : R.color.mur_gray_white));
        icAddress.setImageResource(current == PARAM_ADDRESS ? R.drawable.param_ic_address_active : R.drawable.param_ic_address_unactive);
        tvAddress.setTextColor(ContextCompat.getColor(mActivity, current == PARAM_ADDRESS ? R.color.mur_gray_black : R.color.mur_gray_white));
        icProfile.setImageResource(current == PARAM_PROFILE ? R.drawable.param_ic_pub_active : R.drawable.param_ic_pub_unactive);
        tvProfile.setTextColor(ContextCompat.getColor(mActivity,current == PARAM_PROFILE ? R.color.mur_gray_black : R.color.mur_gray_white));
    }

    /**
     * Must run after the layout is inflated, since setVisibleMenuBar and the click listener both
     * read the fields found here.
     */
    @Override
    public void setupMenuBar(View btns,int current) {
        btnBack = (RelativeLayout) btns.findViewById(R.id.btn_back);
        btnPublication = (RelativeLayout) btns.findViewById(R.id.btn_param_mur);
        btnProfile = (RelativeLayout) btns.findViewById(R.id.btn_param_profile);
        btnEmail = (RelativeLayout) btns.findViewById(R.id.btn_param_email);
        btnSmartPhone = (RelativeLayout) btns.findViewById(R.id.btn_param_smartphones);
        btnAddress = (RelativeLayout) btns.findViewById(R.id.btn_param_address);

        icProfile = (ImageView) btns.findViewById(R.id.ic_param_profile);
        icPublication = (ImageView) btns.findViewById(R.id.ic_param_mur);
        icEmail = (ImageView) btns.findViewById(R.id.ic_param_email);
        icSmartPhone = (ImageView) btns.findViewById(R.id.ic_param_smartphones);
        icAddress = (ImageView) btns.findViewById(R.id.ic_param_address);

        tvProfile = (TextView) btns.findViewById(R.id.txt_btn_param_profile);
        tvPublication = (TextView) btns.findViewById(R.id.txt_btn_param_mur);
        tvEmail = (TextView) btns.findViewById(R.id.txt_btn_param_email);
        tvSmartPhone = (TextView) btns.findViewById(R.id.txt_btn_param_smartphones);
        tvAddress = (TextView) btns.findViewById(R.id.txt_btn_param_address);

        // The highlight is set before the listeners are attached.
        setVisibleMenuBar(current);



        btnBack.setOnClickListener(onClickListener);
        btnProfile.setOnClickListener(onClickListener);
        btnPublication.setOnClickListener(onClickListener);
        btnEmail.setOnClickListener(onClickListener);
        btnSmartPhone.setOnClickListener(onClickListener);

        btnAddress.setOnClickListener(onClickListener);

    }

    /**
     * Shared by all six buttons and dispatches on the view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {


        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_back:
                    // Back always runs; it has no active-tab check.
                    onBackPress();
                    break;
                case R.id.btn_param_mur:
                    // Clicking the active tab returns early without calling its hook.
                    if(currentTabs == PARAM_PUB)
                        return;
                    callParamPublication();
                    break;

                case R.id.btn_param_email:
                    if(currentTabs == PARAM_EMAIL)
                        return;
                    callParamEmail();
                    break;
                case R.id.btn_param_smartphones:
                    if(currentTabs == PARAM_SMARTPHONE)
                        return;
                    callParamSmartphone();
                    break;
                case R.id.btn_param_address:
                    if(currentTabs == PARAM_ADDRESS)
                        return;
                    callParamAddress();
                    break;
                case R.id.btn_param_profile:
                    if(currentTabs == PARAM_PROFILE)
                        return;
                    callParamProfile();
                    break;

            }
        }
    };
    /**
     * Opens the file at path with an ACTION_VIEW intent of type application/pdf. NO_HISTORY keeps
     * the viewer out of the history once the user leaves it. Any exception, such as no app able to
     * handle the intent, is printed and ignored.
     */
    public void showPdf(String path){
        try
        {
            File pdfFile = new File(path);

            System.out.println(pdfFile.getPath());
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }
    }
}
