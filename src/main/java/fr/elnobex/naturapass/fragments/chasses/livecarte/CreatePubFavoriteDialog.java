/*
 * A dialog that asks for a favorite name and posts it, together with the current publication draft
 * settings read from preferences, to the favorites web service. When the user validates, the
 * trimmed name is checked, and then a background task builds the request body. createJSON gives
 * the base "favorite" object, the name is merged into it, and the result is posted. On an HTTP 200
 * reply the task refreshes the local favorites cache from the reply's "sqlite" array and closes
 * the dialog. Any other reply shows a toast with the server text or a generic error, and the
 * dialog stays open so the user can retry.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.dialogs.BaseDialog;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dialog holds the publication being edited and the views it reads. All network work is done
 * by the inner task, so the dialog's own methods only touch the UI.
 */
public class CreatePubFavoriteDialog extends BaseDialog implements View.OnClickListener {

    private MainActivity mActivity;

    private RelativeLayout llRoot, rlClose, btn_valider;

    private TextView label, tv_envoyer;

    private EditText et_favori_name;

    /**
     * This publication supplies the color and legend copied into the favorite. It is only read
     * here.
     */
    private Publications etPublication;

    public CreatePubFavoriteDialog(MainActivity activity, Publications etPublication) {
        super(activity);
        this.mActivity = activity;
        this.etPublication = etPublication;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before any content is set, so this call comes
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_pub_favorite_dialog);
        // A transparent window background lets only the layout's own shape show around the
        // content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        llRoot = (RelativeLayout) findViewById(R.id.root);
        rlClose = (RelativeLayout) findViewById(R.id.close);
        label = (TextView) findViewById(R.id.label);
        tv_envoyer = (TextView) findViewById(R.id.tv_envoyer);
        et_favori_name = (EditText) findViewById(R.id.et_favori_name);
        btn_valider = (RelativeLayout) findViewById(R.id.btn_valider);

        rlClose.setOnClickListener(this);
        btn_valider.setOnClickListener(this);

        // The two bold typefaces are applied after the root is passed to overrideFonts, so nothing
        // later in this method replaces them.
        overrideFonts(llRoot);
        label.setTypeface(helevita_bold);
        tv_envoyer.setTypeface(helevita_bold);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close: {
                dismiss();
            }
            break;
            case R.id.btn_valider: {
                // Trimming makes a name made only of spaces count as empty. For example, "  "
                // becomes "", which shows the hint toast and sends no request.
                String name = et_favori_name.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    showToastMessage(mActivity.getString(R.string.create_favorite_hint));
                } else {
                    // Each valid click starts its own task. The thread pool executor runs it
                    // without queueing behind other AsyncTasks.
                    new PostFavoriteDoInBackground(name).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            break;
        }
    }

    /**
     * The task follows a fixed order: onPreExecute shows progress, doInBackground builds the body
     * and posts it, and onPostExecute reads the reply.
     */
    private class PostFavoriteDoInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response;

        String jsonPost;

        String name;

        public PostFavoriteDoInBackground(String name) {
            super();
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            // A blank response object is set here so that onPostExecute has a non-null response
            // even when the post throws before assigning one.
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String json = createJSON(etPublication);
                JSONObject root = new JSONObject();

                // createJSON returns null on any exception. In that case the body falls back to a
                // favorite that holds only the name. If parsing a non-empty string fails, root
                // stays empty and "{}" is posted.
                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        if (jsonObject.has("favorite")) {
                            JSONObject object = jsonObject.getJSONObject("favorite");
                            // The name is written last into the favorite object. createJSON never
                            // sets a "name" key, so nothing is overwritten.
                            object.put("name", name);
                            root.put("favorite", object);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("name", name);
                        root.put("favorite", object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A typical body looks like
                // {"favorite":{"sharing":{"withouts":"[]","share":"0"},"publicationcolor":"3",...,"name":"Poste"}}.
                jsonPost = root.toString();
                getWebserviceDetails();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showProgressDialog(false);
            // Only a 200 reply updates the cache and dismisses the dialog. Any other code leaves
            // the dialog open with the typed name.
            if (response.code == 200) {
                try {
                    JSONObject json = new JSONObject(response.content);
                    if (json.has("sqlite")) {
                        JSONArray jsonArray = json.getJSONArray("sqlite");
                        CommonCacheDB commonCacheDB = CommonCacheDB.getInstance();
                        // A missing or empty "sqlite" array leaves the cache as it is, but the
                        // dialog is still dismissed.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            commonCacheDB.updateAllFavorite(jsonArray);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The dialog is dismissed even when the reply body cannot be parsed, because the
                // post itself succeeded.
                dismiss();
            }
        }

        /**
         * This method is called from doInBackground. It replaces the placeholder response with the
         * one returned by post. If post throws, the placeholder remains and onPostExecute sees no
         * 200.
         */
        public void getWebserviceDetails() {
            try {
                response = BaseWebService.getInstance().post("v2/publications/favorites", jsonPost);

                if (response.code != 200) {
                    if (!TextUtils.isEmpty(response.content)) {
                        showToastMessage(response.content);
                    } else {
                        showToastMessage(mActivity.getString(R.string.common_request_error));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The method builds a {"favorite":{...}} string from saved preferences plus the publication's
     * color and legend. Any exception makes it return null, for example when "obser_value" lacks
     * an "observation" object.
     */
    private String createJSON(Publications publications) {
        try {
            JSONObject root = new JSONObject();
            JSONObject childRoot = new JSONObject();

            JSONObject sharing = new JSONObject();
            String WITHOUTS_str = PreferenceManager.getWithOutID(mActivity);
            // A stored literal "null" is treated like a missing value. Note that "withouts" is
            // sent as a string, such as "[]", and not as a JSON array.
            if (!TextUtils.isEmpty(WITHOUTS_str) && !WITHOUTS_str.equals("null")) {
                sharing.put("withouts", WITHOUTS_str);
            } else {
                sharing.put("withouts", "[]");
            }
            String share = PreferenceManager.getPublicationSettingShareOption(mActivity);
            // The share option falls back to "0" when the preference is empty.
            sharing.put("share", TextUtils.isEmpty(share) ? "0" : share);
            childRoot.put("sharing", sharing);

            if (publications.getColor() != null) {
                // The color id is sent as a string. It is sent as "" when the publication has no
                // color.
                childRoot.put("publicationcolor", String.valueOf(publications.getColor().id));
            } else {
                childRoot.put("publicationcolor", "");
            }
            String groups = PreferenceUtils.getString("publication_group_ids", null, mActivity);
            String hunts = PreferenceUtils.getString("publication_hunt_ids", null, mActivity);
            String persons = PreferenceUtils.getString("publication_person_ids", null, mActivity);

            // The group, hunt and person id strings are passed on exactly as stored. A null or
            // empty value becomes the string "[]".
            if (TextUtils.isEmpty(groups)) {
                childRoot.put("groups", "[]");
            } else {
                childRoot.put("groups", groups);
            }
            if (TextUtils.isEmpty(hunts)) {
                childRoot.put("hunts", "[]");
            } else {
                childRoot.put("hunts", hunts);
            }
            if (TextUtils.isEmpty(persons)) {
                childRoot.put("users", "[]");
            } else {
                childRoot.put("users", persons);
            }

            if (!TextUtils.isEmpty(publications.getLegend())) {
                childRoot.put("legend", publications.getLegend());
            } else {
                childRoot.put("legend", "");
            }

            //Observation

            String objet = PreferenceUtils.getString("obser_value", "", mActivity);
            // The observation fields are added only when "obser_value" is set. Each of category,
            // specific and animal is copied only if present.
            if (!TextUtils.isEmpty(objet)) {
                JSONObject json = new JSONObject(objet);
                JSONObject jsonObject = json.getJSONObject("observation");
                if (jsonObject.has("category")) {
                    childRoot.put("category", jsonObject.getInt("category"));
                }
                if (jsonObject.has("specific")) {
                    childRoot.put("specific", jsonObject.getInt("specific"));
                }
                if (jsonObject.has("animal")) {
                    childRoot.put("animal", jsonObject.getInt("animal"));
                }

                //Picture
                if (jsonObject.has("attachments")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("attachments");
                    // An empty attachments array is left out instead of being sent as [].
                    if (jsonArray.length() > 0) {
                        childRoot.put("attachments", jsonArray);
                    }
                }

                // A separate try block means that a malformed card preference, or one missing
                // "cardid", drops only the card and not the whole favorite.
                try {
                    int cardId = -1;
                    String cards = PreferenceUtils.getString("obser_selected_card", "", mActivity);
                    if (!TextUtils.isEmpty(cards)) {
                        JSONObject jsonCard = new JSONObject(cards);
                        cardId = jsonCard.getInt("cardid");
                    }
                    // -1 means no card was selected, so a stored cardid of -1 is also left out.
                    if (cardId != -1) {
                        childRoot.put("card", cardId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            root.put("favorite", childRoot);
            return root.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


}
