/*
 * Lets the user pick friends to start a chat with. On creation GetAmisLocal reads a friend list
 * saved on the device and shows it, then, when online, GetAmisDoInBackround fetches the list from
 * the server, saves the raw reply as the new local copy and refreshes the display. A search of
 * four or more characters runs SearchData against the server and replaces the shown rows, and
 * clearing the field restores the full list. listFriend holds the full friend list and
 * tempSearchUserList holds the rows the adapter shows. Row taps set flags on the FriendsList
 * objects and the isSelected field, and the next button sends the flagged rows to ChatFragment.
 */
package fr.elnobex.naturapass.fragments.discussion;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background tasks and row clicks all write to the same two lists and to isSelected. The tasks
 * touch them only in onPreExecute and onPostExecute, so every change to them happens on the UI
 * thread.
 */
public class AmisChatFragment extends BaseFragment implements View.OnClickListener {
	private RelativeLayout btnBack, btnSuivant;
	private RecyclerView lstAmis;
	private EditText etSearch;
	/**
	 * listFriend is the full friend list, filled only by the two friend-loading tasks.
	 * tempSearchUserList is the list the adapter shows and the list the next button reads, so only
	 * selections among the rows currently shown are sent to the chat.
	 */
	private ArrayList<FriendsList> listFriend, tempSearchUserList;

	private ImageView icon_search;

	private UserAdapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	private DisplayImageOptions options;
	/**
	 * True while at least one shown row is flagged as selected. It controls whether the next
	 * button reacts and which colour it has.
	 */
	private boolean isSelected=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.discussion_add_amis_to_chat, container, false);

		TextView pubUnMsg = (TextView) rootView.findViewById(R.id.pub_un_msg);

		btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
		btnSuivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

		etSearch = (EditText) rootView.findViewById(R.id.et_search);
		icon_search = (ImageView) rootView.findViewById(R.id.icon_search);

		lstAmis = (RecyclerView) rootView.findViewById(R.id.lst_amis_chat);
		// Row changes never resize the RecyclerView itself, so it can skip a full relayout when
		// the adapter data changes.
		lstAmis.setHasFixedSize(true);
		mLayoutManager=new LinearLayoutManager(mActivity);
		lstAmis.setLayoutManager(mLayoutManager);

		btnBack.setOnClickListener(this);
		btnSuivant.setOnClickListener(this);
		// Starts grey because no friend is selected yet, and row clicks later switch it to the
		// action colour.
		btnSuivant.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.gray_bg_color));

		// The corner radius is half the avatar dimension, so a square image of that size is drawn
		// as a circle. The same placeholder avatar is used while loading, for an empty URI and on
		// failure.
		options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
				.showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		tempSearchUserList = new ArrayList<FriendsList>();
		listFriend = new ArrayList<FriendsList>();
		// The adapter gets the tempSearchUserList reference itself, so clear and addAll on that
		// list followed by updateList is how every task refreshes the rows.
		mAdapter = new UserAdapter(tempSearchUserList);
		lstAmis.setAdapter(mAdapter);

		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only an emptied field is handled here. Typing does not filter live, and the full
				// list is restored only if listFriend has already been loaded.
				if (TextUtils.isEmpty(etSearch.getText().toString().trim())) {
					if (listFriend.size() > 0) {
						tempSearchUserList.clear();
						tempSearchUserList.addAll(listFriend);
						mAdapter.updateList(tempSearchUserList);
						lstAmis.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					callSearchFunction();
					return true;
				}
				return false;
			}

		});

		icon_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callSearchFunction();
			}
		});


		setupViews(rootView, true);

		pubUnMsg.setTypeface(helevita_bold);

		// Runs on the thread pool rather than the default serial executor, so this task does not
		// wait behind other AsyncTasks. Its onPostExecute then starts the network refresh.
		new GetAmisLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return rootView;
	}

	private void callSearchFunction() {
		// The keyword is trimmed before it is measured, so "ab  " counts as two letters and shows
		// the minimum-length toast. The 0 passed here is the short toast duration.
		if(etSearch.getText().toString().trim().length()<4){
			Toast.makeText(mActivity, R.string.search_input_min_letter, 0).show();
		}else {
			// The keyboard is hidden through the focused view's window token. If nothing has
			// focus, the keyboard is simply left as it is.
			View view = mActivity.getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			if (!TextUtils.isEmpty(etSearch.getText().toString().trim())) {
				// Uses plain execute, so searches run one after another on the serial executor and
				// do not run in parallel.
				new SearchData(etSearch.getText().toString().trim()).execute();
			} else {
				if (listFriend.size() > 0) {
					tempSearchUserList.clear();
					tempSearchUserList.addAll(listFriend);
					mAdapter.updateList(tempSearchUserList);
					lstAmis.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Searches users by keyword on the server. It collects the results in tmp on a worker thread
	 * and swaps them into the shown list when it finishes. An empty or failed search hides the
	 * list and does not clear it.
	 */
	private class SearchData extends AsyncTask<Void, Void, Void> {
		private String mKeyword;
		private ArrayList<FriendsList> tmp;
		private JSONObject jsonObj;

		public SearchData(String mKeyword) {
			this.mKeyword = mKeyword;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			tmp = new ArrayList<FriendsList>();
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}

		private void getWebserviceDetails() {
			StringBuffer sb = new StringBuffer(getString(R.string.users_url));
			sb.append("/").append(getString(R.string.search_user_url));
			// The keyword is percent-encoded, so "red fox" becomes "q=red%20fox". The URL is built
			// by joining users_url, "/", search_user_url and this part.
			sb.append("q=").append(Uri.encode(mKeyword));
			try {
				WebResponse response = BaseWebService.getInstance().get(sb.toString());
				switch (response.code) {
				case 200:
					jsonObj = new JSONObject(response.content);
					// Only a "users" key is read. A 200 reply without it leaves tmp empty, and the
					// list is then hidden.
					if (jsonObj != null) {
						if (jsonObj.has("users")) {
							JSONArray list = new JSONArray(jsonObj.getString("users"));

							for (int i = 0; i < list.length(); i++) {
								FriendsList obj = DataParseUtils.parseFriendsList(list.getJSONObject(i));
								if (obj != null) {
									tmp.add(obj);
								}
							}
						}
					}
					break;
				case 503:
					// The activity is finished first. NEW_TASK together with CLEAR_TASK starts the
					// maintenance screen in a fresh task, so back navigation cannot return to this
					// screen.
					mActivity.finish();
					Intent intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				case 1000:
					showToast(response.content);
					break;
				case 401:
					// When no login is kept, the session is dropped and deConnect runs through
					// runOnUiThread, because this code runs on the worker thread.
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								mActivity.deConnect();
							}
						});
					} else {
						// When a login is kept, the app logs in again without a session. It uses
						// the isFBLogin branch or the stored email and password, and the email is
						// URL-encoded as UTF-8 so characters such as "+" or "@" survive.
						WebResponse loginResponse = null;
						if (PreferenceManager.isFBLogin(mActivity)) {
							StringBuffer strBuf = new StringBuffer(getString(R.string.getUserFacebookLoginAction_url));
							strBuf.append("facebookid=").append(PreferenceManager.getFBUserId(mActivity));
							strBuf.append("&device=").append(getString(R.string.android));
							strBuf.append("&identifier=").append(PreferenceManager.getDeviceToken(mActivity));
							strBuf.append("&authorized=").append("1");
							strBuf.append("&name=").append(PreferenceManager.getDeviceName(mActivity));

							loginResponse = BaseWebService.getInstance().getWithoutSession(strBuf.toString());
						} else {
							StringBuffer strBuf = new StringBuffer(getString(R.string.login_url));
							strBuf.append("email=").append(URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8"));
							strBuf.append("&password=").append(PreferenceManager.getLoginPassword(mActivity));
							strBuf.append("&device=").append(getString(R.string.android));
							strBuf.append("&identifier=").append(PreferenceManager.getDeviceToken(mActivity));
							strBuf.append("&authorized=").append("1");
							strBuf.append("&name=").append(PreferenceManager.getDeviceName(mActivity));

							loginResponse = BaseWebService.getInstance().getWithoutSession(strBuf.toString());
						}

						// After a successful login the new profile data is saved and
						// getWebserviceDetails is called again, which repeats the search with the
						// refreshed session. Login codes not listed here are ignored and tmp stays
						// empty.
						if (loginResponse.code == 503) {
							mActivity.finish();
							Intent reloginMaintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
							reloginMaintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(reloginMaintenanceIntent);
						} else if (loginResponse.code == 200) {
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
								getWebserviceDetails();
							}
						} else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									mActivity.deConnect();
								}
							});
						}
					}
					break;
                default:
                    break;
				}
			} catch (Exception e) {
				// Any parse or network failure is only logged. tmp keeps whatever was added before
				// the failure, and onPostExecute still runs.
				Logger.e(getClass().getName(), "", e);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// The fragment may have been detached while the request ran. Touching its views or the
			// progress dialog is skipped in that case.
			if (isAdded()) {
				showProgressDialog(false);
				if (tmp.size() > 0) {
					tempSearchUserList.clear();
					tempSearchUserList.addAll(tmp);
					mAdapter.updateList(tempSearchUserList);
					lstAmis.setVisibility(View.VISIBLE);
				} else {
					lstAmis.setVisibility(View.GONE);
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches the friend list from the server, stores the raw reply as the local copy that
	 * GetAmisLocal reads, and refreshes the lists. showLoading tells it whether it must close the
	 * progress dialog that GetAmisLocal opened.
	 */
	private class GetAmisDoInBackround extends AsyncTask<Void, Void, Void> {
		private WebResponse response;
        private WebResponse loginResponse;
		private ArrayList<FriendsList> tmpFriends;
		private boolean showLoading;
		private Intent intent;

		public GetAmisDoInBackround(boolean showLoading) {
			this.showLoading = showLoading;
		}

		@Override
		protected void onPreExecute() {
			tmpFriends = new ArrayList<FriendsList>();
			// The default code 400 makes runPostExecute do nothing if the request throws before
			// response is assigned.
			response = new WebResponse();
			response.code = 400;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded()) {
				runPostExecute();
				if (showLoading) {
					showProgressDialog(false);
				}
			}
		}

		public void getWebserviceDetails() {
			try {
				StringBuffer sb = new StringBuffer("v2/users/");
				// For example, user id 42 gives the path "v2/users/42/friends".
				sb.append(PreferenceManager.getUserId(mActivity)).append("/friends");

				response = BaseWebService.getInstance().get(sb.toString());
				switch (response.code) {
				case 200:
					if (!TextUtils.isEmpty(response.content)) {
						JSONObject obj = new JSONObject(response.content);
						// getJSONArray throws when "friends" is missing. The exception is caught
						// below, so tmpFriends may then hold only part of the list, or nothing.
						JSONArray list = obj.getJSONArray("friends");

						for (int i = 0; i < list.length(); i++) {
							FriendsList amis = DataParseUtils.parseFriendsList(list.getJSONObject(i));
							if (amis != null) {
								tmpFriends.add(amis);
							}
						}

						// Written only after the whole array has parsed, so a reply that fails to
						// parse never replaces the saved copy.
						writeJsonfile("user_friend_value",response.content);
					}
					break;
				case 503:
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				case 1000:
					showToast(response.content);
					break;
				case 401:
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								mActivity.deConnect();
							}
						});
					} else {
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            StringBuffer strBuf = new StringBuffer(getString(R.string.getUserFacebookLoginAction_url));
                            strBuf.append("facebookid=").append(PreferenceManager.getFBUserId(mActivity));
                            strBuf.append("&device=").append(getString(R.string.android));
                            strBuf.append("&identifier=").append(PreferenceManager.getDeviceToken(mActivity));
                            strBuf.append("&authorized=").append("1");
                            strBuf.append("&name=").append(PreferenceManager.getDeviceName(mActivity));

                            loginResponse = BaseWebService.getInstance().getWithoutSession(strBuf.toString());
                        } else {
                            StringBuffer strBuf = new StringBuffer(getString(R.string.login_url));
                            strBuf.append("email=").append(URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8"));
                            strBuf.append("&password=").append(PreferenceManager.getLoginPassword(mActivity));
                            strBuf.append("&device=").append(getString(R.string.android));
                            strBuf.append("&identifier=").append(PreferenceManager.getDeviceToken(mActivity));
                            strBuf.append("&authorized=").append("1");
                            strBuf.append("&name=").append(PreferenceManager.getDeviceName(mActivity));

                            loginResponse = BaseWebService.getInstance().getWithoutSession(strBuf.toString());
                        }

						// Same re-login flow as in SearchData, except that login codes not listed
						// here show the reply content as a toast.
						if (loginResponse.code == 503) {
							mActivity.finish();
							intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else if (loginResponse.code == 200) {
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
								// This recursive call reassigns response, so runPostExecute sees
								// the result of the repeated request and not the 401.
								getWebserviceDetails();
							}
						} else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									mActivity.deConnect();
								}
							});
						} else {
							showToast(loginResponse.content);
						}
					}
					break;
                default:
                    break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}

		public void runPostExecute() {
			if (response.code == 200) {
				// The lists are replaced only when the count differs from listFriend. For example,
				// a saved copy with 5 friends and a server reply with 6 triggers a refresh, while
				// a reply of 5 different friends leaves the shown rows as they are. A refresh also
				// drops any selections made on the previous rows.
				if (tmpFriends != null && tmpFriends.size() != listFriend.size()) {
					listFriend.clear();
					listFriend.addAll(tmpFriends);

					tempSearchUserList.clear();
					tempSearchUserList.addAll(tmpFriends);
					mAdapter.updateList(tempSearchUserList);
					lstAmis.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Reads the friend list saved by GetAmisDoInBackround, shows it at once if it is not empty,
	 * and then starts the network refresh or reports that there is no network.
	 */
	private class GetAmisLocal extends AsyncTask<Void, Void, Void> {
		private ArrayList<FriendsList> tmpFriends;

		@Override
		protected void onPreExecute() {
			tmpFriends = new ArrayList<FriendsList>();
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded()) {
				// If the saved copy had friends, the dialog is closed here and the network task is
				// told not to close it. Otherwise the dialog stays open until the network task
				// finishes.
				boolean showLoading = true;
				if (tmpFriends != null && tmpFriends.size() > 0) {
					listFriend.clear();
					listFriend.addAll(tmpFriends);

					tempSearchUserList.clear();
					tempSearchUserList.addAll(tmpFriends);
					mAdapter.updateList(tempSearchUserList);

					showProgressDialog(false);
					lstAmis.setVisibility(View.VISIBLE);
					showLoading = false;
				}

				if (ConnectivityUtils.isConnected(mActivity)) {
					new GetAmisDoInBackround(showLoading).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					// Offline with no saved copy leaves an empty list. Offline with a saved copy
					// keeps showing the saved friends.
					showToastNoNetwork();
					showProgressDialog(false);
				}
			}
		}

		public void getWebserviceDetails() {
			try {
				// An empty or missing copy leaves tmpFriends empty. A copy without a "friends"
				// array throws, and the exception is only logged.
				String jsonString = loadJsonFile("user_friend_value");
				if (!TextUtils.isEmpty(jsonString)) {

					JSONObject obj = new JSONObject(jsonString);
					JSONArray list = obj.getJSONArray("friends");

					for (int i = 0; i < list.length(); i++) {
						FriendsList amis = DataParseUtils.parseFriendsList(list.getJSONObject(i));
						if (amis != null) {
							tmpFriends.add(amis);
						}
					}
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}


	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			onBackPress();
			break;
		case R.id.btn_suivant:
			// Taps are ignored while no row is selected, and the grey colour set in onCreateView
			// reflects that.
			if(!isSelected){
				return;
			}
			try {
				JSONArray jsUsersTag = new JSONArray();
				JSONObject jsTmp;

				for (FriendsList tmp : tempSearchUserList) {
					if (tmp.isSelected()) {
						jsTmp = new JSONObject();
						// Each selected friend becomes an object with id, text and usertag, for
						// example {"id":7,"text":"…","usertag":"…"}. A non-numeric id throws
						// NumberFormatException, which the catch below logs, and no chat is
						// opened.
						jsTmp.put("id", Integer.parseInt(tmp.getId()));
						jsTmp.put("text", tmp.getFullname());
						jsTmp.put("usertag", tmp.getUserTag());
						jsUsersTag.put(jsTmp);
					}
				}

				FragmentTransaction fTransaction = mActivity.getSupportFragmentManager().beginTransaction();
				fTransaction.addToBackStack(null);
				// Replaces the content frame with ChatFragment and adds the change to the back
				// stack, so back returns to this picker.
				fTransaction.replace(R.id.content_frame, ChatFragment.getInstance(jsUsersTag.toString(), null), "ChatFragment").commit();

			} catch (Exception e) {
				Logger.d(getClass().getName(), "", e);
			}
			break;
		}

	}

	/**
	 * Binds FriendsList rows to the chat item layout. values is the list passed in by the
	 * fragment, and selection flags live on the row objects, so they survive rebinding and are
	 * read later by the next button.
	 */
	class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {
		private ArrayList<FriendsList> values;

		public class ViewHolder extends RecyclerView.ViewHolder {
			public View view;
			public ImageView ivIcon,ivCheckBox;
			public TextView tvTitle;
			public View line;

			public ViewHolder(View view) {
				super(view);
				this.view=view;
				ivIcon = (ImageView) view.findViewById(R.id.icon);
				tvTitle = (TextView) view.findViewById(R.id.title);
				ivCheckBox = (ImageView) view.findViewById(R.id.dis_checkbox);
				line = view.findViewById(R.id.line);

			}
		}

		public UserAdapter(ArrayList<FriendsList> myDataset) {
			values = myDataset;
		}

		// Create new views (invoked by the layout manager)
		@Override
		public UserAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
														 int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.discussion_chat_item, parent, false);

			ViewHolder vh = new ViewHolder(v);
			return vh;
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(final ViewHolder holder, final int position) {
			final FriendsList cr = values.get(position);

			imageLoader.displayImage(BaseWebService.getBaseImageUrl() + cr.getProfilepicture(), holder.ivIcon, options);
			holder.tvTitle.setText(cr.getFullname());
			// The checkbox image is set on every bind, because recycled holders would otherwise
			// keep the image of a previous row.
			holder.ivCheckBox.setImageResource(cr.isSelected() ? R.drawable.discussion_bg_checkbox_selected : R.drawable.check);

			holder.view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deselecting has to scan every value to find out whether any other row is
					// still selected. Selecting can set the flag and the colour directly.
					if (cr.isSelected()) {
						cr.setSelected(false);
						holder.ivCheckBox.setImageResource(R.drawable.check);
						isSelected = false;
						for (FriendsList tmp : values) {
							if (tmp.isSelected()) {
								isSelected = true;
								break;
							}
						}

						btnSuivant.setBackgroundColor(ContextCompat.getColor(mActivity,isSelected ? R.color.discussion_actionbar : R.color.gray_bg_color));
					} else {
						cr.setSelected(true);
						holder.ivCheckBox.setImageResource(R.drawable.discussion_bg_checkbox_selected);
						btnSuivant.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.discussion_actionbar));
						isSelected = true;
					}
				}
			});

			// The divider is hidden only on the last row. With three rows, positions 0 and 1 show
			// it and position 2 does not.
			if (position < (values.size() - 1)) {
				holder.line.setVisibility(View.VISIBLE);
			} else {
				holder.line.setVisibility(View.GONE);
			}

		}

		public void updateList(ArrayList<FriendsList> values) {
			this.values = values;
			// Redraws every row. The fragment usually passes back the same list object it already
			// holds, so this call is what makes the new contents visible.
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			// A null list counts as zero rows instead of throwing.
			if(values==null) {
				return 0;
			}
			return values.size();
		}
	}
}
