/*
 * Lets the user choose who a publication is shared with: friends (share option 1), all members
 * (option 3), people picked through a user search, and checked group, hunt and receiver rows. The
 * screen works on an existing publication being edited, on a saved favourite, or on a new post,
 * and onCreateView seeds the checkboxes from whichever is present, or from preferences for a new
 * post. A background task fills listData from GroupDB, HuntDB and the receivers, and
 * GroupListAdapater renders it. The next button runs saveData, which writes every choice back into
 * preferences and into the post or favourite, then opens validation, goes back, or sends an
 * update.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;
import fr.jaldalia.widget.PlaceAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChoixPartageFragment extends BaseFragment implements
        OnClickListener {
    /**
     * Puts the inputs in the arguments under "post", "from" and "favorite". Either object may be
     * null: onCreateView treats a non-null post as editing a publication, otherwise a non-null
     * favourite as editing a favourite, and both null as a new post.
     */
    public static ChoixPartageFragment getInstance(Publications post,
                                                   PublicationFavorite favorite, int from) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("post", post);
        bundle.putInt("from", from);
        bundle.putParcelable("favorite", favorite);
        ChoixPartageFragment fragment = new ChoixPartageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private final String TAG = getClass().getName();
    /**
     * The publication being edited, or null. The share, group, hunt and user setters called on it
     * here change this object directly, and it is what the update task sends.
     */
    private Publications publication;
    private PublicationFavorite publicationFavorite;

    private HuntDB huntDB;
    private GroupDB groupDB;
    private RelativeLayout btnBack, btnCancel,btnSuivant;
    private RelativeLayout other_people_layout, people_content;
    private TextView tvLine1, txt_btn_suivant;
    private ImageView checkbox3,checkbox1,checkbox2;
    private RelativeLayout group_layout;
    private RelativeLayout amisView, membresView;
    private ExpandableHeightListView listview;
    private GroupListAdapater adapater;
    private ArrayList<Item> listData = new ArrayList<Item>();
    /**
     * Ids, as strings, of the groups and hunts to show checked when the list loads; null means
     * none is checked. Only isExistedGroup and isExistedHunt read them.
     */
    private String[] groupIds;
    private String[] huntIds;
    private int from = NPConstants.FROM_MUR;
    /**
     * Values of GroupHunt.type: 0 a group, 1 a hunt, 2 a receiver row listed under the federation
     * section.
     */
    private final int TYPE_GROUP = 0;
    private final int TYPE_CHASSES = 1;
    private final int TYPE_FEDERATION = 2;
    /**
     * Chosen people, each entry written as "id_fullname" and cut at its first underscore, e.g.
     * "7_Full Name" gives id "7" and name "Full Name". SearchAdapter shows these entries and
     * saveData turns them into ShareUser objects and id lists.
     */
    private ArrayList<String> listPerson;
    private ExpandableHeightListView lst_person;
    /**
     * Mirrors checkbox3: true while the people section is open.
     */
    private boolean peopleSelected = false;
    private PlaceAutoCompleteTextView search_editext;
    private SearchAdapter personAdapter;
    private ImageView imgsearch;
    /**
     * Set when a dropdown entry is picked; the next delayed text check then runs no search and
     * clears it.
     */
    private boolean isLockSearch = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state is preferred over the arguments, so a recreated fragment keeps the post or
        // favourite as it stood when it was saved, including changes already made on this screen.
        if (savedInstanceState != null) {
            this.publication = savedInstanceState.getParcelable("post");
            this.from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            this.publicationFavorite = savedInstanceState.getParcelable("favorite");
        } else {
            // Missing arguments leave both objects null and from at FROM_MUR, which onCreateView
            // handles as a new post.
            this.publication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null ;
            this.from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            this.publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments().getParcelable("favorite") : null;
        }
        // Both singletons are read only by the background loader.
        this.groupDB = GroupDB.getInstance();
        this.huntDB = HuntDB.getInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys as getInstance, which lets onCreate read either source with one set
        // of names.
        outState.putParcelable("post", this.publication);
        outState.putInt("from", this.from);
        outState.putParcelable("favorite", this.publicationFavorite);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choix_partage, container, false);
        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);
        tvLine1 = (TextView) view.findViewById(R.id.pub_un_msg);
        checkbox1 = (ImageView) view.findViewById(R.id.checkbox1);
        checkbox2 = (ImageView) view.findViewById(R.id.checkbox2);
        checkbox3 = (ImageView) view.findViewById(R.id.checkbox3);
        group_layout = (RelativeLayout) view.findViewById(R.id.group_layout);
        // The group section stays hidden until the loader returns at least one row.
        group_layout.setVisibility(View.GONE);
        amisView = (RelativeLayout) view.findViewById(R.id.amis_layout);
        membresView = (RelativeLayout) view.findViewById(R.id.natura_layout);
        btnSuivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);
        listview = (ExpandableHeightListView) view
                .findViewById(R.id.listGroup);
        txt_btn_suivant = (TextView) view.findViewById(R.id.txt_btn_suivant);
        other_people_layout = (RelativeLayout) view.findViewById(R.id.other_people_layout);
        people_content = (RelativeLayout) view.findViewById(R.id.people_content);
        search_editext = (PlaceAutoCompleteTextView) view.findViewById(R.id.search_editext);
        imgsearch = (ImageView) view.findViewById(R.id.imgsearch);
        lst_person = (ExpandableHeightListView) view.findViewById(R.id.listPeople);
        lst_person.setExpanded(true);

        // The adapter reads the listPerson field on every call rather than holding this list, so
        // the field can be replaced further down and the change is picked up by the next
        // notifyDataSetChanged.
        listPerson = new ArrayList<String>();
        personAdapter = new SearchAdapter();
        lst_person.setAdapter(personAdapter);
        // The dropdown may filter after one character, while the automatic search below only
        // starts at four.
        search_editext.setThreshold(1);
        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action runs a search at once with a progress dialog,
                // whatever the text length.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    new PlacesTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, search_editext.getText().toString());
                    return true;
                }
                return false;
            }
        });
        search_editext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit schedules a check 100 ms later that reads the text as it is by then.
                // At four or more trimmed characters a search runs without a dialog, e.g. "mart"
                // searches and "mar" does not. When isLockSearch is set, or the text is shorter,
                // the flag is cleared instead of searching.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (search_editext.getText().toString().trim().length() >= 4 && !isLockSearch) {
                            new PlacesTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,search_editext.getText().toString());
                        } else {
                            isLockSearch = false;
                        }
                    }
                }, 100);
            }
        });
        search_editext.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Set before the pick is stored, so that the delayed check scheduled by a text
                // change after the pick skips one search.
                isLockSearch = true;
                // Dropdown items come from the SimpleAdapter that ParserTask installs, each a map
                // holding "_id" and "description".
                HashMap map = (HashMap)search_editext.getAdapter().getItem(position);
                String iduser = (String)map.get("_id");
                String fullname = (String)map.get("description");
                String person = iduser+"_"+fullname;
                // The combined "id_fullname" string is the duplicate key, so picking the same user
                // twice lists that user once.
                if(!listPerson.contains(person)) {
                    listPerson.add(iduser+"_"+fullname);
                    personAdapter.notifyDataSetChanged();
                }
            }
        });
        imgsearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same search as the keyboard action, with a progress dialog.
                new PlacesTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, search_editext.getText().toString());
            }
        });

        listview.setExpanded(true);
        adapater = new GroupListAdapater();
        listview.setAdapter(adapater);
        // 0 means neither the friends nor the members option is on; it stays 0 when the
        // publication's share text is empty.
        int shareOption = 0;
        // Editing a publication: its share option, group, hunt and user ids seed the screen, and
        // the button label becomes the R.string.valider text in upper case.
        if (this.publication != null) {
            if (!TextUtils.isEmpty(this.publication.getShare())) {
                shareOption = Integer.parseInt(this.publication.getShare());
            }
            this.groupIds = this.publication.getGroupIDs();
            this.huntIds = this.publication.getHuntIDs();
            this.txt_btn_suivant.setText(this.mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
            // Replaces the empty list made above; the check below accepts a null result and then
            // shows no people.
            listPerson = publication.getUserIDs();
        }else if(this.publicationFavorite != null){
            // Editing a favourite: ids are stored as bracketed comma lists, e.g. "[12,15]" becomes
            // "12,15" and then {"12","15"}. The same is done for its people.
            shareOption = this.publicationFavorite.share;

            String groupIdsString = this.publicationFavorite.groups;
            if(!TextUtils.isEmpty(groupIdsString)) {
                groupIdsString = groupIdsString.replaceAll("\\[|\\]", "");
                groupIds = groupIdsString.split(",");
            }

            String huntIdsString = publicationFavorite.hunts;
            if(!TextUtils.isEmpty(huntIdsString)){
                huntIdsString = huntIdsString.replaceAll("\\[|\\]", "");
                huntIds = huntIdsString.split(",");
            }
            String personIdsString = publicationFavorite.shareUsers;
            if(!TextUtils.isEmpty(personIdsString)){
                personIdsString = personIdsString.replaceAll("\\[|\\]", "");
                String[] person = personIdsString.split(",");
                // Copied into an ArrayList because Arrays.asList gives a fixed-size list, and the
                // remove buttons and the checkbox3 handler change this list.
                listPerson = new ArrayList<String>(Arrays.asList(person));
            }
            this.txt_btn_suivant.setText(this.mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
        }else{
            // New post: the group and hunt ids stored by the last saveData preselect rows, and an
            // empty stored value leaves the arrays null. People start empty on this path.
            String gIds = PreferenceUtils.getString("publication_group_ids",null,mActivity);
            if(!TextUtils.isEmpty(gIds)) {
                this.groupIds = gIds.split(",");
            }
            String hIds = PreferenceUtils.getString("publication_hunt_ids", null, mActivity);
            if(!TextUtils.isEmpty(hIds)) {
                this.huntIds = hIds.split(",");
            }
        }
        // Any preloaded person opens the people section with checkbox3 checked.
        if(listPerson != null && listPerson.size() > 0){
            peopleSelected=true;
            checkbox3.setImageResource(R.drawable.check_active);
            people_content.setVisibility(View.VISIBLE);
            personAdapter.notifyDataSetChanged();
        }else{
            peopleSelected=false;
            checkbox3.setImageResource(R.drawable.check);
        }

        // This preference holds the live share state: the friends and members handlers read it to
        // decide which way to toggle, so it is reset here to the value the screen shows.
        PreferenceManager.setPublicationSettingShareOption(String.valueOf(shareOption), mActivity);
        // Option 1 checks friends only; option 3 checks members and draws friends with the
        // inactive image; any other value clears both.
        switch (shareOption) {
            case 1:
                checkbox1.setImageResource(R.drawable.check_active);
                checkbox2.setImageResource(R.drawable.check);
                break;
            case 3:
                checkbox1.setImageResource(R.drawable.check_inactive);
                checkbox2.setImageResource(R.drawable.check_active);
                break;
            default:
                checkbox1.setImageResource(R.drawable.check);
                checkbox2.setImageResource(R.drawable.check);
                break;
        }
        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        amisView.setOnClickListener(this);
        membresView.setOnClickListener(this);
        other_people_layout.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);
        setupViews(view, true);
        tvLine1.setTypeface(helevita_bold);

        // Starts loading the group, hunt and receiver rows once every view and listener is in
        // place.
        new GetGroupesDoInBackroundOffline().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return view;
    }

    /**
     * Copies every choice on screen into preferences and into the edited publication or favourite.
     * People are written first, then groups, hunts and receivers taken from the checked rows of
     * listData. The next button calls it before leaving, so the following screen, the favourite or
     * the update sees the current choices.
     */
    public void saveData(){
        if(listPerson.size() > 0){
            // Joins the entries with commas, e.g. ["7_A","9_B"] gives "7_A,9_B".
            String share_person_string = "";
            for(String person : listPerson){
                if(!TextUtils.isEmpty(share_person_string)){
                    share_person_string += ","+person;
                }else{
                    share_person_string = person;
                }
            }
            String person_ids = "";
            ArrayList<ShareUser> mShareUsers = new ArrayList<ShareUser>();
            if(!TextUtils.isEmpty(share_person_string)){
                // Splits the joined string again; each entry is cut at its first underscore into
                // id and name, and the ids are joined into person_ids, e.g. "7_A,9_B" gives "7,9".
                String[] personArray = share_person_string.split(",");
                if(personArray.length > 0){
                    for(int i=0;i<personArray.length;i++){
                        ShareUser mShareUser = new ShareUser();
                        String item = personArray[i];
                        int index = item.indexOf("_");
                        String id = item.substring(0,index);
                        String fullname = item.substring(index+1,item.length());
                        mShareUser.id = id;
                        mShareUser.name = fullname;
                        if(TextUtils.isEmpty(person_ids)){
                            person_ids += id;
                        }else{
                            person_ids += ","+id;
                        }
                        mShareUsers.add(mShareUser);
                    }
                }
            }

            // The full "id_fullname" string is kept for favourites, and the bare ids go under a
            // separate key.
            PreferenceUtils.saveString("publication_person_favorite_ids", share_person_string, this.mActivity);
            PreferenceUtils.saveString("publication_person_ids", person_ids, this.mActivity);
            if(this.publicationFavorite != null){
                this.publicationFavorite.shareUsers = share_person_string;
            }
            if(this.publication != null){
                this.publication.setUsers(mShareUsers);
            }
        }else{
            // When nobody is selected, the id list and the edited post's or favourite's people are
            // cleared. "publication_person_favorite_ids" keeps its earlier value.
            PreferenceUtils.saveString("publication_person_ids", "", this.mActivity);
            if(this.publicationFavorite != null){
                this.publicationFavorite.shareUsers = "";
            }
            if(this.publication != null){
                this.publication.setUsers(new ArrayList<ShareUser>());
            }
        }

        ArrayList<MesGroupItem> groups = new ArrayList<MesGroupItem>();
        ArrayList<MesLounges> hunts = new ArrayList<MesLounges>();
        ArrayList<Receiver> receivers = new ArrayList<>();
        // Section headers (type 0) carry no choice; only checked type 1 rows are collected.
        for (Item item : listData) {
            switch (item.getItemType()) {
                case 1:
                    GroupHunt g = (GroupHunt) item;
                    if (g.isSelected) {
                        switch (g.type) {
                            case TYPE_GROUP:
                                MesGroupItem group = new MesGroupItem();
                                // The ids come from String.valueOf of an int or from JSON, so
                                // parseInt is expected to succeed. A receiver row built from JSON
                                // that has neither "id" nor "receiver" keeps a null id and would
                                // throw here.
                                group.setGroupID(Integer.parseInt(g.id));
                                group.setGroupName(g.name);
                                groups.add(group);
                                break;
                            case TYPE_CHASSES:
                                MesLounges hunt = new MesLounges();
                                hunt.setLoungeId(Integer.parseInt(g.id));
                                hunt.setLoungeName(g.name);
                                hunts.add(hunt);
                                break;
                            case TYPE_FEDERATION:
                                // Receiver rows are left out while a publication is edited,
                                // matching the row click handler that ignores them in that case.
                                if (this.publication != null) {
                                    break;
                                }
                                Receiver receiver = new Receiver();
                                receiver.id = Integer.parseInt(g.id);
                                receiver.name = g.name;
                                receivers.add(receiver);
                                break;
                            default:
                                break;
                        }
                    }

                    break;
                case 0:
                    break;
                default:
                    break;
            }

        }

        // An empty selection stores "" under the preference key, so the next launch with no post
        // and no favourite starts with no groups checked, and empties the publication's groups.
        if (groups.size() > 0) {
            if (this.publication != null) {
                this.publication.setGroupes(groups);
            }
            // Joins the ids, e.g. groups 12 and 15 give "12,15", the format that the new-post path
            // in onCreateView splits again.
            String stringIds = "";
            for (MesGroupItem g : groups) {
                if (!TextUtils.isEmpty(stringIds)) {
                    stringIds = stringIds + "," + g.getGroupID();
                } else {
                    stringIds = String.valueOf(g.getGroupID());
                }
            }

            if (this.publicationFavorite != null) {
                this.publicationFavorite.groups = stringIds;
            }
            Logger.d(TAG, "List Group:" + stringIds);
            PreferenceUtils.saveString("publication_group_ids", stringIds, this.mActivity);
        } else {
            if (this.publication != null) {
                this.publication.setGroupes(groups);
            }
            if (this.publicationFavorite != null) {
                this.publicationFavorite.groups = "";
            }
            PreferenceUtils.saveString("publication_group_ids", "", this.mActivity);
        }

        // Same rule as for groups: "" is stored when nothing is selected, and the publication's
        // hunts are emptied.
        if (hunts.size() > 0) {
            if (this.publication != null) {
                this.publication.setHunts(hunts);
            }
            // Same join as for groups, e.g. hunts 3 and 8 give "3,8".
            String stringIds = "";
            for (MesLounges l : hunts) {
                if (!TextUtils.isEmpty(stringIds)) {
                    stringIds = stringIds + "," + l.getLoungeId();
                } else {
                    stringIds = String.valueOf(l.getLoungeId());
                }
            }
            if (this.publicationFavorite != null) {
                this.publicationFavorite.hunts = stringIds;
            }
            Logger.d(TAG, "List Hunt:" + stringIds);
            PreferenceUtils.saveString("publication_hunt_ids", stringIds, this.mActivity);

        } else {
            if (this.publication != null) {
                this.publication.setHunts(hunts);
            }
            if (this.publicationFavorite != null) {
                this.publicationFavorite.hunts = "";
            }
            PreferenceUtils.saveString("publication_hunt_ids", "", this.mActivity);
        }
        // Receivers are written only when at least one is checked; with none checked, the
        // favourite's receivers and the stored observation keep their earlier values.
        if (receivers.size() > 0) {
            if (this.publicationFavorite != null) {
                this.publicationFavorite.receivers = receivers;
            }
            try {
                // The stored observation JSON gets its "receivers" array replaced by one object
                // per checked receiver, each {"receiver": id}; getWebserviceDetails accepts this
                // "receiver" key when it reads the array back. Any parse or write error leaves the
                // stored value unchanged, since the save is the last step.
                String currentObservation = PreferenceUtils.getString("obser_value",null,mActivity);
                if(!TextUtils.isEmpty(currentObservation)){
                    JSONObject mCurrentObservation = new JSONObject(currentObservation);
                    if(mCurrentObservation.has("observation")){
                        JSONObject observation = mCurrentObservation.getJSONObject("observation");
                        if(observation.has("receivers")){
                            observation.remove("receivers");
                        }
                        JSONArray receiver = new JSONArray();
                        for(int i = 0; i< receivers.size();i++){
                            Receiver r = receivers.get(i);
                            JSONObject obj = new JSONObject();
                            obj.put("receiver",r.id);
                            receiver.put(obj);
                        }
                        observation.put("receivers",receiver);
                        PreferenceUtils.saveString("obser_value", mCurrentObservation.toString(), this.mActivity);
                    }
                }
            }catch (Exception e){

            }

        }
    }

    /**
     * Dispatches the clicks on back, cancel, next, the friends and members rows and the people
     * row.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back: {
                onBackPress();
            }
            break;
            case R.id.btn_cancel: {
                // When the alert's listener reports true, publication is replaced by a new
                // instance read back from a parcel of the application's edit publication, so later
                // edits on this screen go to that new instance.
                showAlertPublication(from, new BaseFragment.AlertListener() {
                    @Override
                    public void finish(boolean isFinished) {
                        if (isFinished) {
                            Publications editPublications = ((NaturapassApplication) mActivity
                                    .getApplicationContext())
                                    .getmEditPublications();
                            if (editPublications != null) {
                                // The read must start from position 0, because writing leaves the
                                // position at the end of the data.
                                Parcel parcel = Parcel.obtain();
                                editPublications.writeToParcel(parcel, 0);
                                parcel.setDataPosition(0);
                                publication = Publications.CREATOR.createFromParcel(parcel);
                                parcel.recycle();
                            }
                        }
                    }
                });
            }
            break;
            case R.id.btn_suivant: {
                // saveData runs first, so each of the three paths below works on the current
                // choices.
                saveData();
                // A new post goes on to ValidationFragment; a favourite sets a preference flag and
                // goes back; an edited publication is sent with an update task.
                if (this.publication == null) {
                    if (this.publicationFavorite == null) {
                        FragmentTransaction transaction = mActivity
                                .getSupportFragmentManager()
                                .beginTransaction();
                        transaction.addToBackStack("ValidationFragment");
                        transaction
                                .replace(
                                        R.id.content_frame,
                                        ValidationFragment.createInstance(null,this.from),
                                        "ValidationFragment").commit();
                    } else {
                        // Marks the favourite's sharing as changed for whatever code reads this
                        // preference, the favourite object itself having been updated by saveData.
                        PreferenceUtils.saveBoolean("fav_partage_change", true, this.mActivity);
                        onBackPress();
                    }

                } else {
                    new UpdatePublicationDoInBackground(mActivity, this.publication,
                            new UpdatePublicationDoInBackground.UpdateListener() {
                                @Override
                                public void finish(boolean isFinished, Publications item) {
                                    if (isFinished) {
                                        showAlertEditPublication(new BaseFragment.AlertListener() {

                                            @Override
                                            public void finish(boolean good) {
                                                // Pops entries from the top down to the index given
                                                // by getIndex, inclusive, e.g. 5 entries and an
                                                // index of 2 give 3 pops.
                                                int tag = getIndex("EditListFragment");

                                                FragmentManager manager = mActivity
                                                        .getSupportFragmentManager();
                                                for (int i = manager.getBackStackEntryCount() - 1; i >= tag; i--) {
                                                    manager.popBackStack();
                                                }
                                                ((NaturapassApplication) mActivity
                                                        .getApplicationContext()).setShowAlertExist(-1);
                                                ((NaturapassApplication) mActivity
                                                        .getApplicationContext()).setmEditPublications(null);
                                                ((NaturapassApplication) mActivity
                                                        .getApplicationContext()).setPublications(null);
                                            }
                                        });



                                    }
                                }
                            }, UpdatePublicationDoInBackground.SHARING,false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            }
            break;
            case R.id.amis_layout: {
                // Friends toggles between options 1 and 0, whatever was on before, e.g. "3"
                // becomes "1" and "1" becomes "0". The preference, the publication and the
                // favourite are all kept in step.
                String share = PreferenceManager
                        .getPublicationSettingShareOption(this.mActivity);

                if (share.equals("1")) {
                    PreferenceManager.setPublicationSettingShareOption("0", mActivity);
                    if (this.publication != null) {
                        this.publication.setShare("0");
                    }
                    if (this.publicationFavorite != null) {
                        this.publicationFavorite.share = 0;
                    }
                    checkbox1.setImageResource(R.drawable.check);
                    checkbox2.setImageResource(R.drawable.check);

                } else {
                    PreferenceManager.setPublicationSettingShareOption("1", mActivity);
                    if (this.publication != null) {
                        this.publication.setShare("1");
                    }
                    if (this.publicationFavorite != null) {
                        this.publicationFavorite.share = 1;
                    }
                    checkbox1.setImageResource(R.drawable.check_active);
                    checkbox2.setImageResource(R.drawable.check);
                }
            }
            break;
            case R.id.natura_layout: {
                String share = PreferenceManager
                        .getPublicationSettingShareOption(this.mActivity);

                // Members toggles between options 3 and 0 in the same way, e.g. "1" becomes "3"
                // and "3" becomes "0"; with 3 on, friends is drawn with the inactive image.
                if (share.equals("3")) {
                    PreferenceManager.setPublicationSettingShareOption("0", mActivity);
                    if (this.publication != null) {
                        this.publication.setShare("0");
                    }
                    if (this.publicationFavorite != null) {
                        this.publicationFavorite.share = 0;
                    }
                    checkbox1.setImageResource(R.drawable.check);
                    checkbox2.setImageResource(R.drawable.check);

                } else {
                    PreferenceManager.setPublicationSettingShareOption("3", mActivity);
                    if (this.publication != null) {
                        this.publication.setShare("3");
                    }
                    if (this.publicationFavorite != null) {
                        this.publicationFavorite.share = 3;
                    }
                    checkbox1.setImageResource(R.drawable.check_inactive);
                    checkbox2.setImageResource(R.drawable.check_active);
                }
            }
            break;
            case R.id.other_people_layout:{
                // Unticking also empties the chosen people and the search text; ticking only opens
                // the section and keeps the list as it is.
                if(peopleSelected){
                    peopleSelected = false;
                    checkbox3.setImageResource(R.drawable.check);
                    people_content.setVisibility(View.GONE);
                    listPerson.clear();
                    personAdapter.notifyDataSetChanged();
                    search_editext.setText("");
                }else{
                    peopleSelected = true;
                    checkbox3.setImageResource(R.drawable.check_active);
                    people_content.setVisibility(View.VISIBLE);
                }

            }
            break;
            default:
                break;
        }
    }

    /**
     * Header row of listData (type 0), showing a section title.
     */
    class SectionItem implements Item {
        public String title;

        public SectionItem(String title) {
            this.title = title;
        }

        public int getItemType() {
            return 0;
        }

    }

    /**
     * Selectable row of listData (type 1). type tells group, hunt or receiver; isSelected is
     * flipped by the row click and read by saveData.
     */
    public class GroupHunt implements Item {
        public String id;
        public String name;
        public String image;
        public int type;
        public boolean isSelected;

        @Override
        public int getItemType() {
            return 1;
        }
    }

    /**
     * Renders listData as section headers and checkable rows.
     */
    public class GroupListAdapater extends BaseAdapter {
        private LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public class HeaderViewHolder {
            TextView tvTitle;
        }

        class ItemViewHolder {
            RelativeLayout mRelativeLayoutMain;
            ImageView ivLogo;
            ImageView cbState;
            TextView tvTitle;
        }

        public int getCount() {
            return listData.size();
        }

        /**
         * Returns the position itself; row data is always read from listData by index.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * No view types are declared, so a recycled view may belong to the other kind of row; the
         * tag type is checked and a fresh view is inflated when it does not match.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final Item item = listData.get(position);
            if (item != null) {
                if (item.getItemType() == 0) {
                    final HeaderViewHolder holder;
                    if (convertView == null
                            || (convertView != null && (convertView.getTag() instanceof ItemViewHolder))) {
                        convertView = inflater.inflate(
                                R.layout.discussion_list_header, null);
                        holder = new HeaderViewHolder();
                        holder.tvTitle = (TextView) convertView
                                .findViewById(R.id.text);
                        convertView.setTag(holder);
                    } else {
                        holder = (HeaderViewHolder) convertView.getTag();
                    }

                    SectionItem section = (SectionItem) item;
                    // Headers get no click or long-click handling.
                    convertView.setOnClickListener(null);
                    convertView.setOnLongClickListener(null);
                    convertView.setLongClickable(false);

                    /** Cheange TExt ICI pour les sections */
                    holder.tvTitle.setText(section.title);
                    holder.tvTitle.setTypeface(helevita_bold);
                    holder.tvTitle.setTextColor(mActivity.getResources().getColor(R.color.partager_gray));
                } else if (item.getItemType() == 1) {
                    final ItemViewHolder holder;
                    if (convertView == null
                            || (convertView != null && (convertView.getTag() instanceof HeaderViewHolder))) {
                        convertView = inflater.inflate(
                                R.layout.share_group_list_item, parent, false);
                        holder = new ItemViewHolder();
                        holder.tvTitle = (TextView) convertView
                                .findViewById(R.id.text_tv);
                        holder.ivLogo = (ImageView) convertView
                                .findViewById(R.id.logo_image);
                        holder.cbState = (ImageView) convertView
                                .findViewById(R.id.chkState);
                        holder.mRelativeLayoutMain = (RelativeLayout) convertView
                                .findViewById(R.id.text_layout);
                        convertView.setTag(holder);
                    } else {
                        holder = (ItemViewHolder) convertView.getTag();
                    }
                    final GroupHunt gh = (GroupHunt) item;
                    // Receiver rows get the ic_chasses icon; group and hunt rows get the
                    // soucia_icon.
                    holder.ivLogo.setImageResource(gh.type == TYPE_FEDERATION ? R.drawable.ic_chasses : R.drawable.soucia_icon);
                    holder.tvTitle.setTypeface(helevita_regular);
                    holder.tvTitle.setTextColor(getResources().getColor(R.color.partager_gray));
                    /** Cheange TExt ICI pour les fields */
                    if (!TextUtils.isEmpty(gh.name)
                            && !gh.name.equals("null")) {
                        holder.tvTitle.setText(Html.fromHtml(gh.name));
                    }
                    // The check state is restored from the model on each bind, because views are
                    // recycled between rows.
                    holder.cbState.setSelected(gh.isSelected);
                    holder.mRelativeLayoutMain
                            .setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    // Receiver rows cannot be toggled while a publication is
                                    // edited.
                                    if (publication != null && gh.type == TYPE_FEDERATION) {
                                        return;
                                    }
                                    // Flips both the drawn state and the model, so saveData sees
                                    // the change without a rebind.
                                    if (gh.isSelected) {
                                        holder.cbState.setSelected(false);
                                        gh.isSelected = false;
                                    } else {
                                        holder.cbState.setSelected(true);
                                        gh.isSelected = true;
                                    }
                                }
                            });
                }
            }
            return convertView;
        }
    }

    /**
     * Exact string match against groupIds, so "12" matches only "12"; null ids give false.
     */
    private boolean isExistedGroup(String id) {
        if (groupIds != null) {
            List<String> list = Arrays.asList(groupIds);
            return list.contains(id);
        } else {
            return false;
        }
    }

    /**
     * Same lookup as isExistedGroup, against huntIds.
     */
    private boolean isExistedHunt(String id) {
        if (huntIds != null) {
            List<String> list = Arrays.asList(huntIds);
            return list.contains(id);
        } else {
            return false;
        }
    }


    /**
     * Lists the chosen people from listPerson, each with a remove button.
     */
    public class SearchAdapter extends BaseAdapter {
        private LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        public int getCount() {
            return listPerson.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position){
            return position;
        }

        class ItemViewHolder {
            TextView title;
            RelativeLayout rl_remove;
            View line1;
            ImageView icon;
        }

        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // An empty entry binds nothing and returns convertView as it came.
            final String text = listPerson.get(position);
            if(!TextUtils.isEmpty(text)) {
                int index = text.indexOf("_");
                String iduser = text.substring(0, index);
                String fullname = text.substring(index + 1, text.length());
                final ItemViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.filter_qui_item, parent, false);
                    holder = new ItemViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.text);
                    holder.rl_remove = (RelativeLayout) convertView.findViewById(R.id.delete);
                    holder.line1 = convertView.findViewById(R.id.line1);
                    holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    convertView.setTag(holder);
                } else {
                    holder = (ItemViewHolder) convertView.getTag();
                }
                holder.title.setTypeface(helevita_regular);
                holder.title.setText(fullname);
                holder.rl_remove.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(R.drawable.map_filter_remove_icon);
                holder.rl_remove.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes by the position captured at bind time; removing the last person
                        // closes the people section, unticks checkbox3 and clears the search text.
                        listPerson.remove(position);
                        if(listPerson.size() == 0){
                            peopleSelected = false;
                            checkbox3.setImageResource(R.drawable.check);
                            people_content.setVisibility(View.GONE);
                            search_editext.setText("");
                        }
                        notifyDataSetChanged();
                    }
                });
                // The divider is hidden under the last row only.
                holder.line1.setVisibility(position == listPerson.size() - 1 ? View.GONE : View.VISIBLE);
            }
            return convertView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the action bar and sets the toolbar colour and title each time the screen returns.
        mActivity.getSupportActionBar().show();
        setToolbarColorTitle(
                R.color.mur_actionbar_background, R.string.mur);
    }

    /**
     * Builds the rows off the main thread into tmp, then swaps them into listData on the main
     * thread.
     */
    private class GetGroupesDoInBackroundOffline extends AsyncTask<Void, Void, Void> {
        private ArrayList<Item> tmp;
        @Override
        protected void onPreExecute() {
            // tmp is created here on the main thread, before doInBackground fills it.
            tmp = new ArrayList<Item>();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Nothing is loaded unless at least one of the two tables has rows; then the
                // receiver section is skipped too and group_layout stays hidden.
                if (groupDB.getTotalRowsinTable() != 0
                        || huntDB.getTotalRowsinTable() != 0) {
                    getWebserviceDetails();
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips the view update if the fragment has left its activity in the meantime.
            if (isAdded()) {
                this.runPostExecute();
            }
        }

        /**
         * Order of rows: the federation section with receivers, then groups, then hunts, each
         * section header added only when its source has items.
         */
        public void getWebserviceDetails() {
            try {
                tmp.clear();
                // Receiver sources: a favourite's own receivers, shown unticked; for a new post,
                // the stored observation's receivers, shown ticked; for an edited publication, its
                // first observation's receivers, shown unticked.
                if(publication == null) {
                    if(publicationFavorite != null){
                        ArrayList<Receiver> saves = publicationFavorite.receivers;
                        if(saves != null && saves.size() > 0){
                            tmp.add(new SectionItem(mActivity.getString(R.string.partager_federation)));
                            for(Receiver save : saves){
                                GroupHunt g = new GroupHunt();
                                g.type = TYPE_FEDERATION;
                                g.id = String.valueOf(save.id);
                                g.name = save.name;
                                g.isSelected = false;

                                tmp.add(g);
                            }
                        }
                    }else{
                        // Expects JSON of the form {"observation":{"receivers":[...]}}; a missing
                        // key at any level adds no receiver rows.
                        String obsValue = PreferenceUtils.getString("obser_value",null,mActivity);
                        if(!TextUtils.isEmpty(obsValue)){
                            JSONObject mCurrentObservation = new JSONObject(obsValue);
                            if(mCurrentObservation.has("observation")){
                                JSONObject observation = mCurrentObservation.getJSONObject("observation");
                                if(observation.has("receivers")){
                                    JSONArray receivers = observation.getJSONArray("receivers");
                                    int length = receivers.length();
                                    if(length > 0){
                                        tmp.add(new SectionItem(mActivity.getString(R.string.partager_federation)));
                                        for(int i=0;i<length;i++){
                                            JSONObject temp = receivers.getJSONObject(i);
                                            GroupHunt g = new GroupHunt();
                                            g.type = TYPE_FEDERATION;
                                            // The id comes from "id", or else from "receiver", the
                                            // key that saveData writes; with neither key the id
                                            // stays null.
                                            if(temp.has("id"))
                                                g.id = temp.getString("id");
                                            else if(temp.has("receiver"))
                                                g.id = temp.getString("receiver");
                                            if(temp.has("name"))
                                                g.name = temp.getString("name");
                                            g.isSelected = true;

                                            tmp.add(g);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }else{
                    // Only the first observation's receivers are listed.
                    ArrayList<Observation> observations = publication.getObservation();
                    if(observations != null && observations.size() > 0){
                        Observation observation = observations.get(0);
                        ArrayList<Receiver> receivers = observation.listReceiver;
                        if(receivers != null && receivers.size() > 0){
                            tmp.add(new SectionItem(mActivity.getString(R.string.partager_federation)));
                            for(Receiver receiver : receivers){
                                GroupHunt g = new GroupHunt();
                                g.type = TYPE_FEDERATION;
                                g.id = String.valueOf(receiver.id);
                                g.name = receiver.name;
                                g.isSelected = false;

                                tmp.add(g);
                            }
                        }
                    }
                }

                // The header is added when any group exists, even if none passes the filter below.
                ArrayList<MesGroupItem> mesGroups = groupDB.get(true);
                if (mesGroups != null) {
                    if(mesGroups.size() > 0){
                        tmp.add(new SectionItem(mActivity.getString(R.string.partager_mes_groups)));
                    }
                    for (MesGroupItem g : mesGroups) {
                        // Only groups where the user is admin or may add are offered; each is
                        // ticked when its id is in groupIds.
                        if (g.getIsAdmin() == 1 || g.getAllowAdd() == 1) {
                            GroupHunt temp = new GroupHunt();
                            temp.type = TYPE_GROUP;
                            temp.id = String.valueOf(g.getGroupID());
                            temp.name = g.getGroupName();
                            if (isExistedGroup(String.valueOf(temp.id))) {
                                temp.isSelected = true;
                            } else {
                                temp.isSelected = false;
                            }
                            tmp.add(temp);
                        }
                    }
                }
                ArrayList<MesLounges> mesHunts = huntDB.get();
                if(mesHunts != null){
                    if(mesHunts.size() > 0){
                        tmp.add(new SectionItem(mActivity.getString(R.string.partager_mes_chasses)));
                    }
                    for(MesLounges g : mesHunts){
                        // Same filter for hunts, ticked when the id is in huntIds.
                        if(g.getIsAdmin() == 1 || g.getAllowAdd() == 1){
                            GroupHunt temp = new GroupHunt();
                            temp.type = TYPE_CHASSES;
                            temp.id = String.valueOf(g.getLoungeId());
                            temp.name = g.getLoungeName();
                            if (isExistedHunt(String.valueOf(temp.id))) {
                                temp.isSelected = true;
                            } else {
                                temp.isSelected = false;
                            }
                            tmp.add(temp);
                        }
                    }
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * listData is replaced only when rows were found; otherwise it keeps what it had and the
         * section is hidden.
         */
        public void runPostExecute() {
            showProgressDialog(false);
            if (tmp != null && tmp.size() > 0) {
                listData.clear();
                listData.addAll(tmp);
                adapater.notifyDataSetChanged();
                group_layout.setVisibility(View.VISIBLE);
            } else {
                group_layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs the user search for the text given as its single argument, optionally behind a progress
     * dialog.
     */
    private class PlacesTask extends
            AsyncTask<String, Void, String> {
        boolean isShowLoading=false;
        public PlacesTask(boolean isShowLoading) {
            this.isShowLoading = isShowLoading;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(this.isShowLoading)
                showProgressDialog(true, true);
        }
        @Override
        protected String doInBackground(String... url) {
            // For storing data from web service
            String data = "";
            StringBuilder builder_url = new StringBuilder();
            // The URL is the users_url text, "/", the search_user_url text, then "q=" and the
            // query.
            builder_url.append(mActivity.getString(R.string.users_url));
            builder_url.append("/");
            builder_url.append(mActivity
                    .getString(R.string.search_user_url));
            builder_url.append("q=");
            // The query text is URL-encoded before it is appended to the URL.
            builder_url.append(Uri.encode(url[0]));
            try {
                WebResponse resp = BaseWebService.getInstance().get(
                        builder_url.toString());
                // Any status other than 200, or an exception, leaves data as "".
                if (resp.code == 200) {
                    data = resp.content;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            // Parsing starts for every result, including "", which then yields an empty list.
            super.onPostExecute(result);
            // ParserTask parses the user search JSON in a non-ui thread
            ParserTask parserTask = new ParserTask();
            // Start parsing the users in JSON format
            parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,result);
        }
    }

    /** A class to parse the user search results in non-ui thread */
    private class ParserTask extends
            AsyncTask<String, Integer, List<HashMap<String, String>>> {
        JSONObject jObject;

        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {

            List<HashMap<String, String>> places = new ArrayList<HashMap<String, String>>();

            try {
                // An empty or non-JSON body makes this throw, and the empty list is returned.
                jObject = new JSONObject(jsonData[0]);
                /** Getting the parsed data as a List construct */
                if (jObject != null) {
                    if (jObject.has("users")) {
                        // Each user gives one map with "_id" from "id" and "description" from
                        // "fullname", the keys that the dropdown click handler reads.
                        JSONArray users = new JSONArray(
                                jObject.getString("users"));
                        for (int i = 0; i < users.length(); i++) {
                            String iduser = users.getJSONObject(i)
                                    .getString("id");
                            String fullname = users.getJSONObject(i).getString(
                                    "fullname");
                            HashMap<String, String> hm = new HashMap<String, String>();
                            hm.put("_id", iduser);
                            hm.put("description", fullname);
                            places.add(hm);
                        }

                    }

                }
            } catch (Exception e) {
                Log.d("Exception", e.toString());
            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {
            // Closes the dialog even when the search ran without one.
            showProgressDialog(false);
            // Shows each map's "description" in text1; this local from hides the fragment's from
            // field inside this method.
            String[] from = new String[] { "description" };
            int[] to = new int[] { android.R.id.text1 };
            if (result != null) {


                // Creating a SimpleAdapter for the AutoCompleteTextView
                SimpleAdapter adapter = new SimpleAdapter(getContext(),result, android.R.layout.simple_list_item_1, from,to);
                // Setting the adapter
                search_editext.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                // The dropdown is opened even when the list is empty.
                search_editext.showDropDown();
            }

        }

    }
}
