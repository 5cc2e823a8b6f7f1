/*
 * Second step of a group's creation, or the edit of the same two settings: whether all members or
 * only admins may post on the wall, and who may read it. allowAdd and allowShow each hold 1, 0 or
 * -1. onClick flips them and display() redraws the checks and the button from them. Once both are
 * set, the next button either passes them in a Bundle to CreateGroupOptionShowFragment or, for an
 * existing group, PUTs them through send(), save() and saved().
 */
package fr.elnobex.naturapass.fragments.groups;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Who may publish on the group's wall and who may see its publications: all members or the
 * admins only. Creating a group, the choice goes on to CreateGroupOptionShowFragment (the same
 * choice for the discussion); editing one ("groupObject"), it is sent at once.
 */
public class CreateGroupOptionPostFragment extends CreateGroupOptionFragment {

    private String name = "";
    private String description = "";
    private String photo = "";

    // Per question: 1 all members, 0 admins only, -1 not chosen yet
    private int allowAdd = -1, allowShow = -1;

    private ImageView addMembersCheck, addAdminCheck, showMembersCheck, showAdminCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_group_limit_discussion, container, false);

        if (getArguments() != null) {
            // Bundle.getString gives null for a missing key, so these "" defaults only hold when
            // there are no arguments at all.
            name = getArguments().getString("name");
            description = getArguments().getString("description");
            photo = getArguments().getString("photo");
            groupObject = getArguments().getParcelable("groupObject");
            // An existing group starts from its current choices, so both checks show and the
            // button is active at once.
            if (groupObject != null) {
                groupID = groupObject.getGroupID();
                isUpdateGroup = true;
                allowAdd = groupObject.getAllowAdd();
                allowShow = groupObject.getAllowshow();
            }
        }

        ((TextView) rootView.findViewById(R.id.etape_title_tv)).setText(R.string.group_option_post_title);
        ((TextView) rootView.findViewById(R.id.qui_peut_title_tv)).setText(R.string.group_option_post_add);
        ((TextView) rootView.findViewById(R.id.qui_peut_consulter_title_tv)).setText(R.string.group_option_post_show);
        addMembersCheck = (ImageView) rootView.findViewById(R.id.pubier_membres_check);
        addAdminCheck = (ImageView) rootView.findViewById(R.id.pubier_admin_check);
        showMembersCheck = (ImageView) rootView.findViewById(R.id.consulter_membres_check);
        showAdminCheck = (ImageView) rootView.findViewById(R.id.consulter_admin_check);
        setupStep(rootView, R.id.public_layout, R.id.publier_admin_layout, R.id.public_consulter_layout, R.id.publier_consulter_admin_layout);
        return rootView;
    }

    @Override
    protected void display() {
        addMembersCheck.setVisibility(allowAdd == 1 ? View.VISIBLE : View.GONE);
        addAdminCheck.setVisibility(allowAdd == 0 ? View.VISIBLE : View.GONE);
        showMembersCheck.setVisibility(allowShow == 1 ? View.VISIBLE : View.GONE);
        showAdminCheck.setVisibility(allowShow == 0 ? View.VISIBLE : View.GONE);
        // The button turns group_actionbar only once both questions are answered and stays grey
        // otherwise; onClick ignores it until then.
        btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, isNextScreen() ? R.color.group_actionbar : R.color.message_filter_no_selected_mur));
    }

    private boolean isNextScreen() {
        return allowAdd >= 0 && allowShow >= 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_suivant:
                if (isNextScreen())
                    showNextStep();
                // A tap on the button changes no choice, so it returns before display().
                return;
            // A row tapped again clears its choice
            case R.id.public_layout:
                // Example: with allowAdd at 1, tapping public_layout gives -1, while tapping
                // publier_admin_layout instead gives 0 and moves the check to the other row.
                allowAdd = allowAdd == 1 ? -1 : 1;
                break;
            case R.id.publier_admin_layout:
                allowAdd = allowAdd == 0 ? -1 : 0;
                break;
            case R.id.public_consulter_layout:
                allowShow = allowShow == 1 ? -1 : 1;
                break;
            case R.id.publier_consulter_admin_layout:
                allowShow = allowShow == 0 ? -1 : 0;
                break;
            default:
                return;
        }
        display();
    }

    private void showNextStep() {
        if (groupObject != null) {
            send();
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("description", description);
        bundle.putString("photo", photo);
        // These keys are the names CreateGroupOptionTypeFragment.save() reads when the group is
        // finally created.
        bundle.putInt("allow_add_pub", allowAdd);
        bundle.putInt("allow_show_pub", allowShow);
        bundle.putString("from", "CreateGroupOptionPostFragment");

        CreateGroupOptionShowFragment fragment = new CreateGroupOptionShowFragment();
        fragment.setArguments(bundle);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment, "CreateGroupOptionShowFragment");
        // Kept on the back stack, so back returns to this step.
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected WebResponse save() throws Exception {
        JSONObject jsonObject = new JSONObject();
        // Example: if members may post and only admins may read, {"allow_add":1,"allow_show":0} is
        // PUT to v2/groups/{groupID}/allowaddshow.
        jsonObject.put("allow_add", allowAdd);
        jsonObject.put("allow_show", allowShow);
        WebResponse response = BaseWebService.getInstance().put("v2/groups/" + groupID + "/allowaddshow", jsonObject.toString());
        if (response.code == HttpURLConnection.HTTP_OK) {
            JSONObject result = new JSONObject(response.content);
            // The local copies change only when the body says success, but send() calls saved() on
            // the HTTP code alone.
            if (result.optBoolean("success")) {
                PreferenceManager.setUpdateGroupInfo(true, mActivity);
                groupObject.setAllowAdd(allowAdd);
                groupObject.setAllowshow(allowShow);
                // A "sqlite" array from the server refreshes every cached group; without it, only
                // this group's row is written.
                if (result.has("sqlite"))
                    CommonCacheDB.getInstance().updateAllGroup(result.getJSONArray("sqlite"));
                else
                    GroupDB.getInstance().update(groupObject);
            }
        }
        return response;
    }

    @Override
    protected void saved() {
        // Goes back to the screen that opened the edit, with groupObject already carrying the new
        // values.
        onBackPress();
    }
}
