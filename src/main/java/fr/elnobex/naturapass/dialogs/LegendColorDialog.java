/*
 * Shows a dialog where the user picks one colour from a grid and, in some modes, types a short
 * legend, then reports both to a MapColorListener. onCreate styles the dialog according to the
 * from code and loads colours from ColorDB. If the database is empty, it first fills the cache in
 * the background. A colour matching the one passed in is marked selected before the grid is built.
 * ColorAdapter toggles the selected flag on the shared ColorItem list, and the confirm click reads
 * that flag back to choose what to return.
 */
package fr.elnobex.naturapass.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.ColorItem;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.ColorDB;
import fr.jaldalia.widget.ExpandableHeightGridView;

import java.util.ArrayList;

import org.apache.commons.lang.SerializationUtils;

public class LegendColorDialog extends BaseDialog implements View.OnClickListener {

	private RelativeLayout rlClose, btn_valider, rl_lengend;
	private ImageView iv_close;
	private RelativeLayout llRoot;
	/**
	 * Called only from the confirm button; closing the dialog through the close view reports
	 * nothing.
	 */
	private MapColorListener listener;
	private TextView label, label2, tv_envoyer, limit_text;
	private EditText et_legend;
	private ExpandableHeightGridView gridView;
	private ArrayList<ColorItem> listColor;
	private ColorAdapter adapter;
	private ColorDB db;
	private Context context;
	private String legende;
	/**
	 * Screen code from NPConstants; it decides the colours, icons and whether the legend field is
	 * shown.
	 */
	private int from;
	/**
	 * Initial colour; the list entry whose color string matches it, ignoring case, starts
	 * selected.
	 */
	private ColorItem color;

	public interface MapColorListener {
		/**
		 * Receives a serialized copy of the first selected item, or null when nothing is selected,
		 * plus the trimmed legend text.
		 */
		void onSelected(ColorItem colotItem, String message);
	}

	public LegendColorDialog(Context context, ColorItem color, String legende, int from, MapColorListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
		this.color = color;
		this.legende = legende;
		this.from = from;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// requestWindowFeature must run before setContentView, which is why it comes ahead of the
		// layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.legend_color_dialog);

		Window window = getWindow();
		// A transparent window background lets the layout's own shape show instead of the default
		// dialog frame.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		iv_close = (ImageView) findViewById(R.id.iv_close);
		llRoot = (RelativeLayout) findViewById(R.id.root);
		rlClose = (RelativeLayout) findViewById(R.id.close);
		label = (TextView) findViewById(R.id.label);
		label2 = (TextView) findViewById(R.id.label2);
		tv_envoyer = (TextView) findViewById(R.id.tv_envoyer);
		limit_text = (TextView) findViewById(R.id.limit_text);
		et_legend = (EditText) findViewById(R.id.et_legend);
		btn_valider = (RelativeLayout) findViewById(R.id.btn_valider);
		gridView = (ExpandableHeightGridView) findViewById(R.id.gridView1);
		rl_lengend = (RelativeLayout) findViewById(R.id.rl_lengend);

		gridView.setExpanded(true);

		// The default branch is written before FROM_MAP_FAVORITE, but Java still uses it only when
		// no case label matches. Map and sentinel screens hide both the second label and the
		// legend field.
		switch (from) {
		case NPConstants.FROM_MUR:
		case NPConstants.FROM_GROUP:
			label2.setTextColor(ContextCompat.getColor(mContext, R.color.publication_color));
			label.setTextColor(ContextCompat.getColor(mContext, R.color.publication_color));
			btn_valider.setBackgroundResource(R.drawable.newpub_bg_publier);
			iv_close.setImageResource(R.drawable.mur_green_close);
			break;
		case NPConstants.FROM_MAP:
		case NPConstants.FROM_SENTINELLE:
			label2.setVisibility(View.GONE);
			rl_lengend.setVisibility(View.GONE);
			label.setTextColor(ContextCompat.getColor(mContext, R.color.map_top_bar_bg));
			btn_valider.setBackgroundResource(R.drawable.map_valider_bg);
			iv_close.setImageResource(R.drawable.map_blue_close);
			break;
		default:
			label2.setVisibility(View.GONE);
			rl_lengend.setVisibility(View.GONE);
			label.setTextColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
			btn_valider.setBackgroundResource(R.drawable.agenda_bg_button_envoyer);
			iv_close.setImageResource(R.drawable.live_red_close);
			break;
		case NPConstants.FROM_MAP_FAVORITE:
			label2.setTextColor(ContextCompat.getColor(mContext, R.color.map_top_bar_bg));
			label.setTextColor(ContextCompat.getColor(mContext, R.color.map_top_bar_bg));
			btn_valider.setBackgroundResource(R.drawable.map_valider_bg);
			iv_close.setImageResource(R.drawable.map_blue_close);
			break;
		}

		et_legend.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The counter counts the trimmed text, so "  abc " shows "3/20"; nothing here
				// stops input beyond 20.
				String send = "" + s.toString().trim().length();
				send += "/20";
				limit_text.setText(send);
			}
		});

		// The watcher is added before the preset legend is written, so the counter already
		// reflects a legend passed in.
		if (!TextUtils.isEmpty(legende)) {
			et_legend.setText(legende);
		}

		db = ColorDB.getInstance();
		listColor = db.get();

		// A null or empty result means the colours have not been cached yet, so the cache is
		// downloaded before the grid is built.
		if (listColor == null || listColor.size() == 0) {
			showProgressDialog(true);
			GetCacheDataInBackground downloadCacheTask = new GetCacheDataInBackground(mContext, GetCacheDataInBackground.CacheDataType.COLOR, new GetCacheDataInBackground.GetDataListener() {
				@Override
				public void onCompleted(int requestId, int requestStatus) {
					showProgressDialog(false);
					// The list is read again from the database, which the background task is
					// expected to have filled.
					listColor = db.get();
					// Marks only the first matching colour, so a duplicate colour string further
					// down stays unselected.
					if (color != null) {
						for (int i = 0; i < listColor.size(); i++) {
							ColorItem item = listColor.get(i);
							if (item.color.equalsIgnoreCase(color.color)) {
								item.selected = true;
								break;
							}
						}
					}
					adapter = new ColorAdapter(mContext, listColor);
					gridView.setAdapter(adapter);
				}

				@Override
				public void onFailed(String errorMessage) {
					// On failure the grid gets no adapter and stays empty, and confirming then
					// returns a null colour.
					showProgressDialog(false);
				}
			});
			// The thread pool executor lets this task run in parallel with other AsyncTasks
			// instead of queuing behind them on the serial executor.
			downloadCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			if (color != null) {
				for (int i = 0; i < listColor.size(); i++) {
					ColorItem item = listColor.get(i);
					if (item.color.equalsIgnoreCase(color.color)) {
						item.selected = true;
						break;
					}
				}
			}
			adapter = new ColorAdapter(mContext, listColor);
			gridView.setAdapter(adapter);
		}

		rlClose.setOnClickListener(this);
		btn_valider.setOnClickListener(this);

		overrideFonts(llRoot);
		label.setTypeface(helevita_bold);
		label2.setTypeface(helevita_bold);
		tv_envoyer.setTypeface(helevita_bold);

	}

	/**
	 * Works directly on the dialog's listColor list, so selection changes are the same objects
	 * that onClick reads later.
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
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh cell is inflated for every position, so each cell gets its own click
			// listener bound to its item.
			convertView = inflater.inflate(R.layout.color_view, null);
			final ColorItem obs = list.get(position);
			// Entries matching the transparent checks stay in the list, but their cells are
			// hidden, so they cannot be picked.
			if (obs.color.equalsIgnoreCase("00FFFFFF") || obs.name.equalsIgnoreCase("transparent")) {
				convertView.setVisibility(View.GONE);
			} else {
				View colorView = convertView.findViewById(R.id.view);
				View selectedView = convertView.findViewById(R.id.ic_selected);
				colorView.setBackgroundColor(Color.parseColor("#" + obs.color));
				// The check mark is shown only for the selected item. Its selected state is used
				// to switch to a variant visible on white.
				selectedView.setVisibility(obs.selected ? View.VISIBLE : View.GONE);
				// Special case for white ICON
				selectedView.setSelected(obs.color.equalsIgnoreCase("FFFFFF") || obs.name.equalsIgnoreCase("blanc"));

				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Change the selected item
						if (!obs.selected) {
							// Clears the first selected item it finds. This keeps a single
							// selection as long as at most one item was selected before. Tapping
							// the item that is already selected clears it, leaving none selected.
							for (ColorItem item : ColorAdapter.this.list) {
								if (item.selected) {
									item.selected = false;
									break;
								}
							}
							obs.selected = true;
						}else{
							obs.selected = false;
						}

						// Update the list
						ColorAdapter.this.notifyDataSetChanged();
					}
				});
			}

			return convertView;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_valider:
			// The dialog closes before the listener runs, so the listener may open another dialog.
			dismiss();
			ColorItem color = null;
			// The empty fallback covers listColor being null, which makes the result a null
			// colour.
			for (ColorItem iteme : listColor != null ? listColor : new ArrayList<ColorItem>()) {
				if (iteme.selected) {
					// SerializationUtils.clone returns a deep copy, so the caller can change it
					// without touching the grid's items.
					color = (ColorItem) SerializationUtils.clone(iteme);
					break;
				}
			}
			// An empty legend arrives as an empty string, never null.
			listener.onSelected(color, et_legend.getText().toString().trim());
			break;

		case R.id.close:
			dismiss();
			break;
		}
	}
}
