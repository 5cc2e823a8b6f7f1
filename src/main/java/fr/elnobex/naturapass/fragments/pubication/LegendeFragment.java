/*
 * Lets the user type a legend and applies it in one of three modes, chosen by which argument is
 * present. With an edited publication, the legend is set on it and sent through
 * UpdatePublicationDoInBackground; after the confirmation dialog, the back stack is popped down to
 * the edit list and the application's edit state is reset. With a favorite, the legend is stored
 * on that favorite instance, a preference flag records the change, and the screen closes. With
 * neither, the legend goes into the application's draft publication and ColorSelectFragment opens
 * next. A counter beside the field shows how many characters remain out of 13.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.fragments.BaseFragment;

import java.util.Locale;

public class LegendeFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout btnBack;
    private RelativeLayout btnCancel;
    private EditText etLegende;
    private TextView tvCount;
    /**
     * Used only to compute the remaining-character counter.
     */
    private final int maxLengthofEditText = 13;
    private TextView tvLine1;
    private int from = NPConstants.FROM_MUR;
    /**
     * Non-null means edit mode; it takes precedence over publicationFavorite both for the
     * prefilled text and for the submit action.
     */
    private Publications mEditPublication;
    private RelativeLayout btnSuivant;
    private TextView txt_btn_suivant;
    /**
     * Favorite whose legend is changed in place on submit; the same instance is written, not a
     * copy.
     */
    private PublicationFavorite publicationFavorite;

    /**
     * Either parcelable may be null; the keys must match those read in onCreate and written in
     * onSaveInstanceState.
     */
    public static LegendeFragment getInstance(Publications publication, PublicationFavorite publicationFavorite, int from) {
        Bundle bundle = new Bundle();
        bundle.putInt("from", from);
        bundle.putParcelable("favorite", publicationFavorite);
        bundle.putParcelable("post", publication);
        LegendeFragment frag = new LegendeFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is preferred so that an edit publication reloaded by the cancel dialog is
        // not replaced by the original argument.
        if (savedInstanceState != null) {
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            mEditPublication = savedInstanceState.getParcelable("post");
            publicationFavorite = savedInstanceState.getParcelable("favorite");
        } else {
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            mEditPublication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
            publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments().getParcelable("favorite") : null;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("from", from);
        outState.putParcelable("post", mEditPublication);
        outState.putParcelable("favorite", publicationFavorite);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.legende_carte, container, false);
        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);
        tvLine1 = (TextView) view.findViewById(R.id.tv_line_1);
        etLegende = (EditText) view.findViewById(R.id.edit_legende);
        tvCount = (TextView) view.findViewById(R.id.text_count);
        btnSuivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);
        txt_btn_suivant = (TextView) view.findViewById(R.id.txt_btn_suivant);
        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);

        setupViews(view, true);
        tvLine1.setTypeface(helevita_bold);

        // Prefills the field and relabels the button with the upper-cased validate string when an
        // existing item is edited. With neither item, the field stays empty and the layout's own
        // label is kept.
        if (mEditPublication != null) {
            etLegende.setText(mEditPublication.getLegend());
            txt_btn_suivant.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
        } else if (publicationFavorite != null) {
            etLegende.setText(publicationFavorite.legend);
            txt_btn_suivant.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
        }
        // The listener is attached after setText, so a prefilled legend does not update the
        // counter until the first edit.
        etLegende.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Remaining is 13 minus the current length: "Chevreuil" (9 characters) shows
                // "(4)", and 15 characters show "(-2)".
                tvCount.setText("(" + (maxLengthofEditText - s.toString().length()) + ")");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPress();
                break;
            case R.id.btn_cancel:
                showAlertPublication(from, new AlertListener() {

                    @Override
                    public void finish(boolean ishavePublication) {
                        // Reloads whenever the application holds an edit publication, whatever
                        // flag the dialog passes, using the same Parcel round trip that copies it
                        // into the field.
                        Publications publications = ((NaturapassApplication) mActivity.getApplicationContext()).getmEditPublications();
                        if (publications != null) {
                            Parcel parcel = Parcel.obtain();
                            publications.writeToParcel(parcel, 0);
                            parcel.setDataPosition(0);
                            mEditPublication = Publications.CREATOR.createFromParcel(parcel);
                            parcel.recycle();
                        }
                    }
                });
                break;
            case R.id.btn_suivant:

                // Trimmed, so "  Lac  " is stored as "Lac" and blank input becomes an empty
                // legend.
                final String legede = etLegende.getText().toString().trim();
                if (mEditPublication != null) {
                    mEditPublication.setLegend(legede);
                    // Runs on the thread pool executor, so the update does not wait behind other
                    // AsyncTasks queued on the serial default executor.
                    new UpdatePublicationDoInBackground(mActivity, mEditPublication, new UpdatePublicationDoInBackground.UpdateListener() {

                        @Override
                        public void finish(boolean showResult, Publications publication) {
                            // When the task reports showResult false, nothing further happens and
                            // the screen stays open.
                            if (showResult) {
                                showAlertEditPublication(new AlertListener() {

                                    @Override
                                    public void finish(boolean isReplace) {
                                        // Pops every entry from the top down to the index returned
                                        // for "EditListFragment". For example, with 5 entries and
                                        // index 2, the loop runs for i = 4, 3 and 2 and queues 3
                                        // pops. The application's alert flag, edit publication and
                                        // draft publication are then cleared.
                                        int index = getIndex("EditListFragment");
                                        FragmentManager fm = mActivity.getSupportFragmentManager();
                                        for (int i = fm.getBackStackEntryCount() - 1; i >= index; --i) {
                                            fm.popBackStack();
                                        }

                                        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
                                        ((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
                                        ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);
                                    }
                                });
                            }
                        }
                    }, UpdatePublicationDoInBackground.LEGEND, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[0]);
                } else {
                    // This branch runs for both the new-publication and the favorite case, so the
                    // application's draft receives the legend in either. getPublications must
                    // return a non-null draft here.
                    Publications publications = ((NaturapassApplication) mActivity.getApplicationContext()).getPublications();
                    publications.setLegend(legede);
                    ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(publications);
                    if (publicationFavorite == null) {
                        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.addToBackStack(null);
                        // ColorSelectFragment gets neither a publication nor a favorite, so it
                        // works from the application's draft updated just above.
                        transaction.replace(R.id.content_frame, ColorSelectFragment.getInstance(null, null, from), ColorSelectFragment.class.getSimpleName()).commit();
                    } else {
                        publicationFavorite.legend = legede;
                        // Records the change under "fav_legende_change" before returning; the new
                        // legend itself lives only in the favorite instance.
                        PreferenceUtils.saveBoolean("fav_legende_change", true, mActivity);
                        onBackPress();
                    }
                }

                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the action bar again on every resume, with the wall colour and title.
        mActivity.getSupportActionBar().show();
        setToolbarColorTitle(R.color.mur_actionbar_background, R.string.mur);
    }

    /**
     * Not a Fragment callback: it acts only when the hosting code forwards touch events here. When
     * Utils.outSite reports the event outside the field, the keyboard is hidden and focus is
     * cleared.
     */
    public void dispatchTouchEvent(MotionEvent ev) {
        if (Utils.outSite(ev, etLegende)) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (etLegende != null) {
                imm.hideSoftInputFromWindow(etLegende.getWindowToken(), 0);
                etLegende.clearFocus();
            }
        }
    }
}
