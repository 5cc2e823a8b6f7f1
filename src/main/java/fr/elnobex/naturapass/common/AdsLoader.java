/*
 * Keeps a local copy of the ad list and its images. Online, loadDatas fetches the list from the
 * ads endpoint, saves the JSON to the ads_cache file, prunes image files no longer listed and
 * downloads each listed image into the app's files directory; offline it only reloads the cache.
 * Downloaded names are tracked in the save_ads_filename preference as one string joined with
 * FILENAME_SEPARATOR. The lookup methods reread the cache file on every call and filter by ad
 * type.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import fr.elnobex.naturapass.bean.AdItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.apache.commons.lang.ArrayUtils;

public class AdsLoader {

	private Context context;
	private ArrayList<AdItem> list;

	/**
	 * Joins file names into one preference string; because every join here starts with it,
	 * splitting gives a leading empty entry, for example "//name=a.png//name=b.png" splits to "",
	 * "a.png" and "b.png".
	 */
	private static String FILENAME_SEPARATOR = "//name=";
	public static int FREQUENCY_LIVE = 1;
	public static int FREQUENCY_MAP = 6;
	public static int FREQUENCY_DASHBOARD = 7;

	public AdsLoader(Context context) {
		this.context = context;
	}

	/**
	 * Rereads the cache file, then picks an ad of this type at random; when none exist it returns
	 * a fresh AdItem for the type rather than null.
	 */
	public AdItem getRandomAdForType(int type) {
		AdItem item = new AdItem(type);
		ArrayList<AdItem> tempList = new ArrayList<AdItem>();

		loadCache();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getType() == type)
					tempList.add(list.get(i));
			}
		}

		if (tempList.size() > 0) {
			int index = new Random().nextInt(tempList.size());
			return tempList.get(index);
		}

		return item;
	}

	public ArrayList<AdItem> getAdsForType(int type) {

		ArrayList<AdItem> ads = new ArrayList<AdItem>();

		loadCache();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getType() == type)
					ads.add(list.get(i));
			}
		}

		return ads;
	}

	/**
	 * Strips the image base URL plus "/uploads/ads/" to get the stored file name, so base +
	 * "/uploads/ads/x.jpg" gives "x.jpg"; a URL not containing that prefix gives the empty string.
	 */
	public String getNameFromUrl(String url) {

		String baseURL = BaseWebService.getBaseImageUrl() + "/uploads/ads/";

		if (!TextUtils.isEmpty(url) && url.contains(baseURL)) {
			return url.substring(baseURL.length());
		}

		return "";
	}

	/**
	 * Works the same way for a path without host: "/uploads/ads/x.jpg" gives "x.jpg".
	 */
	public String getNameFromShortUrl(String shorturl) {

		String baseURL = "/uploads/ads/";

		if (!TextUtils.isEmpty(shorturl) && shorturl.contains(baseURL)) {
			return shorturl.substring(baseURL.length());
		}

		return "";
	}

	/*
	 * Load Ads
	 */
	public void loadDatas() {
		// Online, the fetch runs asynchronously and list changes later; offline, the cache is read
		// at once.
		if (InternetConnection.isConnected(context)) {
			callAPI();
		} else {
			loadCache();
		}
	}

	/*
	 * To call Api
	 */
	private void callAPI() {
		new GetAdsInBackground().execute();
	}

	/*
	 * Load From Cache
	 */
	private void loadCache() {
		// A missing or empty cache file leaves list as it was.
		String content = loadJsonfile("ads_cache");
		if (!TextUtils.isEmpty(content)) {
			list = DataParseUtils.parseAdItems(content);

		}
	}

	/*
	 * To Remove Old Ads
	 */
	private void removeOldAds() {

		// Deletes files named in the preference but absent from the current list; with no list
		// loaded nothing is deleted.
		if (list == null || list.size() == 0)
			return;

		// Getting New List of Ads from Cache
		String string_new = "";
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				String name = getNameFromShortUrl(list.get(i).getImage());
				string_new += FILENAME_SEPARATOR + name;
			}
		}

		String[] files_new = string_new.split(FILENAME_SEPARATOR);

		// Getting Saved Files from preference
		String save_ads_filename = PreferenceUtils
				.getString("save_ads_filename", "", context);
		// An empty preference splits to one empty entry, which matches the leading empty entry of
		// files_new and so is never deleted.
		String[] files_save = save_ads_filename.split(FILENAME_SEPARATOR);

		// Remove Old Ads not used in File System
		if (files_save != null && files_save.length > 0) {
			for (int i = 0; i < files_save.length; i++) {

				if (files_new != null && files_new.length > 0) {

					boolean removeCondition = true;

					for (int j = 0; j < files_new.length; j++) {
						// Names compare without regard to case.
						if (files_save[i].equalsIgnoreCase(files_new[j])) {
							removeCondition = false;
						}
					}

					if (removeCondition) {
						File f = new File(context.getFilesDir(), "/"
								+ files_save[i]);
						// Only a file that exists is removed from the array and the preference; a
						// stored name whose file is already gone stays stored.
						if (f.exists()) {
							f.delete();
							Log.d("Remove File", files_save[i]);
							files_save = (String[]) ArrayUtils.remove(files_save, i);
							// the next entry has moved into slot i
							i--;
							// The shortened array still begins with the empty entry, so the joined
							// string keeps its leading separator.
							String filenames = TextUtils.join(
									FILENAME_SEPARATOR, files_save);
							Log.d("Files after delete", filenames);
							PreferenceUtils.saveString(
									"save_ads_filename",
									filenames, context);
						}
					}

				}
			}

		}

	}

	/** Cache management **/

	protected void writeJsonfile(String filename, String result) {
		Utils.writeJsonfile(context, filename, result);
	}

	protected String loadJsonfile(String filename) {
		return Utils.loadJsonFile(context, filename);
	}

	/**
	 * Fetches the list on a worker thread; onPostExecute, on the UI thread, prunes old files first
	 * and then starts one download task per ad.
	 */
	private class GetAdsInBackground extends AsyncTask<Void, Integer, Void> {
		WebResponse response = new WebResponse();

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		protected void onPostExecute(Void result) {

			removeOldAds();
			if (ConnectivityUtils.isConnected(context)) {
				if(list!=null && list.size()>0){
					for (int i = 0; i < list.size(); i++) {
						new DownloadFileInBackground(
								BaseWebService.getBaseImageUrl()+list.get(i).getImage()).execute();
					}
				}
			}

		}

		private void getWebserviceDetails() {
			try {

				response = BaseWebService.getInstance(60).get(
						"v2/distributors/ads");

				// Only a 200 reply replaces list; the cache file is rewritten only when parsing
				// gave at least one ad, so an empty reply keeps the old file.
				if (response.code == 200) {

					list = DataParseUtils.parseAdItems(response.content);
					
					if (list != null && list.size() > 0)
						writeJsonfile("ads_cache", response.content);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Background Async Task to download file
	 * */
	private class DownloadFileInBackground extends AsyncTask<Void, Integer, Void> {
		File apkStorage = null;
		File outputFile = null;
		String url = "";

		public DownloadFileInBackground(String url) {
			this.url = url;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// outputFile is set before the existence check, so an ad whose file was already
				// present also logs success; only the catch block sets it back to null.
				if (outputFile != null) {
					Log.d("AdsLoader","Download success");
				} else {
					Log.e("AdsLoader","Download Failed");
				}

			} catch (Exception e) {
				e.printStackTrace();
				Log.e("AdsLoader","Download Failed with Exception - "
						+ e.getLocalizedMessage());
			} 
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (!TextUtils.isEmpty(url)) {
					URL downloadUrl = new URL(url);
					HttpURLConnection httpURLConnection = (HttpURLConnection) downloadUrl
							.openConnection();
					httpURLConnection.setRequestMethod("GET");
					httpURLConnection.connect();

					if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						Log.e("AdsLoader", "Server returned HTTP "
								+ httpURLConnection.getResponseCode() + " "
								+ httpURLConnection.getResponseMessage());
					}

					outputFile = new File(context.getFilesDir(), "/"
							+ getNameFromUrl(url));

					Log.d("AdsLoader", "Path :" + context.getFilesDir());
					// An existing file is neither downloaded again nor added to the preference a
					// second time.
					if (!outputFile.exists()) {
						// The file is created before the download; a failure partway through
						// removes it so that a later run downloads it again.
						outputFile.createNewFile();
						Log.d("AdsLoader", "File Created");

						FileOutputStream outputFileStream = new FileOutputStream(
								outputFile);

						InputStream inputStream = httpURLConnection.getInputStream();

						byte[] buffer = new byte[1024];
						int bufferLength = 0;
						// Copies in chunks of up to 1024 bytes until read returns -1 at the end of
						// the stream.
						while ((bufferLength = inputStream.read(buffer)) != -1) {
							outputFileStream.write(buffer, 0, bufferLength);
						}
						outputFileStream.close();
						inputStream.close();

						// Saving Files in Preference for
						// reference
						String save_ads_filename = PreferenceUtils.getString(
								"save_ads_filename", "",
								context);
						// Appends this name, so an empty preference becomes "//name=x.jpg".
						save_ads_filename += FILENAME_SEPARATOR
								+ getNameFromUrl(url);
						Log.d("Files saved", save_ads_filename);
						PreferenceUtils.saveString(
								"save_ads_filename",
								save_ads_filename, context);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				if (outputFile != null)
					outputFile.delete();
				// A null outputFile makes onPostExecute log the failure.
				outputFile = null;
				Log.e("AdsLoader", "Download Error Exception " + e.getMessage());
			}
			return null;

		}

	}

}
