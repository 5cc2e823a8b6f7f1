/*
 * Edits one value of an observation card on a form screen. It shows only the input widget that
 * matches the card's numeric type code and sends every edit into a working copy of the card.
 * onCreate restores the favorite, the origin code and the original card, then clones the card
 * through a Parcel. onCreateView binds the views, calls display() to wire the widget for the type,
 * and colours the screen by origin. The validate button checks required fields, copies the type's
 * one field back into the original card, sets a preference flag and goes back. The origin code
 * also picks which of three variant widgets serve types 31 and 32.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import fr.elnobex.naturapass.fragments.pubication.Type32Value;
import fr.jaldalia.widget.ExpandableHeightListView;
import fr.jaldalia.widget.NewCardCompletionView;
import fr.jaldalia.widget.NewMapCardCompletionView;
import fr.jaldalia.widget.NewMapMultiSelectionSpinner;
import fr.jaldalia.widget.NewMultiSelectionSpinner;
import fr.jaldalia.widget.NewPubCardCompletionView;
import fr.jaldalia.widget.NewPubMultiSelectionSpinner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EditCardValueFragment extends BaseSignalerQuoiFragment implements View.OnClickListener {

    private TextView tvTitle;

    /**
     * Working copy cloned from oldCardDetail in onCreate. Every input listener in display() writes
     * here, so edits reach the original card only when the validate branch of onClick copies them
     * across.
     */
    private ObservationCardDetail cardDetail;

    /**
     * Text inputs named after the type code they serve: 10 is an integer, 11 a real number, 0
     * single-line text and 1 multi-line text.
     */
    private EditText etValue10, etValue11, etValue0, etValue1;

    /**
     * One container per type code, matched by the numeric suffix. display() makes visible only the
     * container whose suffix equals cardDetail.type, so a type outside these twelve codes leaves
     * all of them hidden.
     */
    private RelativeLayout rlValue10, rlValue0, rlValue20, rlValue11, rlValue1, rlValue21, rlValue22, rlValue30, rlValue31, rlValue32, rlValue40, rlValue50;

    /**
     * Plus, minus and field icons whose drawables display() swaps for the publication and map
     * origins. Other origins keep the drawables from the layout.
     */
    private ImageView iv_plus, iv_minus, iv_plusr, iv_minusr, icon_value20, icon_value21, icon_value22, icon_value0, spinner_icon, spinner31_icon;

    /**
     * Clickable area that raises the integer value by one; display() wires it for type 10 only.
     */
    private RelativeLayout ivArrowUpInt;

    /**
     * Clickable area that lowers the integer value by one, stopping at zero.
     */
    private RelativeLayout ivArrowDownInt;

    /**
     * Clickable area that raises the real value by step.
     */
    private RelativeLayout ivArrowUpReal;

    /**
     * Clickable area that lowers the real value by step, active only while the value is at least
     * 0.1.
     */
    private RelativeLayout ivArrowDownReal;

    /**
     * Read-only text showing the picked date (20), time (21) or date and time (22); tapping the
     * surrounding container opens the pickers.
     */
    private TextView tvValue20, tvValue21, tvValue22;

    /**
     * Single-choice spinner for type 30. Its adapter has a placeholder at position 0, so every
     * real choice sits one position after its index in the card contents.
     */
    private Spinner spValue30;

    /**
     * Multi-select widget for type 31 used by origins other than publication and map; the other
     * two variants are hidden when this one is used.
     */
    private NewMultiSelectionSpinner spValue31;

    /**
     * Multi-select variant for type 31 used when the screen comes from the publication origin.
     */
    private NewPubMultiSelectionSpinner spPubValue31;

    /**
     * Multi-select variant for type 31 used by the map and sentinel origins.
     */
    private NewMapMultiSelectionSpinner spMapValue31;

    /**
     * Radio group for type 50. Its buttons are built in code from the card contents each time
     * display() runs.
     */
    private RadioGroup rgValue50;

    /**
     * List of checkable rows for type 40. It is put in expanded mode in onCreateView before
     * display() gives it an adapter.
     */
    private ExpandableHeightListView lsValue40;

    private Type40Adapter type40Adapter;

    /**
     * Favorite passed in by the caller. Its specific field decides isSearch, so it must be present
     * when onCreate runs.
     */
    private PublicationFavorite publicationFavorite;

    /**
     * Token input for type 32 used by origins other than publication and map.
     */
    private NewCardCompletionView completionView;

    /**
     * Token input for type 32 used by the publication origin.
     */
    private NewPubCardCompletionView completionViewPub;

    /**
     * Token input for type 32 used by the map and sentinel origins.
     */
    private NewMapCardCompletionView completionViewMap;

    /**
     * One Type32Value per content name for type 32. Its selected flags are shared by the
     * suggestion filter and the token listener, so a chosen name is no longer offered.
     */
    private List<Type32Value> listType32;

    /**
     * Card handed in through the arguments. It is what onSaveInstanceState stores and what the
     * validate branch writes into, so unvalidated edits in the copy are lost on recreation and the
     * copy is rebuilt from this card.
     */
    private ObservationCardDetail oldCardDetail;

    private RelativeLayout rl_top, rl_bottom;

    private RadioButton rbValue50;

    /**
     * True when the favorite's specific field equals 1. For a type 0 card the text field then
     * starts with the card name instead of the stored text.
     */
    private boolean isSearch = false;

    /**
     * Increment for the real-number arrows, kept as a BigDecimal so repeated steps stay exact.
     * With doubles, 0.2 + 0.1 gives 0.30000000000000004, while here it gives 0.3.
     */
    private BigDecimal step = new BigDecimal("0.1");

    /**
     * Validate button. onCreateView registers this fragment as its click listener, and onClick
     * handles it under the id btn_suivant.
     */
    private RelativeLayout btnValider;

    /**
     * Italic description line under the title; only its typeface is set here.
     */
    private TextView form_des;

    // 100: publication form, 105 / 122: map forms, anything else: agenda style
    private int from = NPConstants.FROM_MUR;

    /**
     * Packs the origin, favorite and card into arguments under the keys "from", "favorite" and
     * "card", which onCreate reads back on first creation.
     */
    public static EditCardValueFragment getInstance(PublicationFavorite publicationFavorite, ObservationCardDetail cardDetail, int from) {
        Bundle bundle = new Bundle();
        bundle.putInt("from", from);
        bundle.putParcelable("favorite", publicationFavorite);
        bundle.putParcelable("card", cardDetail);
        EditCardValueFragment fragment = new EditCardValueFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved bundle takes precedence over the arguments, so after recreation the values come
        // from what onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null) {
            publicationFavorite = savedInstanceState.getParcelable("favorite");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            oldCardDetail = savedInstanceState.getParcelable("card");
        } else {
            // Without arguments the favorite and card stay null and the origin falls back to
            // FROM_MUR. The lines below dereference both, so the factory method is the expected
            // way in.
            publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments().getParcelable("favorite") : null;
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;

            oldCardDetail = getArguments() != null ? (ObservationCardDetail) getArguments().getParcelable("card") : null;
        }

        // Read before cloning because display() relies on isSearch when it prefills a single-line
        // text card.
        isSearch = this.publicationFavorite.specific == 1;
        // Work on a copy so the original card only changes on validation
        Parcel mPublicationFavorite = Parcel.obtain();
        // Serialises the original card into the pooled parcel so CREATOR can build an independent
        // object from the same bytes.
        oldCardDetail.writeToParcel(mPublicationFavorite, 0);
        // Rewinds the parcel, because after writing the read position sits at the end and
        // createFromParcel would read nothing useful.
        mPublicationFavorite.setDataPosition(0);
        cardDetail = ObservationCardDetail.CREATOR.createFromParcel(mPublicationFavorite);
        // The parcel is returned to the pool here because nothing uses it after the copy is built.
        mPublicationFavorite.recycle();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the original card rather than the working copy, so onCreate can clone it again on
        // restore.
        outState.putParcelable("favorite", publicationFavorite);
        outState.putParcelable("card", oldCardDetail);
        outState.putInt("from", from);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates the shared layout that holds every type's container; display() decides which of
        // them stay visible.
        View view = inflater.inflate(R.layout.edit_card_value_new_layout, container, false);
        btnValider = (RelativeLayout) view.findViewById(R.id.btn_suivant);
        rl_top = (RelativeLayout) view.findViewById(R.id.rl_top);
        rl_bottom = (RelativeLayout) view.findViewById(R.id.rl_bottom);
        rlValue10 = (RelativeLayout) view.findViewById(R.id.value10);
        rlValue0 = (RelativeLayout) view.findViewById(R.id.value0);
        rlValue20 = (RelativeLayout) view.findViewById(R.id.value20);
        rlValue11 = (RelativeLayout) view.findViewById(R.id.value11);
        rlValue1 = (RelativeLayout) view.findViewById(R.id.value1);
        rlValue21 = (RelativeLayout) view.findViewById(R.id.value21);
        rlValue22 = (RelativeLayout) view.findViewById(R.id.value22);
        rlValue30 = (RelativeLayout) view.findViewById(R.id.value30);
        rlValue31 = (RelativeLayout) view.findViewById(R.id.value31);
        rlValue32 = (RelativeLayout) view.findViewById(R.id.value32);
        rlValue40 = (RelativeLayout) view.findViewById(R.id.value40);
        rlValue50 = (RelativeLayout) view.findViewById(R.id.value50);

        tvTitle = (TextView) view.findViewById(R.id.title);

        etValue10 = (EditText) view.findViewById(R.id.tv_count_value10);
        iv_plus = (ImageView) view.findViewById(R.id.iv_plus);
        iv_minus = (ImageView) view.findViewById(R.id.iv_minus);

        etValue11 = (EditText) view.findViewById(R.id.tv_count_value11);
        iv_plusr = (ImageView) view.findViewById(R.id.iv_plusr);
        iv_minusr = (ImageView) view.findViewById(R.id.iv_minusr);

        tvValue20 = (TextView) view.findViewById(R.id.tv_value20);
        icon_value20 = (ImageView) view.findViewById(R.id.icon_value20);

        etValue0 = (EditText) view.findViewById(R.id.et_value0);
        icon_value0 = (ImageView) view.findViewById(R.id.icon_value0);

        etValue1 = (EditText) view.findViewById(R.id.et_value1);

        tvValue21 = (TextView) view.findViewById(R.id.tv_value21);
        icon_value21 = (ImageView) view.findViewById(R.id.icon_value21);

        tvValue22 = (TextView) view.findViewById(R.id.tv_value22);
        icon_value22 = (ImageView) view.findViewById(R.id.icon_value22);

        ivArrowDownInt = (RelativeLayout) view.findViewById(R.id.arrow_down_int);
        ivArrowUpInt = (RelativeLayout) view.findViewById(R.id.arrow_up_int);

        ivArrowDownReal = (RelativeLayout) view.findViewById(R.id.arrow_down_real);
        ivArrowUpReal = (RelativeLayout) view.findViewById(R.id.arrow_up_real);

        spValue30 = (Spinner) view.findViewById(R.id.spinner_30);
        spinner_icon = (ImageView) view.findViewById(R.id.spinner_icon);
        spValue31 = (NewMultiSelectionSpinner) view.findViewById(R.id.spinner_31);
        spPubValue31 = (NewPubMultiSelectionSpinner) view.findViewById(R.id.spinner_pub_31);
        spMapValue31 = (NewMapMultiSelectionSpinner) view.findViewById(R.id.spinner_map_31);
        spinner31_icon = (ImageView) view.findViewById(R.id.spinner31_icon);

        rgValue50 = (RadioGroup) view.findViewById(R.id.radio_value50);

        lsValue40 = (ExpandableHeightListView) view.findViewById(R.id.lst_value40);
        // Expanded mode is set here, before display() assigns the type-40 adapter.
        lsValue40.setExpanded(true);

        completionView = (NewCardCompletionView) view.findViewById(R.id.completionvalue_32);
        completionViewPub = (NewPubCardCompletionView) view.findViewById(R.id.completionvalue_pub_32);
        completionViewMap = (NewMapCardCompletionView) view.findViewById(R.id.completionvalue_map_32);
        form_des = (TextView) view.findViewById(R.id.form_des);

        // Ties the validate button to onClick in this class, where the required-field check and
        // the copy-back happen.
        btnValider.setOnClickListener(this);

        // display() must run after every findViewById above, because each case of its switch uses
        // some of these fields. setupViews follows once the widgets are configured.
        display();
        setupViews(view, true);

        tvTitle.setTypeface(helevita_bold);
        form_des.setTypeface(helevita_italic);

        int bgColor = 0, bottom_layout_color = 0;

        // Origin picks the page and bar colours and the button drawable: publication first, then
        // map or sentinel, and any other origin gets the agenda colours and the header call
        // without an origin.
        if (from == NPConstants.FROM_MUR) {
            bgColor = ContextCompat.getColor(mActivity, R.color.publication_bg);
            bottom_layout_color = ContextCompat.getColor(mActivity, R.color.publication_bottom_bg);
            btnValider.setBackgroundResource(R.drawable.newpub_bg_publier);
            setupHeaderControl(view, getString(R.string.form_des_title), from);
        } else if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
            bgColor = ContextCompat.getColor(mActivity, R.color.new_map_bg);
            bottom_layout_color = ContextCompat.getColor(mActivity, R.color.map_form_bottom);
            btnValider.setBackgroundResource(R.drawable.newmap_publier_button);
            setupHeaderControl(view, getString(R.string.form_des_title), from);
        } else {
            bgColor = ContextCompat.getColor(mActivity, R.color.agenda_bg);
            bottom_layout_color = ContextCompat.getColor(mActivity, R.color.agenda_bottom_bg);
            btnValider.setBackgroundResource(R.drawable.agenda_bg_button_envoyer);
            setupHeaderControl(view, getString(R.string.form_des_title));
        }

        // The whole page takes the background colour chosen above.
        view.setBackgroundColor(bgColor);

        // The top and bottom bars share one colour, the bottom-bar colour of the chosen origin.
        rl_top.setBackgroundColor(bottom_layout_color);
        rl_bottom.setBackgroundColor(bottom_layout_color);
        return view;
    }

    /**
     * Shows the container that matches the card type, fills its widget from the working copy, and
     * registers listeners that write user changes back into that copy. An unknown type leaves
     * everything hidden and no listener set. addTextChangedListener adds a listener each time it
     * is called, so running this method twice would stack duplicate watchers on the text fields.
     */
    public void display() {

        tvTitle.setText(cardDetail.name);

        // Each visibility line compares the same type code, so at most one container is visible.
        // For example, type 31 shows only rlValue31.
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
            case 10: // integer
                // For origins other than publication and map the colours and drawables from the
                // layout are kept.
                if (from == NPConstants.FROM_MUR) {
                    etValue10.setTextColor(ContextCompat.getColor(mActivity, R.color.publication_color));
                    iv_minus.setImageResource(R.drawable.pub_ic_minus_green);
                    iv_plus.setImageResource(R.drawable.pub_ic_plus_green);
                } else if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
                    etValue10.setTextColor(ContextCompat.getColor(mActivity, R.color.map_top_bar_bg));
                    iv_minus.setImageResource(R.drawable.ic_map_minus);
                    iv_plus.setImageResource(R.drawable.ic_map_plus);
                }
                // The initial text is set before the watcher below is added, so this fill does not
                // go through parsing.
                etValue10.setText(String.valueOf(cardDetail.valueInt));

                ivArrowDownInt.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The down arrow stops at zero: from 1 it goes to 0, then further taps do
                        // nothing. Typed text is parsed as it stands, so a value entered by hand
                        // is not clamped.
                        if (cardDetail.valueInt >= 1) {
                            cardDetail.valueInt--;
                            // setText also fires the watcher below, which parses the same number
                            // back into valueInt, so the field and the value stay in step.
                            etValue10.setText(String.valueOf(cardDetail.valueInt));
                        }
                    }
                });
                ivArrowUpInt.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Up has no upper bound; each tap adds one and updates the field.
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
                            // Text that does not parse as an int resets the value to 0. This
                            // covers an empty field, a lone minus sign or a number past the int
                            // range such as 3000000000, and 0 counts as empty for a required card.
                            cardDetail.valueInt = Integer.parseInt(etValue10.getText().toString());
                        } catch (Exception e) {
                            cardDetail.valueInt = 0;
                        }
                    }
                });
                break;

            case 11: // real

                if (from == NPConstants.FROM_MUR) {
                    etValue11.setTextColor(ContextCompat.getColor(mActivity, R.color.publication_color));
                    iv_minusr.setImageResource(R.drawable.pub_ic_minus_green);
                    iv_plusr.setImageResource(R.drawable.pub_ic_plus_green);
                } else if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
                    etValue11.setTextColor(ContextCompat.getColor(mActivity, R.color.map_top_bar_bg));
                    iv_minusr.setImageResource(R.drawable.ic_map_minus);
                    iv_plusr.setImageResource(R.drawable.ic_map_plus);
                }


                // String.valueOf on a double always shows a decimal part, so a value of 2 appears
                // as "2.0".
                etValue11.setText(String.valueOf(cardDetail.valueReal));
                ivArrowDownReal.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The arrows never set valueReal directly. They write new text and the
                        // watcher parses it back, so at 0.3 a tap shows "0.2" and valueReal
                        // becomes 0.2. Below 0.1, such as 0.05, the down arrow does nothing.
                        if (cardDetail.valueReal >= 0.1) {
                            // Going through String.valueOf keeps the short decimal form. new
                            // BigDecimal(0.1) would carry the full binary expansion
                            // 0.1000000000000000055511151231257827021181583404541015625 into the
                            // sum.
                            BigDecimal value = new BigDecimal(String.valueOf(cardDetail.valueReal));
                            etValue11.setText(value.subtract(step).toPlainString());
                        }
                    }
                });
                ivArrowUpReal.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Same route upwards: at 2.5 the field shows "2.6", and the watcher stores
                        // 2.6.
                        BigDecimal value = new BigDecimal(String.valueOf(cardDetail.valueReal));
                        etValue11.setText(value.add(step).toPlainString());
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
                            // parseDouble also accepts forms such as "1e3". Any parse failure,
                            // including an empty field, stores 0, which the required check treats
                            // as empty.
                            double number = Double.parseDouble(etValue11.getText().toString());
                            cardDetail.valueReal = number;
                        } catch (Exception e) {
                            cardDetail.valueReal = 0;
                        }
                    }
                });
                break;

            case 20: // date

                if (from == NPConstants.FROM_MUR) {
                    icon_value20.setImageResource(R.drawable.pub_ic_calendar_green);
                    tvValue20.setTextColor(ContextCompat.getColor(mActivity, R.color.publication_color));
                } else if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
                    icon_value20.setImageResource(R.drawable.pub_calendar_blue);
                    tvValue20.setTextColor(ContextCompat.getColor(mActivity, R.color.map_top_bar_bg));
                }

                // Zero or below means no date yet, so the text from the layout stays in place.
                if (cardDetail.valueLong > 0) {
                    tvValue20.setText(DateUtils.longToStringDateTime("dd/MM/yyyy", cardDetail.valueLong));
                }
                rlValue20.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The picker opens on the stored date, or on today when none is stored.
                        Calendar c = Calendar.getInstance();

                        if (cardDetail.valueLong > 0)
                            c.setTimeInMillis(cardDetail.valueLong);

                        int year = c.get(Calendar.YEAR);
                        // Calendar months are zero-based, and the picker takes them in the same
                        // form.
                        int month = c.get(Calendar.MONTH);
                        int day = c.get(Calendar.DAY_OF_MONTH);

                        DatePickerDialog mDatePickerDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                                // The picker's month is zero-based, so month index 2 is shown as
                                // 3. The day and month are not zero-padded in this text.
                                tvValue20.setText(day + "/" + (month + 1) + "/" + year);
                                // The stored timestamp is parsed back from the text just shown,
                                // with the same pattern used to display it, so the field and the
                                // value agree.
                                cardDetail.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy", tvValue20.getText().toString());
                            }
                        }, year, month, day);
                        mDatePickerDialog.show();
                    }
                });
                break;

            case 21: // time
                if (from == NPConstants.FROM_MUR) {
                    icon_value21.setImageResource(R.drawable.pub_ic_calendar_green);
                    tvValue21.setTextColor(ContextCompat.getColor(mActivity, R.color.publication_color));
                } else if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
                    icon_value21.setImageResource(R.drawable.pub_calendar_blue);
                    tvValue21.setTextColor(ContextCompat.getColor(mActivity, R.color.map_top_bar_bg));
                }

                // Only a positive stored value is shown; DateUtils.getHour turns it into the
                // displayed time.
                if (cardDetail.valueLong > 0) {
                    String hour = DateUtils.getHour(cardDetail.valueLong);
                    tvValue21.setText(hour);
                }
                rlValue21.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int hour, minute;
                        // Derives the picker's start time from the raw epoch value with no time
                        // zone applied. 45,000,000 ms mod 86,400,000 stays 45,000,000; dividing by
                        // 3,600,000 gives hour 12, leaving 1,800,000, which rounds to minute 30.
                        if (cardDetail.valueLong > 0) {
                            // milliseconds in a day / hour / minute
                            long milliSeconds = cardDetail.valueLong % 86400000L;
                            hour = (int) (milliSeconds / 3600000L);
                            milliSeconds = milliSeconds % 3600000L;
                            minute = (int) Math.round((double) milliSeconds / 60000L);
                        } else {
                            // With no stored time, the picker opens at the current local hour and
                            // minute.
                            Calendar c = Calendar.getInstance();
                            hour = c.get(Calendar.HOUR_OF_DAY);
                            minute = c.get(Calendar.MINUTE);
                        }

                        TimePickerDialog mTimePickerDialog = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Zero-pads both parts, so hour 7 and minute 5 become "07:05", the
                                // text that getHourInMillis receives.
                                String timePicker = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute);
                                tvValue21.setText(timePicker);
                                // The stored value comes from DateUtils.getHourInMillis on this
                                // text, and getHour turns it back into text when the screen is
                                // shown again.
                                cardDetail.valueLong = DateUtils.getHourInMillis(timePicker);
                            }
                        }, hour, minute, true);

                        mTimePickerDialog.show();
                    }
                });
                break;

            case 22: // date and time

                if (from == NPConstants.FROM_MUR) {
                    icon_value22.setImageResource(R.drawable.pub_ic_calendar_green);
                    tvValue22.setTextColor(ContextCompat.getColor(mActivity, R.color.publication_color));
                } else if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
                    icon_value22.setImageResource(R.drawable.pub_calendar_blue);
                    tvValue22.setTextColor(ContextCompat.getColor(mActivity, R.color.map_top_bar_bg));
                }
                // A positive value is shown as day, month, year, hours and minutes with the same
                // pattern used to parse it back.
                if (cardDetail.valueLong > 0)
                    tvValue22.setText(DateUtils.longToStringDateTime("dd/MM/yyyy HH:mm", cardDetail.valueLong));
                rlValue22.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Final because the date listener reads its hour and minute to preset the
                        // time picker that follows.
                        final Calendar c = Calendar.getInstance();

                        if (cardDetail.valueLong > 0)
                            c.setTimeInMillis(cardDetail.valueLong);

                        int year = c.get(Calendar.YEAR);
                        int month = c.get(Calendar.MONTH);
                        int day = c.get(Calendar.DAY_OF_MONTH);

                        DatePickerDialog mDatePickerDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                // Holds the chosen date as unpadded text until the time is picked;
                                // the value is stored only once both dialogs complete.
                                final String date = day + "/" + (month + 1) + "/" + year;
                                // The time picker opens on the stored time, or on the current time
                                // when nothing is stored.
                                int hour = c.get(Calendar.HOUR_OF_DAY);
                                int minute = c.get(Calendar.MINUTE);
                                TimePickerDialog mTimePickerDialog = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        String timePicker = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute);
                                        // Joins the date and the padded time with one space to
                                        // match the "dd/MM/yyyy HH:mm" pattern used for parsing.
                                        String result = date + " " + timePicker;
                                        tvValue22.setText(result);
                                        // Cancelling the time dialog after picking a date leaves
                                        // valueLong and the shown text unchanged.
                                        cardDetail.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy HH:mm", result);
                                    }
                                }, hour, minute, true);
                                mTimePickerDialog.show();
                            }
                        }, year, month, day);
                        mDatePickerDialog.show();
                    }
                });

                break;
            case 0: // single line text
                if (from == NPConstants.FROM_MUR) {
                    etValue0.setTextColor(ContextCompat.getColor(mActivity, R.color.publication_color));
                    icon_value0.setImageResource(R.drawable.pub_ic_pen_green);
                } else if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
                    etValue0.setTextColor(ContextCompat.getColor(mActivity, R.color.map_top_bar_bg));
                    icon_value0.setImageResource(R.drawable.pub_ic_pen_blue);
                }

                // In search mode the field starts with the card's name instead of its stored text.
                // The watcher then keeps valueText equal to whatever the field holds after each
                // change.
                if (isSearch) {
                    etValue0.setText(cardDetail.name);
                } else {
                    etValue0.setText(cardDetail.valueText);
                }

                etValue0.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The copy is updated on every text change, so the validate step always
                        // sees the current field content.
                        cardDetail.valueText = etValue0.getText().toString();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                break;

            case 1: // multi line text
                if (from == NPConstants.FROM_MUR) {
                    etValue1.setTextColor(ContextCompat.getColor(mActivity, R.color.publication_color));
                } else if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
                    etValue1.setTextColor(ContextCompat.getColor(mActivity, R.color.map_top_bar_bg));
                }
                etValue1.setText(cardDetail.valueText);
                etValue1.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Same live update as the single-line case, for the multi-line field.
                        cardDetail.valueText = etValue1.getText().toString();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                break;

            case 30: // single selection

                // Final because the selection listener below maps positions back into this list.
                final ArrayList<CardContent> contents = cardDetail.contents;
                List<String> selectValues = new ArrayList<String>();
                // The placeholder entry goes first, which shifts every content name one position
                // down in the adapter.
                selectValues.add(mActivity.getString(R.string.choise_type));
                for (CardContent cardContent : contents) {
                    selectValues.add(cardContent.name);
                }

                ArrayAdapter<String> adapter;
                if (from == NPConstants.FROM_MUR) {

                    adapter = new ArrayAdapter<String>(mActivity, R.layout.newpub_spinner_item, selectValues);
                    spinner_icon.setImageResource(R.drawable.form_icon_arrow_down_green);
                } else if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
                    adapter = new ArrayAdapter<String>(mActivity, R.layout.new_map_spinner_item, selectValues);
                    spinner_icon.setImageResource(R.drawable.form_icon_arrow_down_blue);
                } else {
                    adapter = new ArrayAdapter<String>(mActivity, R.layout.new_spinner_item, selectValues);
                }
                // The closed spinner uses the origin's item layout, while the open list always
                // uses the platform's standard drop-down row.
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spValue30.setAdapter(adapter);

                // Restores the earlier choice by exact name match against the adapter entries.
                if (!TextUtils.isEmpty(cardDetail.valueText)) {
                    int spinnerPosition = adapter.getPosition(cardDetail.valueText);
                    spValue30.setSelection(spinnerPosition);
                }

                spValue30.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // position 0 is the "choose" placeholder
                        if (position > 0) {
                            // Undoes the placeholder shift: position 2 maps to contents index 1.
                            cardDetail.valueText = contents.get(position - 1).name;
                        } else {
                            // Picking the placeholder clears the value, which the required check
                            // treats as empty.
                            cardDetail.valueText = "";
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                break;
            case 31: // multiple selection
                final ArrayList<CardContent> contents2 = cardDetail.contents;
                List<String> values = new ArrayList<String>();
                for (CardContent cardContent : contents2) {
                    values.add(cardContent.name);
                }

                // Only the widget variant for this origin stays visible; the other two are hidden.
                if (from == NPConstants.FROM_MUR) {
                    spValue31.setVisibility(View.GONE);
                    spMapValue31.setVisibility(View.GONE);
                    spinner31_icon.setImageResource(R.drawable.form_icon_arrow_down_green);
                    // With no contents the widget is disabled and no listener is attached, so
                    // valueText keeps whatever it held.
                    if (values.size() > 0) {
                        spPubValue31.setItems(values, new NewPubMultiSelectionSpinner.DialogListener() {

                            @Override
                            public void onClick(boolean isReset) {
                                // Each confirmation of the dialog replaces valueText with the
                                // widget's joined selection.
                                cardDetail.valueText = spPubValue31.getSelectedItemsAsStringNotSpace();
                            }
                        });
                        if (!TextUtils.isEmpty(cardDetail.valueText)) {
                            // Stored selections are split on ";" to restore them, so "A;B"
                            // preselects A and B.
                            String[] selectedValues = cardDetail.valueText.split(";");
                            spPubValue31.setSelection(selectedValues);
                        }
                        spPubValue31.setEnabled(true);
                    } else {
                        spPubValue31.setEnabled(false);
                    }
                } else if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
                    spValue31.setVisibility(View.GONE);
                    spPubValue31.setVisibility(View.GONE);
                    spinner31_icon.setImageResource(R.drawable.form_icon_arrow_down_blue);
                    if (values.size() > 0) {
                        // Same wiring as the publication branch, applied to the map variant.
                        spMapValue31.setItems(values, new NewMapMultiSelectionSpinner.DialogListener() {

                            @Override
                            public void onClick(boolean isReset) {
                                cardDetail.valueText = spMapValue31.getSelectedItemsAsStringNotSpace();
                            }
                        });
                        if (!TextUtils.isEmpty(cardDetail.valueText)) {
                            String[] selectedValues = cardDetail.valueText.split(";");
                            spMapValue31.setSelection(selectedValues);
                        }
                        spMapValue31.setEnabled(true);
                    } else {
                        spMapValue31.setEnabled(false);
                    }

                } else {
                    spPubValue31.setVisibility(View.GONE);
                    spMapValue31.setVisibility(View.GONE);
                    spinner31_icon.setImageResource(R.drawable.form_icon_arrow_down);
                    if (values.size() > 0) {
                        // Same wiring again, applied to the default variant.
                        spValue31.setItems(values, new NewMultiSelectionSpinner.DialogListener() {

                            @Override
                            public void onClick(boolean isReset) {
                                cardDetail.valueText = spValue31.getSelectedItemsAsStringNotSpace();
                            }
                        });
                        if (!TextUtils.isEmpty(cardDetail.valueText)) {
                            String[] selectedValues = cardDetail.valueText.split(";");
                            spValue31.setSelection(selectedValues);
                        }
                        spValue31.setEnabled(true);
                    } else {
                        spValue31.setEnabled(false);
                    }
                }
                break;

            case 32: // multiple selection with autocompletion

                final ArrayList<CardContent> contents3 = cardDetail.contents;

                // Rebuilt on each display() call, so every name starts unselected until tokens are
                // added.
                listType32 = new ArrayList<Type32Value>();
                for (CardContent cardContent : contents3) {
                    Type32Value type32Value = new Type32Value(cardContent.name);
                    listType32.add(type32Value);
                }

                FilteredArrayAdapter<Type32Value> arrayAdapter = new FilteredArrayAdapter<Type32Value>(mActivity, android.R.layout.simple_list_item_1, listType32) {
                    @Override
                    protected boolean keepObject(Type32Value obj, String mask) {
                        // Lower-cases with Locale.US so the match does not depend on the device
                        // locale's case rules. The match is a case-insensitive substring test, so
                        // "roe" keeps "Roe deer" unless that name is already selected.
                        mask = mask.toLowerCase(Locale.US);
                        return !obj.isSeleced() && obj.getName().toLowerCase(Locale.US).contains(mask);
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Reuses a recycled row when one is offered and inflates a fresh one only
                        // when none is available.
                        if (convertView == null) {
                            LayoutInflater l = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = l.inflate(android.R.layout.simple_list_item_1, parent, false);
                        }
                        Type32Value p = getItem(position);
                        ((TextView) convertView.findViewById(android.R.id.text1)).setText(p.getName());

                        return convertView;
                    }
                };

                // The three branches configure their own token view the same way; only the view
                // field and its visibility partners differ.
                if (from == NPConstants.FROM_MUR) {
                    completionView.setVisibility(View.GONE);
                    completionViewMap.setVisibility(View.GONE);
                    completionViewPub.setAdapter(arrayAdapter);
                    // Suggestions appear after the first typed character.
                    completionViewPub.setThreshold(1);
                    completionViewPub.allowDuplicates(false);
                    completionViewPub.setTokenListener(new TokenCompleteTextView.TokenListener() {
                        @Override
                        public void onTokenAdded(Object token) {
                            final Type32Value value = (Type32Value) token;

                            // The flag check means a token already marked selected does not
                            // rebuild the value again. Setting the flag also hides the name from
                            // later suggestions.
                            if (value != null && !value.isSeleced()) {
                                value.setIsSeleced(true);
                                updateTokenConfirmation();
                            }
                        }

                        @Override
                        public void onTokenRemoved(Object token) {
                            final Type32Value value = (Type32Value) token;
                            // Clears the flag and rebuilds the value at once, then asks for
                            // confirmation. The second listener adds the same token back, which
                            // restores the flag and the value through onTokenAdded; the first
                            // listener does nothing, so the removal stands.
                            if (value != null && value.isSeleced()) {
                                value.setIsSeleced(false);
                                updateTokenConfirmation();
                            }
                            CommonMethods.showConfirmMessage(mActivity, R.string.app_name, R.string.delete_element_msg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (value != null) {
                                        completionViewPub.addObject(value);
                                    }
                                }
                            });
                        }

                        // Rebuilds valueText from the tokens in their current order, joined by ";"
                        // with no trailing separator. Tokens A, B and C give "A;B;C", and no
                        // tokens give "".
                        private void updateTokenConfirmation() {
                            StringBuilder valueText = new StringBuilder("");
                            if (completionViewPub.getObjects() != null) {
                                int count = completionViewPub.getObjects().size();
                                for (int i = 0; i < count; i++) {
                                    valueText.append(completionViewPub.getObjects().get(i).getName());
                                    if (i < count - 1)
                                        valueText.append(";");
                                }
                                cardDetail.valueText = valueText.toString();
                            }
                        }
                    });
                    // Click style Delete lets the user remove a token by clicking it, which
                    // reaches onTokenRemoved above.
                    completionViewPub.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
                    // The listener is registered before restoring, so tokens added here are
                    // handled like typed ones. Saved names are matched case-insensitively against
                    // the contents, and names with no match are skipped.
                    if (!TextUtils.isEmpty(cardDetail.valueText)) {
                        String[] selectedValues2 = cardDetail.valueText.split(";");
                        for (int i = 0; i < selectedValues2.length; i++) {
                            String selectedId = selectedValues2[i];
                            // Stops at the first matching content, so duplicate names in the
                            // contents yield a single token.
                            for (int j = 0; j < listType32.size(); j++) {
                                if (selectedId.equalsIgnoreCase(listType32.get(j).getName())) {
                                    completionViewPub.addObject(listType32.get(j));
                                    break;
                                }
                            }
                        }
                    }
                } else if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
                    completionView.setVisibility(View.GONE);
                    completionViewPub.setVisibility(View.GONE);
                    completionViewMap.setAdapter(arrayAdapter);
                    completionViewMap.setThreshold(1);
                    completionViewMap.allowDuplicates(false);
                    // Same listener logic as the publication branch, bound to the map token view.
                    completionViewMap.setTokenListener(new TokenCompleteTextView.TokenListener() {
                        @Override
                        public void onTokenAdded(Object token) {
                            final Type32Value value = (Type32Value) token;

                            if (value != null && !value.isSeleced()) {
                                value.setIsSeleced(true);
                                updateTokenConfirmation();
                            }
                        }

                        @Override
                        public void onTokenRemoved(Object token) {
                            final Type32Value value = (Type32Value) token;
                            if (value != null && value.isSeleced()) {
                                value.setIsSeleced(false);
                                updateTokenConfirmation();
                            }
                            CommonMethods.showConfirmMessage(mActivity, R.string.app_name, R.string.delete_element_msg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (value != null) {
                                        completionViewMap.addObject(value);
                                    }
                                }
                            });
                        }

                        private void updateTokenConfirmation() {
                            StringBuilder valueText = new StringBuilder("");
                            if (completionViewMap.getObjects() != null) {
                                int count = completionViewMap.getObjects().size();
                                for (int i = 0; i < count; i++) {
                                    valueText.append(completionViewMap.getObjects().get(i).getName());
                                    if (i < count - 1)
                                        valueText.append(";");
                                }
                                cardDetail.valueText = valueText.toString();
                            }
                        }
                    });
                    completionViewMap.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
                    // Same restoration loop as the publication branch, adding tokens to the map
                    // view.
                    if (!TextUtils.isEmpty(cardDetail.valueText)) {
                        String[] selectedValues2 = cardDetail.valueText.split(";");
                        for (int i = 0; i < selectedValues2.length; i++) {
                            String selectedId = selectedValues2[i];
                            for (int j = 0; j < listType32.size(); j++) {
                                if (selectedId.equalsIgnoreCase(listType32.get(j).getName())) {
                                    completionViewMap.addObject(listType32.get(j));
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    completionViewPub.setVisibility(View.GONE);
                    completionViewMap.setVisibility(View.GONE);
                    completionView.setAdapter(arrayAdapter);
                    completionView.setThreshold(1);
                    completionView.allowDuplicates(false);
                    // Same listener logic again, bound to the default token view.
                    completionView.setTokenListener(new TokenCompleteTextView.TokenListener() {
                        @Override
                        public void onTokenAdded(Object token) {
                            final Type32Value value = (Type32Value) token;

                            if (value != null && !value.isSeleced()) {
                                value.setIsSeleced(true);
                                updateTokenConfirmation();
                            }
                        }

                        @Override
                        public void onTokenRemoved(Object token) {
                            final Type32Value value = (Type32Value) token;
                            if (value != null && value.isSeleced()) {
                                value.setIsSeleced(false);
                                updateTokenConfirmation();
                            }
                            CommonMethods.showConfirmMessage(mActivity, R.string.app_name, R.string.delete_element_msg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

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

                        private void updateTokenConfirmation() {
                            StringBuilder valueText = new StringBuilder("");
                            if (completionView.getObjects() != null) {
                                int count = completionView.getObjects().size();
                                for (int i = 0; i < count; i++) {
                                    valueText.append(completionView.getObjects().get(i).getName());
                                    if (i < count - 1)
                                        valueText.append(";");
                                }
                                cardDetail.valueText = valueText.toString();
                            }
                        }
                    });
                    completionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
                    // Same restoration loop, adding tokens to the default view.
                    if (!TextUtils.isEmpty(cardDetail.valueText)) {
                        String[] selectedValues2 = cardDetail.valueText.split(";");
                        for (int i = 0; i < selectedValues2.length; i++) {
                            String selectedId = selectedValues2[i];
                            for (int j = 0; j < listType32.size(); j++) {
                                if (selectedId.equalsIgnoreCase(listType32.get(j).getName())) {
                                    completionView.addObject(listType32.get(j));
                                    break;
                                }
                            }
                        }
                    }
                }

                break;
            case 40: // checkable list

                final ArrayList<CardContent> contents4 = cardDetail.contents;
                // Marks each content whose name matches a saved ";"-separated entry, ignoring
                // case, before the adapter is built. This only ever sets flags to true and never
                // clears one.
                if (!TextUtils.isEmpty(cardDetail.valueText)) {
                    String[] selectedValues2 = cardDetail.valueText.split(";");
                    for (int i = 0; i < selectedValues2.length; i++) {
                        String selectedId = selectedValues2[i];
                        for (CardContent cardContent : contents4) {
                            if (selectedId.equalsIgnoreCase(cardContent.name)) {
                                cardContent.selected = true;
                                break;
                            }
                        }
                    }

                }
                // The adapter receives the contents, the working copy and the origin.
                type40Adapter = new Type40Adapter(mActivity, contents4, cardDetail, from);
                lsValue40.setAdapter(type40Adapter);

                break;
            case 50: // radio buttons

                final ArrayList<CardContent> contents5 = cardDetail.contents;

                // Clears any previous buttons so the group holds exactly one button per content
                // item.
                rgValue50.removeAllViews();

                for (int id = 0; id < contents5.size(); id++) {
                    CardContent item = contents5.get(id);
                    RadioButton radioButton = new RadioButton(mActivity);

                    // Each button gets a distinct id derived from its index, so index 3 gets id 6;
                    // the group uses these ids to track the checked button.
                    radioButton.setId(id * 2);
                    radioButton.setText(item.name);

                    if (from == NPConstants.FROM_MUR) {
                        radioButton.setButtonDrawable(R.drawable.radio_selector_pub_new);
                    } else if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
                        radioButton.setButtonDrawable(R.drawable.radio_selector_new_map);
                    } else {
                        radioButton.setButtonDrawable(R.drawable.radio_selector_new);
                    }

                    radioButton.setTypeface(helevita_regular);
                    // setLayoutDirection exists only from API 17, so older devices keep the
                    // default direction.
                    if (Build.VERSION.SDK_INT >= 17)
                        radioButton.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    // Uses the same dimension for top and bottom padding, with a larger end
                    // padding taken from another dimension.
                    int plus = (int) mActivity.getResources().getDimension(R.dimen.dimen_five);
                    radioButton.setPadding(0, plus, (int) mActivity.getResources().getDimension(R.dimen.geo_margin_button), plus);
                    radioButton.setWidth((int) mActivity.getResources().getDimension(R.dimen.popup_with));
                    // Applied before the explicit white colour so the colour set next is the one
                    // that shows.
                    setTextAppearance(radioButton, mActivity, android.R.style.TextAppearance_Medium);
                    radioButton.setTextColor(ContextCompat.getColor(mActivity, R.color.white));

                    // Preselects the button whose name matches the stored text, ignoring case.
                    if (!TextUtils.isEmpty(cardDetail.valueText) && cardDetail.valueText.equalsIgnoreCase(item.name)) {
                        radioButton.setChecked(true);
                    }

                    // Buttons are added after being checked. The change listener is registered
                    // only after this loop, so preselection does not rewrite valueText.
                    rgValue50.addView(radioButton);

                }

                rgValue50.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                                         @Override
                                                         public void onCheckedChanged(RadioGroup group, int checkedId) {
                                                             // Looks up the checked button in the group and
                                                             // stores its label, so the saved value is the item's
                                                             // display name.
                                                             RadioButton rb = (RadioButton) group.findViewById(rgValue50.getCheckedRadioButtonId());
                                                             cardDetail.valueText = rb.getText().toString();
                                                         }
                                                     }
                );

                break;
        }

    }

    /**
     * Calls the two-argument form below API 23 and the one-argument form from API 23, where that
     * overload exists.
     */
    public void setTextAppearance(RadioButton radioButton, Context context, int attrs) {
        if (Build.VERSION.SDK_INT < 23) {
            radioButton.setTextAppearance(context, attrs);
        } else {
            radioButton.setTextAppearance(attrs);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Going back here skips the copy-back, so the original card keeps its earlier value.
            case R.id.btn_back:
                onBackPress();
                break;

            case R.id.btn_cancel:
                // Shows the origin's alert and does nothing further when it finishes.
                showAlertPublication(from, new BaseFragment.AlertListener() {
                    @Override
                    public void finish(boolean success) {
                    }
                });
                break;
            case R.id.btn_suivant:
                // Only cards flagged as required are checked. Emptiness depends on the type: zero
                // or below for numbers and timestamps, empty text for the rest. A required integer
                // card left at 0 therefore cannot be validated.
                if (cardDetail.required == 1) {
                    boolean empty = false;
                    switch (cardDetail.type) {
                        case 10:
                            if (cardDetail.valueInt <= 0) {
                                empty = true;
                            }
                            break;
                        case 11:
                            if (cardDetail.valueReal <= 0) {
                                empty = true;
                            }
                            break;
                        case 20:
                        case 21:
                        case 22:
                            if (cardDetail.valueLong <= 0) {
                                empty = true;
                            }
                            break;
                        default:
                            // Covers text, single and multiple selection, checkable list and radio
                            // types, which all keep their value in valueText.
                            if (TextUtils.isEmpty(cardDetail.valueText)) {
                                empty = true;
                            }
                            break;
                    }
                    if (empty) {
                        // Names the card in the message, and the return keeps the screen open
                        // without touching the original card.
                        Toast.makeText(mActivity, mActivity.getString(R.string.observation_require, cardDetail.name), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // Copies back only the field that belongs to the card's type. The original card's
                // other value fields are left as they were.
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

                // Hides the soft keyboard from whichever view has focus before leaving; with no
                // focused view there is nothing to hide.
                View view = mActivity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Records under the key "fav_card_change" that a card value was edited, before
                // returning to the previous screen.
                PreferenceUtils.saveBoolean("fav_card_change", true, mActivity);
                onBackPress();
                break;
        }
    }
}
