/*
 * Shows a message with yes and no buttons and forwards the choice to YesNoListener. The content
 * string from the constructor becomes the message text in onCreate. Each button calls its listener
 * method first and then dismisses the dialog, so onYes and onNo run while it is still showing.
 */
package fr.elnobex.naturapass.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

public class YesNoDialog extends BaseDialog implements View.OnClickListener {

    private RelativeLayout rlYes;
    private RelativeLayout rlNo;
    private TextView tv_content;
    private String content;
    private YesNoListener yesNoListener;

    public interface YesNoListener {

        void onYes();

        void onNo();
    }

    public YesNoDialog(Context context, YesNoListener yesNoListener, String content) {
        super(context);
        this.yesNoListener = yesNoListener;
        this.content = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yesno_dialog);

        tv_content = (TextView) findViewById(R.id.tv_content);

        // The yes button is the view with id mettre_layout and the no button is cancel_layout.
        // onClick matches on these same ids.
        rlYes = (RelativeLayout) findViewById(R.id.mettre_layout);
        rlNo = (RelativeLayout) findViewById(R.id.cancel_layout);

        rlYes.setOnClickListener(this);
        rlNo.setOnClickListener(this);

        tv_content.setText(content);

        setSizeforDialog(75, 1);

    }

    @Override
    public void onClick(View v) {

        // Any other view id does nothing and leaves the dialog open.
        switch (v.getId()) {
            case R.id.cancel_layout:
                yesNoListener.onNo();
                dismiss();
                break;

            case R.id.mettre_layout:
                yesNoListener.onYes();
                dismiss();
                break;
        }
    }

}
