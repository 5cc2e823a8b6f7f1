/*
 * Lets the user name a favorite and saves it on the server. The trimmed text from the field is put
 * as "name" into the "favorite" object parsed from the content argument, or into a new object when
 * there is no content, and PostFavoriteDoInBackground posts it. On a 200 reply, any "sqlite" array
 * in the reply refreshes the local favorite cache. The screen then navigates back to a place
 * chosen by from, and clears the publication draft cache and the "obser_value" preference. The
 * Suivant button's selected state tracks whether the field holds text, and onClick ignores taps
 * while it is unselected.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFavoriteNameFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout btnBack;
    private TextView tvLine1;
    private EditText etAddress;
    private RelativeLayout btnSuivant;
    /**
     * JSON text of the favorite being saved; it may be null or empty, which makes onClick build a
     * new favorite holding only the name.
     */
    private String content;
    /**
     * Chooses where onPostExecute navigates after a successful save; FROM_MUR is used when neither
     * saved state nor arguments supply a value.
     */
    private int from = NPConstants.FROM_MUR;

    /**
     * Both values go into the arguments bundle so that onCreate can read them again when the
     * fragment is recreated from arguments alone.
     */
    public static AddFavoriteNameFragment getInstance(String content, int from) {
        Bundle args = new Bundle();
        args.putString("content", content);
        args.putInt("from", from);
        AddFavoriteNameFragment fragment = new AddFavoriteNameFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments; onSaveInstanceState writes the same two
        // keys.
        if (savedInstanceState != null) {
            content = savedInstanceState.getString("content");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
        } else {
            this.content = getArguments() != null ? getArguments().getString("content") : null;
            this.from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("content", content);
        outState.putInt("from", from);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ajout_favoris_add_name, container, false);
        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        tvLine1 = (TextView) view.findViewById(R.id.tv_line_1);
        etAddress = (EditText) view.findViewById(R.id.edit_address);
        btnSuivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);

        btnBack.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);
        // The field starts empty, so the button starts disabled; the watcher below is what turns
        // it on.
        btnSuivant.setSelected(false);
        etAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text made only of spaces still selects the button, but onClick trims it to an
                // empty name and shows the not-empty toast instead of posting.
                if (!TextUtils.isEmpty(etAddress.getText().toString())) {
                    btnSuivant.setSelected(true);
                } else {
                    btnSuivant.setSelected(false);
                }
            }
        });
        setupViews(view, true);
        tvLine1.setTypeface(helevita_bold);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPress();
                break;

            case R.id.btn_suivant:

                // Selection doubles as the enabled flag, so taps before any text is typed do
                // nothing.
                if (!btnSuivant.isSelected())
                    return;

                String favoriteName = etAddress.getText().toString().trim();
                if (!TextUtils.isEmpty(favoriteName)) {
                    JSONObject json = new JSONObject();
                    // If content has no "favorite" key or fails to parse, json stays empty and an
                    // empty object is still posted.
                    if (!TextUtils.isEmpty(content)) {
                        try {
                            // For content {"favorite":{"lat":1}} and name "Home", the posted body
                            // is {"favorite":{"lat":1,"name":"Home"}}; other top-level keys of
                            // content are not copied.
                            JSONObject jsonFavorite = new JSONObject(content);
                            if (jsonFavorite.has("favorite")) {
                                jsonFavorite = jsonFavorite.getJSONObject("favorite");
                                jsonFavorite.put("name", favoriteName);
                                json.put("favorite", jsonFavorite);
                            }
                        } catch (JSONException e) {
                            Logger.d(getClass().getName(), "", e);
                        }

                    } else {
                        try {
                            JSONObject jsonFavorite = new JSONObject();
                            jsonFavorite.put("name", favoriteName);
                            json.put("favorite", jsonFavorite);
                        } catch (JSONException e) {
                            Logger.d(getClass().getName(), "", e);
                        }
                    }

                    new PostFavoriteDoInBackground(json.toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Reached when the typed text was only whitespace.
                    showToast(mActivity.getString(R.string.carte_address_not_empty));
                    showProgressDialog(false);
                }

                break;
        }
    }

    /**
     * Hides the soft keyboard and drops focus from the field when Utils.outSite reports the touch
     * as outside etAddress.
     */
    public void dispatchTouchEvent(MotionEvent ev) {
        if (Utils.outSite(ev, etAddress)) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (etAddress != null) {
                imm.hideSoftInputFromWindow(etAddress.getWindowToken(), 0);
                etAddress.clearFocus();
            }
        }
    }

    /**
     * Shows a progress dialog on the UI thread, posts the JSON in doInBackground, then handles the
     * reply in onPostExecute.
     */
    private class PostFavoriteDoInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        String jsonPost;

        public PostFavoriteDoInBackground(String jsonPost) {
            this.jsonPost = jsonPost;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            // A fresh WebResponse means onPostExecute has an object to read even when the post
            // throws before response is reassigned.
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The request may end after the fragment was detached; returning here avoids touching
            // mActivity and the dialog of a fragment that is gone.
            if (!isAdded())
                return;

            showProgressDialog(false);
            // Only a 200 reply updates the cache and navigates; for any other code the screen
            // stays open, and getWebserviceDetails has already shown a toast or opened the
            // maintenance screen.
            if (response.code == 200) {
                try {
                    JSONObject json = new JSONObject(response.content);
                    if (json.has("sqlite")) {
                        JSONArray jsonSqlLite = json.getJSONArray("sqlite");
                        CommonCacheDB mCommonCacheDB = CommonCacheDB.getInstance();
                        // An empty array leaves the cached favorites as they are.
                        if (jsonSqlLite != null && jsonSqlLite.length() > 0)
                            mCommonCacheDB.updateAllFavorite(jsonSqlLite);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Navigate back depending on the screen that opened this one
                switch (from) {
                    case NPConstants.FROM_DASHBOARD:
                        mActivity.returnToDashboard();
                        break;
                    case NPConstants.FROM_MUR:
                    case NPConstants.FROM_MAP:
                        // For example, from == FROM_MAP returns to level 2, and a value not listed
                        // here falls through to level 3.
                        mActivity.returnToLevel(2);
                        break;
                    case NPConstants.FROM_GROUP_MAP:
                    case NPConstants.FROM_CHASSE_MAP:
                        mActivity.returnToLevel(4);
                        break;
                    case NPConstants.FROM_MAP_LIVE:
                        mActivity.returnFragmentByName("HMapFragment");
                        break;
                    default:
                        mActivity.returnToLevel(3);
                        break;
                }

                // The draft is cleared only after a successful save, so a failed post keeps what
                // the user entered.
                PublierHelper.clearCache(mActivity);
                PreferenceUtils.remove("obser_value", mActivity);
            }
        }

        /**
         * Runs on the background thread through doInBackground and replaces response with the
         * server's reply to the favorites endpoint.
         */
        public void getWebserviceDetails() {
            String URL = "v2/publications/favorites";
            try {
                response = BaseWebService.getInstance().post(URL, jsonPost);
                switch (response.code) {
                    case 200:
                        break;
                    // 503 finishes the current activity and starts MaintenanceActivity in a new
                    // task that clears the old one.
                    case 503:
                        mActivity.finish();
                        Intent intentMaintenance = new Intent(mActivity, MaintenanceActivity.class);
                        intentMaintenance.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentMaintenance);
                        break;
                    default:
                        // The server's body is shown as the message when it has any; otherwise a
                        // generic request error string is shown.
                        if (!TextUtils.isEmpty(response.content))
                            showToast(response.content);
                        else
                            showToast(mActivity
                                    .getString(R.string.common_request_error));
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
        }

    }

}
