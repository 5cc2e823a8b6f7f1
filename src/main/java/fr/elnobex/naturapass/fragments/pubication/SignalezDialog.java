/*
 * Dialog that collects free text and hands it to a SignalezListener. Validate passes the typed
 * text to postData and then closes the dialog. Close and cancel only dismiss it. The header colour
 * follows the from value given at construction.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.dialogs.BaseDialog;

public class SignalezDialog extends BaseDialog implements View.OnClickListener {

	private RelativeLayout llRoot;
	private TextView title_dialog, annuler_bottom_tv, valider_bottom_tv;
	private RelativeLayout rl_top;
	private RelativeLayout rlClose, annuler_layout, valider_layout;
	private EditText etContent;

	private SignalezListener listener;
	
	private int from;

	public SignalezDialog(Context mContext, SignalezListener listener, int from) {
		super(mContext);
		this.listener = listener;
		this.from = from;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title removal and the transparent window background come before super.onCreate and
		// setContentView, because window features must be requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signalez_dialog);

		llRoot = (RelativeLayout) findViewById(R.id.root);
		title_dialog = (TextView) findViewById(R.id.title_dialog);
		rlClose = (RelativeLayout) findViewById(R.id.close);

		annuler_bottom_tv = (TextView) findViewById(R.id.annuler_bottom_tv);
		valider_bottom_tv = (TextView) findViewById(R.id.valider_bottom_tv);

		etContent = (EditText) findViewById(R.id.signaler_content);

		annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
		valider_layout = (RelativeLayout) findViewById(R.id.valider_layout);
		rl_top = (RelativeLayout) findViewById(R.id.top);

		rlClose.setOnClickListener(this);

		valider_layout.setOnClickListener(this);
		annuler_layout.setOnClickListener(this);

		overrideFonts(llRoot);

		title_dialog.setTypeface(helevita_bold);
		annuler_bottom_tv.setTypeface(helevita_bold);
		valider_bottom_tv.setTypeface(helevita_bold);
		
		// Tints the header for FROM_CHASSE and FROM_GROUP; any other value keeps the layout's own
		// background.
		switch (from) {
		case NPConstants.FROM_CHASSE:
			int color = mContext.getResources().getColor(R.color.chasse_actionbar);
			rl_top.setBackgroundColor(color);
			break;
		case NPConstants.FROM_GROUP:
			color = mContext.getResources().getColor(R.color.group_actionbar);
			rl_top.setBackgroundColor(color);
			break;
		default:
			break;
		}
		
		setSizeforDialog(95, 70);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.close:
			this.dismiss();
			break;

		case R.id.valider_layout:
			// Passes the text exactly as typed, which may be empty, before dismissing.
			listener.postData(etContent.getText().toString());
			this.dismiss();
			break;

		case R.id.annuler_layout:
			this.dismiss();
			break;

		default:
			break;
		}
	}

	/**
	 * Callback that receives the typed text when the user validates.
	 */
	public interface SignalezListener {
		public void postData(String result);
	}

}
