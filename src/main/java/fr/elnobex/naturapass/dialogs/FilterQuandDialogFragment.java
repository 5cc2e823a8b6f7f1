/*
 * Lets the user pick a time filter and stores the choice in shared preferences instead of
 * returning it. Tapping a preset row saves its constant under "tmp_filter_time_value" and closes
 * the dialog at once. Tapping the customize row hides the other rows and opens a start/end panel.
 * Each end of the range is filled by a DatePickerDialog followed by a TimePickerDialog through
 * callTimeDialog, and the start text is copied into the end field. Valider checks that both texts
 * are complete "dd-MM-yyyy HH:mm" values before it stores the filter constant and the two
 * converted times as one "start_end" string.
 */
package fr.elnobex.naturapass.dialogs;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;

import java.util.Calendar;

/**
 * Handles every click on its rows and buttons itself, through onClick registered in onCreate.
 */
public class FilterQuandDialogFragment extends BaseDialog implements View.OnClickListener {

    private RelativeLayout customize_content;
    private RelativeLayout today_layout;
    private RelativeLayout yesterday_layout;
    private RelativeLayout this_month_layout;
    private RelativeLayout last_month_layout;
    private RelativeLayout last_month_30_layout;
    private RelativeLayout this_season_layout;
    private RelativeLayout last_season_layout;
    private RelativeLayout customize_layout;
    private ImageView arrow1;
    private ImageView delete1;
    private LinearLayout date_debut_layout;
    private LinearLayout date_fin_layout;
    private TextView meet_date_tv;
    private TextView fin_date_tv;

    private LinearLayout llRoot;
    private TextView title;

    private RelativeLayout rlAnnuler;
    private RelativeLayout rlValider;

    /**
     * Start date and time, with the month zero-based as Calendar and DatePicker give it. These
     * values seed the start time picker and the end picker's minimum date.
     */
    private int mSHour;
    private int mSMinute;
    private int mSYear;
    private int mSMonth;
    private int mSDay;
    /**
     * End date and time. An mEYear of zero or less means no end has been picked yet, so the end
     * picker falls back to now. Choosing a start date or time also copies it here, so the end
     * picker opens on the start.
     */
    private int mEHour;
    private int mEMinute;
    private int mEYear;
    private int mEMonth;
    private int mEDay;


    /**
     * Counts handled date callbacks. It is reset to 0 before each date picker is shown, so the
     * even check in onDateSet lets one callback through for each opening.
     */
    private int noofTime;

    private Context mContext;
    private boolean isFilterQuoi = false;
    private int from = 0;

    /**
     * The from value chooses the title and Valider colours in onCreate. An unmatched value leaves
     * the layout's own colours.
     */
    public FilterQuandDialogFragment(Context context, boolean isFilterQuoi, int theme, int from) {
        super(context, theme);
        this.mContext = context;
        this.isFilterQuoi = isFilterQuoi;
        this.from = from;
    }

    /**
     * A value of -1 means no row is chosen and every row is listed. Otherwise it holds one
     * NPConstants.FILTER_TIME_* value.
     */
    private int selectedFilter = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this call comes ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filter_quand_dialog_fragment);

        // Clears the default window background so that only the layout's drawn area shows.
        // setStatusBarColor exists only from API 21, hence the version check.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        customize_content = (RelativeLayout) findViewById(R.id.customize_content);
        today_layout = (RelativeLayout) findViewById(R.id.today_layout);
        yesterday_layout = (RelativeLayout) findViewById(R.id.yesterday_layout);
        this_month_layout = (RelativeLayout) findViewById(R.id.this_month_layout);
        last_month_layout = (RelativeLayout) findViewById(R.id.last_month_layout);
        last_month_30_layout = (RelativeLayout) findViewById(R.id.last_month_30_layout);
        this_season_layout = (RelativeLayout) findViewById(R.id.this_season_layout);
        last_season_layout = (RelativeLayout) findViewById(R.id.last_season_layout);
        customize_layout = (RelativeLayout) findViewById(R.id.customize_layout);
        arrow1 = (ImageView) findViewById(R.id.arrow1);
        delete1 = (ImageView) findViewById(R.id.delete1);

        date_debut_layout = (LinearLayout) findViewById(R.id.date_debut_layout);
        date_fin_layout = (LinearLayout) findViewById(R.id.date_fin_layout);
        meet_date_tv = (TextView) findViewById(R.id.meet_date_tv);
        fin_date_tv = (TextView) findViewById(R.id.fin_date_tv);
        // Whenever the start text changes to something non-blank, the end field is set to match,
        // so picking a start fills a same-day end that the user can then move. Blank text, as set
        // by Annuler, leaves the end field alone.
        meet_date_tv.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String date = meet_date_tv.getText().toString().trim();
                if (!TextUtils.isEmpty(date)) {
                    fin_date_tv.setText(date);
                }
            }
        });

        llRoot = (LinearLayout) findViewById(R.id.root);
        title = (TextView) findViewById(R.id.title);
        rlAnnuler = (RelativeLayout) findViewById(R.id.btn_annuler);
        rlValider = (RelativeLayout) findViewById(R.id.btn_valider);

        // The delete icon starts hidden, and nothing in this class shows it again.
        delete1.setVisibility(View.GONE);

        rlValider.setOnClickListener(this);
        rlAnnuler.setOnClickListener(this);
        today_layout.setOnClickListener(this);
        yesterday_layout.setOnClickListener(this);
        this_month_layout.setOnClickListener(this);
        last_month_layout.setOnClickListener(this);
        this_season_layout.setOnClickListener(this);
        last_season_layout.setOnClickListener(this);
        customize_layout.setOnClickListener(this);
        date_debut_layout.setOnClickListener(this);
        date_fin_layout.setOnClickListener(this);
        last_month_30_layout.setOnClickListener(this);

        // Annuler keeps one fixed colour whatever the source. The switch below tints the title
        // and, for the three map sources, Valider.
        rlAnnuler.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));

        switch (from) {
            case NPConstants.FROM_MUR:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.mur_actionbar_background));
                break;
            case NPConstants.FROM_MAP_LIVE:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                break;
            case NPConstants.FROM_MAP:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                rlValider.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                break;
            case NPConstants.FROM_CHASSE_MAP:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                rlValider.setBackgroundColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                break;
            case NPConstants.FROM_GROUP_MAP:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                rlValider.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                break;
            default:
                break;
        }

        // selectedFilter is still -1 at this point, so every row is listed and the custom panel is
        // collapsed.
        display();

        overrideFonts(llRoot);
        title.setTypeface(helevita_bold);
    }

    public void display() {
        // With a choice made, each row shows only if its constant matches. Presets dismiss instead
        // of calling display, so in practice this leaves only the customize row visible.
        if (selectedFilter != -1) {
            today_layout.setVisibility(selectedFilter == NPConstants.FILTER_TIME_TODAY ? View.VISIBLE : View.GONE);
            yesterday_layout.setVisibility(selectedFilter == NPConstants.FILTER_TIME_YESTERDAY ? View.VISIBLE : View.GONE);
            this_month_layout.setVisibility(selectedFilter == NPConstants.FILTER_TIME_THIS_MONTH ? View.VISIBLE : View.GONE);
            last_month_layout.setVisibility(selectedFilter == NPConstants.FILTER_TIME_LAST_MONTH ? View.VISIBLE : View.GONE);
            last_month_30_layout.setVisibility(selectedFilter == NPConstants.FILTER_TIME_LAST_MONTH_30 ? View.VISIBLE : View.GONE);
            this_season_layout.setVisibility(selectedFilter == NPConstants.FILTER_TIME_THIS_SEASON ? View.VISIBLE : View.GONE);
            last_season_layout.setVisibility(selectedFilter == NPConstants.FILTER_TIME_LAST_SEASON ? View.VISIBLE : View.GONE);
            customize_layout.setVisibility(selectedFilter == NPConstants.FILTER_TIME_CUSTOMIZE ? View.VISIBLE : View.GONE);
        } else {
            today_layout.setVisibility(View.VISIBLE);
            yesterday_layout.setVisibility(View.VISIBLE);
            this_month_layout.setVisibility(View.VISIBLE);
            last_month_layout.setVisibility(View.VISIBLE);
            this_season_layout.setVisibility(View.VISIBLE);
            last_season_layout.setVisibility(View.VISIBLE);
            customize_layout.setVisibility(View.VISIBLE);
            last_month_30_layout.setVisibility(View.VISIBLE);
        }

        if (selectedFilter == NPConstants.FILTER_TIME_CUSTOMIZE) {
            arrow1.setVisibility(View.GONE);
            customize_content.setVisibility(View.VISIBLE);
        } else {
            arrow1.setVisibility(View.VISIBLE);
            customize_content.setVisibility(View.GONE);
            // Outside customize mode any stored custom range is dropped. This includes the first
            // display from onCreate, so a saved range is cleared each time the dialog is created.
            PreferenceUtils.remove("tmp_filter_time_customize_value", mContext);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_annuler:
                // In customize mode Annuler only backs out to the full list. It clears both texts
                // and zeroes the years, so the end picker starts from now again. From the list
                // view it closes the dialog.
                if (selectedFilter == NPConstants.FILTER_TIME_CUSTOMIZE) {
                    selectedFilter = -1;
                    mEYear = mSYear = 0;
                    fin_date_tv.setText("");
                    meet_date_tv.setText("");
                    display();
                } else {
                    dismiss();
                }
                break;
            case R.id.today_layout:
                // Each preset saves its constant right away and closes, so presets never need
                // Valider.
                selectedFilter = NPConstants.FILTER_TIME_TODAY;
                PreferenceUtils.saveInt("tmp_filter_time_value", selectedFilter, mContext);
                dismiss();
                break;
            case R.id.yesterday_layout:
                selectedFilter = NPConstants.FILTER_TIME_YESTERDAY;
                PreferenceUtils.saveInt("tmp_filter_time_value", selectedFilter, mContext);
                dismiss();
                break;
            case R.id.this_month_layout:
                selectedFilter = NPConstants.FILTER_TIME_THIS_MONTH;
                PreferenceUtils.saveInt("tmp_filter_time_value", selectedFilter, mContext);
                dismiss();
                break;
            case R.id.last_month_layout:
                selectedFilter = NPConstants.FILTER_TIME_LAST_MONTH;
                PreferenceUtils.saveInt("tmp_filter_time_value", selectedFilter, mContext);
                dismiss();
                break;
            case R.id.last_month_30_layout:
                selectedFilter = NPConstants.FILTER_TIME_LAST_MONTH_30;
                PreferenceUtils.saveInt("tmp_filter_time_value", selectedFilter, mContext);
                dismiss();
                break;
            case R.id.this_season_layout:
                selectedFilter = NPConstants.FILTER_TIME_THIS_SEASON;
                PreferenceUtils.saveInt("tmp_filter_time_value", selectedFilter, mContext);
                dismiss();
                break;
            case R.id.last_season_layout:
                selectedFilter = NPConstants.FILTER_TIME_LAST_SEASON;
                PreferenceUtils.saveInt("tmp_filter_time_value", selectedFilter, mContext);
                dismiss();
                break;
            // Only switches the view to the date panel. Nothing is saved until Valider.
            case R.id.customize_layout:
                selectedFilter = NPConstants.FILTER_TIME_CUSTOMIZE;
                display();
                break;
            case R.id.date_debut_layout:
                // The start picker always opens on the current date and time, because these fields
                // are overwritten on every tap, which replaces any earlier start.
                final Calendar meetCalendar = Calendar.getInstance();
                mSYear = meetCalendar.get(Calendar.YEAR);
                mSMonth = meetCalendar.get(Calendar.MONTH);
                mSDay = meetCalendar.get(Calendar.DAY_OF_MONTH);
                mSHour = meetCalendar.get(Calendar.HOUR_OF_DAY);
                mSMinute = meetCalendar.get(Calendar.MINUTE);
                noofTime = 0;
                DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Only the first date callback after opening the picker is handled
                        if (noofTime % 2 == 0) {
                            mEYear = mSYear = year;
                            mEMonth = mSMonth = monthOfYear;
                            mEDay = mSDay = dayOfMonth;
                            callTimeDialog(year, monthOfYear, dayOfMonth, true);
                            noofTime++;
                        }
                    }
                }, mSYear, mSMonth, mSDay);
                datePickerDialog.show();
                break;
            case R.id.date_fin_layout:
                noofTime = 0;
                final Calendar endCalendar = Calendar.getInstance();
                // An end already copied from a chosen start is kept as the initial value. Only
                // when no end exists yet does it fall back to now.
                if (mEYear <= 0) {
                    mEYear = endCalendar.get(Calendar.YEAR);
                    mEMonth = endCalendar.get(Calendar.MONTH);
                    mEDay = endCalendar.get(Calendar.DAY_OF_MONTH);
                    mEHour = endCalendar.get(Calendar.HOUR_OF_DAY);
                    mEMinute = endCalendar.get(Calendar.MINUTE);
                }
                DatePickerDialog datePickerDialog2 = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        if (noofTime % 2 == 0) {
                            mEYear = year;
                            mEMonth = monthOfYear;
                            mEDay = dayOfMonth;
                            callTimeDialog(year, monthOfYear, dayOfMonth, false);
                            noofTime++;
                        }
                    }
                }, mEYear, mEMonth, mEDay);
                try {
                    // The end picker cannot go before the start; the one-second slack keeps the
                    // start instant itself selectable. If the conversion throws, the error is
                    // printed and the picker opens with no minimum.
                    datePickerDialog2.getDatePicker().setMinDate(DateUtils.getLocalTimeMillis(mSDay, mSMonth, mSYear, mSHour, mSMinute, false) - 1000L);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                datePickerDialog2.show();
                break;

            case R.id.btn_valider:
                // Presets were saved when tapped, so for them Valider only closes the dialog.
                if (selectedFilter == NPConstants.FILTER_TIME_CUSTOMIZE) {
                    // If the time picker is dismissed after a date, the field still holds the
                    // unpadded "d-M-yyyy" text with no time. That text fails this check, so the
                    // dialog stays open and nothing is saved.
                    if (!isFullDateTime(meet_date_tv.getText().toString())
                            || !isFullDateTime(fin_date_tv.getText().toString())) {
                        break;
                    }
                    PreferenceUtils.saveInt("tmp_filter_time_value", selectedFilter, mContext);
                    String value = meet_date_tv.getText().toString();
                    String value2 = fin_date_tv.getText().toString();
                    Long l = DateUtils.toFrenchDateTime(value);
                    Long l2 = DateUtils.toFrenchDateTime(value2);
                    // The two converted values are joined by an underscore, start first. For
                    // example, 100 and 200 give "100_200".
                    PreferenceUtils.saveString("tmp_filter_time_customize_value", l + "_" + l2, mContext);
                }
                dismiss();
                break;
            default:
                break;
        }

    }

    /**
     * Writes the picked date right away, unpadded and without a time, then opens a 24-hour time
     * picker. Only its onTimeSet callback writes the final padded text.
     */
    public void callTimeDialog(final int year, final int monthOfYear, final int dayOfMonth, final boolean isDebut) {
        if (isDebut) {
            meet_date_tv.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
        } else {
            fin_date_tv.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
        }
        // The time picker starts from this side's stored hour and minute. For the start, these
        // were set to now when its date picker opened.
        int initialHour = 0, initialMinute = 0;
        if (isDebut) {
            initialHour = mSHour;
            initialMinute = mSMinute;

        } else {
            initialHour = mEHour;
            initialMinute = mEMinute;
        }
        TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (isDebut) {
                    // A start time also becomes the end time, matching the date copy in the
                    // start's onDateSet, so the end picker later opens on the start moment.
                    mEHour = mSHour = hourOfDay;
                    mEMinute = mSMinute = minute;
                } else {
                    mEHour = hourOfDay;
                    mEMinute = minute;
                }
                String tmpMonth = monthOfYear + 1 + "";
                String tmpDay = dayOfMonth + "";
                String tmpHour = hourOfDay + "";
                String tmpMinute = minute + "";
                // Month, day, hour and minute are zero-padded to two digits, while the year is
                // used as given. For example, day 5, monthOfYear 2, hour 9 and minute 7 produce
                // "05-03-<year> 09:07", the form isFullDateTime accepts.
                if (monthOfYear + 1 < 10)
                    tmpMonth = "0" + String.valueOf(monthOfYear + 1);
                if (dayOfMonth < 10)
                    tmpDay = "0" + String.valueOf(dayOfMonth);
                if (hourOfDay < 10)
                    tmpHour = "0" + String.valueOf(hourOfDay);
                if (minute < 10)
                    tmpMinute = "0" + String.valueOf(minute);
                if (isDebut) {
                    meet_date_tv.setText(tmpDay + "-" + tmpMonth + "-"
                            + year + " " + tmpHour + ":" + tmpMinute);
                } else {
                    fin_date_tv.setText(tmpDay + "-" + tmpMonth + "-"
                            + year + " " + tmpHour + ":" + tmpMinute);
                }
            }
        }, initialHour, initialMinute, true);
        timePickerDialog.show();
    }

    /**
     * Checks only the shape: a two-digit day and month, a four-digit year, a space, then a
     * two-digit hour and minute. It does not check that the numbers form a real date.
     */
    private boolean isFullDateTime(String text) {
        return text.matches("\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}");
    }
}
