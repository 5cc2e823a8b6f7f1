/*
 * Wires a discussion menu bar of back, chat and setting buttons taken from a supplied view, marks
 * the active tab by swapping icons and the chat text colour, and routes taps to navigation hooks
 * that subclasses override. setupMenuBar must run before setVisibleMenuBar, because the latter
 * uses the views the former looks up. currentTabs is shared by the highlighting and the click
 * handler, which ignores taps on the tab already shown.
 */
package fr.elnobex.naturapass.fragments.discussion;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class BaseDiscussionFragment extends BaseFragment {

    /**
     * One listener serves all three buttons and dispatches on the clicked view's id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    onBackPress();
                    break;
                case R.id.btn_chat:
                    // Tapping the active tab returns early, so the same screen is not opened
                    // again.
                    if (currentTabs == CHAT) return;
                    callChatFragment();
                    break;
                case R.id.btn_setting:
                    if (currentTabs == SETTING) return;
                    callDiscussionSettingFragment();
                    break;
            }
        }
    };

    /**
     * Empty hook that subclasses override to open the chat screen; the setting hook below works
     * the same way.
     */
    public void callChatFragment() {

    }

    public void callDiscussionSettingFragment() {

    }

    protected RelativeLayout btnBack, btnChat, btnSetting;
    protected ImageView icChat, icSetting;
    protected TextView tvChat;
    protected static final int CHAT = 1, SETTING = 2;
    /**
     * Starts at 0, matching neither CHAT nor SETTING, so no tab counts as active until
     * setVisibleMenuBar runs.
     */
    protected int currentTabs = 0;

    @Override
    public void setVisibleMenuBar(int status) { //1==>chat; 2==>setting
        currentTabs = status;

        // Any status other than CHAT, such as 0, draws chat as inactive.
        if (status == CHAT) {
            icChat.setImageResource(R.drawable.discusstion_ic_chat_active);
            tvChat.setTextColor(ContextCompat.getColor(mActivity, (R.color.discussion_actionbar)));
        } else {
            icChat.setImageResource(R.drawable.discusstion_ic_chat);
            tvChat.setTextColor(ContextCompat.getColor(mActivity, (R.color.mur_gray_black)));
        }
        // The setting icon is active only for status 2; every other value gets the inactive icon.
        icSetting.setImageResource(status == SETTING ? R.drawable.discusstion_ic_setting_active : R.drawable.ic_chasse_setting_inactive);
    }

    @Override
    public void setupMenuBar(final View view, final int status) {
        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        btnChat = (RelativeLayout) view.findViewById(R.id.btn_chat);
        btnSetting = (RelativeLayout) view.findViewById(R.id.btn_setting);

        icChat = (ImageView) view.findViewById(R.id.ic_chat);
        icSetting = (ImageView) view.findViewById(R.id.ic_setting);
        tvChat = (TextView) view.findViewById(R.id.txt_btn_chat);

        // Highlighting is applied before the listeners are attached.
        setVisibleMenuBar(status);

        btnBack.setOnClickListener(onClickListener);
        btnChat.setOnClickListener(onClickListener);
        btnSetting.setOnClickListener(onClickListener);
    }

    protected final int TYPE_DISCUSSIONS = 0;
    protected final int TYPE_DISCUSSIONS_GROUP = 1;
    protected final int TYPE_DISCUSSIONS_HUNT = 2;
}
