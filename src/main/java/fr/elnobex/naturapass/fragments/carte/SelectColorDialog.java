/*
 * Shows a dialog where the user picks one color from a grid and enters a title and description,
 * prefilled from an existing shape when one is given. Colors come from the local ColorDB. When it
 * returns nothing, a background cache task fills it first, and the grid is built in that task's
 * completion callback. Selection is stored as a flag on each ColorItem, and the adapter works on
 * the same list object as listColor, so onClick reads exactly what the grid toggled. The
 * annuler_layout tap packages the chosen color, title and description into a MapColorItem and
 * hands it to the listener.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.ColorItem;
import fr.elnobex.naturapass.bean.MapColorItem;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.ColorDB;
import fr.elnobex.naturapass.dialogs.BaseDialog;
import fr.jaldalia.widget.ExpandableHeightGridView;

import java.util.ArrayList;

import org.apache.commons.lang.SerializationUtils;

public class SelectColorDialog extends BaseDialog implements View.OnClickListener {
    private Context context;
    private LinearLayout llRoot;
    private TextView tvTitle;
    private TextView label;
    private EditText et_desc;
    private EditText etTitle;
    private RelativeLayout rlClose;
    private RelativeLayout annuler_layout;
    private ExpandableHeightGridView gridView;
    private ColorAdapter adapter;
    private ColorDB db;
    private ArrayList<ColorItem> listColor;
    /**
     * Called only from the annuler_layout tap; the close button dismisses without notifying it.
     */
    private MapColorListener listener;
    private int from;

    /**
     * Shape being edited; when non-null it supplies the initial title, description and preselected
     * color, and when null the dialog opens blank with nothing selected.
     */
    private Shape etShape;

    public SelectColorDialog(Context context, Shape etShape, int from, MapColorListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.from = from;
        this.etShape = etShape;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before any content is set, so this call
        // has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_select_color);
        this.llRoot = (LinearLayout) findViewById(R.id.root);
        this.rlClose = (RelativeLayout) findViewById(R.id.close);
        this.tvTitle = (TextView) findViewById(R.id.title_dialog);
        this.label = (TextView) findViewById(R.id.label);
        this.etTitle = (EditText) findViewById(R.id.et_title);
        this.et_desc = (EditText) findViewById(R.id.et_desc);
        this.annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
        this.gridView = (ExpandableHeightGridView) findViewById(R.id.gridView1);
        this.gridView.setExpanded(true);

        if (etShape != null) {
            etTitle.setText(etShape.getTitle());
            et_desc.setText(etShape.getDescription());
        }

        db = ColorDB.getInstance();
        // -1- get all colors
        listColor = db.get();
        // A null or empty cache triggers a fetch. Until the callback runs, the grid has no adapter
        // and shows nothing.
        if (listColor == null || listColor.size() == 0) {
            showProgressDialog(true);

            GetCacheDataInBackground getCacheData = new GetCacheDataInBackground(mContext, GetCacheDataInBackground.CacheDataType.COLOR, new GetCacheDataInBackground.GetDataListener() {
                @Override
                public void onCompleted(int countAddedCategory, int countAddedSubCategory) {
                    showProgressDialog(false);
                    listColor = db.get();
                    // Marks the first color whose hex matches the shape's color, ignoring case
                    // (for example "ff0000" matches "FF0000"); the break stops this loop after one
                    // mark.
                    if (etShape != null) {
                        for (int i = 0; i < listColor.size(); i++) {
                            ColorItem colorItem = listColor.get(i);
                            if (colorItem.color.equalsIgnoreCase(etShape.getColor())) {
                                colorItem.selected = true;
                                break;
                            }
                        }
                    }
                    // The adapter is created only after the data exists, so it always gets a list
                    // that db.get() has just returned.
                    adapter = new ColorAdapter(mContext, listColor);
                    gridView.setAdapter(adapter);

                }

                @Override
                public void onFailed(String result) {
                    // On failure only the progress indicator is hidden; no adapter is set, so the
                    // grid stays empty.
                    showProgressDialog(false);
                }
            });
            // Runs on the shared thread pool rather than the serial default executor of AsyncTask,
            // so it does not wait behind other queued tasks.
            getCacheData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Same preselection as in the async callback, applied to colors that were already
            // cached.
            if (etShape != null) {
                for (int i = 0; i < listColor.size(); i++) {
                    ColorItem colorItem = listColor.get(i);
                    if (colorItem.color.equalsIgnoreCase(etShape.getColor())) {
                        colorItem.selected = true;
                        break;
                    }
                }
            }
            adapter = new ColorAdapter(mContext, listColor);
            gridView.setAdapter(adapter);
        }


        rlClose.setOnClickListener(this);
        annuler_layout.setOnClickListener(this);

        overrideFonts(llRoot);
        tvTitle.setTypeface(helevita_bold);
        label.setTypeface(helevita_bold);

    }


    /**
     * Shows one swatch per ColorItem and keeps the selection to at most one item by flipping the
     * items' selected flags in place.
     */
    public class ColorAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<ColorItem> list;

        public ColorAdapter(Context context, ArrayList<ColorItem> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView;
            // A new row is inflated on every call, with no parent, so each swatch is built fresh
            // from the current item flags.
            rowView = inflater.inflate(R.layout.color_view, null);
            final ColorItem colorItem = list.get(i);

            View vColor = rowView.findViewById(R.id.view);
            View icSelected = rowView.findViewById(R.id.ic_selected);
            View ic_transparent = rowView.findViewById(R.id.ic_transparent);


            // Stored colors lack the leading '#'. "FF0000" becomes "#FF0000", and an eight-digit
            // value such as "00FFFFFF" is read as ARGB, here fully transparent white.
            vColor.setBackgroundColor(Color.parseColor("#" + colorItem.color));
            icSelected.setVisibility(colorItem.selected ? View.VISIBLE : View.GONE);
            // The transparency marker appears when either the hex is 00FFFFFF or the name is
            // "transparent".
            ic_transparent.setVisibility(colorItem.color.equalsIgnoreCase("00FFFFFF") ||
                    colorItem.name.equalsIgnoreCase("transparent") ? View.VISIBLE : View.GONE);

            // For white (hex FFFFFF or name "blanc"), the check icon is put into its selected view
            // state; how that looks is up to the icon's drawable.
            if (colorItem.color.equalsIgnoreCase("FFFFFF") || colorItem.name.equalsIgnoreCase("blanc")) {
                icSelected.setSelected(true);
            } else {
                icSelected.setSelected(false);
            }

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping an unselected swatch clears the first selected item and then selects
                    // this one. Tapping the selected one just clears it, so zero or one item stays
                    // selected.
                    if (!colorItem.selected) {
                        for (ColorItem colorItemIn : list) {
                            if (colorItemIn.selected) {
                                colorItemIn.selected = false;
                                break;
                            }
                        }
                        // The flag is false here, so the toggle always sets it to true.
                        colorItem.selected = !colorItem.selected;
                    } else {
                        colorItem.selected = false;
                    }


                    // Redraws every cell so both the old and new check marks update.
                    notifyDataSetChanged();
                }
            });
            return rowView;
        }

    }


    @Override
    public void onClick(View view) {
        // The close view only dismisses. The annuler_layout view dismisses and then delivers the
        // result to the listener.
        int id = view.getId();
        if (id == R.id.close) {
            this.dismiss();
        } else if (id == R.id.annuler_layout) {
            this.dismiss();

            ColorItem colorItemSelected = null;
            for (ColorItem colorItem : listColor) {
                if (colorItem.selected) {
                    // Deep-copies the selected item through Java serialization, so later changes
                    // to the dialog's list do not reach the delivered item.
                    colorItemSelected = (ColorItem) SerializationUtils.clone(colorItem);
                    break;
                }
            }

            MapColorItem item = new MapColorItem();
            // With nothing selected, item.colorItem keeps whatever default MapColorItem gives it.
            if (colorItemSelected != null) {
                item.colorItem = colorItemSelected;
            }
            // Surrounding whitespace is trimmed, so a title of only spaces arrives as an empty
            // string.
            item.title = etTitle.getText().toString().trim();
            item.description = et_desc.getText().toString().trim();
            listener.onSelected(item);
        }
    }

    public interface MapColorListener {
        void onSelected(MapColorItem item);
    }
}
