/*
 * Shows a static maintenance message screen whose short-toolbar action closes it. A bold condensed
 * font loaded from an asset file is set on the title, and a light condensed font is set on the two
 * body texts.
 */
package fr.elnobex.naturapass.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

public class MaintenanceActivity extends BaseActivity {
    private TextView maintenence_title_tv;
    private TextView maintenence_text1_tv;
    private TextView maintenence_text2_tv;
    private Typeface helveticaBold;
    private Typeface helveticaLight;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maintenance_layout);
        setupShortToolbar(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        maintenence_title_tv = (TextView) findViewById(R.id.maintenance_title);
        maintenence_text1_tv = (TextView) findViewById(R.id.maintenance_text1);
        maintenence_text2_tv = (TextView) findViewById(R.id.maintenance_text2);
        // Both typefaces are read from the assets folder on every creation, so these names must
        // match the bundled font files exactly.
        helveticaBold = Typeface.createFromAsset(getAssets(),"HelveticaNeueLTStd-BdCn.otf");
        helveticaLight = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-LtCn.otf");

        maintenence_title_tv.setTypeface(helveticaBold);
        maintenence_text1_tv.setTypeface(helveticaLight);
        maintenence_text2_tv.setTypeface(helveticaLight);

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
