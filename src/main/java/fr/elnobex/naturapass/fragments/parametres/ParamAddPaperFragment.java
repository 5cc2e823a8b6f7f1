/*
 * Lets the user create a new profile paper, or edit an existing one, made of a name, a description
 * and at most one photo. The Paper passed to getInstance decides the mode: null means add, and
 * validation then posts to the papers endpoint; non-null means edit, and validation posts to that
 * paper's media endpoint. A dialog picks the photo from the camera or the gallery, and the chosen
 * path is kept in selectedMediaPath and shown by displayPhoto. After an HTTP 200 the task updates
 * the local "paper_cache" JSON, sets a preference flag, stores a thumbnail under
 * Utils.ROOT_PATH/profiles and goes back. The menu-bar callbacks replace this screen with other
 * settings screens.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Paper;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As the click listener, one onClick handles the three views registered in onCreateView: the
 * insert-photo button, the edit-photo area and the validate button.
 */
public class ParamAddPaperFragment extends ParamBaseFragment implements View.OnClickListener {
    private static final String TAG = "ParamAddPagerFragment";
    private TextView tvTitle;
    private RelativeLayout rlValider;
    private EditText et_name_paper, et_des_paper;

    private RelativeLayout rlPhotoSelected;
    private LinearLayout rlPhoto;
    private ImageView ivSelectedPhoto;
    private LinearLayout btnInsertPhoto;
    private RelativeLayout rlEditPhoto;
    private DisplayImageOptions imageOptions;
    /**
     * onActivityResult compares reqCode with these two codes to tell whether the camera or the
     * gallery has returned.
     */
    private static final int CAMERA_PHOTO_REQUEST = 1889;
    private static final int GALLERY_PHOTO_REQUEST = 2889;
    /**
     * Holds either the server media path taken from the paper's first document (set in display) or
     * a local absolute file path (after a camera or gallery pick). The two upload tasks compare it
     * with the document's data to decide whether a new photo must be sent.
     */
    private String selectedMediaPath;

    /**
     * Prefixed to local paths to turn them into file URIs for the image loader.
     */
    private static final String file_path = "file:///";
    /**
     * Handed to the camera as EXTRA_OUTPUT. It points at the same file as pendingCameraPath, which
     * becomes selectedMediaPath only after the capture is accepted.
     */
    private Uri mImageCaptureUri;
    private String pendingCameraPath;

    /**
     * Pass null to open the screen in add mode. The paper is stored under the "paper" key, which
     * onCreate reads back.
     */
    public static ParamAddPaperFragment getInstance(Paper paper) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("paper", paper);
        ParamAddPaperFragment paramAddPagerFragment = new ParamAddPaperFragment();
        paramAddPagerFragment.setArguments(bundle);
        return paramAddPagerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, so a recreated fragment keeps the paper
        // and the camera target file. The arguments are read only on first creation, and a missing
        // bundle also means add mode.
        if (savedInstanceState != null) {
            paper = savedInstanceState.getParcelable("paper");
            pendingCameraPath = savedInstanceState.getString("cameraPath");
        } else {
            paper = getArguments() != null ? (Paper) getArguments().getParcelable("paper") : null;
        }
        // Every state (loading, empty URI, failure) shows pdf_bg. Images are cached in memory and
        // on disk, EXIF orientation is applied, and RGB_565 uses two bytes per pixel instead of
        // four.
        imageOptions =
                new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pdf_bg).showImageForEmptyUri(R.drawable.pdf_bg)
                        .showImageOnFail(R.drawable.pdf_bg).cacheInMemory(true)
                        .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so that add or edit mode, and the camera's target file, are kept across recreation.
        outState.putParcelable("paper", paper);
        outState.putString("cameraPath", pendingCameraPath);
        super.onSaveInstanceState(outState);
    }

    private TextView tv_title_pager;
    private TextView tv_des_pager;
    /**
     * Null means add mode. It decides the title here and, in onClick, which upload task runs.
     */
    private Paper paper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.param_add_pager, container, false);

        setupMenuBar(v, PARAM_PROFILE);

        et_name_paper = (EditText) v.findViewById(R.id.et_name_pager);
        et_des_paper = (EditText) v.findViewById(R.id.et_des);
        tv_title_pager = (TextView) v.findViewById(R.id.tv_title_pager);
        tv_des_pager = (TextView) v.findViewById(R.id.tv_des_pager);
        rlValider = (RelativeLayout) v.findViewById(R.id.btn_suivant);

        ivSelectedPhoto = (ImageView) v.findViewById(R.id.photo_selected);
        btnInsertPhoto = (LinearLayout) v.findViewById(R.id.insert_photo);


        rlPhotoSelected = (RelativeLayout) v.findViewById(R.id.rl_photo_selected);
        rlPhoto = (LinearLayout) v.findViewById(R.id.rl_photo);

        tvTitle = (TextView) v.findViewById(R.id.edit_title_tv);
        rlEditPhoto = (RelativeLayout) v.findViewById(R.id.rl_edit_photo);

        // The preview starts hidden and the insert button visible. Only a completed image load in
        // displayPhoto swaps them, so a failed load leaves the insert button in place.
        rlPhotoSelected.setVisibility(View.GONE);
        rlPhoto.setVisibility(View.VISIBLE);

        btnInsertPhoto.setOnClickListener(this);
        rlEditPhoto.setOnClickListener(this);
        rlValider.setOnClickListener(this);

        // display() has to run after every view above has been found, because it writes into the
        // edit texts and may call displayPhoto.
        if (paper != null) {
            display();
            tvTitle.setText(mActivity.getString(R.string.param_edit_pager));
        } else {
            tvTitle.setText(mActivity.getString(R.string.param_add_pager));
        }

        setupViews(v, true);

        tvTitle.setTypeface(helevita_bold);
        tv_des_pager.setTypeface(helevita_bold);
        tv_title_pager.setTypeface(helevita_bold);
        return v;
    }

    /**
     * Requires a non-null paper. Only the first document's data is used as the photo. The type
     * switch gives, for example, type 1: both fields locked; type 2: only the name editable; type
     * 3: only the description editable; any other value: both editable. EditPaper relies on the
     * same types when it decides which name to send.
     */
    public void display() {
        et_name_paper.setText(paper.name);
        et_des_paper.setText(paper.text);
        tv_des_pager.setText(paper.title);


        ArrayList<WeaponAlbum> documents = paper.documents;
        if (documents != null && documents.size() > 0) {
            String media = documents.get(0).data;
            if (!TextUtils.isEmpty(media)) {
                selectedMediaPath = media;
                // false because this path is the server's media path, not a local file, so
                // displayPhoto looks for a cached thumbnail or downloads it.
                displayPhoto(false);
            }
        }

        switch (paper.type) {
            case 1:
                et_name_paper.setEnabled(false);
                et_des_paper.setEnabled(false);
                break;
            case 2:
                et_name_paper.setEnabled(true);
                et_des_paper.setEnabled(false);

                break;
            case 3:
                et_name_paper.setEnabled(false);
                et_des_paper.setEnabled(true);
                break;

            default:
                et_name_paper.setEnabled(true);
                et_des_paper.setEnabled(true);
                break;
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.insert_photo:
            case R.id.rl_edit_photo:
                showDialogToSelectMedia();
                break;
            case R.id.btn_suivant:
                // Hides the soft keyboard before the progress dialog appears. getCurrentFocus
                // returns null when no view has focus, hence the check.
                View view1 = mActivity.getCurrentFocus();
                if (view1 != null) {
                    InputMethodManager inputManager =
                            (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                }
                // The mode chosen in getInstance decides the request. THREAD_POOL_EXECUTOR lets
                // the task run alongside other AsyncTasks instead of queuing on the serial default
                // executor.
                if (paper == null) {
                    new PostPager().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new EditPaper().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Opens an untitled, cancellable dialog that lists the alert_post_photo_dropdown entries.
     * Position 0 starts the camera and position 1 the gallery; any other position only closes the
     * dialog. The dialog is cancelled after every tap.
     */
    public void showDialogToSelectMedia() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCancelable(true);

        final ListView lv_Option = (ListView) dialog.findViewById(R.id.listview);

        final String[] items = getResources().getStringArray(R.array.alert_post_photo_dropdown);

        // create ListAdapter
        ArrayList<String> arrayList = new ArrayList<String>(Arrays.asList(items));
        DialogListAdapter adapter = new DialogListAdapter(arrayList);
        lv_Option.setAdapter(adapter);
        lv_Option.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                switch (position) {
                    case 0: {
                        // The output file is created and its absolute path remembered before the
                        // camera starts, so onActivityResult knows where the full-size image was
                        // written, since the camera does not return it in the intent when
                        // EXTRA_OUTPUT is given.
                        File mFile = CommonMethods.getOutputMediaFile();
                        pendingCameraPath = mFile.getAbsolutePath();

                        mImageCaptureUri = CommonMethods.getUriFromFile(mActivity, mFile);

                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                        startActivityForResult(takePictureIntent, CAMERA_PHOTO_REQUEST);
                        break;
                    }
                    case 1: {
                        // Picks any image type. The returned content URI is turned into a file
                        // path in onActivityResult.
                        Intent pickPhoto = new Intent(Intent.ACTION_PICK);
                        pickPhoto.setType("image/*");
                        startActivityForResult(pickPhoto, GALLERY_PHOTO_REQUEST);
                        break;
                    }
                    default:
                        break;
                }
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        try {
            // A result code of 0 is RESULT_CANCELED, so a cancelled capture is ignored.
            // The target file path was stored before the camera started, and it becomes the
            // selection only once the capture is accepted.
            if (reqCode == CAMERA_PHOTO_REQUEST && resultCode != 0) {
                // An accepted capture becomes the selection only if
                // CommonMethods.checkMediaSizeBeforeUpload approves the file; otherwise the
                // previous selection and preview stay.
                if (CommonMethods.checkMediaSizeBeforeUpload(mActivity, pendingCameraPath)) {
                    selectedMediaPath = pendingCameraPath;
                    displayPhoto(true);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception", e);
        }

        // Same cancel test as the camera branch. The separate try means a null data intent, which
        // makes data.getData() throw, is only logged and super.onActivityResult still runs.
        if (reqCode == GALLERY_PHOTO_REQUEST && resultCode != 0) {
            try {
                Uri selectedImage = data.getData();
                String pickedPath = CommonMethods.getPath(selectedImage, mActivity);
                Logger.d(TAG, "GALLERY_PHOTO_REQUEST >> " + pickedPath);
                Logger.d("uri", "" + pickedPath);
                // A URI that resolves to no path, or a file the size check rejects, leaves the
                // earlier selection unchanged.
                if (pickedPath != null && CommonMethods.checkMediaSizeBeforeUpload(mActivity,
                        pickedPath)) {
                    selectedMediaPath = pickedPath;
                    displayPhoto(true);
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }
        super.onActivityResult(reqCode, resultCode, data);
    }


    /**
     * Backs the media dialog's list with plain strings. The item id is the position, and each row
     * is a freshly inflated alert_list_row whose spinnerText view is returned after its font and
     * text are set.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater factory = mActivity.getLayoutInflater();

            int layout = R.layout.alert_list_row;
            View rowView = factory.inflate(layout, parent, false);
            TextView tv_list = (TextView) rowView.findViewById(R.id.spinnerText);
            tv_list.setTypeface(helevita_regular);
            tv_list.setText(data.get(position));
            return tv_list;
        }
    }


    /**
     * With upload false, selectedMediaPath is a server path and the thumbnail is cached under
     * Utils.ROOT_PATH/profiles with the same file name. For example "/media/papers/abc.jpg" gives
     * "abc.jpg" and the cache file ROOT_PATH + "/profiles/abc.jpg". A path without "/" keeps its
     * whole text, because lastIndexOf returns -1. With upload true the local file is shown
     * directly. In every branch the insert button and preview swap only in onLoadingComplete.
     */
    private void displayPhoto(boolean upload) {
        if (!upload) {
            String filename = selectedMediaPath.substring(selectedMediaPath.lastIndexOf("/") + 1,
                    selectedMediaPath.length());
            final String path = Utils.ROOT_PATH + "/profiles/" + filename;
            File d = new File(path);
            // A cached thumbnail is shown straight away. Otherwise the image is downloaded from
            // the base image URL plus the server path, scaled down, written to the cache file, and
            // then shown from that file.
            if (d.exists()) {
                imageLoader.displayImage(file_path + path, ivSelectedPhoto, imageOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                rlPhoto.setVisibility(View.GONE);
                                rlPhotoSelected.setVisibility(View.VISIBLE);
                            }
                        });
            } else {
                // Same location as path, taken from the File object.
                final String path_thumb = d.getPath();
                imageLoader.loadImage(BaseWebService.getBaseImageUrl() + selectedMediaPath,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                // The bitmap is written before displayImage is called, so the
                                // loader reads the file just saved; the next display of this paper
                                // then finds it through d.exists().
                                Utils.saveBitmapToFile(Utils.scaleDown(loadedImage, 500, false), path_thumb);
                                imageLoader.displayImage(file_path + path, ivSelectedPhoto, imageOptions,
                                        new SimpleImageLoadingListener() {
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
            String path = file_path + selectedMediaPath;
            imageLoader.displayImage(path, ivSelectedPhoto, imageOptions, new SimpleImageLoadingListener() {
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
     * Creates a new paper. onPreExecute runs on the UI thread and copies the field texts there,
     * because views cannot be read from doInBackground. The response starts as HTTP_BAD_REQUEST,
     * so if the request throws before assigning it, onPostExecute stays on the screen.
     */
    class PostPager extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        JSONObject jsonObj = null;
        String name;
        String desc;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            response = new WebResponse();
            response.code = HttpURLConnection.HTTP_BAD_REQUEST;
            name = et_name_paper.getText().toString();
            desc = et_des_paper.getText().toString();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // LinkedHashMap keeps the form fields in insertion order. The media field is added
            // only when a photo was picked.
            LinkedHashMap<String, String> uploadPramam = new LinkedHashMap<String, String>();
            uploadPramam.put("paper[name]", name);
            uploadPramam.put("paper[text]", desc);
            if (!TextUtils.isEmpty(selectedMediaPath)) {
                uploadPramam.put("paper[medias][1000][file]", getFileName() + "--" + selectedMediaPath);
            }

            try {
                response = BaseWebService.getInstance().postFile("v2/users/profiles/papers", uploadPramam);
                if (response.code == HttpURLConnection.HTTP_OK) {

                    if (!TextUtils.isEmpty(response.content)) {
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("paper")) {
                            JSONObject p = jsonObj.getJSONObject("paper");
                            // Appends the returned paper to the cached array, or starts a new
                            // array when the cache is empty. For example, a cache of two papers
                            // becomes three.
                            String stringcachData = loadJsonFile("paper_cache");

                            JSONArray jsonArray;
                            if (!TextUtils.isEmpty(stringcachData)) {
                                JSONArray j = new JSONArray(stringcachData);
                                jsonArray = j;
                            } else {
                                jsonArray = new JSONArray();
                            }
                            jsonArray.put(p);
                            writeJsonfile("paper_cache", jsonArray.toString());

                            // Records in preferences that a paper was added or changed.
                            PreferenceUtils.saveBoolean("param_paper_added", true, mActivity);

                            // The file name in the server's first media path names the thumbnail.
                            // The local photo is scaled and saved under that name, so a later
                            // displayPhoto(false) for this paper finds the file and skips the
                            // download.
                            if (p.has("medias")) {
                                JSONArray array = p.getJSONArray("medias");
                                if (array != null && array.length() > 0) {
                                    JSONObject j = array.getJSONObject(0);
                                    if (j.has("path")) {
                                        String paperPath = j.getString("path");
                                        String filename = paperPath.substring(paperPath.lastIndexOf("/") + 1, paperPath.length());
                                        final File thumbFile = new File(Utils.ROOT_PATH + "/profiles", filename);

                                        imageLoader.loadImage(file_path + selectedMediaPath, new SimpleImageLoadingListener() {
                                            @Override
                                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                super.onLoadingComplete(imageUri, view, loadedImage);
                                                if (loadedImage != null) {
                                                    Bitmap btm = Utils.scaleDown(loadedImage, 500, false);
                                                    Utils.saveBitmapToFile(btm, thumbFile.getPath());
                                                }
                                            }
                                        });

                                    }
                                }

                            }


                        }

                    }
                } else {
                    showToast(R.string.common_request_error);
                }
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Closes the progress dialog and goes back only on HTTP 200. On any other result the
         * screen stays, with the user's input intact.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showProgressDialog(false);
            if (response.code == HttpURLConnection.HTTP_OK)
                onBackPress();
        }
    }

    /**
     * Updates an existing paper at a URL built from paper.id. It follows the same UI-thread
     * capture and HTTP_BAD_REQUEST default as PostPager.
     */
    class EditPaper extends AsyncTask<Void, Void, Void> {
        WebResponse response;

        JSONObject jsonObj = null;
        String name;
        String desc;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            response = new WebResponse();
            response.code = HttpURLConnection.HTTP_BAD_REQUEST;

            name = et_name_paper.getText().toString();
            desc = et_des_paper.getText().toString();

        }

        @Override
        protected Void doInBackground(Void... params) {
            String url = "v2/users/" + paper.id + "/profiles/papers/media";
            try {
                LinkedHashMap<String, String> uploadPramam = new LinkedHashMap<String, String>();

                // The edited name is sent unless the type is 1 or 3, where display() disables the
                // name field and the original name is sent.
                if (paper.type != 1 && paper.type != 3)
                    uploadPramam.put("paper[name]", name);
                else
                    uploadPramam.put("paper[name]", paper.name);

                uploadPramam.put("paper[text]", desc);
                // The photo is re-sent only when it differs, ignoring case, from the first
                // document's data. display() set selectedMediaPath to that data, so an untouched
                // photo is not uploaded again. For example "/p/a.jpg" against a newly picked
                // "/sdcard/b.jpg" adds the media field. A paper with no documents sends any picked
                // photo.
                ArrayList<WeaponAlbum> documents = paper.documents;
                if (documents != null && documents.size() > 0) {
                    String media = documents.get(0).data;
                    if (!TextUtils.isEmpty(selectedMediaPath) && !media.equalsIgnoreCase(selectedMediaPath)) {
                        uploadPramam.put("paper[medias][1000][file]", getFileName() + "--" + selectedMediaPath);
                    }
                } else {
                    if (!TextUtils.isEmpty(selectedMediaPath)) {
                        uploadPramam.put("paper[medias][1000][file]", getFileName() + "--" + selectedMediaPath);
                    }
                }

                response = BaseWebService.getInstance(10).postFile(url, uploadPramam);
                if (response.code == HttpURLConnection.HTTP_OK) {
                    if (!TextUtils.isEmpty(response.content)) {
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("paper")) {
                            JSONObject p = jsonObj.getJSONObject("paper");
                            // Rebuilds the cache in its existing order and swaps in the returned
                            // paper wherever the id matches. For example, ids [4, 7, 9] with 7
                            // edited become [4, new 7, 9]. An id not in the cache is not added,
                            // and an empty cache becomes just this paper.
                            int id = p.getInt("id");
                            String stringcachData = loadJsonFile("paper_cache");
                            JSONArray jsonArray = new JSONArray();
                            if (!TextUtils.isEmpty(stringcachData)) {
                                JSONArray j = new JSONArray(stringcachData);
                                for (int i = 0; i < j.length(); i++) {
                                    JSONObject jj = j.getJSONObject(i);
                                    if (jj.getInt("id") == id) {
                                        jsonArray.put(p);
                                    } else {
                                        jsonArray.put(jj);
                                    }
                                }
                            } else {
                                jsonArray.put(p);
                            }

                            writeJsonfile("paper_cache", jsonArray.toString());

                            PreferenceUtils.saveBoolean("param_paper_added", true, mActivity);

                            // Same thumbnail caching as PostPager: the local photo is saved under
                            // the server file name in ROOT_PATH/profiles.
                            if (p.has("medias")) {
                                JSONArray array = p.getJSONArray("medias");
                                if (array != null && array.length() > 0) {
                                    JSONObject j = array.getJSONObject(0);
                                    if (j.has("path")) {
                                        String paperPath = j.getString("path");
                                        String filename = paperPath.substring(paperPath.lastIndexOf("/") + 1, paperPath.length());
                                        final File thumbFile = new File(Utils.ROOT_PATH + "/profiles", filename);
                                        imageLoader.loadImage(file_path + selectedMediaPath, new SimpleImageLoadingListener() {
                                            @Override
                                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                super.onLoadingComplete(imageUri, view, loadedImage);
                                                if (loadedImage != null) {
                                                    Bitmap btm = Utils.scaleDown(loadedImage, 500, false);
                                                    Utils.saveBitmapToFile(btm, thumbFile.getPath());
                                                }
                                            }
                                        });
                                    }
                                }

                            }
                        }
                    }
                } else {
                    showToast(R.string.common_request_error);
                }
            } catch (Exception e) {
                // Any failure, including JSON parsing, ends here and is only logged at debug
                // level. The response code then decides whether onPostExecute goes back.
                Logger.d(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showProgressDialog(false);
            if (response.code == HttpURLConnection.HTTP_OK)
                onBackPress();
        }
    }

    /**
     * Each menu callback calls super, calls returnFragmentByName("MyProfileListFragment"), then
     * replaces content_frame with its target screen and adds the transaction to the back stack.
     */
    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        mActivity.returnFragmentByName("MyProfileListFragment");
        final FragmentManager fm = mActivity.getSupportFragmentManager();
        GeneralEmailFragment generalEmailFragment = new GeneralEmailFragment();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_frame, generalEmailFragment, "GeneralEmailFragment");
        ft.addToBackStack("GeneralEmailFragment");
        ft.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        mActivity.returnFragmentByName("MyProfileListFragment");
        final FragmentManager fm = mActivity.getSupportFragmentManager();
        GeneralSmartPhoneFragment generalSmartPhoneFragment = new GeneralSmartPhoneFragment();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_frame, generalSmartPhoneFragment, "GeneralSmartPhoneFragment");
        ft.addToBackStack("GeneralSmartPhoneFragment");
        ft.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        mActivity.returnFragmentByName("MyProfileListFragment");
        final FragmentManager fm = mActivity.getSupportFragmentManager();
        ParamFavoriteFragment paramFavoriteFragment = new ParamFavoriteFragment();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_frame, paramFavoriteFragment, "ParamFavoriteFragment");
        ft.addToBackStack("ParamFavoriteFragment");
        ft.commit();
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        mActivity.returnFragmentByName("MyProfileListFragment");
        final FragmentManager fm = mActivity.getSupportFragmentManager();
        ParamPublicationFragment paramPublicationFragment = new ParamPublicationFragment();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_frame, paramPublicationFragment, "ParamPublicationFragment");
        // Unlike the other three callbacks, this back-stack entry has no name, so it cannot be
        // popped by name.
        ft.addToBackStack(null);
        ft.commit();
    }
}
