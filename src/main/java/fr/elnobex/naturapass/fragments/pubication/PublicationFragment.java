/*
 * Collects the text and an optional photo or video of a publication, then hands it on. onCreate
 * reads the arguments and takes the activity's target location once, clearing it. Media buttons go
 * through showSelectMediaDialog, a storage check and a camera or gallery activity, and
 * onActivityResult keeps the chosen path and type. next checks the input, then either sends an
 * edit or builds a new draft, stores it in the application and opens the place or favourite step.
 * The camera's output file survives recreation through the saved state.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.database.ColorDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.File;
import java.util.Locale;

/**
 * First step of a publication: its text and a photo or a video (imageType 100 or 101 asks for one
 * at once). The publication under way is the application's (NaturapassApplication.getPublications);
 * the question of its place comes next, or, when a place was picked before this screen opened (the
 * activity's target location), the question of a favourite. Given a publication, the screen edits
 * that publication's text; given a favourite, the favourite's legend and colour go with the new
 * publication.
 */
public class PublicationFragment extends BasePublicationFragment implements View.OnClickListener {

    /**
     * Request codes for startActivityForResult; onActivityResult tells camera from gallery, and
     * photo from video, only by these values.
     */
    private static final int PHOTO_CAMERA = 1889, PHOTO_GALLERY = 2889, VIDEO_CAMERA = 2000, VIDEO_GALLERY = 3000;

    private Publications publication;
    /**
     * Set only by the favourite factory; its legend and colour are copied into the new draft.
     */
    private PublicationFavorite publicationFavorite;
    /**
     * imageType is compared with the parsed PHOTO_TYPE and VIDEO_TYPE; any other value opens no
     * dialog at start.
     */
    private int from = NPConstants.FROM_MUR, imageType;
    /**
     * When set, the place question is skipped and the draft gets this place directly.
     */
    private LatLng targetLocation;

    private EditText etContent;
    private ImageView photoHolder;
    private View rlDetailMedia;
    /**
     * The file the camera is told to write to, kept from capture until the result arrives.
     */
    private File mediaFile;
    /**
     * mediaPath and mediaType describe the media of a new publication and are cleared together
     * when that media is cancelled.
     */
    private String mediaPath, mediaType = "";

    /**
     * A null publication starts a new publication; a non-null one opens the text edit.
     */
    public static PublicationFragment getInstance(Publications publication, int from, int imageType) {
        Bundle args = new Bundle();
        args.putParcelable("post", publication);
        args.putInt("from", from);
        args.putInt("imageType", imageType);
        PublicationFragment fragment = new PublicationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static PublicationFragment getInstance(PublicationFavorite favorite) {
        // A favourite always starts a new wall publication with no media dialog, because imageType
        // is 0.
        PublicationFragment fragment = getInstance(null, NPConstants.FROM_MUR, 0);
        // Adds the favourite to the bundle the other factory already set as arguments.
        fragment.getArguments().putParcelable("favorite", favorite);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        publication = getArguments().getParcelable("post");
        publicationFavorite = getArguments().getParcelable("favorite");
        from = getArguments().getInt("from", NPConstants.FROM_MUR);
        imageType = getArguments().getInt("imageType", 0);
        // The target location is used up: clearing it on the activity keeps a later publication
        // screen from picking up the same place.
        targetLocation = mActivity.getTargetLocation();
        mActivity.setTargetLocation(null);
        // After a recreation, the camera's output file is rebuilt from its saved path, so
        // onActivityResult can still find what the camera wrote.
        String savedMediaFile = savedInstanceState == null ? null : savedInstanceState.getString("mediaFile");
        if (savedMediaFile != null)
            mediaFile = new File(savedMediaFile);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a capture was started; otherwise there is no file to remember.
        if (mediaFile != null)
            outState.putString("mediaFile", mediaFile.getAbsolutePath());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.publication_fragment, container, false);
        etContent = (EditText) view.findViewById(R.id.et_content);
        photoHolder = (ImageView) view.findViewById(R.id.image_detail_holder);
        rlDetailMedia = view.findViewById(R.id.rl_detail_media);
        view.findViewById(R.id.rl_photo).setOnClickListener(this);
        view.findViewById(R.id.rl_video).setOnClickListener(this);
        view.findViewById(R.id.ic_cancel_media).setOnClickListener(this);
        view.findViewById(R.id.btn_suivant).setOnClickListener(this);
        setupViews(view, true);
        setupHeaderControl(view, getString(publication == null ? R.string.pub_sub_title : R.string.edit_pub_title));

        // An edit fills in the text and shows any existing media from the server's image URL. It
        // hides the media buttons, so only the text can change.
        if (publication != null) {
            etContent.setText(publication.getContent());
            ((TextView) view.findViewById(R.id.txt_btn_suivant)).setText(getString(R.string.valider).toUpperCase(Locale.getDefault()));
            if (!TextUtils.isEmpty(publication.getMediaPath())) {
                rlDetailMedia.setVisibility(View.VISIBLE);
                imageLoader.displayImage(BaseWebService.getBaseImageUrl() + publication.getMediaPath(), photoHolder);
            }
            view.findViewById(R.id.rl_media).setVisibility(View.GONE);
        } else if (savedInstanceState == null && (imageType == Integer.parseInt(Publications.PHOTO_TYPE)
                || imageType == Integer.parseInt(Publications.VIDEO_TYPE))) {
            // Runs only on a first creation, so the dialog does not come back after every
            // recreation.
            showSelectMediaDialog(imageType);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is hidden each time the screen returns to the front.
        mActivity.getSupportActionBar().hide();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_photo:
                showSelectMediaDialog(Integer.parseInt(Publications.PHOTO_TYPE));
                break;
            case R.id.rl_video:
                showSelectMediaDialog(Integer.parseInt(Publications.VIDEO_TYPE));
                break;
            case R.id.ic_cancel_media:
                // Only the newly picked media is dropped; for an edit the publication's own media
                // path stays and still counts in next.
                mediaPath = null;
                mediaType = "";
                rlDetailMedia.setVisibility(View.GONE);
                break;
            case R.id.btn_suivant:
                next();
                break;
            default:
                break;
        }
    }

    /**
     * A publication needs a text, a photo or a video; an edit sends the new text, a new
     * publication goes on to the next step.
     */
    private void next() {
        String content = etContent.getText().toString().trim();
        // An edit also counts the media already on the publication. Example: an edit with a photo
        // and all its text erased passes; a new publication with no text and no media shows
        // wall_empty_publication.
        boolean hasMedia = !TextUtils.isEmpty(mediaPath) || (publication != null && !TextUtils.isEmpty(publication.getMediaPath()));
        if (TextUtils.isEmpty(content) && !hasMedia) {
            CommonMethods.showAlert(mActivity, getString(R.string.wall_empty_publication));
            return;
        }
        hideKeyboard();
        if (publication != null) {
            // The trimmed text replaces the publication's content before the CONTENT update is
            // sent. Only a successful update marks the post as edited and shows the alert that
            // leads to returnFromEdit.
            publication.setContent(content);
            new UpdatePublicationDoInBackground(mActivity, publication, new UpdatePublicationDoInBackground.UpdateListener() {
                @Override
                public void finish(boolean updated, Publications answered) {
                    if (updated) {
                        PreferenceManager.setPostMessageEdited(true, mActivity);
                        showAlertEditPublication(new AlertListener() {
                            @Override
                            public void finish(boolean result) {
                                returnFromEdit();
                            }
                        });
                    }
                }
            }, UpdatePublicationDoInBackground.CONTENT, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }

        // A new draft object replaces whatever the application held before.
        Publications draft = new Publications();
        draft.setContent(content);
        draft.setMediaType(mediaType);
        draft.setMediaPath(mediaPath);
        if (publicationFavorite != null) {
            // The favourite's stored colour value is looked up in ColorDB.
            draft.setLegend(publicationFavorite.legend);
            draft.setColor(ColorDB.getInstance().get(publicationFavorite.color));
        }
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        // Example: a target location of 45.1, 5.7 gives the draft lati "45.1", longi "5.7" and
        // geoLoc "true", and goes straight to the favourite question.
        if (targetLocation != null) {
            draft.setLati(String.valueOf(targetLocation.latitude));
            draft.setLongi(String.valueOf(targetLocation.longitude));
            draft.setGeoLoc("true");
            transaction.replace(R.id.content_frame, UseFavoriteQuestionFragment.getInstance(from), "UseFavoriteQuestionFragment");
        } else {
            transaction.replace(R.id.content_frame, GeolocalisationFragment.getInstance(null, from), "GeolocalisationFragment");
        }
        ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(draft);
        // Committed after the draft is handed to the application, which holds it for the next
        // steps; CarteFragment, given no publication, completes this same object.
        transaction.commit();
    }

    private void showSelectMediaDialog(final int type) {
        new AlertDialog.Builder(mActivity).setItems(R.array.alert_post_photo_dropdown, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 of alert_post_photo_dropdown captures with the camera and item 1 picks
                // from the gallery; any other item does nothing.
                boolean photo = type == Integer.parseInt(Publications.PHOTO_TYPE);
                if (which == 0) {
                    if (photo)
                        addPhoto();
                    else
                        addVideo();
                } else if (which == 1) {
                    // The gallery is filtered by MIME type, and the request code records whether a
                    // photo or a video was asked for.
                    addFromGallery(photo ? "image/*" : "video/*", photo ? PHOTO_GALLERY : VIDEO_GALLERY);
                }
            }
        }).show();
    }

    // the camera writes to a file of the app, the gallery hands a picked one: both need storage
    private boolean storageGranted() {
        // If either permission is missing, it is requested with code 1002 and the action is
        // dropped, so the user must tap again after granting it.
        if (checkPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) && checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return true;
        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
        return false;
    }

    @Override
    public void addPhoto() {
        // The camera writes into a new file from CommonMethods.getOutputMediaFile; videos use
        // getVideoOutputMediaFile instead.
        capture(MediaStore.ACTION_IMAGE_CAPTURE, CommonMethods.getOutputMediaFile(), PHOTO_CAMERA);
    }

    @Override
    public void addVideo() {
        capture(MediaStore.ACTION_VIDEO_CAPTURE, CommonMethods.getVideoOutputMediaFile(), VIDEO_CAMERA);
    }

    private void capture(String action, File file, int requestCode) {
        if (!storageGranted())
            return;
        // mediaFile changes only once permission is held, so a refused capture leaves the previous
        // file in place.
        mediaFile = file;
        Intent intent = new Intent(action);
        // The camera gets the file as the URI that CommonMethods.getUriFromFile builds and writes
        // its output there.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, CommonMethods.getUriFromFile(mActivity, mediaFile));
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void addFromGallery(String type, int requestCode) {
        if (!storageGranted())
            return;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(type);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result keeps the current media; any other result code goes on.
        if (resultCode == Activity.RESULT_CANCELED)
            return;
        boolean camera = requestCode == PHOTO_CAMERA || requestCode == VIDEO_CAMERA;
        // A camera result is read from mediaFile, because the camera was told where to write; a
        // gallery result is the picked URI in data, turned into a file path.
        String path = camera ? (mediaFile == null ? null : mediaFile.getAbsolutePath())
                : (data == null ? null : CommonMethods.getPath(data.getData(), mActivity));
        // If there is no path, or the file fails CommonMethods.checkMediaSizeBeforeUpload, the
        // previous media stays.
        if (path == null || !CommonMethods.checkMediaSizeBeforeUpload(mActivity, path))
            return;
        mediaPath = path;
        boolean photo = requestCode == PHOTO_CAMERA || requestCode == PHOTO_GALLERY;
        mediaType = photo ? Publications.PHOTO_TYPE : Publications.VIDEO_TYPE;
        // Photos are decoded with a requested size of 600 by 600 for the preview; a video clears
        // the image but still shows the media row.
        photoHolder.setImageBitmap(photo ? CommonMethods.decodeSampledBitmapFromFile(path, 600, 600) : null);
        rlDetailMedia.setVisibility(View.VISIBLE);
    }
}
