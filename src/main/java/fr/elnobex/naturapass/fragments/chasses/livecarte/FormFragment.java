/*
 * Builds and edits one observation form inside a fragment. The field list comes from a GetCardTask
 * for the observation's card. Saved favorite values, or the observation's existing attachments,
 * are copied into that list. An AddCardTask then adds one view per field to lst_category, pausing
 * briefly between fields. Each view writes the user's input straight back into its
 * ObservationCardDetail through listeners, so the shared values list is the single source of
 * truth. On submit, saveData checks the required fields and stores the list as JSON in
 * preferences, and the click handler then chooses where to navigate from publication,
 * publicationFavorite and from.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.CardContent;
import fr.elnobex.naturapass.bean.Observation;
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
import fr.elnobex.naturapass.common.task.GetCardTask;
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
import java.util.Map;

import org.json.JSONObject;

/**
 * The fragment state set in onCreate is read later by the view callbacks and the async tasks. The
 * from field also picks the colours, drawables and layouts throughout.
 */
public class FormFragment extends BaseSignalerQuoiFragment {
    /**
     * When this is non-null, submitting just goes back. When it is null, saveData also passes true
     * as the last argument of getObservationJson.
     */
    private Publications publication;
    /**
     * When set, and publication is null, a successful submit writes the chosen card, category,
     * receivers and attachments into this object instead of opening another screen.
     */
    private PublicationFavorite publicationFavorite;
    /**
     * The observation whose card is loaded. display reads its cardId without a null check, so the
     * fragment needs one in its arguments or saved state.
     */
    private Observation observation;
    /**
     * Sent to GetCardTask and to getObservationJson as 1 or 0. It also makes a type 0 field start
     * with the observation's name instead of its stored text.
     */
    private boolean isSearch = false;
    private LinearLayout lst_category;
    /**
     * The live field list. It is replaced by the loaded card in display, mutated by every input
     * listener, and validated and serialised by saveData.
     */
    private ArrayList<ObservationCardDetail> values;
    /**
     * A fixed 0.1 increment for the type 11 arrows. It is kept as a BigDecimal so the steps add
     * exactly in decimal.
     */
    private BigDecimal step = new BigDecimal("0.1");
    /**
     * Values saved with a favorite. When present they take priority over editAttachments and are
     * matched to the loaded fields by id.
     */
    private ArrayList<ObservationCardDetail> valuesFavorite;
    /**
     * Built anew each time a type 32 field is added. Only the adapter and restore loop of the most
     * recently built type 32 field use it.
     */
    private List<Type32Value> listType32;
    /**
     * Compared with NPConstants.FROM_MUR, FROM_MAP and FROM_SENTINELLE. Any other value gets the
     * default (live) styling.
     */
    private int from;
    private TextView form_des, tv_envoyer;
    private RelativeLayout button_envoyer, rl_bottom, rl_top;
    /**
     * Name-to-text pairs taken from the observation. They fill the fields by name only when no
     * favorite values were given.
     */
    private Map<String, String> editAttachments;
    /**
     * Holds the adapter of the most recently built type 40 field. Each type 40 field replaces it.
     */
    private Type40Adapter type40Adapter;
    /**
     * Packs every input under the same keys that onCreate and onSaveInstanceState use. A fragment
     * recreated by the system therefore reads the same state. The values list is stored under the
     * "favorite" key, so it comes back as valuesFavorite.
     */
    public static FormFragment getInstance(Publications post, PublicationFavorite publicationFavorite, Observation observation, boolean isSearch
            , ArrayList<ObservationCardDetail> values, int from) {
        final Bundle args = new Bundle();
        args.putSerializable("observation", observation);
        args.putParcelable("post", post);
        args.putBoolean("from_search", isSearch);
        args.putParcelableArrayList("favorite", values);
        args.putParcelable("main_favorite", publicationFavorite);
        args.putInt("from", from);
        final FormFragment form = new FormFragment();
        form.setArguments(args);
        return form;
    }

    /**
     * Restores state from the saved bundle when there is one, and otherwise from the arguments. It
     * then records the selected card in preferences and sets the activity theme. The soft input
     * mode makes the window resize around the keyboard so the form's lower fields can still be
     * reached.
     */
    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        mActivity.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // After a configuration change the saved bundle is used, because it holds whatever
        // onSaveInstanceState wrote. That is the same set of keys as the arguments.
        if (arg0 != null) {
            publication = arg0.getParcelable("post");
            isSearch = arg0.getBoolean("from_search", false);
            observation = (Observation) arg0.getSerializable("observation");
            valuesFavorite = arg0.getParcelableArrayList("favorite");
            publicationFavorite = arg0.getParcelable("main_favorite");
            from = arg0.getInt("from");
        } else {
            // Each field is guarded on its own against missing arguments. Without arguments from
            // falls back to FROM_MAP_LIVE and isSearch to false.
            publication = getArguments() != null ? (Publications) getArguments()
                    .getParcelable("post") : null;
            observation = getArguments() != null ? (Observation) getArguments()
                    .getSerializable("observation") : null;
            valuesFavorite = getArguments() != null ? getArguments().getParcelableArrayList("favorite") : null;
            publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments()
                    .getParcelable("main_favorite") : null;
            from = getArguments() != null ? getArguments().getInt("from") : NPConstants.FROM_MAP_LIVE;
            isSearch = getArguments() != null && getArguments().getBoolean("from_search");
        }
        // The card id and search flag are saved as a small JSON string, for example
        // {"search":false,"cardid":…}, under "obser_selected_card". Any exception here is
        // swallowed, which also leaves editAttachments unset.
        if (observation != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("search", isSearch);
                json.put("cardid", observation.cardId);
                PreferenceUtils.saveString("obser_selected_card", json.toString(), mActivity);
                editAttachments = observation.attachments;
            } catch (Exception e) {
            }
        }
        // The theme is only switched on Lollipop and later. Older versions keep the activity's
        // current theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (from == NPConstants.FROM_MUR) {
                mActivity.setTheme(R.style.AppThemeMur);
            } else if (from == NPConstants.FROM_MAP ||
                    from == NPConstants.FROM_SENTINELLE) {
                mActivity.setTheme(R.style.AppThemeMap);
            } else {
                mActivity.setTheme(R.style.AppThemeLive);
            }

        }
    }

    /**
     * Writes the same keys that getInstance uses. The edited values list is not among them, so
     * after recreation the form is rebuilt from the card plus the favorite values or attachments.
     */
    @Override
    public void onSaveInstanceState(Bundle arg0) {
        arg0.putParcelable("post", publication);
        arg0.putBoolean("from_search", isSearch);
        arg0.putSerializable("observation", observation);
        arg0.putParcelableArrayList("favorite", valuesFavorite);
        arg0.putParcelable("main_favorite", publicationFavorite);
        arg0.putInt("from", from);
        super.onSaveInstanceState(arg0);
    }

    /**
     * Hides the action bar on every resume, because this screen draws its own header through
     * setupHeaderControl.
     */
    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().hide();
    }

    /**
     * Inflates the form layout without attaching it. The fields are added later into lst_category.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_form_fragment, container, false);
    }

    /**
     * Finds the container views, styles the screen by from, wires the submit button and starts
     * loading the card.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        lst_category = view.findViewById(R.id.lst_category);
        form_des = view.findViewById(R.id.form_des);
        tv_envoyer = view.findViewById(R.id.tv_envoyer);
        button_envoyer = view.findViewById(R.id.button_envoyer);
        rl_bottom = view.findViewById(R.id.rl_bottom);
        rl_top = view.findViewById(R.id.rl_top);


        // Until the card task finishes, values is this empty list, so saveData has no required
        // fields to check yet.
        values = new ArrayList<ObservationCardDetail>();
        setupViews(view, true);
        // FROM_MUR and the map sources use the header overload that takes from and also recolour
        // the top bar. Every other source uses the simpler header and recolours only the bottom
        // bar.
        if (from == NPConstants.FROM_MUR) {
            setupHeaderControl(view, getString(R.string.form_des_title), from);
            view.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.publication_bg));
            button_envoyer.setBackgroundResource(R.drawable.newpub_bg_publier);
            rl_top.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.publication_bottom_bg));
            rl_bottom.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.publication_bottom_bg));
        } else if (from == NPConstants.FROM_MAP ||
                from == NPConstants.FROM_SENTINELLE) {
            setupHeaderControl(view, getString(R.string.form_des_title), from);
            view.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.new_map_bg));
            button_envoyer.setBackgroundResource(R.drawable.newmap_publier_button);
            rl_top.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.map_form_bottom));
            rl_bottom.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.map_form_bottom));
        } else {
            setupHeaderControl(view, getString(R.string.form_des_title));
            button_envoyer.setBackgroundResource(R.drawable.agenda_bg_button_envoyer);
            rl_bottom.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.agenda_bottom_bg));
        }
        form_des.setTypeface(helevita_italic);
        // Submitting only goes ahead when saveData returns true. A failed required check leaves
        // the user on the form with a toast.
        button_envoyer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (saveData()) {
                    // This navigation is chosen from three inputs. A publication means going back.
                    // A favorite without a publication means filling the favorite. Neither means
                    // opening or returning to a publication screen, chosen by from.
                    if (publication == null) {
                        if (publicationFavorite == null) {
                            // From the wall the activity returns to the fragment named
                            // "PublicationFragment". Every other source pushes a
                            // CreatePublicationFragment onto the back stack, passing the null
                            // publication.
                            if (from == NPConstants.FROM_MUR) {
                                mActivity.returnFragmentByName("PublicationFragment");
                            } else {
                                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                                ft.addToBackStack(null);
                                ft.replace(R.id.content_frame, CreatePublicationFragment.getInstance(publication, from), "CreatePublicationFragment ").commit();
                            }


                        } else {
                            // The category tree comes from the "obser_selected_parent" preference,
                            // and the rest comes from the observation. specific becomes 1 in
                            // search mode and otherwise takes observation.search.
                            publicationFavorite.category_tree = PreferenceUtils.getString("obser_selected_parent", "", mActivity);
                            publicationFavorite.specific = isSearch ? 1 : observation.search;
                            publicationFavorite.card_id = observation.cardId;
                            publicationFavorite.category_id = observation.id;
                            publicationFavorite.receivers = observation.listReceiver;
                            publicationFavorite.animal = observation.animalId;
                            // The attachments are built from the current values, so they contain
                            // exactly what the user entered on this form.
                            publicationFavorite.attachments = DataParseUtils.getAttachmentsForFavorite(values);
                            // This flag in preferences marks the favorite observation as changed
                            // before the activity returns to the fragment named
                            // "UtiliserUnFavoriLevel2Fragment".
                            PreferenceUtils.saveBoolean("fav_observation_change", true, mActivity);
                            mActivity.returnFragmentByName("UtiliserUnFavoriLevel2Fragment");
                        }
                    } else {
                        // When editing an existing publication, the JSON saved by saveData is all
                        // that is produced, and the screen just goes back.
                        onBackPress();
                    }

                }
            }
        });
        // Called last so that every view and the button listener exist before the fields start
        // arriving.
        display();
    }

    /**
     * Checks each required field in list order and stops at the first empty one. Only when all
     * pass does it serialise the list and store it. It returns false only on a failed check. An
     * empty JSON result still returns true, but nothing is stored.
     */
    public boolean saveData() {
        for (ObservationCardDetail value : values) {
            // Only fields with required equal to 1 are checked. Any other value, including 0,
            // skips the check.
            if (value.required == 1) {
                boolean error = false;
                switch (value.type) {
                    // A count counts as empty when it is not positive. A required type 10 field
                    // left at 0 fails, and so does one holding -1.
                    case 10:
                        if (value.valueInt <= 0) {
                            error = true;
                        }
                        break;
                    // A decimal field that is not positive fails. 0.0 fails, while 0.1 passes.
                    case 11:
                        if (value.valueReal <= 0) {
                            error = true;
                        }
                        break;
                    // The date, time and date-time types keep milliseconds in valueLong. A value
                    // of 0 means nothing was picked and fails.
                    case 20:
                    case 21:
                    case 22:
                        if (value.valueLong <= 0) {
                            error = true;
                        }
                        break;
                    // Every other type, including the text, choice and checkbox types, must have
                    // non-empty valueText. A null or "" value fails.
                    default:
                        if (TextUtils.isEmpty(value.valueText)) {
                            error = true;
                        }
                        break;
                }
                // The toast names the failing field through the observation_require string. No
                // JSON is written in that case.
                if (error) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.observation_require, value.name),
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }
        // The last argument is true only when there is no publication to edit.
        String jsondata = DataParseUtils.getObservationJson(values, observation,
                isSearch ? 1 : 0, (publication == null) );
        // The JSON is logged and then saved under "obser_value" only when it is non-empty. A
        // previously saved value is left in place otherwise.
        if (!TextUtils.isEmpty(jsondata)) {
            Logger.d(getClass().getName(), jsondata);
            PreferenceUtils.saveString("obser_value", jsondata, mActivity);
        }
        return true;
    }

    /**
     * Loads the fields of the observation's card on the thread pool. When the list arrives, saved
     * values are copied in, and then an AddCardTask is started to build the views. Each call
     * replaces values with the new result, so the views added to lst_category track only the
     * latest list.
     */
    public void display() {
        GetCardTask cardTask = new GetCardTask(mActivity, observation.cardId, isSearch, new GetCardTask.GetCardTaskListener() {

            @Override
            public void finish(ArrayList<ObservationCardDetail> result) {
                // The loaded list replaces the empty placeholder, so from here on saveData and the
                // view listeners work on these objects.
                values = result;
                // Favorite values win. When valuesFavorite is non-null, editAttachments is ignored
                // even if the observation has attachments.
                if (valuesFavorite != null) {
                    for (ObservationCardDetail favValue : valuesFavorite) {

                        for (ObservationCardDetail value : values) {
                            // Fields are matched by id. The inner break stops at the first match,
                            // so a favorite value fills at most one field.
                            if (favValue.id == value.id) {
                                // The favorite's type decides which single field is copied. For
                                // example, a type 11 favorite copies only valueReal and leaves the
                                // field's valueText untouched.
                                switch (favValue.type) {
                                    case 10:
                                        value.valueInt = favValue.valueInt;
                                        break;
                                    case 11:
                                        value.valueReal = favValue.valueReal;
                                        break;
                                    case 20:
                                    case 21:
                                    case 22:
                                        value.valueLong = favValue.valueLong;
                                        break;
                                    default:
                                        value.valueText = favValue.valueText;
                                        break;
                                }
                                break;
                            }
                        }
                    }
                } else if (editAttachments != null) {
                    try {
                        for (Map.Entry<String, String> entry : editAttachments.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            for (ObservationCardDetail ob : values) {
                                if (ob.name.equalsIgnoreCase(key)) {
                                    switch (ob.type) {
                                        case 10:
                                            // A value that is not a number leaves valueInt
                                            // unchanged. For example, "12" sets 12, but "12kg"
                                            // keeps the previous count.
                                            try {
                                                ob.valueInt = Integer.parseInt(value);
                                            } catch (NumberFormatException e) {
                                                break;
                                            }
                                            break;
                                        // The same rule holds for decimals. A value that cannot be
                                        // parsed keeps the previous valueReal.
                                        case 11:
                                            try {
                                                ob.valueReal = Double.parseDouble(value);
                                            } catch (NumberFormatException e) {

                                            }
                                            break;
                                        case 30:
                                        case 31:
                                        case 32:
                                        case 40:
                                        case 50: {
                                            // Multi-value fields are separated by ";". The trimmed
                                            // parts replace the existing valueText. For example,
                                            // "a ; b" becomes "a;b". A single value replaces the
                                            // text as it is.
                                            String[] attachments = value.split(";");
                                            int length = attachments.length;
                                            if (length > 1) {
                                                ob.valueText = "";
                                                for (int i = 0; i < length; i++) {
                                                    ob.valueText += attachments[i].trim();
                                                    if (i < length - 1) {
                                                        ob.valueText += ";";
                                                    }
                                                }
                                            } else {
                                                ob.valueText = value;
                                            }
                                            break;
                                        }
                                        // Type 20 values are parsed with a day/month/year pattern.
                                        // Unlike types 21 and 22, an empty string is still handed
                                        // to the parser.
                                        case 20:
                                            ob.valueLong = DateUtils.dateTimeStringToLong(
                                                    "dd/MM/yyyy", value);
                                            break;
                                        // Time-only values are converted by
                                        // DateUtils.getHourInMillis. Empty text leaves valueLong
                                        // as it was.
                                        case 21:
                                            if (!TextUtils.isEmpty(value)) {
                                                ob.valueLong = DateUtils.getHourInMillis(value);
                                            }
                                            break;
                                        // Date-time values use the day/month/year hour:minute
                                        // pattern, and empty text is skipped.
                                        case 22:
                                            if (!TextUtils.isEmpty(value)) {
                                                ob.valueLong = DateUtils.dateTimeStringToLong(
                                                        "dd/MM/yyyy HH:mm", value);
                                            }
                                            break;
                                        default:
                                            ob.valueText = value;
                                            break;
                                    }
                                    // Only the first field whose name matches takes the
                                    // attachment. Later fields with the same name are not filled.
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The views are built only after the values are merged, so each view shows the
                // merged value when it is created.
                AddCardTask addCardTask = new AddCardTask();
                addCardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        cardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Inflates the layout for one field type and wires its listeners to write into the given
     * value. It then sets the title and divider and appends the view to lst_category. The view
     * objects are not kept, so the ObservationCardDetail is the only link between a view and
     * saveData.
     */
    public void addViewToLayout(final ObservationCardDetail value, boolean showLine) {
        LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        TextView title = null;
        View line = null;
        // Each case must set view, and should set title and line, for the shared code at the end.
        // An unknown type leaves view null and adds nothing.
        switch (value.type) {
            // A single-line text field whose text is written to valueText on every change and
            // again when it loses focus.
            case 0:
                view = inflater.inflate(R.layout.live_card_item_t0, null);
                RelativeLayout value0 = (RelativeLayout) view.findViewById(R.id.value0);
                EditText tvValue0 = (EditText) view.findViewById(R.id.et_value0);
                ImageView image = (ImageView) view.findViewById(R.id.icon_value0);
                title = (TextView) view.findViewById(R.id.title);
                line = view.findViewById(R.id.line);
                value0.setVisibility(View.VISIBLE);
                if (from == NPConstants.FROM_MUR) {
                    tvValue0.setTextColor(ContextCompat.getColor(mActivity, R.color.publication_color));
                    image.setImageResource(R.drawable.pub_ic_pen_green);
                } else if (from == NPConstants.FROM_MAP ||
                        from == NPConstants.FROM_SENTINELLE) {
                    tvValue0.setTextColor(ContextCompat.getColor(mActivity, R.color.map_top_bar_bg));
                    image.setImageResource(R.drawable.pub_ic_pen_blue);
                }
                // In search mode the field starts with the observation's name, not the stored
                // text. Because setText runs before the watcher is added, valueText only takes
                // that name once the text changes or the field loses focus.
                tvValue0.setText(isSearch ? observation.name : value.valueText);
                // Copying on focus loss keeps valueText current even if a text change was not seen
                // by the watcher.
                tvValue0.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus)
                            value.valueText = tvValue0.getText().toString();
                    }
                });
                // onTextChanged and afterTextChanged both copy the whole text, so valueText always
                // matches the field after each edit.
                tvValue0.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                        value.valueText = tvValue0.getText().toString();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        value.valueText = tvValue0.getText().toString();
                    }

                });
                break;
            // A multi-line text field. The text is set only when there is a stored value, so an
            // empty field keeps the layout's hint.
            case 1:
                view = inflater.inflate(R.layout.live_card_item_t1, null);
                RelativeLayout value1 = (RelativeLayout) view.findViewById(R.id.value1);
                EditText etValue1 = (EditText) view.findViewById(R.id.et_value1);
                title = (TextView) view.findViewById(R.id.title);
                line = view.findViewById(R.id.line);
                if (from == NPConstants.FROM_MUR) {
                    etValue1.setTextColor(ContextCompat.getColor(mActivity, R.color.publication_color));
                } else if (from == NPConstants.FROM_MAP ||
                        from == NPConstants.FROM_SENTINELLE) {
                    etValue1.setTextColor(ContextCompat.getColor(mActivity, R.color.map_top_bar_bg));
                }
                etValue1.setOnTouchListener(new ScrollTextEvent());
                value1.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(value.valueText)) {
                    etValue1.setText(value.valueText);
                }
                etValue1.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                        value.valueText = etValue1.getText().toString();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        value.valueText = etValue1.getText().toString();
                    }
                });
                break;
            // An integer counter with minus and plus buttons. The buttons change valueInt and show
            // it, and the watcher parses the text back, so typing and tapping both end up in
            // valueInt.
            case 10:
                view = inflater.inflate(R.layout.live_card_item_t10, null);
                RelativeLayout value10 = (RelativeLayout) view.findViewById(R.id.value10);
                final EditText tvValue10 = (EditText) view.findViewById(R.id.tv_count_value10);
                RelativeLayout arrowDown = (RelativeLayout) view.findViewById(R.id.arrow_down_int);
                RelativeLayout arrowUp = (RelativeLayout) view.findViewById(R.id.arrow_up_int);
                ImageView ivMinus = (ImageView) view.findViewById(R.id.iv_minus);
                ImageView ivPlus = (ImageView) view.findViewById(R.id.iv_plus);
                title = (TextView) view.findViewById(R.id.title);

                if (from == NPConstants.FROM_MUR) {
                    tvValue10.setTextColor(ContextCompat.getColor(mActivity, R.color.publication_color));
                    ivMinus.setImageResource(R.drawable.pub_ic_minus_green);
                    ivPlus.setImageResource(R.drawable.pub_ic_plus_green);
                } else if (from == NPConstants.FROM_MAP ||
                        from == NPConstants.FROM_SENTINELLE) {
                    tvValue10.setTextColor(ContextCompat.getColor(mActivity, R.color.map_top_bar_bg));
                    ivMinus.setImageResource(R.drawable.ic_map_minus);
                    ivPlus.setImageResource(R.drawable.ic_map_plus);
                }

                line = view.findViewById(R.id.line);
                value10.setVisibility(View.VISIBLE);
                // Zero and negative counts both show as "0", so a negative stored value is shown
                // as 0 until the text is parsed back.
                if (value.valueInt > 0)
                    tvValue10.setText(String.valueOf(value.valueInt));
                else
                    tvValue10.setText("0");

                arrowDown.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The minus button only acts at 1 or more, so it never takes the count
                        // below 0. At 1 it shows "0".
                        if (value.valueInt >= 1) {
                            value.valueInt--;
                            tvValue10.setText(String.valueOf(value.valueInt));
                        }
                    }
                });

                // The plus button has no upper limit. For example, 4 becomes 5 and the text shows
                // "5".
                arrowUp.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        value.valueInt++;
                        tvValue10.setText(String.valueOf(value.valueInt));
                    }
                });
                tvValue10.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Any text that does not parse, such as an empty field while the user is
                        // typing, sets valueInt to 0. That makes a required counter fail in
                        // saveData.
                        try {
                            value.valueInt = Integer.parseInt(tvValue10.getText().toString());
                        } catch (Exception e) {
                            value.valueInt = 0;
                        }

                    }
                });
                break;
            // A decimal counter that steps by 0.1. The arrows only rewrite the text, and the
            // watcher below is what stores the new number in valueReal.
            case 11:
                view = inflater.inflate(R.layout.live_card_item_t11, null);
                RelativeLayout value11 = (RelativeLayout) view.findViewById(R.id.value11);
                final EditText tvValue11 = (EditText) view.findViewById(R.id.tv_count_value11);
                RelativeLayout arrowDownReal = (RelativeLayout) view
                        .findViewById(R.id.arrow_down_real);
                RelativeLayout arrowUpReal = (RelativeLayout) view
                        .findViewById(R.id.arrow_up_real);
                ImageView ivMinusReal = (ImageView) view.findViewById(R.id.iv_minus);
                ImageView ivPlusReal = (ImageView) view.findViewById(R.id.iv_plus);
                title = (TextView) view.findViewById(R.id.title);
                line = view.findViewById(R.id.line);
                if (from == NPConstants.FROM_MUR) {
                    tvValue11.setTextColor(ContextCompat.getColor(mActivity, R.color.publication_color));
                    ivMinusReal.setImageResource(R.drawable.pub_ic_minus_green);
                    ivPlusReal.setImageResource(R.drawable.pub_ic_plus_green);
                } else if (from == NPConstants.FROM_MAP ||
                        from == NPConstants.FROM_SENTINELLE) {
                    tvValue11.setTextColor(ContextCompat.getColor(mActivity, R.color.map_top_bar_bg));
                    ivMinusReal.setImageResource(R.drawable.ic_map_minus);
                    ivPlusReal.setImageResource(R.drawable.ic_map_plus);
                }
                value11.setVisibility(View.VISIBLE);
                // Non-positive values show as "0.0". Positive ones use the double's own string
                // form, for example "2.5".
                if (value.valueReal > 0)
                    tvValue11.setText(String.valueOf(value.valueReal));
                else
                    tvValue11.setText("0.0");

                // The minus arrow does nothing below 0.1, so values between 0 and 0.1 cannot be
                // stepped down.
                arrowDownReal.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (value.valueReal >= 0.1) {
                            // Going through String.valueOf and BigDecimal keeps the step exact.
                            // For 0.3 the result is "0.2", while plain double subtraction would
                            // give 0.19999999999999998.
                            BigDecimal bgValue11 = new BigDecimal(String.valueOf(value.valueReal));
                            tvValue11.setText(bgValue11.subtract(step).toPlainString());
                        }
                    }
                });

                arrowUpReal.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The plus arrow also steps exactly. For example, 1.9 becomes "2.0", and
                        // setting the text triggers the watcher, which stores 2.0.
                        BigDecimal bgValue11 = new BigDecimal(String.valueOf(value.valueReal));
                        tvValue11.setText(bgValue11.add(step).toPlainString());
                    }
                });

                tvValue11.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    // Text that does not parse, such as "" or "1,5", sets valueReal to 0.
                    @Override
                    public void afterTextChanged(Editable s) {
                        try {
                            value.valueReal = Double.valueOf(tvValue11.getText().toString());
                        } catch (Exception e) {
                            value.valueReal = 0;
                        }

                    }
                });
                break;
            // A date picker. The chosen date is shown as text and then parsed back with the
            // day/month/year pattern into valueLong.
            case 20:
                view = inflater.inflate(R.layout.live_card_item_t20, null);
                RelativeLayout value20 = (RelativeLayout) view.findViewById(R.id.value20);
                final TextView tvValue20 = (TextView) view.findViewById(R.id.tv_value20);
                ImageView icValue20 = (ImageView) view.findViewById(R.id.icon_value20);
                title = (TextView) view.findViewById(R.id.title);
                line = view.findViewById(R.id.line);
                value20.setVisibility(View.VISIBLE);
                if (from == NPConstants.FROM_MUR) {
                    icValue20.setImageResource(R.drawable.pub_ic_calendar_green);
                    tvValue20.setTextColor(ContextCompat.getColor(mActivity, R.color.publication_color));
                } else if (from == NPConstants.FROM_MAP ||
                        from == NPConstants.FROM_SENTINELLE) {
                    icValue20.setImageResource(R.drawable.pub_calendar_blue);
                    tvValue20.setTextColor(ContextCompat.getColor(mActivity, R.color.map_top_bar_bg));
                }
                // Nothing is shown until a positive millisecond value exists. An unset field shows
                // the layout's default text.
                if (value.valueLong > 0) {
                    tvValue20.setText(DateUtils.longToStringDateTime("dd/MM/yyyy",
                            value.valueLong));
                }
                // The picker opens on the stored date when there is one, and on today otherwise.
                value20.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Calendar calendar = Calendar.getInstance();
                        if (value.valueLong > 0) {
                            calendar.setTimeInMillis(value.valueLong);
                        }
                        int mYear = calendar.get(Calendar.YEAR);
                        int mMonth = calendar.get(Calendar.MONTH);
                        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
                        DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity,
                                new DatePickerDialog.OnDateSetListener() {

                                    @Override
                                    public void onDateSet(DatePicker view, int year,
                                                          int monthOfYear, int day) {
                                        // The result is ignored unless the picker view is still
                                        // shown.
                                        if (view.isShown()) {
                                            // Day and month are not zero-padded, and monthOfYear
                                            // is zero-based. Day 5 with monthOfYear 2 becomes
                                            // "5/3/" followed by the year.
                                            tvValue20.setText(day + "/" + (monthOfYear + 1) + "/"
                                                    + year);
                                            value.valueLong = (DateUtils.dateTimeStringToLong(
                                                    "dd/MM/yyyy", tvValue20.getText().toString()));
                                        }
                                    }

                                }, mYear, mMonth, mDay);

                        datePickerDialog.show();
                    }
                });
                break;
            // A time-of-day picker. The chosen time is stored as the milliseconds that
            // DateUtils.getHourInMillis gives for "HH:mm".
            case 21:
                view = inflater.inflate(R.layout.live_card_item_t21, null);
                RelativeLayout value21 = (RelativeLayout) view.findViewById(R.id.value21);
                final TextView tvValue21 = (TextView) view.findViewById(R.id.tv_value21);
                ImageView icValue21 = (ImageView) view.findViewById(R.id.icon_value21);
                title = (TextView) view.findViewById(R.id.title);
                line = view.findViewById(R.id.line);
                value21.setVisibility(View.VISIBLE);
                if (from == NPConstants.FROM_MUR) {
                    icValue21.setImageResource(R.drawable.pub_ic_calendar_green);
                    tvValue21.setTextColor(ContextCompat.getColor(mActivity, R.color.publication_color));
                } else if (from == NPConstants.FROM_MAP ||
                        from == NPConstants.FROM_SENTINELLE) {
                    icValue21.setImageResource(R.drawable.pub_calendar_blue);
                    tvValue21.setTextColor(ContextCompat.getColor(mActivity, R.color.map_top_bar_bg));
                }
                // Stored times are shown through DateUtils.getHour. A zero value leaves the text
                // as it is.
                if (value.valueLong > 0) {
                    tvValue21.setText(DateUtils.getHour(value.valueLong));
                }
                value21.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int hour, minute;
                        if (value.valueLong > 0) {
                            // time of day in milliseconds, split into hours and rounded minutes
                            long time = value.valueLong % 86400000L;
                            // For example, valueLong 3,690,000 gives hour 1 and a remainder of
                            // 90,000 ms. That is 1.5 minutes, which rounds to minute 2.
                            hour = (int) (time / 3600000L);
                            minute = (int) Math.round((double) (time % 3600000L) / 60000L);
                        } else {
                            Calendar calendar = Calendar.getInstance();
                            hour = calendar.get(Calendar.HOUR_OF_DAY);
                            minute = calendar.get(Calendar.MINUTE);
                        }
                        // The final true argument selects the 24-hour clock, which matches the
                        // HH:mm text built below.
                        TimePickerDialog datePickerDialog = new TimePickerDialog(mActivity,
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        if (view.isShown()) {
                                            // Hour and minute are zero-padded to two digits. 7 and
                                            // 5 give "07:05", and 14 and 30 give "14:30".
                                            String time = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay)
                                                    + ":" + (minute < 10 ? "0" + minute : minute);
                                            tvValue21.setText(time);
                                            value.valueLong = (DateUtils.getHourInMillis(time));
                                        }
                                    }
                                }, hour, minute, true);
                        datePickerDialog.show();
                    }
                });
                break;
            // A date-time picker. Choosing a date opens a time picker, and only after a time is
            // chosen are the text and valueLong updated.
            case 22:
                view = inflater.inflate(R.layout.live_card_item_t22, null);
                RelativeLayout value22 = (RelativeLayout) view.findViewById(R.id.value22);
                final TextView tvValue22 = (TextView) view.findViewById(R.id.tv_value22);
                final ImageView icValue22 = (ImageView) view.findViewById(R.id.icon_value22);
                title = (TextView) view.findViewById(R.id.title);
                line = view.findViewById(R.id.line);
                value22.setVisibility(View.VISIBLE);
                if (from == NPConstants.FROM_MUR) {
                    icValue22.setImageResource(R.drawable.pub_ic_calendar_green);
                    tvValue22.setTextColor(ContextCompat.getColor(mActivity, R.color.publication_color));
                } else if (from == NPConstants.FROM_MAP ||
                        from == NPConstants.FROM_SENTINELLE) {
                    icValue22.setImageResource(R.drawable.pub_calendar_blue);
                    tvValue22.setTextColor(ContextCompat.getColor(mActivity, R.color.map_top_bar_bg));
                }
                if (value.valueLong > 0) {
                    tvValue22.setText(DateUtils.longToStringDateTime("dd/MM/yyyy HH:mm",
                            value.valueLong));
                }
                value22.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // This calendar is shared with the inner time picker. Its hour and minute
                        // start the time picker at the stored time, or at the current time when
                        // valueLong is 0.
                        final Calendar calendar = Calendar.getInstance();
                        if (value.valueLong > 0) {
                            calendar.setTimeInMillis(value.valueLong);
                        }
                        int mYear = calendar.get(Calendar.YEAR);
                        int mMonth = calendar.get(Calendar.MONTH);
                        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
                        DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity,
                                new DatePickerDialog.OnDateSetListener() {

                                    @Override
                                    public void onDateSet(DatePicker view, int year,
                                                          int monthOfYear, int day) {
                                        if (view.isShown()) {
                                            // The date part uses the same unpadded day/month/year
                                            // text as type 20. It is captured for the time
                                            // callback.
                                            final String date = day + "/"
                                                    + (monthOfYear + 1) + "/" + year;
                                            int hour = calendar.get(Calendar.HOUR_OF_DAY);
                                            int minute = calendar.get(Calendar.MINUTE);
                                            TimePickerDialog datePickerDialog = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
                                                @Override
                                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                                    // The date and padded time are joined with a space
                                                    // to fit the "dd/MM/yyyy HH:mm" pattern used to
                                                    // parse them back.
                                                    String time = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay)
                                                            + ":" + (minute < 10 ? "0" + minute : minute);
                                                    String datetime = date + " " + time;
                                                    tvValue22.setText(datetime);
                                                    value.valueLong = (DateUtils.dateTimeStringToLong(
                                                            "dd/MM/yyyy HH:mm", datetime));
                                                }
                                            }, hour, minute, true);
                                            datePickerDialog.show();
                                        }
                                    }

                                }, mYear, mMonth, mDay);

                        datePickerDialog.show();
                    }
                });
                break;
            // A single-choice spinner over the card contents. A placeholder sits in front of the
            // real choices.
            case 30:
                view = inflater.inflate(R.layout.live_card_item_t30, null);
                RelativeLayout value30 = (RelativeLayout) view.findViewById(R.id.value30);
                final Spinner spinner30 = (Spinner) view.findViewById(R.id.spinner_30);
                ImageView spinnerIcon = (ImageView) view.findViewById(R.id.spinner_icon);
                title = (TextView) view.findViewById(R.id.title);
                line = view.findViewById(R.id.line);
                value30.setVisibility(View.VISIBLE);
                final ArrayList<CardContent> contents = value.contents;
                ArrayAdapter<String> adapter = null;
                // Position 0 is the choise_type placeholder. Position n in the spinner therefore
                // maps to contents index n - 1.
                List<String> names = new ArrayList<String>();
                names.add(mActivity.getString(R.string.choise_type));
                for (CardContent item : contents) {
                    names.add(item.name);
                }
                if (from == NPConstants.FROM_MUR) {
                    adapter = new ArrayAdapter<String>(mActivity,
                            R.layout.newpub_spinner_item, names);
                    spinnerIcon.setImageResource(R.drawable.form_icon_arrow_down_green);
                } else if (from == NPConstants.FROM_MAP ||
                        from == NPConstants.FROM_SENTINELLE) {
                    adapter = new ArrayAdapter<String>(mActivity,
                            R.layout.new_map_spinner_item, names);
                    spinnerIcon.setImageResource(R.drawable.form_icon_arrow_down_blue);
                } else {
                    adapter = new ArrayAdapter<String>(mActivity,
                            R.layout.new_spinner_item, names);
                }
                adapter.setDropDownViewResource(
                        android.R.layout.simple_spinner_dropdown_item);
                spinner30.setAdapter(adapter);
                // A stored choice is selected by finding its text among the names. An empty value
                // leaves the placeholder selected.
                if (!TextUtils.isEmpty(value.valueText))
                    spinner30.setSelection(adapter.getPosition(value.valueText));
                spinner30.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // Choosing the placeholder clears valueText, so a required choice field
                        // then fails in saveData.
                        if (position > 0) {
                            value.valueText = contents.get(position - 1).name;
                        } else {
                            value.valueText = "";
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                break;
            // A multi-choice spinner. Each source uses its own widget class and layout, but the
            // three branches are wired the same way.
            case 31:
                final ArrayList<CardContent> contents1 = value.contents;
                List<String> names1 = new ArrayList<String>();
                for (CardContent item : contents1) {
                    names1.add(item.name);
                }
                if (from == NPConstants.FROM_MUR) {
                    view = inflater.inflate(R.layout.pub_live_card_item_t31, null);
                    final NewPubMultiSelectionSpinner spPubValue31 = (NewPubMultiSelectionSpinner) view.findViewById(R.id.spinner_31);
                    // With no contents the spinner is disabled and no listener is set, so
                    // valueText stays as loaded.
                    if (names1.size() > 0) {
                        spPubValue31.setItems(names1, new NewPubMultiSelectionSpinner.DialogListener() {
                            @Override
                            public void onClick(boolean isSelected) {
                                // Each dialog click replaces valueText with the widget's joined
                                // selection.
                                value.valueText = spPubValue31.getSelectedItemsAsStringNotSpace();
                            }
                        });
                        // A stored value is split on ";" to pre-select entries. For example, "A;B"
                        // selects A and B.
                        if (!TextUtils.isEmpty(value.valueText)) {
                            String[] arrSelected = value.valueText.split(";");
                            spPubValue31.setSelection(arrSelected);
                        }
                        spPubValue31.setEnabled(true);
                    } else {
                        spPubValue31.setEnabled(false);
                    }
                } else if (from == NPConstants.FROM_MAP ||
                        from == NPConstants.FROM_SENTINELLE) {
                    view = inflater.inflate(R.layout.new_map_card_item_t31, null);
                    final NewMapMultiSelectionSpinner spPubValue31 = (NewMapMultiSelectionSpinner) view.findViewById(R.id.spinner_31);
                    if (names1.size() > 0) {
                        spPubValue31.setItems(names1, new NewMapMultiSelectionSpinner.DialogListener() {
                            @Override
                            public void onClick(boolean isSelected) {
                                value.valueText = spPubValue31.getSelectedItemsAsStringNotSpace();
                            }
                        });
                        if (!TextUtils.isEmpty(value.valueText)) {
                            String[] arrSelected = value.valueText.split(";");
                            spPubValue31.setSelection(arrSelected);
                        }
                        spPubValue31.setEnabled(true);
                    } else {
                        spPubValue31.setEnabled(false);
                    }
                } else {
                    view = inflater.inflate(R.layout.live_card_item_t31, null);
                    final NewMultiSelectionSpinner spValue31 = (NewMultiSelectionSpinner) view.findViewById(R.id.spinner_31);
                    if (names1.size() > 0) {
                        spValue31.setItems(names1, new NewMultiSelectionSpinner.DialogListener() {
                            @Override
                            public void onClick(boolean isSelected) {
                                value.valueText = spValue31.getSelectedItemsAsStringNotSpace();
                            }
                        });
                        if (!TextUtils.isEmpty(value.valueText)) {
                            String[] arrSelected = value.valueText.split(";");
                            spValue31.setSelection(arrSelected);
                        }
                        spValue31.setEnabled(true);
                    } else {
                        spValue31.setEnabled(false);
                    }
                }

                // value31, title and line are looked up after the branch, because each branch
                // inflates a different layout.
                RelativeLayout value31 = (RelativeLayout) view.findViewById(R.id.value31);

                title = (TextView) view.findViewById(R.id.title);
                line = view.findViewById(R.id.line);
                value31.setVisibility(View.VISIBLE);
                break;
            // A token field with autocomplete over the card contents. Each chosen item becomes a
            // token, and valueText holds the token names joined by ";".
            case 32:
                final ArrayList<CardContent> contents2 = value.contents;
                // The Type32Value items are shared between the adapter and the token views. Their
                // selected flag is what hides already-chosen items from the suggestions.
                listType32 = new ArrayList<Type32Value>();
                for (CardContent item : contents2) {
                    listType32.add(new Type32Value(item.name));
                }
                final FilteredArrayAdapter<Type32Value> adapter32 = new FilteredArrayAdapter<Type32Value>(mActivity, android.R.layout.simple_list_item_1, listType32) {
                    @Override
                    protected boolean keepObject(Type32Value obj, String mask) {
                        mask = mask.toLowerCase(Locale.US);
                        return !obj.isSeleced() && obj.getName().toLowerCase(Locale.US).contains(mask);
                    }

                    // The rows are recoloured to match the source. The wall, the map sources and
                    // every other source each get one colour.
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            LayoutInflater l = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = l.inflate(android.R.layout.simple_list_item_1, parent, false);
                        }
                        Type32Value p = getItem(position);
                        TextView objName = (TextView) convertView.findViewById(android.R.id.text1);
                        objName.setText(p.getName());
                        if (from == NPConstants.FROM_MUR) {
                            objName.setTextColor(ContextCompat.getColor(mActivity, R.color.publication_color));
                        } else if (from == NPConstants.FROM_MAP ||
                                from == NPConstants.FROM_SENTINELLE) {
                            objName.setTextColor(ContextCompat.getColor(mActivity, R.color.map_top_bar_bg));
                        } else {
                            objName.setTextColor(ContextCompat.getColor(mActivity, R.color.agenda_bg_top));
                        }
                        return convertView;
                    }
                };

                // The three branches below differ only in widget class and layout. Each sets a
                // one-character threshold, refuses duplicate tokens and uses the same listener
                // logic.
                if (from == NPConstants.FROM_MUR) {
                    view = inflater.inflate(R.layout.pub_live_card_item_t32, null);
                    final NewPubCardCompletionView completionViewPub = (NewPubCardCompletionView) view.findViewById(R.id.completionvalue_32);
                    completionViewPub.setAdapter(adapter32);
                    completionViewPub.setThreshold(1);
                    completionViewPub.allowDuplicates(false);
                    // Adding a token marks it selected and rebuilds valueText. The isSeleced check
                    // makes a repeated add of an already selected item change nothing.
                    completionViewPub.setTokenListener(new TokenCompleteTextView.TokenListener() {
                        @Override
                        public void onTokenAdded(Object token) {
                            Type32Value obj = (Type32Value) token;
                            if (obj != null) {
                                if (!obj.isSeleced()) {
                                    obj.setIsSeleced(true);
                                    updateTokenConfirmation();
                                }
                            }
                        }

                        @Override
                        public void onTokenRemoved(Object token) {
                            // Removing a token clears its flag and rebuilds valueText first, and
                            // then asks for confirmation. One of the two dialog listeners adds the
                            // token back, and the other leaves it removed.
                            final Type32Value obj = (Type32Value) token;
                            if (obj != null) {
                                if (obj.isSeleced()) {
                                    obj.setIsSeleced(false);
                                    updateTokenConfirmation();
                                }
                            }

                            CommonMethods.showConfirmMessage(
                                    mActivity, R.string.app_name, R.string.delete_element_msg,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            if (obj != null) {
                                                completionViewPub.addObject(obj);
                                            }
                                        }
                                    });
                        }

                        // Rebuilds valueText from the tokens currently shown, in order. Tokens A
                        // and B give "A;B", and no tokens give "".
                        private void updateTokenConfirmation() {
                            StringBuilder sb = new StringBuilder("");
                            if (completionViewPub.getObjects() != null) {
                                int size = completionViewPub.getObjects().size();
                                for (int i = 0; i < size; i++) {
                                    Type32Value p = completionViewPub.getObjects().get(i);
                                    sb.append(p.getName());
                                    if (i < size - 1) {
                                        sb.append(";");
                                    }
                                }
                                value.valueText = sb.toString();
                            }
                        }
                    });
                    completionViewPub.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
                    // Restores stored tokens. Each part of the ";"-split value is matched
                    // case-insensitively to the first item with that name, and parts with no
                    // matching item are dropped.
                    if (!TextUtils.isEmpty(value.valueText)) {
                        String[] arrSelected = value.valueText.split(";");
                        for (int i = 0; i < arrSelected.length; i++) {
                            String pubValue = arrSelected[i];
                            for (int j = 0; j < listType32.size(); j++) {
                                if (pubValue.equalsIgnoreCase(listType32.get(j).getName())) {
                                    completionViewPub.addObject(listType32.get(j));
                                    break;
                                }
                            }
                        }
                    }
                } else if (from == NPConstants.FROM_MAP ||
                        from == NPConstants.FROM_SENTINELLE) {
                    // Map and sentinel styling of the same token field, with identical add, remove
                    // and restore rules.
                    view = inflater.inflate(R.layout.new_map_card_item_t32, null);
                    final NewMapCardCompletionView completionViewMap = (NewMapCardCompletionView) view.findViewById(R.id.completionvalue_32);
                    completionViewMap.setAdapter(adapter32);
                    completionViewMap.setThreshold(1);
                    completionViewMap.allowDuplicates(false);
                    completionViewMap.setTokenListener(new TokenCompleteTextView.TokenListener() {
                        @Override
                        public void onTokenAdded(Object token) {
                            Type32Value obj = (Type32Value) token;
                            if (obj != null) {
                                if (!obj.isSeleced()) {
                                    obj.setIsSeleced(true);
                                    updateTokenConfirmation();
                                }
                            }
                        }

                        @Override
                        public void onTokenRemoved(Object token) {
                            final Type32Value obj = (Type32Value) token;
                            if (obj != null) {
                                if (obj.isSeleced()) {
                                    obj.setIsSeleced(false);
                                    updateTokenConfirmation();
                                }
                            }

                            CommonMethods.showConfirmMessage(
                                    mActivity, R.string.app_name, R.string.delete_element_msg,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            if (obj != null) {
                                                completionViewMap.addObject(obj);
                                            }
                                        }
                                    });
                        }

                        private void updateTokenConfirmation() {
                            StringBuilder sb = new StringBuilder("");
                            if (completionViewMap.getObjects() != null) {
                                int size = completionViewMap.getObjects().size();
                                for (int i = 0; i < size; i++) {
                                    Type32Value p = completionViewMap.getObjects().get(i);
                                    sb.append(p.getName());
                                    if (i < size - 1) {
                                        sb.append(";");
                                    }
                                }
                                value.valueText = sb.toString();
                            }
                        }
                    });
                    completionViewMap.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
                    if (!TextUtils.isEmpty(value.valueText)) {
                        String[] arrSelected = value.valueText.split(";");
                        for (int i = 0; i < arrSelected.length; i++) {
                            String pubValue = arrSelected[i];
                            for (int j = 0; j < listType32.size(); j++) {
                                if (pubValue.equalsIgnoreCase(listType32.get(j).getName())) {
                                    completionViewMap.addObject(listType32.get(j));
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // Default styling of the same token field, with identical add, remove and
                    // restore rules.
                    view = inflater.inflate(R.layout.live_card_item_t32, null);
                    final NewCardCompletionView completionView = (NewCardCompletionView) view.findViewById(R.id.completionvalue_32);
                    completionView.setAdapter(adapter32);
                    completionView.setThreshold(1);
                    completionView.allowDuplicates(false);
                    completionView.setTokenListener(new TokenCompleteTextView.TokenListener() {
                        @Override
                        public void onTokenAdded(Object token) {
                            Type32Value obj = (Type32Value) token;
                            if (obj != null) {
                                if (!obj.isSeleced()) {
                                    obj.setIsSeleced(true);
                                    updateTokenConfirmation();
                                }
                            }
                        }

                        @Override
                        public void onTokenRemoved(Object token) {
                            final Type32Value obj = (Type32Value) token;
                            if (obj != null) {
                                if (obj.isSeleced()) {
                                    obj.setIsSeleced(false);
                                    updateTokenConfirmation();
                                }
                            }

                            CommonMethods.showConfirmMessage(
                                    mActivity, R.string.app_name, R.string.delete_element_msg,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            if (obj != null) {
                                                completionView.addObject(obj);
                                            }
                                        }
                                    });
                        }

                        private void updateTokenConfirmation() {
                            StringBuilder sb = new StringBuilder("");
                            if (completionView.getObjects() != null) {
                                int size = completionView.getObjects().size();
                                for (int i = 0; i < size; i++) {
                                    Type32Value p = completionView.getObjects().get(i);
                                    sb.append(p.getName());
                                    if (i < size - 1) {
                                        sb.append(";");
                                    }
                                }
                                value.valueText = sb.toString();
                            }
                        }
                    });
                    completionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);

                    if (!TextUtils.isEmpty(value.valueText)) {
                        String[] arrSelected = value.valueText.split(";");
                        for (int i = 0; i < arrSelected.length; i++) {
                            String pubValue = arrSelected[i];
                            for (int j = 0; j < listType32.size(); j++) {
                                if (pubValue.equalsIgnoreCase(listType32.get(j).getName())) {
                                    completionView.addObject(listType32.get(j));
                                    break;
                                }
                            }
                        }
                    }
                }

                RelativeLayout value32 = (RelativeLayout) view.findViewById(R.id.value32);

                title = (TextView) view.findViewById(R.id.title);
                line = view.findViewById(R.id.line);
                value32.setVisibility(View.VISIBLE);
                break;
            // A list of the card contents shown in full height. Type40Adapter receives the
            // contents, the value and from.
            case 40:
                view = inflater.inflate(R.layout.live_card_item_t40, null);
                final RelativeLayout value40 = (RelativeLayout) view.findViewById(R.id.value40);
                final ExpandableHeightListView lv40 = (ExpandableHeightListView) view.findViewById(R.id.lst_value40);
                title = (TextView) view.findViewById(R.id.title);
                line = view.findViewById(R.id.line);
                lv40.setExpanded(true);
                value40.setVisibility(View.VISIBLE);
                final ArrayList<CardContent> contents40 = value.contents;
                // Before the adapter is built, each content whose name matches a part of the
                // ";"-split value (ignoring case) has selected set to true. Only the first content
                // per part is set.
                if (!TextUtils.isEmpty(value.valueText)) {
                    String[] texts = value.valueText.split(";");
                    for (int i = 0; i < texts.length; i++) {
                        String item = texts[i];
                        for (CardContent content : contents40) {
                            if (item.equalsIgnoreCase(content.name)) {
                                content.selected = true;
                                break;
                            }
                        }
                    }
                }
                type40Adapter = new Type40Adapter(mActivity,
                        contents40, value, from);
                lv40.setAdapter(type40Adapter);
                break;
            // A radio group built at run time, with one button per content. The checked button's
            // text becomes valueText.
            case 50:
                view = inflater.inflate(R.layout.live_card_item_t50, null);
                RelativeLayout value50 = (RelativeLayout) view.findViewById(R.id.value50);
                final RadioGroup rgValue50 = (RadioGroup) view.findViewById(R.id.radio_value50);
                title = (TextView) view.findViewById(R.id.title);
                line = view.findViewById(R.id.line);
                value50.setVisibility(View.VISIBLE);
                ArrayList<CardContent> contents50 = value.contents;
                // The group is emptied first so that only the buttons built here are in it.
                rgValue50.removeAllViews();
                int index = 0;
                for (CardContent card : contents50) {
                    RadioButton rb = new RadioButton(mActivity);
                    // Buttons get ids 0, 2, 4 and so on from their index. The checked-change
                    // listener finds the checked button through these ids.
                    rb.setId(index * 2);
                    rb.setText(card.name);
                    if (from == NPConstants.FROM_MUR) {
                        rb.setButtonDrawable(R.drawable.radio_selector_pub_new);
                    } else if (from == NPConstants.FROM_MAP ||
                            from == NPConstants.FROM_SENTINELLE) {
                        rb.setButtonDrawable(R.drawable.radio_selector_new_map);
                    } else {
                        rb.setButtonDrawable(R.drawable.radio_selector_new);
                    }
                    rb.setTypeface(helevita_regular);
                    // Right-to-left layout mirrors the button, so the radio mark sits on the side
                    // opposite to the default. It is only available from Jelly Bean MR1.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        rb.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    }
                    int padding = (int) mActivity.getResources().getDimension(R.dimen.dimen_five);
                    int paddingRight = (int) mActivity.getResources().getDimension(R.dimen.geo_margin_button);
                    rb.setPadding(0, padding, paddingRight, padding);
                    rb.setWidth((int) mActivity.getResources().getDimension(R.dimen.popup_with));
                    setTextAppearance(rb, mActivity, android.R.style.TextAppearance_Medium);
                    rb.setTextColor(ContextCompat.getColor(mActivity, R.color.white));
                    // A stored value checks the button whose name matches, ignoring case. This
                    // runs before the listener is set, so restoring does not rewrite valueText.
                    if (!TextUtils.isEmpty(value.valueText) && value.valueText.equalsIgnoreCase(card.name)) {
                        rb.setChecked(true);
                    }
                    rgValue50.addView(rb);
                    index++;
                }
                // Each change copies the text of the newly checked button into valueText.
                rgValue50.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        RadioButton radioButton = (RadioButton) group
                                .findViewById(rgValue50.getCheckedRadioButtonId());
                        value.valueText = radioButton.getText().toString();
                    }
                });
                break;
        }
        // Unknown types return here without adding a view, and no view is added for that value.
        if (view == null) return;

        // Fonts are overridden for the whole field view before the title gets the bold typeface
        // and the field's name.
        overrideFonts(view);
        if (title != null) {
            title.setTypeface(helevita_bold);
            title.setText(value.name);
        }
        // The divider is hidden for the last field. AddCardTask passes false only for the final
        // index.
        if (line != null)
            line.setVisibility(showLine ? View.VISIBLE : View.GONE);
        // Views are appended in the order AddCardTask publishes them, which is the order of
        // values.
        lst_category.addView(view);
    }
    /**
     * Below Marshmallow the context-taking overload is used, because the single-argument form only
     * exists from API 23.
     */
    public void setTextAppearance(RadioButton rb, Context context, int textAppearanceId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            rb.setTextAppearance(context, textAppearanceId);
        } else {
            rb.setTextAppearance(textAppearanceId);
        }
    }
    /**
     * Builds the field views one at a time. The background thread publishes one index per field
     * and sleeps 50 ms between them, and each view is then inflated on the main thread in
     * onProgressUpdate.
     */
    private class AddCardTask extends AsyncTask<Void, Integer, Void> {

        int size = 0;

        @Override
        protected Void doInBackground(Void... params) {
            // The size is read once at the start. For 3 fields, indices 0, 1 and 2 are published.
            size = values.size();
            for (int i = 0; i < size; i++) {
                publishProgress(i);
                try {
                    // The 50 ms pause spaces out the view inflation. An interrupt is printed and
                    // the loop just goes on to the next index.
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
            int i = values[0];
            // FormFragment.this.values is needed because the values parameter hides the field.
            // With size 3, indices 0 and 1 show a divider and index 2 does not.
            addViewToLayout(FormFragment.this.values.get(i), i < size - 1);
        }

    }


}
