/*
 * A title-less dialog with a transparent window background that edits a piece of text, prefilled
 * with the given comment, and shows a live character count. Confirming dismisses the dialog and
 * passes the trimmed text to the listener given at construction. Closing dismisses it with no
 * callback.
 */
package fr.elnobex.naturapass.dialogs;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

public class PublicationTextContentDialog extends BaseDialog implements
		View.OnClickListener {

	private Context context;
	private RelativeLayout llRoot;
	private RelativeLayout rlClose, btn_valider;
	private TextView label2, tv_envoyer, limit_text;
	private EditText et_legend;
	private MapColorListener listener;
	private ImageView iv_close;
	/**
	 * Starts as "" and is replaced by the constructor argument; null or empty leaves the editor
	 * blank.
	 */
	private String textComment = "";
	private int from;

	public PublicationTextContentDialog(Context context, String comment,
			int from, MapColorListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
		this.textComment = comment;
		this.from = from;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is added, so this comes
		// before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_comment_dialog);
		// A ColorDrawable of 0 is fully transparent, so only the layout's own background shows.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		iv_close = (ImageView) findViewById(R.id.iv_close);
		llRoot = (RelativeLayout) findViewById(R.id.root);
		rlClose = (RelativeLayout) findViewById(R.id.close);
		label2 = (TextView) findViewById(R.id.label2);
		tv_envoyer = (TextView) findViewById(R.id.tv_envoyer);
		limit_text = (TextView) findViewById(R.id.limit_text);
		et_legend = (EditText) findViewById(R.id.et_legend);
		btn_valider = (RelativeLayout) findViewById(R.id.btn_valider);

		// Registered before the prefill below so the counter already reflects the initial comment,
		// e.g. "  hi " shows 2/20000.
		et_legend.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the trimmed length against the maximum
				String newText = s.toString().trim();
				// The watcher only displays the count; it does not cut text beyond 20000.
				newText = newText.length() + "/" + 20000;
				limit_text.setText(newText);
			}
		});
		if (!TextUtils.isEmpty(textComment)) {
			et_legend.setText(textComment);
		}

		rlClose.setOnClickListener(this);
		btn_valider.setOnClickListener(this);

		overrideFonts(llRoot);
		label2.setTypeface(helevita_bold);
		tv_envoyer.setTypeface(helevita_bold);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_valider:
			// The listener must be non-null; it receives the trimmed text after the dialog is
			// dismissed.
			dismiss();
			listener.onSelected(et_legend.getText().toString().trim());
			break;
		case R.id.close:
			dismiss();
			break;
		}
	}

	public interface MapColorListener {
		public void onSelected(String color);
	}

}
