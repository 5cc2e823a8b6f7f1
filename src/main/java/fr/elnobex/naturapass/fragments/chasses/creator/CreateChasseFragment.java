/*
 * Builds the form for creating a hunt event, or for editing one passed in as "chasseObject": its
 * name, start and end date-time, photo, invitees, a meeting point picked on a map, an access level
 * and four posting and viewing rights. Setup runs as a chain of posted runnables that bind the
 * views, fill in defaults or the edited values, attach listeners and then load the map, and each
 * step relies on fields the step before it set. The choices live in shared fields, where -1 means
 * unset for access and rights, and the send button checks them and hands them to
 * CreateUpdateAgendaTask. Background tasks fetch user and address suggestions, the admin groups
 * and the category tree.
 */
package fr.elnobex.naturapass.fragments.chasses.creator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.AddressFavorite;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.SearchResult;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PlaceJSONParser;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.CreateUpdateAgendaTask;
import fr.elnobex.naturapass.common.task.GetAddressFromGeoTask;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.common.task.GetGeoFromAddressTask;
import fr.elnobex.naturapass.common.task.InviteFriendTask;
import fr.elnobex.naturapass.database.AddressDB;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.dialogs.BaseDialog;
import fr.elnobex.naturapass.dialogs.GroupMemberDialog;
import fr.elnobex.naturapass.fragments.chasses.livecarte.BigMapDialog;
import fr.elnobex.naturapass.fragments.chasses.livecarte.ChasseIconTreeItemHolder;
import fr.elnobex.naturapass.fragments.chasses.livecarte.HMapFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.CustomMapFragment;
import fr.jaldalia.widget.ExpandableHeightListView;
import fr.jaldalia.widget.PlaceAutoCompleteTextView;
import fr.jaldalia.widget.treeview.AndroidTreeView;
import fr.jaldalia.widget.treeview.TreeNode;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields used here but not declared here, such as mActivity, loungeObject, loungeID,
 * isUpdateChasse, the helevita typefaces and the navigation buttons, come from
 * CreateChasseBaseFragment, as do setupViews, showProgressDialog and the show methods called from
 * the buttons.
 */
public class CreateChasseFragment extends CreateChasseBaseFragment implements View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult; onActivityResult compares against them to
     * tell a gallery pick from a camera capture, and it handles only results that come back as
     * RESULT_OK.
     */
    private static final int GALLERY_PHOTO_REQUEST = 1890;
    private static final int CAMERA_PHOTO_REQUEST = 1889;
    private final String TAG = CreateChasseFragment.class.getName();
    /**
     * Identifiers for the collapsible sections, stored in currentSubItem. When another header is
     * tapped, closeOtherMenu reads them to fold the section that was last active. MEET_DATE is the
     * starting value because the date section is the only one that starts open (isDateOpen is
     * true).
     */
    static final int INVITE_PERSON = 0;
    static final int IMPORT_MAP = 1;
    static final int LIEU_RDV = 2;
    static final int SHARE_OPTION = 3;
    static final int ACCESS = 4;
    static final int MEET_DATE = 5;
    private View view;
    /**
     * One entry picked at random from the search_map_keys array in onCreate; PlacesTask appends it
     * unchanged as the last query parameter of every address autocomplete request.
     */
    String key;
    /**
     * Path of the photo handed to CreateUpdateAgendaTask on send. It stays an empty string until a
     * camera capture is accepted or a gallery image is resolved in onActivityResult.
     */
    private String sdcardfile = "";
    // the camera's target file, the chosen photo only once the capture is accepted
    private String pendingCameraPath;
    private File myFile = null;
    private String address;
    private TextView title, tv_chasse_name, tv_chasse_date, meet_date_tv, meet_time_tv, fin_date_tv, fin_time_tv, tv_chasse_inviter, tv_chasse_address,
            tv_chasse_access, tv_chasse_date_value, tv_chasse_inviter_value, tv_chasse_address_value, tv_chasse_access_value, tv_envoyer, tv_right_value;
    private TextView tv_sauve, tv_right, tv_chasse_import;

    private Bitmap myBitMap = null;
    boolean photo = false;
    private ImageView image, search_icon;
    private ImageView btn_zoom_in, btn_zoom_out, arrow1, check_consult_pub_admin, arrow2, arrow3, check_publier_all, arrow4;
    private RelativeLayout rl_inviter_top, rl_inviter_content, rl_search_icon, rl_address_top, rl_address_content, rl_close_map, rl_my_location,
            rl_search_address_icon;
    private RelativeLayout rl_access_top, rl_access_map, rl_access_content, rl_map_view, rl_access_public, rl_access_semi_private, rl_access_private,
            rl_show_map, date_fin_layout;

    private RelativeLayout rl_right_top, rl_date, rl_date_content, rl_right_content, rl_import, rl_import_top, rl_import_content, rl_has_group, button_cancel, button_envoyer, rl_right, rl_search_member_group;
    private RelativeLayout date_debut_layout, rl_checkbox_all;
    private TextView group_member_hint;
    private ImageView arrow5;
    private TextView public_tv, semi_private_tv, txt_discussion, txt_publication;
    private TextView private_tv, public_des_tv, semi_private_des_tv, private_des_tv, map_tv,
            txt_allow_add_dis, txt_allow_view_dis, txt_allow_add_pub, txt_allow_show_pub;
    private ImageView check_access_public, check_access_semi_private, check_access_private, check_disscus_all, check_consult_all, check_consult_admin,
            check_disscus_admin;
    private ImageView check_publier_admin, check_consult_pub_all;
    private ImageView checkbox_all;

    private EditText chasse_name_tv;

    private PlaceAutoCompleteTextView et_search, et_search_address;
    private AndroidTreeView tView;
    private RelativeLayout tree_content;
    private LinearLayout content_top_all;

    private ExpandableHeightListView listview;
    private GoogleMap map;

    private ImageView arrow21;
    private LinearLayout category;
    private TextView tv_no_group, please_wait;
    private View lineImport, linetop, top_view;
    private Spinner spinner;

    private File imageFile;
    private Uri mImageCaptureUri;

    /**
     * Open or closed state of each collapsible section, toggled in onClick. isMapOpen is set by
     * initMapView and by the show and close map buttons, and setupMyLocation only moves the camera
     * while it is true. isLockSearch makes the next callUserSearch do nothing except clear the
     * flag again.
     */
    private boolean isInviteOpen = false, isLocationOpen = false, isAccessOpen = false,
            isMapOpen = false, isRightOpen = false, isDateOpen = true, isImportOpen = false, isImportAll = false, isLockSearch = false;

    /**
     * chasseName is the generated default name, shown as the hint and used when nothing is typed;
     * newChasseName is the trimmed text the user typed. mStartDate and mEnddate hold "dd-MM-yyyy
     * HH:mm" strings, which the send button checks and parses.
     */
    private String chasseName, newChasseName, mStartDate, mEnddate, rdv_address = "";

    /**
     * Access level: 0 private, 1 semi-private, 2 public, the mapping displayAccessValue shows. -1
     * means no box is ticked, and the send button then refuses to submit.
     */
    private int access = -1;
    /**
     * Camera zoom, refreshed whenever the camera goes idle and after the big-map dialog closes.
     * Each map move in this class reuses it, and zoomControl steps it by one.
     */
    private float zoomLevel = 17;
    /**
     * The four rights follow one scheme: 1 means everyone, 0 means admins only and -1 means
     * neither box is ticked. The send button rejects -1, and displayRightValue sums them up in one
     * label.
     */
    private int discuster = -1;
    private int discus_consulter = -1;
    private int publier = -1;
    private int pub_consulter = -1;

    /**
     * Current meeting coordinates. The camera-idle listener sets them from the camera target, the
     * my-location paths set them from a location fix, and they are what the reverse geocoder and
     * CreateUpdateAgendaTask receive.
     */
    private double userLat, userLon;
    /**
     * Counts handled onDateSet callbacks since a date picker was opened; only even counts are
     * processed.
     */
    private int noofTime;

    /**
     * Parts of the start (mS*) and end (mE*) moments as the pickers use them. Months are 0-based
     * as in Calendar. A year of 0 or less means not filled yet, which happens in edit mode because
     * displayDateTime never sets these fields; the code then falls back to mDateTime and
     * mEndDateTime.
     */
    private int mSYear, mSMonth, mSDay;
    private int mEYear, mEMonth, mEDay;
    private int mSHour, mSMinute, mEHour, mEMinute;
    /**
     * Start and end of the edited event as epoch milliseconds, converted by
     * DateUtils.convertFranceToLocalTimeInLong from the lounge's stored strings.
     */
    private long mDateTime, mEndDateTime;
    /**
     * isShowMyLocation marks the next camera idle as caused by a programmatic move, so the idle
     * handler shows the my-location label instead of reverse geocoding. resetSearch set to false
     * skips clearing and geocoding on one idle. isGetTree stops the category tree from loading
     * twice.
     */
    private boolean isShowMyLocation = false, isGetTree=false, resetSearch=true;

    private String[] categories;
    private GroupDB groupDB;
    private AddressDB db;
    private ArrayList<MesGroupItem> groupList;
    /**
     * Invitees as id and title pairs. SearchAdapter displays this list, GroupMemberDialog and the
     * user dropdown add to it while skipping ids already present, and the create or update task
     * receives it.
     */
    private ArrayList<SearchResult> results;
    private SearchAdapter adapter;
    private MesGroupItem mesGroupItem;
    private ProgressBar group_progressBar, progressBarSearchUser;


    /**
     * When true, the next debounced address search is skipped and the dropdown dismissed instead,
     * and the flag is cleared. It is set before the address field or its label changes because of
     * code rather than typing, so that change does not start a Places query.
     */
    private boolean lockSearh = false;

    private SearchUsers searchUsersTask = null;

    /**
     * Debounce delay in milliseconds for both search fields. lastTextEditTime is shared by the two
     * fields and records the last accepted edit in either one.
     */
    private static long TYPING_DELAY = 1000;
    private long lastTextEditTime = 0;
    private Handler searchUserHandler = new Handler();

    /**
     * Keyword of the last search whose results went to the parser; a debounced search for the same
     * keyword, compared without case, is skipped.
     */
    private String lastUserSearch = "";

    private int currentSubItem = MEET_DATE;
    /**
     * True while a create or update request is in flight; the cancel and send buttons do nothing
     * until it is cleared.
     */
    private boolean isRequesting = false;




    /**
     * First step of the setup chain: it binds every view from the root stored in `view`, so it
     * must run after onViewCreated has assigned that field. It ends by scheduling displayTask.
     */
    private Runnable initUIComponentTask = new Runnable() {
        @Override
        public void run() {
            btn_zoom_in = (ImageView)view.findViewById(R.id.btn_zoom_in);
            btn_zoom_out = (ImageView)view.findViewById(R.id.btn_zoom_out);
            rl_show_map = (RelativeLayout) view.findViewById(R.id.rl_show_map);
            rl_my_location = (RelativeLayout) view.findViewById(R.id.rl_my_location);
            group_member_hint = (TextView) view.findViewById(R.id.group_member_hint);
            rl_search_member_group = (RelativeLayout) view.findViewById(R.id.rl_search_member_group);
            tv_chasse_access_value = (TextView) view.findViewById(R.id.tv_chasse_access_value);
            tv_right_value = (TextView) view.findViewById(R.id.tv_right_value);
            tv_chasse_address_value = (TextView) view.findViewById(R.id.tv_chasse_address_value);
            tv_chasse_inviter_value = (TextView) view.findViewById(R.id.tv_chasse_inviter_value);
            tv_chasse_date_value = (TextView) view.findViewById(R.id.tv_chasse_date_value);
            title = (TextView) view.findViewById(R.id.title);
            tv_chasse_name = (TextView) view.findViewById(R.id.tv_chasse_name);
            tv_chasse_date = (TextView) view.findViewById(R.id.tv_chasse_date);
            meet_date_tv = (TextView) view.findViewById(R.id.meet_date_tv);
            meet_time_tv = (TextView) view.findViewById(R.id.meet_time_tv);
            fin_date_tv = (TextView) view.findViewById(R.id.fin_date_tv);
            fin_time_tv = (TextView) view.findViewById(R.id.fin_time_tv);
            tv_chasse_inviter = (TextView) view.findViewById(R.id.tv_chasse_inviter);
            tv_chasse_address = (TextView) view.findViewById(R.id.tv_chasse_address);
            tv_chasse_access = (TextView) view.findViewById(R.id.tv_chasse_access);
            tv_chasse_date = (TextView) view.findViewById(R.id.tv_chasse_date);
            tv_sauve = (TextView) view.findViewById(R.id.tv_sauve);
            tv_envoyer = (TextView) view.findViewById(R.id.tv_envoyer);
            date_debut_layout = (RelativeLayout) view.findViewById(R.id.date_debut_layout);
            date_fin_layout = (RelativeLayout) view.findViewById(R.id.date_fin_layout);
            image = (ImageView) view.findViewById(R.id.image);
            rl_right = (RelativeLayout) view.findViewById(R.id.rl_right);
            rl_inviter_top = (RelativeLayout) view.findViewById(R.id.rl_inviter_top);
            rl_inviter_content = (RelativeLayout) view.findViewById(R.id.rl_inviter_content);
            arrow2 = (ImageView) view.findViewById(R.id.arrow2);
            listview = (ExpandableHeightListView) view.findViewById(R.id.lst_result);
            et_search = (PlaceAutoCompleteTextView) view.findViewById(R.id.et_search);
            rl_search_icon = (RelativeLayout) view.findViewById(R.id.rl_search_icon);
            search_icon = (ImageView) view.findViewById(R.id.search_icon);
            progressBarSearchUser = (ProgressBar) view.findViewById(R.id.progressBarSearchUser);
            rl_address_top = (RelativeLayout) view.findViewById(R.id.rl_address_top);
            rl_address_content = (RelativeLayout) view.findViewById(R.id.rl_address_content);
            arrow3 = (ImageView) view.findViewById(R.id.arrow3);
            et_search_address = (PlaceAutoCompleteTextView) view.findViewById(R.id.et_search_address);
            rl_search_address_icon = (RelativeLayout) view.findViewById(R.id.rl_search_address_icon);

            tv_right = (TextView) view.findViewById(R.id.tv_right);
            rl_access_top = (RelativeLayout) view.findViewById(R.id.rl_access_top);
            rl_access_content = (RelativeLayout) view.findViewById(R.id.rl_access_content);
            arrow5 = (ImageView) view.findViewById(R.id.arrow5);

            public_tv = (TextView) view.findViewById(R.id.public_tv);
            semi_private_tv = (TextView) view.findViewById(R.id.semi_private_tv);
            private_tv = (TextView) view.findViewById(R.id.private_tv);
            public_des_tv = (TextView) view.findViewById(R.id.public_des_tv);
            semi_private_des_tv = (TextView) view.findViewById(R.id.semi_private_des_tv);
            private_des_tv = (TextView) view.findViewById(R.id.private_des_tv);
            rl_access_public = (RelativeLayout) view.findViewById(R.id.rl_access_public);
            rl_access_semi_private = (RelativeLayout) view.findViewById(R.id.rl_access_semi_private);
            rl_access_private = (RelativeLayout) view.findViewById(R.id.rl_access_private);
            check_access_public = (ImageView) view.findViewById(R.id.check_access_public);
            check_access_semi_private = (ImageView) view.findViewById(R.id.check_access_semi_private);
            check_access_private = (ImageView) view.findViewById(R.id.check_access_private);

            map_tv = (TextView) view.findViewById(R.id.map_tv);
            rl_access_map = (RelativeLayout) view.findViewById(R.id.rl_access_map);
            rl_map_view = (RelativeLayout) view.findViewById(R.id.rl_map_view);
            rl_close_map = (RelativeLayout) view.findViewById(R.id.rl_close_map);
            button_cancel = (RelativeLayout) view.findViewById(R.id.button_cancel);
            button_envoyer = (RelativeLayout) view.findViewById(R.id.button_envoyer);

            chasse_name_tv = (EditText) view.findViewById(R.id.chasse_name_tv);
            txt_discussion = (TextView) view.findViewById(R.id.txt_discussion);
            txt_publication = (TextView) view.findViewById(R.id.txt_publication);
            txt_allow_add_dis = (TextView) view.findViewById(R.id.txt_allow_add_dis);
            txt_allow_view_dis = (TextView) view.findViewById(R.id.txt_allow_view_dis);
            txt_allow_add_pub = (TextView) view.findViewById(R.id.txt_allow_add_pub);
            txt_allow_show_pub = (TextView) view.findViewById(R.id.txt_allow_show_pub);

            rl_right_top = (RelativeLayout) view.findViewById(R.id.rl_right_top);
            rl_right_content = (RelativeLayout) view.findViewById(R.id.rl_right_content);
            arrow4 = (ImageView) view.findViewById(R.id.arrow4);
            rl_date = (RelativeLayout) view.findViewById(R.id.rl_date);
            arrow1 = (ImageView) view.findViewById(R.id.arrow1);
            rl_date_content = (RelativeLayout) view.findViewById(R.id.rl_date_content);

            lineImport = view.findViewById(R.id.line301);
            rl_import = (RelativeLayout) view.findViewById(R.id.rl_import);
            rl_import_top = (RelativeLayout) view.findViewById(R.id.rl_import_top);
            rl_import_content = (RelativeLayout) view.findViewById(R.id.rl_import_content);
            arrow21 = (ImageView) view.findViewById(R.id.arrow21);
            tv_no_group = (TextView) view.findViewById(R.id.tv_no_group);
            rl_has_group = (RelativeLayout) view.findViewById(R.id.rl_has_group);
            tv_chasse_import = (TextView) view.findViewById(R.id.tv_chasse_import);
            spinner = (Spinner) view.findViewById(R.id.spinner);

            category = (LinearLayout) view.findViewById(R.id.category);
            // A grey background marks the category area as inactive. updateGroupUI switches both
            // containers to the active colour once a group is picked in the spinner, and back to
            // grey when the hint row is picked.
            category.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.tree_gray_bg));
            tree_content = (RelativeLayout) view.findViewById(R.id.content_category);

            content_top_all = (LinearLayout) view.findViewById(R.id.content_top_all);
            content_top_all.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.tree_gray_bg));
            rl_checkbox_all = (RelativeLayout) view.findViewById(R.id.rl_checkbox_all);
            checkbox_all = (ImageView) view.findViewById(R.id.checkbox_all);
            please_wait = (TextView) view.findViewById(R.id.please_wait);
            linetop = view.findViewById(R.id.linetop);
            // The tree stays hidden and top_view stays visible over the area until a group is
            // chosen, so the categories cannot be touched before then.
            tree_content.setVisibility(View.GONE);
            top_view = view.findViewById(R.id.top_view);
            top_view.setVisibility(View.VISIBLE);

            check_disscus_all = (ImageView) view.findViewById(R.id.check_disscus_all);
            check_disscus_admin = (ImageView) view.findViewById(R.id.check_disscus_admin);
            check_consult_all = (ImageView) view.findViewById(R.id.check_consult_all);
            check_consult_admin = (ImageView) view.findViewById(R.id.check_consult_admin);
            check_publier_all = (ImageView) view.findViewById(R.id.check_publier_all);
            check_publier_admin = (ImageView) view.findViewById(R.id.check_publier_admin);
            check_consult_pub_all = (ImageView) view.findViewById(R.id.check_consult_pub_all);
            check_consult_pub_admin = (ImageView) view.findViewById(R.id.check_consult_pub_admin);

            rl_inviter_content.setVisibility(View.GONE);
            rl_address_content.setVisibility(View.GONE);
            listview.setExpanded(true);
            group_progressBar = (ProgressBar) view.findViewById(R.id.group_progressBar);

            setupViews(view, true);

            title.setTypeface(helevita_bold);
            tv_chasse_name.setTypeface(helevita_bold);
            meet_date_tv.setTypeface(helevita_bold);
            meet_time_tv.setTypeface(helevita_bold);
            fin_date_tv.setTypeface(helevita_bold);
            fin_time_tv.setTypeface(helevita_bold);

            tv_chasse_inviter.setTypeface(helevita_bold);
            tv_chasse_address.setTypeface(helevita_bold);
            tv_chasse_access.setTypeface(helevita_bold);
            tv_chasse_date.setTypeface(helevita_bold);
            tv_envoyer.setTypeface(helevita_bold);
            tv_sauve.setTypeface(helevita_bold);
            tv_right.setTypeface(helevita_bold);

            public_tv.setTypeface(helevita_bold);
            semi_private_tv.setTypeface(helevita_bold);
            private_tv.setTypeface(helevita_bold);
            public_des_tv.setTypeface(helevita_italic);
            semi_private_des_tv.setTypeface(helevita_italic);
            private_des_tv.setTypeface(helevita_italic);
            map_tv.setTypeface(helevita_italic);
            et_search.setTypeface(helevita_italic);
            et_search_address.setTypeface(helevita_italic);

            txt_discussion.setTypeface(helevita_bold);
            txt_publication.setTypeface(helevita_bold);
            txt_allow_add_dis.setTypeface(helevita_bold);
            txt_allow_view_dis.setTypeface(helevita_bold);
            txt_allow_add_pub.setTypeface(helevita_bold);
            txt_allow_show_pub.setTypeface(helevita_bold);

            tv_chasse_import.setTypeface(helevita_bold);
            tv_no_group.setTypeface(helevita_italic);
            please_wait.setTypeface(helevita_italic);
            tv_chasse_date_value.setTypeface(helevita_italic);
            tv_chasse_inviter_value.setTypeface(helevita_italic);
            tv_chasse_address_value.setTypeface(helevita_italic);
            tv_right_value.setTypeface(helevita_italic);
            tv_chasse_access_value.setTypeface(helevita_italic);

            group_member_hint.setTypeface(helevita_italic);
            // The 100 ms delay defers display() to a later message, once the views above are
            // bound.
            new Handler().postDelayed(displayTask, 100);
        }
    };

    /**
     * Fills the form, then schedules the listeners. Since the listeners are attached only
     * afterwards, the setText calls in display() do not fire the name watcher, so newChasseName
     * stays null for an edit whose name was left unchanged.
     */
    private Runnable displayTask = new Runnable() {
        @Override
        public void run() {
            display();
            new Handler().postDelayed(initClickListenerTask, 100);
        }
    };

    /**
     * Last step of the chain, scheduled 500 ms after the listeners are attached.
     */
    private Runnable initMapTask = new Runnable() {
        @Override
        public void run() {
            initMapView();
        }
    };

    /**
     * Routes every clickable row and checkbox to onClick, wires the two search fields, and creates
     * the invitee list and its adapter before the map step is scheduled.
     */
    private Runnable initClickListenerTask = new Runnable() {
        @Override
        public void run() {
            btn_zoom_in.setOnClickListener(CreateChasseFragment.this);
            btn_zoom_out.setOnClickListener(CreateChasseFragment.this);
            rl_show_map.setOnClickListener(CreateChasseFragment.this);
            rl_my_location.setOnClickListener(CreateChasseFragment.this);
            rl_search_member_group.setOnClickListener(CreateChasseFragment.this);

            check_consult_pub_admin.setOnClickListener(CreateChasseFragment.this);
            date_fin_layout.setOnClickListener(CreateChasseFragment.this);
            date_debut_layout.setOnClickListener(CreateChasseFragment.this);
            image.setOnClickListener(CreateChasseFragment.this);
            rl_right.setOnClickListener(CreateChasseFragment.this);
            rl_inviter_top.setOnClickListener(CreateChasseFragment.this);
            rl_search_icon.setOnClickListener(CreateChasseFragment.this);
            rl_address_top.setOnClickListener(CreateChasseFragment.this);
            rl_search_address_icon.setOnClickListener(CreateChasseFragment.this);
            rl_access_top.setOnClickListener(CreateChasseFragment.this);
            rl_access_public.setOnClickListener(CreateChasseFragment.this);
            rl_access_private.setOnClickListener(CreateChasseFragment.this);
            rl_access_semi_private.setOnClickListener(CreateChasseFragment.this);
            rl_access_map.setOnClickListener(CreateChasseFragment.this);
            rl_close_map.setOnClickListener(CreateChasseFragment.this);
            button_cancel.setOnClickListener(CreateChasseFragment.this);
            rl_right_top.setOnClickListener(CreateChasseFragment.this);
            button_envoyer.setOnClickListener(CreateChasseFragment.this);
            rl_date.setOnClickListener(CreateChasseFragment.this);
            rl_import_top.setOnClickListener(CreateChasseFragment.this);

            check_disscus_all.setOnClickListener(CreateChasseFragment.this);
            check_disscus_admin.setOnClickListener(CreateChasseFragment.this);
            check_consult_all.setOnClickListener(CreateChasseFragment.this);
            check_consult_admin.setOnClickListener(CreateChasseFragment.this);
            check_publier_all.setOnClickListener(CreateChasseFragment.this);
            check_publier_admin.setOnClickListener(CreateChasseFragment.this);
            check_consult_pub_all.setOnClickListener(CreateChasseFragment.this);
            // Swallows clicks so the disabled tree area cannot be used
            top_view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });
            // Select-all for the category tree: it flips isImportAll, then selects or deselects
            // every node of tView. tView exists only after GetTree has finished, which happens
            // when the import section is first opened.
            rl_checkbox_all.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isImportAll) {
                        isImportAll = false;
                        checkbox_all.setSelected(false);
                        tView.deselectAll();
                    } else {
                        isImportAll = true;
                        checkbox_all.setSelected(true);
                        tView.selectAll(false);
                    }
                }
            });

            // Clears the hint while the field has focus; on losing focus the generated chasseName
            // is shown as the hint again unless the user has typed a name.
            chasse_name_tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        chasse_name_tv.setHint("");
                    } else {
                        if (TextUtils.isEmpty(newChasseName))
                            chasse_name_tv.setHint(chasseName);
                    }
                }
            });
            chasse_name_tv.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Stores the trimmed text on every edit; if it is empty, the send button keeps
                    // the generated chasseName.
                    newChasseName = chasse_name_tv.getText().toString().trim();
                }
            });

            // Debounce for the address field: each edit removes the pending run and posts a new
            // one TYPING_DELAY later, so only a pause in typing reaches
            // checkTypingAddressSearchFinish.
            et_search_address.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    searchAddressHandler.removeCallbacks(checkTypingAddressSearchFinish);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    lastTextEditTime = System.currentTimeMillis();
                    searchAddressHandler.postDelayed(checkTypingAddressSearchFinish, TYPING_DELAY);
                }
            });

            // Touching the address field empties it so a new query can be typed. The previous text
            // is kept in `address` so the dismiss listener can put it back, and lockSearh is
            // cleared so the typed text starts searches.
            et_search_address.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        lockSearh = false;

                        String addressTmp = et_search_address.getText().toString();
                        if(!TextUtils.isEmpty(addressTmp)){
                            address = addressTmp;
                        }
                        et_search_address.setText("");
                    }
                    return false;
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // If the dropdown closes with the field still empty, the earlier address is
                // restored. lockSearh is set first, so the text change from the restore does not
                // start a Places query.
                et_search_address.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {
                    public void onDismiss() {
                        String str = et_search_address.getText().toString();
                        if (TextUtils.isEmpty(str)) {
                            lockSearh = true;
                            et_search_address.setText(address);
                            address = "";
                        }
                    }
                });
            }

            // Picking a suggestion shows it as the meeting address, then moves the camera to it.
            // resetSearch is set to false so the camera idle that follows neither clears the field
            // nor reverse geocodes over the choice, and lockSearh stops the chosen text from
            // starting a new search.
            et_search_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View itemView,
                                        int position, long id) {

                    final String str_searched_for = et_search_address.getText()
                            .toString().trim();
                    tv_chasse_address_value.setText(str_searched_for);

                    resetSearch = false;
                    lockSearh = true;
                    hideKeyboard();
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // A saved favourite whose title matches takes precedence, and only its
                            // first match is used. userLat and userLon are not set here; the
                            // camera-idle listener copies them from the camera target once the
                            // animation stops.
                            ArrayList<AddressFavorite> list = db
                                    .get(str_searched_for);
                            if (list != null && list.size() > 0) {
                                AddressFavorite ad = list.get(0);
                                LatLng pos = new LatLng(Double
                                        .parseDouble(ad.latitude), Double
                                        .parseDouble(ad.longitude));
                                map.clear();
                                map.animateCamera(CameraUpdateFactory
                                        .newLatLngZoom(pos, zoomLevel));
                            } else {
                                if (ConnectivityUtils.isConnected(mActivity)) {
                                    // Without a favourite the text is geocoded in the background.
                                    // A null position shows a toast and leaves the map where it
                                    // is.
                                    new GetGeoFromAddressTask(
                                            str_searched_for,
                                            mActivity,
                                            new GetGeoFromAddressTask.GetListener() {
                                                @Override
                                                public void finish(LatLng pos) {
                                                    if (pos == null) {
                                                        Toast.makeText(
                                                                mActivity,
                                                                R.string.location_not_found,
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                        return;
                                                    }
                                                    map.clear();
                                                    map.animateCamera(CameraUpdateFactory
                                                            .newLatLngZoom(
                                                                    pos,
                                                                    zoomLevel));
                                                }

                                            }).executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR,
                                            new Void[]{});
                                } else {
                                    showToastNoNetwork();
                                }
                            }
                        }
                    }, 50);
                }
            });
            // The keyboard's search action runs an explicit search, which shows the progress
            // indicator and the minimum-length toast.
            et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        callUserSearch(true);
                        return true;
                    }
                    return false;
                }

            });
            // Debounce for user search. onTextChanged removes any pending run on each edit, and
            // afterTextChanged posts a new run only when the text is empty or at least 3
            // characters long. Example: typing "d", "du", "dup" cancels twice and schedules once,
            // after "dup".
            et_search.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    searchUserHandler.removeCallbacks(checkTypingUserSearchFinish);

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // An empty field also schedules a run, because callUserSearch loads the cached
                    // friend list for an empty keyword.
                    if (s.length() == 0 || s.length() >= 3) {
                        lastTextEditTime = System.currentTimeMillis();
                        searchUserHandler.postDelayed(checkTypingUserSearchFinish, TYPING_DELAY);
                    }
                }
            });

            // Touching the field clears the lock and empties the text; that empty text schedules a
            // debounced run, which brings up the friend list.
            et_search.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isLockSearch = false;
                        et_search.setText("");
                    }

                    return false;
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // A dropdown closed with the field empty sets isLockSearch, so the next
                // callUserSearch only clears the flag.
                et_search.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {
                    public void onDismiss() {
                        String str = et_search.getText().toString();
                        if (TextUtils.isEmpty(str)) {
                            isLockSearch = true;
                        }
                    }
                });
            }
            // Picking a user adds them once: a result whose id is already in results is ignored.
            // Clearing the text schedules a debounced run, but isLockSearch set just before makes
            // that run do nothing except reset the flag.
            et_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View itemView,
                                        int position, long id) {

                    isLockSearch = true;
                    hideKeyboard();
                    et_search.setText("");
                    HashMap<String, String> hmPlace = (HashMap<String, String>) et_search.getAdapter().getItem(position);
                    String id_ = hmPlace.get("_id");
                    String description = hmPlace.get("description");

                    SearchResult result = new SearchResult(id_, description);
                    if (results == null)
                        results = new ArrayList<SearchResult>();
                    if (results.size() == 0) {
                        results.add(result);
                    } else {
                        boolean isExist = false;
                        for (SearchResult r : results) {
                            if (r.id.equals(result.id)) {
                                isExist = true;
                                break;
                            }
                        }
                        if (!isExist)
                            results.add(result);
                    }
                    // The summary shows the invitee count, for example "3" after three distinct
                    // picks.
                    tv_chasse_inviter_value.setText(mActivity.getString(R.string.agenda_invite_person_value, "" + results.size()));

                    adapter.notifyDataSetChanged();
                }
            });

            // results must exist before the adapter is set, because SearchAdapter.getCount reads
            // it directly.
            results = new ArrayList<SearchResult>();
            adapter = new SearchAdapter();
            listview.setAdapter(adapter);

            new Handler().postDelayed(initMapTask, 500);
        }
    };

    // Runs the user search once typing has paused
    private Runnable checkTypingUserSearchFinish = new Runnable() {
        @Override
        public void run() {
            // The run was posted TYPING_DELAY after an edit, and it proceeds only if at least 500
            // ms have passed since the last edit in either field. Example: with an edit at 10 000
            // ms the run fires near 11 000, and 11 000 > 10 500, so the search starts.
            if (System.currentTimeMillis() > (lastTextEditTime + TYPING_DELAY - 500)) {
                // The tracked debounced search is cancelled without interrupting it. Because it is
                // cancelled, its onPostExecute is skipped and onCancelled restores the search
                // icon.
                if (searchUsersTask != null) {
                    searchUsersTask.cancel(false);
                    searchUsersTask = null;
                }

                callUserSearch(false);
            }
        }
    };


    // Runs the address search once typing has paused
    private Runnable checkTypingAddressSearchFinish = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() > (lastTextEditTime + TYPING_DELAY - 500)) {

                // The lock is used up here: after one skipped run the next pause searches
                // normally.
                if (!lockSearh) {
                    String addressTmp = et_search_address.getText().toString();
                    PlacesTask placesTask = new PlacesTask();
                    placesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addressTmp);
                } else {
                    lockSearh = false;
                    et_search_address.dismissDropDown();
                }
            }
        }
    };

    private Handler searchAddressHandler = new Handler();

    /**
     * Pan mode keeps the focused field visible above the keyboard. The Places key is picked once
     * per fragment. pendingCameraPath is restored so a capture result that arrives after the
     * fragment was recreated still finds its file.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        String[] keys = getResources().getStringArray(R.array.search_map_keys);
        key = keys[new Random().nextInt(keys.length)];
        groupDB = GroupDB.getInstance();
        db = AddressDB.getInstance();
        if (savedInstanceState != null)
            pendingCameraPath = savedInstanceState.getString("cameraPath");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera activity can outlive this instance, so the target path is saved for onCreate
        // to read back.
        outState.putString("cameraPath", pendingCameraPath);
    }




    /**
     * Inflates the layout and wires only the three navigation buttons; the rest of the form is
     * bound later through the root kept in the `view` field.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_agenda_fragment_layout, container, false);
        btn_discussion = (RelativeLayout) view.findViewById(R.id.btn_discussion);
        btn_my_location = (RelativeLayout) view.findViewById(R.id.btn_my_location);
        btn_carte = (RelativeLayout) view.findViewById(R.id.btn_carte);
        btn_discussion.setOnClickListener(view1 -> showMur());
        btn_my_location.setOnClickListener(view1 -> showLive());
        btn_carte.setOnClickListener(view1 -> showMap());

        return view;
    }

    /**
     * Edit mode is chosen when the arguments carry a "chasseObject"; with arguments but no object,
     * loungeID becomes 0, and without arguments loungeID is left as it was. The setup chain then
     * starts 60 ms later.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        isUpdateChasse = false;
        view = v;
        if (getArguments() != null) {
            loungeObject = getArguments().getParcelable("chasseObject");
            if (loungeObject != null) {
                isUpdateChasse = true;
                loungeID = loungeObject.getLoungeId();
            } else {
                loungeID = 0;
            }
        }
        new Handler().postDelayed(initUIComponentTask, 60);

    }







    /**
     * Two branches. A new event gets every right set to everyone, semi-private access, today's
     * date and a default time window, then starts loading admin groups. An edit copies name,
     * photo, dates, rights and access from loungeObject. Both branches end by refreshing the
     * rights and access labels.
     */
    private void display() {
        tv_chasse_inviter_value.setText(mActivity.getString(R.string.agenda_invite_person_value, "0"));
        if (!isUpdateChasse) {
            discuster = 1;
            discus_consulter = 1;
            publier = 1;
            pub_consulter = 1;
            check_disscus_all.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
            check_consult_all.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
            check_publier_all.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
            check_consult_pub_all.setImageResource(R.drawable.agenda_ic_checkbox_checknew);

            access = 1;
            check_access_semi_private.setImageResource(R.drawable.agenda_ic_checkbox_checknew);

            Calendar c = Calendar.getInstance();

            int day = c.get(Calendar.DAY_OF_MONTH);
            int month = c.get(Calendar.MONTH);
            int year = c.get(Calendar.YEAR);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int min = c.get(Calendar.MINUTE);

            String smonth = "" + (month + 1);
            String sday = "" + day;

            String shour = "" + hour;
            String smin = "" + min;

            // month is 0-based, so month < 9 means a displayed month below 10 that needs a leading
            // zero. Example: month index 8 becomes "09".
            if (month < 9) {
                smonth = "0" + smonth;
            }

            if (day < 10) {
                sday = "0" + sday;
            }
            if (hour < 10) {
                shour = "0" + shour;
            }
            if (min < 10) {
                smin = "0" + smin;
            }

            // The fallback start time; it is also what the summary and the name hint show when the
            // early-morning branch is taken.
            String from_time = "08:00";
            String dateString = getDateString(year, month, day);
            mEYear = mSYear = year;
            mEMonth = mSMonth = month;
            mEDay = mSDay = day;

            // Default window: with an hour of 8 or less (which includes 08:00 to 08:59) the window
            // is 08:00 to 19:00; before 19:00 it runs from now to 19:00; later in the evening
            // start and end are both now. Examples: 07:30 gives 08:00 to 19:00, 14:05 gives 14:05
            // to 19:00, 20:10 gives 20:10 for both.
            if (hour <= 8) {
                mStartDate = sday + "-" + smonth + "-" + mSYear + " " + "08:00";
                mEnddate = sday + "-" + smonth + "-" + mEYear + " 19:00";
                meet_date_tv.setText(dateString);
                fin_date_tv.setText(dateString);

                meet_time_tv.setText("08:00");
                fin_time_tv.setText("19:00");

                mSHour = 8;
                mSMinute = 0;

                mEHour = 19;
                mEMinute = 0;
            } else if (hour < 19) {
                from_time = shour + ":" + smin;
                mStartDate = sday + "-" + smonth + "-" + year + " " + from_time;
                mEnddate = sday + "-" + smonth + "-" + mEYear + " 19:00";
                meet_date_tv.setText(dateString);
                fin_date_tv.setText(dateString);

                meet_time_tv.setText(from_time);
                fin_time_tv.setText("19:00");

                mSHour = hour;
                mSMinute = min;

                mEHour = 19;
                mEMinute = 0;
            } else {
                from_time = shour + ":" + smin;
                mStartDate = sday + "-" + smonth + "-" + mSYear + " " + from_time;
                mEnddate = sday + "-" + smonth + "-" + mEYear + " " + from_time;
                meet_date_tv.setText(dateString);
                fin_date_tv.setText(dateString);

                meet_time_tv.setText(from_time);
                fin_time_tv.setText(from_time);
                mSHour = mEHour = hour;
                mSMinute = mEMinute = min;
            }

            // The summary uses "dd/MM/yyyy à HH:mm", while mStartDate uses dashes, because only
            // mStartDate is parsed later.
            tv_chasse_date_value.setText(sday + "/" + smonth + "/" + year + " à " + from_time);

            // The generated name is set as a hint only, so it never counts as typed text; the send
            // button falls back to chasseName when nothing is typed.
            if (TextUtils.isEmpty(chasse_name_tv.getText().toString())) {
                chasseName = mActivity.getString(R.string.chasse_hint, sday + "-" + smonth + "-" + year + " " + from_time);
                chasse_name_tv.setHint(chasseName);
            }
            // Loads the groups this user administers, which feed the import spinner; edits skip
            // this because their import section is hidden.
            new UpdateGroupList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
        } else {
            try {
                tv_envoyer.setText(mActivity.getString(R.string.chasse_edit_button_2));
                // Importing groups and categories applies only to a new event; the update request
                // gets null for invitees, groups and categories.
                rl_import.setVisibility(View.GONE);
                lineImport.setVisibility(View.GONE);
                chasseName = loungeObject.getLoungeName();
                chasse_name_tv.setText(chasseName);

                String photo = loungeObject.getPhoto();
                if (!TextUtils.isEmpty(photo)) {
                    // The photo is loaded as an oval with a 2 dp white border; a failed load shows
                    // the capture icon.
                    Transformation transformation = new RoundedTransformationBuilder()
                            .borderColor(ActivityCompat.getColor(mActivity, R.color.white)).borderWidthDp(2)
                            .cornerRadiusDp(mActivity.getResources().getDimension(R.dimen.dimen_70)).oval(true).build();
                    Picasso.with(mActivity).load(photo).error(R.drawable.agenda_icon_capture).fit()
                            .transform(transformation).into(image);
                }

                String debut = loungeObject.getMeetingDate();
                String fin = loungeObject.getEndDate();

                // Both dates are converted only when a start exists; the end string is converted
                // alongside it without a check of its own.
                if (!TextUtils.isEmpty(debut)) {
                    mDateTime = DateUtils.convertFranceToLocalTimeInLong(debut);
                    mEndDateTime = DateUtils.convertFranceToLocalTimeInLong(fin);
                    displayDateTime(true);
                    displayDateTime(false);
                }

                // Each right becomes 1 with the everyone box ticked when the lounge value is 1;
                // any other value becomes 0 with the admin box ticked.
                if (loungeObject.getAllowAdd() == 1) {
                    publier = 1;
                    check_publier_all.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
                } else {
                    publier = 0;
                    check_publier_admin.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
                }

                if (loungeObject.getAllowshow() == 1) {
                    pub_consulter = 1;
                    check_consult_pub_all.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
                } else {
                    pub_consulter = 0;
                    check_consult_pub_admin.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
                }

                if (loungeObject.getAllowAddChat() == 1) {
                    discuster = 1;
                    check_disscus_all.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
                } else {
                    discuster = 0;
                    check_disscus_admin.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
                }

                if (loungeObject.getAllowshowChat() == 1) {
                    discus_consulter = 1;
                    check_consult_all.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
                } else {
                    discus_consulter = 0;
                    check_consult_admin.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
                }

                // An access value other than 0, 1 or 2 leaves access at -1, and the send button
                // then asks for the missing field.
                int currentAccess = loungeObject.getAccess();
                switch (currentAccess) {
                    case 0:
                        access = 0;
                        check_access_private.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
                        break;
                    case 1:
                        access = 1;
                        check_access_semi_private.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
                        break;
                    case 2:
                        access = 2;
                        check_access_public.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
                        break;
                    default:
                        break;
                }

            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }
        }
        displayRightValue();
        displayAccessValue();
    }

    /**
     * Splits mDateTime or mEndDateTime into calendar fields and writes mStartDate or mEnddate in
     * "dd-MM-yyyy HH:mm" along with the labels. It does not fill the mS* or mE* fields, which is
     * why the pickers fall back to these millisecond values in edit mode.
     */
    private void displayDateTime(boolean isStart) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(isStart ? mDateTime : mEndDateTime);

        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);

        String dateString = getDateString(year, month, day);

        String sMonth = "" + (month + 1);
        String sDay = "" + day;
        String sHour = "" + hour;
        String sMinute = "" + min;

        // Each field gets a leading zero below 10. Example: month index 0, day 5, 7:03 becomes
        // "05-01-" followed by the year and " 07:03".
        if ((month + 1) < 10) {
            sMonth = "0" + (month + 1);
        }

        if (day < 10) {
            sDay = "0" + day;
        }

        if (hour < 10) {
            sHour = "0" + hour;
        }

        if (min < 10) {
            sMinute = "0" + min;
        }

        String dateTime = sHour + ":" + sMinute;

        if (isStart) {
            mStartDate = sDay + "-" + sMonth + "-" + year + " " + dateTime;
            meet_date_tv.setText(dateString);
            meet_time_tv.setText(dateTime);

            String localDate = DateUtils.longToStringDateTime("dd/MM/yyyy", mDateTime);

            tv_chasse_date_value.setText(localDate + " à " + dateTime);

            // The name hint is regenerated only while the name field is empty, which in edit mode
            // it is not, because display() has already set the name.
            if (TextUtils.isEmpty(chasse_name_tv.getText().toString())) {
                chasseName = mActivity.getString(R.string.chasse_hint, sDay + "-" + sMonth + "-" + year + " " + dateTime);
                chasse_name_tv.setHint(chasseName);
            }
        } else {
            mEnddate = sDay + "-" + sMonth + "-" + year + " " + dateTime;

            fin_date_tv.setText(dateString);
            fin_time_tv.setText(dateTime);
        }
    }

    /**
     * Flags the map as open first, so setupMyLocation moves the camera. Once the map is ready, a
     * new event centres on the user's location; an edit with a stored meeting point centres on
     * that point and reverse geocodes it into rdv_address. The idle listener attached afterwards
     * turns every camera stop into the new meeting point.
     */
    private void initMapView() {
        isMapOpen = true;
        CustomMapFragment mapFragment = (CustomMapFragment) getChildFragmentManager().findFragmentById(R.id.groupMapFragment);
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    try {
                        map = googleMap;
                        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        map.getUiSettings().setMyLocationButtonEnabled(false);
                        map.getUiSettings().setZoomControlsEnabled(false);
                        map.getUiSettings().setZoomGesturesEnabled(false);
                        map.getUiSettings().setCompassEnabled(true);
                        map.getUiSettings().setAllGesturesEnabled(true);
                        // setMyLocationEnabled throws SecurityException when location permission
                        // is missing; the catch below then asks for it, and the listener below it
                        // is never attached.
                        map.setMyLocationEnabled(true);

                        if (!isUpdateChasse) {
                            setupMyLocation();
                        } else {
                            if (loungeObject.getGeoLocation()) {
                                // resetSearch is set to false so the idle after this move keeps
                                // the address the geocoder is about to fill in.
                                resetSearch = false;
                                userLat = loungeObject.getMeetingLatDouble();
                                userLon = loungeObject.getMeetingLonDouble();
                                if (map != null) {
                                    LatLng pos = new LatLng(userLat, userLon);
                                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, zoomLevel));

                                    new GetAddressFromGeoTask(mActivity, userLat, userLon, new GetAddressFromGeoTask.GetListener2() {
                                        @Override
                                        public void finish(String full, String address) {
                                            showProgressDialog(false);
                                            if (!TextUtils.isEmpty(full) ){
                                                lockSearh = true;
                                                rdv_address = full;
                                                // When the full address contains a comma, the label
                                                // is the short address followed by everything from
                                                // the last comma on. Example: full "A, B, C" with
                                                // short "S" becomes "S, C"; without a comma the full
                                                // text is shown.
                                                tv_chasse_address_value.setText(full.lastIndexOf(",") >= 0 ? address + full.substring(full.lastIndexOf(","), full.length()) : full);
                                            }
                                        }
                                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                                }
                            }
                        }
                        // Runs whenever the camera stops. Unless the move came from a my-location
                        // action, the field and label are cleared and a reverse geocode is
                        // scheduled one second later, replacing any pending one, so a pan made of
                        // several stops is geocoded only once. The camera target and zoom always
                        // become the new userLat, userLon and zoomLevel.
                        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                            public void onCameraIdle() {
                                if (!isShowMyLocation) {
                                    // The field is about to be cleared by code, so the lock keeps
                                    // that change from starting a Places query.
                                    lockSearh = true;
                                    String address = et_search_address.getText().toString().trim();

                                    if(resetSearch) {
                                        if(!TextUtils.isEmpty(address)){
                                            CreateChasseFragment.this.address = address;
                                            et_search_address.setText("");
                                            tv_chasse_address_value.setText("");
                                        }
                                        if (handler != null) {
                                            handler.removeCallbacks(getAddress);
                                            handler = null;
                                        }
                                        handler = new Handler();
                                        handler.postDelayed(getAddress, 1000);
                                    }else{
                                        // A skipped idle clears the skip, so the next camera stop
                                        // geocodes again.
                                        resetSearch = true;
                                    }

                                    zoomLevel = map.getCameraPosition().zoom;
                                    LatLng location = map.getCameraPosition().target;
                                    userLon = location.longitude;
                                    userLat = location.latitude;


                                } else {
                                    // After a my-location move, the label reads "my location" and
                                    // the flag clears. The camera target is not copied here,
                                    // because the caller has already set userLat and userLon.
                                    tv_chasse_address_value.setText(mActivity.getString(R.string.agenda_my_location_value));
                                    isShowMyLocation = false;
                                }
                            }
                        });

                    } catch (SecurityException se) {
                        showPermissionDialog();
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Asks for both location permissions only when fine location is not granted; nothing is
     * retried here.
     */
    private void showPermissionDialog(){
        if (!checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION))
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    BaseDialog.PERMISSION_LOCATION_MAP_REQUEST_CODE);
    }


    /**
     * Holds the pending reverse-geocode run so the next camera idle can remove it before posting a
     * new one.
     */
    private Handler handler = null;
    // Reverse-geocodes the map centre into the meeting address
    private Runnable getAddress = new Runnable() {

        @Override
        public void run() {

            if (ConnectivityUtils.isConnected(mActivity)) {

                // Reads userLat and userLon when it runs, so it geocodes the most recent idle
                // target. An empty result leaves rdv_address and the label unchanged, and offline
                // it does nothing.
                new GetAddressFromGeoTask(mActivity, userLat, userLon, new GetAddressFromGeoTask.GetListener2() {
                    @Override
                    public void finish(String full, String address) {
                        showProgressDialog(false);
                        if (! TextUtils.isEmpty(full)) {
                            lockSearh = true;
                            rdv_address = full;
                            tv_chasse_address_value.setText(full.lastIndexOf(",") >= 0 ? address + full.substring(full.lastIndexOf(","), full.length()) : full);
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
            }

        }
    };




    /**
     * Picks the user position from the first source that has one: the application's stored
     * location, the map's my-location, Utils.getCurrentLocation, and finally the fallback below.
     * The camera moves only while the map is open, with isShowMyLocation set so the resulting idle
     * shows the my-location label instead of geocoding.
     */
    @Override
    public void setupMyLocation() throws SecurityException {
        super.setupMyLocation();
        map.setMyLocationEnabled(true);

        Location location = ((NaturapassApplication) mActivity.getApplicationContext()).getCurrentLocation();
        if (location != null) {
            userLat = location.getLatitude();
            userLon = location.getLongitude();
        } else {
            location = map.getMyLocation();

            if (location == null) {
                location = Utils.getCurrentLocation(mActivity);
            }

            if (location != null) {
                userLat = location.getLatitude();
                userLon = location.getLongitude();
            }else{
                // Default to Paris when no location is available
                userLat = 48.8588589;
                userLon = 2.3470599;
            }
        }

        Log.i("Latitude", "" + userLat);
        Log.i("Longitude", "" + userLon);

        if (isMapOpen) {
            isShowMyLocation = true;

            LatLng pos = new LatLng(userLat, userLon);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, zoomLevel));
        }
    }



    /**
     * The shared entry point for user search. An empty keyword loads friends unless locked. One or
     * two characters only toast, and only for an explicit search. Three or more characters need a
     * connection: an explicit search always runs as a new untracked task, while a debounced one is
     * skipped when it repeats lastUserSearch and is kept in searchUsersTask so it can be
     * cancelled.
     */
    public void callUserSearch(boolean isShowLoading) {

        // It can be called from a delayed handler after the fragment has been detached, when there
        // is no activity left to use.
        if(!isAdded()){
            return;
        }

        String keyword = et_search.getText().toString().trim();

        if (TextUtils.isEmpty(keyword)) {
            if (!isLockSearch) {
                searchUsersTask = new SearchUsers(keyword, isShowLoading);
                searchUsersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
            } else {
                isLockSearch = false;
            }
        } else {
            if (keyword.length() < 3) {
                if(isShowLoading)
                    Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
            } else {
                if (!isLockSearch) {
                    if (InternetConnection.isConnected(mActivity)) {
                        if(isShowLoading){
                            new SearchUsers(keyword, isShowLoading).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                        }else{
                            // Example: results for "dupont" are on screen and a later pause still
                            // reads "Dupont", so no request is sent.
                            if(lastUserSearch.equalsIgnoreCase(keyword)){
                                return;
                            }
                            searchUsersTask = new SearchUsers(keyword, isShowLoading);
                            searchUsersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                        }
                    } else {
                        showToastNoNetwork();
                    }
                } else {
                    isLockSearch = false;
                }
            }
        }
    }

    /**
     * Fetches candidate invitees. An empty keyword reads the locally stored "user_friend_value"
     * JSON; otherwise the users search endpoint is called with the keyword URL-encoded as q. A
     * non-200 answer or an exception yields "", which ParserUserTask turns into an empty list.
     */
    private class SearchUsers extends AsyncTask<Void, Void, String> {

        private String mKeyword;
        private JSONObject jsonObj;
        private boolean isShowLoading;

        public SearchUsers(String keyword, boolean isShowLoading) {
            mKeyword = keyword;
            this.isShowLoading = isShowLoading;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A task cancelled before it starts keeps the search icon, since the progress bar is
            // never shown.
            if (isCancelled()) {
                return;
            }
            search_icon.setVisibility(View.GONE);
            progressBarSearchUser.setVisibility(View.VISIBLE);
        }

        /**
         * A cancelled task never reaches onPostExecute, so the icon and spinner are restored here
         * instead.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            search_icon.setVisibility(View.VISIBLE);
            progressBarSearchUser.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";

            if (TextUtils.isEmpty(mKeyword)) {
                result = loadJsonFile("user_friend_value");
            } else {
                String url = mActivity.getString(R.string.users_url) + "/" + mActivity.getString(R.string.search_user_url) + "q=" + Uri.encode(mKeyword);
                try {
                    if (isCancelled()) {
                        return result;
                    }
                    WebResponse webResponse = BaseWebService.getInstance().get(url);

                    if (webResponse.code == 200) {
                        result = webResponse.content;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Results are dropped if the fragment is gone or the task was cancelled; otherwise
            // they are parsed in another task, and the keyword is recorded so an identical
            // debounced search can be skipped.
            if(!isAdded() || isCancelled()){
                return;
            }

            ParserUserTask userParser = new ParserUserTask();
            userParser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
            lastUserSearch = mKeyword;
        }
    }

    /**
     * Returns the whole response body with its lines joined and no separators. Any failure while
     * connecting or reading is logged and gives "", since data is assigned only after the loop
     * ends. Closing the stream in finally can still throw IOException.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        try {
            URL url = new URL(strUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (iStream != null) {
                iStream.close();
            }
        }
        return data;
    }

    /**
     * Photo source chooser built from the alert_post_photo_dropdown array: row 0 opens the camera,
     * row 1 the gallery and row 2 just closes. The row order in that array must match these
     * positions.
     */
    public void showDialog() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCancelable(true);
        ListView list = (ListView) dialog.findViewById(R.id.listview);
        String[] values = getResources().getStringArray(R.array.alert_post_photo_dropdown);
        list.setAdapter(new DialogListAdapter(new ArrayList<String>(Arrays.asList(values))));
        dialog.show();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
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

    /**
     * Rows are inflated fresh each time getView is called, without reusing convertView.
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
            LayoutInflater inflater = mActivity.getLayoutInflater();
            View rowView = inflater.inflate(R.layout.alert_list_row, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.spinnerText);
            textView.setTypeface(helevita_regular);
            textView.setText(data.get(position));
            return textView;
        }

    }

    /**
     * Starts a gallery pick only when both storage permissions are granted; otherwise it requests
     * them, and the user has to tap again once they are granted.
     */
    @Override
    public void addFromGallery(String type, int requestCode) {
        super.addFromGallery(type, requestCode);
        if(checkPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                && checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType(type);
            startActivityForResult(i, requestCode);
        }else{
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1006);
        }
    }

    /**
     * Uses the same storage gate as the gallery. If launching the camera throws SecurityException,
     * the camera permission is requested, and again the user has to retry.
     */
    @Override
    public void addPhoto(){
        super.addPhoto();
        if(checkPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                && checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // The camera writes into a file created in advance, whose path becomes sdcardfile
            // (the photo uploaded) in onActivityResult once the capture is accepted.
            imageFile = CommonMethods.getOutputMediaFile();
            // The path is stored before launching so onSaveInstanceState can keep it if this
            // instance is destroyed while the camera runs.
            pendingCameraPath = imageFile.getAbsolutePath();
            mImageCaptureUri = CommonMethods.getUriFromFile(mActivity, imageFile);

            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                startActivityForResult(intent, CAMERA_PHOTO_REQUEST);
            }catch(SecurityException se){
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, 1002);
            }
        }else{
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1002);
        }
    }

    /**
     * Handles every click wired in initClickListenerTask by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_zoom_in:
                zoomControl(true);
                break;

            case R.id.btn_zoom_out:
                zoomControl(false);
                break;

            // The dialog gets the current invitees. Members picked in it are added by user id
            // unless already present, and the count and list update only when at least one member
            // was picked.
            case R.id.rl_search_member_group:
                GroupMemberDialog groupMemberDialog = new GroupMemberDialog(mActivity, NPConstants.FROM_CHASSE, results, new GroupMemberDialog.GroupMemberListener() {

                    @Override
                    public void onSelect(ArrayList<TousLesMembers> arrayList) {
                        if (arrayList != null && arrayList.size() > 0) {
                            for (TousLesMembers member : arrayList) {
                                String id_ = member.getUserId();
                                boolean isExist = false;
                                if (results != null && results.size() > 0) {
                                    for (SearchResult r : results) {
                                        if (id_.equals(r.id)) {
                                            isExist = true;
                                            break;
                                        }
                                    }
                                }
                                if (!isExist) {
                                    SearchResult result = new SearchResult(member.getUserId(), member.getUserFullName());
                                    results.add(result);
                                }
                            }
                            tv_chasse_inviter_value.setText(mActivity.getString(R.string.agenda_invite_person_value, "" + results.size()));

                            adapter.notifyDataSetChanged();
                        }
                    }

                });
                groupMemberDialog.show();
                break;

            // Each right has a pair of boxes that act like radio buttons that can also be cleared.
            // Tapping the ticked box sets the right to -1 and unticks it; tapping the other box
            // ticks it and unticks its partner. Example: with pub_consulter at 1, tapping admin
            // gives 0, and tapping admin again gives -1.
            case R.id.check_consult_pub_admin:
                if (pub_consulter == 0) {
                    pub_consulter = -1;
                    check_consult_pub_admin.setImageResource(R.drawable.check);
                } else {
                    pub_consulter = 0;
                    check_consult_pub_all.setImageResource(R.drawable.check);
                    check_consult_pub_admin.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
                }
                displayRightValue();
                break;
            case R.id.check_consult_pub_all:
                if (pub_consulter == 1) {
                    pub_consulter = -1;
                    check_consult_pub_all.setImageResource(R.drawable.check);
                } else {
                    pub_consulter = 1;
                    check_consult_pub_all.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
                    check_consult_pub_admin.setImageResource(R.drawable.check);

                }
                displayRightValue();
                break;

            // Same three-state scheme, here for who may view the discussion (discus_consulter).
            case R.id.check_consult_admin:
                if (discus_consulter == 0) {
                    discus_consulter = -1;
                    check_consult_admin.setImageResource(R.drawable.check);
                } else {
                    discus_consulter = 0;
                    check_consult_all.setImageResource(R.drawable.check);
                    check_consult_admin.setImageResource(R.drawable.agenda_ic_checkbox_checknew);

                }
                displayRightValue();
                break;
            case R.id.check_consult_all:
                if (discus_consulter == 1) {
                    discus_consulter = -1;
                    check_consult_all.setImageResource(R.drawable.check);
                } else {
                    discus_consulter = 1;
                    check_consult_all.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
                    check_consult_admin.setImageResource(R.drawable.check);
                }
                displayRightValue();
                break;

            // Same scheme for who may post in the discussion (discuster).
            case R.id.check_disscus_admin:
                if (discuster == 0) {
                    discuster = -1;
                    check_disscus_admin.setImageResource(R.drawable.check);
                } else {
                    discuster = 0;
                    check_disscus_all.setImageResource(R.drawable.check);
                    check_disscus_admin.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
                }
                displayRightValue();
                break;

            case R.id.check_disscus_all:
                if (discuster == 1) {
                    discuster = -1;
                    check_disscus_all.setImageResource(R.drawable.check);
                } else {
                    discuster = 1;
                    check_disscus_all.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
                    check_disscus_admin.setImageResource(R.drawable.check);
                }
                displayRightValue();
                break;

            // Same scheme for who may publish (publier).
            case R.id.check_publier_admin:
                if (publier == 0) {
                    publier = -1;
                    check_publier_admin.setImageResource(R.drawable.check);
                } else {
                    publier = 0;
                    check_publier_all.setImageResource(R.drawable.check);
                    check_publier_admin.setImageResource(R.drawable.agenda_ic_checkbox_checknew);

                }
                displayRightValue();
                break;

            case R.id.check_publier_all:
                if (publier == 1) {
                    publier = -1;
                    check_publier_all.setImageResource(R.drawable.check);
                } else {
                    publier = 1;
                    check_publier_all.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
                    check_publier_admin.setImageResource(R.drawable.check);
                }
                displayRightValue();
                break;

            // Seeds the start picker: in edit mode, before any fields are filled, from the stored
            // start; otherwise from the current fields, or from now when they are empty. noofTime
            // is reset so the first onDateSet is handled.
            case R.id.date_debut_layout:

                final Calendar c = Calendar.getInstance();

                if (isUpdateChasse && mSYear <= 0) {
                    Date mDate = new Date();
                    mDate.setTime(mDateTime);
                    c.setTime(mDate);
                    Logger.e(TAG, "mDateTime = " + mDate.getTime());
                }

                if (mSYear <= 0) {
                    mSYear = c.get(Calendar.YEAR);
                    mSMonth = c.get(Calendar.MONTH);
                    mSDay = c.get(Calendar.DAY_OF_MONTH);
                    mSHour = c.get(Calendar.HOUR_OF_DAY);
                    mSMinute = c.get(Calendar.MINUTE);
                }

                noofTime = 0;
                DatePickerDialog dialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                    @SuppressLint("NewApi")
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        // Callbacks that arrive while the picker is not on screen are ignored.
                        if (!view.isShown()) {
                            return;
                        }

                        // Handle only every other callback so the time dialog opens once
                        if ((noofTime % 2) == 0) {
                            mSYear = year;
                            mSMonth = monthOfYear;
                            mSDay = dayOfMonth;

                            String s = getDateString(year, monthOfYear, dayOfMonth);

                            meet_date_tv.setText(s);

                            callTimeDialog(year, monthOfYear, dayOfMonth, true);

                            noofTime++;
                        }
                    }
                }, mSYear, mSMonth, mSDay);
                // One second is taken off so the current day can still be chosen as the minimum
                // date.
                dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                dialog.show();
                break;

            // Seeds the end picker the same way from the end fields or mEndDateTime. Its minimum
            // date is the start moment minus one second, so an end day before the start day cannot
            // be picked.
            case R.id.date_fin_layout:
                noofTime = 0;
                final Calendar c1 = Calendar.getInstance();

                if (isUpdateChasse && mEYear <= 0) {
                    Date mDate = new Date();
                    mDate.setTime(mEndDateTime);
                    c1.setTime(mDate);
                    Logger.e(TAG, "mEndDateTime = " + mDate.getTime());
                }

                if (mEYear <= 0) {
                    mEYear = c1.get(Calendar.YEAR);
                    mEMonth = c1.get(Calendar.MONTH);
                    mEDay = c1.get(Calendar.DAY_OF_MONTH);
                    mEHour = c1.get(Calendar.HOUR_OF_DAY);
                    mEMinute = c1.get(Calendar.MINUTE);
                }

                DatePickerDialog dialog1 = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                    @SuppressLint("NewApi")
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        if (!view.isShown()) {
                            return;
                        }

                        if ((noofTime % 2) == 0) {

                            mEYear = year;
                            mEMonth = monthOfYear;
                            mEDay = dayOfMonth;

                            String s = getDateString(year, monthOfYear, dayOfMonth);

                            fin_date_tv.setText(s);

                            callTimeDialog(year, monthOfYear, dayOfMonth, false);

                            noofTime++;

                        }
                    }
                }, mEYear, mEMonth, mEDay);

                try {
                    dialog1.getDatePicker().setMinDate(DateUtils.getLocalTimeMillis(mSDay, mSMonth, mSYear, mSHour, mSMinute, false) - 1000);
                    dialog1.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


                break;

            case R.id.rl_search_icon:
                callUserSearch(true);
                break;

            // Replaces any fragment tagged "dialog" with a big map opened at the current camera.
            // executePendingTransactions runs before getDialog so the dismiss listener has a
            // dialog to attach to. On dismiss, zoom and coordinates are read back from
            // preferences; an empty or unparsable value throws, is logged, and leaves the map
            // where it was.
            case R.id.rl_show_map:
                try{
                    FragmentManager fm = getFragmentManager();
                    Fragment prev = fm.findFragmentByTag("dialog");
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    if(prev != null){
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    DialogFragment bigMapDialog = BigMapDialog.getInstance(zoomLevel, userLat, userLon, NPConstants.FROM_CHASSE);
                    bigMapDialog.setCancelable(false);
                    bigMapDialog.show(ft, "dialog");
                    fm.executePendingTransactions();
                    bigMapDialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            zoomLevel = PreferenceUtils.getFloat("zoom", zoomLevel, mActivity);
                            String latString = PreferenceUtils.getString("lat", "", mActivity);
                            String lonString = PreferenceUtils.getString("lon", "", mActivity);

                            try {
                                userLat = Double.parseDouble(latString);
                                userLon = Double.parseDouble(lonString);
                                LatLng pos = new LatLng(userLat, userLon);
                                // Marks the move as programmatic, so the idle after it shows the
                                // my-location label instead of geocoding.
                                isShowMyLocation = true;
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, zoomLevel));

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }catch (Exception ex){
                    ex.printStackTrace();
                }


                break;

            // Centres on the user and reverse geocodes into rdv_address. If the stored location
            // exactly equals the current coordinates, only the geocode runs and the method
            // returns. These paths set rdv_address but never change the address label.
            case R.id.rl_my_location:
            case R.id.rl_search_address_icon:

                Location currentLocation = ((NaturapassApplication) mActivity.getApplicationContext()).getCurrentLocation();
                if (currentLocation != null) {
                    if(userLat == currentLocation.getLatitude() && userLon == currentLocation.getLongitude()){
                        if (ConnectivityUtils.isConnected(mActivity)) {
                            showProgressDialog(true, true);
                            new GetAddressFromGeoTask(mActivity, userLat, userLon, new GetAddressFromGeoTask.GetListener() {
                                @Override
                                public void finish(String address) {
                                    showProgressDialog(false);
                                    if (!TextUtils.isEmpty(address)) {
                                        lockSearh = true;
                                        rdv_address = address;
                                    }
                                }
                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                        } else {
                            showToastNoNetwork();
                        }
                        return;
                    }

                    userLat = currentLocation.getLatitude();
                    userLon = currentLocation.getLongitude();
                } else {
                    currentLocation = map.getMyLocation();

                    if (currentLocation == null) {
                        currentLocation = Utils.getCurrentLocation(mActivity);
                    }

                    if (currentLocation != null) {
                        userLat = currentLocation.getLatitude();
                        userLon = currentLocation.getLongitude();
                    }else{
                        userLat = 48.8588589;
                        userLon = 2.3470599;
                    }
                }
                // The camera moves only while the location section is open.
                if (isLocationOpen) {
                    isShowMyLocation = true;

                    LatLng pos = new LatLng(userLat, userLon);
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, zoomLevel));
                }


                if (ConnectivityUtils.isConnected(mActivity)) {
                    showProgressDialog(true, true);
                    new GetAddressFromGeoTask(mActivity, userLat, userLon, new GetAddressFromGeoTask.GetListener() {
                        @Override
                        public void finish(String address) {
                            showProgressDialog(false);
                            if (!TextUtils.isEmpty(address)) {
                                lockSearh = true;
                                rdv_address = address;
                            }
                        }

                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                } else {
                    showToastNoNetwork();
                }

                break;


            // Each header first folds the section that was last active when it is a different one,
            // then toggles its own. Example: with the date section open, tapping the invite header
            // closes the date section and opens the invite section.
            case R.id.rl_inviter_top:
                if (currentSubItem != INVITE_PERSON)
                    closeOtherMenu();
                if (isInviteOpen) {
                    isInviteOpen = false;
                    rl_inviter_content.setVisibility(View.GONE);
                    arrow2.setImageResource(R.drawable.agenda_icon_arrowdown);
                } else {
                    isInviteOpen = true;
                    rl_inviter_content.setVisibility(View.VISIBLE);
                    arrow2.setImageResource(R.drawable.agenda_icon_arrowup);
                }
                currentSubItem = INVITE_PERSON;
                chasse_name_tv.clearFocus();
                break;

            case R.id.rl_address_top:
                if (currentSubItem != LIEU_RDV)
                    closeOtherMenu();
                if (isLocationOpen) {
                    isLocationOpen = false;
                    rl_address_content.setVisibility(View.GONE);
                    arrow3.setImageResource(R.drawable.agenda_icon_arrowdown);
                } else {
                    isLocationOpen = true;
                    rl_address_content.setVisibility(View.VISIBLE);
                    arrow3.setImageResource(R.drawable.agenda_icon_arrowup);
                    // Opening the location section always shows the map and hides the button that
                    // reopens it.
                    rl_map_view.setVisibility(View.VISIBLE);
                    rl_access_map.setVisibility(View.GONE);
                }
                currentSubItem = LIEU_RDV;
                chasse_name_tv.clearFocus();
                break;

            case R.id.rl_access_top:
                if (currentSubItem != ACCESS)
                    closeOtherMenu();
                if (isAccessOpen) {
                    isAccessOpen = false;
                    rl_access_content.setVisibility(View.GONE);
                    arrow5.setImageResource(R.drawable.agenda_icon_arrowdown);
                } else {
                    isAccessOpen = true;
                    rl_access_content.setVisibility(View.VISIBLE);
                    arrow5.setImageResource(R.drawable.agenda_icon_arrowup);
                }
                currentSubItem = ACCESS;
                break;

            // Access works like a radio group that can be cleared: tapping the ticked option sets
            // -1; tapping another ticks it and unticks the other two.
            case R.id.rl_access_public:
                if (access == 2) {
                    access = -1;
                    check_access_public.setImageResource(R.drawable.check);
                } else {
                    access = 2;
                    check_access_public.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
                    check_access_private.setImageResource(R.drawable.check);
                    check_access_semi_private.setImageResource(R.drawable.check);

                }
                displayAccessValue();
                break;

            case R.id.rl_access_private:
                if (access == 0) {
                    access = -1;
                    check_access_private.setImageResource(R.drawable.check);
                } else {
                    access = 0;
                    check_access_private.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
                    check_access_public.setImageResource(R.drawable.check);
                    check_access_semi_private.setImageResource(R.drawable.check);

                }
                displayAccessValue();
                break;

            case R.id.rl_access_semi_private:
                if (access == 1) {
                    access = -1;
                    check_access_semi_private.setImageResource(R.drawable.check);
                } else {
                    access = 1;
                    check_access_private.setImageResource(R.drawable.check);
                    check_access_public.setImageResource(R.drawable.check);
                    check_access_semi_private.setImageResource(R.drawable.agenda_ic_checkbox_checknew);
                }
                displayAccessValue();
                break;

            // Toggles between the inline map and its show-map button; reopening recentres on the
            // current meeting point.
            case R.id.rl_access_map:
                if (isMapOpen) {
                    isMapOpen = false;
                    rl_map_view.setVisibility(View.GONE);
                    rl_access_map.setVisibility(View.VISIBLE);
                } else {
                    isMapOpen = true;
                    rl_map_view.setVisibility(View.VISIBLE);
                    rl_access_map.setVisibility(View.GONE);
                    LatLng pos = new LatLng(userLat, userLon);
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, zoomLevel));
                }
                break;

            case R.id.rl_close_map:
                isMapOpen = false;
                rl_map_view.setVisibility(View.GONE);
                rl_access_map.setVisibility(View.VISIBLE);
                break;

            case R.id.rl_right_top:
                if (currentSubItem != SHARE_OPTION)
                    closeOtherMenu();
                if (isRightOpen) {
                    isRightOpen = false;
                    rl_right_content.setVisibility(View.GONE);
                    arrow4.setImageResource(R.drawable.agenda_icon_arrowdown);
                } else {
                    isRightOpen = true;
                    rl_right_content.setVisibility(View.VISIBLE);
                    arrow4.setImageResource(R.drawable.agenda_icon_arrowup);
                }
                currentSubItem = SHARE_OPTION;
                break;

            case R.id.rl_date:
                if (currentSubItem != MEET_DATE)
                    closeOtherMenu();
                if (isDateOpen) {
                    isDateOpen = false;
                    rl_date_content.setVisibility(View.GONE);
                    arrow1.setImageResource(R.drawable.agenda_icon_arrowdown);
                } else {
                    isDateOpen = true;
                    rl_date_content.setVisibility(View.VISIBLE);
                    arrow1.setImageResource(R.drawable.agenda_icon_arrowup);
                }
                currentSubItem = MEET_DATE;

                chasse_name_tv.clearFocus();
                break;

            case R.id.rl_import_top:
                if (currentSubItem != IMPORT_MAP)
                    closeOtherMenu();
                if (isImportOpen) {
                    isImportOpen = false;
                    rl_import_content.setVisibility(View.GONE);
                    arrow21.setImageResource(R.drawable.agenda_icon_arrowdown);
                } else {
                    isImportOpen = true;
                    rl_import_content.setVisibility(View.VISIBLE);
                    arrow21.setImageResource(R.drawable.agenda_icon_arrowup);
                    // The category tree is built once; later openings reuse the tree view already
                    // added to the layout.
                    if(!isGetTree)
                        new GetTree().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});

                }
                currentSubItem = IMPORT_MAP;
                chasse_name_tv.clearFocus();
                break;

            case R.id.image:
                showDialog();
                break;
            // Both the right-hand button and cancel hand over to the base class's group alert;
            // cancel does nothing while a request is in flight.
            case R.id.rl_right:
                showAlertChasseGroup(NPConstants.FROM_CHASSE, isUpdateChasse, false);
                break;
            case R.id.button_cancel:
                if (isRequesting) {
                    return;
                }
                showAlertChasseGroup(NPConstants.FROM_CHASSE, isUpdateChasse, false);
                break;

            // Sends the form. Name, both dates, the four rights and access must all be set, or an
            // alert asks for them, and the end must lie in the future. A new event also sends the
            // spinner's group, the selected category ids and the invitees, then checks whether it
            // is live; an update sends the edited fields, then invites the listed people and
            // leaves the screen.
            case R.id.button_envoyer:
                if (isRequesting) {
                    return;
                }

                if (ConnectivityUtils.isConnected(mActivity)) {

                    if (isUpdateChasse) {
                        if (!TextUtils.isEmpty(newChasseName))
                            chasseName = newChasseName;
                    } else {
                        if (!TextUtils.isEmpty(newChasseName))
                            chasseName = newChasseName;
                    }
                    // The meeting address is whatever the last reverse geocode stored, and it can
                    // be empty.
                    String address = rdv_address;
                    if (TextUtils.isEmpty(chasseName)
                            || TextUtils.isEmpty(mStartDate)
                            || TextUtils.isEmpty(mEnddate)
                            || discuster == -1
                            || discus_consulter == -1
                            || publier == -1
                            || pub_consulter == -1
                            || access == -1
                    ) {

                        CommonMethods.showAlert(mActivity, getString(R.string.enter_all_fields));
                    } else {
                        // The end string is parsed as local time; an end before now shows an error
                        // and nothing is sent.
                        long endDateTimeLong = DateUtils.dateTimeStringToLong("dd-MM-yyyy HH:mm", mEnddate);
                        Calendar currentCalendar = Calendar.getInstance();
                        long timeInMillis = currentCalendar.getTimeInMillis();
                        if(endDateTimeLong < timeInMillis){
                            showToast(R.string.end_time_error);
                            return;
                        }

                        if (!isUpdateChasse) {
                            ArrayList<MesGroupItem> selectedGroups = new ArrayList<>();
                            ArrayList<Integer> selectedCategoriesIds = new ArrayList<>();

                            // Groups and categories are sent only when a group was picked in the
                            // spinner; otherwise both lists go out empty.
                            if (mesGroupItem != null) {
                                selectedGroups.add(mesGroupItem);
                                List<TreeNode> sList = tView.getSelected();
                                if (sList != null && sList.size() > 0) {
                                    int i;
                                    TreeNode treeNode;
                                    int sSize = sList.size();
                                    try {
                                        for (i = 0; i < sSize; i++) {
                                            treeNode = sList.get(i);
                                            // Each selected node carries an IconTreeItem whose id
                                            // is collected. An exception stops the loop but keeps
                                            // the ids gathered so far.
                                            ChasseIconTreeItemHolder.IconTreeItem iconTree = (ChasseIconTreeItemHolder.IconTreeItem) treeNode.getValue();
                                            selectedCategoriesIds.add(iconTree.id);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }

                            isRequesting = true;
                            // The request gets the dates converted by
                            // DateUtils.convertLocalToFranceTime; on success mStartDate and
                            // mEnddate are replaced by these strings, which GetLiveHunts then
                            // reads.
                            final String startFrance = DateUtils.convertLocalToFranceTime(mStartDate);
                            final String endFrance = DateUtils.convertLocalToFranceTime(mEnddate);

                            new CreateUpdateAgendaTask(mActivity, null,
                                    chasseName, startFrance, endFrance, address,
                                    userLat, userLon, access, publier, pub_consulter, discuster, discus_consulter,
                                    sdcardfile, results, selectedGroups, selectedCategoriesIds, new CreateUpdateAgendaTask.CreateAgendaListener() {
                                @Override
                                public void finish(boolean success, MesLounges liveHunt, String error_msg) {
                                    if (success) {
                                        mStartDate = startFrance;
                                        mEnddate = endFrance;
                                        new GetLiveHunts(liveHunt).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});

                                    } else {
                                        isRequesting = false;
                                        if (!TextUtils.isEmpty(error_msg)) {
                                            showToast(error_msg);
                                        } else {
                                            showToast(getString(R.string.common_request_error));
                                        }
                                    }
                                }
                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                        } else {
                            isRequesting = true;

                            new CreateUpdateAgendaTask(mActivity, loungeObject,
                                    chasseName, mStartDate, mEnddate, address,
                                    userLat, userLon, access, publier, pub_consulter, discuster, discus_consulter,
                                    sdcardfile, null, null, null, new CreateUpdateAgendaTask.CreateAgendaListener() {
                                @Override
                                public void finish(boolean success, MesLounges liveHunt, String error_msg) {
                                    if (success) {
                                        if (results != null && results.size() > 0) {
                                            // Invitations are sent only after a successful update
                                            // and only when the list is not empty; the screen is
                                            // left straight away, without waiting for them.
                                            new InviteFriendTask(mActivity, "" + liveHunt.getLoungeId(), results, new InviteFriendTask.InviteListener() {
                                                @Override
                                                public void finish(boolean success) {
                                                    isRequesting = false;
                                                }
                                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                                        }
                                        onBackPress();
                                    } else {
                                        isRequesting = false;
                                        if (!TextUtils.isEmpty(error_msg)) {
                                            showToast(error_msg);
                                        } else {
                                            showToast(getString(R.string.common_request_error));
                                        }
                                    }
                                }
                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                        }
                    }
                } else {
                    showToastNoNetwork();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Zooms one level from the last idle zoom, and only while it stays within 2 to 21 before the
     * step. Example: 17 gives 18; at 21, zooming in does nothing.
     */
    private void zoomControl(boolean push) {
        if (map == null)
            return;
        if (push) {
            if (zoomLevel < 21) {
                map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel + 1));
            }
        } else {
            if (zoomLevel > 2) {
                map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel - 1));
            }
        }
    }

    /**
     * Folds only the section recorded in currentSubItem, and only if it is open, updating its
     * arrow.
     */
    private void closeOtherMenu() {
        if (currentSubItem == INVITE_PERSON) {
            if (isInviteOpen) {
                isInviteOpen = false;
                rl_inviter_content.setVisibility(View.GONE);
                arrow2.setImageResource(R.drawable.agenda_icon_arrowdown);
                chasse_name_tv.clearFocus();

            }
        } else if (currentSubItem == IMPORT_MAP) {
            if (isImportOpen) {
                isImportOpen = false;
                rl_import_content.setVisibility(View.GONE);
                arrow21.setImageResource(R.drawable.agenda_icon_arrowdown);
                chasse_name_tv.clearFocus();
            }
        } else if (currentSubItem == LIEU_RDV) {
            if (isLocationOpen) {
                isLocationOpen = false;
                rl_address_content.setVisibility(View.GONE);
                arrow3.setImageResource(R.drawable.agenda_icon_arrowdown);
                chasse_name_tv.clearFocus();
            }
        } else if (currentSubItem == SHARE_OPTION) {
            if (isRightOpen) {
                isRightOpen = false;
                rl_right_content.setVisibility(View.GONE);
                arrow4.setImageResource(R.drawable.agenda_icon_arrowdown);
            }
        } else if (currentSubItem == ACCESS) {
            if (isAccessOpen) {
                isAccessOpen = false;
                rl_access_content.setVisibility(View.GONE);
                arrow5.setImageResource(R.drawable.agenda_icon_arrowdown);
            }
        } else if (currentSubItem == MEET_DATE) {
            if (isDateOpen) {
                isDateOpen = false;
                rl_date_content.setVisibility(View.GONE);
                arrow1.setImageResource(R.drawable.agenda_icon_arrowdown);
                chasse_name_tv.clearFocus();

            }
        }
    }

    /**
     * Reads the admin groups from the local database in the background. If there are none and a
     * connection exists, the group cache is refreshed through GetCacheDataInBackground and read
     * again; offline, the no-group text says there is no internet.
     */
    class UpdateGroupList extends AsyncTask<Void, Void, Void> {

        int totalGroup = 0;

        @Override
        protected Void doInBackground(Void... params) {
            groupList = groupDB.getOnlyAdminGroup();
            if (groupList != null) {
                totalGroup = groupList.size();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            group_progressBar.setVisibility(View.GONE);
            if (totalGroup == 0) {
                if (InternetConnection.isConnected(mActivity)) {
                    group_progressBar.setVisibility(View.VISIBLE);
                    new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.GROUP, new GetCacheDataInBackground.GetDataListener() {
                        @Override
                        public void onCompleted(int currentTime, int totalTime) {
                            group_progressBar.setVisibility(View.GONE);
                            groupList = groupDB.getOnlyAdminGroup();
                            if (groupList != null) {
                                totalGroup = groupList.size();
                            }
                            updateGroupUI();
                        }
                        @Override
                        public void onFailed(String failed) {
                            group_progressBar.setVisibility(View.GONE);
                            rl_has_group.setVisibility(totalGroup == 0 ? View.GONE : View.VISIBLE);
                            tv_no_group.setVisibility(totalGroup == 0 ? View.VISIBLE : View.GONE);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                } else {
                    rl_has_group.setVisibility(totalGroup == 0 ? View.GONE : View.VISIBLE);
                    tv_no_group.setVisibility(totalGroup == 0 ? View.VISIBLE : View.GONE);
                    tv_no_group.setText(R.string.no_internet);
                }
            } else {
                updateGroupUI();
            }
        }

        /**
         * Shows the spinner when groups exist. Row 0 is the hint, so row n maps to groupList index
         * n - 1. Example: picking row 2 selects groupList.get(1) and unlocks the tree. Picking the
         * hint clears the group, greys the area again and deselects every node.
         */
        private void updateGroupUI() {
            rl_has_group.setVisibility(totalGroup == 0 ? View.GONE : View.VISIBLE);
            tv_no_group.setVisibility(totalGroup == 0 ? View.VISIBLE : View.GONE);
            if (totalGroup > 0) {
                List<Object> spinnerArray = new ArrayList<>();
                spinnerArray.add(Html.fromHtml(mActivity.getString(R.string.agenda_choise_group_hint)));
                for (MesGroupItem item : groupList) {
                    spinnerArray.add(Html.fromHtml(item.getGroupName()));
                }
                ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(mActivity, R.layout.spinner_item, spinnerArray);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(spinnerArrayAdapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position > 0) {
                            mesGroupItem = groupList.get(position - 1);
                            category.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.agenda_bg_top));
                            content_top_all.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.agenda_bg_top));
                            top_view.setVisibility(View.GONE);
                            tree_content.setVisibility(View.VISIBLE);
                        } else {
                            mesGroupItem = null;
                            category.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.tree_gray_bg));
                            content_top_all.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.tree_gray_bg));
                            top_view.setVisibility(View.VISIBLE);

                            tree_content.setVisibility(View.GONE);
                            if (tView != null) {
                                tView.deselectAll();
                            }
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }
    }

    /**
     * Loads the category tree JSON in the background, showing a progress dialog meanwhile. The
     * view is created on the main thread and appended to the category container.
     */
    class GetTree extends AsyncTask<Void, Void, TreeNode> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true, true);
        }

        @Override
        protected TreeNode doInBackground(Void... params) {
            // It prefers the cached "new_tree" array. Otherwise it reads "tree", takes its
            // "default" array and writes that back as "new_tree" so later loads skip this step.
            String json = loadCommonJsonFile("new_tree");
            if(TextUtils.isEmpty(json)) {
                json = loadCommonJsonFile("tree");

                try {
                    JSONObject object = new JSONObject(json);
                    if(object.has("default")){
                        json = object.getJSONArray("default").toString();
                        writeCommonJsonfile("new_tree", json);
                    }
                }catch (Exception ex){
                    Logger.e(getClass().getName(),"", ex);
                }
            }

            try {
                // Any invalid or empty array gives a null root.
                JSONArray jsonArray = new JSONArray(json);
                if (jsonArray.length() > 0) {
                    TreeNode root = TreeNode.root();
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        addTree(root, jsonArray.getJSONObject(i));
                    }
                    return root;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(TreeNode result) {
            super.onPostExecute(result);
            isGetTree = true;

            tView = new AndroidTreeView(mActivity, result);
            tView.setDefaultAnimation(true);
            tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
            tView.setDefaultViewHolder(ChasseIconTreeItemHolder.class);
            tView.setSelectionModeEnabled(true);
            category.addView(tView.getView());

            please_wait.setVisibility(View.GONE);
            linetop.setVisibility(View.GONE);
            showProgressDialog(false);
        }
    }

    /**
     * Adds a node only when it has no groups or at least one of its group ids belongs to the
     * user's admin groups; its children are visited only after it has been added, so a skipped
     * node hides its whole subtree. A missing "groups" key throws and skips the node. A missing
     * "children" key leaves the node with no children. A node starts selected when its parent is
     * selected or when isSelected matches its id.
     */
    public void addTree(TreeNode treeNode, JSONObject json) {
        try {
            int id = json.getInt("id");
            boolean hasGroups = false;
            JSONArray groups = null;
            Object object = json.get("groups");
            if (object instanceof JSONArray) {
                groups = json.getJSONArray("groups");
                if (groups != null && groups.length() > 0) {
                    hasGroups = true;
                }
            }
            if (!hasGroups || (hasGroups && checkExisted(groups))) {
                TreeNode node = new TreeNode(new ChasseIconTreeItemHolder.IconTreeItem(id, json.getString("name")));
                if (treeNode.isSelected()) {
                    node.setSelected(true);
                } else {
                    node.setSelected(isSelected(String.valueOf(id)));
                }
                treeNode.addChild(node);
                JSONArray jsonArray = json.getJSONArray("children");
                if (jsonArray.length() > 0) {
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        addTree(node, jsonArray.getJSONObject(i));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * True when any listed group id matches an entry of groupList. With groupList null, each
     * item's loop throws inside the try, and the result is false.
     */
    public boolean checkExisted(JSONArray groups) {
        boolean existedGroup = false;
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                try {
                    int id = groups.getJSONObject(i).getInt("id");
                    for (MesGroupItem group : groupList) {
                        if (group.getGroupID() == id) {
                            existedGroup = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return existedGroup;
    }

    /**
     * True only when categories is not null and contains the id as a string.
     */
    private boolean isSelected(String str) {
        if (categories != null) {
            List<String> cs = new ArrayList(Arrays.asList(categories));
            return cs.contains(str);
        }
        return false;
    }

    /**
     * Resets the application's alert marker to -1 before the base class handles the back action.
     */
    @Override
    public void onBackPress() {
        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
        super.onBackPress();
    }

    /**
     * Does nothing when no view in the activity has focus.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = mActivity.getCurrentFocus();
        if (focused == null) {
            return;
        }
        imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    /**
     * Only hides the keyboard and drops focus when the touch lands outside the name field; the
     * event is not consumed.
     */
    public void dispatchTouchEvent(MotionEvent event) {
        // Hide the keyboard when touching outside the name field
        if (Utils.outSite(event, chasse_name_tv)) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (chasse_name_tv != null) {
                imm.hideSoftInputFromWindow(chasse_name_tv.getWindowToken(), 0);
                chasse_name_tv.clearFocus();
            }
        }
    }

    /**
     * Interrupts only the tracked debounced search; explicit searches are not kept and run to
     * completion.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (searchUsersTask != null) {
            searchUsersTask.cancel(true);
        }
    }

    /**
     * Lists the invitees held in results; each row's delete button removes its entry and updates
     * the count.
     */
    public class SearchAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public SearchAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Strips accents, then keeps only ASCII letters, digits and whitespace, and trims the
         * result. Example: "Élodie-Marie" becomes "ElodieMarie".
         */
        private String getStandardKey(String ns) {
            String result = getNormalizerString(ns).replaceAll("[^a-zA-Z0-9\\s]", "");
            if (!StringUtils.isEmpty(result)) {
                result = result.trim();
            } else {
                result = "";
            }
            return result;
        }

        private String getNormalizerString(String ns) {
            String result;
            // NFD decomposition splits an accented letter into its base letter and a combining
            // mark, and the mark is dropped as non-ASCII.
            result = Normalizer.normalize(ns, Normalizer.Form.NFD);
            result = result.replaceAll("[^\\p{ASCII}]", "");
            return result;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ItemViewHolder holder;
            SearchResult searchResult = results.get(position);
            if (searchResult != null) {
                if (v == null) {
                    v = inflater.inflate(R.layout.agenda_search_list_item, parent, false);
                    holder = new ItemViewHolder();
                    holder.title = (TextView) v.findViewById(R.id.text);
                    holder.rl_delete = (RelativeLayout) v.findViewById(R.id.rl_delete);
                    holder.line1 = v.findViewById(R.id.line1);
                    v.setTag(holder);
                } else {
                    holder = (ItemViewHolder) v.getTag();
                }
                holder.title.setTypeface(helevita_italic);
                holder.title.setText(searchResult.title);
                // The listener is rebound on every getView, so a recycled row removes the position
                // it currently shows.
                holder.rl_delete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View deleteView) {
                        results.remove(position);
                        tv_chasse_inviter_value.setText(mActivity.getString(R.string.agenda_invite_person_value, "" + results.size()));
                        notifyDataSetChanged();
                    }
                });
            }

            return v;
        }

        class ItemViewHolder {
            TextView title;
            View line1;
            RelativeLayout rl_delete;
        }

    }

    /**
     * A camera result takes its path from pendingCameraPath. The image is decoded at up to 600 by
     * 600, rotated to match its EXIF orientation, and written back over the file as JPEG at
     * quality 100, so the uploaded file is upright. A gallery result resolves the path from the
     * Uri and only builds the preview, without rotating. Both show a circular 500 by 500 preview
     * with a 10 px white border.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                photo = true;
                sdcardfile = pendingCameraPath;
                // After the fragment has been recreated, imageFile is null, so it is rebuilt from
                // the restored path.
                if (imageFile == null && sdcardfile != null) {
                    imageFile = new File(sdcardfile);
                }
                Matrix matrix = new Matrix();
                ExifInterface exif = new ExifInterface(sdcardfile);
                // An orientation tag that is missing or not handled below leaves the matrix
                // unrotated.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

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
                myBitMap = CommonMethods.decodeSampledBitmapFromFile(sdcardfile, 600, 600);
                myBitMap = Bitmap.createBitmap(myBitMap, 0, 0, myBitMap.getWidth(), myBitMap.getHeight(), matrix, false);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                myBitMap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                // The original capture is deleted and the same path is rewritten with the rotated
                // bytes.
                imageFile.delete();
                imageFile = new File(sdcardfile);
                byte[] bitmapdata = bytes.toByteArray();
                FileOutputStream fos = new FileOutputStream(imageFile);
                fos.write(bitmapdata);
                fos.close();
                if (myBitMap != null) {
                    myBitMap = CommonMethods.getResizedBitmap(myBitMap, 500, 500);
                    myBitMap = CommonMethods.getCircularBitmap(myBitMap);
                    myBitMap = CommonMethods.addBorderToCircularBitmap(myBitMap, 10, Color.WHITE);
                    image.setImageBitmap(myBitMap);
                }

            } catch (Exception ex) {
                Logger.e(TAG, "", ex);
            }
        } else if (requestCode == GALLERY_PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                photo = true;
                Uri selectedImageUri = data.getData();
                // The Uri is turned into a file path because sdcardfile must be a path; if it does
                // not resolve to a real file, no preview is shown.
                sdcardfile = CommonMethods.getPath(selectedImageUri, mActivity);
                Logger.d("uri", "" + sdcardfile);
                myFile = new File(sdcardfile);
                if (myFile != null && myFile.isFile()) {
                    myBitMap = BitmapFactory.decodeFile(myFile.getPath());
                    if (myBitMap != null) {
                        myBitMap = CommonMethods.getResizedBitmap(myBitMap, 500, 500);
                        myBitMap = CommonMethods.getCircularBitmap(myBitMap);
                        myBitMap = CommonMethods.addBorderToCircularBitmap(myBitMap, 10, Color.WHITE);
                        image.setImageBitmap(myBitMap);
                    }
                }

            } catch (Exception ex) {
                Logger.e(TAG, "", ex);
            }
        }
    }

    /**
     * "All" when every right is 1, "admin" when every right is 0, empty when every right is -1,
     * and "mix" otherwise. Example: discuster 1 with the other three at 0 gives "mix".
     */
    public void displayRightValue() {
        if (discuster == 1 && discus_consulter == 1 && publier == 1 && pub_consulter == 1) {
            tv_right_value.setText(mActivity.getString(R.string.agenda_righ_value_all));
        } else if (discuster == 0 && discus_consulter == 0 && publier == 0 && pub_consulter == 0) {
            tv_right_value.setText(mActivity.getString(R.string.agenda_righ_value_admin));
        } else if (discuster == -1 && discus_consulter == -1 && publier == -1 && pub_consulter == -1) {
            tv_right_value.setText("");
        } else {
            tv_right_value.setText(mActivity.getString(R.string.agenda_righ_value_mix));
        }
    }

    /**
     * Turns access 0, 1 and 2 into the private, semi-private and public labels; anything else
     * gives an empty label.
     */
    public void displayAccessValue() {
        if (access == 0) {
            tv_chasse_access_value.setText(mActivity.getString(R.string.private_));
        } else if (access == 1) {
            tv_chasse_access_value.setText(mActivity.getString(R.string.semi_private));
        } else if (access == 2) {
            tv_chasse_access_value.setText(mActivity.getString(R.string.public_str));
        } else {
            tv_chasse_access_value.setText("");
        }
    }

    /**
     * Formats the date as "dd MMMM yyyy". It only changes year, month and day on a fresh Calendar,
     * so the current time of day is kept in the millisecond value.
     */
    private String getDateString(int year, int month, int day){
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        return DateUtils.longToStringDateTime("dd MMMM yyyy", c.getTimeInMillis());
    }

    /**
     * Opens a 24-hour time picker seeded with the stored start or end time. On confirmation it
     * stores the time and rebuilds the "dd-MM-yyyy HH:mm" string, then keeps start no later than
     * end by copying the edited moment onto the other side. Back and outside taps cannot dismiss
     * it.
     */
    public void callTimeDialog(int year, int monthOfYear, int dayOfMonth, boolean startDate) {
        int hour, min;
        if (startDate) {
            hour = mSHour;
            min = mSMinute;
        } else {
            hour = mEHour;
            min = mEMinute;
        }

        TimePickerDialog timeDialog = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {

            @SuppressLint("NewApi")
            @Override
            public void onTimeSet(TimePicker view, int hourOfDayChange, int minuteChange) {

                if (!view.isShown()) {
                    return;
                }
                if (startDate) {
                    mSHour = hourOfDayChange;
                    mSMinute = minuteChange;
                } else {
                    mEHour = hourOfDayChange;
                    mEMinute = minuteChange;
                }

                int monthNo = monthOfYear + 1;
                String sMonthNo = "" + monthNo;
                String sDayOfMonth = "" + dayOfMonth;
                String sHour = "" + hourOfDayChange;
                String sMin = "" + minuteChange;

                if (monthNo < 10) {
                    sMonthNo = "0" + monthNo;
                }
                if (dayOfMonth < 10) {
                    sDayOfMonth = "0" + dayOfMonth;
                }
                if (hourOfDayChange < 10) {
                    sHour = "0" + hourOfDayChange;
                }
                if (minuteChange < 10) {
                    sMin = "0" + minuteChange;
                }

                String dateString = sDayOfMonth + "-" + sMonthNo + "-" + year + " " + sHour + ":" + sMin;
                String s = getDateString(year, monthOfYear, dayOfMonth);

                // The edited moment in local milliseconds, compared with the other side below.
                long editTimeInMillis = DateUtils.getLocalTimeMillis(dayOfMonth, monthOfYear, year, hourOfDayChange, minuteChange, false);

                if (startDate) {
                    meet_time_tv.setText(sHour + ":" + sMin);
                    mStartDate = dateString;

                    long endTimeInMillis;
                    // In edit mode, before the end fields have been filled, the comparison uses
                    // the stored end.
                    if(mEYear <= 0 && isUpdateChasse){
                        endTimeInMillis = mEndDateTime;

                    }else{
                        endTimeInMillis = DateUtils.getLocalTimeMillis(mEDay, mEMonth, mEYear, mEHour, mEMinute, false);
                    }

                    // Push the end forward when the start moves past it
                    if(editTimeInMillis > endTimeInMillis){
                        // Example: the end is 19:00 and the start is set to 20:00 on the same day,
                        // so the end becomes 20:00 that day as well.
                        mEYear = mSYear;
                        mEMonth = mSMonth;
                        mEDay = mSDay;
                        mEHour = mSHour;
                        mEMinute = mSMinute;
                        fin_date_tv.setText(s);
                        fin_time_tv.setText(sHour + ":" + sMin);
                        mEnddate = dateString;
                    }

                    String timeLabel = sHour + ":" + sMin;
                    tv_chasse_date_value.setText(sDayOfMonth + "/" + sMonthNo + "/" + year + " à " + timeLabel);

                    if (TextUtils.isEmpty(chasse_name_tv.getText().toString())) {
                        chasseName = mActivity.getString(R.string.chasse_hint, sDayOfMonth + "-" + sMonthNo + "-" + year + " " + timeLabel);
                        chasse_name_tv.setHint(chasseName);
                    }
                } else {
                    fin_time_tv.setText(sHour + ":" + sMin);
                    mEnddate = dateString;

                    long startTimeInMillis;
                    // In edit mode, before the start fields have been filled, the comparison uses
                    // the stored start.
                    if(mSYear <= 0 && isUpdateChasse){
                        startTimeInMillis = mDateTime;

                    }else {
                        startTimeInMillis = DateUtils.getLocalTimeMillis(mSDay, mSMonth, mSYear, mSHour, mSMinute, false);
                    }

                    // Pull the start back when the end moves before it
                    if(editTimeInMillis < startTimeInMillis){
                        mSYear = mEYear;
                        mSMonth = mEMonth;
                        mSDay = mEDay;
                        mSHour = mEHour;
                        mSMinute = mEMinute;
                        meet_date_tv.setText(s);
                        meet_time_tv.setText(sHour + ":" + sMin);
                        mStartDate = dateString;
                    }
                }
            }
        }, hour, min, true);

        timeDialog.setCanceledOnTouchOutside(false);
        timeDialog.setCancelable(false);
        timeDialog.show();
    }

    /**
     * Requests place autocomplete predictions for the typed text, limited to cities in France, in
     * French, with the chosen key appended. The result, even an empty one, always goes to
     * ParserTask, so saved favourites still appear when there is no response.
     */
    private class PlacesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... place) {
            // Empty input gives an empty response and no request is made.
            if (TextUtils.isEmpty(place[0])) {
                return "";
            }

            String data = "";


            String input = "";

            try {
                // If encoding fails, input stays empty, so the query goes out without an input
                // parameter.
                input = "input=" + URLEncoder.encode(place[0], "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            String types = "types=(cities)";

            String cpn = "components=country:fr";

            String language = "language=fr";

            String sensor = "sensor=false";

            String parameters = input + "&" + types + "&" + cpn + "&" + language + "&" + sensor + "&" + key;

            String output = "json";

            String url = "https://maps.googleapis.com/maps/api/place/autocomplete/" + output + "?" + parameters;
            try {
                data = BaseWebService.getInstance().getOtherServer(url).content;
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(!isAdded()){
                return;
            }

            ParserTask parserTask = new ParserTask();

            parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);

        }
    }

    /**
     * Builds the dropdown rows. Favourites from AddressDB that match the field's current text (or
     * all favourites when it is empty) come first, followed by the predictions PlaceJSONParser
     * extracts. Favourite rows carry their database id under "_id" and an empty "reference".
     */
    private class ParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {

        JSONObject jObject;

        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {
            final String str_searched_for = et_search_address.getText().toString().trim();

            List<HashMap<String, String>> list1 = new ArrayList<HashMap<String, String>>();

            ArrayList<AddressFavorite> list_ = null;


            if (!TextUtils.isEmpty(str_searched_for)) {
                list_ = db.get(str_searched_for);
            } else {
                list_ = db.get();
            }

            if (list_ != null && list_.size() > 0) {
                list1 = new ArrayList<HashMap<String, String>>();
                for (AddressFavorite address : list_) {
                    HashMap<String, String> hm = new HashMap<String, String>();
                    hm.put("description", address.title);
                    hm.put("_id", address.id + "");
                    hm.put("reference", "");
                    list1.add(hm);
                }
            }

            // With no response, only the favourites are returned.
            if (TextUtils.isEmpty(jsonData[0])) {
                return list1;
            }

            PlaceJSONParser placeJsonParser = new PlaceJSONParser();

            try {
                jObject = new JSONObject(jsonData[0]);

                List<HashMap<String, String>> list = placeJsonParser.parse(jObject);
                if (list != null && list.size() > 0) {
                    list1.addAll(list);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return list1;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {
            if(!isAdded()){
                return;
            }
            String[] from = new String[]{"description"};
            int[] to = new int[]{R.id.text};
            if (result != null) {
                // Rows whose text matches a saved favourite title show the star and have the
                // favourite's address appended in parentheses.
                final SimpleAdapter adapter = new SimpleAdapter(getContext(), result, R.layout.agenda_address_item, from, to) {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);

                        TextView name = (TextView) view.findViewById(R.id.text);
                        ImageView favorite = (ImageView) view.findViewById(R.id.favorite);


                        favorite.setVisibility(View.GONE);
                        name.setTypeface(helevita_italic);
                        String address = name.getText().toString();
                        AddressFavorite ad = db.getByTitle(address);
                        if (ad != null) {
                            favorite.setVisibility(View.VISIBLE);
                            String title = ad.title;
                            if (!TextUtils.isEmpty(ad.address)) {
                                title += " (" + ad.address + ")";
                            }

                            name.setText(title);
                        }

                        return view;
                    }

                };
                et_search_address.setAdapter(adapter);
                et_search_address.showDropDown();
            }

        }
    }
    /**
     * Turns the search response into dropdown rows. A "users" array keeps each user's state, and
     * users with state "2" are moved ahead of the rest. A "friends" array, read from the cached
     * friend list, marks every entry as state "2". Empty or invalid JSON throws, is logged, and
     * gives an empty list.
     */
    private class ParserUserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {

        JSONObject jObject;
        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {

            List<HashMap<String, String>> friendlist = new ArrayList<HashMap<String, String>>();
            try {

                jObject = new JSONObject(jsonData[0]);
                if (jObject != null) {

                    if (jObject.has("users")) {
                        JSONArray match_data = new JSONArray(jObject.getString("users"));

                        List<HashMap<String, String>> userInvited = new ArrayList<HashMap<String, String>>();
                        for (int j = 0; j < match_data.length(); j++) {
                            JSONObject userObject = (JSONObject) match_data.get(j);
                            String idUser = userObject.getString("id");
                            String fullName = userObject.getString("fullname");
                            String state = userObject.getString("state");


                            HashMap<String, String> hm = new HashMap<String, String>();
                            hm.put("_id", idUser);
                            hm.put("description", fullName);
                            hm.put("state", state);
                            if (state.equalsIgnoreCase("2")) {
                                userInvited.add(hm);
                            } else {
                                friendlist.add(hm);
                            }
                        }
                        // Friends (state "2") are listed first
                        if (userInvited.size() > 0) {
                            friendlist.addAll(0, userInvited);
                        }
                    } else if (jObject.has("friends")) {
                        JSONArray match_data = new JSONArray(jObject.getString("friends"));
                        for (int j = 0; j < match_data.length(); j++) {
                            JSONObject userObject = (JSONObject) match_data.get(j);
                            String idUser = userObject.getString("id");
                            String fullName = userObject.getString("fullname");

                            HashMap<String, String> hm = new HashMap<String, String>();
                            hm.put("_id", idUser);
                            hm.put("description", fullName);
                            hm.put("state", "2");
                            friendlist.add(hm);
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("Exception", e.toString());
            }
            return friendlist;
        }

        @Override
        protected void onPostExecute(final List<HashMap<String, String>> friendlist) {
            if(!isAdded()){
                return;
            }

            // The search icon comes back and the spinner is hidden before the rows are shown.
            showProgressDialog(false);
            search_icon.setVisibility(View.VISIBLE);
            progressBarSearchUser.setVisibility(View.GONE);

            String[] from = new String[]{"description"};
            int[] to = new int[]{R.id.text};
            if (friendlist != null) {
                final SimpleAdapter adapter = new SimpleAdapter(getContext(), friendlist, R.layout.agenda_user_item, from, to) {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);

                        TextView name = (TextView) view.findViewById(R.id.text);
                        name.setTextColor(ContextCompat.getColor(mActivity, R.color.agenda_bg_top));

                        ImageView favorite = (ImageView) view.findViewById(R.id.favorite);
                        favorite.setVisibility(View.GONE);
                        name.setTypeface(helevita_italic);
                        String state = friendlist.get(position).get("state");
                        // The star is shown only on rows whose state is "2".
                        if(state.equalsIgnoreCase("2")) {

                            favorite.setVisibility(View.VISIBLE);
                        }
                        return view;
                    }
                };
                et_search.setAdapter(adapter);
                et_search.showDropDown();
            }
        }
    }

    /**
     * Runs after a successful creation and decides where to go next. A 200 answer with a "live"
     * array caches it under "hunt_live_dashboard" (an empty string when the array is empty) and
     * looks for the new hunt's id in it. Any other status, or an exception, falls back to the
     * 48-hour rule on mStartDate. Offline, or with a 200 answer lacking "live", the result is
     * false.
     */
    class GetLiveHunts extends AsyncTask<Void, Void, Boolean> {

        WebResponse response = null;
        MesLounges currentHunt = null;
        MesLounges liveHunt = null;

        GetLiveHunts(MesLounges hunt) {
            this.currentHunt = hunt;
            response = new WebResponse();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true, true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isFound = false;
            try {
                if (ConnectivityUtils.isConnected(mActivity)) {
                    response = BaseWebService.getInstance().get("v2/hunt/live");
                    if (response.code == 200) {
                        JSONObject jsonObject = new JSONObject(response.content);
                        if (jsonObject.has("live")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("live");
                            if (jsonArray != null) {
                                int liveCount = jsonArray.length();
                                if (liveCount <= 0) {
                                    writeJsonfile("hunt_live_dashboard", "");
                                    return false;
                                } else {
                                    writeJsonfile("hunt_live_dashboard", response.content);

                                    for (int i = 0; i < liveCount; i++) {
                                        JSONObject liveObject = jsonArray.getJSONObject(i);
                                        MesLounges aLounge = DataParseUtils.parseHuntAgenda(liveObject);
                                        if (aLounge.getLoungeId() == currentHunt.getLoungeId()) {
                                            isFound = true;
                                            liveHunt = aLounge;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        isFound = false;

                        // Treat the hunt as live when it starts within 48 hours
                        long endDateTimeLong = DateUtils.dateTimeStringToLong("dd-MM-yyyy HH:mm", mStartDate);
                        Calendar currentCalendar = Calendar.getInstance();
                        long timeInMillis = currentCalendar.getTimeInMillis();
                        long distance = endDateTimeLong - timeInMillis;
                        // Whole hours, with integer division truncating toward zero. Example: 49.5
                        // hours ahead gives 49, which is above 48, so false; 48.9 hours gives 48,
                        // so true; a start already past gives a negative number, so true.
                        long hour = distance / (1000 * 60 * 60);
                        if(hour > 48)
                            isFound = false;
                        else
                            isFound = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                isFound = false;

                long endDateTimeLong = DateUtils.dateTimeStringToLong("dd-MM-yyyy HH:mm", mStartDate);
                Calendar currentCalendar = Calendar.getInstance();
                long timeInMillis = currentCalendar.getTimeInMillis();
                long distance = endDateTimeLong - timeInMillis;
                long hour = distance / (1000 * 60 * 60);
                if(hour > 48)
                    isFound = false;
                else
                    isFound = true;
            }


            return isFound;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showProgressDialog(false);

            // A live hunt opens HMapFragment for the created hunt in content_frame, added to the
            // back stack, after marking the current screen as the live map; otherwise the
            // upcoming-event dialog is shown.
            if (result == true) {
                ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(NPConstants.FROM_MAP_LIVE);
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                ft.addToBackStack("HMapFragment");
                ft.replace(R.id.content_frame,
                        HMapFragment.getInstance(currentHunt, currentHunt.getLoungeId()), "HMapFragment")
                        .commit();
            } else {
                new ComingAgendaAlertDialog(mActivity).show();
            }
        }
    }
}
