/*
 * Shows the details of either a hunt (a MesLounges) or a group (a MesGroupItem), picking whichever
 * object is non-null and preferring the hunt when both are present. getInstance packs both objects
 * into the arguments. onCreate reads them back, from saved state first and otherwise from the
 * arguments. onCreateView binds all views, builds the image options, and then calls displayData,
 * which shows one of the two layouts and fills it. The buttons either replace content_frame with
 * ChasseMurFragment, GroupMurFragment or ViewMapFragment on the back stack, or hand the meeting
 * point to an external maps handler.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMurFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMurFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.text.ParseException;
import java.util.Date;

public class ShowAgendaInfoFragment extends BaseFragment {
    private RelativeLayout agenda_layout, group_layout;
    private RelativeLayout top_content;

    private TextView chassename_tv, desc_tv_agenda, share_tv_agenda;
    private TextView address_tv;
    private TextView geo_tv;
    private TextView rendez_vous_a;
    private TextView txt_start_Time;
    private TextView txt_end_Time;
    private ImageView profile_image_agenda, profile_image;
    private TextView debut_date, debut_time, tv_finle_date, finle_time;
    private LinearLayout btn_view_by_gps_app;
    private LinearLayout btn_view_by_natura;

    private TextView members_tv, username_tv, desc_tv, share_tv;
    /**
     * optionsAgenda draws the hunt photo rounded; optionsGroup draws the group photo with no
     * rounding.
     */
    private DisplayImageOptions optionsAgenda, optionsGroup;

    private LinearLayout enter_group_layout;
    private RelativeLayout rl_back;

    /**
     * Either argument may be null. The keys "chasseObject" and "groupObject" are the same ones
     * onCreate reads back.
     */
    public static ShowAgendaInfoFragment getInstance(MesGroupItem groupObject, MesLounges loungeObject) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putParcelable("groupObject", groupObject);
        ShowAgendaInfoFragment fragment = new ShowAgendaInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state, when present, wins over the arguments, and it is read under the same two
        // keys.
        if (savedInstanceState != null) {
            groupObject = (MesGroupItem) savedInstanceState.getParcelable("groupObject");
            loungeObject = (MesLounges) savedInstanceState.getParcelable("chasseObject");
        } else {
            groupObject = getArguments() != null ? (MesGroupItem) getArguments().getParcelable("groupObject") : null;
            loungeObject = getArguments() != null ? (MesLounges) getArguments().getParcelable("chasseObject") : null;

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.show_agenda_info_fragment, container, false);

        agenda_layout = (RelativeLayout) rootView.findViewById(R.id.agenda_layout);
        group_layout = (RelativeLayout) rootView.findViewById(R.id.group_layout);

        top_content = (RelativeLayout) rootView.findViewById(R.id.top_content);
        rl_back = (RelativeLayout) rootView.findViewById(R.id.rl_back);
        chassename_tv = (TextView) rootView.findViewById(R.id.chassename_tv);
        desc_tv_agenda = (TextView) rootView.findViewById(R.id.desc_tv_agenda);
        debut_date = (TextView) rootView.findViewById(R.id.debut_date);
        debut_time = (TextView) rootView.findViewById(R.id.debut_time);
        tv_finle_date = (TextView) rootView.findViewById(R.id.tv_finle_date);
        finle_time = (TextView) rootView.findViewById(R.id.finle_time);
        address_tv = (TextView) rootView.findViewById(R.id.address_tv);
        geo_tv = (TextView) rootView.findViewById(R.id.geo_tv);
        share_tv_agenda = (TextView) rootView.findViewById(R.id.share_tv_agenda);
        profile_image_agenda = (ImageView) rootView.findViewById(R.id.profile_image_agenda);
        txt_start_Time = (TextView) rootView.findViewById(R.id.txt_start_Time);
        txt_end_Time = (TextView) rootView.findViewById(R.id.txt_end_Time);
        rendez_vous_a = (TextView) rootView.findViewById(R.id.rendez_vous_a);
        btn_view_by_gps_app = (LinearLayout) rootView.findViewById(R.id.btn_view_by_gps_app);
        btn_view_by_natura = (LinearLayout) rootView.findViewById(R.id.btn_view_by_natura);

        members_tv = (TextView) rootView.findViewById(R.id.members_tv);
        username_tv = (TextView) rootView.findViewById(R.id.username_tv);
        desc_tv = (TextView) rootView.findViewById(R.id.desc_tv);
        share_tv = (TextView) rootView.findViewById(R.id.share_tv);
        profile_image = (ImageView) rootView.findViewById(R.id.profile_image);
        enter_group_layout = (LinearLayout) rootView.findViewById(R.id.enter_group_layout);

        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        // The corner radius is half the mur_detail_post_image_wh dimension, so an image drawn at
        // that size appears as a circle. RGB_565 stores pixels at 2 bytes each with no alpha.
        optionsAgenda = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.mur_detail_post_image_wh) / 2)).showImageOnLoading(R.drawable.empty_photo)
                .showImageForEmptyUri(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        optionsGroup = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_photo)
                .showImageForEmptyUri(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        // Must run after every findViewById call and after both option objects are built, since
        // displayAgenda and displayGroup use them.
        displayData();
        overrideFonts(rootView);
        chassename_tv.setTypeface(helevita_bold);
        geo_tv.setTypeface(helevita_bold);
        txt_start_Time.setTypeface(helevita_bold);
        txt_end_Time.setTypeface(helevita_bold);
        rendez_vous_a.setTypeface(helevita_bold);
        username_tv.setTypeface(helevita_bold);
        debut_time.setTypeface(helevita_bold);
        finle_time.setTypeface(helevita_bold);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is hidden each time the fragment resumes; this screen supplies its own
        // top bar with rl_back for going back.
        mActivity.getSupportActionBar().hide();
    }

    public void displayData() {
        // The hunt branch is checked first, so when both objects are set, only the hunt is shown
        // and the group layout stays hidden.
        if (loungeObject != null) {
            agenda_layout.setVisibility(View.VISIBLE);
            group_layout.setVisibility(View.GONE);
            top_content.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
            displayAgenda();
        } else if (groupObject != null) {
            agenda_layout.setVisibility(View.GONE);
            group_layout.setVisibility(View.VISIBLE);
            top_content.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
            displayGroup();
        }
    }

    public void displayAgenda() {
        // The literal text "null" is treated like an empty name and blanks the field.
        if (!TextUtils.isEmpty(loungeObject.getLoungeName()) && !loungeObject.getLoungeName().equals("null")) {
            chassename_tv.setText(loungeObject.getLoungeName());
        } else {
            chassename_tv.setText("");
        }
        if (!TextUtils.isEmpty(loungeObject.getDescription())) {
            desc_tv_agenda.setText(loungeObject.getDescription());
        } else {
            desc_tv_agenda.setText("");
        }
        // Access codes 0, 1 and 2 map to private, semi-private and public. Any other value leaves
        // share_tv_agenda with its layout text.
        if (loungeObject.getAccess() == 0) { // private
            share_tv_agenda.setText(mActivity.getString(R.string.mes_private));
        }
        if (loungeObject.getAccess() == 1) { // semi-private
            share_tv_agenda.setText(mActivity.getString(R.string.mes_semi_private));
        }
        if (loungeObject.getAccess() == 2) { // public
            share_tv_agenda.setText(mActivity.getString(R.string.mes_public));
        }
        // The photo path is appended to the base image URL and loaded into the round hunt image
        // with optionsAgenda.
        String urlImage = BaseWebService.getBaseImageUrl() + loungeObject.getPhoto();
        if (!TextUtils.isEmpty(urlImage) && !urlImage.equals("null")) {
            imageLoader.displayImage(urlImage, profile_image_agenda, optionsAgenda);
        }

        // Set time
        String startDateTime = loungeObject.getMeetingDate();
        String endDateTime = loungeObject.getEndDate();
        try {
            // Both dates go from the input format to the hunt display format. The display text is
            // expected to hold a date part and a time part separated by one space.
            Date meetingDate = DateUtils.sdf_input.parse(startDateTime);
            startDateTime = DateUtils.sdf_output_hunt_time.format(meetingDate);

            Date endDate = DateUtils.sdf_input.parse(endDateTime);
            endDateTime = DateUtils.sdf_output_hunt_time.format(endDate);

            String[] startTimeSplit = startDateTime.split(" ");
            String[] finishTimeSplit = endDateTime.split(" ");

            // With exactly two parts, the date view gets the first part and the time view gets the
            // "to" string, a space, and the time with ':' swapped for the "h" string, so "08:30"
            // becomes "08" + h + "30". Any other part count puts the whole formatted text in the
            // date view and leaves the time view unchanged.
            if (startTimeSplit.length == 2) {
                startDateTime = startTimeSplit[0];
                String startTime = mActivity.getString(R.string.to) + " " + startTimeSplit[1].replace(":", mActivity.getString(R.string.h));
                debut_time.setText(startTime);
            }
            debut_date.setText(startDateTime);

            if (finishTimeSplit.length == 2) {
                endDateTime = finishTimeSplit[0];
                String endTime = mActivity.getString(R.string.to) + " " + finishTimeSplit[1].replace(":", mActivity.getString(R.string.h));
                finle_time.setText(endTime);
            }
            tv_finle_date.setText(endDateTime);
        } catch (ParseException e) {
            debut_date.setText(startDateTime);
            tv_finle_date.setText(endDateTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set Address
        if (!TextUtils.isEmpty(loungeObject.getMeetingAddress()) && !loungeObject.getMeetingAddress().equalsIgnoreCase("null")) {
            address_tv.setText(loungeObject.getMeetingAddress());
            address_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the address opens the in-app map with the full coordinates and the
                    // hunt name.
                    openOnMap(loungeObject.getMeetingLat(), loungeObject.getMeetingLon(), true, loungeObject.getLoungeName());
                }
            });
        } else {
            address_tv.setVisibility(View.GONE);
        }
        // Set geo location
        String latitude = loungeObject.getMeetingLat().length() > 10 ? loungeObject.getMeetingLat().substring(0, 10)
                : loungeObject.getMeetingLat();
        String longitude = loungeObject.getMeetingLon().length() > 10 ? loungeObject.getMeetingLon().substring(0, 10)
                : loungeObject.getMeetingLon();
        geo_tv.setText("Lat. " + latitude + " Lng. " + longitude);

        btn_view_by_gps_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing false routes to an external maps handler instead of the in-app map.
                openOnMap(loungeObject.getMeetingLat(), loungeObject.getMeetingLon(), false, loungeObject.getLoungeName());
            }
        });
        btn_view_by_natura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The hunt wall receives the hunt id, the origin tag "MesChasse", the hunt object,
                // and an admin flag that is true when the subscriber access equals 3.
                bundle.putInt("chasseID", loungeObject.getLoungeId());
                bundle.putString("from", "MesChasse");
                if (loungeObject != null) {
                    bundle.putBoolean("isAdmin", loungeObject.getSubscriberAccess() == 3);
                    bundle.putParcelable("chasseObject", loungeObject);
                }

                FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                ChasseMurFragment fragment = new ChasseMurFragment();
                fragment.setArguments(bundle);
                transaction.replace(R.id.content_frame, fragment, "ChasseMurFragment");
                // Adding to the back stack lets the back button return to this detail screen.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

    }

    /**
     * With isOpenOnApp true, wraps the coordinates and label in a Publications and shows them in
     * ViewMapFragment inside content_frame. Otherwise it fires an ACTION_VIEW intent with a Google
     * Maps directions URL whose destination is "lat,lng".
     */
    private void openOnMap(String latitude, String longitude, boolean isOpenOnApp, String label) {
        if (isOpenOnApp) {
            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
            // Animations must be set before replace so they apply to that operation.
            transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
            Publications publications = new Publications();
            publications.setLati(latitude);
            publications.setLongi(longitude);
            // The label is stored as the publication's address, so the map screen shows the hunt
            // name there.
            publications.setAddress(label);
            ViewMapFragment viewMapFragment = ViewMapFragment.createInstance(publications, NPConstants.FROM_CHASSE);
            transaction.addToBackStack(null);
            transaction.replace(R.id.content_frame, viewMapFragment, "ViewMapFragment").commit();
        } else {
            final Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?daddr=" + latitude + "," + longitude));
            mActivity.startActivity(intent);
        }
    }

    /**
     * Fills the group layout. Its name, description and access rules match displayAgenda, but
     * access uses an else-if chain, so at most one branch runs.
     */
    public void displayGroup() {
        if (!TextUtils.isEmpty(groupObject.getGroupName()) && !groupObject.getGroupName().equals("null")) {
            username_tv.setText(groupObject.getGroupName());
        } else {
            username_tv.setText("");
        }
        if (!TextUtils.isEmpty(groupObject.getDesc())) {
            desc_tv.setText(groupObject.getDesc());
        } else {
            desc_tv.setText("");
        }
        if (groupObject.getAccess() == 0) { // private
            share_tv.setText(mActivity.getString(R.string.mes_private));
        } else if (groupObject.getAccess() == 1) { // semi-private
            share_tv.setText(mActivity.getString(R.string.mes_semi_private));
        } else if (groupObject.getAccess() == 2) { // public
            share_tv.setText(mActivity.getString(R.string.mes_public));
        }

        // Only counts above 1 take the plural string, so 0 and 1 both read as "<n> " followed by
        // the singular member string.
        if (groupObject.getNbSubscribers() > 1) {
            members_tv.setText(groupObject.getNbSubscribers() + " " + mActivity.getString(R.string.members_plur));
        } else {
            members_tv.setText(groupObject.getNbSubscribers() + " " + mActivity.getString(R.string.member_single));
        }

        // Loaded with optionsGroup, so the group photo is not rounded.
        String urlImage = BaseWebService.getBaseImageUrl() + groupObject.getPhoto();
        if (!TextUtils.isEmpty(urlImage) && !urlImage.equals("null")) {
            imageLoader.displayImage(urlImage, profile_image, optionsGroup);
        }
        enter_group_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The group wall receives the group id, the origin tag "MesGroup", the group
                // object, and an admin flag that is true when the subscriber access equals
                // MesGroupItem.ADMIN_ACCESS.
                bundle.putInt("groupID", groupObject.getGroupID());
                bundle.putString("from", "MesGroup");
                if (groupObject != null) {
                    bundle.putBoolean("isAdmin", groupObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
                    bundle.putParcelable("groupObject", groupObject);
                }
                FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                GroupMurFragment fragment = new GroupMurFragment();
                fragment.setArguments(bundle);
                transaction.addToBackStack(null);
                transaction.replace(R.id.content_frame, fragment, "GroupMurFragment");
                transaction.commit();
            }
        });
    }

}
