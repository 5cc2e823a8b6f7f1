/*
 * Gives every screen of the main content frame a shared toolkit. onAttach stores the host
 * MainActivity and the typefaces, which the font, message, progress and navigation helpers then
 * rely on, so none of them work before attach. The bar builders look up views in a layout the
 * subclass passes in and wire each tab through onTabClick to a hook method that is empty here, so
 * a subclass reacts to a tab only by overriding that hook. The hunt or group comes from the
 * arguments through parseArguments; when only its id is there, it is fetched in the background and
 * its json is handed back for parseObject. A publication can be written to a wall cache file, to
 * the map database or to the pending sync queue, and the menu helpers open other screens by
 * replacing the content frame and pushing that change onto the back stack.
 */
package fr.elnobex.naturapass.fragments;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.GPSUtility;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.GetObjectInfoInBackground;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.fragments.amis.AmisInvitePrepareEmailFragment;
import fr.elnobex.naturapass.fragments.discussion.AmisChatFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMurFragment;
import fr.elnobex.naturapass.fragments.carte.MapFragment;
import fr.elnobex.naturapass.fragments.pubication.PublicationFragment;
import fr.elnobex.naturapass.fragments.pubication.PublierHelper;
import fr.elnobex.naturapass.fragments.groups.GroupMurFragment;
import fr.elnobex.naturapass.fragments.groups.MesGroupFragment;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.SelectReportTypeFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.elnobex.naturapass.syncadapter.SyncUtils;
import fr.elnobex.naturapass.syncadapter.provider.PendingPublication;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the screens shown in MainActivity's content frame: the activity, fonts, image loader,
 * progress and messages, the hunt or group the screen shows, the header and bottom bars and the
 * hooks their tabs call (empty here, overridden by the screens that have them).
 */
public class BaseFragment extends Fragment {

    /**
     * This is the attach context cast to MainActivity, so only that activity can host these
     * screens. It is null until onAttach, which showToast checks for.
     */
    protected MainActivity mActivity;
    protected ImageLoader imageLoader;
    /**
     * Made on first use by showProgressDialog and reused for every later show and hide.
     */
    protected ProgressDialog mProgressDialog;

    /**
     * These are loaded again from the assets each time a screen attaches, and they are null before
     * that.
     */
    protected Typeface helevita_regular, helevita_bold, helevita_italic, helevita_bolditalic;
    protected Typeface lato_regular, lato_bold, lato_italic;

    // The hunt (lounge) or group the screen shows: from the arguments or fetched by parseArguments
    protected MesLounges loungeObject;
    /**
     * A value of zero or less means there is no hunt. parseArguments fetches the hunt only for a
     * positive id, and it keeps the current value when the argument is absent.
     */
    protected int loungeID;
    protected MesGroupItem groupObject;
    protected int groupID;
    /**
     * These are static, so one value is shared by every screen instance in the process, not kept
     * per screen.
     */
    protected static int TotalMyGroup, TotalMyChasse;
    protected boolean isFilterOn = false;

    // Bottom bar: wall, live and map
    protected RelativeLayout btn_carte, btn_discussion, btn_my_location;
    protected RelativeLayout btnBack;

    // Hunts header bar (mine, search, history, invitations, settings)
    protected ImageView ic_my_chasse, ic_search_chasse, ic_history_chasse, ic_chasse_invite, ic_chasse_setting;
    protected TextView tv_my_chasse, tv_search_chasse, tv_history_chasse, tv_invite_chasse;
    /**
     * Stays null when the header layout has no count view; showRequestCount then only saves the
     * count.
     */
    private TextView chasseRequestCount;

    // Bar inside one hunt (wall, map, chat, members or info for a non-admin, settings)
    protected ImageView ic_chasse_mur, ic_chasse_map, ic_chasse_chat, ic_chasse_member, ic_chasse_info;
    protected TextView tv_chasse_mur, tv_chasse_map, tv_chasse_chat, tv_chasse_member, tv_chasse_info, tv_chasse_setting;

    // Groups header bar (mine, search, invitations, settings)
    protected ImageView ic_my_group, ic_search_group, ic_invite_group, ic_group_setting;
    private TextView tv_my_group, tv_search_group, tv_invite_group, groupRequestCount;

    // Bar inside one group: wall 1, map 2, chat 3, agenda 4, settings 5
    private View[] insideGroupTabs;

    // Wall menu bar: wall 1, filter 2, settings 3
    private View[] menuBarTabs;

    /**
     * finish gets true when the publication being left was an edit (showAlertPublication). It
     * always gets true after the edit-finished message (showAlertEditPublication).
     */
    public interface AlertListener {
        void finish(boolean result);
    }

    /**
     * Lets the hunt fetch (GetObjectInfoInBackground) and the group fetch below report to the same
     * listener type, through onCompleted or onFailed.
     */
    public interface GetObjectListener extends GetObjectInfoInBackground.GetObjectListener {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is any other activity.
        mActivity = (MainActivity) context;
        imageLoader = ImageLoader.getInstance();
        helevita_regular = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue-Roman.otf");
        helevita_bold = Typeface.createFromAsset(context.getAssets(), "helveticaneue-bold-webfont.ttf");
        helevita_italic = Typeface.createFromAsset(context.getAssets(), "HelveticaNeueIt.ttf");
        // Bold italic is made by styling the bold face, not read from a file. Lato bold and italic
        // are derived from the regular face the same way.
        helevita_bolditalic = Typeface.create(helevita_bold, Typeface.ITALIC);
        lato_regular = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");
        lato_bold = Typeface.create(lato_regular, Typeface.BOLD);
        lato_italic = Typeface.create(lato_regular, Typeface.ITALIC);
    }

    /**
     * True only when the permission is granted right now; nothing is requested here.
     */
    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /* Progress, messages */

    public void showProgressDialog(boolean show) {
        // The shorter form makes the dialog non-cancelable, but only when this call is the one
        // that creates it.
        showProgressDialog(show, false);
    }

    /**
     * One dialog is made and reused; cancelable counts only when it is first made.
     */
    public void showProgressDialog(boolean show, boolean cancelable) {
        // Any exception from showing or hiding is logged and swallowed, so the caller never fails
        // because of the progress dialog.
        try {
            if (show) {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(mActivity, R.style.DialogTransparent);
                    mProgressDialog.setCancelable(cancelable);
                }
                mProgressDialog.show();
                // The layout is set after show() and on every show, so it replaces the content the
                // dialog sets up when shown.
                mProgressDialog.setContentView(R.layout.progress_bar_layout);
            } else if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    /**
     * Empty messages are dropped; background tasks may call this.
     */
    public void showToast(final String message) {
        // Also returns before onAttach, when there is no activity to show the toast in.
        if (TextUtils.isEmpty(message) || mActivity == null)
            return;
        // runOnUiThread runs at once on the main thread and posts the toast from any other thread,
        // so background callbacks may use this.
        mActivity.runOnUiThread(() -> Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show());
    }

    public void showToast(int message) {
        // getString needs the fragment attached, unlike the string form which only checks
        // mActivity.
        showToast(getString(message));
    }

    public void showToastNoNetwork() {
        showToast(R.string.no_internet);
    }

    /**
     * A message with one OK button; goBack leaves the screen once it is pressed.
     */
    public void showAlert(int message, boolean goBack) {
        CommonMethods.showAlertMessage(mActivity, R.string.app_name, message, goBack);
    }

    /**
     * Asks before leaving the creation or edit of a group (FROM_GROUP) or a hunt (FROM_CHASSE); yes
     * goes back to the dashboard when the flow started there, to the edit screen when editing, else
     * to the list.
     */
    public void showAlertChasseGroup(final int type, final boolean fromEdit, final boolean fromDB) {
        CommonMethods.showConfirmMessageYesNo(mActivity, getString(R.string.app_name),
                getString(type == NPConstants.FROM_GROUP ? R.string.cancel_group_alert : R.string.cancel_chasse_alert), (dialog, which) -> {
                    ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
                    String screen;
                    // For example, cancelling a group edit targets EditGroupListFragment, and
                    // cancelling a new hunt targets MesChasseFragment.
                    if (fromEdit)
                        screen = type == NPConstants.FROM_GROUP ? "EditGroupListFragment" : "EditChasseMainFragment";
                    else
                        screen = type == NPConstants.FROM_GROUP ? "MesGroupFragment" : "MesChasseFragment";
                    // Short-circuit: when fromDB is true the named screen is never looked up and
                    // the dashboard is shown. Otherwise the dashboard is only the fallback when
                    // returnFragmentByName returns false.
                    if (fromDB || !mActivity.returnFragmentByName(screen))
                        mActivity.returnToDashboard();
                });
    }

    /* Navigation */

    /**
     * Leaves the screen: the soft keyboard is hidden and the back stack popped.
     */
    public void onBackPress() {
        // The keyboard is hidden first, while the focused field of this screen still exists.
        hideKeyboard();
        // The pop is queued and not applied at once, so code after this call still runs on the
        // current screen.
        mActivity.getSupportFragmentManager().popBackStack();
    }

    protected void returnToLevel(int level) {
        mActivity.returnToLevel(level);
    }

    /**
     * Position on the back stack of the entry of that name, or the stack size when there is none.
     */
    protected int getIndex(String name) {
        // For a back stack A, B, C: getIndex("B") gives 1 and getIndex("X") gives 3. Entries added
        // with a null name never match, and name itself must not be null.
        FragmentManager fm = mActivity.getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            if (name.equals(fm.getBackStackEntryAt(i).getName()))
                return i;
        }
        return fm.getBackStackEntryCount();
    }

    public void setToolbarColorTitle(int color, int title) {
        mActivity.setToolbarColorTitle(color, title);
    }

    /**
     * Bottom bar: each button opens the screen of the side menu entry.
     */
    protected void showMur() {
        mActivity.selectMenuEntry(MainActivity.MENU_MUR);
    }

    protected void showMap() {
        mActivity.selectMenuEntry(MainActivity.MENU_CARTE);
    }

    protected void showLive() {
        mActivity.selectMenuEntry(MainActivity.MENU_LIVE);
    }

    /* Views and fonts */

    /**
     * Touching outside an edit field hides the keyboard; with overrideFonts the texts take the
     * regular font.
     */
    public void setupViews(View view, boolean overrideFonts) {
        // Without overrideFonts the typeface is null, so only the keyboard behaviour is installed
        // and fonts stay as they are.
        setupViews(view, overrideFonts ? helevita_regular : null);
    }

    public void setupViews(View view, Typeface typeface) {
        // Edit fields are skipped so that touching one does not hide the keyboard it is about to
        // open. This replaces any touch listener the view already had.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> {
                hideKeyboard();
                // Returning false leaves the touch unconsumed, so clicks and scrolling still work
                // after the keyboard is hidden.
                return false;
            });
        }
        // A ViewGroup gets the listener itself and then passes the call to every child, so the
        // whole tree below the view is covered.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                setupViews(group.getChildAt(i), typeface);
        } else if (view instanceof TextView && typeface != null) {
            ((TextView) view).setTypeface(typeface);
        }
    }

    public void overrideFonts(View view) {
        overrideFonts(view, helevita_regular);
    }

    public void overrideBoldFonts(View view) {
        overrideFonts(view, helevita_bold);
    }

    public void overrideFonts(View view, Typeface typeface) {
        // Same walk as setupViews but without touch listeners. Every TextView below the view takes
        // the font, whatever font it had.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                overrideFonts(group.getChildAt(i), typeface);
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }
    }

    protected void hideKeyboard() {
        // With nothing focused there is no window token to hide the keyboard from, so nothing
        // happens.
        View focused = mActivity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * Keeps touches on this screen from reaching the screen added below it.
     */
    protected void handleUnexpectedClick(View view) {
        // A clickable root consumes the taps it receives, so they do not fall through to a screen
        // still laid out underneath.
        view.setClickable(true);
    }

    /**
     * needRounddown false: a time of day with its weekday (lundi 15h40); true: a duration in
     * hours and minutes (27h05), or minutes alone under an hour (12 mn).
     */
    public String getStringTime(long miliSecond, boolean needRounddown) {
        // Time of day: DAY_OF_WEEK runs 1 (Sunday) to 7, so day_of_week needs seven entries
        // starting with Sunday. Monday 15:40 gives index 1 and "lundi 15h40"; only the minutes are
        // zero-padded, so 9:05 gives "9h05".
        if (!needRounddown) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(miliSecond);
            int minutes = cal.get(Calendar.MINUTE);
            String[] daysInWeek = getResources().getStringArray(R.array.day_of_week);
            return daysInWeek[cal.get(Calendar.DAY_OF_WEEK) - 1] + " " + cal.get(Calendar.HOUR_OF_DAY) + "h" + (minutes < 10 ? "0" : "") + minutes;
        }
        // Duration: 97,500,000 ms is 27 whole hours with 300,000 ms left, which is 5 minutes,
        // giving "27h05". 720,000 ms has 0 hours, giving "12 mn". The minutes are rounded to the
        // nearest one, so 90 s counts as 2.
        long hours = miliSecond / (1000 * 60 * 60);
        long minutes = Math.round((miliSecond % (1000 * 60 * 60)) / (double) (1000 * 60));
        if (hours == 0)
            return minutes + " mn";
        return hours + "h" + (minutes < 10 ? "0" : "") + minutes;
    }

    /**
     * Name for an uploaded photo, from the current time.
     */
    public String getFileName() {
        // Two names made within the same second are equal.
        return getFileNameNoExtension() + ".jpg";
    }

    public String getFileNameNoExtension() {
        // Uses the default locale and time zone of the device.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /**
     * Frees the images held in memory; afterOutOfMemory also asks for a collection.
     */
    protected void freeMemory(boolean afterOutOfMemory) {
        // Only the in-memory images are dropped; the loader's disk cache is not touched.
        imageLoader.clearMemoryCache();
        if (afterOutOfMemory)
            System.gc();
    }

    /* Json files (common/Utils) */

    protected String loadJsonFile(String filePath) {
        return Utils.loadJsonFile(mActivity, filePath);
    }

    protected void writeJsonfile(String filePath, String jsonStr) {
        Utils.writeJsonfile(mActivity, filePath, jsonStr);
    }

    protected String loadCommonJsonFile(String filePath) {
        return Utils.loadCommonJsonFile(mActivity, filePath);
    }

    protected void writeCommonJsonfile(String filePath, String jsonStr) {
        Utils.writeCommonJsonfile(mActivity, filePath, jsonStr);
    }

    /**
     * Drops one publication from a wall cache file ({"publications": [...]}).
     */
    protected void removePubFromCommonJsonCacheFile(String filePath, String postId) {
        // Any failure, such as unreadable content or no "publications" array, is logged and leaves
        // the file as it was.
        try {
            JSONObject cache = new JSONObject(loadCommonJsonFile(filePath));
            JSONArray publications = cache.getJSONArray("publications");
            for (int i = 0; i < publications.length(); i++) {
                // optString turns a numeric id into text, so an id of 42 matches "42". Only the
                // first match is removed.
                if (publications.getJSONObject(i).optString("id").equals(postId)) {
                    publications.remove(i);
                    break;
                }
            }
            // The file is written back even when no entry matched, and is then unchanged.
            writeCommonJsonfile(filePath, cache.toString());
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    /**
     * Keeps a new publication among those the maps show.
     */
    protected void addPublicationToDB(Publications pub) {
        // A single bad field, such as a non-numeric id or an empty latitude, aborts the whole add.
        // The error is logged and nothing is stored.
        try {
            CarteLocal carte = new CarteLocal();
            carte.postId = Integer.parseInt(pub.getPostId());
            carte.ownerId = Integer.parseInt(pub.getOwnerId());
            carte.type = pub.getMediaType();
            carte.lat = Double.parseDouble(pub.getLati());
            carte.lon = Double.parseDouble(pub.getLongi());
            carte.legend = pub.getLegend();
            carte.picto = pub.getMarkerPicto();
            // An empty share value counts as 0.
            carte.sharing = TextUtils.isEmpty(pub.getShare()) ? 0 : Integer.parseInt(pub.getShare());
            carte.groups = idList(pub.getGroupes(), true);
            carte.hunts = idList(pub.getHunts(), false);
            carte.updateTime = pub.getUpdatedTime();
            carte.ownerName = pub.getOwnerFirstName() + " " + pub.getOwnerLastName();
            carte.text = pub.getContent();
            // The parsed milliseconds are divided by 1000, so the creation time is stored in
            // seconds.
            carte.createdTime = DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", pub.getCreated()) / 1000;
            PublicationDB.getInstance().add(carte);
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    // "[3,7]": the ids of the groups or hunts, as parsePublicationOnMap reads them back
    private String idList(java.util.List<?> items, boolean groups) {
        // Returns null, not "[]", when there are no items.
        if (items == null || items.isEmpty())
            return null;
        StringBuilder ids = new StringBuilder();
        for (Object item : items) {
            // The first item opens the bracket and each later one is preceded by a comma, so
            // groups 3 and 7 give "[3,7]".
            ids.append(ids.length() == 0 ? "[" : ",");
            // The flag picks the cast, so a list of the other type throws ClassCastException,
            // which addPublicationToDB's catch handles.
            ids.append(groups ? ((MesGroupItem) item).getGroupID() : ((MesLounges) item).getLoungeId());
        }
        return ids.append("]").toString();
    }

    /**
     * Queues a publication: its row joins the pending publications of the signed-in account and
     * the sync adapter is asked to send it.
     */
    public void savePendingPost(PendingPublication publication) {
        try {
            // Each key names a column of the pending publication row.
            ContentValues values = new ContentValues();
            values.put("entry_id", publication.getId());
            values.put("address", publication.getAddress());
            values.put("content", publication.getContent());
            // The observation is taken from the saved obser_value preference, not from the
            // publication; showAlertPublication removes that preference when a publication is
            // dropped.
            values.put("observation", PreferenceUtils.getString("obser_value", "", mActivity));
            values.put("fileName", publication.getFileName());
            values.put("lat", publication.getLat());
            values.put("legend", publication.getLegend());
            values.put("lng", publication.getLon());
            values.put("altitude", publication.getAltitude());
            values.put("publicationGroup", publication.getPublicationGroup());
            values.put("chasses", publication.getPublicationChasse());
            values.put("shareUser", publication.getShareUsers());
            values.put("share", publication.getShare());
            values.put("tags", publication.getTags());
            values.put("urlString", publication.getUrlString());
            values.put("withouts", publication.getWithouts());
            values.put("mediaType", publication.getType());
            values.put("retryCount", publication.getRetryCount());
            // The signed-in email marks whose queue the row belongs to. The same account is passed
            // to the sync request below.
            values.put("accountName", PreferenceManager.getEmail(mActivity));
            values.put("createdTime", publication.getCreatedTime());
            values.put("color", publication.getColor());
            // The row is inserted before the sync is requested, so the sync finds it. If the
            // insert throws, no sync is asked for.
            mActivity.getContentResolver().insert(PublishcationEntry.Entry.CONTENT_URI, values);
            SyncUtils.TriggerRefresh(PreferenceManager.getEmail(mActivity));
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    /* The hunt (type 0) or group (type 1) of the screen */

    /**
     * Takes the hunt or group from the arguments ("chasseObject"/"chasseID",
     * "groupObject"/"groupID"). With only an id it is fetched and its json handed to onCompleted
     * (for parseObject); else onCompleted gets null.
     */
    protected void parseArguments(int type, GetObjectListener listener) {
        // The fragment must have arguments, since a missing bundle throws here.
        Bundle args = getArguments();
        if (type == 0) {
            loungeObject = args.getParcelable("chasseObject");
            // When the key is absent, getInt returns the current field value, so an id set earlier
            // is kept.
            loungeID = args.getInt("chasseID", loungeID);
            // Example: with "chasseID" 12 and no object, the hunt is fetched and this method
            // returns without calling onCompleted itself. With the object present,
            // onCompleted(null) is called at once on this thread.
            if (loungeObject == null && loungeID > 0) {
                // THREAD_POOL_EXECUTOR lets the fetch run in parallel with other tasks instead of
                // queuing behind them on the serial executor.
                new GetObjectInfoInBackground(loungeID, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
        } else {
            groupObject = args.getParcelable("groupObject");
            groupID = args.getInt("groupID", groupID);
            if (groupObject == null && groupID > 0) {
                // The task reads groupID when it runs, so the value just taken from the arguments
                // is the one fetched.
                new GetGroupInfoInBackground(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
        }
        // This is also reached when neither an object nor a positive id is present; the listener
        // then gets null with no object set.
        listener.onCompleted(null);
    }

    /**
     * Expects {"lounge": {...}} for type 0 and {"group": {...}} otherwise. On failure, the field
     * keeps its earlier value.
     */
    protected void parseObject(int type, String json) {
        try {
            JSONObject object = new JSONObject(json);
            if (type == 0)
                loungeObject = DataParseUtils.parseLounges(object.getJSONObject("lounge"));
            else
                groupObject = DataParseUtils.parseGroupItem(object.getJSONObject("group"));
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    /**
     * As an inner class, the task uses the fragment's mActivity and groupID while it runs in the
     * background.
     */
    private class GetGroupInfoInBackground extends AsyncTask<Void, Void, WebResponse> {
        private final GetObjectListener listener;

        GetGroupInfoInBackground(GetObjectListener listener) {
            this.listener = listener;
        }

        @Override
        protected WebResponse doInBackground(Void... params) {
            try {
                // For group 12, the request goes to the groupes_url value followed by "/12".
                return BaseWebService.getInstance().get(mActivity.getString(R.string.groupes_url) + "/" + groupID);
            } catch (Exception e) {
                // Any exception becomes an empty response, so a failure still reaches
                // onPostExecute and the listener.
                return new WebResponse();
            }
        }

        @Override
        protected void onPostExecute(WebResponse response) {
            // Only code 200 counts as success; every other code, including other 2xx codes, goes
            // to onFailed with whatever content came back.
            if (response.code == 200)
                listener.onCompleted(response.content);
            else
                listener.onFailed(response.content);
        }
    }

    /* Hunts header bar */

    protected void handleChasseHeaderBar(View v) {
        // Views missing from the layout stay null, and onTabClick skips missing buttons.
        ic_my_chasse = (ImageView) v.findViewById(R.id.ic_my_chasse);
        ic_search_chasse = (ImageView) v.findViewById(R.id.ic_search_chasse);
        ic_history_chasse = (ImageView) v.findViewById(R.id.ic_history_chasse);
        ic_chasse_invite = (ImageView) v.findViewById(R.id.ic_chasse_invite);
        ic_chasse_setting = (ImageView) v.findViewById(R.id.ic_chasse_setting);
        tv_my_chasse = (TextView) v.findViewById(R.id.tv_my_chasse);
        tv_search_chasse = (TextView) v.findViewById(R.id.tv_search_chasse);
        tv_history_chasse = (TextView) v.findViewById(R.id.tv_history_chasse);
        tv_invite_chasse = (TextView) v.findViewById(R.id.tv_invite_chasse);
        chasseRequestCount = (TextView) v.findViewById(R.id.chasse_request_count);
        onTabClick(v.findViewById(R.id.btn_my_chasse), this::showMyChasse);
        onTabClick(v.findViewById(R.id.btn_search_chasse), this::showAllChasse);
        onTabClick(v.findViewById(R.id.btn_history_chasse), this::showHistoryChasse);
        onTabClick(v.findViewById(R.id.btn_chasse_invite), this::showChasseIntiveScreen);
        onTabClick(v.findViewById(R.id.btn_chasse_setting), this::showChasseCommonSettings);
    }

    /**
     * The count of hunt invitations on the invitations tab; save keeps it for the other screens.
     */
    protected void showChasseRequestCount(int count, boolean save) {
        // With save false the preference key is null, so the badge changes but nothing is stored.
        showRequestCount(chasseRequestCount, count, save ? PreferenceUtils.CHASSE_NOTIFY_COUNT : null);
    }

    protected void showMyChasse() {
    }

    protected void showAllChasse() {
    }

    protected void showHistoryChasse() {
    }

    protected void showChasseIntiveScreen() {
    }

    protected void showChasseCommonSettings() {
    }

    /* Bar inside one hunt */

    /**
     * An admin sees the members tab, anyone else the info tab; both open showMembers.
     */
    protected void handleInsideChasseHeaderBar(View v, boolean isAdmin, int loungeId) {
        // Kept in loungeID, the field parseArguments also fills.
        loungeID = loungeId;
        ic_chasse_mur = (ImageView) v.findViewById(R.id.ic_chasse_mur);
        ic_chasse_map = (ImageView) v.findViewById(R.id.ic_chasse_map);
        ic_chasse_chat = (ImageView) v.findViewById(R.id.ic_chasse_chat);
        ic_chasse_member = (ImageView) v.findViewById(R.id.ic_chasse_member);
        ic_chasse_info = (ImageView) v.findViewById(R.id.ic_chasse_info);
        ic_chasse_setting = (ImageView) v.findViewById(R.id.ic_chasse_setting);
        tv_chasse_mur = (TextView) v.findViewById(R.id.tv_chasse_mur);
        tv_chasse_map = (TextView) v.findViewById(R.id.tv_chasse_map);
        tv_chasse_chat = (TextView) v.findViewById(R.id.tv_chasse_chat);
        tv_chasse_member = (TextView) v.findViewById(R.id.tv_chasse_member);
        tv_chasse_info = (TextView) v.findViewById(R.id.tv_chasse_info);
        tv_chasse_setting = (TextView) v.findViewById(R.id.tv_chasse_setting);
        // Both tabs are wired below even when one is hidden; a gone view gets no taps.
        v.findViewById(R.id.btn_chasse_member).setVisibility(isAdmin ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.btn_chasse_info).setVisibility(isAdmin ? View.GONE : View.VISIBLE);
        onTabClick(v.findViewById(R.id.btn_chasse_member), this::showMembers);
        onTabClick(v.findViewById(R.id.btn_chasse_info), this::showMembers);
        onTabClick(v.findViewById(R.id.btn_chasse_mur), this::showMurTab);
        onTabClick(v.findViewById(R.id.btn_chasse_map), this::showCarteTab);
        onTabClick(v.findViewById(R.id.btn_chasse_chat), this::showDiscussion);
        onTabClick(v.findViewById(R.id.btn_inside_chasse_setting), this::showInsideChasseSetting);
    }

    protected void showMurTab() {
    }

    protected void showCarteTab() {
    }

    protected void showDiscussion() {
    }

    protected void showMembers() {
    }

    protected void showInsideChasseSetting() {
    }

    /* Groups header bar */

    protected void handleGroupHeaderBar(View v) {
        ic_my_group = (ImageView) v.findViewById(R.id.ic_my_group);
        ic_search_group = (ImageView) v.findViewById(R.id.ic_search_group);
        ic_invite_group = (ImageView) v.findViewById(R.id.ic_invite_group);
        ic_group_setting = (ImageView) v.findViewById(R.id.ic_group_setting);
        tv_my_group = (TextView) v.findViewById(R.id.tv_my_group);
        tv_search_group = (TextView) v.findViewById(R.id.tv_search_group);
        tv_invite_group = (TextView) v.findViewById(R.id.tv_invite_group);
        groupRequestCount = (TextView) v.findViewById(R.id.group_request_count);
        onTabClick(v.findViewById(R.id.btn_my_group), this::showMyGroup);
        onTabClick(v.findViewById(R.id.btn_search_group), this::showAllGroup);
        onTabClick(v.findViewById(R.id.btn_invite_group), this::showInviteScreen);
        onTabClick(v.findViewById(R.id.btn_group_setting), this::showGroupCommonSettings);
    }

    /**
     * 1 my groups, 2 all groups, 3 invitations.
     */
    protected void setActiveGroupBar(int tab) {
        // Tab 2, for example, makes the search icon active and its label group_actionbar, with the
        // other labels grey. A tab of 0, or anything above 3, leaves all of them inactive. The
        // settings icon is always inactive here. handleGroupHeaderBar must run first, since these
        // fields are null until it does.
        ic_my_group.setImageResource(tab == 1 ? R.drawable.ic_my_group_active : R.drawable.ic_my_group_inactive);
        ic_search_group.setImageResource(tab == 2 ? R.drawable.ic_search_group_active : R.drawable.ic_search_group);
        ic_invite_group.setImageResource(tab == 3 ? R.drawable.group_ic_invite_active : R.drawable.group_ic_invite_inactive);
        ic_group_setting.setImageResource(R.drawable.ic_group_setting_inactive);
        TextView[] texts = {tv_my_group, tv_search_group, tv_invite_group};
        for (int i = 0; i < texts.length; i++)
            texts[i].setTextColor(ContextCompat.getColor(mActivity, i + 1 == tab ? R.color.group_actionbar : R.color.grey));
    }

    protected void showGroupRequestCount(int count, boolean save) {
        showRequestCount(groupRequestCount, count, save ? PreferenceUtils.GROUP_NOTIFY_COUNT : null);
    }

    private void showRequestCount(TextView badge, int count, String preference) {
        // The count is stored even when this layout has no badge, so another screen's badge can
        // show it.
        if (preference != null)
            PreferenceUtils.saveInt(preference, count, mActivity);
        if (badge != null) {
            badge.setText(String.valueOf(count));
            // A count of zero or less hides the badge, though its text is still updated.
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    protected void showMyGroup() {
    }

    protected void showAllGroup() {
    }

    protected void showInviteScreen() {
    }

    protected void showGroupCommonSettings() {
    }

    /* Bar inside one group */

    protected void handleInsideGroupHeaderBar(View v) {
        // The order matters: position n in the array is tab n+1 in setActiveInsideGroupBar.
        insideGroupTabs = new View[]{v.findViewById(R.id.btn_group_mur), v.findViewById(R.id.btn_group_map),
                v.findViewById(R.id.btn_group_chat), v.findViewById(R.id.btn_group_agenda), v.findViewById(R.id.btn_inside_group_setting)};
        onTabClick(insideGroupTabs[0], this::showMurTab);
        onTabClick(insideGroupTabs[1], this::showCarteTab);
        onTabClick(insideGroupTabs[2], this::showGroupChat);
        onTabClick(insideGroupTabs[3], this::showAgendaTab);
        onTabClick(insideGroupTabs[4], this::showInsideGroupSetting);
    }

    /**
     * 1 wall, 2 map, 3 chat, 4 agenda, 5 settings; the tab's icon and label follow its selected
     * state.
     */
    protected void setActiveInsideGroupBar(int tab) {
        // handleInsideGroupHeaderBar must have run, since the array is null until then.
        selectTab(insideGroupTabs, tab);
    }

    protected void showAgendaTab() {
    }

    protected void showGroupChat() {
    }

    protected void showInsideGroupSetting() {
    }

    /* Wall menu bar; the discussion and settings screens have their own */

    public void setupMenuBar(View v, int current) {
        // The back button is not in the array, so it is never marked selected and always runs
        // onBackPress.
        menuBarTabs = new View[]{v.findViewById(R.id.btn_mur), v.findViewById(R.id.btn_filter), v.findViewById(R.id.btn_setting)};
        onTabClick(v.findViewById(R.id.btn_back), this::onBackPress);
        onTabClick(menuBarTabs[0], this::callMurFragment);
        onTabClick(menuBarTabs[1], this::callFilterFragment);
        onTabClick(menuBarTabs[2], this::callSettingFragment);
        setVisibleMenuBar(current);
    }

    /**
     * 1 wall, 2 filter, 3 settings, -1 none.
     */
    public void setVisibleMenuBar(int current) {
        // -1, like 0, matches no position, because positions count from 1.
        selectTab(menuBarTabs, current);
    }

    public void callMurFragment() {
    }

    public void callFilterFragment() {
    }

    public void callSettingFragment() {
    }

    // Tab n (from 1) selected, the others not; a tab tapped again while selected does nothing
    private void selectTab(View[] tabs, int current) {
        // Every entry must be a real view here, unlike in onTabClick, which skips a missing one.
        for (int i = 0; i < tabs.length; i++)
            tabs[i].setSelected(i + 1 == current);
    }

    private void onTabClick(View tab, final Runnable action) {
        // A null tab is skipped, which lets a layout leave out buttons it does not have.
        if (tab == null)
            return;
        // This replaces any earlier click listener on the tab. A tab marked selected by selectTab
        // ignores taps, so tapping the current tab does not reopen its screen.
        tab.setOnClickListener(v -> {
            if (!v.isSelected())
                action.run();
        });
    }

    /* Hooks of the screens that have them */

    protected void setupHeaderControl(View rootView, String subTitle) {
    }

    public void setupMyLocation() {
    }

    public void setupMyLocationButton(boolean withAnimation) {
    }

    public void addPhoto() {
    }

    public void addVideo() {
    }

    public void addFromGallery(String type, int requestCode) {
    }

    public void getContact() {
    }

    /* Screens opened from here: a hunt's or a group's wall and the floating menu's entries */

    /**
     * Opens the wall of a hunt (ChasseMurFragment); its bar leads to the hunt's map, discussion,
     * members or info and settings.
     */
    protected void enterMurChasse(MesLounges lounge, int loungeId) {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeId);
        bundle.putString("from", "MesChasse");
        // isAdmin is true only when the subscriber access is 3. The lounge must not be null,
        // unlike the group in enterGroup.
        bundle.putBoolean("isAdmin", lounge.getSubscriberAccess() == 3);
        bundle.putParcelable("chasseObject", lounge);
        ChasseMurFragment fragment = new ChasseMurFragment();
        fragment.setArguments(bundle);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment, "ChasseMurFragment");
        // The entry has no name, so getIndex and name-based returns cannot find it.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Opens the wall of a group (GroupMurFragment), as the map's group card does.
     */
    protected void enterGroup(MesGroupItem group, int groupId) {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupId);
        bundle.putString("from", "MesGroup");
        // With a null group, only the id and origin are passed. Under parseArguments' keys, a
        // missing groupObject with a positive groupID leads to a fetch.
        if (group != null) {
            bundle.putBoolean("isAdmin", group.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
            bundle.putParcelable("groupObject", group);
        }
        GroupMurFragment groupMur = new GroupMurFragment();
        groupMur.setArguments(bundle);
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null)
                .replace(R.id.content_frame, groupMur, "GroupMurFragment").commit();
    }

    /**
     * Floating menu: a publication, a group, friends, a hunt (hunt creation), a favourite place
     * (on the map) or a discussion.
     */
    protected void addPublication(FloatingActionMenu menu) {
        // The menu closes with its animation before the next screen is opened.
        menu.close(true);
        // no sharing kept from an earlier publication; the new one's screens choose it
        PublierHelper.clearCache(mActivity);
        startPublication(NPConstants.FROM_MUR);
    }

    // a new publication (PublicationFragment); the sharing its caller set stays
    private void startPublication(int from) {
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        // The back stack name "PublicationFragment" is what showAlertPublication pops inclusively
        // when a new publication is dropped.
        transaction.replace(R.id.content_frame, PublicationFragment.getInstance(null, from, 0), "PublicationFragment");
        transaction.addToBackStack("PublicationFragment");
        transaction.commit();
    }

    protected void addGroup(FloatingActionMenu menu) {
        menu.close(true);
        MesGroupFragment mesGroups = new MesGroupFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("Add_New", true);
        mesGroups.setArguments(bundle);
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack("MesGroupFragment")
                .replace(R.id.content_frame, mesGroups, "MesGroupFragment").commit();
    }

    protected void addAmis(FloatingActionMenu menu) {
        mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new AmisInvitePrepareEmailFragment(),
                "AmisInvitePrepareEmailFragment").addToBackStack("AmisInvitePrepareEmailFragment").commit();
        menu.close(true);
    }

    protected void addAgenda(FloatingActionMenu menu) {
        menu.close(true);
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null)
                .replace(R.id.content_frame, new CreateChasseFragment(), "CreateChasseFragment").commit();
    }

    /**
     * A favourite place: the map opens on its adding mode (screen 121), and the point saved there
     * is named in ValidateFavoritePlaceFragment.
     */
    protected void addFavoritePlace(FloatingActionMenu menu) {
        menu.close(true);
        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(NPConstants.FROM_MAP_FAVORITE);
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack("MapFragment")
                .replace(R.id.content_frame, new MapFragment(), "MapFragment").commit();
        // The action bar is hidden after the transaction is queued; nothing in this class shows it
        // again.
        mActivity.getSupportActionBar().hide();
    }

    public void addDiscussion() {
        mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new AmisChatFragment(),
                "AmisChatFragment").addToBackStack(null).commit();
    }

    /**
     * A publication at the phone's place, for the screen shown (the application's current screen);
     * the place waits in the target location. Callers have checked the permissions.
     */
    protected void addLocation() {
        // When no place is known, the alert is shown, no screen opens and the target location
        // stays as it was.
        Location location = GPSUtility.getLocationUpdate((LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE), null);
        if (location == null) {
            CommonMethods.showAlert(mActivity, getString(R.string.wall_no_location));
            return;
        }
        // The place is stored before the publication screen is created.
        mActivity.setTargetLocation(new LatLng(location.getLatitude(), location.getLongitude()));
        // The application's current screen becomes the publication's origin, so the same call
        // serves the wall, the map and the other screens.
        startPublication(((NaturapassApplication) mActivity.getApplicationContext()).getCurrentScreen());
    }

    /**
     * A publication from a map or live screen, from = where it starts: the report's type first.
     */
    protected void addNewPublication(int from) {
        // The entry has no name, so it is popped by plain back navigation and not by name.
        mActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null)
                .replace(R.id.content_frame, SelectReportTypeFragment.getInstance(from), "SelectReportTypeFragment").commit();
    }

    /**
     * A publication at that place of a map: the place waits in MainActivity's target location.
     */
    protected void addNewPublicationOnMap(double lat, double lon, int from) {
        // The place is set before the report type screen opens, since that screen starts the
        // publication.
        mActivity.setTargetLocation(new LatLng(lat, lon));
        addNewPublication(from);
    }

    /**
     * The way to a publication's place (PostAllerDialog).
     */
    protected void showAllerDialog(Publications publication, int from) {
        new PostAllerDialog(mActivity, publication, from).show();
    }

    /**
     * Asks before leaving a publication being made or edited. Yes: the listener hears whether it
     * was an edit (its screen then takes the publication back as it was) and the edit menu shows
     * again; a new publication is dropped and the screen it was started from shows again.
     */
    protected void showAlertPublication(int from, final AlertListener listener) {
        final NaturapassApplication app = (NaturapassApplication) mActivity.getApplicationContext();
        // Whether this is an edit is decided when the question is built, not when yes is pressed.
        final boolean editing = app.getmEditPublications() != null;
        CommonMethods.showConfirmMessageYesNo(mActivity, getString(R.string.app_name),
                getString(editing ? R.string.wall_cancel_edit : R.string.wall_cancel_publication), (dialog, which) -> {
                    // The listener is told before any navigation, in both cases.
                    listener.finish(editing);
                    if (editing) {
                        // The result is not checked: if EditListFragment is not on the stack,
                        // nothing else is opened.
                        mActivity.returnFragmentByName("EditListFragment");
                        return;
                    }
                    app.setShowAlertExist(-1);
                    app.setPublications(null);
                    PublierHelper.clearCache(mActivity);
                    // Clearing these leaves nothing of the dropped publication for the next one,
                    // including the observation that savePendingPost would read.
                    PreferenceUtils.remove("obser_value", mActivity);
                    // Pops every entry above the one startPublication pushed, and that entry too.
                    // If no entry has that name, nothing is popped.
                    mActivity.getSupportFragmentManager().popBackStack("PublicationFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                });
    }

    /**
     * Says that the publication was changed; the listener runs once that is read.
     */
    protected void showAlertEditPublication(final AlertListener listener) {
        // The listener runs only when the message's button is pressed, and it always gets true.
        CommonMethods.showAlertMessage(mActivity, R.string.app_name, R.string.edit_publication_finish, (dialog, which) -> listener.finish(true));
    }
}
