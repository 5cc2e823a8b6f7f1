/*
 * Lets the user pick one PDF, Word or Excel document from the device's "external" media store and
 * writes that choice back into the WeaponAlbum it was given. GetFiles queries MediaStore on a
 * background thread in pages of 30. Each page is appended to albums, and WeaponAdapter is then
 * refilled with a copy, drawing a type icon and a shortened name for each row. The first page
 * loads when the view is created, and each later page loads when the list is pulled from its end.
 * Tapping a row copies its fields into selected, raises a preference flag and leaves the screen.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.parametres.ParamBaseFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

public class SelectDocumentFragment extends ParamBaseFragment {

	private PullToRefreshListView gvAlbum;
	private RelativeLayout rl_back;
	private TextView tvTitle;
	private DisplayImageOptions imageOptions;

	/**
	 * The document being chosen. It is restored from saved state or arguments under the key
	 * "document", and its fields are overwritten when a row is tapped.
	 */
	private WeaponAlbum selected;

	/**
	 * Every row loaded so far, across all pages. Its size is the offset of the next query, so it
	 * only ever grows by appending pages in order.
	 */
	private ArrayList<WeaponAlbum> albums;

	private WeaponAdapter adapter;
	
	/**
	 * Id of the document chosen before this screen opened, or empty. Each loaded row is flagged
	 * selected by testing it against this text.
	 */
	private String selectedIds;

	/**
	 * Stores the current choice, which may be null, as a parcelable under "document" so that
	 * onCreate can read it back.
	 */
	public static SelectDocumentFragment getInstance(WeaponAlbum selected) {
		Bundle b = new Bundle();
        b.putParcelable("document", selected);
        SelectDocumentFragment f1 = new SelectDocumentFragment();
        f1.setArguments(b);

        return f1;
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Saved state takes priority over the arguments, so a choice made before the fragment was
		// recreated survives it.
		if (savedInstanceState != null) {
			selected = savedInstanceState.getParcelable("document");
        } else {
            selected = getArguments() != null ? (WeaponAlbum) getArguments().getParcelable("document") : null;
        }
		
		// Starts as an empty string rather than null, so the contains check in GetFiles always has
		// a string to test.
		selectedIds = "";
		
		if(selected != null && !TextUtils.isEmpty(selected.id)){
			selectedIds = selected.id;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Hides the activity's action bar while this screen is shown; the layout supplies its own
		// back row and title.
		mActivity.getSupportActionBar().hide();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("document", selected);
        super.onSaveInstanceState(outState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.select_document_fragment,
				container, false);

		rl_back = (RelativeLayout) rootView.findViewById(R.id.rl_back);

		tvTitle = (TextView) rootView.findViewById(R.id.edit_title_tv);

		gvAlbum = (PullToRefreshListView) rootView
				.findViewById(R.id.gv_album);

		// Only pulling from the bottom of the list triggers a load. The refresh callback starts
		// GetFiles without the progress dialog, and the page it fetches follows the rows already
		// in albums.
		gvAlbum.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		gvAlbum.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetFiles(false).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new Void[] {});
			}
		});

		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pdf_bg)
				.showImageForEmptyUri(R.drawable.pdf_bg)
				.showImageOnFail(R.drawable.pdf_bg).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		albums = new ArrayList<WeaponAlbum>();

		adapter = new WeaponAdapter(mActivity, albums);

		gvAlbum.setAdapter(adapter);

		
		rl_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SelectDocumentFragment.this.onBackPress();
			}
		});

		gvAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				try {
					// Subtracts one from the list position to index albums. A position outside
					// albums throws, and the catch below turns that into no action.
					WeaponAlbum item = albums.get(position - 1);

					// Fields are copied into the existing object instead of replacing the
					// reference, so any other holder of the same instance sees the new choice.
					if (selected == null) {
						selected = new WeaponAlbum();
					}

					selected.id = item.id;
					selected.title = item.title;
					selected.data = item.data;
					selected.mediaType = item.mediaType;
					selected.mineType = item.mineType;
					selected.dateAdd = item.dateAdd;
					
					// Records in preferences that the choice changed, before going back.
					PreferenceUtils.saveBoolean("param_album_change", true, SelectDocumentFragment.this.mActivity);

					SelectDocumentFragment.this.onBackPress();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		setupViews(rootView, true);

		new GetFiles(true).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR,
				new Void[] {});

		tvTitle.setTypeface(helevita_bold);
		
		return rootView;
	}

	/**
	 * Row adapter for the documents. It reads from its own values list, which starts as the albums
	 * list itself and becomes a separate copy after each refill.
	 */
	public class WeaponAdapter extends ArrayAdapter<WeaponAlbum> {

		private Context context;
		private ArrayList<WeaponAlbum> values;

		class ViewHolder {
			public TextView name;
			public ImageView icon;
		}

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
		 * Replaces the backing list with a copy of the given one and redraws. Later changes to the
		 * passed list are not shown until refill is called again.
		 */
		public void refill(ArrayList<WeaponAlbum> list) {
			values = new ArrayList<WeaponAlbum>(list);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;
			ViewHolder holder = null;
			// Inflates a row and caches its views in a ViewHolder tag only when no recycled view
			// is offered; recycled rows reuse the cached views.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.select_document_item, parent,
						false);
				holder = new ViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.document_icon);
				holder.name = (TextView) view.findViewById(R.id.document_name);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			WeaponAlbum item = values.get(position);

			if (item == null) {
				return view;
			}
			
			String name = item.title;
			
			// Shortens titles of 50 or more characters to the first 25, five dots and the last 25.
			// For example, a 60-character title keeps characters 0 to 24 and 35 to 59, giving 55
			// characters in all.
			if(!TextUtils.isEmpty(name) && name.length() >= 50){
				name = name.substring(0, 25) + "....." + name.substring(name.length() - 25, name.length());
			}
			
			
			// Picks the icon and the appended extension from the MIME type, ignoring case. Word
			// types get the doc icon, Excel types get the xls icon, and every other type gets the
			// pdf icon with ".pdf".
			if(item.mineType.equalsIgnoreCase("application/msword")){
				holder.icon.setImageResource(R.drawable.pub_ic_doc);
				holder.name.setText(name + ".doc");
			}
			else if(item.mineType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")){
				holder.icon.setImageResource(R.drawable.pub_ic_doc);
				holder.name.setText(name + ".docx");
			}
			else if(item.mineType.equalsIgnoreCase("application/vnd.ms-excel")){
				holder.icon.setImageResource(R.drawable.pub_ic_xls);
				holder.name.setText(name + ".xls");
			}
			else if(item.mineType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")){
				holder.icon.setImageResource(R.drawable.pub_ic_xls);
				holder.name.setText(name + ".xlsx");
			}
			else{
				holder.icon.setImageResource(R.drawable.pub_ic_pdf);
				holder.name.setText(name + ".pdf");
			}
			

			return view;
		}

		/**
		 * Returns null for an out-of-range index instead of throwing.
		 */
		public WeaponAlbum getItem(int i) {
			if (i < 0 || i >= values.size()) {
				return null;
			}

			return values.get(i);
		}
	}

	/**
	 * Loads the next page of documents. showLoading decides whether onPreExecute opens the
	 * progress dialog; it is true for the load started in onCreateView and false for
	 * pull-to-refresh.
	 */
	class GetFiles extends AsyncTask<Void, Void, ArrayList<WeaponAlbum>> {
		boolean showLoading = false;

		public GetFiles(boolean showLoading) {
			this.showLoading = showLoading;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			

			showProgressDialog(showLoading);
		}

		@Override
		protected ArrayList<WeaponAlbum> doInBackground(Void... params) {
			ArrayList<WeaponAlbum> temp = new ArrayList<WeaponAlbum>();

			ContentResolver cr = mActivity.getContentResolver();

			// Pages hold 30 rows and start after the rows already loaded. For example, with 30
			// rows in albums the query asks for "30,30", which means rows 31 to 60.
			int limit = 30;
			int offset = albums.size();

			Uri uri = MediaStore.Files.getContentUri("external")
					.buildUpon()
					.appendQueryParameter("limit", offset + "," + limit)
					.build();

			String[] columns = new String[] {
					MediaStore.Files.FileColumns._ID,
					MediaStore.Files.FileColumns.DATA,
					MediaStore.Files.FileColumns.DATE_ADDED,
					MediaStore.Files.FileColumns.MEDIA_TYPE,
					MediaStore.Files.FileColumns.MIME_TYPE,
					MediaStore.Images.Media.TITLE };

			// Keeps only rows whose MIME type matches one of the five arguments below and whose
			// size is at most 100 * 1024 * 1024 = 104857600 bytes.
			String selection = MediaStore.Files.FileColumns.MIME_TYPE + " IN ("
		            + "?"
		            + "," + "?"
		            + "," + "?"
		            + "," + "?"
		            + "," + "?"
		            + ")"
		            + " AND " + MediaStore.Files.FileColumns.SIZE + "<=" + (100 * 1024 * 1024);

			// The five MIME types come from the platform's extension map for pdf, doc, docx, xls
			// and xlsx, in the order of the placeholders.
			String[] selectionArgs = new String[] {
					MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"),
					MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc"),
					MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx"),
					MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"),
					MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx") };

			// Newest additions come first, so the first page holds the most recently added
			// documents.
			String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

			Cursor cur = cr.query(uri, columns, selection, selectionArgs,
					sortOrder);
			// A null cursor yields an empty list, which onPostExecute treats as nothing to add.
			if (cur != null) {

				if (cur.moveToFirst()) {
					do {
						WeaponAlbum item = new WeaponAlbum();
						String id = cur.getString(cur
								.getColumnIndex(MediaStore.Files.FileColumns._ID));

						item.id = id;

						String data = cur
								.getString(cur
										.getColumnIndex(MediaStore.Files.FileColumns.DATA));

						item.data = data;

						
						String dateAdd = cur
								.getString(cur
										.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED));

						item.dateAdd = dateAdd;

						
						String mediaType = cur
								.getString(cur
										.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));

						item.mediaType = mediaType;

						
						String mineType = cur
								.getString(cur
										.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));

						item.mineType = mineType;

						
						String title = cur
								.getString(cur
										.getColumnIndex(MediaStore.Images.Media.TITLE));

						item.title = title;

						
						// Flags the row whose id occurs in the text of selectedIds, so the earlier
						// choice is marked.
						if (selectedIds.contains(item.id)) {
							item.selected = true;
						} else {
							item.selected = false;
						}
						
						temp.add(item);
					} while (cur.moveToNext());
				}
				cur.close();
			}

			return temp;
		}

		protected void onPostExecute(ArrayList<WeaponAlbum> result) {

			super.onPostExecute(result);

			// Appends the new page to albums and refills the adapter from it. An empty page leaves
			// the list unchanged, but the dialog and the pull-to-refresh state are still closed
			// below.
			if (result != null && result.size() > 0) {
				albums.addAll(result);
				adapter.refill(albums);

			}

			
			showProgressDialog(false);
			gvAlbum.onRefreshComplete();
		}
	}
}
