/*
 * Opens a titled dialog coloured after the screen given by from and starts GetCurrentMeteo, which
 * asks OpenWeatherMap for the weather at lat/lon. A 200 answer is shown and written to
 * meteo_cache.json. Any other answer reads that file instead, so the last good reading still
 * appears. Both close views just dismiss the dialog.
 */
package fr.elnobex.naturapass.dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.Random;

import org.json.JSONObject;

/**
 * Shows the weather at lat/lon (sky, temperature, humidity), fetched from OpenWeatherMap like the
 * wind of VentDialog, with the last successful response as a fallback.
 */
public class MeteoDialog extends BaseDialog implements View.OnClickListener {

    private TextView tvContent;
    private TextView tvTitle;
    private double lat;
    private double lon;
    private int from;
    /**
     * Loaded in onCreate before the task starts; one entry is picked at random per request as the
     * appid.
     */
    private String[] keys;

    public MeteoDialog(Context context, double lat, double lon, int from) {
        super(context);
        this.lat = lat;
        this.lon = lon;
        this.from = from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView; here it also runs before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vent_dialog);
        tvContent = (TextView) findViewById(R.id.content);
        tvTitle = (TextView) findViewById(R.id.title_dialog);
        tvTitle.setText(R.string.meteo_title);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.annuler_layout).setOnClickListener(this);

        keys = mContext.getResources().getStringArray(R.array.weather_keys);

        // the colour of the screen the dialog was opened from, as in VentDialog
        int color = from == NPConstants.FROM_MAP_LIVE ? R.color.map_live_actionbar : from == NPConstants.FROM_GROUP_MAP ? R.color.group_actionbar
                : from == NPConstants.FROM_CHASSE_MAP ? R.color.chasse_actionbar : R.color.map_actionbar;
        // Any other from value falls back to the plain map colour.
        tvContent.setTextColor(ContextCompat.getColor(mContext, color));
        tvTitle.setTextColor(ContextCompat.getColor(mContext, color));

        overrideFonts((LinearLayout) findViewById(R.id.root));
        tvContent.setTypeface(helevita_bold);
        tvTitle.setTypeface(helevita_bold);
        ((TextView) findViewById(R.id.annuler_bottom_tv)).setTypeface(helevita_bold);

        // Being offline only brings a warning; the task still runs so that a cached reading can be
        // shown.
        if (!ConnectivityUtils.isConnected(mContext))
            Toast.makeText(mContext, mContext.getString(R.string.no_internet), Toast.LENGTH_LONG).show();

        // The thread pool keeps this request from waiting behind other AsyncTasks on the default
        // serial executor.
        new GetCurrentMeteo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    class GetCurrentMeteo extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            tvContent.setText(mContext.getString(R.string.loading));
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // nextInt throws on an empty array, and the catch then leads to the unavailable
                // text.
                String key = keys[new Random().nextInt(keys.length)];
                // units=metric gives degrees Celsius, and lang=fr gives a French sky description.
                String url = "https://api.openweathermap.org/data/2.5/weather?lat=" + lat + "&lon=" + lon + "&units=metric&lang=fr&appid=" + key;
                WebResponse response = BaseWebService.getInstance().getOtherServer(url);
                // With no cached file the content is empty, and null leads to the unavailable
                // text.
                String content = response.code == 200 ? response.content : Utils.loadCommonJsonFile(mContext, "meteo_cache.json");
                if (TextUtils.isEmpty(content))
                    return null;
                JSONObject json = new JSONObject(content);
                JSONObject main = json.getJSONObject("main");
                String sky = json.getJSONArray("weather").getJSONObject(0).getString("description");
                // Cached only after every field parsed, so an answer missing main or weather never
                // replaces a good cache.
                if (response.code == 200)
                    Utils.writeCommonJsonfile(mContext, "meteo_cache.json", content);
                // The temperature is rounded to a whole degree, so 12.6 shows as 13; humidity is
                // the integer percent.
                return mContext.getString(R.string.carte_meteo_content, sky,
                        String.valueOf(Math.round(main.getDouble("temp"))), String.valueOf(main.getInt("humidity")));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String text) {
            // A null from any failure shows the unavailable message instead of leaving the loading
            // text.
            tvContent.setText(text != null ? text : mContext.getString(R.string.meteo_unavailable));
        }
    }
}
