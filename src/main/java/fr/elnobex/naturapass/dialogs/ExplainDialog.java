/*
 * Shows a justified explanatory text with either one close button or a yes/no pair, plus an
 * optional check toggle. The constructor used fixes the mode: the ExplainListener one shows the
 * close bar, and the ExplainListenerYesNo one shows the yes/no bar. Each of these buttons passes
 * the toggle's current state to its listener and then dismisses the dialog.
 */
package fr.elnobex.naturapass.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bluejamesbond.text.DocumentView;
import com.bluejamesbond.text.style.TextAlignment;

import fr.elnobex.naturapass.R;

public class ExplainDialog extends BaseDialog implements View.OnClickListener {

    private DocumentView tv_content;
    private ExplainListener explainListener;
    private ExplainListenerYesNo explainListenerYesNo;
    private String content;
    private RelativeLayout rlclose, rldisplaycheck;
    private ImageView ivcheck;

    /**
     * Starts true, matching the check image, and flips on each tap of display_layout, so two taps
     * leave it true again; the value goes to whichever listener handles the closing tap.
     */
    private boolean displaying = true;
    /**
     * Set by the constructor chosen; only that mode's listener is assigned, and onCreate shows
     * only that mode's button bar.
     */
    private boolean yesNoMode;
    private LinearLayout bottomClose, bottomYN;
    private RelativeLayout rlYes, rlNo;
    private boolean isHidable;

    public ExplainDialog(Context context, ExplainListener explainListener, String content, boolean isHidable) {
        super(context);
        this.explainListener = explainListener;
        this.content = content;
        this.isHidable = isHidable;
        yesNoMode = false;
    }

    public ExplainDialog(Context context, ExplainListenerYesNo explainListenerYesNo, String content, boolean isHidable) {
        super(context);
        this.explainListenerYesNo = explainListenerYesNo;
        this.content = content;
        this.isHidable = isHidable;
        yesNoMode = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explain_dialog);
        tv_content = (DocumentView) findViewById(R.id.tv_content);
        bottomClose = (LinearLayout) findViewById(R.id.bottom_share_layout);
        bottomYN = (LinearLayout) findViewById(R.id.bottom_share_layout_yn);
        rlYes = (RelativeLayout) findViewById(R.id.mettre_layout);
        rlNo = (RelativeLayout) findViewById(R.id.cancel_layout);
        // Yes and no listeners are attached in both modes, but their bar is hidden in close mode,
        // so they are reached only in yes/no mode, where explainListenerYesNo is set.
        rlYes.setOnClickListener(this);
        rlNo.setOnClickListener(this);

        if(yesNoMode){
            bottomClose.setVisibility(View.GONE);
            bottomYN.setVisibility(View.VISIBLE);
        }else{
            bottomYN.setVisibility(View.GONE);
            bottomClose.setVisibility(View.VISIBLE);
        }

        tv_content.getDocumentLayoutParams().setTextAlignment(TextAlignment.JUSTIFIED);
        tv_content.setText(content);
        tv_content.getDocumentLayoutParams().setTextTypeface(lato_regular);

        rldisplaycheck = (RelativeLayout) findViewById(R.id.display_layout);
        // When the dialog is not hidable, the toggle is hidden, so displaying stays true and every
        // listener call receives true.
        if (!isHidable) {
            rldisplaycheck.setVisibility(View.GONE);
        }
        rldisplaycheck.setOnClickListener(this);
        rlclose = (RelativeLayout) findViewById(R.id.annuler_layout);
        rlclose.setOnClickListener(this);
        ivcheck = (ImageView) findViewById(R.id.checkbox1);
        setSizeforDialog(75, 1);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.display_layout:
                displaying = !displaying;
                if (displaying) {
                    ivcheck.setBackgroundResource(R.drawable.check);
                } else {
                    ivcheck.setBackgroundResource(R.drawable.check_inactive);
                }
                break;
            case R.id.annuler_layout:
                // This branch is reached only from the close bar, which is shown only in close
                // mode, the mode where explainListener is set.
                explainListener.onClosed(displaying);
                this.dismiss();
                break;
            case R.id.mettre_layout:
                explainListenerYesNo.onYes(displaying);
                this.dismiss();
                break;
            case R.id.cancel_layout:
                explainListenerYesNo.onNo(displaying);
                this.dismiss();
                break;
            default:
                break;
        }
    }

    public interface ExplainListener {
        public void onClosed(boolean state);
    }

    public interface ExplainListenerYesNo {
        public void onYes(boolean state);
        public void onNo(boolean state);
    }
}
