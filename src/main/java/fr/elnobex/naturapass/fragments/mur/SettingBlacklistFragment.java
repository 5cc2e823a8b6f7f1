/*
 * Lists blacklisted users, each row showing a name, an optional picture and a delete control. The
 * list is first filled from the JSON cached under "cache_blacklist". The same
 * GetBlackListInBackground task parses that cache and then fetches the server copy in the
 * background. Both results go through finish, which refills the shared users list and shows or
 * hides the empty view. Deleting asks for confirmation and needs a connection; on success it drops
 * the user locally and redraws through finish.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.UserLocked;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.AddBlacklistInBackround;
import fr.elnobex.naturapass.common.task.GetBlackListInBackground;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

/**
 * The blacklist: the people whose publications one no longer sees, from the cache and then the
 * server; one can be taken off it.
 */
public class SettingBlacklistFragment extends SettingBaseFragment implements GetBlackListInBackground.GetBlacklistListener {

    private ListView list;
    private View noData;
    /**
     * Backing list of the adapter; finish clears and refills it in place, so the adapter always
     * works on this one instance.
     */
    private final ArrayList<UserLocked> users = new ArrayList<>();
    private ArrayAdapter<UserLocked> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_blacklist, container, false);
        setupMenuBar(view, 3);
        list = (ListView) view.findViewById(R.id.lst_blacklist);
        noData = view.findViewById(R.id.rl_no_data);
        adapter = new ArrayAdapter<UserLocked>(mActivity, R.layout.address_favoris_row, R.id.title, users) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The stock row first puts the item's toString() in the title view, which the next
                // line overwrites with fullname.
                View row = super.getView(position, convertView, parent);
                final UserLocked user = getItem(position);
                ((TextView) row.findViewById(R.id.title)).setText(user.fullname);
                // No image request is made when the user has no image path.
                if (!TextUtils.isEmpty(user.image))
                    imageLoader.displayImage(BaseWebService.getBaseImageUrl() + user.image, (ImageView) row.findViewById(R.id.icon));
                row.findViewById(R.id.rl_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unlock(user);
                    }
                });
                return row;
            }
        };
        list.setAdapter(adapter);
        setupViews(view, true);
        ((TextView) view.findViewById(R.id.pub_un_msg)).setTypeface(helevita_bold);

        GetBlackListInBackground task = new GetBlackListInBackground(mActivity, this);
        // The cached list is shown synchronously before the network task starts; if parseData
        // returns null, finish leaves the list unchanged.
        finish(task.parseData(PreferenceUtils.getString("cache_blacklist", "", mActivity)));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    /**
     * The list to show; null (offline or failed) keeps the one shown.
     */
    @Override
    public void finish(ArrayList<UserLocked> values) {
        // isAdded stops callbacks that arrive after the fragment has left its activity from
        // touching views or the adapter.
        if (values == null || !isAdded())
            return;
        users.clear();
        users.addAll(values);
        adapter.notifyDataSetChanged();
        noData.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void unlock(final UserLocked user) {
        CommonMethods.showConfirmMessage(mActivity, R.string.setting_blacklist_title, R.string.setting_blacklist_delete_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!ConnectivityUtils.isConnected(mActivity)) {
                    showToastNoNetwork();
                    return;
                }
                // The true flag is passed to the same task used for adding, and the listener here
                // treats a true status as a completed removal.
                new AddBlacklistInBackround(String.valueOf(user.id), mActivity, true, new AddBlacklistInBackround.AddBlacklistListener() {
                    @Override
                    public void finish(boolean status) {
                        if (status && isAdded()) {
                            users.remove(user);
                            // A copy is passed because finish clears users before adding the
                            // values; passing users itself would clear it and then add nothing.
                            SettingBlacklistFragment.this.finish(new ArrayList<>(users));
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }
}
