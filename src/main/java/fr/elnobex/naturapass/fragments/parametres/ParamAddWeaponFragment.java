/*
 * Shows and submits a form that adds a new weapon or edits an existing one: a name, a type, a
 * calibre and a brand chosen from locally stored lists, an optional photo, and a list of attached
 * documents. In add mode PostWeapon posts the form and, once the server returns the new id, starts
 * one PostWeaponMedia per document. In edit mode onClick uploads only documents not yet on the
 * server and runs EditWeapon when nothing is uploaded or the photo changed. The shared task list
 * holds the ids of uploads still running, and whichever request empties it closes the screen.
 * Every server reply that changes a weapon is also written into the "weapons_cache" JSON file, and
 * media files are kept under Utils.ROOT_PATH.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Brand;
import fr.elnobex.naturapass.bean.Calibre;
import fr.elnobex.naturapass.bean.Weapon;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.WeaponBrandDB;
import fr.elnobex.naturapass.database.WeaponCalibreDB;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment behind the add and edit screens; the "weapon" argument is null for a new weapon, and
 * that null is what every later branch uses to choose between add and edit.
 */
public class ParamAddWeaponFragment extends ParamBaseFragment implements View.OnClickListener {

    private EditText et_name_weapon;
    private static final String TAG = "ParamAddWeaponFragment";
    /**
     * Content URI handed to the camera as EXTRA_OUTPUT for the photo; onActivityResult does not
     * read it and uses pendingCameraPath instead, which is why only the path is saved in the
     * instance state.
     */
    private Uri mImageCaptureUri;
    private ImageView ivSelectedPhoto;
    private LinearLayout btnInsertPhoto, rlPhoto;
    private RelativeLayout rlPhotoSelected, rlEditPhoto, rl_spinner_calibre, rl_spinner_brand;
    /**
     * Built in onCreateView and shared by the photo preview and by every document row, so each of
     * them shows the same placeholder while loading, when the URI is empty and when loading fails.
     */
    private DisplayImageOptions imageOptions;

    /**
     * The three request codes are matched in onActivityResult to tell the photo camera, the photo
     * gallery and the document camera apart; they only need to differ from each other.
     */
    private static final int CAMERA_PHOTO_REQUEST = 1889;
    private static final int GALLERY_PHOTO_REQUEST = 2889;
    private static final int CAMERA_DOCUMENT_REQUEST = 3889;

    // marks the photo request among the pending uploads in task
    private static final String PHOTO_TASK = "photo";
    // guards each read and rewrite of the weapons cache
    private static final Object CACHE_LOCK = new Object();

    private Spinner spTypeArme, spinner_calibre, spinner_brand;
    /**
     * Each spinner array keeps a hint at index 0 followed by the entries, so spinner position p
     * maps to list index p - 1 in calibres and brands.
     */
    private String[] typeArme, typeCalibre, typeBrand;
    /**
     * Read by PostWeapon, EditWeapon and PostWeaponMedia when they build the request: a type of -1
     * or an id of 0 means nothing was chosen, and the field is then left out of the body.
     */
    private int selectedtype = -1, selectedCalibre = 0, selectedBrand = 0;
    /**
     * Holds either a local file path, after a new pick, or the server path copied from
     * etWeapon.photo in edit mode; EditWeapon and onClick compare it with etWeapon.photo to tell
     * whether the photo changed.
     */
    private String selectedMediaPath;
    // the camera's target file, the selection only once the capture is accepted
    private String pendingCameraPath;
    /**
     * Media-store row created before the document camera starts; it is kept in the saved state so
     * that onActivityResult can still query it, or delete it, when the fragment was recreated
     * while the camera was open.
     */
    private Uri mImageCaptureUriDocument;
    private TextView tvTitle, tvDocument;
    /**
     * Prefix put before absolute file paths so that the image loader reads them as file URIs.
     */
    private final String file_path = "file:///";

    private RelativeLayout rlValider;

    private ExpandableHeightListView lsDocuments;
    private WeaponAdapter adapter;
    /**
     * Backing list for the document rows. An entry whose data contains "/uploads/" is already on
     * the server; any other entry is a local file, and its id is then a media-store id.
     */
    private ArrayList<WeaponAlbum> listDocuments;
    private RelativeLayout rl_insert_documents;

    // ids of the documents still being uploaded
    private ArrayList<String> task;

    /**
     * Null in add mode; in edit mode its id selects the server URLs and the cache entry, and its
     * photo is the reference for deciding whether a new photo must be sent.
     */
    private Weapon etWeapon;
    /**
     * Loaded from the local databases in onCreateView, in the same order as the spinner rows after
     * the hint; display() and the spinner listeners both rely on that order.
     */
    private ArrayList<Calibre> calibres;
    private ArrayList<Brand> brands;

    /**
     * Passing null creates the add screen; onCreate reads the weapon back from the arguments.
     */
    public static ParamAddWeaponFragment getInstance(Weapon etWeapon) {
        ParamAddWeaponFragment fragment = new ParamAddWeaponFragment();
        Bundle args = new Bundle();
        args.putParcelable("weapon", etWeapon);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the arguments, so a recreated fragment keeps the
        // weapon together with the pending camera path and document URI that its onActivityResult
        // still needs.
        if (savedInstanceState != null) {
            etWeapon = savedInstanceState.getParcelable("weapon");
            pendingCameraPath = savedInstanceState.getString("cameraPath");
            mImageCaptureUriDocument = savedInstanceState.getParcelable("documentUri");
        } else {
            etWeapon = getArguments() != null ? (Weapon) getArguments().getParcelable("weapon") : null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the two camera targets alongside the weapon, because the camera activity can
        // outlast this instance and the result must still find the file or row it wrote to.
        outState.putParcelable("weapon", etWeapon);
        outState.putString("cameraPath", pendingCameraPath);
        outState.putParcelable("documentUri", mImageCaptureUriDocument);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.param_add_edit_weapon,
                container, false);

        // RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, and images are cached
        // both in memory and on disk, which matters because each document row loads its own
        // thumbnail.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pdf_bg).showImageForEmptyUri(R.drawable.pdf_bg)
                .showImageOnFail(R.drawable.pdf_bg).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        setupMenuBar(view, PARAM_PROFILE);

        et_name_weapon = (EditText) view.findViewById(R.id.et_name_weapon);
        rlValider = (RelativeLayout) view.findViewById(R.id.btn_suivant);

        ivSelectedPhoto = (ImageView) view.findViewById(R.id.photo_selected);
        btnInsertPhoto = (LinearLayout) view.findViewById(R.id.insert_photo);
        rlPhotoSelected = (RelativeLayout) view
                .findViewById(R.id.rl_photo_selected);
        rlPhoto = (LinearLayout) view.findViewById(R.id.rl_photo);
        spTypeArme = (Spinner) view.findViewById(R.id.spinner_type_arme);
        tvTitle = (TextView) view.findViewById(R.id.edit_title_tv);
        tvDocument = (TextView) view.findViewById(R.id.tv_document);

        lsDocuments = (ExpandableHeightListView) view
                .findViewById(R.id.lst_documents);

        rl_insert_documents = (RelativeLayout) view
                .findViewById(R.id.insert_button);

        rlEditPhoto = (RelativeLayout) view.findViewById(R.id.rl_edit_photo);

        spinner_calibre = (Spinner) view.findViewById(R.id.spinner_calibre);
        spinner_brand = (Spinner) view.findViewById(R.id.spinner_brand);
        rl_spinner_calibre = (RelativeLayout) view.findViewById(R.id.rl_spinner_calibre);
        rl_spinner_brand = (RelativeLayout) view.findViewById(R.id.rl_spinner_brand);

        lsDocuments.setExpanded(true);

        // The photo area starts on the insert button; displayPhoto switches to the preview only
        // when a load completes, so a failed load leaves the insert button in place.
        rlPhotoSelected.setVisibility(View.GONE);
        rlPhoto.setVisibility(View.VISIBLE);

        // All four click targets go to onClick, which tells them apart by view id.
        rl_insert_documents.setOnClickListener(this);
        btnInsertPhoto.setOnClickListener(this);
        rlEditPhoto.setOnClickListener(this);
        rlValider.setOnClickListener(this);

        // The adapter keeps its own copy of this list (see refill), so every change to
        // listDocuments must be followed by refill to show up.
        // kept when the view is made again: the album adds its documents to this list
        if (listDocuments == null)
            listDocuments = new ArrayList<>();
        // A new adapter is created each time the view is rebuilt, but it wraps the same retained
        // listDocuments, so documents gathered before the rebuild are shown again.
        adapter = new WeaponAdapter(mActivity, listDocuments);
        lsDocuments.setAdapter(adapter);

        // The first entry of this array is a hint; a position p > 0 becomes type p - 1, and
        // display() reverses that with type + 1.
        typeArme = mActivity.getResources().getStringArray(R.array.param_type_arme);

        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<>(mActivity, R.layout.param_spinner_item, typeArme);
        adapterSpinner
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTypeArme.setAdapter(adapterSpinner);

        spTypeArme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                // the first entry is the hint, meaning no type
                if (position == 0) {
                    selectedtype = -1;
                } else {
                    // For example, position 3 in the spinner becomes type 2 in the request body.
                    selectedtype = position - 1;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Read again each time the view is made; when it is null or empty the calibre row is
        // hidden, selectedCalibre stays 0 and no calibre is ever sent.
        calibres = WeaponCalibreDB.getInstance().get();

        if (calibres != null && calibres.size() > 0) {
            int size = calibres.size();
            // One extra slot for the hint: three calibres give an array of length 4, [hint, c0,
            // c1, c2], so position 2 maps to calibres.get(1).
            typeCalibre = new String[size + 1];
            typeCalibre[0] = mActivity.getString(R.string.weapon_calibre_spinner_hint);
            for (int i = 0; i < size; i++) {
                Calibre calibre = calibres.get(i);
                typeCalibre[i + 1] = calibre.name;
            }

            ArrayAdapter<String> adapterCalibre = new ArrayAdapter<>(mActivity,
                    R.layout.param_spinner_item, typeCalibre);
            adapterCalibre
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_calibre.setAdapter(adapterCalibre);

            spinner_calibre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int position, long arg3) {
                    // The chosen calibre's id is sent as weapon[calibre]; position 0 is the hint.
                    selectedCalibre = position == 0 ? 0 : calibres.get(position - 1).id;
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        } else {
            rl_spinner_calibre.setVisibility(View.GONE);
        }

        // Same scheme as the calibres: an empty or null list hides the row and keeps selectedBrand
        // at 0.
        brands = WeaponBrandDB.getInstance().get();
        if (brands != null && brands.size() > 0) {
            int size = brands.size();
            typeBrand = new String[size + 1];
            typeBrand[0] = mActivity.getString(R.string.weapon_marque_spinner_hint);

            for (int i = 0; i < size; i++) {
                Brand brand = brands.get(i);
                typeBrand[i + 1] = brand.name;
            }

            ArrayAdapter<String> adapterBrand = new ArrayAdapter<>(mActivity, R.layout.param_spinner_item, typeBrand);
            adapterBrand
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_brand.setAdapter(adapterBrand);

            spinner_brand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int position, long arg3) {
                    // As with calibre, the chosen brand's id is sent as weapon[brand]; 0 is the
                    // hint and is omitted.
                    selectedBrand = position == 0 ? 0 : brands.get(position - 1).id;

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        } else {
            rl_spinner_brand.setVisibility(View.GONE);
        }

        // Runs after both spinners have their adapters and the calibre and brand lists are loaded,
        // because display() selects rows by index in those lists.
        if (etWeapon != null) {
            tvTitle.setText(mActivity.getString(R.string.param_edit_armes));
            display();
        } else
            tvTitle.setText(mActivity.getString(R.string.param_add_armes));

        setupViews(view, true);
        tvTitle.setTypeface(helevita_bold);
        tvDocument.setTypeface(helevita_bold);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is read once and removed at once, so the list is redrawn from listDocuments
        // only on the first resume after it was set, picking up documents added to the list while
        // another screen was shown.
        if (PreferenceUtils.getBoolean("param_album_change", false, mActivity)) {
            PreferenceUtils.remove("param_album_change", mActivity);
            // The adapter is normally set in onCreateView; this branch only covers its absence.
            if (adapter == null) {
                adapter = new WeaponAdapter(mActivity, listDocuments);
                lsDocuments.setAdapter(adapter);
            } else {
                adapter.refill(listDocuments);
            }
        }
    }

    /**
     * Copies etWeapon into the form; onCreateView calls it in edit mode, after the spinners and
     * the document adapter exist.
     */
    public void display() {
        et_name_weapon.setText(etWeapon.name);
        // The row index is the type plus one to skip the hint, so type 0 selects row 1;
        // selectedtype is set directly as well, so the value is right even before the spinner
        // listener reports the change.
        spTypeArme.setSelection(etWeapon.type + 1);
        selectedtype = etWeapon.type;

        if (etWeapon.calibre != null) {
            Calibre calibre = etWeapon.calibre;
            // The row holding the calibre's and the brand's id is selected; plus one skips the hint.
            for (int i = 0; i < calibres.size(); i++)
                if (calibres.get(i).id == calibre.id)
                    spinner_calibre.setSelection(i + 1);
            // The stored id is kept even when no row matched, so an id missing from the local list
            // is still sent back unchanged.
            selectedCalibre = calibre.id;
        }

        if (etWeapon.brand != null) {
            Brand brand = etWeapon.brand;
            for (int i = 0; i < brands.size(); i++)
                if (brands.get(i).id == brand.id)
                    spinner_brand.setSelection(i + 1);
            selectedBrand = brand.id;
        }

        // When the view is rebuilt, for example after returning from the album screen, the
        // retained list already holds these documents; the containsAll test, which relies on
        // WeaponAlbum equality, keeps them from being added a second time.
        if (etWeapon.documents != null && !listDocuments.containsAll(etWeapon.documents)) {
            listDocuments.addAll(etWeapon.documents);
            adapter.refill(listDocuments);
        }

        // The photo of an existing weapon is a server path, so displayPhoto(false) first looks for
        // a cached copy and downloads one only if it is missing.
        if (!TextUtils.isEmpty(etWeapon.photo)) {
            selectedMediaPath = etWeapon.photo;
            displayPhoto(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.insert_photo:
                showDialogToSelectMedia();
                break;
            case R.id.rl_edit_photo:
                showDialogToSelectMedia();
                break;
            case R.id.insert_button:
                showDialogToSelectDocuments();
                break;
            case R.id.btn_suivant:
                // The name is trimmed first, so a name made only of spaces is refused with a toast
                // and nothing is sent.
                if (TextUtils.isEmpty(et_name_weapon.getText().toString()
                        .trim())) {
                    showToast(mActivity
                            .getString(R.string.param_add_name_weapon));
                } else {
                    // The progress dialog is shown here and hidden by whichever task finishes the
                    // flow, either through onBackPress or through showProgressDialog(false) after
                    // a failure.
                    if (ConnectivityUtils.isConnected(mActivity)) {
                        showProgressDialog(true);
                        // In add mode the weapon must exist on the server before its documents can
                        // be uploaded, so PostWeapon starts the uploads itself once it has the new
                        // id.
                        if (etWeapon == null)
                            new PostWeapon().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else {
                            // In edit mode, new documents are uploaded and the screen closes when
                            // the last upload finishes; EditWeapon runs when nothing new needs
                            // uploading or when the photo changed.
                            int size = listDocuments.size();
                            if (size > 0) {
                                boolean isPosted = false;
                                // A fresh list is made on each submit. For example, two new
                                // documents with ids "12" and "15" and a changed photo give ["12",
                                // "15", "photo"]; each finished request removes its own entry, and
                                // the one that empties the list closes the screen.
                                task = new ArrayList<String>();
                                for (int i = 0; i < size; i++) {
                                    WeaponAlbum document = listDocuments.get(i);
                                    // documents already on the server are skipped
                                    if (document.data.contains("/uploads/"))
                                        continue;
                                    new PostWeaponMedia(etWeapon.id, document).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    // Pending uploads are keyed by document id, which for camera
                                    // documents is the media-store _ID read in onActivityResult.
                                    task.add(document.id);
                                    isPosted = true;
                                }
                                // When every document is already on the server, task stays empty,
                                // and EditWeapon sends the form and closes the screen on success.
                                if (!isPosted) {
                                    new EditWeapon().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else if (!TextUtils.isEmpty(selectedMediaPath)
                                        && (TextUtils.isEmpty(etWeapon.photo) || !etWeapon.photo.equalsIgnoreCase(selectedMediaPath))) {
                                    // the photo is only sent by EditWeapon, tracked with the uploads
                                    task.add(PHOTO_TASK);
                                    new EditWeapon().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            } else
                                new EditWeapon().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        showToastNoNetwork();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same dialog layout and the same option array as the photo picker; position 0 opens
     * the camera and position 1 opens the album screen.
     */
    public void showDialogToSelectDocuments() {
        final Dialog dialog = new Dialog(mActivity);
        Window window = dialog.getWindow();
        // A window feature must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCancelable(true);

        ListView modeList = (ListView) dialog.findViewById(R.id.listview);

        String[] array = getResources().getStringArray(R.array.alert_post_photo_dropdown);

        modeList.setAdapter(new DialogListAdapter(new ArrayList<String>(Arrays.asList(array))));
        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view,
                                    int position, long arg3) {

                switch (position) {
                    case 0:
                        // An empty media-store row titled with a generated name is inserted before
                        // the capture, so the photo is written into the media store and the row's
                        // _ID later becomes the document id.
                        ContentValues values = new ContentValues();
                        values.put(Media.TITLE, getFileNameNoExtension());
                        mImageCaptureUriDocument = mActivity.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUriDocument);
                        // The result comes back to onActivityResult as CAMERA_DOCUMENT_REQUEST,
                        // where the row is either read into a document or deleted.
                        startActivityForResult(intent, CAMERA_DOCUMENT_REQUEST);
                        break;
                    case 1:
                        // The album screen receives listDocuments and replaces this one on the
                        // back stack; on return, onResume redraws the list if the album set the
                        // change flag.
                        WeaponAlbumFragment fr = WeaponAlbumFragment.getInstance(listDocuments);
                        FragmentTransaction transaction = mActivity.getSupportFragmentManager()
                                .beginTransaction();
                        transaction.replace(R.id.content_frame, fr,
                                "WeaponAlbumFragment");
                        transaction.addToBackStack(null);
                        transaction.commit();
                        break;
                    default:
                        break;
                }

                // The dialog closes after any choice, including positions that match no case.
                dialog.cancel();
            }
        });

        dialog.show();
    }

    public void showDialogToSelectMedia() {
        final Dialog dialog = new Dialog(mActivity);
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCancelable(true);

        ListView modeList = (ListView) dialog.findViewById(R.id.listview);

        String[] array = getResources().getStringArray(R.array.alert_post_photo_dropdown);

        modeList.setAdapter(new DialogListAdapter(new ArrayList<String>(Arrays.asList(array))));
        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view,
                                    int position, long arg3) {

                switch (position) {
                    case 0:
                        // The output file is created before the camera starts, and its path is
                        // kept in pendingCameraPath, which survives recreation; it becomes the
                        // selected photo only after onActivityResult accepts the capture.
                        File output = CommonMethods
                                .getOutputMediaFile();
                        pendingCameraPath = output.getAbsolutePath();
                        mImageCaptureUri = CommonMethods
                                .getUriFromFile(mActivity, output);
                        Intent intent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                mImageCaptureUri);
                        startActivityForResult(intent, CAMERA_PHOTO_REQUEST);

                        break;
                    case 1:
                        // Any image type may be picked; the returned URI is turned into a file
                        // path in onActivityResult.
                        intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, GALLERY_PHOTO_REQUEST);

                        break;
                    default:
                        break;
                }

                dialog.cancel();
            }
        });

        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The outer try logs any failure from the three branches, and super.onActivityResult is
        // still called afterwards.
        try {
            if (requestCode == CAMERA_PHOTO_REQUEST) {
                // Any result other than canceled is accepted; a capture that fails the size check
                // leaves the previous photo selected.
                if (resultCode != mActivity.RESULT_CANCELED) {
                    if (CommonMethods.checkMediaSizeBeforeUpload(mActivity, pendingCameraPath)) {
                        selectedMediaPath = pendingCameraPath;
                        displayPhoto(true);
                    }
                }
            }

            if (requestCode == CAMERA_DOCUMENT_REQUEST) {
                if (resultCode != mActivity.RESULT_CANCELED) {
                    try {
                        // The media-store row is resolved to a file path; when the path is null or
                        // the file fails the size check, the row inserted before the capture is
                        // deleted instead of being kept.
                        String documentPath = CommonMethods.getPath(mImageCaptureUriDocument, mActivity);
                        if (documentPath != null && CommonMethods.checkMediaSizeBeforeUpload(mActivity, documentPath)) {

                            // The order of the projection fixes the column indexes 0 to 3 read
                            // below.
                            String[] projection = new String[]{Media._ID, Media.DATA, Media.DATE_ADDED, Media.TITLE,};
                            Cursor cursor = mActivity.getContentResolver().query(
                                    mImageCaptureUriDocument, projection, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                WeaponAlbum weaponAlbum = new WeaponAlbum();
                                weaponAlbum.id = cursor.getString(0);
                                weaponAlbum.data = cursor.getString(1);
                                weaponAlbum.dateAdd = cursor.getString(2);
                                weaponAlbum.title = cursor.getString(3);
                                // Camera documents are always images, so they get code "1", the
                                // image code that WeaponAdapter and DeleteMediaDoInBackground also
                                // test for.
                                weaponAlbum.mediaType = "1";

                                listDocuments.add(weaponAlbum);
                                adapter.refill(listDocuments);
                                cursor.close();
                            }
                        } else {
                            try {
                                mActivity.getContentResolver().delete(mImageCaptureUriDocument, null, null);
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "Exception", e);
                    }
                }

            }

            if (requestCode == GALLERY_PHOTO_REQUEST) {
                if (resultCode != mActivity.RESULT_CANCELED) {
                    // The picked URI is turned into a file path; a null path, when it cannot be
                    // resolved, is ignored and the current photo stays.
                    String pickedPath = CommonMethods.getPath(data.getData(), mActivity);
                    Logger.d(TAG, "GALLERY_PHOTO_REQUEST >> "
                            + pickedPath);
                    Logger.d("uri", pickedPath + "");
                    if (pickedPath != null) {
                        if (CommonMethods.checkMediaSizeBeforeUpload(mActivity,
                                pickedPath)) {
                            selectedMediaPath = pickedPath;
                            displayPhoto(true);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.e(TAG, "Exception", e);
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * With isNew true the selection is a local file and is shown directly. With false it is a
     * server path whose last segment names a cache file: "/uploads/x/abc.jpg" is looked up as
     * Utils.ROOT_PATH + "/profiles/abc.jpg".
     */
    private void displayPhoto(boolean isNew) {
        if (!isNew) {
            String name = selectedMediaPath.substring(selectedMediaPath.lastIndexOf("/") + 1, selectedMediaPath.length());
            String path = Utils.ROOT_PATH + "/profiles/" + name;
            File f = new File(path);
            if (f.exists()) {
                // The preview replaces the insert button only when loading completes, in every
                // branch below.
                imageLoader.displayImage(file_path + path, ivSelectedPhoto, imageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        rlPhoto.setVisibility(View.GONE);
                        rlPhotoSelected.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                // The same path the lookup missed, so the downloaded copy lands where the next
                // call, and the copies written by PostWeapon and EditWeapon, will find it.
                final String path_thumb = f.getPath();

                // download from the server, cache locally, then show the cached copy
                imageLoader.loadImage(BaseWebService.getBaseImageUrl() + selectedMediaPath, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);

                        // The downloaded bitmap is scaled down with a limit of 500 and written to
                        // the profiles folder, then shown from that file, so later visits skip the
                        // download.
                        Utils.saveBitmapToFile(Utils.scaleDown(loadedImage, 500, false), path_thumb);
                        imageLoader.displayImage(file_path + path, ivSelectedPhoto, imageOptions, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                rlPhoto.setVisibility(View.GONE);
                                rlPhotoSelected.setVisibility(View.VISIBLE);
                            }
                        });

                    }
                });
            }
        } else {
            // A new pick is shown straight from its local path and is not copied into the profiles
            // cache here; PostWeapon and EditWeapon write that copy once the server replies.
            imageLoader.displayImage(file_path + selectedMediaPath,
                    ivSelectedPhoto, imageOptions,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            rlPhoto.setVisibility(View.GONE);
                            rlPhotoSelected.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    /**
     * Deletes one server-side document; on success it removes the row at the captured position,
     * removes the local copies that PostWeaponMedia wrote and drops the media from the cached
     * weapon.
     */
    private class DeleteMediaDoInBackground extends
            AsyncTask<Void, Void, Void> {
        /**
         * Stays null if the request throws, and onPostExecute checks for that before reading the
         * code.
         */
        WebResponse response;
        WeaponAlbum weapon;
        int position;

        public DeleteMediaDoInBackground(int position, WeaponAlbum weapon) {
            super();

            this.weapon = weapon;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been detached while the request ran; in that case neither the
            // views nor the cache are touched.
            if (isAdded()) {
                showProgressDialog(false);
                if (response != null && response.code == 200) {
                    // The position is the one captured when the row was bound, so it points at the
                    // row that was clicked as long as the list did not change in between.
                    removeDocument(position);

                    String data = weapon.data;
                    String path;
                    File file = null, file_thumb = null;
                    // The cached file names are rebuilt from the server path:
                    // "/uploads/m/xyz.jpeg" gives "xyz", then images/xyz.jpeg and
                    // images/xyz_thumb.jpeg, the same names PostWeaponMedia writes; PDFs ("0")
                    // have no thumbnail, and any other code deletes no file.
                    path = data;
                    path = path.substring(path.lastIndexOf("/") + 1,
                            path.lastIndexOf("."));

                    if (weapon.mediaType.equalsIgnoreCase("1")) {
                        file = new File(Utils.ROOT_PATH + "/images",
                                path + ".jpeg");
                        file_thumb = new File(Utils.ROOT_PATH + "/images",
                                path + "_thumb.jpeg");
                    } else if (weapon.mediaType.equalsIgnoreCase("3")) {
                        file = new File(Utils.ROOT_PATH + "/videos",
                                path + ".mp4");
                        file_thumb = new File(Utils.ROOT_PATH + "/videos",
                                path + "_thumb.jpeg");
                    } else if (weapon.mediaType.equalsIgnoreCase("0")) {
                        file = new File(Utils.ROOT_PATH + "/pdfs",
                                path + ".pdf");

                    }
                    if (file != null)
                        file.delete();
                    if (file_thumb != null)
                        file_thumb.delete();

                    try {
                        // The cache is rebuilt weapon by weapon; only the weapon being edited
                        // loses the media whose id matches id_server. An empty cache file or an
                        // empty array leaves the file and the flag as they are.
                        String weapons_json = loadJsonFile("weapons_cache");
                        if (!TextUtils.isEmpty(weapons_json)) {
                            JSONArray array = new JSONArray(weapons_json);
                            JSONArray arrayFilter = new JSONArray();
                            if (array.length() > 0) {
                                for (int index = 0; index < array.length(); index++) {
                                    JSONObject ob = array.getJSONObject(index);
                                    // etWeapon is set here because server deletions are only
                                    // offered in edit mode, as the row's delete listener shows.
                                    if (ob.getInt("id") == etWeapon.id) {
                                        JSONArray media_array = new JSONArray();
                                        JSONArray media = ob
                                                .getJSONArray("medias");
                                        for (int i = 0; i < media.length(); i++) {
                                            JSONObject obMedia = media
                                                    .getJSONObject(i);
                                            if (!obMedia
                                                    .getString("id")
                                                    .equalsIgnoreCase(
                                                            weapon.id_server))
                                                media_array.put(obMedia);
                                        }
                                        ob.put("medias", media_array);
                                    }

                                    arrayFilter.put(ob);

                                }
                                writeJsonfile("weapons_cache",
                                        arrayFilter.toString());
                                // The same flag is set after each cache write in this fragment,
                                // deletions included.
                                PreferenceUtils.saveBoolean(
                                        "param_weapon_added", true,
                                        mActivity);
                            }
                        }
                    } catch (Exception e) {
                        Logger.e(getClass().getName(), "Exception", e);
                    }
                }
            }
        }

        /**
         * Called from doInBackground, so the request runs off the main thread; a 503 opens the
         * maintenance screen and any other code except 200 shows the server's message, or a
         * generic one when the message is empty.
         */
        public void getWebserviceDetails() {
            try {
                String serviceUrl = "v2/users/" + weapon.id_server + "/profile/weapon/media";
                response = BaseWebService.getInstance().delete(serviceUrl);

                switch (response.code) {
                    case 200:
                        break;
                    case 503:
                        mActivity.finish();
                        // CLEAR_TASK together with NEW_TASK leaves the maintenance screen as the
                        // only activity in the task.
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    default:
                        if (!TextUtils.isEmpty(response.content))
                            showToast(response.content);
                        else
                            showToast(mActivity
                                    .getString(R.string.common_request_error));
                        break;
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
        }
    }

    /**
     * Removes the entry and refills the adapter, since the adapter shows its own copy of the list
     * and would not see the removal otherwise.
     */
    public void removeDocument(int position) {
        listDocuments.remove(position);
        adapter.refill(listDocuments);
    }

    /**
     * Rows for the two picker dialogs; each row shows one string from the options array.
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
        public Object getItem(int arg0) {
            return data.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // The position doubles as the row id, since the options have no ids of their own.
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = mActivity.getLayoutInflater().inflate(
                    R.layout.alert_list_row, parent, false);
            TextView text = (TextView) view.findViewById(R.id.spinnerText);
            text.setTypeface(helevita_regular);
            text.setText(data.get(position));
            return text;
        }
    }

    /**
     * Every successful submit ends here with the progress dialog still showing, so it is hidden
     * after the base class has handled the back navigation.
     */
    @Override
    public void onBackPress() {
        super.onBackPress();
        showProgressDialog(false);
    }

    /**
     * Creates the weapon on the server, appends the returned weapon to the cache, caches the
     * photo, and then starts the document uploads with the new id.
     */
    class PostWeapon extends AsyncTask<Void, Void, Void> {
        JSONObject jsonObj;
        WebResponse response;
        private int id = 0;
        String name;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A preset failing code makes onPostExecute treat an exception thrown before the
            // request finished as a failure.
            response = new WebResponse();
            response.code = 400;

            // The name is read on the main thread before the work starts, because views must not
            // be touched from doInBackground.
            name = et_name_weapon.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String serviceUrl = "v2/users/profiles/weapons";

            // A LinkedHashMap keeps the form fields in the order they are put in.
            HashMap<String, String> contentBody = new LinkedHashMap<>();
            contentBody.put("weapon[name]", name);

            if (selectedtype != -1)
                contentBody.put("weapon[type]", String.valueOf(selectedtype));

            if (selectedCalibre != 0)
                contentBody.put("weapon[calibre]", String.valueOf(selectedCalibre));

            if (selectedBrand != 0)
                contentBody.put("weapon[brand]", String.valueOf(selectedBrand));

            if (!TextUtils.isEmpty(selectedMediaPath)) {
                // The photo field value is the generated file name and the local path joined by
                // "--", the same form PostWeaponMedia uses with a document's title and path.
                contentBody.put("weapon[photo][file]", getFileName() + "--" + selectedMediaPath);
            }
            try {

                int timeout = 10;
                response = BaseWebService.getInstance(timeout).postFile(serviceUrl, contentBody);
                if (response.code == 200) {
                    if (!TextUtils.isEmpty(response.content)) {
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("weapon")) {
                            JSONObject weapon_old = jsonObj.getJSONObject("weapon");
                            // The id stays 0 unless the reply holds a weapon, and onPostExecute
                            // needs a non-zero id before it starts any upload.
                            id = weapon_old.getInt("id");
                            String weapons_json = loadJsonFile("weapons_cache");
                            JSONArray array = null;
                            if (!TextUtils.isEmpty(weapons_json))
                                array = new JSONArray(weapons_json);
                            else
                                array = new JSONArray();
                            // The new weapon is appended to the existing cache, or becomes its
                            // only entry when the cache is empty.
                            array.put(weapon_old);
                            writeJsonfile("weapons_cache", array.toString());

                            if (weapon_old.has("photo")) {
                                JSONObject objectPhoto = weapon_old.getJSONObject("photo");
                                if (objectPhoto.has("path")) {
                                    String dest = objectPhoto.getString("path");

                                    dest = dest.substring(dest.lastIndexOf("/") + 1, dest.length());
                                    final File file = new File(Utils.ROOT_PATH + "/profiles", dest);

                                    // The local photo is scaled down and saved under the server's
                                    // file name in the profiles folder, so that
                                    // displayPhoto(false) finds it later without downloading.
                                    imageLoader.loadImage(file_path + selectedMediaPath, new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            super.onLoadingComplete(imageUri, view, loadedImage);
                                            if (loadedImage != null)
                                                Utils.saveBitmapToFile(Utils.scaleDown(loadedImage, 500, false), file.getPath());
                                        }
                                    });
                                }

                            }
                        }
                    }
                } else
                    showToast(R.string.common_request_error);
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Success needs both a 200 code and a parsed id. With no documents the screen closes
            // at once; otherwise the last finished upload closes it. On failure only the dialog is
            // hidden and the form keeps its values.
            if (response.code == 200 && id != 0) {
                PreferenceUtils.saveBoolean("param_weapon_added", true, mActivity);
                int size = listDocuments.size();
                if (size > 0) {
                    task = new ArrayList<String>();
                    for (int i = 0; i < size; i++) {
                        WeaponAlbum document = listDocuments.get(i);
                        // Every document is uploaded in add mode, as none of them is on the server
                        // yet.
                        new PostWeaponMedia(id, document).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        task.add(document.id);
                    }
                } else
                    onBackPress();

            } else
                showProgressDialog(false);
        }
    }

    /**
     * Sends the edited fields, and the photo when it changed, then replaces this weapon's entry in
     * the cache.
     */
    class EditWeapon extends AsyncTask<Void, Void, Void> {
        JSONObject jsonObj;
        WebResponse response;

        String name;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            response = new WebResponse();
            response.code = 400;

            name = et_name_weapon.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The weapon id is part of the URL, so this request updates the existing weapon
            // instead of creating one.
            String serviceUrl = "v2/users/" + etWeapon.id + "/profiles/weapons/media";

            try {
                HashMap<String, String> contentBody = new LinkedHashMap<>();
                contentBody.put("weapon[name]", name);
                if (selectedtype != -1)
                    contentBody.put("weapon[type]", String.valueOf(selectedtype));

                if (selectedCalibre != 0)
                    contentBody.put("weapon[calibre]", String.valueOf(selectedCalibre));

                if (selectedBrand != 0)
                    contentBody.put("weapon[brand]", String.valueOf(selectedBrand));

                // send the photo only when it was changed
                if (!TextUtils.isEmpty(selectedMediaPath)
                        && (TextUtils.isEmpty(etWeapon.photo) || !etWeapon.photo.equalsIgnoreCase(selectedMediaPath))) {
                    contentBody.put("weapon[photo][file]", getFileName() + "--" + selectedMediaPath);
                }
                int timeout = 10;
                response = BaseWebService.getInstance(timeout).postFile(serviceUrl, contentBody);
                if (response.code == 200) {
                    if (!TextUtils.isEmpty(response.content)) {
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("weapon")) {
                            JSONObject weapon_old = jsonObj.getJSONObject("weapon");
                            int id = weapon_old.getInt("id");
                            // Uploads started by onClick run at the same time on the thread pool
                            // and rewrite the same file, so the read and the rewrite are done
                            // under the shared lock, or one write could overwrite the other.
                            synchronized (CACHE_LOCK) {
                                String weapons_json = loadJsonFile("weapons_cache");
                                JSONArray array = new JSONArray();
                                if (!TextUtils.isEmpty(weapons_json)) {
                                    JSONArray arrayOld = new JSONArray(weapons_json);
                                    for (int index = 0; index < arrayOld.length(); index++) {
                                        JSONObject object = arrayOld.getJSONObject(index);
                                        // The entry with the same id is replaced in place and the
                                        // others are kept in order: a cache [7, 9] with a reply
                                        // for 9 becomes [7, new 9].
                                        if (object.getInt("id") == id)
                                            array.put(weapon_old);
                                        else
                                            array.put(object);
                                    }
                                } else
                                    array.put(weapon_old);

                                writeJsonfile("weapons_cache", array.toString());
                            }
                            PreferenceUtils.saveBoolean("param_weapon_added", true, mActivity);
                            if (weapon_old.has("photo")) {
                                JSONObject objectPhoto = weapon_old.getJSONObject("photo");
                                if (objectPhoto.has("path")) {
                                    String dest = objectPhoto.getString("path");
                                    dest = dest.substring(dest.lastIndexOf("/") + 1, dest.length());
                                    final File file = new File(Utils.ROOT_PATH + "/profiles", dest);

                                    // As in PostWeapon, the selected photo is scaled down and
                                    // saved under the server's file name in the profiles folder.
                                    imageLoader.loadImage(file_path + selectedMediaPath, new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            super.onLoadingComplete(imageUri, view, loadedImage);
                                            if (loadedImage != null) {
                                                Utils.saveBitmapToFile(Utils.scaleDown(loadedImage, 500, false), file.getPath());
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else
                    showToast(R.string.common_request_error);
            } catch (Exception e) {
                Logger.d(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showProgressDialog(false);
            // The screen closes only on 200, and not while document uploads are still pending;
            // on failure it stays open with the entered values, unless the refused photo was the
            // last of the uploads, done too, as a refused document is.
            if (response.code == 200) {
                // For example, with task ["12", "photo"], if EditWeapon finishes first it removes
                // "photo", sees one upload left and returns; the upload of "12" then closes the
                // screen.
                if (task != null && task.remove(PHOTO_TASK) && task.size() > 0)
                    return;
                onBackPress();
            } else if (task != null && task.remove(PHOTO_TASK) && task.size() == 0)
                onBackPress();
        }
    }

    /**
     * Uploads a single document to the weapon with the given id, copies the file into the local
     * cache under the server's name and appends the returned media to the cached weapon.
     */
    class PostWeaponMedia extends AsyncTask<Void, Void, Void> {
        JSONObject jsonObj;
        WebResponse response;
        private int id = 0;
        String name;
        private WeaponAlbum document;

        public PostWeaponMedia(int id, WeaponAlbum document) {
            this.id = id;
            this.document = document;
            // The name is read in the constructor because it runs on the main thread, in onClick
            // or in PostWeapon's onPostExecute.
            name = et_name_weapon.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The id passed in is the weapon id: the new id from PostWeapon in add mode, or
            // etWeapon.id in edit mode.
            String serviceUrl = "v2/users/" + id + "/profiles/addpicweapons/media";

            HashMap<String, String> contentBody = new LinkedHashMap<>();

            contentBody.put("weapon[name]", name);

            if (selectedtype != -1)
                contentBody.put("weapon[type]", String.valueOf(selectedtype));

            if (selectedCalibre != 0)
                contentBody.put("weapon[calibre]", String.valueOf(selectedCalibre));

            if (selectedBrand != 0)
                contentBody.put("weapon[brand]", String.valueOf(selectedBrand));

            // The document goes in as its title and its local path joined by "--", like the photo
            // field in the other requests.
            contentBody.put("weapon[medias][1000][file]", document.title + "--" + document.data);


            try {
                int timeout = 10;
                response = BaseWebService.getInstance(timeout).postFile(serviceUrl, contentBody);
                if (response.code == 200) {
                    if (!TextUtils.isEmpty(response.content)) {
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("weapon")) {
                            JSONObject weapon_old = jsonObj.getJSONObject("weapon");
                            if (weapon_old.has("medias")) {
                                JSONObject mediaObject = weapon_old.getJSONObject("medias");
                                if (mediaObject.has("lastpic")) {
                                    JSONObject objectPhoto = mediaObject.getJSONObject("lastpic");
                                    if (objectPhoto.has("path")) {
                                        String dest = objectPhoto.getString("path");
                                        // The server path is stripped of its folder and extension,
                                        // so ".../abc.jpeg" becomes "abc" and the cache names are
                                        // built from it below.
                                        dest = dest.substring(dest.lastIndexOf("/") + 1, dest.lastIndexOf("."));
                                        File file = null;
                                        // This local variable hides the field of the same name; it
                                        // starts as a media-store URI prefix to which the
                                        // document's own id is added.
                                        String file_path = "content://media/external/";
                                        File file_thumb = null;
                                        // 100: image, 101: video, otherwise pdf
                                        int type = objectPhoto.getInt("type");
                                        if (type == 100) {
                                            file = new File(Utils.ROOT_PATH + "/images", dest + ".jpeg");
                                            file_path += "images/media/" + document.id;
                                            file_thumb = new File(Utils.ROOT_PATH + "/images", dest + "_thumb.jpeg");
                                        } else if (type == 101) {
                                            file = new File(Utils.ROOT_PATH + "/videos", dest + ".mp4");
                                            file_path += "video/media/" + document.id;
                                            file_thumb = new File(Utils.ROOT_PATH + "/videos", dest + "_thumb.jpeg");
                                        } else {
                                            file = new File(Utils.ROOT_PATH + "/pdfs", dest + ".pdf");
                                        }
                                        // The local file is copied under the server's name, the
                                        // same name that DeleteMediaDoInBackground later deletes.
                                        Utils.copyFile(document.data, file.getPath());

                                        if (file_thumb != null) {
                                            final String path_thumb = file_thumb.getPath();
                                            // The thumbnail is made from the media-store row,
                                            // scaled down with a limit of 500 and saved next to
                                            // the copy; PDFs get none.
                                            imageLoader.loadImage(file_path, new SimpleImageLoadingListener() {
                                                @Override
                                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                                    Utils.saveBitmapToFile(Utils.scaleDown(loadedImage, 500, false), path_thumb);
                                                }
                                            });
                                        }


                                        // Several uploads, and possibly EditWeapon, rewrite this
                                        // file at the same time, so the whole read, change and
                                        // write is done under the lock.
                                        synchronized (CACHE_LOCK) {
                                            String weapons_json = loadJsonFile("weapons_cache");
                                            JSONArray array = new JSONArray(weapons_json);
                                            for (int index = 0; index < array.length(); index++) {
                                                JSONObject object = array.getJSONObject(index);
                                                if (object.has("id")) {
                                                    int weaponId = object.getInt("id");
                                                    if (id == weaponId) {
                                                        // The new media is added only to a cached weapon
                                                        // that already has a medias array.
                                                        if (object.has("medias")) {
                                                            object.getJSONArray("medias").put(objectPhoto);
                                                        }
                                                    }
                                                }
                                            }
                                            writeJsonfile("weapons_cache", array.toString());
                                        }
                                    }
                                }
                            }
                            // The flag is set whenever the reply holds a weapon, even when no
                            // lastpic was returned.
                            PreferenceUtils.saveBoolean("param_weapon_added", true, mActivity);
                        }
                    }
                } else
                    showToast(R.string.common_request_error);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // When task was filled, the screen closes only after the last pending upload is done;
            // a refused one, told by its toast, is done too: the weapon is saved, and the form
            // sent again would send the other documents again, or add a second weapon.
            if (response != null && response.code == 200) {
                // When task was never filled, as for a single upload outside the tracked flow, a
                // 200 closes the screen directly.
                if (task != null && task.size() > 0) {
                    System.out.println("Remove Id file: " + document.id);
                    task.remove(document.id);
                    if (task.size() == 0) {
                        onBackPress();
                    }
                } else
                    onBackPress();
            } else if (task != null && task.remove(document.id) && task.size() == 0)
                onBackPress();
        }

    }

    /**
     * Shows listDocuments in three kinds of rows: PDFs (code "0") with a fixed icon, local media
     * loaded by media-store id, and server media shown from a cached thumbnail that is downloaded
     * when missing.
     */
    public class WeaponAdapter extends ArrayAdapter<WeaponAlbum> {
        private Context context;
        private ArrayList<WeaponAlbum> values;

        public WeaponAdapter(Context context, ArrayList<WeaponAlbum> listDocuments) {
            // The resource id is -1 because getView inflates its own layout and never uses the
            // base class's.
            super(context, -1, listDocuments);
            this.context = context;
            this.values = listDocuments;
        }

        /**
         * The size comes from values, which after any refill is the adapter's own copy, not the
         * list passed to the constructor.
         */
        public int getCount() {
            return values.size();
        }

        public void refill(ArrayList<WeaponAlbum> data) {
            // Copying means later changes to the caller's list stay unseen until the next refill.
            this.values = new ArrayList<WeaponAlbum>(data);
            notifyDataSetChanged();
        }

        /**
         * Holds the row's views so that a recycled row skips the findViewById lookups.
         */
        class ViewHolder {
            ImageView image;
            TextView title;
            RelativeLayout rlDetele;

        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.document_item, parent,
                        false);
                viewHolder = new ViewHolder();


                viewHolder.image = (ImageView) convertView
                        .findViewById(R.id.imageThumbnail);
                viewHolder.title = (TextView) convertView
                        .findViewById(R.id.title);
                viewHolder.rlDetele = (RelativeLayout) convertView
                        .findViewById(R.id.rl_delete);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final WeaponAlbum album = values.get(position);
            // A null entry leaves the row as it is, without binding or a delete listener.
            if (album == null)
                return convertView;
            final String data = album.data;
            // Crop is the default; the PDF branch switches to centre-inside so its icon is not
            // cut.
            viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String path;
            File file;
            if (album.mediaType.equalsIgnoreCase("0")) {
                viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                viewHolder.title.setText(album.title + ".pdf");
                imageLoader.displayImage("drawable://2131231698", viewHolder.image);
            } else if (!TextUtils.isEmpty(album.id)) {
                // local media: load from the media store
                viewHolder.title.setText(album.title + data.substring(data.lastIndexOf("."), data.length()));
                // Local media is loaded through its media-store URI, images with code "1" and
                // videos with "3"; other codes load no image.
                if (album.mediaType.equalsIgnoreCase("1"))
                    imageLoader.displayImage("content://media/external/images/media/" + album.id, viewHolder.image, imageOptions);
                else if (album.mediaType.equalsIgnoreCase("3"))
                    imageLoader.displayImage("content://media/external/video/media/" + album.id, viewHolder.image, imageOptions);

            } else {
                // remote media: use the cached thumbnail or download it
                final ViewHolder holder = viewHolder;
                // The thumbnail name follows the server path: "/uploads/a/b.jpeg" becomes
                // "b_thumb.jpeg", the name PostWeaponMedia writes after an upload.
                path = data;
                path = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
                path += "_thumb.jpeg";

                if (album.mediaType.equalsIgnoreCase("1")) {

                    holder.title.setText(album.title + data.substring(data.lastIndexOf("."), data.length()));
                    final String namePhoto = Utils.ROOT_PATH + "/images/" + path;
                    file = new File(namePhoto);
                    if (file.exists()) {
                        imageLoader.displayImage(file_path + namePhoto, holder.image, imageOptions);
                    } else {
                        final String path_thumb = file.getPath();
                        // When the thumbnail is missing the original is downloaded, scaled down
                        // with a limit of 500, saved under the thumbnail name and then shown from
                        // that file.
                        imageLoader.loadImage(BaseWebService.getBaseImageUrl() + data, new SimpleImageLoadingListener() {
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);

                                Utils.saveBitmapToFile(Utils.scaleDown(loadedImage, 500, false), path_thumb);
                                imageLoader.displayImage(file_path + namePhoto, holder.image, imageOptions);
                            }
                        });
                    }
                } else if (album.mediaType.equalsIgnoreCase("3")) {
                    holder.title.setText(album.title + ".mp4");
                    final String namePhoto = Utils.ROOT_PATH + "/videos/" + path;
                    file = new File(namePhoto);
                    if (file.exists()) {
                        imageLoader.displayImage(file_path + namePhoto, holder.image, imageOptions);
                    } else {
                        final String path_thumb = file.getPath();
                        imageLoader.loadImage(BaseWebService.getBaseImageUrl() + data, new SimpleImageLoadingListener() {
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                Utils.saveBitmapToFile(Utils.scaleDown(loadedImage, 500, false), path_thumb);
                                imageLoader.displayImage(file_path + namePhoto, holder.image, imageOptions);
                            }
                        });
                    }
                }

            }

            // The listener is set again on each bind because rows are recycled, and it must carry
            // the current position and album.
            viewHolder.rlDetele.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // In add mode, or for a document not yet uploaded, nothing is on the server, so
                    // the row is removed locally; otherwise the removal is confirmed and sent to
                    // the server first.
                    if (etWeapon == null || !album.data.contains("/uploads/"))
                        removeDocument(position);
                    else {
                        // Removing a server document needs a confirmation first, and connectivity
                        // is checked only after the user confirms.
                        CommonMethods.showConfirmMessage(mActivity,
                                Menu.NONE, mActivity.getString(R.string.param_delete_media), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (ConnectivityUtils.isConnected(mActivity)) {
                                            new DeleteMediaDoInBackground(position, album).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        } else {
                                            showToastNoNetwork();
                                        }
                                    }
                                });
                    }
                }
            });

            return convertView;
        }


        @Override
        public WeaponAlbum getItem(int position) {
            // A position outside the copied list returns null instead of throwing.
            if (position < 0 || position >= values.size()) {
                return null;
            }

            return values.get(position);
        }

    }

    /**
     * Each of the four menu handlers calls returnFragmentByName with "MyProfileListFragment", then
     * replaces the content frame with its target screen and adds the change to the back stack.
     */
    @Override
    protected void callParamEmail() {
        super.callParamEmail();

        mActivity.returnFragmentByName("MyProfileListFragment");
        Fragment newContent = new GeneralEmailFragment();
        FragmentTransaction transaction = mActivity
                .getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, newContent,
                "GeneralEmailFragment");
        transaction.addToBackStack("GeneralEmailFragment");
        transaction.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();

        mActivity.returnFragmentByName("MyProfileListFragment");
        Fragment newContent = new GeneralSmartPhoneFragment();
        FragmentTransaction transaction = mActivity
                .getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, newContent,
                "GeneralSmartPhoneFragment");
        transaction.addToBackStack("GeneralSmartPhoneFragment");
        transaction.commit();
    }

    @Override
    protected void callParamAddress() {

        super.callParamAddress();

        mActivity.returnFragmentByName("MyProfileListFragment");
        Fragment newContent = new ParamFavoriteFragment();
        FragmentTransaction transaction = mActivity
                .getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, newContent,
                "ParamFavoriteFragment");
        transaction.addToBackStack("ParamFavoriteFragment");
        transaction.commit();

    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        mActivity.returnFragmentByName("MyProfileListFragment");
        Fragment newContent = new ParamPublicationFragment();
        FragmentTransaction transaction = mActivity
                .getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, newContent,
                "ParamPublicationFragment");
        // Unlike the other three handlers, this back-stack entry has no name.
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
