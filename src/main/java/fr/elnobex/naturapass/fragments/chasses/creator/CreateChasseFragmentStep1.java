/*
 * Runs the first step of creating or editing a chasse: the user enters a name, a description,
 * start and end date-times and an optional photo. With no "chasseObject" argument, the publish
 * button checks the fields and passes them in a Bundle to CreateChasseFragmentStep1_1. With one,
 * the fields are prefilled and the button runs PutLoungeDoInBackround, which uploads the photo,
 * sends the edited lounge and refreshes local caches. The date pickers write through
 * callTimeDialog into the two date views, whose TextWatchers set the button's selected state that
 * the click handler uses as a gate. Photo choice flows from showDialog through addPhoto or
 * addFromGallery to onActivityResult, which fills sdcardfile and the photo flag that later steps
 * read.
 */
package fr.elnobex.naturapass.fragments.chasses.creator;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * loungeObject, loungeID, isUpdateChasse, mActivity and imageLoader are not declared here, so they
 * are inherited from CreateChasseBaseFragment.
 */
public class CreateChasseFragmentStep1 extends CreateChasseBaseFragment {

	private final String TAG = CreateChasseFragmentStep1.class.getName();
	private EditText chasse_name_tv, chasse_desc_tv;
	private TextView meet_date_tv, fin_date_tv, publier_tv, etape_one_tv;
	private RelativeLayout layout_publier;
	/**
	 * Epoch milliseconds of the existing meeting and end dates, set only by updateChasseInfo; in
	 * edit mode the date pickers open on them.
	 */
	private long mDateTime, mEndDateTime;
	/**
	 * Picker state, start (mS*) and end (mE*), with months zero-based as in Calendar; mEYear <= 0
	 * means the end values were never initialised.
	 */
	private int mSYear, mSMonth, mSDay, mEYear, mEMonth, mEDay, mSHour, mSMinute, mEHour, mEMinute;

	private LinearLayout imageLayout;
	private LinearLayout rl_photo;
	private RelativeLayout rl_photo_selected;
	private RoundedImageView groupImage;

	private LinearLayout date_debut_layout, date_fin_layout;

	private File imageFile;

	/**
	 * Path of the chosen photo, empty when none is chosen and null after the close button; step 2
	 * receives it as "photo" and the edit upload reads it.
	 */
	private String sdcardfile = "";
	// the camera's target file, the chosen photo only once the capture is accepted
	private String pendingCameraPath;
	private Uri mImageCaptureUri;
	/**
	 * The request codes let onActivityResult tell a camera result from a gallery result.
	 */
	private static final int CAMERA_PHOTO_REQUEST = 1889;
	private static final int GALLERY_PHOTO_REQUEST = 1890;

	private File myFile = null;
	/**
	 * Reset to 0 each time a date picker opens; onDateSet acts only while it is even and then
	 * increments it, so a repeated callback from the same dialog cannot open a second time picker.
	 */
	private int noofTime;

	private Bitmap myBitMap = null;
	/**
	 * Set true only when a camera or gallery result arrives, so an edit without a new photo never
	 * uploads one.
	 */
	boolean photo = false;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera app can cause this fragment to be destroyed; without saving the target path,
		// the accepted capture could not be found on return.
		outState.putString("cameraPath", pendingCameraPath);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restores the camera target path that onSaveInstanceState stored.
		if (savedInstanceState != null)
			pendingCameraPath = savedInstanceState.getString("cameraPath");
		View view = inflater.inflate(R.layout.create_chasse_step1_layout, container, false);
		((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(NPConstants.FROM_CHASSE);

		chasse_name_tv = (EditText) view.findViewById(R.id.lounge_name_tv);
		chasse_desc_tv = (EditText) view.findViewById(R.id.lounge_desc_tv);
		meet_date_tv = (TextView) view.findViewById(R.id.meet_date_tv);
		fin_date_tv = (TextView) view.findViewById(R.id.fin_date_tv);
		publier_tv = (TextView) view.findViewById(R.id.continue_tv);
		TextView helpTv = (TextView) view.findViewById(R.id.help_tv);
		etape_one_tv = (TextView) view.findViewById(R.id.etape_one_tv);

		layout_publier = (RelativeLayout) view.findViewById(R.id.btn_suivant);
		imageLayout = (LinearLayout) view.findViewById(R.id.insert_photo);
		rl_photo = (LinearLayout) view.findViewById(R.id.rl_photo);
		date_debut_layout = (LinearLayout) view.findViewById(R.id.date_debut_layout);
		date_fin_layout = (LinearLayout) view.findViewById(R.id.date_fin_layout);
		rl_photo_selected = (RelativeLayout) view.findViewById(R.id.rl_photo_selected);
		groupImage = (RoundedImageView) view.findViewById(R.id.group_image);
		ImageView closePhotoBtn = (ImageView) view.findViewById(R.id.btn_close_photo);

		layout_publier.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected state is the enable flag, kept current by the three TextWatchers
				// and set directly in edit mode.
				if (!layout_publier.isSelected()) {
					return;
				}

				if (chasse_name_tv.getText().toString().trim().length() == 0 || meet_date_tv.getText().toString().trim().length() == 0
						|| fin_date_tv.getText().toString().trim().length() == 0) {
                    CommonMethods.showAlert(mActivity,getString(R.string.enter_all_fields));

				} else {


                    Logger.i("", meet_date_tv.getText().toString() +
							" endDate = " + fin_date_tv.getText().toString().trim());

					// check startdate before enddate
                    long meetingDate = DateUtils.dateTimeStringToLong("dd-MM-yyyy HH:mm", meet_date_tv.getText().toString().trim());
                    long endDate = DateUtils.dateTimeStringToLong("dd-MM-yyyy HH:mm", fin_date_tv.getText().toString().trim());
                    if (endDate < meetingDate) {
                        CommonMethods.showAlert(mActivity, getString(R.string.startdate_must_before_endate));
                        return;
                    }

					// Edit mode sends the change at once; create mode moves on to the next step
					// with the entered values.
					if (isUpdateChasse) {
						new PutLoungeDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						showStep2();
					}
				}
			}
		});

		chasse_name_tv.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// The button is enabled only while name, start and end are all non-blank.
			public void afterTextChanged(Editable s) {
				if (chasse_name_tv.getText().toString().trim().length() > 0
						&& meet_date_tv.getText().toString().trim().length() > 0
						&& fin_date_tv.getText().toString().trim().length() > 0) {
					layout_publier.setSelected(true);
				} else {
					layout_publier.setSelected(false);
				}
			}
		});

		meet_date_tv.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				String meetDate = meet_date_tv.getText().toString().trim();
				if (!TextUtils.isEmpty(meetDate)) {
					// Every non-empty start value is copied into the end field, so the end
					// defaults to the start; that setText also fires the end field's watcher. An
					// empty start leaves everything unchanged.
					fin_date_tv.setText(meetDate);

					if (chasse_name_tv.getText().toString().trim().length() > 0
							&& fin_date_tv.getText().toString().trim().length() > 0) {
						layout_publier.setSelected(true);
					} else {
						layout_publier.setSelected(false);
					}
				}
			}
		});

		fin_date_tv.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (chasse_name_tv.getText().toString().trim().length() > 0
						&& meet_date_tv.getText().toString().trim().length() > 0
						&& fin_date_tv.getText().toString().trim().length() > 0) {
					layout_publier.setSelected(true);
				} else {
					layout_publier.setSelected(false);
				}
			}
		});

		date_debut_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {

				Calendar calendar = Calendar.getInstance();
				// In edit mode the picker opens on the stored meeting time, otherwise on now; the
				// mS* fields are overwritten on every open.
				if (isUpdateChasse) {
					Date date = new Date();
					date.setTime(mDateTime);
					calendar.setTime(date);
					Logger.e(TAG, "mDateTime = " + date.getTime());
				}

				mSYear = calendar.get(Calendar.YEAR);
				mSMonth = calendar.get(Calendar.MONTH);
				mSDay = calendar.get(Calendar.DAY_OF_MONTH);
				mSHour = calendar.get(Calendar.HOUR_OF_DAY);
				mSMinute = calendar.get(Calendar.MINUTE);

				noofTime = 0;
				// call date picker
				final DatePickerDialog dialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						if (noofTime % 2 == 0) {
							// Choosing a start date also moves the end date fields to the same
							// day, so the end picker later opens there.
							mSYear = mEYear = year;
							mSMonth = mEMonth = monthOfYear;
							mSDay = mEDay = dayOfMonth;
							callTimeDialog(year, monthOfYear, dayOfMonth, true);
							noofTime++;
						}
					}
				}, mSYear, mSMonth, mSDay);
				// A minimum one second before now keeps today selectable while blocking past days.
				dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

				dialog.show();

			}
		});

		date_fin_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				noofTime = 0;
				Calendar calendar = Calendar.getInstance();
				if (isUpdateChasse) {
					Date date = new Date();
					date.setTime(mEndDateTime);
					calendar.setTime(date);
					Logger.e(TAG, "mEndDateTime = " + date.getTime());
				}

				// End defaults are taken only once; later opens reuse the last end date or the
				// date copied from a start choice.
				if (mEYear <= 0) {
					mEYear = calendar.get(Calendar.YEAR);
					mEMonth = calendar.get(Calendar.MONTH);
					mEDay = calendar.get(Calendar.DAY_OF_MONTH);
					mEHour = calendar.get(Calendar.HOUR_OF_DAY);
					mEMinute = calendar.get(Calendar.MINUTE);
				}

				// call date picker
				final DatePickerDialog dialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						if (noofTime % 2 == 0) {
							callTimeDialog(year, monthOfYear, dayOfMonth, false);
							noofTime++;
						}

					}
				}, mEYear, mEMonth, mEDay);
				// The end picker cannot go before the chosen start; if computing that minimum
				// throws, the dialog opens with no minimum.
				try {
					dialog.getDatePicker().setMinDate(
							DateUtils.getLocalTimeMillis(mSDay, mSMonth, mSYear, mSHour, mSMinute, false) - 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				dialog.show();
			}
		});

		// Create mode is the default until a non-null "chasseObject" argument switches to edit
		// mode.
		isUpdateChasse = false;
		Bundle bundle = getArguments();
		if (bundle != null) {
			loungeObject = bundle.getParcelable("chasseObject");
			// loungeID stays 0 in create mode; PutLoungeDoInBackround and handleHeaderBotton both
			// test loungeID > 0.
			loungeID = 0;

			if (loungeObject != null) {
				isUpdateChasse = true;
				// In edit mode the fields are prefilled, so the button starts enabled and shows
				// the validate label.
				layout_publier.setSelected(true);
				publier_tv.setText(R.string.valider);
				loungeID = loungeObject.getLoungeId();

				updateChasseInfo();
			}
		}

		imageLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog();

			}
		});

		closePhotoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the photo shows the placeholder again and drops both the bitmap and the
				// path, so no photo is sent to step 2 or uploaded.
				rl_photo.setVisibility(View.VISIBLE);
				rl_photo_selected.setVisibility(View.GONE);
				myBitMap = null;
				sdcardfile = null;
			}
		});
		handleHeaderBotton(view, loungeID > 0 ? true : false);
		setupViews(view, true);
		helpTv.setTypeface(helevita_bold);
		etape_one_tv.setTypeface(helevita_bold);
		publier_tv.setTypeface(helevita_bold);
		return view;
	}

	public void showDialog() {
		final Dialog dialog = new Dialog(mActivity);
		dialog.getWindow();
		// Android requires requestWindowFeature before setContentView, so this order must stay.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog);
		dialog.setCancelable(true);
		ListView listView = (ListView) dialog.findViewById(R.id.listview);

		// Row positions drive onItemClick: 0 opens the camera, 1 the gallery, 2 only closes the
		// dialog.
		String[] dropDown = getResources().getStringArray(R.array.alert_post_photo_dropdown);

		DialogListAdapter dialogAdapter = new DialogListAdapter(new ArrayList<String>(Arrays.asList(dropDown)));

		listView.setAdapter(dialogAdapter);
		dialog.show();
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {

				if (position == 0) {
					addPhoto();
					dialog.cancel();
				} else if (position == 1) {
					addFromGallery("image/*", GALLERY_PHOTO_REQUEST);
					dialog.cancel();
				} else if (position == 2) {
					dialog.cancel();
				}

			}
		});
	}

	@Override
	public void addFromGallery(String format, int galleryRequest) {
		// If either storage permission is missing, permission is requested with code 1006 and the
		// picker is not launched in this call.
		super.addFromGallery(format, galleryRequest);
		if (checkPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
				&& checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType(format);
			startActivityForResult(photoPickerIntent, galleryRequest);
		} else {
			ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1006);
		}
	}

	@Override
	public void addPhoto() {
		super.addPhoto();
		if (checkPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
				&& checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// The output file and its path are fixed before launch, because the camera writes the
			// photo there rather than returning it.
			imageFile = CommonMethods.getOutputMediaFile();
			pendingCameraPath = imageFile.getAbsolutePath();
			mImageCaptureUri = CommonMethods.getUriFromFile(mActivity, imageFile);
			try {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
				startActivityForResult(intent, CAMERA_PHOTO_REQUEST);
			} catch (SecurityException e) {
				ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, 1002);
			}
		} else {
			ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Camera result: the saved file is read, turned upright, downsampled, written back and
		// shown.
		if (requestCode == CAMERA_PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
			try {
				photo = true;
				// The pending path becomes the chosen photo only here, once the capture was
				// accepted.
				sdcardfile = pendingCameraPath;
				// imageFile is null after the fragment was recreated, so it is rebuilt from the
				// restored path.
				if (imageFile == null && sdcardfile != null) {
					imageFile = new File(sdcardfile);
				}
				Matrix matrix = new Matrix();

				ExifInterface exif = new ExifInterface(sdcardfile);
				// EXIF orientation codes 6, 3 and 8 mean rotations of 90, 180 and 270 degrees; a
				// missing tag reads as -1 and, like 1, leaves the image unrotated.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				if (orientation == 1) {
					Logger.d("ORIENTATION-->", "Normal");
				} else if (orientation == 6) {
					Logger.d("ORIENTATION-->", "Rotate 90");
					matrix.postRotate(90);
				} else if (orientation == 3) {
					Logger.d("ORIENTATION-->", "Rotate 180");
					matrix.postRotate(180);
				} else if (orientation == 8) {
					Logger.d("ORIENTATION-->", "Rotate 270");
					matrix.postRotate(270);
				}

				// The file is decoded at a reduced size around 600x600 before rotation, which
				// limits memory use.
				myBitMap = CommonMethods.decodeSampledBitmapFromFile(sdcardfile, 600, 600);
				myBitMap = Bitmap.createBitmap(myBitMap, 0, 0, myBitMap.getWidth(), myBitMap.getHeight(), matrix, false);
				ByteArrayOutputStream blob = new ByteArrayOutputStream();

				// The upright JPEG overwrites the camera file at the same path, so the later
				// upload sends the rotated, downsampled image.
				myBitMap.compress(Bitmap.CompressFormat.JPEG, 100, /* ignored for PNG */
						blob);
				imageFile.delete();
				imageFile = new File(sdcardfile);
				byte[] bitmapdata = blob.toByteArray();
				// write the bytes in file
				FileOutputStream fos = new FileOutputStream(imageFile);
				fos.write(bitmapdata);
				fos.close();

				if (myBitMap != null) {
					// Only a 250x250 copy is kept for the preview.
					myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);
					groupImage.setImageBitmap(myBitMap);
					rl_photo_selected.setVisibility(View.VISIBLE);
					rl_photo.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				// Any failure is logged and the placeholder stays visible, although sdcardfile and
				// photo may already be set.
				Logger.e(TAG, "", e);
			}

		} else if (requestCode == GALLERY_PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
			try {
				photo = true;
				// Gallery result: the URI is resolved to a file path, which is kept in sdcardfile
				// even when it is not a regular file; only a regular file is decoded and
				// previewed.
				Uri selectedImageUri = data.getData();

				// MEDIA GALLERY
				sdcardfile = CommonMethods.getPath(selectedImageUri, mActivity);
				Logger.d("uri", sdcardfile + "");

				myFile = new File(sdcardfile);
				if (myFile != null && myFile.isFile()) {
					myBitMap = BitmapFactory.decodeFile(myFile.getPath());
					myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);
					if (myBitMap != null) {
						groupImage.setImageBitmap(myBitMap);
						rl_photo_selected.setVisibility(View.VISIBLE);
						rl_photo.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}
	}

	private void showStep2() {
		// Hands the entered values to step 2; the dates are converted with
		// DateUtils.convertLocalToFranceTime, and a null "chasseObject" tells the next step this
		// is a new chasse.
		Bundle bundle = new Bundle();
		bundle.putString("name", chasse_name_tv.getText().toString().trim());
		bundle.putString("description", chasse_desc_tv.getText().toString().trim());
		bundle.putString("photo", sdcardfile);
		String meetDate = DateUtils.convertLocalToFranceTime(meet_date_tv.getText().toString().trim());
		String endDate = DateUtils.convertLocalToFranceTime(fin_date_tv.getText().toString().trim());
		bundle.putString("meetingDate", meetDate);
		bundle.putString("endDate", endDate);
		bundle.putParcelable("chasseObject", null);
		bundle.putString("from", "CreateChasseFragmentStep1");

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		Fragment fragment = new CreateChasseFragmentStep1_1();
		fragment.setArguments(bundle);
		ft.replace(R.id.content_frame, fragment,
				"CreateChasseFragmentStep1_1");
		// Added to the back stack so Back returns to this step with its fields.
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Writes the chosen date into the start or end field, then shows a time
	 * picker to complete it.
	 *
	 * @param year
	 * @param monthOfYear
	 * @param dayOfMonth
	 * @param isDebut true for the start date, false for the end date
	 */
	public void callTimeDialog(final int year, final int monthOfYear, final int dayOfMonth, final boolean isDebut) {

		// The date is first written unpadded, with no time, as in 5-3 and the year; if the time
		// dialog is dismissed the field keeps that text.
		int h = 0, m = 0;
		if (isDebut) {
			meet_date_tv.setText("" + dayOfMonth + "-" + (monthOfYear + 1) + "-" + (year));
			h = mSHour;
			m = mSMinute;
		} else {
			fin_date_tv.setText("" + dayOfMonth + "-" + (monthOfYear + 1) + "-" + (year));
			h = mEHour;
			m = mEMinute;
		}

		TimePickerDialog dialog = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker timePicker, int hour, int minute) {
				if (isDebut) {
					// A start time is copied to the end as well, matching the date copy in the
					// start picker.
					mSHour = mEHour = hour;
					mSMinute = mEMinute = minute;
				} else {
					mEHour = hour;
					mEMinute = minute;
				}

				// monthOfYear is zero-based, so 1 is added before display.
				int tempMonth = monthOfYear + 1;
				String month = tempMonth + "";
				String day = dayOfMonth + "";
				String hourTemp = hour + "";
				String minuteTemp = minute + "";

				// Each part is zero-padded to two digits to fit the "dd-MM-yyyy HH:mm" pattern the
				// publish check parses; day 5, month index 2, hour 7 and minute 3 become 05-03,
				// then the year, then 07:03.
				if (tempMonth < 10) {
					month = "0" + tempMonth;
				}
				if (dayOfMonth < 10) {
					day = "0" + dayOfMonth;
				}
				if (hour < 10) {
					hourTemp = "0" + hour;
				}
				if (minute < 10) {
					minuteTemp = "0" + minute;
				}

				if (isDebut) {

					meet_date_tv.setText(day + "-" + month + "-" + year + " " + hourTemp + ":" + minuteTemp);
				} else {

					fin_date_tv.setText(day + "-" + month + "-" + year + " " + hourTemp + ":" + minuteTemp);
				}
			}
		}, h, m, true);

		dialog.show();
	}

	/**
	 * Backs the photo source dialog with one row per string.
	 */
	private class DialogListAdapter extends BaseAdapter {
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

		@Override
		public View getView(int position, View convertview, ViewGroup parent) {
			// A new row is inflated on every call; convertview is not reused.
			View v = mActivity.getLayoutInflater().inflate(R.layout.alert_list_row, parent, false);
			TextView txt = (TextView) v.findViewById(R.id.spinnerText);
			txt.setTypeface(helevita_regular);
			txt.setText(data.get(position));
			return txt;
		}

	}

	/**
	 * Fills the form from loungeObject in edit mode and loads its photo.
	 */
	private void updateChasseInfo() {
		chasse_name_tv.setText(loungeObject.getLoungeName());
		chasse_desc_tv.setText(loungeObject.getDescription());

		try {
			String meetingDate = loungeObject.getMeetingDate();
			String endDate = loungeObject.getEndDate();
			// Dates are read only when the meeting date is present and not the text "null"; the
			// end date is parsed in the same block, and any parse failure is logged, leaving both
			// fields as they were.
			if (meetingDate != null && meetingDate.length() != 0 && !meetingDate.equals("null")) {
				
				Date date = DateUtils.sdf_input.parse(meetingDate);
				mDateTime = date.getTime();
				meetingDate = DateUtils.sdf_output.format(date);
				
				date = DateUtils.sdf_input.parse(endDate);
				mEndDateTime = date.getTime();
				endDate = DateUtils.sdf_output.format(date);
				
				// convert to display format
				String[] mTemp = meetingDate.split(" ");
				String[] endTemp = endDate.split(" ");
				meetingDate = mTemp.length == 4 ? (mTemp[0] + " " + mTemp[1] + " " + mTemp[2] + " " +
				        getString(R.string.to) + " "
						+ mTemp[3].replace(":", getString(R.string.h))) : meetingDate;

				endDate = endTemp.length == 4 ? (endTemp[0] + " " + endTemp[1] + " " + endTemp[2] + " " +
                        getString(R.string.to) + " "
						+ endTemp[3].replace(":", getString(R.string.h))) : endDate;

				Logger.e(TAG, "mDateTime = " + mDateTime + " mEndDateTime = " + mEndDateTime);
				meet_date_tv.setText(meetingDate);
				fin_date_tv.setText(endDate);
			}

		} catch (Exception e) {
			Logger.e(TAG, "Exception", e);
		}

		// The selected-photo view replaces the placeholder only when the image actually loads; a
		// failed load keeps the placeholder.
		if (loungeObject.getPhoto() != null && loungeObject.getPhoto().length() > 0) {

			// empty_photo is shown while loading, for an empty URI and on failure; images are
			// subsampled, cached on disk and in memory, EXIF-rotated and decoded as RGB_565.
			DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_photo)
					.showImageForEmptyUri(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true).considerExifParams(true).cacheInMemory(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();

			imageLoader.displayImage(loungeObject.getPhoto(), groupImage, displayImageOptions, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					rl_photo_selected.setVisibility(View.VISIBLE);
					rl_photo.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}
	}

	/**
	 * Sends the edit: onPreExecute shows progress on the UI thread, doInBackground runs
	 * getWebserviceDetails, and onPostExecute acts only if the fragment is still added.
	 */
	private class PutLoungeDoInBackround extends AsyncTask<Void, String, Void> {
		WebResponse response, loginResponse;
		JSONObject jsonObj, jsonObj1;

		public PutLoungeDoInBackround() {
		}

		@Override
		protected void onPreExecute() {
			// A new WebResponse means that, when loungeID is not positive, the code checks below
			// see this default instead of a server reply.
			response = new WebResponse();
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... data) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			if (values != null && values.length > 0) {
				showToast(values[0]);
			}
		}

		public void getWebserviceDetails() {
			try {
				if (loungeID > 0) {
					isUpdateChasse = true;
					// upload photo
					if (!TextUtils.isEmpty(sdcardfile) && photo) {
						String getUrl = getString(R.string.lounges_url) + "/" + loungeID + "/photos";
						LinkedHashMap<String, String> tempHash = new LinkedHashMap<String, String>();
						// The value joins a time-based name, "--" and the local path;
						// BaseWebService.postFile reads that form.
						tempHash.put("lounge[photo]", CommonMethods.getFileNameBaseOnTime() + "--" + sdcardfile);
						response = BaseWebService.getInstance().postFile(getUrl, tempHash);

						if (response.code != HttpURLConnection.HTTP_OK) {
							response.content = getString(R.string.photo_upload_failed);
							publishProgress(response.content);
						}
					}

					// update Chasse detail
					String getUrl = getString(R.string.lounges_url) + "/" + loungeID;
					// Builds {"lounge": {...}}: name, description and dates from the form, and
					// every other field copied from loungeObject so the update keeps them.
					JSONObject topobj = new JSONObject();
					JSONObject jobj = new JSONObject();
					JSONObject meetingAddressobj = new JSONObject();

					String aEncodedName = chasse_name_tv.getText().toString().trim();
					jobj.put("name", aEncodedName);
					jobj.put("description", chasse_desc_tv.getText().toString().trim());
					jobj.put("geolocation", "1");
					jobj.put("access", loungeObject.getAccess() + "");
					// Dates are converted the same way as in showStep2.
					String meetingDate = DateUtils.convertLocalToFranceTime(meet_date_tv.getText().toString().trim());
					String endDate = DateUtils.convertLocalToFranceTime(fin_date_tv.getText().toString().trim());
					jobj.put("meetingDate", meetingDate);
					jobj.put("endDate", endDate);
					String aEncodedAddress = loungeObject.getMeetingAddress();
					meetingAddressobj.put("address", aEncodedAddress);
					meetingAddressobj.put("latitude", loungeObject.getMeetingLat());
					meetingAddressobj.put("longitude", loungeObject.getMeetingLon());
					jobj.put("meetingAddress", meetingAddressobj);
					jobj.put("allow_add", loungeObject.getAllowAdd() + "");
					jobj.put("allow_show", loungeObject.getAllowshow() + "");
					jobj.put("allow_add_chat", loungeObject.getAllowAddChat() + "");
					jobj.put("allow_show_chat", loungeObject.getAllowshowChat() + "");
					topobj.put("lounge", jobj);

					response = BaseWebService.getInstance().put(getUrl, topobj.toString());
				}
				// Reply handling: 200 updates local state, 503 opens maintenance, 401 logs in
				// again; other codes are left for runPostExecute.
				if (response.code == HttpURLConnection.HTTP_OK) {

					jsonObj = new JSONObject(response.content);
					CommonCacheDB commonCacheDB = CommonCacheDB.getInstance();
					if (isUpdateChasse && jsonObj.has("lounge")) {
						MesLounges mesLounges = DataParseUtils.parseLounges(jsonObj.getJSONObject("lounge"));
						// The reply is copied into the existing loungeObject, so anything still
						// holding that object sees the new values.
						loungeObject.copy(mesLounges);
						// An end time already in the past sets the hunt-updated flag and removes
						// the lounge from the cache file by id; otherwise only the lounge-updated
						// flag is set. Cache file errors are ignored.
						if (DateUtils.dateTimeStringToLong("dd-MM-yyyy HH:mm", fin_date_tv.getText().toString().trim()) < System
								.currentTimeMillis()) {
							PreferenceManager.setHuntUpdatedTime(true, mActivity);

							// remove the expired hunt from the cache file
							try {
								String jsonfileData = loadJsonFile("mes_chasse_cache_file.json");
								if (!TextUtils.isEmpty(jsonfileData)) {
									JSONObject jsonobj = new JSONObject(jsonfileData);
									if (jsonobj.has("lounges")) {
										JSONArray loungeArray = jsonobj.getJSONArray("lounges");
										int len = loungeArray.length();
										if (len > 0) {
											JSONArray jArray = new JSONArray();

											for (int i = 0; i < len; i++) {
												JSONObject jsonObject = loungeArray.getJSONObject(i);
												// Ids are compared as strings, ignoring case,
												// against the lounge id from the reply.
												if (!jsonObject.getString("id").equalsIgnoreCase(mesLounges.getLoungeId() + "")) {
													jArray.put(jsonObject);
												}
											}

											// The cache file is rewritten only when the "lounges"
											// array had entries.
											jsonobj.put("lounges", jArray);
											writeJsonfile("mes_chasse_cache_file.json", jsonobj.toString());
										}
									}
								}

							} catch (Exception e) {
							}
						} else {
							PreferenceManager.setLoungeUpdated(true, mActivity);
						}
					}

					// Both "sqlite" and "sqlite_agenda" arrays go to updateAllHunt when non-empty.
					if (jsonObj.has("sqlite") && jsonObj.has("sqlite")) {
						JSONArray jsonArray = jsonObj.getJSONArray("sqlite");
						if (jsonArray != null && jsonArray.length() > 0) {
							commonCacheDB.updateAllHunt(jsonArray);
						}
					}
					if (jsonObj.has("sqlite_agenda") && jsonObj.has("sqlite_agenda")) {
						JSONArray jsonArray = jsonObj.getJSONArray("sqlite_agenda");
						if (jsonArray != null && jsonArray.length() > 0) {
							commonCacheDB.updateAllHunt(jsonArray);
						}
					}
				} else if (response.code == HttpURLConnection.HTTP_UNAVAILABLE) {
					// The current activity finishes and MaintenanceActivity starts with clear-task
					// flags, so it becomes the only activity in its task.
					mActivity.finish();
					Intent intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				} else if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
					// Without saved login the session is cleared and deConnect runs on the UI
					// thread, since this code runs in the background.
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
					} else {
						// With saved login, a new session is requested through Facebook or email
						// login, whichever was used; only the email is URL-encoded.
						String getUrl = "";
						if (PreferenceManager.isFBLogin(mActivity)) {
							getUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
									+ PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(getUrl);
						} else {
							getUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
									+ PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android)
									+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(getUrl);
						}

						if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
							mActivity.finish();
							Intent intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else if (loginResponse.code == HttpURLConnection.HTTP_OK) {
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
								// After a successful login the whole update, photo upload
								// included, runs again on this thread, and its response is what
								// onPostExecute sees.
								getWebserviceDetails();
							}
						} else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED
								|| loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN
								|| loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
							// 401, 403 or 404 on login clears the session and disconnects; other
							// login codes leave things as they are.
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mActivity.deConnect();
								}
							});

						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * 200 leaves the screen through onBackPress; 400 shows the server's content as a toast;
		 * other codes show nothing here.
		 */
		public void runPostExecute() {
			try {
				if (response.code == HttpURLConnection.HTTP_OK) {
					onBackPress();
				} else if (response.code == HttpURLConnection.HTTP_BAD_REQUEST) {
					showToast(response.content);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPress() {
		((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
		super.onBackPress();
	}

}
