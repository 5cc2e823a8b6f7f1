/*
 * Shows one dog's details read from a parcelable Dog: name, sex, breed, type, birthday, a profile
 * photo and a grid of attached documents. onCreate restores the dog from saved state or from the
 * arguments set by getInstance. onCreateView binds the views and fonts, then calls display to fill
 * them, so etDog must be set before the view is created. The photo is cached under
 * Utils.ROOT_PATH: a local copy is shown when present, otherwise the server copy is loaded and
 * saved there. WeaponAdapter draws each document as a tile and, on tap, downloads the full file
 * into the same folders on first use before opening a viewer; the callParam overrides swap the
 * content frame for other settings screens.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.VideoActivity;
import fr.elnobex.naturapass.activity.ViewPhotoActivity;
import fr.elnobex.naturapass.bean.Dog;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Downloader;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightGridView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ParamViewDogFragment extends ParamBaseFragment {

    /**
     * The dog being shown, kept across recreation under the "dog" key; display reads its fields
     * without a null check.
     */
    private Dog etDog;

    /**
     * Backing list handed to the adapter; it starts empty and display appends the dog's documents
     * to it.
     */
    private ArrayList<WeaponAlbum> listDocuments;
    private TextView tvTitle;
    private TextView tvDocument;
    private WeaponAdapter adapter;
    private ExpandableHeightGridView gridView;
    private DisplayImageOptions imageOptions;
    private TextView tvType;
    private TextView tvTypeValue;
    private TextView tvBreed;
    private ImageView ivImage;
    private TextView tvBreedValue;
    private TextView tvSex;
    private TextView tvSexValue;
    private TextView tvBirthday;
    private TextView tvBirthdayValue;
    /**
     * Prefix joined to absolute local paths to form file URIs for the image loader and the photo
     * viewer.
     */
    private final String file_path = "file:///";

    public ParamViewDogFragment() {
    }

    /**
     * Stores the dog under the "dog" argument key that onCreate reads back; the dog passed here
     * must not be null, since display dereferences it.
     */
    public static ParamViewDogFragment getInstance(Dog card) {

        Bundle args = new Bundle();
        args.putParcelable("dog", card);
        ParamViewDogFragment fragment = new ParamViewDogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over arguments, so a recreated fragment shows the dog it
        // last held.
        if (savedInstanceState != null) {
            etDog = savedInstanceState.getParcelable("dog");
        } else {
            etDog = getArguments() != null ? (Dog) getArguments().getParcelable("dog") : null;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("dog", etDog);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_view_dog_layout, container, false);

        gridView = (ExpandableHeightGridView) rootView.findViewById(R.id.lst_documents);
        tvTitle = (TextView) rootView.findViewById(R.id.edit_title_tv);
        tvDocument = (TextView) rootView.findViewById(R.id.tv_document);

        tvType = (TextView) rootView.findViewById(R.id.tv_type_dog);
        tvTypeValue = (TextView) rootView.findViewById(R.id.type_value);
        ivImage = (ImageView) rootView.findViewById(R.id.image);

        tvBreed = (TextView) rootView.findViewById(R.id.breed);
        tvBreedValue = (TextView) rootView.findViewById(R.id.breed_value);

        tvSex = (TextView) rootView.findViewById(R.id.tv_sex);
        tvSexValue = (TextView) rootView.findViewById(R.id.sex_value);

        tvBirthday = (TextView) rootView.findViewById(R.id.tv_birthday);
        tvBirthdayValue = (TextView) rootView.findViewById(R.id.birtday_value);

        gridView.setExpanded(true);
        // Shared by the profile photo and the document tiles: empty_photo covers loading, an empty
        // URI and failure, and images are cached in memory and on disk, scaled exactly and decoded
        // as RGB_565.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_photo)
                .showImageForEmptyUri(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        setupMenuBar(rootView, PARAM_PROFILE);

        // The adapter is attached to an empty list here; display fills it afterwards and refills
        // the adapter.
        listDocuments = new ArrayList<WeaponAlbum>();
        adapter = new WeaponAdapter(mActivity, listDocuments);
        gridView.setAdapter(adapter);

        setupViews(rootView, true);

        tvTitle.setTypeface(helevita_bold);
        tvDocument.setTypeface(helevita_bold);
        tvType.setTypeface(helevita_bold);
        tvSex.setTypeface(helevita_bold);
        tvBreed.setTypeface(helevita_bold);
        tvBirthday.setTypeface(helevita_bold);

        // Runs last because it writes into every view bound above.
        display();
        return rootView;
    }

    private void display() {
        tvTitle.setText(etDog.name);

        // Sex indexes the sex_dog_dropdown array shifted by one, so sex 0 shows entry 1 and sex 2
        // shows entry 3; a negative value leaves the field as the layout set it.
        if (etDog.sex >= 0 ) {
            String arrays[] = mActivity.getResources().getStringArray(R.array.sex_dog_dropdown);
            tvSexValue.setText(arrays[etDog.sex + 1]);
        }

        // A null document list leaves the grid empty; otherwise the documents are appended and the
        // adapter takes its own copy through refill.
        if (etDog.documents != null) {
            listDocuments.addAll(etDog.documents);
            adapter.refill(listDocuments);
        }

        // The photo field holds a path relative to the base image URL; an empty one hides the
        // image view entirely.
        String data = etDog.photo;
        if( !TextUtils.isEmpty(data)){

            // Keeps the part after the last slash, so "users/12/rex.jpg" gives "rex.jpg"; with no
            // slash lastIndexOf returns -1 and the whole string is kept.
            String file =data.substring(data.lastIndexOf("/") + 1, data.length());

            final String path=Utils.ROOT_PATH+"/profiles/"+file;
            File xFile = new File(path);
            // A cached copy under profiles is shown directly; otherwise the image is fetched from
            // the base image URL plus the stored path.
            if(xFile.exists()){
                imageLoader.displayImage(file_path + path,ivImage,imageOptions);
            }else{

                // getPath returns the path the File was built from, so the fetched image is saved
                // where the existence check looks on the next visit.
                final String path_thumb = xFile.getPath();
                imageLoader.loadImage(BaseWebService.getBaseImageUrl() + data, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        // The loaded bitmap goes through Utils.scaleDown with 500 before being
                        // written, and is then displayed from the saved file, not from memory.
                        Utils.saveBitmapToFile(Utils.scaleDown(loadedImage, 500.0f ,false),path_thumb);
                        imageLoader.displayImage(file_path + path, ivImage,imageOptions);
                    }
                });
            }

            // The viewer always receives the local file URI built above, in both the cached and
            // the fetched case.
            ivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
                    intent.putExtra("postImgUrl", file_path+path);
                    startActivity(intent);
                }
            });
        }else {
            ivImage.setVisibility(View.GONE);
        }

        // Breed, type and birthday are each optional; a missing value leaves its field as the
        // layout set it.
        if (etDog.breedDog != null) {
            tvBreedValue.setText(etDog.breedDog.name);
        }

        if (etDog.type != null) {
            tvTypeValue.setText(etDog.type.name);
        }

        if (!TextUtils.isEmpty(etDog.birthday)) {
            // The timestamp carries a zone offset; it is parsed to epoch milliseconds and shown as
            // day/month/year.
            long dateTime = DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", etDog.birthday);
            tvBirthdayValue.setText(DateUtils.longToStringDateTime("dd/MM/yyyy", dateTime));
        }

    }


    /**
     * Each menu override first calls returnFragmentByName with MyProfileListFragment, then
     * replaces content_frame with the chosen screen and adds the transaction to the back stack so
     * Back undoes the replacement.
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
        ft.replace(R.id.content_frame, fragment,"ParamPublicationFragment");
        // Unlike the other three overrides, this entry is added without a back stack name, so it
        // cannot be popped by name.
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Grid adapter for the dog's documents; getView is overridden, so the -1 resource passed to
     * super is never inflated.
     */
    public class WeaponAdapter extends ArrayAdapter<WeaponAlbum> {

        private Context context;
        /**
         * The adapter's own list, read by getCount, getItem and getView; refill replaces it with a
         * copy.
         */
        private ArrayList<WeaponAlbum> values;

        public WeaponAdapter(Context context, ArrayList<WeaponAlbum> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        /**
         * Copies the data, so later changes to the caller's list do not reach the tiles until
         * refill is called again.
         */
        public void refill(ArrayList<WeaponAlbum> data) {
            values = new ArrayList<>(data);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Tiles are recycled: a new one is inflated and its holder stored as the tag only when
            // convertView is null.
            if (convertView == null) {

                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.album_gridview_item, parent, false);

                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.grid_item_image);
                holder.icon_video = (ImageView) convertView.findViewById(R.id.icon_video);
                holder.icon_pdf = (ImageView) convertView.findViewById(R.id.icon_pdf);
                holder.selectedView = convertView.findViewById(R.id.item_selected);
                holder.selectedView.setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final WeaponAlbum item = values.get(position);
            // A null entry returns the tile as is, so a recycled tile keeps what it last showed.
            if (item == null) {
                return convertView;
            }

            // Both overlay icons are reset first because a recycled tile may still show the icon
            // of its previous item.
            holder.icon_video.setVisibility(View.GONE);
            holder.icon_pdf.setVisibility(View.GONE);

            // mediaType "1" takes the photo branch, "3" the video branch, and every other value
            // the PDF branch; mediaType must not be null.
            if(item.mediaType.equalsIgnoreCase("1")){

                final String data= item.data;
                // The thumbnail name is the base name plus "_thumb.jpeg", so "albums/7/abc.jpeg"
                // gives "abc_thumb.jpeg"; data needs a dot after its last slash or substring
                // throws.
                String file =  data.substring(data.lastIndexOf("/") + 1, data.lastIndexOf(".")) +"_thumb.jpeg";

                // A local thumbnail is preferred; otherwise the tile loads the server path
                // directly and nothing is saved.
                if(new File(Utils.ROOT_PATH+"/images/"+file).exists()){
                    imageLoader.displayImage(file_path + Utils.ROOT_PATH+"/images/"+file,holder.image,imageOptions);
                }else{
                    imageLoader.displayImage(BaseWebService.getBaseImageUrl() + data, holder.image,imageOptions);
                }

                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The full image is looked up as the base name plus ".jpeg", e.g.
                        // "abc.jpeg", in the images folder.
                        String file =  data.substring(data.lastIndexOf("/") + 1, data.lastIndexOf(".")) +".jpeg";

                        final String path_thumb =Utils.ROOT_PATH+"/images/"+file;
                        final File xFile = new File(path_thumb);
                        if(xFile.exists()){

                            Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
                            intent.putExtra("postImgUrl", file_path+path_thumb);
                            startActivity(intent);
                        }else{

                            String strDocument = BaseWebService.getBaseImageUrl() + data;
                            try {
                                // The empty file is created before downloading. If the download
                                // fails, it is deleted, so a later click downloads it again.
                                xFile.createNewFile();
                                // Runs on the thread pool so several downloads can proceed in
                                // parallel; the listener opens the viewer only when the download
                                // succeeds.
                                new Downloader(mActivity, strDocument, xFile,
                                        new Downloader.Listener() {
                                            @Override
                                            public void onDownloadComplete(boolean success) {
                                                if (success) {
                                                    Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
                                                    intent.putExtra("postImgUrl", file_path + path_thumb);
                                                    startActivity(intent);
                                                } else {
                                                    xFile.delete();
                                                }
                                            }
                                        }
                                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }else  if(item.mediaType.equalsIgnoreCase("3")){

                final String data= item.data;
                // Video thumbnails follow the photo rule but are looked up in the videos folder.
                String file =  data.substring(data.lastIndexOf("/") + 1, data.lastIndexOf(".")) +"_thumb.jpeg";

                if(new File(Utils.ROOT_PATH+"/videos/"+file).exists()){
                    imageLoader.displayImage(file_path + Utils.ROOT_PATH+"/videos/"+file,holder.image,imageOptions);
                }else{
                    imageLoader.displayImage(BaseWebService.getBaseImageUrl() + data, holder.image,imageOptions);
                }

                holder.icon_video.setVisibility(View.VISIBLE);
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The playable file is the base name plus ".mp4" in the videos folder;
                        // VideoActivity gets a plain path, not a file URI.
                        String file =  data.substring(data.lastIndexOf("/") + 1, data.lastIndexOf(".")) +".mp4";

                        final String path_thumb =Utils.ROOT_PATH+"/videos/"+file;
                        final File xFile = new File(path_thumb);
                        if(xFile.exists()){
                            Intent intent = new Intent(mActivity, VideoActivity.class);
                            intent.putExtra("url", path_thumb);
                            startActivity(intent);
                        }else{

                            // Every "resize" in the path becomes "mp4" and the extension becomes
                            // ".mp4", so "u/resize/abc.jpeg" is fetched as "u/mp4/abc.mp4".
                            final String mp4_data = data.replace("resize", "mp4");
                            String strDocument = BaseWebService.getBaseImageUrl() + mp4_data.substring(0, mp4_data.lastIndexOf(".")) + ".mp4";
                            try {
                                // Same create-then-delete-on-failure handling as the photo branch.
                                xFile.createNewFile();
                                new Downloader(mActivity, strDocument, xFile, new Downloader.Listener() {
                                    @Override
                                    public void onDownloadComplete(boolean success) {
                                        if (success) {
                                            Intent intent = new Intent(mActivity, VideoActivity.class);
                                            intent.putExtra("url", path_thumb);
                                            startActivity(intent);
                                        } else {
                                            xFile.delete();
                                        }
                                    }
                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }else{

                // Any other type shows the fixed PDF drawable; no server thumbnail is loaded.
                holder.icon_pdf.setVisibility(View.VISIBLE);
                imageLoader.displayImage("drawable://" + R.drawable.ic_pdf_big, holder.image);
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final String data = item.data;
                        // The PDF is stored as the base name plus ".pdf", and the server URL swaps
                        // the extension the same way, so "u/doc.jpeg" is fetched as "u/doc.pdf".
                        final String file =  data.substring(data.lastIndexOf("/") + 1, data.lastIndexOf(".")) +".pdf";

                        final String path_thumb =Utils.ROOT_PATH+"/pdfs/"+file;
                        final File xFile = new File(path_thumb);
                        if(xFile.exists()){
                            showPdf(path_thumb);
                        }else{
                            final String strDocument = BaseWebService.getBaseImageUrl() + data.substring(0, data.lastIndexOf(".")) + ".pdf";
                            try
                            {
                                xFile.createNewFile();

                                new Downloader(mActivity,strDocument,xFile, new Downloader.Listener() {
                                    @Override
                                    public void onDownloadComplete(boolean success) {
                                        if (success) {
                                            showPdf(path_thumb);
                                        } else {
                                            xFile.delete();
                                        }
                                    }
                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

            // The selection overlay follows the item's flag on every bind, so a recycled tile
            // never keeps a stale selection.
            holder.selectedView.setVisibility(item.selected ? View.VISIBLE : View.GONE);

            return convertView;
        }

        @Override
        public WeaponAlbum getItem(int position) {
            // An out-of-range position returns null instead of throwing.
            if (position >= 0 && position < values.size()) {
                return values.get(position);
            } else {
                return null;
            }
        }

        /**
         * Holds a tile's child views so recycled tiles skip findViewById.
         */
        class ViewHolder {

            ImageView image;
            ImageView icon_video;
            ImageView icon_pdf;
            View selectedView;

        }

    }

}
