/*
 * Shows and edits a group's admin screen. It fills the name, description, photo, owner name and
 * one of three access choices from groupObject, which is read once parseArguments calls back, and
 * then attaches the click handlers. Saving, photo upload and closing the group all go through
 * UpdateGroupDoInBackround. It picks a PUT, a multipart POST or a DELETE by task id on a worker
 * thread and applies a 200 result on the UI thread. The photo flow runs from showDialog through
 * onActivityResult and shares sdcardfile and myBitMap with the upload task, so the path must be
 * set before that task starts. Other screens open by replacing the content frame and pushing onto
 * the back stack.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminGroupFragment extends BaseFragment
{
	/**
	 * The three images act as radio buttons for access 0, 1 and 2. Each carries a "true" or
	 * "false" tag that the click handler reads, so a tap on the already selected image is ignored.
	 */
	private ImageView checkBox1;
	private ImageView checkBox2;
	private ImageView checkBox3;
	private EditText groupe_name_tv;
	private EditText groupe_desc_tv;
	private TextView delete_tv;
	private TextView admin_title_tv,access_tv,publier_tv,admin_tv;

	LinearLayout layout_partage;
	private LinearLayout bannir_layout;
	private ImageView groupImage;
	private LinearLayout imageLayout;

	/**
	 * Read from the arguments and only passed on to the screens opened from here.
	 */
	private boolean isAdmin;
	/**
	 * Access level sent with a group update. It starts from groupObject and changes only through
	 * the check images, so it always holds 0, 1, 2 or the value loaded.
	 */
	private int access;
	private String from;
	private String groupName;
	private LinearLayout layout_publier, layout_delete;

	/**
	 * Task ids given to UpdateGroupDoInBackround; each one picks both the request and the handling
	 * in runPostExecute.
	 */
	private final int UPDATE_GROUP_INFO = 0, UPDATE_GROUP_PHOTO = 1, CLOSE_GROUP = 2;

	/*for updating group photo*/
	private static final int CAMERA_PHOTO_REQUEST = 1889;
	/**
	 * These request codes let onActivityResult tell a camera result from a gallery pick.
	 */
	private static final int GALLERY_PHOTO_REQUEST = 1890;

	private boolean photo = false;
	private File imageFile;
	private Uri mImageCaptureUri;

	/**
	 * Local path of the photo to upload. The camera and gallery flows write it and the upload task
	 * reads it. It is also kept in the saved state because the camera app may outlive this
	 * fragment instance.
	 */
	private String sdcardfile = "";
	private File myFile = null;
	/**
	 * Photo shrunk to 250 by 250. It is shown in groupImage only after the upload returns 200.
	 */
	private Bitmap myBitMap = null;

	private String adminMembers = "";

	private File dir;
	private SimpleDateFormat sdf_input, sdf_output;
	private DisplayImageOptions options;
	private ProgressBar progressBar;
	
	/**
	 * Keeps the pending camera path under "cameraPath" so a recreated fragment can still find the
	 * captured file.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("cameraPath", sdcardfile);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Restores the camera path before onActivityResult can need it.
		if (savedInstanceState != null)
			sdcardfile = savedInstanceState.getString("cameraPath");
		View view = inflater.inflate(R.layout.admin_group_layout, container, false);

		delete_tv=(TextView) view.findViewById(R.id.delete_tv);
		admin_title_tv=(TextView) view.findViewById(R.id.admin_title_tv);
		admin_tv=(TextView) view.findViewById(R.id.admin_tv);

		groupe_name_tv=(EditText) view.findViewById(R.id.lounge_name_tv);
		groupe_desc_tv=(EditText) view.findViewById(R.id.lounge_desc_tv);
		access_tv=(TextView) view.findViewById(R.id.access_tv);
		
		TextView bannir_tv=(TextView) view.findViewById(R.id.bannir_tv);
		publier_tv =(TextView) view.findViewById(R.id.publier_tv);
		
		checkBox1=(ImageView) view.findViewById(R.id.imageView1);
		checkBox2=(ImageView) view.findViewById(R.id.imageView2);
		checkBox3=(ImageView) view.findViewById(R.id.imageView3);
		
		layout_publier=(LinearLayout) view.findViewById(R.id.layout_publier);
		layout_delete=(LinearLayout) view.findViewById(R.id.layout_delete);

		layout_partage=(LinearLayout) view.findViewById(R.id.layout_partage);
		bannir_layout =(LinearLayout) view.findViewById(R.id.bannir_layout);
		imageLayout =(LinearLayout) view.findViewById(R.id.image_layout);
		groupImage=(ImageView) view.findViewById(R.id.lounge_image);
		progressBar =(ProgressBar) view.findViewById(R.id.progressBar);

		sdf_input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.US);
		sdf_output = new SimpleDateFormat("dd/MM/yyyy HH:mm a", Locale.US);

		// The placeholder covers the loading, empty and failed states, and EXIF orientation is
		// applied by the loader.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.empty_photo)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();


		// Without arguments no fields or click handlers are set up; only setupViews and the
		// typefaces below run.
		if(getArguments() != null)
		{
			isAdmin = getArguments().getBoolean("isAdmin");
			from = getArguments().getString("from");

			// The callback parses the returned string when there is one, and then everything reads
			// groupObject. The listeners are therefore attached only when a group object exists.
			parseArguments(1, new GetObjectListener()
			{
				@Override
				public void onFailed(String message)
				{
				}

				@Override
				public void onCompleted(String result)
				{
					if(result != null)
					{
						parseObject(1,result);
					}

					if(groupObject != null)
					{
						groupID = groupObject.getGroupID();
						groupName = groupObject.getGroupName();
						String groupDesc = groupObject.getDesc();

						// The literal text "null" counts as missing, so such a field keeps the
						// layout's own text.
						if (groupName != null && !groupName.equals("null") && groupName.length() != 0) {
							groupe_name_tv.setText(groupName);
						}
						if (groupDesc != null && !groupDesc.equals("null") && groupDesc.length() != 0) {
							groupe_desc_tv.setText(groupDesc);
						}

						String url = groupObject.getPhoto();
						if ((url != null) && (url.length() != 0) && !url.equals("null")) {
							// The progress bar is hidden once loading ends in success, failure or
							// cancel. With no usable URL the loader is never called.
							imageLoader.displayImage(url, groupImage, options,new ImageLoadingListener() {

								public void onLoadingStarted(String imageUri, View view) {
								}

								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									progressBar.setVisibility(View.GONE);
								}

								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									progressBar.setVisibility(View.GONE);
								}

								public void onLoadingCancelled(String imageUri, View view) {
									progressBar.setVisibility(View.GONE);
								}
							});
						}

						access = groupObject.getAccess();

						// Owner first and last name joined by a space. updateAdminMembers also
						// clears any member text held in preferences.
						adminMembers =groupObject.getOwnerFirstName()+" "+groupObject.getOwnerLastName();
						updateAdminMembers(adminMembers);

						// Any access value other than 0 or 1 ticks the third image. For example,
						// both 2 and 5 select checkBox3.
						if(access==0)
						{
							checkBox1.setImageResource(R.drawable.check_active);
							checkBox2.setImageResource(R.drawable.check);
							checkBox3.setImageResource(R.drawable.check);
							
							checkBox1.setTag("true");
							checkBox2.setTag("false");
							checkBox3.setTag("false");
						}else
							if(access==1)
							{
								checkBox1.setImageResource(R.drawable.check);
								checkBox2.setImageResource(R.drawable.check_active);
								checkBox3.setImageResource(R.drawable.check);
								
								checkBox1.setTag("false");
								checkBox2.setTag("true");
								checkBox3.setTag("false");
							}
							else
							{
									checkBox1.setImageResource(R.drawable.check);
									checkBox2.setImageResource(R.drawable.check);
									checkBox3.setImageResource(R.drawable.check_active);
									
									checkBox1.setTag("false");
									checkBox2.setTag("false");
									checkBox3.setTag("true");
							}

						// Both layouts open the same management screen: layout_partage with
						// isShowAdmin true, bannir_layout with false.
						layout_partage.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showBannirAdminManage(true);
							}
						});

						bannir_layout.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showBannirAdminManage(false);
							}
						});

						View.OnClickListener checkListener=new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Tapping an unselected image makes it the only selected one and
								// sets access to match. Tapping the selected one changes nothing,
								// so exactly one stays ticked.
								switch (v.getId()) {
									case R.id.imageView1:

										if (checkBox1.getTag().equals("false")) {
											access = 0;
											checkBox1.setImageResource(R.drawable.check_active);
											checkBox2.setImageResource(R.drawable.check);
											checkBox3.setImageResource(R.drawable.check);

											checkBox1.setTag("true");
											checkBox2.setTag("false");
											checkBox3.setTag("false");

										}

										break;
									case R.id.imageView2:

										if (checkBox2.getTag().equals("false")) {
											access = 1;
											checkBox1.setImageResource(R.drawable.check);
											checkBox2.setImageResource(R.drawable.check_active);
											checkBox3.setImageResource(R.drawable.check);

											checkBox1.setTag("false");
											checkBox2.setTag("true");
											checkBox3.setTag("false");
										}

										break;
									case R.id.imageView3:

										if (checkBox3.getTag().equals("false")) {
											access = 2;
											checkBox1.setImageResource(R.drawable.check);
											checkBox2.setImageResource(R.drawable.check);
											checkBox3.setImageResource(R.drawable.check_active);

											checkBox1.setTag("false");
											checkBox2.setTag("false");
											checkBox3.setTag("true");
										}

										break;
								}
							}
						};

						checkBox1.setOnClickListener(checkListener);
						checkBox2.setOnClickListener(checkListener);
						checkBox3.setOnClickListener(checkListener);

						layout_publier.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (InternetConnection.isConnected(getActivity())) {
									// Both fields must be non-empty as typed. Length is checked
									// before trimming, so a field holding only spaces passes here
									// and is sent empty.
									if(groupe_name_tv.getText().toString().length()!=0 && groupe_desc_tv.getText().toString().length()!=0) {
										new UpdateGroupDoInBackround(UPDATE_GROUP_INFO).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									}else{
										CommonMethods.showAlert(getActivity(), getString(R.string.enter_all_fields));
									}
								} else {
									CommonMethods.showAlertNoNetwork(getActivity(), false);
								}
							}
						});

						layout_delete.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (InternetConnection.isConnected(getActivity())) {
									// The confirmation text includes the group name, and the close
									// task starts only from the dialog's confirm button.
									String confirmPlainText = getString(R.string.delete_group_content, groupName);
									CommonMethods.showConfirmMessage(getActivity(), getString(R.string.delete_group_title), confirmPlainText, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											new UpdateGroupDoInBackround(CLOSE_GROUP).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										}
									});
								} else {
									CommonMethods.showAlertNoNetwork(getActivity(), false);
								}
							}
						});

						imageLayout.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								showDialog();
							}
						});
					}
				}
			});
		}

		setupViews(view,true);
		admin_title_tv.setTypeface(helevita_bold);
		delete_tv.setTypeface(helevita_bold);
		access_tv.setTypeface(helevita_bold);
		bannir_tv.setTypeface(helevita_bold);
		publier_tv.setTypeface(helevita_bold);
		
		return view;
	}

	@Override
	public void onResume() {

		super.onResume();
		Logger.i(getClass().getName(), "call onResume");

		// Member text left in preferences is shown once and then dropped, because
		// updateAdminMembers writes null back.
		String members=PreferenceManager.getAdminMembers(mActivity);
		if(members !=  null)
			updateAdminMembers(members);
	}

	/**
	 * Shows the given text as the admin list and clears the stored copy so onResume does not apply
	 * it again.
	 */
	public void updateAdminMembers(String members)
	{
		admin_tv.setText(members);
		PreferenceManager.setAdminMembers(null, getActivity());
	}
	
	/**
	 * Lists photo sources from the alert_post_photo_dropdown array. The click handler maps
	 * positions 0, 1 and 2 to camera, gallery and cancel, so the array order must match.
	 */
	public void showDialog() {

		final Dialog dialog = new Dialog(getActivity());
				
		dialog.getWindow();
		// Android requires the title feature to be requested before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.custom_dialog);

		dialog.setCancelable(true);


		ListView listview = (ListView) dialog.findViewById(R.id.listview);
		String[] list = getResources().getStringArray(R.array.alert_post_photo_dropdown);
		ArrayList<String> data = new ArrayList<String>(Arrays.asList(list));
		listview.setAdapter(new DialogListAdapter(data));
		dialog.show();

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int index,
									long id) {

				if (index == 0) {
					// The output path goes into sdcardfile before launch, so the camera writes the
					// full image there and onActivityResult can read it even after recreation.
					imageFile = CommonMethods.getOutputMediaFile();
					sdcardfile = imageFile.getAbsolutePath();

					mImageCaptureUri = CommonMethods.getUriFromFile(mActivity,imageFile);
					Intent takePhoto = new Intent("android.media.action.IMAGE_CAPTURE");
					takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
					startActivityForResult(takePhoto, CAMERA_PHOTO_REQUEST);
					dialog.cancel();

				}else
				if (index == 1) {
					// The gallery returns a content Uri in the result intent, which
					// onActivityResult turns into a file path.
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
					photoPickerIntent.setType("image/*");
					startActivityForResult(photoPickerIntent, GALLERY_PHOTO_REQUEST);

					dialog.cancel();
				}else
				if (index == 2) {
					dialog.cancel();
				}

			}
		});
	}



	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data)
	{

		// Any result other than RESULT_CANCELED counts as a capture. The image is read from
		// sdcardfile, not from the intent.
		if (requestCode == CAMERA_PHOTO_REQUEST && resultCode != Activity.RESULT_CANCELED)
		{
			try {
				photo = true;

				// imageFile does not survive recreation, so it is rebuilt from the saved path.
				if (imageFile == null) {
					if (sdcardfile != null) {
						imageFile = new File(sdcardfile);
					}
				}

				// The matrix turns the pixels to match the EXIF orientation tag. For example,
				// ROTATE_90 turns an 800 by 600 bitmap into 600 by 800, while a missing or other
				// tag leaves it unrotated.
				Matrix matrix = new Matrix();
				ExifInterface exif = new ExifInterface(sdcardfile);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				if (orientation == ExifInterface.ORIENTATION_NORMAL) {
					Log.d("ORIENTATION-->", "Normal");
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					Log.d("ORIENTATION-->", "Rotate 90");
					matrix.postRotate(90);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					Log.d("ORIENTATION-->", "Rotate 180");
					matrix.postRotate(180);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					Log.d("ORIENTATION-->", "Rotate 270");
					matrix.postRotate(270);
				}

				// Decoded through decodeSampledBitmapFromFile with 600 by 600 limits, then rotated
				// with the matrix.
				myBitMap = CommonMethods.decodeSampledBitmapFromFile(sdcardfile,600,600);
				myBitMap = Bitmap.createBitmap(myBitMap, 0, 0, myBitMap.getWidth(), myBitMap.getHeight(), matrix, false);

				// The rotated bitmap is written as a JPEG at quality 100 over the same path, so
				// the file the upload sends is already upright.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				myBitMap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
				imageFile.delete();
				imageFile = new File(sdcardfile);
				byte[] bitmapdata = bytes.toByteArray();
				FileOutputStream fos;

				fos = new FileOutputStream( imageFile);

				fos.write(bitmapdata);
				fos.close();

				if (myBitMap != null) {
					// Only the preview copy is shrunk to 250 by 250; the upload reads the file at
					// sdcardfile.
					myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);
					new UpdateGroupDoInBackround(UPDATE_GROUP_PHOTO).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		// The picked Uri becomes a file path. That file is uploaded as it is, and only the decoded
		// copy is shrunk for the preview. Any exception is printed and no upload starts.
		if (requestCode == GALLERY_PHOTO_REQUEST && resultCode != Activity.RESULT_CANCELED)
		{
			try {
				photo = true;
				Uri mImageCaptureUri = null;
				mImageCaptureUri = data.getData();
				sdcardfile = CommonMethods.getPath(mImageCaptureUri, mActivity);
				Log.d("uri",""+sdcardfile);

				myFile = new File(sdcardfile);

				// The upload starts only when the path names a regular file and a preview bitmap
				// was produced.
				if (myFile != null && myFile.isFile()) {
					myBitMap = BitmapFactory.decodeFile(myFile.getPath());

					myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);

					if (myBitMap != null)
						new UpdateGroupDoInBackround(UPDATE_GROUP_PHOTO).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Supplies the photo source rows for showDialog; each position is also its item id.
	 */
	private class DialogListAdapter extends BaseAdapter {
		// Entries shown in the photo source dialog
		private final ArrayList<String> data;

		public DialogListAdapter(ArrayList<String> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new row is inflated for every position and the recycled view is ignored. The view
		 * returned is the row's text view.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {

			LayoutInflater inflater = getActivity().getLayoutInflater();
			View listItem = inflater.inflate(R.layout.alert_list_row, parent, false);
			TextView textView = (TextView) listItem.findViewById(R.id.spinnerText);
			textView.setTypeface(helevita_regular);

			textView.setText(data.get(position));
			return textView;
		}

	}
	
	/**
	 * Pops one entry when more than one is on the back stack, so switching tabs does not keep
	 * stacking screens. It then shows GroupMurFragment with the same group, marked as coming from
	 * "GroupInfoFragment".
	 */
	@Override
	protected void showMurTab()
	{
		Bundle argument = new Bundle();
		argument.putInt("groupID", groupID);
		argument.putString("from", "GroupInfoFragment");
		argument.putBoolean("isAdmin", isAdmin);
		argument.putParcelable("groupObject", groupObject);

		FragmentManager fm = getActivity().getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 1)
		{
			fm.popBackStack();
		}

		final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		GroupMurFragment fragment = new GroupMurFragment();
		fragment.setArguments(argument);
		ft.replace(R.id.content_frame, fragment, "GroupMurFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected void showCarteTab()
	{
		Bundle argument = new Bundle();
		argument.putInt("groupID", groupID);
		argument.putString("from", "GroupInfoFragment");
		argument.putBoolean("isAdmin", isAdmin);
		argument.putParcelable("groupObject", groupObject);

		FragmentManager fm = getActivity().getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 1)
		{
			fm.popBackStack();
		}

		//Clear Map Instance
		GroupMapFragment groupMapFragment = (GroupMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
		if (groupMapFragment != null)
		{
			groupMapFragment.clearMapInstance();
		}
		final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		GroupMapFragment fragment = new GroupMapFragment();
		fragment.setArguments(argument);
		ft.replace(R.id.content_frame, fragment, "GroupMapFragment");
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Opens GroupAdminBannirManagement for the admin list or the bannir list, chosen by
	 * isShowAdmin. One back stack entry is popped only when more than three are stacked.
	 */
	private void showBannirAdminManage(boolean isShowAdmin)
	{
		Bundle argument = new Bundle();
		argument.putInt("groupID", groupID);
		argument.putBoolean("isShowAdmin", isShowAdmin);
		argument.putParcelable("groupObject", groupObject);
		argument.putBoolean("isAdmin", isAdmin);

		FragmentManager fm = getActivity().getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 3)
		{
			fm.popBackStack();
		}

		final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		GroupAdminBannirManagement fragment = new GroupAdminBannirManagement();
		fragment.setArguments(argument);
		ft.replace(R.id.content_frame, fragment, "GroupAdminBannirManagement");
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Runs one of three requests named by task. It reads the edit texts, access and sdcardfile
	 * when it runs, so the values current at that moment are sent.
	 */
	private class UpdateGroupDoInBackround extends AsyncTask<Void, Void, Void>
	{
		JSONObject jsonObj;
		int task;
		WebResponse response;
		WebResponse loginResponse;
		
		public UpdateGroupDoInBackround(int task)
		{
			this.task = task;
		}

		@Override
		protected void onPreExecute()
		{
			// Preset so that a request that throws leaves an empty response rather than null for
			// runPostExecute.
			response = new WebResponse();
			showProgressDialog(true);
		}

		protected Void doInBackground(Void... unused)
		{
			try
			{
				getWebserviceDetails();
			}
			catch (Exception e)
			{
				Logger.e(getClass().getName(), "", e);
			}
			return null;
		}

		protected void onPostExecute(Void result)
		{
			// If the fragment is no longer added, the task returns before touching views or the
			// activity.
			if (!isAdded())
				return;

			runPostExecute();
			showProgressDialog(false);
		}

		public void getWebserviceDetails()
		{
			try
			{
				String action = "";

				if (task == UPDATE_GROUP_INFO)
				{
					// PUT to groupes_url/id with the body
					// {"group":{"name","description","access"}}; access goes as a string, for
					// example "1".
					action = getString(R.string.groupes_url) + "/"+groupObject.getGroupID()+"";

					JSONObject jsonMainObj = new JSONObject();
					JSONObject jsonObj = new JSONObject();

					jsonObj.put("name", groupe_name_tv.getText().toString().trim());
					jsonObj.put("description", groupe_desc_tv.getText().toString().trim());
					jsonObj.put("access", "" + access);

					jsonMainObj.put("group", jsonObj);

					response = BaseWebService.getInstance().put(action, jsonMainObj.toString());
				}
				else if (task == UPDATE_GROUP_PHOTO)
				{
					// An empty path means no photo was chosen. No request is made and only the
					// failure text is set.
					if (!TextUtils.isEmpty(sdcardfile))
					{
						action = getString(R.string.groupes_url) + "/"+groupObject.getGroupID()+"/photos";

						LinkedHashMap<String, String> filenameMap = new LinkedHashMap<String, String>();
						// The form field group[photo] holds a time-based name and the local path
						// joined by "--". postFile receives only this map.
						filenameMap.put("group[photo]", CommonMethods.getFileNameBaseOnTime() + "--" + sdcardfile);

						response = BaseWebService.getInstance().postFile(action, filenameMap);
					}
					else
					{
						response = new WebResponse();
						response.content = getString(R.string.photo_upload_failed);
					}
				}
				else if (task == CLOSE_GROUP)
				{
					// Closing the group is a DELETE on the same URL the update uses.
					action = getString(R.string.groupes_url) + "/"+groupObject.getGroupID()+"";

					response = BaseWebService.getInstance().delete(action);
				}

				// A 200 needs nothing here because runPostExecute handles it on the UI thread.
				switch (response.code)
				{
					case 200:

						break;
					case 503:
						// Maintenance: the current activity finishes and MaintenanceActivity
						// starts as the only task through NEW_TASK with CLEAR_TASK.
						mActivity.finish();
						Intent intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
					case 401:
						// Without a saved login the session is dropped and deConnect runs on the
						// UI thread. With a saved login the app logs in again with the Facebook or
						// email details and, on success, repeats the original request.
						if (!PreferenceManager.isSaveLogin(getActivity()))
						{
							PreferenceManager.setSessionID(null, getActivity());
							getActivity().runOnUiThread(new Runnable()
							{
								public void run()
								{
									mActivity.deConnect();
								}
							});
						}
						else
						{
							String loginUrl = "";
							if (PreferenceManager.isFBLogin(mActivity))
							{

								loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);

							}
							else
							{
								loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
							}
							if (loginResponse.code == 503)
							{
								mActivity.finish();
								Intent intent2 = new Intent(mActivity, MaintenanceActivity.class);
								intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent2);
							}
							else
							if (loginResponse.code == 200)
							{
								if (!TextUtils.isEmpty(loginResponse.content))
								{
									DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
									// The repeat sends the same request with the new session and
									// overwrites response, so runPostExecute sees the retried
									// result. If the repeat also gets 401, this login path runs
									// again.
									getWebserviceDetails();
								}
							}
							else if (loginResponse.code == 401 || loginResponse.code == 403  ||  loginResponse.code == 404){
								PreferenceManager.setSessionID(null, mActivity);
								mActivity.runOnUiThread(new Runnable()
								{
									public void run()
									{
										mActivity.deConnect();
									}
								});
							}
						}
						break;
					// Other codes show a fixed failure message for the photo task and the server's
					// content for the others.
					default:
						if(task == UPDATE_GROUP_PHOTO)
							showToast(mActivity.getString(R.string.photo_upload_failed));
						else showToast(response.content);
						break;
				}
			}
			catch (Exception e)
			{
				Logger.e(getClass().getName(), "", e);
			}
		}

		/**
		 * Runs on the UI thread and acts only on a 200. Any exception is printed so the progress
		 * dialog still closes.
		 */
		public void runPostExecute()
		{
			try
			{
				if (task == UPDATE_GROUP_PHOTO)
				{
					if (response.code == 200)
					{
						PreferenceManager.setUpdateGroupInfo(true,getActivity());
						showToast(mActivity.getString(R.string.photo_upload_success));

						if (myBitMap != null)
						{
							groupImage.setImageBitmap(myBitMap);
						}

						try
						{
							// The photo URL is rebuilt from the response path with resize/ swapped
							// for thumb/. For example, "img/resize/a.jpg" becomes the base image
							// URL plus "img/thumb/a.jpg". A JSON error keeps the old URL.
							JSONObject jsonObject = new JSONObject(response.content);
							JSONObject groupJson = jsonObject.getJSONObject("group");
							JSONObject photoObject = groupJson.getJSONObject("photo");

							String path = photoObject.getString("path");

							path = path.replace("resize/","thumb/");

							groupObject.setPhoto(BaseWebService.getBaseImageUrl() + path);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					if (response.code == 200)
					{
						// Saving copies the trimmed fields and access into groupObject and flags
						// the group info as updated, while closing flags the group list instead.
						// In both cases the screen is then left with onBackPressed.
						if(task==UPDATE_GROUP_INFO){
							PreferenceManager.setUpdateGroupInfo(true,getActivity());
							groupObject.setGroupName(groupe_name_tv.getText().toString().trim());
							groupObject.setDesc(groupe_desc_tv.getText().toString().trim());
							groupObject.setAccess(access);
						}
						else PreferenceManager.setUpdateGroupes(true,getActivity());
					
						getActivity().onBackPressed();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
