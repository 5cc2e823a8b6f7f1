/*
 * Shows the "who" part of a filter, read from temporary preferences, and lets the user strip
 * criteria before they are committed. display() reads two boolean keys (tmp_moi_displayshare,
 * tmp_amis_displayshare) and three comma-separated list keys (person, hunt, group). It shows a
 * header for each active criterion and, through SearchAdapter, one row for each list entry.
 * Clearing a criterion or a row updates the matching enabled flag, rewrites or removes the tmp_*
 * key, and reports through ViewListener whether any criterion is left. Edits stay temporary until
 * save() copies each tmp_* value to its permanent key.
 */
package fr.elnobex.naturapass.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Arrays;

public class QuiFilterView extends LinearLayout implements View.OnClickListener {
    private RelativeLayout moi_layout, amis_layout, personne_layout, agenda_layout, groupe_layout;
    private RelativeLayout moi_remove, amis_remove, personne_remove, agenda_remove, groupe_remove;
    private LinearLayout personne_content, agenda_content, groupe_content;
    private Context mContext;
    private ViewListener listener;
    private Typeface helevita_regular;
    /**
     * Parsed entries of the three list criteria. Each list is the same object its SearchAdapter
     * edits, so removing a row changes it in place.
     */
    private ArrayList<String> listPerson, listAgenda, listGroupe;
    private ExpandableHeightListView lst_person, lst_agenda, lst_groupe;
    private SearchAdapter personAdapter, agendaAdapter, groupeAdapter;


    /*
       * state
     */
    private boolean moiEnabled, amisEnabled, personEnabled, agendaEnabled, groupEnabled;

    /**
     * The content view is inflated and added before the listener is stored. That order is harmless
     * because the listener is only used from click handlers, but nothing is shown until display()
     * runs.
     */
    public QuiFilterView(Context context, ViewListener listener) {
        super(context);
        mContext = context;
        addView(getView());
        this.listener = listener;
    }

    /**
     * Looks up every header, remove button, content container and list once, and keeps them in
     * fields that display(), onClick() and the adapters use later. Calling it again would rebind
     * those fields to a fresh layout that is not attached to this view.
     */
    public View getView() {
        View view = inflate(mContext, R.layout.qui_filter_view, null);
        moi_layout = (RelativeLayout) view.findViewById(R.id.moi_layout);
        amis_layout = (RelativeLayout) view.findViewById(R.id.amis_layout);
        personne_layout = (RelativeLayout) view.findViewById(R.id.personne_layout);
        agenda_layout = (RelativeLayout) view.findViewById(R.id.agenda_layout);
        groupe_layout = (RelativeLayout) view.findViewById(R.id.groupe_layout);

        moi_remove = (RelativeLayout) view.findViewById(R.id.moi_remove);
        amis_remove = (RelativeLayout) view.findViewById(R.id.amis_remove);
        personne_remove = (RelativeLayout) view.findViewById(R.id.personne_remove);
        agenda_remove = (RelativeLayout) view.findViewById(R.id.agenda_remove);
        groupe_remove = (RelativeLayout) view.findViewById(R.id.groupe_remove);

        personne_content = (LinearLayout) view.findViewById(R.id.personne_content);
        agenda_content = (LinearLayout) view.findViewById(R.id.agenda_content);
        groupe_content = (LinearLayout) view.findViewById(R.id.groupe_content);

        lst_person = (ExpandableHeightListView) view.findViewById(R.id.lst_person);
        lst_agenda = (ExpandableHeightListView) view.findViewById(R.id.lst_agenda);
        lst_groupe = (ExpandableHeightListView) view.findViewById(R.id.lst_groupe);
        lst_person.setExpanded(true);
        lst_agenda.setExpanded(true);
        lst_groupe.setExpanded(true);

        moi_remove.setOnClickListener(this);
        amis_remove.setOnClickListener(this);
        personne_remove.setOnClickListener(this);
        agenda_remove.setOnClickListener(this);
        groupe_remove.setOnClickListener(this);

        // The font is loaded here once and then applied to every row title in
        // SearchAdapter.getView.
        helevita_regular = Typeface.createFromAsset(mContext.getAssets(), "HelveticaNeue-Roman.otf");
        return view;
    }

    /**
     * Rebuilds the whole view from the tmp_* keys and recomputes every flag, so it can be called
     * again to resync after the keys change. A list criterion counts as active only when its
     * string is non-empty. Each call builds fresh lists and adapters, replacing any earlier ones.
     */
    public void display() {
        try {
            moiEnabled = PreferenceUtils.getBoolean("tmp_moi_displayshare", false, mContext);
            moi_layout.setVisibility(moiEnabled ? View.VISIBLE : View.GONE);

            amisEnabled = PreferenceUtils.getBoolean("tmp_amis_displayshare", false, mContext);
            amis_layout.setVisibility(amisEnabled ? View.VISIBLE : View.GONE);

            String person_value = PreferenceUtils.getString("tmp_person_filter_value", null, mContext);
            if (!TextUtils.isEmpty(person_value)) {
                personEnabled = true;
                personne_layout.setVisibility(View.VISIBLE);
                personne_content.setVisibility(View.VISIBLE);
                // Entries are split on commas, so "12_Paul,34_Marie" gives two rows. String.split
                // drops trailing empty pieces, so "12_Paul," still gives one row.
                String[] listPerson_strings = person_value.split(",");
                listPerson = new ArrayList<>(Arrays.asList(listPerson_strings));
                // Type code 1 ties this adapter to tmp_person_filter_value. Codes 2 and 3 below
                // map to the hunt and group keys in the same way inside SearchAdapter.
                personAdapter = new SearchAdapter(listPerson, 1);
                lst_person.setAdapter(personAdapter);
            } else {
                personEnabled = false;
                personne_layout.setVisibility(View.GONE);
                personne_content.setVisibility(View.GONE);
            }

            String hunt_value = PreferenceUtils.getString("tmp_hunt_filter_value", null, mContext);
            if (!TextUtils.isEmpty(hunt_value)) {
                agendaEnabled = true;
                agenda_layout.setVisibility(View.VISIBLE);
                agenda_content.setVisibility(View.VISIBLE);
                String[] listAgenda_strings = hunt_value.split(",");
                listAgenda = new ArrayList<>(Arrays.asList(listAgenda_strings));
                agendaAdapter = new SearchAdapter(listAgenda, 2);
                lst_agenda.setAdapter(agendaAdapter);
            } else {
                agendaEnabled = false;
                agenda_layout.setVisibility(View.GONE);
                agenda_content.setVisibility(View.GONE);
            }

            String group_value = PreferenceUtils.getString("tmp_group_filter_value", null, mContext);
            if (!TextUtils.isEmpty(group_value)) {
                groupEnabled = true;
                groupe_layout.setVisibility(View.VISIBLE);
                groupe_content.setVisibility(View.VISIBLE);
                String[] listGroupe_strings = group_value.split(",");
                listGroupe = new ArrayList<>(Arrays.asList(listGroupe_strings));
                groupeAdapter = new SearchAdapter(listGroupe, 3);
                lst_groupe.setAdapter(groupeAdapter);
            } else {
                groupEnabled = false;
                groupe_layout.setVisibility(View.GONE);
                groupe_content.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // An exception stops the remaining sections from being refreshed, so their flags and
            // visibility keep the values from the previous call.
            e.printStackTrace();
        }

    }

    /**
     * Clearing a whole criterion drops its tmp_* key and hides its header and its rows, so no row
     * left on screen can write the key back. Afterwards the listener is told whether any
     * criterion is still active.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.moi_remove:
                moiEnabled = false;
                moi_layout.setVisibility(View.GONE);
                PreferenceUtils.remove("tmp_moi_displayshare", mContext);
                checkDisableFilter();
                break;
            case R.id.amis_remove:
                amisEnabled = false;
                amis_layout.setVisibility(View.GONE);
                PreferenceUtils.remove("tmp_amis_displayshare", mContext);
                checkDisableFilter();
                break;
            case R.id.personne_remove:
                personEnabled = false;
                personne_layout.setVisibility(View.GONE);
                personne_content.setVisibility(View.GONE);
                PreferenceUtils.remove("tmp_person_filter_value", mContext);
                checkDisableFilter();
                break;
            case R.id.agenda_remove:
                agendaEnabled = false;
                agenda_layout.setVisibility(View.GONE);
                agenda_content.setVisibility(View.GONE);
                PreferenceUtils.remove("tmp_hunt_filter_value", mContext);
                checkDisableFilter();
                break;
            case R.id.groupe_remove:
                groupEnabled = false;
                groupe_layout.setVisibility(View.GONE);
                groupe_content.setVisibility(View.GONE);
                PreferenceUtils.remove("tmp_group_filter_value", mContext);
                checkDisableFilter();
                break;
        }
    }

    /**
     * Reports false only when all five flags are false, and true otherwise. It is called after
     * every removal, whether of a whole criterion or of a list's last row.
     */
    public void checkDisableFilter() {
        if (!moiEnabled && !amisEnabled && !personEnabled && !agendaEnabled && !groupEnabled) {
            listener.isFilterData(false);
        } else {
            listener.isFilterData(true);
        }
    }

    /**
     * Commits the temporary keys. Missing booleans are saved as false and missing strings as "",
     * so a cleared list ends up as an empty permanent value rather than a removed key.
     * tmp_filter_value is copied as well, though nothing in this class writes it.
     */
    public void save() {
        PreferenceUtils.saveBoolean("filter_value", PreferenceUtils.getBoolean("tmp_filter_value", false, mContext), mContext);
        PreferenceUtils.saveBoolean("moi_displayshare", PreferenceUtils.getBoolean("tmp_moi_displayshare", false, mContext), mContext);
        PreferenceUtils.saveBoolean("amis_displayshare", PreferenceUtils.getBoolean("tmp_amis_displayshare", false, mContext), mContext);

        PreferenceUtils.saveString("person_filter_value", PreferenceUtils.getString("tmp_person_filter_value", "", mContext), mContext);
        PreferenceUtils.saveString("hunt_filter_value", PreferenceUtils.getString("tmp_hunt_filter_value", "", mContext), mContext);
        PreferenceUtils.saveString("group_filter_value", PreferenceUtils.getString("tmp_group_filter_value", "", mContext), mContext);
    }

    /**
     * Receives the result of checkDisableFilter after each removal.
     */
    public interface ViewListener {
        void isFilterData(boolean isFilter);
    }

    /**
     * An inner class, so its rows can reach the outer view's flags, layouts, font and
     * checkDisableFilter directly. The type code (1 person, 2 hunt, 3 group) selects which
     * criterion an emptied list disables and which tmp_* key saveData writes.
     */
    public class SearchAdapter extends BaseAdapter {
        private LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private ArrayList<String> data;
        private int type;

        public SearchAdapter(ArrayList<String> data, int type) {
            this.data = data;
            this.type = type;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the entry string.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            String info = this.data.get(position);
            if (!TextUtils.isEmpty(info)) {
                // Each entry is split at its first underscore, so "12_Jean_Paul" gives id "12" and
                // name "Jean_Paul". Entries are therefore expected to contain an underscore.
                int i = info.indexOf("_");
                String id = info.substring(0, i);
                String name = info.substring(i + 1, info.length());
                final ItemViewHolder holder;
                // View-holder reuse: a recycled row keeps its holder in the tag, so only new rows
                // pay for the view lookups.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.filter_qui_item, parent, false);
                    holder = new ItemViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.text);
                    holder.rl_remove = (RelativeLayout) convertView.findViewById(R.id.delete);
                    holder.line1 = convertView.findViewById(R.id.line1);
                    convertView.setTag(holder);
                } else {
                    holder = (ItemViewHolder) convertView.getTag();
                }
                holder.title.setTypeface(helevita_regular);
                holder.title.setText(name);
                holder.rl_remove.setVisibility(View.VISIBLE);
                // The listener is replaced on every bind, so it always captures the position of
                // the current binding. This keeps a recycled row from deleting the entry it showed
                // before.
                holder.rl_remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        data.remove(position);
                        // When the last row goes, the criterion is disabled: its header is hidden,
                        // its key is removed and the listener is told. The content container is
                        // left as it is, holding an empty list.
                        if (data.size() == 0) {
                            switch (type) {
                                case 1:
                                    personEnabled = false;
                                    personne_layout.setVisibility(View.GONE);
                                    PreferenceUtils.remove("tmp_person_filter_value", mContext);
                                    checkDisableFilter();
                                    break;
                                case 2:
                                    agendaEnabled = false;
                                    agenda_layout.setVisibility(View.GONE);
                                    PreferenceUtils.remove("tmp_hunt_filter_value", mContext);
                                    checkDisableFilter();
                                    break;
                                case 3:
                                    groupEnabled = false;
                                    groupe_layout.setVisibility(View.GONE);
                                    PreferenceUtils.remove("tmp_group_filter_value", mContext);
                                    checkDisableFilter();
                                    break;
                            }
                        }
                        // Refreshing the list rebinds positions before the next click, and
                        // saveData then rewrites the key from the entries that remain. For an
                        // emptied list it writes "" back after the removal above, and display()
                        // treats that the same as an absent key.
                        notifyDataSetChanged();
                        saveData();
                    }
                });

                // The divider is hidden on the last row only. With three entries, positions 0 and
                // 1 show it and position 2 does not.
                holder.line1.setVisibility(position == data.size() - 1 ? GONE : VISIBLE);
            }
            return convertView;
        }

        /**
         * Joins the remaining entries with commas in list order, the inverse of the split in
         * display(). ["12_Paul", "34_Marie"] gives "12_Paul,34_Marie", and an empty list gives "".
         */
        public void saveData() {
            String data_value = "";
            for (int i = 0; i < data.size(); i++) {
                if (i < data.size() - 1) {
                    data_value += data.get(i) + ",";
                } else {
                    data_value += data.get(i);
                }
            }
            // A type other than 1, 2 or 3 writes nothing.
            switch (type) {
                case 1:
                    PreferenceUtils.saveString("tmp_person_filter_value", data_value, mContext);
                    break;
                case 2:
                    PreferenceUtils.saveString("tmp_hunt_filter_value", data_value, mContext);
                    break;
                case 3:
                    PreferenceUtils.saveString("tmp_group_filter_value", data_value, mContext);
                    break;
            }
        }

        class ItemViewHolder {
            RelativeLayout rl_remove;
            TextView title;
            View line1;
        }
    }
}
