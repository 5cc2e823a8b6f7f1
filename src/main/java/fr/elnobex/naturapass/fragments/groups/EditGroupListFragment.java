/*
 * Shows a fixed list of group edit actions, taken from a string array resource, and opens the
 * matching screen when a row is tapped. The group given to getInstance travels through the
 * fragment arguments into onCreate. Each tap forwards that group, or only its ID, to the chosen
 * screen in a fresh argument bundle. Every screen replaces the content frame and is added to the
 * back stack, so pressing back returns to this list. The terminate button leaves the list through
 * onBackPress.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Arrays;

public class EditGroupListFragment extends CreateGroupBaseFragment {
    public static final String TAG = "EditGroupListFragment";
    private TextView tvTitle;
    private RelativeLayout rlTerminal;
    private ExpandableHeightListView lstSetting;
    /**
     * Row titles in resource order; a row's position is the number the item click switch tests, so
     * reordering the string array changes which screen each row opens.
     */
    private ArrayList<String> data;
    /**
     * The adapter
     */
    private EditAdapter adapter;

    /**
     * Group being edited; it stays null when the fragment was created without arguments rather
     * than through getInstance.
     */
    private MesGroupItem groupItem;

    /**
     * Stores the group under "groupObject", the same key onCreate reads back, so creating the
     * fragment through this method is what makes groupItem non-null.
     */
    public static EditGroupListFragment getInstance(MesGroupItem groupObject) {
        Bundle b = new Bundle();
        b.putParcelable("groupObject", groupObject);
        EditGroupListFragment f = new EditGroupListFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read here, before any view exists, so groupItem is ready by the time
        // the click handler needs it.
        groupItem = getArguments() != null ? (MesGroupItem) getArguments().getParcelable("groupObject") : null;

    }

    /**
     * Marks the alert state with FROM_GROUP while this screen is shown; onBackPress resets it to -1, so
     * leaving by any other route leaves FROM_GROUP in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(NPConstants.FROM_GROUP);
        // Set before the inherited setupViews and handleHeaderBotton calls below run.
        fromEdit = true;
        View v = inflater.inflate(R.layout.group_admin_list_fragment, container, false);

        tvTitle = ((TextView) v.findViewById(R.id.pub_un_msg));
        lstSetting = ((ExpandableHeightListView) v.findViewById(R.id.lst_setting));
        rlTerminal = ((RelativeLayout) v.findViewById(R.id.btn_suivant));

        lstSetting.setExpanded(false);
        rlTerminal.setSelected(true);
        final String[] stringArray = mActivity.getResources().getStringArray(R.array.edit_group);
        // Copying into an ArrayList gives the adapter a resizable list; the list from
        // Arrays.asList alone is fixed-size and throws on add or remove.
        data = new ArrayList<String>(Arrays.asList(stringArray));
        adapter = new EditAdapter(mActivity, data);
        lstSetting.setAdapter(adapter);

        setupViews(v, true);
        tvTitle.setTypeface(helevita_bold);

        // Going through onBackPress rather than popping directly means the alert state reset there
        // also runs for this button.
        rlTerminal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        lstSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Any exception thrown while building or committing a transaction is printed and
                // the tap opens nothing; for example, a null groupItem fails at getGroupID in
                // cases 4 to 6.
                try {

                    Logger.d("position", position + "");

                    FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Bundle bundle = new Bundle();

                    // Position is the row index in data, so row 0 opens the group step and row 6
                    // opens banning; a position with no case opens nothing and the unused
                    // transaction is dropped.
                    switch (position) {
                        // Cases 0 to 3 reuse the group creation screens and pass them the whole
                        // group under "groupObject", which puts them in edit mode for that group.
                        case 0: // Group
                            bundle.putParcelable("groupObject", groupItem);
                            CreateGroupFragmentStep1 newGroup = new CreateGroupFragmentStep1();
                            newGroup.setArguments(bundle);
                            fragmentTransaction.replace(R.id.content_frame, newGroup, "CreateGroupFragmentStep1");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                            break;

                        case 1: // Option Post
                            bundle.putParcelable("groupObject", groupItem);
                            CreateGroupOptionPostFragment optionAdmin = new CreateGroupOptionPostFragment();
                            optionAdmin.setArguments(bundle);
                            fragmentTransaction.replace(R.id.content_frame, optionAdmin, "CreateGroupOptionPostFragment");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                            break;

                        case 2: // Option Show
                            bundle.putParcelable("groupObject", groupItem);
                            CreateGroupOptionShowFragment optionShow = new CreateGroupOptionShowFragment();
                            optionShow.setArguments(bundle);
                            fragmentTransaction.replace(R.id.content_frame, optionShow, "CreateGroupOptionShowFragment");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                            break;

                        case 3: // Option Type
                            bundle.putParcelable("groupObject", groupItem);
                            CreateGroupOptionTypeFragment optionType = new CreateGroupOptionTypeFragment();
                            optionType.setArguments(bundle);
                            fragmentTransaction.replace(R.id.content_frame, optionType, "CreateGroupOptionTypeFragment");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                            break;

                        // The invite screen receives only the group ID and a "from" tag that names
                        // this screen as the caller.
                        case 4: // Invite to group
                            bundle.putInt("groupID", groupItem.getGroupID());
                            bundle.putString("from", "EditGroupListFragment");
                            InviteToGroupFragment inviteToGroup = new InviteToGroupFragment();
                            inviteToGroup.setArguments(bundle);
                            fragmentTransaction.replace(R.id.content_frame, inviteToGroup, "InviteToGroupFragment");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                            break;

                        // Cases 5 and 6 open the same fragment class with the same tag; only
                        // isShowAdmin differs, true here for the admin list and false in case 6,
                        // while both mark the caller as an admin.
                        case 5: // Option Admin
                            bundle.putInt("groupID", groupItem.getGroupID());
                            bundle.putBoolean("isShowAdmin", true);
                            bundle.putParcelable("groupObject", groupItem);
                            bundle.putBoolean("isAdmin", true);
                            bundle.putString("from", "EditGroupListFragment");
                            GroupAdminBannirManagement admin = new GroupAdminBannirManagement();
                            admin.setArguments(bundle);
                            fragmentTransaction.replace(R.id.content_frame, admin, "GroupAdminBannirManagement");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                            break;

                        case 6: // Option Bannir
                            bundle.putInt("groupID", groupItem.getGroupID());
                            bundle.putBoolean("isShowAdmin", false);
                            bundle.putParcelable("groupObject", groupItem);
                            bundle.putBoolean("isAdmin", true);
                            bundle.putString("from", "EditGroupListFragment");
                            GroupAdminBannirManagement bannir = new GroupAdminBannirManagement();
                            bannir.setArguments(bundle);
                            fragmentTransaction.replace(R.id.content_frame, bannir, "GroupAdminBannirManagement");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        handleHeaderBotton(v, true, false);
        return v;
    }

    @Override
    public void onBackPress() {
        // The inherited back handling runs first, then the alert state is cleared to -1.
        super.onBackPress();
        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
    }

    /**
     * Renders each title in a choix_spec_niv1_row row with its icon hidden; the -1 resource passed
     * to the superclass is never inflated, because getView is overridden and inflates its own
     * layout.
     */
    public class EditAdapter extends ArrayAdapter<String> {
        private final Context context;
        /**
         * The same list instance the fragment passes in as data, so the adapter and the fragment
         * share one list.
         */
        private final ArrayList<String> values;

        public EditAdapter(Context context, ArrayList<String> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A row is inflated and its views looked up only when no recycled view is offered;
            // otherwise the holder stored in the view's tag is reused.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.choix_spec_niv1_row,
                        parent, false);

                holder = new ViewHolder();

                holder.ivIcon = ((ImageView) convertView.findViewById(R.id.icon));
                holder.tvTitle = ((TextView) convertView
                        .findViewById(R.id.title));

                convertView.setTag(holder);

            } else {
                holder = ((ViewHolder) convertView.getTag());
            }

            String title = values.get(position);
            holder.tvTitle.setText(title);
            // The icon is hidden on every bind, recycled rows included, so no row ever shows one.
            holder.ivIcon.setVisibility(View.GONE);

            return convertView;
        }

        /**
         * Caches the two child views of a row so findViewById runs once per inflated row.
         */
        class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;

        }
    }
}
