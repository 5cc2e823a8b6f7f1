/*
 * A base fragment for the live hunt screens. It fills the shared header with the lounge name and
 * either a countdown or a start-to-end range. It also wires the three-tab menu bar for wall, map
 * and discussion. Subclasses call setupMenuBarHMap with their tab code, which is kept in
 * currentTabs. Tapping another tab runs one of the empty callLive hooks, which subclasses override
 * to change screen.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;

import java.util.Calendar;

public class HMapBaseFragment extends BaseFragment {

    public static int count = 0;
    protected int currentTabs = 0;

    /**
     * The detail codes light up the same tab as their base code. The click guard compares only the
     * base codes, so from LIVE_MUR_DETAIL (50) a tap on the wall tab still calls
     * callLiveMurFragment, while from LIVE_MUR (10) it does nothing.
     */
    protected static final int LIVE_MAP = 20;
    protected static final int LIVE_MUR = 10;
    protected static final int LIVE_DISCUSSION = 30;
    protected static final int LIVE_MAP_DETAIL = 40;
    protected static final int LIVE_MUR_DETAIL = 50;

    protected RelativeLayout btnMur, btnMap, btnDiscussion;
    protected ImageView icMur, icMap, icDiscussion;
    protected TextView tvMur, tvMap, tvDiscussion;

    public HMapBaseFragment() {


    }


    /**
     * The header is driven by comparing the parsed meeting and end dates with the current time.
     * For example, with a start 90 minutes ahead, timeToNow is 5,400,000 ms, so the "bientot"
     * block shows the remaining time. Between the start and the end, the "encours" block shows
     * both absolute times. After the end, neither branch runs and the block visibility is left as
     * it was.
     */
    public void setupHeaderView(View v, MesLounges etLive) {
        TextView title = (TextView) v.findViewById(R.id.title);
        TextView time_to_start = (TextView) v.findViewById(R.id.start_time_1);
        TextView time = (TextView) v.findViewById(R.id.start_time);
        TextView end_time = (TextView) v.findViewById(R.id.end_time);
        RelativeLayout rl_close = (RelativeLayout) v.findViewById(R.id.close);

        RelativeLayout rl_bientot = (RelativeLayout) v.findViewById(R.id.rl_bientot);
        RelativeLayout rl_encours = (RelativeLayout) v.findViewById(R.id.rl_encours);

        long startTime = DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", etLive.getMeetingDate());
        long endTime = DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", etLive.getEndDate());
        long mNow = Calendar.getInstance().getTimeInMillis();
        long timeToNow = startTime - mNow;
        long timeToLive = endTime - mNow;

        if (timeToNow > 0) {
            rl_bientot.setVisibility(View.VISIBLE);
            rl_encours.setVisibility(View.GONE);
            title.setText(etLive.getLoungeName());
            title.setSelected(true);
            // getStringTime receives a duration in milliseconds with true here, and absolute epoch
            // times with false below.
            time_to_start.setText(getStringTime(timeToNow, true));
        } else if (timeToLive > 0) {
            rl_bientot.setVisibility(View.GONE);
            rl_encours.setVisibility(View.VISIBLE);
            title.setText(etLive.getLoungeName());
            title.setSelected(true);
            time.setText(getStringTime(startTime, false));
            end_time.setText(getStringTime(endTime, false));
        }

        // The title is set in every case, including after the end time when neither branch above
        // ran.
        if (etLive != null) {
            title.setText(etLive.getLoungeName());
        }

        rl_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        title.setTypeface(helevita_bold);
        time.setTypeface(helevita_bold);
        end_time.setTypeface(helevita_bold);
        time_to_start.setTypeface(helevita_bold);
    }


    /**
     * This method must run before any separate call to setVisibleMenuBarHMap, because that method
     * uses the icon and text fields assigned here.
     */
    public void setupMenuBarHMap(View v, int tabs) {
        btnMur = (RelativeLayout) v.findViewById(R.id.btn_mur);
        btnMap = (RelativeLayout) v.findViewById(R.id.btn_map);
        btnDiscussion = (RelativeLayout) v.findViewById(R.id.btn_discussion);

        icMur = (ImageView) v.findViewById(R.id.ic_mur);
        icMap = (ImageView) v.findViewById(R.id.ic_map);
        icDiscussion = (ImageView) v.findViewById(R.id.ic_discussion);

        tvMur = (TextView) v.findViewById(R.id.txt_btn_mur);
        tvMap = (TextView) v.findViewById(R.id.txt_btn_map);
        tvDiscussion = (TextView) v.findViewById(R.id.txt_btn_discussion);

        setVisibleMenuBarHMap(tabs);

        btnMur.setOnClickListener(onClickListener);
        btnMap.setOnClickListener(onClickListener);
        btnDiscussion.setOnClickListener(onClickListener);
    }


    /**
     * The tab code is stored and the tabs are recolored. For example, tabs = 40 (LIVE_MAP_DETAIL)
     * gives the map tab its active icon and action-bar color, while wall and discussion get the
     * gray defaults.
     */
    public void setVisibleMenuBarHMap(int tabs) {
        currentTabs = tabs;

        icMur.setImageResource((currentTabs == LIVE_MUR || currentTabs == LIVE_MUR_DETAIL) ? R.drawable.live_ic_mur_active : R.drawable.live_ic_mur);
        tvMur.setTextColor(ContextCompat.getColor(mActivity,
                (currentTabs == LIVE_MUR || currentTabs == LIVE_MUR_DETAIL) ? R.color.map_live_actionbar : R.color.mur_gray_black));

        icMap.setImageResource((currentTabs == LIVE_MAP || currentTabs == LIVE_MAP_DETAIL) ? R.drawable.live_ic_map_active : R.drawable.live_ic_map);
        tvMap.setTextColor(ContextCompat.getColor(mActivity,
                (currentTabs == LIVE_MAP || currentTabs == LIVE_MAP_DETAIL) ? R.color.map_live_actionbar : R.color.mur_gray_black));

        icDiscussion.setImageResource(currentTabs == LIVE_DISCUSSION ? R.drawable.live_ic_discussion_active : R.drawable.live_ic_discussion);
        tvDiscussion.setTextColor(ContextCompat.getColor(mActivity,
                (currentTabs == LIVE_DISCUSSION) ? R.color.map_live_actionbar : R.color.mur_gray_black));
    }

    /**
     * These hooks do nothing in this class. Subclasses override them to open the matching live
     * screen.
     */
    protected void callLiveMapFragment() {

    }

    protected void callLiveMurFragment() {

    }

    protected void callLiveDiscussionFragment() {

    }

    /**
     * A tap on the tab that is already current returns early. The map case has no break, but it
     * falls into default, which only breaks.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_mur: {

                    if (currentTabs == LIVE_MUR) {
                        return;
                    }
                    callLiveMurFragment();
                }
                break;
                case R.id.btn_discussion: {
                    if (currentTabs == LIVE_DISCUSSION) {
                        return;
                    }
                    callLiveDiscussionFragment();
                }
                break;

                case R.id.btn_map: {
                    if (currentTabs == LIVE_MAP) {
                        return;
                    }
                    callLiveMapFragment();
                }
                default:
                    break;
            }
        }
    };

}
