/*
 * Runs the first step of creating or editing a group: it collects a name, a description and an
 * optional photo, then either hands them to the next step fragment or sends them to the server as
 * an update. A photo comes from the camera or the gallery through showDialog, addPhoto or
 * addFromGallery, and onActivityResult; the result stores the file path in sdcardfile and swaps in
 * a preview. The camera's target path is kept in saved state so a recreated fragment can still
 * find the capture. In edit mode, showStep2 starts UpdateLoungeDoInBackround, which uploads the
 * photo, sends the new fields, handles an expired session or maintenance, and goes back on
 * success.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The screen is in edit mode when the arguments carry a "groupObject" parcelable and in create
 * mode otherwise; groupObject, groupID, isUpdateGroup, mActivity and the fonts are fields
 * inherited from CreateGroupBaseFragment.
 */
public class CreateGroupFragmentStep1 extends CreateGroupBaseFragment {
    private final String TAG = CreateGroupFragmentStep1.class.getName();
    private EditText groupe_name_tv, groupe_desc_tv;
    private TextView etape_one_tv, continue_tv;
    private LinearLayout imageLayout, rl_photo;
    private RelativeLayout rl_photo_selected, layout_publier;
    private RoundedImageView groupImage;
    /**
     * Content Uri that wraps imageFile and is given to the camera app as EXTRA_OUTPUT, so the
     * full-size capture is written into that file.
     */
    private Uri mImageCaptureUri;
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    private static final int CAMERA_PHOTO_REQUEST = 1889, GALLERY_PHOTO_REQUEST = 1890;
    /**
     * File the camera writes into; after a recreation it is null and is rebuilt from
     * pendingCameraPath.
     */
    private File imageFile;
    /**
     * Local path of the chosen photo, read by showStep2 and by the update task; it stays "" until
     * a photo is picked and becomes null when the preview is closed, and in both cases the upload
     * is skipped.
     */
    private String sdcardfile = "";
    // the camera's target file, the chosen photo only once the capture is accepted
    private String pendingCameraPath;
    private File myFile = null;
    private Bitmap myBitMap = null;
    boolean photo = false;
    /**
     * Set from the "From_DB" argument; it only changes where onBackPress leads.
     */
    boolean fromDB = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraPath", pendingCameraPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The path is restored here, before any result is delivered, so the camera branch of
        // onActivityResult can rebuild imageFile.
        if (savedInstanceState != null)
            pendingCameraPath = savedInstanceState.getString("cameraPath");
        View rootView = inflater.inflate(R.layout.create_group_step1_layout, container, false);
        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(NPConstants.FROM_GROUP);
        groupe_name_tv = (EditText) rootView.findViewById(R.id.lounge_name_tv);
        groupe_desc_tv = (EditText) rootView.findViewById(R.id.lounge_desc_tv);
        continue_tv = (TextView) rootView.findViewById(R.id.continue_tv);
        TextView help_tv = (TextView) rootView.findViewById(R.id.help_tv);
        etape_one_tv = (TextView) rootView.findViewById(R.id.etape_one_tv);
        layout_publier = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        imageLayout = (LinearLayout) rootView.findViewById(R.id.insert_photo);
        rl_photo = (LinearLayout) rootView.findViewById(R.id.rl_photo);
        rl_photo_selected = (RelativeLayout) rootView.findViewById(R.id.rl_photo_selected);
        groupImage = (RoundedImageView) rootView.findViewById(R.id.group_image);
        ImageView btn_photo = (ImageView) rootView.findViewById(R.id.btn_close_photo);
        LinearLayout help_info_layout = (LinearLayout) rootView.findViewById(R.id.help_info_layout);

        // A passed group object switches the button label to the uppercase "valider" text and
        // fills groupID for the edit request.
        if (getArguments() != null) {
            groupObject = getArguments().getParcelable("groupObject");
            if (groupObject != null) {
                groupID = groupObject.getGroupID();
                continue_tv.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
            }
            fromDB = getArguments().getBoolean("From_DB", false);
        }

        help_info_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonMethods.showAlertMessage(mActivity, R.string.info_group_plus, R.string.group_help_content, false);
            }
        });

        // Moving on requires a network connection and text in both fields; otherwise an alert is
        // shown and nothing changes.
        layout_publier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (InternetConnection.isConnected(mActivity)) {
                    if (groupe_name_tv.getText().toString().length() != 0 && groupe_desc_tv.getText().toString().length() != 0) {
                        showStep2();
                    } else {
                        CommonMethods.showAlert(mActivity, getString(R.string.enter_all_fields));
                    }
                } else {
                    CommonMethods.showAlertNoNetwork(mActivity, false);
                }
            }
        });

        // This watcher and the one on the description apply the same rule, so the button's
        // selected state always reflects whether both fields hold text, whichever field was edited
        // last.
        groupe_name_tv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (groupe_name_tv.getText().toString().length() > 0 && groupe_desc_tv.getText().toString().length() > 0) {
                    layout_publier.setSelected(true);
                } else {
                    layout_publier.setSelected(false);
                }
            }
        });
        groupe_desc_tv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (groupe_name_tv.getText().toString().length() > 0 && groupe_desc_tv.getText().toString().length() > 0) {
                    layout_publier.setSelected(true);
                } else {
                    layout_publier.setSelected(false);
                }
            }
        });

        imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });

        // Closing the preview clears the bitmap and sdcardfile, so showStep2 passes a null "photo"
        // and the update task skips the upload.
        btn_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_photo.setVisibility(View.VISIBLE);
                rl_photo_selected.setVisibility(View.GONE);
                myBitMap = null;
                sdcardfile = null;
            }
        });

        // Edit mode copies the existing name, description and photo into the views before the
        // header is set up.
        if (groupObject != null) {
            isUpdateGroup = true;
            updateGroupInfo();
        }

        // The header is told whether a group already exists (groupID > 0) and whether the screen
        // was opened with From_DB.
        handleHeaderBotton(rootView, groupID > 0 ? true : false, fromDB);
        setupViews(rootView, true);
        help_tv.setTypeface(helevita_bold);
        etape_one_tv.setTypeface(helevita_bold);

        return rootView;
    }

    /**
     * Builds a title-less, cancelable list dialog from the alert_post_photo_dropdown array; the
     * click handler relies on the array's order: index 0 takes a photo, 1 opens the gallery, 2
     * only closes the dialog.
     */
    public void showDialog() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCancelable(true);
        ListView listview = (ListView) dialog.findViewById(R.id.listview);
        String[] LIST_MENU = getResources().getStringArray(R.array.alert_post_photo_dropdown);
        DialogListAdapter adapter = new DialogListAdapter(new ArrayList<String>(Arrays.asList(LIST_MENU)));
        listview.setAdapter(adapter);
        dialog.show();

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    addPhoto();
                    dialog.cancel();
                } else if (i == 1) {
                    addFromGallery("image/*", GALLERY_PHOTO_REQUEST);
                    dialog.cancel();
                } else if (i == 2) {
                    dialog.cancel();
                }
            }
        });
    }

    @Override
    public void addFromGallery(String imageType, int request) {
        super.addFromGallery(imageType, request);
        if (checkPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) && checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            startActivityForResult(i, GALLERY_PHOTO_REQUEST);
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1006);
        }
    }

    @Override
    public void addPhoto() {
        super.addPhoto();
        if (checkPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) && checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            imageFile = CommonMethods.getOutputMediaFile();
            pendingCameraPath = imageFile.getAbsolutePath();
            mImageCaptureUri = CommonMethods.getUriFromFile(mActivity, imageFile);
            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                startActivityForResult(intent, CAMERA_PHOTO_REQUEST);
            } catch (SecurityException e) {
                ActivityCompat.requestPermissions(mActivity, new String[]{android.Manifest.permission.CAMERA}, 1002);
            }
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1002);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                photo = true;
                sdcardfile = pendingCameraPath;
                // imageFile is null when the fragment was recreated during the capture, so it is
                // rebuilt from the restored path.
                if (imageFile == null)
                    if (sdcardfile != null)
                        imageFile = new File(sdcardfile);
                // Rotate the captured photo according to its EXIF orientation
                Matrix matrix = new Matrix();
                // -1 is the default when the tag is missing; it matches no branch, so the matrix
                // stays the identity and the image is kept as decoded.
                int orientation = new ExifInterface(sdcardfile).getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                    Logger.d("ORIENTATION-->", "Normal");
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    Logger.d("ORIENTATION-->", "Rotate 90");
                    matrix.postRotate(90);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    Logger.d("ORIENTATION-->", "Rotate 180");
                    matrix.postRotate(180);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    Logger.d("ORIENTATION-->", "Rotate 270");
                    matrix.postRotate(270);
                }
                // The capture is decoded at reduced size with 600 as the bound for both sides. It
                // is then redrawn through the matrix; with ORIENTATION_ROTATE_90, a decoded
                // 600x450 bitmap comes out 450x600.
                myBitMap = CommonMethods.decodeSampledBitmapFromFile(sdcardfile, 600, 600);
                myBitMap = Bitmap.createBitmap(myBitMap, 0, 0, myBitMap.getWidth(), myBitMap.getHeight(), matrix, false);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The rotated pixels are encoded as JPEG at quality 100 and written over the
                // original capture at the same path. The file later uploaded from sdcardfile is
                // therefore smaller and already upright.
                myBitMap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                imageFile.delete();
                imageFile = new File(sdcardfile);
                byte[] byteArray = stream.toByteArray();
                FileOutputStream outStream = new FileOutputStream(imageFile);
                outStream.write(byteArray);
                outStream.close();
                if (myBitMap != null) {
                    // The preview uses a 250x250 copy, so the bitmap kept in myBitMap is not the
                    // one written to disk.
                    myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);
                    groupImage.setImageBitmap(myBitMap);
                    rl_photo_selected.setVisibility(View.VISIBLE);
                    rl_photo.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        } else if (requestCode == GALLERY_PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                photo = true;
                // The gallery Uri is resolved to a file path through CommonMethods.getPath; unlike
                // the camera branch, the picked file is used as it is, with no rotation or
                // rewrite.
                Uri selectedImageUri = data.getData();
                String tempPath = CommonMethods.getPath(selectedImageUri, mActivity);
                sdcardfile = tempPath;
                Logger.d("uri", "" + tempPath);
                myFile = new File(tempPath);
                if (myFile != null) {
                    if (myFile.isFile()) {
                        // The full file is decoded and then resized to 250x250 for the preview;
                        // the preview is shown only if both steps yield a bitmap.
                        myBitMap = BitmapFactory.decodeFile(myFile.getPath());
                        myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);
                        if (myBitMap != null) {
                            groupImage.setImageBitmap(myBitMap);
                            rl_photo_selected.setVisibility(View.VISIBLE);
                            rl_photo.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    /**
     * The bundle carries the trimmed name and description, the photo path (null, "" or a file
     * path) and the caller's tag.
     */
    private void showStep2() {
        Bundle bundle = new Bundle();
        Fragment fragment;

        bundle.putString("name", groupe_name_tv.getText().toString().trim());
        bundle.putString("description", groupe_desc_tv.getText().toString().trim());
        bundle.putString("photo", sdcardfile);
        bundle.putString("from", "CreateGroupFragmentStep1");

        // Create mode replaces content_frame with the option step and adds the change to the back
        // stack, so Back returns here with the fields kept. Edit mode sends the update right away.
        if (groupObject == null) {
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            fragment = new CreateGroupOptionPostFragment();
            fragment.setArguments(bundle);
            ft.replace(R.id.content_frame, fragment, "CreateGroupOptionPostFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            // executeOnExecutor with THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks
            // instead of queueing behind them on the default serial executor.
            new UpdateLoungeDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Sends a group update off the UI thread. onPreExecute shows progress, doInBackground does
     * every network call, onProgressUpdate shows toasts, and onPostExecute decides from the shared
     * response field whether to leave the screen.
     */
    private class UpdateLoungeDoInBackround extends AsyncTask<Void, String, Void> {
        JSONObject jsonObj;
        WebResponse response, loginResponse;

        public UpdateLoungeDoInBackround() {
        }

        @Override
        protected void onPreExecute() {
            // A fresh response object here means runPostExecute never reads null, even if
            // doInBackground throws before any request completes.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Toasts must be shown on the UI thread, so the background code reports a failed photo
            // upload through publishProgress.
            super.onProgressUpdate(values);
            if (values != null && values.length > 0)
                showToast(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // After the fragment is detached, nothing is shown or navigated; the progress dialog
            // is not touched.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        /**
         * Uploads the photo first, then sends the name, description and unchanged access as
         * {"group":{...}} with PUT to groupes_url/groupID. The PUT reply overwrites the upload
         * reply, so a failed upload only toasts and success is judged on the update alone.
         */
        public void getWebserviceDetails() {
            try {
                if (!TextUtils.isEmpty(sdcardfile)) {
                    String url = getString(R.string.groupes_url) + "/" + groupID + "/photos";
                    LinkedHashMap<String, String> imageMap = new LinkedHashMap<>();
                    // The form value joins a time-based name and the local path with "--", in the
                    // form given to BaseWebService.postFile under the key group[photo].
                    imageMap.put("group[photo]", CommonMethods.getFileNameBaseOnTime() + "--" + sdcardfile);

                    response = BaseWebService.getInstance().postFile(url, imageMap);
                    if (response.code != 200)
                        publishProgress(getString(R.string.photo_upload_failed));
                }


                String url = getString(R.string.groupes_url) + "/" + groupID;
                JSONObject groupObj = new JSONObject();
                JSONObject userObj = new JSONObject();
                userObj.put("name", groupe_name_tv.getText().toString().trim());
                userObj.put("description", groupe_desc_tv.getText().toString().trim());
                userObj.put("access", groupObject.getAccess());
                groupObj.put("group", userObj);
                response = BaseWebService.getInstance().put(url, groupObj.toString());

                // On 200 a preference flag is set and groupObject takes the typed name and
                // description, plus the photo URL from the parsed "group" reply. A non-empty
                // "sqlite" array is passed to the group cache.
                if (response.code == 200) {
                    jsonObj = new JSONObject(response.content);
                    if (jsonObj.has("group")) {
                        PreferenceManager.setUpdateGroupInfo(true, mActivity);
                        MesGroupItem groupItem = DataParseUtils.parseGroupItem(jsonObj.getJSONObject("group"));
                        groupObject.setGroupName(groupe_name_tv.getText().toString().trim());
                        groupObject.setDesc(groupe_desc_tv.getText().toString().trim());
                        groupObject.setPhoto(groupItem.getPhoto());
                    }

                    if (jsonObj.has("sqlite")) {
                        JSONArray jsonCache = jsonObj.getJSONArray("sqlite");
                        if (jsonCache != null && jsonCache.length() > 0) {
                            CommonCacheDB.getInstance().updateAllGroup(jsonCache);
                        }
                    }

                } else if (response.code == 401) {
                    // Without a saved login, a 401 clears the session and disconnects. deConnect
                    // goes through runOnUiThread because this code runs on a background thread.
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                    } else {
                        String Url;
                        // Re-login uses the Facebook id when the last login came from Facebook,
                        // and otherwise the stored email and password, which are URL-encoded as
                        // UTF-8. The other query values are appended as stored.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            Url = getString(R.string.getUserFacebookLoginAction_url) +
                                    "facebookid=" + PreferenceManager.getFBUserId(mActivity) +
                                    "&device=" + getString(R.string.android) +
                                    "&identifier=" + PreferenceManager.getDeviceToken(mActivity) +
                                    "&authorized=1" +
                                    "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(Url);
                        } else {
                            Url = getString(R.string.login_url) +
                                    "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") +
                                    "&password=" + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") +
                                    "&device=" + getString(R.string.android) +
                                    "&identifier=" + PreferenceManager.getDeviceToken(mActivity) +
                                    "&authorized=1" +
                                    "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(Url);
                        }
                        // 503 means maintenance: the activity is finished and MaintenanceActivity
                        // starts in a new, cleared task.
                        if (loginResponse.code == 503) {
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                // After a successful re-login the whole method runs again with the
                                // new session, so the photo upload is repeated too. Its response
                                // becomes the one runPostExecute reads.
                                getWebserviceDetails();
                            }
                        } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                    }
                } else if (response.code == 503) {
                    // Same maintenance handling as a 503 from the re-login.
                    mActivity.finish();
                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * Leaves the screen only when the last PUT returned 200; any other code keeps the user
         * here with the entered text.
         */
        public void runPostExecute() {
            try {
                if (response.code == 200) {
                    onBackPress();
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    /**
     * Rows are inflated anew on every getView call and styled with the regular face; the recycled
     * view passed in is not reused.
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
        public Object getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, since the options are plain strings.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            view = mActivity.getLayoutInflater().inflate(R.layout.alert_list_row, viewGroup, false);
            TextView tv = (TextView) view.findViewById(R.id.spinnerText);
            tv.setTypeface(helevita_regular);
            tv.setText(data.get(i));
            return tv;
        }
    }

    /**
     * Prefills the fields from the passed group. When it has a photo URL, that URL is loaded with
     * empty_photo as the placeholder for loading, empty and failed states, with disk and memory
     * caching, EXIF orientation and RGB_565.
     */
    private void updateGroupInfo() {
        groupe_name_tv.setText(groupObject.getGroupName());
        groupe_desc_tv.setText(groupObject.getDesc());
        if (!TextUtils.isEmpty(groupObject.getPhoto())) {

            DisplayImageOptions lounge_options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_photo)
                    .showImageForEmptyUri(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true).considerExifParams(true).cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();

            imageLoader.displayImage(groupObject.getPhoto(), groupImage, lounge_options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap v) {
                    // The preview replaces the add-photo layout only after a completed load, so a
                    // failed or cancelled load leaves the add-photo option showing.
                    rl_photo_selected.setVisibility(View.VISIBLE);
                    rl_photo.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    @Override
    public void onBackPress() {
        if (fromDB) {
            mActivity.returnToDashboard();
        } else {
            super.onBackPress();
        }
    }
}
