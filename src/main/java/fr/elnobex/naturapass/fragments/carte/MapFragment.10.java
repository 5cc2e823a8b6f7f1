package fr.elnobex.naturapass.fragments.carte;

import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.bean.Distributor;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class MapFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener, SensorEventListener {
	private int masterFilter;

	private HashMap<String, Publications> mediaMapList = new HashMap<String, Publications>();
	private HashMap<String, Distributor> distributorList = new HashMap<String, Distributor>();
	private HashMap<String, Marker> markerList = new HashMap<String, Marker>();
	private HashMap<String, Marker> distributorMarkerList = new HashMap<String, Marker>();
	private HashMap<String, Marker> shapeMarkerList = new HashMap<String, Marker>();
	private HashMap<String, Polygon> shapePoligonList = new HashMap<String, Polygon>();
	private HashMap<Integer, Shape> shapes;

	private String ne_Lat, ne_Lng, sw_Lat, sw_Lng;

	private PublicationDB db;
	private HuntDB huntDB;

	private String search;
	private String TAG = MapFragment.class.getName();

	// Loads publications and agenda entries onto the map, applying the active filters
	private class GetMediaLocal extends AsyncTask<Void, String, Void> {

		private boolean isPrint;
		private boolean isResetMap;
		private boolean isSelectedFilter;

		/*
		 * Tronçon pour ajout des parties
		 */
		private void getHunt() {
			ArrayList<MesLounges> parties = huntDB.getAllAgenda();
			if (parties != null) {
				if (parties.size() > 0) {
					Publications publication;
					String idd;
					float zoom = getZoomLevel(true);
					for (MesLounges hunt : parties) {
						if (isCancelled())
							return;
						publication = DataParseUtils.parseAgendaOnMap(hunt);
						if (publication != null) {
							// Agenda entries share the map with publications, so the "AGENDA_TYPE"
							// prefix keeps their keys from colliding with plain post ids in
							// mediaMapList.
							idd = "AGENDA_TYPE" + publication.getPostId();
							if (!mediaMapList
									.containsKey("AGENDA_TYPE"
											+ publication.getPostId())) {
								publication.setZoomlevel(zoom);
								mediaMapList.put(idd, publication);
								System.out.println("publishProgress agenda Id "
										+ publication.getPostId());
								publishProgress(idd);
								try {
									Thread.sleep(80);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								Publications oldPublication = mediaMapList
										.get(idd);
								// An entry already on the map is republished only when the zoom
								// level has changed, so markers get redrawn at the new zoom
								// without being added twice.
								if (oldPublication.getZoomlevel() != zoom) {
									oldPublication.setZoomlevel(zoom);
									System.out
											.println("publishProgress agenda Id "
													+ oldPublication.getPostId());
									publishProgress(idd);
									try {
										Thread.sleep(60);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
		}

		public void getWebserviceDetails() {
			try {
				if (isResetMap) {
					// In print mode the existing markers are kept while the publication,
					// distributor and shape caches are emptied.
					if (!isPrint) {
						markerList.clear();
						distributorMarkerList.clear();
					}
					mediaMapList.clear();
					distributorList.clear();
					shapes.clear();
					shapeMarkerList.clear();
					shapePoligonList.clear();
					// The "-1" progress value is posted after the caches are cleared, so the UI
					// side can wipe the map before any new marker id arrives.
					publishProgress("-1");
				}
				ArrayList<CarteLocal> publicatioList = null;
				if (isFilterOn) {
					String groupFilter = null;
					String huntFilter = null;
					String personFilter = null;
					boolean isMe = false;
					boolean isFriend = false;
					if (isFilterQui) {
						groupFilter = PreferenceUtils
								.getString(
										"group_filter_value",
										null, mActivity);
						groupFilter = getIds(groupFilter);
						huntFilter = PreferenceUtils
								.getString(
										"hunt_filter_value",
										null, mActivity);
						huntFilter = getIds(huntFilter);
						personFilter = PreferenceUtils
								.getString(
										"person_filter_value",
										null, mActivity);
						personFilter = getIds(personFilter);

						isMe = PreferenceUtils
								.getBoolean(
										"moi_displayshare",
										false, mActivity);
						isFriend = PreferenceUtils
								.getBoolean(
										"amis_displayshare",
										false, mActivity);
						// With no group, friend or self selection, and no hunt or person filter
						// either, only agenda entries are shown and the publication query is
						// skipped.
						if (TextUtils.isEmpty(groupFilter) && !isFriend
								&& !isMe) {
							// Both sides are plain boolean results, so the non-short-circuit &
							// gives the same outcome as &&.
							if (TextUtils.isEmpty(huntFilter)
									& TextUtils.isEmpty(personFilter)) {
								isSelectedFilter = false;
								getHunt();
								return;
							}
						}
					}
					String categoryFilter = null;
					if (isFilterQuoi) {
						categoryFilter = PreferenceUtils
								.getString(
										"filter_map_category_value",
										null, mActivity);

						String temp = PreferenceUtils
								.getString(
										"tmp_filter_category_value",
										null, mActivity);
						Log.d("MapHotfix", "getWebserviceDetails: " + temp
								+ " : " + categoryFilter);
					}
					long dateFrom = 0, dateTo = 0;
					if (isFilterQuand) {
						int filterDate = PreferenceUtils.getInt(
								"filter_time_value",
								-1, mActivity);

						Calendar cal = Calendar.getInstance();
						// Day and month boundaries are taken in the Europe/Paris time zone so that
						// "today" and "last month" line up with the times DateUtils builds for
						// France.
						cal.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
						// A dateFrom or dateTo left at 0 means that end of the range is open; for
						// example case 0 sets only the start, today at 00:00.
						switch (filterDate) {
						case 0:
							dateFrom = DateUtils.getFranceTimeMillis(
									cal.get(Calendar.DAY_OF_MONTH),
									cal.get(Calendar.MONTH),
									cal.get(Calendar.YEAR), 0, 0, true);
							break;
						case 1:
							cal.add(Calendar.DAY_OF_MONTH, -1);
							dateFrom = DateUtils.getFranceTimeMillis(
									cal.get(Calendar.DAY_OF_MONTH),
									cal.get(Calendar.MONTH),
									cal.get(Calendar.YEAR), 0, 0, true);
							dateTo = DateUtils.getFranceTimeMillis(
									cal.get(Calendar.DAY_OF_MONTH),
									cal.get(Calendar.MONTH),
									cal.get(Calendar.YEAR), 23, 59, true);
							break;
						case 2:
							// Case 2 covers the current month: it starts on day 1 at 00:00 and
							// sets no end.
							dateFrom = DateUtils.getFranceTimeMillis(1,
									cal.get(Calendar.MONTH),
									cal.get(Calendar.YEAR), 0, 0, true);
							break;
						case 3:
							// For case 3, moving back one month before reading getActualMaximum
							// gives that month's real length, e.g. 28 or 29 when the previous
							// month is February.
							cal.add(Calendar.MONTH, -1);
							int lastDayofMonth = cal
									.getActualMaximum(Calendar.DAY_OF_MONTH);
							dateFrom = DateUtils.getFranceTimeMillis(1,
									cal.get(Calendar.MONTH),
									cal.get(Calendar.YEAR), 0, 0, true);
							dateTo = DateUtils.getFranceTimeMillis(
									lastDayofMonth, cal.get(Calendar.MONTH),
									cal.get(Calendar.YEAR), 23, 59, true);
							break;
						case 4:
							dateFrom = DateUtils.getStartThisSeason();
							dateTo = DateUtils.getEndThisSeason();
							break;
						case 5:
							dateFrom = DateUtils.getStartLastSeason();
							dateTo = DateUtils.getEndLastSeason();
							break;
						case 6:
							String dateRange = PreferenceUtils
									.getString(
											"filter_time_customize_value",
											"", mActivity);
							if (!TextUtils.isEmpty(dateRange)) {
								// The custom range is stored as "from_to" in milliseconds, e.g.
								// "1000_2000" gives dateFrom 1000 and dateTo 2000. A value with no
								// "_" or with non-numeric parts throws, and the outer catch only
								// logs it.
								int subpos = dateRange.indexOf("_");
								String dateFromStr = dateRange.substring(0,
										subpos);
								String dateToStr = dateRange
										.substring(subpos + 1);
								dateFrom = Long.parseLong(dateFromStr);
								dateTo = Long.parseLong(dateToStr);
							}
							break;
						case 7:
							// Case 7 covers the last 30 days, starting at midnight 30 days before
							// today with no end.
							cal.add(Calendar.DAY_OF_MONTH, -30);
							dateFrom = DateUtils.getFranceTimeMillis(
									cal.get(Calendar.DAY_OF_MONTH),
									cal.get(Calendar.MONTH),
									cal.get(Calendar.YEAR), 0, 0, true);
							break;
						}
					}
					// The bounds are passed in south, north, west, east order, and the stored
					// strings must parse as doubles; if one does not, the exception ends the whole
					// load and is only logged.
					publicatioList = db.getAllPublicationsOnMapFilter(
							Double.parseDouble(sw_Lat),
							Double.parseDouble(ne_Lat),
							Double.parseDouble(sw_Lng),
							Double.parseDouble(ne_Lng), isMe, isFriend,
							categoryFilter, groupFilter, huntFilter,
							personFilter, search, dateFrom, dateTo);
				} else {
					switch (masterFilter) {
					// Filters 4 and 5 leave publicatioList null, so no publications are loaded;
					// filter 5 still gets agenda entries further down.
					case 4:
					case 5:
						break;
					case 0: {
						publicatioList = db.getAllPublicationsOnMap(
								Double.parseDouble(sw_Lat),
								Double.parseDouble(ne_Lat),
								Double.parseDouble(sw_Lng),
								Double.parseDouble(ne_Lng), "");
						break;
					}
					default: {
						String tags = "";
						if (masterFilter == 2)
							tags = PreferenceUtils.getString(
									"animaux_ids", "", mActivity);
						else if (masterFilter == 1) {
							tags = PreferenceUtils.getString(
									"equipment_ids", "", mActivity);
						} else if (masterFilter == 3) {
							tags = PreferenceUtils.getString(
									"habitats_ids", "", mActivity);
						}
						publicatioList = db.getAllPublicationsOnMap(
								Double.parseDouble(sw_Lat),
								Double.parseDouble(ne_Lat),
								Double.parseDouble(sw_Lng),
								Double.parseDouble(ne_Lng), "", tags);
						break;
					}
					}
				}

				if (publicatioList != null) {
					Publications publication;
				
					if (!publicatioList.isEmpty()) {
						String id;
						float zoom = getZoomLevel(true);
						for (CarteLocal carteLocal : publicatioList) {
							if (isCancelled())
								return;
							publication = DataParseUtils
									.parsePublicationOnMap(carteLocal);
							if (publication != null) {
								id = publication.getPostId();
								// A post that is already on the map is not added again; it is only
								// republished when its zoom level differs, as in getHunt.
								if (!mediaMapList.containsKey(id)) {
									publication.setZoomlevel(zoom);									
									mediaMapList.put(id, publication);
									System.out.println("publishProgress post Id "
											+ publication.getPostId());
									
									publishProgress(publication.getPostId());
						
									try {
										Thread.sleep(80);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
								} else {
									Publications old = mediaMapList.get(id);
									if (old.getZoomlevel() != zoom) {
										old.setZoomlevel(zoom);										
										System.out
												.println("publishProgress post Id "
														+ old.getPostId());
										
										publishProgress(old.getPostId());
										
										try {
											Thread.sleep(60);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
							}
						}
					}
				}

				// Agenda entries are added for filter 0, for filter 5 and whenever a detailed
				// filter is on, and they are always added after the publications.
				if (masterFilter == 5 || masterFilter == 0
						|| isFilterOn)
					getHunt();

			
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

	}

}
