/*
 * Base class for publication screens that shares a header setup and a way to leave editing.
 * setupHeaderControl wires the left button to onBackPress and the right one to returnToLevel(2).
 * returnFromEdit pops the back stack down to the edit menu and resets the edit state held by the
 * application object.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class BasePublicationFragment extends BaseFragment {

    RelativeLayout rl_left, rl_right;
    TextView sub_title, title;

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * The subtitle keeps its layout text when subTitleText is null; the title and subtitle get the
     * bold and italic faces inherited from BaseFragment.
     */
    @Override
    protected void setupHeaderControl(View view, String subTitleText) {
        rl_left = (RelativeLayout) view.findViewById(R.id.rl_left);
        rl_right = (RelativeLayout) view.findViewById(R.id.rl_right);
        sub_title = (TextView) view.findViewById(R.id.sub_title);
        title = (TextView) view.findViewById(R.id.title);

        if (subTitleText != null)
            sub_title.setText(subTitleText);

        title.setTypeface(helevita_bold);
        sub_title.setTypeface(helevita_italic);

        rl_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPress();
            }
        });

        rl_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mActivity.returnToLevel(2);
            }
        });
        handleUnexpectedClick(view);
        title.setSelected(true);

    }

    /**
     * A published publication changed (an edit step, as the first ones do): back to the screen
     * its edit menu (EditListFragment) was opened from, or to the one under this step when there is
     * no menu; the edit is over.
     */
    protected void returnFromEdit() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        // Pops from the top down to index min(getIndex("EditListFragment"), count - 1); with 5
        // entries and the menu at index 2, i runs 4, 3, 2, giving three pops and leaving entries 0
        // and 1. Because i is counted from a value read once, the count of pops does not depend on
        // when each queued pop runs.
        for (int i = fm.getBackStackEntryCount() - 1; i >= Math.min(getIndex("EditListFragment"), fm.getBackStackEntryCount() - 1); i--)
            fm.popBackStack();
        NaturapassApplication app = (NaturapassApplication) mActivity.getApplicationContext();
        // Resets the application's shared edit state so the next publication screen does not see
        // the finished edit.
        app.setShowAlertExist(-1);
        app.setmEditPublications(null);
        app.setPublications(null);
    }
}
