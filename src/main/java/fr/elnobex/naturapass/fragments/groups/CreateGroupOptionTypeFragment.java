/*
 * Final step of a group's creation, or the edit of its access. The user picks one of three rows,
 * and the row's index in checks is the access value sent. For a new group, save() posts a
 * multipart form with every choice the earlier steps put in the arguments and takes the new
 * group's id from the answer; saved() then opens the invitations. For an existing group, it PUTs
 * name, description and access, then goes back.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;

/**
 * Who may join the group: 0 private (invited only), 1 semi-private (a request an admin validates),
 * 2 public. The last step of a creation: the group is created with all the steps' choices (a form
 * with its photo, as a hunt is created) and its invitations follow (InviteToGroupFragment).
 * Editing a group ("groupObject"), its access is sent.
 */
public class CreateGroupOptionTypeFragment extends CreateGroupOptionFragment {

    private int access = -1;
    private ImageView[] checks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_group_option_type, container, false);

        if (getArguments() != null) {
            groupObject = getArguments().getParcelable("groupObject");
            if (groupObject != null) {
                groupID = groupObject.getGroupID();
                isUpdateGroup = true;
                // When editing, the group's current access is checked from the start.
                access = groupObject.getAccess();
            }
        }

        // The order of this array must match the access values 0, 1 and 2, because display() shows
        // the check at index access.
        checks = new ImageView[]{(ImageView) rootView.findViewById(R.id.access_private_check),
                (ImageView) rootView.findViewById(R.id.access_semi_private_check), (ImageView) rootView.findViewById(R.id.access_public_check)};
        setupStep(rootView, R.id.access_private_layout, R.id.access_semi_private_layout, R.id.access_public_layout);
        return rootView;
    }

    @Override
    protected void display() {
        for (int i = 0; i < checks.length; i++)
            checks[i].setVisibility(i == access ? View.VISIBLE : View.GONE);
        // Selected once a row is chosen; access never returns to -1 here, since tapping a chosen
        // row does not clear it.
        btn_suivant.setSelected(access >= 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.access_private_layout:
                access = 0;
                break;
            case R.id.access_semi_private_layout:
                access = 1;
                break;
            case R.id.access_public_layout:
                access = 2;
                break;
            case R.id.btn_suivant:
                // Nothing is sent until a row is chosen.
                if (access >= 0)
                    send();
                return;
            default:
                return;
        }
        display();
    }

    @Override
    protected WebResponse save() throws Exception {
        WebResponse response;
        if (isUpdateGroup) {
            // Name and description go back unchanged from groupObject, together with the new
            // access, wrapped as the "group" object.
            JSONObject group = new JSONObject();
            group.put("name", groupObject.getGroupName());
            group.put("description", groupObject.getDesc());
            group.put("access", access);
            response = BaseWebService.getInstance().put(getString(R.string.groupes_url) + "/" + groupID,
                    new JSONObject().put("group", group).toString());
        } else {
            Bundle args = getArguments();
            // LinkedHashMap iterates in insertion order, so the fields come out in the order they
            // are put here.
            LinkedHashMap<String, String> form = new LinkedHashMap<>();
            form.put("group[name]", args.getString("name"));
            form.put("group[description]", args.getString("description"));
            form.put("group[access]", access + "");
            // Bundle.getInt gives 0 for any key an earlier step did not put.
            form.put("group[allow_add]", args.getInt("allow_add_pub") + "");
            form.put("group[allow_show]", args.getInt("allow_show_pub") + "");
            form.put("group[allow_add_chat]", args.getInt("allow_add_discussion") + "");
            form.put("group[allow_show_chat]", args.getInt("allow_show_discussion") + "");
            // The photo field is added only when a photo was chosen; its value joins a time-based
            // name and the photo path with "--".
            if (!TextUtils.isEmpty(args.getString("photo")))
                form.put("group[photo][file]", CommonMethods.getFileNameBaseOnTime() + "--" + args.getString("photo"));
            response = BaseWebService.getInstance().postFile(getString(R.string.groupes_url), form);
        }
        if (response.code == HttpURLConnection.HTTP_OK) {
            JSONObject result = new JSONObject(response.content);
            if (isUpdateGroup) {
                groupObject.setAccess(access);
                PreferenceManager.setUpdateGroupInfo(true, mActivity);
            } else if (result.has("group")) {
                // The new group's id replaces groupID so the invitations below go to it; if
                // parsing gives null, groupID keeps its value.
                MesGroupItem created = DataParseUtils.parseGroupItem(result.getJSONObject("group"));
                if (created != null)
                    groupID = created.getGroupID();
                // A creation flags the groups list for reload, while an edit flags the group's
                // info instead.
                PreferenceManager.setUpdateGroupes(true, mActivity);
            }
            // In both cases, a "sqlite" array refreshes all cached groups.
            if (result.has("sqlite"))
                CommonCacheDB.getInstance().updateAllGroup(result.getJSONArray("sqlite"));
        }
        return response;
    }

    @Override
    protected void saved() {
        if (isUpdateGroup) {
            onBackPress();
            return;
        }
        Bundle bundle = new Bundle();
        // InviteToGroupFragment gets only the new id and the name of the screen it came from.
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "CreateGroupOptionTypeFragment");
        InviteToGroupFragment fragment = new InviteToGroupFragment();
        fragment.setArguments(bundle);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment, "InviteToGroupFragment");
        ft.addToBackStack(null);
        ft.commit();
    }
}
