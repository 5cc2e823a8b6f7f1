/*
 * Downloads run in AsyncTask order: onPreExecute opens the dialog on the activity, doInBackground
 * copies the body in 1024-byte chunks and publishes percent strings, and onPostExecute closes the
 * dialog and hands the result to the listener. Any exception in the copy becomes false instead of
 * propagating.
 */
package fr.elnobex.naturapass.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import fr.elnobex.naturapass.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a file from a url into the given file while showing a progress dialog,
 * then notifies the listener whether the download succeeded
 */
public class Downloader extends AsyncTask<Void, String, Boolean> {
    public interface Listener {
        public void onDownloadComplete(boolean success);
    }

    private Activity mActivity;
    private String fileURL;
    private File directory;
    private Listener listener;

    private ProgressDialog mProgressDialog;

    public Downloader(Activity activity, String fileURL, File directory, Listener listener) {
        mActivity = activity;
        this.fileURL = fileURL;
        this.directory = directory;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        showProgressDialog(true);
    };

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        showProgressDialog(false);

        // listener must be non-null; it receives false for any exception during the copy.
        listener.onDownloadComplete(result);
    };

    @Override
    protected void onProgressUpdate(String... progress) {
        if (mProgressDialog != null) {
            // Percent strings are parsed back to int; the dialog's max is 100.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        int count;
        try {

            URL url = new URL(fileURL);
            // This connection only supplies the content length; the bytes come from a second
            // stream opened by url.openStream().
            URLConnection conection = url.openConnection();
            conection.connect();

            int lenghtOfFile = conection.getContentLength();

            InputStream input = new BufferedInputStream(url.openStream(), 8192);

            // directory is opened as the output file itself, and an existing file is overwritten.
            OutputStream output = new FileOutputStream(directory);

            byte data[] = new byte[1024];

            long total = 0;

            while ((count = input.read(data)) != -1) {
                total += count;

                // Example: 256000 of 512000 bytes gives 50. getContentLength returns -1 when the
                // server sends no length, making the value negative.
                publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                output.write(data, 0, count);
            }

            output.flush();

            output.close();
            input.close();

            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public void showProgressDialog(boolean show) {

        // Without an activity mProgressDialog stays null, so progress updates are skipped too.
        if (mActivity == null) {

            return;
        }

        try {
            if (show) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMax(100);
                mProgressDialog.setTitle(R.string.downloading);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(true);
                mProgressDialog.show();
            } else {
                if (mProgressDialog == null) {

                    return;
                }

                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }
}
