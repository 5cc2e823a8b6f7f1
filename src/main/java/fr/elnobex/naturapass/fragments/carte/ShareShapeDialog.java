/*
 * Shows a dialog for picking who a map shape is shared with, and hands the choice back through a
 * listener. The constructor takes the shape's current sharing level and its group and hunt id
 * lists. onCreate wires three mutually exclusive audience rows, a people search box and a list of
 * groups and hunts that a background task loads from the local databases. Validating writes the
 * picked groups and hunts into the shared MapColorItem before calling the listener. Cancelling
 * puts the shape's original values back and calls the same listener, so callers always receive the
 * MapColorItem once before the dialog closes.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Item;
import fr.elnobex.naturapass.bean.MapColorItem;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.dialogs.BaseDialog;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;
import fr.jaldalia.widget.PlaceAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareShapeDialog extends BaseDialog implements View.OnClickListener {
    private final String TAG = getClass().getName();
    private Context context;
    private RelativeLayout btn_annuler;
    private RelativeLayout amisView;
    private RelativeLayout moiView;
    private RelativeLayout membresView;
    private ExpandableHeightListView listview;

    private ImageView checkbox1;
    private ImageView checkbox2;
    private ImageView checkbox3;
    private ImageView checkbox0;

    /**
     * Rows of the group/hunt list, holding SectionItem headers (type 0) and GroupHunt rows (type
     * 1). Both the adapter and saveData read it, and only runPostExecute replaces its contents.
     */
    private ArrayList<Item> listData = new ArrayList<>();
    private RelativeLayout btn_valider;

    private GroupListAdapater adapater;
    private MapColorItem colorItem;
    /**
     * Caller context code, compared against NPConstants.FROM_MAP and FROM_MUR to pick the checkbox
     * images. Any other value falls through to the pink style.
     */
    private int from = NPConstants.FROM_MUR;
    private RelativeLayout llRoot;
    private TextView txt_btn_annuler;
    private TextView txt_btn_suivant;
    private TextView tvLine1;

    private GroupDB groupDB;
    private HuntDB huntDB;

    //più les personnes ou les amis
    private RelativeLayout other_people_layout;
    private RelativeLayout people_content;
    private PlaceAutoCompleteTextView search_editext;
    private ImageView imgsearch;
    /**
     * People picked from the search, each stored as "<id>_<fullname>". SearchAdapter splits each
     * entry again at the first underscore.
     */
    private ArrayList<String> listPerson;
    private SearchAdapter personAdapter;
    private ExpandableHeightListView lst_person;
    private RelativeLayout group_layout;



    private ShareShapeDialogListener listener;

    /**
     * Values for GroupHunt.type. saveData only handles TYPE_GROUP and TYPE_HUNT, and rows of any
     * other type are skipped when saving.
     */
    private final int TYPE_GROUP = 0;
    private final int TYPE_HUNT = 1;
    private final int TYPE_FEDERATION = 2;
    private Shape etShape;
    /**
     * Ids parsed from the shape's stored lists. They are used to pre-select list rows and to
     * restore colorItem when the dialog is cancelled, and stay null when the shape has none.
     */
    private String[] groupIds;
    private String[] huntIds;
    private boolean peopleSelected = false;

    /**
     * Set when a suggestion is picked so that the text change that follows does not start another
     * search. The next delayed text check clears it again.
     */
    private boolean isLockSearch = false;
    /**
     * Drawable used for a checked audience row, chosen in onCreate from the caller context.
     */
    private int checkResource = R.drawable.check_active;

    /**
     * colorItem is modified in place and later handed to the listener, so it must not be null.
     * When a shape is given, its sharing level overwrites colorItem.share straight away.
     */
    public ShareShapeDialog(Context context, Shape shape, int from, MapColorItem colorItem, ShareShapeDialogListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.from = from;
        this.colorItem = colorItem;
        this.etShape = shape;
        if (etShape != null) {
            this.colorItem.share = etShape.getSharing();
            String groupIdsString = etShape.getGroupIds();
            if (!TextUtils.isEmpty(groupIdsString)) {
                // Strips the brackets and splits on commas, so "[12,34]" becomes {"12","34"}.
                // Entries are kept as strings and matched as strings in isExistedGroup.
                this.groupIds = groupIdsString.replaceAll("\\[|\\]", "").split(",");

            }

            String huntIdsString = etShape.getHuntIds();
            if (!TextUtils.isEmpty(huntIdsString)) {
                this.huntIds = huntIdsString.replaceAll("\\[|\\]", "").split(",");
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate and setContentView, because a window feature cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_shape_dialog);
        groupDB = GroupDB.getInstance();
        huntDB = HuntDB.getInstance();

        llRoot = (RelativeLayout) findViewById(R.id.root);

        txt_btn_annuler = (TextView) findViewById(R.id.txt_btn_annuler);
        txt_btn_suivant = (TextView) findViewById(R.id.txt_btn_suivant);
        btn_valider = (RelativeLayout) findViewById(R.id.btn_valider);
        btn_annuler = (RelativeLayout) findViewById(R.id.btn_annuler);
        tvLine1 = (TextView) findViewById(R.id.pub_un_msg);
        checkbox1 = (ImageView) findViewById(R.id.checkbox1);
        checkbox2 = (ImageView) findViewById(R.id.checkbox2);
        checkbox3 = (ImageView) findViewById(R.id.checkbox3);
        checkbox0 = (ImageView) findViewById(R.id.checkbox0);


        //chasse + groups
        group_layout = (RelativeLayout) findViewById(R.id.group_layout);
        group_layout.setVisibility(View.GONE);


        moiView = (RelativeLayout) findViewById(R.id.moi_layout);
        amisView = (RelativeLayout) findViewById(R.id.amis_layout);
        membresView = (RelativeLayout) findViewById(R.id.natura_layout);
        listview = (ExpandableHeightListView) findViewById(R.id.listGroup);


        other_people_layout = (RelativeLayout) findViewById(R.id.other_people_layout);
        people_content = (RelativeLayout) findViewById(R.id.people_content);
        search_editext = (PlaceAutoCompleteTextView) findViewById(R.id.search_editext);
        imgsearch = (ImageView) findViewById(R.id.imgsearch);
        lst_person = (ExpandableHeightListView) findViewById(R.id.listPeople);
        lst_person.setExpanded(true);

        // The chosen drawable marks the active audience row and the people row. List rows use
        // selector backgrounds picked separately in GroupListAdapater.getView.
        if (this.from == NPConstants.FROM_MAP) {
            checkResource = R.drawable.map_checkbox_check;
        } else if (this.from == NPConstants.FROM_MUR) {
            checkResource = R.drawable.check_active;
        } else {
            checkResource = R.drawable.check_select_pink;
        }


        //View Share 
        switch (colorItem.share) {
            case 0:
                checkbox0.setImageResource(checkResource);
                checkbox1.setImageResource(R.drawable.check);
                checkbox2.setImageResource(R.drawable.check);
                break;
            case 1:
                checkbox0.setImageResource(R.drawable.check);
                checkbox1.setImageResource(checkResource);
                checkbox2.setImageResource(R.drawable.check);
                break;
            case 3:
                checkbox0.setImageResource(R.drawable.check);
                checkbox1.setImageResource(R.drawable.check);
                checkbox2.setImageResource(checkResource);
                break;
            default:
                checkbox0.setImageResource(R.drawable.check);
                checkbox1.setImageResource(R.drawable.check);
                checkbox2.setImageResource(R.drawable.check);
                break;


        }

        listPerson = new ArrayList<>();
        personAdapter = new SearchAdapter();
        lst_person.setAdapter(personAdapter);
        // With a threshold of 1, the dropdown may filter from the first typed character. Network
        // searches themselves are started only by the listeners below.
        search_editext.setThreshold(1);

        // The keyboard search action starts a search with a progress dialog, whatever the length
        // of the text.
        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    PlacesTask placesTask = new PlacesTask(true);
                    placesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, search_editext.getText().toString());
                    return true;
                }
                return false;
            }
        });

        search_editext.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The length check runs 100 ms after the edit. A suggestion pick sets isLockSearch
                // in that gap, so the text it writes starts no new search. Any check that finds
                // the lock set or fewer than 4 trimmed characters clears the lock instead.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (search_editext
                                .getText()
                                .toString()
                                .trim().length() >= 4 && !isLockSearch) {
                            // Automatic searches run without a progress dialog. Typing "Jean" (4
                            // characters) triggers one, while "Jea" does not.
                            PlacesTask placesTask = new PlacesTask(false);
                            placesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, search_editext.getText().toString());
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
                isLockSearch = true;
                // Each suggestion is a map built by ParserTask, with "_id" and "description" keys.
                HashMap<String, String> hm = (HashMap<String, String>) search_editext.getAdapter().getItem(position);
                String _id = hm.get("_id");
                String description = hm.get("description");
                // Picking id 42 named "Jean Dupont" stores "42_Jean Dupont". An identical entry
                // already in the list is not added twice.
                String person = _id + "_" + description;
                if (!listPerson.contains(person)) {

                    listPerson.add(_id + "_" + description);
                    personAdapter.notifyDataSetChanged();
                }


            }
        });

        // The search icon does the same as the keyboard search action.
        imgsearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PlacesTask placesTask = new PlacesTask(true);
                placesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, search_editext.getText().toString());
            }
        });


        //List Groups + Chasse
        listview.setExpanded(true);
        adapater = new GroupListAdapater();
        listview.setAdapter(adapater);


        amisView.setOnClickListener(this);
        membresView.setOnClickListener(this);
        other_people_layout.setOnClickListener(this);
        btn_valider.setOnClickListener(this);
        btn_annuler.setOnClickListener(this);
        moiView.setOnClickListener(this);

        overrideFonts(llRoot);
        tvLine1.setTypeface(helevita_bold);
        txt_btn_annuler.setTypeface(helevita_bold);
        txt_btn_suivant.setTypeface(helevita_bold);

        // Loads groups and hunts off the main thread. group_layout stays hidden until the task
        // finds at least one row.
        GetGroupesDoInBackroundOffline task = new GetGroupesDoInBackroundOffline();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        // The three audience rows act like radio buttons over colorItem.share, with values 0, 1
        // and 3. Tapping the checked row sets share back to 0 and clears all three images. The
        // people row is toggled on its own.
        switch (v.getId()) {
            case R.id.moi_layout:

                // share is 0 after both branches. Only the images shown differ.
                if (colorItem.share == 0) {
                    colorItem.share = 0;

                    checkbox0.setImageResource(R.drawable.check);
                    checkbox1.setImageResource(R.drawable.check);
                    checkbox2.setImageResource(R.drawable.check);
                } else {
                    colorItem.share = 0;
                    checkbox0.setImageResource(checkResource);
                    checkbox2.setImageResource(R.drawable.check);
                    checkbox1.setImageResource(R.drawable.check);
                }
                break;
            case R.id.amis_layout:

                if (colorItem.share == 1) {
                    colorItem.share = 0;
                    checkbox0.setImageResource(R.drawable.check);
                    checkbox1.setImageResource(R.drawable.check);
                    checkbox2.setImageResource(R.drawable.check);
                } else {
                    colorItem.share = 1;
                    checkbox0.setImageResource(R.drawable.check);
                    checkbox1.setImageResource(checkResource);
                    checkbox2.setImageResource(R.drawable.check);
                }
                break;
            case R.id.natura_layout:

                if (colorItem.share == 3) {
                    colorItem.share = 0;
                    checkbox0.setImageResource(R.drawable.check);
                    checkbox1.setImageResource(R.drawable.check);
                    checkbox2.setImageResource(R.drawable.check);
                } else {
                    colorItem.share = 3;
                    checkbox0.setImageResource(R.drawable.check);
                    checkbox1.setImageResource(R.drawable.check);
                    checkbox2.setImageResource(checkResource);
                }
                break;
            case R.id.other_people_layout:
                // Turning the people row off also empties the picked people and the search text.
                // Turning it back on starts from an empty list.
                if (peopleSelected) {
                    peopleSelected = false;
                    checkbox3.setImageResource(R.drawable.check);
                    people_content.setVisibility(View.GONE);
                    listPerson.clear();
                    personAdapter.notifyDataSetChanged();
                    search_editext.setText("");
                } else {
                    peopleSelected = true;
                    checkbox3.setImageResource(checkResource);
                    people_content.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.btn_valider:
                // saveData must run before the listener so that colorItem carries the current
                // group and hunt selection.
                saveData();
                listener.onSelected(colorItem);
                dismiss();
                break;
            case R.id.btn_annuler:
                // Cancelling brings back the shape's original sharing level, or 0 for a new shape.
                // Ids that are edited in the list but not validated are dropped.
                if (etShape == null) {
                    colorItem.share = 0;
                } else {

                    colorItem.share = etShape.getSharing();
                    // Rebuilds the comma list from the parsed ids, so "[5,9]" comes back as "5,9".
                    // When the shape had no groups, colorItem.groupIds keeps whatever value it
                    // had.
                    if (groupIds != null && groupIds.length > 0) {
                        String selectedGroup = "";
                        for (int i = 0; i < groupIds.length; i++) {
                            if (TextUtils.isEmpty(selectedGroup)) {
                                selectedGroup = groupIds[i];
                            } else {
                                selectedGroup += "," + groupIds[i];
                            }

                        }
                        colorItem.groupIds = selectedGroup;
                    }

                    if (huntIds != null && huntIds.length > 0) {
                        String selectedHunt = "";
                        for (int i = 0; i < huntIds.length; i++) {
                            if (TextUtils.isEmpty(selectedHunt)) {
                                selectedHunt = huntIds[i];
                            } else {
                                selectedHunt += "," + huntIds[i];
                            }

                        }
                        colorItem.huntIds = selectedHunt;
                    }
                }

                listener.onSelected(colorItem);
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Collects every checked GroupHunt row and writes the ids as comma lists into
     * colorItem.groupIds and colorItem.huntIds. With nothing checked each field is set to "".
     * Header rows, unchecked rows and rows of other types are skipped.
     */
    public void saveData() {
        ArrayList<MesGroupItem> listSeletedGroup = new ArrayList<>();
        ArrayList<MesLounges> listSeletedHunt = new ArrayList<>();
        if (listData != null) {
            for (Item item : listData) {
                if (item.getItemType() == 1) {
                    GroupHunt groupHunt = (GroupHunt) item;
                    if (groupHunt.isSelected) {
                        switch (groupHunt.type) {
                            case TYPE_GROUP:
                                MesGroupItem mesGroupItem = new MesGroupItem();
                                // The ids were built with String.valueOf from integer database ids
                                // in getWebserviceDetails, so parsing them back gives the same
                                // numbers.
                                mesGroupItem.setGroupID(Integer.parseInt(groupHunt.id));
                                mesGroupItem.setGroupName(groupHunt.name);
                                listSeletedGroup.add(mesGroupItem);
                                break;
                            case TYPE_HUNT:
                                MesLounges mesLounges = new MesLounges();
                                mesLounges.setLoungeId(Integer.parseInt(groupHunt.id));
                                mesLounges.setLoungeName(groupHunt.name);
                                listSeletedHunt.add(mesLounges);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            // Joins the ids with commas. Picked groups 5 and 9 give "5,9", and a single group 7
            // gives "7".
            if (listSeletedGroup.size() > 0) {
                String selectedGroup = "";
                for (MesGroupItem mesGroupItem : listSeletedGroup) {
                    if (!TextUtils.isEmpty(selectedGroup)) {
                        selectedGroup += "," + mesGroupItem.getGroupID();
                    } else {
                        selectedGroup = String.valueOf(mesGroupItem.getGroupID());
                    }
                }
                colorItem.groupIds = selectedGroup;
            } else {
                colorItem.groupIds = "";
            }

            if (listSeletedHunt.size() > 0) {
                String selectedHunt = "";
                for (MesLounges mesLounges : listSeletedHunt) {
                    if (!TextUtils.isEmpty(selectedHunt)) {
                        selectedHunt += "," + mesLounges.getLoungeId();
                    } else {
                        selectedHunt = String.valueOf(mesLounges.getLoungeId());
                    }
                }
                Logger.d(TAG, "List Hunt:" + selectedHunt);
                colorItem.huntIds = selectedHunt;
            } else {
                colorItem.huntIds = "";
            }
        }
    }


    /**
     * Non-clickable header row for a list section. getItemType returns 0, which the adapter and
     * saveData use to tell it apart from a GroupHunt.
     */
    class SectionItem implements Item {
        public String title;

        public SectionItem(String header) {
            super();
            this.title = header;
        }

        @Override
        public int getItemType() {
            return 0;
        }
    }

    /**
     * A group or hunt row. isSelected is the checkbox state, toggled by row taps and read by
     * saveData, and type holds one of the TYPE_ constants.
     */
    public class GroupHunt implements Item {
        public boolean isSelected;
        public int type;
        public String id;
        public String name;
        public String image;

        @Override
        public int getItemType() {
            return 1;
        }
    }


    /**
     * Draws listData as a mix of header rows and checkable group/hunt rows. A recycled view is
     * reused only when its tag holds the matching holder class; otherwise a new view is inflated.
     */
    public class GroupListAdapater extends BaseAdapter {
        private LayoutInflater inflater;

        public GroupListAdapater() {
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }


        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the row object. Callers needing the row read listData
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            Item mCurrent = listData.get(position);
            if (mCurrent != null) {
                if (mCurrent.getItemType() == 0) {
                    HeaderViewHolder holder = null;
                    // A recycled view whose tag holds the other holder type came from a GroupHunt
                    // row, so it cannot be reused for a header and a new one is inflated.
                    if (view == null || view.getTag() instanceof ItemViewHolder) {
                        view = inflater.inflate(R.layout.map_share_header_item, null);
                        holder = new HeaderViewHolder();
                        holder.tvTitle = (TextView) view.findViewById(R.id.text);
                        view.setTag(holder);

                    } else {
                        holder = (HeaderViewHolder) view.getTag();
                    }

                    SectionItem item = (SectionItem) mCurrent;
                    // Clears listeners that may still be attached to a reused view, so header rows
                    // do not react to taps.
                    view.setOnClickListener(null);
                    view.setOnLongClickListener(null);
                    view.setLongClickable(false);
                    holder.tvTitle.setText(item.title);
                    holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.dark_black));
                    holder.tvTitle.setTypeface(helevita_bold);

                } else if (mCurrent.getItemType() == 1) {
                    ItemViewHolder holder = null;
                    if (view == null || view.getTag() instanceof HeaderViewHolder) {
                        view = inflater.inflate(R.layout.carte_share_shape_list_item, parent, false);
                        holder = new ItemViewHolder();
                        holder.tvTitle = (TextView) view.findViewById(R.id.text_tv);
                        holder.ivLogo = (ImageView) view.findViewById(R.id.logo_image);
                        holder.cbState = (ImageView) view.findViewById(R.id.chkState);
                        holder.mRelativeLayoutMain = (RelativeLayout) view.findViewById(R.id.text_layout);
                        // The checkbox uses a selector background, and its look follows
                        // setSelected below. The selector is picked once per inflated view, from
                        // the dialog's caller context.
                        if (from == NPConstants.FROM_MUR) {
                            holder.cbState.setBackgroundResource(R.drawable.checkpub_selector);
                        } else if (from == NPConstants.FROM_MAP) {
                            holder.cbState.setBackgroundResource(R.drawable.checkmap_selector);
                        } else {
                            holder.cbState.setBackgroundResource(R.drawable.checkbox_selector1);
                        }
                        view.setTag(holder);

                    } else {
                        holder = (ItemViewHolder) view.getTag();
                    }

                    final GroupHunt gh = (GroupHunt) mCurrent;
                    final ItemViewHolder itemViewHolder = holder;
                    // Only type 2 rows get the hunt icon. Group (0) and hunt (1) rows both show
                    // the other icon.
                    holder.ivLogo.setImageResource(gh.type == 2 ? R.drawable.ic_chasses : R.drawable.soucia_icon);
                    holder.tvTitle.setTypeface(helevita_regular);
                    holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.partager_gray));


                    // The literal text "null" is treated as a missing name. The name is rendered
                    // as HTML so that entities in stored names are decoded.
                    if (!TextUtils.isEmpty(gh.name) && !gh.name.equals("null")) {
                        holder.tvTitle.setText(Html.fromHtml(gh.name));
                    }

                    holder.cbState.setSelected(gh.isSelected);
                    // The listener captures this row's GroupHunt and holder. Each bind replaces
                    // it, so a recycled view always toggles the row it currently shows.
                    holder.mRelativeLayoutMain.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (gh.isSelected) {
                                itemViewHolder.cbState.setSelected(false);
                                gh.isSelected = false;
                            } else {
                                itemViewHolder.cbState.setSelected(true);
                                gh.isSelected = true;
                            }
                        }
                    });
                }
            }

            return view;
        }


        public class HeaderViewHolder {
            TextView tvTitle;

        }

        class ItemViewHolder {
            ImageView ivLogo;
            TextView tvTitle;
            ImageView cbState;
            RelativeLayout mRelativeLayoutMain;
        }
    }

    /**
     * Turns the user search response into suggestion maps for the autocomplete box. The JSON must
     * have a "users" array whose elements each carry "id" and "fullname".
     */
    private class ParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {
        JSONObject jObject;

        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {
            // If parsing fails, for example on the empty string PlacesTask returns after a non-200
            // answer, the exception is logged and the users parsed so far, possibly none, are
            // returned.
            List<HashMap<String, String>> places = new ArrayList<>();
            try {
                jObject = new JSONObject(jsonData[0]);
                //Nouveau get amis

                if (jObject != null) {
                    if (jObject.has("users")) {
                        JSONArray amis = new JSONArray(jObject.getString("users"));

                        for (int i = 0; i < amis.length(); i++) {
                            String userId = amis.getJSONObject(i).getString("id");
                            String description = amis.getJSONObject(i).getString("fullname");

                            HashMap<String, String> hmPlace = new HashMap<>();
                            hmPlace.put("_id", userId);
                            hmPlace.put("description", description);
                            places.add(hmPlace);
                        }
                    }

                }
            } catch (Exception e) {
                Log.d("Exception", e.toString());
            }
            return places;
        }

        // Executed after the complete execution of doInBackground() method 
        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {
            // Always hides the progress dialog, even when PlacesTask never showed one.
            showProgressDialog(false);
            String[] from = {"description"};
            int[] to = {android.R.id.text1};
            if (result != null) {
                // Shows each suggestion's "description" in a one-line row. The full map stays
                // available for the item click listener in onCreate.
                SimpleAdapter adapter = new SimpleAdapter(getContext(), result, android.R.layout.simple_list_item_1, from, to);
                search_editext.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                search_editext.showDropDown();
            }

        }
    }


    /**
     * Runs the user search request and passes the raw response to ParserTask. isShowLoading
     * controls only whether a progress dialog appears before the request.
     */
    private class PlacesTask extends AsyncTask<String, Void, String> {
        boolean isShowLoading = false;

        public PlacesTask(boolean isShowLoading) {

            this.isShowLoading = isShowLoading;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isShowLoading)
                showProgressDialog(true);
        }

        @Override
        protected String doInBackground(String... place) {
            String data = "";
            // The query text is URL-encoded before it is appended to the URL.
            String url = mContext.getString(R.string.users_url) + "/" + mContext.getString(R.string.search_user_url) + "q=" + Uri.encode(place[0]);
            try {
                BaseWebService webService = BaseWebService.getInstance();
                WebResponse response = webService.get(url);
                // Only a 200 response body is kept. Any other status, or an exception, yields "",
                // which ParserTask turns into no suggestions.
                if (response.code == 200) {
                    data = response.content;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }

            return data;
        }

        // Executed after the complete execution of doInBackground() method 
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Parsing runs as a separate task on the thread pool. Its onPostExecute updates the
            // dropdown on the main thread.
            ParserTask parserTask = new ParserTask();
            parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        }
    }

    // *************** GROUPE + CHASSE *********************
    private class GetGroupesDoInBackroundOffline extends AsyncTask<Void, Void, Void> {
        /**
         * Rows are built here off the main thread and copied into listData only in onPostExecute,
         * so the adapter never sees a half-built list.
         */
        private ArrayList<Item> tmp;

        @Override
        protected void onPreExecute() {
            tmp = new ArrayList<Item>();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Reads the databases only if the group table or the hunt table has at least one
                // row. Otherwise tmp stays empty and the list stays hidden.
                if (groupDB.getTotalRowsinTable() != 0 || huntDB.getTotalRowsinTable() != 0) {
                    getWebserviceDetails();
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            runPostExecute();
        }

        public void getWebserviceDetails() {
            try {
                tmp.clear();
                //Add data for taskgroup
                ArrayList<MesGroupItem> listGroupes = groupDB.get(true);
                if (listGroupes != null && listGroupes.size() > 0) {
                    //create Section
                    tmp.add(new SectionItem(mContext.getString(R.string.partager_mes_groups)));
                    for (MesGroupItem mesGroup : listGroupes) {
                        if (mesGroup.getIsAdmin() == 1 || mesGroup.getAllowAdd() == 1) {
                            GroupHunt item = new GroupHunt();
                            item.type = TYPE_GROUP;
                            item.id = String.valueOf(mesGroup.getGroupID());
                            item.name = mesGroup.getGroupName();

                            // Pre-checks rows whose id is in the shape's stored list, so editing
                            // an existing shape shows its current groups as selected.
                            if (isExistedGroup(String.valueOf(item.id))) {
                                item.isSelected = true;
                            } else {
                                item.isSelected = false;
                            }
                            tmp.add(item);
                        }
                    }
                }

                //Add data for taskhunt
                ArrayList<MesLounges> listes_chasses = huntDB.get();
                if (listes_chasses != null && listes_chasses.size() > 0) {
                    //create Section
                    tmp.add(new SectionItem(mContext.getString(R.string.partager_mes_chasses)));
                    for (MesLounges chasse : listes_chasses) {
                        if (chasse.getIsAdmin() == 1 || chasse.getAllowAdd() == 1) {
                            GroupHunt item = new GroupHunt();
                            item.type = TYPE_HUNT;
                            item.id = String.valueOf(chasse.getLoungeId());
                            item.name = chasse.getLoungeName();
                            if (isExistedHunt(String.valueOf(item.id))) {
                                item.isSelected = true;
                            } else {
                                item.isSelected = false;
                            }
                            tmp.add(item);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * Runs on the main thread. It replaces listData and shows the section only when the list
         * has at least one row, or hides it otherwise.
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
     * Lists the picked people from listPerson. Each row shows the name part of the stored entry
     * and a button that removes that person.
     */
    public class SearchAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public SearchAdapter() {
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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
        public View getView(final int position, View convertView, ViewGroup parent) {

            final String person = listPerson.get(position);
            if (!TextUtils.isEmpty(person)) {
                String id, name;
                ItemViewHolder holder;
                // The id ends at the first underscore, so "42_Jean_Dupont" gives id "42" and name
                // "Jean_Dupont".
                int index = person.indexOf("_");
                id = person.substring(0, index);
                name = person.substring(index + 1, person.length());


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
                holder.title.setText(name);
                holder.rl_remove.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(R.drawable.map_filter_remove_icon);
                holder.rl_remove.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Removes the entry at the position captured when the row was bound.
                        // notifyDataSetChanged then rebinds all rows, so later rows get their new
                        // positions.
                        listPerson.remove(position);
                        // Removing the last person also turns the people row off and clears the
                        // search text, the same way tapping the people row does.
                        if (listPerson.size() == 0) {
                            peopleSelected = false;
                            checkbox3.setImageResource(R.drawable.check);
                            people_content.setVisibility(View.GONE);
                            search_editext.setText("");
                        }
                        notifyDataSetChanged();
                    }
                });

                // Hides the divider under the last row only.
                holder.line1.setVisibility(position == listPerson.size() - 1 ? View.GONE : View.VISIBLE);
            }

            return convertView;
        }

        class ItemViewHolder {
            TextView title;
            RelativeLayout rl_remove;
            View line1;
            ImageView icon;

        }

    }

    /**
     * Exact string match against the ids parsed from the shape. Returns false when the shape had
     * no group list.
     */
    private boolean isExistedGroup(String groupId) {
        if (groupIds != null) {
            return Arrays.asList(groupIds).contains(groupId);
        } else {
            return false;
        }
    }

    private boolean isExistedHunt(String huntId) {
        if (huntIds != null) {
            return Arrays.asList(huntIds).contains(huntId);
        } else {
            return false;
        }
    }

    /**
     * Called once with the shared MapColorItem, on both validate and cancel, just before the
     * dialog is dismissed.
     */
    public interface ShareShapeDialogListener {
        public void onSelected(MapColorItem colorItem);
    }


}
