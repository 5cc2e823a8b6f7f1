/*
 * Menu dialog whose layout, bound rows and actions depend on the from value and, for the live map,
 * on isAdmin. Each of the three constructors stores one host fragment, and onClick forwards each
 * row to that fragment, then dismisses. The other two fragment fields stay null, so the ids
 * present in the chosen layout decide which fragment methods can be reached. A FragmentTransaction
 * is begun on every click and passed to the fragment methods that take one.
 */
package fr.elnobex.naturapass.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.carte.MapFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.HMapFragment;
import fr.elnobex.naturapass.fragments.mur.MurFragment;

public class SettingsDialogFragment extends BaseDialog implements View.OnClickListener {

    private LinearLayout root;
    private TextView title;
    /**
     * Rows of the map and mur layouts; a given instance binds only those of its own layout.
     */
    private RelativeLayout reloadData, showFavorite, printData, searchPlace, showFilter, gotToChat, goToNotifications, searchInputPeople;

    /**
     * Live-map rows; modifyLive, finishLive and notifLive are bound only in the admin layout.
     */
    private RelativeLayout modifyLive, finishLive, viewMembers, infosLive, settingsLive, deleteLive, notifLive;
    /**
     * Area that closes the dialog; its id is dismiss_dialog except in the mur layout.
     */
    private View dismissSpace;
    private MapFragment mapFragment;
    private MurFragment murFragment;
    private HMapFragment hMapFragment;

    private MainActivity mActivity;
    private int from;
    /**
     * Set only by the live-map constructor; otherwise it stays false.
     */
    private boolean isAdmin;

    /**
     * Map-screen constructor; the map rows in onClick call mapFragment.
     */
    public SettingsDialogFragment(MainActivity mActivity, int theme, MapFragment mapFragment, int from) {
        super(mActivity, theme);
        this.mapFragment = mapFragment;
        this.mActivity = mActivity;
        this.from = from;
    }

    /**
     * Wall constructor; the goto_chat, goto_notifications, search_input_mur and filter rows call
     * murFragment.
     */
    public SettingsDialogFragment(MainActivity mActivity, int theme, MurFragment murFragment, int from) {
        super(mActivity, theme);
        this.murFragment = murFragment;
        this.mActivity = mActivity;
        this.from = from;
    }

    /**
     * Live-map constructor; isAdmin picks between the two live layouts in onCreate.
     */
    public SettingsDialogFragment(MainActivity mActivity, int theme, HMapFragment hMapFragment, int from, boolean isAdmin) {
        super(mActivity, theme);
        this.hMapFragment = hMapFragment;
        this.mActivity = mActivity;
        this.from = from;
        this.isAdmin = isAdmin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Layout depends on the screen the dialog was opened from
        if (from == NPConstants.FROM_MAP) {
            setContentView(R.layout.map_settings_dialog);
            reloadData = (RelativeLayout) findViewById(R.id.reload_data);
            showFavorite = (RelativeLayout) findViewById(R.id.favorite_address);
            printData = (RelativeLayout) findViewById(R.id.print_data);
            searchPlace = (RelativeLayout) findViewById(R.id.search_input);
            dismissSpace = findViewById(R.id.dismiss_dialog);
            showFilter = (RelativeLayout) findViewById(R.id.filter_marker);

            showFilter.setOnClickListener(this);
            searchPlace.setOnClickListener(this);
            showFavorite.setOnClickListener(this);
            printData.setOnClickListener(this);
            reloadData.setOnClickListener(this);
        } else if (from == NPConstants.FROM_MUR) {
            setContentView(R.layout.mur_settings_dialog);
            gotToChat = (RelativeLayout) findViewById(R.id.goto_chat);
            goToNotifications = (RelativeLayout) findViewById(R.id.goto_notifications);
            searchInputPeople = (RelativeLayout) findViewById(R.id.search_input_mur);
            dismissSpace = findViewById(R.id.dismiss_dialog_mur);
            // The mur layout reuses the filter_marker id, so the filter case in onClick checks
            // from to pick the fragment.
            showFilter = (RelativeLayout) findViewById(R.id.filter_marker);

            showFilter.setOnClickListener(this);
            gotToChat.setOnClickListener(this);
            goToNotifications.setOnClickListener(this);
            searchInputPeople.setOnClickListener(this);
        } else if (from == NPConstants.FROM_MAP_LIVE) {
            if (isAdmin) {
                // The admin layout adds the modify, finish and notification rows to the four rows
                // that every member sees.
                setContentView(R.layout.hmap_settings_dialog_admin);
                modifyLive = (RelativeLayout) findViewById(R.id.modify_live);
                finishLive = (RelativeLayout) findViewById(R.id.finish_live);
                viewMembers = (RelativeLayout) findViewById(R.id.view_members);
                infosLive = (RelativeLayout) findViewById(R.id.live_infos);
                settingsLive = (RelativeLayout) findViewById(R.id.settings_live);
                deleteLive = (RelativeLayout) findViewById(R.id.remove_live);
                dismissSpace = findViewById(R.id.dismiss_dialog);
                notifLive = (RelativeLayout) findViewById(R.id.notif_live);

                modifyLive.setOnClickListener(this);
                finishLive.setOnClickListener(this);
                viewMembers.setOnClickListener(this);
                infosLive.setOnClickListener(this);
                settingsLive.setOnClickListener(this);
                deleteLive.setOnClickListener(this);
                notifLive.setOnClickListener(this);
            } else {
                setContentView(R.layout.hmap_settings_dialog);
                viewMembers = (RelativeLayout) findViewById(R.id.view_members);
                infosLive = (RelativeLayout) findViewById(R.id.live_infos);
                settingsLive = (RelativeLayout) findViewById(R.id.settings_live);
                deleteLive = (RelativeLayout) findViewById(R.id.remove_live);
                dismissSpace = findViewById(R.id.dismiss_dialog);

                viewMembers.setOnClickListener(this);
                infosLive.setOnClickListener(this);
                settingsLive.setOnClickListener(this);
                deleteLive.setOnClickListener(this);
            }
        }


        // Looked up after the branch above, so every one of these layouts must contain the root
        // and title ids.
        root = (LinearLayout) findViewById(R.id.root);
        title = (TextView) findViewById(R.id.title);
        dismissSpace.setOnClickListener(this);

        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        int currentAPIVersion = android.os.Build.VERSION.SDK_INT;
        // Window.setStatusBarColor exists only from API 21 (LOLLIPOP), so the call is guarded by
        // the version check.
        if (currentAPIVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        }

        overrideFonts(root);
        title.setTypeface(helevita_bold);

    }

    @Override
    public void onClick(View v) {
        // Begun even for rows that don't use it; it is passed only to showFavoriteDialog,
        // goToNotifications and searchPeople, and is not committed here.
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        switch (v.getId()) {
            case R.id.reload_data:
                // The three map rows reload, favorites and search dismiss before calling the
                // fragment; every other action row calls first and dismisses afterwards.
                dismiss();
                mapFragment.refreshData();
                break;
            case R.id.favorite_address:
                dismiss();
                mapFragment.showFavoriteDialog(ft);
                break;
            case R.id.print_data:
                mapFragment.showPrintMapDialog();
                dismiss();
                break;
            case R.id.search_input:
                dismiss();
                mapFragment.showSearchDialog();
                break;
            case R.id.dismiss_dialog:
            case R.id.dismiss_dialog_mur:
                dismiss();
                break;
            case R.id.filter_marker:
                // Any from other than FROM_MAP routes the filter row to murFragment, which is the
                // fragment set by the wall constructor.
                if (from == NPConstants.FROM_MAP) {
                    mapFragment.showFilterDialogFragment();
                } else {
                    murFragment.showFilterDialogFragment();
                }
                dismiss();
                break;
            case R.id.goto_chat:
                murFragment.addDiscussion();
                dismiss();
                break;
            case R.id.goto_notifications:
                murFragment.goToNotifications(ft);
                dismiss();
                break;
            case R.id.search_input_mur:
                murFragment.searchPeople(ft);
                dismiss();
                break;
            case R.id.modify_live:
                hMapFragment.showSettings();
                dismiss();
                break;
            case R.id.finish_live:
                hMapFragment.finishLive();
                dismiss();
                break;
            case R.id.view_members:
                hMapFragment.viewMembers();
                dismiss();
                break;
            case R.id.live_infos:
                hMapFragment.showInfos();
                dismiss();
                break;
            case R.id.settings_live:
                hMapFragment.settingsLive();
                dismiss();
                break;
            case R.id.remove_live:
                hMapFragment.deleteLive();
                dismiss();
                break;
            case R.id.notif_live:
                hMapFragment.notifLive();
                dismiss();
                break;
            // Also reached by ids that no layout registers with this listener, which leaves the
            // dialog open.
            default:
                break;
        }
    }

}
