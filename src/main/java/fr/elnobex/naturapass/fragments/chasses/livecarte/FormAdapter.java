/*
 * Renders a list of ObservationCardDetail form rows in a RecyclerView, showing for each row the
 * one input widget that matches its numeric type and writing what the user enters back into that
 * same detail object. onCreateViewHolder inflates a single layout that holds every widget group.
 * onBindViewHolder hides all the groups, shows the one for the row's type and attaches listeners
 * that capture the current detail. Because holders are recycled, listeners left from an earlier
 * bind are removed or replaced before text is set, so each value stays with its own detail. The
 * caller reads the results from the details, and refill swaps in a new list.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.CardContent;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.ObservationCardDetail;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.ScrollTextEvent;
import fr.elnobex.naturapass.fragments.pubication.Type32Value;
import fr.jaldalia.widget.ExpandableHeightListView;
import fr.jaldalia.widget.NewCardCompletionView;
import fr.jaldalia.widget.NewMultiSelectionSpinner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The details in values are the form's model and are edited in place by the row widgets; no
 * separate result is built.
 */
public class FormAdapter extends RecyclerView.Adapter<FormAdapter.ViewHolder> {
    private Context context;
    private ArrayList<ObservationCardDetail> values;
    /**
     * Overwritten on every type 40 bind, so it only refers to the checklist adapter of the row
     * bound most recently.
     */
    private Type40Adapter type40Adapter;
    /**
     * When true, a type 0 row shows observation.name instead of the detail's own valueText.
     */
    private boolean isSearch;
    private Observation observation;
    /**
     * Both typefaces are loaded once in the constructor and reused by every holder and by every
     * generated radio button.
     */
    private Typeface helevita_regular, helevita_bold;
    /**
     * Built from a String so the step is exactly 0.1; BigDecimal arithmetic then gives 0.2 + 0.1
     * as 0.3 rather than the double sum 0.30000000000000004.
     */
    private BigDecimal step = new BigDecimal("0.1");
    /**
     * Suggestion objects of the type 32 row bound most recently; rebuilt on each such bind and
     * also used to find the saved tokens to restore.
     */
    private List<Type32Value> listType32;
    private LayoutInflater inflater;
    /**
     * The list reference is stored as it is, so edits made through the rows land in the caller's
     * list.
     */
    public FormAdapter(Context context, Observation observation, ArrayList<ObservationCardDetail> values, boolean isSearch) {
        this.context = context;
        this.values = values;
        this.isSearch = isSearch;
        this.observation = observation;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        helevita_regular = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue-Roman.otf");
        helevita_bold = Typeface.createFromAsset(context.getAssets(), "helveticaneue-bold-webfont.ttf");
    }

    /**
     * Replaces the list reference and rebinds every visible row; details of the old list stop
     * receiving edits once their rows are rebound.
     */
    public void refill(ArrayList<ObservationCardDetail> values) {
        this.values = values;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.new_card_item_layout, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int i) {
        final ObservationCardDetail detail = values.get(i);
        viewHolder.tvTitle.setText(detail.name);
        // The divider is hidden only under the last row and must be set both ways, since a reused
        // holder may come from another position.
        if (i == values.size() - 1) {
            viewHolder.line.setVisibility(View.GONE);
        } else {
            viewHolder.line.setVisibility(View.VISIBLE);
        }
        int type = detail.type;
        // All twelve groups are hidden first because a recycled holder may still show the group of
        // its previous type; a type value with no case below leaves only the title visible.
        viewHolder.rlValue0.setVisibility(View.GONE);
        viewHolder.rlValue1.setVisibility(View.GONE);
        viewHolder.rlValue10.setVisibility(View.GONE);
        viewHolder.rlValue11.setVisibility(View.GONE);
        viewHolder.rlValue20.setVisibility(View.GONE);
        viewHolder.rlValue21.setVisibility(View.GONE);
        viewHolder.rlValue22.setVisibility(View.GONE);
        viewHolder.rlValue30.setVisibility(View.GONE);
        viewHolder.rlValue31.setVisibility(View.GONE);
        viewHolder.rlValue32.setVisibility(View.GONE);
        viewHolder.rlValue40.setVisibility(View.GONE);
        viewHolder.rlValue50.setVisibility(View.GONE);
        switch (type) {
            // uniquement au clavier alph.
            case 0:// simple
                viewHolder.rlValue0.setVisibility(View.VISIBLE);
                // In search mode the field starts from the observation name, but focus loss still
                // writes into detail.valueText.
                viewHolder.etValue0.setText(isSearch ? observation.name : detail.valueText);
                // setOnFocusChangeListener replaces the previous bind's listener, so only the
                // current detail is written, and only when focus leaves the field.
                viewHolder.etValue0.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            // code to execute when EditText loses focus
                            detail.valueText = viewHolder.etValue0.getText().toString();
                        }
                    }
                });
                break;
            case 1://multi line
                viewHolder.rlValue1.setVisibility(View.VISIBLE);
                // The watcher of the previous bind is removed before the text is set, so a reused
                // multi-line field only writes into the detail it currently shows.
                if (viewHolder.watcher1 != null) {
                    viewHolder.etValue1.removeTextChangedListener(viewHolder.watcher1);
                }
                // An empty valueText clears the field.
                viewHolder.etValue1.setText(detail.valueText);

                viewHolder.watcher1 = new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        // Each keystroke copies the whole field text into valueText, so no focus
                        // change is needed to keep the value.
                        detail.valueText = viewHolder.etValue1.getText().toString();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable arg0) {
                    }
                };
                viewHolder.etValue1.addTextChangedListener(viewHolder.watcher1);
                break;
            // sur clavier num. avec une fleche haut/bas.
            case 10:// entier
                viewHolder.rlValue10.setVisibility(View.VISIBLE);
                // Removing the old watcher before setText keeps the initial text from being parsed
                // into the detail of the row this holder showed before.
                if (viewHolder.watcher10 != null) {
                    viewHolder.etValue10.removeTextChangedListener(viewHolder.watcher10);
                }
                // Zero and negative counts both display as 0.
                if (detail.valueInt > 0) {
                    viewHolder.etValue10.setText(String.valueOf(detail.valueInt));
                } else {
                    viewHolder.etValue10.setText("0");
                }
                viewHolder.ivArrowDownInt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Down stops at 0: 1 becomes 0, and at 0 nothing happens; the setText then
                        // runs the watcher, which parses the same number back.
                        if (detail.valueInt >= 1) {
                            detail.valueInt--;
                            viewHolder.etValue10.setText(String.valueOf(detail.valueInt));
                        }
                    }
                });
                viewHolder.ivArrowUpInt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Up has no upper limit; the new text is parsed back into valueInt by the
                        // watcher.
                        detail.valueInt++;
                        viewHolder.etValue10.setText(String.valueOf(detail.valueInt));
                    }
                });
                viewHolder.watcher10 = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        try {
                            detail.valueInt = Integer.parseInt(viewHolder.etValue10.getText().toString());
                        } catch (Exception e) {
                            detail.valueInt = 0;
                        }
                    }
                };
                viewHolder.etValue10.addTextChangedListener(viewHolder.watcher10);
                break;
            case 11:// REEL
                viewHolder.rlValue11.setVisibility(View.VISIBLE);
                // Same ordering as the integer case: the old watcher goes before the initial
                // setText.
                if (viewHolder.watcher11 != null) {
                    viewHolder.etValue11.removeTextChangedListener(viewHolder.watcher11);
                }
                // Zero and negative values both display as 0.0.
                if (detail.valueReal > 0) {
                    viewHolder.etValue11.setText(String.valueOf(detail.valueReal));
                } else {
                    viewHolder.etValue11.setText("0.0");
                }
                viewHolder.ivArrowDownReal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The arrows only set the text; the watcher parses it into valueReal. Down
                        // acts from 0.1 upward, so 0.3 becomes 0.2 and 0.05 is left as it is. The
                        // BigDecimal is built from String.valueOf so the stepped number is the
                        // decimal form the field shows.
                        if (detail.valueReal >= 0.1) {
                            BigDecimal valueReal = new BigDecimal(String.valueOf(detail.valueReal));
                            BigDecimal result = valueReal.subtract(step);
                            viewHolder.etValue11.setText(result.toPlainString());
                        }
                    }
                });
                viewHolder.ivArrowUpReal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Up adds exactly 0.1, so 2.5 becomes 2.6; toPlainString avoids exponent
                        // notation in the field.
                        BigDecimal valueReal = new BigDecimal(String.valueOf(detail.valueReal));
                        BigDecimal result = valueReal.add(step);
                        viewHolder.etValue11.setText(result.toPlainString());
                    }
                });
                viewHolder.watcher11 = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // An empty or malformed field stores 0.0 while the text stays as typed.
                        try {
                            double temp = Double.valueOf(viewHolder.etValue11.getText().toString());
                            detail.valueReal = temp;
                        } catch (Exception e) {
                            detail.valueReal = 0.0D;
                        }
                    }
                };
                viewHolder.etValue11.addTextChangedListener(viewHolder.watcher11);
                break;
            // sur clavier tel.
            case 20: // DATE jj/mm/aa
                viewHolder.rlValue20.setVisibility(View.VISIBLE);
                // A valueLong of 0 or less means no date chosen, so the label is cleared.
                if (detail.valueLong > 0) {
                    // The saved milliseconds are formatted by DateUtils with the dd/MM/yyyy
                    // pattern.
                    viewHolder.tvValue20.setText(DateUtils.longToStringDateTime("dd/MM/yyyy", detail.valueLong));
                } else {
                    viewHolder.tvValue20.setText("");
                }
                viewHolder.rlValue20.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens on the saved date, or on today when none is set.
                        Calendar c = Calendar.getInstance();
                        if (detail.valueLong > 0) {
                            c.setTimeInMillis(detail.valueLong);
                        }

                        int year = c.get(Calendar.YEAR);
                        int month = c.get(Calendar.MONTH);
                        int day = c.get(Calendar.DAY_OF_MONTH);
                        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // The picker month is zero-based, hence the +1; day 5 and month
                                // index 2 give the label 5/3/ followed by the year, without zero
                                // padding. valueLong is then parsed from that label with
                                // dd/MM/yyyy, so label and value are updated together.
                                viewHolder.tvValue20.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                                detail.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy", viewHolder.tvValue20.getText().toString());
                            }
                        }, year, month, day);
                        datePickerDialog.show();
                    }
                });
                break;
            // Same pattern as the date row: a non-positive valueLong clears the label, and a click
            // opens a picker seeded from the saved value.
            case 21: // HEURE hh:mm
                viewHolder.rlValue21.setVisibility(View.VISIBLE);

                if (detail.valueLong > 0) {
                    String time = DateUtils.getHour(detail.valueLong);
                    viewHolder.tvValue21.setText(time);
                } else {
                    viewHolder.tvValue21.setText("");
                }
                viewHolder.rlValue21.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int hour;
                        int minute;
                        if (detail.valueLong > 0) {
                            // The saved value is reduced modulo one day (86,400,000 ms) and split
                            // on the raw milliseconds: 37,800,000 ms gives hour 10 (37,800,000 /
                            // 3,600,000) and a 1,800,000 ms remainder that rounds to minute 30.
                            long millis = detail.valueLong % (24 * 3600 * 1000);
                            hour = (int) (millis / (60 * 60 * 1000));
                            minute = (int) Math.round(((millis % (60 * 60 * 1000))) / (double) (60 * 1000));
                        } else {
                            // With no saved value the picker starts at the current hour and
                            // minute.
                            Calendar c = Calendar.getInstance();
                            hour = c.get(Calendar.HOUR_OF_DAY);
                            minute = c.get(Calendar.MINUTE);
                        }
                        TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Both parts are zero padded, so 9 and 5 give 09:05; that string
                                // is shown and handed to DateUtils.getHourInMillis for the stored
                                // value.
                                String time = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute);
                                viewHolder.tvValue21.setText(time);
                                detail.valueLong = DateUtils.getHourInMillis(time);
                            }
                        }, hour, minute, true);
                        timePickerDialog.show();
                    }
                });
                break;
            case 22: // DATE+HEURE
                viewHolder.rlValue22.setVisibility(View.VISIBLE);
                if (detail.valueLong > 0) {
                    String value = DateUtils.longToStringDateTime("dd/MM/yyyy HH:mm", detail.valueLong);
                    viewHolder.tvValue22.setText(value);
                } else {
                    viewHolder.tvValue22.setText("");
                }
                viewHolder.rlValue22.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // c is final because the nested date listener reads it for the time
                        // picker's start, giving the saved time or the current one.
                        final Calendar c = Calendar.getInstance();
                        if (detail.valueLong > 0) {
                            c.setTimeInMillis(detail.valueLong);
                        }
                        int year = c.get(Calendar.YEAR);
                        int month = c.get(Calendar.MONTH);
                        int day = c.get(Calendar.DAY_OF_MONTH);

                        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // The date part is not zero padded while the time part is, so day
                                // 5, month index 2 and 9:05 give 5/3/ plus the year, a space and
                                // 09:05.
                                final String date = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
                                int hour = c.get(Calendar.HOUR_OF_DAY);
                                int minute = c.get(Calendar.MINUTE);
                                // The time picker opens only after a date is chosen; cancelling it
                                // leaves label and valueLong unchanged, since both are set only in
                                // onTimeSet.
                                TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        String time = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute);
                                        String dateTime = date + " " + time;
                                        viewHolder.tvValue22.setText(dateTime);
                                        detail.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy HH:mm", dateTime);
                                    }
                                }, hour, minute, true);
                                timePickerDialog.show();
                            }
                        }, year, month, day);
                        datePickerDialog.show();
                    }
                });
                break;
            // Combo row: position 0 of the spinner is a prompt string, so content n sits at
            // position n + 1.
            case 30:// combo
                viewHolder.rlValue30.setVisibility(View.VISIBLE);
                final ArrayList<CardContent> contents = detail.contents;
                List<String> samples = new ArrayList<>();
                samples.add(context.getString(R.string.choise_type));
                for (CardContent type30Simple : contents) {
                    samples.add(type30Simple.name);
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.new_spinner_item, samples);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                viewHolder.spValue30.setAdapter(adapter);
                if (!TextUtils.isEmpty(detail.valueText)) {
                    // getPosition matches the saved text with String equals, so the case must
                    // match exactly, unlike the other list types, which use equalsIgnoreCase.
                    int position = adapter.getPosition(detail.valueText);
                    viewHolder.spValue30.setSelection(position);
                }
                // Choosing the prompt at position 0 clears valueText; any later position p stores
                // the name of contents[p - 1], so position 2 stores the second content's name.
                viewHolder.spValue30.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position > 0) {
                            detail.valueText = contents.get(position - 1).name;
                        } else {
                            detail.valueText = "";
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                break;
            // Multi-select row: the names of the contents become the spinner items in their list
            // order.
            case 31:// checkbox
                viewHolder.rlValue31.setVisibility(View.VISIBLE);
                // This local values shadows the adapter field of the same name for the rest of the
                // switch block.
                final ArrayList<CardContent> values = detail.contents;
                List<String> items = new ArrayList<>();
                for (CardContent value : values) {
                    items.add(value.name);
                }
                // A row without contents gets a disabled spinner and no items are set.
                if (items.size() > 0) {
                    viewHolder.spValue31.setItems(items, new NewMultiSelectionSpinner.DialogListener() {
                        @Override
                        public void onClick(boolean isEnough) {
                            // Each dialog click rewrites valueText from the spinner's current
                            // selection.
                            detail.valueText = viewHolder.spValue31.getSelectedItemsAsStringNotSpace();
                        }
                    });
                    if (!TextUtils.isEmpty(detail.valueText)) {
                        // Restoring splits valueText on ";", so the stored text is read back as a
                        // semicolon-separated list of names.
                        String[] type31 = detail.valueText.split(";");
                        viewHolder.spValue31.setSelection(type31);
                    }
                    viewHolder.spValue31.setEnabled(true);
                } else {
                    viewHolder.spValue31.setEnabled(false);
                }
                break;
            case 32:// checkbox auto completion
                viewHolder.rlValue32.setVisibility(View.VISIBLE);
                // Old tokens are removed because the holder may have shown another type 32 row
                // before; its listener is dropped first so that row's value stays as it was.
                viewHolder.completionView.setTokenListener(null);
                viewHolder.completionView.getText().clear();
                List<CardContent> datas = detail.contents;

                // The suggestion objects are rebuilt on each bind, so their selected flags start
                // cleared before the saved tokens are added.
                listType32 = new ArrayList<>();
                for (CardContent type32Simple : datas) {
                    listType32.add(new Type32Value(type32Simple.name));
                }
                ArrayAdapter<Type32Value> adapter32 = new FilteredArrayAdapter<Type32Value>(context, android.R.layout.simple_list_item_1, listType32) {
                    @Override
                    protected boolean keepObject(Type32Value obj, String mask) {
                        mask = mask.toLowerCase(Locale.US);
                        return !obj.isSeleced() && obj.getName().toLowerCase(Locale.US).contains(mask);
                    }

                    @SuppressLint("ViewHolder")
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // A recycled row view is reused; a new one is inflated only when none is
                        // passed in.
                        if (convertView == null) {
                            LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = l.inflate(android.R.layout.simple_list_item_1, parent, false);
                        }
                        Type32Value p = getItem(position);
                        TextView t = (TextView) convertView.findViewById(android.R.id.text1);
                        t.setText(p.getName());
                        t.setTextColor(ContextCompat.getColor(context, R.color.agenda_bg_top));
                        return convertView;
                    }
                };
                viewHolder.completionView.setAdapter(adapter32);
                // Suggestions appear after one typed character, and the same value can't be added
                // twice as a token.
                viewHolder.completionView.setThreshold(1);
                viewHolder.completionView.allowDuplicates(false);
                viewHolder.completionView.setTokenListener(new TokenCompleteTextView.TokenListener() {
                    @Override
                    public void onTokenAdded(Object token) {
                        // init or no one selected
                        final Type32Value mI = (Type32Value) token;
                        // The selected check keeps a token that is already marked from rewriting
                        // valueText a second time.
                        if (mI != null && !mI.isSeleced()) {
                            mI.setIsSeleced(true);
                            updateTokenConfirmation();
                        }
                    }

                    @Override
                    public void onTokenRemoved(Object token) {
                        final Type32Value mI = (Type32Value) token;
                        if (mI != null && mI.isSeleced()) {
                            mI.setIsSeleced(false);
                            updateTokenConfirmation();
                        }

                        // A confirmation is shown after every removal. The first listener does
                        // nothing, so the removal stands; the second adds the same object back,
                        // which runs onTokenAdded, marks it selected again and restores it in
                        // valueText.
                        CommonMethods.showConfirmMessage((MainActivity) context, R.string.app_name, R.string.delete_element_msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mI != null) {
                                    viewHolder.completionView.addObject(mI);
                                }
                            }
                        });

                    }

                    private void updateTokenConfirmation() {

                        // Joins the token names in order with ";" and no trailing separator, so
                        // tokens Deer and Fox give "Deer;Fox". If getObjects is null, valueText is
                        // left unchanged.
                        final StringBuilder sb = new StringBuilder("");
                        if (viewHolder.completionView.getObjects() != null) {
                            int size = viewHolder.completionView.getObjects().size();
                            for (int i = 0; i < size; i++) {

                                sb.append(viewHolder.completionView.getObjects().get(i).getName());
                                if (i < size - 1) {
                                    sb.append(";");
                                }
                            }
                            detail.valueText = sb.toString();
                        }
                    }
                });
                // Clicking a token deletes it, which goes through onTokenRemoved and its
                // confirmation.
                viewHolder.completionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);

                if (!TextUtils.isEmpty(detail.valueText)) {
                    String[] type32 = detail.valueText.split(";");
                    // Each saved name is matched case-insensitively to the first suggestion with
                    // that name; names with no match are dropped. The token listener is already
                    // active here, so every addObject rewrites valueText, which ends up holding
                    // only the matched names, spelled as in the suggestions.
                    for (int k = 0; k < type32.length; k++) {
                        String result32 = type32[k];
                        for (int idx = 0; idx < listType32.size(); idx++) {
                            if (result32.equalsIgnoreCase(listType32.get(idx).getName())) {
                                viewHolder.completionView.addObject(listType32.get(idx));
                                break;
                            }
                        }
                    }

                }
                break;
            // Checklist row: the saved names mark the matching contents before the nested list is
            // built.
            case 40://list coche + nb
                viewHolder.rlValue40.setVisibility(View.VISIBLE);
                final ArrayList<CardContent> type40Simples = detail.contents;
                if (!TextUtils.isEmpty(detail.valueText)) {
                    String[] results = detail.valueText.split(";");

                    for (String result : results) {
                        for (CardContent type40Simple : type40Simples) {
                            if (result.equalsIgnoreCase(type40Simple.name)) {
                                // The flag is set on the shared CardContent objects, so it stays
                                // on them across later binds.
                                type40Simple.selected = true;
                                break;
                            }
                        }
                    }
                }
                // A new Type40Adapter is built on each bind from the contents and the detail, and
                // it replaces the type40Adapter field.
                type40Adapter = new Type40Adapter(context, type40Simples, detail, -1);
                viewHolder.lsValue40.setAdapter(type40Adapter);
                break;
            case 50: //liste radio
                viewHolder.rlValue50.setVisibility(View.VISIBLE);
                final ArrayList<CardContent> type50Simples = detail.contents;
                // The listener is removed before the buttons are rebuilt, so removing and
                // re-checking buttons doesn't write into any detail.
                viewHolder.rgValue50.setOnCheckedChangeListener(null);
                viewHolder.rgValue50.removeAllViews();
                int k = 0;
                for (CardContent subCartValue : type50Simples) {
                    RadioButton customRadioButton = new RadioButton(context);
                    // Ids are 0, 2, 4 and so on by position, which keeps them distinct within the
                    // group so the RadioGroup can track the checked button.
                    customRadioButton.setId(k * 2);
                    customRadioButton.setText(subCartValue.name);
                    customRadioButton.setButtonDrawable(R.drawable.radio_selector_new);
                    customRadioButton.setTypeface(helevita_regular);
                    // On API 17 and above the direction is set to RTL, which puts the radio
                    // drawable after the text.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        customRadioButton.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    }
                    // Padding and width come from dimension resources, read as pixels and
                    // truncated to int.
                    int padding = (int) context.getResources().getDimension(R.dimen.dimen_five);
                    int paddingRight = (int) context.getResources().getDimension(R.dimen.geo_margin_button);
                    customRadioButton.setPadding(0, padding, paddingRight, padding);
                    int width = (int) context.getResources().getDimension(R.dimen.popup_with);
                    customRadioButton.setWidth(width);
                    setTextAppearance(customRadioButton, context, android.R.style.TextAppearance_Medium);
                    customRadioButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                    // Checking before addView lets the RadioGroup take this button as its checked
                    // one when it is added; the saved text is matched case-insensitively.
                    if (!TextUtils.isEmpty(detail.valueText) && detail.valueText.equalsIgnoreCase(subCartValue.name)) {
                        customRadioButton.setChecked(true);
                    }
                    viewHolder.rgValue50.addView(customRadioButton);
                    k++;
                }
                // Attached only after all buttons exist, so only user changes reach the detail.
                viewHolder.rgValue50.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Stores the label of the checked button, the same name the restore step
                        // above compares against.
                        RadioButton radioButton = group.findViewById(viewHolder.rgValue50.getCheckedRadioButtonId());
                        detail.valueText = radioButton.getText().toString();
                    }
                });
                break;
        }
    }

    /**
     * Before API 23 the Context-taking overload is used; from 23 on, the resource-only overload is
     * used.
     */
    public void setTextAppearance(RadioButton radioButton, Context context, int resId) {
        if (Build.VERSION.SDK_INT < 23) {
            radioButton.setTextAppearance(context, resId);
        } else {
            radioButton.setTextAppearance(resId);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the current list, so the count follows any refill.
        return values.size();
    }

    /**
     * An inner, non-static class so its constructor can use the adapter's typefaces and
     * overrideFonts.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public RelativeLayout rlValue10,
                rlValue0,
                rlValue20,
                rlValue11,
                rlValue1,
                rlValue21,
                rlValue22,
                rlValue30,
                rlValue31,
                rlValue32,
                rlValue40,
                rlValue50;
        public TextView tvTitle;
        public EditText etValue10, etValue11;
        public TextView tvValue20, tvValue21, tvValue22;
        public EditText etValue0, etValue1;
        public RelativeLayout ivArrowDownInt, ivArrowUpInt, ivArrowDownReal, ivArrowUpReal;
        public Spinner spValue30;
        public NewMultiSelectionSpinner spValue31;
        public RadioGroup rgValue50;
        public ExpandableHeightListView lsValue40;
        public View line;
        public NewCardCompletionView completionView;
        /**
         * Kept per holder so the next bind can remove the watchers before it sets new text.
         */
        private TextWatcher watcher1, watcher10, watcher11;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            rlValue10 = view.findViewById(R.id.value10);
            rlValue0 = view.findViewById(R.id.value0);
            rlValue20 = view.findViewById(R.id.value20);
            rlValue11 = view.findViewById(R.id.value11);
            rlValue1 = view.findViewById(R.id.value1);
            rlValue21 = view.findViewById(R.id.value21);
            rlValue22 = view.findViewById(R.id.value22);
            rlValue30 = view.findViewById(R.id.value30);
            rlValue31 = view.findViewById(R.id.value31);
            rlValue32 = view.findViewById(R.id.value32);
            rlValue40 = view.findViewById(R.id.value40);
            rlValue50 = view.findViewById(R.id.value50);
            tvTitle = view.findViewById(R.id.title);
            etValue10 = view.findViewById(R.id.tv_count_value10);
            etValue11 = view.findViewById(R.id.tv_count_value11);
            tvValue20 = view.findViewById(R.id.tv_value20);
            tvValue21 = view.findViewById(R.id.tv_value21);
            tvValue22 = view.findViewById(R.id.tv_value22);
            etValue0 = view.findViewById(R.id.et_value0);
            etValue1 = view.findViewById(R.id.et_value1);
            ivArrowDownInt = view.findViewById(R.id.arrow_down_int);
            ivArrowUpInt = view.findViewById(R.id.arrow_up_int);
            ivArrowDownReal = view.findViewById(R.id.arrow_down_real);
            ivArrowUpReal = view.findViewById(R.id.arrow_up_real);
            spValue30 = view.findViewById(R.id.spinner_30);
            spValue31 = view.findViewById(R.id.spinner_31);
            rgValue50 = view.findViewById(R.id.radio_value50);
            lsValue40 = view.findViewById(R.id.lst_value40);
            line = view.findViewById(R.id.line);
            completionView = view.findViewById(R.id.completionvalue_32);
            lsValue40.setExpanded(true);
            etValue1.setOnTouchListener(new ScrollTextEvent());
            // The bold title typeface is set after the recursive pass, so the regular font applied
            // to every TextView doesn't overwrite it.
            overrideFonts(view);
            tvTitle.setTypeface(helevita_bold);
        }
    }

    /**
     * Walks the view tree recursively and gives every TextView leaf the regular typeface; EditText
     * and Button extend TextView, so they get it through that branch.
     */
    public void overrideFonts(final View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(child);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(helevita_regular);
            } else if (v instanceof EditText) {
                ((EditText) v).setTypeface(helevita_regular);
            } else if (v instanceof Button) {
                ((Button) v).setTypeface(helevita_regular);
            }
        } catch (Exception e) {
            // Each recursive call has its own try, so a failure on one view is logged and its
            // siblings are still processed.
            Logger.e(this.getClass()
                    .getName(), "", e);
        }
    }

}
