/*
 * Collects a new account's courtesy title, first name, last name, email, zip code, password and
 * profile picture, creates the account on the server and then signs in with the same credentials.
 * A list dialog offers three picture sources: a built-in avatar chosen in AvatarActivity (request
 * and result code 2), a camera capture written to a file prepared by addPhoto, or a gallery image.
 * Camera and gallery pictures are shrunk to 250x250 and saved as a JPEG in the cache directory,
 * whose path is kept in sdcardfile; an avatar instead sets isAvatar and imagePosition.
 * validateInput checks the form and then starts one of two upload tasks: a JSON post carrying the
 * avatar number, or a BaseWebService.postFile call carrying the cached picture. On HTTP 200 with a
 * usable user_id, both hand over to LoginDoInBackgrd, which logs in, stores the session data and
 * opens MainActivity. All three tasks read the form views and write the shared email and password
 * fields.
 */
package fr.elnobex.naturapass.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.ServerUtilities;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on BaseActivity for setupShortToolbar, showProgressDialog, showToast and
 * startLoginActivity.
 */
public class RegisterActivity extends BaseActivity {
    /**
     * These request codes serve both startActivityForResult and requestPermissions, so
     * onRequestPermissionsResult can retry the matching action after a grant. The avatar picker
     * uses the literal 2, which must stay different from both.
     */
    private static final int CAMERA_PHOTO_REQUEST       = 1889;
    private static final int GALLERY_PHOTO_REQUEST      = 1890;
    private ImageView        myImage                    = null;
    /**
     * The picture being processed or shown; the camera branch overwrites it several times as it
     * decodes, rotates and resizes.
     */
    private Bitmap           myBitMap                   = null;
    /**
     * The gallery file resolved from the picked content URI.
     */
    private File             myFile                     = null;
    private TextView         sex_spinner                = null;
    private EditText         nom_editext                = null;
    private EditText         lastname_editext           = null;
    private EditText         email_editext              = null;
    private EditText         password_editext           = null;
    private EditText         zipcode_editext            = null;
    private TextView         btn_reg_top_txt            = null;
    private TextView         reg_bottom_txt             = null;
    private Button           register_button            = null;
    private Typeface         robo_light                 = null;
    private String           email;
    private String           password;
    private String[]         sexStrArray                = null;
    /**
     * Path of the 250x250 JPEG to upload. It stays null until a camera or gallery result is
     * processed, and while it is null validateInput refuses a non-avatar registration. During
     * camera handling it briefly holds the full capture path before being replaced by a cache
     * path.
     */
    private String           sdcardfile                 = null;
    // the camera's target file, the chosen photo only once the capture is accepted
    private String           pendingCameraPath;
    private Activity         activity                   = null;
    private Typeface         helevita_regular           = null;
    private Typeface         helevita_bold              = null;
    /**
     * Zero-based position chosen in the courtesy dialog, sent as the courtesy value. It stays 0 if
     * no choice was made, but validateInput blocks that case through its label check.
     */
    private int              index                      = 0;
    /**
     * A copy of the sex_dropdown entries, read only by getIndex.
     */
    private ArrayList<String> optionList                = new ArrayList<>();
    private String first_name;
    private String last_name;
    private String zipcode;
    /**
     * True after an avatar is picked and false after a camera or gallery result; validateInput
     * uses it to choose between the two upload tasks.
     */
    private boolean isAvatar = false;
    /**
     * Zero-based avatar position from AvatarActivity. The server receives imagePosition + 1, so
     * position 0 is sent as avatar 1.
     */
    private int imagePosition = -1;
    /**
     * App Indexing client, connected in onStart and disconnected in onStop.
     */
    private GoogleApiClient client;

    /**
     * The camera's target file, created by addPhoto; after a recreation it is null and is rebuilt
     * from pendingCameraPath.
     */
    private File              imageFile;
    /**
     * Content URI handed to the camera as EXTRA_OUTPUT.
     */
    private Uri               mImageCaptureUri;

    /**
     * Binds the form views, applies the three asset fonts and wires the image, courtesy and submit
     * clicks. It also restores the pending camera path saved by onSaveInstanceState, because the
     * activity may be recreated while the camera app is in front, and the capture result must
     * still find its file.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_layout);
        // The toolbar's back control leads to the login screen, the same as onBackPressed.
        setupShortToolbar(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginActivity();
            }
        });

        activity = this;

        myImage = (ImageView) findViewById(R.id.reg_image_imgview);
        sex_spinner = (TextView) findViewById(R.id.reg_sex_select);
        nom_editext = (EditText) findViewById(R.id.reg_prenom_etxt);
        lastname_editext = (EditText) findViewById(R.id.reg_name_etxt);
        email_editext = (EditText) findViewById(R.id.reg_email_etxt);
        password_editext = (EditText) findViewById(R.id.reg_password_etxt);
        zipcode_editext = (EditText) findViewById(R.id.reg_zipcode_etxt);
        btn_reg_top_txt = (TextView) findViewById(R.id.reg_top_txt);
        reg_bottom_txt = (TextView) findViewById(R.id.reg_bottom_txt);
        register_button = (Button) findViewById(R.id.reg_suivant_btn);

        // createFromAsset throws if a named font file is missing from assets, which would stop
        // onCreate.
        robo_light = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        helevita_regular = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Roman.otf");
        helevita_bold = Typeface.createFromAsset(getAssets(), "helveticaneue-bold-webfont.ttf");

        // The same string array feeds optionList here and the courtesy dialog in showSexDialog.
        sexStrArray = getResources().getStringArray(R.array.sex_dropdown);
        optionList = new ArrayList<>(Arrays.asList(sexStrArray));

        sex_spinner.setTypeface(helevita_regular);
        btn_reg_top_txt.setTypeface(robo_light);
        reg_bottom_txt.setTypeface(robo_light);
        nom_editext.setTypeface(helevita_regular);
        lastname_editext.setTypeface(helevita_regular);
        email_editext.setTypeface(helevita_regular);
        password_editext.setTypeface(helevita_regular);
        zipcode_editext.setTypeface(helevita_regular);
        register_button.setTypeface(helevita_bold);

        myImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pickImageDialog();

            }
        });

        sex_spinner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSexDialog();
            }
        });

        register_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                validateInput();
            }
        });

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API)
                .build();
        // Only a recreated activity has a saved path; a fresh start leaves pendingCameraPath null
        // until addPhoto sets it.
        if (savedInstanceState != null)
            pendingCameraPath = savedInstanceState.getString("cameraPath");
    }

    /**
     * Stores the camera target under the key that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraPath", pendingCameraPath);
    }

    /**
     * The picture area's click handler opens the source-choice list.
     */
    public void pickImageDialog() {

        showDialog();
    }

    /**
     * Handles three results: the camera capture, the gallery pick and the avatar picker. The
     * camera and gallery branches accept any result code except RESULT_CANCELED, while the avatar
     * branch needs result code 2. Each picture branch catches and prints every exception, so a
     * failed decode or write leaves the image view unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_PHOTO_REQUEST && resultCode != Activity.RESULT_CANCELED) {

            try {
                // Clearing the flag makes validateInput use the file upload, even if an avatar had
                // been picked earlier.
                isAvatar = false;
                // sdcardfile points at the full-size capture only until a cache copy is written
                // below.
                sdcardfile = pendingCameraPath;
                // imageFile is null after a recreation, so it is rebuilt from the restored path.
                if (imageFile == null && sdcardfile != null) {
                    imageFile = new File(sdcardfile);
                }
                // Turns the EXIF orientation tag into a rotation. For example, a capture tagged
                // ORIENTATION_ROTATE_90 gets postRotate(90), so a sideways-stored portrait shot
                // becomes upright. A missing tag reads as -1 and leaves the identity matrix.
                Matrix matrix = new Matrix();
                ExifInterface exif = null;
                exif = new ExifInterface(sdcardfile);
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

                // Decodes a reduced-size bitmap with 600x600 as the requested size, which keeps
                // memory use down before createBitmap makes a rotated copy.
                myBitMap = CommonMethods.decodeSampledBitmapFromFile(sdcardfile, 600, 600);
                // createBitmap applies the rotation matrix without filtering, producing a new
                // upright bitmap.
                myBitMap = Bitmap.createBitmap(myBitMap, 0, 0, myBitMap.getWidth(), myBitMap.getHeight(), matrix, false);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                // Re-encodes the upright bitmap at JPEG quality 100 and overwrites the capture
                // file, so the file on disk matches the orientation shown.
                myBitMap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                // Deletes the old file and recreates a File for the same path before writing the
                // new bytes to it.
                imageFile.delete();
                imageFile = new File(sdcardfile);
                byte[] bytes = bos.toByteArray();
                FileOutputStream fos = new FileOutputStream(imageFile);
                fos.write(bytes);
                fos.close();
                if (myBitMap != null) {
                    // Shrinks the picture to 250x250 for both display and upload, then switches
                    // sdcardfile to a new cache file.
                    myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);
                    // The name comes from getFileName, which is precise only to the second, so two
                    // pictures saved within the same second share a path and the later one
                    // overwrites the earlier.
                    sdcardfile = getCacheDir() + File.separator + getFileName();
                    myImage.setImageBitmap(myBitMap);

                    FileOutputStream fOut;
                    try {
                        // From here on sdcardfile names this cache copy, not the camera capture,
                        // and the upload task sends this copy.
                        fOut = new FileOutputStream(sdcardfile);
                        myBitMap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A null data Intent, or a URI that getPath cannot resolve, makes new File throw. The
        // catch then leaves the previous picture and sdcardfile unchanged.
        if (requestCode == GALLERY_PHOTO_REQUEST && resultCode != Activity.RESULT_CANCELED) {
            try {
                isAvatar = false;
                // This local variable hides the mImageCaptureUri field, so the camera URI field is
                // not touched here.
                Uri mImageCaptureUri = data.getData();
                String uri = CommonMethods.getPath(mImageCaptureUri, RegisterActivity.this);
                Log.d("uri", "" + uri);
                myFile = new File(uri);

                // isFile rejects a path that does not exist or names a directory.
                if (myFile != null && myFile.isFile()) {
                    // Decodes the full image and resizes it to 250x250. Unlike the camera branch,
                    // this branch applies no EXIF rotation.
                    myBitMap = BitmapFactory.decodeFile(myFile.getPath());

                    myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);

                    if (myBitMap != null) {
                        myImage.setImageBitmap(myBitMap);
                        // As in the camera branch, the upload copy goes to a timestamped file in
                        // the cache directory.
                        sdcardfile = getCacheDir() + File.separator + getFileName();

                        FileOutputStream fOut;
                        try {
                            fOut = new FileOutputStream(sdcardfile);
                            myBitMap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // AvatarActivity reports a pick with result code 2 and an "image" extra holding its
        // position; -1 means nothing was chosen.
        if (requestCode == 2) {
            if (resultCode == 2) {
                imagePosition = data.getIntExtra("image", -1);

                // Positions 0 to 28 show the drawable avatar_(n+1); for example, 4 shows avatar_5.
                // A position above 29 still sets isAvatar, and is still sent as imagePosition + 1,
                // but leaves the view unchanged.
                if (imagePosition != -1) {
                    isAvatar = true;
                    // Drops any cached drawing of the previous picture before the new drawable is
                    // set.
                    myImage.destroyDrawingCache();
                    if (imagePosition == 0) {
                        myImage.setImageResource(R.drawable.avatar_1);
                    } else if (imagePosition == 1) {
                        myImage.setImageResource(R.drawable.avatar_2);
                    } else if (imagePosition == 2) {
                        myImage.setImageResource(R.drawable.avatar_3);
                    } else if (imagePosition == 3) {
                        myImage.setImageResource(R.drawable.avatar_4);
                    } else if (imagePosition == 4) {
                        myImage.setImageResource(R.drawable.avatar_5);
                    } else if (imagePosition == 5) {
                        myImage.setImageResource(R.drawable.avatar_6);
                    } else if (imagePosition == 6) {
                        myImage.setImageResource(R.drawable.avatar_7);
                    } else if (imagePosition == 7) {
                        myImage.setImageResource(R.drawable.avatar_8);
                    } else if (imagePosition == 8) {
                        myImage.setImageResource(R.drawable.avatar_9);
                    } else if (imagePosition == 9) {
                        myImage.setImageResource(R.drawable.avatar_10);
                    } else if (imagePosition == 10) {
                        myImage.setImageResource(R.drawable.avatar_11);
                    } else if (imagePosition == 11) {
                        myImage.setImageResource(R.drawable.avatar_12);
                    } else if (imagePosition == 12) {
                        myImage.setImageResource(R.drawable.avatar_13);
                    } else if (imagePosition == 13) {
                        myImage.setImageResource(R.drawable.avatar_14);
                    } else if (imagePosition == 14) {
                        myImage.setImageResource(R.drawable.avatar_15);
                    } else if (imagePosition == 15) {
                        myImage.setImageResource(R.drawable.avatar_16);
                    } else if (imagePosition == 16) {
                        myImage.setImageResource(R.drawable.avatar_17);
                    } else if (imagePosition == 17) {
                        myImage.setImageResource(R.drawable.avatar_18);
                    } else if (imagePosition == 18) {
                        myImage.setImageResource(R.drawable.avatar_19);
                    } else if (imagePosition == 19) {
                        myImage.setImageResource(R.drawable.avatar_20);
                    } else if (imagePosition == 20) {
                        myImage.setImageResource(R.drawable.avatar_21);
                    } else if (imagePosition == 21) {
                        myImage.setImageResource(R.drawable.avatar_22);
                    } else if (imagePosition == 22) {
                        myImage.setImageResource(R.drawable.avatar_23);
                    } else if (imagePosition == 23) {
                        myImage.setImageResource(R.drawable.avatar_24);
                    } else if (imagePosition == 24) {
                        myImage.setImageResource(R.drawable.avatar_25);
                    } else if (imagePosition == 25) {
                        myImage.setImageResource(R.drawable.avatar_26);
                    } else if (imagePosition == 26) {
                        myImage.setImageResource(R.drawable.avatar_27);
                    } else if (imagePosition == 27) {
                        myImage.setImageResource(R.drawable.avatar_28);
                    } else if (imagePosition == 28) {
                        myImage.setImageResource(R.drawable.avatar_29);
                    } else if (imagePosition == 29) {
                        myImage.setImageResource(R.drawable.avatar_29);
                    }

                }
            }
        }
    }

    /**
     * Builds a cache file name from fourteen digits, year through seconds in the default locale,
     * followed by ".jpg". RegisterDoInBackgrd also uses it as the upload name.
     */
    public static String getFileName() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date now = new Date();
        String filename = formatter.format(now) + ".jpg";
        return filename;
    }

    /**
     * Describes this screen as a completed VIEW action; the same action is passed to both start
     * and end.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Register Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    /**
     * Connects the client before starting the indexing action. onStop ends the action before
     * disconnecting, so the end call still has a connected client.
     */
    @Override
    public void onStart() {
        super.onStart();
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    /**
     * Shows the picture-source list built from alert_photo. Positions 0, 1, 2 and 3 mean avatar,
     * camera, gallery and dismiss, so the array's order must match the branches below.
     */
    public void showDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow();
        // requestWindowFeature must come before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCancelable(true);
        ListView listview = (ListView) dialog.findViewById(R.id.listview);
        String[] alertArray = getResources().getStringArray(R.array.alert_photo);
        DialogListAdapter adapter = new DialogListAdapter(new ArrayList<>(Arrays.asList(alertArray)));
        listview.setAdapter(adapter);
        dialog.show();
        listview.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    Intent avatarIntent = new Intent(activity, AvatarActivity.class);
                    // The literal 2 is the request code that onActivityResult matches for the
                    // avatar picker.
                    startActivityForResult(avatarIntent, 2);
                    dialog.cancel();
                } else if (position == 1) {
                    addPhoto();
                    dialog.cancel();
                } else if (position == 2) {
                    addPhotoFromGallery();
                    dialog.cancel();
                } else if (position == 3) {
                    dialog.cancel();
                }
            }
        });
    }

    /**
     * Needs both storage permissions. Otherwise it requests them with GALLERY_PHOTO_REQUEST, so a
     * full grant calls this method again from onRequestPermissionsResult.
     */
    private void addPhotoFromGallery() {
        if (checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                && checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent gallery = new Intent(Intent.ACTION_PICK);
            gallery.setType("image/*");
            startActivityForResult(gallery, GALLERY_PHOTO_REQUEST);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    GALLERY_PHOTO_REQUEST);
        }
    }

    /**
     * Creates the target file and records its path in pendingCameraPath before launching the
     * camera, so the result can find the file even after a recreation. The camera writes the full
     * image to that file's URI. A SecurityException at launch leads to a CAMERA permission request
     * under CAMERA_PHOTO_REQUEST, and granting it runs addPhoto again.
     */
    private void addPhoto() {
        if (checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                && checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            try {
                imageFile = CommonMethods.getOutputMediaFile();
                pendingCameraPath = imageFile.getAbsolutePath();
                mImageCaptureUri = CommonMethods.getUriFromFile(this,imageFile);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                startActivityForResult(intent, CAMERA_PHOTO_REQUEST);
            } catch (SecurityException s) {
                showPermissionDialog(CAMERA_PHOTO_REQUEST);
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    CAMERA_PHOTO_REQUEST);
        }
    }

    /**
     * Requests CAMERA only when it is not yet granted; otherwise it does nothing.
     */
    private void showPermissionDialog(int requestCode) {
        if (!checkPermission(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, requestCode);
        }
    }

    /**
     * Static, so it works with any Context; it returns true only when the permission is granted.
     */
    public static boolean checkPermission(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds a list of denied permission groups, with no duplicates. READ and WRITE storage count
     * as one storage entry, and the location permissions count as one location entry. If any group
     * was denied, one alert names them all; otherwise the request code decides which action to
     * retry. Denials outside these groups add nothing, so they do not block the retry. An empty
     * result also reaches the retry, which checks the permissions again and asks once more if any
     * is still missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> notificationlist = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (permissions[i].equalsIgnoreCase(Manifest.permission.CAMERA) && !notificationlist.contains(getString(R.string.access_camera))) {
                    notificationlist.add(getString(R.string.access_camera));
                } else if ((permissions[i].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE) || permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) && !notificationlist.contains(getString(R.string.access_storage))) {
                    notificationlist.add(getString(R.string.access_storage));
                } else if ((permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION) || permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)) && !notificationlist.contains(getString(R.string.access_location))) {
                    notificationlist.add(getString(R.string.access_location));
                }
            }
        }
        // Joins the labels with ", "; for example, a denied CAMERA and WRITE_EXTERNAL_STORAGE give
        // the camera label, a comma and then the storage label.
        if (notificationlist.size() > 0) {
            String str_notification = "";
            for (int i = 0; i < notificationlist.size(); i++) {
                str_notification = str_notification + notificationlist.get(i);
                if (i < notificationlist.size() - 1) {
                    str_notification = str_notification + ", ";
                }
            }
            CommonMethods.showAlertMessage(this, "", getString(R.string.access_denied_notify, getString(R.string.app_name), str_notification),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            // Any request code other than these two is ignored.
            switch (requestCode) {
                case CAMERA_PHOTO_REQUEST:
                    addPhoto();
                    break;
                case GALLERY_PHOTO_REQUEST:
                    addPhotoFromGallery();
                    break;
            }
        }
    }

    /**
     * Inflates a new alert_list_row for every position, ignoring convertView, and returns the
     * spinnerText TextView itself. showSexDialog depends on this when it casts the clicked view to
     * TextView.
     */
    private class DialogListAdapter extends BaseAdapter {
        /**
         * Each dialog passes a new list built from its string array, so the adapter owns its own
         * copy.
         */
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
            // Row ids are just the positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tvSpinnerItem = (TextView) getLayoutInflater().inflate(R.layout.alert_list_row, parent, false).findViewById(R.id.spinnerText);
            tvSpinnerItem.setTypeface(helevita_regular);
            tvSpinnerItem.setText(data.get(position));
            return tvSpinnerItem;
        }

    }
    /**
     * Reuses the custom_dialog layout with the sex_dropdown options, reloading the array on every
     * call. A click stores the position in index and shows the chosen label in the courtesy field.
     */
    public void showSexDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCancelable(true);
        ListView listview = (ListView) dialog.findViewById(R.id.listview);
        sexStrArray = getResources().getStringArray(R.array.sex_dropdown);
        DialogListAdapter adapter = new DialogListAdapter(new ArrayList<>(Arrays.asList(sexStrArray)));
        listview.setAdapter(adapter);
        dialog.show();
        listview.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This zero-based position is the value the upload tasks send as courtesy.
                index = position;
                dialog.cancel();
                // The green text marks that a choice has been made, unlike the placeholder label.
                sex_spinner.setTextColor(Color.parseColor("#8DBB1B"));
                // The cast holds because DialogListAdapter returns a TextView for each row.
                sex_spinner.setText(((TextView) view).getText().toString());
            }

        });
    }

    /**
     * Unlike DialogListAdapter, reuses convertView when one is given and otherwise inflates
     * sex_spinner_item, returning its spinnerText view in the regular font.
     */
    private class SexSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        private final ArrayList<String> data;

        public SexSpinnerAdapter(ArrayList<String> data) {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tvSpinnerItem;

            if (convertView != null)
                tvSpinnerItem = (TextView) convertView;
            else
                tvSpinnerItem = (TextView) getLayoutInflater().inflate(R.layout.sex_spinner_item, parent, false).findViewById(R.id.spinnerText);

            tvSpinnerItem.setTypeface(helevita_regular);
            tvSpinnerItem.setText(data.get(position));

            return tvSpinnerItem;
        }
    }

    /**
     * Checks the fields in a fixed order and reports only the first failure. The order is: the
     * courtesy label (empty or still the register_cicilite placeholder), then emptiness of first
     * name, last name, email, zip code and password, then email format. The emptiness checks do
     * not trim, so a field of spaces passes them. For example, a blank last name together with a
     * bad email shows only the last-name alert.
     */
    public void validateInput() {
        if (sex_spinner.getText().length() == 0 || sex_spinner.getText().equals(getString(R.string.register_cicilite))) {
            CommonMethods.showAlert(RegisterActivity.this, getString(R.string.observation_require, getString(R.string.register_cicilite)));
        }else if (nom_editext.getText().toString().length() == 0) {
            CommonMethods.showAlert(RegisterActivity.this, getString(R.string.observation_require, nom_editext.getHint()));
        }else if (lastname_editext.getText().toString().length() == 0) {
            CommonMethods.showAlert(RegisterActivity.this, getString(R.string.observation_require, lastname_editext.getHint()));
        } else if (email_editext.getText().toString().length() == 0) {
            CommonMethods.showAlert(RegisterActivity.this, getString(R.string.observation_require, email_editext.getHint()));
        } else if (zipcode_editext.getText().toString().length() == 0) {
            CommonMethods.showAlert(RegisterActivity.this, getString(R.string.observation_require, zipcode_editext.getHint()));
        } else if (password_editext.getText().toString().length() == 0) {
            CommonMethods.showAlert(RegisterActivity.this, getString(R.string.observation_require, password_editext.getHint()));
        } else if (email_editext.getText().toString().trim().length()!=0&&!CommonMethods.validateEmail(email_editext.getText().toString().trim())) {
            CommonMethods.showAlert(RegisterActivity.this, getString(R.string.enter_valid_email));
        } else if (!isAvatar) {
            // A null sdcardfile means no camera or gallery picture has been processed yet.
            if (sdcardfile == null) {
                CommonMethods.showAlert(activity, getString(R.string.image_empty));
            } else if (InternetConnection.isConnected(activity)) {
                    // THREAD_POOL_EXECUTOR runs the task in parallel instead of on AsyncTask's
                    // default serial executor.
                    new RegisterDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                CommonMethods.showAlert(activity, getString(R.string.no_internet));
            }
        } else if (InternetConnection.isConnected(activity)) {
            new AvatarRegisterDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            CommonMethods.showAlert(activity, getString(R.string.no_internet));
        }
    }

    // Position of the given option in the sex list, or -1 when absent.
    int getIndex(String value) {
        // Uses equals, so only an entry that matches exactly, including case, is found.
        for (int i = 0; i < optionList.size(); i++) {
            if (optionList.get(i).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Registers with an avatar number instead of a photo. onPreExecute creates a fresh
     * WebResponse, so response is never null in onPostExecute even if postData throws before the
     * server call.
     */
    class AvatarRegisterDoInBackgrd extends AsyncTask<Void, Void, Void> {

        public AvatarRegisterDoInBackgrd() {
        }

        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                postData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On 200 with a usable user_id, it logs in; on 503, it replaces the task stack with
            // the maintenance screen; any other code shows the body as a toast. A 200 body without
            // user_id throws a JSONException, which is ignored, leaving the user on the form.
            showProgressDialog(false);
            try {
                if (response.code == HttpURLConnection.HTTP_OK) {
                    jsonObj = new JSONObject(response.content);
                    String user_id = jsonObj.getString("user_id");
                    // Also rejects the literal text "null" as an id.
                    if (user_id.length() != 0 && user_id != null && !user_id.equals("null")) {
                        new LoginDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else if (response.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                    RegisterActivity.this.finish();
                    Intent intMaintenance = new Intent(activity, MaintenanceActivity.class);
                    // NEW_TASK together with CLEAR_TASK empties the back stack, so Back cannot
                    // return to this form.
                    intMaintenance.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intMaintenance);
                } else {
                    showToast(response.content);
                }


            } catch (JSONException e) {
            }
        }

        JSONObject jsonObj;
        WebResponse response;

        /**
         * Reads the form and sends {"user":{...}} with email, transformed password, names,
         * courtesy, avatar number and zip code. Any exception is printed, and the WebResponse from
         * onPreExecute is kept.
         */
        public void postData() {
            try {
                first_name = nom_editext.getText().toString().trim();
                last_name = lastname_editext.getText().toString().trim();
                email = email_editext.getText().toString().trim();
                zipcode = zipcode_editext.getText().toString().trim();
                password = password_editext.getText().toString().trim();
                // The password_key prefix and encryptPassword are applied in the same order in
                // LoginDoInBackgrd, so the login sends the same value that was registered.
                password = getString(R.string.password_key) + password;
                password = LoginActivity.encryptPassword(password);
                String url = getString(R.string.users_url);
                JSONObject json = new JSONObject();
                JSONObject user = new JSONObject();
                user.put("email",email);
                user.put("password",password);
                user.put("firstname",first_name);
                user.put("lastname",last_name);
                user.put("courtesy",index);
                // One-based avatar number: imagePosition 0 is sent as 1.
                user.put("avatar",imagePosition + 1);
                user.put("zipcode",zipcode);

                json.put("user",user);
                response = BaseWebService.getInstance().postWithoutSession(url, json.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Registers with the cached picture file. onPostExecute shows the body for 400, switches to
     * maintenance for 503 and logs in on 200 with a usable user_id; any other code only hides the
     * progress dialog.
     */
    class RegisterDoInBackgrd extends AsyncTask<Void, Void, Void> {

        public RegisterDoInBackgrd() {
        }

        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                postData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showProgressDialog(false);
            if (response.code == HttpURLConnection.HTTP_BAD_REQUEST) {
                showToast(response.content);
            } else if (response.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                RegisterActivity.this.finish();
                Intent intMaintenance = new Intent(activity, MaintenanceActivity.class);
                intMaintenance.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intMaintenance);
            } else if (response.code == HttpURLConnection.HTTP_OK) {
                try {
                    jsonObj = new JSONObject(response.content);
                    String user_id = jsonObj.getString("user_id");
                    if (user_id.length() != 0 && user_id != null && !user_id.equals("null")) {
                        new LoginDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONObject jsonObj;
        WebResponse response;

        public void postData() {
            try {
                first_name = nom_editext.getText().toString().trim();
                last_name = lastname_editext.getText().toString().trim();
                email = email_editext.getText().toString().trim();
                zipcode = zipcode_editext.getText().toString().trim();
                password = password_editext.getText().toString().trim();
                password = getString(R.string.password_key) + password;
                password = LoginActivity.encryptPassword(password);
                String url = getString(R.string.users_url);


                // The LinkedHashMap keeps the fields in insertion order, and the keys use the
                // server's user[...] bracket form.
                HashMap map = new LinkedHashMap<>();
                map.put("user[email]", email);
                map.put("user[password]", password);
                map.put("user[firstname]", first_name);
                map.put("user[lastname]", last_name);
                map.put("user[courtesy]", Integer.toString(index));
                map.put("user[zipcode]", zipcode);
                // The photo value joins a fresh timestamp name and the cache file path with "--".
                map.put("user[photo][file]", getFileName() + "--" + sdcardfile);
                response = BaseWebService.getInstance().postFile(url, map);
                // The cache copy is deleted only after a 200; on any other code it stays, so the
                // user can submit again.
                if (response.code == HttpURLConnection.HTTP_OK)
                    FileUtils.deleteQuietly(new File(sdcardfile));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs in with the credentials just registered, using a GET request. onPostExecute handles the
     * result before it hides the progress dialog.
     */
    class LoginDoInBackgrd extends AsyncTask<Void, Void, Void> {

        public LoginDoInBackgrd() {
        }

        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                postData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            runPostExecute();
            showProgressDialog(false);
        }

        WebResponse response;

        public void postData() {
            try {
                // Rebuilds the password with the same prefix and encryption as registration, so
                // the login value matches.
                email = email_editext.getText().toString().trim();
                password = password_editext.getText().toString().trim();
                password = getString(R.string.password_key) + password;
                password = LoginActivity.encryptPassword(password);
                // Clears both login preference flags before the request.
                PreferenceManager.FBLogin(false, activity);

                PreferenceManager.saveLogin(false, activity);
                String isRegisteredUrl;
                String identifier;
                String token = PreferenceManager.getDeviceToken(activity);
                // A device token is used only if it is non-empty and at least 10 characters long.
                // Otherwise the text "null" is sent as the identifier and the FCM flag is set to
                // false; an empty token, for example, sends "null".
                if (!TextUtils.isEmpty(token) && token.length() >= 10) {
                    identifier = token;
                    PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE_FCM", true, activity);
                } else {
                    identifier = "null";
                    PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE_FCM", false, activity);
                }
                // Each user-supplied value is URL-encoded as UTF-8. login_url is joined directly
                // with "email=", so it must already end where query parameters begin.
                // String.valueOf turns a null device name into "null".
                isRegisteredUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&device=" + getString(R.string.android) + "&identifier=" + URLEncoder.encode(identifier, "UTF-8") + "&authorized=1&name=" + URLEncoder.encode(String.valueOf(PreferenceManager.getDeviceName(activity)), "UTF-8");
                response = BaseWebService.getInstance().getWithoutSession(isRegisteredUrl);
                // Only a 200 with a non-empty body stores the credentials and profile and
                // registers the session. The stored password is the encrypted value.
                if (response.code == HttpURLConnection.HTTP_OK && !TextUtils.isEmpty(response.content)) {
                    PreferenceManager.setLoginUserName(email, activity);
                    PreferenceManager.setEmail(email, activity);
                    PreferenceManager.setLoginPassword(password, activity);
                    DataParseUtils.saveUserProfileData(response.content, activity);
                    ServerUtilities.register(activity, PreferenceManager.getSessionID(activity));
                }

            } catch (Exception e) {
                // Failures are logged, and the WebResponse created in onPreExecute is kept for
                // runPostExecute.
                Logger.e(getClass().getName(), "", e);
            }
        }

        /**
         * A 200 with a body opens MainActivity and closes this screen, while a 200 with an empty
         * body does nothing. A 401 shows the error_401 alert, a 503 clears the stack to the
         * maintenance screen, and any other code shows the response body as an alert.
         */
        public void runPostExecute() {
            switch (response.code) {
                case HttpURLConnection.HTTP_OK:
                    if (!TextUtils.isEmpty(response.content)) {
                        Intent intMain = new Intent(activity, MainActivity.class);
                        startActivity(intMain);
                        finish();
                    }
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    CommonMethods.showAlert(activity, getString(R.string.error_401));
                    break;
                case HttpURLConnection.HTTP_UNAVAILABLE:
                    RegisterActivity.this.finish();
                    Intent intMaintenance = new Intent(activity, MaintenanceActivity.class);
                    intMaintenance.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intMaintenance);
                    break;
                default:
                    CommonMethods.showAlert(activity, response.content);
                    break;
            }
        }
    }

    /**
     * Back leads to the login screen instead of just closing this one.
     */
    @Override
    public void onBackPressed() {
        startLoginActivity();
    }
}
