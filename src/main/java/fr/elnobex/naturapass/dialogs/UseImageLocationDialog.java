/*
 * Offers a two-button choice and returns the answer as an int through UseImageListener: 0 for
 * annuler and 1 for valider. The from value passed in only picks the colour theme, which is the
 * text colour, the valider background and the icon. Each click calls the listener before the
 * dialog dismisses itself.
 */
package fr.elnobex.naturapass.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;

public class UseImageLocationDialog extends BaseDialog implements View.OnClickListener {

    private RelativeLayout annuler_layout;
    private RelativeLayout valider_layout;
    private TextView tv_content;
    private LinearLayout llRoot;

    private ImageView icon;

    private UseImageListener useImageListener;
    /**
     * Origin code compared with NPConstants values. It affects only the look of the dialog, not
     * the value reported.
     */
    private int from;

    public UseImageLocationDialog(Context context,int from, UseImageListener useImageListener) {
        super(context);
        this.useImageListener = useImageListener;
        this.from = from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.use_location_dialog);

        llRoot = (LinearLayout) findViewById(R.id.root);
        tv_content = (TextView) findViewById(R.id.tv_content);
        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
        valider_layout = (RelativeLayout) findViewById(R.id.valider_layout);

        icon = (ImageView) findViewById(R.id.icon);

        annuler_layout.setOnClickListener(this);
        valider_layout.setOnClickListener(this);

        // FROM_MUR gets the green set and FROM_MAP the blue set. Every other value, including ones
        // not defined here, gets the purple set.
        if(from == NPConstants.FROM_MUR)
        {
            tv_content.setTextColor(ContextCompat.getColor(mContext,R.color.publication_color));
            valider_layout.setBackgroundResource(R.drawable.newpub_bg_publier);
            icon.setImageResource(R.drawable.location_green);
        }else if(from == NPConstants.FROM_MAP)
        {
            tv_content.setTextColor(ContextCompat.getColor(mContext,R.color.map_actionbar));
            valider_layout.setBackgroundResource(R.drawable.map_valider_bg);
            icon.setImageResource(R.drawable.location_blue);
        }else
        {
            tv_content.setTextColor(ContextCompat.getColor(mContext,R.color.map_live_actionbar));
            valider_layout.setBackgroundResource(R.drawable.map_bg_button_pink);
            icon.setImageResource(R.drawable.location_purple);
        }

        overrideFontsBold(llRoot);
        setSizeforDialog(90, 1);
    }

    @Override
    public void onClick(View v) {

        // The listener runs before dismiss in both branches, so it sees the dialog still showing.
        switch (v.getId())
        {
            case R.id.annuler_layout:
                useImageListener.onSelected(0);
                dismiss();
                break;

            case R.id.valider_layout:
                useImageListener.onSelected(1);
                dismiss();
                break;
        }
    }

    /**
     * Receives 0 for annuler and 1 for valider.
     */
    public interface UseImageListener {
        void onSelected(int value);
    }

}
