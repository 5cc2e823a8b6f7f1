/*
 * Fills TextViews with addresses for latitude and longitude strings off the UI thread.
 * DisplayAddress records the key each view now wants and answers from the memory cache, or else
 * queues a task on a five-thread pool. The task tries the file cache, then the geocoder helper,
 * caches the result, and posts it to the view only if the view still wants that key. The listener
 * hears completed, or failed when no address came back.
 */
package fr.elnobex.naturapass.common;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

public class AddressLoader {
	AddressMemoryCache memoryCache = new AddressMemoryCache();
	FileCache fileCache;
	private Map<TextView, String> textViews = Collections
			.synchronizedMap(new WeakHashMap<TextView, String>());
	ExecutorService executorService;
	Activity activity;

	public AddressLoader(Context context) {
		fileCache = new FileCache(context);
		activity = (Activity) context;
		executorService = Executors.newFixedThreadPool(5);
	}

	public void DisplayAddress(String Lat, String Lng, TextView textView,
			AddressLoadingListener listener) {
		// The key is Lat and Lng joined with no separator, for example "48.85" and "2.35" give
		// "48.852.35"; registering it first makes any older pending task for this view see a
		// mismatch and drop its result.
		textViews.put(textView, Lat + Lng);
		String address = memoryCache.get(Lat + Lng);
		// An empty cached string counts as a miss, so a lookup that found nothing is queued again
		// on the next call.
		if (address != null && address.length() > 0) {
			textView.setText(address);
			if (listener != null) {
				listener.onLoadCompleted();
			}
		} else {
			queueAddress(Lat, Lng, textView, listener);
		}
	}

	private void queueAddress(String Lat, String Lng, TextView textView,
			AddressLoadingListener listener) {

		AddressToLoad p = new AddressToLoad(Lat, Lng, textView, listener);
		executorService.submit(new AddressLoaderTask(p));

	}

	/**
	 * Returns the file-cached address if the file has text, else the geocoder result, which is
	 * saved to that file; any exception, including a NumberFormatException from a non-numeric
	 * coordinate, ends in the empty string.
	 */
	private String getAddress(String Lat, String Lng) {
		try {
			File f = fileCache.getFile(Lat + Lng);

			// from file cache
			String c = decodeFile(f);
			if (c != null && c.length() > 0)
				return c;

			// from geocoder
			String newAddress = CommonMethods.getCompleteAddressString(activity,
					Double.parseDouble(Lat), Double.parseDouble(Lng));
			if (newAddress != null && newAddress.length() > 0) {

				FileUtils.writeStringToFile(f, newAddress);

				return newAddress;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return "";
	}

	private String decodeFile(File f) {
		try {
			return FileUtils.readFileToString(f);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private class AddressToLoad {
		public String Lat;
		public String Lng;
		public TextView textView;
		public AddressLoadingListener listener;

		public AddressToLoad(String Lat, String Lng, TextView t,
				AddressLoadingListener listener) {
			this.Lat = Lat;
			this.Lng = Lng;
			textView = t;
			this.listener = listener;
		}
	}

	class AddressLoaderTask implements Runnable {
		AddressToLoad addressToLoad;

		AddressLoaderTask(AddressToLoad addressToLoad) {
			this.addressToLoad = addressToLoad;
		}

		@Override
		public void run() {
			// The view was given another key before this task ran, so the lookup is skipped; the
			// listener is still told completed although no text was set.
			if (imageViewReused(addressToLoad)) {
				if (addressToLoad.listener != null) {
					addressToLoad.listener.onLoadCompleted();
				}
				return;
			}

			String address = getAddress(addressToLoad.Lat, addressToLoad.Lng);
			memoryCache.put(addressToLoad.Lat + addressToLoad.Lng, address);

			// Checked again because the lookup may be slow and the view may have been rebound
			// meanwhile; the result stays in the memory cache either way.
			if (imageViewReused(addressToLoad)) {
				if (addressToLoad.listener != null) {
					addressToLoad.listener.onLoadCompleted();
				}
				return;
			}
			BitmapDisplayer bd = new BitmapDisplayer(address, addressToLoad);
			Activity a = (Activity) addressToLoad.textView.getContext();
			a.runOnUiThread(bd);
		}
	}

	boolean imageViewReused(AddressToLoad addressToLoad) {
		String tag = textViews.get(addressToLoad.textView);
		if (tag == null
				|| !tag.equals(addressToLoad.Lat + addressToLoad.Lng)) {
			return true;
		}

		return false;
	}

	// Used to display the address in the UI thread
	class BitmapDisplayer implements Runnable {
		String address;
		AddressToLoad addressToLoad;

		public BitmapDisplayer(String b, AddressToLoad p) {
			address = b;
			addressToLoad = p;
		}

		public void run() {
			// Empty text leaves the view as it was and reports failure.
			if (!TextUtils.isEmpty(address)) {
				addressToLoad.textView.setText(address);
				if (addressToLoad.listener != null) {
					addressToLoad.listener.onLoadCompleted();
				}

			} else {
				if (addressToLoad.listener != null) {
					addressToLoad.listener.onLoadFailed();
				}
			}
		}
	}

	public interface AddressLoadingListener {
		public abstract void onLoadCompleted();

		public abstract void onLoadFailed();
	}
}
