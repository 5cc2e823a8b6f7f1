/*
 * Lets the user look up other members by text, lists the matches with a round avatar and a
 * mutual-friend count, and sends a friend request from a row. A search action on the keyboard with
 * at least four trimmed characters calls callUserSearch. That starts SearchData, which fills
 * tempSearchUserList on a background thread and then copies it into searchUserList, the list the
 * adapter reads. The add button on a row starts AddFriendDoInBackground, which posts the request
 * and, on success, shows a dialog whose OK marks the row as requested. Both tasks share the same
 * handling for maintenance, expired-session and re-login responses. The navigation overrides swap
 * other friend screens into content_frame.
 */
package fr.elnobex.naturapass.fragments.amis;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.SearchUsers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Friend-search screen built on AmisBaseFragment, which supplies mActivity, the menu bar, the
 * progress dialog, the toasts, the image loader and the navigation hooks overridden at the end.
 */
public class AmisSearchFragment extends AmisBaseFragment {

	/**
	 * Log tag taken from the runtime class name, so a subclass would log under its own name.
	 */
	private final String	TAG	= getClass().getName();
	private ListView searchUserListView;
	private EditText etSearch;
	/**
	 * Rows the adapter displays; only replaced on the UI thread in onPostExecute, so the list
	 * never changes while a row is being drawn.
	 */
	private ArrayList<SearchUsers> searchUserList = new ArrayList<SearchUsers>();
	/**
	 * Staging list filled by SearchData on its background thread, then copied into searchUserList
	 * only when it is non-empty.
	 */
	private ArrayList<SearchUsers> tempSearchUserList = new ArrayList<SearchUsers>();

	private SearchUsersListAdapter searchListAdapter;
	private RelativeLayout rlSearchResult;
	/**
	 * Avatar display settings, built in onCreateView and read by the adapter for every row.
	 */
	private DisplayImageOptions avatarOptions;
	private InputMethodManager imm;
    
    
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view_search = inflater.inflate(R.layout.recherche_fragment, container, false);

         
		// initialize the views
		searchUserListView = (ListView) view_search.findViewById(R.id.search_friends_listview);
		rlSearchResult = (RelativeLayout) view_search.findViewById(R.id.rlSearchResult);
		etSearch = (EditText) view_search.findViewById(R.id.search_editext);
		// Focus goes to the search field first so the forced soft keyboard below types straight
		// into it.
		etSearch.requestFocus();
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Length is checked after trimming, so "ab c" (4 characters) is searched while
					// "abc  " (3 after trim) only shows the minimum-length toast.
					if(etSearch.getText().toString().trim().length() < 4)
					{
						Toast.makeText(mActivity,R.string.search_input_min_letter,Toast.LENGTH_SHORT).show();
					}
					else 
					{
						// Returning true consumes the action; for short input false is returned,
						// so the editor's default handling still runs.
						handled = true;
						callUserSearch(etSearch.getText().toString().trim());
					}
				}
				return handled;
			}
		});
        // These bottom-bar fields are inherited; each click delegates to the matching base-class
        // screen switch.
        btn_discussion = (RelativeLayout)view_search.findViewById(R.id.btn_discussion);
        btn_my_location = (RelativeLayout)view_search.findViewById(R.id.btn_my_location);
        btn_carte = (RelativeLayout)view_search.findViewById(R.id.btn_carte);


        btn_discussion.setOnClickListener(v -> showMur());
        btn_my_location.setOnClickListener(v -> showLive());
        btn_carte.setOnClickListener(v -> showMap());

		imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the keyboard open when the screen appears, ready for the focused search field.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        
		// The adapter constructor reads mActivity for its inflater, so it must be created after
		// the fragment is attached, as it is here in onCreateView.
		searchListAdapter = new SearchUsersListAdapter();
        
		searchUserListView.setAdapter(searchListAdapter);
		
		// Base-class setup of the menu bar and common views; the 3 and true are passed through as
		// they stand.
		setupMenuBar(view_search, 3);
		setupViews(view_search, true);

        // Corner radius is half the avatar dimension, which makes square images circular; one
        // placeholder covers loading, empty URL and failure, and RGB_565 uses half the memory of
        // ARGB_8888 per pixel.
        avatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) mActivity.getResources()
                        .getDimension(R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // Starts a timed analytics event; onDestroyView ends it under the same class-name key.
        FlurryAgent.logEvent(AmisSearchFragment.class.getName(), true);
        return view_search;
    }

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the request count every time the screen comes back to the foreground, not just
		// on creation.
		showRequestCount();
	}
	
	public void callUserSearch(String search_query) {
		Logger.i(TAG, "callUserSearch: " + search_query);
		// Empty queries and a detached fragment are ignored silently; no task is started and no
		// message shown.
		if (mActivity == null || TextUtils.isEmpty(search_query)) {
			return;
		}
		if (InternetConnection.isConnected(mActivity)) {
			// Each call starts a new task; earlier searches still running are not cancelled, and
			// all of them write to the same staging list.
			new SearchData(search_query).execute();
		}else{
			showToastNoNetwork();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		FlurryAgent.endTimedEvent(AmisSearchFragment.class.getName());
	}

	/**
	 * Runs one search request for a fixed keyword; parsing happens in doInBackground and views are
	 * touched only in onPostExecute.
	 */
	private class SearchData extends AsyncTask<Void, Void, Void> {

        private String mKeyword;
        private JSONObject jsonObj;

        public SearchData(String keyword){
            this.mKeyword = keyword;
        }

        @Override
		protected void onPreExecute() {
			super.onPreExecute();
            // Clearing on the UI thread before the background work starts means the staging list
            // holds only this search's results.
            tempSearchUserList.clear();
			showProgressDialog(true);
		}

        @Override
        protected Void doInBackground(final Void... arg0) {
            getWebserviceDetails();
            return null;
        }

        /**
         * Builds the search URL and switches on the HTTP status. Uri.encode escapes the keyword,
         * so "jean dupont" is sent as "q=jean%20dupont".
         */
        private void getWebserviceDetails() {
            String requestStr;
            WebResponse mResponse;

            final String endUrl = getString(R.string.users_url) + "/"
                    + getString(R.string.search_user_url) + "q=" + Uri.encode(mKeyword);
            try {
                BaseWebService service = BaseWebService.getInstance();
                mResponse = service.get(endUrl);
                switch (mResponse.code) {
                    case HttpURLConnection.HTTP_OK:
                        requestStr = mResponse.content;

                        jsonObj = new JSONObject(requestStr);

                        if (jsonObj != null) {
                            // total and term are read once and copied into every SearchUsers built
                            // below; if either key is missing, getInt or getString throws and the
                            // catch at the end leaves the list empty.
                            int tot = jsonObj.getInt("total");
                            String term = jsonObj.getString("term");

                            if (jsonObj.has("users")) {
                                // The users value is read as a string and parsed again into an
                                // array.
                                JSONArray usersJSONArray = new JSONArray(jsonObj.getString("users"));

                                // Every field is read with getString or getInt, so a single user
                                // missing a key throws; users parsed before it stay in the staging
                                // list and the rest are dropped.
                                for (int i = 0; i < usersJSONArray.length(); i++) {
                                    String userId = usersJSONArray.getJSONObject(i).getString("id");
                                    String fullname = usersJSONArray.getJSONObject(i).getString("fullname");
                                    String firstname = usersJSONArray.getJSONObject(i).getString("firstname");
                                    String lastname = usersJSONArray.getJSONObject(i).getString("lastname");
                                    String usertag = usersJSONArray.getJSONObject(i).getString("usertag");
                                    String state = usersJSONArray.getJSONObject(i).getString("state");
                                    String profilepicture = usersJSONArray.getJSONObject(i).getString("profilepicture");
                                    int mutualfriends = usersJSONArray.getJSONObject(i).getInt("mutualFriends");

                                    // The trailing 0 is passed to SearchUsers as is.
                                    tempSearchUserList.add(new SearchUsers(tot, term, userId, fullname, firstname,lastname ,usertag, state,profilepicture ,mutualfriends, 0));
                                }
                            }
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        // Service unavailable: the current activity is finished and
                        // MaintenanceActivity starts with NEW_TASK and CLEAR_TASK, so it becomes
                        // the only activity in a fresh task.
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // Session rejected. Without saved login the session id is cleared and
                        // deConnect runs via runOnUiThread, because this code is on the background
                        // thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }

                            });

                        } else {
                            WebResponse mLoginresponse;
                            // With saved login, a new session is requested without the old one,
                            // using the Facebook id or the stored email and password, depending on
                            // how the user signed in.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                final String login_end_point = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity)
                                        + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                BaseWebService mService = BaseWebService.getInstance();
                                mLoginresponse = mService.getWithoutSession(login_end_point);
                            } else {
                                final String login_end_point = getString(R.string.login_url)
                                        + "email="
                                        + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                        + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                BaseWebService mService = BaseWebService.getInstance();
                                mLoginresponse = mService.getWithoutSession(login_end_point);
                            }
                            switch (mLoginresponse.code) {
                                case HttpURLConnection.HTTP_UNAVAILABLE:
                                    mActivity.finish();
                                    Intent reloginMaintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
                                    reloginMaintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(reloginMaintenanceIntent);
                                    break;
                                case HttpURLConnection.HTTP_OK:
                                    if (!TextUtils.isEmpty(mLoginresponse.content)) {
                                        // After the profile data from the login response is saved,
                                        // the same search is repeated by calling this method again
                                        // on the same background thread with the same keyword.
                                        DataParseUtils.saveUserProfileData(mLoginresponse.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;
                                // Any of these statuses on re-login ends the session the same way
                                // as the no-saved-login case.
                                case HttpURLConnection.HTTP_UNAUTHORIZED:
                                case HttpURLConnection.HTTP_FORBIDDEN:
                                case HttpURLConnection.HTTP_NOT_FOUND:
                                    PreferenceManager.setSessionID(null, mActivity);

                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }

                                    });
                                    break;

                                default:
                                    break;
                            }
                        }
                        break;
                    // Status 1000 is handled by showing the response content as a toast.
                    case 1000:
                        showToast(mResponse.content);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any failure, including JSON errors, is only logged; onPostExecute still runs
                // with whatever the staging list holds.
                Logger.e(TAG, "Exception", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Views are touched only while the fragment is attached, since the task can finish
            // after the user has left the screen.
            if (isAdded()) {
                showProgressDialog(false);
                if (isAdded()) {
                    // With no results the container is hidden but searchUserList keeps the
                    // previous search's rows, so they reappear on the next non-empty result only
                    // after being replaced.
                    if (tempSearchUserList != null && tempSearchUserList.size() > 0) {
                        searchUserList.clear();
                        searchUserList.addAll(tempSearchUserList);
                        // Setting the adapter again makes the list rebuild from the new contents
                        // of searchUserList.
                        searchUserListView.setAdapter(searchListAdapter);
                        rlSearchResult.setVisibility(View.VISIBLE);
                    } else {
                        rlSearchResult.setVisibility(View.GONE);
                    }
                }
            }
            super.onPostExecute(result);
        }
    }
    
    /**
     * Binds searchUserList rows to search_friends_list_item views; getItem and getItemId both
     * return the position, and getView reads the list directly.
     */
    public class SearchUsersListAdapter extends BaseAdapter {

		private LayoutInflater	inflater;

		public SearchUsersListAdapter() {

			// Needs mActivity at construction time; the adapter is only built in onCreateView.
			inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return searchUserList.size();

		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final SearchUsers searchuser = searchUserList.get(position);

			if (searchuser != null) {
				ItemViewHolder holder = null;
				// Standard holder pattern: views are found once per inflated row and cached in the
				// tag, then reused when Android recycles the row.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.search_friends_list_item, parent, false);

					holder = new ItemViewHolder();
					holder.user_name_tv = (TextView) convertView.findViewById(R.id.friends_name_tv);
					holder.friends_count_tv = (TextView) convertView.findViewById(R.id.friends_count_tv);
					holder.prof_image = (ImageView) convertView.findViewById(R.id.profile_image);
					holder.addUser = (ImageButton) convertView.findViewById(R.id.adduser);
					holder.iv1 = (ImageView) convertView.findViewById(R.id.iv1);
					holder.myProgressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
					holder.line1 = convertView.findViewById(R.id.line1);
					holder.rlContent = (RelativeLayout) convertView.findViewById(R.id.content);
					convertView.setTag(holder);
				} else {
					holder = (ItemViewHolder) convertView.getTag();
				}

				// helevita_regular is an inherited typeface applied on every bind.
				holder.user_name_tv.setTypeface(helevita_regular);
				holder.friends_count_tv.setTypeface(helevita_regular);

				String fullName = searchuser.getFullName();
				String profilepicture = BaseWebService.getBaseImageUrl() + searchuser.getProfilePicture();

				// The row progress bar is always hidden; nothing here shows it.
				holder.myProgressBar.setVisibility(View.GONE);
				// org.json returns the text "null" for a JSON null, so that value is skipped along
				// with empty names.
				if (!TextUtils.isEmpty(fullName) && !fullName.equals("null")) {
					holder.user_name_tv.setText(fullName);
				}

				if (!TextUtils.isEmpty(profilepicture) && profilepicture != null) {
					// The avatar URL is the base image URL followed by the user's relative picture
					// path, loaded with the round settings built in onCreateView.
					imageLoader.displayImage(profilepicture,  holder.prof_image, avatarOptions);
				}

				holder.friends_count_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.amis_actionbar));

				holder.iv1.setImageResource(R.drawable.amis_ic_friend_active);

				holder.addUser.setImageResource(R.drawable.amis_ic_friend_add_active);
				
				
				
				// States "1" and "2" hide the add button; the confirmed friend-request dialog sets
				// state "1", so the button disappears on the next redraw.
				if (searchuser.getState().equalsIgnoreCase("2") || searchuser.getState().equalsIgnoreCase("1")) {
					holder.addUser.setVisibility(View.GONE);
				} else {
					holder.addUser.setVisibility(View.VISIBLE);
				}

				// The listener is set again on every bind so a recycled row always sends the
				// request for the user it now shows.
				holder.addUser.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (InternetConnection.isConnected(mActivity)) {
							// Runs on the thread-pool executor, so the request does not wait
							// behind other AsyncTasks on the default serial executor.
							new AddFriendDoInBackground(searchuser.getUserId(), searchuser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							showToastNoNetwork();
						}
					}
				});

				// Example: 3 mutual friends gives "3 " followed by the friends_in_common string.
				holder.friends_count_tv.setText(Integer.toString(searchuser.getMutualFriends()) + " " + getString(R.string.friends_in_common));
				// The separator line is hidden only on the last row; with 5 results, position 4
				// hides it.
				holder.line1.setVisibility((position == searchUserList.size() - 1) ? View.GONE : View.VISIBLE);
			}

			return convertView;
		}

		/**
		 * Cached child views of one list row, stored in the row's tag.
		 */
		class ItemViewHolder {
			TextView user_name_tv, friends_count_tv;
			ImageView prof_image,iv1;
			ImageButton addUser;
			ProgressBar myProgressBar;
			View line1;
			RelativeLayout rlContent;
		}

	}
    
 // ---------------- ADD FRIEND ---------------//
    public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {
		/**
		 * Result of the friend-request post; reset to an empty WebResponse in onPreExecute so
		 * showDetails never reads null, even when the post throws.
		 */
		WebResponse response;
		String userID;
		/**
		 * The row object for this user; its state is changed in place when the user confirms the
		 * success dialog.
		 */
		SearchUsers searchusers;

		public AddFriendDoInBackground(String userID, SearchUsers searchusers) {
			this.userID = userID;
			this.searchusers = searchusers;
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// getWebserviceDetails already catches its own exceptions; this outer catch only logs.
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(TAG, "Exception", e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The dialog is built only while the fragment is attached, because it needs mActivity
			// and resources.
			if(isAdded()) {
				showDetails();
				showProgressDialog(false);
			}
		}
		
		/**
		 * Response of the re-login request, kept separate so response still holds the status of
		 * the friend-request post.
		 */
		private WebResponse withoutSession;
		public void getWebserviceDetails() {
			try {
				// Path is users/<userID>/ followed by the friendship and ask segments from string
				// resources; the JSON body is {"type":"1"}.
				final String endUrl = getString(R.string.users_url) + "/"  + userID + "/" + getString(R.string.friendship_url) + "/" + getString(R.string.ask_url);

				JSONObject jobject = new JSONObject();

				jobject.put("type", "1");

				BaseWebService service = BaseWebService.getInstance();
				response = service.post(endUrl, jobject.toString());

				switch (response.code) {
					// Success needs no background work; the confirmation dialog comes later in
					// showDetails on the UI thread.
					case HttpURLConnection.HTTP_OK:
						break;
					case HttpURLConnection.HTTP_UNAVAILABLE:
						mActivity.finish();
						Intent intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
					case HttpURLConnection.HTTP_UNAUTHORIZED:
						if (!PreferenceManager.isSaveLogin(mActivity)) {
							PreferenceManager.setSessionID(null, mActivity);

							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}

							});

						} else {
							// Same re-login flow as the search task: pick the Facebook or email
							// login endpoint and request a new session without the old one.
							if (PreferenceManager
									.isFBLogin(mActivity)) {
								  final String  login_end_point = getString(R.string.getUserFacebookLoginAction_url)
										  + "facebookid="
											+ PreferenceManager.getFBUserId(mActivity)
											+ "&device=" + getString(R.string.android)
											+ "&identifier="
											+ PreferenceManager.getDeviceToken(mActivity)
											+ "&authorized=1&name="
											+ PreferenceManager.getDeviceName(mActivity);
									BaseWebService mService = BaseWebService.getInstance();
									withoutSession = mService.getWithoutSession(login_end_point);
							
							} else {
								final String login_end_point = getString(R.string.login_url)
				   						+ "email="
				   						+ URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
				   						+ "&password="
				   						+ PreferenceManager.getLoginPassword(mActivity)
				   						+ "&device=" + getString(R.string.android)
				   						+ "&identifier="
				   						+ PreferenceManager.getDeviceToken(mActivity)
				   						+ "&authorized=1&name="
				   						+ PreferenceManager.getDeviceName(mActivity);
			                    BaseWebService mService = BaseWebService.getInstance();
				                withoutSession = mService.getWithoutSession(login_end_point);
							}
							
							switch (withoutSession.code) {
							case HttpURLConnection.HTTP_UNAVAILABLE:
								mActivity.finish();
								Intent reloginMaintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
								reloginMaintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(reloginMaintenanceIntent);
								break;
							case HttpURLConnection.HTTP_OK:
								if (!TextUtils.isEmpty(withoutSession.content)) {
									DataParseUtils.saveUserProfileData(
											 withoutSession.content, mActivity);
									// Retries the post after re-login; response is overwritten by
									// the retry, so showDetails sees the retried status.
									getWebserviceDetails();
								}
								break;
							case HttpURLConnection.HTTP_UNAUTHORIZED:
							case HttpURLConnection.HTTP_FORBIDDEN:
							case HttpURLConnection.HTTP_NOT_FOUND:
								PreferenceManager
										.setSessionID(null, mActivity);

								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mActivity.deConnect();
									}

								});
								break;

							// Unlike the search task, any other re-login status is shown to the
							// user as a toast of the response content.
							default:
								 showToast(withoutSession.content);
								break;
							}
							
						}
						break;
					default:
						 // Any other status of the post is also shown as a toast, so only status
						 // 200 ends without a message.
						 showToast(response.content);
						break;
				}
			} catch (Exception e) {
				Logger.e(TAG, "Exception", e);
			}
		}
		
		public void showDetails() {
			try {
				// Only a 200 response shows the dialog. Since the dialog is cancelable, dismissing
				// it without OK leaves the state unchanged and the add button visible.
				if(response.code == HttpURLConnection.HTTP_OK) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(getResources().getString(R.string.app_name));
					builder.setMessage(getResources().getString(R.string.add_friend_alert));
					builder.setCancelable(true);
					builder.setPositiveButton(getResources().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Marking the row "1" and notifying the adapter hides the add button,
							// and the update_amis_value preference is saved as true.
							searchusers.setState("1");
							searchListAdapter.notifyDataSetChanged();
							PreferenceUtils.saveBoolean("update_amis_value", true, mActivity);
						}
					});
					AlertDialog dlg = builder.create();
					dlg.show();
				}
			} catch (Exception e) {
				Logger.e(TAG, "Exception", e);
			}
		}
	}

    @Override
    protected void callAmisAcceptFragment() {
        super.callAmisAcceptFragment();
        AmisAcceptInvitationFragment friends = new AmisAcceptInvitationFragment();
        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction menuTabFragment = fm.beginTransaction();
        menuTabFragment.replace(R.id.content_frame, friends,
                "AmisAcceptInvitationFragment");
        menuTabFragment.addToBackStack(null);
        menuTabFragment.commit();
    }

    @Override
    protected void callAmisAddFragment() {
        super.callAmisAddFragment();
        AmisInvitePrepareEmailFragment amisAddFragment = new AmisInvitePrepareEmailFragment();
        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction menuAddFragment = fm.beginTransaction();
        menuAddFragment.replace(R.id.content_frame, amisAddFragment,
                "AmisInvitePrepareEmailFragment");
        menuAddFragment.addToBackStack(null);
        menuAddFragment.commit();
    }

    @Override
    protected void callAmisFragment() {
        super.callAmisFragment();
        AmisTagFragment amisFragment = new AmisTagFragment();
        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction menuAmisFragment = fm.beginTransaction();
        menuAmisFragment.replace(R.id.content_frame, amisFragment,
                "AmisTagFragment");
        menuAmisFragment.addToBackStack(null);
        menuAmisFragment.commit();
    }
}
