/*
 * Shows a dialog listing members, each with an avatar, a name and a selection mark that a tap
 * toggles. The members come from getMembers, a fixed list of three entries built in code with
 * images from the app's assets. Each Member stores its own selection flag, and FriendAdapter
 * restores it whenever a row is bound. The close, cancel and confirm controls all just dismiss the
 * dialog, and the window is sized to a share of the screen.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.dialogs.BaseDialog;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

public class FilterParticipantsDialog extends BaseDialog implements View.OnClickListener {
    private RelativeLayout llRoot;
    private ExpandableHeightListView listview;
    private RelativeLayout annuler_layout, valider_layout;
    private TextView annuler_bottom_tv, valider_bottom_tv, title_dialog;
    private RelativeLayout rlClose;
    private FriendAdapter adapater;
    private ArrayList<Member> friendList;

    public FilterParticipantsDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before the content view is set, or Android throws
        // an exception.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.filter_participants_dialog);

        llRoot = (RelativeLayout) findViewById(R.id.root);
        valider_layout = (RelativeLayout) findViewById(R.id.valider_layout);
        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);

        listview = (ExpandableHeightListView) findViewById(R.id.lst_amis);
        valider_bottom_tv = (TextView) findViewById(R.id.valider_bottom_tv);
        annuler_bottom_tv = (TextView) findViewById(R.id.annuler_bottom_tv);
        title_dialog = (TextView) findViewById(R.id.title_dialog);

        rlClose = (RelativeLayout) findViewById(R.id.close);

        listview.setExpanded(false);

        rlClose.setOnClickListener(this);
        annuler_layout.setOnClickListener(this);
        valider_layout.setOnClickListener(this);

        /* Get friend => add to table  */
        friendList = getMembers();
        adapater = new FriendAdapter();
        listview.setAdapter(adapater);

        overrideFonts(llRoot);

        // These bold typefaces are set after overrideFonts, so they win over whatever it applied
        // to these views.
        annuler_bottom_tv.setTypeface(helevita_bold);
        valider_bottom_tv.setTypeface(helevita_bold);
        title_dialog.setTypeface(helevita_bold);
        setSizeforDialog();
    }

    /**
     * Takes 95 percent of the screen width and 80 percent of its height, using integer math. A
     * 1080 by 1920 screen gives 1026 by 1536. The context must be a MainActivity, or the cast
     * fails.
     */
    public void setSizeforDialog() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((MainActivity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        int screenHeight = displaymetrics.heightPixels;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(this.getWindow().getAttributes());
        lp.width = screenWidth * 95 / 100;
        lp.height = screenHeight * 80 / 100;
        this.getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View view) {
        // All three controls only dismiss the dialog.
        switch (view.getId()) {
            case R.id.valider_layout:
            case R.id.annuler_layout:
            case R.id.close:
                dismiss();
                break;
        }
    }

    public ArrayList<Member> getMembers() {
        ArrayList<Member> list = new ArrayList<>();
        list.add(new Member(0, "Camille Moreau", "assets://samples/amis_1.png", false));
        list.add(new Member(1, "Julien Petit", "assets://samples/amis_2.png", false));
        list.add(new Member(2, "Hélène Garnier", "assets://samples/amis_3.png", false));

        return list;
    }

    /**
     * isSelected is changed in place by row clicks, so the selection stays with the member and not
     * with the recycled view.
     */
    class Member {
        public int id;
        public String name;
        public String imagePath;
        public boolean isSelected = false;

        public Member(int id, String name, String imagePath, boolean isSelected) {
            this.id = id;
            this.name = name;
            this.imagePath = imagePath;
            this.isSelected = isSelected;

        }
    }

    public class FriendAdapter extends BaseAdapter {
        private LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return friendList.size();
        }

        /**
         * Returns the position number itself, not the Member. Code that needs the member reads
         * friendList.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.carte_friend_filter_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.text_tv);
                viewHolder.ivLogo = (ImageView) convertView.findViewById(R.id.logo_image);
                viewHolder.cbState = (ImageView) convertView.findViewById(R.id.chkState);
                viewHolder.mRelativeLayoutMain = (RelativeLayout) convertView.findViewById(R.id.text_layout);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The mark is reset from the member's flag on every bind, so a recycled view never
            // shows the previous row's selection.
            final Member friend = friendList.get(position);

            // The avatar path is passed to the inherited imageLoader with avatarOptions, which
            // loads the image into the logo view.
            imageLoader.displayImage(friend.imagePath, viewHolder.ivLogo, avatarOptions);

            viewHolder.tvTitle.setText(friend.name);
            viewHolder.cbState.setSelected(friend.isSelected);

            // The listener is set again on each bind, so it toggles the current member's flag and
            // the mark view together.
            viewHolder.mRelativeLayoutMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (friend.isSelected) {
                        viewHolder.cbState.setSelected(false);
                        friend.isSelected = false;
                    } else {
                        viewHolder.cbState.setSelected(true);
                        friend.isSelected = true;
                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView tvTitle;
            ImageView ivLogo;
            RelativeLayout mRelativeLayoutMain;
            ImageView cbState;
        }
    }
}
