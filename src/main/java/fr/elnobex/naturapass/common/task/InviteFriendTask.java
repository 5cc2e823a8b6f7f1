/*
 * Sends one POST that asks a lounge to add several friends as subscribers. The listener receives
 * true on the UI thread only if the server answered 200. If the friend list is empty, no request
 * is sent and the listener gets false.
 */
package fr.elnobex.naturapass.common.task;

import android.content.Context;
import android.os.AsyncTask;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.SearchResult;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteFriendTask extends AsyncTask<Void, Void, Void> {
  /**
   * A sentinel code that no server reply matches, marking that no request was sent.
   */
  private final int DO_NOTHING = -100;
  private Context mContext;
  private InviteListener listener;
  private ArrayList<SearchResult> friends;
  private String agendaId;
  private WebResponse response;

  public interface InviteListener {
    public void finish(boolean success);
  }

  public InviteFriendTask(Context context, String agendaId, ArrayList<SearchResult> friends , InviteListener listener) {
    this.friends = friends;
    this.mContext = context;
    this.listener = listener;
    this.agendaId = agendaId;
  }

  protected void onPreExecute() {
    response = new WebResponse();
    // If getWebserviceDetails returns early or throws before posting, this code stays and
    // onPostExecute reports false.
    response.code = DO_NOTHING;
  }

  @Override
  protected Void doInBackground(Void... params) {
    try {
      getWebserviceDetails();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    if (response.code == 200) {
      listener.finish(true);
    } else {
      listener.finish(false);
    }
  }

  public void getWebserviceDetails() {
    try {
        JSONObject  objectOut = new JSONObject();
        JSONObject  subObjectOut = new JSONObject();
        
        JSONArray subscribers = new JSONArray();
        
        // Each friend's id is added to the subscriber array as an Integer.
        for (int i = 0; i < friends.size(); i++) {
          subscribers.put(Integer.valueOf(friends.get(i).id));
        }
        // Without subscribers, the task skips the request, so the result stays DO_NOTHING.
        if(subscribers.length()<=0){
          return;
        }
        subObjectOut.put("subscribers", subscribers);
        // The body has the shape {"lounge":{"subscribers":[ids]}}.
        objectOut.put("lounge", subObjectOut);
      // The URL is lounges_url/agendaId/join_url/multiples, built from two string resources around
      // the agenda id.
      String joinUrl =  mContext.getString(R.string.lounges_url)+"/" + agendaId + "/"+mContext.getString(R.string.join_url)+"/multiples";
      response = BaseWebService.getInstance().post(joinUrl, objectOut.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
