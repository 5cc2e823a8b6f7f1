/*
 * Shows where a point is and lets the user open it either inside the app or in an external maps
 * app. The dialog is built in one of two modes: from a publication, whose owner, address, creation
 * time and coordinates fill the view, or from a bare latitude and longitude plus a callback.
 * onCreate fills the views and applies a colour scheme chosen by the mode code. onClick routes
 * each button press: with a callback the choice is reported to it, otherwise the publication's own
 * data drives navigation. Either button dismisses the dialog.
 */
package fr.elnobex.naturapass.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.dialogs.BaseDialog;
import fr.elnobex.naturapass.services.BaseWebService;

import java.text.ParseException;
import java.util.Date;

public class PostAllerDialog extends BaseDialog implements View.OnClickListener {
	private Publications pub;
	private TextView addressTv;
	private TextView firstNameTv, geoTv;
	private TextView lastNameTv;
	private TextView dateTv;
	private TextView title_sub;
	private ImageView profileImg;
	private DisplayImageOptions avatarOptions;
	/**
	 * Mode code compared with NPConstants values to pick colours, and passed on to
	 * ViewMapFragment.
	 */
	private int from;

	private LinearLayout btnViewNatura, btnViewGPS;
	private TextView tv_view_natura, tv_gps;
	private AppCompatActivity mContext;
	/**
	 * Non-null only through the coordinate constructor; onClick tests it to tell which mode the
	 * dialog is in.
	 */
	private PostAllerCallback postAllerCallback;
	private Double latitude, longitude;
	/**
	 * Publication mode: the callback, latitude and longitude stay null, so onCreate and onClick
	 * read everything from pub.
	 */
	public PostAllerDialog(AppCompatActivity activity, Publications publication, int from) {
		super(activity);
		this.pub = publication;
		this.mContext = activity;
		this.from = from;
	}


	/**
	 * Coordinate mode: pub stays null, which sends onCreate into its else branch.
	 */
	public PostAllerDialog(AppCompatActivity activity, Double latitude, Double longitude, int from, PostAllerCallback callback) {
		super(activity);
		this.postAllerCallback = callback;
		this.latitude = latitude;
		this.longitude = longitude;
		this.mContext = activity;
		this.from = from;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature is requested before setContentView, as Android requires it to be
		// requested before content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        super.onCreate(savedInstanceState);
		setContentView(R.layout.post_aller_dialog_layout);

		int croppedImageWidthInPx = (int) mContext.getResources().getDimension(R.dimen.choix_image_width_height);
		// The corner radius is half the avatar dimension, so a square image is drawn as a circle.
		// The same placeholder covers loading, an empty URL and a failed load.
		avatarOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(croppedImageWidthInPx / 2)).showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).
				showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).
				cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		tv_view_natura = (TextView) findViewById(R.id.tv_view_natura);
		tv_gps = (TextView) findViewById(R.id.tv_gps);
		profileImg = (ImageView) findViewById(R.id.profile_image);
		title_sub = (TextView) findViewById(R.id.title_sub);
		addressTv = (TextView) findViewById(R.id.address_tv);
		firstNameTv = (TextView) findViewById(R.id.first_name_tv);

		title_sub.setTypeface(helevita_bold);
		addressTv.setTypeface(helevita_bold);
		tv_gps.setTypeface(helevita_bold);
		tv_view_natura.setTypeface(helevita_bold);

		dateTv = (TextView) findViewById(R.id.heure_tv);
		geoTv = (TextView) findViewById(R.id.geo_tv);

		if (pub != null) {
			addressTv.setText(pub.getAddress());

			// The owner's stored picture path is appended to the base image URL.
			String urlProfilImage = BaseWebService.getBaseImageUrl() + pub.getOwnerProfilePicture();
			imageLoader.displayImage(urlProfilImage, profileImg, avatarOptions);

			firstNameTv.setText(pub.getOwnerFirstName() + " " + pub.getOwnerLastName());

			Date date = null;
			try {
				date = DateUtils.sdf_input.parse(pub.getCreated());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// If parsing failed, date is still null here, so an empty time is shown.
			String output = date != null ? DateUtils.sdf_output.format(date) : "";

			dateTv.setText(output);

			// Coordinates arrive as strings. An empty value or exactly "0.0" counts as absent and
			// its part is left out. Each shown value is cut to its first 8 characters, so
			// "48.8566123" becomes "48.85661". With only a longitude, the text starts with two
			// spaces before "Lng.".
			String gpsInfo = "";

			//Check only Latitudes or Longitudes
			if (TextUtils.isEmpty(this.pub.getLati())
					|| this.pub.getLati().equals("0.0")) {
			} else
				gpsInfo = gpsInfo
						+ "Lat. "
						+ (this.pub.getLati().length() > 8 ? this.pub.getLati().substring(0, 8)
								: this.pub.getLati());

			if (TextUtils.isEmpty(this.pub.getLongi())
					|| this.pub.getLongi().equals("0.0")) {
			} else
				gpsInfo = gpsInfo
						+ "  Lng. "
						+ (this.pub.getLongi().length() > 8 ? this.pub.getLongi().substring(0, 8)
								: this.pub.getLongi());

			geoTv.setText(gpsInfo);
			geoTv.setTypeface(helevita_regular);
		}else{
			// Here both values are always shown, zero included, with the same 8-character cut;
			// Double.toString(2.3522219) gives "2.3522219", shown as "2.352221".
			String gpsInfo = "";

			gpsInfo = gpsInfo + "Lat. "
					+ (Double.toString(latitude).length() > 8 ? Double.toString(latitude).substring(0, 8)
					: Double.toString(latitude));

			gpsInfo = gpsInfo
					+ "  Lng. "
					+ (Double.toString(longitude).length() > 8 ? Double.toString(longitude).substring(0, 8)
					: Double.toString(longitude));
			geoTv.setText(gpsInfo);
			geoTv.setTypeface(helevita_regular);
		}
		btnViewNatura = (LinearLayout) findViewById(R.id.btn_view_by_natura);
		btnViewNatura.setOnClickListener(this);
		btnViewGPS = (LinearLayout) findViewById(R.id.btn_view_by_gps_app);
		btnViewGPS.setOnClickListener(this);

		// Mode codes pick the colour scheme; any other value keeps the layout defaults. In mode
		// FROM_MAP_LIVE only the in-app button is restyled.
		switch (from) {
			case NPConstants.FROM_GROUP:
				title_sub.setTextColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
				firstNameTv.setTextColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
				addressTv.setTextColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
				btnViewNatura.setBackgroundResource(R.drawable.btn_view_location_group_bg);
				btnViewGPS.setBackgroundResource(R.drawable.btn_view_location_group_bg);
				break;
			case NPConstants.FROM_CHASSE:
				title_sub.setTextColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
				firstNameTv.setTextColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
				addressTv.setTextColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
				btnViewNatura.setBackgroundResource(R.drawable.btn_view_rendez_vous_bg);
				btnViewGPS.setBackgroundResource(R.drawable.btn_view_rendez_vous_bg);

				break;
			case NPConstants.FROM_MAP_LIVE:
				title_sub.setTextColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
				firstNameTv.setTextColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
				addressTv.setTextColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
				btnViewNatura.setBackgroundResource(R.drawable.agenda_bg_button_envoyer);
				break;
			default:
				break;
		}
		setSizeforDialog(80, 1);
    }

	@Override
	public void onClick(View view) {
		String lati = "", longi = "";
		Intent intent = null;
		switch (view.getId()) {
			case R.id.btn_view_by_gps_app:
				// Opens directions to the point in an external maps app
				if(postAllerCallback != null) {
					// In coordinate mode the caller is told false before the external app opens,
					// and the destination comes from the Double fields rather than from pub.
					lati = Double.toString(latitude);
					longi = Double.toString(longitude);
					postAllerCallback.viewInApp(false);
				}else {
					lati = pub.getLati();
					longi = pub.getLongi();
				}

				// The destination is sent as "lat,lng" in full, without the 8-character cut used
				// for display.
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + lati + "," + longi));
				mContext.startActivity(intent);
				dismiss();
				break;
			case R.id.btn_view_by_natura:
				// In coordinate mode the caller handles the in-app view. Otherwise a
				// ViewMapFragment for pub is added over content_frame with a back-stack entry, so
				// Back returns to the previous screen.
				if(postAllerCallback != null){
					postAllerCallback.viewInApp(true);
				}else {
					Fragment fragment = null;
					FragmentTransaction ft = mContext.getSupportFragmentManager().beginTransaction();
					fragment = ViewMapFragment.createInstance(pub, from);
					ft.addToBackStack(null);
					ft.add(R.id.content_frame, fragment, "ViewMapFragment").commit();
				}
				dismiss();
				break;
			default:
				break;
		}
	}

	/**
	 * Implemented by users of the coordinate constructor. isView is true for the in-app button and
	 * false for the external maps button.
	 */
	public interface PostAllerCallback{
		void viewInApp(boolean isView);
	}

}
