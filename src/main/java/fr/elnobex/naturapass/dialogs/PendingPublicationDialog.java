/*
 * Shows the queued publications in a list under a status line that depends on the network.
 * onCreate builds the adapter from the dashboard callback and from this dialog as its
 * CallBackMarker, so the adapter can close the dialog through dismissDialog. refresh hands the
 * adapter a new list and then calls refreshCo, which rewrites the status line and rebinds the
 * rows. Both methods use tvStatus and adapter, which exist only after onCreate, so they must not
 * be called before the dialog is shown.
 */
package fr.elnobex.naturapass.dialogs;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.adapter.PendingPublicationAdapter;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.services.CallBackMarker;
import fr.elnobex.naturapass.services.DashBoardFragmentCallback;

import java.util.ArrayList;

/**
 * The publications waiting in the pending queue, one row each (drop it, or see its place); the
 * line above them says whether they are being sent or wait for the network.
 */
public class PendingPublicationDialog extends BaseDialog implements CallBackMarker {

    /**
     * This is the list given at construction and is shown only once, by onCreate. Later lists
     * arrive through refresh and are not stored here.
     */
    private final ArrayList<Publications> publications;
    private final DashBoardFragmentCallback callback;
    private PendingPublicationAdapter adapter;
    private TextView tvStatus;

    public PendingPublicationDialog(MainActivity activity, ArrayList<Publications> publications, DashBoardFragmentCallback callback) {
        super(activity);
        this.publications = publications;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pending_publication_dialog);
        tvStatus = (TextView) findViewById(R.id.tv_status);
        RecyclerView list = (RecyclerView) findViewById(R.id.lst_pending);
        list.setLayoutManager(new LinearLayoutManager(mContext));
        // The dialog passes itself as the CallBackMarker, which gives the adapter a way to close
        // it.
        adapter = new PendingPublicationAdapter(callback, this, mContext);
        list.setAdapter(adapter);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        overrideFonts(findViewById(R.id.root));
        // The first list goes through refresh, like later ones, so the status line is set from the
        // start as well.
        refresh(publications);
        setSizeforDialog(90, 1);
    }

    /**
     * The queue as read again (a publication was sent or added).
     */
    public void refresh(ArrayList<Publications> list) {
        adapter.submitList(list);
        refreshCo();
    }

    /**
     * The network came back or went away.
     */
    public void refreshCo() {
        // When connected, the line says the upload is in progress; otherwise it says the
        // publications wait for the network. The check is made at each call, not kept.
        tvStatus.setText(ConnectivityUtils.isConnected(mContext) ? R.string.upload_in_progress_alert : R.string.publish_without_network);
        // Every row is bound again even when the list did not change, so the rows follow the new
        // network state too.
        adapter.notifyDataSetChanged();
    }

    /**
     * This is CallBackMarker's hook: whatever holds this dialog as a CallBackMarker, such as the
     * adapter built in onCreate, can close it.
     */
    @Override
    public void dismissDialog() {
        dismiss();
    }
}
