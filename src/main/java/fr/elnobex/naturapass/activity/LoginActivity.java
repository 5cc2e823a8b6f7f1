/*
 * Runs the sign-in screen, which has two paths: an email and password form, and a Facebook login.
 * The form path checks the input, then LoginDoInBackgrd hashes the salted password and calls the
 * login endpoint. Credentials are stored according to the save checkbox, and MainActivity opens on
 * success. The Facebook path first checks storage permissions and gets an access token through
 * LoginManager. It then reads the profile with a Graph request and starts FBLoginDoInBackgrd,
 * which restarts itself, steered by the shared fbImage flag, through three steps: log in by
 * Facebook id, sign up with the downloaded profile picture, and log in again.
 */
package fr.elnobex.naturapass.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.ServerUtilities;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.CustomTypefaceSpan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all sign-in state. The Facebook profile fields are written by the Graph callback, and that
 * callback is the only place a first FBLoginDoInBackgrd is started, so every task run sees them
 * filled.
 */
public class LoginActivity extends BaseActivity {

    private Typeface robo_light;
    private Typeface robo_bold;

    private TextView tvVersion;
    private TextView save_login_tv;

    private TextView forget_password_tv;

    private ImageLoader imageLoader;

    private Context mContext;
    private Activity activity;

    private TextView login_qu_txt;
    private TextView login_top_txt;

    private TextView login_fb_btn_txt;

    private Typeface helevita_bold;
    private Typeface helevita_regular;

    /**
     * Styled texts for the header and the Facebook button, built once in onCreate from string
     * resources and the typefaces loaded in find_views.
     */
    private SpannableStringBuilder builder1;
    private SpannableStringBuilder builder2;

    private EditText login_email_etxt;
    private EditText login_pass_etxt;

    private TextView error_alert_text;

    private Button login_register_btn;
    private Button login_connection_btn;

    private ImageView check_box;

    private String email;
    private String password;

    /**
     * Values copied from the Graph "me" response; a key missing from the response leaves the
     * previous value, which is null on the first login.
     */
    private String fbuser_id;
    private String fbuser_firstname;
    private String fbuser_lastname;
    private String fbuser_mail;

    /**
     * Absolute path of the saved profile picture; set only after the picture is written, and read
     * by the sign-up request in the next task run.
     */
    private String filePath;

    /**
     * Chooses which half of FBLoginDoInBackgrd.postData runs: true means log in by Facebook id,
     * false means sign up. It is set true by the Graph callback, false once the picture is saved,
     * and true again after a successful sign-up or email update.
     */
    boolean fbImage = false;

    /**
     * Receives the activity results forwarded in onActivityResult, which is how the LoginManager
     * callback registered in onCreate gets called.
     */
    private CallbackManager callbackManager;

    /**
     * Read permissions asked from Facebook; without the email the sign-up step returns
     * SIGNUP_FAILED_NO_EMAIL.
     */
    public static final String[] PERMISSIONS = new String[]{
            "public_profile", "email"
    };

    /**
     * Request code passed when asking for the storage permissions in handleLoginFacebookClick.
     */
    final int LOGIN_WITH_FB = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        // The SDK is initialised before the CallbackManager is created and before LoginManager is
        // used below.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        // A successful login continues with the profile fetch; a cancel or an error shows the
        // generic request-error toast and stops.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        getProfileInformation();
                    }

                    @Override
                    public void onCancel() {
                        showToastGetDataError();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        showToastGetDataError();
                    }
                });

        setupShortToolbar(null);

        imageLoader = ImageLoader.getInstance();

        // Both fields point to this activity so the anonymous listeners and inner tasks can reach
        // it.
        mContext = this;
        activity = this;

        // Must run before the listeners and the span building below, since those dereference the
        // views and typefaces it assigns.
        find_views();

        check_box.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checkbox state lives in the view tag as the string "true" or "false"; any
                // tag other than "false" counts as checked, here and in isSaveChecked.
                if (check_box.getTag().equals("false")) {
                    check_box.setTag("true");
                    check_box.setImageResource(R.drawable.check_active);
                } else {
                    check_box.setTag("false");
                    check_box.setImageResource(R.drawable.check);
                }
            }
        });

        login_register_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // finish() removes the login screen from the back stack; the forgotten-password
                // button below does the same.
                Intent mainIntent = new Intent(activity, RegisterActivity.class);
                startActivity(mainIntent);
                finish();
            }
        });

        forget_password_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent mainIntent = new Intent(activity, ForgetPasswordActivity.class);
                startActivity(mainIntent);
                finish();
            }
        });

        /* set version text */
        if (Utils.getApplicationVersionName(this) != null && !Utils.getApplicationVersionName(this).isEmpty()) {
            // The version label reads "Ver. " plus the version name; it is hidden when the name is
            // null or empty.
            tvVersion.setText("Ver. " + Utils.getApplicationVersionName(this));
            tvVersion.setVisibility(View.VISIBLE);
        } else
            tvVersion.setVisibility(View.GONE);


        // Prefills the email with the last stored login user name; a stored literal "null" is
        // treated as no name.
        String userName = PreferenceManager.getLoginUserName(mContext);

        if (userName != null && !userName.equalsIgnoreCase("null")) {
            login_email_etxt.setText(userName);
        }

        login_connection_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both fields must be non-blank after trimming, or the enter-all-fields alert is
                // shown.
                if (login_email_etxt.getText().toString().trim().length() != 0 && login_pass_etxt.getText().toString().trim().length() != 0) {

                    if (login_email_etxt.getText().toString().trim().length() != 0) {
                        // A badly formed email shows an alert and no request is made.
                        if (!CommonMethods.validateEmail(login_email_etxt.getText().toString().trim())) {
                            CommonMethods.showAlert(mContext, getString(R.string.enter_valid_email));

                        } else {
                            try {
                                // Hides the keyboard; if nothing has focus, getCurrentFocus() is
                                // null, and the exception is caught and logged so the login still
                                // goes ahead.
                                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                            } catch (Exception e) {
                                Logger.e(getClass().getName(), "", e);
                            }

                            // Records that this session uses the email login before the task
                            // starts.
                            PreferenceManager.FBLogin(false, mContext);
                            // The task runs on the thread pool executor, so it does not wait
                            // behind other AsyncTasks on the default serial executor.
                            if (InternetConnection.isConnected(activity))
                                new LoginDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else
                                CommonMethods.showAlert(mContext, getString(R.string.no_internet));
                        }
                    }

                } else {
                    CommonMethods.showAlert(mContext, getString(R.string.enter_all_fields));
                }
            }

        });

        // define top text color properties

        builder1 = new SpannableStringBuilder();
        // The header joins three resource strings: a light first part followed by a space, a bold
        // green second part, and a bold third part.
        SpannableString str1 = new SpannableString(getString(R.string.login_top_text1));
        SpannableString str2 = new SpannableString(getString(R.string.login_top_text2));
        SpannableString str3 = new SpannableString(getString(R.string.login_top_text3));


        str1.setSpan(new CustomTypefaceSpan("", robo_light), 0, str1.length(),
                0);


        str2.setSpan(new CustomTypefaceSpan("", robo_bold), 0, str2.length(),
                0);

        str2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.login_top_green)), 0, str2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        str3.setSpan(new CustomTypefaceSpan("", robo_bold), 0, str3.length(),
                0);


        builder1.append(str1 + " ");
        builder1.append(str2);
        builder1.append(str3);
        login_top_txt.setText(builder1, TextView.BufferType.SPANNABLE);

        // define Facebook  text color  properties
        builder2 = new SpannableStringBuilder();
        // The Facebook button text is a regular part, a space, then a bold part.
        SpannableString strfb1 = new SpannableString(getString(R.string.login_fb_text1));
        SpannableString strfb2 = new SpannableString(getString(R.string.login_fb_text2));

        strfb1.setSpan(new CustomTypefaceSpan("", helevita_regular), 0, strfb1.length(),
                0);


        strfb2.setSpan(new CustomTypefaceSpan("", helevita_bold), 0, strfb2.length(),
                0);

        builder2.append(strfb1 + " ");
        builder2.append(strfb2);
        login_fb_btn_txt.setText(builder2);

    }


    /**
     * Find all views from the layout and apply their fonts
     */
    private void find_views() {


        tvVersion = (TextView) findViewById(R.id.tv_version);
        forget_password_tv = (TextView) findViewById(R.id.forget_password_tv);
        login_fb_btn_txt = (TextView) findViewById(R.id.login_fb_btn_txt);
        login_qu_txt = (TextView) findViewById(R.id.login_qu_txt);
        login_top_txt = (TextView) findViewById(R.id.login_top_text);
        error_alert_text = (TextView) findViewById(R.id.error_alert_text);

        login_email_etxt = (EditText) findViewById(R.id.login_username_etxt);
        login_pass_etxt = (EditText) findViewById(R.id.login_password_etxt);

        login_connection_btn = (Button) findViewById(R.id.login_connection_btn);
        login_register_btn = (Button) findViewById(R.id.login_register_btn);

        check_box = (ImageView) findViewById(R.id.check_box);
        save_login_tv = (TextView) findViewById(R.id.save_login_tv);


        // Each typeface is loaded from the app assets once here and reused for both the views and
        // the spans built in onCreate.
        robo_light = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        robo_bold = Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");
        helevita_regular = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Roman.otf");
        helevita_bold = Typeface.createFromAsset(getAssets(), "helveticaneue-bold-webfont.ttf");


        // Apply font type
        error_alert_text.setTypeface(robo_light);
        forget_password_tv.setTypeface(robo_light);

        login_qu_txt.setTypeface(robo_light);

        login_register_btn.setTypeface(helevita_bold);
        login_connection_btn.setTypeface(helevita_bold);
        login_email_etxt.setTypeface(helevita_regular);
        login_pass_etxt.setTypeface(helevita_regular);
        save_login_tv.setTypeface(helevita_regular);

        tvVersion.setTypeface(robo_light);
    }

    /*
     *   Encrypt Password
     * */
    public static String encryptPassword(String password) {
        // Returns the lowercase hex SHA-1 of the UTF-8 bytes, always 40 characters. If either
        // checked exception is thrown, the empty string is returned instead. A null password
        // throws NullPointerException at getBytes.
        String sha1 = "";

        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(password.getBytes("UTF-8"));
            sha1 = byteToHex(crypt.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sha1;
    }


    /**
     * Turns each byte into two lowercase hex digits; Formatter prints a negative byte as its
     * unsigned value, so {0x0a, (byte) 0xff} gives "0aff".
     */
    private static String byteToHex(final byte[] hash) {
        Formatter formatter = new Formatter();

        for (byte b : hash) {
            formatter.format("%02x", b);
        }

        String result = formatter.toString();
        formatter.close();
        return result;
    }



    /***************************** facebook Process Begin *****************************/

    public void FBLogin(View v) {

        // The View parameter is unused; any exception from the permission check or the login start
        // is printed and swallowed.
        try {
            handleLoginFacebookClick();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Any non-null current access token counts as logged in.
     */
    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    /**
     * With a token already present the LoginManager dialog is skipped and the profile is fetched
     * directly. Otherwise the login result comes back through onActivityResult, then
     * callbackManager, then the callback registered in onCreate.
     */
    public void loginToFacebook() {

        if (isLoggedIn()) {
            getProfileInformation();

        } else {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(PERMISSIONS));
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook callback would never be called after the login
        // dialog closes.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    public void getProfileInformation() {

        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A null object means the Graph request returned no data, so the flow
                        // stops with a toast.
                        if (object == null) {
                            showToastGetDataError();
                            return;
                        }
                        try {
                            // Each key is optional; the id is also stored in preferences.
                            if (object.has("id")) {
                                fbuser_id = object.getString("id");
                                PreferenceManager.setFBUserId(fbuser_id, mContext);
                            }

                            if (object.has("first_name")) {
                                fbuser_firstname = object.getString("first_name");
                            }
                            if (object.has("last_name")) {
                                fbuser_lastname = object.getString("last_name");
                            }

                            if (object.has("email")) {
                                fbuser_mail = object.getString("email");
                            }

                            // The task is started through runOnUiThread because an AsyncTask must
                            // be executed from the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Set first so the initial task run tries to log in by
                                    // Facebook id.
                                    fbImage = true;
                                    new FBLoginDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });

                        } catch (JSONException e) {
                            showToastGetDataError();
                        }
                    }

                });
        Bundle parameters = new Bundle();
        // Limits the Graph response to these four fields.
        parameters.putString("fields", "id,first_name,last_name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }


    /**
     * Read by LoginDoInBackgrd.postData to decide whether the hashed password is stored.
     */
    public boolean isSaveChecked() {
        return !check_box.getTag().equals("false");
    }

    /**
     * FBLogin DoInBackgrd
     */
    class FBLoginDoInBackgrd extends AsyncTask<Void, Void, Integer> {

        /**
         * Result codes returned by postData and handled in onPostExecute. NEED_SIGNUP and
         * SIGNUP_DONE start a fresh task, so one Facebook login can run as login, then sign-up,
         * then login.
         */
        private final int LOGIN_DONE = 0;
        private final int NEED_SIGNUP = 1;
        private final int SIGNUP_DONE = 2;
        private final int SIGNUP_FAILED = 3;
        private final int LOGIN_FAILED = 4;
        private final int SIGNUP_FAILED_NO_EMAIL = 5;
        /**
         * Last web response; on failure onPostExecute shows its content as the toast text.
         */
        private WebResponse response;

        @Override
        protected void onPreExecute() {
            // Created here so response is never null in onPostExecute, even if postData throws
            // before making any request.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // An exception escaping postData counts as LOGIN_FAILED.
            try {
                return postData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return LOGIN_FAILED;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            showProgressDialog(false);

            // Only LOGIN_DONE leaves for MainActivity; every other result either continues the
            // chain or reports an error.
            if (result == LOGIN_DONE) {
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra("isFromLogin", true);
                startActivity(intent);
                finish();
            } else if (result == NEED_SIGNUP || result == SIGNUP_DONE) {
                // A new instance is needed because an AsyncTask can execute only once. Trace for
                // an unknown account: run 1 (fbImage true) gets a non-200 code, saves the picture
                // and returns NEED_SIGNUP; run 2 signs up and returns SIGNUP_DONE; run 3 logs in
                // with 200 and returns LOGIN_DONE.
                new FBLoginDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else if (result == SIGNUP_FAILED_NO_EMAIL) {
                // Logs out of Facebook so the next attempt asks again, then sends the user to
                // manual registration once the alert is confirmed.
                LoginManager.getInstance().logOut();
                CommonMethods.showAlertMessage(activity, R.string.app_name, R.string.signup_fb_no_email, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, RegisterActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            } else if (result == SIGNUP_FAILED || result == LOGIN_FAILED) {
                // Only sign-up failures end the Facebook session; a failed id login keeps the
                // token.
                if (result == SIGNUP_FAILED)
                    LoginManager.getInstance().logOut();

                // The server's message is preferred; without one, the generic error toast is
                // shown.
                if (response != null && !TextUtils.isEmpty(response.content))
                    showToast(response.content);
                else
                    showToastGetDataError();
            }
        }

        public int postData() {

            try {
                String device_name = PreferenceManager.getDeviceName(mContext);

                String url = "";
                // Decides between the login-by-id step and the sign-up step.
                if (fbImage) {
                    String regId = PreferenceManager.getDeviceToken(mContext);
                    // An empty token or one shorter than 10 characters is sent as the literal
                    // "null", and the registration flag is saved as false.
                    if (TextUtils.isEmpty(regId) || regId.length() < 10) {
                        regId = "null";
                        PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE_FCM", false, mContext);
                    } else
                        PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE_FCM", true, mContext);

                    // Query string appended to the login resource; only the device name is
                    // URL-encoded, and the Facebook id is inserted as it is.
                    url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + fbuser_id + "&device=" + getString(R.string.android)
                            + "&identifier=" + regId + "&authorized=1" + "&name=" + URLEncoder.encode(String.valueOf(device_name), "UTF-8");

                    // Blocking request, allowed here because postData runs on the background
                    // thread.
                    response = BaseWebService.getInstance().getWithoutSession(url);

                    try {

                        switch (response.code) {
                            case HttpURLConnection.HTTP_OK:

                                // A 200 with content stores the profile and registers the session
                                // with ServerUtilities; a 200 with empty content falls through to
                                // LOGIN_FAILED.
                                if (!TextUtils.isEmpty(response.content)) {
                                    DataParseUtils.saveUserProfileData(response.content, mContext);
                                    ServerUtilities.register(mContext, PreferenceManager.getSessionID(mContext));

                                    return LOGIN_DONE;
                                }
                                break;

                            case HttpURLConnection.HTTP_UNAVAILABLE:

                                // Closes this screen and opens MaintenanceActivity as a fresh
                                // task; the break still returns LOGIN_FAILED, so onPostExecute
                                // shows a toast as well.
                                finish();

                                Intent intent = new Intent(mContext, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                                break;

                            // A 401 or a time-out breaks out of the switch and returns
                            // LOGIN_FAILED.
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                break;

                            // connection time-out
                            case 1000:
                                break;

                            default:
                                // unknown account: fetch the profile picture before signing up
                                String fburlstring = BaseWebService.otherServerUrl("http://graph.facebook.com/" + fbuser_id + "/picture?type=large");
                                Log.i("IMGURL", fburlstring);

                                // Loads the picture synchronously on this background thread; a
                                // null bitmap ends the step with LOGIN_FAILED.
                                Bitmap bitmap = imageLoader.loadImageSync(fburlstring);

                                if (bitmap != null) {
                                    File storagePath = null;
                                    try {
                                        // Uses a folder named after the app on external storage
                                        // when it is mounted, otherwise the app cache directory;
                                        // this is why storage permissions are asked for before the
                                        // Facebook login.
                                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                            storagePath = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_name));

                                        } else {
                                            storagePath = getCacheDir();
                                        }

                                        // Create directory if not exists
                                        if (!storagePath.exists()) {
                                            storagePath.mkdirs();
                                        }

                                        // The name comes from RegisterActivity.getFileName, so the
                                        // file is named the same way as on the manual registration
                                        // screen.
                                        String fileName = RegisterActivity.getFileName();

                                        File myImageFile = new File(storagePath, fileName);
                                        filePath = myImageFile.getAbsolutePath();

                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        // The picture is compressed to JPEG at quality 100 in
                                        // memory, then written in one go; any exception while
                                        // saving falls through to LOGIN_FAILED.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                        byte[] byte_arr = stream.toByteArray();

                                        FileOutputStream fos = new FileOutputStream(myImageFile);
                                        fos.write(byte_arr);
                                        fos.close();

                                        // Cleared before returning so the next task run takes the
                                        // sign-up branch.
                                        fbImage = false;

                                        return NEED_SIGNUP;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                return LOGIN_FAILED;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return LOGIN_FAILED;

                } else {
                    // Sign-up step, reached only after a picture was saved, so filePath is set.
                    url = getString(R.string.postFacebookUserAction_url) + "/" + getString(R.string.users_url);

                    // LinkedHashMap keeps the fields in the order they are put.
                    HashMap<String, String> requestParams = new LinkedHashMap<String, String>();
                    requestParams.put("user[courtesy]", "0");

                    if (!TextUtils.isEmpty(fbuser_lastname))
                        requestParams.put("user[lastname]", fbuser_lastname);

                    if (!TextUtils.isEmpty(fbuser_firstname))
                        requestParams.put("user[firstname]", fbuser_firstname);

                    // A missing email aborts before any request is sent.
                    if (!TextUtils.isEmpty(fbuser_mail))
                        requestParams.put("user[email]", fbuser_mail);
                    else
                        return SIGNUP_FAILED_NO_EMAIL;

                    if (!TextUtils.isEmpty(fbuser_id))
                        requestParams.put("user[facebook_id]", fbuser_id);


                    // The photo value joins a time-based name and the saved file path, separated
                    // by "--".
                    requestParams.put("user[photo][file]", CommonMethods.getFileNameBaseOnTime() + "--" + filePath);

                    response = BaseWebService.getInstance().postFileWithoutSession(url, requestParams);

                    switch (response.code) {
                        case HttpURLConnection.HTTP_OK:

                            if (!TextUtils.isEmpty(response.content)) {
                                JSONObject json = new JSONObject(response.content);
                                // A missing "user_id" key makes getString throw; the outer catch
                                // then returns SIGNUP_FAILED.
                                if (!TextUtils.isEmpty(json.getString("user_id"))) {
                                    fbImage = true;
                                    return SIGNUP_DONE;
                                }
                            }
                            break;

                        // A 503 here returns SIGNUP_FAILED at once, without trying the email
                        // update.
                        case HttpURLConnection.HTTP_UNAVAILABLE:

                            finish();

                            Intent intent = new Intent(mContext, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                            return SIGNUP_FAILED;

                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            break;

                        // connection time-out
                        case 1000:
                            break;
                    }


                    // Any other sign-up outcome falls through to this request, whose body is
                    // {"user":{"fid":id,"email":mail}}.
                    JSONObject obj = new JSONObject();

                    JSONObject base = new JSONObject();
                    base.put("fid", fbuser_id);
                    base.put("email", fbuser_mail);
                    obj.put("user", base);

                    // send the Facebook email for this Facebook id
                    response = BaseWebService.getInstance().putWithoutSession("facebook/email", obj.toString());

                    switch (response.code) {

                        case HttpURLConnection.HTTP_OK:

                            if (!TextUtils.isEmpty(response.content)) {
                                // A missing "success" key throws and ends as SIGNUP_FAILED through
                                // the outer catch.
                                boolean isSuccess = new JSONObject(response.content).getBoolean("success");
                                if (isSuccess) {
                                    // Set so the next run logs in again by Facebook id.
                                    fbImage = true;
                                    return SIGNUP_DONE;
                                }
                            }
                            break;

                        // Unlike the sign-up request, a 503 here breaks and reaches the final
                        // SIGNUP_FAILED.
                        case HttpURLConnection.HTTP_UNAVAILABLE:

                            finish();

                            Intent intent = new Intent(mContext, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                            break;

                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            break;

                        // connection time-out
                        case 1000:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Every path that reaches this line ends as SIGNUP_FAILED, which logs out of Facebook
            // in onPostExecute.
            return SIGNUP_FAILED;
        }
    }


    /****************************  facebook Process End  ****************************/


    /*
     * Login Service call - get JSON in result.
     * */
    class LoginDoInBackgrd extends AsyncTask<Void, Void, Void> {
        /**
         * Set to a fresh WebResponse in onPreExecute; if postData fails before the request,
         * onPostExecute switches on that fresh object.
         */
        WebResponse response;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // postData catches and logs its own exceptions, so this catch is a fallback.
                postData();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            showProgressDialog(false);

            // Maps the HTTP code to the next screen or to an error shown inline, as a toast or as
            // an alert.
            switch (response.code) {

                case HttpURLConnection.HTTP_OK:

                    // A 200 with empty content does nothing, and the user stays on this screen.
                    if (!TextUtils.isEmpty(response.content)) {
                        error_alert_text.setVisibility(View.GONE);

                        Intent mainIntent = new Intent(activity, MainActivity.class);

                        mainIntent.putExtra("isFromLogin", true);

                        startActivity(mainIntent);
                        finish();
                    }
                    break;

                case HttpURLConnection.HTTP_UNAVAILABLE:

                    finish();

                    Intent intent = new Intent(mContext, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                    break;

                // connection time-out
                case 1000:
                    // On time-out the response content is shown as a toast.
                    showToast(response.content);
                    break;

                // A 404 shows the server message inline under the form; the default branch does
                // the same for other codes.
                case HttpURLConnection.HTTP_NOT_FOUND:
                    error_alert_text.setText(response.content);
                    error_alert_text.setVisibility(View.VISIBLE);
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    // A 401 shows the fixed error_401 alert instead of the server text.
                    CommonMethods.showAlert(mContext, getString(R.string.error_401));
                    break;
                default:

                    error_alert_text.setText(response.content);
                    error_alert_text.setVisibility(View.VISIBLE);
            }

        }

        public void postData() {

            try {
                String device_name = PreferenceManager.getDeviceName(mContext);

                // The fields are read again here, and both values are trimmed as in the click
                // check.
                email = login_email_etxt.getText().toString().trim();
                password = login_pass_etxt.getText().toString().trim();
                // The password_key resource is prefixed before hashing, so typing "abc" sends the
                // 40-character SHA-1 hex of that prefix plus "abc"; the hash, not the typed text,
                // is sent and stored.
                password = getString(R.string.password_key) + password;
                password = encryptPassword(password);

                String regId = PreferenceManager.getDeviceToken(mContext);

                // Same token rule as the Facebook login: empty or shorter than 10 characters is
                // sent as "null".
                if (TextUtils.isEmpty(regId) || regId.length() < 10) {
                    regId = "null";
                    PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE_FCM", false, mContext);
                } else
                    PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE_FCM", true, mContext);

                // The email is URL-encoded; the hashed password is plain hex and is sent as it is.
                String url = getString(R.string.login_url) + "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + password + "&device=" + getString(R.string.android) + "&identifier=" + regId + "&authorized=1" + "&name=" + URLEncoder.encode(String.valueOf(device_name), "UTF-8");

                response = BaseWebService.getInstance().getWithoutSession(url);

                try {
                    // Preferences are only written on a 200 with content, the same case that opens
                    // MainActivity in onPostExecute.
                    if (response.code == HttpURLConnection.HTTP_OK && !TextUtils.isEmpty(response.content)) {
                        // check whether the save login checkbox is checked or not
                        if (isSaveChecked()) {
                            // When checked, the login flag is true and the hashed password is
                            // kept; when unchecked, the flag is false and the password is blanked.
                            // The email is stored either way, which is what prefills the field in
                            // onCreate.
                            PreferenceManager.saveLogin(true, mContext);
                            PreferenceManager.setLoginUserName(email, mContext); /*Set Login user name - use in login*/
                            PreferenceManager.setEmail(email, activity);
                            PreferenceManager.setLoginPassword(password, mContext);/*Set Login password - use in login*/
                        } else {
                            PreferenceManager.saveLogin(false, mContext);
                            PreferenceManager.setLoginUserName(email, mContext); /*Set Login user name - use in login*/
                            PreferenceManager.setEmail(email, activity);
                            PreferenceManager.setLoginPassword("", mContext);    /*make Blank field*/
                        }

                        // register runs after the profile is saved, reading the session id from
                        // PreferenceManager at that point.
                        DataParseUtils.saveUserProfileData(response.content, mContext);
                        ServerUtilities.register(mContext, PreferenceManager.getSessionID(mContext));

                    }
                } catch (Exception e) {
                    Logger.d(getClass().getName(), "", e);
                }
            } catch (Exception e) {
                Logger.d(getClass().getName(), "", e);
            }
        }
    }

    public void showToastGetDataError() {
        // Posted to the UI thread so it can be called from Facebook and Graph callbacks as well as
        // from background code.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, mContext.getString(R.string.common_request_error),
                        Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /*
     *   <========= Permission Checking Related Codes ==========>
     * */

    private void handleLoginFacebookClick() {
        // Both storage permissions are needed before the Facebook flow, because the sign-up step
        // saves the profile picture to storage. Otherwise they are requested, and the flow goes on
        // in onRequestPermissionsResult.
        if (checkPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) && checkPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            loginToFacebook();
            // The Facebook flag is stored once the login has been started.
            PreferenceManager.FBLogin(true, mContext);
        } else {

            String[] permissionRequested = {android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

            ActivityCompat.requestPermissions(this, permissionRequested, LOGIN_WITH_FB);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles every permission result without checking requestCode.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> permissionsNeeded = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A denied read or write permission adds the access_storage label once; the contains
            // check keeps the list at one entry even when both are denied.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED && (permissions[i].equalsIgnoreCase(android.Manifest.permission.READ_EXTERNAL_STORAGE) || permissions[i].equalsIgnoreCase(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) && !permissionsNeeded.contains(getString(R.string.access_storage)))
                permissionsNeeded.add(getString(R.string.access_storage));
        }

        // Joins the labels with ", ", so one label stays as it is. The alert only explains the
        // denial and does not start the login. An empty result, as when the request is
        // interrupted, leaves the list empty and proceeds to the login.
        if (permissionsNeeded.size() > 0) {
            String perms = "";
            for (int j = 0; j < permissionsNeeded.size(); j++) {
                perms += permissionsNeeded.get(j);
                if (j < permissionsNeeded.size() - 1)
                    perms += ", ";
            }
            CommonMethods.showAlertMessage(LoginActivity.this, "", getString(R.string.access_denied_notify, getString(R.string.app_name), perms), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            loginToFacebook();
            PreferenceManager.FBLogin(true, mContext);
        }

    }

    public static boolean checkPermission(Context context, String permission) {
        // True only when the given permission is granted to the context.
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
