/*
 * Final step of creating or editing a publication. With no publication passed in, which is a new
 * post, building the view turns the application-held Publications into a pending row. It inserts
 * that row through the content provider, triggers a sync, and shows a message chosen by
 * connectivity. With a publication passed in, which is an edit, it only changes the second text
 * line. The favorites button opens AjoutFavorisFragment. "Suivant" navigates back according to
 * "from" and clears the draft, and onDetach clears the application-held publications and the draft
 * as well.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.syncadapter.SyncUtils;
import fr.elnobex.naturapass.syncadapter.provider.PendingPublication;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;

public class ValidationFragment extends BaseFragment implements View.OnClickListener {

    private TextView tv_line_2;
    private RelativeLayout btnSuivant;
    private Button btnAddToFavoris;
    private TextView tvLine1;
    /**
     * Guards against inserting the same pending publication twice if the view is created more than
     * once for this instance or after it is recreated (the flag is kept in its saved state).
     */
    private boolean isCahcedPending = false;
    /**
     * Null means a new post built from application state. Non-null means an edited publication
     * received through the arguments.
     */
    private Publications publication;

    private int from = NPConstants.FROM_MUR;

    /**
     * The publication and origin go into the arguments under "post" and "from", the keys onCreate
     * reads when there is no saved state.
     */
    public static ValidationFragment createInstance(Publications publications, int from) {
        ValidationFragment mFragment = new ValidationFragment();

        Bundle arg = new Bundle();
        arg.putParcelable("post", publications);
        arg.putInt("from", from);
        mFragment.setArguments(arg);
        return mFragment;
    }


    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        // Restoring isCahcedPending along with the other values stops a recreated fragment from
        // inserting the same pending row a second time.
        if (arg0 != null) {
            publication = arg0.getParcelable("post");
            from = arg0.getInt("from", NPConstants.FROM_MUR);
            isCahcedPending = arg0.getBoolean("isCahcedPending", false);
        } else {
            publication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle arg0) {
        arg0.putParcelable("post", publication);
        arg0.putInt("from", from);
        arg0.putBoolean("isCahcedPending", isCahcedPending);
        super.onSaveInstanceState(arg0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
        View view = inflater.inflate(R.layout.validation, container, false);

        tvLine1 = (TextView) view.findViewById(R.id.tv_line_1);
        tv_line_2 = (TextView) view.findViewById(R.id.tv_line_2);
        btnAddToFavoris = (Button) view.findViewById(R.id.add_to_favoris);
        btnSuivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);
        final TextView message_tv = (TextView) view.findViewById(R.id.message_tv);
        btnAddToFavoris.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);

        Logger.i("ValidationFragment", "from = " + from);

        setupViews(view, true);

        tvLine1.setTypeface(helevita_bold);

        // Only the new-post branch writes to the provider. Because of the guard in
        // savePendingPost, rebuilding the view does not repeat the insert.
        if (publication == null) {

            Publications publications = ((NaturapassApplication) mActivity.getApplicationContext()).getPublications();
            savePendingPost(PublierHelper.createPublicationObject(mActivity, publications));


            // The row is inserted whether or not a network is present. Connectivity, checked when
            // the view is built, only selects which message is shown.
            if (!InternetConnection.isConnected(mActivity)) {
                message_tv.setText(R.string.publish_without_network);
            } else {
                message_tv.setText(R.string.upload_in_progress_alert);
            }
        }

        else {

            // In the edit branch, nothing is inserted and no sync is triggered here.
            tv_line_2.setText(R.string.edit_publication_finish);
        }

        return view;

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.add_to_favoris:
                // The field is assigned the application-held publication. A later onCreateView on
                // this instance, such as after returning from the back stack, then takes the edit
                // branch.
                if (publication == null) {
                    publication = ((NaturapassApplication) mActivity.getApplicationContext()).getPublications();
                }

                FragmentTransaction transection = mActivity.getSupportFragmentManager().beginTransaction();
                // The back-stack entry is named "AjoutFavorisFragment", which makes it addressable
                // by name when popping back.
                transection.addToBackStack("AjoutFavorisFragment");
                transection.replace(R.id.content_frame, AjoutFavorisFragment.createInstance(publication, from),
                        "AjoutFavorisFragment").commit();

                break;
            case R.id.btn_suivant:

                // return to the screen the publication flow was started from
                switch (from) {
                    // The wall and global map origins both return to level 2. The group and hunt
                    // map origins return to level 4, and the live map returns by fragment name
                    // instead of level.
                    case NPConstants.FROM_MUR:

                        mActivity.returnToLevel(2);

                        break;
                    case NPConstants.FROM_MAP:

                        mActivity.returnToLevel(2);

                        break;
                    case NPConstants.FROM_GROUP_MAP:

                        mActivity.returnToLevel(4);

                        break;
                    case NPConstants.FROM_CHASSE_MAP:

                        mActivity.returnToLevel(4);

                        break;
                    case NPConstants.FROM_MAP_LIVE:

                        mActivity.returnFragmentByName("HMapFragment");

                        break;
                    case NPConstants.FROM_DASHBOARD:
                        mActivity.returnToDashboard();
                        break;
                    // Any origin not listed above, for example a new constant added elsewhere,
                    // returns to level 3.
                    default:
                        mActivity.returnToLevel(3);
                        break;
                }

                // The draft cache and observation preference are cleared after navigating, so the
                // next publication starts without leftover values.
                PublierHelper.clearCache(mActivity);
                PreferenceUtils.remove("obser_value", mActivity);

                break;

            default:
                break;
        }

    }

    /**
     * Copies each getter of the pending publication into ContentValues keyed by provider column
     * names. It inserts one row and then asks the sync adapter to upload rows for the current
     * account's email.
     */
    @Override
    public void savePendingPost(PendingPublication publication) {


        // Once a row has been inserted for this instance, or for the saved state it was restored
        // from, further calls do nothing.
        if (isCahcedPending)
            return;


        // Any exception is printed and swallowed. The flag is then still false, so the next view
        // creation tries the insert again.
        try {

            Logger.d(" savePendingPost ", "savePendingPost OBSER_VALUE=\n " + PreferenceUtils.getString("obser_value", "", this.mActivity));


            String id = publication.getId();
            String content = publication.getContent();

            // The publication's address getter holds the photo path, which is stored in the
            // "address" column beside fileName.
            String photoPath = publication.getAddress();
            String fileName = publication.getFileName();

            String lat = publication.getLat();
            String lon = publication.getLon();
            String tags = publication.getTags();
            String place = publication.getLegend();
            String groupId = publication.getPublicationGroup();
            String chasseId = publication.getPublicationChasse();

            String entity = publication.getUrlString();
            String userASngroup = publication.getWithouts();

            String altitude = publication.getAltitude();
            String share = publication.getShare();
            String shareusers = publication.getShareUsers();
            String type = publication.getType();
            int retryCount = publication.getRetryCount();
            String createdTime = publication.getCreatedTime();
            String color = publication.getColor();

            ContentResolver resolver = mActivity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("entry_id", id);
            values.put("address", photoPath);
            values.put("content", content);
            // The observation is read from the "obser_value" preference rather than from the
            // publication object. UseFavoriteQuestionFragment overwrites that preference when its
            // view is created.
            values.put("observation",
                    PreferenceUtils.getString("obser_value", "", mActivity));
            values.put("fileName", fileName);

            values.put("lat", lat);
            values.put("legend", place);
            values.put("lng", lon);
            values.put("altitude", altitude);
            values.put("publicationGroup", groupId);
            values.put("chasses", chasseId);
            values.put("shareUser", shareusers);
            values.put("share", share);

            values.put("tags", tags);
            values.put("urlString", entity);
            values.put("withouts", userASngroup);
            values.put("mediaType", type);
            values.put("retryCount", retryCount);
            // The account email fills accountName, and the same email is passed to TriggerRefresh,
            // which tags the row for that account's sync.
            values.put("accountName", PreferenceManager.getEmail(mActivity));
            values.put("createdTime", createdTime);
            values.put("color", color);

            resolver.insert(PublishcationEntry.Entry.CONTENT_URI, values);

            // The flag is set only after insert returns, so a failure in the lines above leaves it
            // false.
            isCahcedPending = true;

            // ask the sync adapter to upload the pending publication
            SyncUtils.TriggerRefresh(PreferenceManager.getEmail(mActivity));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * These cleanups run whenever the fragment detaches, whether or not "suivant" was pressed. The
     * application-held new and edited publications are reset to null here.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        ((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
        ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);
        PublierHelper.clearCache(mActivity);
        PreferenceUtils.remove("obser_value", mActivity);


    }
}
