package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Distributor;
import fr.elnobex.naturapass.bean.DistributorBrand;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.DistributorDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map
 * 
 */
public class MapFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener, SensorEventListener {

	private HashMap<String, Distributor> distributorList = new HashMap<String, Distributor>();
	private boolean isDestroyed = false;
	private HashMap<String, Marker> distributorMarkerList = new HashMap<String, Marker>();
	private boolean mMapIsTouched = false;
	private boolean mMapIsMoving = false;
	private GoogleMap map;
	private LinearLayout btn_recenter;
	private ProgressBar progressBar;
	private String sw_Lat, sw_Lng, ne_Lat, ne_Lng;
	private boolean isLoading = false;
	private Marker showingDistributor;
	private double longitude;
	private double latitude;
	private int viewMode;
	private boolean isTriggerMyPosition;
	private String TAG = MapFragment.class.getName();
	private float startX;
	private float startY;
	private float deltaX = 0;
	private float deltaY = 0;
	private int masterFilter;
	private Handler mHandler = null;
	private Runnable mUpDateMediaTimerTask;
	private boolean isNeedLoadingIndicator;
	private float zoomLevel;
	private DisplayImageOptions optionEmpty;

	private class GetDistributorDoInBackground extends AsyncTask<Void, BrandViewContent, Void> {
		WebResponse responseDistributors = new WebResponse();
		private boolean isPrint = false;

		GetDistributorDoInBackground(final boolean isPrint) {
			this.isPrint = isPrint;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// isDestroyed and isAdded are checked again inside, since the fragment can be
				// detached while the task waits.
				if (!isDestroyed) {
					getDistributors();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// Both cancel and finish clear isLoading and hide the progress bar, so another load
			// can start.
			isLoading = false;
			progressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onProgressUpdate(BrandViewContent... values) {
			super.onProgressUpdate(values);
			BrandViewContent data = values[0];
			try {
				// Print layouts are built but never become markers in this task.
				if ((data != null) && (data.marker != null) && (!isPrint)) {
					// Markers are drawn only when masterFilter is 0 or 4, or when isFilterOn is
					// set; under any other filter the built layout is dropped.
					if ((masterFilter == 4) || (masterFilter == 0) || (isFilterOn)) {

						ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						LatLng latlng = new LatLng(Double.parseDouble(data.distributor.getLatitude()), Double.parseDouble(data.distributor.getLongitude()));
						Bitmap bitmap = createDrawableFromView(getActivity(), data.marker, layoutParams);
						if (bitmap != null) {
							BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
							float xAnchor = 0.5f;
							if (data.marker.getMeasuredWidth() > 0) {
								// The anchor is the icon centre as a fraction of the measured
								// width, e.g. a 40px icon in a 100px layout gives 20 / 100 = 0.2;
								// if the width is 0 the anchor stays at 0.5 to avoid dividing by
								// zero.
								xAnchor = (data.disWidthDimen / 2) / data.marker.getMeasuredWidth();
							}
							// Marker ids are stored as strings, so the same id + "" key must be
							// used here and when the marker is put in the map below.
							Marker updateMarker = distributorMarkerList.get(data.distributor.getId() + "");
							if (updateMarker != null) {				
								updateMarker.setAnchor(xAnchor, data.disHeighDimen);
								updateMarker.setIcon(markerIcon);
							
							} else {

								// The snippet wraps the id between "distributor|" markers, so a
								// tapped marker's id can be split out of it; keep this format if
								// the snippet is read elsewhere.
								MarkerOptions options = new MarkerOptions().position(latlng)
										.snippet("distributor|" + data.distributor.getId() + "|distributor")
										.icon(markerIcon);
								options.anchor(xAnchor, data.disHeighDimen);
								Marker marker = map.addMarker(options);
								distributorMarkerList.put(data.distributor.getId() + "", marker);
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isAdded()) {
				return;
			}
			// A null response is swapped for a 400 code so later reads never see null.
			if (responseDistributors == null) {
				responseDistributors = new WebResponse();
				responseDistributors.code = 400;
			}
			progressBar.setVisibility(View.GONE);
			isLoading = false;
		}

		private void getDistributors() {
			try {
				if (!isAdded()) {
					return;
				}

				// The bounds are held as strings and parsed here; a null or malformed value
				// throws, and the catch below ends the whole load quietly.
				ArrayList<Distributor> listDistributor = DistributorDB.getInstance().get(Double.parseDouble(sw_Lat), Double.parseDouble(ne_Lat),
						Double.parseDouble(sw_Lng), Double.parseDouble(ne_Lng));

				float currentZoom = getZoomLevel(false);

				if (listDistributor != null && listDistributor.size() > 0) {

					for (int index = 0; index < listDistributor.size(); index++) {

						Distributor distributor = listDistributor.get(index);

						// Brands are parsed only the first time a distributor is seen; parsing
						// them again would append duplicates to getBrands().
						if (!distributorList.containsKey(distributor.getId() + "")) {
							if (!TextUtils.isEmpty(distributor.getBandJson())) {
								JSONArray brands = new JSONArray(distributor.getBandJson());
								if (brands.length() > 0) {

									for (int index1 = 0; index1 < brands.length(); index1++) {

										JSONObject jsonB = brands.getJSONObject(index1);
										DistributorBrand brand = new DistributorBrand();
										brand.setBrandName(jsonB.getString("name"));

										brand.setPartner(jsonB.getInt("partner"));
										if (jsonB.has("logo")) {
											brand.setLogo(jsonB.getString("logo"));
										}
										distributor.getBrands().add(brand);
									}
								}
							}

							distributor.zoomLevel = currentZoom;
							distributorList.put(distributor.getId() + "", distributor);
							setupDistributorOnMap(distributor);
						} else {
							Distributor d = distributorList.get(distributor.getId() + "");

							// A known distributor is rebuilt only when the zoom has changed since
							// its marker was drawn, so repeated loads at the same zoom cost
							// nothing.
							if (d.zoomLevel != currentZoom) {
								d.zoomLevel = currentZoom;
								setupDistributorOnMap(d);
							}

						}

					}
				}
			} catch (Exception ex) {
				Logger.e(TAG, "", ex);
			}
		}

		void setupDistributorOnMap(final Distributor distributor) {
			if (isDestroyed) {
				return;
			}

			if (!isAdded()) {
				return;
			}

			if (isCancelled()) {
				return;
			}
			try {
				View distributorLayout;
				float disWidthDimen = 0;
				// A vertical anchor of 1 puts the bottom edge on the point; the 18 zoom layout
				// keeps this value.
				float disHeighDimen = 1;

				if (isPrint) {
					distributorLayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.print_distributor_marker_layout, null);
				} else {
					// The zoom is cut to an int, so only exactly 14 and 18 pick their own layouts;
					// any other zoom, such as 15, uses the third layout. The height value is the
					// vertical marker anchor, not a size.
					switch ((int) distributor.zoomLevel) {
					case 14:
						distributorLayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.distributor_marker_layout_2, null);
						disWidthDimen = getResources().getDimension(R.dimen.distributor_icon_width2);
						disHeighDimen = 0.6f;
						break;
					case 18:
						distributorLayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.distributor_marker_layout, null);
						disWidthDimen = getResources().getDimension(R.dimen.distributor_icon_width);
						break;
					default:
						distributorLayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.distributor_marker_layout3,
								null);
						disWidthDimen = getResources().getDimension(R.dimen.distributor_icon_width3);
						disHeighDimen = 0.3f;
					}

				}

				int partnerCount = 0;
				// At most three partner brands are shown on a marker; other brands are skipped
				// without being counted.
				int maxPartnerLoad = 3;

				for (int index = 0; index < distributor.getBrands().size(); index++) {
					if (isCancelled()) {
						return;
					}
					DistributorBrand brand = distributor.getBrands().get(index);
					if (brand.getPartner() == 1) {
						String imageUrl;

						if (brand.getPartner() == 1) {
							if (partnerCount >= maxPartnerLoad) {
								break;
							}
						}

						if (TextUtils.isEmpty(brand.getLogo())) {
							// Views are found by tag plus slot index, so a layout needs tags
							// brandName0..2 and partnerLogo0..2; a slot that is missing is
							// skipped.
							TextView brandName = (TextView) distributorLayout.findViewWithTag("brandName" + partnerCount);
							if (brandName != null) {
								brandName.setVisibility(View.VISIBLE);
								CharSequence brandP = Html.fromHtml(brand.getBrandName());
								brandName.setText(brandP);
							}
						} else {
							imageUrl = BaseWebService.getBaseImageUrl() + brand.getLogo();
							ImageView logo = (ImageView) distributorLayout.findViewWithTag("partnerLogo" + partnerCount);
							if (logo != null) {
								// This is a blocking download, which is fine only because the
								// method runs on the background thread.
								Bitmap logoBitmap = imageLoader.loadImageSync(imageUrl, optionEmpty);

								if (logoBitmap != null) {
									logo.setVisibility(View.VISIBLE);
									logo.setImageBitmap(logoBitmap);
								} else {
									logo.setVisibility(View.GONE);
									TextView brandName = (TextView) distributorLayout.findViewWithTag("brandName" + partnerCount);
									if (brandName != null) {
										brandName.setVisibility(View.VISIBLE);
										CharSequence brandP1 = Html.fromHtml(brand.getBrandName());
										brandName.setText(brandP1);
									}
								}
							}

						}
						partnerCount++;
					}
				}

				BrandViewContent viewContent = new BrandViewContent();
				viewContent.distributor = distributor;
				viewContent.marker = distributorLayout;
				viewContent.disWidthDimen = disWidthDimen;
				viewContent.disHeighDimen = disHeighDimen;
				publishProgress(viewContent);
				// Pause after each marker so the UI thread can add or update it before the next
				// layout is built and published.
				Thread.sleep(60);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	private class BrandViewContent {
		View marker;
		Distributor distributor;
		float disWidthDimen;
		float disHeighDimen;
	}

	private class TouchableWrapper extends RelativeLayout {

		public TouchableWrapper(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mMapIsTouched = true;
				startX = event.getX();
				startY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				mMapIsMoving = true;
				break;
			case MotionEvent.ACTION_UP:
				mMapIsTouched = false;
				deltaX = Math.abs(event.getX() - startX);
				deltaY = Math.abs(event.getY() - startY);
				// A drag of at least 30px while following the user (mode 1) or the compass (mode
				// 2) ends following: the sensor is dropped, bearing and tilt reset, and the
				// recenter button shown.
				if (((viewMode == 1) || (viewMode == 2)) && (mMapIsMoving) && ((deltaX >= 30) || (deltaY >= 30))) {
					Logger.d(TAG, "MotionEvent.ACTION_UP  deltaX = " + deltaX + "  deltaY = " + deltaY + " viewMode = " + viewMode);
					mMapIsMoving = false;
					isTriggerMyPosition = true;
					Logger.i(TAG, "updateCamera");
					if (viewMode == 2) {
						unregisterSensor();
						updateCamera(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, 0, 0);
					}
					viewMode = 0;
					btn_recenter.setVisibility(View.VISIBLE);
				} else {
					// Smaller drags don't reload; only more than 90px across or 100px down counts
					// as a move.
					boolean mMapIsMoved = (deltaX > 90) || deltaY > 100;
					Logger.d(TAG, "MotionEvent.ACTION_UP  deltaX = " + deltaX + "  deltaY = " + deltaY + " mMapIsMoved = " + mMapIsMoved);
					if (mMapIsMoved) {
						// The loading indicator is needed only for larger moves, over 110px across
						// or 150px down.
						isNeedLoadingIndicator = ((deltaX > 110) || deltaY > 150);
						// A reload is done only below a 200000 radius, and it is debounced: each
						// new move cancels the pending task and schedules it again 2 s later.
						if (Utils.getRadius(map) < 200000) {
							if (mHandler != null) {
								mHandler.removeCallbacks(mUpDateMediaTimerTask);
							}
							mHandler = new Handler();
							mHandler.postDelayed(mUpDateMediaTimerTask, 2000);
						}
					}

				}

				// The moving flag is cleared on every lift so the next gesture starts fresh.
				mMapIsMoving = false;
				break;
			default:
				break;
			}
			/**
			 * We return super.dispatchTouchEvent(event) so we continue to get the rest of the events
			 */
			return super.dispatchTouchEvent(event);
		}
	}

	/**
	 * Load the thumbnail and brand logos into a distributor layout
	 */
	private class GetDistributorBrandLogos extends AsyncTask<Void, Void, Void> {
		View distributorLayout;
		Distributor distributor;

		GetDistributorBrandLogos(Distributor distributor, View distributorLayout) {
			this.distributor = distributor;
			this.distributorLayout = distributorLayout;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				loadBrandLogo();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);

			if (!isAdded()) {
				return;
			}

			// An info window shows a snapshot of its view, so it is hidden and shown again to pick
			// up each change made to the layout.
			if (showingDistributor != null) {
				if (showingDistributor.isInfoWindowShown()) {
					showingDistributor.hideInfoWindow();
					showingDistributor.showInfoWindow();
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
		}

		private void loadBrandLogo() {
			int partnerCount = 0;
			Logger.i(TAG, "displayBrandLogo");
			View view1 = distributorLayout.findViewById(R.id.view1);
			LinearLayout brandLayout1 = (LinearLayout) distributorLayout.findViewById(R.id.brandLayout1);
			LinearLayout brandLayout2 = (LinearLayout) distributorLayout.findViewById(R.id.brandLayout2);
			LinearLayout brandLayout3 = (LinearLayout) distributorLayout.findViewById(R.id.brandLayout3);

			RelativeLayout partnerLayoutTitle = (RelativeLayout) distributorLayout.findViewById(R.id.partner_title_layout);
			LinearLayout partnerLayout = (LinearLayout) distributorLayout.findViewById(R.id.partner_layout);
			LinearLayout partnerLayout1 = (LinearLayout) distributorLayout.findViewById(R.id.partner_layout1);
			LinearLayout partnerLayout2 = (LinearLayout) distributorLayout.findViewById(R.id.partner_layout2);

			ImageView imageThumbnail = (ImageView) distributorLayout.findViewById(R.id.imageThumbnail);
			// Every section starts hidden and is shown only once something has loaded into it, so
			// empty sections never appear.
			view1.setVisibility(View.GONE);
			brandLayout1.setVisibility(View.GONE);
			brandLayout2.setVisibility(View.GONE);
			brandLayout3.setVisibility(View.GONE);
			imageThumbnail.setVisibility(View.GONE);
			partnerLayoutTitle.setVisibility(View.GONE);
			partnerLayout.setVisibility(View.GONE);
			partnerLayout1.setVisibility(View.GONE);
			partnerLayout2.setVisibility(View.GONE);

			publishProgress();
			if ((distributor.getThubmnail() != null) && (distributor.getThubmnail().length() > 0)) {
				String distributorUrl = BaseWebService.getBaseImageUrl() + distributor.getThubmnail();
				Bitmap thubImage = imageLoader.loadImageSync(distributorUrl, optionEmpty);
				if (thubImage != null) {
					if (isCancelled()) {
						return;
					}
					imageThumbnail.setVisibility(View.VISIBLE);
					imageThumbnail.setImageBitmap(thubImage);
					publishProgress();
				}
			}

			if (distributor.getBrands().size() > 0) {
				int normalCount = 0;
				int partnerMaxCount = 6;
				int normalMaxCount = 15;
				// The slots are cleared by tag up to the largest possible count: 15 normal logo
				// slots and 6 partner slots.
				for (int index = 0; index < normalMaxCount; index++) {
					if (isCancelled()) {
						return;
					}
					ImageView logoIV = (ImageView) distributorLayout.findViewWithTag("brandLogo" + index);
					if (logoIV != null) {
						logoIV.setVisibility(View.GONE);
					}
				}

				for (int index = 0; index < partnerMaxCount; index++) {
					if (isCancelled()) {
						return;
					}
					ImageView logoIV = (ImageView) distributorLayout.findViewWithTag("partnerLogo" + index);
					if (logoIV != null) {
						logoIV.setVisibility(View.GONE);
					}
				}
				publishProgress();

				for (int index = 0; index < distributor.getBrands().size(); index++) {
					if (isCancelled()) {
						return;
					}
					DistributorBrand brand = distributor.getBrands().get(index);
					if (!TextUtils.isEmpty(brand.getLogo())) {
						String imageUrl;

						if (brand.getPartner() == 1) {
							imageUrl = BaseWebService.getBaseImageUrl() + brand.getLogo();
							ImageView logoView = (ImageView) distributorLayout.findViewWithTag("partnerLogo" + partnerCount);
							TextView partnerName = (TextView) distributorLayout.findViewWithTag("partnerName" + partnerCount);
							// When the layout has no more partner slots, the brand is skipped;
							// partnerCount only grows after a logo loads, so a failed download
							// frees its slot for the next brand.
							if (logoView == null || partnerName == null) {
								Logger.e(TAG, "Out of display area for partner logos");
								continue;
							}
							Bitmap logoBitmap = imageLoader.loadImageSync(imageUrl, optionEmpty);
							if (isCancelled()) {
								return;
							}
							if (logoBitmap != null) {
								logoView.setVisibility(View.VISIBLE);
								logoView.setImageBitmap(logoBitmap);
								partnerName.setText(brand.getBrandName());
								partnerName.setVisibility(View.VISIBLE);

								// The partner section and its title are shown together the first
								// time a partner logo loads.
								if (partnerLayout1.getVisibility() == View.GONE) {
									partnerLayout.setVisibility(View.VISIBLE);
									partnerLayoutTitle.setVisibility(View.VISIBLE);
									partnerLayout1.setVisibility(View.VISIBLE);
								}
								publishProgress();
								partnerCount++;
							}
						} else {
							imageUrl = BaseWebService.getBaseImageUrl() + brand.getLogo();
							ImageView logoView = (ImageView) distributorLayout.findViewWithTag("brandLogo" + normalCount);
							if (logoView == null) {
								Logger.e(TAG, "Out of display area for logos");
								continue;
							}
							Bitmap logoBitmap = imageLoader.loadImageSync(imageUrl, optionEmpty);
							if (isCancelled()) {
								return;
							}
							if (logoBitmap != null) {
								logoView.setVisibility(View.VISIBLE);
								logoView.setImageBitmap(logoBitmap);
								if (brandLayout1.getVisibility() == View.GONE) {
									view1.setVisibility(View.VISIBLE);
									brandLayout1.setVisibility(View.VISIBLE);
								}
								// Normal logos fill rows of five: row two appears at the sixth
								// logo (index 5) and row three at the eleventh (index 10).
								if ((brandLayout2.getVisibility() == View.GONE) && (normalCount >= 5)) {
									brandLayout2.setVisibility(View.VISIBLE);
								}

								if ((brandLayout3.getVisibility() == View.GONE) && (normalCount >= 10)) {
									brandLayout3.setVisibility(View.VISIBLE);
								}
								publishProgress();
								normalCount++;
							}
						}
					}
				}
			}
		}
	}
}
