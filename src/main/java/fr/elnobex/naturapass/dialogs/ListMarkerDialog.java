/*
 * Shows a list of map markers in a borderless dialog and opens the detail screen for the one
 * tapped. The constructor stores the publications and the host activity. onCreate loads the hunt
 * database and the current user id, then attaches an adapter that draws each row directly from the
 * shared markerList. Rows with media type "AGENDA_TYPE" are looked up through HuntDB and show the
 * hunt name and time range. Other rows show the creation date, the owner name and an icon chosen
 * by media type. A tap adds or replaces a fragment in the activity's content_frame and then
 * dismisses the dialog.
 */
package fr.elnobex.naturapass.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseNonAdminInfoFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class ListMarkerDialog extends BaseDialog {
    /**
     * Both the adapter and the click handler index into this list by row position, so row n always
     * stands for element n.
     */
    private List<Publications> markerList;
    /**
     * Kept as an AppCompatActivity rather than a plain Context because the click handler needs its
     * support fragment manager.
     */
    private AppCompatActivity context;
    private ListView markerListView;
    /**
     * Rebuilt for every row that has a marker picture, so each row's placeholder and fallback
     * match that row's own default icon.
     */
    private DisplayImageOptions markerEmpty;
    private HuntDB huntDB;
    /**
     * Stays empty until onCreate reads it from preferences.
     */
    private String currentUserId = "";
 
    public ListMarkerDialog(final AppCompatActivity context, List<Publications> liste) {
        super(context);
        this.markerList = liste;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is added, so this runs before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_marker_dialog);

        // The transparent window background lets only the layout's own shape show around the list.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // The adapter reads both of these values, so they are set before fillListView attaches it.
        huntDB = HuntDB.getInstance();
        currentUserId = PreferenceManager.getUserId(context);
        
        markerListView = (ListView) findViewById(R.id.lv_markers);
        fillListView();

        markerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
            	// Agenda markers carry a hunt id in their post id. That hunt is opened in its info
            	// screen, and any other marker opens a post detail.
            	if ((markerList.get(position)).getMediaType() != null && (markerList.get(position)).getMediaType().equals("AGENDA_TYPE")){

					Publications notification = markerList.get(position);

					// parseInt throws NumberFormatException on a non-numeric post id, which leaves
					// the handler before dismiss is reached.
					MesLounges chasse = huntDB.getAgenda(Integer.parseInt(notification.getPostId()));
					// When the hunt is missing from the local database no screen opens, but the
					// dialog still closes below.
					if(chasse != null) {
						Bundle bundle = new Bundle();
						bundle.putInt("chasseID", chasse.getLoungeId());
						bundle.putInt("from",NPConstants.FROM_MAP);
						bundle.putParcelable("chasseObject", chasse);

						// Only the value 1 means admin; 0 or any other value gives false.
						bundle.putBoolean("isAdmin",((chasse.getIsAdmin() == 1)) ? true : false);

						FragmentTransaction trans = context.getSupportFragmentManager().beginTransaction();

						((NaturapassApplication) context.getApplicationContext()).setCurrentScreen(NPConstants.FROM_MAP);

						ChasseNonAdminInfoFragment frag = new ChasseNonAdminInfoFragment();
						frag.setArguments(bundle);

						// replace removes the fragment currently in content_frame, and the
						// back-stack entry lets the back key restore it.
						trans.replace(R.id.content_frame, frag, "ChasseNonAdminInfoFragment");

						trans.addToBackStack(null);
						trans.commit();
					}
                    System.out.println("show agenda info here");
                }else{
                    // The post detail is added on top of the current fragment instead of replacing
                    // it, and its back-stack entry lets the back key remove it.
                    PostDetaiFragment frag = PostDetaiFragment.getInstance(markerList.get(position), null, null, NPConstants.FROM_MAP, false);
                    FragmentTransaction trans = context.getSupportFragmentManager().beginTransaction();
                    trans.addToBackStack(null);
                    trans.add(R.id.content_frame, frag, "DetailFragment").commit();
                }
                // Runs after both branches, including when the hunt lookup returned null.
                dismiss();
            }
        });
    }


    /**
     * Each getView call inflates a fresh row and ignores convertView. The item id is simply the
     * position.
     */
    private class StableArrayAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return markerList.size();
        }

        @Override
        public Object getItem(int position) {
            return markerList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.marker_item_list, parent,
                    false);

			TextView firstLine = (TextView) rowView.findViewById(R.id.firstLine);
			TextView secondLine = (TextView) rowView.findViewById(R.id.secondLine);
			ImageView rightImageView= (ImageView)rowView.findViewById(R.id.icon);
			Publications notification = markerList.get(position);

            // The outer catch keeps one malformed publication from breaking the whole list. The
            // row is still returned with whatever was set before the exception.
            try {
                if (notification.getMediaType() != null && notification.getMediaType().equals("AGENDA_TYPE")) {

	                String dateStartDisplay = null;
	                String dateEndDisplay= null;
                    // This is the same hunt lookup as the click handler. A missing hunt leaves the
                    // name and times unset, but the second line is still coloured and the agenda
                    // icon is still set.
                    MesLounges agenda = huntDB.getAgenda(Integer.parseInt(notification.getPostId()));
					if ( agenda != null){
						firstLine.setText(agenda.getLoungeName());
						try {
							// Both dates are read with the input pattern and written with the hunt
							// time pattern, then joined as "start - end" on the second line.
							Date date_start = DateUtils.sdf_input.parse(agenda.getMeetingDate());
							Date date_end = DateUtils.sdf_input.parse(agenda.getEndDate());
							dateStartDisplay = DateUtils.sdf_output_hunt_time.format(date_start);
							dateEndDisplay =   DateUtils.sdf_output_hunt_time.format(date_end);
						}catch (ParseException e) {
							e.printStackTrace();
						}
						secondLine.setText(dateStartDisplay +" - " + dateEndDisplay);
					}
					secondLine.setTextColor(ContextCompat.getColor(context, R.color.chasse_actionbar));
                    rightImageView.setImageResource(R.drawable.ic_agenda_on_map);

                }else {
	                String createdDisplay = null;
                    // a post without owner id throws here and leaves the row empty
                    notification.getOwnerId().equalsIgnoreCase( currentUserId);
					try {
						// The created timestamp is reformatted with the general output pattern and
						// becomes the first line of the row.
						Date createdList = DateUtils.sdf_input.parse(notification.getCreated());
						createdDisplay = DateUtils.sdf_output.format(createdList);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					firstLine.setText(createdDisplay);
					secondLine.setText(notification.getOwnerFirstName()+notification.getOwnerLastName());

					int defaultImageResourceId;
					secondLine.setTextColor(ContextCompat.getColor(context, R.color.mur_actionbar_background));

					// The media type is compared with the photo and video string resources. Any
					// other value, including null, gets the text icon. For example, a video post
					// gets ic_my_video_on_map.
					if(notification.getMediaType() != null && notification.getMediaType().equals(context.getString(R.string.photo_type))){
                        defaultImageResourceId = (R.drawable.ic_my_photo_on_map);
					}else if(notification.getMediaType() != null && notification.getMediaType().equals(context.getString(R.string.video_type))){
                        defaultImageResourceId = (R.drawable.ic_my_video_on_map);
					} else {
                        defaultImageResourceId = (R.drawable.ic_my_text_on_map);
                    }

                    // The default icon is set first, so it stays visible when there is no picture
                    // or when the loader call throws.
                    rightImageView.setImageResource(defaultImageResourceId);
                    // A remote load happens only for a non-empty picto. Its URL is the web service
                    // base image URL with the picto path appended. The default icon is shown while
                    // loading, for an empty URI and on failure, and the image is cached in memory
                    // and on disk.
                    if (!TextUtils.isEmpty(notification.getMarkerPicto())) {
                        markerEmpty = new DisplayImageOptions.Builder()
                                .showImageOnLoading(defaultImageResourceId)
                                .showImageForEmptyUri(defaultImageResourceId)
                                .showImageOnFail(defaultImageResourceId)
                                .cacheInMemory(true)
                                .imageScaleType(ImageScaleType.EXACTLY)
                                .cacheOnDisk(true)
                                .considerExifParams(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build();
                        try {
                            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + notification.getMarkerPicto(), rightImageView, markerEmpty);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return rowView;
        }
    }

    /**
     * Called once from onCreate, after markerListView has been found.
     */
    private void fillListView(){
        markerListView.setAdapter(new StableArrayAdapter());
    }
}
