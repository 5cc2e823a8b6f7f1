/*
 * Lets the user set a new password. The form checks both fields, then a background task PUTs the
 * encrypted value to the users URL while a progress dialog shows. On a 200 answer, that same
 * encrypted value is saved as the sign-in password and the screen closes. Otherwise the server's
 * message, or a generic error, is shown and the form stays open.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new password, typed twice, sent as the sign-in screen sends it (hashed with the key); the
 * saved sign-in then uses it.
 */
public class ParamUpdateMyPasswordFragment extends ParamTabFragment {

    private EditText etPassword, etConfirm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.param_update_password, container, false);
        setupMenuBar(view, PARAM_PROFILE);
        etPassword = (EditText) view.findViewById(R.id.et_password);
        etConfirm = (EditText) view.findViewById(R.id.et_password_confirm);
        view.findViewById(R.id.btn_suivant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed, so surrounding spaces are neither compared nor sent,
                // and a field holding only spaces counts as empty.
                String password = etPassword.getText().toString().trim();
                // The checks run in order: empty fields, then mismatch, then network. The task
                // starts only when all three pass. It is given password_key's string put in front
                // of the password and passed through encryptPassword, never the typed text itself.
                if (TextUtils.isEmpty(password) || TextUtils.isEmpty(etConfirm.getText().toString().trim()))
                    showToast(R.string.enter_all_fields);
                else if (!password.equals(etConfirm.getText().toString().trim()))
                    showToast(R.string.param_password_mismatch);
                else if (ConnectivityUtils.isConnected(mActivity))
                    new UpdatePasswordDoInBackground(LoginActivity.encryptPassword(getString(R.string.password_key) + password))
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    showToastNoNetwork();
            }
        });
        setupViews(view, true);
        ((TextView) view.findViewById(R.id.edit_title_tv)).setTypeface(helevita_bold);
        return view;
    }

    /**
     * Holds the encrypted password so the same value can be both sent and saved.
     */
    private class UpdatePasswordDoInBackground extends AsyncTask<Void, Void, WebResponse> {
        private final String password;

        UpdatePasswordDoInBackground(String password) {
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected WebResponse doInBackground(Void... params) {
            try {
                // The body sent is {"user": {"password": value}}.
                JSONObject user = new JSONObject().put("password", password);
                return BaseWebService.getInstance().put(getString(R.string.users_url), new JSONObject().put("user", user).toString());
            } catch (JSONException e) {
                Logger.e(getClass().getName(), "Exception", e);
                // A fresh WebResponse is returned in place of a server answer, so onPostExecute
                // always receives a response.
                return new WebResponse();
            }
        }

        @Override
        protected void onPostExecute(WebResponse response) {
            // The screen may have closed while the request ran. The check stops the dialog, toasts
            // and mActivity from being used on a detached fragment.
            if (!isAdded())
                return;
            showProgressDialog(false);
            if (response.code == 200) {
                // The saved password is replaced only on 200, so a failed change leaves the stored
                // sign-in value as it was.
                PreferenceManager.setLoginPassword(password, mActivity);
                showToast(R.string.info_update_success);
                onBackPress();
            } else {
                // Shows the server's text when there is some, otherwise the generic request error.
                showToast(TextUtils.isEmpty(response.content) ? getString(R.string.common_request_error) : response.content);
            }
        }
    }
}
