/*
 * Shows the current wind at lat/lon as a compass direction and a speed in km/h. onCreate colours
 * the texts from the from value and then starts GetCurentVent. That task requests current weather
 * from OpenWeatherMap with a key picked from the weather_keys array, reads the wind speed and
 * degree, and caches the raw reply in a JSON file. When the reply code is not 200, the cached
 * reply is read instead, and onPostExecute builds the text through getDirection.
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

import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class VentDialog extends BaseDialog implements View.OnClickListener {

    private TextView tvContent;
    private TextView annuler_bottom_tv;
    private RelativeLayout rlClose;
    private RelativeLayout annuler_layout;
    private double lat;
    private double lon;
    private LinearLayout llRoot;

    /**
     * Kept alongside mContext because the background task reads and writes the cache file through
     * this context.
     */
    private Context context;
    private RelativeLayout rl_top;

    private TextView tvTitle;

    private int from;

    /**
     * Filled in onCreate before the task starts. An empty array would make nextInt throw, and the
     * task's catch-all would absorb it.
     */
    String[] keys;

    public VentDialog(Context context, double lat, double lon, int from) {
        super(context);
        this.lat = lat;
        this.lon = lon;
        this.context = context;
        this.from = from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vent_dialog);
        llRoot = (LinearLayout) findViewById(R.id.root);
        tvContent = (TextView) findViewById(R.id.content);
        tvTitle = (TextView) findViewById(R.id.title_dialog);
        rlClose = (RelativeLayout) findViewById(R.id.close);
        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
        rl_top = (RelativeLayout) findViewById(R.id.rl_top);
        annuler_bottom_tv = (TextView) findViewById(R.id.annuler_bottom_tv);

        rlClose.setOnClickListener(this);
        annuler_layout.setOnClickListener(this);

        keys = context.getResources().getStringArray(R.array.weather_keys);

        // Colours follow the origin screen. Unknown values fall to the map colour.
        switch (from)
        {
            case NPConstants.FROM_MAP_LIVE:
                tvContent.setTextColor(ContextCompat.getColor(mContext,R.color.map_live_actionbar));
                tvTitle.setTextColor(ContextCompat.getColor(mContext,R.color.map_live_actionbar));
                break;

            case NPConstants.FROM_GROUP_MAP:
                tvContent.setTextColor(ContextCompat.getColor(mContext,R.color.group_actionbar));
                tvTitle.setTextColor(ContextCompat.getColor(mContext,R.color.group_actionbar));
                break;

            case NPConstants.FROM_CHASSE_MAP:

                tvContent.setTextColor(ContextCompat.getColor(mContext,R.color.chasse_actionbar));
                tvTitle.setTextColor(ContextCompat.getColor(mContext,R.color.chasse_actionbar));
                break;

            default:
                tvContent.setTextColor(ContextCompat.getColor(mContext,R.color.map_actionbar));
                tvTitle.setTextColor(ContextCompat.getColor(mContext,R.color.map_actionbar));
                break;
        }

        overrideFonts(llRoot);
        tvContent.setTypeface(helevita_bold);
        tvTitle.setTypeface(helevita_bold);
        annuler_bottom_tv.setTypeface(helevita_bold);

        // Being offline only raises a toast. The request still runs and can fall back to the
        // cache.
        if (!ConnectivityUtils.isConnected(mContext))
            Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_LONG).show();

        // The thread-pool executor keeps this task from queuing behind other AsyncTasks on the
        // default serial executor.
        new GetCurentVent().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.annuler_layout:
                dismiss();
                break;

            case R.id.close:
                dismiss();
                break;
        }
    }

    /**
     * Maps a bearing in degrees to a compass label in 45-degree bands starting at 22.5. Anything
     * not matched, such as values below 22.5, from 337.5 up, or negative values, gives north.
     */
    public String getDirection(double bearing) {

        String direction = "";

        // For example, a bearing of 90 gives east and 350 gives north.
        if (bearing >= 22.5 && bearing < 67.5)
            direction = mContext.getString(R.string.map_ne);
        else if (bearing >= 67.5 && bearing < 112.5)
            direction = mContext.getString(R.string.map_e);
        else if (bearing >= 112.5 && bearing < 157.5)
            direction = mContext.getString(R.string.map_se);
        else if (bearing >= 157.5 && bearing < 202.5)
            direction = mContext.getString(R.string.map_s);
        else if (bearing >= 202.5 && bearing < 247.5)
            direction = mContext.getString(R.string.map_sw);
        else if (bearing >= 247.5 && bearing < 292.5)
            direction = mContext.getString(R.string.map_w);
        else if (bearing >= 292.5 && bearing < 337.5)
            direction = mContext.getString(R.string.map_nw);
        else
            direction = mContext.getString(R.string.map_n);

        return direction;
    }

    /**
     * speed and deg start at 0, so when neither the network nor the cache yields wind, the text
     * shows north and 0.
     */
    class GetCurentVent extends AsyncTask<Void, Void, Void> {

        WebResponse response;
        private double speed = 0;
        private double deg = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
            // This loading text stays in place if onPostExecute returns early.
            tvContent.setText(mContext.getString(R.string.loading));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {

                // Each request picks one key at random from the array.
                Random random = new Random();
                int randomNumber = random.nextInt(keys.length);

                String key = keys[randomNumber];

                String url = "https://api.openweathermap.org/data/2.5/weather?lat=" + lat + "&lon=" + lon + "&appid="+key;
                response = BaseWebService.getInstance().getOtherServer(url);

                if (response.code == 200) {
                    JSONObject jsonObject = new JSONObject(response.content);
                    if (jsonObject.has("wind")) {
                        JSONObject windSpeed = jsonObject.getJSONObject("wind");

                        if (windSpeed.has("speed"))
                            speed = windSpeed.getDouble("speed");

                        if (windSpeed.has("deg"))
                            deg = windSpeed.getDouble("deg");

                        // The cache is written only when the reply contains a wind object, so the
                        // fallback always holds the last such reply.
                        Utils.writeCommonJsonfile(context,"wind_speed_cache.json", response.content);
                    }
                }else
                {
                    // Any non-200 code falls back to the last cached reply. An empty or missing
                    // cache leaves both values at 0.
                    String content = Utils.loadCommonJsonFile(context,"wind_speed_cache.json");

                    if (!TextUtils.isEmpty(content)) {
                        JSONObject jsonObject = new JSONObject(content);
                        if (jsonObject.has("wind")) {
                            JSONObject windSpeed = jsonObject.getJSONObject("wind");

                            if (windSpeed.has("speed"))
                                speed = windSpeed.getDouble("speed");

                            if (windSpeed.has("deg"))
                                deg = windSpeed.getDouble("deg");
                        }
                    }
                }

            } catch (Exception ex) {
                // Any failure, including bad JSON, is only logged. Values read before the failure
                // are kept.
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (context == null)
                return;

            // A reply code of 1000 shows its content as a toast and leaves the loading text
            // unchanged.
            if (response != null && response.code == 1000) {
                Toast.makeText(context,
                        response.content, Toast.LENGTH_LONG).show();
                return;
            }

            // Speed is multiplied by 3.6 to turn m/s into km/h, then rounded, so 5 m/s shows 18.
            // The degree is named by getDirection and upper-cased in the default locale.
            tvContent.setText(context.getString(R.string.carte_vent_conent,getDirection(deg).toUpperCase(Locale.getDefault()),String.valueOf(Math.round((speed * 3.6f)))));
        }
    }

}
