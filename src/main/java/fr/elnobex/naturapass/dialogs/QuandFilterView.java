/*
 * A filter panel for choosing a time range, built from a layout with one row and one remove button
 * for each of eight time filter constants. display() reads the pending choice from the
 * "tmp_filter_time_value" preference and shows only the row and remove button that match it. For
 * the custom choice it also shows a begin/end date range. Remove buttons tell the listener the
 * filter is cleared. save(from) copies the pending choice into one of three preference sets chosen
 * by from, or clears that set when nothing is pending.
 */
package fr.elnobex.naturapass.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;

public class QuandFilterView extends LinearLayout implements View.OnClickListener {

	private RelativeLayout today_layout, yesterday_layout, this_month_layout,
			last_month_layout, last_month_30_layout, this_season_layout,
			last_season_layout, customize_layout, customize_content;
	private RelativeLayout today_remove, yesterday_remove, this_month_remove,
			last_month_remove, last_month_30_remove, customize_remove,
			this_season_remove, last_season_remove;
	private Context mContext;
	/**
	 * -1 means no filter is chosen; with -1, display() hides every row and remove button.
	 */
	private int selectedFilter = -1;
	private TextView meet_date_tv, fin_date_tv;
	private ImageView arrow1, delete1;
	private FilterQuandViewListener mFilterQuandViewListener;

	/**
	 * The tree is inflated and added here, so every view field is bound before display() can run.
	 */
	public QuandFilterView(Context context,
			FilterQuandViewListener filterQuandViewListener) {
		super(context);
		mContext = context;
		mFilterQuandViewListener = filterQuandViewListener;
		addView(getView());
	}

	/**
	 * The layout is inflated without a parent and attached only by the constructor; a second call
	 * would rebind the fields to a new tree that is never added.
	 */
	public View getView() {
		View v = inflate(mContext, R.layout.time_filter_layout, null);
		today_layout = (RelativeLayout) v.findViewById(R.id.today_layout);
		yesterday_layout = (RelativeLayout) v
				.findViewById(R.id.yesterday_layout);
		this_month_layout = (RelativeLayout) v
				.findViewById(R.id.this_month_layout);
		last_month_layout = (RelativeLayout) v
				.findViewById(R.id.last_month_layout);
		last_month_30_layout = (RelativeLayout) v
				.findViewById(R.id.last_month_30_layout);
		this_season_layout = (RelativeLayout) v
				.findViewById(R.id.this_season_layout);
		last_season_layout = (RelativeLayout) v
				.findViewById(R.id.last_season_layout);
		customize_layout = (RelativeLayout) v
				.findViewById(R.id.customize_layout);
		customize_content = (RelativeLayout) v
				.findViewById(R.id.customize_content);

		today_remove = (RelativeLayout) v.findViewById(R.id.today_remove);
		yesterday_remove = (RelativeLayout) v
				.findViewById(R.id.yesterday_remove);
		this_month_remove = (RelativeLayout) v
				.findViewById(R.id.this_month_remove);
		last_month_remove = (RelativeLayout) v
				.findViewById(R.id.last_month_remove);
		last_month_30_remove = (RelativeLayout) v
				.findViewById(R.id.last_month_30_remove);
		this_season_remove = (RelativeLayout) v
				.findViewById(R.id.this_season_remove);
		last_season_remove = (RelativeLayout) v
				.findViewById(R.id.last_season_remove);
		customize_remove = (RelativeLayout) v
				.findViewById(R.id.customize_remove);

		arrow1 = (ImageView) v.findViewById(R.id.arrow1);
		delete1 = (ImageView) v.findViewById(R.id.delete1);
		meet_date_tv = (TextView) v.findViewById(R.id.meet_date_tv);
		fin_date_tv = (TextView) v.findViewById(R.id.fin_date_tv);

		today_layout.setOnClickListener(this);
		yesterday_layout.setOnClickListener(this);
		this_month_layout.setOnClickListener(this);
		last_month_layout.setOnClickListener(this);
		this_season_layout.setOnClickListener(this);
		last_season_layout.setOnClickListener(this);
		customize_layout.setOnClickListener(this);
		last_month_30_layout.setOnClickListener(this);

		today_remove.setOnClickListener(this);
		yesterday_remove.setOnClickListener(this);
		this_month_remove.setOnClickListener(this);
		last_month_remove.setOnClickListener(this);
		this_season_remove.setOnClickListener(this);
		last_season_remove.setOnClickListener(this);
		customize_remove.setOnClickListener(this);
		last_month_30_remove.setOnClickListener(this);

		return v;
	}

	public void display() {
		// The stored preference overrides whatever the field held before, including a value just
		// set by onClick.
		selectedFilter = PreferenceUtils.getInt("tmp_filter_time_value", -1,
				mContext);
		if (selectedFilter == NPConstants.FILTER_TIME_CUSTOMIZE) {
			// Custom range stored as "<begin>_<end>" in seconds
			String value = PreferenceUtils.getString(
					"tmp_filter_time_customize_value", "", mContext);
			// The value must contain "_" with a number on each side, or substring or parseLong
			// throws.
			if (!TextUtils.isEmpty(value)) {
				int separator = value.indexOf("_");
				long beginValue = Long.parseLong(value
						.substring(0, separator));
				long endValue = Long.parseLong(value.substring(separator + 1,
						value.length()));

				// Seconds become milliseconds, e.g. "100_200" gives begin 100000 ms and end 200000
				// ms.
				meet_date_tv.setText(DateUtils.longToStringDateTime(
						"dd-MM-yyyy HH:mm", beginValue * 1000));
				fin_date_tv.setText(DateUtils.longToStringDateTime(
						"dd-MM-yyyy HH:mm", endValue * 1000));
			}
		}

		// Each row and its remove button is VISIBLE only when its constant equals the pending
		// choice, so at most one row of each kind shows.
		today_layout.setVisibility(selectedFilter == NPConstants.FILTER_TIME_TODAY ? View.VISIBLE
				: View.GONE);
		yesterday_layout.setVisibility(selectedFilter == NPConstants.FILTER_TIME_YESTERDAY ? View.VISIBLE
				: View.GONE);
		this_month_layout.setVisibility(selectedFilter == NPConstants.FILTER_TIME_THIS_MONTH ? View.VISIBLE
				: View.GONE);
		last_month_layout.setVisibility(selectedFilter == NPConstants.FILTER_TIME_LAST_MONTH ? View.VISIBLE
				: View.GONE);
		last_month_30_layout.setVisibility(selectedFilter == NPConstants.FILTER_TIME_LAST_MONTH_30 ? View.VISIBLE
				: View.GONE);
		this_season_layout.setVisibility(selectedFilter == NPConstants.FILTER_TIME_THIS_SEASON ? View.VISIBLE
				: View.GONE);
		last_season_layout.setVisibility(selectedFilter == NPConstants.FILTER_TIME_LAST_SEASON ? View.VISIBLE
				: View.GONE);
		customize_layout.setVisibility(selectedFilter == NPConstants.FILTER_TIME_CUSTOMIZE ? View.VISIBLE
				: View.GONE);

		today_remove.setVisibility(selectedFilter == NPConstants.FILTER_TIME_TODAY ? View.VISIBLE
				: View.GONE);
		yesterday_remove.setVisibility(selectedFilter == NPConstants.FILTER_TIME_YESTERDAY ? View.VISIBLE
				: View.GONE);
		this_month_remove.setVisibility(selectedFilter == NPConstants.FILTER_TIME_THIS_MONTH ? View.VISIBLE
				: View.GONE);
		last_month_remove.setVisibility(selectedFilter == NPConstants.FILTER_TIME_LAST_MONTH ? View.VISIBLE
				: View.GONE);
		last_month_30_remove.setVisibility(selectedFilter == NPConstants.FILTER_TIME_LAST_MONTH_30 ? View.VISIBLE
				: View.GONE);
		this_season_remove.setVisibility(selectedFilter == NPConstants.FILTER_TIME_THIS_SEASON ? View.VISIBLE
				: View.GONE);
		last_season_remove.setVisibility(selectedFilter == NPConstants.FILTER_TIME_LAST_SEASON ? View.VISIBLE
				: View.GONE);
		// Only in the custom case is the remove listener kept; otherwise it is cleared so the
		// hidden button ignores clicks.
		if (selectedFilter == NPConstants.FILTER_TIME_CUSTOMIZE) {
			arrow1.setVisibility(View.GONE);
			delete1.setVisibility(View.VISIBLE);
			customize_content.setVisibility(View.VISIBLE);
			customize_remove.setOnClickListener(this);
		} else {
			arrow1.setVisibility(View.VISIBLE);
			delete1.setVisibility(View.GONE);
			customize_content.setVisibility(View.GONE);
			customize_remove.setOnClickListener(null);
			// Leaving the custom choice discards the stored range, so it is not saved later with
			// another filter.
			PreferenceUtils.remove("tmp_filter_time_customize_value", mContext);
		}
	}

	/**
	 * Each row click sets the field and redraws through display(), which reloads the choice from
	 * preferences.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.today_layout:
			selectedFilter = NPConstants.FILTER_TIME_TODAY;
			display();
			break;
		case R.id.yesterday_layout:
			selectedFilter = NPConstants.FILTER_TIME_YESTERDAY;
			display();
			break;
		case R.id.this_month_layout:
			selectedFilter = NPConstants.FILTER_TIME_THIS_MONTH;
			display();
			break;
		case R.id.last_month_layout:
			selectedFilter = NPConstants.FILTER_TIME_LAST_MONTH;
			display();
			break;
		case R.id.last_month_30_layout:
			selectedFilter = NPConstants.FILTER_TIME_LAST_MONTH_30;
			display();
			break;
		case R.id.this_season_layout:
			selectedFilter = NPConstants.FILTER_TIME_THIS_SEASON;
			display();
			break;
		case R.id.last_season_layout:
			selectedFilter = NPConstants.FILTER_TIME_LAST_SEASON;
			display();
			break;
		case R.id.customize_layout:
			selectedFilter = NPConstants.FILTER_TIME_CUSTOMIZE;
			display();
			break;

		// All remove buttons share one path: they report false to the listener and leave the
		// preferences untouched.
		case R.id.today_remove:
		case R.id.yesterday_remove:
		case R.id.this_month_remove:
		case R.id.last_month_remove:
		case R.id.last_month_30_remove:
		case R.id.this_season_remove:
		case R.id.last_season_remove:
		case R.id.customize_remove:
			mFilterQuandViewListener.isFilterData(false);
			break;
		}
	}

	// 107: agenda filter, 106: group filter, anything else: main filter
	public void save(int from) {
		// The local variable shadows the field and is read fresh from preferences, so save() does
		// not depend on display() having run.
		int selectedFilter = PreferenceUtils.getInt("tmp_filter_time_value", -1,
				mContext);
		// A pending choice sets the flag to true, copies the value, and copies the custom range
		// string for whichever set from selects.
		if (selectedFilter != -1) {
			if (from == NPConstants.FROM_CHASSE_MAP) {
				PreferenceUtils.saveBoolean("agenda_filter_quand", true,
						mContext);
				PreferenceUtils.saveInt("agenda_filter_time_value",
						selectedFilter, mContext);
				String value = PreferenceUtils.getString(
						"tmp_filter_time_customize_value", "", mContext);
				PreferenceUtils.saveString("agenda_filter_time_customize_value",
						value, mContext);
			} else if (from == NPConstants.FROM_GROUP_MAP) {
				PreferenceUtils.saveBoolean("group_filter_quand", true,
						mContext);
				PreferenceUtils.saveInt("group_filter_time_value",
						selectedFilter, mContext);
				String value = PreferenceUtils.getString(
						"tmp_filter_time_customize_value", "", mContext);
				PreferenceUtils.saveString("group_filter_time_customize_value",
						value, mContext);
			} else {
				PreferenceUtils.saveBoolean("filter_quand", true, mContext);
				PreferenceUtils.saveInt("filter_time_value", selectedFilter,
						mContext);
				String value = PreferenceUtils.getString(
						"tmp_filter_time_customize_value", "", mContext);
				PreferenceUtils.saveString("filter_time_customize_value", value,
						mContext);
			}
		} else {
			// With no pending choice, the chosen set's flag is set to false and its value and
			// range keys are removed.
			if (from == NPConstants.FROM_CHASSE_MAP) {
				PreferenceUtils.saveBoolean("agenda_filter_quand", false,
						mContext);
				PreferenceUtils.remove("agenda_filter_time_value", mContext);
				PreferenceUtils.remove("agenda_filter_time_customize_value",
						mContext);
			}else if (from == NPConstants.FROM_GROUP_MAP) {
				PreferenceUtils.saveBoolean("group_filter_quand", false,
						mContext);
				PreferenceUtils.remove("group_filter_time_value", mContext);
				PreferenceUtils.remove("group_filter_time_customize_value",
						mContext);
			} else {
				PreferenceUtils.saveBoolean("filter_quand", false, mContext);
				PreferenceUtils.remove("filter_time_value", mContext);
				PreferenceUtils
						.remove("filter_time_customize_value", mContext);
			}
		}
	}

	/**
	 * Receives false from the remove buttons.
	 */
	public interface FilterQuandViewListener {
		public void isFilterData(boolean value);
	}
}
