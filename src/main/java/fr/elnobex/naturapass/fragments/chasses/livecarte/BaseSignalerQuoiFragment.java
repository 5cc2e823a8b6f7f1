/*
 * Base fragment with three ways to set up a screen header. In each one the left button pops the
 * back stack; the right button either pops or returns to a fragment chosen by name; and the title,
 * the header background and the close icon depend on an origin constant (FROM_MUR, FROM_MAP,
 * FROM_SENTINELLE or any other value). All three look up the header views into the same shared
 * fields, so the method called last owns them, and all three end with handleUnexpectedClick on the
 * root view. Subclasses pick one method from their own view set-up.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class BaseSignalerQuoiFragment extends BaseFragment {
    /**
     * Header views shared by the three setup methods. They stay null until one of the methods has
     * run, and each call assigns them again.
     */
    RelativeLayout rl_left;
    RelativeLayout rl_right;
    TextView sub_title;
    TextView title;
    ImageView ic_right;

    /**
     * Adds nothing beyond the superclass call.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Used when no origin is given: the right button always returns to the fragment registered as
     * "HMapFragment", and the title text is left as the layout defines it.
     */
    @Override
    protected void setupHeaderControl(View rootView, String subTitleName) {
        rl_left = (RelativeLayout) rootView.findViewById(R.id.rl_left);
        rl_right = (RelativeLayout) rootView.findViewById(R.id.rl_right);
        sub_title = (TextView) rootView.findViewById(R.id.sub_title);
        title = (TextView) rootView.findViewById(R.id.title);

        // A null subtitle keeps the text the layout already defines; the same check appears in all
        // three methods.
        if (subTitleName != null)
            sub_title.setText(subTitleName);
        title.setTypeface(helevita_bold);
        sub_title.setTypeface(helevita_italic);
        rl_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPress();
            }
        });
        rl_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.returnFragmentByName("HMapFragment");
            }
        });
        handleUnexpectedClick(rootView);
    }

    /**
     * Differs from the other two methods: both buttons pop the back stack, no fonts are set, and
     * the title is always replaced. The layout must contain iv_rl_right and background, because
     * they are used here without null checks.
     */
    protected void setupNewHeaderControl(final View rootView, String subTitleName, final int from) {
        ic_right = (ImageView) rootView.findViewById(R.id.iv_rl_right);
        RelativeLayout rl_background = (RelativeLayout) rootView.findViewById(R.id.background);
        rl_left = (RelativeLayout) rootView.findViewById(R.id.rl_left);
        rl_right = (RelativeLayout) rootView.findViewById(R.id.rl_right);
        sub_title = (TextView) rootView.findViewById(R.id.sub_title);
        title = (TextView) rootView.findViewById(R.id.title);

        if (subTitleName != null)
            sub_title.setText(subTitleName);
        rl_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPress();
            }
        });
        rl_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });
        if (from == NPConstants.FROM_MUR) {
            title.setText(mActivity.getString(R.string.create_favorite_mur));
            rl_background.setBackgroundResource(R.drawable.newpub_bg_top);
            ic_right.setImageResource(R.drawable.newpub_ic_close);
        } else if (from == NPConstants.FROM_MAP) {
            title.setText(mActivity.getString(R.string.publier_quoi));
            rl_background.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.map_actionbar));
            ic_right.setImageResource(R.drawable.newmap_ic_close);
        } else {
            title.setText(mActivity.getString(R.string.live_animal_select_title));
            rl_background.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.agenda_bg_top));
            ic_right.setImageResource(R.drawable.live_ic_close);
        }
        handleUnexpectedClick(rootView);
    }

    /**
     * The right button jumps back to a named fragment chosen by from. For example, FROM_MAP
     * returns to "MapFragment", while FROM_SENTINELLE falls to the last branch and returns to
     * "HMapFragment" even though the code below styles it like the map.
     */
    protected void setupHeaderControl(View rootView, String subTitleName, final int from) {
        rl_left = (RelativeLayout) rootView.findViewById(R.id.rl_left);
        rl_right = (RelativeLayout) rootView.findViewById(R.id.rl_right);
        sub_title = (TextView) rootView.findViewById(R.id.sub_title);
        title = (TextView) rootView.findViewById(R.id.title);

        if (subTitleName != null)
            sub_title.setText(subTitleName);
        title.setTypeface(helevita_bold);
        sub_title.setTypeface(helevita_italic);
        rl_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPress();
            }
        });
        rl_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (from == NPConstants.FROM_MUR)
                    mActivity.returnFragmentByName("PublicationFragment");
                else if (from == NPConstants.FROM_MAP)
                    mActivity.returnFragmentByName("MapFragment");
                else mActivity.returnFragmentByName("HMapFragment");
            }
        });
        handleUnexpectedClick(rootView);

        // Only FROM_MUR, FROM_MAP and FROM_SENTINELLE restyle the header; any other value keeps
        // the layout's own title, icon and colours. The null checks let layouts that lack the icon
        // or background views use this method.
        if (from == NPConstants.FROM_MUR) {
            ImageView iv = (ImageView) rootView.findViewById(R.id.iv_rl_right);
            RelativeLayout rl_background = (RelativeLayout) rootView.findViewById(R.id.background);
            if (iv != null)
                iv.setImageResource(R.drawable.newpub_ic_close);
            if (rl_background != null) {
                rl_background.setBackgroundResource(R.drawable.newpub_bg_top);
            }
            title.setText(mActivity.getString(R.string.pub_category_top));
        } else if (from == NPConstants.FROM_MAP || from == NPConstants.FROM_SENTINELLE) {
            ImageView iv = (ImageView) rootView.findViewById(R.id.iv_rl_right);
            RelativeLayout rl_background = (RelativeLayout) rootView.findViewById(R.id.background);
            if (iv != null)
                iv.setImageResource(R.drawable.ic_close_map);
            if (rl_background != null) {
                rl_background.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.map_top_bar_bg));
            }
            // Tints the whole root view as well as the header bar.
            rootView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.new_map_bg));
            title.setText(mActivity.getString(R.string.publier_quoi));
        }

    }
}
