/*
 * Lets the user pick images, videos and PDFs from the device's MediaStore in a grid that loads 30
 * items per page. It starts from a list of already chosen WeaponAlbum items passed in arguments,
 * and selectedIds holds their ids. GetFiles loads each page newest first, appends it to albums and
 * marks items whose id is in selectedIds. Tapping a cell flips the item's selected flag. The
 * confirm button merges those flags back into selected, stores whether anything changed under
 * "param_album_change" and goes back.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshGridView;

import java.util.ArrayList;

public class WeaponAlbumFragment extends ParamBaseFragment {

    private RelativeLayout rlValider;
    private PullToRefreshGridView gvAlbum;
    private WeaponAdapter adapter;
    private TextView tvTitle;

    /**
     * Stores the preselected list under "documents", the same key onCreate and onSaveInstanceState
     * use; a null list is allowed.
     */
    public static WeaponAlbumFragment getInstance(ArrayList<WeaponAlbum> selected) {

        Bundle args = new Bundle();
        args.putParcelableArrayList("documents", selected);
        WeaponAlbumFragment fragment = new WeaponAlbumFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments, so choices confirmed before a recreation are not reset
        // to the original list.
        if (savedInstanceState != null) {
            this.selected = savedInstanceState.getParcelableArrayList("documents");
        } else {
            this.selected = getArguments() != null ? getArguments().getParcelableArrayList("documents") : null;
        }

        //Create selectedIds
        this.selectedIds = new ArrayList<>();
        if (this.selected != null && this.selected.size() > 0) {
            for (WeaponAlbum document : this.selected) {
                if (!TextUtils.isEmpty(document.id))
                    this.selectedIds.add(document.id);
            }
        }
    }

    /**
     * Saved under the argument key so onCreate reads either source the same way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("documents", selected);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.weapon_album_layout, container, false);
        setupMenuBar(view, PARAM_PROFILE);

        rlValider = (RelativeLayout) view.findViewById(R.id.btn_suivant);
        tvTitle = (TextView) view.findViewById(R.id.edit_title_tv);
        gvAlbum = (PullToRefreshGridView) view.findViewById(R.id.gv_album);

        // Pulling at the bottom of the grid loads the next page, without the progress dialog.
        gvAlbum.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        gvAlbum.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                // Load the next page of files
                new GetFiles(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        rlValider.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only loaded pages are inspected, so selections on pages never scrolled to stay
                // in selected unchanged.
                ArrayList<WeaponAlbum> currentSelected = new ArrayList<>();
                for (WeaponAlbum doc : albums) {
                    if (doc.selected) {
                        currentSelected.add(doc);
                    }
                }

                boolean albumChanged = false;
                // Items checked now but not in selectedIds are appended to selected.
                for (WeaponAlbum doc : currentSelected) {
                    if (!selectedIds.contains(doc.id)) {
                        selected.add(doc);
                        albumChanged = true;
                    }
                }
                // A previously selected item that is now unchecked is removed from selected, every
                // entry with that id, scanning backwards so removals do not skip indices, and from
                // selectedIds. Example: selected [A,B], the user unchecks B and checks C, giving
                // selected [A,C] and albumChanged true.
                for (WeaponAlbum doc : albums) {
                    if (!doc.selected && selectedIds.contains(doc.id)) {
                        for (int i = selected.size() - 1; i >= 0; i--) {
                            if (doc.id.equals(selected.get(i).id)) {
                                selected.remove(i);
                            }
                        }
                        selectedIds.remove(doc.id);
                        albumChanged = true;
                    }
                }

                // Always written, so a confirm with no change overwrites an earlier true with
                // false.
                PreferenceUtils.saveBoolean("param_album_change", albumChanged, mActivity);
                onBackPress();
            }
        });

        // pdf_bg is shown while loading, for empty URIs and on failure; RGB_565 uses 2 bytes per
        // pixel against 4 for ARGB_8888.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pdf_bg)
                .showImageForEmptyUri(R.drawable.pdf_bg).showImageOnFail(R.drawable.pdf_bg).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // Starts empty and grows page by page; GetFiles reads its size as the next page offset.
        this.albums = new ArrayList<>();
        adapter = new WeaponAdapter(mActivity, this.albums);
        gvAlbum.setAdapter(adapter);

        //Setup Default Menu items
        setupViews(view, true);

        // The first page shows the progress dialog; later pages come only from pull-to-refresh.
        new GetFiles(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        tvTitle.setTypeface(helevita_bold);
        return view;
    }

    private DisplayImageOptions imageOptions;
    private ArrayList<WeaponAlbum> albums;
    private ArrayList<WeaponAlbum> selected;
    private ArrayList<String> selectedIds;

    class GetFiles extends AsyncTask<Void, Void, ArrayList<WeaponAlbum>> {

        /**
         * Passed to showProgressDialog before the query and reset to false after it.
         */
        boolean showLoading = false;

        public GetFiles(boolean showLoading) {
            this.showLoading = showLoading;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(showLoading);
        }

        @Override
        protected ArrayList<WeaponAlbum> doInBackground(Void... params) {

            ArrayList<WeaponAlbum> docs = new ArrayList<>();

            ContentResolver cr = mActivity.getContentResolver();
            Uri uri = MediaStore.Files.getContentUri("external");

            // Page through the results, 30 entries after the ones already loaded
            String afterLimit = albums.size() + ",30";
            uri = uri.buildUpon().appendQueryParameter("limit", afterLimit).build();

            String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");

            // AND binds tighter than OR in SQL, so the 104857600-byte (100 MiB) cap applies only
            // to the PDF MIME clause; images and videos have no size limit.
            String where = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?" + " OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?" + " OR "
                    + MediaStore.Files.FileColumns.MIME_TYPE + "=? AND " + MediaStore.Files.FileColumns.SIZE
                    + "<=104857600";
            // Newest first; each page offset assumes this order is stable between queries.
            String sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";

            String[] selectionArgs = new String[]{
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
                    fileType
            };

            // Column order here fixes the getString indices 0 to 5 below.
            String projection[] = { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.TITLE };

            Cursor cur = cr.query(uri, projection, where, selectionArgs, sortOrder);

            // An empty cursor is closed and gives an empty list; a null cursor also gives an empty
            // list.
            if (cur != null && cur.moveToFirst()) {
                do {
                    WeaponAlbum doc = new WeaponAlbum();
                    doc.id = cur.getString(0);
                    doc.data = cur.getString(1);
                    doc.dateAdd = cur.getString(2);
                    doc.mediaType = cur.getString(3);
                    doc.mineType = cur.getString(4);
                    doc.title = cur.getString(5);

                    // Items chosen earlier come back already ticked when their page loads.
                    if (WeaponAlbumFragment.this.selectedIds.contains(doc.id)) {
                        doc.selected = true;
                    } else {
                        doc.selected = false;
                    }
                    docs.add(doc);
                } while (cur.moveToNext());

                cur.close();
            } else if (cur != null) {
                cur.close();
            }

            return docs;
        }

        @Override
        protected void onPostExecute(ArrayList<WeaponAlbum> result) {
            super.onPostExecute(result);

            // An empty page leaves albums unchanged but still hides the dialog and ends the
            // refresh animation.
            if (result != null && result.size() > 0) {
                albums.addAll(result);
                // refill copies the list, not the items, so the adapter shares WeaponAlbum objects
                // with albums.
                adapter.refill(albums);
            }

            showProgressDialog(false);
            gvAlbum.onRefreshComplete();
        }
    }

    public class WeaponAdapter extends ArrayAdapter<WeaponAlbum> {

        private Context context;
        private ArrayList<WeaponAlbum> values;

        public WeaponAdapter(Context context, ArrayList<WeaponAlbum> values) {
            // -1 because getView inflates album_gridview_item itself and never uses a resource id.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            // Counts the adapter's own values list, which refill replaces, rather than the list
            // given to the superclass.
            return values.size();
        }

        public void refill(ArrayList<WeaponAlbum> values) {
            this.values = new ArrayList<WeaponAlbum>(values);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder viewHolder;
            // View-holder pattern: lookups happen once per inflated cell, and recycled cells reuse
            // the holder stored in the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.album_gridview_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.image = (ImageView) convertView.findViewById(R.id.grid_item_image);
                viewHolder.icon_video = (ImageView) convertView.findViewById(R.id.icon_video);
                viewHolder.icon_pdf = (ImageView) convertView.findViewById(R.id.icon_pdf);
                viewHolder.selectedView = convertView.findViewById(R.id.item_selected);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final WeaponAlbum weapon = values.get(position);
            if (weapon == null) {
                return convertView;
            }

            // Recycled cells keep old icon visibility, so both icons are hidden first; mediaType
            // "1" and "3" are MediaStore's image and video types, and anything else is treated as
            // a document.
            viewHolder.icon_video.setVisibility(View.GONE);
            viewHolder.icon_pdf.setVisibility(View.GONE);

            //Bind data here
            if (weapon.mediaType.equalsIgnoreCase("1")) {
                // Image type
                imageLoader.displayImage("content://media/external/images/media/" + weapon.id, viewHolder.image, imageOptions);
            } else if (weapon.mediaType.equalsIgnoreCase("3")) {
                // Video Type
                imageLoader.displayImage("content://media/external/video/media/" + weapon.id, viewHolder.image, imageOptions);
                viewHolder.icon_video.setVisibility(View.VISIBLE);
            } else {
                // Document type
                imageLoader.displayImage("drawable://2131232099", viewHolder.image);
                viewHolder.icon_pdf.setVisibility(View.VISIBLE);
            }

            //Selected
            viewHolder.selectedView.setVisibility(weapon.selected ? View.VISIBLE : View.GONE);

            //DocumentItem Click
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggles the flag on the shared WeaponAlbum object, so the confirm button
                    // sees it through albums without any other update.
                    if (weapon.selected) {
                        weapon.selected = false;
                        viewHolder.selectedView.setVisibility(View.GONE);
                    } else {
                        weapon.selected = true;
                        viewHolder.selectedView.setVisibility(View.VISIBLE);
                    }
                }
            });

            return convertView;
        }

        @Override
        public WeaponAlbum getItem(int position) {
            // Returns null for out-of-range positions instead of throwing.
            if (position < 0 || position >= values.size()) {
                return null;
            }
            return values.get(position);
        }

        class ViewHolder {

            ImageView image;
            ImageView icon_video;
            ImageView icon_pdf;
            View selectedView;
        }
    }

    /**
     * Navigation overrides match ProfileHuntTypeListFragment's: return to "MyProfileListFragment",
     * then push the chosen screen.
     */
    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralEmailFragment fragment = new GeneralEmailFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment, "GeneralEmailFragment");
        ft.addToBackStack("GeneralEmailFragment");
        ft.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralSmartPhoneFragment fragment = new GeneralSmartPhoneFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment, "GeneralSmartPhoneFragment");
        ft.addToBackStack("GeneralSmartPhoneFragment");
        ft.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        mActivity.returnFragmentByName("MyProfileListFragment");
        ParamFavoriteFragment fragment = new ParamFavoriteFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment, "ParamFavoriteFragment");
        ft.addToBackStack("ParamFavoriteFragment");
        ft.commit();
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        mActivity.returnFragmentByName("MyProfileListFragment");
        ParamPublicationFragment fragment = new ParamPublicationFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment, "ParamPublicationFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

}
