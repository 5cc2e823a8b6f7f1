/*
 * Lets the user pick device contacts that have an email address and hands their addresses to the
 * email invite screen. Contacts are read from the Android contacts provider by
 * GetContactsInBackround into emaiList, then bound both to a token autocomplete field and to a
 * list adapter. Selections come from tapping rows, typing tokens or select-all, and are recorded
 * in each Person's selected flag and in selectedEmails. The next button, enabled through its
 * selected state, moves currentStep from selection to confirmation. There the chosen addresses are
 * joined with ';' and passed to AmisInviteByEmailFragment.
 */
package fr.elnobex.naturapass.fragments.amis;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Person;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.jaldalia.widget.ContactsCompletionView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AmisInvitePrepareEmailFragment extends AmisBaseFragment implements
		TokenCompleteTextView.TokenListener {

	/**
	 * Tag used for every log call in this fragment and its inner classes.
	 */
	private final String TAG = AmisInvitePrepareEmailFragment.class.getName();
	private ContactsCompletionView completionView;
	private ArrayAdapter<Person> adapter;
	private ListView contactsListView;
	private ContactsListAdapter contactsAdapter;

	private TextView intro_tv, continue_tv, title_tv, select_all_tv,
			selected_contacts_tv;
	private RelativeLayout search_layout, btn_suivant, select_all_layout;
	private ImageView checkbox_all;

	/**
	 * Step values held in currentStep; adapters and click handlers read it to decide how rows
	 * behave.
	 */
	private final int SELECT_CONTACT = 0;
	private final int PREVIEW_SELECTED_CONTACT = 1;
	private final int CONFIRM_SELECTED_CONTACT = 2;

	private View rootView;
	private String start;
	/**
	 * Every contact email loaded from the provider, one Person per email row; the list adapter
	 * shows it during selection, and select-all reads and clears it.
	 */
	private ArrayList<Person> emaiList = new ArrayList<Person>();
	/**
	 * Persons chosen by row taps or select-all; tokens are merged in on the next step, and the
	 * confirmation list adapter edits this same list object.
	 */
	private ArrayList<Person> selectedEmails = new ArrayList<Person>();
	/**
	 * The fragment itself, kept so the contact-loading task can register it as the token listener.
	 */
	private TokenCompleteTextView.TokenListener listener;
	/**
	 * Starts at 1 (PREVIEW_SELECTED_CONTACT) and becomes SELECT_CONTACT only once contacts are
	 * loaded and showSelectionMode runs.
	 */
	private int currentStep = 1;

	/**
	 * The "start" argument is checked in onCreateView: the value "AmisAcceptInvitationFragment"
	 * makes this screen open the accept-invitation screen straight away.
	 */
	public static AmisInvitePrepareEmailFragment getInstance(String start) {
		Bundle args = new Bundle();
		args.putString("start", start);
		AmisInvitePrepareEmailFragment invitePrepareFragment = new AmisInvitePrepareEmailFragment();
		invitePrepareFragment.setArguments(args);

		return invitePrepareFragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over the arguments, so a start value that was cleared to "" after
		// redirecting stays cleared across recreation.
		if (savedInstanceState != null) {
			start = savedInstanceState.getString("start");
		} else {
			start = getArguments() != null ? getArguments().getString("start")
					: "";
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putString("start", start);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater paramLayoutInflater,
			ViewGroup paramViewGroup, Bundle paramBundle) {
		rootView = paramLayoutInflater.inflate(
				R.layout.prepare_invite_email_layout, null);

		setupMenuBar(rootView, 1);

		completionView = (ContactsCompletionView) rootView
				.findViewById(R.id.receiver_ediitext);
		contactsListView = (ListView) rootView
				.findViewById(R.id.contacts_listview);
		intro_tv = (TextView) rootView.findViewById(R.id.intro_tv);
		title_tv = (TextView) rootView.findViewById(R.id.title_tv);
		continue_tv = (TextView) rootView.findViewById(R.id.continue_tv);
		select_all_tv = (TextView) rootView.findViewById(R.id.select_all_tv);
		selected_contacts_tv = (TextView) rootView
				.findViewById(R.id.selected_contacts_tv);

		select_all_layout = (RelativeLayout) rootView
				.findViewById(R.id.select_all_layout);
		search_layout = (RelativeLayout) rootView
				.findViewById(R.id.search_layout);

		checkbox_all = (ImageView) rootView.findViewById(R.id.checkbox_all);
		btn_suivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

		listener = this;

		// Redirect case: the accept screen replaces this one and start is reset so the redirect
		// happens only once.
		if (!TextUtils.isEmpty(start)
				&& start.equals("AmisAcceptInvitationFragment")) {
			FragmentTransaction mTransaction = mActivity
					.getSupportFragmentManager().beginTransaction();
			mTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
			Fragment mAccept = new AmisAcceptInvitationFragment();
			mTransaction.replace(R.id.content_frame, mAccept,
					"AmisAcceptInvitationFragment");
			mTransaction.addToBackStack(null);
			mTransaction.commit();
			start = "";
		} else {
			// On a normal open the refresh flag is cleared so onResume does not reset the
			// selection straight after creation.
			PreferenceUtils.saveBoolean("refresh_inviter_amis", false,
					mActivity);
		}

		btn_suivant.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View paramView) {
				// The button's selected state works as its enabled flag; it is true only while at
				// least one contact or token is chosen.
				if (btn_suivant.isSelected()) {
					showNextStep();
				}
			}
		});

		checkbox_all.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View paramView) {
				checkAllListView();
			}
		});

		// The selection widgets stay hidden until contacts are loaded; runPostExecute calls
		// showSelectionMode to reveal them.
		select_all_layout.setVisibility(View.GONE);
		contactsListView.setVisibility(View.GONE);

		setupViews(rootView, true);
		title_tv.setTypeface(helevita_bold);

		showRequestCount();

		PreferenceUtils.getBoolean("update_amis_value", false, mActivity);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		mActivity.getSupportActionBar().show();
		((NaturapassApplication) mActivity.getApplicationContext())
				.setCurrentScreen(NPConstants.FROM_AMIS);
		setToolbarColorTitle(R.color.amis_actionbar, R.string.dashboard_amis);
		// When the "refresh_inviter_amis" preference is true, the screen goes back to the
		// selection step with no tokens and the full contact list, and the flag is consumed.
		if (PreferenceUtils.getBoolean("refresh_inviter_amis", false, mActivity)) {
			PreferenceUtils
					.saveBoolean("refresh_inviter_amis", false, mActivity);
			showSelectionMode();
			completionView.clear();
			contactsAdapter = new ContactsListAdapter(emaiList);
			contactsListView.setAdapter(contactsAdapter);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads every email data row from the contacts provider into new Person objects; a contact
	 * with two addresses gives two Persons. The provider query raises SecurityException without
	 * contacts permission, and the caller in getWebserviceDetails catches it.
	 */
	public ArrayList<Person> getNameEmailDetails() throws SecurityException {
		ArrayList<Person> personList = new ArrayList<Person>();
		ContentResolver cr = getActivity().getContentResolver();

		String[] ceProjection = new String[] {
				ContactsContract.CommonDataKinds.Email._ID,
				ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI,
				ContactsContract.CommonDataKinds.Email.DATA,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID };
		// Excludes rows whose email value is an empty string.
		String ceWhere = ContactsContract.CommonDataKinds.Email.DATA
				+ " <> ''";
		String ceSortOrder = "CASE WHEN "
				+ ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
				+ " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
				+ ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + ", "
				+ ContactsContract.CommonDataKinds.Email.DATA
				+ " COLLATE NOCASE";

		Cursor cursor = cr.query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				ceProjection, ceWhere, null, ceSortOrder);
		// The indexes 1, 2 and 3 below follow the projection order: display name, thumbnail URI,
		// email.
		if (cursor.moveToFirst()) {
			do {
				String name = cursor.getString(1);
				String emailAddress = cursor.getString(3);
				Uri photo = null;
				String uri = cursor.getString(2);
				// A row without a thumbnail keeps a null photo; the list adapter then shows the
				// default avatar.
				if (!TextUtils.isEmpty(uri))
					try {
						photo = Uri.parse(uri);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				Logger.i(TAG, "photo =" + photo);

				// Addresses shorter than five characters are skipped, so "a@b" (3 characters)
				// never reaches the list.
				if (emailAddress != null && emailAddress.length() >= 5) {
					Person mPerson = new Person(name, emailAddress, photo);
					personList.add(mPerson);

				}
			}

			while (cursor.moveToNext());
		}
		cursor.close();

		return personList;
	}

	@Override
	public void onTokenAdded(Object token) {
		// Marking the person selected makes keepObject hide it from suggestions; in the
		// confirmation step it is also added to the shown list at once.
		Person mPerson = (Person) token;
		if (mPerson != null && !mPerson.isSelected()) {
			mPerson.setSelected(true);
			if (currentStep == CONFIRM_SELECTED_CONTACT) {
				selectedEmails.add(mPerson);
				contactsAdapter.notifyDataSetChanged();
			}
		}
		updateTokenConfirmation();
	}

	@Override
	public void onTokenRemoved(Object token) {
		// Clearing the flag lets the person appear in suggestions again; selectedEmails is left
		// unchanged here.
		Person mPerson = (Person) token;
		if (mPerson != null && mPerson.isSelected()) {
			mPerson.setSelected(false);
		}
		updateTokenConfirmation();
	}

	/**
	 * Switches to the selection step and enables the button when selectedEmails and tokens
	 * together are non-zero.
	 */
	private void showSelectionMode() {
		continue_tv.setText(R.string.validate_contact_list);
		search_layout.setVisibility(View.VISIBLE);
		contactsListView.setVisibility(View.VISIBLE);
		select_all_layout.setVisibility(View.VISIBLE);

		currentStep = SELECT_CONTACT;

		int numberOfSelectedContact = selectedEmails.size();
		List<?> objects = completionView.getObjects();
		if (objects != null && objects.size() > 0) {
			numberOfSelectedContact += objects.size();
		}
		btn_suivant.setVisibility(View.VISIBLE);
		if (numberOfSelectedContact == 0) {
			btn_suivant.setSelected(false);
		} else {
			btn_suivant.setSelected(true);
		}
	}

	/**
	 * Intermediate state: showNextStep sets it before moving on to CONFIRM_SELECTED_CONTACT.
	 */
	private void hideSelectionMode() {
		continue_tv.setText(R.string.suivant);
		btn_suivant.setSelected(true);
		btn_suivant.setVisibility(View.VISIBLE);
		select_all_layout.setVisibility(View.GONE);
		contactsListView.setVisibility(View.GONE);
		search_layout.setVisibility(View.GONE);

		currentStep = PREVIEW_SELECTED_CONTACT;
	}

	/**
	 * When tokens exist their count replaces the list count rather than adding to it; only zero
	 * versus non-zero matters, e.g. two tapped rows and no tokens gives 2 and enables the button.
	 */
	private void updateTokenConfirmation() {
		int numberOfSelectedContact = selectedEmails.size();
		List<?> objects = completionView.getObjects();
		if (objects != null && objects.size() > 0) {
			numberOfSelectedContact = objects.size();
		}
		if (numberOfSelectedContact == 0) {
			btn_suivant.setSelected(false);
		} else {
			btn_suivant.setSelected(true);
		}
	}

	@Override
	public void onBackPress() {
		// In the confirmation step, back returns to the full selectable list instead of leaving
		// the screen.
		if (currentStep != CONFIRM_SELECTED_CONTACT) {
			super.onBackPress();
		} else {
			showSelectionMode();
			contactsAdapter = new ContactsListAdapter(emaiList);
			contactsListView.setAdapter(contactsAdapter);
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void showNextStep() {
		try {
			Logger.d(TAG, "showNextStep: " + currentStep);
			// The selection step merges tokens into selectedEmails and shows only them; rows are
			// drawn after this method returns, once currentStep is CONFIRM, so they get remove
			// icons.
			if (currentStep == SELECT_CONTACT) {
				// go to preview selected contact
				hideSelectionMode();

				if (completionView != null) {
					List<?> objects = completionView.getObjects();
					if (objects != null && objects.size() > 0) {
						// Tokens not already listed are appended after the rows already checked
						// in the list, so each person is listed and joined only once.
						for (Object object : objects) {
							Person person = (Person) object;
							if (!selectedEmails.contains(person)) {
								selectedEmails.add(person);
							}
						}
					}
				}

				contactsAdapter = new ContactsListAdapter(selectedEmails);
				contactsListView.setAdapter(contactsAdapter);
				contactsListView.setVisibility(View.VISIBLE);
				continue_tv.setText(R.string.suivant);
				intro_tv.setText(R.string.invite_vos_amiz_intro2);
				select_all_tv.setText(R.string.remove_all_contact);
				// The checkbox now means "remove all": in the confirmation step checkAllListView
				// restarts the screen.
				checkbox_all.setSelected(false);
				selected_contacts_tv.setVisibility(View.GONE);

				Logger.d(TAG, "objects number=" + selectedEmails.size());
				if (completionView != null) {
					// cancelPendingInputEvents exists only from API 19, which is why the method
					// carries the KitKat target annotation.
					if (Build.VERSION.SDK_INT >= 19) {
						completionView.cancelPendingInputEvents();
					}
				} else {
					completionView = (ContactsCompletionView) rootView
							.findViewById(R.id.receiver_ediitext);
				}

				currentStep = CONFIRM_SELECTED_CONTACT;

			} else if (currentStep == PREVIEW_SELECTED_CONTACT) {
				// go to preview selected contact

				if (completionView != null) {
					// Reached while currentStep is still PREVIEW, e.g. before contacts load or
					// after select-all was turned off; every token is appended to selectedEmails.
					List<?> objects = completionView.getObjects();
					if (objects != null && objects.size() > 0) {
						for (Object object : objects) {
							Person person = (Person) object;
							selectedEmails.add(person);
						}
					}
				}

				contactsAdapter = new ContactsListAdapter(selectedEmails);
				contactsListView.setAdapter(contactsAdapter);
				contactsListView.setVisibility(View.VISIBLE);
				continue_tv.setText(R.string.suivant);
				intro_tv.setText(R.string.invite_vos_amiz_intro2);
				select_all_tv.setText(R.string.remove_all_contact);
				select_all_layout.setVisibility(View.GONE);
				selected_contacts_tv.setVisibility(View.GONE);

				Logger.d(TAG, "objects number=" + selectedEmails.size());
				if (completionView != null) {
					if (Build.VERSION.SDK_INT >= 19) {
						completionView.cancelPendingInputEvents();
					}
				} else {
					completionView = (ContactsCompletionView) rootView
							.findViewById(R.id.receiver_ediitext);
				}

				currentStep = CONFIRM_SELECTED_CONTACT;

			} else if (currentStep == CONFIRM_SELECTED_CONTACT
					&& selectedEmails.size() > 0) {
				Bundle args = new Bundle();

				// pass the selected emails, separated by ';', to the invite screen

				StringBuilder selectedEmailsBuilder = new StringBuilder();
				// dem counts appended addresses so no separator follows the last one: a, b and c
				// give "a;b;c".
				int emailsNumber = selectedEmails.size();
				int dem = 0;
				for (Person person : selectedEmails) {
					selectedEmailsBuilder.append(person.getEmail());
					dem++;
					if (dem < emailsNumber) {
						selectedEmailsBuilder.append(";");
					}
				}
				String emails = selectedEmailsBuilder.toString();
				Logger.d(TAG, "selected email: " + emails);
				args.putString("emails", emails);

				FragmentManager fragmentManager = getActivity()
						.getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();

				AmisInviteByEmailFragment mbyLinksFragment = new AmisInviteByEmailFragment();

				mbyLinksFragment.setArguments(args);
				fragmentTransaction.replace(R.id.content_frame,
						mbyLinksFragment, "AmisInviteByEmailFragment");

				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		} catch (Exception e) {
			// Any failure is only logged, so the step and views may be left partly updated.
			Logger.e(TAG, "", e);
		}
	}

	/**
	 * In the selection step the checkbox toggles select-all against its current state; in the
	 * confirmation step it restarts the screen; in PREVIEW it does nothing.
	 */
	private void checkAllListView() {
		// select all list view
		if (currentStep == SELECT_CONTACT) {
			if (checkbox_all.isSelected()) {
				new SelectAllContactsInBackround(false)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new Void[0]);
			} else {
				new SelectAllContactsInBackround(true)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new Void[0]);
			}

		} else if (currentStep == CONFIRM_SELECTED_CONTACT) {
			recallFragment();
		}

	}

	/**
	 * Removes any fragment tagged as this screen, pops the top back-stack entry, then shows a
	 * fresh instance with no arguments, so start is "" and no redirect occurs.
	 */
	private void recallFragment() {
		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();
		if (fragmentManager
				.findFragmentByTag("AmisInvitePrepareEmailFragment") != null) {
			fragmentManager
					.beginTransaction()
					.remove(fragmentManager
							.findFragmentByTag("AmisInvitePrepareEmailFragment"))
					.commit();
		}
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		if (fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStack();
		}

		AmisInvitePrepareEmailFragment defaultFragment = new AmisInvitePrepareEmailFragment();

		fragmentTransaction.replace(R.id.content_frame, defaultFragment,
				"AmisInvitePrepareEmailFragment");
		fragmentTransaction.addToBackStack(null);

		fragmentTransaction.commit();
	}

	@Override
	public void getContact() {
		super.getContact();
		// Contacts are loaded only when ConnectivityUtils reports a connection; otherwise a
		// no-network toast is shown.
		if (ConnectivityUtils.isConnected(mActivity)) {
			new GetContactsInBackround(true)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[0]);
		} else {
			showToastNoNetwork();
		}

	}

	/**
	 * Reads contacts off the UI thread, then binds them to the views on the UI thread.
	 */
	private class GetContactsInBackround extends
			AsyncTask<Void, Void, Void> {

		private boolean isShowLoading;

		public GetContactsInBackround(boolean isShowLoading) {
			this.isShowLoading = isShowLoading;
		}

		@Override
		protected void onPreExecute() {
			if (isShowLoading) {
				showProgressDialog(true);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Update ui
			if (!isAdded()) {
				return;
			}

			showProgressDialog(false);

			runPostExecute();
		}

		/**
		 * Reads device contacts, not a web service; on an exception emaiList keeps its previous
		 * value.
		 */
		public void getWebserviceDetails() {
			if (!isAdded()) {
				return;
			}
			try {
				emaiList = getNameEmailDetails();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * Binds the loaded phone contacts to the completion view and the list
		 */
		public void runPostExecute() {

			if (emaiList == null) {
				return;
			}
			// Suggestion adapter over the same Person objects as the list, so the selected flag
			// set by either side is seen by both.
			adapter = new FilteredArrayAdapter<Person>(getActivity(),
					R.layout.person_layout, emaiList) {

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {

					if (convertView == null) {
						LayoutInflater l = (LayoutInflater) mActivity
								.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
						convertView = l.inflate(R.layout.person_layout, parent,
								false);
					}

					Person p = getItem(position);
					((TextView) convertView.findViewById(R.id.name))
							.setText(p.getName());
					((TextView) convertView.findViewById(R.id.email))
							.setText(p.getEmail());

					return convertView;
				}

				@Override
				protected boolean keepObject(Person person, String mask) {
					mask = mask.toLowerCase(Locale.US);
					return !person.isSelected()
							&& (person.getName().toLowerCase(Locale.US)
									.contains(mask) || person.getEmail()
									.toLowerCase(Locale.US).contains(mask));
				}
			};

			// Tokens from an earlier load are dropped before the new adapter and listener are
			// attached.
			completionView.clear();
			completionView.setAdapter(adapter);
			completionView.setTokenListener(listener);

			contactsAdapter = new ContactsListAdapter(emaiList);
			contactsListView.setAdapter(contactsAdapter);

			showSelectionMode();
		}
	}

	/**
	 * Row adapter that works on the list object it is given (emaiList or selectedEmails), so
	 * removals here change that shared list directly.
	 */
	public class ContactsListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<Person> data;

		public ContactsListAdapter(ArrayList<Person> data) {
			super();
			this.inflater = (LayoutInflater) getActivity().getSystemService(
					Activity.LAYOUT_INFLATER_SERVICE);
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.contacts_list_item,
						null);
				viewHolder = new ViewHolder();
				viewHolder.name_tv = (TextView) convertView
						.findViewById(R.id.name);
				viewHolder.email_tv = (TextView) convertView
						.findViewById(R.id.email);
				viewHolder.photo = (ImageView) convertView
						.findViewById(R.id.photo);
				viewHolder.checkBox = (ImageView) convertView
						.findViewById(R.id.checkbox);

				convertView.setTag(viewHolder); // keep the view holder on the row

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final Person contact = data.get(position);
			viewHolder.name_tv.setTypeface(helevita_regular);
			viewHolder.email_tv.setTypeface(helevita_regular);

			String name = contact.getName();
			String email = contact.getEmail();
			if (!TextUtils.isEmpty(name)) {
				viewHolder.name_tv.setText(name);
			}

			if (!TextUtils.isEmpty(email)) {
				viewHolder.email_tv.setText(email);
			}

			if (contact.getPhoto() != null)
				viewHolder.photo.setImageURI(contact.getPhoto());
			else
				viewHolder.photo.setImageResource(R.drawable.avatar_circle);

			// In selection mode the checkbox mirrors the Person flag, and selected rows refresh
			// the summary text without toggling again.
			if (currentStep == SELECT_CONTACT) {
				viewHolder.checkBox.setSelected(contact.isSelected());

				if (contact.isSelected()) {
					selectContact(contact, false, true);
				}
			} else if (currentStep == CONFIRM_SELECTED_CONTACT) {
				// In confirmation mode the checkbox turns into a remove button for that row.
				viewHolder.checkBox.setImageResource(R.drawable.ic_remove_contact);

				viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row and its token are removed first; selectContact then sees the
						// person as still selected, removes it from selectedEmails and clears its
						// flag so it shows in suggestions again.
						removeContact(position);
						selectContact(contact, true, false);
					}
				});
			}

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a row toggles it only during selection.
					if (currentStep == SELECT_CONTACT) {
						selectContact(contact, true, true);
					}
				}
			});

			return convertView;
		}

		/**
		 * With updateListView the selection of the contact is flipped; in all cases the summary
		 * and button are recomputed from selectedEmails plus tokens, and showListView false hides
		 * the summary.
		 */
		private void selectContact(Person contact, boolean updateListView,
				boolean showListView) {
			if (contact == null)
				return;
			if (updateListView) {
				if (contact.isSelected()) {
					selectedEmails.remove(contact);
					contact.setSelected(false);
				} else {
					contact.setSelected(true);
					selectedEmails.add(contact);
				}
				contactsAdapter.notifyDataSetChanged();
			}

			int numberOfSelectedContact = selectedEmails.size();
			List<?> objects = completionView.getObjects();
			if (objects != null && objects.size() > 0) {
				numberOfSelectedContact += objects.size();
			}

			// Example: two list selections and one token give a count of 3 and the text
			// "first@mail... + 2 contacts", taken from the first list selection, or from the first
			// token when the list is empty.
			if (numberOfSelectedContact >= 2) {
				// show number of selected contact
				if (selectedEmails.size() > 0) {
					selected_contacts_tv
							.setText(""
									+ selectedEmails.get(0).getEmail()
									+ "... + "
									+ (numberOfSelectedContact - 1)
									+ " contacts");
				} else if (objects.size() > 0) {
					selected_contacts_tv
							.setText(""
									+ ((Person) objects.get(0)).getEmail()
									+ "... + "
									+ (numberOfSelectedContact - 1)
									+ " contacts");
				}
				selected_contacts_tv.setVisibility(showListView ? View.VISIBLE
						: View.GONE);
			} else if (numberOfSelectedContact >= 1) {
				// show selected email
				if (selectedEmails.size() > 0) {
					selected_contacts_tv.setText(selectedEmails.get(0)
							.getEmail());
				} else if (objects.size() > 0) {
					selected_contacts_tv
							.setText(((Person) objects.get(0)).getEmail());
				}
				selected_contacts_tv.setVisibility(showListView ? View.VISIBLE
						: View.GONE);
			} else {
				// hide show selected contact
				selected_contacts_tv.setVisibility(View.GONE);
			}

			if (numberOfSelectedContact == 0) {
				btn_suivant.setSelected(false);
			} else {
				btn_suivant.setSelected(true);
			}
		}

		/**
		 * If the token cannot be removed the error is only logged and the row is still removed; an
		 * empty list disables the button.
		 */
		private void removeContact(int position) {
			try {
				Person contact = data.get(position);
				completionView.removeObject(contact);
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
			data.remove(position);
			contactsAdapter.notifyDataSetChanged();
			if (data.size() == 0) {
				btn_suivant.setSelected(false);
			}
		}

		class ViewHolder {
			TextView name_tv, email_tv;
			ImageView photo, checkBox;
		}

	}

	/**
	 * All the work runs in onPreExecute and onPostExecute on the UI thread; doInBackground does
	 * nothing and only lets the progress dialog show between them.
	 */
	private class SelectAllContactsInBackround extends
			AsyncTask<Void, Void, Void> {
		boolean mIsSelectAll = true;

		public SelectAllContactsInBackround(boolean isSelectAll) {
			this.mIsSelectAll = isSelectAll;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
			checkbox_all.setSelected(mIsSelectAll);
			try {
				// Select-all skips persons already selected, so selectedEmails gets no duplicates
				// from this loop.
				if (mIsSelectAll) {
					// This runs on the UI thread, so views drawing and the user tapping see
					// these flags and lists in a consistent state.
					for (Person person : emaiList) {
						if (!person.isSelected()) {
							person.setSelected(true);
							selectedEmails.add(person);
						}
					}
				} else {
					// remove all tokens in completionView
					List<?> objects = completionView.getObjects();
					if (objects != null && objects.size() > 0) {
						// Tokens are removed from the end, so earlier indexes stay valid if the
						// list shrinks during removal.
						for (int i = objects.size() - 1; i >= 0; i--) {
							completionView.removeObject(objects.get(i));
						}
					}
					// deselect all contacts
					emaiList.clear();
					// emaiList is emptied too; the contacts are reloaded afterwards in
					// onPostExecute, which replaces them with fresh unselected Person objects.
					selectedEmails.clear();
				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.KITKAT)
		protected void onPostExecute(Void result) {
			// Update ui
			if (!isAdded()) {
				return;
			}

			showProgressDialog(false);

			try {
				if (mIsSelectAll) {
					contactsAdapter.notifyDataSetChanged();
					btn_suivant.setVisibility(View.VISIBLE);
					// show number of selected contact
					int numberOfSelectedContact = selectedEmails.size();
					// Same summary format as selectContact, but counting only selectedEmails,
					// since select-all adds no tokens.
					if (numberOfSelectedContact >= 2) {
						selected_contacts_tv
								.setText(""
										+ selectedEmails.get(0).getEmail()
										+ "... + "
										+ (numberOfSelectedContact - 1)
										+ " contacts");
						selected_contacts_tv.setVisibility(View.VISIBLE);
					} else if (numberOfSelectedContact >= 1) {
						// show selected email
						selected_contacts_tv.setText(selectedEmails.get(0)
								.getEmail());
						selected_contacts_tv.setVisibility(View.VISIBLE);
					} else {
						// hide show selected contact
						selected_contacts_tv.setVisibility(View.GONE);
					}

					if (numberOfSelectedContact == 0) {
						btn_suivant.setSelected(false);
					} else {
						btn_suivant.setSelected(true);
					}
				} else {
					// Deselect path: the views are hidden and the step is set to PREVIEW while
					// contacts reload; runPostExecute then calls showSelectionMode to restore the
					// selection step.
					selected_contacts_tv.setVisibility(View.GONE);
					continue_tv.setText(R.string.validate_contact_list);
					intro_tv.setText(R.string.invite_vos_amiz_intro);
					select_all_tv.setText(R.string.select_all_contact);
					select_all_layout.setVisibility(View.GONE);
					contactsListView.setVisibility(View.GONE);
					btn_suivant.setVisibility(View.GONE);

					currentStep = PREVIEW_SELECTED_CONTACT;
					new GetContactsInBackround(true).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}

				// Repeats the state set in onPreExecute.
				checkbox_all.setSelected(mIsSelectAll);
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}

		}

	}

	@Override
	protected void callAmisFragment() {
		super.callAmisFragment();

		AmisTagFragment mTag = new AmisTagFragment();
		FragmentTransaction mTransaction = mActivity
				.getSupportFragmentManager().beginTransaction();
		mTransaction.replace(R.id.content_frame, mTag, "AmisTagFragment");
		mTransaction.addToBackStack(null);
		mTransaction.commit();
	}

	@Override
	protected void callAmisAcceptFragment() {
		Fragment mAccept = new AmisAcceptInvitationFragment();
		FragmentTransaction mTransaction = mActivity
				.getSupportFragmentManager().beginTransaction();
		mTransaction.replace(R.id.content_frame, mAccept,
				"AmisAcceptInvitationFragment");
		mTransaction.addToBackStack(null);
		mTransaction.commit();
	}

	@Override
	protected void callSearchAmisFragment() {
		super.callSearchAmisFragment();
		Fragment mSearch = new AmisSearchFragment();
		FragmentTransaction mTransaction = mActivity
				.getSupportFragmentManager().beginTransaction();
		mTransaction.replace(R.id.content_frame, mSearch, "AmisSearchFragment");
		mTransaction.addToBackStack(null);
		mTransaction.commit();
	}

}
