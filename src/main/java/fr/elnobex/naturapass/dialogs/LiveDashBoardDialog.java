/*
 * Offers three choices from the map: go live, just consult the map, or set a meeting point. The
 * first two report true or false to the LiveActionListener and then close. The meeting-point
 * choice opens a PostAllerDialog at the stored coordinates, with this dialog as its callback, and
 * this dialog stays open until viewInApp is called.
 */
package fr.elnobex.naturapass.dialogs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.PostAllerDialog;

public class LiveDashBoardDialog extends BaseDialog implements View.OnClickListener, PostAllerDialog.PostAllerCallback {

	private RelativeLayout btn_gotordv, btn_show_map, btn_live;
	private LiveActionListener listener;
	private AppCompatActivity context;
	private Double longitude;
    private Double latitude;

	public LiveDashBoardDialog(AppCompatActivity context, LiveActionListener listener, Double latitude, Double longitude) {
		super(context);
		this.context = context;

		this.listener = listener;
        this.latitude = latitude;
        this.longitude = longitude;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature and background are set before super.onCreate and setContentView,
		// because window features must be requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.live_dashboard_dialog);

		btn_gotordv = (RelativeLayout) findViewById(R.id.rdv_layout);
		btn_show_map = (RelativeLayout) findViewById(R.id.consult_layout);
		btn_live = (RelativeLayout) findViewById(R.id.live_layout);

		btn_gotordv.setOnClickListener(this);
		btn_show_map.setOnClickListener(this);
		btn_live.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.live_layout:
				listener.onSelected(true);
				dismiss();
				break;

			case R.id.consult_layout:
				listener.onSelected(false);
				dismiss();
				break;

            case R.id.rdv_layout:
                // This dialog is not dismissed here; viewInApp closes it once the post dialog
                // reports back.
                PostAllerDialog goto_dialog = new PostAllerDialog(context, latitude, longitude, NPConstants.FROM_MAP_LIVE, this);
                goto_dialog.show();
                break;
		}
	}
	/**
	 * Receives true for live mode and false for consulting the map.
	 */
	public interface LiveActionListener {
		void onSelected(Boolean inLive);
	}

    @Override
    public void viewInApp(boolean displayFilter){
        // When displayFilter is true, the listener is told the user chose consulting, not live. In
        // either case this dialog closes.
        if(displayFilter){
            listener.onSelected(false);
        }
        dismiss();
    }
}
