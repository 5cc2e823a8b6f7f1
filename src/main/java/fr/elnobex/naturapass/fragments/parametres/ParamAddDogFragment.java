/*
 * Lets the user create or edit a dog profile with name, sex, breed, type, birthday, a profile
 * photo and a list of attached documents. On validation, a new dog is posted first, and each
 * listed document is uploaded against the id the server returns. An existing dog gets uploads for
 * the documents not yet on the server, plus an edit request when needed. The field task holds the
 * keys of the requests still running, and the screen closes through onBackPress once that list is
 * empty. Successful requests rewrite the "dog_cache" JSON file and set the "param_dog_added"
 * preference.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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
import fr.elnobex.naturapass.bean.BreedDog;
import fr.elnobex.naturapass.bean.Dog;
import fr.elnobex.naturapass.bean.TypeDog;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.DogBreedDB;
import fr.elnobex.naturapass.database.DogTypeDB;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for the validate button, the document and photo insert
 * rows, the photo edit row and the date row, and onClick tells them apart by view id. Breed and
 * type lists are loaded from local databases in onCreate, before onCreateView builds the spinners
 * from them.
 */
public class ParamAddDogFragment extends ParamBaseFragment implements OnClickListener {

    private static final String TAG = "ParamAddDogFragment";
    /**
     * Request codes passed to startActivityForResult and compared in onActivityResult. Each branch
     * there tests exactly one code, so the three values must stay distinct from each other.
     */
    private static final int CAMERA_PHOTO_REQUEST = 1889;
    private static final int GALLERY_PHOTO_REQUEST = 2889;
    private static final int CAMERA_DOCUMENT_REQUEST = 3889;
    // marks the photo request among the pending uploads in task
    private static final String PHOTO_TASK = "photo";

    /**
     * rlPhoto stays visible until a chosen or stored photo finishes loading; each load listener in
     * displayPhoto then hides it and shows rlPhotoSelected in its place.
     */
    private LinearLayout rlPhoto;
    private RelativeLayout rlPhotoSelected;
    private LinearLayout btnInsertPhoto;
    private EditText et_name_dog;
    private TextView tvTitle;
    private TextView tv_date_dog;
    private RelativeLayout rlValider;
    private RelativeLayout rl_date_dog;
    private RelativeLayout rl_spinner_breed_dog;
    private RelativeLayout rl_spinner_type_dog;
    private ImageView ivSelectedPhoto;
    private RelativeLayout rlEditPhoto;
    private Spinner spSex;
    private Spinner spBreedDog;
    private Spinner spTypeDog;
    private ArrayList<WeaponAlbum> listDocuments;
    private ExpandableHeightListView lsDocuments;
    private WeaponAdapter adapter;
    /**
     * Entries of the sex spinner, read from an array resource; the first entry acts as the hint,
     * so the value sent for position p is p - 1.
     */
    private String[] arrSex;
    /**
     * The three selections use -1 for "nothing chosen", which is the hint row at spinner position
     * 0. Any other value is the spinner position minus one, so it indexes arrSex, breeds or
     * typeDogs directly. The request tasks omit a field whose selection is negative.
     */
    private int selectedSex = -1;
    private int selectedBreed = -1;
    private int selectedType = -1;
    /**
     * Path of the profile photo: the server path copied from etDog.photo when editing, or a local
     * absolute path after a camera capture or gallery pick. Comparing it with etDog.photo decides
     * whether an edit resends the photo.
     */
    private String selectedMediaPath;
    // the camera's target file, the selection only once the capture is accepted
    private String pendingCameraPath;
    /**
     * Output URI handed to the camera for the profile photo; the capture lands in the file whose
     * path is kept in pendingCameraPath.
     */
    private Uri mImageCaptureUri;
    private TextView tv_document;
    /**
     * Prefix put in front of an absolute local path to form the URI string passed to the image
     * loader.
     */
    private final String file_path = "file:///";
    /**
     * Built once per view in onCreateView and shared by the photo display and the document
     * thumbnails.
     */
    private DisplayImageOptions imageOptions;
    private RelativeLayout rl_insert_documents;
    /**
     * Both lists come from loadCacheData. Spinner position p above zero corresponds to index p - 1
     * in these lists, because row 0 holds the hint text.
     */
    private ArrayList<TypeDog> typeDogs;
    private ArrayList<BreedDog> breeds;
    /**
     * The dog being edited, or null when adding one. It decides the screen title, whether
     * validation posts a new dog or edits this one, and whether deleting a document asks the
     * server.
     */
    private Dog etDog;
    /**
     * MediaStore row created before the camera starts for a document. It is saved in the instance
     * state, because the result may arrive in a rebuilt fragment that must still read or delete
     * that row.
     */
    private Uri mImageCaptureUriDocument;
    /**
     * Keys of the uploads still running, which are document ids, plus PHOTO_TASK when an edit also
     * sends a changed photo. It is created anew at each validation that has documents, and each
     * finishing request removes its own key.
     */
    private ArrayList<String> task;
    /**
     * Birthday as epoch milliseconds. Zero means none was set, so no birthday field is sent and
     * the date picker opens on today.
     */
    private long birthDay = 0L;

    /**
     * Creates the fragment for editing the given dog, or for adding a new one when it is null.
     *
     * @param etDog
     * @return
     */
    public static ParamAddDogFragment getInstance(Dog etDog) {
        // The dog, possibly null, travels in the arguments under "dog"; onCreate reads it back
        // with the same key.
        Bundle bundle = new Bundle();
        bundle.putParcelable("dog", etDog);
        ParamAddDogFragment fragment = new ParamAddDogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the saved state replaces the arguments, so an edited dog, the camera's
        // target path and the document URI all survive a camera round trip that rebuilt the
        // fragment.
        if (savedInstanceState != null) {
            etDog = savedInstanceState.getParcelable("dog");
            pendingCameraPath = savedInstanceState.getString("cameraPath");
            mImageCaptureUriDocument = savedInstanceState.getParcelable("documentUri");
        } else {
            etDog = getArguments() != null ? (Dog) getArguments().getParcelable("dog") : null;
        }
        // Must run before onCreateView, which builds the breed and type spinners from the lists
        // loaded here.
        loadCacheData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate; the pending camera path and document URI are
        // needed to finish a capture that returns after recreation.
        outState.putParcelable("dog", etDog);
        outState.putString("cameraPath", pendingCameraPath);
        outState.putParcelable("documentUri", mImageCaptureUriDocument);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.param_add_edit_dog, container, false);

        // Uses one placeholder drawable for loading, empty and failed images, and caches in memory
        // and on disk. It honours EXIF orientation and decodes as RGB_565, which takes two bytes
        // per pixel instead of four.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pdf_bg).showImageForEmptyUri(R.drawable.pdf_bg).showImageOnFail(R.drawable.pdf_bg).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        setupMenuBar(view, PARAM_PROFILE);
        et_name_dog = (EditText) view.findViewById(R.id.et_name_weapon);

        rlValider = (RelativeLayout) view.findViewById(R.id.btn_suivant);

        ivSelectedPhoto = (ImageView) view.findViewById(R.id.photo_selected);
        btnInsertPhoto = (LinearLayout) view.findViewById(R.id.insert_photo);

        rlPhotoSelected = (RelativeLayout) view.findViewById(R.id.rl_photo_selected);
        rlPhoto = (LinearLayout) view.findViewById(R.id.rl_photo);

        spBreedDog = (Spinner) view.findViewById(R.id.spinner_breed_dog);
        spSex = (Spinner) view.findViewById(R.id.spinner_sex_dog);
        spTypeDog = (Spinner) view.findViewById(R.id.spinner_type_dog);

        tv_date_dog = (TextView) view.findViewById(R.id.tv_date);
        rl_date_dog = (RelativeLayout) view.findViewById(R.id.value20);

        tvTitle = (TextView) view.findViewById(R.id.edit_title_tv);
        tv_document = (TextView) view.findViewById(R.id.tv_document);
        lsDocuments = (ExpandableHeightListView) view.findViewById(R.id.lst_documents);
        rl_insert_documents = (RelativeLayout) view.findViewById(R.id.insert_button);

        rlEditPhoto = (RelativeLayout) view.findViewById(R.id.rl_edit_photo);
        rl_spinner_breed_dog = (RelativeLayout) view.findViewById(R.id.rl_spinner_breed_dog);
        rl_spinner_type_dog = (RelativeLayout) view.findViewById(R.id.rl_spinner_type_dog);

        lsDocuments.setExpanded(true);
        // The selected-photo area starts hidden; displayPhoto swaps the two areas once an image
        // has actually loaded.
        rlPhotoSelected.setVisibility(View.GONE);
        rlPhoto.setVisibility(View.VISIBLE);
        rl_insert_documents.setOnClickListener(this);
        btnInsertPhoto.setOnClickListener(this);
        rlEditPhoto.setOnClickListener(this);
        rlValider.setOnClickListener(this);
        rl_date_dog.setOnClickListener(this);
        // kept when the view is made again: the album adds its documents to this list
        if (listDocuments == null)
            listDocuments = new ArrayList<WeaponAlbum>();
        // The adapter starts on the same list instance, but refill later gives it a copy, so
        // changes to listDocuments show up only after another refill.
        adapter = new WeaponAdapter(mActivity, listDocuments);
        lsDocuments.setAdapter(adapter);

        // Row 0 is the hint string and rows 1 to n are the breeds in database order. With no
        // cached breeds, the row is hidden and selectedBreed stays -1, so no breed is sent.
        if (breeds != null && breeds.size() > 0) {
            final ArrayList<String> breedList = new ArrayList<>();
            breedList.add(mActivity.getString(R.string.param_hint_dropdow_breed));
            for (BreedDog breed : breeds) {
                breedList.add(breed.name);
            }

            ArrayAdapter<String> breedAdapter = new ArrayAdapter<String>(mActivity, R.layout.param_spinner_item, breedList);
            breedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spBreedDog.setAdapter(breedAdapter);

            spBreedDog.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // Maps a spinner position to a breeds index: position 0 (the hint) gives -1,
                    // position 3 gives index 2.
                    if (arg2 == 0)
                        selectedBreed = -1;
                    else
                        selectedBreed = arg2 - 1;
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
        } else {
            rl_spinner_breed_dog.setVisibility(View.GONE);
        }
        // Built like the breed spinner: the hint comes first, then the type names. With no cached
        // types, the row is hidden and no type is sent.
        if (typeDogs != null && typeDogs.size() > 0) {
            final ArrayList<String> typelist = new ArrayList<>();
            typelist.add(mActivity.getString(R.string.param_hint_dropdow_type));
            for (TypeDog type : typeDogs) {
                typelist.add(type.name);
            }
            ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(mActivity, R.layout.param_spinner_item, typelist);
            typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spTypeDog.setAdapter(typeAdapter);
            spTypeDog.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // Position 0 clears the choice; position p gives typeDogs index p - 1.
                    if (arg2 == 0)
                        selectedType = -1;
                    else
                        selectedType = arg2 - 1;
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
        } else {
            rl_spinner_type_dog.setVisibility(View.GONE);
        }
        // The sex value sent to the server is the spinner position minus one. display reverses
        // this with etDog.sex + 1, so position 2 and a stored sex of 1 refer to the same entry.
        arrSex = mActivity.getResources().getStringArray(R.array.sex_dog_dropdown);
        ArrayAdapter<String> sexAdapter = new ArrayAdapter<String>(mActivity, R.layout.param_spinner_item, arrSex);
        sexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSex.setAdapter(sexAdapter);
        spSex.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Same offset as the other spinners: the hint row gives -1, and position 1 gives
                // sex value 0.
                if (arg2 == 0)
                    selectedSex = -1;
                else
                    selectedSex = arg2 - 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // When editing, display fills the form from etDog; when adding, the fields keep their
        // empty defaults.
        if (etDog != null) {
            tvTitle.setText(mActivity.getString(R.string.param_edit_chien));
            display();
        } else {
            tvTitle.setText(mActivity.getString(R.string.param_add_chien));
        }

        setupViews(view, true);
        tvTitle.setTypeface(helevita_bold);
        tv_document.setTypeface(helevita_bold);
        return view;
    }

    /**
     * Reads the breed and type lists from their database singletons. These lists back the spinners
     * and map the chosen positions to the ids sent in every request.
     */
    public void loadCacheData() {
        breeds = DogBreedDB.getInstance().get();
        typeDogs = DogTypeDB.getInstance().get();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is consumed once: it is removed before the refresh, so later resumes leave the
        // list alone. The refill picks up the documents added to listDocuments, which is the
        // instance handed to WeaponAlbumFragment.getInstance.
        if (PreferenceUtils.getBoolean("param_album_change", false, mActivity)) {
            PreferenceUtils.remove("param_album_change", mActivity);
            // The adapter may be missing if no view was built yet; otherwise refill copies the
            // current list into it.
            if (adapter == null) {
                adapter = new WeaponAdapter(mActivity, listDocuments);
                lsDocuments.setAdapter(adapter);
            } else {
                adapter.refill(listDocuments);
            }
        }
    }

    /**
     * Copies etDog into the form. The spinner selections applied here reach selectedSex,
     * selectedBreed and selectedType through the spinner listeners, not by direct assignment.
     */
    public void display() {
        et_name_dog.setText(etDog.name);
        // A negative sex means none is stored; stored sex s sits at spinner position s + 1 because
        // of the hint row.
        if (etDog.sex >= 0) {
            spSex.setSelection(etDog.sex + 1);
        }
        // The stored birthday is parsed with the same zoned pattern the request tasks use to send
        // it, then shown as day/month/year.
        if (!TextUtils.isEmpty(etDog.birthday)) {
            String yearFormat = "yyyy-MM-dd'T'HH:mm:ssZZZZ";
            birthDay = DateUtils.dateTimeStringToLong(yearFormat, etDog.birthday);
            tv_date_dog.setText(DateUtils.longToStringDateTime("dd/MM/yyyy", birthDay));
        }
        // The breed is matched by id, not by object, and placed at i + 1 for the hint row. An id
        // missing from the cached list leaves the spinner on the hint, so no breed is sent.
        if (etDog.breedDog != null) {
            BreedDog breedDog = etDog.breedDog;
            for (int i = 0; i < breeds.size(); i++) {
                if (breedDog.id == breeds.get(i).id) {
                    spBreedDog.setSelection(i + 1);
                    break;
                }
            }
        }
        // Types are matched by id in the same way; the first match wins and the loop stops.
        if (etDog.type != null) {
            TypeDog typeDog = etDog.type;
            for (int i = 0; i < typeDogs.size(); i++) {
                if (typeDog.id == typeDogs.get(i).id) {
                    spTypeDog.setSelection(i + 1);
                    break;
                }
            }
        }
        // listDocuments outlives the view, so display runs again on each onCreateView. The
        // containsAll test, based on WeaponAlbum equality, keeps the dog's documents from being
        // appended a second time.
        if (etDog.documents != null && !listDocuments.containsAll(etDog.documents)) {
            listDocuments.addAll(etDog.documents);
            adapter.refill(listDocuments);
        }
        // A stored photo is a server path, so displayPhoto(false) looks for a local copy under the
        // profiles folder before downloading it.
        if (!TextUtils.isEmpty(etDog.photo)) {
            selectedMediaPath = etDog.photo;
            displayPhoto(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by the clicked view's id; the photo insert and photo edit rows share one
        // case.
        switch (v.getId()) {
            case R.id.btn_suivant:
                // The network is checked before the progress dialog appears; without a connection
                // only a toast is shown and nothing is sent.
                if (ConnectivityUtils.isConnected(mActivity)) {
                    showProgressDialog(true);
                    // A new dog has no id yet, so PostDog creates it, and its onPostExecute starts
                    // the document uploads with the returned id.
                    if (etDog == null) {
                        PostDog post = new PostDog();
                        post.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // When editing, queued document uploads go out in parallel on the thread
                        // pool. Each one also resends the name, breed, type, sex and birthday
                        // fields, but not the photo, which only EditDog sends.
                        int count = listDocuments.size();
                        // Becomes true as soon as one document upload is started.
                        boolean saved = false;
                        if (count > 0) {
                            task = new ArrayList<>();
                            for (int i = 0; i < count; i++) {
                                WeaponAlbum document = listDocuments.get(i);
                                // documents already on the server are not sent again
                                if (!document.data.contains("/uploads/")) {
                                    // The local upload object shares the field's name, so the
                                    // pending list is reached as this.task two lines below.
                                    PostDogMedia task = new PostDogMedia(etDog.id, document);
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    saved = true;
                                    this.task.add(document.id);
                                }
                            }
                            // With no upload started, the edit alone runs, and it closes the
                            // screen on success because task holds no key. With uploads running
                            // and the photo unchanged, no edit request is made at all, since the
                            // uploads carry the form fields.
                            if (!saved) {
                                new EditDog().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else if (!TextUtils.isEmpty(selectedMediaPath) && (TextUtils.isEmpty(etDog.photo) || !etDog.photo.equalsIgnoreCase(selectedMediaPath))) {
                                // a changed photo is tracked with the uploads
                                task.add(PHOTO_TASK);
                                new EditDog().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        } else {
                            // With no documents listed, only the edit request runs; it sends the
                            // form fields and, if it changed, the photo.
                            new EditDog().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                } else {
                    showToastNoNetwork();
                }

                break;
            case R.id.insert_button:
                showDialogToSelectDocuments();
                break;
            case R.id.insert_photo:
            case R.id.rl_edit_photo:
                showDialogToSelectMedia();
                break;
            // The picker opens on the stored birthday, or on today's date when birthDay is zero.
            case R.id.value20:
                Calendar c = Calendar.getInstance();
                if (birthDay > 0) {
                    c.setTimeInMillis(birthDay);
                }
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePicker = new DatePickerDialog(mActivity,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // The picker's month is zero-based, hence the + 1: day 5,
                                // monthOfYear 2 and year Y are shown as "5/3/Y".
                                tv_date_dog.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                                // The milliseconds are derived by parsing the text just shown, so
                                // the displayed date and birthDay cannot disagree.
                                birthDay = DateUtils.dateTimeStringToLong("dd/MM/yyyy", tv_date_dog.getText().toString());
                            }
                        }, year, month, day);
                datePicker.show();
                break;
        }
    }

    /**
     * Offers the same two choices as the photo dialog, read from the same array resource. Choice 0
     * captures a document with the camera into a new MediaStore row; choice 1 opens the album
     * screen on the shared document list.
     */
    public void showDialogToSelectDocuments() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);

        dialog.setCancelable(true);
        final ListView listView = (ListView) dialog.findViewById(R.id.listview);
        final String[] list = getResources().getStringArray(R.array.alert_post_photo_dropdown);
        final ArrayList<String> items = new ArrayList<String>(Arrays.asList(list));

        listView.setAdapter(new DialogListAdapter(items));

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:

                        // An empty image row is inserted first, and the camera writes into its
                        // URI. onActivityResult then reads the row back as a document, or deletes
                        // it when the capture is unusable.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, getFileNameNoExtension());
                        mImageCaptureUriDocument = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        Intent imageCaptureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUriDocument);
                        startActivityForResult(imageCaptureIntent, CAMERA_DOCUMENT_REQUEST);
                        break;
                    case 1:
                        // listDocuments itself is handed over, so documents chosen on the album
                        // screen land in this fragment's list; onResume refreshes the adapter when
                        // the album flag is set.
                        WeaponAlbumFragment f = WeaponAlbumFragment.getInstance(listDocuments);
                        FragmentTransaction t = mActivity.getSupportFragmentManager().beginTransaction();
                        t.replace(R.id.content_frame, f, "WeaponAlbumFragment");
                        t.addToBackStack(null);
                        t.commit();
                        break;
                }
                // Any tap closes the dialog, including positions that match neither case.
                dialog.cancel();
            }
        });

        dialog.show();

    }

    /**
     * Choice 0 takes a new photo with the camera into a generated file, and choice 1 picks an
     * existing image from the gallery. Both results come back to onActivityResult.
     */
    public void showDialogToSelectMedia() {

        final Dialog dialog = new Dialog(mActivity);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);

        dialog.setCancelable(true);
        final ListView listView = (ListView) dialog.findViewById(R.id.listview);
        final String[] list = getResources().getStringArray(R.array.alert_post_photo_dropdown);
        final ArrayList<String> items = new ArrayList<String>(Arrays.asList(list));

        listView.setAdapter(new DialogListAdapter(items));

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // The photo path is kept before the camera starts, because the camera
                        // writes to that file and returns no data.
                        File file = CommonMethods.getOutputMediaFile();
                        pendingCameraPath = file.getAbsolutePath();
                        // The file is turned into a content URI through CommonMethods, and the
                        // camera is given that URI as its output.
                        mImageCaptureUri = CommonMethods.getUriFromFile(mActivity, file);
                        Intent imageCaptureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                        startActivityForResult(imageCaptureIntent, CAMERA_PHOTO_REQUEST);

                        break;
                    case 1:
                        // ACTION_PICK limited to images; the chosen item's URI arrives in the
                        // result intent's data.
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, GALLERY_PHOTO_REQUEST);
                        break;
                }
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Three independent checks, each in its own try block, so a failure while handling one result
     * neither hides the others nor skips the super call. Any result code other than
     * RESULT_CANCELED is treated as success.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            // Handles the profile photo taken by the camera, reading the file path kept in
            // pendingCameraPath.
            if ((requestCode == CAMERA_PHOTO_REQUEST) && resultCode != Activity.RESULT_CANCELED) {
                // The captured file must pass the size check; a refused capture leaves the
                // previous photo selected.
                if (CommonMethods.checkMediaSizeBeforeUpload(mActivity, pendingCameraPath)) {
                    selectedMediaPath = pendingCameraPath;
                    displayPhoto(true);
                }
            }

        } catch (Exception e) {
            Logger.e(TAG, "Exception", e);
        }
        try {
            if ((requestCode == CAMERA_DOCUMENT_REQUEST) && resultCode != Activity.RESULT_CANCELED) {
                // The document's file path is resolved from its MediaStore URI. A null path or an
                // oversized file sends control to the else branch, which removes the empty row
                // inserted before the capture.
                String documentPath = CommonMethods.getPath(mImageCaptureUriDocument, mActivity);
                if (documentPath != null && CommonMethods.checkMediaSizeBeforeUpload(mActivity, documentPath)) {
                    // Columns are read by index below, so this order fixes which column lands in
                    // id, data, dateAdd and title.
                    String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.ImageColumns.TITLE};
                    Cursor cursor = mActivity.getContentResolver().query(mImageCaptureUriDocument, projection, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        WeaponAlbum album = new WeaponAlbum();
                        // The MediaStore id becomes the document's key: the adapter builds its
                        // thumbnail URI from it, and the upload tasks track it in task.
                        album.id = cursor.getString(0);
                        album.data = cursor.getString(1);
                        album.dateAdd = cursor.getString(2);
                        album.title = cursor.getString(3);
                        // Marks the entry as an image for the adapter, the upload and the delete
                        // handling. Its local data path has no "/uploads/", so validation will
                        // upload it.
                        album.mediaType = "1";
                        listDocuments.add(album);
                        adapter.refill(listDocuments);
                        cursor.close();
                    }
                } else {
                    // Removal errors are ignored; the capture is dropped either way.
                    try {
                        mActivity.getContentResolver().delete(mImageCaptureUriDocument, null, null);
                    } catch (Exception e) {

                    }
                }

            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception", e);
        }

        // A gallery pick replaces the profile photo only when its path resolves and passes the
        // size check.
        if ((requestCode == GALLERY_PHOTO_REQUEST) && resultCode != Activity.RESULT_CANCELED) {
            try {
                String pickedPath = CommonMethods.getPath(data.getData(), mActivity);
                Logger.d(TAG, "GALLERY_PHOTO_REQUEST >> " + pickedPath);
                Logger.d("uri", pickedPath + "");
                // A URI that resolves to no file path is ignored.
                if (pickedPath != null) {
                    if (CommonMethods.checkMediaSizeBeforeUpload(mActivity, pickedPath)) {
                        selectedMediaPath = pickedPath;
                        displayPhoto(true);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }
        // Forwarded after local handling, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * With isLocalImage false, selectedMediaPath is a server path. Its last segment is looked for
     * under ROOT_PATH/profiles; if absent, the image is downloaded, scaled with Utils.scaleDown,
     * saved there, and then shown. With isLocalImage true, the local file is shown directly. The
     * placeholder is swapped only when loading completes.
     */
    private void displayPhoto(boolean isLocalImage) {

        // Example: a server path "a/b/abc.jpg" gives the local file ROOT_PATH +
        // "/profiles/abc.jpg".
        if (!isLocalImage) {
            int index = selectedMediaPath.lastIndexOf("/");
            String path = selectedMediaPath.substring(index + 1, selectedMediaPath.length());
            final String path_thumb = Utils.ROOT_PATH + "/profiles/" + path;
            File file = new File(path_thumb);

            // A cached copy, whether saved by an earlier download or by PostDog and EditDog from
            // the local pick, avoids any network request.
            if (file.exists()) {
                imageLoader.displayImage(file_path + path_thumb, ivSelectedPhoto, imageOptions, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        rlPhoto.setVisibility(View.GONE);
                        rlPhotoSelected.setVisibility(View.VISIBLE);
                    }

                });
            } else {
                final String name = file.getPath();
                // The download goes to the base image URL plus the server path. The result is
                // scaled, written to the same profiles path, and then displayed from that file, so
                // later displays find it cached.
                imageLoader.loadImage(BaseWebService.getBaseImageUrl() + selectedMediaPath, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        Bitmap bitmap = Utils.scaleDown(loadedImage, 500, false);
                        Utils.saveBitmapToFile(bitmap, name);
                        imageLoader.displayImage(file_path + path_thumb, ivSelectedPhoto, imageOptions, new SimpleImageLoadingListener() {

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
            // Camera and gallery results are absolute paths, shown directly through a file URI.
            String url = file_path + selectedMediaPath;
            imageLoader.displayImage(url, ivSelectedPhoto, imageOptions, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    rlPhoto.setVisibility(View.GONE);
                    rlPhotoSelected.setVisibility(View.VISIBLE);
                }

            });
        }

    }

    /**
     * Positions line up because the adapter's copy equals listDocuments after every refill; the
     * index must come from the row that was tapped.
     */
    public void removeDocument(int postion) {
        listDocuments.remove(postion);
        adapter.refill(listDocuments);
    }

    /**
     * After refill, the adapter keeps its own copy in values. getCount, getItem and getView all
     * read values, so the base ArrayAdapter's list is never consulted for display.
     */
    public class WeaponAdapter extends ArrayAdapter<WeaponAlbum> {
        private Context context;
        private ArrayList<WeaponAlbum> values;

        public WeaponAdapter(Context context, ArrayList<WeaponAlbum> values) {
            // The resource id -1 is never used for inflation, because getView inflates
            // document_item itself.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        /**
         * Counts values, which refill replaces, rather than the list given to the base class.
         */
        @Override
        public int getCount() {
            return values.size();
        }

        /**
         * Copies the list, so the rows keep showing this snapshot until the next refill.
         */
        public void refill(ArrayList<WeaponAlbum> list) {
            values = new ArrayList<WeaponAlbum>(list);
            notifyDataSetChanged();
        }

        /**
         * Row views are cached in the row's tag, so a reused row skips findViewById.
         */
        class ViewHolder {
            ImageView image;
            TextView title;
            RelativeLayout rlDetele;
        }

        @Override
        public View getView(final int position, View rowView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.document_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.image = (ImageView) rowView.findViewById(R.id.imageThumbnail);
                viewHolder.title = (TextView) rowView.findViewById(R.id.title);
                viewHolder.rlDetele = (RelativeLayout) rowView.findViewById(R.id.rl_delete);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }
            // Rows are drawn according to mediaType and id. "0" is shown as a PDF with a fixed
            // drawable. An item with an id is a local MediaStore entry, and its thumbnail comes
            // from a content URI built from that id. An item with an empty id is a server entry,
            // and its thumbnail is a cached file, downloaded when missing.
            final WeaponAlbum obj = values.get(position);
            if (obj != null) {
                String uri = obj.data;
                // The scale type is reset on every bind because rows are reused; the PDF branch
                // then changes it to CENTER_INSIDE.
                viewHolder.image.setScaleType(ScaleType.CENTER_CROP);
                if (obj.mediaType.equalsIgnoreCase("0")) {
                    viewHolder.image.setScaleType(ScaleType.CENTER_INSIDE);
                    viewHolder.title.setText(obj.title + ".pdf");
                    imageLoader.displayImage("drawable://2131231698", viewHolder.image);
                } else if (!TextUtils.isEmpty(obj.id)) {
                    // The extension keeps its dot: data "x/photo.jpg" with title "Doc" shows
                    // "Doc.jpg".
                    int lastIndex = uri.lastIndexOf(".");
                    String ex = uri.substring(lastIndex, uri.length());
                    viewHolder.title.setText(obj.title + ex);
                    if (obj.mediaType.equalsIgnoreCase("1"))
                        imageLoader.displayImage("content://media/external/images/media/" + obj.id, viewHolder.image, imageOptions);
                    else if (obj.mediaType.equalsIgnoreCase("3"))
                        imageLoader.displayImage("content://media/external/video/media/" + obj.id, viewHolder.image, imageOptions);
                } else {
                    // The thumbnail name is the server file name without its extension:
                    // "x/y/abc.jpg" gives "abc_thumb.jpeg", stored under images or videos by media
                    // type.
                    int indexImageNew = uri.lastIndexOf("/");
                    String newImage = uri.substring(indexImageNew + 1, uri.lastIndexOf("."));
                    final String fileImageName = newImage + "_thumb.jpeg";

                    if (obj.mediaType.equalsIgnoreCase("1")) {
                        int lastIndex = uri.lastIndexOf(".");
                        String ex = uri.substring(lastIndex, uri.length());
                        viewHolder.title.setText(obj.title + ex);
                        final String photoPath = Utils.ROOT_PATH + "/images/" + fileImageName;
                        File f = new File(photoPath);

                        if (f.exists()) {
                            imageLoader.displayImage(file_path + photoPath, viewHolder.image, imageOptions);
                        } else {
                            final String name = f.getPath();
                            final ViewHolder finalView = viewHolder;
                            // The full image is downloaded, scaled, saved as the thumbnail file
                            // and then shown. finalView gives the callback a final reference to
                            // this row's holder.
                            imageLoader.loadImage(BaseWebService.getBaseImageUrl() + uri, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                    Bitmap bitmap = Utils.scaleDown(loadedImage, 500, false);
                                    Utils.saveBitmapToFile(bitmap, name);
                                    imageLoader.displayImage(file_path + photoPath, finalView.image, imageOptions);
                                }
                            });
                        }
                    } else if (obj.mediaType.equalsIgnoreCase("3")) {
                        // A video row always shows ".mp4" after its title, whatever the source
                        // extension.
                        viewHolder.title.setText(obj.title + ".mp4");

                        final String videoPath = Utils.ROOT_PATH + "/videos/" + fileImageName;
                        File fVideoThumbnail = new File(videoPath);
                        if (fVideoThumbnail.exists()) {
                            imageLoader.displayImage(file_path + videoPath, viewHolder.image, imageOptions);
                        } else {
                            final String name = fVideoThumbnail.getPath();
                            final ViewHolder finalView = viewHolder;
                            imageLoader.loadImage(BaseWebService.getBaseImageUrl() + uri, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                    Bitmap bitmap = Utils.scaleDown(loadedImage, 500, false);
                                    Utils.saveBitmapToFile(bitmap, name);
                                    imageLoader.displayImage(file_path + videoPath, finalView.image, imageOptions);
                                }
                            });
                        }
                    }
                }
                // The listener is rebound on every bind, so it captures the position and object
                // this row shows now.
                viewHolder.rlDetele.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new dog's documents, and those not yet uploaded, exist only locally, so
                        // they are removed at once. Otherwise the server copy is deleted first,
                        // after confirmation.
                        if (etDog == null || !obj.data.contains("/uploads/")) {
                            removeDocument(position);
                        } else {
                            // Only the confirming button starts the deletion. Connectivity is
                            // checked when the user confirms, not when the dialog opens.
                            CommonMethods.showConfirmMessage(mActivity, 0, mActivity.getString(R.string.param_delete_media), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (ConnectivityUtils.isConnected(mActivity)) {
                                        DeleteMediaDoInBackground task = new DeleteMediaDoInBackground(position, obj);
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        showToastNoNetwork();
                                    }
                                }
                            });
                        }
                    }
                });
            }
            return rowView;
        }

        /**
         * Returns null outside the bounds of values instead of throwing.
         */
        @Override
        public WeaponAlbum getItem(int position) {
            if (position >= 0 && position < values.size())
                return values.get(position);
            else
                return null;
        }

    }

    /**
     * Backs the two choice dialogs with plain strings; the item id is simply the position.
     */
    private class DialogListAdapter extends BaseAdapter {
        private final ArrayList<String> data;

        public DialogListAdapter(final ArrayList<String> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(final int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * Inflates a fresh row on every call, without reusing convertView, and returns the text
         * view styled with the regular font.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final LayoutInflater inflater = mActivity.getLayoutInflater();
            final View row = inflater.inflate(R.layout.alert_list_row, parent, false);

            final TextView textView = (TextView) row.findViewById(R.id.spinnerText);
            textView.setTypeface(helevita_regular);
            textView.setText(data.get(position));
            return textView;
        }
    }

    /**
     * Hides the progress dialog after the base back handling, which is how every request path ends
     * this screen.
     */
    @Override
    public void onBackPress() {
        super.onBackPress();
        showProgressDialog(false);
    }

    // menu
    @Override
    protected void callParamEmail() {
        // Each menu shortcut first returns to MyProfileListFragment through returnFragmentByName,
        // then pushes its own screen on the back stack under its tag.
        super.callParamEmail();
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralEmailFragment f = new GeneralEmailFragment();
        FragmentTransaction t = mActivity.getSupportFragmentManager().beginTransaction();
        t.replace(R.id.content_frame, f, "GeneralEmailFragment");
        t.addToBackStack("GeneralEmailFragment");
        t.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralSmartPhoneFragment f = new GeneralSmartPhoneFragment();
        FragmentTransaction t = mActivity.getSupportFragmentManager().beginTransaction();
        t.replace(R.id.content_frame, f, "GeneralSmartPhoneFragment");
        t.addToBackStack("GeneralSmartPhoneFragment");
        t.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        mActivity.returnFragmentByName("MyProfileListFragment");
        ParamFavoriteFragment f = new ParamFavoriteFragment();
        FragmentTransaction t = mActivity.getSupportFragmentManager().beginTransaction();
        t.replace(R.id.content_frame, f, "ParamFavoriteFragment");
        t.addToBackStack("ParamFavoriteFragment");
        t.commit();
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        mActivity.returnFragmentByName("MyProfileListFragment");
        ParamPublicationFragment f = new ParamPublicationFragment();
        FragmentTransaction t = mActivity.getSupportFragmentManager().beginTransaction();
        t.replace(R.id.content_frame, f, "ParamPublicationFragment");
        // This entry goes on the back stack with no name, unlike the other shortcuts.
        t.addToBackStack(null);
        t.commit();
    }

    /**
     * Creates the dog. On success it stores the new dog in the cache, and onPostExecute then
     * uploads every listed document against the returned id.
     */
    class PostDog extends AsyncTask<Void, Void, Void> {

        private int id = 0;
        JSONObject jsonObj;
        String name;
        WebResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The name is read on the UI thread before the background work starts, since views are
            // read only there.
            name = et_name_dog.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The ordered map keeps the form fields in insertion order. Optional fields are left
            // out when they are unset: a negative selection, zero birthDay or no photo.
            HashMap<String, String> multipartParams = new LinkedHashMap<String, String>();

            // The name is always sent, even when empty.
            multipartParams.put("dog[name]", name);
            if (selectedBreed >= 0) {
                multipartParams.put("dog[breed]", String.valueOf(breeds.get(selectedBreed).id));
            }
            if (selectedType >= 0) {
                multipartParams.put("dog[type]", String.valueOf(typeDogs.get(selectedType).id));
            }
            if (selectedSex >= 0) {
                multipartParams.put("dog[sex]", String.valueOf(selectedSex));
            }
            if (birthDay > 0) {
                String yearFormat = "yyyy-MM-dd'T'HH:mm:ssZZZZ";
                multipartParams.put("dog[birthday]", DateUtils.longToStringDateTime(yearFormat, birthDay));
            }
            if (!TextUtils.isEmpty(selectedMediaPath)) {
                // The photo value joins getFileName() and the local path with "--", for postFile
                // to handle as a file part.
                multipartParams.put("dog[photo][file]", getFileName() + "--" + selectedMediaPath);
            }
            try {
                String url = "v2/users/profiles/dogs";
                // A 200 response whose JSON holds "dog" yields the id; any other outcome leaves id
                // at 0, which onPostExecute reads as failure.
                response = BaseWebService.getInstance().postFile(url, multipartParams);
                if (response.code == 200) {
                    if (!TextUtils.isEmpty(response.content)) {
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("dog")) {
                            JSONObject dogObj = jsonObj.getJSONObject("dog");
                            id = dogObj.getInt("id");
                            // The returned dog is appended to the cached array; an empty or
                            // missing cache starts a new array.
                            String jsonCache = loadJsonFile("dog_cache");
                            JSONArray arrJson;
                            if (!TextUtils.isEmpty(jsonCache)) {
                                arrJson = new JSONArray(jsonCache);
                            } else {
                                arrJson = new JSONArray();
                            }
                            arrJson.put(dogObj);
                            writeJsonfile("dog_cache", arrJson.toString());
                            // The server's photo name is reused for a scaled copy of the local
                            // pick under profiles, so displayPhoto(false) later finds it without
                            // downloading.
                            if (dogObj.has("photo")) {
                                JSONObject photoObj = dogObj.getJSONObject("photo");
                                if (photoObj.has("path")) {
                                    String photo = photoObj.getString("path");
                                    int lastIndex = photo.lastIndexOf("/");
                                    String newImage = photo.substring(lastIndex + 1, photo.length());
                                    final File f = new File(Utils.ROOT_PATH + "/profiles", newImage);
                                    imageLoader.loadImage(file_path + selectedMediaPath, new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            super.onLoadingComplete(imageUri, view, loadedImage);
                                            if (loadedImage != null) {
                                                Bitmap bitmap = Utils.scaleDown(loadedImage, 500, false);
                                                Utils.saveBitmapToFile(bitmap, f.getPath());
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else {
                    // The toast reports a refused request; id stays 0, so onPostExecute only hides
                    // the progress dialog.
                    showToast(R.string.common_request_error);
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Success needs a 200 code and a non-zero id; anything else hides the progress dialog
            // and keeps the form for another try.
            if (response != null && response.code == 200 && id != 0) {
                PreferenceUtils.saveBoolean("param_dog_added", true, mActivity);
                int count = listDocuments.size();
                // A new dog has nothing on the server yet, so every listed document is uploaded
                // and its id queued. With no documents, the screen closes at once.
                if (count > 0) {
                    task = new ArrayList<String>();
                    for (int i = 0; i < count; i++) {
                        WeaponAlbum document = listDocuments.get(i);
                        PostDogMedia task = new PostDogMedia(id, document);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // Qualified with the outer class because the local upload variable shadows
                        // the field.
                        ParamAddDogFragment.this.task.add(document.id);
                    }
                } else
                    onBackPress();
            } else
                showProgressDialog(false);
        }
    }

    /**
     * Sends the form to the edited dog's URL and replaces that dog's cache entry with the server's
     * answer. onPostExecute closes the screen or waits for pending uploads.
     */
    class EditDog extends AsyncTask<Void, Void, Void> {
        JSONObject jsonObj;
        String name;
        WebResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The 400 default ensures onPostExecute sees a failure code even if doInBackground
            // throws before a response is assigned.
            response = new WebResponse();
            response.code = 400;
            name = et_name_dog.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The URL carries the edited dog's id.
            String url = "v2/users/" + etDog.id + "/profiles/dogs/media";
            try {
                HashMap<String, String> multipartParams = new LinkedHashMap<>();
                multipartParams.put("dog[name]", name);
                if (selectedBreed >= 0) {
                    multipartParams.put("dog[breed]", String.valueOf(breeds.get(selectedBreed).id));
                }
                if (selectedType >= 0) {
                    multipartParams.put("dog[type]", String.valueOf(typeDogs.get(selectedType).id));
                }
                if (selectedSex >= 0) {
                    multipartParams.put("dog[sex]", String.valueOf(selectedSex));
                }

                if (birthDay > 0) {
                    String yearFormat = "yyyy-MM-dd'T'HH:mm:ssZZZZ";
                    multipartParams.put("dog[birthday]", DateUtils.longToStringDateTime(yearFormat, birthDay));
                }

                // Uses the same test as onClick: the photo is sent only when one is selected and
                // it differs, ignoring case, from the stored path.
                if (!TextUtils.isEmpty(selectedMediaPath) && (TextUtils.isEmpty(etDog.photo) || !etDog.photo.equalsIgnoreCase(selectedMediaPath))) {
                    multipartParams.put("dog[photo][file]", getFileName() + "--" + selectedMediaPath);
                }

                response = BaseWebService.getInstance(10).postFile(url, multipartParams);
                if (response.code == 200) {
                    if (!TextUtils.isEmpty(response.content)) {
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("dog")) {
                            JSONObject dogObj = jsonObj.getJSONObject("dog");
                            int id = dogObj.getInt("id");
                            // Rebuilds the cache: the entry with the same id is replaced by the
                            // returned object and the others are copied as they are. An empty
                            // cache becomes an array holding just this dog.
                            String jsonCache = loadJsonFile("dog_cache");
                            JSONArray arrJson = new JSONArray();
                            if (!TextUtils.isEmpty(jsonCache)) {
                                JSONArray cacheJson = new JSONArray(jsonCache);
                                for (int i = 0; i < cacheJson.length(); i++) {
                                    JSONObject dog_Obj = cacheJson.getJSONObject(i);
                                    if (dog_Obj.getInt("id") == id) {
                                        arrJson.put(dogObj);
                                    } else {
                                        arrJson.put(dog_Obj);
                                    }
                                }
                            } else {
                                arrJson.put(dogObj);
                            }
                            writeJsonfile("dog_cache", arrJson.toString());
                            // Set after the cache write so that other screens know the dog list
                            // has changed.
                            PreferenceUtils.saveBoolean("param_dog_added", true, mActivity);
                            if (dogObj.has("photo")) {
                                JSONObject photoObj = dogObj.getJSONObject("photo");
                                if (photoObj.has("path")) {
                                    String photo = photoObj.getString("path");
                                    int lastIndex = photo.lastIndexOf("/");
                                    String newImage = photo.substring(lastIndex + 1, photo.length());
                                    final File f = new File(Utils.ROOT_PATH + "/profiles", newImage);
                                    imageLoader.loadImage(file_path + selectedMediaPath, new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            super.onLoadingComplete(imageUri, view, loadedImage);
                                            if (loadedImage != null) {
                                                Bitmap bitmap = Utils.scaleDown(loadedImage, 500, false);
                                                Utils.saveBitmapToFile(bitmap, f.getPath());
                                            }
                                        }
                                    });

                                }
                            }
                        }
                    }
                } else {
                    showToast(R.string.common_request_error);
                }
            } catch (Exception e) {
                Logger.d(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog is hidden before deciding whether to close.
            showProgressDialog(false);
            // Example: task ["12", "photo"] with upload 12 still running; success removes the
            // photo key, leaving ["12"], so the method returns, and the upload's own completion
            // empties the list and closes. With task null, success closes at once and failure
            // leaves the form open.
            if (response.code == 200) {
                // not while document uploads are still pending
                if (task != null && task.remove(PHOTO_TASK) && task.size() > 0)
                    return;
                onBackPress();
            } else if (task != null && task.remove(PHOTO_TASK) && task.size() == 0) {
                // a refused photo among the uploads is done too, as a refused document is
                onBackPress();
            }
        }
    }

    /**
     * Uploads one document for the dog with the given id, together with the current form fields.
     * It then copies the file locally under the server's name, records the returned media in the
     * cache, and removes its key from task when done.
     */
    class PostDogMedia extends AsyncTask<Void, Void, Void> {

        private int id = 0;
        private WeaponAlbum album;
        String name;
        JSONObject jsonObj;
        WebResponse response;

        /**
         * The constructor runs on the UI thread, which makes it the place to read the name field.
         */
        public PostDogMedia(int id, WeaponAlbum document) {
            this.id = id;
            album = document;
            name = et_name_dog.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The URL carries the dog's id, which PostDog's result or etDog.id supplies.
            String url = "v2/users/" + id + "/profiles/addpicdogs/media";
            HashMap<String, String> multipartParams = new LinkedHashMap<>();
            multipartParams.put("dog[name]", name);
            if (selectedBreed >= 0) {
                multipartParams.put("dog[breed]", String.valueOf(breeds.get(selectedBreed).id));
            }
            if (selectedType >= 0) {
                multipartParams.put("dog[type]", String.valueOf(typeDogs.get(selectedType).id));
            }
            if (selectedSex >= 0) {
                multipartParams.put("dog[sex]", String.valueOf(selectedSex));
            }

            if (birthDay > 0) {
                String yearFormat = "yyyy-MM-dd'T'HH:mm:ssZZZZ";
                multipartParams.put("dog[birthday]", DateUtils.longToStringDateTime(yearFormat, birthDay));
            }
            // The document goes under a fixed media key, its value joining title and local path
            // with "--" as the photo field does.
            multipartParams.put("dog[medias][1000][file]", album.title + "--" + album.data);
            try {
                response = BaseWebService.getInstance(10).postFile(url, multipartParams);
                if (response.code == 200) {
                    if (!TextUtils.isEmpty(response.content)) {
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("dog")) {
                            JSONObject dogObj = jsonObj.getJSONObject("dog");
                            if (dogObj.has("medias")) {
                                JSONObject mediaObj = dogObj.getJSONObject("medias");
                                if (mediaObj.has("lastpic")) {
                                    JSONObject meObj = mediaObj.getJSONObject("lastpic");
                                    if (meObj.has("path")) {
                                        String path = meObj.getString("path");
                                        // The server file name between the last "/" and the last
                                        // ".": "p/q/abc.jpg" gives "abc".
                                        final String fileName = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
                                        final File dir;
                                        final File thumb;
                                        String fileUri = "content://media/external/";
                                        // Server type 100 is stored as an image and 101 as a
                                        // video, each with a thumbnail made from the MediaStore
                                        // entry; any other type is stored as a PDF without a
                                        // thumbnail. These names match what the adapter and the
                                        // delete task look for.
                                        int mediaType = meObj.getInt("type");
                                        if (mediaType == 100) {
                                            dir = new File(Utils.ROOT_PATH + "/images", fileName + ".jpeg");
                                            fileUri = "content://media/external/images/media/" + album.id;
                                            thumb = new File(Utils.ROOT_PATH + "/images", fileName + "_thumb.jpeg");
                                        } else if (mediaType == 101) {
                                            dir = new File(Utils.ROOT_PATH + "/videos", fileName + ".mp4");
                                            fileUri = "content://media/external/video/media/" + album.id;
                                            thumb = new File(Utils.ROOT_PATH + "/videos", fileName + "_thumb.jpeg");
                                        } else {
                                            dir = new File(Utils.ROOT_PATH + "/pdfs", fileName + ".pdf");
                                            thumb = null;
                                        }
                                        // The local file is copied under the server's name, so
                                        // later displays and deletions find it without a download.
                                        Utils.copyFile(album.data, dir.getPath());
                                        if (thumb != null) {
                                            final String thumb_path = thumb.getPath();
                                            imageLoader.loadImage(fileUri, new SimpleImageLoadingListener() {
                                                @Override
                                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                                    Bitmap bitmap = Utils.scaleDown(loadedImage, 500, false);
                                                    Utils.saveBitmapToFile(bitmap, thumb_path);
                                                }
                                            });
                                        }
                                        // The returned media object is appended to this dog's
                                        // "medias" array, when the cached entry has one, and the
                                        // whole cache is written back.
                                        String jsonCache = loadJsonFile("dog_cache");
                                        JSONArray cacheJson = new JSONArray(jsonCache);
                                        for (int i = 0; i < cacheJson.length(); i++) {
                                            JSONObject dog_Obj = cacheJson.getJSONObject(i);
                                            if (dog_Obj.has("id")) {
                                                int dogId = dog_Obj.getInt("id");
                                                if (id == dogId) {
                                                    if (dog_Obj.has("medias")) {
                                                        JSONArray mediasJson = dog_Obj.getJSONArray("medias");
                                                        mediasJson.put(meObj);
                                                    }
                                                }
                                            }
                                        }
                                        writeJsonfile("dog_cache", cacheJson.toString());
                                    }
                                }
                            }
                            // The flag is set whenever the response holds a dog, even if no media
                            // path came back.
                            PreferenceUtils.saveBoolean("param_dog_added", true, mActivity);
                        }
                    }
                } else {
                    showToast(R.string.common_request_error);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Example: uploads keyed "a" and "b" give task ["a", "b"]. The first success leaves
            // ["b"], and the second empties the list and closes the screen.
            if (response != null && response.code == 200) {
                // With no pending list, a successful upload closes the screen directly.
                if (task != null && task.size() > 0) {
                    System.out.println("Remove Id file: " + album.id);
                    task.remove(album.id);
                    if (task.size() == 0) {
                        onBackPress();
                    }
                } else {
                    onBackPress();
                }
            } else if (task != null && task.remove(album.id) && task.size() == 0) {
                // A refused upload, told by its toast, is done too: the dog is saved, and the
                // form sent again would send the other documents again, or add a second dog.
                onBackPress();
            }
        }
    }

    /**
     * Deletes a document held on the server. On success it removes the row, deletes the local copy
     * and thumbnail, and drops the media from the edited dog's cached "medias".
     */
    private class DeleteMediaDoInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        WeaponAlbum weapon;
        int position;

        public DeleteMediaDoInBackground(int pos, WeaponAlbum e) {
            weapon = e;
            position = pos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown on the UI thread before the request and hidden in onPostExecute.
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Nothing is touched once the fragment is detached, since the UI calls below need it
            // attached.
            if (!ParamAddDogFragment.this.isAdded()) {
                return;
            }
            showProgressDialog(false);
            if (response != null && response.code == 200) {
                // Removes by the position captured when the row was bound.
                removeDocument(position);
                String uri = weapon.data;
                // Local names follow PostDogMedia's scheme: data "x/y/abc.jpg" of type "1" maps to
                // images/abc.jpeg and images/abc_thumb.jpeg. A PDF has no thumbnail to delete.
                String newImage = uri.substring(uri.lastIndexOf("/") + 1, uri.lastIndexOf("."));
                File dir = null;
                File thumb = null;
                if (weapon.mediaType.equalsIgnoreCase("1")) {
                    dir = new File(Utils.ROOT_PATH + "/images", newImage + ".jpeg");
                    thumb = new File(Utils.ROOT_PATH + "/images", newImage + "_thumb.jpeg");
                } else if (weapon.mediaType.equalsIgnoreCase("3")) {
                    dir = new File(Utils.ROOT_PATH + "/videos", newImage + ".mp4");
                    thumb = new File(Utils.ROOT_PATH + "/videos", newImage + "_thumb.jpeg");
                } else if (weapon.mediaType.equalsIgnoreCase("0")) {
                    dir = new File(Utils.ROOT_PATH + "/pdfs", newImage + ".pdf");
                }
                if (dir != null)
                    dir.delete();
                if (thumb != null) {
                    thumb.delete();
                }
                try {
                    String jsonCache = loadJsonFile("dog_cache");
                    // With no cache file, there is nothing to prune.
                    if (TextUtils.isEmpty(jsonCache)) return;
                    JSONArray cacheJson = new JSONArray(jsonCache);
                    JSONArray arr = new JSONArray();
                    if (cacheJson.length() > 0) {
                        for (int i = 0; i < cacheJson.length(); i++) {
                            JSONObject dog_Obj = cacheJson.getJSONObject(i);
                            int dogId = dog_Obj.getInt("id");
                            // Only the edited dog's entry is rebuilt without the media whose id
                            // equals id_server; the other dogs are copied unchanged.
                            if (dogId == etDog.id) {
                                JSONArray array = new JSONArray();
                                JSONArray mediasJson = dog_Obj.getJSONArray("medias");
                                for (int j = 0; j < mediasJson.length(); j++) {
                                    JSONObject mediaObj = mediasJson.getJSONObject(j);
                                    if (!mediaObj.getString("id").equalsIgnoreCase(weapon.id_server))
                                        array.put(mediaObj);
                                }
                                dog_Obj.put("medias", array);
                            }
                            arr.put(dog_Obj);
                        }
                        writeJsonfile("dog_cache", arr.toString());
                        PreferenceUtils.saveBoolean("param_dog_added", true, mActivity);
                    }
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                // Unlike the uploads, this URL carries the media's server id, not the dog's id.
                String url = "v2/users/" + weapon.id_server + "/profile/dog/media";
                BaseWebService service = BaseWebService.getInstance();
                response = service.delete(url);
                switch (response.code) {
                    case 200:
                        break;
                    // A 503 closes the current activity and opens the maintenance screen as a new
                    // task, clearing the existing stack.
                    case 503:
                        mActivity.finish();
                        Intent i = new Intent(mActivity, MaintenanceActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        break;
                    // Any other code shows the server's body as a toast when there is one, and a
                    // generic error otherwise.
                    default:
                        if (!TextUtils.isEmpty(response.content)) {
                            showToast(response.content);
                        } else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
        }
    }
}
