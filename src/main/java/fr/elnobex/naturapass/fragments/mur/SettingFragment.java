/*
 * Shows the wall's settings menu as a list of six entries, each with a round icon and a title.
 * getSettings builds the entries with ids 0 to 5 in a fixed order. SettingAdapter loads each icon
 * through the image loader using the rounded options built in onCreateView. The item click handler
 * switches on the list position, replacing content_frame with the matching settings fragment and
 * pushing the change onto the back stack. Because of this, the order in getSettings and the cases
 * of the switch must stay in step.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

public class SettingFragment extends BaseFragment {

    private TextView tvTitle;
    private ExpandableHeightListView lstSetting;
    private SettingAdapter settingAdapter;
    private ArrayList<Setting> settings;
    private DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mur_setting_fragment, container, false);

        setupMenuBar(rootView, 3);

        // If the action bar is hidden it is shown again, and the title and color are set only in
        // that case.
        if (!mActivity.getSupportActionBar().isShowing()) {
            mActivity.getSupportActionBar().show();
            setToolbarColorTitle(R.color.mur_green, R.string.mur);
        }

        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        lstSetting = (ExpandableHeightListView) rootView.findViewById(R.id.lst_setting);
        lstSetting.setExpanded(true);

        // The corner radius is half the icon dimension, so icons render as circles; a dimension of
        // 80 px gives a radius of 40. One placeholder covers the loading, empty-URI and failure
        // cases, images are cached in memory and on disk, and RGB_565 uses two bytes per pixel.
        options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.empty_circle_placeholder).showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        settings = getSettings();
        settingAdapter = new SettingAdapter(mActivity, settings);
        lstSetting.setAdapter(settingAdapter);

        setupViews(rootView, true);

        tvTitle.setTypeface(helevita_bold);

        lstSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
                FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The switch uses the list position rather than Setting.id; the two match only
                // because getSettings adds the entries in id order. Cases 0 to 2 push an unnamed
                // back-stack entry, while cases 3 to 5 push named entries, and case 4 reuses
                // SettingFavoritePubFragment.TAG.
                switch (pos) {

                    case 0:
                        SettingPublicationFragment settingPublicationFragment = new SettingPublicationFragment();
                        fragmentTransaction.replace(R.id.content_frame, settingPublicationFragment, "SettingPublicationFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        break;

                    case 1:
                        SettingEmailFragment settingEmailFragment = new SettingEmailFragment();
                        fragmentTransaction.replace(R.id.content_frame, settingEmailFragment, "SettingEmailFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        break;

                    case 2:
                        SettingPhoneFragment settingPhoneFragment = new SettingPhoneFragment();
                        fragmentTransaction.replace(R.id.content_frame, settingPhoneFragment, "SettingPhoneFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        break;

                    case 3:
                        SettingAdressFragment settingAdressFragment = new SettingAdressFragment();
                        fragmentTransaction.replace(R.id.content_frame, settingAdressFragment, "SettingAdressFragment");
                        fragmentTransaction.addToBackStack("SettingAdressFragment");
                        fragmentTransaction.commit();
                        break;

                    case 4:

                        SettingFavoritePubFragment settingFavoritePubFragment = new SettingFavoritePubFragment();
                        fragmentTransaction.replace(R.id.content_frame, settingFavoritePubFragment, SettingFavoritePubFragment.TAG);
                        fragmentTransaction.addToBackStack(SettingFavoritePubFragment.TAG);
                        fragmentTransaction.commit();
                        break;

                    case 5:
                        SettingBlacklistFragment settingBlacklistFragment = new SettingBlacklistFragment();
                        fragmentTransaction.replace(R.id.content_frame, settingBlacklistFragment, "SettingBlacklistFragment");
                        fragmentTransaction.addToBackStack("SettingBlacklistFragment");
                        fragmentTransaction.commit();
                        break;
                }
            }
        });
        return rootView;
    }

    @Override
    public void callMurFragment() {

        super.callMurFragment();

        // The settings screen is popped first. A new MurFragment is pushed only if fewer than 2
        // entries then remain; for example, 1 remaining entry leads to a new wall, while 3 leave
        // the existing stack as it is.
        onBackPress();

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        if (fragmentManager != null && fragmentManager.getBackStackEntryCount() < 2) {
            MurFragment fragment = new MurFragment();

            FragmentManager manager = mActivity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment, "MurFragment");
            transaction.addToBackStack("MurFragment");
            transaction.commit();
        }
    }

    @Override
    public void callFilterFragment() {

        super.callFilterFragment();

        // The settings screen is popped before FilterFragment is pushed, so going back from the
        // filter skips this menu.
        onBackPress();

        FilterFragment fragment = new FilterFragment();

        // update the main content by replacing fragments
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment, "FilterFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Binds each Setting to a reused row, showing its icon through the shared image loader and its
     * title as plain text.
     */
    public class SettingAdapter extends ArrayAdapter<Setting> {

        private Context context;
        private ArrayList<Setting> values;

        public SettingAdapter(Context context, ArrayList<Setting> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.choix_spec_niv1_row, parent, false);

                holder = new ViewHolder();
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                // The icon is made visible only when a row is first inflated; recycled rows keep
                // that state.
                holder.ivIcon.setVisibility(View.VISIBLE);

                holder.tvTitle = (TextView) convertView.findViewById(R.id.title);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Setting setting = values.get(position);

            imageLoader.displayImage(setting.imagePath, holder.ivIcon, options);
            holder.tvTitle.setText(setting.name);

            return convertView;
        }

        class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;
        }
    }

    /**
     * The order of entries defines the list positions that the click handler's switch depends on.
     */
    public ArrayList<Setting> getSettings() {
        ArrayList<Setting> settings = new ArrayList<Setting>();

        settings.add(new Setting(0, mActivity.getResources().getString(R.string.pub_setting_pub), "drawable://" + R.drawable.icn_pub_params));
        settings.add(new Setting(1, mActivity.getResources().getString(R.string.pub_setting_email), "drawable://" + R.drawable.icn_mel_params));
        settings.add(new Setting(2, mActivity.getResources().getString(R.string.pub_setting_smartphones), "drawable://" + R.drawable.icn_smartphones_params));
        settings.add(new Setting(3, mActivity.getResources().getString(R.string.pub_setting_adresses), "drawable://" + R.drawable.icn_adresses_params));
        settings.add(new Setting(4, mActivity.getResources().getString(R.string.param_mes_publications_favorites), "drawable://" + R.drawable.icn_pub_favoris_params));
        settings.add(new Setting(5, mActivity.getResources().getString(R.string.setting_blacklist_title), "drawable://" + R.drawable.icn_blacklist_params));

        return settings;
    }

    class Setting {
        public int id;
        public String name;
        public String imagePath;

        public Setting(int id, String name, String imagePath) {
            super();
            this.id = id;
            this.name = name;
            this.imagePath = imagePath;
        }
    }
}
