/*
 * Marks a conversation as read with a PUT, then recomputes the stored unread-discussion count from
 * the reply. The listener is called only after a 200 reply, with the adjusted count and a flag
 * asking the caller to refresh the conversation socket.
 */
package fr.elnobex.naturapass.common.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import fr.elnobex.naturapass.bean.Conversation;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONException;
import org.json.JSONObject;

public class PutReadMessageDoInBackground extends AsyncTask<Void, Void, Void> {
  private PutReadMessageListener listener;
  private Conversation conversion;
  private WebResponse response;
  private Context mContext;

  public interface PutReadMessageListener {
    public void finish(int missedMessage, boolean callConversionSocket);
  }

  public PutReadMessageDoInBackground(Conversation conversion, Context context,
      PutReadMessageListener listener) {
    this.conversion = conversion;
    this.listener = listener;
    this.mContext = context;
  }

  @Override
  protected void onPreExecute() {
    response = new WebResponse();
  }

  @Override
  protected Void doInBackground(Void... params) {
    try {
      // The body is {"conversation":{"id":N}} with the conversation's id.
      String conver = "{\"conversation\":{\"id\":" + conversion.id + "}}";
      response = BaseWebService.getInstance().put("v1/read/message", conver);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);
    if (response != null && response.code == 200) {
      int missedMessage = PreferenceUtils.getInt("DISCUSSION_NOTIFY_COUNT", 0, mContext);
      boolean callConversionSocket = false;
      // A stored count of zero skips parsing, so the flag stays false and 0 is passed on.
      if (missedMessage != 0) {
        if (!TextUtils.isEmpty(response.content)) {
          try {
            JSONObject jsonObject = new JSONObject(response.content);
            if (jsonObject.has("readCount")) {
              // For example, a stored count of 5 with readCount 3 gives 2, and readCount 7 gives
              // -2, which is clamped to 0.
              missedMessage -= jsonObject.getInt("readCount");
              if (missedMessage < 0) {
                missedMessage = 0;
              }
            }
            // The flag and the "conversion_refresh" preference are set whenever the reply parses,
            // even without readCount. The adjusted count is handed to the listener and is not
            // saved here.
            callConversionSocket = true;
            PreferenceUtils.saveBoolean("conversion_refresh", true, mContext);
          } catch (JSONException e) {
            // On a parse error, the count stays at its stored value and the flag stays false.
            Logger.d(getClass().getName(), "", e);
          }
        }
      }
      listener.finish(missedMessage, callConversionSocket);
    }
  }
}
