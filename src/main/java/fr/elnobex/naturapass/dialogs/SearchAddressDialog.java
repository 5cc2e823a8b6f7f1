/*
 * Lets the user type an address in a dialog and passes the final trimmed text to a
 * SearchAddressListener. Each text change starts a PlacesTask, which builds a Places autocomplete
 * request and downloads the JSON on a pool thread through downloadUrl. Its result then starts a
 * ParserTask, whose list of places becomes the suggestion adapter of the text field. The search
 * key, the search icon, the validate area and a picked suggestion each send the current text to
 * the listener and dismiss. The key field is drawn once in onCreate and used by every request
 * built after that.
 */
package fr.elnobex.naturapass.dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PlaceJSONParser;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.PlaceAutoCompleteTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class SearchAddressDialog extends BaseDialog implements View.OnClickListener {

    private LinearLayout llRoot;
    private TextView tvTitle;
    private RelativeLayout valider_layout, rl_top;
    /**
     * Kept for resource access; onCreate reads the key array through it.
     */
    private Context context;
    /**
     * Only read by the header-colour switch in onCreate.
     */
    private int from;
    private SearchAddressListener listener;
    private PlaceAutoCompleteTextView search_editext;
    private ImageView imgsearch;
    /**
     * Appended to the query string as it stands, with no parameter name or encoding added.
     */
    String key;

    /**
     * Each text change replaces this reference with a new task, so it only points to the latest
     * one started.
     */
    private PlacesTask placesTask;
    private ParserTask parserTask;

    public SearchAddressDialog(Context context, int from, SearchAddressListener listener) {
        super(context);
        this.context = context;
        this.from = from;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set, so this must
        // come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_address_dialog);

        llRoot = (LinearLayout) findViewById(R.id.root);
        tvTitle = (TextView) findViewById(R.id.title_dialog);
        TextView valider = (TextView) findViewById(R.id.valider_bottom_tv);
        valider_layout = (RelativeLayout) findViewById(R.id.valider_layout);
        rl_top = (RelativeLayout) findViewById(R.id.rl_top);

        search_editext = (PlaceAutoCompleteTextView) findViewById(R.id.search_editext);

        valider_layout.setOnClickListener(this);
        final String[] search_map_keys = context.getResources().getStringArray(R.array.search_map_keys);
        Random rand = new Random();
        // nextInt(length) gives an index from 0 to length-1; with 3 entries it picks 0, 1 or 2. An
        // empty array would make nextInt throw IllegalArgumentException, so the array needs at
        // least one entry.
        key = search_map_keys[rand.nextInt(search_map_keys.length)];

        imgsearch = (ImageView) findViewById(R.id.imgsearch);
        // A threshold of 1 lets the dropdown open after a single typed character.
        search_editext.setThreshold(1);

        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false for other actions leaves
                // them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    listener.onSearchAddress(search_editext.getText().toString().trim());
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        imgsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSearchAddress(search_editext.getText().toString().trim());
                dismiss();
            }
        });

        search_editext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An AsyncTask can run only once, so each change, deletions included, gets a new
                // task. THREAD_POOL_EXECUTOR lets these downloads run in parallel instead of
                // queueing on the serial default executor.
                placesTask = new PlacesTask();
                placesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        search_editext.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the field's text at click time rather than the clicked item from parent.
                listener.onSearchAddress(search_editext.getText().toString().trim());
                dismiss();
            }
        });

        // Header colour depends on the screen the dialog was opened from
        switch (from) {
            case NPConstants.FROM_CHASSE_MAP:
                rl_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                break;
            case NPConstants.FROM_MAP_LIVE:
                rl_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                break;
            case NPConstants.FROM_GROUP_MAP:
                rl_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                break;
            // Any other from value, including ones not listed above, gets the plain map colour.
            default:
                rl_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                break;
        }


        overrideFonts(llRoot);

        tvTitle.setTypeface(helevita_bold);
        valider.setTypeface(helevita_bold);
    }

    @Override
    public void onClick(View v) {
        // Only valider_layout is registered with this listener, so it is the only id handled.
        switch (v.getId()) {
            case R.id.valider_layout:
                listener.onSearchAddress(search_editext.getText().toString().trim());
                dismiss();
                break;
        }
    }

    /**
     * A method to download json data from url
     */
    private String downloadUrl(String strUrl) throws IOException {
        // Any failure inside the try block is logged and leaves data empty, so callers get ""
        // instead of an exception. Only the close calls in finally can throw IOException out of
        // this method.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            // The request URL is passed through BaseWebService.otherServerUrl before opening, so
            // the final address is whatever that returns.
            URL url = new URL(BaseWebService.otherServerUrl(strUrl));

            // Creating an http connection to communication with url
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();

            // No charset is given, so bytes are decoded with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb = new StringBuffer();

            String line = "";
            // readLine drops line terminators and the lines are joined with no separator. For JSON
            // this only removes whitespace between tokens.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            data = sb.toString();

            // Closes the reader on success; on failure the finally block still closes the raw
            // stream and disconnects.
            br.close();

        } catch (Exception e) {
            Log.d("Exception", e.toString());
        } finally {
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    // Fetches data from url passed
    private class PlacesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... place) {
            // For storing data from web service
            String data = "";

            // utf-8 is a standard charset, so the catch below is not expected to run; if it did,
            // input would stay "" and the request would carry no input parameter.
            String input = "";

            try {
                input = "input=" + URLEncoder.encode(place[0], "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            // place type to be searched
            String types = "types=geocode";

            // Sensor disabled
            String sensor = "sensor=false";

            // Building the parameters to the web service
            String parameters = input + "&" + types + "&" + sensor+ "&" +key;

            // Output format
            String output = "json";

            // Building the url to the web service
            String url = "https://maps.googleapis.com/maps/api/place/autocomplete/" + output + "?" + parameters;

            try {
                // downloadUrl already catches most failures and returns "", so this catch mainly
                // sees IOException from its close calls.
                data = downloadUrl(url);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs even when result is "", so failed downloads also go through the parser.
            parserTask = new ParserTask();

            parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        }
    }

    private class ParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {
        JSONObject jObject;

        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {
            // Stays null when parsing throws; for example, "" makes the JSONObject constructor
            // throw JSONException.
            List<HashMap<String, String>> places = null;

            PlaceJSONParser placeJsonParser = new PlaceJSONParser();

            try {
                jObject = new JSONObject(jsonData[0]);

                // Getting the parsed data as a List construct
                places = placeJsonParser.parse(jObject);
            } catch (Exception e) {
                Log.d("Exception", e.toString());
            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {

            // Creating a SimpleAdapter for the AutoCompleteTextView
            String[] from = new String[]{"description"};
            int[] to = new int[]{android.R.id.text1};

            // Setting the adapter
            if (result != null) {
                // Shows each map's "description" value in the text1 view of the platform's
                // one-line list item.
                SimpleAdapter adapter = new SimpleAdapter(getContext(), result, android.R.layout.simple_list_item_1, from, to);
                search_editext.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the trimmed field text. It is called just before dismiss on each of the four
     * confirm paths.
     */
    public interface SearchAddressListener {
        void onSearchAddress(String address);
    }

}
