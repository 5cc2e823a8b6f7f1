/*
 * Builds an observation-card form with one row per field detail, checks the required fields, and
 * then saves or submits the values. onCreate restores the arguments or saved state. onCreateView
 * loads the field details through getItems and prefills them from a favorite list or from the
 * edited observation's attachments, then AddCardTask adds the rows one by one. Each row's
 * listeners write user input straight into the shared ObservationCardDetail objects in values, and
 * onClick reads them back. After validation, the result either updates a favorite, goes on to
 * sharing, or updates an existing publication in the background.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.CardContent;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.ObservationCard;
import fr.elnobex.naturapass.bean.ObservationCardDetail;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.ScrollTextEvent;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.CardCompletionView;
import fr.jaldalia.widget.ExpandableHeightListView;
import fr.jaldalia.widget.MultiSelectionSpinner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ChoixSpecCardsFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * Replaced by each type-32 row as it is built, so it holds only the options of the most
	 * recently added type-32 field.
	 */
	private List<Type32Value> listType32;
	private RelativeLayout btnSuivant;
	private RelativeLayout btnBack;
	private RelativeLayout btnCancel;
	private LinearLayout lstSpecNIV5;
	private ArrayList<ObservationCardDetail> values;
	private ArrayList<ObservationCardDetail> valuesFavorite;
	private Observation observation;
	private Publications publication;
	private TextView txt_btn_suivant;
	private int from = NPConstants.FROM_MUR;
	private boolean isSearch = false;
	private Type40Adapter type40Adapter;
	/**
	 * Built from a string so the step is exactly one tenth; with doubles, 0.3 - 0.1 gives
	 * 0.19999999999999998, while this gives 0.2.
	 */
	private BigDecimal step = new BigDecimal("0.1");
	/**
	 * Maps attachment names to raw string values; it is matched case-insensitively against the
	 * field names in onCreateView.
	 */
	private Map<String, String> editAttachments;
	private PublicationFavorite publicationFavorite;

	/**
	 * The bundle keys written here must match the ones read in onCreate and written in
	 * onSaveInstanceState.
	 */
	public static ChoixSpecCardsFragment getInstance(Publications post,
			PublicationFavorite publicationFavorite,
			Observation observation, int from, boolean isSearch,
			ArrayList<ObservationCardDetail> Favorite) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("observation", observation);
		bundle.putParcelable("post", post);
		bundle.putInt("from", from);
		bundle.putBoolean("from_search", isSearch);
		bundle.putParcelableArrayList("favorite", Favorite);
		bundle.putParcelable("main_favorite", publicationFavorite);
		ChoixSpecCardsFragment fragment = new ChoixSpecCardsFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes precedence over the arguments, so the latest favorite list and
		// observation survive a re-creation.
		if (savedInstanceState != null) {
			publication = savedInstanceState.getParcelable("post");
			from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
			isSearch = savedInstanceState.getBoolean("from_search", false);
			observation = (Observation) savedInstanceState
					.getSerializable("observation");
			valuesFavorite = savedInstanceState.getParcelableArrayList("favorite");
			publicationFavorite = savedInstanceState.getParcelable("main_favorite");
		} else {
			publication = getArguments() != null ? getArguments().getParcelable(
					"post") : null;
			from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR)
					: NPConstants.FROM_MUR;
			isSearch = getArguments() != null ? getArguments().getBoolean(
					"from_search", false) : false;
			observation = (Observation) (getArguments() != null ? getArguments()
					.getSerializable("observation") : null);
			valuesFavorite = getArguments() != null ? getArguments().getParcelableArrayList("favorite") : null;
			publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments().getParcelable(
					"main_favorite") : null;
		}
		// Stores the chosen card id and search flag as a JSON string under "obser_selected_card".
		// If the JSON step throws, the exception is swallowed and editAttachments stays null, so
		// no attachment prefill happens.
		if (observation != null) {
			try {
				JSONObject obs_selected_card = new JSONObject();
				obs_selected_card.put("search", isSearch);
				obs_selected_card.put("cardid", observation.cardId);
				PreferenceUtils.saveString("obser_selected_card",
						obs_selected_card.toString(), mActivity);
				editAttachments = observation.attachments;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Uses the same keys as getInstance, so onCreate can read either source the same way.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("post", publication);
		outState.putInt("from", from);
		outState.putBoolean("from_search", isSearch);
		outState.putSerializable("observation", observation);
		outState.putParcelableArrayList("favorite", valuesFavorite);
		outState.putParcelable("main_favorite", publicationFavorite);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.choix_spec_niv5, container, false);
		btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
		btnCancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);
		btnSuivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);
		lstSpecNIV5 = (LinearLayout) view
				.findViewById(R.id.lst_choix_spec_niv5);
		txt_btn_suivant = (TextView) view.findViewById(R.id.txt_btn_suivant);
		btnBack.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnSuivant.setOnClickListener(this);
		setupViews(view, true);

		// getItems reads observation.cardId unless isSearch is true, so observation must be
		// non-null when this is not a search.
		values = getItems();
		// Prefill the values from the favorite, otherwise from the edited
		// observation's attachments
		if (valuesFavorite != null) {
			// Favorite values are matched by id, and only the value slot that fits the favorite's
			// type is copied. The inner break stops at the first detail with that id.
			for (ObservationCardDetail notEditedDetail : valuesFavorite) {

				for (ObservationCardDetail card : values) {

					if (notEditedDetail.id == card.id) {
						switch (notEditedDetail.type) {
						case 10:
							card.valueInt = notEditedDetail.valueInt;
							break;
						case 11:
							card.valueReal = notEditedDetail.valueReal;
							break;
						case 20:
						case 21:
						case 22:
							card.valueLong = notEditedDetail.valueLong;
							break;
						default:
							card.valueText = notEditedDetail.valueText;
							break;
						}
						break;
					}
				}
			}
		} else if (editAttachments != null) {
			try {
				// Each attachment fills the first field whose name matches it ignoring case. The
				// value is parsed according to that field's type.
				for (Map.Entry<String, String> entry : editAttachments.entrySet()) {
					String name = entry.getKey();
					String value = entry.getValue();
					for (ObservationCardDetail objDict : values) {
						if (objDict.name.equalsIgnoreCase(name)) {
							switch (objDict.type) {
							case 10:
								try {
									objDict.valueInt = Integer.parseInt(value);
								} catch (NumberFormatException e) {
									// invalid number: keep the current value
								}
								break;
							case 11:
								try {
									objDict.valueReal = Double
											.parseDouble(value);
								} catch (NumberFormatException e) {
									// invalid number: keep the current value
								}
								break;
							// Dates are stored as milliseconds parsed with "dd/MM/yyyy"; types 21
							// and 22 are parsed only when the text is non-empty.
							case 20:
								objDict.valueLong = DateUtils
										.dateTimeStringToLong("dd/MM/yyyy",
												value);
								break;
							case 21:
								if (!TextUtils.isEmpty(value)) {
									objDict.valueLong = DateUtils
											.getHourInMillis(value);
								}
								break;
							case 22:
								if (!TextUtils.isEmpty(value)) {
									objDict.valueLong = DateUtils
											.dateTimeStringToLong(
													"dd/MM/yyyy HH:mm", value);
								}
								break;
							case 30:
							case 31:
							case 32:
							case 40:
							case 50:
								// Multi-value text is rebuilt with each ";" part trimmed, e.g. "a
								// ; b" becomes "a;b". A value with no separator is kept exactly as
								// given, untrimmed.
								String[] str_Values = value.split(";");
								if (str_Values.length > 1) {
									objDict.valueText = "";
									for (int n = 0, len = str_Values.length; n < len; n++) {
										// valueText is cleared before the loop, so only the
										// rebuilt list is kept.
										objDict.valueText += str_Values[n]
												.trim();
										if (n < len - 1) {
											objDict.valueText += ";";
										}
									}
								} else {
									objDict.valueText = value;
								}
								break;

							default:
								objDict.valueText = value;
								break;
							}
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Started only after prefilling, so every row is built from already filled details.
		new AddCardTask()
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// When editing a publication or a favorite list, the next button reads as a confirm label
		// instead.
		if ((publication != null) || (valuesFavorite != null)) {
			txt_btn_suivant.setText(mActivity.getString(R.string.valider)
					.toUpperCase(Locale.getDefault()));
		}
		return view;
	}

	/**
	 * The background thread only publishes the indexes 0 to size-1, pausing 50 ms between them.
	 * Rows are inflated on the UI thread in onProgressUpdate, so they appear one at a time; four
	 * fields take about 200 ms.
	 */
	private class AddCardTask extends AsyncTask<Void, Integer, Void> {

		int size = 0;

		@Override
		protected Void doInBackground(Void... params) {
			size = values.size();
			for (int i = 0; i < size; i++) {
				publishProgress(i);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			int index = values[0];
			// The separator line is hidden only for the last index, so the last row has no line
			// below it.
			addViewToLayout(ChoixSpecCardsFragment.this.values.get(index),
					index < (size - 1));
		}
	}

	/**
	 * Inflates one row that holds a sub-layout for every field type and shows only the one
	 * matching detail.type. The listeners set up here keep detail updated, which onClick later
	 * validates and serialises.
	 */
	@SuppressWarnings("deprecation")
	public void addViewToLayout(final ObservationCardDetail detail,
			boolean isShowLine) {
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.card_item_layout, null);

		// Main layout
		RelativeLayout value10 = (RelativeLayout) view
				.findViewById(R.id.value10);
		RelativeLayout value0 = (RelativeLayout) view.findViewById(R.id.value0);
		RelativeLayout value20 = (RelativeLayout) view
				.findViewById(R.id.value20);
		RelativeLayout value11 = (RelativeLayout) view
				.findViewById(R.id.value11);
		RelativeLayout value1 = (RelativeLayout) view.findViewById(R.id.value1);
		RelativeLayout value21 = (RelativeLayout) view
				.findViewById(R.id.value21);
		RelativeLayout value22 = (RelativeLayout) view
				.findViewById(R.id.value22);
		RelativeLayout value30 = (RelativeLayout) view
				.findViewById(R.id.value30);
		RelativeLayout value31 = (RelativeLayout) view
				.findViewById(R.id.value31);
		RelativeLayout value32 = (RelativeLayout) view
				.findViewById(R.id.value32);
		RelativeLayout value40 = (RelativeLayout) view
				.findViewById(R.id.value40);
		RelativeLayout value50 = (RelativeLayout) view
				.findViewById(R.id.value50);

		TextView title = (TextView) view.findViewById(R.id.title);
		EditText tv_count_value10 = (EditText) view
				.findViewById(R.id.tv_count_value10);
		EditText tv_count_value11 = (EditText) view
				.findViewById(R.id.tv_count_value11);
		final TextView tv_value20 = (TextView) view
				.findViewById(R.id.tv_value20);
		final TextView tv_value21 = (TextView) view
				.findViewById(R.id.tv_value21);
		final TextView tv_value22 = (TextView) view
				.findViewById(R.id.tv_value22);
		final EditText et_value0 = (EditText) view.findViewById(R.id.et_value0);
		final EditText et_value1 = (EditText) view.findViewById(R.id.et_value1);

		RelativeLayout arrow_down_int = (RelativeLayout) view
				.findViewById(R.id.arrow_down_int);
		RelativeLayout arrow_up_int = (RelativeLayout) view
				.findViewById(R.id.arrow_up_int);
		RelativeLayout arrow_down_real = (RelativeLayout) view
				.findViewById(R.id.arrow_down_real);
		RelativeLayout arrow_up_real = (RelativeLayout) view
				.findViewById(R.id.arrow_up_real);

		Spinner spinner_30 = (Spinner) view.findViewById(R.id.spinner_30);
		final MultiSelectionSpinner spinner_31 = (MultiSelectionSpinner) view
				.findViewById(R.id.spinner_31);
		final RadioGroup radio_value50 = (RadioGroup) view
				.findViewById(R.id.radio_value50);

		ExpandableHeightListView lst_value40 = (ExpandableHeightListView) view
				.findViewById(R.id.lst_value40);

		View line = view.findViewById(R.id.line);
		final CardCompletionView completionView = (CardCompletionView) view
				.findViewById(R.id.completionvalue_32);

		lst_value40.setExpanded(true);
		et_value1.setOnTouchListener(new ScrollTextEvent());

		overrideFonts(view);

		title.setTypeface(helevita_bold);
		title.setText(detail.name);
		line.setVisibility(isShowLine ? View.VISIBLE : View.GONE);
		// display item layout
		value0.setVisibility((detail.type == 0) ? View.VISIBLE : View.GONE);
		value1.setVisibility((detail.type == 1) ? View.VISIBLE : View.GONE);
		value10.setVisibility((detail.type == 10) ? View.VISIBLE : View.GONE);
		value11.setVisibility((detail.type == 11) ? View.VISIBLE : View.GONE);
		value20.setVisibility((detail.type == 20) ? View.VISIBLE : View.GONE);
		value21.setVisibility((detail.type == 21) ? View.VISIBLE : View.GONE);
		value22.setVisibility((detail.type == 22) ? View.VISIBLE : View.GONE);
		value30.setVisibility((detail.type == 30) ? View.VISIBLE : View.GONE);
		value31.setVisibility((detail.type == 31) ? View.VISIBLE : View.GONE);
		value32.setVisibility((detail.type == 32) ? View.VISIBLE : View.GONE);
		value40.setVisibility((detail.type == 40) ? View.VISIBLE : View.GONE);
		value50.setVisibility((detail.type == 50) ? View.VISIBLE : View.GONE);

		switch (detail.type) {
		case 0:
			// In search mode the free-text field starts from the observation's name instead of the
			// stored value.
			if (isSearch) {
				et_value0.setText(observation.name);
			} else {
				et_value0.setText(detail.valueText);
			}
			// Text is copied into detail only when focus leaves the field; onClick clears the
			// current focus first so the last edit is not lost.
			et_value0.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View arg0, boolean hasfocus) {
					if (!hasfocus) {
						detail.valueText = et_value0.getText().toString();
					}
				}
			});
			// Tapping anywhere in the row focuses the field, asks for the soft keyboard and puts
			// the caret at the end.
			value0.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					et_value0.requestFocus();
					try {
						InputMethodManager inputmg = (InputMethodManager) mActivity
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputmg.showSoftInput(et_value0,
								InputMethodManager.SHOW_IMPLICIT);
					} catch (Exception e) {
						e.printStackTrace();
					}
					et_value0.setSelection(et_value0.getText().length());
				}
			});
			break;
		case 1:
			et_value1.setText(detail.valueText);
			et_value1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View arg0, boolean hasFocus) {
					if (!hasFocus) {
						detail.valueText = et_value1.getText().toString();
					}
				}
			});
			break;
		case 10: {
			String value10_OBJ = String.valueOf(detail.valueInt);
			tv_count_value10.setText(value10_OBJ);
			arrow_down_int.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The counter stops at zero: a click at 0 does nothing, while 3 becomes 2.
					if (detail.valueInt >= 1) {
						detail.valueInt = detail.valueInt - 1;
						tv_count_value10.setText(String
								.valueOf(detail.valueInt));
					}
				}
			});
			arrow_up_int.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// There is no upper limit on increments.
					detail.valueInt = detail.valueInt + 1;
					tv_count_value10.setText(String.valueOf(detail.valueInt));
				}
			});
			// Arrow clicks only set the text, and this watcher parses it back into valueInt. Text
			// that cannot be parsed, such as an empty field, stores 0.
			tv_count_value10.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						detail.valueInt = Integer.parseInt(tv_count_value10
								.getText().toString());
					} catch (Exception e) {
						detail.valueInt = 0;
					}
				}
			});
			break;
		}
		case 11: {
			String value11_OBJ = String.valueOf(detail.valueReal);
			tv_count_value11.setText(value11_OBJ);
			arrow_down_real.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Decrements only from 0.1 upward, e.g. 1.5 shows "1.4". The new text is
					// parsed into valueReal by the watcher below, not assigned here.
					if (detail.valueReal >= 0.1) {
						BigDecimal oldValue = new BigDecimal(
								String.valueOf(detail.valueReal));
						BigDecimal subResultValue = oldValue.subtract(step);
						tv_count_value11.setText(subResultValue
								.toPlainString());
					}
				}
			});
			arrow_up_real.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BigDecimal oldValue = new BigDecimal(
							String.valueOf(detail.valueReal));
					BigDecimal addResultValue = oldValue.add(step);
					tv_count_value11.setText(addResultValue.toPlainString());
				}
			});
			tv_count_value11.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Unparsable or empty text stores 0.0, which counts as empty for a required
					// field.
					try {
						detail.valueReal = Double.valueOf(tv_count_value11
								.getText().toString());
					} catch (Exception e) {
						detail.valueReal = 0d;
					}
				}
			});
			break;
		}
		case 20:
			// A valueLong of zero or less means no date is set, so the label keeps its layout
			// default.
			if (detail.valueLong > 0) {
				tv_value20.setText(DateUtils.longToStringDateTime("dd/MM/yyyy",
						detail.valueLong));
			}
			value20.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					int year;
					int month;
					int day;
					final Calendar c;
					// The picker opens on the stored date if one is set, otherwise on today.
					if (detail.valueLong > 0) {
						c = Calendar.getInstance();
						c.setTimeInMillis(detail.valueLong);
					} else {
						c = Calendar.getInstance();
					}
					year = c.get(Calendar.YEAR);
					month = c.get(Calendar.MONTH);
					day = c.get(Calendar.DAY_OF_MONTH);

					new DatePickerDialog(mActivity,
							new DatePickerDialog.OnDateSetListener() {

								public void onDateSet(DatePicker view,
										int year, int monthOfYear,
										int dayOfMonth) {
									// monthOfYear is zero-based, hence the +1. The unpadded text
									// is parsed back with "dd/MM/yyyy" to store milliseconds.
									tv_value20.setText(dayOfMonth + "/"
											+ (monthOfYear + 1) + "/" + year);
									detail.valueLong = DateUtils
											.dateTimeStringToLong("dd/MM/yyyy",
													tv_value20.getText()
															.toString());
								}
							}, year, month, day).show();
				}
			});
			break;
		case 21:
			if (detail.valueLong > 0) {
				tv_value21.setText(DateUtils.getHour(detail.valueLong));
			}
			value21.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					int hour;
					int minute;
					// Takes the remainder after whole days as the time of day, e.g. 34,200,000 ms
					// gives 34,200,000 / 3,600,000 = 9 hours and a 1,800,000 ms remainder, which
					// is 30 minutes.
					if (detail.valueLong > 0) {
						// time of day in milliseconds
						long hourInMillis = (detail.valueLong % 86400000L);
						hour = (int) (hourInMillis / 3600000L);
						minute = (int) Math
								.round((hourInMillis % 3600000L)
										/ ((double) 60000L));
					} else {
						final Calendar c = Calendar.getInstance();
						hour = c.get(Calendar.HOUR_OF_DAY);
						minute = c.get(Calendar.MINUTE);
					}
					new TimePickerDialog(mActivity,
							new TimePickerDialog.OnTimeSetListener() {
								public void onTimeSet(TimePicker view,
										int hourOfDay, int minute) {
									// Zero-pads both parts into "HH:mm", e.g. hour 9 and minute 5
									// give "09:05".
									String result_value21 = ((hourOfDay < 10) ? "0"
											+ hourOfDay
											: hourOfDay)
											+ ":"
											+ ((minute < 10) ? "0" + minute
													: minute);
									tv_value21.setText(result_value21);
									detail.valueLong = DateUtils
											.getHourInMillis(result_value21);
								}
							}, hour, minute, true).show();
				}
			});
			break;
		case 22:
			if (detail.valueLong > 0) {
				tv_value22.setText(DateUtils.longToStringDateTime(
						"dd/MM/yyyy HH:mm", detail.valueLong));
			}
			value22.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					int year;
					int month;
					int day;
					final Calendar c;
					// Date and time are chosen in two steps: the time picker opens from inside the
					// date picker's callback.
					if (detail.valueLong > 0) {
						c = Calendar.getInstance();
						c.setTimeInMillis(detail.valueLong);
					} else {
						c = Calendar.getInstance();
					}
					year = c.get(Calendar.YEAR);
					month = c.get(Calendar.MONTH);
					day = c.get(Calendar.DAY_OF_MONTH);

					new DatePickerDialog(mActivity,
							new DatePickerDialog.OnDateSetListener() {

								public void onDateSet(DatePicker view,
										int year, int monthOfYear,
										int dayOfMonth) {
									final String dateResult = dayOfMonth + "/"
											+ (monthOfYear + 1) + "/" + year;
									// The time picker starts at the hour and minute of c, which is
									// the stored value if set, otherwise now.
									int hour = c.get(Calendar.HOUR_OF_DAY);
									int minute = c.get(Calendar.MINUTE);
									new TimePickerDialog(mActivity,
											new TimePickerDialog.OnTimeSetListener() {
												public void onTimeSet(
														TimePicker view,
														int hourOfDay,
														int minute) {
													String result_value22 = ((hourOfDay < 10) ? "0"
															+ hourOfDay
															: hourOfDay)
															+ ":"
															+ ((minute < 10) ? "0"
																	+ minute
																	: minute);
													// The combined "d/M/yyyy HH:mm" text is shown and
													// parsed with "dd/MM/yyyy HH:mm" into valueLong.
													result_value22 = dateResult
															+ " "
															+ result_value22;
													tv_value22.setText(result_value22);
													detail.valueLong = DateUtils
															.dateTimeStringToLong(
																	"dd/MM/yyyy HH:mm",
																	result_value22);
												}
											}, hour, minute, true).show();
								}
							}, year, month, day).show();
				}
			});
			break;
		case 30:
			final ArrayList<CardContent> contents_30_OBJ = detail.contents;
			// A prompt entry takes position 0, so spinner position p maps to contents index p - 1.
			List<String> array30 = new ArrayList<String>();
			array30.add(mActivity.getString(R.string.choise_type));
			for (CardContent obj : contents_30_OBJ) {
				array30.add(obj.name);
			}
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					mActivity, R.layout.spinner_item, array30);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner_30.setAdapter(dataAdapter);
			// Preselects the option whose label equals the stored text.
			if (!TextUtils.isEmpty(detail.valueText)) {
				spinner_30.setSelection(dataAdapter
						.getPosition(detail.valueText));
			}
			spinner_30.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// Choosing the prompt entry clears the value, so a required type-30 field then
					// fails validation.
					if (position > 0) {
						detail.valueText = contents_30_OBJ.get(position - 1).name;
					} else {
						detail.valueText = "";
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			break;
		case 31:
			final MultiSelectionSpinner spValue31 = spinner_31;
			final ArrayList<CardContent> contents31 = detail.contents;
			List<String> values31 = new ArrayList<String>();
			for (CardContent obj : contents31) {
				values31.add(obj.name);
			}
			// Each dialog callback rewrites valueText from the spinner's current selection.
			spValue31.setItems(values31, new MultiSelectionSpinner.DialogListener() {
				@Override
				public void onClick(boolean selected) {
					detail.valueText = spValue31
							.getSelectedItemsAsStringNotSpace();
				}
			});
			// The stored ";"-separated names are passed back in to restore the checked items.
			if (!TextUtils.isEmpty(detail.valueText)) {
				final String[] stringSelected = detail.valueText.split(";");
				spValue31.setSelection(stringSelected);

			}
			break;
		case 32:
			final ArrayList<CardContent> contents32 = detail.contents;
			// Fresh option objects are built for each row. Their selected flag hides options that
			// are already tokens from the suggestions, through keepObject.
			listType32 = new ArrayList<Type32Value>();
			for (CardContent obj : contents32) {
				listType32.add(new Type32Value(obj.name));
			}
			FilteredArrayAdapter<Type32Value> adapter32 = new FilteredArrayAdapter<Type32Value>(
					mActivity, android.R.layout.simple_list_item_1, listType32) {
				@Override
				protected boolean keepObject(Type32Value obj,
						String mask) {
					// Matches a case-insensitive substring in a fixed locale, so typing "ar"
					// suggests any unselected option containing "ar".
					mask = mask.toLowerCase(Locale.US);
					return !obj.isSeleced()
							&& obj.getName().toLowerCase(Locale.US)
									.contains(mask);
				}

				@SuppressLint("InflateParams")
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					if (convertView == null) {
						LayoutInflater l = (LayoutInflater) mActivity
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = l.inflate(android.R.layout.simple_list_item_1,
								parent, false);
					}
					Type32Value p = getItem(position);
					((TextView) convertView.findViewById(android.R.id.text1))
							.setText(p.getName());

					return convertView;
				}
			};
			completionView.setAdapter(adapter32);
			// Suggestions appear after a single typed character.
			completionView.setThreshold(1);
			completionView.allowDuplicates(false);
			completionView.setTokenListener(new TokenCompleteTextView.TokenListener() {
				@Override
				public void onTokenAdded(Object obj) {
					Type32Value token = (Type32Value) obj;
					// The flag check means valueText is rebuilt only when an unselected option
					// becomes a token.
					if (token != null && !token.isSeleced()) {
						token.setIsSeleced(true);
						updateTokenConfirmation();
					}
				}

				@Override
				public void onTokenRemoved(Object obj) {
					final Type32Value token = (Type32Value) obj;
					if (token != null && token.isSeleced()) {
						token.setIsSeleced(false);
						updateTokenConfirmation();
					}
					// By this point the token is already unselected and valueText rebuilt. Of the
					// two dialog listeners, the first does nothing and the second puts the token
					// back with addObject.
					CommonMethods.showConfirmMessage(mActivity,
							R.string.app_name, R.string.delete_element_msg,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (token != null) {
										completionView.addObject(token);
									}
								}
							});
				}

				// Joins the current tokens with ";" and no trailing separator, e.g. tokens A and B
				// give "A;B".
				private void updateTokenConfirmation() {
					StringBuilder sb = new StringBuilder("");
					if (completionView.getObjects() != null) {
						int length = completionView.getObjects().size();
						for (int q = 0; q < length; q++) {
							sb.append(completionView.getObjects().get(q).getName());
							if (q < (length - 1))
								sb.append(";");
						}

						detail.valueText = sb.toString();
					}
				}
			});
			completionView
					.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
			// Restores tokens from the stored names, matched ignoring case; names that are not
			// among the options are skipped.
			if (!TextUtils.isEmpty(detail.valueText)) {
				final String[] str_values32 = detail.valueText.split(";");
				for (int z = 0; z < str_values32.length; z++) {
					String strValue32 = str_values32[z];
					for (int y = 0; y < listType32.size(); y++) {
						if (strValue32.equalsIgnoreCase(listType32.get(y)
								.getName())) {
							completionView.addObject(listType32.get(y));
							break;
						}
					}
				}
			}
			break;
		case 40:
			final ArrayList<CardContent> contents40 = detail.contents;
			// Marks the selected flags on detail.contents itself before the adapter is built, so
			// the adapter shows them checked.
			if (!TextUtils.isEmpty(detail.valueText)) {
				String[] str_values40 = detail.valueText.split(";");
				for (int k = 0; k < str_values40.length; k++) {
					String strValue40 = str_values40[k];
					for (CardContent obj40 : contents40) {
						if (strValue40.equalsIgnoreCase(obj40.name)) {
							obj40.selected = true;
							break;
						}
					}
				}
			}

			// The field keeps only the adapter of the last type-40 row.
			type40Adapter = new Type40Adapter(mActivity, contents40, detail);
			lst_value40.setAdapter(type40Adapter);
			break;
		case 50:
			final ArrayList<CardContent> contents50 = detail.contents;
			int length = contents50.size();
			for (int k = 0; k < length; k++) {
				CardContent obj50 = contents50.get(k);
				RadioButton rdBtn = new RadioButton(mActivity);
				// Buttons get ids 0, 2, 4 and so on by index, so the group can look up the checked
				// button by id.
				rdBtn.setId((k * 2));
				rdBtn.setText(obj50.name);
				rdBtn.setButtonDrawable(R.drawable.radio_selector);
				rdBtn.setTypeface(helevita_regular);
				// The top and bottom padding come from dimen_five and the left padding from
				// dimen_ten.
				int density_ten = (int) mActivity.getResources().getDimension(
						R.dimen.dimen_five);
				rdBtn.setPadding(
						(int) mActivity.getResources().getDimension(
								R.dimen.dimen_ten), density_ten, 0,
						density_ten);
				setTextAppearance(rdBtn, mActivity,
						android.R.style.TextAppearance_Medium);
				rdBtn.setTextColor(ContextCompat
						.getColor(mActivity, R.color.mur_gray_white));
				// Prechecks the option whose name equals the stored text, ignoring case.
				if (!TextUtils.isEmpty(detail.valueText)) {
					if (detail.valueText.equalsIgnoreCase(obj50.name)) {
						rdBtn.setChecked(true);
					}
				}
				radio_value50.addView(rdBtn);
			}
			// Attached after the buttons are added, so prechecking does not fire it; later checks
			// store the label of the checked button.
			radio_value50
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup arg0,
								int arg1) {
							int selectedId = radio_value50
									.getCheckedRadioButtonId();
							RadioButton radioButton = (RadioButton) arg0
									.findViewById(selectedId);
							detail.valueText = radioButton.getText()
									.toString();
						}
					});
			break;
		default:
			break;
		}
		// Rows are appended in the order of values.
		lstSpecNIV5.addView(view);
	}

	/**
	 * Before API 23 only the overload that takes a Context exists, so the call depends on the
	 * running version.
	 */
	public void setTextAppearance(RadioButton rdBtn, Context context, int resid) {
		if (Build.VERSION.SDK_INT < 23) {
			rdBtn.setTextAppearance(context, resid);
		} else {
			rdBtn.setTextAppearance(resid);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_suivant:
			// Clearing focus runs the focus listeners of the text fields, which commit typed text
			// before validation.
			View view = mActivity.getCurrentFocus();
			if (view != null) {
				view.clearFocus();
			}
			// The first required field found empty shows a toast naming it and stops. Numbers of
			// zero or less count as empty, so a required counter must be at least 1.
			boolean isEmpty = false;
			for (ObservationCardDetail objDetail : values) {
				if (objDetail.required == 1) {
					switch (objDetail.type) {
					case 10:
						isEmpty = objDetail.valueInt <= 0;
						break;
					case 11:
						isEmpty = objDetail.valueReal <= 0.0;
						break;
					case 20:
					case 21:
					case 22:
						isEmpty = objDetail.valueLong <= 0;
						break;
					default:
						isEmpty = TextUtils.isEmpty(objDetail.valueText);
						break;
					}
					if (isEmpty) {
						Toast.makeText(
								mActivity,
								mActivity.getString(R.string.observation_require,
										objDetail.name), Toast.LENGTH_LONG)
								.show();
						return;
					}
				}
			}
			// The last argument is true when no publication is being edited. The JSON is saved
			// under "obser_value" only when it is non-empty.
			final String obser_obj = DataParseUtils.getObservationJson(values,
					observation, isSearch ? 1 : 0,
					(publication == null) ? true : false);
			if (!TextUtils.isEmpty(obser_obj)) {
				Logger.d(getClass().getName(), obser_obj);
				PreferenceUtils.saveString("obser_value", obser_obj,
						mActivity);
			}
			// The transaction is committed only in the branch that goes on to PartageFragment.
			FragmentTransaction transaction = mActivity
					.getSupportFragmentManager().beginTransaction();
			transaction.addToBackStack(null);
			if (publication == null) {
				// For a favorite list, the list's contents are replaced in place by the edited
				// details. The fragment then goes back and flags the change in preferences.
				if (valuesFavorite != null){
					valuesFavorite.clear();
					valuesFavorite.addAll(values);
					onBackPress();
					PreferenceUtils.saveBoolean("fav_card_change", true, mActivity);
				}
				else if (publicationFavorite != null){
					
					// For a favorite publication, the category tree is taken from preferences and
					// the rest from the observation and the filled values. A change flag is set
					// before returning to the named fragment.
					publicationFavorite.category_tree = PreferenceUtils.getString("obser_selected_parent", "", mActivity);
					publicationFavorite.specific = observation.search;
					publicationFavorite.card_id = observation.cardId;
					publicationFavorite.category_id = observation.id;
					publicationFavorite.receivers = observation.listReceiver;
					publicationFavorite.animal = observation.animalId;
					publicationFavorite.attachments = DataParseUtils.getAttachmentsForFavorite(values);
					PreferenceUtils.saveBoolean("fav_observation_change", true, mActivity);
					mActivity.returnFragmentByName("EditFavorisFragment");
				}
				else {
					transaction.replace(R.id.content_frame,
							PartageFragment.createInstance(null, from),
							"PartageFragment").commit();
				}
			} else {
				// For an existing publication, the update runs on the thread pool. Only a
				// successful result shows the alert and then unwinds the screens.
				new UpdatePublicationDoInBackground(mActivity, publication,
						new UpdatePublicationDoInBackground.UpdateListener() {
					@Override
					public void finish(boolean isSuccessful,
							Publications post) {
						// The returned observation is copied into the publication even when the
						// update reports failure.
						if (post != null) {
							publication.setObservation(post
									.getObservation());
						}
						if (isSuccessful) {
							showAlertEditPublication(new AlertListener() {
								@Override
								public void finish(boolean success) {
									int indexEditlist = getIndex("EditListFragment");
									FragmentManager fm = mActivity.getSupportFragmentManager();
									// Pops from the top down to and including indexEditlist; e.g.
									// with 5 entries and index 2, it pops three times.
									for (int i = fm.getBackStackEntryCount() - 1; i >= indexEditlist; --i) {
										fm.popBackStack();
									}
									((NaturapassApplication) mActivity
											.getApplicationContext()).setShowAlertExist(-1);
									((NaturapassApplication) mActivity
											.getApplicationContext()).setmEditPublications(null);
									((NaturapassApplication) mActivity
											.getApplicationContext()).setPublications(null);
								}
							});
						}
					}
				}, UpdatePublicationDoInBackground.OBSERVATION, false).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			}

			break;
		case R.id.btn_back:
			onBackPress();
			break;
		case R.id.btn_cancel:
			// Cancelling only shows the shared alert; the listener here does nothing with its
			// answer.
			showAlertPublication(from, new AlertListener() {
				@Override
				public void finish(boolean isConfirme) {
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * For a search or a card id of -1, returns the labels of the first card in "specific_card".
	 * Otherwise it returns the labels of the card in "cards" whose id matches. When the JSON is
	 * empty or nothing matches, it returns an empty list.
	 */
	public ArrayList<ObservationCardDetail> getItems() {
		String responseJson = "";
		ArrayList<ObservationCardDetail> values = new ArrayList<ObservationCardDetail>();
		if (isSearch || observation.cardId == -1) {
			responseJson = loadCommonJsonFile("specific_card");
			if (!TextUtils.isEmpty(responseJson)) {
				ArrayList<ObservationCard> datas = DataParseUtils
						.getSpecificCardData(responseJson);
				if ((datas != null) && (datas.size() > 0)) {
					ObservationCard data = datas.get(0);
					values = data.labels;
				}
			}
		} else {
			responseJson = loadCommonJsonFile("cards");
			if (!TextUtils.isEmpty(responseJson)) {
				ArrayList<ObservationCard> datas = DataParseUtils
						.getCardData(responseJson);
				for (ObservationCard data : datas) {
					if (data.id == observation.cardId) {
						values = data.labels;
						break;
					}
				}
			}
		}
		return values;
	}

	/**
	 * Checkbox list for type-40 fields. Each click toggles a CardContent's selected flag and
	 * rewrites detail.valueText from all flags.
	 */
	public class Type40Adapter extends ArrayAdapter<CardContent> {
		private Context context;
		private ArrayList<CardContent> values;
		private ObservationCardDetail detail;

		public Type40Adapter(Context context, ArrayList<CardContent> values,ObservationCardDetail detail) {
			// Passes -1 as the layout because getView inflates its own row layout.
			super(context, -1, values);
			this.context = context;
			this.values = values;
			this.detail = detail;
		}

		@Override
		public int getCount() {
			return values.size();
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Reuses the ViewHolder stored in the tag of a recycled row instead of looking the
			// views up again.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.card_with_checkbox_item,
						parent, false);
				viewHolder = new ViewHolder();
				viewHolder.checkbox = (ImageView) convertView
						.findViewById(R.id.checkbox);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.title);
				viewHolder.title.setTypeface(helevita_regular);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final CardContent card = values.get(position);
			if (card == null) {
				return convertView;
			}
			// Option names are rendered as HTML.
			viewHolder.title.setText(Html.fromHtml(card.name));
			if (card.selected) {
				viewHolder.checkbox.setImageResource(R.drawable.check_active);
			} else {
				viewHolder.checkbox.setImageResource(R.drawable.check);
			}
			final ViewHolder holder = viewHolder;
			// The listener is set again on every getView, so a recycled row acts on the card at
			// its current position.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (card.selected) {
						card.selected = false;
						holder.checkbox.setImageResource(R.drawable.check);
					} else {
						card.selected = true;
						holder.checkbox
								.setImageResource(R.drawable.check_active);
					}
					selectedValues();
				}
			});
			return convertView;
		}

		/**
		 * Joins the names in list order rather than click order, e.g. with the first and third
		 * options checked it gives "first;third".
		 */
		public void selectedValues() {
			StringBuilder builder = new StringBuilder();
			for (CardContent contentDO : values) {
				if (contentDO.selected) {
					builder.append(contentDO.name);
					builder.append(";");
				}
			}
			String strObservation = builder.toString();
			if (!TextUtils.isEmpty(strObservation)) {
				// Drops the trailing ";"; e.g. "a;b;" becomes "a;b", and with nothing selected
				// the text becomes empty.
				strObservation = strObservation.substring(0,
						strObservation.length() - 1);
			}
			detail.valueText = strObservation;
		}

		/**
		 * Returns null for positions outside the list instead of throwing.
		 */
		@Override
		public CardContent getItem(int position) {
			if ((position >= 0) && (position < values.size())) {
				return values.get(position);
			}
			return null;
		}

		class ViewHolder {
			ImageView checkbox;
			TextView title;
		}
	}
}
