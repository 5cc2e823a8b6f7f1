/*
 * Fetches lounges/ followed by objectId and passes the raw response body to onCompleted on a 200
 * reply, or to onFailed otherwise. The listener is optional.
 */
package fr.elnobex.naturapass.common.task;

import android.os.AsyncTask;

import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.services.BaseWebService;

public class GetObjectInfoInBackground extends AsyncTask<Void, Void, Void> {
	int objectId = 0;
	WebResponse response;
	GetObjectListener listener;

	public GetObjectInfoInBackground(int objectId, GetObjectListener listener) {
		this.objectId = objectId;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The fresh WebResponse ensures onPostExecute reads a non-null response even when the
		// request throws.
		response = new WebResponse();
	}

	@Override
	protected Void doInBackground(Void... params) {
		getWebserviceDetails();
		return null;
	}

	@Override
	protected void onPostExecute(Void values) {
		if (response.code == 200) {
			if (listener != null) {
				listener.onCompleted(response.content);
			}
		} else {
			if (listener != null) {
				// onFailed also receives the body, which may be an error message or null.
				listener.onFailed(response.content);
			}
		}
	}

	public void getWebserviceDetails() {
		try {
			String url = "lounges/" + objectId;
			response = BaseWebService.getInstance().get(url);
			int code = response.code;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface GetObjectListener {
		public void onCompleted(String info);

		public void onFailed(String info);
	}
}
