package fr.elnobex.naturapass.fragments.chasses;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import java.io.IOException;

/**
 * The invitations tab of the hunts header bar: the hunts I am invited to, accepted (then my
 * participation is asked, MesParticipateFragment) or refused, and my own requests to join still
 * waiting, which I can cancel. Their count is kept for the tab's badge.
 */
public class ChasseAcceptInviteFragment extends BaseFragment {

    private final ArrayList<MesLounges> invitations = new ArrayList<MesLounges>();
    private InvitationsAdapter adapter;
    private TextView no_data_tv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.accept_invite_chasse_fragment, container, false);
        no_data_tv = (TextView) v.findViewById(R.id.no_data_tv);
        adapter = new InvitationsAdapter();
        ((ListView) v.findViewById(R.id.listView)).setAdapter(adapter);

        btn_discussion = (RelativeLayout) v.findViewById(R.id.btn_discussion);
        btn_my_location = (RelativeLayout) v.findViewById(R.id.btn_my_location);
        btn_carte = (RelativeLayout) v.findViewById(R.id.btn_carte);
        btn_discussion.setOnClickListener(view -> showMur());
        btn_my_location.setOnClickListener(view -> showLive());
        btn_carte.setOnClickListener(view -> showMap());

        setupViews(v, true);
        handleChasseHeaderBar(v);
        ic_my_chasse.setImageResource(R.drawable.ic_mes_chasse_inactive);
        ic_search_chasse.setImageResource(R.drawable.ic_search_chasse_inactive);
        ic_history_chasse.setImageResource(R.drawable.ic_chasse_history_inactive);
        ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_inactive);

        if (ConnectivityUtils.isConnected(mActivity)) {
            new InvitationDoInBackground(null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
            no_data_tv.setVisibility(View.VISIBLE);
        }
        return v;
    }

    @Override
    protected void showMyChasse() {
        ChasseCommonSettings.showChasseTab(mActivity, new MesChasseFragment(), "MesChasseFragment");
    }

    @Override
    protected void showAllChasse() {
        ChasseCommonSettings.showChasseTab(mActivity, new TousLesChasseFragment(), "TousLesChasseFragment");
    }

    @Override
    protected void showHistoryChasse() {
        ChasseCommonSettings.showChasseTab(mActivity, new MesChasseHistoryFragment(), "MesChasseHistoryFragment");
    }

    @Override
    protected void showChasseCommonSettings() {
        ChasseCommonSettings.showChasseTab(mActivity, new ChasseCommonSettings(), "ChasseCommonSettings");
    }

    /**
     * Once accepted, the hunt is among mine (MesChasseFragment reloads) and my participation is
     * asked; from there the live hunt opens.
     */
    private void showParticipation(MesLounges lounge) {
        Bundle args = new Bundle();
        args.putParcelable("chasseObject", lounge);
        args.putString("from", "ChasseAcceptInviteFragment");
        MesParticipateFragment fragment = new MesParticipateFragment();
        fragment.setArguments(args);
        ChasseCommonSettings.showChasseTab(mActivity, fragment, "MesParticipateFragment");
    }

    /**
     * With no lounge: loads the invitations. With one: accepts it (PUT .../users/{me}/join) or
     * refuses it, or cancels my request (DELETE lounges/{me}/joins/{id}).
     */
    private class InvitationDoInBackground extends AsyncTask<Void, Void, WebResponse> {
        private final MesLounges lounge;
        private final boolean accept;

        InvitationDoInBackground(MesLounges lounge, boolean accept) {
            this.lounge = lounge;
            this.accept = accept;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected WebResponse doInBackground(Void... params) {
            String userId = PreferenceManager.getUserId(mActivity);
            if (lounge == null) {
                try {
                    return BaseWebService.getInstance().get("v2/hunt/invitation");
                } catch (IOException e) {
                    return new WebResponse();
                }
            }
            if (accept)
                return BaseWebService.getInstance().put(getString(R.string.lounges_url) + "/" + lounge.getLoungeId() + "/"
                        + getString(R.string.users_url) + "/" + userId + "/" + getString(R.string.join_url1), null);
            return BaseWebService.getInstance().delete(getString(R.string.lounges_url) + "/" + userId + "/"
                    + getString(R.string.join_url) + "/" + lounge.getLoungeId());
        }

        @Override
        protected void onPostExecute(WebResponse response) {
            if (!isAdded())
                return;
            showProgressDialog(false);
            if (response.code != 200) {
                showToast(response.content);
                return;
            }
            if (lounge == null) {
                try {
                    JSONArray lounges = new JSONObject(response.content).getJSONArray("lounges");
                    for (int i = 0; i < lounges.length(); i++) {
                        MesLounges item = DataParseUtils.parseLounges(lounges.getJSONObject(i));
                        if (item != null)
                            invitations.add(item);
                    }
                } catch (Exception e) {
                    Logger.e(getClass().getName(), "", e);
                }
            } else {
                invitations.remove(lounge);
                if (accept) {
                    lounge.setSubscriberAccess(2);
                    HuntDB.getInstance().add(lounge);
                    PreferenceManager.setLoungeCreated(true, mActivity);
                    showParticipation(lounge);
                }
            }
            adapter.notifyDataSetChanged();
            no_data_tv.setVisibility(invitations.isEmpty() ? View.VISIBLE : View.GONE);
            showChasseRequestCount(invitations.size(), true);
        }
    }

    private class InvitationsAdapter extends ArrayAdapter<MesLounges> {

        InvitationsAdapter() {
            super(mActivity, R.layout.chasse_invite_listitem, invitations);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.chasse_invite_listitem, parent, false);
                overrideFonts(convertView);
            }
            final MesLounges lounge = invitations.get(position);
            ChasseNonAdminInfoFragment.showLounge(convertView, lounge);

            // subscriber access 1: my own request, waiting for an admin; 0: an invitation
            boolean myRequest = lounge.getSubscriberAccess() == 1;
            convertView.findViewById(R.id.rl_valider).setVisibility(myRequest ? View.INVISIBLE : View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.tv_refuser)).setText(myRequest ? R.string.annuler_caps : R.string.amis_refuser);
            convertView.findViewById(R.id.rl_valider).setOnClickListener(view -> answer(lounge, true));
            convertView.findViewById(R.id.rl_refuser).setOnClickListener(view -> answer(lounge, false));
            return convertView;
        }

        private void answer(MesLounges lounge, boolean accept) {
            if (ConnectivityUtils.isConnected(mActivity))
                new InvitationDoInBackground(lounge, accept).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                showToastNoNetwork();
        }
    }
}
