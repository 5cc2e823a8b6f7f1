/*
 * Callback through which loaded map items are pushed into a feed view.
 */
package fr.elnobex.naturapass.fragments

import fr.elnobex.naturapass.bean.MapItem

interface LiveFilView {
    fun update(list: List<MapItem>)


}
