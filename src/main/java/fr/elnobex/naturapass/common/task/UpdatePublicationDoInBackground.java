/*
 * Sends one PUT of a publication edit with body {"publication": changes}, where the single part
 * sent depends on type. onPreExecute may show a spinner, and doInBackground sends the edit and
 * parses any publication in the answer. onPostExecute closes the spinner, shows the server text on
 * failure, and always calls the listener. The post id and most edited values come from the
 * publication passed in. OBSERVATION and SHARING read stored preferences instead. Execute it from
 * the UI thread, since it shows dialogs and toasts on mActivity.
 */
package fr.elnobex.naturapass.common.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Sends one edit of a published publication: the part the edit screen changed (its text, its
 * place, its legend, its observation kept in "obser_value", its sharing kept in the publication
 * preferences, or its colour). The listener gets whether the server took it and the publication the server answers.
 */
public class UpdatePublicationDoInBackground extends AsyncTask<Void, Void, Void> {

    /**
     * Selects the single part that goes in the body; any other value sends an empty publication
     * object.
     */
    public static final int CONTENT = 0;
    public static final int GEOLOCATION = 1;
    public static final int LEGEND = 2;
    public static final int OBSERVATION = 3;
    public static final int SHARING = 4;
    public static final int COLOR = 5;

    public interface UpdateListener {
        void finish(boolean updated, Publications publication);
    }

    private MainActivity mActivity;
    private Publications publication;
    private UpdateListener listener;
    private int type;
    private boolean showProgress;
    private ProgressDialog progressDialog;
    /**
     * Starts as an empty WebResponse, so onPostExecute has one to read even when an exception
     * stops doInBackground early.
     */
    private WebResponse response = new WebResponse();
    /**
     * Stays null when the request fails or the answer has no "publication" key, and the listener
     * then gets null.
     */
    private Publications answered;

    public UpdatePublicationDoInBackground(MainActivity activity, Publications publication, UpdateListener listener,
                                           int type, boolean showProgress) {
        this.mActivity = activity;
        this.publication = publication;
        this.listener = listener;
        this.type = type;
        this.showProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        // Created only when showProgress is set, which is why onPostExecute checks it for null.
        if (showProgress)
            progressDialog = ProgressDialog.show(mActivity, null, null, true);
    }

    private static String or(String value, String fallback) {
        // Both null and "" fall back, e.g. an unset group list becomes "[]".
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            JSONObject changes = new JSONObject();
            switch (type) {
                case CONTENT:
                    changes.put("content", EmojiTextUtils.encodeEmoji(publication.getContent()));
                    break;
                case GEOLOCATION:
                    JSONObject geolocation = new JSONObject();
                    // A null value here makes JSONObject.put drop that key rather than send it.
                    geolocation.put("latitude", publication.getLati());
                    geolocation.put("longitude", publication.getLongi());
                    geolocation.put("address", publication.getAddress());
                    changes.put("geolocation", geolocation);
                    break;
                case LEGEND:
                    changes.put("legend", publication.getLegend());
                    break;
                case OBSERVATION:
                    // The preference holds a JSON object, and only its "observation" member is
                    // sent; an empty preference sends no change.
                    String observation = PreferenceUtils.getString("obser_value", "", mActivity);
                    if (!TextUtils.isEmpty(observation))
                        changes.put("observation", new JSONObject(observation).get("observation"));
                    break;
                case SHARING:
                    // Each id list goes in as a string, not a parsed array, so the body carries
                    // e.g. "[3,7]" in quotes.
                    changes.put("groups", or(PreferenceUtils.getString("publication_group_ids", null, mActivity), "[]"));
                    changes.put("hunts", or(PreferenceUtils.getString("publication_hunt_ids", null, mActivity), "[]"));
                    changes.put("users", or(PreferenceUtils.getString("publication_person_ids", null, mActivity), "[]"));
                    JSONObject sharing = new JSONObject();
                    String withouts = PreferenceManager.getWithOutID(mActivity);
                    // The text "null" also counts as empty here.
                    sharing.put("withouts", TextUtils.isEmpty(withouts) || withouts.equals("null") ? "[]" : withouts);
                    sharing.put("share", or(PreferenceManager.getPublicationSettingShareOption(mActivity), "0"));
                    changes.put("sharing", sharing);
                    break;
                case COLOR:
                    // With no colour the field is sent as ""; otherwise the colour's id is sent as
                    // text.
                    changes.put("publicationcolor", publication.getColor() == null ? "" : String.valueOf(publication.getColor().id));
                    break;
            }
            JSONObject body = new JSONObject();
            body.put("publication", changes);
            response = BaseWebService.getInstance().put(mActivity.getString(R.string.getpublications_url) + "/" + publication.getPostId(),
                    body.toString());
            // An empty answer leaves answered null, and a body that isn't JSON throws into the
            // catch, which only logs; the code already in response still decides success.
            if (!TextUtils.isEmpty(response.content)) {
                JSONObject json = new JSONObject(response.content);
                if (json.has("publication"))
                    answered = DataParseUtils.parsePublication(json.getJSONObject("publication"));
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "update publication", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // Any code but 200 counts as failure, including 201 or 204.
        if (response.code != HttpURLConnection.HTTP_OK)
            Toast.makeText(mActivity, response.content, Toast.LENGTH_LONG).show();
        listener.finish(response.code == HttpURLConnection.HTTP_OK, answered);
    }
}
