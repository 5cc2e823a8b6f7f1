/*
 * Receives the two counts from a background cache read, saves them in preferences under fixed
 * keys, then asks the dashboard it was built with to redraw its pending-sync area from them.
 */
package fr.elnobex.naturapass.fragments;

import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;

/**
 * Listener that forwards background cache counts to the dashboard it was built with.
 */
class PendingSyncCountListener implements GetCacheDataInBackground.GetDataListenerDashboard {

    final DashboardFragment dashboardFragment;

    PendingSyncCountListener(DashboardFragment fragment) {
        dashboardFragment = fragment;
    }

    /**
     * Stores both pending counts before refreshing, so the dashboard reads the new values when it
     * redraws.
     */
    @Override
    public void onCompleted(int nbPub,int nbTotalPub) {
        PreferenceUtils.saveInt("nb_pub_to_sync",nbPub,dashboardFragment.mActivity);
        PreferenceUtils.saveInt("nb_totalpub_to_sync",nbTotalPub,dashboardFragment.mActivity);
        dashboardFragment.displayPendingSynchContent();
    }

    /**
     * A failed cache read is ignored, so the stored counts and the dashboard stay as they were.
     */
    @Override
    public void onFailed(String analyticErrorContentCache) {
    }
}
