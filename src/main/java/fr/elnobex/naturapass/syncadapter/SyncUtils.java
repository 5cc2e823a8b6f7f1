/*
 * TriggerRefresh either queues a SyncAdapter run on a shared single-thread executor or, when
 * offline, parks the account in waitForNetwork. That method's receiver calls TriggerRefresh again
 * once connected and unregisters itself; its fields are guarded by the class lock.
 */
package fr.elnobex.naturapass.syncadapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.NPConstants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts the sending of an account's pending queue: at once in the background when the network
 * is up, else as soon as it comes back. Runs go one after the other, so the queue keeps its order;
 * each run's end is told (PUBLISHING_INTENT_FILTER).
 */
public class SyncUtils {

    /**
     * One worker thread, so runs never overlap and start in submission order.
     */
    private static final ExecutorService queue = Executors.newSingleThreadExecutor();
    private static BroadcastReceiver networkWait;
    /**
     * Only the latest account asked for while offline is kept; an earlier one is replaced.
     */
    private static String waitingAccount;

    public static void TriggerRefresh(final String accountName) {
        final Context context = NaturapassApplication.getContext();
        if (!ConnectivityUtils.isConnected(context)) {
            waitForNetwork(context, accountName);
            return;
        }
        queue.execute(new Runnable() {
            @Override
            public void run() {
                new SyncAdapter(context).onPerformSync(accountName);
                // the run ended: the dashboard reads the queue again (MainActivity)
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(NPConstants.PUBLISHING_INTENT_FILTER));
            }
        });
    }

    private static synchronized void waitForNetwork(Context context, String accountName) {
        // Set before the check, so a second offline call only swaps the account and never
        // registers a second receiver.
        waitingAccount = accountName;
        if (networkWait != null)
            return;
        networkWait = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Connectivity broadcasts also arrive when the network is lost; those are ignored
                // and the receiver stays registered.
                if (!ConnectivityUtils.isConnected(context))
                    return;
                synchronized (SyncUtils.class) {
                    // Cleared under the class lock, so a concurrent waitForNetwork either sees the
                    // old receiver or registers a new one afterwards.
                    context.getApplicationContext().unregisterReceiver(this);
                    networkWait = null;
                }
                TriggerRefresh(waitingAccount);
            }
        };
        context.registerReceiver(networkWait, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
