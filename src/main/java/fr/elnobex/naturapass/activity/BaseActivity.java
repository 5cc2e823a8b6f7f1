/*
 * Shared base for the app's screens. It adds a custom toolbar with an optional up button and shows
 * or hides one reusable progress dialog. It also posts toasts from any thread and forwards JSON
 * file reads and writes to Utils with this activity as the context. Subclasses call
 * setupShortToolbar after setContentView, because it looks up R.id.toolbar in the layout already
 * set.
 */
package fr.elnobex.naturapass.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.Utils;

public class BaseActivity extends AppCompatActivity {
    protected ProgressDialog mProgressDialog;

    protected Toolbar toolbar;

    /**
     * Android calls this two-argument overload only for activities declared with a persistable
     * mode. The subclasses shown override the one-argument onCreate instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    public void setupShortToolbar(View.OnClickListener upOnClickListener) {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Layouts without a toolbar view skip the setup entirely instead of failing.
        if(null != toolbar) {

            // Requiered to use custom Toolbar
            setSupportActionBar(toolbar);

            // An empty title keeps the default action bar text from showing next to the custom bar
            // content.
            setTitle("");

            View v = getLayoutInflater().inflate(R.layout.login_action_bar, null);

            View upView = v.findViewById(R.id.ab_Up);
            // A null listener hides the up arrow; any listener makes it visible and handles its
            // clicks.
            upView.setVisibility(upOnClickListener == null ? View.GONE : View.VISIBLE);
            upView.setOnClickListener(upOnClickListener);

            toolbar.addView(v);
        }
    }

    public void startLoginActivity() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        // Finishing the current screen keeps it off the back stack, so back from login does not
        // return here.
        finish();
    }

    public void showProgressDialog(boolean show) {
        if (show) {
            // The dialog is created once and reused, so its cancelable setting is fixed at
            // creation.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this,R.style.DialogTransparent);
                mProgressDialog.setCancelable(false);
            }

            mProgressDialog.show();
            // Called after show, so the dialog's own setup does not overwrite the app's progress
            // layout.
            mProgressDialog.setContentView(R.layout.progress_bar_layout);
        } else {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    public void showProgressDialog(boolean show,boolean cancelable) {
        if (show) {
            // The cancelable value only takes effect on the first call; later calls with a
            // different value reuse the existing dialog unchanged.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this,R.style.DialogTransparent);
                mProgressDialog.setCancelable(cancelable);
            }

            mProgressDialog.show();
            mProgressDialog.setContentView(R.layout.progress_bar_layout);
        } else {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    public void showToast(final String message) {
        // Null or empty messages are dropped, so callers can pass a server message straight
        // through.
        if(TextUtils.isEmpty(message))
            return;

        // Posted to the UI thread so background tasks can call this directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /* Json file i/p */
    protected String loadJsonFile(String filePath) {
        return Utils.loadJsonFile(this, filePath);
    }

    /* Json file o/p */
    protected void writeJsonfile(String filePath, String jsonStr) {
        Utils.writeJsonfile(this, filePath, jsonStr);
    }

    /* Common Json file i/p */
    protected String loadCommonJsonFile(String filePath) {
        return Utils.loadCommonJsonFile(this, filePath);
    }

    /* Common Json file o/p */
    protected void writeCommonJsonfile(String filePath, String jsonStr) {
        Utils.writeCommonJsonfile(this, filePath, jsonStr);
    }
}
