/*
 * Asks the user to confirm creating a favorite and reports the answer to a CreateFavoriteListener.
 * Tapping valider sends 0 and tapping annuler sends 1, and each tap then dismisses the dialog. The
 * caller's from value picks the text color and the confirm button background, and the window wraps
 * its content at 90% of the screen width.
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

public class CreateFavoriteDialog extends BaseDialog implements View.OnClickListener {
    private LinearLayout llRoot;
    private TextView tv_content;
    private RelativeLayout annuler_layout;
    private RelativeLayout valider_layout;
    private ImageView icon;
    private CreateFavoriteListener createFavoriteListener;
    /**
     * Source screen value, compared with NPConstants FROM_ values in onCreate; any value not
     * listed gets the default styling.
     */
    private int from;

    public CreateFavoriteDialog(Context context,
                                int from,
                                CreateFavoriteListener createFavoriteListener) {
        super(context);
        this.createFavoriteListener = createFavoriteListener;
        this.from = from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_favorite_dialog);

        llRoot = (LinearLayout) findViewById(R.id.root);

        tv_content = (TextView) findViewById(R.id.tv_content);
        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
        valider_layout = (RelativeLayout) findViewById(R.id.valider_layout);
        icon = (ImageView) findViewById(R.id.icon);
        annuler_layout.setOnClickListener(this);
        valider_layout.setOnClickListener(this);
        switch (from) {
            // FROM_MUR keeps the icon set in the layout; only the FROM_MAP and FROM_SENTINELLE
            // cases replace it with favorite_ic_create_big_map.
            case NPConstants.FROM_MUR:
                tv_content.setTextColor(ContextCompat.getColor(mContext, R.color.publication_color));
                valider_layout.setBackgroundResource(R.drawable.newpub_bg_publier);
                break;
            case NPConstants.FROM_MAP:
            case NPConstants.FROM_SENTINELLE:
                tv_content.setTextColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                valider_layout.setBackgroundResource(R.drawable.map_valider_bg);
                icon.setImageResource(R.drawable.favorite_ic_create_big_map);
                break;
            default:
                tv_content.setTextColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                valider_layout.setBackgroundResource(R.drawable.map_bg_button_pink);
                break;
        }
        // Runs after setContentView because it walks the inflated tree; called earlier, it would
        // find no views to restyle.
        overrideFontsBold(llRoot);
        setSizeforDialog(90, 1);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.annuler_layout:
                // The callback runs before dismiss, while the dialog is still shown;
                // createFavoriteListener must be non-null or this click throws.
                createFavoriteListener.onSelected(1);
                dismiss();
                break;
            case R.id.valider_layout:
                createFavoriteListener.onSelected(0);
                dismiss();
                break;
            default:
                break;
        }
    }

    public interface CreateFavoriteListener {
        void onSelected(int response);
    }
}
