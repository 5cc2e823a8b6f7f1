/*
 * Asks one yes-or-no question and reports the answer once. Both buttons share one click handler,
 * which tells the listener whether the confirm button was pressed and then dismisses the dialog.
 */
package fr.elnobex.naturapass.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

/**
 * Asked on the map when a category is chosen while the custom filters are on: yes gives up the
 * custom filters for the category, no keeps them. The listener hears the answer, then the dialog
 * closes.
 */
public class MultipleFilterDialog extends BaseDialog implements View.OnClickListener {

    private MultipleFilterListener listener;

    public interface MultipleFilterListener {
        void onClosed(boolean confirmed);
    }

    public MultipleFilterDialog(Context context, MultipleFilterListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is added, so it comes before
        // both super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window background is cleared so that only the shape drawn by the layout shows around
        // the content.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yesno_dialog);
        ((TextView) findViewById(R.id.tv_content)).setText(R.string.multiple_filter_content);
        findViewById(R.id.mettre_layout).setOnClickListener(this);
        findViewById(R.id.cancel_layout).setOnClickListener(this);
        setSizeforDialog(75, 1);
    }

    @Override
    public void onClick(View v) {
        // Any view other than mettre_layout counts as a refusal, so the cancel button reports
        // false. The listener is told before the dialog closes.
        listener.onClosed(v.getId() == R.id.mettre_layout);
        dismiss();
    }
}
