/*
 * A map-screen panel that shows a list of MesLounges events. display() is the entry point. One
 * entry fills a detailed card (one_item) with name, description, access level, photo, start and
 * end dates, address, coordinates and two navigation buttons. Several entries hide the card and
 * add a compact row per entry to more_items, one at a time through an AsyncTask. Clicks push
 * fragments into the activity's R.id.content_frame or hand coordinates to an external map app. The
 * constructor must inflate the layout before any lookup, because iniOneLayout searches this view's
 * own tree.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMurFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class AgendaView extends LinearLayout {

	/**
	 * Supplies resources, strings, the support fragment manager and startActivity for every click
	 * handler.
	 */
	private MainActivity mActivity;
	private RelativeLayout one_item;
	private LinearLayout more_items;
	private LinearLayout btn_view_by_gps_app, btn_view_by_natura;
	private ImageView profile_image;
	/**
	 * Bound only by iniOneLayout, so these stay null until a single-entry list has been displayed.
	 */
	private TextView chassename_tv, desc_tv, debut_date, debut_time, tv_finle_date, finle_time, address_tv, geo_tv, share_tv, txt_start_Time, txt_end_Time,
			rendez_vous_a;
	/**
	 * Kept as a field so the AsyncTask's progress callbacks can look up entries by index; every
	 * display call replaces it.
	 */
	private ArrayList<MesLounges> loungesList;
	private Typeface helevita_bold, helevita_regular;

	protected ImageLoader imageLoader;
	private DisplayImageOptions options;

	public AgendaView(MainActivity activity) {
		super(activity);
		mActivity = activity;
		imageLoader = ImageLoader.getInstance();
		// The corner radius is half of mur_detail_post_image_wh. Empty_photo is shown while
		// loading, for an empty URI and on failure. Images are cached in memory and on disk, and
		// RGB_565 stores them without alpha.
		options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.mur_detail_post_image_wh) / 2)).showImageOnLoading(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		helevita_regular = Typeface.createFromAsset(activity.getAssets(), "HelveticaNeue-Roman.otf");
		helevita_bold = Typeface.createFromAsset(activity.getAssets(), "helveticaneue-bold-webfont.ttf");
		// The inflated layout becomes this view's only child, and getView has already captured
		// one_item and more_items from it.
		addView(getView());
	}

	/**
	 * Each call inflates a fresh tree and overwrites one_item and more_items, so those fields
	 * always refer to the tree inflated last.
	 */
	public View getView() {
		final View v = inflate(mActivity, R.layout.agenda_map_view, null);
		one_item = (RelativeLayout) v.findViewById(R.id.one_item);
		more_items = (LinearLayout) v.findViewById(R.id.more_items);
		return v;
	}

	/**
	 * findViewById searches this view's children, so this only works after the constructor has
	 * added the inflated layout. It runs again on every single-entry display.
	 */
	public void iniOneLayout() {
		chassename_tv = (TextView) findViewById(R.id.chassename_tv);
		desc_tv = (TextView) findViewById(R.id.desc_tv);
		debut_date = (TextView) findViewById(R.id.debut_date);
		debut_time = (TextView) findViewById(R.id.debut_time);
		tv_finle_date = (TextView) findViewById(R.id.tv_finle_date);
		finle_time = (TextView) findViewById(R.id.finle_time);
		address_tv = (TextView) findViewById(R.id.address_tv);
		geo_tv = (TextView) findViewById(R.id.geo_tv);
		share_tv = (TextView) findViewById(R.id.share_tv);
		profile_image = (ImageView) findViewById(R.id.profile_image);

		txt_start_Time = (TextView) findViewById(R.id.txt_start_Time);
		txt_end_Time = (TextView) findViewById(R.id.txt_end_Time);
		rendez_vous_a = (TextView) findViewById(R.id.rendez_vous_a);
		btn_view_by_gps_app = (LinearLayout) findViewById(R.id.btn_view_by_gps_app);
		btn_view_by_natura = (LinearLayout) findViewById(R.id.btn_view_by_natura);

		// Font style
		overrideFonts(this);
		// Bold is set after overrideFonts has put the regular face on every TextView; reversing
		// the order would turn these titles back to regular.
		chassename_tv.setTypeface(helevita_bold);
		geo_tv.setTypeface(helevita_bold);
		txt_start_Time.setTypeface(helevita_bold);
		txt_end_Time.setTypeface(helevita_bold);
		rendez_vous_a.setTypeface(helevita_bold);
	}

	/**
	 * A null list and an empty list both do nothing, so whatever was shown before stays visible.
	 * Size 1 builds the detailed card, and a larger size builds rows.
	 */
	public void display(final ArrayList<MesLounges> loungesList) {
		this.loungesList = loungesList;
		if (loungesList != null) {
			final int size = this.loungesList.size();
			if (size == 1) {
				iniOneLayout();
				one_item.setVisibility(View.VISIBLE);
				more_items.setVisibility(View.GONE);

				final MesLounges lounges = this.loungesList.get(0);

				// The literal text "null" is treated like a missing name. The card renders the
				// name as HTML.
				if (!TextUtils.isEmpty(lounges.getLoungeName()) && !lounges.getLoungeName().equals("null")) {
					chassename_tv.setText(Html.fromHtml(lounges.getLoungeName()));
				} else {
					chassename_tv.setText("");
				}
				if (!TextUtils.isEmpty(lounges.getDescription())) {
					desc_tv.setText(Html.fromHtml(lounges.getDescription()));
				} else {
					desc_tv.setText("");
				}

				final int access = lounges.getAccess();
				// Access 0, 1 and 2 map to private, semi-private and public. Any other value
				// leaves share_tv with whatever text it already had.
				switch (access) {
				case 0:
					share_tv.setText(mActivity.getString(R.string.mes_private));
					break;
				case 1:
					share_tv.setText(mActivity.getString(R.string.mes_semi_private));
					break;
				case 2:
					share_tv.setText(mActivity.getString(R.string.mes_public));
					break;
				default:
					break;
				}

				final String url = BaseWebService.getBaseImageUrl() + lounges.getPhoto();
				if (!TextUtils.isEmpty(url) && !url.equals("null")) {

					imageLoader.displayImage(url, profile_image, options);
				}

				String date_debut = lounges.getMeetingDate();
				String date_finl = lounges.getEndDate();

				// Each date is parsed with sdf_input, reformatted with sdf_output_hunt_time and
				// split on spaces. With exactly two parts, the first becomes the date and the
				// second becomes the time, prefixed with R.string.to and with ":" replaced by
				// R.string.h. For example, "12/03 08:30" gives the date "12/03" and the time "<to>
				// 08<h>30".
				try {
					Date dt = DateUtils.sdf_input.parse(date_debut);
					date_debut = DateUtils.sdf_output_hunt_time.format(dt);
					Date dt2 = DateUtils.sdf_input.parse(date_finl);
					date_finl = DateUtils.sdf_output_hunt_time.format(dt2);

					String[] i = date_debut.split(" ");
					String[] j = date_finl.split(" ");
					if (i.length == 2) {
						date_debut = i[0];
						String time_debut = mActivity.getString(R.string.to) + " " + i[1].replace(":", mActivity.getString(R.string.h));
						debut_time.setText(time_debut);
					}
					debut_date.setText(date_debut);
					if (j.length == 2) {
						date_finl = j[0];
						String time_finl = mActivity.getString(R.string.to) + " " + j[1].replace(":", mActivity.getString(R.string.h));
						finle_time.setText(time_finl);
					}
					tv_finle_date.setText(date_finl);
				} catch (ParseException e) {
					debut_date.setText(date_debut);
					tv_finle_date.setText(date_finl);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Tapping the address opens the in-app map with the full coordinates. Without an
				// address the view is hidden.
				if (!TextUtils.isEmpty(lounges.getMeetingAddress()) && !lounges.getMeetingAddress().equalsIgnoreCase("null")) {
					address_tv.setText(lounges.getMeetingAddress());

					address_tv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon(), true, lounges.getLoungeName());
						}
					});
				} else {
					address_tv.setVisibility(View.GONE);
				}
				// Coordinates are cut to 10 characters for display only, so "45.123456789" shows
				// as "45.1234567". The button handlers still pass the full strings.
				final String lat = lounges.getMeetingLat().length() > 10 ? lounges.getMeetingLat().substring(0, 10) : lounges.getMeetingLat();
				final String lng = lounges.getMeetingLon().length() > 10 ? lounges.getMeetingLon().substring(0, 10) : lounges.getMeetingLon();
				geo_tv.setText("Lat. " + lat + " Lng. " + lng);

				// This button sends the coordinates to an external app instead of the in-app map.
				btn_view_by_gps_app.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon(), false, lounges.getLoungeName());
					}
				});

				// The event's wall replaces the current content and is added to the back stack.
				// The caller is flagged as admin when getSubscriberAccess returns 3.
				btn_view_by_natura.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final Bundle bundle=new Bundle();
						bundle.putInt("chasseID", lounges.getLoungeId());
						bundle.putString("from", "MesChasse");
						if(lounges!=null) {
							bundle.putBoolean("isAdmin", lounges.getSubscriberAccess() == 3);
							bundle.putParcelable("chasseObject", lounges);
						}

						FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
						ChasseMurFragment fragment = new ChasseMurFragment();
						fragment.setArguments(bundle);
						ft.replace(R.id.content_frame, fragment, "ChasseMurFragment");
						ft.addToBackStack(null);
						ft.commit();
					}
				});
			} else if (size > 1) {
				// Any previous rows are cleared before the task adds new ones, so repeated
				// displays do not stack duplicates from this call.
				one_item.setVisibility(View.GONE);
				more_items.setVisibility(View.VISIBLE);
				more_items.removeAllViews();
				new AddViewToLayout(size).execute();
			}
		}
	}

	/**
	 * Adds a view to more_items, so it must run on the UI thread; AddViewToLayout calls it from
	 * onProgressUpdate.
	 */
	public void addViewToLayout(final MesLounges lounges) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.agenda_view_item, null);

		TextView chassename_tv = (TextView) v.findViewById(R.id.chassename_tv);
		TextView meet_date_tv = (TextView) v.findViewById(R.id.meet_date_tv);
		TextView fin_date_tv = (TextView) v.findViewById(R.id.fin_date_tv);
		TextView map_tv = (TextView) v.findViewById(R.id.map_tv);
		TextView share_tv = (TextView) v.findViewById(R.id.share_tv);
		TextView meet_date_title_tv = (TextView) v.findViewById(R.id.meet_date_title_tv);
		TextView fin_date_title_tv = (TextView) v.findViewById(R.id.fin_date_title_tv);
		TextView location_title_tv = (TextView) v.findViewById(R.id.location_title_tv);

		LinearLayout map_layout = (LinearLayout) v.findViewById(R.id.map_layout);
		// Font Style
		meet_date_tv.setTypeface(helevita_regular);
		fin_date_tv.setTypeface(helevita_regular);
		map_tv.setTypeface(helevita_regular);
		share_tv.setTypeface(helevita_regular);

		chassename_tv.setTypeface(helevita_bold);
		meet_date_title_tv.setTypeface(helevita_bold);
		fin_date_title_tv.setTypeface(helevita_bold);
		location_title_tv.setTypeface(helevita_bold);

		// The row shows the name as plain text, whereas the single card parses it as HTML.
		if (!TextUtils.isEmpty(lounges.getLoungeName()) && !lounges.getLoungeName().equals("null")) {
			chassename_tv.setText(lounges.getLoungeName());
		} else {
			chassename_tv.setText("");
		}

		final int access = lounges.getAccess();
		switch (access) {
		case 0:
			share_tv.setText(mActivity.getString(R.string.mes_private));
			break;
		case 1:
			share_tv.setText(mActivity.getString(R.string.mes_semi_private));
			break;
		case 2:
			share_tv.setText(mActivity.getString(R.string.mes_public));
			break;
		default:
			break;
		}

		// The location line uses the address first, then the untruncated latitude and longitude,
		// and otherwise hides the whole map_layout.
		map_layout.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(lounges.getMeetingAddress()) && !lounges.getMeetingAddress().equals("null")) {
			map_tv.setText(lounges.getMeetingAddress());
		} else if (!TextUtils.isEmpty(lounges.getMeetingLon()) && !TextUtils.isEmpty(lounges.getMeetingLat())) {
			map_tv.setText("Lat. " + lounges.getMeetingLat() + " Long. " + lounges.getMeetingLon());
		} else {
			map_layout.setVisibility(View.GONE);
		}

		try {
			String mytime = lounges.getMeetingDate();
			String mytime2 = lounges.getEndDate();

			// Dates are converted by DateUtils.convertFranceToLocalTime and split on spaces. With
			// exactly four tokens, the first three are kept and the fourth (the time) gets the
			// R.string.to prefix and R.string.h in place of ":". For example, "A B C 08:30"
			// becomes "A B C <to> 08<h>30". The end date is converted only when a start date
			// exists. An exception from either conversion leaves both date views empty, because
			// setText comes last.
			if (mytime != null && mytime.length() != 0 && !mytime.equals("null")) {
				String newTime = DateUtils.convertFranceToLocalTime(mytime);
				String newTime2 = DateUtils.convertFranceToLocalTime(mytime2);
				String[] a = newTime.split(" ");
				String[] b = newTime2.split(" ");
				if (a.length == 4) {
					newTime = a[0] + " " + a[1] + " " + a[2] + " " + mActivity.getString(R.string.to) + " " + a[3].replace(":", mActivity.getString(R.string.h));
				}
				if (b.length == 4) {
					newTime2 = b[0] + " " + b[1] + " " + b[2] + " " + mActivity.getString(R.string.to) + " " + b[3].replace(":", mActivity.getString(R.string.h));
				}
				meet_date_tv.setText(newTime);
				fin_date_tv.setText(newTime2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// add, not replace, keeps the current fragment underneath the info fragment; back pops the
		// info fragment off the stack.
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				ShowAgendaInfoFragment mAgendanfo = ShowAgendaInfoFragment.getInstance(null, lounges);
				FragmentTransaction mTransaction = mActivity.getSupportFragmentManager().beginTransaction();
				mTransaction.addToBackStack(null);
				mTransaction.add(R.id.content_frame, mAgendanfo, "ShowAgendaInfoFragment").commit();
			}
		});
		more_items.addView(v);

	}

	/**
	 * In-app, the coordinates and the event name (as address) are wrapped in a Publications object
	 * for ViewMapFragment, which replaces the content with slide animations. Otherwise an
	 * ACTION_VIEW directions URI with daddr=lat,lng goes to whatever app handles it; with no
	 * handler, startActivity throws ActivityNotFoundException.
	 */
	private void openOnMap(final String lat, final String lng, boolean inApp, String name) {
		if (inApp) {
			FragmentTransaction mTransaction = mActivity.getSupportFragmentManager().beginTransaction();
			mTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
			final Publications publications = new Publications();
			publications.setLati(lat);
			publications.setLongi(lng);
			publications.setAddress(name);
			ViewMapFragment viewMap = ViewMapFragment.createInstance(publications, NPConstants.FROM_CHASSE);
			mTransaction.addToBackStack(null);
			mTransaction.replace(R.id.content_frame, viewMap, "ViewMapFragment").commit();
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + lat + "," + lng));
			mActivity.startActivity(intent);
		}
	}

	/**
	 * Walks the tree recursively and gives every TextView the regular face. EditText and Button
	 * are TextView subclasses, so the TextView branch covers them too.
	 */
	public void overrideFonts(final View v) {
		try {
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					overrideFonts(child);
				}
			} else if (v instanceof TextView) {
				((TextView) v).setTypeface(helevita_regular);
			} else if (v instanceof EditText) {
				((EditText) v).setTypeface(helevita_regular);
			} else if (v instanceof Button) {
				((Button) v).setTypeface(helevita_regular);
			}
		} catch (Exception e) {
			// Each recursive call catches its own exceptions, so a failing child does not stop its
			// siblings from being styled.
			Logger.e(getClass().getName(), "", e);
		}
	}

	/**
	 * The background loop only publishes indexes 0 to size-1, pausing 50 ms between them. Each row
	 * is then built on the UI thread, so rows appear one by one; 20 entries take about one second.
	 */
	class AddViewToLayout extends AsyncTask<Void, Integer, Void> {
		private int size;

		public AddViewToLayout(int size) {
			this.size = size;
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (int i = 0; i < size; i++) {
				publishProgress(i);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			try {
				// Checks the index against the current list, because a later display call may have
				// replaced it with a shorter one while this task was running.
				if (progress[0] < loungesList.size()) {
					final MesLounges lounges = loungesList.get(progress[0]);
					if (lounges != null) {
						addViewToLayout(lounges);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.d(getClass().getName(), "Dislay-error", e);
			}
		}
	}
}
