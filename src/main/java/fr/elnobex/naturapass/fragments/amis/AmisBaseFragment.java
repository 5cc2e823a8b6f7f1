/*
 * Shared base for the friends screens: it wires the four-tab menu bar, the pending-request badge
 * and the contacts permission. setupMenuBar maps tab i to hook i (add, accept, search, list). A
 * subclass overrides the hooks for the tabs it can switch to; the empty defaults make the other
 * tabs do nothing. The badge reads the count saved in preferences, so showRequestCount needs
 * setupMenuBar to have run first, because that call finds the badge view. getContact runs once
 * READ_CONTACTS is held, either when the view is created or after the user grants the permission.
 */
package fr.elnobex.naturapass.fragments.amis;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.FriendMurFragment;

/**
 * Base of the friends screens: their menu bar (1 invite, 2 friend requests with their count,
 * 3 search, 4 my friends; each screen overrides the hooks of the others) and the contacts of
 * the device, handed to getContact once they may be read.
 */
public class AmisBaseFragment extends BaseFragment {

    /**
     * Matched in onRequestPermissionsResult to tell this permission prompt apart from any other
     * request code.
     */
    private static final int READ_CONTACTS_REQUEST = 1007;

    private TextView amisRequestCount;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (checkPermission(mActivity, Manifest.permission.READ_CONTACTS)) {
            getContact();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, READ_CONTACTS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since one permission is asked for. An empty array, as
        // from a cancelled prompt, leaves the contacts unread.
        if (requestCode == READ_CONTACTS_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getContact();
        }
    }

    @Override
    public void setupMenuBar(View v, int current) {
        // tabs and actions share the same order: index i is menu tab i + 1, so current 2 selects
        // the accept tab and its hook.
        View[] tabs = {v.findViewById(R.id.btn_amis_add), v.findViewById(R.id.btn_amis_accept),
                v.findViewById(R.id.btn_amis_search), v.findViewById(R.id.btn_amis_list)};
        final Runnable[] actions = {this::callAmisAddFragment, this::callAmisAcceptFragment,
                this::callSearchAmisFragment, this::callAmisFragment};
        for (int i = 0; i < tabs.length; i++) {
            final Runnable action = actions[i];
            tabs[i].setSelected(i + 1 == current);
            tabs[i].setOnClickListener(tab -> {
                // A tap on the selected tab does nothing, so the current screen is not opened
                // again on top of itself.
                if (!tab.isSelected())
                    action.run();
            });
        }
        amisRequestCount = (TextView) v.findViewById(R.id.amis_request_count);
    }

    /**
     * The friend requests waiting, as the requests screen last counted them.
     */
    protected void showRequestCount() {
        // Defaults to 0 when nothing has been saved yet, which hides the badge.
        int count = PreferenceUtils.getInt(PreferenceUtils.FRIEND_REQUEST_COUNT, 0, mActivity);
        amisRequestCount.setText(String.valueOf(count));
        amisRequestCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    protected void callAmisAddFragment() {
    }

    protected void callAmisAcceptFragment() {
    }

    protected void callSearchAmisFragment() {
    }

    protected void callAmisFragment() {
    }

    /**
     * The wall of a friend.
     */
    protected void enterFriendMur(FriendsList friend) {
        Bundle bundle = new Bundle();
        bundle.putString("userId", friend.getId());
        bundle.putString("userName", friend.getFullname());
        bundle.putString("userFirstName", friend.getFirstName());
        bundle.putString("userPhoto", friend.getProfilepicture());
        // FriendMurFragment gets zero friend counts and state "0" here, not values taken from the
        // friend.
        bundle.putInt("mutualFriend", 0);
        bundle.putInt("totalFriend", 0);
        bundle.putString("state", "0");
        bundle.putBoolean("isNeedUpdate", true);
        bundle.putString("userTag", friend.getUserTag());
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        ft.replace(R.id.content_frame, FriendMurFragment.getInstance(bundle, null, null, 104), "FriendMurFragment").commit();
    }
}
