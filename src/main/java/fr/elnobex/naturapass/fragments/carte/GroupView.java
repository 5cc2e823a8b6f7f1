/*
 * Shows one or more groups as a card on the map screen. The constructor builds the image options
 * and loads two typefaces, then `getView` inflates the layout and binds the widgets to fields.
 * `display` then picks one of two panels. A single group fills the one-item panel, and tapping it
 * opens the group's wall. Several groups fill the list panel row by row through `AddViewToLayout`:
 * its worker thread only publishes indices, and the UI thread reads the shared `groupList` and
 * calls `addViewToLayout` for each one.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.fragments.groups.GroupMurFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

public class GroupView extends LinearLayout {
    private MainActivity mActivity;
    private TextView username_tv;
    private TextView desc_tv;
    private TextView members_tv;
    private TextView share_tv;
    private ImageView profile_image;
    private LinearLayout enter_group_layout;

    protected ImageLoader imageLoader;
    private DisplayImageOptions options;
    private Typeface helevita_regular;
    private Typeface helevita_bold;

    private LinearLayout more_items;
    private RelativeLayout one_item;


    /**
     * Last list passed to `display`; the async task reads items from it by index as each progress
     * update arrives, so a later `display` call changes what a running task reads.
     */
    private ArrayList<MesGroupItem> groupList;

    public GroupView(MainActivity mActivity) {
        super(mActivity);
        this.mActivity = mActivity;
        this.imageLoader = ImageLoader.getInstance();
        // Options: `empty_photo` is shown while loading, for an empty URI and on failure. Images
        // are scaled exactly to the view and cached in memory and on disk, and RGB_565 uses 2
        // bytes per pixel instead of 4.
        this.options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_photo).showImageForEmptyUri(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Both faces are loaded from assets each time a view is built; `overrideFonts` uses the
        // regular face and titles use the bold one.
        this.helevita_regular = Typeface.createFromAsset(mActivity.getAssets(), "HelveticaNeue-Roman.otf");
        this.helevita_bold = Typeface.createFromAsset(mActivity.getAssets(), "helveticaneue-bold-webfont.ttf");
        // Must come after the typefaces are loaded, because `getView` applies them through
        // `overrideFonts` and `setTypeface`.
        this.addView(getView());
    }

    /**
     * Each call inflates a fresh layout with no parent and repoints every widget field at it; only
     * the constructor adds the result to this layout.
     */
    public View getView() {
        View mView = inflate(mActivity, R.layout.group_map_view, null);

        members_tv = (TextView) mView.findViewById(R.id.members_tv);
        username_tv = (TextView) mView.findViewById(R.id.username_tv);
        desc_tv = (TextView) mView.findViewById(R.id.desc_tv);

        one_item = (RelativeLayout) mView.findViewById(R.id.one_item);
        more_items = (LinearLayout) mView.findViewById(R.id.more_items);

        share_tv = (TextView) mView.findViewById(R.id.share_tv);
        profile_image = (ImageView) mView.findViewById(R.id.profile_image);
        enter_group_layout = (LinearLayout) mView.findViewById(R.id.enter_group_layout);

        // The order matters: the pass over the whole tree sets the regular face on the title too,
        // and the bold face set afterwards replaces it.
        overrideFonts(mView);
        username_tv.setTypeface(helevita_bold);

        return mView;
    }


    /**
     * A null list does nothing, and an empty list (size 0) matches neither branch, so both panels
     * keep their previous state.
     */
    public void display(ArrayList<MesGroupItem> list) {
        this.groupList = list;
        if (groupList != null) {
            int size = groupList.size();
            if (size == 1) {
                one_item.setVisibility(View.VISIBLE);
                more_items.setVisibility(View.GONE);

                final MesGroupItem groupItem = groupList.get(0);
                // The name counts as missing when it is null, empty or the literal text "null";
                // otherwise `Html.fromHtml` turns its markup and entities into styled text.
                if (!TextUtils.isEmpty(groupItem.getGroupName()) && !groupItem.getGroupName().equals("null")) {
                    username_tv.setText(Html.fromHtml(groupItem.getGroupName()));
                } else
                    username_tv.setText("");

                if (!TextUtils.isEmpty(groupItem.getDesc())) {
                    desc_tv.setText(Html.fromHtml(groupItem.getDesc()));
                } else
                    desc_tv.setText("");

                // Access 0, 1 and 2 map to the private, semi-private and public labels; any other
                // value leaves `share_tv` with the text it had before.
                if (groupItem.getAccess() == 0) {
                    share_tv.setText(mActivity.getString(R.string.mes_private));
                } else if (groupItem.getAccess() == 1) {
                    share_tv.setText(mActivity.getString(R.string.mes_semi_private));
                } else if (groupItem.getAccess() == 2) {
                    share_tv.setText(mActivity.getString(R.string.mes_public));
                }

                // Only counts above 1 get the plural label, so 0 and 1 both use the singular one,
                // e.g. 0 gives "0 " followed by the singular string.
                if (groupItem.getNbSubscribers() > 1)
                    members_tv.setText(groupItem.getNbSubscribers() + " " + mActivity.getString(R.string.members_plur));
                else
                    members_tv.setText(groupItem.getNbSubscribers() + " " + mActivity.getString(R.string.member_single));

                // The URL is the base image URL followed by the item's photo path; the image
                // loader fetches it asynchronously into `profile_image`, showing the placeholder
                // from `options` meanwhile.
                String photoPath = BaseWebService.getBaseImageUrl() + groupItem.getPhoto();
                if (!TextUtils.isEmpty(photoPath) && !photoPath.equals("null")) {
                    imageLoader.displayImage(photoPath, profile_image, options);
                }

                // The tap passes the group id, the origin "MesGroup", an admin flag (true when the
                // subscriber access equals `ADMIN_ACCESS`) and the item itself, then replaces
                // `content_frame` with the wall fragment and records a back-stack entry so Back
                // returns here.
                enter_group_layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("groupID", groupItem.getGroupID());
                        bundle.putString("from", "MesGroup");

                        if (groupItem != null) {
                            bundle.putBoolean("isAdmin", groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
                            bundle.putParcelable("groupObject", groupItem);
                        }

                        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                        GroupMurFragment mGroupMurFragment = new GroupMurFragment();
                        mGroupMurFragment.setArguments(bundle);

                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.replace(R.id.content_frame, mGroupMurFragment, "GroupMurFragment");
                        fragmentTransaction.commit();
                    }
                });
            } else if (size > 1) {
                one_item.setVisibility(View.GONE);
                more_items.setVisibility(View.VISIBLE);
                // Rows from an earlier call are cleared before the task starts adding the new
                // ones.
                more_items.removeAllViews();

                // The task publishes one index every 50 ms, so for 5 groups the rows appear over
                // about 250 ms.
                AddViewToLayout mAsyncTask = new AddViewToLayout(size);
                mAsyncTask.execute();
            }
        }
    }

    /**
     * Inflates one list row for the group and appends it to more_items; display clears rows from
     * earlier calls before adding new ones.
     */
    public void addViewToLayout(final MesGroupItem groupItem) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.group_view_item, null);

        TextView group_tv, desc_tv, members_tv, share_tv;

        group_tv = (TextView) view.findViewById(R.id.group_tv);
        desc_tv = (TextView) view.findViewById(R.id.desc_tv);
        members_tv = (TextView) view.findViewById(R.id.members_tv);
        share_tv = (TextView) view.findViewById(R.id.share_tv);

        // The fonts are set on each field directly, because this row is not passed through
        // `overrideFonts`.
        desc_tv.setTypeface(helevita_regular);
        members_tv.setTypeface(helevita_regular);
        share_tv.setTypeface(helevita_regular);
        group_tv.setTypeface(helevita_bold);

        // Unlike the single panel, the name here is shown as plain text, without `Html.fromHtml`.
        if (!TextUtils.isEmpty(groupItem.getGroupName()) && !groupItem.getGroupName().equals("null"))
            group_tv.setText(groupItem.getGroupName());
        else
            group_tv.setText("");

        switch (groupItem.getAccess()) {
            case 0:
                share_tv.setText(mActivity.getString(R.string.mes_private));
                break;

            case 1:
                share_tv.setText(mActivity.getString(R.string.mes_semi_private));
                break;

            case 2:
                share_tv.setText(mActivity.getString(R.string.mes_public));
                break;
        }

        if (groupItem.getNbSubscribers() > 1)
            members_tv.setText(groupItem.getNbSubscribers() + " " + mActivity.getString(R.string.members_plur));
        else
            members_tv.setText(groupItem.getNbSubscribers() + " " + mActivity.getString(R.string.member_single));

        // The description counts as missing when it is null, empty or the literal "null".
        if (!TextUtils.isEmpty(groupItem.getDesc()) && !groupItem.getDesc().equals("null"))
            desc_tv.setText(groupItem.getDesc());
        else
            desc_tv.setText("");

        // The tap adds the info fragment on top of `content_frame` rather than replacing it, so
        // the current fragment stays underneath; the back-stack entry lets Back remove it.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Fragment mCarteFragment = ShowAgendaInfoFragment.getInstance(groupItem, null);
                FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.add(R.id.content_frame, mCarteFragment, "ShowAgendaInfoFragment").commit();
            }
        });

        // Rows are appended in the order the task publishes their indices, which is list order.
        more_items.addView(view);
    }


    /**
     * Applies the regular Helvetica typeface to every text view under the given view.
     *
     * @param v View
     */
    public void overrideFonts(final View v) {
        // Any exception during the walk is logged and ends the walk at that point.
        try {
            // View groups are walked recursively. `EditText` and `Button` are `TextView`
            // subclasses in Android, so leaf views of those types match the `TextView` branch.
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(child);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(helevita_regular);
            } else if (v instanceof EditText) {
                ((EditText) v).setTypeface(helevita_regular);
            } else if (v instanceof Button) {
                ((Button) v).setTypeface(helevita_regular);
            }
        } catch (Exception e) {
            Logger.e(this.getClass().getName(), "", e);
        }
    }

    /**
     * `doInBackground` runs on a worker thread and touches no views; `onProgressUpdate` runs on
     * the UI thread, where building and adding rows is allowed.
     */
    class AddViewToLayout extends AsyncTask<Void, Integer, Void> {

        private int size;

        public AddViewToLayout(int size) {
            this.size = size;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Each index is published and then the thread sleeps 50 ms; if the sleep is
            // interrupted, the stack trace is printed and the loop goes on.
            for (int i = 0; i < size; i++) {
                publishProgress(i);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... item) {
            super.onProgressUpdate(item);
            try {
                int index = item[0];

                // The index is checked against the current list size because `groupList` may have
                // been replaced since the task started; null items are skipped.
                if (index < groupList.size()) {
                    MesGroupItem groupItem = groupList.get(index);
                    if (groupItem != null) {
                        addViewToLayout(groupItem);
                    }
                }


            } catch (Exception e) {
                // A failure while building one row is printed and logged, and later indices are
                // still handled.
                e.printStackTrace();
                Logger.d(getClass().getName(), "Dislay-error", e);
            }
        }
    }

}
