/*
 * Shows a filter dialog with three sections (qui, quoi and quand), each with a switch, a summary
 * view and a header or button that opens a sub-dialog, plus a search field. On creation, the
 * committed filter values in PreferenceUtils are copied into working keys prefixed with tmp_. The
 * source keys are agenda_, group_ or unprefixed, chosen by the screen id passed in. The
 * sub-dialogs and the switches then edit only those tmp_ keys. When a sub-dialog closes, the
 * section's flag is recomputed from the tmp_ keys and its switch and visibility are refreshed.
 * Validating asks each section view to save and passes the trimmed search text to the
 * MapFilterListener, while cancelling only dismisses.
 */
package fr.elnobex.naturapass.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;

/**
 * Acts as its own click listener; onClick dispatches by view id, so any view registered with this
 * must have one of the ids handled there.
 */
public class FilterDialogFragment extends BaseDialog implements View.OnClickListener {

    private TextView title;
    private ImageView ivArrow1, ivArrow2, ivArrow3;
    private QuiFilterView mQuiFilterView;
    private QuoiFilterView mQuoiFilterView;
    private QuandFilterView mQuandFilterView;
    private RelativeLayout btn_annuler, btn_valider, rl_add_more, rl_search;
    private LinearLayout ll_qui_content, ll_quoi_content, ll_quand_content;
    private LinearLayout llRoot;
    private SwitchButton sb_qui, sb_quoi, sb_quand;
    private View filter_qui_view, filter_quoi_view, filter_quand_view;
    private RelativeLayout rl_filter_qui, rl_add_more_quoi, rl_add_more_quand;
    private EditText searchPointText;
    private View view21, view1122, line_quoi, line_qui, line_quand;
    /**
     * Section flags: true when the section holds an active filter. They drive the switch state and
     * which views are visible, and are recomputed after each sub-dialog closes.
     */
    private boolean isFilterQui = false;
    private boolean isFilterQuoi = false;
    private boolean isFilterQuand = false;
    /**
     * Set for the group and hunt screens; hides the whole qui section and makes validation skip
     * saving it.
     */
    private boolean isLockQui = false;
    private MapFilterListener listener;
    /**
     * Screen id (one of the NPConstants FROM_ values); selects the layout, the preference key
     * family and is passed on to sub-dialogs and save calls.
     */
    private int from;
    private String search;
    /**
     * Guards so that only one sub-dialog per section is open at a time, for example when the
     * switch and the header are tapped in quick succession; each is reset in that dialog's dismiss
     * listener.
     */
    boolean isShowFilterQuanDialog = false;
    boolean isShowFilterQuoiDialog = false;
    boolean isShowFilterQuiDialog = false;

    /**
     * Only stores its arguments; all views are built later in onCreate, so none of the view fields
     * are usable before the dialog is created.
     */
    public FilterDialogFragment(Context context, MapFilterListener l, int themeResId, int id, String search) {
        super(context, themeResId);
        listener = l;
        from = id;
        this.search = search;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, so it comes ahead of
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // the layout depends on the screen the dialog was opened from
        switch (from) {
            case NPConstants.FROM_MUR:
                this.setContentView(R.layout.dialogfragment_mur);
                break;
            case NPConstants.FROM_MAP_LIVE:
                this.setContentView(R.layout.dialogfragment_live);
                break;
            case NPConstants.FROM_GROUP_MAP:
                this.setContentView(R.layout.dialogfragment_group);
                // Hunt and group screens lock the qui section; the flag is applied at the end of
                // onCreate once all views are found.
                isLockQui = true;
                break;
            case NPConstants.FROM_CHASSE_MAP:
                this.setContentView(R.layout.dialogfragment_agenda);
                isLockQui = true;
                break;
            default:
                this.setContentView(R.layout.dialogfragment);
                break;

        }

        // Clears the window background and, from Lollipop on, the status bar colour, so only the
        // layout's own drawing is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        view21 = findViewById(R.id.view21);
        view1122 = findViewById(R.id.view1122);

        rl_filter_qui = (RelativeLayout) findViewById(R.id.rl_filter_qui);
        filter_qui_view = findViewById(R.id.filter_qui_view);

        rl_add_more_quand = (RelativeLayout) findViewById(R.id.rl_add_more_quand);
        rl_add_more = (RelativeLayout) findViewById(R.id.rl_add_more);
        rl_add_more_quoi = (RelativeLayout) findViewById(R.id.rl_add_more_quoi);

        // Same view id as view1122, so line_qui and view1122 refer to one view.
        line_qui = findViewById(R.id.view1122);
        line_quoi = findViewById(R.id.view112);
        line_quand = findViewById(R.id.view123);

        llRoot = (LinearLayout) findViewById(R.id.root);
        title = (TextView) findViewById(R.id.title);
        ivArrow3 = (ImageView) findViewById(R.id.arrow3);
        btn_valider = (RelativeLayout) findViewById(R.id.btn_valider);
        ll_quoi_content = (LinearLayout) findViewById(R.id.content_tree);
        ll_quand_content = (LinearLayout) findViewById(R.id.time_filter);
        filter_quoi_view = findViewById(R.id.filter_quoi_view);
        sb_quoi = (SwitchButton) findViewById(R.id.filter_switch_quoi);
        sb_qui = (SwitchButton) findViewById(R.id.filter_switch_qui);
        sb_quand = (SwitchButton) findViewById(R.id.filter_switch_quand);
        ivArrow2 = (ImageView) findViewById(R.id.arrow2);
        ll_qui_content = (LinearLayout) findViewById(R.id.content_qui);
        ivArrow1 = (ImageView) findViewById(R.id.arrow1);
        filter_quand_view = findViewById(R.id.filter_quand_view);
        searchPointText = (EditText) findViewById(R.id.search_text);
        rl_search = (RelativeLayout) findViewById(R.id.rl_search);
        btn_annuler = (RelativeLayout) findViewById(R.id.btn_annuler);
        btn_annuler.setOnClickListener(this);
        btn_valider.setOnClickListener(this);
        rl_add_more.setOnClickListener(this);
        rl_add_more_quoi.setOnClickListener(this);
        // The quand add-more row is hidden here and never shown again, so quand is edited through
        // its header and switch only.
        rl_add_more_quand.setVisibility(View.GONE);
        // Called back by the qui view; when clickClose is false it drops every qui tmp_ key and
        // turns the section off.
        mQuiFilterView = new QuiFilterView(mContext, new QuiFilterView.ViewListener() {
            @Override
            public void isFilterData(boolean clickClose) {
                if (!clickClose) {
                    isFilterQui = false;
                    PreferenceUtils.remove("tmp_filter_value", mContext);
                    PreferenceUtils.remove("tmp_moi_displayshare", mContext);
                    PreferenceUtils.remove("tmp_amis_displayshare", mContext);
                    PreferenceUtils.remove("tmp_person_filter_value", mContext);
                    PreferenceUtils.remove("tmp_group_filter_value", mContext);
                    PreferenceUtils.remove("tmp_hunt_filter_value", mContext);
                    enableQuiData(true);
                }
            }
        });
        // Unlike the other two callbacks, this one acts when clickClose is true: it drops the quoi
        // tmp_ keys and turns the section off.
        mQuoiFilterView = new QuoiFilterView(mContext, this.from, new QuoiFilterView.FilterQuoiViewListener() {
            @Override
            public void isRemove(boolean clickClose) {
                if (clickClose) {
                    isFilterQuoi = false;
                    PreferenceUtils.remove("tmp_filter_category_enabled", mContext);
                    PreferenceUtils.remove("tmp_filter_category_value", mContext);
                    PreferenceUtils.remove("tmp_filter_category_value", mContext);
                    enableQuoiData(true);
                }
            }
        });
        mQuandFilterView = new QuandFilterView(mContext, new QuandFilterView.FilterQuandViewListener() {
            @Override
            public void isFilterData(boolean clickClose) {
                if (!clickClose) {
                    isFilterQuand = false;
                    PreferenceUtils.remove("tmp_filter_quand", mContext);
                    PreferenceUtils.remove("tmp_filter_time_value", mContext);
                    PreferenceUtils.remove("tmp_filter_time_customize_value", mContext);
                    // Refreshes the quand summary so it no longer shows the removed time values.
                    if (mQuandFilterView != null) {
                        mQuandFilterView.display();
                    }
                    enabledQuanData(true);
                }
            }
        });
        // Prefills the search box with the text handed in by the caller; an empty or null string
        // leaves it blank.
        if (!TextUtils.isEmpty(search)) {
            searchPointText.setText(search);
        }
        // The section views are attached before the init methods run, because those methods call
        // display or loadTreeData on them.
        ll_qui_content.addView(mQuiFilterView);
        ll_quoi_content.addView(mQuoiFilterView);
        ll_quand_content.addView(mQuandFilterView);
        // The qui flag always comes from filter_value, whatever the screen; quoi and quand read
        // the key family matching the screen.
        isFilterQui = PreferenceUtils.getBoolean("filter_value", false, mContext);
        if (from == NPConstants.FROM_CHASSE_MAP) {
            isFilterQuoi = PreferenceUtils.getBoolean("agenda_filter_category_enabled", false, mContext);
            isFilterQuand = PreferenceUtils.getBoolean("agenda_filter_quand", false, mContext);
        } else if (from == NPConstants.FROM_GROUP_MAP) {
            isFilterQuoi = PreferenceUtils.getBoolean("group_filter_category_enabled", false, mContext);
            isFilterQuand = PreferenceUtils.getBoolean("group_filter_quand", false, mContext);
        } else {
            isFilterQuoi = PreferenceUtils.getBoolean("filter_category_enabled", false, mContext);
            isFilterQuand = PreferenceUtils.getBoolean("filter_quand", false, mContext);
        }
        // Runs after the flags are read: each init copies committed values to tmp_ keys, refreshes
        // its view and binds its switch.
        initQuiData();
        initQuoiData();
        initQuandData();
        overrideFonts(llRoot);
        title.setTypeface(helevita_bold);
        btn_annuler.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));

        // Only the plain map screen recolours the validate button; cancel always uses the live map
        // colour.
        if (from == NPConstants.FROM_MAP) {
            btn_valider.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
        }
        // Hides the qui header, its separators, content and add-more row, leaving only quoi and
        // quand.
        if (isLockQui) {
            rl_filter_qui.setVisibility(View.GONE);
            view21.setVisibility(View.GONE);
            view1122.setVisibility(View.GONE);
            ll_qui_content.setVisibility(View.GONE);
            rl_add_more.setVisibility(View.GONE);
        }

    }

    /**
     * Copies the committed time filter into the tmp_ keys. A missing time value becomes -1 and a
     * missing custom value becomes "", so the dismiss check in showFilterQuandDialog treats them
     * as off.
     */
    private void initQuandData() {
        PreferenceUtils.saveBoolean("tmp_filter_quand", isFilterQuand, mContext);
        if (from == NPConstants.FROM_CHASSE_MAP) {
            // Hunt screens read the agenda_ keys and group screens the group_ keys; every other
            // screen falls to the unprefixed keys.
            PreferenceUtils.saveInt("tmp_filter_time_value", PreferenceUtils.getInt("agenda_filter_time_value", -1, mContext), mContext);
            PreferenceUtils.saveString("tmp_filter_time_customize_value", PreferenceUtils.getString("agenda_filter_time_customize_value", "", mContext), mContext);
        } else if (this.from == NPConstants.FROM_GROUP_MAP) {
            PreferenceUtils.saveInt("tmp_filter_time_value", PreferenceUtils.getInt("group_filter_time_value", -1, mContext), mContext);
            PreferenceUtils.saveString("tmp_filter_time_customize_value", PreferenceUtils.getString("group_filter_time_customize_value", "", mContext), mContext);
        } else {
            PreferenceUtils.saveInt("tmp_filter_time_value", PreferenceUtils.getInt("filter_time_value", -1, mContext), mContext);
            PreferenceUtils.saveString("tmp_filter_time_customize_value", PreferenceUtils.getString("filter_time_customize_value", "", mContext), mContext);
        }

        // The summary is only redrawn when the filter is on; otherwise the view keeps its
        // constructed content and enabledQuanData hides it.
        if (isFilterQuand) {
            if (mQuandFilterView != null) {
                mQuandFilterView.display();
            }
        }
        enabledQuanData(true);
    }

    /**
     * Copies the committed qui values (the flag, the two share booleans and the person, hunt and
     * group strings) into their tmp_ keys, refreshes the view and binds the switch.
     */
    public void initQuiData() {
        // Writes back the value just read from filter_value in onCreate, then mirrors it into
        // tmp_filter_value.
        PreferenceUtils.saveBoolean("filter_value", isFilterQui, mContext);
        PreferenceUtils.saveBoolean("tmp_filter_value", isFilterQui, mContext);
        PreferenceUtils.saveBoolean("tmp_moi_displayshare", PreferenceUtils.getBoolean("moi_displayshare", false, mContext), mContext);
        PreferenceUtils.saveBoolean("tmp_amis_displayshare", PreferenceUtils.getBoolean("amis_displayshare", false, mContext), mContext);
        PreferenceUtils.saveString("tmp_person_filter_value", PreferenceUtils.getString("person_filter_value", "", mContext), mContext);
        PreferenceUtils.saveString("tmp_hunt_filter_value", PreferenceUtils.getString("hunt_filter_value", "", mContext), mContext);
        PreferenceUtils.saveString("tmp_group_filter_value", PreferenceUtils.getString("group_filter_value", "", mContext), mContext);
        if (isFilterQui) {
            if (mQuiFilterView != null) {
                mQuiFilterView.display();
            }
        }
        enableQuiData(true);
    }

    /**
     * Copies the committed category selection into tmp_filter_category_value and rebuilds the tree
     * view when that selection is not empty.
     */
    public void initQuoiData() {
        PreferenceUtils.saveBoolean("tmp_filter_category_enabled", isFilterQuoi, mContext);
        String tmpMapValue = "";
        String tmpValue;
        if (from == NPConstants.FROM_CHASSE_MAP) {
            tmpValue = PreferenceUtils.getString("agenda_filter_category_value", "", mContext);
        } else if (from == NPConstants.FROM_GROUP_MAP) {
            tmpValue = PreferenceUtils.getString("group_filter_category_value", "", mContext);
        } else {
            tmpMapValue = PreferenceUtils.getString("filter_map_category_value", "", mContext);
            tmpValue = PreferenceUtils.getString("filter_category_value", "", mContext);
        }
        PreferenceUtils.saveString("tmp_filter_category_value", tmpValue, mContext);
        // For screens other than hunt and group, this second write replaces tmpValue with the
        // filter_map_category_value read above. The reload check below still tests tmpValue, not
        // what was stored.
        if (from != NPConstants.FROM_CHASSE_MAP && from != NPConstants.FROM_GROUP_MAP)
            PreferenceUtils.saveString("tmp_filter_category_value", tmpMapValue, mContext);
        // removeAllViews before loadTreeData keeps a second load from stacking a new tree under
        // the old one.
        if (!TextUtils.isEmpty(tmpValue)) {
            if (mQuoiFilterView != null) {
                mQuoiFilterView.removeAllViews();
                mQuoiFilterView.loadTreeData();
            }

        }
        enableQuoiData(true);
    }


    /**
     * The three header views are only registered while their section is off (see the enable
     * methods), so a header tap opens the sub-dialog only for an empty section.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_add_more_quoi:
            case R.id.filter_quoi_view:
                showFilterQuoiDialog();
                break;
            case R.id.btn_annuler:
                dismiss();
                break;
            case R.id.rl_add_more:
            case R.id.filter_qui_view:
                showFilterQuiDialog();
                break;
            case R.id.btn_valider:
                // The qui view is saved only where the qui section is shown; hunt and group
                // screens skip it.
                if (from != NPConstants.FROM_CHASSE_MAP && from != NPConstants.FROM_GROUP_MAP) {
                    if (mQuiFilterView != null)
                        mQuiFilterView.save();
                }
                if (mQuoiFilterView != null)
                    mQuoiFilterView.save(from);
                if (mQuandFilterView != null)
                    mQuandFilterView.save(from);
                // The text is trimmed, so a search of only spaces reaches the listener as an empty
                // string; the first argument is always true here.
                String s = searchPointText.getText().toString().trim();
                listener.isFilterData(true, s);
                dismiss();
                break;

            case R.id.rl_add_more_quand:
            case R.id.filter_quand_view:
                showFilterQuandDialog();
                break;
        }

    }

    /**
     * Opens the quand sub-dialog with the current flag and screen id, unless one is already
     * showing.
     */
    private void showFilterQuandDialog() {
        if (!isShowFilterQuanDialog) {
            isShowFilterQuanDialog = true;
            FilterQuandDialogFragment filterQuandDialogFragment = new FilterQuandDialogFragment(mContext, isFilterQuand, R.style.CustomDialog, from);
            filterQuandDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isShowFilterQuanDialog = false;
                    // The sub-dialog signals a choice through tmp_filter_time_value. For example,
                    // a stored 2 turns the section on, while an absent key reads as the -1 default
                    // and turns it off.
                    int filter_time_value = PreferenceUtils.getInt("tmp_filter_time_value", -1, mContext);
                    if (filter_time_value != -1) {
                        isFilterQuand = true;
                    } else {
                        isFilterQuand = false;
                    }
                    PreferenceUtils.saveBoolean("tmp_filter_quand", isFilterQuand, mContext);
                    if (mQuandFilterView != null) {
                        mQuandFilterView.display();
                        // Drops the old switch listener first, so the setChecked inside
                        // enabledQuanData does not fire it and reopen the dialog or clear the
                        // keys.
                        sb_quand.setOnCheckedChangeListener(null);
                        enabledQuanData(true);
                    }


                }
            });
            filterQuandDialogFragment.show();
        }

    }

    /**
     * Opens the quoi sub-dialog; on close, the section is on only if tmp_filter_category_value is
     * a non-empty string.
     */
    private void showFilterQuoiDialog() {
        if (!isShowFilterQuoiDialog) {
            isShowFilterQuoiDialog = true;
            FilterQuoiDialogFragment filterCategrayDialogFragment = new FilterQuoiDialogFragment(mContext, isFilterQuoi, R.style.CustomDialog, from);
            filterCategrayDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isShowFilterQuoiDialog = false;
                    // A null default and an empty string both count as no selection through
                    // TextUtils.isEmpty.
                    String tmp_filter_category_value = PreferenceUtils.getString("tmp_filter_category_value", null, mContext);
                    if (!TextUtils.isEmpty(tmp_filter_category_value)) {
                        isFilterQuoi = true;
                    } else {
                        isFilterQuoi = false;
                    }
                    PreferenceUtils.saveBoolean("tmp_filter_category_enabled", isFilterQuoi, mContext);
                    if (mQuoiFilterView != null) {
                        // Same order as the quand case: detach the listener, sync the switch and
                        // views, then rebuild the tree from the new tmp_ value.
                        sb_quoi.setOnCheckedChangeListener(null);
                        enableQuoiData(true);
                        mQuoiFilterView.removeAllViews();
                        mQuoiFilterView.loadTreeData();
                    }
                }
            });
            PreferenceUtils.getString("tmp_filter_category_value", null, mContext);
            filterCategrayDialogFragment.show();
        }


    }

    /**
     * Opens the qui sub-dialog; on close, the section flag is derived from the five qui tmp_ keys.
     */
    private void showFilterQuiDialog() {
        if (!isShowFilterQuiDialog) {
            isShowFilterQuiDialog = true;
            FilterQuiDialogFragment filterQuiDialog = new FilterQuiDialogFragment(mContext, isFilterQui, R.style.CustomDialog, from);
            filterQuiDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isShowFilterQuiDialog = false;

                    String tmp_group_filter_value = PreferenceUtils.getString("tmp_group_filter_value", null, mContext);
                    String tmp_hunt_filter_value = PreferenceUtils.getString("tmp_hunt_filter_value", null, mContext);
                    String tmp_person_filter_value = PreferenceUtils.getString("tmp_person_filter_value", null, mContext);
                    boolean tmp_moi_displayshare = PreferenceUtils.getBoolean("tmp_moi_displayshare", false, mContext);
                    boolean tmp_amis_displayshare = PreferenceUtils.getBoolean("tmp_amis_displayshare", false, mContext);


                    // Any single selection turns the section on. For example, only
                    // tmp_moi_displayshare being true is enough, even with all three strings
                    // empty.
                    if (!TextUtils.isEmpty(tmp_group_filter_value) ||
                            !TextUtils.isEmpty(tmp_hunt_filter_value) ||
                            !TextUtils.isEmpty(tmp_person_filter_value) ||
                            tmp_moi_displayshare || tmp_amis_displayshare) {
                        isFilterQui = true;
                    } else {
                        isFilterQui = false;
                    }
                    PreferenceUtils.saveBoolean("tmp_filter_value", isFilterQui, mContext);
                    if (mQuiFilterView != null) {
                        mQuiFilterView.display();
                    }
                    // If the switch was turned on but nothing was chosen, the flag is now false
                    // and enableQuiData(true) turns the switch back off without re-triggering the
                    // old listener.
                    sb_qui.setOnCheckedChangeListener(null);
                    enableQuiData(true);

                }
            });
            filterQuiDialog.show();
        }
    }

    /**
     * Receives the outcome of validation: a flag and the trimmed search text.
     */
    public interface MapFilterListener {
        void isFilterData(boolean l, String s);
    }

    /**
     * With isEnable true, the switch is synced to isFilterQuoi and a fresh listener is attached.
     * With false, only the visibility is refreshed, which is how the listener itself calls it
     * after clearing the keys.
     */
    private void enableQuoiData(boolean isEnable) {
        if (isEnable) {
            sb_quoi.setChecked(isFilterQuoi);
            sb_quoi.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Switching off clears the quoi tmp_ keys immediately; switching on does not
                    // set the flag but opens the sub-dialog, whose dismiss listener decides the
                    // final state.
                    if (!isChecked) {
                        PreferenceUtils.remove("tmp_filter_category_enabled", mContext);
                        PreferenceUtils.remove("tmp_filter_category_value", mContext);
                        PreferenceUtils.remove("tmp_filter_category_value", mContext);
                        isFilterQuoi = false;
                        enableQuoiData(false);
                    } else {
                        showFilterQuoiDialog();
                    }
                }
            });
        }
        // When on, the content and add-more row show and the header stops reacting to taps. When
        // off, the header becomes the entry point to the sub-dialog.
        if (isFilterQuoi) {
            ll_quoi_content.setVisibility(View.VISIBLE);
            ivArrow2.setVisibility(View.GONE);
            line_quoi.setVisibility(View.VISIBLE);
            rl_add_more_quoi.setVisibility(View.VISIBLE);

            filter_quoi_view.setOnClickListener(null);
        }
        else {
            filter_quoi_view.setOnClickListener(this);
            ll_quoi_content.setVisibility(View.GONE);
            ivArrow2.setVisibility(View.VISIBLE);
            line_quoi.setVisibility(View.GONE);
            rl_add_more_quoi.setVisibility(View.GONE);

        }
    }

    /**
     * Same contract as enableQuoiData, for the quand section: true syncs the switch and rebinds
     * its listener, false only updates the views.
     */
    private void enabledQuanData(boolean isEnable) {
        if (isEnable) {
            sb_quand.setChecked(isFilterQuand);
            sb_quand.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Switching off removes the three quand tmp_ keys, so a later dismiss check
                    // reads the -1 default and stays off.
                    if (!isChecked) {
                        PreferenceUtils.remove("tmp_filter_quand", mContext);
                        PreferenceUtils.remove("tmp_filter_time_value", mContext);
                        PreferenceUtils.remove("tmp_filter_time_customize_value", mContext);
                        isFilterQuand = false;
                        enabledQuanData(false);
                    } else {
                        showFilterQuandDialog();
                    }
                }
            });
        }
        if (isFilterQuand) {
            filter_quand_view.setOnClickListener(null);
            ll_quand_content.setVisibility(View.VISIBLE);
            // The arrow is made INVISIBLE rather than GONE, so it keeps its space and the header
            // layout does not shift; the qui arrow does the same.
            ivArrow3.setVisibility(View.INVISIBLE);
            line_quand.setVisibility(View.VISIBLE);
        } else {
            filter_quand_view.setOnClickListener(this);
            ll_quand_content.setVisibility(View.GONE);
            ivArrow3.setVisibility(View.VISIBLE);
            line_quand.setVisibility(View.GONE);
        }
    }


    /**
     * Same contract as the other two enable methods, for the qui section. On switch-off, it
     * removes all six qui tmp_ keys, so the next dismiss check finds no selection.
     */
    private void enableQuiData(boolean enabled) {
        if (enabled) {
            sb_qui.setChecked(isFilterQui);
            sb_qui.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        PreferenceUtils.remove("tmp_filter_value", mContext);
                        PreferenceUtils.remove("tmp_moi_displayshare", mContext);
                        PreferenceUtils.remove("tmp_amis_displayshare", mContext);
                        PreferenceUtils.remove("tmp_person_filter_value", mContext);
                        PreferenceUtils.remove("tmp_group_filter_value", mContext);
                        PreferenceUtils.remove("tmp_hunt_filter_value", mContext);
                        isFilterQui = false;
                        enableQuiData(false);
                    } else {
                        showFilterQuiDialog();
                    }
                }
            });
        }
        // When on, the header tap is disabled and rl_add_more becomes the way back into the qui
        // sub-dialog.
        if (isFilterQui){
            filter_qui_view.setOnClickListener(null);
            ivArrow1.setVisibility(View.INVISIBLE);
            ll_qui_content.setVisibility(View.VISIBLE);
            line_qui.setVisibility(View.VISIBLE);
            rl_add_more.setVisibility(View.VISIBLE);
        }else {
            filter_qui_view.setOnClickListener(this);
            ivArrow1.setVisibility(View.VISIBLE);
            ll_qui_content.setVisibility(View.GONE);
            line_qui.setVisibility(View.GONE);
            rl_add_more.setVisibility(View.GONE);
        }
    }
}
