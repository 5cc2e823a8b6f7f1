/*
 * Shows a static hunting board screen with styled text and a support banner that opens a
 * crowdfunding web page. onCreateView only inflates the layout. onViewCreated then finds the
 * views, sets the Lato typefaces inherited from BaseFragment (bold for titles and the button,
 * regular for body text) and wires the banner tap.
 */
package fr.elnobex.naturapass.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

public class HuntingBoardFragment extends BaseFragment {

    private TextView tvTitle, tvSupport, tvSupportBtn, tvTtileHunt, tvHuntBottom;
    private RelativeLayout rl_support;
    public HuntingBoardFragment() {
    }

    public static HuntingBoardFragment newInstance(String title, String content) {
        HuntingBoardFragment fragment = new HuntingBoardFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hunting_board, container, false);
    }

    /**
     * Runs after onCreateView has returned the inflated layout, so each findViewById below
     * searches that layout and must match an id it contains.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rl_support = view.findViewById(R.id.rl_support);
        tvTitle = view.findViewById(R.id.tv_dev_title);
        tvSupport = view.findViewById(R.id.tv_dev);
        tvSupportBtn = view.findViewById(R.id.tv_support);
        tvTtileHunt = view.findViewById(R.id.tv_hunt_title);
        tvHuntBottom = view.findViewById(R.id.tv_hunt_bottom);

        tvTitle.setTypeface(lato_bold);
        tvTtileHunt.setTypeface(lato_bold);
        tvHuntBottom.setTypeface(lato_regular);
        tvSupport.setTypeface(lato_regular);
        tvSupportBtn.setTypeface(lato_bold);
        // The whole banner row takes the tap, not only the support text, and ACTION_VIEW passes
        // the fixed page address to whichever app handles web links.
        rl_support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launchIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://store.example/content/7-crowdfunding?from=Android&clic=banner_live"));
                startActivity(launchIntent);
            }
        });
    }
}
