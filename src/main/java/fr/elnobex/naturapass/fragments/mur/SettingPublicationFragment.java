/*
 * Shows one switch for whether friends see one's publications, starting from the stored preference
 * (false if absent). A toggle sends a PUT of {"friend": value} in the background, and HTTP 200
 * saves the preference. Otherwise, or when offline, the switch is set back to the opposite value
 * without triggering another request.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The publications setting: whether friends see one's publications ("friend" of the user's
 * parameters, kept as ST_PUB_VISIBLE_FRIEND once the server takes it).
 */
public class SettingPublicationFragment extends SettingBaseFragment implements CompoundButton.OnCheckedChangeListener {

    private SwitchButton button;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_publication, container, false);
        setupMenuBar(view, 3);
        ((TextView) view.findViewById(R.id.text)).setText(R.string.setting_pub_visible_friend);
        button = (SwitchButton) view.findViewById(R.id.switch_btn);
        showSetting(PreferenceUtils.getBoolean(PreferenceUtils.ST_PUB_VISIBLE_FRIEND, false, mActivity));
        setupViews(view, true);
        ((TextView) view.findViewById(R.id.pub_un_msg)).setTypeface(helevita_bold);
        return view;
    }

    /**
     * Detaches the listener while setting the state, so loading or reverting the switch never
     * fires onCheckedChanged and sends a request.
     */
    private void showSetting(boolean visible) {
        button.setOnCheckedChangeListener(null);
        button.setChecked(visible);
        button.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        if (ConnectivityUtils.isConnected(mActivity)) {
            new PutSettingDoInBackground(isChecked).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
            // Offline, nothing is sent and the switch goes back, e.g. a toggle to true shows false
            // again.
            showSetting(!isChecked);
        }
    }

    private class PutSettingDoInBackground extends AsyncTask<Void, Void, WebResponse> {
        private final boolean visible;

        PutSettingDoInBackground(boolean visible) {
            this.visible = visible;
        }

        @Override
        protected WebResponse doInBackground(Void... params) {
            try {
                return BaseWebService.getInstance().put("v2/user/parameters/friends", new JSONObject().put("friend", visible).toString());
            } catch (JSONException e) {
                Logger.e(getClass().getName(), "Exception", e);
                // Building the JSON failed; an empty WebResponse is handed to onPostExecute
                // instead of a server answer.
                return new WebResponse();
            }
        }

        @Override
        protected void onPostExecute(WebResponse response) {
            if (!isAdded())
                return;
            // Only code 200 counts as accepted; any other code shows the response content as a
            // toast and reverts the switch.
            if (response.code == 200) {
                PreferenceUtils.saveBoolean(PreferenceUtils.ST_PUB_VISIBLE_FRIEND, visible, mActivity);
            } else {
                showToast(response.content);
                showSetting(!visible);
            }
        }
    }
}
