/*
 * Asks whether the publication being created or edited should carry a location and routes the
 * answer: yes opens CarteFragment with the publication, no opens SpecificationsFragment. The
 * publication and the origin code travel in the arguments Bundle from getInstance. onCreate reads
 * them back and onSaveInstanceState writes them again, so both survive recreation. Each time the
 * view is built, the stored "obser_value" preference is emptied, and PartageFragment later reads
 * that empty value as no stored observation.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class GeolocalisationFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Null while a new publication is being created; set from the arguments, from saved state, or
     * by the cancel dialog's reload.
     */
    private Publications publication;
    /**
     * Origin code handed to each following screen and to the cancel dialog; stays FROM_MUR
     * whenever neither arguments nor saved state carry a value.
     */
    private int from = NPConstants.FROM_MUR;
    private Button btnNON;
    private Button btnOUI;
    private RelativeLayout btnBack;
    private RelativeLayout btnCancel;
    private TextView tvLine1;

    /**
     * Values go through setArguments so the framework restores them when it recreates the
     * fragment; the "post" and "from" keys must match those read in onCreate.
     */
    public static GeolocalisationFragment getInstance(Publications publication, int from) {
        Bundle bundle = new Bundle();
        bundle.putInt("from", from);
        bundle.putParcelable("post", publication);
        GeolocalisationFragment frag = new GeolocalisationFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is preferred over the arguments because it holds the latest value, including
        // a publication reloaded by the cancel dialog after creation.
        if (savedInstanceState != null) {
            publication = savedInstanceState.getParcelable("post");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
        } else {
            publication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("post", publication);
        outState.putInt("from", from);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.geolocalisation, container, false);
        btnNON = (Button) view.findViewById(R.id.btn_non);
        btnOUI = (Button) view.findViewById(R.id.btn_oui);
        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);
        tvLine1 = (TextView) view.findViewById(R.id.tv_line_1);
        btnOUI.setOnClickListener(this);
        btnNON.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // Runs every time the view is created, including on return through the back stack, so any
        // observation stored by later screens is cleared again.
        PreferenceUtils.saveString("obser_value", "", mActivity);
        setupViews(view, true);
        tvLine1.setTypeface(helevita_bold);
        return view;
    }

    @Override
    public void onClick(View v) {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction trans = fragmentManager.beginTransaction();

        switch (v.getId()) {
            case R.id.btn_back:
                onBackPress();
                break;
            case R.id.btn_cancel:
                // The dialog decides what cancelling means; when it reports an existing
                // publication, the field is refreshed from the application's edit publication.
                showAlertPublication(from, new AlertListener() {

                    @Override
                    public void finish(boolean ishavePublication) {
                        if (ishavePublication) {
                            Publications publications = ((NaturapassApplication) mActivity.getApplicationContext()).getmEditPublications();
                            if (publications != null) {
                                // Parcel round trip: write the publication, rewind with
                                // setDataPosition(0) so reading starts at the first byte, rebuild
                                // through CREATOR, then recycle the pooled parcel. The field then
                                // holds the CREATOR-built instance instead of the application's
                                // reference.
                                Parcel parcel = Parcel.obtain();
                                publications.writeToParcel(parcel, 0);
                                parcel.setDataPosition(0);
                                publication = Publications.CREATOR.createFromParcel(parcel);
                                parcel.recycle();
                            }
                        }
                    }
                });
                break;
            case R.id.btn_non:
                // The back-stack entry lets the back button return to this question.
                trans.addToBackStack(null);
                trans.replace(R.id.content_frame, SpecificationsFragment.createInstance(from), SpecificationsFragment.class.getSimpleName()).commit();
                break;
            case R.id.btn_oui:
                trans.addToBackStack(null);
                // Unlike the no branch, the map screen receives the publication as well as the
                // origin code.
                trans.replace(R.id.content_frame, CarteFragment.createInstance(publication, from), CarteFragment.class.getSimpleName()).commit();
                break;
        }
    }
}
