/*
 * Fetches the mixed feed of publications and messages for one hunt, identified by loungeID. When
 * online, a 200 reply is cached under save_map_items plus loungeID and then parsed. When offline,
 * the cached copy is parsed instead. The resulting MapItem list is passed to callback.onCompleted
 * on the UI thread.
 */
package fr.elnobex.naturapass.common.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.Discussion;
import fr.elnobex.naturapass.bean.MapItem;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLiveFil extends AsyncTask<Void, Void, ArrayList<MapItem>> {
	private int offset;
	/**
	 * When true, the request ignores offset and starts from 0.
	 */
	private boolean reloadList=false;
    private LiveGetObject callback;

	private MainActivity mActivity;
	private String loungeID;
	private WebResponse response;

	public GetLiveFil(boolean reloadList, LiveGetObject callback, MainActivity activity,int offset, String loungeID) {
		this.callback = callback;
		this.mActivity = activity;
        this.offset = offset;
		this.loungeID = loungeID;
        this.reloadList =reloadList;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		response = new WebResponse();

	}

	@Override
	protected ArrayList<MapItem> doInBackground(Void... params) {

		// Up to 1000 items per request; offset 20 gives ...&offset=20, and a reload gives
		// ...&offset=0.
		String url = "v2/hunts/"+loungeID+"/publication/discussion?limit=1000&offset=";
		if( reloadList == true) {
			url = url+0;
		}else {
			url = url+offset;
		}
        ArrayList<MapItem> myLounges = new ArrayList<MapItem>();
		try {



			if (ConnectivityUtils.isConnected(mActivity)) {
				response = BaseWebService.getInstance().get(url);
				if (response.code == 200) {

					// The cache is overwritten before parsing, so even a body that then fails to
					// parse replaces the previous copy.
					PreferenceUtils.saveString("save_map_items"+loungeID, response.content, mActivity);
                    parseData(myLounges, response.content);


                }
			} else {
                // The offline copy is whatever the last successful online call stored for this
                // loungeID, regardless of the offset asked for now.
                String data = PreferenceUtils.getString("save_map_items"+loungeID,"",mActivity);
                if(!TextUtils.isEmpty(data)){
                    parseData(myLounges, data);
                }
            }



        } catch (Exception e) {
        }

		// parseData appends as it goes, so an exception midway still returns the items built
		// before it; offline with no cache gives an empty list.
		return myLounges;
	}

    /**
     * Expects a top-level JSON array. Elements typed publication become MapItems with 0 as the
     * sixth argument, and elements typed message get 1. Elements of any other type, or with no
     * type, are skipped. Items are appended to the list passed in, and that same list is returned.
     */
    private ArrayList<MapItem> parseData(ArrayList<MapItem> myLounges, String data) throws JSONException {
        MapItem mapItem;
        JSONArray array = new JSONArray(data);

        int count = array.length();
        if(count>0){
            for (int i = 0; i < count; i++) {
                JSONObject obj = array.getJSONObject(i);

                if (obj.has("type")) {

                    String type = obj.getString("type");
                    if(type.equalsIgnoreCase("publication")) {
                        Publications publications = DataParseUtils.parsePublication(obj);
                        mapItem = new MapItem(publications.getPostId(),
                                publications.getOwnerFirstName() + " " + publications.getOwnerLastName(),
                                publications.getOwnerProfilePicture(),
                                publications.getContent(),
                                publications.getCreated(),
                                0,
                                false,
                                publications.getObservation());
                        mapItem.setGroupes(publications.getGroupes());

                        mapItem.setHunts(publications.getHunts());
                        mapItem.setShareName(publications.getShare());

                        mapItem.setUsers(publications.getUsers());

                        mapItem.setPublications(publications);

                        myLounges.add(mapItem);
                    }
                    else if(type.equalsIgnoreCase("message")) {
                        Discussion tmpDiscussion = DataParseUtils.parseLoungeMessage(obj);
                        mapItem = new MapItem(tmpDiscussion.getMessageId(),
                                tmpDiscussion.getOwnerFullName(),
                                tmpDiscussion.getOwnerProfilePicture(),
                                tmpDiscussion.getContent(),
                                tmpDiscussion.getCreated(),
                                1,
                                false,null);
                        mapItem.setDiscussion(tmpDiscussion);

                        myLounges.add(mapItem);
                    }
                }
            }
        }
        return myLounges;
    }

	@Override
	protected void onPostExecute(ArrayList<MapItem> values) {
		super.onPostExecute(values);

		// The callback always gets a non-null list, possibly empty.
		callback.onCompleted(values);
	}


}
