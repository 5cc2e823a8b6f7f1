/*
 * Asks the user, during a publication, whether to start from a favorite. "Oui" opens
 * SelectFavoriteFragment and "non" opens LegendeFragment; each replaces the content frame and is
 * added to the back stack so back returns here. The origin code "from" arrives through the
 * arguments, survives recreation through saved state, and is passed on to the next screen and to
 * the cancel alert.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class UseFavoriteQuestionFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout btnBack;
    private RelativeLayout btnCancel;
    private Button btnNON;
    private Button btnOUI;
    private TextView tvLine1;

    /**
     * Origin of the publication flow. It falls back to FROM_MUR when neither saved state nor
     * arguments hold a "from" entry.
     */
    private int from = NPConstants.FROM_MUR;

    /**
     * The int is stored under "from", the same key that onCreate reads back.
     */
    public static UseFavoriteQuestionFragment getInstance(int from){
        Bundle args= new Bundle();
        args.putInt("from", from);

        UseFavoriteQuestionFragment fragment = new UseFavoriteQuestionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        // Saved state is checked first, so a recreated instance keeps the value written by
        // onSaveInstanceState rather than re-reading the arguments.
        if (arg0 != null) {
            from = arg0.getInt("from", NPConstants.FROM_MUR);
        } else {
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle arg0) {
        arg0.putInt("from", from);
        super.onSaveInstanceState(arg0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.favorite_question_layout, container, false);

        btnNON = (Button) view.findViewById(R.id.btn_non);
        btnOUI = (Button) view.findViewById(R.id.btn_oui);
        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);
        tvLine1 = (TextView) view.findViewById(R.id.tv_line_1);

        btnOUI.setOnClickListener(this);
        btnNON.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // Overwrites the "obser_value" preference each time the view is built. ValidationFragment
        // later copies this preference into the pending publication's observation column.
        PreferenceUtils.saveString("obser_value", "", mActivity);
        setupViews(view, true);
        tvLine1.setTypeface(helevita_bold);
        return view;
    }

    @Override
    public void onClick(View v) {

        // A transaction is begun on every click, but only the "non" and "oui" branches commit it.
        FragmentTransaction transection = mActivity.getSupportFragmentManager().beginTransaction();
        switch (v.getId()) {

            case R.id.btn_back:
                onBackPress();
                break;
            case R.id.btn_non:

                transection.addToBackStack(null);
                transection.replace(R.id.content_frame, LegendeFragment.getInstance(null, null, from), "LegendeFragment").commit();

                break;
            case R.id.btn_oui:

                transection.addToBackStack(null);
                transection.replace(R.id.content_frame, SelectFavoriteFragment.getInstance(from), "SelectFavoriteFragment").commit();

                break;

            case R.id.btn_cancel:
                // The cancel button shows the publication alert for this origin. The callback
                // passed here ignores the removal flag.
                showAlertPublication(from, new AlertListener() {

                    @Override
                    public void finish(boolean remove) {
                    }
                });
                break;

            default:
                break;
        }
    }
}
