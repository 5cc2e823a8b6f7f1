/*
 * Two callbacks, each given the Publications row it acts on; goToMarker also receives an int from.
 */
package fr.elnobex.naturapass.services;

import fr.elnobex.naturapass.bean.Publications;

/**
 * What the dashboard does for a row of the publications waiting to be sent.
 */
public interface DashBoardFragmentCallback {

    void deleteItem(Publications post);

    void goToMarker(Publications item, int from);
}
