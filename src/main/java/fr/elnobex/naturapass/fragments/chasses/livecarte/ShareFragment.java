/*
 * Lets the user choose who a publication is shared with. The choices are a single share option
 * (stored as "0", "1" or "3"), a list of people found by search, selectable receivers, groups and
 * hunts, and a "nobody" box that is ticked when none of these is chosen. The starting state comes
 * from the publication being edited, else from a favorite, else from saved preferences. A
 * background task then builds the receiver, group and hunt rows from stored data and the local
 * group and hunt tables. The live share option is kept in PreferenceManager and is read and
 * written by the click handlers, while listData, listPerson, peopleSelected and shareWithNobody
 * are shared by both adapters, the click handlers and saveData. Typing in the search box is
 * debounced and runs SearchUserTask, then ParserTask, to fill the suggestion list; the send button
 * runs saveData, which writes every choice back to the publication or favorite and to preferences
 * before leaving.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Item;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Receiver;
import fr.elnobex.naturapass.bean.ShareUser;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.dialogs.ExplainDialog;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;
import fr.jaldalia.widget.PlaceAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on inherited members such as mActivity, the helevita typefaces, setupViews,
 * setupHeaderControl, showProgressDialog and onBackPress, so it only works inside the activity
 * setup those provide.
 */
public class ShareFragment extends BaseSignalerQuoiFragment implements View.OnClickListener {

    /**
     * Packs the inputs under the keys "post", "favorite" and "from". onCreate reads the same keys
     * back, and onSaveInstanceState writes them, so a recreated fragment follows the same path.
     * Either parcelable may be null; onViewCreated then falls back to the favorite and finally to
     * saved preferences.
     */
    public static ShareFragment getInstance(Publications post, PublicationFavorite favorite, int from) {
        Bundle args = new Bundle();
        args.putParcelable("post", post);
        args.putParcelable("favorite", favorite);
        args.putInt("from", from);
        ShareFragment share = new ShareFragment();
        share.setArguments(args);
        return share;
    }

    private RelativeLayout other_people_layout, button_cancel, button_envoyer, rl_bottom, amisView, membresView, uncheckSharingPost;
    /**
     * checkbox1 and checkbox2 show share options "1" and "3", checkbox3 shows whether the people
     * list is active, and checkbox_uncheck shows the nobody state. Each is drawn by swapping its
     * background drawable.
     */
    private ImageView checkbox1, checkbox2, checkbox3, checkbox_uncheck, imgsearch;
    private TextView amis_tv, natura_tv, people_tv, uncheck_tv, tvLine1, tv_envoyer,
            tv_sauve, no_groups, no_groups2;

    /**
     * Holds the search box and the chosen people; it is visible only while peopleSelected is true.
     */
    private RelativeLayout people_content;

    private PlaceAutoCompleteTextView search_editext;
    private ExpandableHeightListView lst_person;
    private GroupDB groupDB;
    private HuntDB huntDB;

    /**
     * Rows of the group list: SectionItem headers (item type 0) and GroupHunt entries (item type
     * 1). Only runPostExecute replaces its contents; the adapter, saveData, hasCheckedOption,
     * moreThanThreeGroups and uncheckAllPendingSharingPost all read it.
     */
    private ArrayList<Item> listData = new ArrayList<>();

    private Publications publication;
    private PublicationFavorite publicationFavorite;
    /**
     * Chooses the colours, checkbox drawables and header variant in onViewCreated and in the group
     * row adapter.
     */
    private int from = NPConstants.FROM_MAP_LIVE;
    /**
     * True while the people row is ticked, even if no person has been added yet; hasCheckedOption
     * counts it as a chosen audience.
     */
    private boolean peopleSelected = false;
    /**
     * IDs to preselect when the loader builds the rows. They must be set before the loader starts
     * at the end of onViewCreated, and they are matched as exact strings against each group's ID.
     */
    private String[] groupIds;
    private String[] huntIds;
    private ExpandableHeightListView listview;
    private RelativeLayout group_layout;
    /**
     * People as "id_name" strings. onViewCreated may replace this list with another object; both
     * adapters and the handlers read the field on every call, so they always use the current list.
     */
    private ArrayList<String> listPerson;
    private SearchAdapter personAdapter;
    /**
     * While true, the next callUserSearch only clears the flag and does not search. It is set by a
     * suggestion pick or a started search, and cleared by ParserTask.onPostExecute.
     */
    private boolean isLockSearch = false;
    private ProgressBar progressBarSearchUser;
    /**
     * The option loaded in onViewCreated. The click handlers never change it; they write the
     * preference instead, so saveData can compare the two to tell whether the user changed the
     * option.
     */
    private String sharingOption = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state wins over the arguments, so a recreated fragment keeps the objects as they
        // were when saved, including share changes made on them, rather than the ones it was
        // created with.
        if (savedInstanceState != null) {
            publication = savedInstanceState.getParcelable("post");
            publicationFavorite = savedInstanceState.getParcelable("favorite");
            from = savedInstanceState.getInt("from");
        } else {
            // Without arguments, publication and favorite stay null and from falls back to
            // FROM_MAP_LIVE.
            publication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
            publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments().getParcelable("favorite") : null;
            from = getArguments() != null ? getArguments().getInt("from") : NPConstants.FROM_MAP_LIVE;
        }
        // A from of -1 is replaced by FROM_MAP_LIVE; any other value is kept as given.
        if (from == -1) {
            from = NPConstants.FROM_MAP_LIVE;
        }

        groupDB = GroupDB.getInstance();
        huntDB = HuntDB.getInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current objects, with any share, user, group or hunt changes already applied
        // to them, so onCreate restores that state rather than the original arguments.
        outState.putParcelable("post", publication);
        outState.putParcelable("favorite", publicationFavorite);
        outState.putInt("from", from);
        super.onSaveInstanceState(outState);
    }

    /**
     * Debounce state for the search box: the time of the last edit of three or more characters,
     * and the handler that runs checkTypingUserSearchFinish after the delay.
     */
    private long lastTextEditTime = 0;
    private Handler searchUserHandler = new Handler();

    /**
     * Delay in milliseconds between the last edit and the search check;
     * checkTypingUserSearchFinish also uses it in its time test.
     */
    private static long TYPING_DELAY = 1000;
    private String lastUserSearch = "";

    //Content value
    private final int TYPE_GROUP = 0;
    /**
     * Values stored in GroupHunt.type. Only TYPE_GROUP entries are limited by moreThanThreeGroups,
     * and TYPE_FEDERATION entries are the receivers that saveData collects only when no
     * publication is being edited.
     */
    private final int TYPE_CHASSES = 1;
    private final int TYPE_FEDERATION = 2;

    @Override
    public void onResume() {
        super.onResume();
        // Hides the activity's action bar on every resume, so the header built in onViewCreated is
        // the only title area.
        mActivity.getSupportActionBar().hide();
    }

    /**
     * Drawable for a ticked box. It is chosen per origin in onViewCreated before any checkbox is
     * ticked there, and it stays pink when the default branch applies.
     */
    private int checkboxResource = R.drawable.check_select_pink;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the view itself.
        return inflater.inflate(R.layout.share_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rl_bottom = (RelativeLayout) view.findViewById(R.id.rl_bottom);
        tv_envoyer = (TextView) view.findViewById(R.id.tv_envoyer);
        tv_sauve = (TextView) view.findViewById(R.id.tv_sauve);
        button_cancel = (RelativeLayout) view.findViewById(R.id.button_cancel);
        button_envoyer = (RelativeLayout) view.findViewById(R.id.button_envoyer);

        amis_tv = (TextView) view.findViewById(R.id.amis_tv);
        natura_tv = (TextView) view.findViewById(R.id.natura_tv);
        people_tv = (TextView) view.findViewById(R.id.people_tv);
        uncheck_tv = (TextView) view.findViewById(R.id.uncheck_tv);

        tvLine1 = (TextView) view.findViewById(R.id.pub_un_msg);

        checkbox1 = (ImageView) view.findViewById(R.id.checkbox1);
        checkbox2 = (ImageView) view.findViewById(R.id.checkbox2);
        checkbox3 = (ImageView) view.findViewById(R.id.checkbox3);


        // Both "no groups" texts start hidden; runPostExecute shows them when the loaded rows
        // contain no group.
        no_groups = (TextView) view.findViewById(R.id.no_groups);
        no_groups2 = (TextView) view.findViewById(R.id.no_groups2);
        no_groups.setVisibility(View.GONE);
        no_groups2.setVisibility(View.GONE);
        checkbox_uncheck = (ImageView) view.findViewById(R.id.checkbox_uncheck);
        group_layout = (RelativeLayout) view.findViewById(R.id.group_layout);
        // The group list stays hidden until the loader returns at least one row.
        group_layout.setVisibility(View.GONE);

        amisView = (RelativeLayout) view.findViewById(R.id.amis_layout);
        membresView = (RelativeLayout) view.findViewById(R.id.natura_layout);


        listview = (ExpandableHeightListView) view.findViewById(R.id.listGroup);

        other_people_layout = (RelativeLayout) view.findViewById(R.id.other_people_layout);
        people_content = (RelativeLayout) view.findViewById(R.id.people_content);
        search_editext = (PlaceAutoCompleteTextView) view.findViewById(R.id.search_editext);
        imgsearch = (ImageView) view.findViewById(R.id.imgsearch);
        progressBarSearchUser = (ProgressBar) view.findViewById(R.id.progressBarSearchUser);
        uncheckSharingPost = (RelativeLayout) view.findViewById(R.id.uncheck_btn);
        // The uncheck row is wired here; the other rows get their listeners further down, after
        // the list adapter exists.
        uncheckSharingPost.setOnClickListener(this);

        lst_person = (ExpandableHeightListView) view.findViewById(R.id.listPeople);
        lst_person.setExpanded(true);
        listPerson = new ArrayList<>();
        // Created while listPerson is still the empty list; the adapter reads the field on every
        // call, so a later replacement of the list is picked up.
        personAdapter = new SearchAdapter();

        lst_person.setAdapter(personAdapter);
        search_editext.setThreshold(1);

        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard search action runs an explicit search, which shows the too-short
                // toast when fewer than three characters remain after trimming.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    callUserSearch(true);
                    return true;
                }
                return false;
            }
        });

        search_editext.addTextChangedListener(new TextWatcher() {
            // Every edit removes any pending search check, so only the timer from the latest edit
            // can fire.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // user is typing: reset already started timer (if existing)
                searchUserHandler.removeCallbacks(checkTypingUserSearchFinish);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only texts of at least three raw characters schedule a check after TYPING_DELAY.
                // callUserSearch then trims and tests again, so "ab " schedules a check but
                // searches nothing and, being silent, shows no toast.
                if (s.length() >= 3) {
                    lastTextEditTime = System.currentTimeMillis();
                    searchUserHandler.postDelayed(checkTypingUserSearchFinish, TYPING_DELAY);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        search_editext.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion changes the text, which schedules a search; the lock makes
                // that next callUserSearch only clear the lock instead of searching again.
                isLockSearch = true;
                // Suggestion rows come from ParserTask as maps with "_id" and "description" keys.
                HashMap<String, String> item = (HashMap<String, String>) (search_editext.getAdapter().getItem(position));
                String baseAc = item.get("_id");
                String fullName = item.get("description");
                // people are kept as "id_name"
                String object = baseAc + "_" + fullName;
                // Picking a person who is already in the list changes nothing, since the same id
                // and name give the same string.
                if (!listPerson.contains(object)) {
                    listPerson.add(baseAc + "_" + fullName);
                    personAdapter.notifyDataSetChanged();
                }
            }
        });

        imgsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callUserSearch(true);
            }
        });
        listview.setExpanded(true);
        // The list adapter must exist before the loader started at the end of this method calls
        // notifyDataSetChanged on it.
        adapater = new GroupListAdapater();
        listview.setAdapter(adapater);

        // natura_layout gets this fragment as its listener here; disableSharingAll, called later
        // for the map origins, replaces that listener with a help dialog.
        amisView.setOnClickListener(this);
        membresView.setOnClickListener(this);
        other_people_layout.setOnClickListener(this);

        button_cancel.setOnClickListener(this);
        button_envoyer.setOnClickListener(this);

        setupViews(view, true);
        // Each origin sets its own header, colours and checkbox drawable; checkboxResource must be
        // set here because the sharing state below uses it.
        if (this.from == NPConstants.FROM_MUR) {
            setupHeaderControl(view, getString(R.string.pub_share_title_des), this.from);
            view.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.publication_bg));
            button_envoyer.setBackgroundResource(R.drawable.newpub_bg_publier);
            button_cancel.setBackgroundResource(R.drawable.newpub_bg_cancel);
            rl_bottom.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.publication_bottom_bg));
            checkboxResource = R.drawable.check_select_green;
        } else if (this.from == NPConstants.FROM_MAP || this.from == NPConstants.FROM_SENTINELLE) {
            setupHeaderControl(view, getString(R.string.pub_share_title_des), this.from);
            view.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.new_map_bg));
            button_envoyer.setBackgroundResource(R.drawable.map_valider_bg);
            button_cancel.setBackgroundResource(R.drawable.new_map_annuler_button);
            rl_bottom.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.publication_bottom_bg));
            checkboxResource = R.drawable.map_checkbox_check;
            // For map and sentinelle origins, option "3" cannot be chosen. This must run after the
            // listeners above so that its listener replaces the fragment's own.
            disableSharingAll();
        } else {
            setupHeaderControl(view, getString(R.string.pub_share_title_des));
            button_envoyer.setBackgroundResource(R.drawable.agenda_bg_button_envoyer);
            button_cancel.setBackgroundResource(R.drawable.agenda_bg_button_sauve);
            rl_bottom.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.agenda_bottom_bg));
        }

        tvLine1.setTypeface(helevita_bold);
        amis_tv.setTypeface(helevita_italic);
        natura_tv.setTypeface(helevita_italic);
        people_tv.setTypeface(helevita_italic);
        search_editext.setTypeface(helevita_italic);
        uncheck_tv.setTypeface(helevita_italic);
        tv_envoyer.setTypeface(helevita_bold);
        tv_sauve.setTypeface(helevita_bold);
        no_groups2.setTypeface(helevita_bold);

        // Starting selection, first match wins: the publication being edited, then a favorite,
        // then the last saved preferences.
        if (publication != null) {
            // An empty share value on the publication keeps the default "0".
            if (!TextUtils.isEmpty(publication.getShare())) {
                sharingOption = publication.getShare();
            }
            groupIds = publication.getGroupIDs();
            huntIds = publication.getHuntIDs();
            listPerson = publication.getUserIDs();
        } else if (publicationFavorite != null) {
            // The favorite stores the option as a number, so it is turned into its string form to
            // match the "0", "1" and "3" tests below.
            sharingOption = publicationFavorite.share + "";
            String groups = publicationFavorite.groups;
            if (!TextUtils.isEmpty(groups)) {
                // Stored lists may carry brackets; for example "[3,5]" becomes "3,5" and splits
                // into {"3","5"}.
                groups = groups.replaceAll("\\[|\\]", "");
                groupIds = groups.split(",");
            }

            String hunts = publicationFavorite.hunts;
            if (!TextUtils.isEmpty(hunts)) {
                hunts = hunts.replaceAll("\\[|\\]", "");
                huntIds = hunts.split(",");
            }

            String shareUsers = publicationFavorite.shareUsers;
            if (!TextUtils.isEmpty(shareUsers)) {
                shareUsers = shareUsers.replaceAll("\\[|\\]", "");
                // Copied into a new ArrayList because Arrays.asList has a fixed size, and
                // listPerson is later added to, removed from and cleared.
                listPerson = new ArrayList(Arrays.asList(shareUsers.split(",")));
            }
        } else {
            // Preference path: the last saved option and lists, written earlier by saveData under
            // the same keys.
            sharingOption = PreferenceManager.getPublicationSettingShareOption(mActivity);

            String groupIdString = PreferenceUtils.getString("publication_group_ids", null, mActivity);
            if (!TextUtils.isEmpty(groupIdString)) {
                groupIds = groupIdString.split(",");
                // In this path, any saved group, hunt or person list forces option "0", so a saved
                // list and option "1" or "3" never start together.
                sharingOption = "0";
            }

            String huntIdString = PreferenceUtils.getString("publication_hunt_ids", null, mActivity);
            if (!TextUtils.isEmpty(huntIdString)) {
                huntIds = huntIdString.split(",");
                sharingOption = "0";
            }

            String shareUser = PreferenceUtils.getString("publication_person_favorite_ids", null, mActivity);
            if (!TextUtils.isEmpty(shareUser)) {
                shareUser = shareUser.replaceAll("\\[|\\]", "");
                listPerson = new ArrayList(Arrays.asList(shareUser.split(",")));
                sharingOption = "0";
            }
        }

        // A non-empty people list ticks the people row and opens the search area; an empty or null
        // list leaves it unticked.
        if (listPerson != null && listPerson.size() > 0) {
            peopleSelected = true;
            checkbox3.setBackgroundResource(checkboxResource);
            people_content.setVisibility(View.VISIBLE);
            personAdapter.notifyDataSetChanged();
        } else {
            peopleSelected = false;
            checkbox3.setBackgroundResource(R.drawable.check);
        }

        // From here on the preference holds the live option: the click handlers and
        // hasCheckedOption read it back, while sharingOption keeps the starting value.
        PreferenceManager.setPublicationSettingShareOption(sharingOption, mActivity);

        // Option "1" ticks checkbox1 and clears checkbox2. Option "3" shows checkbox1 as inactive
        // and ticks checkbox2. Any other value clears both. checkbox2 is left alone when sharing
        // with all is disabled, so its disabled look stays.
        if (sharingOption.equalsIgnoreCase("1")) {
            checkbox1.setBackgroundResource(checkboxResource);

            if (!sharingAllDisabled) {
                checkbox2.setBackgroundResource(R.drawable.check);
            }
        } else if (sharingOption.equalsIgnoreCase("3")) {
            checkbox1.setBackgroundResource(R.drawable.check_inactive);

            if (!sharingAllDisabled) {
                checkbox2.setBackgroundResource(checkboxResource);
            }
        } else {
            checkbox1.setBackgroundResource(R.drawable.check);

            if (!sharingAllDisabled) {
                checkbox2.setBackgroundResource(R.drawable.check);

                // The "nobody" box is ticked only when no group, hunt, person or option is chosen.
                // With option "0" and sharingAllDisabled set, this check is skipped and it stays
                // unticked.
                if ((groupIds == null || groupIds.length == 0) &&
                        (huntIds == null || huntIds.length == 0) &&
                        (listPerson == null || listPerson.size() == 0) &&
                        !hasCheckedOption()) {
                    shareWithNobody = true;
                    checkbox_uncheck.setBackgroundResource(checkboxResource);
                }
            }

        }

        // Started last so that groupIds, huntIds and checkboxResource are already set when the
        // rows are built and bound.
        new GetGroupesDoInBackroundOffline().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * True while the nobody box is ticked. Each handler that removes the last choice sets it, and
     * each that adds a choice clears it.
     */
    private boolean shareWithNobody = false;

    /**
     * Set only by disableSharingAll; it keeps checkbox2 in its disabled look and blocks the
     * natura_layout branch in onClick.
     */
    private boolean sharingAllDisabled = false;

    /**
     * Marks option "3" as unavailable. It greys its text, shows the disabled checkbox and makes a
     * tap on its row open a help dialog instead of toggling.
     */
    public void disableSharingAll() {
        sharingAllDisabled = true;
        natura_tv.setTextColor(mActivity.getResources().getColor(R.color.disable_blue));
        checkbox2.setBackgroundResource(R.drawable.check_disable);
        membresView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ExplainDialog(mActivity, new ExplainDialog.ExplainListener() {
                    @Override
                    public void onClosed(boolean isCancel) {
                    }
                }, mActivity.getString(R.string.share_help_everybody), false).show();
            }
        });
    }

    /**
     * Runs a user search for the trimmed text when it has at least three characters, differs
     * case-insensitively from the last search, the search lock is off and the device is online.
     * isShowLoading is true for explicit searches (keyboard action or search icon) and false for
     * the debounced one.
     */
    public void callUserSearch(boolean isShowLoading) {
        String userSearch = search_editext.getText().toString().trim();
        if (!TextUtils.isEmpty(userSearch) && userSearch.length() >= 3) {
            if (!isLockSearch) {
                // Repeating the previous text, in any letter case, does nothing; lastUserSearch is
                // set when the request starts.
                if (lastUserSearch.equalsIgnoreCase(userSearch)) {
                    return;
                }

                if (InternetConnection.isConnected(mActivity)) {
                    isLockSearch = true;
                    // The lock stays on until ParserTask.onPostExecute clears it. A suggestion
                    // pick also sets it.
                    new SearchUserTask(isShowLoading).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userSearch);
                } else {
                    showToastNoNetwork();
                }
            } else {
                // A locked call only clears the lock and does not search. This covers the call
                // scheduled by the text change of a picked suggestion, and also one that arrives
                // while a search is still running.
                isLockSearch = false;
            }
        } else {
            // Too-short input gets a toast only for explicit searches; the debounced call stays
            // silent.
            if (isShowLoading) {
                Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes the current choices back to the publication or favorite (whichever is set) and to
     * preferences, so the preference path in onViewCreated can restore them next time. Option
     * changes are already in the preference and on the objects through the click handlers.
     */
    public void saveData() {
        //save partage element
        String oldShareOption = PreferenceManager.getPublicationSettingShareOption(mActivity);
        // A mismatch between the live preference and the starting option means the user changed
        // it; the send button also sets this same flag without the test.
        if (!oldShareOption.equalsIgnoreCase(sharingOption + "")) {
            PreferenceUtils.saveBoolean("fav_partage_change", true, mActivity);
        }

        // Each entry is split at its first underscore. For example ["7_A","9_B_C"] gives ids
        // "7_A,9_B_C", personIds "7,9" and users named "A" and "B_C".
        if (listPerson.size() > 0) {
            String ids = "";
            for (String item : listPerson) {
                if (!TextUtils.isEmpty(ids)) {
                    ids += "," + item;
                } else {
                    ids += item;
                }
            }

            ArrayList<ShareUser> searchUsers = new ArrayList<>();
            String personIds = "";
            if (!TextUtils.isEmpty(ids)) {
                String[] users = ids.split(",");
                if (users.length > 0) {
                    for (int i = 0; i < users.length; i++) {
                        ShareUser user = new ShareUser();
                        String item = users[i];
                        int firstUnderscoreIndex = item.indexOf("_");
                        String personId = item.substring(0, firstUnderscoreIndex);
                        String personName = item.substring(firstUnderscoreIndex + 1, item.length());
                        user.id = personId;
                        user.name = personName;
                        if (TextUtils.isEmpty(personIds)) {
                            personIds += personId;
                        } else {
                            personIds += "," + personId;
                        }
                        searchUsers.add(user);
                    }
                }
            }

            // The full "id_name" list is stored for restoring this screen, and the bare IDs are
            // stored under a separate key.
            PreferenceUtils.saveString("publication_person_favorite_ids", ids, mActivity);
            PreferenceUtils.saveString("publication_person_ids", personIds, mActivity);

            if (publicationFavorite != null) {
                publicationFavorite.shareUsers = ids;
            }

            if (publication != null) {
                publication.setUsers(searchUsers);
            }
        } else {
            // An empty people list clears both preference keys and the people on the publication
            // or favorite.
            PreferenceUtils.saveString("publication_person_ids", "", mActivity);
            PreferenceUtils.saveString("publication_person_favorite_ids", "", mActivity);
            if (publicationFavorite != null) {
                publicationFavorite.shareUsers = "";
            }
            if (publication != null) {
                publication.setUsers(new ArrayList<ShareUser>());
            }
        }

        // Collects the ticked rows by type; header rows (item type 0) are skipped.
        ArrayList<MesGroupItem> listSelectedGroup = new ArrayList<>();
        ArrayList<MesLounges> listSelectedHunt = new ArrayList<>();
        ArrayList<Receiver> listReceiver = new ArrayList<>();

        for (Item item : listData) {
            if (item.getItemType() == 1) {
                GroupHunt groupHunt = (GroupHunt) item;
                if (groupHunt.isSelected) {
                    int type = groupHunt.type;
                    switch (type) {
                        case TYPE_GROUP:
                            MesGroupItem selectedGroup = new MesGroupItem();
                            // IDs were built with String.valueOf of integers in the loader, so
                            // parsing them back gives the same numbers.
                            selectedGroup.setGroupID(Integer.parseInt(groupHunt.id));
                            selectedGroup.setGroupName(groupHunt.name);
                            listSelectedGroup.add(selectedGroup);
                            break;
                        case TYPE_CHASSES:
                            MesLounges selectedHunts = new MesLounges();
                            selectedHunts.setLoungeId(Integer.parseInt(groupHunt.id));
                            selectedHunts.setLoungeName(groupHunt.name);
                            listSelectedHunt.add(selectedHunts);
                            break;
                        // Receivers are collected only when no publication is being edited; in
                        // that case their rows cannot be toggled either.
                        case TYPE_FEDERATION:
                            if (publication == null) {
                                Receiver receiver = new Receiver();
                                receiver.id = Integer.parseInt(groupHunt.id);
                                receiver.name = groupHunt.name;
                                listReceiver.add(receiver);
                            }
                            break;
                    }
                }
            }
        }

        // Groups replace the publication's groups and are stored as a comma list; for example IDs
        // 3 and 5 give "3,5". With none ticked, the publication gets an empty list and both stored
        // forms become "".
        if (listSelectedGroup.size() > 0) {
            if (publication != null) {
                publication.setGroupes(listSelectedGroup);
            }
            String ids = "";
            for (MesGroupItem item : listSelectedGroup) {
                if (!TextUtils.isEmpty(ids)) {
                    ids += "," + item.getGroupID();
                } else {
                    ids = item.getGroupID() + "";
                }
            }
            if (publicationFavorite != null) {
                publicationFavorite.groups = ids;
            }
            PreferenceUtils.saveString("publication_group_ids", ids, mActivity);
        } else {
            if (publication != null) {
                publication.setGroupes(listSelectedGroup);
            }
            if (publicationFavorite != null) {
                publicationFavorite.groups = "";
            }
            PreferenceUtils.saveString("publication_group_ids", "", mActivity);
        }

        // Hunts follow the same steps as groups, with their own preference key.
        if (listSelectedHunt.size() > 0) {
            if (publication != null) {
                publication.setHunts(listSelectedHunt);
            }

            String ids = "";
            for (MesLounges item : listSelectedHunt) {
                if (!TextUtils.isEmpty(ids)) {
                    ids += "," + item.getLoungeId();
                } else {
                    ids += item.getLoungeId();
                }
            }
            if (publicationFavorite != null) {
                publicationFavorite.hunts = ids;
            }
            PreferenceUtils.saveString("publication_hunt_ids", ids, mActivity);
        } else {
            if (publication != null) {
                publication.setHunts(listSelectedHunt);
            }
            if (publicationFavorite != null) {
                publicationFavorite.hunts = "";
            }
            PreferenceUtils.saveString("publication_hunt_ids", "", mActivity);
        }

        //Save Signaler du quoi
        if (listReceiver.size() > 0) {
            // The favorite gets the chosen receivers as objects, replacing its previous list.
            if (publicationFavorite != null) {
                publicationFavorite.receivers = listReceiver;
            }
            // Rewrites observation.receivers in the stored "obser_value" JSON as [{"receiver":
            // id}, ...], the form the loader reads through its "receiver" key. Nothing is written
            // when the stored JSON is empty or has no "observation", and any parse error is
            // swallowed. When no receiver is ticked, the stored JSON is left as it was.
            try {
                String obserValue = PreferenceUtils.getString("obser_value", null, mActivity);
                if (!TextUtils.isEmpty(obserValue)) {
                    JSONObject json = new JSONObject(obserValue);
                    if (json.has("observation")) {
                        JSONObject jsonObservation = json.getJSONObject("observation");
                        if (jsonObservation.has("receivers")) {
                            jsonObservation.remove("receivers");
                        }
                        JSONArray jsonReceivers = new JSONArray();
                        for (int i = 0; i < listReceiver.size(); i++) {
                            Receiver item = listReceiver.get(i);
                            JSONObject jsonItem = new JSONObject();
                            jsonItem.put("receiver", item.id);
                            jsonReceivers.put(jsonItem);
                        }
                        jsonObservation.put("receivers", jsonReceivers);
                        PreferenceUtils.saveString("obser_value", json.toString(), mActivity);
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the header buttons, the bottom buttons and the four sharing rows. The option
        // rows toggle the preference and the objects together, and each path keeps the nobody box
        // in step with hasCheckedOption.
        switch (v.getId()) {
            // Back and cancel leave without calling saveData. Option changes made on the rows are
            // kept anyway, because they were written to the preference and the objects on each
            // tap.
            case R.id.btn_back:
                onBackPress();
                break;
            case R.id.button_cancel:
                onBackPress();
                break;
            case R.id.button_envoyer:
                // Saves first, then marks the sharing as changed whether or not saveData found a
                // difference, and leaves.
                saveData();
                PreferenceUtils.saveBoolean("fav_partage_change", true, mActivity);
                onBackPress();
                break;
            case R.id.btn_cancel:
                // When the alert reports a save, publication is replaced by a copy of the
                // application's edited publication.
                showAlertPublication(from, new BaseFragment.AlertListener() {

                    @Override
                    public void finish(boolean save) {
                        if (save) {
                            Publications posts = ((NaturapassApplication) mActivity.getApplicationContext())
                                    .getmEditPublications();
                            if (posts != null) {
                                // Write-then-read through a Parcel builds a separate copy. The
                                // data position must be reset to 0 before reading, and the Parcel
                                // is recycled afterwards.
                                Parcel parcel = Parcel.obtain();
                                posts.writeToParcel(parcel, 0);
                                parcel.setDataPosition(0);
                                publication = Publications.CREATOR.createFromParcel(parcel);
                                parcel.recycle();
                            }

                        }

                    }
                });
                break;
            case R.id.amis_layout:
                // Tapping option "1" turns it off when it is on. Otherwise it turns it on, which
                // also replaces option "3" because the preference holds only one value.
                if (PreferenceManager.getPublicationSettingShareOption(mActivity).equals("1")) {
                    PreferenceManager.setPublicationSettingShareOption("0", mActivity);
                    if (publication != null) {
                        publication.setShare("0");
                    }
                    if (publicationFavorite != null) {
                        publicationFavorite.share = 0;
                    }
                    checkbox1.setBackgroundResource(R.drawable.check);
                    if (!sharingAllDisabled) {
                        checkbox2.setBackgroundResource(R.drawable.check);
                    }

                    // Turning the option off ticks nobody only when no people, group, hunt or
                    // receiver is chosen.
                    if (!hasCheckedOption()) {
                        shareWithNobody = true;
                        checkbox_uncheck.setBackgroundResource(checkboxResource);
                    }
                } else {
                    if (shareWithNobody) {
                        shareWithNobody = false;
                        checkbox_uncheck.setBackgroundResource(R.drawable.check);
                    }
                    PreferenceManager.setPublicationSettingShareOption("1", mActivity);
                    if (publication != null) {
                        publication.setShare("1");
                    }
                    if (publicationFavorite != null) {
                        publicationFavorite.share = 1;
                    }

                    checkbox1.setBackgroundResource(checkboxResource);
                    if (!sharingAllDisabled) {
                        checkbox2.setBackgroundResource(R.drawable.check);
                    }
                }

                break;
            case R.id.natura_layout:
                // Option "3" toggles the same way as "1". Turning it on shows checkbox1 as
                // inactive instead of cleared.
                if (!sharingAllDisabled) {
                    if (PreferenceManager.getPublicationSettingShareOption(mActivity).equals("3")) {
                        PreferenceManager.setPublicationSettingShareOption("0", mActivity);
                        if (publication != null) {
                            publication.setShare("0");
                        }
                        if (publicationFavorite != null) {
                            publicationFavorite.share = 0;
                        }
                        checkbox1.setBackgroundResource(R.drawable.check);
                        if (!sharingAllDisabled) {
                            checkbox2.setBackgroundResource(R.drawable.check);
                        }

                        if (!hasCheckedOption()) {
                            shareWithNobody = true;
                            checkbox_uncheck.setBackgroundResource(checkboxResource);
                        }
                    } else {
                        PreferenceManager.setPublicationSettingShareOption("3", mActivity);
                        if (publication != null) {
                            publication.setShare("3");
                        }
                        if (publicationFavorite != null) {
                            publicationFavorite.share = 3;
                        }

                        checkbox1.setBackgroundResource(R.drawable.check_inactive);
                        checkbox2.setBackgroundResource(checkboxResource);
                        if (shareWithNobody) {
                            shareWithNobody = false;
                            checkbox_uncheck.setBackgroundResource(R.drawable.check);
                        }
                    }
                }
                break;

            // Unticking the people row also empties the chosen people and the search text, so
            // saveData will then clear the stored people.
            case R.id.other_people_layout:
                if (peopleSelected) {
                    peopleSelected = false;
                    checkbox3.setBackgroundResource(R.drawable.check);
                    people_content.setVisibility(View.GONE);
                    listPerson.clear();
                    personAdapter.notifyDataSetChanged();
                    search_editext.setText("");

                    if (!hasCheckedOption()) {
                        shareWithNobody = true;
                        checkbox_uncheck.setBackgroundResource(checkboxResource);
                    }
                } else {
                    if (shareWithNobody) {
                        shareWithNobody = false;
                        checkbox_uncheck.setBackgroundResource(R.drawable.check);
                    }
                    peopleSelected = true;
                    checkbox3.setBackgroundResource(checkboxResource);
                    people_content.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.uncheck_btn:
                // Resets the option here; uncheckAllPendingSharingPost clears the people, group,
                // hunt and receiver choices and ticks nobody.
                PreferenceManager.setPublicationSettingShareOption("0", mActivity);
                if (publication != null) {
                    publication.setShare("0");
                }
                if (publicationFavorite != null) {
                    publicationFavorite.share = 0;
                }
                uncheckAllPendingSharingPost();
                break;
        }
    }

    /**
     * True when the live option is not "0", the people row is ticked, or any group, hunt or
     * receiver row is selected. For example, option "0" with nothing ticked returns false, and the
     * callers then tick nobody.
     */
    private boolean hasCheckedOption() {
        boolean hasChecked = !PreferenceManager.getPublicationSettingShareOption(mActivity).equals("0") || peopleSelected;
        if (!hasChecked) {
            for (Item item : listData) {
                if (item.getItemType() == 1) {
                    if (((GroupHunt) item).isSelected) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Clears every choice on screen, including receiver rows, and ticks nobody. It does not write
     * the preference; the uncheck handler does that before calling it.
     */
    private void uncheckAllPendingSharingPost() {
        shareWithNobody = true;
        checkbox_uncheck.setBackgroundResource(checkboxResource);

        checkbox1.setBackgroundResource(R.drawable.check);

        if (!sharingAllDisabled) {
            checkbox2.setBackgroundResource(R.drawable.check);
        }

        checkbox3.setBackgroundResource(R.drawable.check);
        people_content.setVisibility(View.GONE);
        peopleSelected = false;
        listPerson.clear();
        personAdapter.notifyDataSetChanged();
        search_editext.setText("");

        Log.d("TEST LIST DATA", "" + listData.size());
        for (Item item : listData) {
            if (item.getItemType() == 1) {
                ((GroupHunt) item).isSelected = false;
            }
        }
        adapater.notifyDataSetChanged();
    }

    /**
     * Counts the selected group rows and blocks a further pick once three are selected, showing
     * the help dialog. With two selected, the count is 2 and the pick goes through, making three;
     * with three, the count is 3, the dialog shows and the caller leaves the row unticked. Hunts
     * and receivers are not counted.
     */
    private boolean moreThanThreeGroups() {
        int select = 0;
        for (Item item : listData) {
            if (item.getItemType() == 1) {
                GroupHunt groupHunt = (GroupHunt) item;
                if (groupHunt.isSelected) {
                    if (groupHunt.type == TYPE_GROUP) {
                        select++;
                    }
                }
            }
        }
        if (select >= 3) {
            new ExplainDialog(mActivity, new ExplainDialog.ExplainListener() {
                @Override
                public void onClosed(boolean isCancel) {
                }
            }, mActivity.getString(R.string.share_help_three_groups), false).show();
            return true;
        }

        return false;
    }

    /**
     * True only when groupIds holds this exact string; null groupIds gives false.
     */
    private boolean isExistedGroup(String groupId) {
        boolean isExisted = false;
        if (groupIds != null) {
            isExisted = Arrays.asList(groupIds).contains(groupId);
        }
        return isExisted;
    }

    /**
     * Same exact-string test as isExistedGroup, against huntIds.
     */
    private boolean isExistedHunt(String huntId) {
        boolean isExisted = false;
        if (huntIds != null) {
            isExisted = Arrays.asList(huntIds).contains(huntId);
        }

        return isExisted;
    }

    //Groups
    class SectionItem implements Item {
        /**
         * Section header row; item type 0 tells the adapter and the collection loops to skip it.
         */
        public String title;

        public SectionItem(String section) {
            this.title = section;
        }

        @Override
        public int getItemType() {
            return 0;
        }
    }

    /**
     * Selectable row of item type 1. type takes one of the TYPE_ values; isSelected is the state
     * that the adapter shows and saveData collects.
     */
    public class GroupHunt implements Item {
        public int type; // 0 groups, 1 lounges, 2 receiver
        public String id, name, image;
        public boolean isSelected;


        @Override
        public int getItemType() {
            return 1;
        }
    }

    /**
     * Created in onViewCreated before the loader runs; runPostExecute and
     * uncheckAllPendingSharingPost refresh it.
     */
    private GroupListAdapater adapater;

    /**
     * Binds listData, with a header layout for type 0 and a checkbox row for type 1. The row's tap
     * handler edits the GroupHunt and the nobody box directly.
     */
    public class GroupListAdapater extends BaseAdapter {


        private LayoutInflater inflater = null;

        public GroupListAdapater() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the row; all code here reads listData directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            View view = convert;
            Item item = listData.get(position);

            if (item != null) {
                if (item.getItemType() == 0) {
                    HeaderViewHolder holder = null;
                    // A view is reused only when its tag holder matches the row kind; otherwise a
                    // new view is inflated, so a header view is never bound as an item.
                    if (view == null
                            || view.getTag() instanceof ItemViewHolder) {
                        view = inflater.inflate(R.layout.discussion_list_header,
                                null);
                        holder = new HeaderViewHolder();
                        holder.tvTitle = (TextView) view.findViewById(R.id.text);

                        holder.line1 = view.findViewById(R.id.line1);

                        holder.tvTitle.setTypeface(helevita_bold);
                        view.setTag(holder);
                    } else {
                        holder = (HeaderViewHolder) view.getTag();
                    }
                    SectionItem sectionItem = (SectionItem) item;
                    // Headers take no taps or long presses.
                    view.setOnClickListener(null);
                    view.setOnLongClickListener(null);
                    view.setLongClickable(false);

                    holder.tvTitle.setText(sectionItem.title);
                    holder.line1.setVisibility(View.VISIBLE);
                } else if (item.getItemType() == 1) {
                    ItemViewHolder holder = null;
                    if (view == null
                            || view.getTag() instanceof HeaderViewHolder) {
                        view = inflater.inflate(
                                R.layout.new_share_group_list_item, parent,
                                false);
                        holder = new ItemViewHolder();
                        holder.tvTitle = (TextView) view
                                .findViewById(R.id.text_tv);
                        holder.ivLogo = (ImageView) view.findViewById(R.id.logo_image);

                        holder.cbState = (ImageView) view.findViewById(R.id.chkState);
                        holder.mRelativeLayoutMain = (RelativeLayout) view
                                .findViewById(R.id.text_layout);
                        holder.tvTitle.setTypeface(helevita_italic);

                        // The selector drawable per origin shows the row's selected state through
                        // cbState.setSelected.
                        if (from == NPConstants.FROM_MUR) {
                            holder.cbState
                                    .setBackgroundResource(R.drawable.checkpub_selector);
                        } else if (from == NPConstants.FROM_SENTINELLE || from == NPConstants.FROM_MAP) {
                            holder.cbState
                                    .setBackgroundResource(R.drawable.checkmap_selector);
                        } else {
                            holder.cbState
                                    .setBackgroundResource(R.drawable.checkbox_selector1);
                        }


                        view.setTag(holder);
                    } else {
                        holder = (ItemViewHolder) view.getTag();
                    }

                    final GroupHunt groupHunt = (GroupHunt) item;
                    // Receiver rows get their own icon; group and hunt rows share the other one.
                    if (groupHunt.type == TYPE_FEDERATION) {
                        holder.ivLogo.setImageResource(R.drawable.ic_chasses);
                    } else {
                        holder.ivLogo.setImageResource(R.drawable.soucia_icon);
                    }

                    // Names are rendered as HTML, and an empty value or the text "null" is not
                    // shown.
                    if (!TextUtils.isEmpty(groupHunt.name) && !groupHunt.name.equals("null")) {
                        holder.tvTitle.setText(Html.fromHtml(groupHunt.name));
                    }

                    holder.cbState.setSelected(groupHunt.isSelected);
                    final ItemViewHolder itemViewHolder = holder;
                    // The listener is set on every bind because a recycled view may now show a
                    // different GroupHunt.
                    holder.mRelativeLayoutMain.setOnClickListener(new View.OnClickListener() {
                                                                      @Override
                                                                      public void onClick(View v) {

                                                                          // receivers of an existing publication cannot be toggled
                                                                          if (publication != null) {
                                                                              if (groupHunt.type == TYPE_FEDERATION) {
                                                                                  return;
                                                                              }
                                                                          }

                                                                          // Unticking a row ticks nobody when it was the last
                                                                          // choice.
                                                                          if (groupHunt.isSelected) {
                                                                              itemViewHolder.cbState
                                                                                      .setSelected(false);
                                                                              groupHunt.isSelected = false;

                                                                              if (!hasCheckedOption()) {
                                                                                  shareWithNobody = true;
                                                                                  checkbox_uncheck.setBackgroundResource(checkboxResource);
                                                                              }
                                                                          } else {
                                                                              // Only group rows go through the three-group limit;
                                                                              // hunts and receivers are always allowed.
                                                                              if (groupHunt.type != TYPE_GROUP || !moreThanThreeGroups()) {
                                                                                  if (shareWithNobody) {
                                                                                      shareWithNobody = false;
                                                                                      checkbox_uncheck.setBackgroundResource(R.drawable.check);
                                                                                  }

                                                                                  itemViewHolder.cbState.setSelected(true);
                                                                                  groupHunt.isSelected = true;
                                                                              }
                                                                          }
                                                                      }
                                                                  }
                    );
                }
            }
            return view;
        }

        public class HeaderViewHolder {
            TextView tvTitle;
            View line1;
        }

        class ItemViewHolder {
            TextView tvTitle;
            ImageView ivLogo;
            ImageView cbState;
            RelativeLayout mRelativeLayoutMain;
        }

    }

    /**
     * Builds the rows off the main thread into tmp: receivers first, then groups, then hunts, each
     * under its own header. It swaps them into listData on the main thread and shows the progress
     * dialog while it runs.
     */
    private class GetGroupesDoInBackroundOffline extends
            AsyncTask<Void, Void, Void> {

        private ArrayList<Item> tmp;

        @Override
        protected void onPreExecute() {

            // tmp is created fresh on each run, and runPostExecute copies it into listData only
            // when it has rows.
            tmp = new ArrayList<>();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // When both local tables are empty, nothing is built, not even receivers, and
                // runPostExecute hides the list and shows the no-groups texts.
                if (groupDB.getTotalRowsinTable() != 0 || huntDB.getTotalRowsinTable() != 0) {
                    getWebserviceDetails();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips the view work when the fragment was detached while the task ran. In that case
            // the progress dialog is not hidden either.
            if (!isAdded()) {
                return;
            }
            runPostExecute();
        }

        /**
         * Fills tmp from stored data, not from the network. Receivers come from the favorite, the
         * stored observation JSON or the edited publication; groups and hunts come from the local
         * tables, preselected by groupIds and huntIds.
         */
        public void getWebserviceDetails() {
            try {
                tmp.clear();

                ArrayList<Receiver> listReceiver = new ArrayList<>();
                if (publication == null) {
                    if (publicationFavorite != null) {
                        // A favorite's receivers are listed unticked.
                        listReceiver = publicationFavorite.receivers;
                        if (listReceiver != null && listReceiver.size() > 0) {
                            tmp.add(new SectionItem(mActivity
                                    .getString(R.string.partager_federation)));
                            for (Receiver item : publicationFavorite.receivers) {
                                GroupHunt groupHunt = new GroupHunt();
                                groupHunt.type = TYPE_FEDERATION;
                                groupHunt.id = String.valueOf(item.id);
                                groupHunt.name = item.name;
                                groupHunt.isSelected = false;

                                tmp.add(groupHunt);
                            }
                        }
                    } else {
                        // With neither a publication nor a favorite, receivers come from the
                        // stored "obser_value" JSON and start ticked. They are the same entries
                        // that saveData writes.
                        String observationValue = PreferenceUtils.getString("obser_value", null, mActivity);
                        if (!TextUtils.isEmpty(observationValue)) {
                            JSONObject json = null;
                            json = new JSONObject(observationValue);
                            if (json.has("observation")) {
                                JSONObject jsonObservation = json.getJSONObject("observation");
                                if (jsonObservation.has("receivers")) {
                                    JSONArray jsonReceivers = jsonObservation.getJSONArray("receivers");
                                    int receiverLength = jsonReceivers.length();
                                    if (receiverLength > 0) {
                                        tmp.add(new SectionItem(mActivity.getString(R.string.partager_federation)));
                                        for (int i = 0; i < receiverLength; i++) {
                                            JSONObject jsonReceiver = jsonReceivers.getJSONObject(i);
                                            GroupHunt groupHunt = new GroupHunt();
                                            groupHunt.type = TYPE_FEDERATION;
                                            // An entry may carry its ID under "id" or under
                                            // "receiver", which is the key saveData writes. An
                                            // entry with neither keeps a null id.
                                            if (jsonReceiver.has("id")) {
                                                groupHunt.id = jsonReceiver.getString("id");
                                            } else if (jsonReceiver.has("receiver")) {
                                                groupHunt.id = jsonReceiver.getString("receiver");
                                            }
                                            if (jsonReceiver.has("name")) {
                                                groupHunt.name = jsonReceiver.getString("name");
                                            }
                                            groupHunt.isSelected = true;

                                            tmp.add(groupHunt);
                                        }
                                    }
                                }
                            }
                        }
                    }

                } else {
                    // Only the first observation's receivers are listed, and they start unticked.
                    ArrayList<Observation> listObservation = publication.getObservation();
                    if (listObservation != null && listObservation.size() > 0) {
                        listReceiver = listObservation.get(0).listReceiver;

                        if (listReceiver != null && listReceiver.size() > 0) {
                            tmp.add(new SectionItem(mActivity
                                    .getString(R.string.partager_federation)));
                            for (Receiver item : listReceiver) {
                                GroupHunt groupHunt = new GroupHunt();
                                groupHunt.type = TYPE_FEDERATION;
                                groupHunt.id = String.valueOf(item.id);
                                groupHunt.name = item.name;
                                groupHunt.isSelected = false;
                                tmp.add(groupHunt);
                            }
                        }
                    }
                }

                ArrayList<MesGroupItem> mesGroups = groupDB.get(true);
                if (mesGroups != null && mesGroups.size() > 0) {
                    tmp.add(new SectionItem(mActivity
                            .getString(R.string.partager_mes_groups)));
                    for (MesGroupItem item : mesGroups) {
                        // Only groups whose getIsAdmin() or getAllowAdd() returns 1 are listed.
                        if (item.getIsAdmin() == 1 || item.getAllowAdd() == 1) {
                            GroupHunt groupHunt = new GroupHunt();
                            groupHunt.type = TYPE_GROUP;
                            groupHunt.id = String.valueOf(item.getGroupID());
                            groupHunt.name = item.getGroupName();

                            if (isExistedGroup(String.valueOf(groupHunt.id))) {
                                groupHunt.isSelected = true;
                            } else {
                                groupHunt.isSelected = false;
                            }

                            tmp.add(groupHunt);
                        }
                    }
                }

                ArrayList<MesLounges> mesLounges = huntDB.get();
                if (mesLounges != null && mesLounges.size() > 0) {
                    tmp.add(new SectionItem(mActivity
                            .getString(R.string.partager_mes_chasses)));
                    for (MesLounges item : mesLounges) {
                        // Hunts are filtered with the same two flags as groups.
                        if (item.getIsAdmin() == 1 || item.getAllowAdd() == 1) {
                            GroupHunt groupHunt = new GroupHunt();
                            groupHunt.type = TYPE_CHASSES;
                            groupHunt.id = String.valueOf(item.getLoungeId());
                            groupHunt.name = item.getLoungeName();

                            if (isExistedHunt(groupHunt.id)) {
                                groupHunt.isSelected = true;
                            } else {
                                groupHunt.isSelected = false;
                            }

                            tmp.add(groupHunt);
                        }
                    }
                }

            } catch (Exception e) {
                // An exception stops the build partway; the rows already added stay in tmp and are
                // still shown.
                e.printStackTrace();
            }

        }

        /**
         * Hides the progress dialog, replaces listData with tmp and shows the list. The no-groups
         * texts appear when no row is a group, even if receivers or hunts are listed.
         */
        public void runPostExecute() {
            showProgressDialog(false);
            if (tmp != null && tmp.size() > 0) {
                listData.clear();
                listData.addAll(tmp);
                adapater.notifyDataSetChanged();
                group_layout.setVisibility(View.VISIBLE);
                int count = 0;
                for (Item item : listData) {
                    if (item.getItemType() == 1) {
                        GroupHunt groupHunt = (GroupHunt) item;
                        if (groupHunt.type == TYPE_GROUP) {
                            count++;
                        }
                    }
                }
                if (count == 0) {
                    no_groups.setVisibility(View.VISIBLE);
                    no_groups2.setVisibility(View.VISIBLE);
                }
            } else {
                group_layout.setVisibility(View.GONE);
                no_groups.setVisibility(View.VISIBLE);
                no_groups2.setVisibility(View.VISIBLE);
            }
        }
    }

    //User
    public class SearchAdapter extends BaseAdapter {
        /**
         * Binds listPerson. Each row shows the name part of an "id_name" entry and has a delete
         * control.
         */
        private LayoutInflater inflater = null;

        public SearchAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return listPerson.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convert, ViewGroup parent) {
            View view = convert;
            String item = listPerson.get(position);
            if (!TextUtils.isEmpty(item)) {
                // Splits at the first underscore only: "9_B_C" gives id "9" and name "B_C".
                int firstUnderscoreIndex = item.indexOf("_");
                String personId = item.substring(0, firstUnderscoreIndex);
                String personName = item.substring(firstUnderscoreIndex + 1, item.length());

                ItemViewHolder holder;
                if (view == null) {
                    view = inflater.inflate(
                            R.layout.agenda_search_list_item, parent,
                            false);
                    holder = new ItemViewHolder();
                    holder.title = (TextView) view.findViewById(R.id.text);
                    holder.rl_delete = (RelativeLayout) view.findViewById(R.id.rl_delete);
                    holder.line1 = view.findViewById(R.id.line1);
                    holder.line1.setVisibility(View.GONE);
                    holder.title.setTypeface(helevita_italic);
                    view.setTag(holder);
                } else {
                    holder = (ItemViewHolder) view.getTag();
                }
                holder.title.setText(personName);
                // Removes the person at the position bound here, which is current because the
                // listener is replaced on every bind.
                holder.rl_delete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listPerson.remove(position);
                        notifyDataSetChanged();
                        // Removing the last person also unticks the people row, hides the search
                        // area and clears the search text. The nobody box is not updated here.
                        if (listPerson.size() == 0) {
                            peopleSelected = false;
                            checkbox3.setBackgroundResource(R.drawable.check);
                            people_content.setVisibility(View.GONE);
                            search_editext.setText("");
                        }
                    }
                });
            }

            return view;
        }


        class ItemViewHolder {
            TextView title;
            RelativeLayout rl_delete;
            View line1;
        }
    }

    /**
     * Runs TYPING_DELAY after the latest qualifying edit and searches silently when at least 500
     * ms have passed since that edit. For example, an edit at 10,000 ms fires near 11,000, which
     * is greater than 10,000 + 1,000 − 500 = 10,500, so it searches.
     */
    private Runnable checkTypingUserSearchFinish = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() > (lastTextEditTime + TYPING_DELAY - 500)) {
                callUserSearch(false);
            }
        }
    };

    /**
     * Turns the search response into suggestion maps with "_id" (user id) and "description" (full
     * name), the keys the suggestion click listener reads.
     */
    private class ParserTask extends
            AsyncTask<String, Integer, List<HashMap<String, String>>> {

        JSONObject jObject;

        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {
            List<HashMap<String, String>> placeList = new ArrayList<>();


            try {
                jObject = new JSONObject(jsonData[0]);
                if (jObject != null && jObject.has("users")) {
                    // "users" is read as a string and parsed again as a JSON array.
                    JSONArray users = new JSONArray(jObject.getString("users"));

                    String id = "";
                    for (int i = 0; i < users.length(); i++) {
                        id = users.getJSONObject(i).getString("id");
                        String fullname = users.getJSONObject(i).getString("fullname");


                        HashMap<String, String> hm = new HashMap<String, String>();
                        hm.put("_id", id);
                        hm.put("description", fullname);
                        placeList.add(hm);
                    }
                }
            } catch (Exception e) {
                // An empty or malformed response lands here and gives an empty list.
                Log.d("Exception", e.toString());
            }
            // Never null, so onPostExecute always installs a new suggestion adapter, even an empty
            // one.
            return placeList;
        }


        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {
            if (!isAdded()) {
                return;
            }
            imgsearch.setVisibility(View.VISIBLE);
            progressBarSearchUser.setVisibility(View.GONE);
            // This local array shadows the from field; it maps the "description" key to the title
            // view of each suggestion.
            String[] from = new String[] { "description" };
            int[] to = new int[] { R.id.title };
            if (result != null) {
                PersonAutocompleteAdapter adapter = new PersonAutocompleteAdapter(mActivity, result, R.layout.custom_autocomplete_item, from, to);
                search_editext.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                search_editext.showDropDown();
            }

            // Clearing the lock here lets the next typed or explicit search run.
            isLockSearch = false;
        }

    }


    /**
     * Fetches users matching the text off the main thread, with the progress spinner in place of
     * the search icon, and passes the raw response to ParserTask.
     */
    private class SearchUserTask extends AsyncTask<String, Void, String> {
        boolean isShowLoading = false;

        public SearchUserTask(boolean isShowLoading) {
            this.isShowLoading = isShowLoading;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            imgsearch.setVisibility(View.GONE);
            progressBarSearchUser.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String response = "";
            // The query is URL-encoded and appended after "q=" to the search path built from
            // string resources.
            String url = mActivity.getString(R.string.users_url) + "/" + mActivity.getString(R.string.search_user_url) + "q=" + Uri.encode(params[0]);
            // Recorded when the request starts, so the same text is skipped afterwards even if
            // this request fails.
            lastUserSearch = params[0];
            try {
                WebResponse wsResponse = BaseWebService.getInstance().get(url);
                // Only a 200 response passes its body on; anything else, or an exception, gives
                // "", which ParserTask turns into an empty list.
                if (wsResponse.code == 200) {
                    response = wsResponse.content;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String responseString) {
            super.onPostExecute(responseString);
            if (!isAdded()) {
                return;
            }
            // Parsing runs as a second background task. Its onPostExecute restores the search icon
            // and clears the search lock.
            new ParserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, responseString);
        }
    }

}
