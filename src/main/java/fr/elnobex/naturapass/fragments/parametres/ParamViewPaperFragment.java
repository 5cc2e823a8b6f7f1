/*
 * Shows one paper read from a parcelable Paper: its name, an optional upper-cased title, optional
 * text and the image of its first document. onCreate restores the paper from saved state or from
 * the arguments set by getInstance. onCreateView then binds the views and calls display, which
 * writes into them. The image is taken from the profiles folder under Utils.ROOT_PATH when
 * present, otherwise loaded from the server, scaled, saved there and shown.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.ViewPhotoActivity;
import fr.elnobex.naturapass.bean.Paper;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ParamViewPaperFragment extends ParamBaseFragment {

    /**
     * Kept across recreation under the "paper" key; display reads it without a null check, so
     * getInstance must receive a non-null paper.
     */
    private Paper paper;

    private TextView tvTitle;
    private TextView tvTypeValue;
    private TextView tv_description_title;
    private ImageView ivImage;
    private DisplayImageOptions imageOptions;
    /**
     * Prefix that turns an absolute local path into a file URI for the image loader and the
     * viewer.
     */
    private final String file_path = "file:///";

    public ParamViewPaperFragment() {
    }

    public static ParamViewPaperFragment getInstance(Paper paper) {

        Bundle args = new Bundle();
        args.putParcelable("paper", paper);
        ParamViewPaperFragment fragment = new ParamViewPaperFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence, so a recreated fragment keeps the paper it last showed.
        if (savedInstanceState != null) {
            paper = savedInstanceState.getParcelable("paper");
        } else {
            paper = getArguments() != null ? (Paper) getArguments().getParcelable("paper") : null;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("paper", paper);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_view_paper_fragment, container, false);

        tvTitle = (TextView) rootView.findViewById(R.id.title_tv);

        tvTypeValue = (TextView) rootView.findViewById(R.id.type_value);
        tv_description_title = (TextView) rootView.findViewById(R.id.tv_description_title);

        ivImage = (ImageView) rootView.findViewById(R.id.image);

        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_photo)
                .showImageForEmptyUri(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        setupMenuBar(rootView, PARAM_PROFILE);

        setupViews(rootView, true);

        tvTitle.setTypeface(helevita_bold);
        tv_description_title.setTypeface(helevita_bold);

        // Called last because it fills the views bound above.
        display();
        return rootView;
    }

    private void display() {
        tvTitle.setText(paper.name);

        // Title and text each hide their view when empty, so no blank row remains.
        if(!TextUtils.isEmpty(paper.title)){
            // Upper-cased with the device's default locale, so the result can differ between
            // languages.
            tv_description_title.setText(paper.title.toUpperCase(Locale.getDefault()));
            tv_description_title.setVisibility(View.VISIBLE);
        }else{
            tv_description_title.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(paper.text)){
            tvTypeValue.setText(paper.text);
            tvTypeValue.setVisibility(View.VISIBLE);
        }else{
            tvTypeValue.setVisibility(View.GONE);
        }

        // Only the first document is used; a null or empty list hides the image view.
        ArrayList<WeaponAlbum> listDocuments = paper.documents;

        if (listDocuments != null && listDocuments.size() > 0) {
            final String data = listDocuments.get(0).data;

            if( !TextUtils.isEmpty(data)){

                // The file name is the part after the last slash, so "papers/3/card.jpg" gives
                // "card.jpg", cached under profiles.
                String file =data.substring(data.lastIndexOf("/") + 1, data.length());

                final String path=Utils.ROOT_PATH+"/profiles/"+file;
                File xFile = new File(path);
                if(xFile.exists()){
                    imageLoader.displayImage(file_path + path,ivImage,imageOptions);
                }else{

                    // The fetched bitmap goes through Utils.scaleDown with 500, is saved at this
                    // path and then shown from the file, so later visits find it cached.
                    final String path_thumb = xFile.getPath();
                    imageLoader.loadImage(BaseWebService.getBaseImageUrl() + data, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            Utils.saveBitmapToFile(Utils.scaleDown(loadedImage, 500.0f ,false),path_thumb);
                            imageLoader.displayImage(file_path + path, ivImage,imageOptions);
                        }
                    });
                }

                // Tapping opens the viewer on the local file URI.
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
        }else {
            ivImage.setVisibility(View.GONE);
        }



    }


    /**
     * Each menu action calls returnFragmentByName with MyProfileListFragment, then replaces
     * content_frame with the chosen screen and adds the transaction to the back stack; the
     * publication entry adds it without a name.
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
        ft.addToBackStack(null);
        ft.commit();
    }
}
