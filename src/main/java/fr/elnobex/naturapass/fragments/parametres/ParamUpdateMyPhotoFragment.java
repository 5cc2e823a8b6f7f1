/*
 * Shows the saved profile photo and lets the user replace it. A dialog starts either the camera,
 * which writes to a file whose path is kept, or the gallery. onActivityResult turns the result
 * into a file path, checks its size and the network, and starts an upload task. A 200 answer is
 * saved as the profile data, a refresh flag is raised, and the photo is shown again.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * The profile photo: shown, and replaced by one taken with the camera or picked in the gallery,
 * sent as the user's photo file.
 */
public class ParamUpdateMyPhotoFragment extends ParamTabFragment {
    /**
     * The two request codes tell onActivityResult whether the result came from the camera or the
     * gallery.
     */
    private static final int CAMERA_PHOTO_REQUEST = 1889;
    private static final int GALLERY_PHOTO_REQUEST = 2889;

    private ImageView ivPhoto;
    /**
     * Where the camera was told to write its photo. The camera result is not used to get a path;
     * this field is.
     */
    private String cameraPath;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that the camera path survives the fragment being rebuilt while the camera app
        // is in front.
        outState.putString("cameraPath", cameraPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null)
            cameraPath = savedInstanceState.getString("cameraPath");
        View view = inflater.inflate(R.layout.param_update_photo, container, false);
        setupMenuBar(view, PARAM_PROFILE);
        ivPhoto = (ImageView) view.findViewById(R.id.photo_selected);
        view.findViewById(R.id.insert_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseMedia();
            }
        });
        setupViews(view, true);
        ((TextView) view.findViewById(R.id.edit_title_tv)).setTypeface(helevita_bold);
        showPhoto();
        return view;
    }

    private void showPhoto() {
        String photo = PreferenceManager.getProfilePhoto(mActivity);
        // With no saved photo nothing is loaded, and the image view keeps what the layout gives
        // it.
        if (!TextUtils.isEmpty(photo))
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + photo, ivPhoto);
    }

    /** 0 takes a photo, 1 picks one in the gallery, 2 cancels. */
    private void chooseMedia() {
        new AlertDialog.Builder(mActivity).setItems(R.array.alert_post_photo_dropdown, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    File output = CommonMethods.getOutputMediaFile();
                    // The path is recorded before the camera starts, because onActivityResult
                    // reads it back from this field.
                    cameraPath = output.getAbsolutePath();
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, CommonMethods.getUriFromFile(mActivity, output));
                    startActivityForResult(intent, CAMERA_PHOTO_REQUEST);
                } else if (which == 1) {
                    startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), GALLERY_PHOTO_REQUEST);
                }
            }
        }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture or pick does nothing.
        if (resultCode != Activity.RESULT_OK)
            return;
        // CAMERA_PHOTO_REQUEST takes the path recorded at launch. Any other request code is
        // treated as a gallery pick and resolved from the returned Uri.
        String path = requestCode == CAMERA_PHOTO_REQUEST ? cameraPath : CommonMethods.getPath(data.getData(), mActivity);
        // A null path, or a file that checkMediaSizeBeforeUpload rejects, starts no upload.
        if (path != null && CommonMethods.checkMediaSizeBeforeUpload(mActivity, path)) {
            if (ConnectivityUtils.isConnected(mActivity))
                new UploadPhotoDoInBackground(path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                showToastNoNetwork();
        }
    }

    /** The answer holds the user, with the new photo. */
    private class UploadPhotoDoInBackground extends AsyncTask<Void, Void, WebResponse> {
        private final String path;

        UploadPhotoDoInBackground(String path) {
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected WebResponse doInBackground(Void... params) {
            LinkedHashMap<String, String> form = new LinkedHashMap<>();
            // The single form field "user[photo][file]" carries getFileName() and the path joined
            // by "--". postFile is given that map together with the users URL followed by
            // "/photos".
            form.put("user[photo][file]", getFileName() + "--" + path);
            return BaseWebService.getInstance().postFile(getString(R.string.users_url) + "/photos", form);
        }

        @Override
        protected void onPostExecute(WebResponse response) {
            if (!isAdded())
                return;
            showProgressDialog(false);
            if (response.code == 200) {
                // The answer body is stored as the user's profile data, and "profile_refresh" is
                // set to true in the preferences.
                DataParseUtils.saveUserProfileData(response.content, mActivity);
                PreferenceUtils.saveBoolean("profile_refresh", true, mActivity);
                showToast(R.string.photo_upload_success);
                // Reloads the image from the saved profile photo, after the answer has been
                // stored.
                showPhoto();
            } else {
                showToast(R.string.photo_upload_failed);
            }
        }
    }
}
