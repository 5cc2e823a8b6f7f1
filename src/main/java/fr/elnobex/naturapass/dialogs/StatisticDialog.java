/*
 * Shows statistics for the live route recording tied to loungeID and lets the user change its
 * state. onCreate loads the current user's recording from RecordingDB and its points from
 * RouteTracingDB, and display() turns those points into distance, average speed and elevation gain
 * and loss, using getDistance for each segment. The status passed in sets the button labels and
 * what each click does. Some clicks write the new status through RecordingDB.updateStatus
 * directly, others open a TerminerDialog first and apply its answer. Each applied change is
 * written to the database before StatisticListener.onSelected gets (old status, new status), and
 * then the dialog dismisses itself.
 */
package fr.elnobex.naturapass.dialogs;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.GeoTracing;
import fr.elnobex.naturapass.bean.LiveRecording;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.RecordingDB;
import fr.elnobex.naturapass.database.RouteTracingDB;

import java.util.ArrayList;

public class StatisticDialog extends BaseDialog implements View.OnClickListener {

    private TextView tv_distance;
    private TextView tv_deni_pos;
    private TextView tv_deni_neg;
    private TextView tv_speed;
    private TextView terminer_bottom_tv;
    private TextView mettre_bottom_tv;
    private RelativeLayout terminer_layout;
    private RelativeLayout mettre_layout;
    private LinearLayout llRoot;

    /**
     * Status the dialog was opened with. It picks the labels in onCreate and the action of each
     * button in onClick, and nothing here changes it.
     */
    private int status;
    private int loungeID;
    /**
     * Recording found in onCreate, or null when this user has none for loungeID. In that case
     * TerminerDialog is given -1 as the record id.
     */
    private LiveRecording liveRecording;
    private StatisticListener listener;

    /**
     * Receives a change as (status before, status after), and only after RecordingDB has already
     * been updated.
     */
    public interface StatisticListener {

        void onSelected(int status, int newStatus);
    }

    public StatisticDialog(Context context,int status, int loungeID, StatisticListener listener) {
        super(context);
        this.status = status;
        this.loungeID = loungeID;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A window feature has to be requested before content is added, so this stays ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistic_dialog_layout);

        tv_distance = (TextView) findViewById(R.id.tv_distance);
        tv_deni_pos = (TextView) findViewById(R.id.tv_deni_pos);
        tv_deni_neg = (TextView) findViewById(R.id.tv_deni_neg);
        tv_speed = (TextView) findViewById(R.id.tv_speed);

        terminer_layout = (RelativeLayout) findViewById(R.id.terminer_layout);
        mettre_layout = (RelativeLayout) findViewById(R.id.mettre_layout);

        llRoot = (LinearLayout) findViewById(R.id.root);

        mettre_bottom_tv = (TextView) findViewById(R.id.mettre_bottom_tv);
        terminer_bottom_tv = (TextView) findViewById(R.id.terminer_bottom_tv);

        terminer_layout.setOnClickListener(this);
        mettre_layout.setOnClickListener(this);

        // The recording is looked up by the stored user id together with loungeID. When none is
        // found, list stays null and display() shows zeros.
        liveRecording = RecordingDB.getInstance().getRecordingById(PreferenceManager.getIntegerUserId(mContext), loungeID);

        ArrayList<GeoTracing> list = null;
        if (liveRecording != null) {
            list = RouteTracingDB.getInstance().getAllLocationObjects(liveRecording.id);
        }

        // RECORDING, and any status not listed, falls to default. PAUSED differs only in its first
        // button label. STOPED skips the points entirely.
        switch (status) {

            default:
                mettre_bottom_tv.setText(mContext.getString(R.string.statistic_mettre_button));
                terminer_bottom_tv.setText(mContext.getString(R.string.statistic_termi_button));
                display(list);
                break;

            case RecordingDB.PAUSED:
                mettre_bottom_tv.setText(mContext.getString(R.string.statistic_pause_button));
                terminer_bottom_tv.setText(mContext.getString(R.string.statistic_termi_button));
                display(list);
                break;

            // A stopped recording shows fixed zero texts without reading its points, and its
            // buttons become start and cancel.
            case RecordingDB.STOPED:
                tv_distance.setText("0,0 km");
                tv_deni_pos.setText("0 m");
                tv_deni_neg.setText("0 m");
                tv_speed.setText("0,0 km/h");
                mettre_bottom_tv.setText(mContext.getString(R.string.statistic_start_button));
                terminer_bottom_tv.setText(mContext.getString(R.string.cancel));
                break;


        }
        overrideFontsBold(llRoot);
        // These run after overrideFontsBold(llRoot), so whatever that applied to the four value
        // fields is replaced here.
        tv_distance.setTypeface(helevita_regular);
        tv_deni_pos.setTypeface(helevita_regular);
        tv_deni_neg.setTypeface(helevita_regular);
        tv_speed.setTypeface(helevita_regular);

        setSizeforDialog(90, 1);
    }

    /**
     * Null or empty input writes the same zero texts as the STOPED case and returns before any
     * arithmetic.
     */
    private void display(ArrayList<GeoTracing> list) {

        if (list == null || list.size() <= 0) {
            tv_distance.setText("0,0 km");
            tv_deni_pos.setText("0 m");
            tv_deni_neg.setText("0 m");
            tv_speed.setText("0,0 km/h");
            return;
        }

        double totalDistance = 0.0;
        Location firstLocation = null;
        long timeInitial = 0;
        long timeFinal = 0;
        double totalDeniv_positif = 0;
        double totalDeniv_negatif = 0;

        ArrayList<GeoTracing> listElevations = new ArrayList<>();

        // One pass adds up the distance between consecutive points and notes the first and last
        // createTime. It also collects the points that have an altitude for the elevation pass.
        for (int i = 0; i < list.size(); i++) {

            GeoTracing item = list.get(i);
            Location location = new Location("");
            location.setLongitude(item.longtitude);
            location.setLatitude(item.latitude);

            // Only altitudes above zero take part in the elevation pass. A point without one is
            // skipped, and the next positive altitude is compared with the previous positive one.
            if (item.altitude > 0) {

                listElevations.add(item);
            }

            if (i == 0) {

                if (firstLocation == null) {
                    firstLocation = new Location("");
                    firstLocation.setLongitude(item.longtitude);
                    firstLocation.setLatitude(item.latitude);
                }

                timeInitial = item.createTime;

            } else {

                // Each segment runs from the previous point to this one and is added in whole
                // metres, because getDistance rounds. For example, segments of 400 m and 600 m
                // give 1000 m, shown as 1.00 km.
                totalDistance += getDistance(firstLocation, location);

                if (i == list.size() - 1) {
                    firstLocation = location;
                    timeFinal = item.createTime;
                } else {
                    firstLocation = location;
                }
            }
        }

        totalDistance /= 1000;

        // String.format without a Locale uses the device default, so the decimal separator can be
        // a comma, as in the fixed zero texts.
        String strQuery = String.format("%.2f", totalDistance);
        tv_distance.setText(strQuery + " km");

        // createTime is treated as milliseconds. For example, 5,400,000 ms between the first and
        // last point is 1.5 h, and 3 km over that time shows as 2.00 km/h.
        Double totalHour = (double) (timeFinal - timeInitial) / (1000 * 60 * 60);

        Double query = (totalDistance / totalHour);

        strQuery = String.format("%.2f", query);
        tv_speed.setText(strQuery + " km/h");

        // lastElevaion at 0 means no altitude has been taken yet. Altitudes 100, 120 and 110 give
        // 20 gained and 10 lost. An equal altitude goes to the loss branch and adds 0.
        double lastElevaion = 0;
        for (int y = 0; y < listElevations.size(); y++) {

            GeoTracing item = listElevations.get(y);

            if (lastElevaion == 0) {
                lastElevaion = item.altitude;
            } else {

                if (lastElevaion < item.altitude) {
                    totalDeniv_positif += (item.altitude - lastElevaion);
                } else {
                    totalDeniv_negatif += (lastElevaion - item.altitude);
                }

                lastElevaion = item.altitude;
            }
        }

        // Both totals are written with two decimals and without the " m" suffix that the zero
        // texts carry.
        tv_deni_pos.setText(String.format("%.2f", totalDeniv_positif));
        tv_deni_neg.setText(String.format("%.2f", totalDeniv_negatif));
    }

    // Haversine distance in metres, rounded
    public static double getDistance(Location currentLocation, Location targetLocation) {

        // dLat and dLon are the coordinate differences in radians. c is the central angle between
        // the two points, and multiplying it by an earth radius of 6,371,000 m gives metres.
        // Swapping the two arguments gives the same result.
        double myLatitude = currentLocation.getLatitude();
        double myLongitude = currentLocation.getLongitude();
        double targetLatitude = targetLocation.getLatitude();
        double targetLongitude = targetLocation.getLongitude();

        double dLat = Math.toRadians(myLatitude - targetLatitude);
        double dLon = Math.toRadians(myLongitude - targetLongitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(myLatitude)) * Math.cos(Math.toRadians(targetLatitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.asin(Math.sqrt(a));
        return (Math.round(c * 6371000));
    }

    @Override
    public void onClick(View v) {

        // The meaning of each button depends on the status fixed at construction, not on the label
        // shown.
        switch (v.getId()) {

            case R.id.mettre_layout:
                switch (status) {
                    case RecordingDB.RECORDING:
                        recordingButtonStartClick();
                        break;

                    case RecordingDB.PAUSED:
                        recordingButtonPauseClick();
                        break;

                    // Any status other than RECORDING or PAUSED, such as STOPED, goes through
                    // TerminerDialog to start or discard.
                    default:
                        recordingButtonResumeClick(status);
                        break;
                }

                break;

            case R.id.terminer_layout:

                switch (status) {
                    // While recording, ending needs confirmation. TerminerDialog answers
                    // (RECORDING, STOPED) for its mettre button and (-1, -1) for annuler.
                    case RecordingDB.RECORDING:
                        new TerminerDialog(mContext, status, liveRecording != null ? liveRecording.id : -1, new TerminerDialog.TerminerListener() {
                            @Override
                            public void onSelected(int currentStatus, int status) {

                                // Inside this callback, status is the callback parameter (the
                                // chosen status), not the field. A -1 only closes this dialog.
                                if(status != -1)
                                {
                                    RecordingDB.getInstance().updateStatus(loungeID, status);
                                    listener.onSelected(currentStatus, status);
                                }

                                dismiss();
                            }
                        }).show();
                        break;

                    // A paused recording is stopped at once, without asking for confirmation.
                    case RecordingDB.PAUSED:
                        RecordingDB.getInstance().updateStatus(loungeID, RecordingDB.STOPED);
                        listener.onSelected(status, RecordingDB.STOPED);
                        dismiss();
                        break;

                    default:
                        dismiss();
                        break;
                }
                break;
        }



    }

    /**
     * Used for RECORDING. It writes PAUSED for loungeID, reports the change and closes.
     */
    private void recordingButtonStartClick() {

        RecordingDB.getInstance().updateStatus(loungeID, RecordingDB.PAUSED);
        listener.onSelected(status, RecordingDB.PAUSED);
        dismiss();
    }

    /**
     * Used for PAUSED. It writes RECORDING for loungeID, reports the change and closes.
     */
    private void recordingButtonPauseClick() {

        RecordingDB.getInstance().updateStatus(loungeID, RecordingDB.RECORDING);
        listener.onSelected(status, RecordingDB.RECORDING);
        dismiss();
    }

    /**
     * With STOPED, TerminerDialog either answers (STOPED, RECORDING) to start, or deletes the
     * recording and answers (STOPED, STOPED). Either answer is then written for loungeID before
     * the listener runs.
     */
    private void recordingButtonResumeClick(int status) {


        new TerminerDialog(mContext, status, liveRecording != null ? liveRecording.id : -1, new TerminerDialog.TerminerListener() {
            @Override
            public void onSelected(int currentStatus, int status) {

                if(status != -1)
                {
                    RecordingDB.getInstance().updateStatus(loungeID, status);
                    listener.onSelected(currentStatus, status);
                }

                dismiss();
            }
        }).show();
    }
}
