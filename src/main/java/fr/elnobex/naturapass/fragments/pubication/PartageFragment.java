/*
 * Asks whether the publication should be shared. Yes opens ChoixPartageFragment with the
 * publication. No acts only while a new publication is being created: it strips any "receivers"
 * list from the stored observation, resets the share settings in preferences to unshared, and
 * opens ValidationFragment. The preference values written here are the ones PublierHelper reads
 * when it builds the request. The publication and origin code persist through arguments and saved
 * state, as in the other screens of this flow.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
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
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;

import org.json.JSONObject;

public class PartageFragment extends BaseFragment implements View.OnClickListener {

    private Publications publication;
    private Button btnNON;
    private Button btnOUI;
    private RelativeLayout btnBack;
    private RelativeLayout btnCancel;
    private TextView tvLine1;
    private int from = NPConstants.FROM_MUR;

    /**
     * The "post" and "from" keys must match those read in onCreate and written in
     * onSaveInstanceState.
     */
    public static PartageFragment createInstance(Publications publication, int from) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("post", publication);
        bundle.putInt("from", from);
        PartageFragment frag = new PartageFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is preferred so that a publication reloaded by the cancel dialog survives
        // recreation.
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
        View view = inflater.inflate(R.layout.partage, container, false);
        btnNON = (Button) view.findViewById(R.id.btn_non);
        btnOUI = (Button) view.findViewById(R.id.btn_oui);
        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);
        tvLine1 = (TextView) view.findViewById(R.id.tv_line_1);
        btnOUI.setOnClickListener(this);
        btnNON.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        setupViews(view, true);
        tvLine1.setTypeface(helevita_bold);

        return view;
    }

    @Override
    public void onClick(View v) {


        // A transaction is begun on every click, but only the two navigation branches commit it.
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction trans = fragmentManager.beginTransaction();

        switch (v.getId()) {
            case R.id.btn_back:
                onBackPress();
                break;

            case R.id.btn_cancel:

                showAlertPublication(from, new AlertListener() {

                    @Override
                    public void finish(boolean ishavePublication) {
                        // Reloads only when the dialog reports an existing publication, copying it
                        // through a Parcel round trip into the field.
                        if (ishavePublication) {
                            Publications publications = ((NaturapassApplication) mActivity.getApplicationContext()).getmEditPublications();
                            if (publications != null) {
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
                // With an edited publication this branch does nothing, so the click is ignored.
                if (publication == null) {
                    try {
                        // Defaults to null, and TextUtils.isEmpty treats null and "" alike, so an
                        // absent or emptied observation skips the parsing.
                        String receivers = PreferenceUtils.getString("obser_value", null, mActivity);
                        if (!TextUtils.isEmpty(receivers)) {
                            JSONObject json = new JSONObject(receivers);
                            // Only observation.receivers is removed before the JSON is written
                            // back: {"observation":{"receivers":[3],"a":1}} is saved as
                            // {"observation":{"a":1}}. Without that key, nothing is rewritten.
                            if (json.has("observation")) {
                                JSONObject observation = json.getJSONObject("observation");
                                if (observation.has("receivers")) {
                                    observation.remove("receivers");
                                    PreferenceUtils.saveString("obser_value",json.toString(),mActivity);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // an unreadable stored observation is left as it is
                    }

                    // createJSON reads these keys, so the request goes out with share "0" and with
                    // groups and hunts as "[]".
                    PreferenceManager.setPublicationSettingShareOption("0", mActivity);
                    PreferenceUtils.saveString("publication_group_ids", "", mActivity);
                    PreferenceUtils.saveString("publication_hunt_ids", "", mActivity);
                    // Unlike the other screens, this entry is named, so the back stack can be
                    // popped to this transaction by that name.
                    trans.addToBackStack(ValidationFragment.class.getSimpleName());
                    trans.replace(R.id.content_frame, ValidationFragment.createInstance(null, from), ValidationFragment.class.getSimpleName()).commit();
                }
                break;
            case R.id.btn_oui:
                trans.addToBackStack(null);
                // The favorite argument is null here; only the publication and the origin code are
                // passed on.
                trans.replace(R.id.content_frame, ChoixPartageFragment.getInstance(publication, null, from), ChoixPartageFragment.class.getSimpleName()).commit();
                break;
        }
    }

}
