/*
 * Two-button dialog: annuler only closes it, and mettre opens an email composer for a fixed
 * contact address and then closes. It keeps no state beyond the views it binds, and it reports
 * nothing back to a caller.
 */
package fr.elnobex.naturapass.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

public class SentinelleDialog extends BaseDialog implements View.OnClickListener {

    private LinearLayout llRoot;
    private RelativeLayout annuler_layout, mettre_layout;
    private TextView mettre_bottom_tv, terminer_bottom_tv, tv_content;

    public SentinelleDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sentinelle_dialog);

        llRoot = (LinearLayout) findViewById(R.id.root);
        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
        mettre_bottom_tv = (TextView) findViewById(R.id.mettre_bottom_tv);
        terminer_bottom_tv = (TextView) findViewById(R.id.terminer_bottom_tv);
        tv_content = (TextView) findViewById(R.id.tv_content);
        mettre_layout = (RelativeLayout) findViewById(R.id.mettre_layout);

        annuler_layout.setOnClickListener(this);
        mettre_layout.setOnClickListener(this);

        overrideFontsBold(llRoot);

        setSizeforDialog(90, 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.annuler_layout:
                dismiss();
                break;
            case R.id.mettre_layout:
                // The composer is started from mContext before dismiss, so closing the dialog does
                // not depend on whether an app was found.
                sendEmailToReceiver();
                dismiss();
                break;
        }
    }

    private void sendEmailToReceiver() {
        // ACTION_SENDTO with a mailto: URI matches only apps that handle mailto links, not every
        // app that can share content.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:contact@mail.example"));

        try {
            mContext.startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            showToastMessage("Aucune application client de messagerie trouvée");
        }
    }

}
