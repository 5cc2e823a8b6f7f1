/*
 * Base class for the settings screens reached from the profile list. It answers the menu bar's tab
 * callbacks, pushes screens into content_frame, and builds the shared menu screen of a title over
 * a list. A subclass calls menuView from onCreateView and overrides onEntry to react to its rows.
 * Every screen it opens goes through show, which puts it on the back stack so that back returns
 * here.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

/**
 * A settings screen opened over the profile list (MyProfileListFragment, on the back stack under
 * its name): a tab of the menu bar goes back to the list and opens the tab's screen from there.
 */
public abstract class ParamTabFragment extends ParamBaseFragment {

    @Override
    protected void callParamProfile() {
        // The profile tab is the list itself, so going back to it is the whole action.
        mActivity.returnFragmentByName("MyProfileListFragment");
    }

    @Override
    protected void callParamPublication() {
        // Every other tab first goes back to the list and only then pushes its own screen. This
        // places that screen over the list, not over the screen that is showing now.
        mActivity.returnFragmentByName("MyProfileListFragment");
        show(new ParamPublicationFragment(), null);
    }

    @Override
    protected void callParamEmail() {
        mActivity.returnFragmentByName("MyProfileListFragment");
        show(new GeneralEmailFragment(), "GeneralEmailFragment");
    }

    @Override
    protected void callParamSmartphone() {
        mActivity.returnFragmentByName("MyProfileListFragment");
        show(new GeneralSmartPhoneFragment(), "GeneralSmartPhoneFragment");
    }

    @Override
    protected void callParamAddress() {
        mActivity.returnFragmentByName("MyProfileListFragment");
        show(new ParamFavoriteFragment(), "ParamFavoriteFragment");
    }

    /**
     * Opens a screen over this one, tagged with its class name, on the back stack under backName.
     */
    protected void show(Fragment fragment, String backName) {
        // replace is used, not add, so only the new screen sits in content_frame. Pressing back
        // pops the transaction and restores the screen below. The tag is the simple class name, so
        // a screen can be found later by its class name.
        mActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(backName)
                .commit();
    }

    /**
     * The screen of a menu: the menu bar with this tab selected, a title and a list of rows; a
     * touched row goes to onEntry with its position.
     */
    protected View menuView(LayoutInflater inflater, ViewGroup container, int tab, int title, String[] rows) {
        View view = inflater.inflate(R.layout.param_menu_list, container, false);
        setupMenuBar(view, tab);
        TextView tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
        tvTitle.setText(title);
        ListView list = (ListView) view.findViewById(R.id.lst_setting);
        // Each string becomes one choix_spec_niv1_row, with the text set in that row's title view.
        list.setAdapter(new ArrayAdapter<>(mActivity, R.layout.choix_spec_niv1_row, R.id.title, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The position is the index in rows, so a subclass's onEntry must test the same
                // order it passed to menuView.
                onEntry(position);
            }
        });
        setupViews(view, true);
        tvTitle.setTypeface(helevita_bold);
        return view;
    }

    /**
     * Does nothing here. A subclass overrides it when its menu rows should open screens.
     */
    protected void onEntry(int position) {
    }
}
