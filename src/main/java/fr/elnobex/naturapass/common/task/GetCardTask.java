/*
 * Builds the list of detail labels for one observation card from JSON content loaded through
 * Utils, with no network call. A modal progress dialog stays up while the work runs. onPreExecute
 * shows the dialog and creates the empty list, doInBackground fills it, and onPostExecute
 * dismisses the dialog before passing the list to the listener.
 */
package fr.elnobex.naturapass.common.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.ObservationCard;
import fr.elnobex.naturapass.bean.ObservationCardDetail;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.Utils;

import java.util.ArrayList;
import java.util.Iterator;

public class GetCardTask extends AsyncTask<Void, Void, Void> {
    private GetCardTaskListener listener;

    private int cardId;
    private boolean search;

    private WebResponse response;
    private WebResponse loginResponse;

    private ArrayList<ObservationCardDetail> values;

    private MainActivity mActivity;
    private ProgressDialog mProgressDialog;

    public GetCardTask(MainActivity a, int cardId, boolean search, GetCardTaskListener listener) {
        this.mActivity = a;
        this.listener = listener;
        this.cardId = cardId;
        this.search = search;
    }

    @Override
    protected void onPreExecute() {
        response = new WebResponse();

        showProgressDialog(true);

        values = new ArrayList<ObservationCardDetail>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            getWebserviceDetails();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void values) {
        showProgressDialog(false);
        // The listener gets the values field, not the Void parameter; it is empty if no card
        // matched or any step failed.
        this.listener.finish(this.values);
    }

    public void getWebserviceDetails() {
        try {
            // In search mode, or when cardId is -1, the specific_card content is used and only its
            // first card's labels are taken.
            if (search || cardId == -1) {
                String content = Utils.loadCommonJsonFile(mActivity, "specific_card");
                if (!TextUtils.isEmpty(content)) {
                    ArrayList<ObservationCard> tmp = DataParseUtils.getSpecificCardData(content);
                    if(tmp!=null && tmp.size() > 0){
                        values.addAll(tmp.get(0).labels);
                    }
                }


            } else {
                String content = Utils.loadCommonJsonFile(mActivity, "cards");
                if (!TextUtils.isEmpty(content)) {
                    ArrayList<ObservationCard> tmp = DataParseUtils.getCardData(content);

                    // Otherwise the labels come from the first card whose id equals cardId; with
                    // no match the list stays empty.
                    for (ObservationCard tmpVal : tmp) {
                        if(tmpVal.id == cardId){
                            values.addAll(tmpVal.labels);
                            break;
                        }
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The dialog is created once and reused across show calls. Its content view is replaced by the
     * progress layout after show(). Exceptions are logged and swallowed, so a dialog failure does
     * not stop the task.
     */
    public void showProgressDialog(boolean show) {
        if(mActivity == null){
            return;
        }
        try {
            if (show) {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(mActivity, R.style.DialogTransparent);
                    // Not cancelable, so the dialog stays until onPostExecute dismisses it.
                    mProgressDialog.setCancelable(false);
                }
                mProgressDialog.show();
                mProgressDialog.setContentView(R.layout.progress_bar_layout);
            } else {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    public interface GetCardTaskListener {
        public void finish(ArrayList<ObservationCardDetail> values);
    }

}
