/*
 * items and selection are parallel arrays of equal length. setItems replaces both and clears every
 * pick, so setSelection has to come after setItems. performClick opens an AlertDialog of check
 * boxes instead of the dropdown; each tick goes to onClick, which updates selection, refreshes the
 * shown text and tells the listener. The adapter always holds exactly one entry, the picked names
 * joined by ", ", which is what the closed spinner shows.
 */
package fr.jaldalia.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A spinner that picks several of its items: a tap opens a dialog of check boxes, the spinner
 * shows the picked items joined by commas, and the listener hears of every tick. The picked items
 * travel as one text joined by ";" ({@link #getSelectedItemsAsStringNotSpace()},
 * {@link #setSelection(String[])}).
 */
public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

    /** Told of each tick or untick in the dialog, with the new state of that item. */
    public interface DialogListener {
        void onClick(boolean isChecked);
    }

    /**
     * Starts empty rather than null, so showSelection and the getters work before setItems.
     */
    private String[] items = new String[0];
    /**
     * Same length as items: selection[i] is set when items[i] is picked.
     */
    private boolean[] selection = new boolean[0];
    private DialogListener listener;
    /**
     * Holds exactly one string, the joined picks.
     */
    private final ArrayAdapter<String> adapter;

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /** textColorRes colours the shown selection (0 keeps the theme's colour). */
    protected MultiSelectionSpinner(Context context, AttributeSet attrs, final int textColorRes) {
        super(context, attrs);
        // Only getView is overridden, so the colour applies to the closed spinner's text and not
        // to any dropdown rows.
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                if (textColorRes != 0) {
                    view.setTextColor(ContextCompat.getColor(getContext(), textColorRes));
                }
                return view;
            }
        };
        super.setAdapter(adapter);
        // Shows an empty entry until items are picked.
        showSelection();
    }

    public void setItems(List<String> items, DialogListener listener) {
        // The list is copied into an array, so later changes to the list do not reach the spinner.
        this.items = items.toArray(new String[0]);
        // A fresh array is all false, so every earlier pick is cleared.
        this.selection = new boolean[this.items.length];
        this.listener = listener;
        showSelection();
    }

    /** Picks exactly the items whose names are given; unknown names are left out. */
    public void setSelection(String[] selected) {
        // Matching is by equals, so it is exact and case-sensitive. With items [Oak, Pine, Ash]
        // and selected [Pine, Elm], selection becomes [false, true, false]; Elm is ignored and Oak
        // is unpicked. The listener is not called.
        List<String> names = Arrays.asList(selected);
        for (int i = 0; i < items.length; i++) {
            selection[i] = names.contains(items[i]);
        }
        showSelection();
    }

    /** The picked items in list order joined by ";", e.g. "Oak;Pine"; "" when none. */
    public String getSelectedItemsAsStringNotSpace() {
        // With nothing picked, the join of an empty list gives "".
        return TextUtils.join(";", selectedItems());
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The spinner's prompt, when there is one, becomes the dialog title.
        if (getPrompt() != null) {
            builder.setTitle(getPrompt());
        }
        // The dialog is built each time from the current items and picks; each tick reaches
        // onClick on this spinner.
        builder.setMultiChoiceItems(items, selection, this);
        // OK only closes the dialog. Ticks were applied as they happened, so there is nothing to
        // undo.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
        // super.performClick is never called, so the Spinner's own dropdown never opens.
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the index into items, in the same order as the dialog's rows.
        selection[which] = isChecked;
        showSelection();
        if (listener != null) {
            // The listener learns only the new state, not which item was ticked.
            listener.onClick(isChecked);
        }
    }

    private List<String> selectedItems() {
        List<String> selected = new ArrayList<>();
        // Picks come back in list order, whatever order they were ticked in.
        for (int i = 0; i < items.length; i++) {
            if (selection[i]) {
                selected.add(items[i]);
            }
        }
        return selected;
    }

    private void showSelection() {
        // Clearing before adding keeps the adapter at one entry, so the spinner's shown position
        // stays 0.
        adapter.clear();
        adapter.add(TextUtils.join(", ", selectedItems()));
    }
}
