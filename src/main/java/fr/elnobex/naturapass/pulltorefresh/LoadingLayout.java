/*
 * Builds one loading row in code: a small spinner beside a vertical pair of labels.
 * PullToRefreshBase drives it through pulled, refreshing and reset, and reaches setSubLabel
 * through its label proxy. A new row starts in the reset state.
 */
package fr.elnobex.naturapass.pulltorefresh;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

/**
 * The row shown while pulling and refreshing: a spinner while refreshing, a label telling what
 * letting go does, and a sub label (the time of the last update, as the screens set it).
 */
public class LoadingLayout extends LinearLayout {

    private final ProgressBar mProgress;
    private final TextView mLabel;
    private final TextView mSubLabel;

    public LoadingLayout(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        addView(mProgress);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        // 8 dp in pixels; example: at density 2 the labels sit 16 px to the right of the spinner.
        int margin = Math.round(8 * getResources().getDisplayMetrics().density);
        LayoutParams textsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textsParams.leftMargin = margin;
        addView(texts, textsParams);
        mLabel = new TextView(context);
        mSubLabel = new TextView(context);
        // 12 sp, which makes the sub label smaller than the main label.
        mSubLabel.setTextSize(12);
        texts.addView(mLabel);
        texts.addView(mSubLabel);
        // Starts with the spinner hidden and the pull label shown.
        reset();
    }

    /** The sub label; an empty one is hidden. */
    public void setSubLabel(CharSequence label) {
        mSubLabel.setText(label);
        mSubLabel.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
    }

    void pulled(boolean farEnough) {
        // farEnough switches the label to the release text once the row has been pulled fully into
        // view.
        mLabel.setText(farEnough ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
    }

    void refreshing() {
        mProgress.setVisibility(View.VISIBLE);
        mLabel.setText(R.string.pull_to_refresh_refreshing_label);
    }

    void reset() {
        // Hides the spinner and goes back to the pull label; the sub label is left as it was.
        mProgress.setVisibility(View.GONE);
        pulled(false);
    }
}
