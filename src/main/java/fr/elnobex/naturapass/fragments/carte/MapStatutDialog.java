/*
 * Lets the user pick a map display type from four options. Each option row reports its constant
 * from 1 to 4 to the listener and then dismisses the dialog; the close and cancel controls dismiss
 * it without a callback. `onCreate` drops the title bar before setting the content, binds and
 * wires the controls, applies fonts and sets the width to 95% of the screen.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.dialogs.BaseDialog;

public class MapStatutDialog extends BaseDialog implements View.OnClickListener {
    /**
     * The four constants are the values passed to `onSelected`, one for each option row.
     */
    public static final int PLAN = 1;
    public static final int SATELLITE = 2;
    public static final int HYBRIDE = 3;
    public static final int RELIEF = 4;
    private LinearLayout llRoot;
    private TextView title_dialog;
    private RelativeLayout rlClose;
    private RelativeLayout annuler_layout;
    private RelativeLayout rlPlan;
    private RelativeLayout rlSatellite;
    private RelativeLayout rlHybride;
    private RelativeLayout rlRelief;
    private TextView annuler_bottom_tv;

    /**
     * The option rows call this without a null check, so the dialog needs a listener before any
     * option can be tapped.
     */
    private MapStatutListener listener;

    public MapStatutDialog(Context context, MapStatutListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is added, so this must
        // come before `setContentView`.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.carte_statut_map_dialog);

        llRoot = (LinearLayout) findViewById(R.id.root);
        title_dialog = (TextView) findViewById(R.id.title_dialog);
        rlClose = (RelativeLayout) findViewById(R.id.close);
        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);

        rlPlan = (RelativeLayout) findViewById(R.id.rl_plan);
        rlSatellite = (RelativeLayout) findViewById(R.id.rl_satellite);
        rlHybride = (RelativeLayout) findViewById(R.id.rl_hybride);
        rlRelief = (RelativeLayout) findViewById(R.id.rl_relief);

        annuler_bottom_tv = (TextView) findViewById(R.id.annuler_bottom_tv);

        rlClose.setOnClickListener(this);
        annuler_layout.setOnClickListener(this);
        rlPlan.setOnClickListener(this);
        rlSatellite.setOnClickListener(this);
        rlHybride.setOnClickListener(this);
        rlRelief.setOnClickListener(this);

        overrideFonts(llRoot);

        // Applied after the font pass over the root, so these two labels end up bold.
        annuler_bottom_tv.setTypeface(helevita_bold);
        title_dialog.setTypeface(helevita_bold);

        setSizeforDialog();
    }


    /**
     * The width is 95% of the display width, multiplied before dividing, e.g. 1080 px gives 1026
     * px. The cast requires `mContext` to be a `MainActivity`.
     */
    public void setSizeforDialog() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((MainActivity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copying the current attributes keeps everything except the width unchanged.
        params.copyFrom(getWindow().getAttributes());
        params.width = ((displaymetrics.widthPixels * 95) / 100);
        this.getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.annuler_layout:
                dismiss();
                break;
            case R.id.rl_plan:
                // The listener is called before `dismiss`, so it receives the choice while the
                // dialog is still showing.
                listener.onSelected(PLAN);
                dismiss();
                break;
            case R.id.rl_satellite:
                listener.onSelected(SATELLITE);
                dismiss();
                break;
            case R.id.rl_hybride:
                listener.onSelected(HYBRIDE);
                dismiss();
                break;
            case R.id.rl_relief:
                listener.onSelected(RELIEF);
                dismiss();
                break;
            default:
                break;
        }
    }

    public interface MapStatutListener {
        void onSelected(int statut);
    }


}
