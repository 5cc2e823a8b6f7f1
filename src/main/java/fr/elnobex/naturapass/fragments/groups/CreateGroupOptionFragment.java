/*
 * Shared frame for a group step where rows are chosen. setupStep wires the step's rows and bottom
 * button to the subclass's onClick and draws the first state. send() then pushes the choice to the
 * server on a pool thread, through save() and then saved(). A subclass must find its own views
 * before it calls setupStep, because display() runs at the end of setupStep.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;

import java.net.HttpURLConnection;

/**
 * A step of a group's creation or edit where rows are chosen (CreateGroupOptionPostFragment,
 * CreateGroupOptionTypeFragment): the rows and the bottom button call onClick; what is chosen is
 * sent by save(), off the main thread, and saved() follows when the server took it.
 */
public abstract class CreateGroupOptionFragment extends CreateGroupBaseFragment implements View.OnClickListener {

    protected RelativeLayout btn_suivant;

    protected void setupStep(View rootView, int... rows) {
        TextView title = (TextView) rootView.findViewById(R.id.etape_title_tv);
        TextView next = (TextView) rootView.findViewById(R.id.txt_btn_suivant);
        if (isUpdateGroup)
            next.setText(R.string.valider_caps);
        // btn_suivant must be set before display() runs below, since the subclasses use it there
        // to colour or select the button.
        btn_suivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        btn_suivant.setOnClickListener(this);
        for (int row : rows)
            rootView.findViewById(row).setOnClickListener(this);
        setupViews(rootView, true);
        title.setTypeface(helevita_bold);
        next.setTypeface(helevita_bold);
        handleHeaderBotton(rootView, groupID > 0, false);
        display();
    }

    protected abstract void display();

    protected abstract WebResponse save() throws Exception;

    protected abstract void saved();

    /**
     * With no connection there is only a toast: nothing is sent and the progress dialog never
     * shows.
     */
    protected void send() {
        if (!ConnectivityUtils.isConnected(mActivity)) {
            showToast(R.string.no_internet);
            return;
        }
        new AsyncTask<Void, Void, WebResponse>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog(true);
            }

            @Override
            protected WebResponse doInBackground(Void... params) {
                try {
                    // save() runs off the main thread, so it must only build the request and
                    // update data, never views.
                    return save();
                } catch (Exception e) {
                    Logger.e(getClass().getName(), "", e);
                    // Any failure is logged and an empty WebResponse stands in, so onPostExecute
                    // still gets a response to test.
                    return new WebResponse();
                }
            }

            @Override
            protected void onPostExecute(WebResponse response) {
                // The fragment may have left its activity during the call; in that case nothing is
                // shown.
                if (!isAdded())
                    return;
                showProgressDialog(false);
                if (response.code == HttpURLConnection.HTTP_OK)
                    saved();
                else
                    showToast(response.content);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
