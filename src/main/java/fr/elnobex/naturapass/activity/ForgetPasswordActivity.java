/*
 * Password reset screen: the user types an email, and enableEmailSentView sends it to the reset
 * endpoint in a background AsyncTask. The task builds a JSON body and sends it with
 * putWithoutSession. Back on the UI thread it branches on the HTTP code. A 200 swaps the form for
 * the confirmation layout and a 503 clears the task and opens the maintenance screen. A 401 leaves
 * the form as it is, and any other code shows the response content as a toast. The back key, the
 * up button and callPreviousView all lead to the login screen.
 */
package fr.elnobex.naturapass.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity {

    private Typeface helevita_bold, helevita_regular, robo_bold, robo_light;
    private TextView publier_tv, publier_tv1, email_sent_tv, text_tv, title_tv;
	private EditText username_editxt;
	private Context mContext;
	private InputMethodManager imm;
	private LinearLayout before_email_sent_layout, after_email_sent_layout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_password_layout);
        // Up goes to the login screen, which also finishes this one.
        setupShortToolbar(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginActivity();
            }
        });

    	mContext = this;

    	publier_tv = (TextView) findViewById(R.id.publier_tv);
        publier_tv1 = (TextView) findViewById(R.id.publier_tv1);
        email_sent_tv = (TextView) findViewById(R.id.email_sent_tv);
        text_tv = (TextView) findViewById(R.id.text_tv);
		title_tv = (TextView) findViewById(R.id.title_tv);
		username_editxt = (EditText) findViewById(R.id.username_editxt);
        before_email_sent_layout = (LinearLayout) findViewById(R.id.before_email_sent_layout);
        after_email_sent_layout = (LinearLayout) findViewById(R.id.after_email_sent_layout);
        robo_light = Typeface.createFromAsset(getAssets(),
                "Roboto-Light.ttf");

        robo_bold = Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");

        helevita_regular = Typeface.createFromAsset(getAssets(),
                "HelveticaNeue-Roman.otf");

        helevita_bold = Typeface.createFromAsset(getAssets(),
                "helveticaneue-bold-webfont.ttf");

        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        email_sent_tv.setTypeface(robo_bold);
        title_tv.setTypeface(robo_bold);
        text_tv.setTypeface(robo_light);
        username_editxt.setTypeface(helevita_regular);
		publier_tv.setTypeface(helevita_bold);
		publier_tv1.setTypeface(helevita_bold);

		// Clicks and touches both show the cursor and focus the field.
		username_editxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				username_editxt.setCursorVisible(true);
				username_editxt.requestFocus();
			}
		});

    	username_editxt.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				username_editxt.setCursorVisible(true);
				username_editxt.requestFocus();

				// Returning false lets the normal touch handling continue, so the keyboard still
				// opens.
				return false;
			}
		});

        username_editxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // On Done, the cursor and keyboard are hidden. Returning false still lets the
                // default editor action run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    username_editxt.setCursorVisible(false);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                return false;
            }
        });
    }

	/**
	 * Takes a View, the shape of a click handler, and is the only path here that starts the reset
	 * request.
	 */
	public void enableEmailSentView(View v) {

		// An empty or whitespace-only email is rejected with an alert and no request is sent.
		if (username_editxt.getText().toString().trim().length() != 0) {

            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

            // The thread-pool executor lets this task run alongside other AsyncTasks instead of
            // queuing on the default serial executor.
            new ForgetPasswordDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} else {
			CommonMethods.showAlert(mContext, getString(R.string.enter_all_fields));
		}
	}

	public void callPreviousView(View v) {
        startLoginActivity();
	}

    @Override
    public void onBackPressed() {
        startLoginActivity();
    }

    class ForgetPasswordDoInBackgrd extends AsyncTask<Void, Void, Void> {

        JSONObject jsonObj;

        WebResponse response;

        public ForgetPasswordDoInBackgrd() {
        }

        @Override
        protected void onPreExecute() {
            // A fresh response object is created before the request. This way runPostExecute still
            // has a non-null response if postData fails before assigning one.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Failures are only logged; onPostExecute still runs and branches on whatever response
            // holds.
            try {
                postData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showProgressDialog(false);
            runPostExecute();
        }

        public void postData() {

            try {
                // Trimmed, so surrounding spaces typed by the user are not sent.
                String email = username_editxt.getText().toString().trim();

                String urlString = getString(R.string.putUserResetPasswordAction_url);

                JSONObject contentObj = new JSONObject();
                // The request body is a JSON object with a single email field.
                contentObj.put("email", email);

                // The result replaces the placeholder response, and its code drives
                // runPostExecute.
                response = BaseWebService.getInstance().putWithoutSession(urlString,
                        contentObj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void runPostExecute() {
            // Branches on the HTTP status returned by the reset request.
            switch (response.code) {
                case 200:
                        // Success hides the input form and shows the email-sent confirmation.
                        before_email_sent_layout.setVisibility(View.GONE);
                        after_email_sent_layout.setVisibility(View.VISIBLE);
                    break;
                // A 401 changes nothing on screen, so the form stays editable.
                case 401:
                    break;
                case 503:
                    finish();
                    Intent intent = new Intent(mContext, MaintenanceActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes every activity in the task, so the
                    // maintenance screen becomes the only one and back cannot return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    break;
                default:
                    // Any other code shows the server's content; showToast skips it if that
                    // content is empty.
                    showToast(response.content);
                    break;
            }
        }
    }
}
