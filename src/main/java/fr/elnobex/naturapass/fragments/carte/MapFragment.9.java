package fr.elnobex.naturapass.fragments.carte;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.support.v4.print.PrintHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.ShapeDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;
import fr.jaldalia.widget.ScaleBarView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener, SensorEventListener {


	private GoogleMap map;

	private HashMap<String, Publications> mediaMapList = new HashMap<>();
	private HashMap<String, Marker> markerList = new HashMap<>();
	private HashMap<String, Marker> distributorMarkerList = new HashMap<>();
	private HashMap<String, Marker> shapeMarkerList = new HashMap<>();
	private HashMap<String, Polygon> shapePoligonList = new HashMap<>();


	private boolean isLoading = false;
	private String TAG = MapFragment.class.getName();
	private boolean isNeedLoadingIndicator;
	private ProgressBar progressBar;
	private TextView tvNoFilterSelected;


	private String ne_Lat;
	private String ne_Lng;
	private String sw_Lat;
	private String sw_Lng;




	private float zoomLevel;
	private String currentUserId;
	private HashMap<Integer, Shape> shapes;

	private boolean drawCircle;

	private GetDistributorDoInBackground getDistributorDoInBackground;

	private GetShapeInBackground getShapeInBackground;

	private ScaleBarView scaleBarView;
	private boolean tiling;
	private TileOverlay mTileOverlay;

	private boolean parceling;
	private boolean tilingParc;
	private TileOverlay mTileOverlayPC;


	private TileOverlay mTileOverlayParc;

	private boolean isShowLegend;

	private boolean isFirstLoadButton;
	private Shape editItem;
	private int masterFilter;

	ArrayList<Observation> observationsArborescence;

	private class GetShapeInBackground extends AsyncTask<Void, Integer, Void> {

		private boolean isPrint;

		GetShapeInBackground(boolean isPrint){
			this.isPrint = isPrint;
		}
		@Override
		protected void onPreExecute() {
			isLoading = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(isAdded()) {
				getWebserviceDetails();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			isLoading = false;
			progressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Void result) {
			if(!isAdded()){
				return;
			}
			progressBar.setVisibility(View.GONE);
			isLoading = false;
			if(isPrint){
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Printing happens only after the shapes have been drawn, so the snapshot includes
				// them. The short sleep above gives the map time to render the last polygons.
				map.snapshot(new GoogleMap.SnapshotReadyCallback(){
					@Override
					public void onSnapshotReady(Bitmap map) {
						Log.d(TAG, "snapshot");
						Canvas canvas = new Canvas(map);
						Bitmap bmOverlay = imageLoader.loadImageSync("drawable://"+R.drawable.watermark_sample);
						Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
						// The watermark goes in the top-right corner, 10 px in from the right and
						// top edges.
						canvas.drawBitmap(bmOverlay, map.getWidth() - bmOverlay.getWidth() - 10, 10, paint);

						long radius = Utils.getRadius(MapFragment.this.map);
						if(scaleBarView == null){
							scaleBarView = new ScaleBarView(mActivity, radius, MapFragment.this.map);
						}else{
							scaleBarView.refresh(radius, MapFragment.this.map);
						}
						if(scaleBarView !=null) {
							Bitmap bitmap = Utils.loadBitmapFromView(scaleBarView);
							if (bitmap != null) {
								// The scale bar is placed 200 px left of the horizontal centre and
								// flush with the bottom edge.
								canvas.drawBitmap(bitmap, map.getWidth() / 2 - 200, map.getHeight() - bitmap.getHeight(), paint);
							}
						}
						PrintHelper photoPrinter = new PrintHelper(mActivity);
						photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
						photoPrinter.printBitmap("Map_snapshot_"+ DateUtils.getCurrentLocalDateTimeShort(), map);
						drawCircle = true;
						// After printing, the map data is reloaded so the circle overlay hidden
						// for the print (drawCircle was false) comes back. This happens only when
						// the radius is under 200 km, the same limit used for drawing the circle.
						if(radius < 200000f){
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							loadMapData(true);
						}
					}
				});
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if(!isAdded() || isCancelled()){
				return;
			}
			Shape item = shapes.get(values[0]);
			boolean isAdd = !shapeMarkerList.containsKey(item.getId()+"");
			boolean isAddPolygon = !shapePoligonList.containsKey(item.getId()+"");
			// The shape being edited always counts as already drawn. Any other shape is new only
			// when it has neither a marker nor a polygon yet.
			isAdd = (editItem != null && editItem.getId() == item.getId()) ? false : isAdd && isAddPolygon;
			drawShape(shapes.get(values[0]), isAdd);
		}

		public void getWebserviceDetails() {
			try {
				if(!isAdded()){
					return;
				}
				boolean isAmis = false;
				boolean isMoi = false;
				String huntIds = null;
				String groupIds = null;
				String peopleIds = null;
				ShapeDB shapeDB = ShapeDB.getInstance();
				ArrayList<Shape> list = null;
				if(isFilterOn) {
					if(isFilterQui) {
						groupIds = getIds(PreferenceUtils.getString("group_filter_value", null, mActivity));
						huntIds =  getIds(PreferenceUtils.getString("hunt_filter_value", null, mActivity));
						peopleIds = getIds(PreferenceUtils.getString("person_filter_value", null, mActivity));
						isMoi = PreferenceUtils.getBoolean("moi_displayshare", false, mActivity);
						isAmis = PreferenceUtils.getBoolean("amis_displayshare", false, mActivity);
						// With the "who" filter on and no group, hunt, friends or self selection,
						// nothing is queried. No shapes are drawn in that case.
						if(TextUtils.isEmpty(groupIds) && !isAmis && !isMoi && TextUtils.isEmpty(huntIds)){
							return;
						}
					}
					// The bounds fields hold strings; a null or non-numeric value throws here. The
					// outer catch logs it and no shapes are drawn.
					list = shapeDB.getAllShapeOnMapFilter(Double.parseDouble(sw_Lat),
							Double.parseDouble(sw_Lng), Double.parseDouble(ne_Lat), Double.parseDouble(ne_Lng),
							isMoi, isAmis, groupIds, huntIds, peopleIds);
				}else {
					list = shapeDB.getAllShapeOnMapFilter(Double.parseDouble(sw_Lat),
							Double.parseDouble(sw_Lng), Double.parseDouble(ne_Lat), Double.parseDouble(ne_Lng),
							false, false, null, null, null);
				}
				if(list !=null && list.size()>0){
					float zoomlevel = getZoomLevel(true);
					for(Shape item : list) {
						if (item != null) {
							// Shapes already cached are republished with the current zoom level
							// rather than skipped. This lets drawShape resize or redraw existing
							// markers when the zoom changes.
							if (!shapes.containsKey(item.getId())) {
								item.zoomLevel = zoomlevel;
								shapes.put(item.getId(), item);
								publishProgress(item.getId());
								try {
									// The short pause between publishProgress calls spaces out
									// UI-thread updates, so the map draws shapes gradually instead
									// of all in one frame.
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								Shape shape = shapes.get(item.getId());
								if (shape.zoomLevel != zoomlevel) {
									shape.zoomLevel = zoomlevel;
								}
								publishProgress(shape.getId());
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			} catch (final Exception e) {
				Logger.e(TAG, "", e);
			}
		}
	}

	private class GetObservationLocalDoInBackground extends AsyncTask<Void, Void, ArrayList<Observation>> {
		private ArrayList<Observation> tmp;
		@Override
		protected ArrayList<Observation> doInBackground(Void... voids) {
			if (!TextUtils.isEmpty(loadCommonJsonFile("new_tree"))) {
				tmp = DataParseUtils.getAllObservation(loadCommonJsonFile("new_tree"));
			} else {
				try {
					String json = Utils.loadJsonFromResource(mActivity, R.raw.category_pro);
					if(!TextUtils.isEmpty(json)){
						DataParseUtils.parserAndSaveObservation(json, mActivity);
						String sCached = loadCommonJsonFile("tree");
						JSONObject jObject = new JSONObject(sCached);
						if (jObject.has("default")) {
							tmp = DataParseUtils.getAllObservation(jObject.getJSONArray("default").toString());
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return Utils.getCheckedObservation(tmp);
		}

		@Override
		protected void onPostExecute(ArrayList<Observation> observations) {
			if(isAdded()) {
				if (observations != null && observations.size() > 0) {
					observationsArborescence = new ArrayList<Observation>(observations);
				}
			}
			super.onPostExecute(observations);
		}
	}

	/**
	 * Local publications
	 */

	private class GetMediaLocal extends AsyncTask<Void, String, Void> {

		// Column indexes in PROJECTION
		private static final int COLUMN_ENTRY_ID = 1;
		/**
		 * These indexes must stay in step with the order of PROJECTION below; for example, index
		 * 19 is "createdTime". Reordering the array without updating them reads the wrong columns.
		 */
		private static final int COLUMN_INDEX_ADDRESS = 2;
		private static final int COLUMN_INDEX_ALTITUDE = 16;
		private static final int COLUMN_INDEX_CONTENT = 3;
		private static final int COLUMN_INDEX_CREATED = 19;
		private static final int COLUMN_INDEX_LAT = 6;
		private static final int COLUMN_INDEX_LEGEND = 7;
		private static final int COLUMN_INDEX_LNG = 8;
		private static final int COLUMN_INDEX_SHARE = 10;
		private static final int COLUMN_INDEX_SHAREUSERS = 21;
		private static final int COLUMN_INDEX_TAGS = 11;

		private final String RESET_MAP = "-1";
		private boolean isSelectedFilter = true;
		private boolean isResetMap = false;
		private boolean isPrint = false;
		private WebResponse response = new WebResponse();
		private final String[] PROJECTION = new String[] {
				"_id", "entry_id", "address", "content", "observation", "fileName", "lat",
				"legend", "lng", "publicationGroup", "share", "tags", "urlString", "withouts", "mediaType",
				"accountName", "altitude", "chasses", "retryCount", "createdTime", "color", "shareUser"
		};

		public GetMediaLocal(boolean isRefresh, boolean isPrint) {
			this.isResetMap = isRefresh;
			this.isPrint = isPrint;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
			// Legends are shown only when the visible radius is at most 550. Below 200000, memory
			// is freed before reloading.
			float radius = Utils.getRadius(map);
			isShowLegend = radius <= 550;
			if(radius< 200000f){
				freeMemory(false);
			}
			// The circle is suppressed while a print snapshot is being prepared.
			if(isPrint){
				drawCircle=false;
			}
			if(isNeedLoadingIndicator) {
				progressBar.setVisibility(View.VISIBLE);
			}

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (isAdded()) {
					getWebserviceDetails();
					getLocalPendingMedia();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		private void getLocalPendingMedia() {
			ContentResolver cr = getContext().getContentResolver();
			String mSelectionClause = "accountName = ?";
			String[] mSelectionArgs = new String[] { String.valueOf(PreferenceManager.getEmail(mActivity)) };

			Cursor mCursor = cr.query(PublishcationEntry.Entry.CONTENT_URI, PROJECTION, mSelectionClause, mSelectionArgs, null);

			if (mCursor != null && mCursor.getCount() != 0) {
				/*
				 * Moves to the next row in the cursor. Before the first movement in the cursor, the
				 * "row pointer" is -1, and if you try to retrieve data at that position you will get an
				 * exception.
				 */
				while (mCursor.moveToNext()) {
					Publications publications = new Publications();
					/*
					 * Gets the value from the column.
					 */
					publications.setPostId(mCursor.getString(COLUMN_ENTRY_ID));
					publications.setAddress(mCursor.getString(COLUMN_INDEX_ADDRESS));
					publications.setContent(getJSONPublicationContent(mCursor.getString(COLUMN_INDEX_CONTENT)));
					publications.setAltitude(mCursor.getString(COLUMN_INDEX_ALTITUDE));

					publications.setLegend(mCursor.getString(COLUMN_INDEX_LEGEND));
					publications.setLongi(mCursor.getString(COLUMN_INDEX_LNG));
					publications.setLati(mCursor.getString(COLUMN_INDEX_LAT));
					publications.setTag(mCursor.getString(COLUMN_INDEX_TAGS));
					// The share value is read from the shareUser column, not the share column.
					publications.setShare(mCursor.getString(COLUMN_INDEX_SHAREUSERS));
					publications.setCreated(mCursor.getString(COLUMN_INDEX_CREATED));
					publications.setZoomlevel(getZoomLevel(true));
					publications.setOwnerId(currentUserId);
					publications.setOwnerFirstName(PreferenceManager.getFirstName(mActivity));
					publications.setOwnerLastName(PreferenceManager.getLastName(mActivity));
					// The path and the found flag are shared fields, so they are reset for every
					// row before the tree is scanned again. Without the reset, text from the
					// previous row would leak into this one.
					observationPath.clear();
					scanBaseObservationTree(observationsArborescence, findObservationFromJSON(PreferenceUtils.getString("obser_value","",mActivity)));
					publications.setNoInternetObservation(convertObsTreeToString());
					foundPath = false;

					// Only rows that have a latitude are stored and published. A row without one
					// never reaches onProgressUpdate, so it gets no marker.
					if(publications.getLati() != null && !TextUtils.isEmpty(publications.getLati())){
						publications.setGeoLoc("true");
						mediaMapList.put(publications.getPostId(), publications);
						publishProgress(publications.getPostId());
					}
				}
				mCursor.close();
			}
		}

		private String convertObsTreeToString(){
			StringBuilder sb = new StringBuilder();
			String separator = "";
			for(String s : observationPath){
				sb.append(separator).append(s);
				separator = " / ";
			}
			return sb.toString();
		}

		private ArrayList<String> observationPath = new ArrayList<>();
		/**
		 * Builds observationPath from the top level of the tree down to the node whose id matches.
		 * The list is cleared after every top-level branch that fails, so on a miss it ends empty
		 * and the text built from it is "".
		 */
		private void scanBaseObservationTree(ArrayList<Observation> list, Integer id){
			for(Observation observation : list){
				observationPath.add(observation.name);
				findObservationPath(observation, id);
				if(foundPath){
					break;
				}else{
					observationPath.clear();
				}
			}
		}

		private boolean foundPath = false;
		private void findObservationPath(Observation observation, Integer id){
			for(Observation child : observation.childs){
				// descend into children that have their own children
				if(child.childs.size()>0 && !foundPath){
					observationPath.add(child.name);
					findObservationPath(child, id);
				}else if(child.id==id){
					observationPath.add(child.name);
					foundPath = true;
					break;
				}else if(!foundPath){
					observationPath.remove(child.name);
				}else {
					break;
				}
			}
			if(!foundPath)
				observationPath.remove(observation.name);
		}

		/**
		 * Returns "" when the stored content is not JSON with publication.content.
		 */
		private String getJSONPublicationContent(String content){
			String publication = "";
			try {
				publication = (new JSONObject(content)).getJSONObject("publication").getString("content");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return publication;
		}

		/**
		 * Returns the "category" value of the "observation" object. When parsing fails, obsId
		 * stays "" and Integer.valueOf throws NumberFormatException. That exception escapes into
		 * doInBackground, where it is caught and the rest of the cursor rows are skipped.
		 */
		private Integer findObservationFromJSON(String jsonString){
			String obsId = "";
			try {
				obsId = (new JSONObject(jsonString)).getJSONObject("observation").getString("category");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return Integer.valueOf(obsId);
		}




		@Override
		protected void onCancelled() {
			isLoading = false;
			progressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded() && !isCancelled()) {
				isLoading = false;
				isFirstLoadButton = false;
				progressBar.setVisibility(View.GONE);
				tvNoFilterSelected.setVisibility(isSelectedFilter ? View.GONE : View.VISIBLE);
				if (!isCancelled()) {
					// Distributors are loaded only for filter 4 or 0, or when filtering is on, and
					// never while printing.
					if(!isPrint && (masterFilter == 4 || masterFilter == 0 || isFilterOn)) {
						getDistributorDoInBackground = new GetDistributorDoInBackground(isPrint);
						getDistributorDoInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

					// Shapes are loaded for filters 0 to 3, or when filtering is on.
					if(isFilterOn || masterFilter == 0 || masterFilter == 2 || masterFilter == 1 || masterFilter == 3) {
						getShapeInBackground = new GetShapeInBackground(isPrint);
						getShapeInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}

			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			if(isCancelled()) {
				return;
			}

			String postId = values[0];
			// The "-1" id is a reset signal, not a post id. For a normal load the whole map is
			// cleared and the enabled tile overlays are added back behind the markers with z-index
			// -1. For a print, only the markers are removed, so the tiles already on screen stay
			// for the snapshot.
			if (postId.equalsIgnoreCase(RESET_MAP)) {
				if(!isPrint) {
					map.clear();
					if(tiling) {
						mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("geo", mActivity)));
						mTileOverlay.setZIndex(-1.0f);
					}
					if(tilingParc) {
						mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("parc", mActivity)));
						mTileOverlayParc.setZIndex(-1.0f);
					}
					if(parceling) {
						mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
					}
				}else{
					Iterator it2 = markerList.entrySet().iterator();
					while (it2.hasNext()) {
						Map.Entry pairs = (Map.Entry) it2.next();
						((Marker) pairs.getValue()).remove();
					}
					markerList.clear();

					it2 = distributorMarkerList.entrySet().iterator();
					while (it2.hasNext()) {
						Map.Entry pairs = (Map.Entry) it2.next();
						((Marker) pairs.getValue()).remove();
					}
					distributorMarkerList.clear();

					it2 = shapeMarkerList.entrySet().iterator();
					while (it2.hasNext()) {
						Map.Entry pairs = (Map.Entry) it2.next();
						((Marker) pairs.getValue()).remove();
					}
					shapeMarkerList.clear();
				}

				long radius = Utils.getRadius(map);
				isShowLegend = radius <= 550;
				if(radius<200000f && !isPrint) {
					drawCircleOnMap(radius);
				}
			} else {
				// Adding GoogleMaps marker
				Publications mediaPost = mediaMapList.get(postId);

				setUpMapMarker(mediaPost, isPrint);
				try {
					// Throttles marker creation on the UI thread, at 60 ms per publication.
					Thread.sleep(60);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
