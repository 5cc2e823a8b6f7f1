/*
 * Lists live lounges in a dialog so the user can pick one. Tapping a row sends its MesLounges to
 * the DialogListener and closes the dialog. onCreate builds the avatar display options and
 * attaches a LiveAdapter over the list passed to the constructor. For each row, getView turns the
 * lounge's meeting and end dates into epoch milliseconds and compares them with now. It then uses
 * getStringTime to show either a countdown before the start or the start and end times while the
 * lounge is running.
 */
package fr.elnobex.naturapass.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class ListLiveAgendaDialog extends BaseDialog implements View.OnClickListener {
	// Layout
	private RelativeLayout annuler_layout;
	private ExpandableHeightListView lst_live;
	private LinearLayout llRoot;

	// Adapter
	private LiveAdapter adapter;

	// Variable
	private ArrayList<MesLounges> data;
	/**
	 * Avatar loading options built once in onCreate and shared by every row.
	 */
	private DisplayImageOptions options;

	public interface DialogListener {
		void onSelected(MesLounges mesLounges);
	}

	/**
	 * Called with the tapped lounge from each row's click listener, before the dialog closes.
	 */
	private DialogListener terminerListener;

	public ListLiveAgendaDialog(Context context, ArrayList<MesLounges> data, DialogListener mListener) {
		super(context);

		this.terminerListener = mListener;
		this.data = data;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background, set before super.onCreate, shows the layout's own shape
		// instead of the default dialog frame.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_agenda_dialog);

		/* BEGIN LAYOUT */
		llRoot = (LinearLayout) findViewById(R.id.root);
		annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
		lst_live = (ExpandableHeightListView) findViewById(R.id.lst_live);
		/* END LAYOUT */

		/* BEGIN LOGIC FOR LAYOUT */
		lst_live.setExpanded(false);
		annuler_layout.setOnClickListener(this);

		/* BEGIN SET UP DEFAULT IMAGE FOR AVATAR */
		int imageDimenDP = (int) mContext.getResources().getDimension(R.dimen.choix_image_width_height);
		// Uses a corner radius of half the avatar dimension, which draws a square avatar of that
		// size as a circle. The circle placeholder is shown while loading, for an empty URI and on
		// failure.
		options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(imageDimenDP / 2)).showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle)
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		/* END SET UP DEFAULT IMAGE FOR AVATAR */

		if (adapter == null) {
			// adapter starts null, so the first onCreate creates it. A later onCreate on the same
			// instance only refills it with data.
			adapter = new LiveAdapter(mContext, data);
			lst_live.setAdapter(adapter);
		} else {
			adapter.refill(data);
		}
		/* END LOGIC FOR LAYOUT */

		overrideFontsBold(llRoot);
		// The two numbers are passed as given to the BaseDialog sizing helper.
		setSizeforDialog(90, 75);
	}

	@Override
	public void onClick(View v) {
		// Only the cancel view is registered here. Row taps are handled by the adapter's own
		// listeners.
		switch (v.getId()) {
		case R.id.annuler_layout:
			dismiss();
			break;
		default:
			break;
		}
	}

	/*
	 * If needRounddown is false, the value is a timestamp shown as day of week and time, Ex: lundi 15h40.
	 * Otherwise it is a duration shown as total hours and minutes (Ex: 27h05), or only minutes when under one hour (Ex: 12 mn).
	 */
	public String getStringTime(long miliSecond, boolean needRounddown) {
		// An empty string is never returned, because every branch assigns strTime.
		String strTime = "";
		if (!needRounddown) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(miliSecond);
			// Calendar uses the device's default time zone, so the hour shown follows local time.
			long hours = (long) cal.get(Calendar.HOUR_OF_DAY);
			long minutes = (long) cal.get(Calendar.MINUTE);
			int dayInWeek = cal.get(Calendar.DAY_OF_WEEK);
			String[] daysInWeek = mContext.getResources().getStringArray(R.array.day_of_week);
			if (hours > 0) {
				String strMinute = minutes < 10 ? "0" + minutes : minutes + "";
				// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7, so the array is read with
				// Sunday at index 0. The hours > 0 branch and the else branch build the same text,
				// and midnight gives "0h".
				strTime = daysInWeek[dayInWeek - 1] + " " + hours + "h" + strMinute;
			} else {
				String strMinute = minutes < 10 ? "0" + minutes : minutes + "";
				strTime = daysInWeek[dayInWeek - 1] + " 0h" + strMinute;
			}
		} else {
			// Example: 97,500,000 ms gives 1 day and 3 hours, with 300,000 ms left over. That
			// rounds to 5 minutes, so the days fold into hours as 27 and the text is "27h05".
			long days = miliSecond / (1000 * 60 * 60 * 24);
			long hours = (miliSecond % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
			long minute = Math.round((miliSecond % (1000 * 60 * 60)) / (double) (1000 * 60));

			if (days > 0) {
				hours = hours + days * 24;
				String strMinute = minute < 10 ? "0" + minute : minute + "";
				strTime = hours + "h" + strMinute;
			} else if (hours > 0) {
				String strMinute = minute < 10 ? "0" + minute : minute + "";
				strTime = hours + "h" + strMinute;
			} else {
				// Under one hour only minutes are shown; 720,000 ms gives "12 mn".
				strTime = minute + " mn";
			}
		}

		return strTime;
	}

	/*
	 * Class Adapter
	 */
	public class LiveAdapter extends ArrayAdapter<MesLounges> {
		private Context context;
		private ArrayList<MesLounges> values;

		public LiveAdapter(Context context, ArrayList<MesLounges> values) {
			// The layout id of -1 is unused because getView inflates its own row layout.
			super(context, -1, values);
			this.context = context;
			this.values = values;

		}

		@Override
		public int getCount() {
			// getCount and getItem read the values field, which refill replaces with a copy of the
			// given list.
			return values.size();
		}

		public void refill(ArrayList<MesLounges> newCursor) {
			// The list is copied, so later changes to the caller's list do not reach the adapter
			// until the next refill.
			values = new ArrayList<MesLounges>(newCursor);
			notifyDataSetChanged();
		}

		@Override
		public MesLounges getItem(int position) {
			// Positions outside the list return null instead of throwing.
			if (position >= 0 && position < values.size())
				return values.get(position);
			else
				return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Recycled rows keep their ViewHolder in the tag, so findViewById and typeface setup
			// run only when a row is first inflated.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.live_dialog_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.titleLive = (TextView) convertView.findViewById(R.id.title);
				viewHolder.timeLive = (TextView) convertView.findViewById(R.id.time);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.icon);
				viewHolder.titleLive.setTypeface(helevita_bold);
				viewHolder.timeLive.setTypeface(helevita_italic);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final MesLounges mesLounges = values.get(position);
			// Both dates must match the ISO-style pattern with a zone offset for
			// dateTimeStringToLong to parse them.
			long startTime = DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", mesLounges.getMeetingDate());
			long endtime = DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", mesLounges.getEndDate());
			Calendar mCalendar = Calendar.getInstance();
			mCalendar.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
			long currentTime = mCalendar.getTimeInMillis();

			long minusStartTime = startTime - currentTime;
			long minusEndtime = endtime - currentTime;

			// A positive minusStartTime means the lounge has not started, and the row shows a
			// countdown such as "27h05". Otherwise, if it has not yet ended, the row shows "DE"
			// start "À" end, each as weekday plus time.
			if (minusStartTime > 0) {

				viewHolder.titleLive.setText(mesLounges.getLoungeName());
				// Selecting the title, which the ongoing branch skips, lets a marquee-style
				// TextView scroll a long name.
				viewHolder.titleLive.setSelected(true);
				viewHolder.timeLive.setText(getStringTime(minusStartTime, true));
			} else if (minusEndtime > 0) {

				viewHolder.titleLive.setText(mesLounges.getLoungeName());
				String startStr = getStringTime(startTime, false);
				String endStr = getStringTime(endtime, false);
				viewHolder.timeLive.setText("DE " + startStr + " À " + endStr);
			}
			// The photo value is appended to the service's base image URL.
			imageLoader.displayImage(BaseWebService.getBaseImageUrl() + mesLounges.getPhoto(), viewHolder.image, options);

			// Each row is bound to its own final lounge, so a recycled view's listener is replaced
			// on every bind.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					terminerListener.onSelected(mesLounges);
					dismiss();
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView titleLive;
			TextView timeLive;
			ImageView image;
		}

	}
}
