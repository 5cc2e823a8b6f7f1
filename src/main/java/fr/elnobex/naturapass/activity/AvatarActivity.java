/*
 * Lets the user pick one of thirty bundled avatar drawables from a grid and returns the choice to
 * the caller. The adapter builds one image cell per drawable, sized by screen density. Tapping a
 * cell stores its index in selectedPosition, highlights it and calls onItemSelected at once. The
 * toolbar up button, the next button and the back key also call onItemSelected. That method always
 * returns result code 2, with an "image" extra holding the index, or -1 if nothing was tapped.
 */
package fr.elnobex.naturapass.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import fr.elnobex.naturapass.R;
import fr.jaldalia.widget.ExpandableHeightGridView;

public class AvatarActivity extends BaseActivity {

    /**
     * Index into imageIDs; -1 means no avatar was chosen and is returned unchanged if the user
     * leaves without tapping.
     */
    private int selectedPosition = -1;
    private ExpandableHeightGridView gridView;
    private Button register_button;
    private Typeface helevita_bold;
    /**
     * Held in a field so the cell click listener inside ImageAdapter can call notifyDataSetChanged
     * on it.
     */
    ImageAdapter imageAdapter;
    /**
     * Array order defines the returned index: index 0 is avatar_1, so a caller receiving 4 should
     * map it to avatar_5.
     */
    private Integer[] imageIDs = {
            R.drawable.avatar_1, R.drawable.avatar_2, R.drawable.avatar_3,
            R.drawable.avatar_4, R.drawable.avatar_5, R.drawable.avatar_6,
            R.drawable.avatar_7, R.drawable.avatar_8, R.drawable.avatar_9,
            R.drawable.avatar_10, R.drawable.avatar_11, R.drawable.avatar_12,
            R.drawable.avatar_13, R.drawable.avatar_14, R.drawable.avatar_15,
            R.drawable.avatar_16, R.drawable.avatar_17, R.drawable.avatar_18,
            R.drawable.avatar_19, R.drawable.avatar_20, R.drawable.avatar_21,
            R.drawable.avatar_22, R.drawable.avatar_23, R.drawable.avatar_24,
            R.drawable.avatar_25, R.drawable.avatar_26, R.drawable.avatar_27,
            R.drawable.avatar_28, R.drawable.avatar_29, R.drawable.avatar_30};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avatar_layout);
        setupShortToolbar(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemSelected();
            }
        });

        register_button = (Button) findViewById(R.id.reg_suivant_btn);
        gridView = (ExpandableHeightGridView) findViewById(R.id.avatar_gridView);

        helevita_bold = Typeface.createFromAsset(getAssets(),
                "helveticaneue-bold-webfont.ttf");

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        imageAdapter = new ImageAdapter();
        gridView.setAdapter(imageAdapter);
        gridView.setExpanded(true);

        register_button.setTypeface(helevita_bold);

        register_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemSelected();
            }
        });
    }

    /**
     * Back returns the current selection instead of cancelling, so the caller gets a result even
     * when the user backs out.
     */
    @Override
    public void onBackPressed() {
        onItemSelected();
    }

    private void onItemSelected() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("image", selectedPosition);
        // Result code 2 is used rather than RESULT_OK (which is -1), so the caller must test for 2
        // to read the choice.
        setResult(2, returnIntent);
        finish();
    }

    public class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One grid cell per bundled avatar, so the grid always shows thirty items.
            return imageIDs.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a fresh cell on every call instead of reusing convertView, so a highlight
            // from an earlier selection never carries over to another position.
            final View v = getLayoutInflater().inflate(R.layout.avatar_grid_item,null);

            final ImageView imageView = (ImageView) v.findViewById(R.id.image);

            try {
                // Fixed pixel sizes per density bucket: low and medium give 91 px, high gives 142,
                // xhigh gives 218 and xxhigh gives 323. Any other density keeps the size from the
                // layout.
                switch (getResources().getDisplayMetrics().densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        imageView.setLayoutParams(new AbsListView.LayoutParams(91, 91));
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        imageView.setLayoutParams(new AbsListView.LayoutParams(91, 91));
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        imageView.setLayoutParams(new AbsListView.LayoutParams(142, 142));
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        imageView.setLayoutParams(new AbsListView.LayoutParams(218, 218));
                        break;
                    case DisplayMetrics.DENSITY_XXHIGH:
                        imageView.setLayoutParams(new AbsListView.LayoutParams(323, 323));
                        break;
                    default:
                        break;
                }

                // The selected cell gets a green background plus 3 px padding, which shows as a
                // green frame around the picture. With no selection, the root view's padding is
                // reset to zero.
                if (selectedPosition != -1) {
                    if (selectedPosition == position) {
                        imageView.setBackgroundColor(getResources().getColor(R.color.app_green));
                        imageView.setPadding(3, 3, 3, 3);
                    }
                } else {
                    v.setPadding(0, 0, 0, 0);
                }

                imageView.setImageResource(imageIDs[position]);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records the tapped index, redraws the grid to show the highlight, then
                        // returns the choice and closes the screen straight away.
                        selectedPosition = position;
                        imageAdapter.notifyDataSetChanged();

                        onItemSelected();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

            return imageView;
        }
    }
}
