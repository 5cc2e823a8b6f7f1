/*
 * Abstract AsyncTask base whose background step does nothing and returns null.
 */
package fr.elnobex.naturapass.common.webservice;

import android.os.AsyncTask;

public abstract class BaseAsyncTask extends AsyncTask {

    abstract void onQuerySuccess();

    @Override
    protected Object doInBackground(Object[] params) {
        return null;
    }
}
