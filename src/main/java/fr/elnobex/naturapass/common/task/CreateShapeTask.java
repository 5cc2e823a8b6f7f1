/*
 * Creates a new map shape or updates an existing one on the server from a background task. The
 * constructor captures the shape to edit (null means create), the drawn points, and a MapColorItem
 * holding the style, text, sharing value and group and hunt ids. getWebserviceDetails turns all of
 * these into one JSON body and sends it off the UI thread while a modal spinner is shown.
 * onPostExecute hides the spinner and hands the listener the server's response body on 200, or
 * false and an empty string otherwise. A 401 leads to a re-login and a repeat of the request, a
 * 503 opens the maintenance screen, and other codes show a toast.
 */
package fr.elnobex.naturapass.common.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MapColorItem;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreateShapeTask extends AsyncTask<Void, Void, Void>
{
    private MainActivity        mActivity;
    /**
     * Existing shape being edited, or null to create one; it selects both the URL and the choice
     * between PUT and POST.
     */
    private Shape               etShape;
    /**
     * Vertices in drawing order; each becomes a [latitude, longitude] pair in data.paths, and the
     * list must not be null because its size is read directly.
     */
    private List<LatLng>        points;
    /**
     * Supplies the color, type, title, description, sharing value and the comma-separated groupIds
     * and huntIds for the request body.
     */
    private MapColorItem        colorItem;
    private ProgressDialog      mProgressDialog;
    private CreateShapeListener listener;
    /**
     * Reset in onPreExecute and overwritten by each request; its code and content are what
     * onPostExecute passes on.
     */
    private WebResponse         response;
    private WebResponse         loginResponse;

    public interface CreateShapeListener
    {
        /**
         * On success content is the raw body of the create or update response; on failure it is
         * always the empty string.
         */
        void finish(boolean status, String content);
    }

    public CreateShapeTask(MainActivity mActivity, Shape etShape, List<LatLng> points, MapColorItem colorItem, CreateShapeListener listener)
    {
        this.mActivity = mActivity;
        this.listener = listener;
        this.points = points;
        this.colorItem = colorItem;
        this.etShape = etShape;
    }

    @Override
    protected void onPreExecute()
    {

        // Gives onPostExecute a response to read if building or sending the request throws before
        // response is assigned.
        response = new WebResponse();

        showProgressDialog(true);
    }

    @Override
    protected Void doInBackground(Void... arg0)
    {
        try
        {
            // getWebserviceDetails catches its own exceptions, so this catch only logs anything
            // that escapes.
            getWebserviceDetails();
        }
        catch (Exception e)
        {

            e.printStackTrace();
        }
        return null;

    }

    @Override
    protected void onPostExecute(Void result)
    {
        showProgressDialog(false);
        // A 401 followed by a successful re-login reports the retry's result, since the retry
        // overwrote response.
        if (response.code == HttpStatus.SC_OK)
        {
            listener.finish(true, response.content);
        }
        else
        {
            listener.finish(false, "");
        }
    }

    /**
     * Builds the body, sends it and branches on the status; a successful re-login calls this
     * method again, which rebuilds the same body from the unchanged fields.
     */
    public void getWebserviceDetails()
    {
        try
        {
            String full_url = "";
            String Url = "v2/shapes";

            if (etShape != null) // api for shape update
            {
                Url = "v2/shapes/" + etShape.getId();
            }

            JSONObject jsonObject = new JSONObject();
            JSONObject object = new JSONObject();
            JSONArray jsonPath = new JSONArray();
            // Each point becomes a two-element array with latitude first: one point at 48.1, 2.3
            // gives paths [[48.1,2.3]], and an empty list gives an empty paths array.
            for (int i = 0; i < points.size(); i++)
            {
                LatLng coordinates = points.get(i);
                JSONArray jsonCoordinate = new JSONArray();
                jsonCoordinate.put(coordinates.latitude);
                jsonCoordinate.put(coordinates.longitude);
                jsonPath.put(jsonCoordinate);
            }

            JSONObject jsonOptions = new JSONObject();
            // The stored color is prefixed with '#', so a value ff0000 is sent as "#ff0000".
            jsonOptions.put("color", "#" + colorItem.colorItem.color);

            JSONObject data = new JSONObject();
            data.put("paths", jsonPath);
            data.put("options", jsonOptions);
            jsonObject.put("data", data);
            jsonObject.put("type", colorItem.type);
            jsonObject.put("title", colorItem.title);
            jsonObject.put("description", colorItem.description);
            jsonObject.put("sharing", colorItem.share);

            // Group ids arrive as one comma-separated string and empty pieces are skipped, so
            // "4,,12" becomes [4,12] and an empty or null string gives []. A non-numeric piece
            // throws NumberFormatException, which the outer catch logs before any request is sent,
            // so the listener gets false.
            JSONArray challengArray = new JSONArray();
            if (!TextUtils.isEmpty(colorItem.groupIds))
            {
                String[] groupId = colorItem.groupIds.split(",");

                for (int i = 0; i < groupId.length; i++)
                {
                    String ids = groupId[i];
                    if (!TextUtils.isEmpty(ids))
                    {
                        challengArray.put(Integer.parseInt(ids));
                    }
                }
            }
            jsonObject.put("groups", challengArray);

            // Hunt ids are parsed the same way as group ids.
            JSONArray huntArray = new JSONArray();
            if (!TextUtils.isEmpty(colorItem.huntIds))
            {
                String[] huntId = colorItem.huntIds.split(",");
                for (int i = 0; i < huntId.length; i++)
                {
                    String ids = huntId[i];
                    if (!TextUtils.isEmpty(ids))
                    {
                        huntArray.put(Integer.parseInt(ids));
                    }
                }
            }
            jsonObject.put("hunts", huntArray);

            JSONObject jsonObj = new JSONObject();
            // The whole description is wrapped as {"shape": {...}} before sending.
            jsonObj.put("shape", jsonObject);

            // Create posts to v2/shapes; update puts to v2/shapes/{id}.
            if (etShape == null) // calling api for shapes create.
            {
                response = BaseWebService.getInstance().post(Url, jsonObj.toString());
            }
            else
            {
                response = BaseWebService.getInstance().put(Url, jsonObj.toString());

            }

            switch (response.code)
            {
                // Nothing to do here on success; onPostExecute forwards response.content.
                case HttpStatus.SC_OK:

                    break;

                case HttpStatus.SC_UNAUTHORIZED:
                    // With no saved credentials, the session is cleared and the user is
                    // disconnected on the UI thread.
                    if (!PreferenceManager.isSaveLogin(mActivity))
                    {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mActivity.deConnect();
                            }

                        });
                    }
                    else
                    {
                        // Re-login uses the stored Facebook id, or otherwise the saved email
                        // (URL-encoded as UTF-8) and saved password.
                        if (PreferenceManager.isFBLogin(mActivity))
                        {
                            full_url = mActivity.getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + mActivity.getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(full_url);
                        }
                        else
                        {
                            full_url = mActivity.getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                    + mActivity.getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(full_url);
                        }

                        // Maintenance reported during login is handled like a 503 on the shape
                        // request.
                        if(loginResponse.code == HttpStatus.SC_SERVICE_UNAVAILABLE){
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            mActivity.startActivity(intent);

                        }
                        else if (loginResponse.code == HttpStatus.SC_OK)
                        {
                            // Saves the fresh profile and repeats the shape request; an empty body
                            // leaves response at 401, so the listener gets false.
                            if (!TextUtils.isEmpty(loginResponse.content))
                            {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                getWebserviceDetails();
                            }
                        }
                        else if (loginResponse.code == HttpStatus.SC_UNAUTHORIZED || loginResponse.code == HttpStatus.SC_FORBIDDEN || loginResponse.code == HttpStatus.SC_NOT_FOUND)
                        {
                            // When the credentials are rejected, the session is dropped and the
                            // user is disconnected.
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mActivity.deConnect();
                                }

                            });

                        }
                        else
                        {
                            // Other login failures only show the login text; the shape call still
                            // counts as failed.
                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(mActivity, loginResponse.content, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    break;

                case HttpStatus.SC_SERVICE_UNAVAILABLE:
                    // Finishes this activity and starts MaintenanceActivity in a new task that
                    // clears the old one.
                    mActivity.finish();
                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mActivity.startActivity(intent);
                    break;

                default:
                    // The toast is posted to the UI thread because this code runs on the worker
                    // thread.
                    mActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(mActivity, response.content, Toast.LENGTH_LONG).show();
                        }
                    });
                    break;
            }

        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

    }

    /**
     * Shows or hides one non-cancelable spinner per task; hiding only dismisses a dialog that is
     * currently showing.
     */
    public void showProgressDialog(boolean status)
    {
        if (null == this.mActivity)
        {
            return;
        }
        try
        {
            if (status)
            {

                if (this.mProgressDialog == null)
                {
                    this.mProgressDialog = new ProgressDialog(this.mActivity, R.style.DialogTransparent);
                    this.mProgressDialog.setCancelable(false);
                }

                this.mProgressDialog.show();
                // Set after show() so the custom layout replaces the dialog's standard progress
                // view.
                this.mProgressDialog.setContentView(R.layout.progress_bar_layout);
            }
            else
            {
                if (mProgressDialog != null && this.mProgressDialog.isShowing())
                {
                    this.mProgressDialog.dismiss();
                }
            }
        }
        catch (Exception e)
        {
            // Dialog errors are logged rather than thrown into the lifecycle callbacks.
            Logger.e(getClass().getName(), "", e);
        }
    }
}
