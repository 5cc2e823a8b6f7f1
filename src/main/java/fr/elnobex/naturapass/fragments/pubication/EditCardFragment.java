/*
 * Edits the value of one observation card inside a publication flow and writes it back only when
 * the user validates. getInstance packs a favorite, a card and an origin code into the arguments.
 * onCreate builds a working copy of the card through a Parcel round trip. display() shows the
 * single input row that matches the card's numeric type and attaches listeners that write every
 * edit into that copy. When the validate button is pressed, onClick checks required cards, copies
 * the one field the type uses back into the original card, sets the fav_card_change preference and
 * goes back, while Type40Adapter renders the checkbox list for type 40 and rebuilds the copy's
 * valueText on each toggle.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.CardContent;
import fr.elnobex.naturapass.bean.ObservationCardDetail;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.CardCompletionView;
import fr.jaldalia.widget.ExpandableHeightListView;
import fr.jaldalia.widget.MultiSelectionSpinner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Holds two cards: oldCardDetail, the object that was passed in, and cardDetail, the working copy
 * that every listener mutates. Only the validate branch of onClick writes to oldCardDetail, so
 * pressing back, cancelling or recreating the fragment leaves it as it was.
 */
public class EditCardFragment extends BaseFragment implements OnClickListener {

    private PublicationFavorite publicationFavorite;

    private RelativeLayout btnBack;
    private RelativeLayout btnCancel;
    private RelativeLayout btnValider;
    /**
     * True when the favorite's specific flag is 1. Only the type 0 branch of display reads it, and
     * it prefills the text with the card name instead of the stored value.
     */
    private boolean isSearch;

    private ObservationCardDetail oldCardDetail;
    private ObservationCardDetail cardDetail;

    private RelativeLayout rlValue10;
    private RelativeLayout rlValue0;
    private RelativeLayout rlValue20;
    private RelativeLayout rlValue11;
    private RelativeLayout rlValue1;
    private RelativeLayout rlValue21;
    private RelativeLayout rlValue22;
    private RelativeLayout rlValue30;
    private RelativeLayout rlValue31;
    private RelativeLayout rlValue32;
    private RelativeLayout rlValue40;
    private RelativeLayout rlValue50;

    private EditText etValue10;
    private EditText etValue11;
    private TextView tvValue20;
    private EditText etValue0;
    private EditText etValue1;
    private TextView tvValue21;
    private TextView tvValue22;

    private Spinner spValue30;

    /**
     * Arrow steps for type 11 use decimal arithmetic on the displayed digits, so 0.3 minus this
     * step gives exactly 0.2. Plain double subtraction would give 0.19999999999999998.
     */
    private BigDecimal step = new BigDecimal("0.1");
    private RelativeLayout ivArrowDownReal;
    private RelativeLayout ivArrowUpReal;

    private RelativeLayout ivArrowDownInt;
    private RelativeLayout ivArrowUpInt;
    private ExpandableHeightListView lsValue40;
    private MultiSelectionSpinner spValue31;
    private TextView tvTitle;
    private RadioGroup rgValue50;
    /**
     * Suggestion entries for type 32, one per content name in list order. Only that branch of
     * display fills the list, and saved selections are restored by searching it by name.
     */
    private List<Type32Value> listType32;
    private RadioButton rbValue50;
    private CardCompletionView completionView;

    private Type40Adapter type40Adapter;
    /**
     * Origin code that the cancel button hands to showAlertPublication. It comes from the
     * arguments or saved state, with FROM_MUR as the fallback when the key is absent.
     */
    private int from = NPConstants.FROM_MUR;

    /**
     * Stores the inputs under the keys favorite, card and from, the same names that onCreate and
     * onSaveInstanceState use. Favorite and card must not be null, because onCreate dereferences
     * both.
     */
    public static EditCardFragment getInstance(PublicationFavorite favorite, ObservationCardDetail cardDetail, int from) {
        Bundle bundle = new Bundle();
        bundle.putInt("from", from);
        bundle.putParcelable("favorite", favorite);
        bundle.putParcelable("card", cardDetail);
        EditCardFragment fragment = new EditCardFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments. onSaveInstanceState stores
        // oldCardDetail, so after a recreation the working copy is rebuilt from the original card,
        // and edits that were not validated are not carried over.
        if (savedInstanceState != null) {
            publicationFavorite = savedInstanceState.getParcelable("favorite");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            oldCardDetail = savedInstanceState.getParcelable("card");

        }
        else {
            publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments().getParcelable("favorite") : null;
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            oldCardDetail = getArguments() != null ? (ObservationCardDetail) getArguments().getParcelable("card") : null;
        }
        // Requires a non-null favorite; if the favorite argument is missing, the fragment fails at
        // this line.
        isSearch = publicationFavorite.specific == 1;

        // Work on a copy so the original card is only updated on validation
        Parcel parcel = Parcel.obtain();
        oldCardDetail.writeToParcel(parcel, 0);
        // The parcel must be rewound after writing, or createFromParcel would start reading past
        // the written data. recycle then hands the parcel back to the pool, so it must not be used
        // afterwards.
        parcel.setDataPosition(0);
        cardDetail = ObservationCardDetail.CREATOR.createFromParcel(parcel);
        parcel.recycle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the original card, not the working copy, under the same keys that onCreate reads.
        outState.putParcelable("favorite", publicationFavorite);
        outState.putParcelable("card", oldCardDetail);
        outState.putInt("from", from);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looks up the rows for every card type, although display() makes only one of them
        // visible. All of these fields must be bound before display() runs, because it reads them.
        View rootView = inflater.inflate(R.layout.edit_card_value_layout, container, false);

        btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);
        btnValider = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

        rlValue10 = (RelativeLayout) rootView.findViewById(R.id.value10);
        rlValue0 = (RelativeLayout) rootView.findViewById(R.id.value0);
        rlValue20 = (RelativeLayout) rootView.findViewById(R.id.value20);
        rlValue11 = (RelativeLayout) rootView.findViewById(R.id.value11);
        rlValue1 = (RelativeLayout) rootView.findViewById(R.id.value1);
        rlValue21 = (RelativeLayout) rootView.findViewById(R.id.value21);
        rlValue22 = (RelativeLayout) rootView.findViewById(R.id.value22);
        rlValue30 = (RelativeLayout) rootView.findViewById(R.id.value30);
        rlValue31 = (RelativeLayout) rootView.findViewById(R.id.value31);
        rlValue32 = (RelativeLayout) rootView.findViewById(R.id.value32);
        rlValue40 = (RelativeLayout) rootView.findViewById(R.id.value40);
        rlValue50 = (RelativeLayout) rootView.findViewById(R.id.value50);
        tvTitle = (TextView) rootView.findViewById(R.id.title);

        etValue10 = (EditText) rootView.findViewById(R.id.tv_count_value10);
        etValue11 = (EditText) rootView.findViewById(R.id.tv_count_value11);

        tvValue20 = (TextView) rootView.findViewById(R.id.tv_value20);

        etValue0 = (EditText) rootView.findViewById(R.id.et_value0);
        etValue1 = (EditText) rootView.findViewById(R.id.et_value1);

        tvValue21 = (TextView) rootView.findViewById(R.id.tv_value21);
        tvValue22 = (TextView) rootView.findViewById(R.id.tv_value22);

        ivArrowDownInt = (RelativeLayout) rootView.findViewById(R.id.arrow_down_int);
        ivArrowUpInt = (RelativeLayout) rootView.findViewById(R.id.arrow_up_int);

        ivArrowDownReal = (RelativeLayout) rootView.findViewById(R.id.arrow_down_real);
        ivArrowUpReal = (RelativeLayout) rootView.findViewById(R.id.arrow_up_real);

        spValue30 = (Spinner) rootView.findViewById(R.id.spinner_30);
        spValue31 = (MultiSelectionSpinner) rootView.findViewById(R.id.spinner_31);
        spValue31 = (MultiSelectionSpinner) rootView.findViewById(R.id.spinner_31);
        rgValue50 = (RadioGroup) rootView.findViewById(R.id.radio_value50);
        lsValue40 = (ExpandableHeightListView) rootView.findViewById(R.id.lst_value40);
        lsValue40.setExpanded(true);
        completionView = (CardCompletionView) rootView.findViewById(R.id.completionvalue_32);

        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnValider.setOnClickListener(this);
        // display() fills values and attaches the type-specific listeners before setupViews is
        // called on the root view.
        display();

        setupViews(rootView, true);
        tvTitle.setTypeface(helevita_bold);
        return rootView;
    }

    /**
     * Each rlValue row is visible only when cardDetail.type equals its number. A type outside 0,
     * 1, 10, 11, 20, 21, 22, 30, 31, 32, 40 and 50 therefore shows no input and falls through to
     * the empty default branch. Each case loads the current value into its widget, and its
     * listeners write edits into cardDetail, never into oldCardDetail.
     */
    public void display() {

        tvTitle.setText(cardDetail.name);

        rlValue0.setVisibility(cardDetail.type == 0 ? View.VISIBLE : View.GONE);
        rlValue1.setVisibility(cardDetail.type == 1 ? View.VISIBLE : View.GONE);
        rlValue10.setVisibility(cardDetail.type == 10 ? View.VISIBLE : View.GONE);
        rlValue11.setVisibility(cardDetail.type == 11 ? View.VISIBLE : View.GONE);
        rlValue20.setVisibility(cardDetail.type == 20 ? View.VISIBLE : View.GONE);
        rlValue21.setVisibility(cardDetail.type == 21 ? View.VISIBLE : View.GONE);
        rlValue22.setVisibility(cardDetail.type == 22 ? View.VISIBLE : View.GONE);
        rlValue30.setVisibility(cardDetail.type == 30 ? View.VISIBLE : View.GONE);
        rlValue31.setVisibility(cardDetail.type == 31 ? View.VISIBLE : View.GONE);
        rlValue32.setVisibility(cardDetail.type == 32 ? View.VISIBLE : View.GONE);
        rlValue40.setVisibility(cardDetail.type == 40 ? View.VISIBLE : View.GONE);
        rlValue50.setVisibility(cardDetail.type == 50 ? View.VISIBLE : View.GONE);

        switch (cardDetail.type) {
            case 0:
                // In search mode the free-text field starts with the card name rather than the
                // stored valueText.
                if (isSearch) {
                    etValue0.setText(cardDetail.name);
                }
                else {
                etValue0.setText(cardDetail.valueText);
                }
                // Every change copies the whole text into valueText, so the copy always matches
                // the field; clearing the field stores an empty string.
                etValue0.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        cardDetail.valueText = etValue0.getText().toString();
                    }
                });
                break;
            case 1:
                // Same wiring as type 0, but without the search-mode prefill.
                etValue1.setText(cardDetail.valueText);

                etValue1.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        cardDetail.valueText = etValue1.getText().toString();
                    }
                });
                break;
            case 10:
                etValue10.setText(String.valueOf(cardDetail.valueInt));
                ivArrowDownInt.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Decrement stops at zero: a value of 1 becomes 0, and at 0 the click does
                        // nothing. The up arrow has no upper bound.
                        if (cardDetail.valueInt >= 1) {
                            cardDetail.valueInt--;
                            // setText also fires the watcher below, which parses the same number
                            // back into valueInt.
                            etValue10.setText(String.valueOf(cardDetail.valueInt));
                        }
                    }
                });
                ivArrowUpInt.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cardDetail.valueInt++;
                        etValue10.setText(String.valueOf(cardDetail.valueInt));
                    }
                });

                etValue10.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        try {
                            // Any text that is not an int, including an empty field or a number
                            // beyond int range, stores 0 while the field keeps showing what was
                            // typed.
                            cardDetail.valueInt = Integer.parseInt(etValue10.getText().toString());
                        }
                        catch (Exception e) {
                            cardDetail.valueInt = 0;
                        }
                    }
                });
                break;
            case 11:
                etValue11.setText(String.valueOf(cardDetail.valueReal));
                ivArrowDownReal.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The down arrow does nothing below 0.1. Neither arrow sets valueReal
                        // directly: the new text goes through the watcher, which parses it into
                        // valueReal.
                        if (cardDetail.valueReal >= 0.1) {
                            // Building the BigDecimal from String.valueOf keeps the decimal digits
                            // the user sees. toPlainString writes the result without exponent
                            // notation, so the watcher can parse it back.
                            BigDecimal bigDecimal = new BigDecimal(String.valueOf(cardDetail.valueReal));
                            etValue11.setText(bigDecimal.subtract(step).toPlainString());
                        }

                    }
                });
                ivArrowUpReal.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BigDecimal bigDecimal = new BigDecimal(String.valueOf(cardDetail.valueReal));
                        etValue11.setText(bigDecimal.add(step).toPlainString());
                    }
                });

                etValue11.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        try {

                            // Text that cannot be parsed as a double stores 0.0.
                            cardDetail.valueReal = Double.parseDouble(etValue11.getText().toString());
                        }
                        catch (Exception e) {
                            cardDetail.valueReal = 0.0d;
                        }
                    }
                });
                break;
            case 20:
                // A valueLong of 0 or less counts as unset. In that case the label keeps its
                // layout text and the picker opens on the current date.
                if (cardDetail.valueLong > 0) {
                    String date = DateUtils.longToStringDateTime("dd/MM/yyyy", cardDetail.valueLong);
                    tvValue20.setText(date);
                }
                rlValue20.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar calendar = Calendar.getInstance();
                        if (cardDetail.valueLong > 0)
                            calendar.setTimeInMillis(cardDetail.valueLong);
                        int year = calendar.get(Calendar.YEAR);
                        int month = calendar.get(Calendar.MONTH);
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        // monthOfYear is zero-based, hence the +1. The label is built without zero
                        // padding, so day 5 of month index 2 becomes 5/3 followed by the year.
                        // valueLong is then converted from that label text with the dd/MM/yyyy
                        // pattern, so the shown text and the stored value come from the same
                        // string.
                        DatePickerDialog mdiDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                tvValue20.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                                cardDetail.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy", tvValue20.getText().toString());
                            }
                        }, year, month, day);
                        mdiDialog.show();
                    }
                });

                break;
            case 21:
                if (cardDetail.valueLong > 0) {
                    String date = DateUtils.getHour(cardDetail.valueLong);
                    tvValue21.setText(date);
                }
                rlValue21.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int hour = 0, minutes = 0;
                        if (cardDetail.valueLong > 0) {
                            // Takes the milliseconds into the day and splits them into hour and
                            // minute. For example, a remainder of 45000000 gives hour 12, and the
                            // leftover 1800000 rounds to 30 minutes.
                            long time = cardDetail.valueLong % 86400000;
                            hour = (int) (time / 3600000);
                            minutes = (int) Math.round((time % 3600000) / (double) 60000);

                        }
                        else {
                            // With no stored time, the picker opens on the current hour and
                            // minute.
                            Calendar calendar = Calendar.getInstance();
                            hour = calendar.get(Calendar.HOUR_OF_DAY);
                            minutes = calendar.get(Calendar.MINUTE);
                        }

                        TimePickerDialog tpd = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Zero-pads both parts, so 9 and 5 become 09:05. The same string
                                // is shown and passed to DateUtils.getHourInMillis to produce
                                // valueLong.
                                String hourOfDayTest = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute);
                                tvValue21.setText(hourOfDayTest);
                                cardDetail.valueLong = DateUtils.getHourInMillis(hourOfDayTest);
                            }
                        }, hour, minutes, true);
                        tpd.show();
                    }
                });

                break;
            case 22:
                if (cardDetail.valueLong > 0) {
                    String date = DateUtils.longToStringDateTime("dd/MM/yyyy HH:mm", cardDetail.valueLong);
                    tvValue22.setText(date);
                }
                rlValue22.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // c is final because the inner onDateSet reads its hour and minute as
                        // defaults for the time dialog. Those are the stored values when set, and
                        // the current time otherwise.
                        final Calendar c = Calendar.getInstance();
                        if (cardDetail.valueLong > 0)
                            c.setTimeInMillis(cardDetail.valueLong);

                        int year = c.get(Calendar.YEAR); // current year
                        int month = c.get(Calendar.MONTH); // current month
                        int day = c.get(Calendar.DAY_OF_MONTH); // current day

                        // date picker dialog
                        DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // The two dialogs are chained: choosing a date opens the time
                                // picker, and valueLong changes only inside onTimeSet. Dismissing
                                // the time dialog therefore leaves the previous value in place.
                                String date = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
                                int mHour = c.get(Calendar.HOUR_OF_DAY);
                                int mMinute = c.get(Calendar.MINUTE);
                                TimePickerDialog timepickerdialog = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        // The date part is unpadded and the time part is
                                        // zero-padded, for example 5/3 plus the year and 09:05.
                                        // The combined string is parsed with the dd/MM/yyyy HH:mm
                                        // pattern.
                                        String time = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute);
                                        String dateTime = date + " " + time;
                                        tvValue22.setText(dateTime);
                                        cardDetail.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy HH:mm", dateTime);
                                    }
                                }, mHour, mMinute, true);
                                timepickerdialog.show();
                            }
                        }, year, month, day);
                        datePickerDialog.show();
                    }
                });
                break;
            case 30:

                // The adapter list puts the choise_type prompt at index 0, ahead of the content
                // names, so spinner position n maps to contents index n - 1.
                final ArrayList<CardContent> contents = cardDetail.contents;

                List<String> dataSpinner = new ArrayList<String>();
                dataSpinner.add(mActivity.getString(R.string.choise_type));
                for (CardContent cardContent : contents) {
                    dataSpinner.add(cardContent.name);
                }

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, dataSpinner);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spValue30.setAdapter(dataAdapter);
                if (!TextUtils.isEmpty(cardDetail.valueText)) {
                    // The stored name is looked up in the adapter list, which already contains the
                    // prompt, so the index can be passed to the spinner as it is.
                    int position = dataAdapter.getPosition(cardDetail.valueText);
                    spValue30.setSelection(position);
                }
                spValue30.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // With contents A and B, position 2 stores B. Position 0 is the prompt and
                        // stores an empty string, which a required card then rejects on
                        // validation.
                        if (position > 0)
                            cardDetail.valueText = contents.get(position - 1).name;
                        else
                            cardDetail.valueText = "";
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                break;
            case 31:
                ArrayList<CardContent> contents1 = cardDetail.contents;
                List<String> dataSpinner31 = new ArrayList<String>();
                for (CardContent cardContent : contents1) {
                    dataSpinner31.add(cardContent.name);
                }

                // Items are the content names in list order. Each time the dialog reports back,
                // valueText is rewritten from the spinner's own selection string, whatever isValid
                // holds.
                spValue31.setItems(dataSpinner31, new MultiSelectionSpinner.DialogListener() {
                    @Override
                    public void onClick(boolean isValid) {
                        cardDetail.valueText = spValue31.getSelectedItemsAsStringNotSpace();
                    }
                });

                // Saved values are names separated by ";". They are applied after setItems, so the
                // items already exist when the selection is matched.
                if (!TextUtils.isEmpty(cardDetail.valueText)) {
                    String[] array = cardDetail.valueText.split(";");
                    spValue31.setSelection(array);
                }

                break;
            case 32:
                ArrayList<CardContent> contents2 = cardDetail.contents;
                // A fresh Type32Value is made per content each time this branch runs, so every
                // entry starts with the selection state the constructor gives it.
                listType32 = new ArrayList<Type32Value>();
                for (CardContent cardContent : contents2) {
                    listType32.add(new Type32Value(cardContent.name));
                }

                FilteredArrayAdapter<Type32Value> adapter = new FilteredArrayAdapter<Type32Value>(mActivity, android.R.layout.simple_list_item_1,
                        listType32) {
                    @Override
                    protected boolean keepObject(Type32Value obj, String mask) {
                        mask = mask.toLowerCase(Locale.US);
                        return !(obj.isSeleced()) && obj.getName().toLowerCase(Locale.US).contains(mask);
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            LayoutInflater l = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = l.inflate(android.R.layout.simple_list_item_1, parent, false);
                        }
                        Type32Value p = getItem(position);
                        ((TextView) convertView.findViewById(android.R.id.text1)).setText(p.getName());

                        return convertView;
                    }
                };

                completionView.setAdapter(adapter);
                // Suggestions appear after the first typed character, and the same name cannot be
                // added as a token twice.
                completionView.setThreshold(1);
                completionView.allowDuplicates(false);
                completionView.setTokenListener(new TokenCompleteTextView.TokenListener() {
                    @Override
                    public void onTokenAdded(Object token) {
                        // The selected flag feeds keepObject, so an added value drops out of the
                        // suggestions. valueText is rebuilt immediately.
                        final Type32Value value = (Type32Value) token;
                        if (value != null) {
                            if (!value.isSeleced()) {
                                value.setIsSeleced(true);
                                updateTokenConfirmation();
                            }
                        }
                    }

                    @Override
                    public void onTokenRemoved(Object token) {
                        // Clearing the flag puts the value back into the suggestions before the
                        // confirmation dialog opens.
                        final Type32Value value = (Type32Value) token;
                        if (value != null) {
                            if (value.isSeleced()) {
                                value.setIsSeleced(false);
                            }
                        }

                        // The token has already been removed at this point. Confirming leaves it
                        // removed; the other button puts it back with addObject. valueText is
                        // rebuilt once the removal is confirmed.
                        CommonMethods.showConfirmMessage(mActivity, R.string.app_name, R.string.delete_element_msg,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        updateTokenConfirmation();
                                    }
                                }, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (value != null) {
                                            completionView.addObject(value);
                                        }
                                    }
                                });
                    }

                    // Joins the names of the tokens now in the view with ";" and no trailing
                    // separator, so tokens A and B give A;B. With no tokens, valueText becomes an
                    // empty string; if getObjects returns null, valueText is left unchanged.
                    private void updateTokenConfirmation() {
                        StringBuilder sb = new StringBuilder("");
                        if (completionView.getObjects() != null) {

                            int size = completionView.getObjects().size();
                            for (int i = 0; i < size; i++) {
                                sb.append(completionView.getObjects().get(i).getName());
                                if (i < size - 1)
                                    sb.append(";");
                            }
                            cardDetail.valueText = sb.toString();
                        }

                    }
                });
                completionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);

                // Restores saved tokens: each stored name adds the first entry whose name matches
                // it ignoring case. Names that are no longer among the contents are skipped.
                if (!TextUtils.isEmpty(cardDetail.valueText)) {
                    String[] array = cardDetail.valueText.split(";");
                    for (int i = 0; i < array.length; i++) {
                        String s = array[i];
                        for (int k = 0; k < listType32.size(); k++) {
                            if (s.equalsIgnoreCase(listType32.get(k).getName())) {
                                completionView.addObject(listType32.get(k));
                                break;
                            }
                        }
                    }
                }
                break;
            case 40:
                // Marks each content whose name matches a stored value, ignoring case, before the
                // adapter is built, so the first rendering already shows them checked. The flags
                // are set on the working copy's contents list, which the adapter also holds.
                ArrayList<CardContent> mcontents = cardDetail.contents;

                if (!TextUtils.isEmpty(cardDetail.valueText)) {
                    String[] array = cardDetail.valueText.split(";");
                    for (int i = 0; i < array.length; i++) {
                        String s = array[i];
                        for (CardContent cardContent : mcontents) {
                            if (s.equalsIgnoreCase(cardContent.name)) {
                                cardContent.selected = true;
                                break;
                            }
                        }
                    }
                }

                // The adapter receives cardDetail so that each toggle rewrites the copy's
                // valueText.
                type40Adapter = new Type40Adapter(mActivity, mcontents, cardDetail);
                lsValue40.setAdapter(type40Adapter);
                break;
            case 50:
                // Creates one radio button per content at run time, with ids 0, 2, 4 and so on
                // derived from the index. The button whose name matches the stored valueText,
                // ignoring case, starts checked.
                int i = 0;
                for (final CardContent cardContent : cardDetail.contents) {
                    RadioButton radioButton = new RadioButton(mActivity);
                    radioButton.setId(i * 2);
                    radioButton.setText(cardContent.name);
                    radioButton.setButtonDrawable(R.drawable.radio_selector);
                    radioButton.setTypeface(helevita_regular);
                    int padding = (int) mActivity.getResources().getDimension(R.dimen.dimen_five);
                    radioButton.setPadding((int) mActivity.getResources().getDimension(R.dimen.dimen_ten), padding, 0, padding);
                    // Goes through the helper below because the text-appearance call differs by
                    // API level.
                    setTextAppearance(radioButton, mActivity, android.R.style.TextAppearance_Medium);
                    radioButton.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_gray_white));
                    if (!TextUtils.isEmpty(cardDetail.valueText)) {
                        if (cardDetail.valueText.equalsIgnoreCase(cardContent.name)) {
                            radioButton.setChecked(true);
                        }
                    }
                    rgValue50.addView(radioButton);
                    i++;
                }

                // The listener is attached after the initial check has been set, so loading a
                // saved value does not fire it. Only user choices rewrite valueText with the
                // checked button's label.
                rgValue50.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        rbValue50 = (RadioButton) group.findViewById(rgValue50.getCheckedRadioButtonId());
                        cardDetail.valueText = rbValue50.getText().toString();
                    }
                });
                break;
            default:
                break;
        }

    }

    /**
     * API 23 added the single-argument setTextAppearance. Older devices use the deprecated form
     * that also takes a Context.
     */
    @SuppressWarnings("deprecation")
    public void setTextAppearance(RadioButton textView, Context context, int resId) {
        if (Build.VERSION.SDK_INT < 23) {
            textView.setTextAppearance(context, resId);
        }
        else {
            textView.setTextAppearance(resId);
        }
    }

    /**
     * Back only navigates, cancel asks through showAlertPublication, and only the validate button
     * changes oldCardDetail.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_back:
                onBackPress();
                break;
            case R.id.btn_cancel:
                // The confirmation dialog and what it does are handled by showAlertPublication
                // with the origin code; the listener passed here ignores the result.
                showAlertPublication(from, new AlertListener() {

                    @Override
                    public void finish(boolean isFinishing) {
                    }
                });
                break;
            case R.id.btn_suivant:
                // A required card is tested by type: counts and reals must be above zero, the
                // three date and time types need a valueLong above zero, and every other type
                // needs a non-empty valueText. A failure shows a toast naming the card and returns
                // before anything is copied, so the screen stays open.
                if (cardDetail.required == 1) {
                    boolean showError = false;
                    switch (cardDetail.type) {
                        case 10:
                            if (cardDetail.valueInt <= 0)
                                showError = true;
                            break;
                        case 11:
                            if (cardDetail.valueReal <= 0)
                                showError = true;
                            break;
                        case 20:
                        case 21:
                        case 22:
                            if (cardDetail.valueLong <= 0)
                                showError = true;
                            break;
                        default:
                            if (TextUtils.isEmpty(cardDetail.valueText))
                                showError = true;
                            break;
                    }

                    if (showError) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.observation_require, cardDetail.name), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // Copies back only the field that the type uses. The copy's other fields,
                // including its contents and their selected flags, are not transferred to
                // oldCardDetail.
                switch (cardDetail.type) {
                    case 10:
                        oldCardDetail.valueInt = cardDetail.valueInt;
                        break;
                    case 11:
                        oldCardDetail.valueReal = cardDetail.valueReal;
                        break;
                    case 20:
                    case 21:
                    case 22:
                        oldCardDetail.valueLong = cardDetail.valueLong;
                        break;
                    default:
                        oldCardDetail.valueText = cardDetail.valueText;
                        break;
                }

                // Hides the keyboard before leaving, using whichever view holds focus; this step
                // is skipped when no view has focus.
                View currentFocus = mActivity.getCurrentFocus();
                if (currentFocus != null) {
                    InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);

                }

                // The preference is set on every successful validation, even when the value did
                // not change.
                PreferenceUtils.saveBoolean("fav_card_change", true, mActivity);
                onBackPress();

                break;
        }

    }

    /**
     * Checkbox list over the working copy's contents, where each CardContent's selected flag is
     * its checkbox state. detail is the card whose valueText is rebuilt after each toggle. It is
     * an inner class so it can use the fragment's helevita_regular typeface, and it passes -1 as
     * the layout resource because getView inflates its own rows.
     */
    public class Type40Adapter extends ArrayAdapter<CardContent> {

        private ArrayList<CardContent> values;
        private Context context;
        private ObservationCardDetail detail;

        public Type40Adapter(Context context, ArrayList<CardContent> values, ObservationCardDetail cardDetail) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
            this.detail = cardDetail;
        }

        /**
         * Caches the two child views on the row's tag, so a recycled row skips the findViewById
         * lookups.
         */
        class ViewHolder {
            ImageView checkbox;
            TextView title;
        }

        @Override
        public int getCount() {
            // Counts from the list given to the constructor, the same list that getItem and
            // selectedValues read.
            return values.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder viewHolder;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.card_with_checkbox_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.checkbox = (ImageView) rowView.findViewById(R.id.checkbox);

                viewHolder.title = (TextView) rowView.findViewById(R.id.title);
                viewHolder.title.setTypeface(helevita_regular);

                rowView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) rowView.getTag();
            }
            // A null entry returns the row without binding name, image or click listener.
            final CardContent content = values.get(position);
            if (content == null)
                return rowView;

            viewHolder.title.setText(content.name);
            if (content.selected) {
                viewHolder.checkbox.setImageResource(R.drawable.check_active);
            }
            else {
                viewHolder.checkbox.setImageResource(R.drawable.check);
            }
            final ViewHolder holder = viewHolder;
            // A new listener is set on every bind and replaces the one from the row's previous
            // position, so a recycled row toggles the content it currently shows.
            rowView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The flag and the image are flipped directly on this row, with no adapter
                    // refresh, and valueText is rebuilt right after.
                    if (content.selected) {
                        content.selected = false;
                        holder.checkbox.setImageResource(R.drawable.check);
                    }
                    else {
                        content.selected = true;
                        holder.checkbox.setImageResource(R.drawable.check_active);
                    }
                    selectedValues();
                }
            });
            return rowView;
        }

        /**
         * Joins the selected names with ";". When nothing is selected, valueText becomes
         * an empty string.
         */
        public void selectedValues() {
            // Order follows the contents list, not the order of clicks. For example, with A, B and
            // C, checking C and then A gives A;C.
            StringBuilder sb = new StringBuilder();
            for (CardContent cardContent : values) {
                if (cardContent.selected) {
                    sb.append(cardContent.name);
                    sb.append(";");
                }
            }
            // Drop the trailing separator
            String value = sb.toString();
            // Drops the trailing ";", for example "A;B;" becomes "A;B".
            if (!TextUtils.isEmpty(value))
                value = value.substring(0, value.length() - 1);

            // Writes to the card given to the constructor, which display() sets to the working
            // copy, not to oldCardDetail.
            detail.valueText = value;
        }

        @Override
        public CardContent getItem(int position) {
            // Returns null for an index out of range instead of throwing.
            if (position < 0 || position >= values.size()) {
                return null;
            }
            return values.get(position);
        }
    }
}
