/*
 * Asks the user to confirm ending or stopping a recording, or to start one when the status is
 * STOPED, and reports the outcome through TerminerListener as (current status, chosen status). The
 * status given to the constructor fixes both the texts set in onCreate and what each button
 * reports. recordId is used only when annuler deletes a stopped recording. Both buttons call the
 * listener before dismissing, and any status update is left to the caller.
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

public class TerminerDialog extends BaseDialog implements View.OnClickListener {

    private RelativeLayout annuler_layout;
    private RelativeLayout mettre_layout;
    private TextView tv_content;
    private TextView mettre_bottom_tv;
    private TextView terminer_bottom_tv;

    private int status;
    private int recordId;
    private LinearLayout llRoot;
    private TerminerListener terminerListener;

    /**
     * Callers treat a -1 chosen status as no change.
     */
    public interface TerminerListener {

        void onSelected(int currentStatus, int status);
    }

    public TerminerDialog(Context context,int status,int recordId, TerminerListener terminerListener) {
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

        // RECORDING gets the finish wording. Every other status, STOPED included, gets the stop
        // wording.
        if(status == RecordingDB.RECORDING)
        {
            mettre_bottom_tv.setText(mContext.getString(R.string.statistic_termi_button));
            terminer_bottom_tv.setText(mContext.getString(R.string.cancel));
            tv_content.setText(mContext.getString(R.string.statistic_termi_content));
        }else
        {
            mettre_bottom_tv.setText(mContext.getString(R.string.statistic_pause_button));
            terminer_bottom_tv.setText(mContext.getString(R.string.statistic_stop_cancel_button));
            tv_content.setText(mContext.getString(R.string.statistic_stop_content));
        }

        overrideFontsBold(llRoot);
        setSizeforDialog(90, 1);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.annuler_layout:

                // With status 0, annuler deletes both the recording and its route points for
                // recordId and then reports 0, so no tracing starts again. With any other status,
                // it reports (-1, -1), which callers treat as no change.
                if(status == RecordingDB.STOPED)
                {
                    RecordingDB.getInstance().delete(recordId);
                    RouteTracingDB.getInstance().delete(recordId);
                    terminerListener.onSelected(status, RecordingDB.STOPED);
                }else
                {
                    terminerListener.onSelected(-1, -1);
                }

                dismiss();
                break;

            // mettre reports RECORDING when the status is STOPED and STOPED for any other status.
            // Coming from StatisticDialog while recording, STOPED is the confirmed end.
            case R.id.mettre_layout:

                if(status == RecordingDB.STOPED)
                {
                    terminerListener.onSelected(status, RecordingDB.RECORDING);
                }else {
                    terminerListener.onSelected(status, RecordingDB.STOPED);
                }

                dismiss();
                break;
        }
    }

}
