/*
 * Application class that creates the storage folders, configures the image loader and starts the
 * Flurry agent at launch, and clears the in-memory image caches under memory pressure. It also
 * holds state shared across screens (current screen, alert flag, location, lounges, AR view data
 * and publications) through getters and setters. These values exist only in memory for the life of
 * the process. A static context set in onCreate lets code without a Context reach the app through
 * getContext.
 */
package fr.elnobex.naturapass;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.androidquery.callback.BitmapAjaxCallback;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import fr.elnobex.naturapass.bean.ARViewData;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.CommonUtilities;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.Utils;

import java.io.File;

public class NaturapassApplication extends MultiDexApplication {

	/**
	 * Null until onCreate runs, so getContext returns null before that.
	 */
	private static Context mContext;

	private int currentScreen = NPConstants.FROM_MUR;
	private int showAlertExist = -1;
	private Publications mPublications, mEditPublications;
	private Location currentLocation;
	private ARViewData arViewData;
	MesLounges lounges = new MesLounges();

	public MesLounges getLounges() {
		return lounges;
	}

	public void setLounges(MesLounges lounges) {
		this.lounges = lounges;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
		System.out.println("NaturapassApplication >> onLowMemory");
		try {
			ImageLoader.getInstance().clearMemoryCache();
			BitmapAjaxCallback.clearCache();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		System.out.println("NaturapassApplication >> onTrimMemory " + level);
		try {
			// Runs on every trim level: finalization and GC first, then both image libraries'
			// in-memory caches are cleared.
			System.runFinalization();
			System.gc();
			ImageLoader.getInstance().clearMemoryCache();
			BitmapAjaxCallback.clearCache();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();

		// The subfolders are created only when creating the root folder reports success. mkdir
		// results are not checked.
		if (Utils.createRootFolder(mContext)) {
			File pdfFolder = new File(Utils.ROOT_PATH, "pdfs");
			if (!pdfFolder.exists())
				pdfFolder.mkdir();
			File imagesFolder = new File(Utils.ROOT_PATH, "images");
			if (!imagesFolder.exists())
				imagesFolder.mkdir();
			File videosFolder = new File(Utils.ROOT_PATH, "videos");
			if (!videosFolder.exists())
				videosFolder.mkdir();
			File profilesFolder = new File(Utils.ROOT_PATH, "profiles");
			if (!profilesFolder.exists())
				profilesFolder.mkdir();
		}
		// Must run before any ImageLoader.getInstance() use elsewhere in the app.
		initImageLoader();

		// The session continues if the app returns within 5 seconds. Uncaught exceptions are not
		// captured by the agent.
		new FlurryAgent.Builder().withListener(null).withLogEnabled(true)
				.withLogLevel(Log.INFO)
				.withContinueSessionMillis(5 * 1000)// 5 seconds
				.withCaptureUncaughtExceptions(false).withPulseEnabled(true)
				.build(mContext, "YOUR_FLURRY_API_KEY");
	}

	public static Context getContext() {
		return mContext;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
        // Runs in attachBaseContext, so the secondary dex files are loaded before onCreate and
        // before any class they contain is used.
        MultiDex.install(this);
	}

	private void initImageLoader() {
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
				mContext);
		// Image work runs two steps below the default thread priority.
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		// Keeps one decoded size per image URI in memory. With LIFO ordering below, the newest
		// requests load first.
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(500 * 1024 * 1024); // 500 MiB
		// 10 MiB memory cache.
		config.memoryCacheSize(10 * 1024 * 1024);
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		CommonUtilities.DEVELOPMENT.booleanValue();
		ImageLoader.getInstance().init(config.build());
	}

	public Publications getPublications() {
		return mPublications;
	}

	public void setPublications(Publications mPublications) {
		this.mPublications = mPublications;
	}

	public int getCurrentScreen() {
		return this.currentScreen;
	}

	public void setCurrentScreen(int currentScreen) {
		this.currentScreen = currentScreen;
	}

	public int getShowAlertExist() {
		return showAlertExist;
	}

	public void setShowAlertExist(int showAlertExist) {
		this.showAlertExist = showAlertExist;
	}

	public Publications getmEditPublications() {
		return mEditPublications;
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public void setCurrentLocation(Location currentLocation) {
		this.currentLocation = currentLocation;
	}

	// Stores a deep copy made through a parcel round trip
	public void setmEditPublications(Publications mPublications) {
		if (mPublications != null) {
			Parcel parcel = Parcel.obtain();
			mPublications.writeToParcel(parcel, 0);
			// Rewinds to the start; without this, createFromParcel would read from the end of the
			// written data.
			parcel.setDataPosition(0);
			mEditPublications = Publications.CREATOR.createFromParcel(parcel);
			// Recycled only after the copy is read, which returns the parcel to the pool.
			parcel.recycle();
		} else {
			mEditPublications = null;
		}
	}

	public void setArViewData(ARViewData arViewData) {
		this.arViewData = arViewData;
	}

	public ARViewData getArViewData() {
		return arViewData;
	}

}
