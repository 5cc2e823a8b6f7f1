/*
 * Lets the user pick which observation categories from a cached category tree should be attached
 * to a hunt for one group, and posts that choice to the server. Loading is a chain: GetTree makes
 * sure a "new_tree" cache exists, then GetObservationLocalDoInBackground parses it and fills the
 * shared observations list shown by YourObservationAdapter. Row clicks set isSelected on the
 * Observation objects and update the Suivant gate. PostDataInBackground then reads those same
 * objects to build the request, or sends no category filter for the "tous" button. On success it
 * either leaves the edit flow or opens the success screen.
 */
package fr.elnobex.naturapass.fragments.chasses.creator;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateChasseChoiceGroupStep2 extends CreateChasseBaseFragment implements OnClickListener {
    private LinearLayout llContent, btnTous;
    private TextView tvTitle;
    private RelativeLayout btn_suivant;
    private ExpandableHeightListView lstYourObservation;
    private YourObservationAdapter observationAdapter;
    /**
     * Shared by the adapter, which holds this same list instance, and by PostDataInBackground,
     * which reads the isSelected flags from it; it is only refilled in place, so the adapter keeps
     * seeing it.
     */
    private ArrayList<Observation> observations;
    /**
     * Caller tag from the arguments; the value "EditChasseMainFragment" (compared ignoring case)
     * switches the button label and the exit path after a successful post.
     */
    private String from;
    /**
     * Gates the Suivant button: clicks are ignored until at least one row is selected. It is not
     * written to the saved state, so after recreation it starts false again.
     */
    private boolean isEnableSuivant = false;

    /**
     * The bundle keys "chasseID", "groupID" and "from" must match the ones read in onCreate and
     * written in onSaveInstanceState.
     */
    public static CreateChasseChoiceGroupStep2 getInstance(int lounge, int groupId, String from) {
        Bundle args = new Bundle();
        args.putInt("chasseID", lounge);
        args.putInt("groupID", groupId);
        args.putString("from", from);
        CreateChasseChoiceGroupStep2 instance = new CreateChasseChoiceGroupStep2();
        instance.setArguments(args);
        return instance;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the arguments so that values survive recreation; with
        // neither present the ids fall back to -1 and from to null.
        if (savedInstanceState != null) {
            loungeID = savedInstanceState.getInt("chasseID");
            groupID = savedInstanceState.getInt("groupID");
            from = savedInstanceState.getString("from");
        } else {
            loungeID = getArguments() != null ? getArguments().getInt("chasseID") : -1;
            groupID = getArguments() != null ? getArguments().getInt("groupID") : -1;
            from = getArguments() != null ? getArguments().getString("from") : null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes back the same three keys that onCreate reads on recreation.
        outState.putInt("chasseID", loungeID);
        outState.putInt("groupID", groupID);
        outState.putString("from", from);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_chasse_import_group_step2, container, false);
        llContent = (LinearLayout) view.findViewById(R.id.content);
        tvTitle = (TextView) view.findViewById(R.id.etape_title_tv);
        btn_suivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);
        btnTous = (LinearLayout) view.findViewById(R.id.btn_tous);
        lstYourObservation = (ExpandableHeightListView) view.findViewById(R.id.lst_your_observation);
        TextView continueTV = (TextView) view.findViewById(R.id.continue_tv);
        // Kept hidden until the loaded list turns out to be non-empty; an empty or missing tree
        // leaves it hidden for good.
        llContent.setVisibility(View.GONE);
        btn_suivant.setOnClickListener(this);
        btnTous.setOnClickListener(this);
        observations = new ArrayList<Observation>();
        // The adapter gets the same list object that displayData later clears and refills.
        observationAdapter = new YourObservationAdapter(mActivity, observations);
        lstYourObservation.setAdapter(observationAdapter);

        // In the edit flow the button reads "valider", because success there returns to the
        // previous screens instead of opening the success screen.
        if (from != null && from.equalsIgnoreCase("EditChasseMainFragment")) {
            continueTV.setText(R.string.valider);
        }
        setupViews(view, true);
        handleHeaderBotton(view, loungeID > 0);
        // Typeface
        tvTitle.setTypeface(helevita_bold);
        continueTV.setTypeface(helevita_bold);
        // Starts the load chain; the progress dialog it opens is closed only by the second task in
        // the chain.
        new GetTree().execute();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_suivant:
                // Ignores the tap until a row has been selected, as tracked by
                // setEnabledNextButton.
                if (!isEnableSuivant)
                    return;

                if (ConnectivityUtils.isConnected(mActivity)) {
                    // false means only the selected categories are sent.
                    new PostDataInBackground(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {
                    showToast(R.string.no_internet);
                }
                break;
            case R.id.btn_tous:
                if (ConnectivityUtils.isConnected(mActivity)) {
                    // true sends the request with no "categories" key, so the current selection is
                    // ignored.
                    new PostDataInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {
                    showToast(R.string.no_internet);
                }
            default:
                break;
        }
    }


    //===========================
    // Background thread
    //===========================

    class GetTree extends AsyncTask<Void, Void, Void> {

        private WebResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            response = new WebResponse();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Derives "new_tree" once from the "default" array of the full "tree" file; if
            // "new_tree" is already non-empty nothing is read or written.
            String newTree = loadCommonJsonFile("new_tree");
            if (TextUtils.isEmpty(newTree)) {
                String tree = loadCommonJsonFile("tree");

                try {
                    // An empty or malformed "tree" makes this constructor throw; the error is only
                    // logged, "new_tree" stays empty and the next task finds no data.
                    JSONObject jsonO = new JSONObject(tree);
                    if (jsonO.has("default")) {
                        writeCommonJsonfile("new_tree", jsonO.getJSONArray("default").toString());

                    }
                } catch (Exception e) {
                    Logger.e(getClass().getName(), "", e);
                }

            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Chained here so that reading "new_tree" always happens after it may have been
            // written above.
            new GetObservationLocalDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    //===========================
    // Background thread
    //===========================

    private class GetObservationLocalDoInBackground extends AsyncTask<Void, Void, ArrayList<Observation>> {
        private ArrayList<Observation> tmp;


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<Observation> doInBackground(Void... params) {
            String newTree = loadCommonJsonFile("new_tree");
            Logger.d(getClass().getName(), " " + newTree);
            // tmp stays null when the cache is empty, and that null is what goes to
            // Utils.getCheckedObservation.
            if (!TextUtils.isEmpty(newTree)) {
                tmp = DataParseUtils.getAllObservation(newTree);
            }
            return Utils.getCheckedObservation(tmp);
        }

        @Override
        protected void onPostExecute(ArrayList<Observation> result) {
            // The fragment may have been detached while the task ran; the dialog is then left
            // alone and no views are touched.
            if (isAdded()) {
                showProgressDialog(false);
                // A null or empty result leaves the content hidden, as set up in onCreateView.
                if (result != null && result.size() > 0) {
                    displayData(result);
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Fills the list in place instead of replacing it, because the adapter holds this same list.
     */
    public void displayData(ArrayList<Observation> result) {
        if (result != null && result.size() > 0) {
            llContent.setVisibility(View.VISIBLE);
            observations.clear();
            observations.addAll(result);
            observationAdapter.notifyDataSetChanged();
        } else {
            llContent.setVisibility(View.GONE);
        }
    }

    /**
     * Shows one row per top-level category with its selection state. Selection lives on the
     * Observation objects and not in the views, so recycled rows show the right state.
     */
    public class YourObservationAdapter extends ArrayAdapter<Observation> {

        private ArrayList<Observation> values;
        private Context context;

        public YourObservationAdapter(Context context, ArrayList<Observation> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            View rowView = convertView;
            // Standard view-holder reuse: child views are looked up only when a row is first
            // inflated, and the holder is kept in the row's tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                rowView = inflater.inflate(R.layout.chasse_choice_group_row,
                        parent, false);
                viewHolder = new ViewHolder();
                viewHolder.ivCheckBox = (ImageView) rowView.findViewById(R.id.checkbox);
                viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.title);
                viewHolder.arrow = (ImageView) rowView.findViewById(R.id.arrow);
                viewHolder.rlCheckBox = (RelativeLayout) rowView.findViewById(R.id.rl_checkbox);
                viewHolder.rlContent = (RelativeLayout) rowView.findViewById(R.id.rl_content);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            final Observation obs = values.get(position);
            viewHolder.ivCheckBox.setSelected(obs.isSelected);
            viewHolder.tvTitle.setText(obs.name);
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the category
            // has children.
            viewHolder.arrow.setVisibility((obs.childs != null && obs.childs.size() > 0) ? View.VISIBLE : View.INVISIBLE);

            // Listeners are bound again on every getView call because recycled rows would
            // otherwise toggle the Observation they showed before.
            viewHolder.rlCheckBox.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Deselecting has to rescan the whole list, since other rows may still be
                    // selected, while selecting can enable Suivant directly.
                    if (obs.isSelected) {
                        viewHolder.ivCheckBox.setSelected(false);
                        obs.isSelected = false;
                        checkSeleted();
                    } else {
                        viewHolder.ivCheckBox.setSelected(true);
                        obs.isSelected = true;
                        setEnabledNextButton(true);
                    }

                }
            });
            viewHolder.rlContent.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A category with children opens the next step for that category instead of
                    // toggling, passing the same ids and caller tag; a leaf behaves like the
                    // checkbox.
                    if (obs.childs != null && obs.childs.size() > 0) {
                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                        ft.addToBackStack(null);
                        ft.replace(R.id.content_frame, CreateChasseChoiceGroupStep3.getInstance(obs, loungeID, groupID, from), "CreateChasseChoiceGroupStep3").commit();
                    } else {
                        if (obs.isSelected) {
                            viewHolder.ivCheckBox.setSelected(false);
                            obs.isSelected = false;
                            checkSeleted();
                        } else {
                            viewHolder.ivCheckBox.setSelected(true);
                            obs.isSelected = true;
                            setEnabledNextButton(true);
                        }
                    }
                }
            });

            return rowView;
        }

        /**
         * Enables Suivant if any row in the list is still selected; for example, unticking the
         * last selected row makes the loop finish without a match and disables it.
         */
        public void checkSeleted() {
            boolean isCheckedSelected = false;
            for (Observation observation : values) {
                if (observation.isSelected) {
                    isCheckedSelected = true;
                    break;
                }
            }
            setEnabledNextButton(isCheckedSelected);
        }

        class ViewHolder {
            RelativeLayout rlContent, rlCheckBox;
            ImageView ivCheckBox, arrow;
            TextView tvTitle;
        }
    }

    /**
     * Keeps the click gate and the button's selected look in step.
     */
    public void setEnabledNextButton(boolean isEnable) {
        isEnableSuivant = isEnable;
        btn_suivant.setSelected(isEnableSuivant);
    }

    //===========================
    // Background thread
    //===========================

    private class PostDataInBackground extends AsyncTask<Void, Void, Void> {
        /**
         * response is replaced by the post result, and again by the retry after a re-login, so
         * onPostExecute acts on the last attempt made.
         */
        private WebResponse response, loginResponse;
        private Intent intent;
        private JSONObject jsonObj;
        private boolean isEnableTous;

        public PostDataInBackground(boolean isEnableTous) {
            this.isEnableTous = isEnableTous;
        }

        @Override
        protected void onPreExecute() {
            // Starts as 400 so that if an exception happens before the post returns, onPostExecute
            // sees a non-200 code and does not navigate away.
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void arg0) {
            //============
            // Update UI
            //============
            if (isAdded()) {
                // hide dialog

                showProgressDialog(false);
                // Any non-200 result only hides the dialog; the cases with side effects are
                // handled in getWebserviceDetails on the background thread.
                if (response.code == 200) {
                    if (from != null && from.equalsIgnoreCase("EditChasseMainFragment")) {
                        // Two back presses, so this screen and the one before it are both left.
                        onBackPress();
                        onBackPress();
                    } else {
                        CreateChasseSuccess createChasseSuccess = new CreateChasseSuccess();
                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.content_frame, createChasseSuccess, "CreateChasseSuccess");
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                }
            }
            super.onPostExecute(arg0);
        }

		/* WebService call */

        public void getWebserviceDetails() {
            try {
                String url = "v2/hunts/" + loungeID + "/publications/bygroups";
                JSONObject inputObj = new JSONObject();
                JSONArray postListArray = new JSONArray();
                // The group list always holds just this fragment's groupID. For example, groupID
                // 12 with categories 3 and 7 selected gives {"groups":[12],"categories":[3,7]}.
                postListArray.put(groupID);
                inputObj.put("groups", postListArray);
                if (!isEnableTous) {
                    JSONArray categories = new JSONArray();
                    for (Observation observation : observations) {
                        if (observation.isSelected) {
                            categories.put(observation.id);
                        }
                    }
                    inputObj.put("categories", categories);
                }
                // loungeID and groupID are the values restored in onCreate; the -1 fallback is
                // sent unchanged.
                response = BaseWebService.getInstance().post(url, inputObj.toString());

                switch (response.code) {
                    case 200:
                        jsonObj = new JSONObject(response.content);
                        // The "sqlite" array is optional; when it is present, its publications are
                        // written into the local cache before the UI reacts to the 200.
                        if (jsonObj.has("sqlite")) {
                            CommonCacheDB.getInstance().updateAllPublicationsOnMap(jsonObj.getJSONArray("sqlite"), false);
                        }

                        break;
                    case 503:
                        // Maintenance ends the current activity and starts MaintenanceActivity
                        // with NEW_TASK and CLEAR_TASK, so it becomes the only screen in the task.
                        mActivity.finish();
                        intent = new Intent(mActivity,
                                MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 401:
                        // Without saved credentials the session is cleared and the user logged
                        // out; deConnect is posted to the UI thread because this code runs in the
                        // background.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                // Facebook re-login uses the stored Facebook id and device details
                                // without a session.
                                String strUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(strUrl);

                            } else {

                                // Email and password are URL-encoded because they go into the
                                // query string; encoding with "UTF-8" can throw, and that is
                                // caught below.
                                String strUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(strUrl);

                            }
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // Repeats the whole post with the new session, overwriting
                                    // response; the retry goes through this same switch.
                                    getWebserviceDetails();
                                }
                            } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            }
                        }
                        break;
                    case 1000:
                        // Code 1000 carries a message in content, which is shown to the user as
                        // is.
                        showToast(response.content);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any failure, including JSON parsing of the reply, is only logged; response keeps
                // whatever code it last had.
                Logger.e(getClass().getName(), "", e);
            }
        }
    }
}
