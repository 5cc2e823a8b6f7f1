/*
 * Callback that receives a list of map items on completion.
 */
package fr.elnobex.naturapass.common.task;

import fr.elnobex.naturapass.bean.MapItem;

import java.util.List;

public interface LiveGetObject {
    void onCompleted( final List<MapItem> result);
}
