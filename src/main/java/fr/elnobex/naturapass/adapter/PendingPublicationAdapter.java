/*
 * Lists pending publications in a RecyclerView, with rows created and filled by
 * PendingPublicationViewHolder. The delete button first hands the post to the dashboard callback,
 * then drops it from the local list and redraws. The marker button asks the callback to navigate
 * and then closes the dialog through the marker callback. While the device is connected, each row
 * gets a sending status text and a 50% label and bar.
 */
package fr.elnobex.naturapass.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.adapter.viewholder.PendingPublicationViewHolder;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.services.CallBackMarker;
import fr.elnobex.naturapass.services.DashBoardFragmentCallback;

import java.util.ArrayList;

public class PendingPublicationAdapter extends RecyclerView.Adapter<PendingPublicationViewHolder> {

    private DashBoardFragmentCallback callback;
    private CallBackMarker callbackMarker;
    private Context mContext;
    /**
     * Starts empty, so the count is 0 until submitList supplies data.
     */
    private ArrayList<Publications> pendingPublicationsList = new ArrayList<>();

    public PendingPublicationAdapter(DashBoardFragmentCallback callback, CallBackMarker callbackMarker, Context mContext) {
        this.callback = callback;
        this.callbackMarker = callbackMarker;
        this.mContext = mContext;
    }

    @NonNull
    @Override
    public PendingPublicationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return PendingPublicationViewHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull PendingPublicationViewHolder holder, int position) {
        Publications post = pendingPublicationsList.get(position);
        holder.bindPendingPublication(post);
        // The post is captured per bind. remove(post) matches by equals, so with duplicates only
        // the first is removed. submitList then redraws every row.
        holder.itemView.findViewById(R.id.deleteContent).setOnClickListener(v -> {
            callback.deleteItem(post);
            pendingPublicationsList.remove(post);
            submitList(pendingPublicationsList);
        });

        holder.itemView.findViewById(R.id.publicationGoToMarker).setOnClickListener(v -> {
            callback.goToMarker(post, NPConstants.FROM_DASHBOARD);
            callbackMarker.dismissDialog();
        });

        // The status views change only when ConnectivityUtils reports a connection.
        if(ConnectivityUtils.isConnected(mContext)) {
            ((TextView)holder.itemView.findViewById(R.id.statusPendingPub)).setText("Envoi sur le serveur");
            ((TextView)holder.itemView.findViewById(R.id.statusLabel)).setText("50%");
            holder.itemView.findViewById(R.id.statusBar50).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return pendingPublicationsList.size();
    }

    /**
     * Keeps the given list itself rather than a copy. notifyDataSetChanged rebinds all visible
     * rows, with no item animations.
     */
    public void submitList(ArrayList<Publications> pendingPublicationsList) {
        this.pendingPublicationsList = pendingPublicationsList;
        notifyDataSetChanged();
    }

}
