/*
 * Builds and sends a map publication. The user fixes a point from the map camera centre or the
 * device location, attaches a photo or video from the camera or gallery, sets a legend, colour and
 * sharing, then sends. The origin code `from`, read in onCreate from saved state or arguments,
 * chooses the layout, which controls are shown and where sendPublication navigates afterwards.
 * Several paths write userLat, userLon and altitude: setupMyLocation, the camera-idle listener,
 * image EXIF and the delayed elevation lookup. createPublicationObject reads them, together with
 * photoUrl or videoUrl, which onActivityResult fills from the media intents. Sharing choices sit
 * in preference keys that onCreate resets, onResume summarises and the send button checks.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.kyleduo.switchbutton.SwitchButton;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.RegisterActivity;
import fr.elnobex.naturapass.bean.ColorItem;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.GetAddressFromGeoTask;
import fr.elnobex.naturapass.common.task.GetElevationFromGeoTask;
import fr.elnobex.naturapass.database.ColorDB;
import fr.elnobex.naturapass.dialogs.BaseDialog;
import fr.elnobex.naturapass.dialogs.CreateFavoriteDialog;
import fr.elnobex.naturapass.dialogs.ExplainDialog;
import fr.elnobex.naturapass.dialogs.LegendColorDialog;
import fr.elnobex.naturapass.dialogs.PublicationTextContentDialog;
import fr.elnobex.naturapass.dialogs.UseImageLocationDialog;
import fr.elnobex.naturapass.fragments.carte.MapFragment;
import fr.elnobex.naturapass.fragments.pubication.AjoutFavorisFragment;
import fr.elnobex.naturapass.fragments.pubication.PublierHelper;
import fr.jaldalia.widget.CustomMapFragment;
import fr.jaldalia.widget.SquareView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Overrides the base fragment's addPhoto, addVideo, addFromGallery and setupMyLocation hooks. It
 * uses the inherited mActivity, font fields and dialog helpers. Each clickable row in both layouts
 * is routed through the single onClick switch below.
 */
public class CreatePublicationFragment extends BaseSignalerQuoiFragment implements View.OnClickListener {

    /**
     * Request kinds passed to showSelectMediaDialog. Their values match the "100" and "101"
     * media-type strings that createPublicationObject writes for a photo and a video.
     */
    public static final int ADD_PHOTO = 100;
    public static final int ADD_VIDEO = 101;

    private ImageView btn_zoom_in;
    private ImageView btn_zoom_out;
    private RelativeLayout rl_photo;
    private RelativeLayout rl_video;
    private RelativeLayout rl_share;
    private TextView tv_share_hint;

    private GoogleMap map;

    /**
     * Camera zoom used for the first positioning. The camera-idle listener overwrites it after
     * each user move, and zoomControl only steps between 2 and 21 from this value.
     */
    private float zoomLevel = 17;

    /**
     * Coordinates that end up in the publication and in the reverse-geocoding call. They come from
     * the activity's target location, setupMyLocation, the camera centre on each idle, or an
     * image's EXIF position when the user accepts it.
     */
    private double userLat;
    private double userLon;
    /**
     * Stays 0 until setupMyLocation reads a device fix or the delayed elevation lookup returns a
     * numeric value.
     */
    private double altitude;

    private ImageView photoHolder;
    private ImageView cancelMediaImport;
    private RelativeLayout button_cancel;
    private SwitchButton post_mur_switch;
    private RelativeLayout rl_color;
    private RelativeLayout rl_comment;
    private EditText et_content;
    private EditText et_content_value;
    private RelativeLayout rl_my_location;

    private VideoView videoHolder;
    private RelativeLayout rl_media;
    private RelativeLayout rl_detail_media;
    private SquareView color_view;
    private TextView limit_text;

    /**
     * One-shot flag set by setupMyLocation before it moves the camera. It lets the next
     * camera-idle event keep the coordinates just chosen instead of replacing them with the camera
     * centre.
     */
    private boolean isShowMyLocation = false;

    /**
     * File that the camera intent writes into, or that a downloaded gallery bitmap is saved to. It
     * is not kept in saved state, so onActivityResult rebuilds it from selectedMediaPath when it
     * is null.
     */
    private File imageFile;
    /**
     * Absolute path of the current media, set before launching the camera or after resolving a
     * gallery Uri. It is saved in the instance state, so a result that arrives after the fragment
     * is recreated still finds the file.
     */
    private String selectedMediaPath;
    private Uri mImageCaptureUri;
    private ColorItem colorItem;
    private RelativeLayout rl_favorite;
    private ImageView iv_favorite;
    private ImageView imageDetail;
    private VideoView videoDetail;

    /**
     * legend comes from et_content and textContent from et_content_value, both read and trimmed
     * when the publication is built. A favorite can preset legend in onCreate.
     */
    private String legend = "";
    private String textContent = "";
    /**
     * Media paths that go into the publication. createPublicationObject gives videoUrl precedence
     * over photoUrl, and the cancel-media button nulls both.
     */
    private String photoUrl;
    private String videoUrl;

    /**
     * Sent as the string tag "true" or "false". Only the FROM_MAP layout wires a switch to change
     * it, so other origins send the default true.
     */
    private boolean isPostOnMur = true;
    private Publications publication;
    private int from;
    /**
     * Picasso keeps only a weak reference to a Target, so holding it in a field keeps it alive
     * until a gallery download finishes.
     */
    private Target target;
    private PublicationFavorite publicationFavorite;

    /**
     * Set when the user picks choice 0 in CreateFavoriteDialog. After a successful send it makes
     * sendPublication open AjoutFavorisFragment with the new publication.
     */
    private boolean createFavorite = false;
    private RelativeLayout rl_switch;
    private RelativeLayout rl_terminal;
    private RelativeLayout rl_share_sentinelle;
    private TextView tv_share_sentinelle;
    private TextView sentinel_list_group;
    private SwitchButton swtch_favorite;

    /**
     * Holds the pending elevation lookup so that each camera-idle event can cancel the previous
     * one before scheduling a new one.
     */
    private Handler handler = null;
    private RelativeLayout map_view;

    /**
     * Arguments carry the publication to edit (may be null) and the origin code that onCreate
     * reads back under the same keys.
     */
    public static CreatePublicationFragment getInstance(Publications mPublications, int from) {
        Bundle args = new Bundle();
        args.putParcelable("post", mPublications);
        args.putInt("from", from);
        CreatePublicationFragment fragment = new CreatePublicationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores an explicit null post, so onCreate leaves publication null and takes its colour,
     * legend and share option from the favorite instead.
     */
    public static CreatePublicationFragment getInstanceFromFavorite(PublicationFavorite mPublications, int from) {
        Bundle args = new Bundle();
        args.putParcelable("post", null);
        args.putParcelable("favorite", mPublications);
        args.putInt("from", from);
        CreatePublicationFragment fragment = new CreatePublicationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores state first, then fills fields from arguments. The order matters because
        // onCreateView and onViewCreated read `from` and `publicationFavorite`, so both must
        // already be set before the view is built.
        super.onCreate(savedInstanceState);
        mActivity.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Clears the flag that onResume mirrors into the favorite switch, so a new screen starts
        // unchecked until the flag is set again.
        PreferenceUtils.saveBoolean("favorite_created", false, mActivity);

        // Saved state wins over the arguments. In it a missing origin falls back to FROM_MAP_LIVE,
        // while arguments without the key give Bundle's int default of 0.
        if (savedInstanceState != null) {
            publication = savedInstanceState.getParcelable("post");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MAP_LIVE);
            publicationFavorite = savedInstanceState.getParcelable("favorite");
            selectedMediaPath = savedInstanceState.getString("mediaPath");
        } else {
            publication = (getArguments() != null) ? getArguments().getParcelable("post") : null;
            from = getArguments() != null ? getArguments().getInt("from") : NPConstants.FROM_MAP_LIVE;
            publicationFavorite = getArguments() != null ? getArguments().getParcelable("favorite") : null;
        }
        
        // The colour id chosen here is used only when positive. A favorite's colour comes first,
        // then 12 for the map and sentinel origins; otherwise colorItem stays null and the
        // publication is sent without a colour.
        int colorId = 0;

        if (publicationFavorite != null) {
            colorId = publicationFavorite.color;
            legend = publicationFavorite.legend;
        } else  if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
            colorId = 12;
        }
        if (colorId > 0) {
            colorItem = ColorDB.getInstance().get(colorId);
        }

        // Seeds the coordinates from the activity's target location. setupMyLocation may replace
        // them later and clear that target.
        userLat = mActivity.getTargetLocation().latitude;
        userLon = mActivity.getTargetLocation().longitude;

        // Resets the share option to the favorite's share value, or to "0" when there is no
        // favorite. The send button and onResume compare against this value.
        PreferenceManager.setPublicationSettingShareOption(publicationFavorite != null ? String.valueOf(publicationFavorite.share) : "0", mActivity);

        //reset sharing values unless they were just changed
        if (!PreferenceUtils.getBoolean("fav_partage_change", false, mActivity)) {
            PreferenceUtils.saveString("publication_person_ids", "", mActivity);
            PreferenceUtils.saveString("publication_person_favorite_ids", "", mActivity);

            // Chooses which stored ids survive the reset. Group origins keep group ids and clear
            // hunt ids. Hunt and live-map origins keep hunt ids and clear group ids. Sentinel
            // keeps both, and any other origin clears both. Person ids are cleared in every case
            // here.
            if (from == NPConstants.FROM_GROUP || from == NPConstants.FROM_GROUP_MAP || from == NPConstants.FROM_CHASSE || from == NPConstants.FROM_CHASSE_MAP || from == NPConstants.FROM_MAP_LIVE || from == NPConstants.FROM_SENTINELLE) {
                if (from == NPConstants.FROM_GROUP || from == NPConstants.FROM_GROUP_MAP) {
                    PreferenceUtils.saveString("publication_hunt_ids", "", mActivity);
                } else if (from == NPConstants.FROM_CHASSE || from == NPConstants.FROM_CHASSE_MAP || from == NPConstants.FROM_MAP_LIVE) {
                    PreferenceUtils.saveString("publication_group_ids", "", mActivity);
                }
            } else {
                PreferenceUtils.saveString("publication_group_ids", "", mActivity);
                PreferenceUtils.saveString("publication_hunt_ids", "", mActivity);
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves only the post, origin, favorite and media path. photoUrl, videoUrl, imageFile and
        // the typed text are not put in this bundle.
        outState.putParcelable("post", publication);
        outState.putInt("from", from);
        outState.putParcelable("favorite", publicationFavorite);
        outState.putString("mediaPath", selectedMediaPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is hidden on every resume, because returning from ShareFragment or a
        // dialog can leave it visible.
        mActivity.getSupportActionBar().hide();

        // Rebuilds the sharing hint only after a share change was flagged. Example: person and
        // group ids empty, share "0", hunt ids "7" gives pub_share_hint. Share "1" with no ids
        // falls through to the last branch and shows amis, and "3" shows members. Any other value
        // with no ids leaves the text unchanged.
        if (PreferenceUtils.getBoolean("fav_partage_change", false, mActivity)) {
            String personIds = PreferenceUtils.getString("publication_person_ids", "", mActivity);
            String groupIds = PreferenceUtils.getString("publication_group_ids", "", mActivity);
            String huntIds = PreferenceUtils.getString("publication_hunt_ids", "", mActivity);
            String shareTo = PreferenceManager.getPublicationSettingShareOption(mActivity);

            if (TextUtils.isEmpty(personIds) && TextUtils.isEmpty(groupIds) && TextUtils.isEmpty(huntIds) && TextUtils.isEmpty(shareTo)) {
                tv_share_hint.setText(R.string.share_me);
            } else if (TextUtils.isEmpty(personIds) && TextUtils.isEmpty(groupIds) && (TextUtils.isEmpty(shareTo) || shareTo.equalsIgnoreCase("0"))) {
                if (!TextUtils.isEmpty(huntIds)) {
                    tv_share_hint.setText(mActivity.getString(R.string.pub_share_hint));
                } else {
                    tv_share_hint.setText(R.string.share_me);
                }
            } else if (!TextUtils.isEmpty(huntIds) || !TextUtils.isEmpty(personIds) || !TextUtils.isEmpty(groupIds)) {
                tv_share_hint.setText(mActivity.getString(R.string.animal_more_low));
            } else {
                if (shareTo.equalsIgnoreCase("1")) {
                    tv_share_hint.setText(mActivity.getString(R.string.amis));
                } else if (shareTo.equalsIgnoreCase("3")) {
                    tv_share_hint.setText(mActivity.getString(R.string.members_naturapass));
                }
            }
            // Removing the flag means the next onCreate clears the stored ids again, and the next
            // resume skips this summary.
            PreferenceUtils.remove("fav_partage_change", mActivity);
        }

        // Re-applies the favorite's legend and colour on each resume, so edits typed into
        // et_content are replaced by the favorite legend when it is not empty.
        if (publicationFavorite != null) {
            if (!TextUtils.isEmpty(publicationFavorite.legend)) {
                et_content.setText(publicationFavorite.legend,
                        TextView.BufferType.EDITABLE);
            }

            colorItem = ColorDB.getInstance().get(publicationFavorite.color);
            if (colorItem != null) {
                // Colour strings are stored without the leading hash. For example "FF8800" becomes
                // "#FF8800" for Color.parseColor, which throws on a malformed value.
                color_view.setBackgroundColor(Color.parseColor("#" + colorItem.color));
            }
        }

        // iv_favorite is non-null only after onViewCreated, so this guard skips the switch update
        // when no view exists yet.
        if (iv_favorite != null) {
            boolean isCreated = PreferenceUtils.getBoolean("favorite_created", false, mActivity);
            swtch_favorite.setChecked(isCreated);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root;
        // The map and sentinel origins use a layout without the embedded map fragment, and the
        // other origins get the map layout used by initMapView.
        if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
            root = inflater.inflate(R.layout.create_map_publication_fragment, container, false);
        } else {
            root = inflater.inflate(R.layout.create_publication_fragment, container, false);
        }

        Log.d("UserPosition", userLat + " : " + userLon);
        // Only the colour and favorite rows are wired here; onViewCreated finds and wires the
        // remaining views.
        rl_color = (RelativeLayout) root.findViewById(R.id.rl_color);
        rl_color.setOnClickListener(this);

        rl_favorite = (RelativeLayout) root.findViewById(R.id.rl_favorite);
        rl_favorite.setOnClickListener(this);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        iv_favorite = (ImageView) view.findViewById(R.id.iv_favorite);

        btn_zoom_in = (ImageView) view.findViewById(R.id.btn_zoom_in);
        btn_zoom_out = (ImageView) view.findViewById(R.id.btn_zoom_out);
        tv_share_hint = (TextView) view.findViewById(R.id.tv_share_hint);
        et_content = (EditText) view.findViewById(R.id.et_content);
        rl_photo = (RelativeLayout) view.findViewById(R.id.rl_photo);
        rl_video = (RelativeLayout) view.findViewById(R.id.rl_video);
        rl_share = (RelativeLayout) view.findViewById(R.id.rl_share);
        rl_media = (RelativeLayout) view.findViewById(R.id.rl_media);
        rl_terminal = (RelativeLayout) view.findViewById(R.id.button_envoyer);
        post_mur_switch = (SwitchButton) view.findViewById(R.id.post_mur_switch);
        color_view = (SquareView) view.findViewById(R.id.color_view);
        limit_text = (TextView) view.findViewById(R.id.limit_text);
        button_cancel = (RelativeLayout) view.findViewById(R.id.button_cancel);
        photoHolder = (ImageView) view.findViewById(R.id.image_detail_holder);
        videoHolder = (VideoView) view.findViewById(R.id.video_detail_holder);
        cancelMediaImport = (ImageView) view.findViewById(R.id.ic_cancel_media);
        rl_detail_media = (RelativeLayout) view.findViewById(R.id.rl_detail_media);
        map_view = (RelativeLayout) view.findViewById(R.id.map_view);
        swtch_favorite = (SwitchButton) view.findViewById(R.id.favorite_switch);
        rl_switch = (RelativeLayout) view.findViewById(R.id.rl_switch);
        rl_share_sentinelle = (RelativeLayout) view.findViewById(R.id.rl_sharing_sentinelle);
        tv_share_sentinelle = (TextView) view.findViewById(R.id.tv_share_sentinelle);
        et_content_value = (EditText) view.findViewById(R.id.et_content_value);
        sentinel_list_group = (TextView) view.findViewById(R.id.sentinel_list_group);

        // Map and sentinel origins skip initMapView, so map stays null for them and zoomControl
        // and showMyLocation return at once.
        setupViews(view, helevita_bold);
        if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
            setupHeaderControl(view, getString(R.string.map_pub_sub_title), from);
            rl_share_sentinelle.setVisibility(View.GONE);
        } else {
            setupHeaderControl(view, getString(R.string.pub_sub_title));
            initMapView();
        }

        tv_share_hint.setTypeface(helevita_bolditalic);
        et_content.setTypeface(helevita_regular);
        rl_photo.setOnClickListener(this);
        rl_video.setOnClickListener(this);
        rl_share.setOnClickListener(this);
        rl_terminal.setOnClickListener(this);
        cancelMediaImport.setOnClickListener(this);

        // Sentinel mode hides the wall switch, the map and the normal share row. In their place it
        // shows the sentinel sharing row, which lists the group names stored in preferences.
        if (from == NPConstants.FROM_SENTINELLE) {

            post_mur_switch.setVisibility(View.GONE);
            map_view.setVisibility(View.GONE);
            button_cancel.setOnClickListener(this);

            rl_share_sentinelle.setOnClickListener(this);
            rl_share_sentinelle.setVisibility(View.VISIBLE);
            tv_share_sentinelle.setTypeface(lato_regular);

            String sentinelValue = PreferenceUtils.getString("obser_value", "", mActivity);

            final String groupIds = PreferenceUtils.getString("publication_group_ids", "", mActivity);
            final String groupNames = PreferenceUtils.getString("publication_group_name", "", mActivity);

            if (!TextUtils.isEmpty(sentinelValue)) {
                Log.d("DATA obs", sentinelValue);
            }
            if (!TextUtils.isEmpty(groupIds)) {
                Log.d("DATA groups", groupIds);
                Log.d("DATA names", groupNames);

                // Stored names are comma-separated, so "Group A,Group B" is shown as two lines.
                String newS = groupNames.replace(',', '\n');
                sentinel_list_group.setText(newS);
            } else {
                sentinel_list_group.setText("Attention ! Vous n'avez aucun groupe en partage !");
            }

            rl_switch.setVisibility(View.GONE);
            rl_share.setVisibility(View.GONE);

            // The initial state is set before the listener is attached, so restoring it does not
            // open the favorite dialog.
            swtch_favorite.setChecked(createFavorite);
            swtch_favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Choice 0 makes createFavorite true. Any other choice unchecks the
                        // switch, which fires this listener again with false and leaves
                        // createFavorite false. Inside this branch `from` is FROM_SENTINELLE, so
                        // the first path is the one taken.
                        new CreateFavoriteDialog(mActivity, from, new CreateFavoriteDialog.CreateFavoriteListener() {
                            @Override
                            public void onSelected(int which) {
                                createFavorite = which == 0;

                                if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
                                    swtch_favorite.setChecked(createFavorite);
                                } else {
                                    iv_favorite.setImageResource(createFavorite ? R.drawable.pub_ic_star_created : R.drawable.pub_ic_star);
                                }
                            }
                        }).show();
                    } else {
                        createFavorite = false;
                    }
                }
            });

        } else {
            // Only the FROM_MAP origin wires the wall switch that drives isPostOnMur.
            if (from == NPConstants.FROM_MAP) {
                button_cancel.setOnClickListener(this);
                post_mur_switch.setChecked(isPostOnMur);
                post_mur_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        isPostOnMur = isChecked;
                        Log.d("isPostOnMur", "" + isPostOnMur);
                    }
                });
                swtch_favorite.setChecked(createFavorite);
                swtch_favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // Re-syncs the switch with the dialog choice; a choice other than 0
                            // unchecks it, and that call fires the listener again with false.
                            new CreateFavoriteDialog(mActivity, from, new CreateFavoriteDialog.CreateFavoriteListener() {
                                @Override
                                public void onSelected(int which) {
                                    createFavorite = which == 0;
                                    swtch_favorite.setChecked(createFavorite);
                                }
                            }).show();
                        } else {
                            createFavorite = false;
                        }
                    }
                });
            } else {
                // Every remaining origin gets the same cancel and favorite-switch wiring as the
                // map origin, but without the wall switch.
                button_cancel.setOnClickListener(this);
                swtch_favorite.setChecked(createFavorite);
                swtch_favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            new CreateFavoriteDialog(mActivity, from, new CreateFavoriteDialog.CreateFavoriteListener() {
                                @Override
                                public void onSelected(int which) {
                                    createFavorite = which == 0;
                                    swtch_favorite.setChecked(createFavorite);
                                }
                            }).show();
                        } else {
                            createFavorite = false;
                        }
                    }
                });
            }
        }

        Log.d("UserPosition", userLat + " : " + userLon);
        // Receives gallery images that are loaded through Picasso instead of from a local path.
        // The bitmap is written to a new file so that later steps have a local photo path, as with
        // camera shots.
        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                try {
                    File mediaStorageDir =
                            new File(Environment.getExternalStorageDirectory().getAbsolutePath(), getString(R.string.app_name));

                    // Create the storage directory if it does not exist
                    if (!mediaStorageDir.isDirectory()) {
                        // mkdir creates only the last directory level and its result is not
                        // checked. If the folder still cannot be created, the write below throws
                        // and is caught.
                        mediaStorageDir.mkdir();
                    }
                    // The downloaded bitmap is saved as a full-quality JPEG in the app's folder on
                    // external storage. That file becomes the media path and the photo to upload.
                    String fileName = RegisterActivity.getFileName();
                    imageFile = new File(mediaStorageDir, fileName);
                    selectedMediaPath = imageFile.getAbsolutePath();

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                    byte[] bytearray = bytes.toByteArray();
                    FileOutputStream out = new FileOutputStream(imageFile);
                    out.write(bytearray);
                    out.close();

                    ExifInterface mExif = new ExifInterface(selectedMediaPath);

                    photoUrl = selectedMediaPath;
                    photoHolder.setImageBitmap(bitmap);
                    rl_detail_media.setVisibility(View.VISIBLE);
                    photoHolder.setVisibility(View.VISIBLE);
                    videoHolder.setVisibility(View.INVISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPrepareLoad(Drawable drawable) {
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
            }
        };

        // Shows the trimmed length against 20 as the user types. For example "  deer " shows
        // "4/20". Nothing here blocks longer text.
        et_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String countTxt = s.toString().trim().length() + "/" + "20";
                limit_text.setText(countTxt);
            }
        });

        //check hunt ids
        String huntIds = PreferenceUtils.getString("publication_hunt_ids", "", mActivity);
        if (!TextUtils.isEmpty(huntIds)) {
            tv_share_hint.setText(mActivity.getString(R.string.pub_share_hint));
        } else {
            tv_share_hint.setText(R.string.share_me);
        }
    }

    /**
     * Steps the zoom by one level from the last idle zoom, only while it stays within 2..21. At
     * 20.5 a zoom-in asks for 21.5, and at 21 nothing happens. zoomLevel itself changes only when
     * the camera-idle listener runs.
     */
    private void zoomControl(boolean next) {
        if (map == null) {
            return;
        }
        if (next) {
            if (zoomLevel < 21) {
                map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel + 1));
            }
        } else {
            if (zoomLevel > 2) {
                map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel - 1));
            }
        }
        Log.d("UserPosition", userLat + " : " + userLon);
    }

    @Override
    public void onClick(View v) {
        // A transaction is begun on every click, but only the share cases add to it and commit it.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Log.d("UserPosition", userLat + " : " + userLon);
        switch (v.getId()) {
            case R.id.rl_photo:
                showSelectMediaDialog(ADD_PHOTO);
                break;
            case R.id.rl_video:
                showSelectMediaDialog(ADD_VIDEO);
                break;
            case R.id.rl_share:
            case R.id.rl_sharing_sentinelle:
                // ShareFragment is added on top with a back-stack entry, so going back removes it
                // and shows this fragment again with its fields intact.
                transaction.addToBackStack(null);
                transaction.add(R.id.content_frame, ShareFragment.getInstance(publication, publicationFavorite, from), "ShareFragment ").commit();
                break;
            case R.id.button_envoyer:
                // Counts as shared with no one when the share option is "0" and both group and
                // hunt ids are empty; person ids are not part of this test. Unless the user has
                // turned the explanation off, a yes/no dialog then runs before sending.
                if (PreferenceManager.getPublicationSettingShareOption(mActivity).equalsIgnoreCase("0") &&
                        PreferenceUtils.getString("publication_group_ids", "", mActivity).equalsIgnoreCase("") &&
                        PreferenceUtils.getString("publication_hunt_ids", "", mActivity).equalsIgnoreCase("")) {

                    if (PreferenceUtils.getBoolean("popup_empty_pub", true, mActivity)) {
                        new ExplainDialog(mActivity, new ExplainDialog.ExplainListenerYesNo() {
                            @Override
                            public void onYes(boolean isCheck) {
                                // Both answers store the checkbox state under the same key, but
                                // only yes goes on to send.
                                PreferenceUtils.saveBoolean("popup_empty_pub", isCheck, mActivity);
                                sendPublication();
                            }

                            @Override
                            public void onNo(boolean isCheck) {
                                PreferenceUtils.saveBoolean("popup_empty_pub", isCheck, mActivity);
                            }
                        }, mActivity.getString(R.string.empty_pub_help), true).show();
                    } else {
                        sendPublication();
                    }
                } else {
                    sendPublication();
                }
                break;

            // Nulling both paths means createPublicationObject sets no media type.
            // selectedMediaPath and imageFile keep their last values.
            case R.id.ic_cancel_media:
                rl_media.setVisibility(View.VISIBLE);
                rl_detail_media.setVisibility(View.GONE);
                photoUrl = null;
                videoUrl = null;
                break;
            case R.id.rl_favorite:
                new CreateFavoriteDialog(mActivity, from, new CreateFavoriteDialog.CreateFavoriteListener() {
                    @Override
                    public void onSelected(int which) {
                        // The row opens the same dialog as the switch; setting the switch here
                        // fires its listener, and with false that clears createFavorite again.
                        createFavorite = which == 0;
                        swtch_favorite.setChecked(createFavorite);
                    }
                }).show();
                break;
            case R.id.rl_comment:
                new PublicationTextContentDialog(mActivity, textContent, from, new PublicationTextContentDialog.MapColorListener() {
                    @Override
                    public void onSelected(String content) {
                        textContent = content;
                    }
                }).show();
                break;
            case R.id.rl_color:
                // The lambda parameters shadow the fields, so `this.colorItem` is needed to store
                // the chosen colour. An existing publication also gets the colour.
                new LegendColorDialog(mActivity, colorItem, legend, from,
                        (colorItem, legend) -> {
                            if (colorItem != null) {
                                if (publication != null) {
                                    publication.setColor(colorItem);
                                }
                                this.colorItem = colorItem;
                                color_view.setBackgroundColor(Color.parseColor("#" + this.colorItem.color));
                            }
                        }).show();
                break;
            case R.id.button_cancel:
                // Cancel goes back to the map screen by fragment name, whatever the origin.
                mActivity.returnFragmentByName("MapFragment");
                break;
        }
    }

    /**
     * Shows progress and reverse-geocodes the current userLat and userLon on the thread pool; the
     * rest runs in the callback with the address. The coordinates used are those at the moment of
     * the click.
     */
    private void sendPublication() {
        showProgressDialog(true, true);
        new GetAddressFromGeoTask(mActivity, userLat, userLon, mListener -> {
            showProgressDialog(false);
            if (publication == null) {
                Log.d("publication", "null");

                // The publication must be built before the address is set on it, and before it is
                // converted and queued, because both steps read that same object.
                createPublicationObject();
                publication.setAddress(mListener);
                savePendingPost(PublierHelper.createPublicationObject(mActivity, publication));

                // The pending post is saved before this message either way; the message only says
                // whether a network is present now.
                if (!ConnectivityUtils.isConnected(mActivity)) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.publish_without_network), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.upload_in_progress_alert), Toast.LENGTH_LONG).show();
                }

                // After sending, FROM_MAP opens a fresh MapFragment and restores the map toolbar,
                // sentinel returns to the dashboard, and every other origin goes back by name to
                // HMapFragment.
                if (from == NPConstants.FROM_MAP) {
                    FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                    transaction.addToBackStack("MapFragment");
                    MapFragment mMapCreationFragment = new MapFragment();
                    NaturapassApplication appInstance = (NaturapassApplication) mActivity.getApplicationContext();
                    transaction.replace(R.id.content_frame, mMapCreationFragment, "MapFragment").commit();
                    appInstance.setCurrentScreen(NPConstants.FROM_MAP);
                    setToolbarColorTitle(R.color.mur_actionbar_background, R.string.carte);
                    mActivity.getSupportActionBar().hide();
                } else if (from == NPConstants.FROM_SENTINELLE) {
                    mActivity.returnToDashboard();
                } else {
                    mActivity.returnFragmentByName("HMapFragment");
                }

                // The favorite screen replaces the content after navigation and receives the
                // publication just built, so it shares that object's fields.
                if (createFavorite) {
                    FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                    transaction.addToBackStack("AjoutFavorisFragment");
                    transaction.replace(R.id.content_frame, AjoutFavorisFragment.createInstance(publication, from), "AjoutFavorisFragment").commit();
                }
            } else {
                // When a publication was passed in, only its tag is updated; this path saves
                // nothing and does not navigate.
                Log.d("publication", "not null");
                publication.setTag(isPostOnMur ? "true" : "false");
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces any previous publication object with a new one read from the fields at send time. A
     * video path wins over a photo path. With neither, the media type is null and no media path is
     * set.
     */
    private void createPublicationObject() {
        publication = new Publications();

        legend = et_content.getText().toString().trim();

        textContent = et_content_value.getText().toString().trim();

        if (!TextUtils.isEmpty(videoUrl)) {
            publication.setMediaType("101");
            publication.setMediaPath(videoUrl);
        } else if (!TextUtils.isEmpty(photoUrl)) {
            publication.setMediaType("100");
            publication.setMediaPath(photoUrl);
        } else {
            publication.setMediaType(null);
        }

        // Coordinates and altitude are stored as strings; an unset altitude gives "0.0".
        publication.setLati(String.valueOf(userLat));
        publication.setLongi(String.valueOf(userLon));
        publication.setAltitude(String.valueOf(altitude));
        publication.setLegend(legend);
        publication.setColor(colorItem);
        publication.setContent(textContent);
        publication.setTag(isPostOnMur ? "true" : "false");
    }

    /**
     * Builds a separate object without touching the publication field. It takes its content from
     * the legend field et_content and its legend from the stored legend value. No tag is set on
     * it.
     */
    private Publications createNewPublicationObject() {
        Publications mPublications = new Publications();

        mPublications.setContent(et_content.getText().toString().trim());

        if (!TextUtils.isEmpty(videoUrl)) {
            mPublications.setMediaType("101");
            mPublications.setMediaPath(videoUrl);
        } else if (!TextUtils.isEmpty(photoUrl)) {
            mPublications.setMediaType("100");
            mPublications.setMediaPath(photoUrl);
        } else {
            mPublications.setMediaType(null);
        }
        mPublications.setLati(String.valueOf(userLat));
        mPublications.setLongi(String.valueOf(userLon));
        mPublications.setAltitude(String.valueOf(altitude));
        mPublications.setLegend(legend);
        mPublications.setColor(colorItem);

        return mPublications;
    }

    /***
     * Map SetUp
     */

    private void initMapView() {

        // The map fragment is looked up among child fragments, so it exists only in the layout
        // inflated for non-map origins; otherwise nothing here runs.
        CustomMapFragment mapFragment = (CustomMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.groupMapFragment);

        if (mapFragment != null) {
            mapFragment.getMapAsync(googleMap -> {
                try {
                    map = googleMap;
                    // Built-in zoom buttons and the my-location button are turned off, so the
                    // layout's own buttons drive those actions.
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    map.getUiSettings().setMyLocationButtonEnabled(false);
                    map.getUiSettings().setZoomControlsEnabled(false);
                    map.getUiSettings().setZoomGesturesEnabled(true);
                    map.getUiSettings().setCompassEnabled(true);
                    map.getUiSettings().setAllGesturesEnabled(true);

                    /*** enable my location by google maps ***/
                    map.setMyLocationEnabled(true);

                    Log.d("UserPosition", userLat + " : " + userLon);

                    // The camera is aimed at the activity's target location before setupMyLocation
                    // runs. That call may clear the target, so this read has to come first.
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(mActivity.getTargetLocation().latitude,
                                    mActivity.getTargetLocation().longitude), zoomLevel));
                    setupMyLocation();

                    // Each idle not caused by setupMyLocation takes the camera centre and zoom as
                    // the publication point. The idle that follows the programmatic move only
                    // resets the flag, so the coordinates and altitude chosen there are kept.
                    map.setOnCameraIdleListener(() -> {
                        if (!isShowMyLocation) {
                            zoomLevel = map.getCameraPosition().zoom;
                            LatLng targetLocation = map.getCameraPosition().target;
                            userLon = targetLocation.longitude;
                            userLat = targetLocation.latitude;
                        } else {
                            isShowMyLocation = false;
                        }
                        // debounce the elevation lookup while the camera keeps moving
                        if (handler != null) {
                            handler.removeCallbacks(getElevation);
                            handler = null;
                        }
                        handler = new Handler();
                        // Example: idles at 0 s and 1 s cancel the first lookup, so only one
                        // elevation request runs, at 2.5 s, for the final centre.
                        handler.postDelayed(getElevation, 1500);
                    });

                } catch (SecurityException se) {
                    // setMyLocationEnabled throws SecurityException without location permission,
                    // so the setup stops there and location permission is requested.
                    showPermissionDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
        Log.d("UserPosition", userLat + " : " + userLon);
    }

    /**
     * Asks for coarse and fine location together whenever fine location is missing. The result
     * arrives with the base dialog's map-location request code.
     */
    private void showPermissionDialog() {
        if (!checkPermission(mActivity, "android.permission.ACCESS_FINE_LOCATION")) {
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    BaseDialog.PERMISSION_LOCATION_MAP_REQUEST_CODE);
        }
    }

    @SuppressWarnings("MissingPermission")
    @Override
    public void setupMyLocation() throws SecurityException {
        super.setupMyLocation();
        map.setMyLocationEnabled(true);
        Location lastKnowLocation = ((NaturapassApplication) mActivity.getApplicationContext()).getCurrentLocation();
        if (mActivity.getTargetLocation() != null && lastKnowLocation != null) {
            userLat = mActivity.getTargetLocation().latitude;
            userLon = mActivity.getTargetLocation().longitude;
            altitude = lastKnowLocation.getAltitude();
            // Clearing the target means later calls, such as the my-location button, fall through
            // to the device's own position.
            mActivity.setTargetLocation(null);

        } else {
            if (lastKnowLocation != null) {
                userLat = lastKnowLocation.getLatitude();
                userLon = lastKnowLocation.getLongitude();
                altitude = lastKnowLocation.getAltitude();
            } else {
                Location location = map.getMyLocation();
                if (location != null) {
                    Log.i("UserPosition  MyLoca", location.getLatitude() + " : " + location.getLongitude());
                }
                if (location == null) {
                    location = Utils.getCurrentLocation(mActivity);
                }
                if (location != null) {
                    userLat = location.getLatitude();
                    userLon = location.getLongitude();
                    altitude = location.getAltitude();
                } else {
                    // Paris default location
                    userLat = 48.8588589;
                    userLon = 2.3470599;
                }
            }
        }
        Log.i("Latitude", userLat + "");
        Log.i("Longitude", userLon + "");

        // The camera moves only while creating a new publication. The flag makes the idle after
        // that move keep these coordinates instead of reading the camera centre.
        if (publication == null) {
            isShowMyLocation = true;
            LatLng latLong = new LatLng(userLat, userLon);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLong, zoomLevel));
        }
    }

    /**
     * With both network and GPS providers off, a dialog offers the system location settings.
     * Otherwise, when permissions are present, it recentres through setupMyLocation.
     */
    public void showMyLocation() {
        if (map == null) {
            return;
        }
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(getString(R.string.settings_diabled))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(myIntent);
                                    }
                                }
                        );
                builder.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }
                );
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                if (map != null) {
                    // Both coarse and fine permission must be granted before the location is
                    // re-read; if either is missing, both are requested.
                    if (!checkPermission(mActivity, "android.permission.ACCESS_COARSE_LOCATION") || !checkPermission(mActivity, "android.permission.ACCESS_FINE_LOCATION")) {
                        showPermissionDialog();
                    } else {
                        try {
                            setupMyLocation();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

            }
        }
    }
    /*** end map ****/

    /***
     * media part start here
     ***/

    @Override
    public void addPhoto() {
        // Needs both storage permissions before it creates the output file and its content Uri.
        // Without them it requests storage with code 1002. The camera result comes back with code
        // 1889.
        super.addPhoto();

        if (checkPermission(mActivity, "android.permission.READ_EXTERNAL_STORAGE") && checkPermission(mActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            imageFile = CommonMethods.getOutputMediaFile();
            selectedMediaPath = imageFile.getAbsolutePath();

            mImageCaptureUri = CommonMethods.getUriFromFile(mActivity, imageFile);

            // The geotag explanation appears until the user presses OK once. It cannot be
            // cancelled and has only that button, so the camera starts only from its OK handler.
            if (PreferenceUtils.getInt("show_geotag_enable_offer", 0, mActivity) == 0) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
                dialogBuilder.setTitle(getResources().getString(R.string.active_geolocalize_title));
                dialogBuilder.setMessage(getResources().getString(R.string.active_geolocalize_text));
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton(getResources().getString(R.string.ok).toUpperCase(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                PreferenceUtils.saveInt("show_geotag_enable_offer", 1, mActivity);
                                try {
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                                    // A SecurityException here means the camera permission is
                                    // missing; it is requested with code 1003 and the user has to
                                    // tap again.
                                    startActivityForResult(intent, 1889);
                                } catch (SecurityException se) {
                                    ActivityCompat.requestPermissions(mActivity,
                                            new String[]{Manifest.permission.CAMERA},
                                            1003);
                                }
                            }
                        });
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            } else {
                try {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                    startActivityForResult(intent, 1889);
                } catch (SecurityException se) {
                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.CAMERA},
                            1003);
                }
            }
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1002);
        }
    }

    @Override
    public void addVideo() {
        // Same flow as addPhoto but for video. Results come back with code 2000, and a missing
        // storage permission is requested with code 1003, the same code used for the camera.
        super.addVideo();

        if (checkPermission(mActivity, "android.permission.READ_EXTERNAL_STORAGE") && checkPermission(mActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            imageFile = CommonMethods.getVideoOutputMediaFile();
            selectedMediaPath = imageFile.getAbsolutePath();
            try {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, CommonMethods.getUriFromFile(mActivity, imageFile));
                startActivityForResult(intent, 2000);
            } catch (SecurityException se) {
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.CAMERA},
                        1003);
            }

        } else {
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1003);
        }

    }

    @Override
    public void addFromGallery(String type, int request) {
        // Opens a picker for the given MIME type with the caller's request code. When storage
        // permission is missing, image picks (2889) ask with 1006 and every other request asks
        // with 1002.
        super.addFromGallery(type, request);

        if (checkPermission(mActivity, "android.permission.READ_EXTERNAL_STORAGE") && checkPermission(mActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            Intent getIntent = new Intent(Intent.ACTION_PICK);
            getIntent.setType(type);
            startActivityForResult(getIntent, request);

        } else {
            int requestPermission = request == 2889 ? 1006 : 1002;
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestPermission);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result code of 0 is Activity.RESULT_CANCELED, so each branch handles only completed
        // picks and captures.
        if ((requestCode == 1889) && (resultCode != 0)) {
            try {
                if (imageFile == null && selectedMediaPath != null)
                    imageFile = new File(selectedMediaPath);

                Bitmap rotatedBitmap, bitmap;
                // Loads a reduced copy bounded by 600 by 600, then rotates it by the EXIF
                // orientation read from the original file.
                bitmap = CommonMethods.decodeSampledBitmapFromFile(selectedMediaPath, 600, 600);
             
                Matrix matrix = new Matrix();
                ExifInterface ei = new ExifInterface(selectedMediaPath);
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                // Only the three rotation values change the matrix. Normal, mirrored values and
                // the -1 default for a missing tag leave it identity. Example: ROTATE_90 on a
                // 600x450 bitmap gives 450x600.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        Logger.d("ORIENTATION-->", "Normal");
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        Logger.d("ORIENTATION-->", "Rotate 90");
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        Logger.d("ORIENTATION-->", "Rotate 180");
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        Logger.d("ORIENTATION-->", "Rotate 270");
                        matrix.postRotate(270);
                        break;
                }

                // Overwrites the full camera file with the reduced, rotated JPEG. `ei` was read
                // before the write, so its GPS values are still available to copy back.
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                FileOutputStream out = new FileOutputStream(imageFile);
                out.write(byteArray);
                out.close();

                // rewriting the file drops the EXIF data, so copy the GPS tags back
                ExifInterface mExif = new ExifInterface(selectedMediaPath);

                // The GPS tags are copied only when all four are present; with any one missing,
                // the new file has no position.
                if (ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null && ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null && ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null && ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null) {
                    mExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
                    mExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
                    mExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
                    mExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
                    mExif.saveAttributes();
                }

                // Only media that passes the size check becomes photoUrl and is previewed; a
                // failing file leaves the add-media row visible.
                if (CommonMethods.checkMediaSizeBeforeUpload(mActivity, selectedMediaPath)) {
                    rl_media.setVisibility(View.GONE);
                    photoUrl = selectedMediaPath;
                    photoHolder.setImageBitmap(rotatedBitmap);
                    rl_detail_media.setVisibility(View.VISIBLE);
                    photoHolder.setVisibility(View.VISIBLE);
                    videoHolder.setVisibility(View.INVISIBLE);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        if ((requestCode == 2889) && (resultCode != 0)) {

            try {
                // The add-media row is hidden before the path is resolved, and stays hidden even
                // if every branch below fails.
                rl_media.setVisibility(View.GONE);

                Uri selectedImageUri = data.getData();

                selectedMediaPath = CommonMethods.getPath(selectedImageUri, mActivity);

                // The EXIF is read only when the path could be resolved.
                if (selectedMediaPath != null) {
                    // Reading EXIF may open UseImageLocationDialog to replace the publication
                    // point with the photo's GPS position.
                    ExifInterface exif = new ExifInterface(selectedMediaPath);
                    ShowExif(exif);
                }

                Logger.d("uri", "" + selectedMediaPath);
                // A path that looks like a web address, or a Uri that cannot be resolved to a
                // path, is downloaded through Picasso into `target`, which saves a local copy. A
                // local path is size-checked and previewed directly.
                if (selectedMediaPath != null && (selectedMediaPath.startsWith("http:/") || selectedMediaPath.startsWith("https:/"))) {
                    Picasso.with(mActivity)
                            .load(selectedImageUri)
                            .placeholder(ContextCompat.getDrawable(mActivity, R.drawable.tick_dummy))
                            .error(ContextCompat.getDrawable(mActivity, R.drawable.tick_dummy))
                            .noFade()
                            .into(this.target);
                } else if (selectedMediaPath != null && !selectedMediaPath.startsWith("http:/") && !selectedMediaPath.startsWith("https:/")) {
                    if (CommonMethods.checkMediaSizeBeforeUpload(mActivity, selectedMediaPath)) {
                        photoUrl = selectedMediaPath;
                        Picasso.with(mActivity).load(selectedImageUri).into(photoHolder);
                        rl_detail_media.setVisibility(View.VISIBLE);
                        photoHolder.setVisibility(View.VISIBLE);
                        videoHolder.setVisibility(View.INVISIBLE);
                    }
                } else if (selectedMediaPath == null) {
                    Picasso.with(mActivity)
                            .load(selectedImageUri)
                            .placeholder(ContextCompat.getDrawable(mActivity, R.drawable.tick_dummy))
                            .error(ContextCompat.getDrawable(mActivity, R.drawable.tick_dummy))
                            .noFade()
                            .into(this.target);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if ((requestCode == 2000) && (resultCode != 0)) {
            try {
                // Relies on the path set in addVideo before the capture, because the video was
                // written to that file.
                Logger.i("selectedMediaPath", "" + selectedMediaPath);
                if (selectedMediaPath != null) {
                    if (CommonMethods.checkMediaSizeBeforeUpload(mActivity, selectedMediaPath)) {
                        rl_media.setVisibility(View.GONE);
                        Uri selectedVideoUri = data.getData();
                        photoHolder.setVisibility(View.INVISIBLE);
                        videoHolder.setVisibility(View.VISIBLE);
                        videoHolder.setVideoURI(selectedVideoUri);
                        rl_detail_media.setVisibility(View.VISIBLE);
                        // Moving to 1 ms gives the VideoView a frame to show as a preview without
                        // playing.
                        videoHolder.seekTo(1);
                        videoUrl = selectedMediaPath;
                    }
                } else {
                    Toast.makeText(mActivity, R.string.failed_to_capture_video, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Gallery video: the Uri is resolved to a path, checked for size, previewed, then its
        // extension is tested, which can clear videoUrl again.
        if ((requestCode == 3000) && (resultCode != 0)) {
            try {

                rl_media.setVisibility(View.GONE);

                Uri selectedVideoUri = data.getData();
                selectedMediaPath = CommonMethods.getPath(selectedVideoUri, mActivity);

                if (CommonMethods.checkMediaSizeBeforeUpload(mActivity, selectedMediaPath)) {
                    Handler handler = new Handler();
                    photoHolder.setVisibility(View.INVISIBLE);
                    videoHolder.setVisibility(View.VISIBLE);
                    videoHolder.setVideoURI(selectedVideoUri);
                    rl_detail_media.setVisibility(View.VISIBLE);
                    videoHolder.setVideoURI(selectedVideoUri);
                    videoHolder.seekTo(1);
                    videoUrl = selectedMediaPath;
                    checkVideoExtension();
                }

            } catch (Exception ee) {
                ee.printStackTrace();
            }

        }
    }

    private void checkVideoExtension() {
        // Takes the text after the last dot, so "/media/a.b/clip.mp4" gives "mp4", which is
        // accepted. Anything outside flv, mp4, mov and webm, matched case-sensitively, clears
        // videoUrl and shows an import error. The preview stays on screen.
        String urlLink = videoUrl;
        int i = urlLink.lastIndexOf(".");
        String extension = urlLink.substring(i + 1, urlLink.length());
        System.out.println("extension: " + extension);
        if (extension.matches("flv|mp4|mov|webm")) {
            System.out.println("extension is supported ");

        } else {
            System.out.println("extension is not supported");
            videoUrl = ""; // make video url empty if extension is not valid

            showToast(R.string.import_video_error);
        }
    }

    /****
     * 
     * method abt Image Location
     * 
     ********************************************/

    private Float convertToDegree(String stringDMS) {
        // Converts an EXIF "num/den,num/den,num/den" degrees-minutes-seconds string to decimal
        // degrees. Example: "45/1,30/1,36/1" gives 45 + 30/60 + 36/3600 = 45.51.
        Float result = null;
        String[] DMS = stringDMS.split(",", 3);

        String[] stringD = DMS[0].split("/", 2);
        Double D0 = new Double(stringD[0]);
        Double D1 = new Double(stringD[1]);
        Double FloatD = D0 / D1;

        String[] stringM = DMS[1].split("/", 2);
        Double M0 = new Double(stringM[0]);
        Double M1 = new Double(stringM[1]);
        Double FloatM = M0 / M1;

        String[] stringS = DMS[2].split("/", 2);
        Double S0 = new Double(stringS[0]);
        Double S1 = new Double(stringS[1]);
        Double FloatS = S0 / S1;

        result = new Float(FloatD + (FloatM / 60) + (FloatS / 3600));

        return result;
    }

    /**
     * Needs all four GPS tags. The value is negated unless the reference is exactly "N" or "E", so
     * "S" with 45.51 gives -45.51. Choice 1 in the dialog replaces userLat and userLon; altitude
     * and the map camera are not changed.
     */
    private void ShowExif(ExifInterface exif) {
        String latVal = getTagString(ExifInterface.TAG_GPS_LATITUDE, exif);
        String longVal = getTagString(ExifInterface.TAG_GPS_LONGITUDE, exif);
        String latHem = getTagString(ExifInterface.TAG_GPS_LATITUDE_REF, exif);
        String lonHem = getTagString(ExifInterface.TAG_GPS_LONGITUDE_REF, exif);

        if (latVal != null && latHem != null && longVal != null && lonHem != null) {
            String modifiedLat;
            String modifiedLon;

            if (latHem.equals("N")) {
                modifiedLat = Float.toString(convertToDegree(latVal));
            } else {
                modifiedLat = Float.toString(0 - convertToDegree(latVal));
            }

            if (lonHem.equals("E")) {
                modifiedLon = Float.toString(convertToDegree(longVal));
            } else {
                modifiedLon = Float.toString(0 - convertToDegree(longVal));
            }

            if (!TextUtils.isEmpty(modifiedLat) && !TextUtils.isEmpty(modifiedLon)) {
                new UseImageLocationDialog(mActivity, from, new UseImageLocationDialog.UseImageListener() {
                    @Override
                    public void onSelected(int which) {
                        if (which == 1) {
                            userLat = Double.parseDouble(modifiedLat);
                            userLon = Double.parseDouble(modifiedLon);
                        }
                    }
                }).show();
            }

        }
    }

    /**
     * Returns null when the tag is absent, which ShowExif uses to skip images without a position.
     */
    private String getTagString(String tag, ExifInterface exif) {
        return (exif.getAttribute(tag));
    }

    /***
     * Media import Code Start Here
     ***/

    private void showSelectMediaDialog(final int requestCode) {
        DialogPlus dialog = DialogPlus.newDialog(mActivity)
                .setContentHolder(new ViewHolder(R.layout.pub_add_media))
                .setContentBackgroundResource(R.drawable.transparn)
                .setGravity(Gravity.CENTER)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        switch (view.getId()) {
                            case R.id.ic_camera:
                            case R.id.tv_camera:
                            case R.id.rl_photo:
                                if (requestCode == ADD_PHOTO)
                                    addPhoto();
                                else
                                    addVideo();
                                dialog.dismiss();
                                break;
                            case R.id.ic_gallery:
                            case R.id.tv_gallery:
                            case R.id.rl_gallery:
                                if (requestCode == ADD_PHOTO) {
                                    addFromGallery("image/*", 2889);
                                } else {
                                    addFromGallery("video/*", 3000);
                                }
                                dialog.dismiss();
                                break;
                            case R.id.rl_cancel:
                                dialog.dismiss();
                                rl_media.setVisibility(View.VISIBLE);
                                break;
                            default:
                                break;
                        }
                    }
                })
                .create();

        // The dialog layout has its own rl_photo id, looked up in the dialog's root, not in the
        // fragment's view.
        View root = dialog.getHolderView();

        ImageView cameraIcon = (ImageView) root.findViewById(R.id.ic_camera);
        TextView cameraTxt = (TextView) root.findViewById(R.id.tv_camera);
        ImageView galLeryIcon = (ImageView) root.findViewById(R.id.ic_gallery);
        RelativeLayout photoLay = (RelativeLayout) root.findViewById(R.id.rl_photo);
        RelativeLayout galleryLay = (RelativeLayout) root.findViewById(R.id.rl_gallery);
        RelativeLayout cancelLay = (RelativeLayout) root.findViewById(R.id.rl_cancel);

        // Map and sentinel origins restyle the dialog rows with the map colours.
        if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
            photoLay.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.map_actionbar));
            galleryLay.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.map_actionbar));
            cancelLay.setBackgroundResource(R.drawable.map_valider_bg);
        }
        switch (requestCode) {
            case ADD_PHOTO:
                cameraIcon.setImageResource(R.drawable.pub_ic_photo_small);
                galLeryIcon.setImageResource(R.drawable.pub_ic_gallery_small);
                cameraTxt.setText(mActivity.getString(R.string.pub_select_photo_from_camera));
                break;

            case ADD_VIDEO:
                cameraIcon.setImageResource(R.drawable.pub_ic_video_small);
                galLeryIcon.setImageResource(R.drawable.pub_ic_gallery_video_small);
                cameraTxt.setText(mActivity.getString(R.string.pub_select_video_from_camera));
                break;

            default:
                break;
        }

        overrideBoldFonts(root);
        dialog.show();
    }

    /**
     * Runs 1.5 s after the last camera-idle event. When online, it fetches the elevation for the
     * current point and stores it as altitude; non-numeric or empty answers leave the previous
     * altitude.
     */
    private Runnable getElevation = new Runnable() {

        @Override
        public void run() {
            if (ConnectivityUtils.isConnected(mActivity)) {
                new GetElevationFromGeoTask(mActivity, userLat, userLon, new GetElevationFromGeoTask.GetListener() {
                    @Override
                    public void finish(String elevation) {
                        if (!TextUtils.isEmpty(elevation)) {
                            try {
                                // Example: "152.3" becomes 152.3, while "n/a" throws and is only
                                // printed.
                                altitude = Double.parseDouble(elevation);
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };
}
