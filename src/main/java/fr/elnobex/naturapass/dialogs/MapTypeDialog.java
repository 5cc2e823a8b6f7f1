/*
 * Lets the user pick a map layer and toggle a parcel overlay, coloured to match the screen that
 * opened it. The from code chooses the colour set and which one of four parcel switch views is
 * used. mapType marks the current layer, and isCalledFromMap decides whether the IGN, parcel and
 * switch rows appear. Tapping a layer row, or its selected overlay, sends that layer's constant to
 * MapTypeListener and closes. Validate sends VALIDATE, while close and cancel just close. The
 * switch state is held in the static switchParcOn, which every instance shares and which stays set
 * after the dialog closes.
 */
package fr.elnobex.naturapass.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;

public class MapTypeDialog extends BaseDialog implements View.OnClickListener {

    /**********************************************************
     ********** CONSTANTES                           **********
     **********************************************************/
    public static final int VALIDATE = 0, PLAN = 1, SATELLITE = 2, HYBRIDE = 3, RELIEF = 4, IGN = 5, PARCELLES = 6;
    /**
     * Static, so all dialogs share one value. It starts true, each onCreate overwrites it from
     * isParc, and each tap on the switch flips it.
     */
    public static boolean switchParcOn = true;
    /**********************************************************
     ********** ATTRIBUTS                            **********
     **********************************************************/
    private boolean isCalledFromMap = false;
    /**
     * With the short constructor mapType stays 0 (VALIDATE). That matches no layer case, so no row
     * is marked as selected.
     */
    private int from, mapType;
    /**
     * Gives the starting state of the parcel switch. It is false with the short constructor, so
     * the switch starts off.
     */
    private boolean isParc = false;
    private MapTypeListener listener;
    private RelativeLayout rl_top, closeButton, rlPlan, rlSatellite, rlHybride, rlRelief, rlIgn, annuler_layout, rlParc, rlSwitchParc, validate_layout;
    private LinearLayout llRoot;
    private TextView validate_bottom_tv,  annuler_bottom_tv,  title_dialog;
    private SwitchButton switchParc;
    private View rl_plan_selected, rl_satellite_selected, rl_hybride_selected, rl_relief_selected, rl_ign_selected, rl_parcelles_selected, line3  ;

    /**********************************************************
     ********** CONSTRUCTEURS                       **********
     **********************************************************/
    public MapTypeDialog(Context context, MapTypeListener listener, int from) {
        // The short form leaves isCalledFromMap false, so onCreate hides the IGN row, the parcel
        // row and the switch row.
        super(context);
        this.listener = listener;
        this.from = from;
    }

    /*********************************************************
     ********** CONSTRUCTEURS (CALLED FROM MAP)   **********
     *********************************************************/
    public MapTypeDialog(Context context, MapTypeListener listener, int from, boolean isParc, int mapType) {
        // The map form sets isCalledFromMap to true, which keeps every layer row visible and marks
        // the given mapType.
        super(context);
        this.listener = listener;
        this.from = from;
        this.isParc = isParc;
        this.isCalledFromMap = true;
        this.mapType = mapType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, because window features cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.carte_type_map_dialog);

        llRoot = (LinearLayout) findViewById(R.id.root);

        title_dialog = (TextView) findViewById(R.id.title_dialog);

        annuler_layout  = (RelativeLayout) findViewById(R.id.annuler_layout);

        rlPlan =  (RelativeLayout)findViewById(R.id.rl_plan);

        rlSatellite =  (RelativeLayout)findViewById(R.id.rl_satellite);

        rlHybride = (RelativeLayout)findViewById(R.id.rl_hybride);

        rlRelief = (RelativeLayout)findViewById(R.id.rl_relief);

        rlIgn = (RelativeLayout)findViewById(R.id.rl_ign);

        rlParc =(RelativeLayout)findViewById(R.id.rl_parcelles);

        rlSwitchParc = (RelativeLayout)findViewById(R.id.rl_switch_parc);

        rl_plan_selected = findViewById(R.id.rl_plan_selected);

        rl_satellite_selected = findViewById(R.id.rl_satellite_selected);

        rl_hybride_selected = findViewById(R.id.rl_hybride_selected);

        rl_relief_selected = findViewById(R.id.rl_relief_selected);

        rl_ign_selected = findViewById(R.id.rl_ign_selected);

        rl_parcelles_selected = findViewById(R.id.rl_parcelles_selected);

        annuler_bottom_tv =  (TextView) findViewById(R.id.annuler_bottom_tv);

        closeButton  = (RelativeLayout) findViewById(R.id.close);

        rl_top  = (RelativeLayout)findViewById(R.id.rl_top);

        line3  = findViewById(R.id.line3);

        validate_bottom_tv =  (TextView) findViewById(R.id.validate_bottom_tv);

        validate_layout = (RelativeLayout)findViewById(R.id.validate_layout);

        //set Listener
        closeButton.setOnClickListener(this);
        annuler_layout.setOnClickListener(this);
        // Each plain row and its selected overlay both get this listener, so a tap lands in
        // onClick whichever of the two is on top.
        rlPlan.setOnClickListener(this);
        rlSatellite.setOnClickListener(this);
        rlHybride.setOnClickListener(this);
        rlRelief.setOnClickListener(this);
        rlIgn.setOnClickListener(this);
        rlParc.setOnClickListener(this);
        rl_plan_selected.setOnClickListener(this);
        rl_satellite_selected.setOnClickListener(this);
        rl_hybride_selected.setOnClickListener(this);
        rl_relief_selected.setOnClickListener(this);
        rl_ign_selected.setOnClickListener(this);
        rl_parcelles_selected.setOnClickListener(this);

        validate_layout.setOnClickListener(this);


        int defaultBackgroundResource;

        // colours and switch depend on the calling screen
        switch (from){
            case NPConstants.FROM_CHASSE:
            case NPConstants.FROM_CHASSE_MAP:
                line3.setBackgroundColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                title_dialog.setTextColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                validate_layout.setBackgroundResource(R.drawable.chasse_valider_bg);
                defaultBackgroundResource = R.drawable.chasses_carte_bg_button;
                // Every branch, default included, assigns switchParc here. Later code uses it
                // without a null check, so a new case must assign it too.
                switchParc = (SwitchButton) findViewById(R.id.switch_parc_agenda);
                break;
            case NPConstants.FROM_GROUP:
            case NPConstants.FROM_GROUP_MAP:
                line3.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                title_dialog.setTextColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                validate_layout.setBackgroundResource(R.drawable.group_valider_bg);
                defaultBackgroundResource = R.drawable.group_carte_bg_button;
                switchParc = (SwitchButton) findViewById(R.id.switch_parc_group);
                break;
            case NPConstants.FROM_MAP_LIVE:
            case NPConstants.FROM_MUR_LIVE:
                title_dialog.setTextColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                line3.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                validate_layout.setBackgroundResource(R.drawable.live_valider_bg);
                defaultBackgroundResource = R.drawable.live_carte_bg_button;
                switchParc = (SwitchButton) findViewById(R.id.switch_parc_live);
                break;
            default:
                line3.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                title_dialog.setTextColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                validate_layout.setBackgroundResource(R.drawable.map_valider_bg);
                defaultBackgroundResource = R.drawable.carte_bg_button;
                switchParc = (SwitchButton) findViewById(R.id.switch_parc);
                break;
        }

        // Only the matching overlay is shown. For example, mapType 2 shows rl_satellite_selected.
        // Values outside 1 to 6 mark no row.
        switch (mapType) {
            case PLAN:
                rl_plan_selected.setVisibility(View.VISIBLE);
                break;
            case SATELLITE:
                rl_satellite_selected.setVisibility(View.VISIBLE);
                break;
            case HYBRIDE:
                rl_hybride_selected.setVisibility(View.VISIBLE);
                break;
            case RELIEF:
                rl_relief_selected.setVisibility(View.VISIBLE);
                break;
            case IGN:
                rl_ign_selected.setVisibility(View.VISIBLE);
                break;
            case PARCELLES:
                rl_parcelles_selected.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // Only the switch chosen above is made visible; the other three keep the visibility the
        // layout gives them.
        switchParc.setVisibility(View.VISIBLE);

        // Each tap flips switchParcOn and sets the widget to match, so on becomes off and off
        // becomes on. The static flag is the state later code reads.
        switchParc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!switchParcOn) {
                    switchParc.setChecked(true);
                    switchParcOn = true;
                }else{
                    switchParc.setChecked(false);
                    switchParcOn = false;
                }
            }
        });


        // The rows get the row background picked in the caller switch, so this must run after that
        // switch.
        rlPlan.setBackgroundResource(defaultBackgroundResource);
        rlSatellite.setBackgroundResource(defaultBackgroundResource);
        rlHybride.setBackgroundResource(defaultBackgroundResource);
        rlRelief.setBackgroundResource(defaultBackgroundResource);
        rlIgn.setBackgroundResource(defaultBackgroundResource);
        rlParc.setBackgroundResource(defaultBackgroundResource);

        overrideFonts(llRoot);

        annuler_bottom_tv.setTypeface(helevita_bold);

        validate_bottom_tv.setTypeface(helevita_bold);

        title_dialog.setTypeface(helevita_bold);

        setSizeforDialog(95, 1);

        // With the short constructor only the plan, satellite, hybrid and relief rows remain.
        if(!isCalledFromMap) {
            rlIgn.setVisibility(View.GONE);
            rlParc.setVisibility(View.GONE);
            rlSwitchParc.setVisibility(View.GONE);
        }

        // Resets the shared flag from isParc on every creation, so a toggle made in a previous
        // dialog does not carry over. With the short constructor the result is off.
        if (!isParc) {
            switchParc.setChecked(false);
            switchParcOn = false;
        } else if (isParc) {
            switchParc.setChecked(true);
            switchParcOn = true;
        }

    }

    @Override
    public void onClick(View v) {
        // Layer taps send their constant and close. Close and cancel dismiss without calling the
        // listener, and unknown ids do nothing.
        switch (v.getId()) {
            case R.id.rl_plan:
            case R.id.rl_plan_selected:
                listener.onSelected(PLAN);
                dismiss();
                break;
            case R.id.rl_satellite:
            case R.id.rl_satellite_selected:
                listener.onSelected(SATELLITE);
                dismiss();
                break;
            case R.id.rl_hybride:
            case R.id.rl_hybride_selected:
                listener.onSelected(HYBRIDE);
                dismiss();
                break;
            case R.id.rl_relief:
            case R.id.rl_relief_selected:
                listener.onSelected(RELIEF);
                dismiss();
                break;
            case R.id.rl_ign:
            case R.id.rl_ign_selected:
                listener.onSelected(IGN);
                dismiss();
                break;
            case R.id.rl_parcelles:
            case R.id.rl_parcelles_selected:
                listener.onSelected(PARCELLES);
                dismiss();
                break;
            case R.id.close:
                dismiss();
                break;
            case R.id.annuler_layout:
                dismiss();
                break;
            case R.id.validate_layout:
                // VALIDATE (0) is not a layer value and is sent only from the validate button.
                listener.onSelected(VALIDATE);
                dismiss();
                break;

            default:
                break;
        }

    }

    /**
     * Receives VALIDATE or one of the layer constants from PLAN (1) to PARCELLES (6).
     */
    public interface MapTypeListener {
        void onSelected(int mapType);

    }
}
