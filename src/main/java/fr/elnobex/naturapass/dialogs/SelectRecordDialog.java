/*
 * Confirmation dialog for a recording whose wording and button results depend on the status given
 * at construction: 1 shows the finish texts, and any other value shows the stop texts. Each button
 * reports a (status, newStatus) pair to TerminerListener and dismisses. With status 0, the annuler
 * button also deletes the recording and its route rows by recordId before reporting. A status
 * other than 0 or 1 gets the stop wording but takes the non-zero branches in onClick.
 */
package fr.elnobex.naturapass.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.database.RecordingDB;
import fr.elnobex.naturapass.database.RouteTracingDB;

public class SelectRecordDialog extends BaseDialog implements View.OnClickListener {

    private LinearLayout llRoot;
    private RelativeLayout annuler_layout, mettre_layout;
    private TextView mettre_bottom_tv, terminer_bottom_tv, tv_content;

    private int status;
    /**
     * Key used for both deletions in onClick; it is not read anywhere else.
     */
    private int recordId;

    private TerminerListener terminerListener;

    public SelectRecordDialog(Context context, int status, int recordId, TerminerListener terminerListener) {
        super(context);
        this.status = status;
        this.recordId = recordId;
        this.terminerListener = terminerListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terminer_static_dialog);

        llRoot = (LinearLayout) findViewById(R.id.root);
        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
        mettre_bottom_tv = (TextView) findViewById(R.id.mettre_bottom_tv);
        terminer_bottom_tv = (TextView) findViewById(R.id.terminer_bottom_tv);
        tv_content = (TextView) findViewById(R.id.tv_content);
        mettre_layout = (RelativeLayout) findViewById(R.id.mettre_layout);

        annuler_layout.setOnClickListener(this);
        mettre_layout.setOnClickListener(this);

        // Only the exact value 1 picks the finish wording; 0, 2 or any other value falls to the
        // stop wording.
        if (status == 1) {
            mettre_bottom_tv.setText(mContext.getString(R.string.statistic_termi_button));
            terminer_bottom_tv.setText(mContext.getString(R.string.cancel));
            tv_content.setText(mContext.getString(R.string.statistic_termi_content));
        } else {
            mettre_bottom_tv.setText(mContext.getString(R.string.statistic_pause_button));
            terminer_bottom_tv.setText(mContext.getString(R.string.statistic_stop_cancel_button));
            tv_content.setText(mContext.getString(R.string.statistic_stop_content));
        }

        overrideFontsBold(llRoot);


        setSizeforDialog(90, 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.annuler_layout:
                // With status 0 this button deletes the recording and its route rows under the
                // same id before notifying, so the deletion happens even if the listener ignores
                // the result; it reports the recording stopped, so no tracing starts again.
                if (status == 0) {
                    RecordingDB.getInstance().delete(recordId);
                    RouteTracingDB.getInstance().delete(recordId);
                    terminerListener.onSelected(status, RecordingDB.STOPED);
                } else {
                    // Any status other than 0 reports -1 for both values and leaves the database
                    // untouched.
                    terminerListener.onSelected(-1, -1);
                }
                dismiss();
                break;
            case R.id.mettre_layout:
                // Status 0 reports (0, 1); any other status reports itself with 0, so status 1
                // gives (1, 0).
                if (status == 0) {
                    terminerListener.onSelected(status, 1);
                } else {
                    terminerListener.onSelected(status, 0);
                }

                dismiss();
                break;
        }
    }

    /**
     * Called once per button press, before the dialog dismisses itself.
     */
    public interface TerminerListener {
        void onSelected(int status, int newStatus);
    }

}
