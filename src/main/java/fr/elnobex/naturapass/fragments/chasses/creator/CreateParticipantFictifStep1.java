/*
 * First step of adding a participant who is not a member to a hunt: it collects a first name, a
 * last name and a comment, then opens CreateParticipantFictifStep2 with those values plus the hunt
 * id and the "from" value as fragment arguments. The next button works only while the first-name
 * field holds non-blank text, and a text watcher keeps the button's selected state in step with
 * that. Step 2 does the network call and pops both steps off the back stack, so this fragment
 * never sends anything itself.
 */
package fr.elnobex.naturapass.fragments.chasses.creator;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

/**
 * loungeID, mActivity, helevita_bold, setupViews and handleHeaderBotton are not declared here and
 * come from the superclass chain.
 */
public class CreateParticipantFictifStep1 extends CreateChasseBaseFragment {

    private TextView name_tv;
    private EditText prename_tv, message_edt;
    private RelativeLayout layout_send;
    /**
     * Passed through unchanged to step 2. When arguments exist, it is overwritten by the "from"
     * argument, which is null if that key is absent.
     */
    private String from = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_participant_fictif_step1, container, false);
        TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        TextView etape_desc_tv = (TextView) rootView.findViewById(R.id.etape_desc_tv);
        name_tv = (TextView) rootView.findViewById(R.id.name_tv);
        prename_tv = (EditText) rootView.findViewById(R.id.prename_tv);
        message_edt = (EditText) rootView.findViewById(R.id.message_edt);
        layout_send = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

        if (getArguments() != null) {
            // A missing chasseID gives 0, which later makes isEdit false.
            loungeID = getArguments().getInt("chasseID", 0);
            from = getArguments().getString("from");
        }

        layout_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected state serves as an enabled flag and is set only by the first-name
                // watcher below, so a tap before any non-blank first name is typed does nothing.
                if (layout_send.isSelected()) {
                    showNextStep();
                }
            }
        });

        prename_tv.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input counts as empty, e.g. "   " trims to length 0 and
                // deselects the button.
                if (prename_tv.getText().toString().trim().length() > 0) {
                    layout_send.setSelected(true);
                } else {
                    layout_send.setSelected(false);
                }
            }
        });

        // Any positive id counts as editing an existing hunt; 0 or a negative id means creation.
        boolean isEdit = loungeID > 0;
        handleHeaderBotton(rootView, isEdit);
        setupViews(rootView, true);
        etape_title_tv.setTypeface(helevita_bold);
        return rootView;
    }

    private void showNextStep() {
        Bundle data = new Bundle();
        data.putInt("chasseID", loungeID);
        data.putString("from", from);

        // All three values are trimmed before they are handed on; the last name is read from
        // name_tv and the first name from prename_tv.
        data.putString("firstname", prename_tv.getText().toString().trim());
        data.putString("lastname", name_tv.getText().toString().trim());
        data.putString("comment", message_edt.getText().toString().trim());

        FragmentManager manager = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        CreateParticipantFictifStep2 fragment = new CreateParticipantFictifStep2();
        fragment.setArguments(data);
        // replace plus addToBackStack keeps this form reachable with back, and step 2 relies on
        // this by popping twice to leave both steps.
        ft.replace(R.id.content_frame, fragment, "CreateParticipantFictifStep2");
        ft.addToBackStack(null);

        ft.commit();

    }

    @Override
    protected void onCancelClick() {
        // Only this step is popped, because it is the only one on the stack at this point.
        onBackPress();
    }
}
