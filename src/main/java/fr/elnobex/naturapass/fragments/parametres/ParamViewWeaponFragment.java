/*
 * Shows one weapon's details: its name, type, calibre, brand, a photo and a grid of attached
 * documents. The Weapon arrives as a Parcelable under the key "weapon", either in the fragment
 * arguments or in saved state, and onCreateView builds the views and then calls display to fill
 * them. Rows whose data is absent are hidden. The photo is read from a local copy, or downloaded,
 * scaled, saved and then shown. The grid adapter opens each document from a local cache file or
 * downloads it first, and the menu-bar callbacks swap in other settings screens.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.VideoActivity;
import fr.elnobex.naturapass.activity.ViewPhotoActivity;
import fr.elnobex.naturapass.bean.Weapon;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.common.Downloader;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightGridView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * display dereferences etWeapon with no null check, so a Weapon must be supplied through
 * getInstance or restored state before onCreateView runs.
 */
public class ParamViewWeaponFragment extends ParamBaseFragment{
	
	private DisplayImageOptions imageOptions;
	
	private ExpandableHeightGridView gridView;
	private WeaponAdapter adapter;
	
	private TextView tvTitle, tvDocument, tvType, tvTypeValue;
	private ImageView ivImage;
	
	private ArrayList<WeaponAlbum> listDocuments;
	
	private Weapon etWeapon;
	
	private TextView calibre_text, calibre_value, brand_text, brand_value;
	
	/**
	 * Prefix joined to a local absolute path to form the URI that the image loader and
	 * ViewPhotoActivity read files from.
	 */
	private final String file_path = "file:///";
	
	/**
	 * The weapon is stored under the same "weapon" key that onCreate and onSaveInstanceState use.
	 */
	public static ParamViewWeaponFragment getInstance(Weapon weapon) {
		Bundle args = new Bundle();
		args.putParcelable("weapon", weapon);
		ParamViewWeaponFragment fragment = new ParamViewWeaponFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved state takes precedence over the arguments. After recreation, the weapon restored
		// is the one last written by onSaveInstanceState.
		if(savedInstanceState != null){
			etWeapon  = (Weapon)savedInstanceState.getParcelable("weapon");
		}else{
			etWeapon  = getArguments() != null ? ((Weapon)getArguments().getParcelable("weapon")) : null;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("weapon", etWeapon);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.param_view_weapon, container, false);

		gridView = (ExpandableHeightGridView) v.findViewById(R.id.lst_documents);
		
		tvTitle = (TextView) v.findViewById(R.id.edit_title_tv);
		tvDocument = (TextView) v.findViewById(R.id.tv_document);
		tvType = (TextView) v.findViewById(R.id.type);
		tvTypeValue = (TextView) v.findViewById(R.id.type_value);
		ivImage = (ImageView) v.findViewById(R.id.image);

		calibre_text = (TextView) v.findViewById(R.id.calibre_text);
		calibre_value = (TextView) v.findViewById(R.id.calibre_value);
		
		brand_text = (TextView) v.findViewById(R.id.brand_text);
		brand_value = (TextView) v.findViewById(R.id.brand_value);
		
		gridView.setExpanded(true);
		
		// Each of the three placeholder cases (loading, empty URI, failure) shows the same
		// empty_photo drawable. Results are cached in memory and on disk, EXIF orientation is
		// honoured, and RGB_565 uses two bytes per pixel instead of four.
		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.empty_photo)
		.showImageForEmptyUri(R.drawable.empty_photo)
		.showImageOnFail(R.drawable.empty_photo)
		.cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		setupMenuBar(v, PARAM_PROFILE);
		
		// A fresh empty list is created on each view creation, so the addAll in display cannot
		// duplicate documents when the view is rebuilt.
		listDocuments = new ArrayList<WeaponAlbum>();
		
		adapter = new WeaponAdapter(mActivity, listDocuments); 
		
		gridView.setAdapter(adapter);
		
		setupViews(v, true);
		
		tvTitle.setTypeface(helevita_bold);
		tvDocument.setTypeface(helevita_bold);
		tvType.setTypeface(helevita_bold);
		
		calibre_text.setTypeface(helevita_bold);
		brand_text.setTypeface(helevita_bold);
		
		// Must run last, because display writes into the views, list and adapter set up above.
		display();
		
		return v;
	}
	
	private void display(){
		tvTitle.setText(etWeapon.name);
		
		// The string array is read one entry ahead of the type value: type 0 shows types[1], and
		// type 2 shows types[3]. A negative type hides both the label and the value.
		if(etWeapon.type >= 0){
			String[] types = mActivity.getResources().getStringArray(R.array.param_type_arme);		
			tvTypeValue.setText(types[etWeapon.type + 1]);	
		}else{	
			tvTypeValue.setVisibility(View.GONE);
			tvType.setVisibility(View.GONE);
		}
		
		if(etWeapon.calibre!=null){
			calibre_value.setText(etWeapon.calibre.name);	
		}else{
			calibre_text.setVisibility(View.GONE);
			calibre_value.setVisibility(View.GONE);
		}
		
		if(etWeapon.brand!=null){
			brand_value.setText(etWeapon.brand.name);	
		}else{
			brand_text.setVisibility(View.GONE);
			brand_value.setVisibility(View.GONE);
		}
		
		// refill copies listDocuments into a new list, so the adapter only sees documents added
		// before this call.
		if(etWeapon.documents != null){
			listDocuments.addAll(etWeapon.documents);
			adapter.refill(listDocuments);
		}
		
		final String photo = etWeapon.photo;
		if (!TextUtils.isEmpty(photo)) {
			// Keeps the text after the last '/'; for example, "/u/p/w.jpg" gives "w.jpg". With no
			// '/', lastIndexOf returns -1, so the whole string is kept.
			final String fileName = photo.substring(photo.lastIndexOf("/") + 1, photo.length());
			final String path = Utils.ROOT_PATH + "/profiles/" + fileName;
			File profile_photo = new File(path);
			
			// An existing local copy is shown directly. Otherwise the image is fetched from the
			// server base URL plus the stored photo path.
			if (profile_photo.exists()) {
				imageLoader.displayImage(file_path + path, ivImage, imageOptions);
			} else {
				final String path_thumb = profile_photo.getPath();
				// loadImage only fetches the bitmap. The listener scales it to 500, writes it to
				// the same local file, and then displays that file, so later visits take the local
				// branch.
				imageLoader.loadImage(BaseWebService.getBaseImageUrl() + photo, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);

						Bitmap resize_bitmap = Utils.scaleDown(loadedImage, 500, false);
						Utils.saveBitmapToFile(resize_bitmap, path_thumb);

						ParamViewWeaponFragment.this.imageLoader.displayImage(file_path + path, ivImage, imageOptions);
					}
				});
			}
			
			// The viewer always receives the local file URI, not the server URL.
			ivImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
					intent.putExtra("postImgUrl", file_path + path);
					startActivity(intent);
				}
			});
			
		} else {
			ivImage.setVisibility(View.GONE);
		}
	}
	
    /**
     * ========================================================================================
     * ADAPTER 
     * ========================================================================================
     */
    
    public class WeaponAdapter extends ArrayAdapter<WeaponAlbum> {
    	
		/**
		 * The adapter reads these two fields rather than the list given to super. getCount,
		 * getItem and getView all read values.
		 */
		private Context context;
		private ArrayList<WeaponAlbum> values;
		
		public WeaponAdapter(Context context, ArrayList<WeaponAlbum> values) {
		    // The resource id -1 is never used, because getView inflates album_gridview_item
		    // itself.
		    super(context, -1, values);
		    this.context = context;
		    this.values = values;
		}
		
		@Override
		public int getCount() {
		    return values.size();
		}
		
		/**
		 * Replaces values with a copy of recentPics, so later edits to the caller's list are not
		 * seen until refill is called again.
		 */
		public void refill(ArrayList<WeaponAlbum> recentPics) {
			values = new ArrayList<WeaponAlbum>(recentPics);
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
		    View rowView = null;
		    ViewHolder viewHolder = null;
		    
		    // The view-holder pattern: a new row caches its child views in its tag, and a recycled
		    // row reuses them without further findViewById calls.
		    if (convertView == null) {
		    	
		    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	rowView = inflater.inflate(R.layout.album_gridview_item, parent, false);
		        
		    	viewHolder = new ViewHolder();
		        viewHolder.image = (ImageView) rowView.findViewById(R.id.grid_item_image);
		        viewHolder.icon_video = (ImageView) rowView.findViewById(R.id.icon_video);
		        viewHolder.icon_pdf = (ImageView) rowView.findViewById(R.id.icon_pdf);
		        viewHolder.selectedView = rowView.findViewById(R.id.item_selected);
		        viewHolder.selectedView.setVisibility(View.GONE);
		        
		        rowView.setTag(viewHolder);
		        
		    } else {
		        
		        rowView = convertView;
		        viewHolder = (ViewHolder) convertView.getTag();
		        
		    }
		    
		    final WeaponAlbum weapon = values.get(position);
		    
		    // A null entry returns the row unchanged, so a recycled row keeps whatever it showed
		    // before.
		    if (weapon == null){
		        return rowView;
		    }
		    
		    // Both badges are reset on each bind because rows are recycled, and each branch below
		    // turns on only its own badge.
		    viewHolder.icon_video.setVisibility(View.GONE);
			viewHolder.icon_pdf.setVisibility(View.GONE);
		    
			// mediaType "1" is handled as a photo and "3" as a video. Any other value takes the
			// document branch with the PDF icon.
			if(weapon.mediaType.equalsIgnoreCase("1")){ // PHOTO
				String path = weapon.data;							
				// data must contain a '.' after its last '/'. For example, "/m/abc.jpg" gives
				// "abc_thumb.jpeg" in the images folder.
				String resized_path = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")) + "_thumb.jpeg";
				File cache_image = new File(Utils.ROOT_PATH + "/images/" + resized_path);
				
				if(cache_image.exists()){
					imageLoader.displayImage(file_path + Utils.ROOT_PATH + "/images/" + resized_path, viewHolder.image, imageOptions);
				}else{
					imageLoader.displayImage(BaseWebService.getBaseImageUrl() + path, viewHolder.image, imageOptions);
				}
				
				viewHolder.image.setOnClickListener(new ImageView.OnClickListener() {
					@Override
					public void onClick(View v) {
						String name_temp = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
						String jpeg_path = name_temp + ".jpeg";
						
						final String imagePath = Utils.ROOT_PATH + "/images/" + jpeg_path;
						final File cache_image = new File(imagePath);
						
						// A length above zero is the cached test because the target file is
						// created empty before the download, and it is deleted if the download
						// fails.
						if(cache_image.length() > 0){//Image is already cached
							Intent intent = new Intent(mActivity,ViewPhotoActivity.class);
							intent.putExtra("postImgUrl", "file:///" + imagePath);
							startActivity(intent);
						}else{
							String android_url = BaseWebService.getBaseImageUrl() + path;
							
							try {
								// The empty target file is created before downloading; it is
								// removed again if the download fails, and an empty file is not
								// treated as cached.
								cache_image.createNewFile();
								
								Downloader downloader = new Downloader(mActivity, android_url, cache_image, new Downloader.Listener() {
									@Override
									public void onDownloadComplete(boolean returnCode) {
										if(returnCode) {
											Intent intent = new Intent(mActivity,ViewPhotoActivity.class);
											intent.putExtra("postImgUrl", "file:///" + imagePath);
											startActivity(intent);
										} else {
											cache_image.delete();
										}
									}
								});
								// The thread-pool executor lets downloads from several taps run in
								// parallel instead of on AsyncTask's default serial executor.
								downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
					}
				});
			}else if(weapon.mediaType.equalsIgnoreCase("3")){ //VIDEO
				String path = weapon.data;							
				// This uses the same thumbnail naming as photos, but in the videos folder. For
				// example, "/m/v1.jpeg" gives "v1_thumb.jpeg".
				String resized_path = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")) + "_thumb.jpeg";
				File cache_image = new File(Utils.ROOT_PATH + "/videos/" + resized_path);
				
				if(cache_image.exists()){
					imageLoader.displayImage(file_path + Utils.ROOT_PATH + "/videos/" + resized_path, viewHolder.image, imageOptions);
				}else{
					imageLoader.displayImage(BaseWebService.getBaseImageUrl() + path, viewHolder.image, imageOptions);
				}
				
				viewHolder.icon_video.setVisibility(View.VISIBLE);
				
				viewHolder.image.setOnClickListener(new ImageView.OnClickListener() {
					@Override
					public void onClick(View v) {
						String name_temp = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
						String mp4_path = name_temp + ".mp4";
						
						final String videoPath = Utils.ROOT_PATH + "/videos/" + mp4_path;
						final File cache_video = new File(videoPath);
						
						if(cache_video.length() > 0){ //Video is already cached
							Intent intent = new Intent(mActivity, VideoActivity.class);
							intent.putExtra("url", videoPath);
							startActivity(intent);
						}else{
							
							// The URL is built from data: every occurrence of "resize" becomes
							// "mp4", and then the extension is swapped. For example,
							// "/resize/v1.jpeg" becomes base + "/mp4/v1.mp4".
							String resized_video = path.replace("resize", "mp4");
							String android_url = BaseWebService.getBaseImageUrl() + resized_video.substring(0, resized_video.lastIndexOf(".")) + ".mp4";
							
							try {
								// As with photos, an empty placeholder file marks the download
								// target; it is deleted if the download fails, and it is not
								// counted as cached while empty.
								cache_video.createNewFile();
							
								Downloader downloader = new Downloader(mActivity, android_url, cache_video, new Downloader.Listener() {
									@Override
									public void onDownloadComplete(boolean returnCode) {
										if(returnCode) {
											Intent intent = new Intent(mActivity, VideoActivity.class);
											intent.putExtra("url", videoPath);
											startActivity(intent);
										} else {
											cache_video.delete();
										}
									}
								});
								downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				});
				
			}else{
				// The document branch shows a fixed PDF icon and does not load a thumbnail.
				viewHolder.icon_pdf.setVisibility(View.VISIBLE);
				
				imageLoader.displayImage("drawable://" + R.drawable.pdf_ico, viewHolder.image);
				viewHolder.image.setOnClickListener(new ImageView.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String path = weapon.data;
						// The local name keeps the base name of data and adds ".pdf". For example,
						// "/d/x.png" gives "x.pdf" in the pdfs folder.
						String name_temp = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
						String pdf_path = name_temp + ".pdf";
						final String pdfPath = Utils.ROOT_PATH + "/pdfs/" + pdf_path;
						final File cache = new File(pdfPath);
						if(cache.length() > 0){ //Pdf is already cached
							showPdf(pdfPath);
						}else {
							
							// The server URL keeps the full path of data and only swaps the
							// extension. For example, "/d/x.png" becomes base + "/d/x.pdf".
							String android_url = BaseWebService.getBaseImageUrl() + path.substring(0, path.lastIndexOf(".")) + ".pdf";
							
							try {
								cache.createNewFile();
								
								Downloader downloader = new Downloader(mActivity, android_url, cache, new Downloader.Listener() {
									@Override
									public void onDownloadComplete(boolean returnCode) {
										if(returnCode) {
											showPdf(pdfPath);
										} else {
											cache.delete();
										}
									}
								});
							
								downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
			// Set on every bind, so a recycled row never carries over the selection overlay of its
			// previous item.
			viewHolder.selectedView.setVisibility(weapon.selected ? View.VISIBLE : View.GONE);
			
		    return rowView;
		}
		
		@Override
		public WeaponAlbum getItem(int position) {
			// Positions outside the list return null instead of throwing.
			if(position >= 0 && position < values.size()){
				return values.get(position);
			}
			return null;
		}
		
		class ViewHolder {
			ImageView image, icon_video, icon_pdf;
			View selectedView;
		}
    }
    
    /**
     * Each menu callback runs super, then calls returnFragmentByName("MyProfileListFragment"), and
     * then replaces content_frame with the new screen, tagged with its class simple name.
     */
    @Override
    protected void callParamEmail() {
    	super.callParamEmail();
    	
    	mActivity.returnFragmentByName("MyProfileListFragment");
    	GeneralEmailFragment fragment = new GeneralEmailFragment();
    	FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
    	transaction.replace(R.id.content_frame, fragment, GeneralEmailFragment.class.getSimpleName());
    	// The back-stack entry is named after the fragment class, so it can be popped by that
    	// name.
    	transaction.addToBackStack(GeneralEmailFragment.class.getSimpleName());
    	transaction.commit();
	}
	
	@Override
	protected void callParamSmartphone() {
		super.callParamSmartphone();
		
		// Same sequence as callParamEmail, opening the smartphone settings screen.
		mActivity.returnFragmentByName("MyProfileListFragment");
    	GeneralSmartPhoneFragment fragment = new GeneralSmartPhoneFragment();
    	FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
    	transaction.replace(R.id.content_frame, fragment, GeneralSmartPhoneFragment.class.getSimpleName());
    	transaction.addToBackStack(GeneralSmartPhoneFragment.class.getSimpleName());
    	transaction.commit();
	}
	
	@Override
	protected void callParamAddress() {
		super.callParamAddress();
		
		// Same sequence, but the address entry opens ParamFavoriteFragment.
		mActivity.returnFragmentByName("MyProfileListFragment");
    	ParamFavoriteFragment fragment = new ParamFavoriteFragment();
    	FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
    	transaction.replace(R.id.content_frame, fragment, ParamFavoriteFragment.class.getSimpleName());
    	transaction.addToBackStack(ParamFavoriteFragment.class.getSimpleName());
    	transaction.commit();
	}
	
	@Override
	protected void callParamPublication() {
		super.callParamPublication();
		
		mActivity.returnFragmentByName("MyProfileListFragment");
    	ParamPublicationFragment fragment = new ParamPublicationFragment();
    	FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
    	transaction.replace(R.id.content_frame, fragment, ParamPublicationFragment.class.getSimpleName());
    	// Unlike the other callbacks, this entry has no name, so it cannot be popped by name.
    	transaction.addToBackStack(null);
    	transaction.commit();
	}
}
