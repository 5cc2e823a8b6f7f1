/*
 * Shows a bundled HTML page from the app's assets in a zoomable WebView, sized to most of the
 * screen, and dismisses itself when cgu_quite is tapped.
 */
package fr.elnobex.naturapass.dialogs;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;

public class CGUDialog extends BaseDialog {

    public CGUDialog(MainActivity context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The title feature must be requested before content is set, and the transparent
        // background lets the layout's own shape show.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cgu);

        RelativeLayout cgu_quite = (RelativeLayout) findViewById(R.id.cgu_quite);

        final WebView webviewCGUContent = (WebView) findViewById(R.id.webviewCGUContent);
        webviewCGUContent.getSettings().setLoadWithOverviewMode(true);
        webviewCGUContent.getSettings().setUseWideViewPort(true);
        webviewCGUContent.getSettings().setBuiltInZoomControls(true);
        webviewCGUContent.getSettings().setPluginState(WebSettings.PluginState.ON);

        webviewCGUContent.loadUrl("file:///android_asset/condition.html");
        webviewCGUContent.setVisibility(View.VISIBLE);
        // Both values are percentages: on a 1080 x 1920 screen the window is 1080 * 98 / 100 =
        // 1058 px wide and 1920 * 90 / 100 = 1728 px tall.
        setSizeforDialog(98, 90);

        cgu_quite.setOnClickListener(v -> this.dismiss());
    }

}
